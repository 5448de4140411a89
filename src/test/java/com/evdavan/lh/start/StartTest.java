package com.evdavan.lh.start;

import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.SettingActivity;
import com.evdavan.lh.dialog.VersionDialog;
import com.evdavan.lh.presenters.Presenter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (issue 4): MainActivity with its two pages, bottom tabs, category drawer and update check.
 */
@Config(qualifiers = "w360dp-h640dp")
public class StartTest extends StandInTest {

    @Test
    public void homeOpensWithFirstCategoryVideos() throws Exception {
        // setupActivity takes the activity through create, start and resume, which starts the
        // grid's load; shownVideos then waits for the covers, so the order compared is the order
        // drawn on screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // category 1 of the stand-in lists every video, the most commented first
        assertEquals(Arrays.asList("Sea at dawn", "Hero rises", "Puzzle night", "Speed run", "Quiet garden", "City lights"),
                shownVideos(main));
    }

    @Test
    public void tabTapSwitchesPageAndDrawerOpensOnlyOnFirst() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewpager);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        // Clicking the view with id 101 must move the pager to page 1, and on that page the drawer
        // must be locked closed so a swipe cannot open it.
        main.findViewById(101).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // The view with id 100 returns to page 0 and unlocks the drawer; openMenu then proves that
        // the drawer really slides in, not just that the lock mode changed.
        main.findViewById(100).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        openMenu(main);
    }

    @Test
    public void updateCheckShowsVersionDialogForNewerRelease() throws Exception {
        // The release is set before the activity starts, because nothing after startup triggers
        // the check; version code 2 is above the installed 1.
        server.setRelease(2, "2.0", "Faster start", StandInServer.apk("2.0"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The check runs off the main thread, so the wait tests the dialog's type: the latest
        // dialog could be some other one in the meantime.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected name is built from the same string resource plus the release name, so the
        // assertion does not depend on the translation.
        assertEquals(main.getString(R.string.version_new) + "2.0", text(dialog.findViewById(R.id.version_name)));
        assertEquals("Faster start", text(dialog.findViewById(R.id.version_description)));
    }

    @Test
    public void updateCheckShowsNothingForInstalledRelease() throws Exception {
        // the seeded release has versionCode 1, the manifest's
        Robolectric.setupActivity(MainActivity.class);
        // A missing dialog only means something once the check is over. The wait therefore needs
        // the server to have seen the request and the presenter executor's completed count to
        // equal its task count. Idling the main looper then runs any result that was posted back.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        waitFor(() -> server.requests().toString().contains("/version/check")
                && pool.getCompletedTaskCount() == pool.getTaskCount());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickingCategoryClosesDrawerAndLoadsItsVideos() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waiting for category 1 to finish first ensures that a later count of 2 comes from the
        // picked category and not from a load that is still running.
        shownVideos(main);
        ListView menu = pickCategory(main, 2);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        // The picked row's title text must change to this colour, which is how the drawer marks
        // the current category.
        assertEquals(0xffff9600, ((TextView) menu.getChildAt(2).findViewById(R.id.tv_menu)).getCurrentTextColor());
        // The wait uses the count because the grid keeps showing the old six videos until the new
        // list arrives.
        waitFor(() -> shownVideos(main).size() == 2);
        assertEquals(Arrays.asList("City lights", "Sea at dawn"), shownVideos(main));
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishesEveryActivity() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        openMenu(main);
        main.onBackPressed();
        // With the drawer open, back only closes it and does not count toward exit, so no toast
        // appears.
        settle(drawer, false);
        assertNull(ShadowToast.getLatestToast());

        openMenu(main);
        main.findViewById(R.id.nv_main).findViewById(R.id.ll_menu_setting).performClick();
        // Settings is built as a real activity, so the final presses can show that it is finished
        // as well.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle(drawer, false);

        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Advancing the clock 2001 ms, just past the two-second window, makes the next press count
        // as a first press again. That press only repeats the toast, and the press after it,
        // within the window, finishes the app.
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void startAfterExitShowsFirstCategoryAgain() throws Exception {
        // A controller is used instead of setupActivity so the activity can be taken through
        // pause, stop and destroy like a real exit.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        shownVideos(main);
        pickCategory(main, 2);
        waitFor(() -> shownVideos(main).size() == 2);
        main.onBackPressed();
        main.onBackPressed();
        first.pause().stop().destroy();
        // After destroy the activity must no longer be a subscriber on the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(main));

        // A new MainActivity must show category 1's six videos, not category 2 picked before the
        // exit.
        assertEquals(6, shownVideos(Robolectric.setupActivity(MainActivity.class)).size());
    }

    /** Opens the drawer with the menu icon, taps the category at this position and lets the drawer close. */
    private static ListView pickCategory(MainActivity main, int position) throws Exception {
        openMenu(main);
        // the drawer's list (HomeFragment has a second one): 热门推荐, 最近上线, 风景, 动漫, 游戏
        final ListView menu = main.findViewById(R.id.nv_main).findViewById(R.id.lv_menu);
        // The list fills asynchronously, and the row at this position must exist before
        // performItemClick can be given its view.
        waitFor(() -> menu.getChildCount() == 5);
        // The position is passed as both position and id.
        menu.performItemClick(menu.getChildAt(position), position, position);
        settle((DrawerLayout) main.findViewById(R.id.drawer_layout), false);
        return menu;
    }

    /** The titles of the grid's cells once they show their covers. */
    private static List<String> shownVideos(MainActivity main) throws Exception {
        final RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.iv_cover)).getDrawable() == null) {
                    return false;
                }
            }
            // With no children the loop above passes trivially, so this check keeps an empty grid
            // from counting as ready.
            return grid.getChildCount() > 0;
        });
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(text(grid.getChildAt(i).findViewById(R.id.tv_title)));
        }
        return titles;
    }

    /** Taps the menu icon of the home page and lets the drawer slide in. */
    private static void openMenu(MainActivity main) throws Exception {
        main.findViewById(R.id.item_home_top_iv_open_menu).performClick();
        settle((DrawerLayout) main.findViewById(R.id.drawer_layout), true);
    }

    /** Draws frames until the drawer has slid fully in or out (computeScroll is what a display frame calls). */
    private static void settle(final DrawerLayout drawer, final boolean open) throws Exception {
        waitFor(() -> {
            drawer.computeScroll();
            // Both checks are needed. isDrawerOpen is true only once the drawer is fully open,
            // while isDrawerVisible stays true as long as any part of it shows. When both equal
            // open, the drawer is fully in or fully out.
            return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
        });
    }

    private static String text(Object view) {
        // The cast throws ClassCastException if the view found is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
