/*
 * Animates rings around a central circle on a SurfaceView, drawing on a single background thread
 * roughly every 16 ms while the surface exists. In the waiting state the rings swell and shrink on
 * a 1600 ms cycle while a glow and a chevron above the circle pulse; a touch inside the main
 * circle switches to a 600 ms burst and calls the click listener, after which drawing returns to
 * waiting. Sizes are given in a space 1000 units wide and multiplied by scale, the view width
 * divided by 1000. state and startTime are volatile because the UI thread writes them on touch and
 * the drawing thread reads them.
 */
package com.renvetro.btsport.view.graph;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 手動 BPM のグラフ表示を担当するビュー。<br>
 */
public class ManualBpmAnimationView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * 波紋データ構造。<br>
     */
    private static class PulseWave {
        /** 半径。 */
        private float offset;
        /** 軸の幅。 */
        private float strokeWidth;
        /** アルファ値。 */
        private float alpha;
    }

    /** ベース色。 */
    private static final int BASE_COLOR = 0xFFFAED00;
    /** 背景色。 */
    private static final int BACK_COLOR = 0xFF595757;
    /** マーク用グローマスク半径。 */
    private static final float MARK_BLUR_RADIUS = 10.f;
    /** グローマスク半径。 */
    private static final float GLOW_BLUR_RADIUS = 20.f;
    /** マーク Y 座標。 */
    private static final float MARK_Y = 293.f;
    /** マーク高さ。 */
    private static final float MARK_HEIGHT = 42.f;

    /** リング数。 */
    private static final int RING_COUNT = 5;

    /** 待機アニメーションの周期。 */
    private static final long PERIOD_RELEASE_INNER = 1600l;

    /** 待機アニメーションの折り返し時刻。 */
    private static final long INNER_RELEASE_TIME = 800l;

    /** メインリング。 */
    private PulseWave mainWave;

    /** 波紋セット。 */
    private PulseWave[] waves;
    /** ペイントオブジェクト。 */
    private Paint paint;
    /** パスオブジェクト。 */
    private Path path;

    /** 動作状態。0=未開始、1=待機中、2=手動実行中。 */
    private volatile int state;
    /** 開始時間。 */
    private volatile long startTime;
    /** 描画タイマー。 */
    private ScheduledExecutorService executor;
    /** 縮尺。 */
    private float scale;
    /** クリックリスナー。 */
    private View.OnClickListener clickListener;


    /**
     * コンストラクタ。<br>
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public ManualBpmAnimationView(Context context, AttributeSet attrs) {
        // Waves, paint and path are created before the holder callback is registered, so they
        // exist before the first frame is drawn.
        super(context, attrs);

        // 座標データ初期化。
        initWaves();

        // ホルダーコールバックを登録。
        registerHolderCallback();
    }

    /**
     * ホルダーコールバックを登録する。<br>
     */
    private void registerHolderCallback() {
        // コールバックを登録。
        getHolder().addCallback(this);
    }

    /**
     * 2 つの色を合成する。<br>
     *
     * @param base  ベース
     * @param back  背景
     * @param alpha アルファ値
     * @return 合成された色
     */
    private int blendColor(int base, int back, float alpha) {
        // 赤。
        int r = Math.round(((base >> 16) & 0x000000FF) * alpha + ((back >> 16) & 0x000000FF)
                * (1.f - alpha));
        // 緑。
        int g = Math.round(((base >> 8) & 0x000000FF) * alpha + ((back >> 8) & 0x000000FF)
                * (1.f - alpha));
        // 青。
        int b = Math.round(((base) & 0x000000FF) * alpha + ((back) & 0x000000FF) * (1.f - alpha));
        // 重ね合わせ。
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * グローを描画する。<br>
     *
     * @param canvas 描画先キャンバス
     * @param alpha  アルファ値
     */
    private void drawGlow(Canvas canvas, float alpha) {
        // マスク設定。
        BlurMaskFilter maskFilter = new BlurMaskFilter(
                (mainWave.strokeWidth + 5.f) * scale,
                BlurMaskFilter.Blur.SOLID);
        // First pass: a solid blur 8 units wide (stroke 3 plus 5) around the main ring at full
        // alpha.
        paint.setMaskFilter(maskFilter);

        // 外枠点を描画。
        drawDot(canvas, mainWave.offset, mainWave.strokeWidth, mainWave.alpha);
        // グロー設定。
        maskFilter = new BlurMaskFilter(
                GLOW_BLUR_RADIUS * scale, BlurMaskFilter.Blur.NORMAL);
        // Second pass: a normal 20-unit blur on a 10-unit ring placed 7 units outside the main
        // ring, faded by the caller's alpha; this is the pulsing halo.
        paint.setMaskFilter(maskFilter);
        // グロー付きの点を描画。
        drawDot(canvas, mainWave.offset + 7.f, 10.f, alpha);
        // マスク解除。
        paint.setMaskFilter(null);
    }

    /**
     * タッチマークを描画する。<br>
     *
     * @param canvas 描画先キャンバス
     * @param y      マークの座標
     * @param alpha  アルファ値
     */
    private void drawChevron(Canvas canvas, float y, float alpha) {
        // The chevron is a downward-pointing triangle 42 units wide and tall, centred
        // horizontally. Its top edge sits 293 units above the centre plus y, so at y = 0 its tip
        // is 251 units above the centre, just outside the 224-unit main ring.
        float cy = canvas.getHeight() / 2.f;
        y *= scale;

        float width = MARK_HEIGHT * scale;
        float height = MARK_HEIGHT * scale;
        path.reset();
        path.moveTo((canvas.getWidth() / 2.f) - width / 2.f, cy - MARK_Y * scale + y);
        path.rLineTo(width, 0);
        path.rLineTo(-(width / 2.f), (height));
        path.rLineTo(-(width / 2.f), -(height));

        // マスク設定。
        BlurMaskFilter maskFilter = new BlurMaskFilter(
                MARK_BLUR_RADIUS * scale,
                BlurMaskFilter.Blur.SOLID);
        paint.setMaskFilter(maskFilter);
        // 色設定。
        int color = blendColor(BASE_COLOR, BACK_COLOR, alpha);
        // blendColor mixes each channel linearly and the result is always opaque: alpha 1 gives
        // BASE_COLOR, alpha 0 gives BACK_COLOR, and at alpha 0.5 red is round(250 × 0.5 + 89 ×
        // 0.5) = 170. Every alpha the frames pass in stays between 0 and 1.
        paint.setColor(color);
        paint.setStrokeWidth(1.f);
        // The shared paint is switched to fill for the triangle and set back to stroke, because
        // every ring is drawn as a stroke.
        paint.setStyle(Paint.Style.FILL);
        // 描画。
        canvas.drawPath(path, paint);
        // 戻す。
        paint.setStyle(Paint.Style.STROKE);

        // The mask filter is cleared because the same Paint draws every shape in the frame.
        paint.setMaskFilter(null);
    }

    /**
     * 波紋を描画する。<br>
     *
     * @param canvas      描画先キャンバス
     * @param offset      波紋の半径
     * @param strokeWidth 線の幅
     * @param alpha       アルファ値
     */
    private void drawWaveDot(Canvas canvas, float offset, float strokeWidth, float alpha) {
        float cx = canvas.getWidth() / 2.f;
        float cy = canvas.getHeight() / 2.f;
        paint.setStrokeWidth(strokeWidth * scale);
        // 色設定。
        int color = blendColor(BASE_COLOR, BACK_COLOR, alpha);
        paint.setColor(color);

        // The radius and stroke width are both scaled, so the rings keep their proportions at any
        // view width.
        canvas.drawCircle(cx, cy, offset * scale, paint);
    }

    /**
     * 点を描画する。<br>
     *
     * @param canvas      描画先キャンバス
     * @param size        点の場所
     * @param strokeWidth 線の幅
     * @param alpha       アルファ値 0.0~1.0(=255)
     */
    private void drawDot(Canvas canvas, float size, float strokeWidth, float alpha) {
        // 中心位置を計算。
        float cx = canvas.getWidth() / 2.f;
        // Identical to drawWaveDot; size is the circle's radius in design units.
        float cy = canvas.getHeight() / 2.f;
        // 軸の幅。
        paint.setStrokeWidth(strokeWidth * scale);
        // 色設定。
        int color = blendColor(BASE_COLOR, BACK_COLOR, alpha);
        paint.setColor(color);
        // メイン描画。
        canvas.drawCircle(cx, cy, size * scale, paint);
    }

    /**
     * 各座標を初期化する。<br>
     * 表示専用のデータを生成する。
     */
    private void initWaves() {
        // The main ring matches waves[0] at radius 224; this radius is also the touch target in
        // onTouchEvent.
        mainWave = new PulseWave();
        mainWave.offset = 224.f;
        mainWave.strokeWidth = 3.f;
        mainWave.alpha = 1.f;

        // 波紋。
        waves = new PulseWave[RING_COUNT];
        // The five rings step outward from 224 to 276 units and fade from alpha 1 to 0.2.
        waves[0] = new PulseWave();
        // 半径。
        waves[0].offset = 224.f;
        // 軸の幅。
        waves[0].strokeWidth = 3.f;
        // アルファ値。
        waves[0].alpha = 1.f;

        waves[1] = new PulseWave();
        waves[1].offset = 236.f;
        waves[1].strokeWidth = 3.f;
        waves[1].alpha = 0.6f;

        waves[2] = new PulseWave();
        waves[2].offset = 248.f;
        waves[2].strokeWidth = 3.f;
        waves[2].alpha = 0.4f;

        waves[3] = new PulseWave();
        waves[3].offset = 262.f;
        waves[3].strokeWidth = 2.f;
        waves[3].alpha = 0.3f;

        waves[4] = new PulseWave();
        waves[4].offset = 276.f;
        waves[4].strokeWidth = 2.f;
        waves[4].alpha = 0.2f;

        // The paint defaults to stroke, so drawCircle produces rings rather than discs.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        path = new Path();
    }

    /**
     * 描画する。
     */
    private void drawFrame(Canvas canvas) {
        // scale is recomputed every frame, so size changes take effect without surfaceChanged; a
        // 1080-pixel-wide view gives 1.08.
        scale = getWidth() / 1000.f;

        // 背景を塗りつぶす。
        canvas.drawColor(BACK_COLOR);

        long time = System.currentTimeMillis();

        // 状態が未開始の場合。
        if (this.state == 0) {
            // The first frame starts the waiting cycle's clock.
            this.state = 1;
            this.startTime = time;
        }

        // 手動実行中。
        if (this.state == 2) {
            // 経過時間を計算。
            long elapsed = time - this.startTime;

            // 実行中。
            if (elapsed <= 600L) {
                // The offset decelerates to a stop at 600 ms, because its slope 0.747 − 0.001245·t
                // reaches zero there: at t = 600 it is 448.2 − 224.1 = 224.1 units, so the rings
                // travel about 224 units outward.
                float t = elapsed;
                // 加速度つき。
                float offset = 0.747f * t - 0.001245f * t * t / 2.f;
                for (int index = 0; index < RING_COUNT; index++) {
                    float alpha = 1.f;
                    // 透明化処理開始。
                    if (t >= 50.f) {
                        // For the first 50 ms every ring is drawn at alpha 1; afterwards each
                        // fades linearly from its own alpha to 0 at 600 ms. For example, at t =
                        // 325 a ring with alpha 0.6 is drawn at 0.3.
                        alpha = waves[index].alpha / 550.f * (550.f - (t - 50.f));
                    }

                    drawWaveDot(canvas, waves[index].offset + offset, waves[index].strokeWidth, alpha);
                }

                // グローのアルファ値。
                float alphaRatio;
                // 透明化処理開始。
                if (t >= 200.f) {
                    // The glow stays full for 200 ms, then falls as 0.0025 × (600 − t): 0.5 at 400
                    // ms and 0 at 600 ms.
                    alphaRatio = 0.0025f * (400.f - (t - 200.f));
                }
                // 中央アニメーションリング。
                else {
                    alphaRatio = 1.f;
                }
                // 手動実行中リング描画。
                drawGlow(canvas, alphaRatio);

                if (t <= 150.f) {
                    // Within 150 ms the chevron slides down 27 units (150 × 0.18) while its alpha
                    // falls from 1 to 0.
                    drawChevron(canvas, t * 0.18f, (150.f - t) * 0.006666667f);
                }
                // Returning here skips the waiting-state drawing for this frame.
                return;
            }

            // 終了。初期化して待機中の描画を行う。
            this.startTime = time;
            // Resetting startTime restarts the waiting cycle from zero, so the rings resume from
            // their rest radii.
            this.state = 1;
        }

        // 待機中。
        long cycle = (time - this.startTime) % PERIOD_RELEASE_INNER;
        float t = cycle;
        // The offset rises and falls back within each cycle: 0 at t = 0, a peak of 52 − 26 = 26
        // units at 800 ms, and 104 − 104 = 0 at 1600 ms.
        float offset = 0.065f * t - 8.125e-05f * t * t / 2.f;
        for (int index = 0; index < RING_COUNT; index++) {
            // 最初はウェーブが表示される。
            drawWaveDot(canvas, waves[index].offset + offset, waves[index].strokeWidth, waves[index].alpha);
        }

        // グローのアルファ値とマークの位置。
        float alphaRatio;
        float markY;
        // 前半分。
        if (cycle < INNER_RELEASE_TIME) {
            // Over the first 800 ms the glow alpha rises from 0 to 1 and the chevron drops from 0
            // to 27 units; the second half mirrors this. For example, cycles 400 and 1200 both
            // give alpha 0.5 and markY 13.5.
            alphaRatio = 0.00125f * t;
            markY = t * 0.03375f;
        }
        // 後半分。
        else {
            float rest = PERIOD_RELEASE_INNER - cycle;
            alphaRatio = 0.00125f * rest;
            markY = rest * 0.03375f;
        }
        drawGlow(canvas, alphaRatio);
        drawChevron(canvas, markY, 1.f);
    }

    /**
     * コンポーネントの破棄時に呼ばれる。<br>
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // リスナーを取り外す。
        getHolder().removeCallback(this);

        // タイマーが動いていた場合停止する。
        if (this.executor != null) {
            // The timer is shut down here only if surfaceDestroyed has not already cleared it.
            this.executor.shutdown();
            this.executor = null;
        }
    }

    /**
     * クリック時のリスナーを取得。<br>
     *
     * @return リスナー
     */
    public View.OnClickListener getOnClickListener() {
        return this.clickListener;
    }

    /**
     * タッチへ応答する。<br>
     * メイン円がクリックされた場合のみ反応する。<br>
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN can be consumed; returning false for a down event means the rest of
        // that gesture is not delivered to this view.
        boolean used = false;

        // 手マーク押下時。
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 押された位置座標を取得。
            float x = event.getX();
            float y = event.getY();

            // ヒットチェック用データを生成。
            float cx = getWidth() / 2.f;
            // The hit test uses the scale from the last drawn frame. With scale 1, a touch 150 px
            // right and 200 px below the centre is 250 px away, beyond the 224 px radius, so it is
            // ignored.
            float cy = getHeight() / 2.f;
            float distance
                    = (float) Math.sqrt(Math.pow((x - cx), 2.) + Math.pow((y - cy), 2.));

            // 押下動作。
            if ((this.mainWave.offset * this.scale) >= distance) {
                // 押下状態に変更。
                this.state = 2;
                // A touch during a burst restarts it from t = 0.
                this.startTime = System.currentTimeMillis();

                // 通知。
                if (this.clickListener != null) {
                    // The listener runs synchronously on the UI thread, before this method
                    // returns.
                    this.clickListener.onClick(this);
                }

                used = true;
            }
        }

        return used;
    }

    /**
     * クリックリスナーを設定する。<br>
     *
     * @param l クリックリスナー
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is stored here instead of being passed to super, so it fires only from hits
        // inside the main circle and never through View's own click handling.
        this.clickListener = l;
    }

    /**
     * Nothing is needed here because drawFrame reads the width every frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // なし。
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // タイマーを開始。
        this.executor = Executors.newSingleThreadScheduledExecutor();
        // A single thread runs frames 16 ms apart, about 60 per second, after a 100 ms delay; a
        // slow frame delays the next one rather than overlapping it. The surface format is set
        // after scheduling, well before the first frame.
        this.executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // キャンバスを現在のホルダーからロック。
                Canvas canvas = getHolder().lockCanvas();
                // null once the surface is gone.
                if (canvas == null) {
                    return;
                }

                // フレームを描画。
                drawFrame(canvas);

                // キャンバスをホルダーへ送信。
                getHolder().unlockCanvasAndPost(canvas);
            }
        }, 100L, 16L, TimeUnit.MILLISECONDS);

        // フォーマットを RGBA_8888 へ設定。
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drawing stops before the surface is gone: a frame still drawing is waited for.
        this.executor.shutdown();
        try {
            // Waits at most one second; after that the executor is dropped whether or not a frame
            // is still drawing.
            this.executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // A later surfaceCreated builds a fresh executor, so the animation restarts when the
        // surface returns.
        this.executor = null;
    }
}
