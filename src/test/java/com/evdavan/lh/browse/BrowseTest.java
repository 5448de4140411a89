/*
 * Drives the home screen, its category drawer and SearchActivity through Robolectric against the
 * StandInServer `server` that StandInTest provides, then checks both what the screen shows and
 * which requests reached the server. Paging checks read the video/list requests back through
 * listRequests, which cuts each one down to its cat_id and start pair, so their order records each
 * refresh and page load. Gestures come from drag and scrollToEnd. quiet is called before any
 * assertion that needs every pending request answered and drawn, because waitFor alone only proves
 * that one condition became true.
 */
package com.evdavan.lh.browse;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.SearchActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.Presenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home grid (HomeFragment), the category drawer and search (SearchActivity). */
public class BrowseTest extends StandInTest {

    @Test
    public void homeGridShowsFirstCategoryRefreshesAndLoadsNextPage() throws Exception {
        addVideos(30); // 36 in category 1 ("hot" lists every video): a page of 30, then 6
        MainActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 30);
        assertEquals("Sea at dawn", titles(grid).get(0)); // most commented first
        assertEquals(Arrays.asList("cat_id=1&start=0"), listRequests());

        // Dragging down from y 100 to 500 is a pull-to-refresh, so it must fetch start=0 again
        // rather than the next page.
        drag(home.findViewById(R.id.ptr_list_view), 100, 500);
        waitFor(() -> listRequests().size() == 2);
        // quiet lets the refresh answer land before the count is checked, so the check can tell
        // that the refreshed page replaced the 30 items instead of being added to them, which
        // would give 60.
        quiet();
        assertEquals("cat_id=1&start=0", listRequests().get(1));
        assertEquals(30, grid.getAdapter().getItemCount());

