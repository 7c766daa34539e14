/*
 * A view that hands its drawing and touch handling to a Graph set from outside; until one is set,
 * it draws nothing and handles touches like a plain View.
 */
package com.renvetro.btsport.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.btsport.model.graph.Graph;

/**
 * BPM を表示するビュー。<br>
 */
public class BpmGraphView extends View {
    /** 該当のグラフエンジン。 */
    private Graph graphEngine;


    /**
     * コンストラクタ。<br>
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public BpmGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // オブジェクトが設定されていれば描画。
        if (this.graphEngine != null) {
            // The graph draws on this view's canvas using the view's context.
            this.graphEngine.draw(getContext(), canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 計測仕様の値をそのまま設定。
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * グラフエンジンを設定する。<br>
     *
     * @param graphEngine グラフエンジン
     */
    public void setGraphEngine(Graph graphEngine) {
        // Nothing is invalidated here, so a new engine appears only on the next redraw.
        this.graphEngine = graphEngine;
    }

    /**
     * グラフエンジンを取得する。<br>
     *
     * @return グラフエンジン
     */
    public Graph getGraphEngine() {
        return this.graphEngine;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.graphEngine != null) {
            // The graph's return value decides whether this gesture is consumed; super is not
            // called in this case.
            return this.graphEngine.onTouchEvent(getContext(), this, event);
        } else {
            return super.onTouchEvent(event);
        }
    }
}
