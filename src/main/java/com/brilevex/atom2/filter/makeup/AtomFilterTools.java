/*
 * Maps FilterType values to filter objects and adjusts their strength. Two fixed type arrays drive
 * the lookups: getFilterByIndex clamps an index into atom2Types and passes the chosen type to
 * getFilterByType, while getIndexByType searches the separate types array. getFilterByType builds
 * either a plain AtomGPUImageFilter, its 2D variant, or an AtomIFImageLookupFilter tied to a
 * drawable resource. FilterAdjuster wraps a built filter and, only for lookup filters, turns a
 * 0–100 percentage into an intensity. canAdjust joins the two by building a filter for a type and
 * asking FilterAdjuster whether it got an adjuster.
 */
package com.brilevex.atom2.filter.makeup;

import com.brilevex.atom2.R;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.BrilevexApp;

public class AtomFilterTools {
    /**
     * Only getIndexByType reads this array, so positions here are the indices it returns, for
     * example BEAUTY gives 1 and EDGEDETECTION gives 8.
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
            FilterType.EDGEDETECTION
    };

    /**
     * Read by getFilterByIndex, so the order here fixes which filter each index selects. There are
     * 51 entries, index 0 being NONE2D and index 50 being SHENHEI. Every entry has a case in
     * getFilterByType, so the built filter is never null.
     */
    public static FilterType[] atom2Types = new FilterType[]{
            FilterType.NONE2D,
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
            FilterType.SHENHEI
    };

    /**
     * Returns a new filter for each call, chosen by a switch on the type. NONE and NONE2D give the
     * base and 2D filters, and each named look gives a lookup filter. Any type without a case,
     * such as BEAUTY, GRAY or EDGEDETECTION, leaves the variable null and returns null.
     */
    public static AtomGPUImageFilter getFilterByType(FilterType type) {

        AtomGPUImageFilter filter = null;
        // A switch on a null enum throws NullPointerException, so callers must pass a non-null
        // type.
        switch (type) {
            case NONE:
                filter = new AtomGPUImageFilter();
                break;
            case NONE2D:
                filter = new AtomGPUImageFilter2D();
                break;
            // Every lookup case passes the application context from BrilevexApp, a per-type float
            // literal and a drawable resource ID. Adding a look means adding a case here and
            // listing its type in atom2Types so it can be reached by index.
            case ZIRAN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.38f, R.drawable.ziranfilter);
            }

            break;

