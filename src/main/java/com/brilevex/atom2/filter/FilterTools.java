/*
 * Maps filter type constants to newly built filter objects, and lets a 0–100 percentage drive one
 * tunable parameter of such a filter. getFilterByType is the single factory. getFilterByIndex and
 * canAdjust both go through it: the first after clamping an index into atom2Types, the second by
 * wrapping the result in a FilterAdjuster. FilterAdjuster picks an adjuster from the filter's
 * runtime class, and each adjuster maps the percentage linearly onto its own value range before
 * calling the filter's setter. The two type arrays are shared static lookup tables; getIndexByType
 * reads types, while getFilterByIndex reads atom2Types.
 */
package com.brilevex.atom2.filter;

import android.graphics.PointF;
import android.opengl.Matrix;

import com.brilevex.atom2.R;
import com.brilevex.atom2.filter.atom2.BrightnessFilter2D;
import com.brilevex.atom2.filter.atom2.GPUImageTransformFilter;
import com.brilevex.atom2.filter.atom2.GPUImageTransformFilter2D;
import com.brilevex.atom2.filter.atom2.IFAmaroFilter;
import com.brilevex.atom2.filter.atom2.IFHudsonFilter;
import com.brilevex.atom2.filter.atom2.IFImageLookupFilter;
import com.brilevex.atom2.filter.atom2.IFInkwellFilter;
import com.brilevex.atom2.filter.atom2.IFLomoFilter;
import com.brilevex.atom2.filter.atom2.IFRiseFilter;
import com.brilevex.atom2.filter.atom2.IFValenciaFilter;
import com.brilevex.atom2.filter.atom2.IFXprollFilter;
import com.brilevex.atom2.filter.atom2.SaturationFilter2D;
import com.brilevex.atom2.filter.atom2.TransFormFilter2D;
import com.brilevex.atom2.filter.atom2.VignetteFilter2D;
import com.brilevex.atom2.filter.atom2.WhiteBalanceFilter2D;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;

public class FilterTools {

    /**
     * Ordered table searched by getIndexByType, where a type's position is its index. Some types
     * that getFilterByType handles, such as LIGHT_PAINTING2D and HSBFILTER, are not in this table,
     * so getIndexByType gives -1 for them.
     */
    public static FilterType[] types = new FilterType[]{
            FilterType.NONE,
            FilterType.BEAUTY,
            FilterType.NONE2D,
            FilterType.LIGHT_PAINTING,
            FilterType.BEAUTY2D,
            FilterType.MAGICBEAUTY,
            FilterType.MAGICBEAUTY2D,
            FilterType.GRAY,
            FilterType.EDGEDETECTION,
    };

    /**
     * Ordered table read by getFilterByIndex. It has 51 entries, so valid indexes run from 0 to
     * 50, with NONE at 0 and SHENHEI at 50. Every entry after NONE is built as an
     * IFImageLookupFilter with a per-type float and a drawable resource.
     */
    public static FilterType[] atom2Types = new FilterType[] {

            FilterType.NONE,
            FilterType.ZIRAN,
            FilterType.BAIZE,
            FilterType.MUSI,
            FilterType.CHULIAN,
            FilterType.RIXI,
            FilterType.XIANNEN,
            FilterType.NAICAI,
            FilterType.SHUGUANG,
            FilterType.GAOBAI,
            FilterType.CHUXIN,
            FilterType.SUJING,
            FilterType.QINGCHUN,
            FilterType.FEIFAN,
            FilterType.DONGREN,
            FilterType.HUOPO,
            FilterType.QIWEI,
            FilterType.BAIXUE,
            FilterType.QUQI,
            FilterType.HAITANG,
            FilterType.ZHONGXIA,
            FilterType.HUPO,
            FilterType.CHENGSHI,
            FilterType.CHUNJING,
            FilterType.PEILAN,
            FilterType.CHUNZHEN,
            FilterType.QINGXIN,
            FilterType.WEILAN,
            FilterType.LUOMIOU,
            FilterType.KEKOU,
            FilterType.MEIWEI,
            FilterType.MITAOFEN,
            FilterType.XIYOU,
            FilterType.MOKA,
            FilterType.QINGLIANG,
            FilterType.ZHISHI,
            FilterType.SUANNAI,
            FilterType.JIAOTANG,
            FilterType.RIZA,
            FilterType.NINAHUA,
            FilterType.FANSECHA,
            FilterType.DAOYU,
            FilterType.WUTUOBANG,
            FilterType.SHANKUJU,
            FilterType.DUJIAOSHOU,
            FilterType.PAILIDE,
            FilterType.CHAHUI,
            FilterType.DANSE,
            FilterType.HONGSE,
            FilterType.GUOWANG,
            FilterType.SHENHEI,

    };

