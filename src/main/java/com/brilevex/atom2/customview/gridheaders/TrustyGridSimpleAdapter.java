package com.brilevex.atom2.customview.gridheaders;

/**
 * ATOM2 相册的分组网格适配器，与 common 的 TrustyGridSimpleAdapter 相同
 */
public interface TrustyGridSimpleAdapter extends com.brilevex.common.view.gridheaders.TrustyGridSimpleAdapter {
}