            case BAIZE: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.baizefilter);
            }

            break;

            case MUSI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.musifilter);
            }

            break;

            case CHULIAN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.chulianfilter);
            }

            break;

            case RIXI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.rixifilter);
            }

            break;

            case XIANNEN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.xiannenfilter);
            }

            break;

            case NAICAI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut142);
            }

            break;

            case SHUGUANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut123);
            }

            break;

            case GAOBAI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_138);
            }

            break;

            case CHUXIN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut137);
            }

            break;
            case SUJING: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut_152);
            }
            break;
            case QINGCHUN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.fresh_5);
            }
            break;
            case FEIFAN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.uncommon);
            }
            break;
            case DONGREN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.vivid_4);
            }
            break;
            case HUOPO: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.hts3);
            }
            break;

            case QIWEI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.rose);
            }
            break;

            case BAIXUE: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.snow);
            }
            break;

            case QUQI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.beach_15);
            }
            break;

            case HAITANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut_146);
            }
            break;

            case CHUNJING: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.pure);
            }
            break;

            case PEILAN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut125);
            }
            break;

            case CHUNZHEN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.sincere);
            }
            break;

            case QINGXIN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut102);
            }
            break;

            case WEILAN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut110);
            }
            break;

            case LUOMIOU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.65f, R.drawable.romeo);
            }
            break;

            case KEKOU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut100);
            }
            break;

            case MEIWEI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut120);
            }
            break;

            case MITAOFEN: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.85f, R.drawable.lut_130);
            }
            break;

            case XIYOU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_143);
            }
            break;

            case MOKA: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_144);
            }
            break;

            case QINGLIANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.65f, R.drawable.lut_145);
            }
            break;

            case ZHISHI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.lut129);
            }
            break;

            case SUANNAI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_140);
            }
            break;

            case JIAOTANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.85f, R.drawable.lut139);
            }
            break;

            case RIZA: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.75f, R.drawable.lut_125);
            }
            break;

            case NINAHUA: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.7f, R.drawable.years);
            }
            break;

            case FANSECHA: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1.0f, R.drawable.lut_112);
            }
            break;

            case DAOYU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_151);
            }
            break;

            case WUTUOBANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_153);
            }
            break;


            case SHANKUJU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_154);
            }
            break;

            case DUJIAOSHOU: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_155);
            }
            break;

            case ZHONGXIA: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.8f, R.drawable.lut_149);
            }
            break;

            case PAILIDE: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_113);
            }
            break;

            case HUPO: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_147);
            }
            break;

            case CHENGSHI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 0.9f, R.drawable.lut_148);
            }
            break;

            case CHAHUI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1f, R.drawable.lut_124);
            }
            break;

            case DANSE: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1f, R.drawable.lut_114);
            }
            break;

            case HONGSE: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1f, R.drawable.lut_115);
            }
            break;

            case GUOWANG: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1f, R.drawable.beyond);
            }
            break;

            case SHENHEI: {
                filter = new AtomIFImageLookupFilter(BrilevexApp.getContext(), 1f, R.drawable.lut111);
            }
            break;
        }

        // Callers such as canAdjust and FilterAdjuster accept a null result here, because
        // instanceof is false for null.
        return filter;
    }

    /**
     * Picks a filter by position in atom2Types rather than types. Out-of-range indices are clamped
     * instead of rejected: 60 becomes 50 (SHENHEI) and -3 becomes 0 (NONE2D).
     */
    public static AtomGPUImageFilter getFilterByIndex(int index) {
        // The upper bound is checked first. The lower check then catches negatives, and both can
        // only move the index inward.
        if (index > atom2Types.length - 1) {
            index = atom2Types.length - 1;
        }
        if (index < 0) {
            index = 0;
        }
        FilterType type = atom2Types[index];
        return getFilterByType(type);
    }

    /**
     * Linear search over types, not atom2Types, returning the first matching position or -1 when
     * absent. For example, ZIRAN returns -1 because it only appears in atom2Types.
     */
    public static int getIndexByType(FilterType type) {
        int index = -1;
        for (int i = 0; i < types.length; i++) {
            FilterType tempType = types[i];
            // Enum constants are singletons, so == is enough here and also handles a null type
            // without throwing.
            if (tempType == type) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Constructs a full filter only to test its class: true for lookup types such as ZIRAN, false
     * for NONE and NONE2D. It is also false for types with no switch case, whose null filter gets
     * no adjuster.
     */
    public static boolean canAdjust(FilterType type) {
        FilterAdjuster adjuster = new FilterAdjuster(getFilterByType(type));
        return adjuster.canAdjust();
    }

    /**
     * Wraps one filter and exposes a percentage-based adjust call. An inner Adjuster is created
     * only for filter kinds it knows, so callers can check canAdjust before showing controls.
     */
    public static class FilterAdjuster {
        /**
         * Final and set once in the constructor. Null here means the wrapped filter cannot be
         * adjusted, and both public methods key off that.
         */
        private final Adjuster<? extends AtomGPUImageFilter> adjuster;

        public FilterAdjuster(AtomGPUImageFilter filter) {

            // Only AtomIFImageLookupFilter gets an adjuster. This instanceof check is also what
            // makes the unchecked cast in Adjuster.filter hold for LookupFAdjuster's type.
            if (filter instanceof AtomIFImageLookupFilter) {
                adjuster = new LookupFAdjuster().filter(filter);
            } else
                adjuster = null;
        }

        public boolean canAdjust() {
            return adjuster != null;
        }

        /**
         * A silent no-op for filters without an adjuster. The percentage is passed on unclamped,
         * so a value outside 0–100 yields a value outside the start–end span.
         */
        public void adjust(int percentage) {
            if (adjuster != null) {
                adjuster.adjust(percentage);
            }
        }

        /**
         * Holds the filter it adjusts, typed as T, and provides linear interpolation helpers that
         * subclasses use to turn a percentage into a filter parameter.
         */
        private abstract class Adjuster<T extends AtomGPUImageFilter> {
            private T filter;

            /**
             * Because of type erasure the cast to T is not checked at this point. A wrong filter
             * kind would only fail when a subclass uses getFilter as T. It returns this so
             * creation and binding can be chained in one expression.
             */
            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final AtomGPUImageFilter filter) {
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            /**
             * Integer interpolation that multiplies before dividing, so fractions are truncated
             * toward zero. With start 0, end 255 and 50 percent, 255*50 = 12750 and 12750/100 =
             * 127.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }

            /**
             * Float version of the same mapping with no truncation. With start 0.0, end 1.0 and 38
             * percent, it returns 0.38.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }
        }

        /**
         * Binds Adjuster to the lookup filter type, so getFilter returns the concrete class that
         * has setIntensity.
         */
        private class LookupFAdjuster extends Adjuster<AtomIFImageLookupFilter> {

            @Override
            public void adjust(final int percentage) {
                // Maps 0–100 linearly onto an intensity of 0.0–1.0, so 75 sets 0.75 and 150 would
                // set 1.5, since nothing clamps the input.
                getFilter().setIntensity(range(percentage, 0.0f, 1.0f));
            }
        }
    }

}