    /**
     * Builds a new filter on every call, so callers own the returned object and nothing is shared
     * between calls. Some cases assign and break to reach the final return, while others return at
     * once; either way the caller gets the new object. A null type makes the enum switch throw
     * NullPointerException before any case runs.
     */
    public static GPUImageFilter getFilterByType(FilterType type) {
        GPUImageFilter filter = null;
        switch (type) {
            case NONE:
                filter = new GPUImageTransformFilter();
                break;
            case BEAUTY:
                filter = new BeautyFilter();
                break;
            case NONE2D:
                filter = new GPUImageFilter2D();
                break;
            case LIGHT_PAINTING:
                filter = new GPUImageAddBlendFilter();
                break;
            case LIGHT_PAINTING2D:
                filter = new GPUImageAddBlendFilter2D();
                break;
            case BEAUTY2D:
                filter = new BeautyFilter2D();
                break;
            case MAGICBEAUTY:
                filter = new MagicBeauty();
                break;
            case MAGICBEAUTY2D:
                filter = new MagicBeauty2D();
                break;
            case TRANSFORMFILTER2D:
                filter = new GPUImageTransformFilter2D();
                break;
            case GRAY:
                // The first argument 1.0f is passed through as given. The same three BT.601 luma
                // weights (0.299, 0.587, 0.114, which sum to 1.0) fill the first three groups of
                // four, and the last group is 0, 0, 0, 1.
                filter = new GPUImageColorMatrixFilter(1.0f, new float[]{0.299f, 0.587f, 0.114f, 0.0f,
                        0.299f, 0.587f, 0.114f, 0.0f, 0.299f, 0.587f, 0.114f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
                break;
            case EDGEDETECTION:
                filter = new GPUImageSobelEdgeDetection();
                break;
            case  ADDBLENDWITHCONTRAST:
                filter = new AddBlendWithContrastFilter();
                break;
            case  ADDBLENDWITHCONTRAST2D:
                filter = new AddBlendWithContrastFilter2D();
                break;
            case HSBFILTER:
                filter = new HSBFilter();
                break;
            case HSBFILTER2D:
                filter = new HSBFilter2D();
                break;
            case TRANSFORMFILTER:
                // From here on, cases return directly. TRANSFORMFILTER yields the same class as
                // NONE, and IFNORMAL2D the same class as NONE2D.
                return new GPUImageTransformFilter();
            case IFNORMAL2D:
                return new GPUImageFilter2D();
            case IFBMCC:
                // Lookup filters take their table from a drawable resource and need a Context,
                // which comes from the application object. These cases use the two-argument
                // constructor, while the atom2 cases below also pass a float before the resource.
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.bmcc);
            case IFAPSEN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.apsen);
            case IFXPROLL2D:
                return new IFXprollFilter(BrilevexApp.getContext());
            case IFVISTA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.vista);
            case IFVLOG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.vlog);
            case IFPURPLE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.purple);
            case IFAMARO2D:
                return new IFAmaroFilter(BrilevexApp.getContext());
            case IFHUDSON2D:
                return new IFHudsonFilter(BrilevexApp.getContext());
            case IFWINTER:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.winter);
            case IFBLUETWO:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.blue_2);
            case IFBLUETHREE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.blue_3);
            case IFNIGHT:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.night);
            case IFNATURE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.nature);
            case IFGREENTWO:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.green_2);
            case IFPANASONIC:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.panasonic);
            case IFLOMO2D:
                return new IFLomoFilter(BrilevexApp.getContext());
            case IFBLISS:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.bliss);
            case IFSPRING:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.spring);
            case IFYELLOW:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.yellow_2);
            case IFWARM:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.warm);
            case IFS8840:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.s_8840);
            case IFVALENCIA2D:
                return new IFValenciaFilter(BrilevexApp.getContext());
            case IFRISE2D:
                return new IFRiseFilter(BrilevexApp.getContext());
            case IFHONEY:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.honey);
            case IFINKWELL2D:
                return new IFInkwellFilter(BrilevexApp.getContext());
            case IFWB:
                return new IFImageLookupFilter(BrilevexApp.getContext(), R.drawable.black_white);
            case VIGNETTEFILTER2D:
                // The centre point sits at the middle of the 0–1 coordinate range on both axes and
                // is followed by an all-zero colour triple. VignetteAdjuster later replaces only
                // the start value, through setVignetteStart.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new VignetteFilter2D(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f);
            case CONTRASTFILTER2D:
                // These filters start from the value given here, and FilterAdjuster can later
                // overwrite it through the matching setter. For example, BrightnessAdjuster at 75
                // sets range(75, -1.0f, 1.0f) = 0.5 in place of the 1.5f passed in.
                return new ContrastFilter2D(1.0f);
            case BRIGHTNESSFILTER2D:
                return new BrightnessFilter2D(1.5f);
            case WHITEBALANCE2D:
                return new WhiteBalanceFilter2D();
            case SATURATIONFILTER2D:
                return new SaturationFilter2D(1.0f);
            //atom2
            case ZIRAN:
                // The float varies per type, while the drawable chooses the table. LookupFAdjuster
                // later sets intensity in the 0–1 range, so a percentage of 38 gives 0.38, the
                // same number ZIRAN passes here.
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.38f, R.drawable.ziranfilter);
            case BAIZE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.baizefilter);
            case MUSI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.musifilter);
            case CHULIAN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.chulianfilter);
            case RIXI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.rixifilter);
            case XIANNEN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.xiannenfilter);
            case NAICAI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut142);
            case SHUGUANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut123);
            case GAOBAI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_138);
            case CHUXIN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut137);
            case SUJING:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut_152);
            case QINGCHUN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.fresh_5);
            case FEIFAN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.uncommon);
            case DONGREN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.vivid_4);
            case HUOPO:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.hts3);
            case QIWEI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.rose);
            case BAIXUE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.snow);
            case QUQI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.beach_15);
            case HAITANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut_146);
            case ZHONGXIA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_149);
            case HUPO:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_147);
            case CHENGSHI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_148);
            case CHUNJING:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.pure);
            case PEILAN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut125);
            case CHUNZHEN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.sincere);
            case QINGXIN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut102);
            case WEILAN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut110);
            case LUOMIOU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.65f, R.drawable.romeo);
            case KEKOU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut100);
            case MEIWEI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut120);
            case MITAOFEN:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.85f, R.drawable.lut_130);
            case XIYOU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_143);
            case MOKA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_144);
            case QINGLIANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.65f, R.drawable.lut_145);
            case ZHISHI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut129);
            case SUANNAI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_140);
            case JIAOTANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.85f, R.drawable.lut139);
            case RIZA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.lut_125);
            case NINAHUA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.years);
            case FANSECHA:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_112);
            case DAOYU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_151);
            case WUTUOBANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_153);
            case SHANKUJU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_154);
            case DUJIAOSHOU:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_155);
            case PAILIDE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_113);
            case CHAHUI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_124);
            case DANSE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_114);
            case HONGSE:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_115);
            case GUOWANG:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.beyond);
            case SHENHEI:
                return new IFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut111);

        // Any type without a case ends up here with filter still null, so the method returns null.
        // canAdjust then reports false, because no instanceof test matches null.
        default:
            	break;
        }
        return filter;
    }

    /**
     * Out-of-range indexes are clamped rather than causing an exception. 99 becomes 50 and returns
     * SHENHEI's lookup filter; -3 becomes 0 and returns the GPUImageTransformFilter built for
     * NONE. The upper bound is checked first, but for a non-empty array the order does not change
     * the result.
     */
    public static GPUImageFilter getFilterByIndex(int index) {
       if (index > atom2Types.length-1) {
           index = atom2Types.length-1;
       }
       if (index < 0) {
           index = 0;
       }
        return getFilterByType(atom2Types[index]);
    }

    /**
     * A linear search that returns the first matching position, or -1 when none matches. BEAUTY
     * gives 1, while ZIRAN, which appears only in atom2Types, gives -1. Positions returned here
     * refer to types, not atom2Types, so they are not indexes for getFilterByIndex.
     */
    public static int getIndexByType(FilterType type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates a fresh filter only to inspect its class and then drops it. For an atom2 type this
     * constructs an IFImageLookupFilter with the application Context just to answer the question.
     */
    public static boolean canAdjust(FilterType type) {
        return new FilterAdjuster(getFilterByType(type)).canAdjust();
    }

    /**
     * Wraps one filter and, when its class is supported, an adjuster bound to it. Callers should
     * check canAdjust first, because adjust does nothing for unsupported filters.
     */
    public static class FilterAdjuster {

        /**
         * Null when the filter's class has no matching adjuster; both public methods test it
         * before use.
         */
        private final Adjuster<? extends GPUImageFilter> adjuster;

        /**
         * Branches are tested in order and the first instanceof match wins, so a class that is a
         * subtype of two listed classes gets the earlier adjuster. The filter() call binds the
         * filter and returns the adjuster itself, which lets each branch assign in one expression.
         */
        @SuppressWarnings("rawtypes")
        public FilterAdjuster(GPUImageFilter filter) {
            if (filter instanceof VignetteFilter2D) {
                adjuster = new VignetteAdjuster().filter(filter);
            } else if (filter instanceof SaturationFilter2D) {
                adjuster = new SaturationAdjuster().filter(filter);
            } else if (filter instanceof BrightnessFilter2D) {
                adjuster = new BrightnessAdjuster().filter(filter);
            } else if (filter instanceof ContrastFilter2D) {
                adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof WhiteBalanceFilter2D) {
                adjuster = new WhitBalanceAdjuster().filter(filter);
            } else if (filter instanceof ContrastFilter) {
                adjuster = new ContrastAdjusterVideo().filter(filter);
            } else if (filter instanceof IFImageLookupFilter) {
                adjuster = new LookupFAdjuster().filter(filter);
            } else {
                adjuster = null;
            }
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        /**
         * Does nothing when no adjuster matched. The cast to Adjuster<GPUImageFilter> is
         * unchecked; it holds because the constructor bound each adjuster to a filter of the class
         * it expects.
         */
        public void adjust(int percentage) {
            if (adjuster != null) {
                ((Adjuster<GPUImageFilter>)adjuster).adjust(percentage);
            }

        }

        /**
         * Base for the per-filter adjusters. It holds the bound filter as T and offers linear maps
         * from a percentage onto a start–end span. As an inner class, each instance also keeps a
         * reference to its FilterAdjuster.
         */
        @SuppressWarnings("rawtypes")
        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                this.filter = (T)filter;
                return this;
            }

            /**
             * Returns null until filter() has been called.
             */
            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            /**
             * Linear interpolation with no clamping: 0 gives start, 100 gives end, and values
             * outside 0–100 extrapolate, so range(150, 0.0f, 2.0f) = 3.0. Dividing by 100.0f keeps
             * fractions, so 33 over 0–1 gives 0.33.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * The division is integer division after the multiply, so it truncates: range(33, 0,
             * 10) = 330 / 100 = 3. Every adjuster shown passes float literals and so uses the
             * float overload.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }
        }

        /**
         * Only the start value moves. 30 gives 0.3, and the other constructor arguments stay as
         * set.
         */
        private class VignetteAdjuster extends Adjuster<VignetteFilter2D> {
            public void adjust(final int percentage) {
                getFilter().setVignetteStart(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Maps 50 to 1.0 at the middle of the span, while 0 gives 0.0 and 100 gives 2.0.
         */
        private class SaturationAdjuster extends Adjuster<SaturationFilter2D> {
            @Override
            public void adjust(int percentage) {
                // Should be (0.0 - 2.0)
                getFilter().setSaturation(range(percentage, 0.0f, 2.0f));
            }
        }

        /**
         * Spans two units from -1, so 0 gives -1.0, 50 gives 0.0 and 75 gives 0.5.
         */
        private class BrightnessAdjuster extends Adjuster<BrightnessFilter2D> {
            @Override
            public void adjust(int percentage) {
                // Should be (-1.0 - 1.0)
                getFilter().setBrightness(range(percentage, -1.0f, 1.0f));
            }

        }

        /**
         * Uses the same mapping as SaturationAdjuster, so 25 gives 0.5 and 100 gives 2.0.
         */
        private class ContrastAdjuster extends Adjuster<ContrastFilter2D> {
            @Override
            public void adjust(int percentage) {
                // Should be (0.0 - 2.0)
                getFilter().setContrast(range(percentage, 0.0f, 2.0f));
            }

        }

        /**
         * Spans 7000 units above 1000, so 50 gives 7000 × 0.5 + 1000 = 4500 and 10 gives 1700.
         */
        private class WhitBalanceAdjuster extends Adjuster<WhiteBalanceFilter2D> {
            @Override
            public void adjust(int percentage) {
                // Should be (1000.0 - 8000.0)
                getFilter().setTemperature(range(percentage, 1000.0f, 8000.0f));
            }

        }

        /**
         * Serves ContrastFilter, which the constructor tests only after every 2D class, with the
         * same 0–2 mapping as ContrastAdjuster.
         */
        private class ContrastAdjusterVideo extends Adjuster<ContrastFilter> {
            @Override
            public void adjust(int percentage) {
                // Should be (0.0 - 2.0)
                getFilter().setContrast(range(percentage, 0.0f, 2.0f));
            }

        }

        /**
         * Writes a rotation about the z axis into a fresh 16-element array using
         * android.opengl.Matrix.setRotateM, then hands it to the filter. The angle is computed in
         * integers before widening to float, so 33 gives 11880 / 100 = 118 degrees rather than
         * 118.8, and 100 gives a full 360.
         */
        private class RoteAdjuster extends Adjuster<TransFormFilter2D> {
            @Override
            public void adjust(int percentage) {
                float[] scaleMatrix = new float[16];
                Matrix.setRotateM(scaleMatrix, 0, 360 * percentage / 100, 0.0f, 0.0f, 1.0f);
                getFilter().setTransform3D(scaleMatrix);
            }

        }

        /**
         * Applies the same integer-degree z rotation as RoteAdjuster, but to a
         * GPUImageTransformFilter.
         */
        private class RotateAdjuster extends Adjuster<GPUImageTransformFilter> {
            @Override
            public void adjust(int percentage) {
                float[] scaleMatrix = new float[16];
                Matrix.setRotateM(scaleMatrix, 0, 360 * percentage / 100, 0.0f, 0.0f, 1.0f);
                getFilter().setTransform3D(scaleMatrix);
            }

        }


        /**
         * Maps the percentage onto 0–1, so 80 gives 0.8 and 0 gives 0.0.
         */
        private class LookupFAdjuster extends Adjuster<IFImageLookupFilter> {
            @Override
            public void adjust(int percentage) {
                // Should be (0.0 - 1.0)
                getFilter().setIntensity(range(percentage, 0.0f, 1.0f));
            }
        }



    }

}
