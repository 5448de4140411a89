// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.Duration (the library is
// not served by the registry): how long a danmaku stays on screen, in milliseconds.
package master.flame.danmaku.danmaku.model;

public class Duration {

    public long value;

    public Duration(long initialDuration) {
        value = initialDuration;
    }
}
