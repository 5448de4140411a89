package com.evdavan.lh.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"), not a test: with the seeded stand-in server (StandInTest) it starts
 * the launcher activity that the manifest names, as Android would (App first), waits until the home screen
 * has its videos and covers, and writes the screen to home.png in &lt;build dir&gt;/start; then the player that
 * a tap on the first video opens to player.png, and the drawer with its category icons, opened by the menu
 * icon, to drawer.png. Left out of the normal test run (pom.xml, surefire excludes);
 * run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends StandInTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        final RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() > 0 && imagesShown(grid, R.id.iv_cover));
        File dir = new File(System.getProperty("build.dir", "target"), "start");
        System.out.println("Start: home screen written to " + draw(main, new File(dir, "home.png")));

        // a tap on the first video opens the player (MediaPlayer's part played by Robolectric's shadow)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // on Wi-Fi, as the device would be, the player plays at once (elsewhere it asks first)
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(
                Class.forName(play.getComponent().getClassName()).asSubclass(Activity.class), play).setup().get();
        // playing: the seek row with the elapsed and total time shows, and the comments run
        waitFor(() -> player.findViewById(R.id.activity_video_seekbar_view).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Start: player written to " + draw(player, new File(dir, "player.png")));

        main.findViewById(R.id.item_home_top_iv_open_menu).performClick();
        final DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        final ListView menu = main.findViewById(R.id.nv_main).findViewById(R.id.lv_menu);
        // computeScroll is the display's frame: it moves the drawer on while it slides in
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        waitFor(() -> menu.getChildCount() > 0 && imagesShown(menu, R.id.iv_menu) && imagesShown(menu, R.id.iv_menu_check));
        System.out.println("Start: drawer written to " + draw(main, new File(dir, "drawer.png")));
    }

    /** Every shown image view of this id among the list's rows has its picture. */
    private static boolean imagesShown(ViewGroup list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(id);
            if (image.getVisibility() == View.VISIBLE && image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static String draw(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsolutePath();
    }
}
