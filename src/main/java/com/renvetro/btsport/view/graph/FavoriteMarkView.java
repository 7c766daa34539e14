/*
 * A square view that draws a CenterLineGraph. The renderer field is assigned only in onDraw, so it
 * is always built there on the first draw from a new, empty ExerciseSession and reused afterwards.
 * onMeasure makes the view square, using the smaller of the two offered sizes.
 */
package com.renvetro.btsport.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.CenterLineGraph;

/**
 * お気に入りを表示するビュー。<br>
 */
public class FavoriteMarkView extends View {
    /** 描画オブジェクト。 */
    private CenterLineGraph renderer;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public FavoriteMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Creating the renderer lazily here means the first draw pays for its construction.
        super.onDraw(canvas);

        // 描画オブジェクトが無い場合。
        if (this.renderer == null) {
            // データなし状態。
            ExerciseSession data = new ExerciseSession();

            // 設定生成。
            this.renderer = new CenterLineGraph(data);
        }

        // 描画。
        this.renderer.draw(getContext(), canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 大きさを取得。
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the sizes are read; the measure modes are not considered.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // 正方形で設定。
        if (width > height) {
            // The smaller side wins: for example, 400 by 300 becomes 300 by 300.
            setMeasuredDimension(height, height);
        } else {
            setMeasuredDimension(width, width);
        }
    }
}
