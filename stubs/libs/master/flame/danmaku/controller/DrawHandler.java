// Stand-in for DanmakuFlameMaster's master.flame.danmaku.controller.DrawHandler (the library is not
// served by the registry): only its Callback is kept; DanmakuView does its own plain drawing.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    /** What a DanmakuView tells its owner. */
    public interface Callback {

        /** prepare() is done; the view may be resumed. */
        void prepared();

        /** A frame is drawn at timer.currMillisecond. */
        void updateTimer(DanmakuTimer timer);

        /** A danmaku is drawn for the first time. */
        void danmakuShown(BaseDanmaku danmaku);

        /** The last danmaku on screen has gone. */
        void drawingFinished();
    }
}
