package com.brilevex.atom2.filter;

/**
 * GPUImageFilter for an ordinary 2D texture (a bitmap or a framebuffer) instead of the camera's.
 */
public class GPUImageFilter2D extends GPUImageFilter {
    public static final String NO_FILTER_FRAGMENT_SHADER_2D = SAMPLER_2D_HEADER +
            "uniform float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb * brightness, color.a);\n" +
            "}";

    public GPUImageFilter2D() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER_2D);
    }

    public GPUImageFilter2D(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
