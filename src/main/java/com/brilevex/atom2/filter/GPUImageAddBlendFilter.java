package com.brilevex.atom2.filter;

/**
 * Add blend: the overlay bitmap's colour is added to the camera picture.
 */
public class GPUImageAddBlendFilter extends GPUImageTwoInputFilter {
    public static final String ADD_BLEND_BODY = "" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    gl_FragColor = vec4(min(base.rgb + overlay.rgb * overlay.a, vec3(1.0)), base.a);\n" +
            "}";

    public GPUImageAddBlendFilter() {
        super(OES_HEADER + ADD_BLEND_BODY);
    }

    public GPUImageAddBlendFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
