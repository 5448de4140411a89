// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.util.SystemClock (the library is
// not served by the registry): sleep() pauses the calling thread for real time.
package master.flame.danmaku.danmaku.util;

public class SystemClock {

    /** An interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
