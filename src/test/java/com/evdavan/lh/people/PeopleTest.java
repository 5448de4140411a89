/*
 * Drives the people screens under Robolectric against the seeded StandInServer inherited as
 * `server`, with each test walking one user path. `login` writes a session and profile straight
 * into UserUtils, so it has to run before any activity that reads them is started. `start` builds
 * each activity and records its controller so the @After method can tear it down. Tests click
 * views, then read results from text views, RecyclerView rows, intents the shadows recorded, and
 * the query strings the server logged. `pull` fakes a drag that triggers refresh or load more, and
 * `sent` checks which paging offsets were requested.
 */
package com.evdavan.lh.people;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.FocusOrFollowsActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.SpaceActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.activity.WorksActivity;
import com.evdavan.lh.activity.fragment.MeFragment;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: followers and following, a user's space with follow and unfollow, my works. */
public class PeopleTest extends StandInTest {

    /**
     * These are user ids: `login` and `openSpace` take them as ints, while `user_id` extras carry
     * them as strings.
     */
    private static final int LAN = 1, MO = 2; // seeded: Mo follows Lan; each has three videos
    /**
     * Holds every controller that `start` built, so that no activity from one test stays resumed
     * into the next.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<?> c : started) {
            // Steps back down the lifecycle in the reverse of the order that `setup()` climbed it.
            c.pause().stop().destroy();
        }
    }

    // ---- the jobs ----

    @Test
    public void mePageFollowerCountListsFollowersAndOpensTheirSpace() throws Exception {
        // Must come before `mePage`, so MainActivity is created with Lan's session already in
        // UserUtils.
        login(LAN);
        View me = mePage();
        // The counts are read only once `lay_focus` is shown.
        waitFor(() -> me.findViewById(R.id.lay_focus).getVisibility() == View.VISIBLE);
        // Lan's single follower is the seeded Mo.
        assertEquals("粉丝 1", text(me, R.id.tv_follows));
        me.findViewById(R.id.tv_follows).performClick();
        // Takes the intent that the Me page's activity recorded and turns it into a live activity,
        // so its list can load.
        FocusOrFollowsActivity list = start(FocusOrFollowsActivity.class, nextStarted(me));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("粉丝列表", text(list, R.id.tv_title));
        // Exactly one follower-list request went out, starting at offset 0.
        assertEquals(Arrays.asList("0"), sent("/friendship/follower/list", "start"));
        View row = rowAt(rows, 0);
        assertEquals("Mo", text(row, R.id.tv_name));
        // A row click passes the user id as a String extra, and the list finishes itself.
        row.performClick();
        Intent space = shadowOf(list).getNextStartedActivity();
        assertEquals(SpaceActivity.class.getName(), space.getComponent().getClassName());
        assertEquals(String.valueOf(MO), space.getStringExtra("user_id"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void spaceShowsProfileFollowsUnfollowsAndOpensVideos() throws Exception {
        // Yun is new, with gender 1 and a 30-year birthday. Mo's follow gives Yun one follower
        // before Kai arrives.
        StandInServer.User yun = server.addUser("t-yun", "Yun", 1, yearsAgo(30));
        server.follow(MO, yun.id);
        server.addVideo(yun.id, 3, "Yun one", StandInServer.PASSED);
        // Kept because a click on row 0 must open this second-added video, so the grid lists
        // newest first.
        StandInServer.Video newest = server.addVideo(yun.id, 3, "Yun two", StandInServer.PASSED);
        StandInServer.User kai = server.addUser("t-kai", "Kai", 2, yearsAgo(20));
        login(kai.id);
        // The Me page stays open so its following count can be watched changing after a follow
        // made in another activity.
        View me = mePage();
        waitFor(() -> text(me, R.id.tv_name).equals("Kai"));
        assertEquals("关注 0", text(me, R.id.tv_focus));

        SpaceActivity space = openSpace(yun.id);
        TextView follow = space.findViewById(R.id.tv_follow);
        ImageView avatar = space.findViewById(R.id.iv_icon_login);
        RecyclerView grid = space.findViewById(R.id.recyclerView);
        // A RoundedBitmapDrawable in the avatar shows the profile image has been loaded and
        // rounded.
        waitFor(() -> text(space, R.id.tv_name).equals("Yun") && grid.getAdapter().getItemCount() == 2
                && avatar.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals("30", text(space, R.id.tv_age));
        // Gender 1 selects the `man_bg` background for the age badge.
        assertEquals(R.drawable.man_bg, shadowOf(space.findViewById(R.id.tv_age).getBackground()).getCreatedFromResId());
        assertEquals("粉丝 1", text(space, R.id.tv_follows));
        assertEquals("关注 0", text(space, R.id.tv_focus));
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("关注", follow.getText().toString());

        follow.performClick();
        // One click must update both this button and the Me page's count. The follower count goes
        // from 1 to 2, now Mo and Kai.
        waitFor(() -> follow.getText().toString().equals("取消关注") && text(me, R.id.tv_focus).equals("关注 1"));
        assertEquals("粉丝 2", text(space, R.id.tv_follows));
        assertTrue(following(kai.id, yun.id));
        // A second space for Yun has to learn the follow from the server, so its button starts in
        // the unfollow state with 2 followers.
        SpaceActivity again = openSpace(yun.id);
        TextView unfollow = again.findViewById(R.id.tv_follow);
        waitFor(() -> unfollow.getText().toString().equals("取消关注") && text(again, R.id.tv_follows).equals("粉丝 2"));
        unfollow.performClick();
        waitFor(() -> unfollow.getText().toString().equals("关注") && text(me, R.id.tv_focus).equals("关注 0"));
        // Unfollowing brings the count back to Mo alone.
        assertEquals("粉丝 1", text(again, R.id.tv_follows));
        assertFalse(following(kai.id, yun.id));

        // `grid` still belongs to the first space; its row 0 is the newest video.
        rowAt(grid, 0).performClick();
        Intent play = shadowOf(space).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newest.id, ((VideoInfo) play.getSerializableExtra("video")).getId());
    }

    @Test
    public void mePageOpensMyWorksAndAVideo() throws Exception {
        login(LAN);
        View me = mePage();
        me.findViewById(R.id.rl_my_works).performClick();
        WorksActivity works = start(WorksActivity.class, nextStarted(me));
        RecyclerView grid = works.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // The works list asks for the logged-in user's own id.
        assertEquals(Arrays.asList(String.valueOf(LAN)), sent("/user/resources/list", "user_id"));
        // Seeded order puts "Puzzle night" first and "Sea at dawn" third.
        assertEquals("Puzzle night", text(rowAt(grid, 0), R.id.tv_title));
        rowAt(grid, 2).performClick();
        Intent play = shadowOf(works).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Sea at dawn", ((VideoInfo) play.getSerializableExtra("video")).getTitle());
    }

    // ---- the rules they rest on ----

    @Test
    public void worksRefreshReplacesAndLoadMoreContinuesAtTheServersStart() throws Exception {
        // Trace: load (start 0) shows 3; refresh (start 0) still 3; 30 videos added make 33.
        // Refresh (start 0) shows one page of 30; load more (start 30) adds the last 3, giving 33.
        login(LAN);
        WorksActivity works = start(WorksActivity.class, new Intent());
        RecyclerView grid = works.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        // Still 3 after refresh, where appending would show 6, so refresh replaces the rows.
        pull(works, 1);
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 30; i++) {
            server.addVideo(LAN, 3, "New " + i, StandInServer.PASSED);
        }
        pull(works, 1);
        assertEquals(30, grid.getAdapter().getItemCount());
        pull(works, -1);
        assertEquals(33, grid.getAdapter().getItemCount());
        // Row 32 is the oldest of the 33, the seeded "Sea at dawn".
        assertEquals("Sea at dawn", text(rowAt(grid, 32), R.id.tv_title));
        assertEquals(Arrays.asList("0", "0", "0", "30"), sent("/user/resources/list", "start"));
    }

    @Test
    public void spaceRefreshReplacesAndLoadMoreContinuesAtTheServersStart() throws Exception {
        // Mo ends with 3 seeded plus 30 videos, 33 in all. Load shows 30; load more (start 30)
        // shows 33; refresh (start 0) brings it back to 30.
        for (int i = 0; i < 30; i++) {
            server.addVideo(MO, 3, "Mo " + i, StandInServer.PASSED);
        }
        login(LAN);
        SpaceActivity space = openSpace(MO);
        RecyclerView grid = space.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 30);
        pull(space, -1);
        assertEquals(33, grid.getAdapter().getItemCount());
        pull(space, 1);
        assertEquals(30, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList("0", "30", "0"), sent("/user/resources/list", "start"));
    }

    @Test
    public void followerListRefreshReplacesAndLoadMoreContinuesAtTheServersStart() throws Exception {
        // 22 new fans plus the seeded Mo make 23 followers, with pages of 20. Load more at start
        // 20 adds 3, and Mo, the oldest follow, lands last at row 22.
        for (int i = 0; i < 22; i++) {
            server.follow(server.addUser("t-fan-" + i, "Fan " + i, 1, 0).id, LAN);
        }
        login(LAN);
        FocusOrFollowsActivity list = start(FocusOrFollowsActivity.class,
                new Intent().putExtra("type", 0).putExtra("user_id", LAN));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        pull(list, -1);
        assertEquals(23, rows.getAdapter().getItemCount());
        assertEquals("Mo", text(rowAt(rows, 22), R.id.tv_name));
        pull(list, 1);
        assertEquals(20, rows.getAdapter().getItemCount());
        assertEquals(Arrays.asList("0", "20", "0"), sent("/friendship/follower/list", "start"));
    }

    @Test
    public void aFailedLoadMoreKeepsTheListedFollowers() throws Exception {
        for (int i = 0; i < 22; i++) {
            server.follow(server.addUser("t-fan-" + i, "Fan " + i, 1, 0).id, LAN);
        }
        FocusOrFollowsActivity list = start(FocusOrFollowsActivity.class,
                new Intent().putExtra("type", 0).putExtra("user_id", LAN));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        // With the server down, the load-more request fails.
        server.stop();
        pull(list, -1);
        // After the failure the list stays shown, the empty view stays hidden, and the 20 rows
        // remain.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ptr_list_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(20, rows.getAdapter().getItemCount());
    }

    @Test
    public void spaceCountsWaitForTheUsersInfo() throws Exception {
        // User 99 is not seeded, so the info request ends in the toast. After that, clicking
        // either count must not finish the activity, unlike the next test, where the counts are
        // loaded.
        SpaceActivity space = openSpace(99);
        waitFor(() -> ShadowToast.showedToast("用户不存在"));
        space.findViewById(R.id.tv_follows).performClick();
        space.findViewById(R.id.tv_focus).performClick();
        assertFalse(space.isFinishing());
    }

    @Test
    public void spaceCountsOpenTheFollowingListAndTheEmptyFollowerList() throws Exception {
        login(LAN);
        SpaceActivity space = openSpace(MO);
        // Mo follows Lan, so Mo's following count is 1.
        waitFor(() -> text(space, R.id.tv_focus).equals("关注 1"));
        space.findViewById(R.id.tv_focus).performClick();
        // Opening a count's list finishes the space.
        assertTrue(space.isFinishing());
        FocusOrFollowsActivity following = start(FocusOrFollowsActivity.class, shadowOf(space).getNextStartedActivity());
        RecyclerView rows = following.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("关注列表", text(following, R.id.tv_title));
        assertEquals("Lan", text(rowAt(rows, 0), R.id.tv_name));

        // Mo has no followers, so that list must show `rl_empty` and hide `ptr_list_view`.
        SpaceActivity again = openSpace(MO);
        waitFor(() -> text(again, R.id.tv_name).equals("Mo"));
        assertEquals("粉丝 0", text(again, R.id.tv_follows));
        again.findViewById(R.id.tv_follows).performClick();
        FocusOrFollowsActivity followers = start(FocusOrFollowsActivity.class, shadowOf(again).getNextStartedActivity());
        View empty = followers.findViewById(R.id.rl_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("粉丝列表", text(followers, R.id.tv_title));
        assertEquals("暂无粉丝\r\n听说发布视频会涨粉", text(followers, R.id.tv_empty));
        assertEquals(View.GONE, followers.findViewById(R.id.ptr_list_view).getVisibility());
        // Both lists ask for Mo's id, not the logged-in Lan's.
        assertEquals(Arrays.asList(String.valueOf(MO)), sent("/friendship/following/list", "user_id"));
        assertEquals(Arrays.asList(String.valueOf(MO)), sent("/friendship/follower/list", "user_id"));
    }

    @Test
    public void ownSpaceHidesTheFollowButton() throws Exception {
        login(LAN);
        SpaceActivity space = openSpace(LAN);
        waitFor(() -> text(space, R.id.tv_name).equals("Lan"));
        // A space for the logged-in user's own id hides the follow button.
        assertEquals(View.GONE, space.findViewById(R.id.tv_follow).getVisibility());
    }

    @Test
    public void refusedFollowKeepsTheButtonAndTheCount() throws Exception {
        login(LAN);
        // Overwrites the real session key after `login`, so the server refuses requests already
        // while the space loads.
        UserUtils.setToken("expired-key");
        SpaceActivity space = openSpace(MO);
        TextView follow = space.findViewById(R.id.tv_follow);
        waitFor(() -> follow.getVisibility() == View.VISIBLE && "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast from loading, so the next wait can only pass on a toast raised by the
        // click.
        ShadowToast.reset();
        follow.performClick();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the button text, the count and the server's follows unchanged.
        assertEquals("关注", follow.getText().toString());
        assertEquals("粉丝 0", text(space, R.id.tv_follows));
        assertFalse(following(LAN, MO));
    }

    // ---- helpers ----

    /** Leaves UserUtils as the login screen does after qq/login, with a session key of the stand-in. */
    private void login(int userId) {
        // An id missing from `server.users()` leaves UserUtils untouched.
        for (StandInServer.User u : server.users()) {
            if (u.id == userId) {
                UserUtils.setToken(server.login(userId));
                UserUtils.setNick(u.nick);
                UserUtils.setIcon(u.avatar);
                UserUtils.setGender(u.gender);
                UserUtils.setUserId(userId);
                UserUtils.setBirthday(u.birthday);
            }
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // `setClass` fills the component, so a blank intent and one taken from
        // `getNextStartedActivity` both work. `setup()` then runs the activity through create,
        // start, resume and visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
        started.add(c);
        return c.setup().get();
    }

    /** The Me page of the app's first screen. */
    private View mePage() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Scans the main activity's fragments for the MeFragment; if none is attached, the test
        // fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no Me page");
    }

