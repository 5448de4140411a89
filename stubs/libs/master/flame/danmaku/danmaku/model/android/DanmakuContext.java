// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.DanmakuContext (the
// library is not served by the registry): the settings a DanmakuView draws with, and the factory
// of new danmakus.
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    private float mStrokeWidth;
    private Map<Integer, Integer> mMaximumLines;
    private BaseCacheStuffer mCacheStuffer = new SpannedCacheStuffer();
    private BaseCacheStuffer.Proxy mCacheStufferProxy;
    private int mDanmakuMargin;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /**
     * Which types should not overlap. The stand-in lays danmakus out in rows by arrival and does
     * not move them apart, so this setting has no effect.
     */
    public DanmakuContext preventOverlapping(Map<Integer, Boolean> enabledTypes) {
        return this;
    }

    /** With DANMAKU_STYLE_STROKEN, values[0] is the outline width; other styles draw no outline. */
    public DanmakuContext setDanmakuStyle(int style, float... values) {
        mStrokeWidth = style == IDisplayer.DANMAKU_STYLE_STROKEN && values.length > 0 ? values[0] : 0;
        return this;
    }

    /** The most rows each type (key) may use at once. */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLines) {
        mMaximumLines = maxLines;
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer cacheStuffer, BaseCacheStuffer.Proxy proxy) {
        mCacheStuffer = cacheStuffer;
        mCacheStufferProxy = proxy;
        return this;
    }

    /** The gap between rows, in pixels. */
    public DanmakuContext setDanmakuMargin(int margin) {
        mDanmakuMargin = margin;
        return this;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    /** The most rows for the type, or 0 for no limit. */
    public int getMaximumLines(int type) {
        Integer lines = mMaximumLines == null ? null : mMaximumLines.get(type);
        return lines == null ? 0 : lines;
    }

    public BaseCacheStuffer getCacheStuffer() {
        return mCacheStuffer;
    }

    public BaseCacheStuffer.Proxy getCacheStufferProxy() {
        return mCacheStufferProxy;
    }

    public int getDanmakuMargin() {
        return mDanmakuMargin;
    }
}
