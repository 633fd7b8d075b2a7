package com.brilevex.atom2.filter;

import static org.junit.Assert.assertEquals;

import com.brilevex.atom2.R;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;
import com.brilevex.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.shadows.ShadowGLES20Uniforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Lookup intensity and the picture settings reach their filters' uniforms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Uniforms.class)
public class FilterSettingsTest {

    private static float adjusted(FilterType type, int percentage, String uniform) {
        GPUImageFilter filter = FilterTools.getFilterByType(type);
        filter.init();
        new FilterTools.FilterAdjuster(filter).adjust(percentage);
        filter.onDraw(1);
        return ShadowGLES20Uniforms.value(filter.getProgram(), uniform)[0];
    }

    @Test
    public void settingsReachTheirUniforms() {
        assertEquals(0.4f, adjusted(FilterType.ZIRAN, 40, "intensity"), 1e-6f);
        assertEquals(0.5f, adjusted(FilterType.VIGNETTEFILTER2D, 50, "vignetteStart"), 1e-6f);
        assertEquals(1.5f, adjusted(FilterType.SATURATIONFILTER2D, 75, "saturation"), 1e-6f);
        assertEquals(-0.5f, adjusted(FilterType.BRIGHTNESSFILTER2D, 25, "brightness"), 1e-6f);
        assertEquals(0.4f, adjusted(FilterType.CONTRASTFILTER2D, 20, "contrast"), 1e-6f);
        // 50 percent is 4500 K, below 5000: 0.0004 * (4500 - 5000).
        assertEquals(-0.2f, adjusted(FilterType.WHITEBALANCE2D, 50, "temperature"), 1e-6f);
    }

    @Test
    public void atomLookupIntensityReachesUniform() {
        AtomIFImageLookupFilter filter = new AtomIFImageLookupFilter(RuntimeEnvironment.getApplication(), 0.0f, R.drawable.lut_115);
        filter.init();
        filter.onOutputSizeChanged(320, 240);
        new AtomFilterTools.FilterAdjuster(filter).adjust(80);
        filter.onDraw(1);
        assertEquals(0.8f, ShadowGLES20Uniforms.value(filter.getProgram(), "intensity")[0], 1e-6f);
    }

    @Test
    public void valueSetBeforeInitIsSentOnInit() {
        BeautyFilter2D beauty = new MagicBeauty2D();
        beauty.setBeautyLevel(0.3f);
        beauty.init();
        beauty.onDraw(1);
        assertEquals(0.3f, ShadowGLES20Uniforms.value(beauty.getProgram(), "beautyLevel")[0], 1e-6f);
    }
}