    private static Intent nextStarted(View view) {
        // The view's context must be its Activity, or the cast fails.
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    /** A user's space as a video's avatar or a list row opens it. */
    private SpaceActivity openSpace(int userId) {
        // The id goes in as a String, the same form a list row sends.
        return start(SpaceActivity.class, new Intent().putExtra("user_id", String.valueOf(userId)));
    }

    /** A finger drag on the pull-to-refresh frame: down (+1) from the top to refresh, up (-1) at the end to load more; then waits till it closes. */
    private static void pull(Activity activity, int direction) throws Exception {
        View frame = activity.findViewById(R.id.ptr_list_view);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Refresh needs the list at its top and load more needs it at its last item, so it scrolls
        // there first.
        list.scrollToPosition(direction > 0 ? 0 : list.getAdapter().getItemCount() - 1);
        // Lets the scroll lay out before the touch begins.
        ShadowLooper.idleMainLooper();
        // Starts mid-width, 20 px inside the top edge for a pull down or the bottom edge for a
        // pull up.
        float x = frame.getWidth() / 2f, y = direction > 0 ? 20 : frame.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms and 60 px apart. For example, with a -1 pull on an 800 px frame, y goes
        // 780, 720, … 180.
        for (int i = 1; i <= 10; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + direction * i * 60, 0));
        }
        // The finger lifts 600 px from where it started, at 176 ms.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, y + direction * 600, 0));
        // A nonzero translation proves the frame took the gesture.
        assertTrue("the pull did not move the frame", list.getTranslationY() != 0);
        // The list springing back to zero marks the end of the refresh or load.
        waitFor(() -> list.getTranslationY() == 0);
    }

    /**
     * True when the server holds a follow from `fromId` to `toId`; direction matters.
     */
    private boolean following(int fromId, int toId) {
        for (StandInServer.Follow f : server.follows()) {
            if (f.fromId == fromId && f.toId == toId) {
                return true;
            }
        }
        return false;
    }

    private static View rowAt(RecyclerView list, int position) {
        // Scrolls and idles so the row at that position is bound; otherwise
        // `findViewHolderForAdapterPosition` may return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The values of the parameter in the requests the server got at paths containing the given part, in order. */
    private List<String> sent(String path, String param) {
        List<String> values = new ArrayList<>();
        // Matches the parameter after `?` or `&`, up to the next `&`. For example,
        // "/x?start=20&n=1" gives "20". Values are taken raw, not URL-decoded.
        Pattern p = Pattern.compile("[?&]" + param + "=([^&]*)");
        for (String request : server.requests()) {
            if (request.contains(path)) {
                Matcher m = p.matcher(request);
                // Adds null when a matching request lacks the parameter, so the list length always
                // counts the requests.
                values.add(m.find() ? m.group(1) : null);
            }
        }
        return values;
    }

    /** A birthday that makes the age the given whole number of years. */
    private static long yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        // The extra 60 days put the birthday well past, so a whole-year age comes out as `years`
        // whatever today's date is.
        c.add(Calendar.DAY_OF_YEAR, -60);
        return c.getTimeInMillis();
    }
}
