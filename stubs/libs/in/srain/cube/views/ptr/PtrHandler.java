// Stand-in for ultra-ptr's in.srain.cube.views.ptr.PtrHandler (the served 1.0.11 has no
// load-more, so the package's used classes are replaced here): what a PtrFrameLayout asks and
// tells about pull-to-refresh.
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler {

    /** Whether a pull down may start now, e.g. the content is scrolled to its top. */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** A refresh begins; the frame shows its header until refreshComplete(). */
    void onRefreshBegin(PtrFrameLayout frame);
}
