/*
 * A ViewPager whose swiping can be switched on and off from outside, and which always changes
 * pages without animation.
 */
package com.renvetro.btsport.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * スクロール状態を外部から保持するビューページャ。<br>
 */
public class ScrollHoldViewPager extends ViewPager {
    /** true=スクロールが可能、false=スクロールが不可能。 */
    private boolean scrollEnabled = true;


    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public ScrollHoldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the method returns false without calling super, so the pager never
        // intercepts touches and child views get them all.
        return (this.scrollEnabled) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling disabled, touches are not consumed, so the pager cannot be dragged.
        return (this.scrollEnabled) && super.onTouchEvent(ev);
    }

    /**
     * The smoothScroll argument is ignored.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // 常にスムーズスクロールなしで移動。
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }


    /**
     * スクロールを許可するか否かを設定する。<br>
     *
     * @param enable true=許可、false=不許可
     */
    public void setScrollEnable(boolean enable) {
        // The setting takes effect on the next touch event; it does not block setCurrentItem.
        this.scrollEnabled = enable;
    }
}
