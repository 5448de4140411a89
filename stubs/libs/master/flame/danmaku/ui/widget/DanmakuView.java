// Stand-in for DanmakuFlameMaster's master.flame.danmaku.ui.widget.DanmakuView (the library is not
// served by the registry; its renderer is not rebuilt): a plain view that keeps the danmakus
// added to it and draws each one, through the context's cache stuffer, while the view time is
// within its time and duration; scrolling ones move right to left across the view in rows.
// After prepare() the view is prepared (callback prepared()) and paused: resume() runs its time.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {

    private final TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final DanmakuTimer mTimer = new DanmakuTimer();
    private final Set<BaseDanmaku> mShown = Collections.newSetFromMap(new IdentityHashMap<BaseDanmaku, Boolean>());
    private DrawHandler.Callback mCallback;
    private DanmakuContext mContext;
    private IDanmakus mDanmakus;
    private volatile boolean mPrepared;
    private boolean mPaused = true;
    private boolean mShowing;
    /** View time: mElapsed ms up to the last resume (or all of it while paused), counted from mBase. */
    private long mElapsed;
    private long mBase;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The stand-in draws each frame directly, so there is no drawing cache to turn on. */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /**
     * Takes the parser's danmakus and the context's settings; prepared() is called on the main
     * thread after this returns, and the view then waits, paused, for resume().
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        mContext = context;
        parser.setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return getResources().getDisplayMetrics().density;
            }
        });
        mDanmakus = parser.getDanmakus();
        if (mDanmakus == null) {
            mDanmakus = new Danmakus();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPrepared = true;
                if (mCallback != null) {
                    mCallback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public synchronized boolean isPaused() {
        return mPaused;
    }

    /** The view time in ms: it runs only between resume() and pause(). */
    public synchronized long getCurrentTime() {
        return mPaused ? mElapsed : mElapsed + SystemClock.uptimeMillis() - mBase;
    }

    /** Keeps the danmaku; it is drawn from its time on. Any thread may add. */
    public void addDanmaku(BaseDanmaku item) {
        mDanmakus.addItem(item);
        postInvalidate();
    }

    public synchronized void pause() {
        if (!mPaused) {
            mElapsed = getCurrentTime();
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (this) {
            if (mPaused) {
                mBase = SystemClock.uptimeMillis();
                mPaused = false;
            }
        }
        postInvalidate();
    }

    /** Stops the view for good and lets the cache stuffer's proxy release every danmaku. */
    public void release() {
        pause();
        mPrepared = false;
        BaseCacheStuffer.Proxy proxy = mContext == null ? null : mContext.getCacheStufferProxy();
        if (proxy != null) {
            for (BaseDanmaku danmaku : mDanmakus.getCollection()) {
                proxy.releaseResource(danmaku);
            }
        }
    }

    /** The danmakus on screen at the current view time. */
    public IDanmakus getCurrentVisibleDanmakus() {
        Danmakus visible = new Danmakus();
        for (BaseDanmaku danmaku : visibleAt(getCurrentTime())) {
            visible.addItem(danmaku);
        }
        return visible;
    }

    private List<BaseDanmaku> visibleAt(long time) {
        List<BaseDanmaku> visible = new ArrayList<>();
        if (mDanmakus != null) {
            for (BaseDanmaku danmaku : mDanmakus.getCollection()) {
                long duration = danmaku.getDuration() == null ? 0 : danmaku.getDuration().value;
                if (danmaku.getTime() <= time && time < danmaku.getTime() + duration) {
                    visible.add(danmaku);
                }
            }
        }
        return visible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mPrepared) {
            return;
        }
        long now = getCurrentTime();
        List<BaseDanmaku> visible = visibleAt(now);
        BaseCacheStuffer stuffer = mContext.getCacheStuffer();
        BaseCacheStuffer.Proxy proxy = mContext.getCacheStufferProxy();
        mPaint.setStrokeWidth(mContext.getStrokeWidth());
        int row = 0;
        for (BaseDanmaku danmaku : visible) {
            stuffer.measure(danmaku, mPaint);
            boolean first = mShown.add(danmaku);
            if (first && proxy != null) {
                proxy.prepareDrawing(danmaku, false);
            }
            int maxLines = mContext.getMaximumLines(danmaku.getType());
            int line = maxLines > 0 ? row % maxLines : row;
            row++;
            float top = line * (danmaku.paintHeight + mContext.getDanmakuMargin());
            float left;
            if (danmaku.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
                float progress = (now - danmaku.getTime()) / (float) danmaku.getDuration().value;
                left = getWidth() - progress * (getWidth() + danmaku.paintWidth);
            } else {
                left = (getWidth() - danmaku.paintWidth) / 2;
            }
            stuffer.drawDanmaku(danmaku, canvas, left, top, mPaint);
            if (first && mCallback != null) {
                mCallback.danmakuShown(danmaku);
            }
        }
        if (isPaused()) {
            return;
        }
        if (mCallback != null) {
            mTimer.currMillisecond = now;
            mCallback.updateTimer(mTimer);
        }
        if (!visible.isEmpty()) {
            mShowing = true;
            postInvalidateOnAnimation();
        } else if (mShowing) {
            mShowing = false;
            if (mCallback != null) {
                mCallback.drawingFinished();
            }
        }
    }
}
