// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.IDanmakus (the library is
// not served by the registry): a set of danmakus.
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    /** A copy of the danmakus, in the order they were added. */
    List<BaseDanmaku> getCollection();
}
