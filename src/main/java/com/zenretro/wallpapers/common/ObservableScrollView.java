/*
 * A HorizontalScrollView that swallows touch input, so only code can move it, and that reports
 * each change of scroll position to one optional listener.
 */
package com.zenretro.wallpapers.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView{
	// Consume all touch events so the view is only scrolled from code
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	   return true;
	}
	
    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is held at a time: setting another replaces it, and null turns the
     * callback off.
     */
    private OnScrollChangedListener listener = null;

    public void setScrollViewListener(OnScrollChangedListener listener){
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The base class updates first, and then the listener gets this view with the new and old
        // offsets.
        if(listener!=null) listener.onScrollChanged( this, l, t, oldl, oldt);
    }
}
