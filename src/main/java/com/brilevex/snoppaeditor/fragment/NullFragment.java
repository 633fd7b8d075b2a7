/*
 * Declares an empty fragment that adds nothing to BaseFragmnet.
 */
package com.brilevex.snoppaeditor.fragment;

public class NullFragment extends BaseFragmnet {
}
