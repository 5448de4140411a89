// Stand-in for the load-more ultra-ptr's in.srain.cube.views.ptr.PtrDefaultHandler2 (not in the
// served 1.0.11): a handler for both a pull down (refresh) and a pull up (load more). By default
// a pull down is allowed when the content is at its top, a pull up when it is at its end.
package in.srain.cube.views.ptr;

import android.view.View;

public abstract class PtrDefaultHandler2 implements PtrHandler {

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return !content.canScrollVertically(-1);
    }

    /** Whether a pull up may start now, e.g. the content is scrolled to its end. */
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return !content.canScrollVertically(1);
    }

    /** Loading more begins; the frame shows its footer until refreshComplete(). */
    public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
