// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.BaseDanmaku (the library is
// not served by the registry): one comment, shown from its time for its duration.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

    /** Scrolls from right to left across the view. */
    public static final int TYPE_SCROLL_RL = 1;
    /** Stays centred in a top row. */
    public static final int TYPE_FIX_TOP = 5;

    public String text;
    public int padding;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    /** The size of the drawn plate, set when the danmaku is measured for drawing. */
    public float paintWidth;
    public float paintHeight;

    private final int mType;
    private long mTime;
    private Duration mDuration;

    public BaseDanmaku(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /** The view time (ms) at which the danmaku appears. */
    public void setTime(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public void setDuration(Duration duration) {
        mDuration = duration;
    }

    public Duration getDuration() {
        return mDuration;
    }
}
