/*
 * Callback that receives the scroll view, its new left and top offsets, and the previous ones.
 */
package com.zenretro.wallpapers.common;

/**
 * Told by ObservableScrollView of each change of its scroll offsets.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}
