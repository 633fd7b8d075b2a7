package com.brilevex.atom2.filter;

/**
 * AddBlendWithContrastFilter on a 2D texture.
 */
public class AddBlendWithContrastFilter2D extends AddBlendWithContrastFilter {
    public static final String ADD_BLEND_FRAGMENT_SHADER_MAX_2D =
            ADD_BLEND_FRAGMENT_SHADER_MAX
                    .replace("#extension GL_OES_EGL_image_external : require\n", "")
                    .replace("samplerExternalOES", "sampler2D");

    public AddBlendWithContrastFilter2D() {
        super(ADD_BLEND_FRAGMENT_SHADER_MAX_2D);
    }

    public AddBlendWithContrastFilter2D(float contrast) {
        super(ADD_BLEND_FRAGMENT_SHADER_MAX_2D);
        setContrast(contrast);
    }
}
