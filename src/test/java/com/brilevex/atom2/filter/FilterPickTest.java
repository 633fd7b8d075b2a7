package com.brilevex.atom2.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilevex.atom2.filter.atom2.IFImageLookupFilter;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;
import com.brilevex.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.shadows.ShadowGLES20Uniforms;
import com.brilevex.snoppaeditor.encoder.CameraRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each filter the camera screens offer maps to a filter, and the renderer holds the pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES20Uniforms.class)
public class FilterPickTest {

    @Test
    public void everyOfferedTypeMapsToItsFilter() {
        for (FilterType type : FilterTools.types) {
            assertNotNull(type.name(), FilterTools.getFilterByType(type));
        }
        for (int i = 1; i < FilterTools.atom2Types.length; i++) {
            assertTrue(FilterTools.getFilterByIndex(i) instanceof IFImageLookupFilter);
            assertTrue(AtomFilterTools.getFilterByIndex(i) instanceof AtomIFImageLookupFilter);
        }
    }

    @Test
    public void grayPickDrawsLuminance() {
        GPUImageFilter gray = FilterTools.getFilterByType(FilterType.GRAY);
        gray.init();
        gray.onDraw(1);
        float[] matrix = ShadowGLES20Uniforms.value(gray.getProgram(), "colorMatrix");
        assertArrayEquals(new float[]{0.299f, 0.587f, 0.114f, 0.0f}, java.util.Arrays.copyOf(matrix, 4), 1e-6f);
    }

    @Test
    public void atom2RendererGroupHoldsThePickedFilter() throws Exception {
        com.brilevex.atom2.encoder.CameraRender render = new com.brilevex.atom2.encoder.CameraRender(null);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1280, 720);
        render.addFilter(FilterType.MAGICBEAUTY2D);
        render.onDrawFrame(null);
        java.lang.reflect.Field field = render.getClass().getDeclaredField("gpuImageFilterGroup");
        field.setAccessible(true);
        GPUImageFilterGroup group = (GPUImageFilterGroup) field.get(render);
        assertTrue(group.getFilters().get(group.getFilters().size() - 1) instanceof MagicBeauty2D);
        assertTrue(render.getmFilter() instanceof MagicBeauty2D);
    }

    @Test
    public void lookupIndexPastTheListKeepsTheLookupFilter() throws Exception {
        com.brilevex.atom2.encoder.CameraRender render = new com.brilevex.atom2.encoder.CameraRender(null);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1280, 720);
        java.lang.reflect.Field field = render.getClass().getDeclaredField("atomIfImageLookupFilter");
        field.setAccessible(true);
        render.adjustFilter(3, 60);
        Object lookup = field.get(render);
        render.adjustFilter(FilterTools.atom2Types.length + 2, 60);
        assertTrue(lookup == field.get(render));
    }

    @Test
    public void m2RendererHoldsThePickedFilter() {
        CameraRender render = new CameraRender(null);
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 1280, 720);
        render.addFilter(FilterType.EDGEDETECTION, null);
        render.onDrawFrame(null);
        assertTrue(render.getmFilter() instanceof GPUImageSobelEdgeDetection);
    }

    @Test
    public void groupDrawsAFilterAddedAfterItWasSized() {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.init();
        group.addFilter(new GPUImageFilter());
        group.addFilter(new GPUImageFilter());
        group.onOutputSizeChanged(1280, 720);
        group.addFilter(FilterTools.getFilterByType(FilterType.GRAY));
        group.onDraw(1);
        assertTrue(group.getFilters().get(2).isInitialized());
    }
}