        // The load-more drag only counts once the grid is at its last row, so scrolling comes
        // first; the upward drag from 500 to 100 then asks for start=30, and the 6 remaining items
        // join the 30.
        scrollToEnd(grid);
        drag(home.findViewById(R.id.ptr_list_view), 500, 100);
        waitFor(() -> grid.getAdapter().getItemCount() == 36);
        assertEquals("cat_id=1&start=30", listRequests().get(2));
    }

    @Test
    public void loadMoreIsRefusedOnceServerHasNoMoreAndEmptyLaterPageToasts() throws Exception {
        List<StandInServer.Video> added = addVideos(25); // 31: the first page says more
        MainActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 30);
        server.setVideoStatus(added.get(0).id, StandInServer.DENIED); // now the second page is empty

        scrollToEnd(grid);
        drag(home.findViewById(R.id.ptr_list_view), 500, 100);
        waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cat_id=1&start=30", listRequests().get(1));
        assertEquals(30, grid.getAdapter().getItemCount());

        // Once an empty page has been seen, another upward drag must send no request, so the count
        // stays at two: the first page and the empty start=30 page.
        quiet();
        drag(home.findViewById(R.id.ptr_list_view), 500, 100);
        quiet();
        assertEquals(2, listRequests().size());
    }

    @Test
    public void emptyFirstPageShowsReloadPanelWhoseTapLoadsFirstPageOnce() throws Exception {
        // Marking every video WAITING leaves the first page empty, and that brings up the reload
        // panel instead of an empty grid.
        for (StandInServer.Video v : server.videos()) {
            server.setVideoStatus(v.id, StandInServer.WAITING);
        }
        MainActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        View reload = home.findViewById(R.id.ll_reload);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getAdapter().getItemCount());

        // The videos are passed again before the tap so that the single reload request brings back
        // all 6.
        for (StandInServer.Video v : server.videos()) {
            server.setVideoStatus(v.id, StandInServer.PASSED);
        }
        reload.performClick();
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // quiet lets any extra request a tap could start run out before the list is checked for
        // exactly two start=0 requests.
        quiet();
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(Arrays.asList("cat_id=1&start=0", "cat_id=1&start=0"), listRequests());
        assertEquals(6, grid.getAdapter().getItemCount());
    }

    @Test
    public void categoryPickedInDrawerFillsGridWithItsVideos() throws Exception {
        MainActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // Six is the number of videos the server lists in category 1 before any are added.
        waitFor(() -> grid.getAdapter().getItemCount() == 6);
        ListView menu = home.findViewById(R.id.nv_main).findViewById(R.id.lv_menu);
        // The drawer menu fills after the grid does. The test expects one row per server category,
        // five here, in the server's order, because categoryPosition indexes server.categories()
        // to find the row to click.
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 5);

        int anime = categoryPosition("\u52a8\u6f2b");
        // performItemClick needs a view for the row, so one is made from the adapter; the position
        // and the id are both the category's index.
        menu.performItemClick(menu.getAdapter().getView(anime, null, menu), anime, anime);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Quiet garden", "Hero rises"), titles(grid));
        // Request 0 was the home grid's category 1 page, so the click adds a first page for the
        // picked category.
        assertEquals("cat_id=" + server.categories().get(anime).id + "&start=0", listRequests().get(1));
    }

    @Test
    public void searchFromHomeListsMatchesShowsEmptyViewAndClears() throws Exception {
        MainActivity home = startHome();
        home.findViewById(R.id.ll_search).performClick();
        // Robolectric only records the started intent, so the SearchActivity is built from that
        // intent here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText field = search.findViewById(R.id.ac_et_search);
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        View empty = search.findViewById(R.id.tv_listview_empty);

        // Typing alone starts the search, with no submit pressed, and the upper-case SEA still
        // matches the title Sea at dawn.
        field.setText("SEA");
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Sea at dawn"), titles(grid));
        assertEquals(View.GONE, empty.getVisibility());

        field.setText("nothing like this");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());

        // Clearing the field empties the grid at once, with no waitFor, and the request count
        // below shows that it sends no third search.
        field.setText("");
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(2, countRequests("/video/search/"));
    }

    @Test
    public void searchResultOpensThePlayerWithThatVideo() throws Exception {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        ((EditText) search.findViewById(R.id.ac_et_search)).setText("hero");
        // getChildCount counts rows that have been laid out, which the click needs; the adapter
        // count could be ready earlier.
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hero rises", ((VideoInfo) intent.getSerializableExtra("video")).getTitle());
    }

    // ---- helpers ----

    /** The launcher screen, once its pager has made the home page. */
    static MainActivity startHome() throws Exception {
        // setupActivity returns before the grid exists, so the id is polled until it resolves;
        // after that, callers can look it up without null checks.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> home.findViewById(R.id.recyclerView) != null);
        return home;
    }

    /**
     * Adds n passed videos under the category at index 2 of server.categories() and returns them
     * in the order added, titled Extra 0, Extra 1 and so on.
     */
    private List<StandInServer.Video> addVideos(int n) {
        List<StandInServer.Video> added = new ArrayList<>();
        int scenery = server.categories().get(2).id;
        for (int i = 0; i < n; i++) {
            added.add(server.addVideo(1, scenery, "Extra " + i, StandInServer.PASSED));
        }
        return added;
    }

    /**
     * Returns the index of the category with exactly this title, which callers use as a drawer row
     * position; an unknown title fails the test with an AssertionError naming it.
     */
    private int categoryPosition(String title) {
        List<StandInServer.Category> all = server.categories();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).title.equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /** "cat_id=..&start=.." of each video/list request, in order. */
    private List<String> listRequests() {
        List<String> list = new ArrayList<>();
        for (String r : server.requests()) {
            if (r.contains("/video/list/")) {
                // For example, a request containing ?cat_id=1&start=30&count=... gives
                // cat_id=1&start=30; requests to other paths are skipped.
                String q = r.substring(r.indexOf("cat_id="));
                list.add(q.substring(0, q.indexOf("&count")));
            }
        }
        return list;
    }

    /**
     * Counts requests whose text contains path anywhere, so path must be specific enough to match
     * only one endpoint.
     */
    private int countRequests(String path) {
        int n = 0;
        for (String r : server.requests()) {
            n += r.contains(path) ? 1 : 0;
        }
        return n;
    }

    /** The titles the grid's adapter shows, in order. */
    private static List<String> titles(RecyclerView grid) {
        // Each row is bound into a fresh holder instead of being read from the screen, so rows
        // scrolled out of view are listed too.
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    private static void scrollToEnd(RecyclerView grid) throws Exception {
        // scrollToPosition can settle on a later frame, hence the wait until the grid can't scroll
        // down any further.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        waitFor(() -> !grid.canScrollVertically(1));
    }

    /** A finger drag from y to y on the view. */
    private static void drag(View view, float fromY, float toY) {
        // Every event shares down time t, and the event times step by 10 ms up to t + 110 for the
        // UP.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten equal MOVE steps at the view's horizontal centre; from 100 to 500, each step moves
        // 40 pixels, through 140, 180 and so on up to 500.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Lets every request the presenters started finish, their results reach the screen and the frame close. */
    private static void quiet() throws Exception {
        // Presenter.LIMITED_TASK_EXECUTOR is cast to ThreadPoolExecutor to read its active count
        // and its queue, and the wait ends when both are empty.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Then 1500 ms of main looper time run the posted UI updates and any animation.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }
}
