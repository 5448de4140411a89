// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.IDisplayer (the library is
// not served by the registry): the screen a DanmakuView draws on.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {

    /** Text drawn with an outline of the style's width. */
    int DANMAKU_STYLE_STROKEN = 2;

    float getDensity();
}
