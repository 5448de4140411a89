/*
 * Drives the photo picker (GalleryActivity), its preview, the camera tile, the crop screen and two
 * avatar flows under Robolectric. @Before puts three photos into MediaStoreProvider (a and c in
 * DCIM, b in Download). @After destroys every activity still alive, recycles PhotoHelper and shuts
 * the provider down. launch starts an activity and records its controller. next brings up the
 * activity that another one has just started, and back returns from it; together they replay the
 * pause, stop, restart, result and resume order a device follows, sharing the controllers and
 * requests maps. tap, tick, grid and cell act on views the way a finger would.
 */
package com.evdavan.lh.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.EditDataActivity;
import com.evdavan.lh.activity.LoginActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.utils.UserUtils;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picker, its preview, the camera tile, the crop screen and the avatar: the device's photos
 * are put into MediaStore through MediaStoreProvider; activities are started, sent to the back and
 * given results as a device would.
 */
public class GalleryTest extends StandInTest {

    private MediaStoreProvider media;
    /**
     * Strings returned by addPhoto for the three seeded photos; the picker returns these same
     * strings in "imageList".
     */
    private String a, b, c;
    /** The activities started, with their controllers and the requests that started them. */
    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();
    /**
     * The start request behind each activity that next brought up; back reads its request code and
     * intent to deliver a result, so back must only be given an activity that next created.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

    @Before
    public void putPhotos() throws Exception {
        // Registers the provider under the authority "media", so the app's MediaStore queries
        // reach it.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        a = media.addPhoto("DCIM", "a.png", 1000, 300, 200, 0xff0000);
        b = media.addPhoto("Download", "b.png", 2000, 300, 200, 0x00ff00);
        c = media.addPhoto("DCIM", "c.png", 3000, 300, 200, 0x0000ff);
    }

    @After
    public void closeActivities() {
        // LinkedHashMap keeps the start order; activities that back already destroyed are skipped,
        // and any other is destroyed so nothing carries over into the next test.
        for (ActivityController<?> each : controllers.values()) {
            if (!each.get().isDestroyed()) {
                each.destroy();
            }
        }
        // Runs only after all activities are gone, and the provider is shut down last.
        PhotoHelper.recycle();
        media.shutdown();
    }

    /** Job 1: newest first after the camera tile, ticks numbered in order, confirm returns them. */
    @Test
    public void pickPhotos() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 3));
        // Four cells: the camera tile at position 0, whose item is null, then c, b and a.
        GridView grid = grid(gallery, 4);
        assertEquals(Arrays.asList(null, c, b, a), Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1),
                grid.getItemAtPosition(2), grid.getItemAtPosition(3)));
        // Ticks a, c and b, then unticks a. c moves up to "1", b to "2" and a shows nothing, so
        // the numbers follow tick order and close the gap left by an untick.
        tick(grid, 3);
        tick(grid, 1);
        tick(grid, 2);
        tick(grid, 3);
        assertEquals(Arrays.asList("1", "2", ""), Arrays.asList(number(grid, 1), number(grid, 2), number(grid, 3)));
        // tap instead of performClick, so the confirm button only acts while it is clickable.
        tap(gallery.findViewById(R.id.next));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result list follows tick order, not grid order.
        assertEquals(Arrays.asList(c, b), shadowOf(gallery).getResultIntent().getStringArrayListExtra("imageList"));
    }

    /** Past maxNum: a toast and no tick; with maxNum 1 the new pick replaces the old. */
    @Test
    public void pickBeyondMaxNum() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity two = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 2));
        GridView grid = grid(two, 4);
        tick(grid, 1);
        tick(grid, 2);
        // A third tick with maxNum 2 is refused with the limit toast, and the checkbox of that
        // cell stays unchecked.
        tick(grid, 3);
        assertEquals("最多选择2张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) cell(grid, 3).findViewById(R.id.checkBox)).isChecked());
        tap(two.findViewById(R.id.next));
        assertEquals(Arrays.asList(c, b), shadowOf(two).getResultIntent().getStringArrayListExtra("imageList"));

        GalleryActivity one = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 1));
        grid = grid(one, 4);
        // With maxNum 1, ticking a after c moves the single pick: c loses its number, a shows "1",
        // and the result is a alone.
        tick(grid, 1);
        tick(grid, 3);
        assertEquals(Arrays.asList("", "1"), Arrays.asList(number(grid, 1), number(grid, 3)));
        tap(one.findViewById(R.id.next));
        assertEquals(Collections.singletonList(a), shadowOf(one).getResultIntent().getStringArrayListExtra("imageList"));
    }

    /** Back leaves with no result, and the next picker starts with nothing ticked. */
    @Test
    public void backReturnsNothing() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 9));
        tick(grid(gallery, 4), 1);
        // pressBack sends only a key-down event; the picker must still finish with RESULT_CANCELED
        // and no result intent.
        pressBack(gallery);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertNull(shadowOf(gallery).getResultIntent());

        GalleryActivity again = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 9));
        // The new picker shows no number on c, and with nothing ticked its confirm button is not
        // clickable.
        assertEquals("", number(grid(again, 4), 1));
        assertFalse(again.findViewById(R.id.next).isClickable());
    }

    /** Job 2: the album list with counts and covers; an album shows only its photos. */
    @Test
    public void switchAlbum() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Started with no maxNum extra; the title then shows the all-photos label.
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent());
        grid(gallery, 4);
        TextView title = gallery.findViewById(R.id.tv_title);
        assertEquals("所有照片", title.getText().toString());
        title.performClick();
        // The popup opened by the title click is read back from the application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final ListView albums = popup.getContentView().findViewById(R.id.lv_popup);
        // The album rows fill in asynchronously: an all-photos row with 3 photos first, then one
        // row per folder.
        waitFor(() -> albums.getChildCount() == 3);
        assertEquals("所有照片 3", album(albums, 0));
        // The two folder rows may come in either order, so the Download row is found at 1 or 2,
        // and 3 - download gives the other row for DCIM.
        int download = album(albums, 1).equals("Download 1") ? 1 : 2;
        assertEquals("DCIM 2", album(albums, 3 - download));
        // Covers load asynchronously, so the test waits until all three rows show a drawable.
        waitFor(() -> cover(albums, 0) != null && cover(albums, 1) != null && cover(albums, 2) != null);
        albums.getChildAt(download).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Download", title.getText().toString());
        // The Download album shows two cells: the camera tile and b.
        GridView grid = grid(gallery, 2);
        assertEquals(b, grid.getItemAtPosition(1));
    }

    /** Job 3: swipe with the counter, tick, back keeps the ticks, confirm returns them through the picker. */
    @Test
    public void previewInsidePicker() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 9));
        GridView grid = grid(gallery, 4);
        // Tapping the image rather than the checkbox opens the preview at b. The counter is
        // 1-based over the three photos and leaves out the camera tile, so it reads "2/3".
        cell(grid, 2).findViewById(R.id.image).performClick();
        ImagePreviewActivity preview = next(gallery, ImagePreviewActivity.class);
        TextView counter = preview.findViewById(R.id.tv_num_show_format);
        assertEquals("2/3", counter.getText().toString());
        ViewPager pager = preview.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());
        // Ticks a on the last page, then ticks and unticks c on page 0, leaving only a, so the
        // confirm button counts one.
        preview.findViewById(R.id.cb_select).performClick();
        pager.setCurrentItem(0);
        preview.findViewById(R.id.cb_select).performClick();
        preview.findViewById(R.id.cb_select).performClick();
        assertEquals("确定(1)", ((TextView) preview.findViewById(R.id.tv_confirm)).getText().toString());
        preview.findViewById(R.id.img_back).performClick();
        // The preview's result brings its selection back into the grid, where a now shows "1".
        back(preview, gallery);
        assertEquals(Arrays.asList("", "", "1"), Arrays.asList(number(grid, 1), number(grid, 2), number(grid, 3)));

        // tv_pre_img previews only the ticked photos, hence "1/1". Confirming there finishes both
        // screens and the picker returns a.
        gallery.findViewById(R.id.tv_pre_img).performClick();
        preview = next(gallery, ImagePreviewActivity.class);
        assertEquals("1/1", ((TextView) preview.findViewById(R.id.tv_num_show_format)).getText().toString());
        preview.findViewById(R.id.tv_confirm).performClick();
        assertTrue(preview.isFinishing());
        assertTrue(gallery.isFinishing());
        assertEquals(Collections.singletonList(a), shadowOf(gallery).getResultIntent().getStringArrayListExtra("imageList"));
    }

    /** Back from the preview brings the grid's confirm in line with the selection made there. */
    @Test
    public void backFromPreviewUpdatesConfirm() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 1));
        GridView grid = grid(gallery, 4);
        // Ticks c and then unticks it in the preview; after back, the grid's confirm must be
        // unclickable, so the tap leaves the picker open.
        tick(grid, 1);
        gallery.findViewById(R.id.tv_pre_img).performClick();
        ImagePreviewActivity preview = next(gallery, ImagePreviewActivity.class);
        preview.findViewById(R.id.cb_select).performClick();
        pressBack(preview);
        back(preview, gallery);
        tap(gallery.findViewById(R.id.next));
        assertFalse(gallery.isFinishing());

        // Ticking a in a preview opened from its cell and going back makes confirm work again, and
        // it returns a.
        cell(grid, 3).findViewById(R.id.image).performClick();
        preview = next(gallery, ImagePreviewActivity.class);
        preview.findViewById(R.id.cb_select).performClick();
        pressBack(preview);
        back(preview, gallery);
        tap(gallery.findViewById(R.id.next));
        assertTrue(gallery.isFinishing());
        assertEquals(Collections.singletonList(a), shadowOf(gallery).getResultIntent().getStringArrayListExtra("imageList"));
    }

    /** The grid's photos reach the preview again after the picker came back to the front. */
    @Test
    public void previewAgainAfterBack() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 9));
        GridView grid = grid(gallery, 4);
        // Run twice, to check that the preview still gets all three photos after the picker has
        // come back to the front.
        for (int time = 0; time < 2; time++) {
            cell(grid, 3).findViewById(R.id.image).performClick();
            ImagePreviewActivity preview = next(gallery, ImagePreviewActivity.class);
            assertEquals("3/3", ((TextView) preview.findViewById(R.id.tv_num_show_format)).getText().toString());
            pressBack(preview);
            back(preview, gallery);
        }
    }

    /** Job 4: the camera tile asks for the camera, the shot goes into MediaStore and comes back; no file keeps the picker. */
    @Test
    public void takePhoto() throws Exception {
        // Only storage is granted, so the camera tile first has to ask for CAMERA.
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 1));
        cell(grid(gallery, 4), 0).findViewById(R.id.image).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        answer(gallery, ask, true);
        // The capture started after the grant returns RESULT_OK without anything written to its
        // output, and the picker must stay open.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(gallery.isFinishing());
        cell(grid(gallery, 4), 0).findViewById(R.id.image).performClick();

        ShadowActivity.IntentForResult capture = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writing a 64x48 PNG through EXTRA_OUTPUT does what the camera app would do with the
        // shot.
        OutputStream shot = gallery.getContentResolver().openOutputStream((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shot.write(StandInServer.png(64, 48, 0x808080));
        shot.close();
        shadowOf(gallery).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertTrue(gallery.isFinishing());
        List<String> result = shadowOf(gallery).getResultIntent().getStringArrayListExtra("imageList");
        // A fourth MediaStore row shows the shot was added, and the single result decodes at the
        // size that was written.
        assertEquals(4, media.count());
        assertEquals(1, result.size());
        assertEquals(Arrays.asList(64, 48), size(result.get(0)));
    }

    /** A picker recreated with its saved state shows one grid, not a second one over the first. */
    @Test
    public void recreatePicker() throws Exception {
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivity gallery = launch(GalleryActivity.class, new Intent());
        grid(gallery, 4);
        // recreate() gives back the new activity, whose container must hold exactly one child.
        GalleryActivity again = (GalleryActivity) controllers.get(gallery).recreate().get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.container)).getChildCount());
    }

    /** The preview fragment takes any list of paths and keeps its pages when its activity is recreated. */
    @Test
    public void previewFragmentRecreated() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Recorded in controllers so that @After destroys the host.
        controllers.put(host.get(), host);
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ShowPreviewFragment<String>().getInstance(Arrays.asList(a, b, c), 1)).commitNow();
        host.recreate();
        ViewPager pager = host.get().findViewById(R.id.vp);
        // After recreate the restored pager must still hold 3 pages and stay on page 1.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(pager.getAdapter().getCount(), pager.getCurrentItem()));
    }

    /** Job 5: the image fills ClipImageLayout's square frame; confirm returns the square as "crop_image". */
    @Test
    public void cropImage() throws Exception {
        // A plain activity is used as the caller so that next can pick up the crop screen it
        // starts.
        Activity caller = launch(Activity.class, new Intent());
        ClipImageActivity.startActivity(caller, a, 7, 1.0);
        ClipImageActivity clip = next(caller, ClipImageActivity.class);
        ClipImageLayout layout = clip.findViewById(R.id.clip_image_layout);
        ImageView image = (ImageView) layout.getChildAt(0);
        // The view's width is taken as the side of the square frame.
        int side = image.getWidth();
        RectF shown = new RectF(0, 0, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());
        // Intrinsic bounds of 300x200 show a was loaded at full size.
        assertEquals(new RectF(0, 0, 300, 200), shown);
        // mapRect moves the bitmap bounds to where the image matrix draws them. For example, with
        // a 480-wide, 800-high view the side is 480 and the top is 160; scaling 300x200 to a
        // height of 480 makes it 720 wide, which overflows the frame on both sides.
        image.getImageMatrix().mapRect(shown);
        float top = (image.getHeight() - side) / 2f;
        assertEquals(top, shown.top, 0.5f);
        assertEquals(top + side, shown.bottom, 0.5f);
        assertTrue(shown.left <= 0 && shown.right >= side);

        clip.findViewById(R.id.tv_confirm).performClick();
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // The cropped file decodes as a side-by-side square.
        assertEquals(Arrays.asList(side, side), size(shadowOf(clip).getResultIntent().getStringExtra("crop_image")));
    }

    /** Job 6: a new user's profile editor picks, crops, shows and uploads an avatar; the save sends its URL. */
    @Test
    public void changeAvatarAfterSignUp() throws Exception {
        // Adds the package com.tencent.mobileqq to the package manager before LoginActivity
        // starts.
        installQq();
        // The profile that UMShareAPI hands back on login. Its openid is new and its picture URL
        // points at an existing server user's avatar.
        Map<String, String> qq = new HashMap<>();
        qq.put("openid", "qq-new");
        qq.put("access_token", "token");
        qq.put("screen_name", "Xiao");
        qq.put("gender", "男");
        qq.put("profile_image_url", server.users().get(0).avatar);
        UMShareAPI.setIdentity(qq);
        final LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes asynchronously and leaves EditDataActivity as the activity it started.
        waitFor(login::isFinishing);
        EditDataActivity editor = next(login, EditDataActivity.class);

        editor.findViewById(R.id.layout_icon).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(ask.requestedPermissions));
        answer(editor, ask, true);
        // Picks b, the grid's position 2, crops it and returns the cropped file to the editor.
        String cropped = pickAndCrop(editor, 2);
        ImageView icon = editor.findViewById(R.id.iv_icon);
        assertEquals(size(cropped), Arrays.asList(icon.getDrawable().getIntrinsicWidth(), icon.getDrawable().getIntrinsicHeight()));
        // The upload runs on its own, and the success toast marks its end; the first recorded
        // image is the uploaded avatar.
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = server.images().get(0);

        editor.findViewById(R.id.tv_save).performClick();
        waitFor(() -> !server.profileUpdates().isEmpty());
        assertEquals(url, server.profileUpdates().get(0).get("avatar_fid"));
        // The save sends the uploaded URL as avatar_fid and the nick taken from screen_name.
        assertEquals("Xiao", server.profileUpdates().get(0).get("nick"));
    }

    /** Job 7: the avatar viewer shows the avatar, saves it, and hands a new one back to the editor. */
    @Test
    public void avatarViewer() throws Exception {
        StandInServer.User lan = server.users().get(0);
        // The token and user id are set directly, so MainActivity starts as a logged-in user.
        UserUtils.setToken(server.login(lan.id));
        UserUtils.setUserId(lan.id);
        allow(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launch(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        final View me = main.findViewById(R.id.rl_login);
        // rl_login on page 1 becomes visible once the logged-in view is shown.
        waitFor(() -> me.getVisibility() == View.VISIBLE);
        me.performClick();
        EditDataActivity editor = next(main, EditDataActivity.class);
        editor.findViewById(R.id.layout_icon).performClick();
        // Fully qualified because this package has its own ImagePreviewActivity.
        com.evdavan.lh.activity.ImagePreviewActivity viewer = next(editor, com.evdavan.lh.activity.ImagePreviewActivity.class);
        final ImageView image = viewer.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        assertTrue(server.requests().contains("GET " + lan.avatar));

        viewer.findViewById(R.id.iv_action).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_save).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The save option writes car.jpg to external storage, and it must decode as 48x48.
        assertEquals(Arrays.asList(48, 48), size(new File(Environment.getExternalStorageDirectory(), "car.jpg").getPath()));

        viewer.findViewById(R.id.iv_action).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_phone).performClick();
        // The tv_phone option opens the picker from the viewer; picking c and cropping it makes
        // the viewer finish and hand the crop to the editor.
        String cropped = pickAndCrop(viewer, 1);
        assertTrue(viewer.isFinishing());
        back(viewer, editor);
        ImageView icon = editor.findViewById(R.id.iv_icon);
        assertEquals(size(cropped), Arrays.asList(icon.getDrawable().getIntrinsicWidth(), icon.getDrawable().getIntrinsicHeight()));
        waitFor(() -> !server.images().isEmpty());
        // The editor uploads the cropped file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), server.file(server.images().get(0)));
    }

    /** A refused storage permission reaches the editor (tips dialog) and the picker (dialog; cancel leaves). */
    @Test
    public void storageRefused() throws Exception {
        EditDataActivity editor = launch(EditDataActivity.class, new Intent().putExtra("nick", "Lan").putExtra("from", 1));
        editor.findViewById(R.id.layout_icon).performClick();
        // Denying storage shows the tips dialog, and nothing is started for result except the
        // permission request itself.
        answer(editor, shadowOf(editor).getLastRequestedPermission(), false);
        assertTrue(tips().isShowing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        GalleryActivity gallery = launch(GalleryActivity.class, new Intent().putExtra("maxNum", 1));
        // The picker asks for storage as it starts; after a denial, the dialog's negative button
        // makes it finish with no result.
        answer(gallery, shadowOf(gallery).getLastRequestedPermission(), false);
        tap(tips().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(gallery.isFinishing());
        assertNull(shadowOf(gallery).getResultIntent());
    }

    // ---- helpers ----

    /** Picks the photo at grid position `position` in the picker `caller` opened, crops it; the cropped file. */
    private String pickAndCrop(Activity caller, int position) throws Exception {
        // The caller must just have started the picker. After the picker returns, the caller
        // starts ClipImageActivity with the picked photo, and the crop result is routed back to
        // the caller by back.
        GalleryActivity gallery = next(caller, GalleryActivity.class);
        tick(grid(gallery, 4), position);
        tap(gallery.findViewById(R.id.next));
        back(gallery, caller);
        ClipImageActivity clip = next(caller, ClipImageActivity.class);
        clip.findViewById(R.id.tv_confirm).performClick();
        back(clip, caller);
        return shadowOf(clip).getResultIntent().getStringExtra("crop_image");
    }

    /** The dialog that says a permission is missing. */
    private static AlertDialog tips() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message prefix makes sure the latest dialog is the permission tips and not some
        // other dialog.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("当前应用缺少必要权限"));
        return dialog;
    }

    private static void allow(String permission) {
        // Granted on the application shadow, so permission checks made afterwards see it as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** The user answers the permission request `ask` of `activity`. */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest ask, boolean grant) {
        if (grant) {
            // Only the first permission is granted; the requests answered here each carry one.
            allow(ask.requestedPermissions[0]);
        }
        int[] results = new int[ask.requestedPermissions.length];
        // One result for each requested permission, all the same, passed straight to
        // onRequestPermissionsResult as the system would pass them.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
    }

    private static void installQq() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setClass makes the intent explicit. setup() runs the create-to-resume steps, and the
        // controller is kept so that next, back and @After can drive its lifecycle.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity `from` has just started comes to the front, `from` goes to the back. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // The newest intent `from` started must target `type`. `from` is paused before the child
        // comes up and stopped after it, in device order, and the start request is kept for back.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        controllers.get(from).pause();
        T activity = launch(type, new Intent(started.intent));
        controllers.get(from).stop();
        requests.put(activity, started);
        return activity;
    }

    /** `done` has finished: `to` comes to the front again and gets its result if it asked for one. */
    private void back(Activity done, Activity to) {
        // `done` must be finishing. `to` restarts and starts, receives the result only if it was
        // started for one (a plain start has a negative request code), and resumes. `done` is then
        // stopped and destroyed, and the looper is idled so posted work runs.
        assertTrue(done.isFinishing());
        controllers.get(done).pause();
        controllers.get(to).restart().start();
        ShadowActivity.IntentForResult started = requests.get(done);
        if (started.requestCode >= 0) {
            shadowOf(to).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        controllers.get(to).resume();
        controllers.get(done).stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        // Only a key-down event is sent; the screens tested here are expected to leave on it, as
        // backReturnsNothing asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** A finger's tap: does nothing on a view that is not clickable. */
    private static void tap(View view) {
        // A down and an up 50 ms apart at (1, 1). The view posts its click on the up event only if
        // it is clickable, and idling the looper runs that posted click.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's grid once it shows `cells` cells. */
    private static GridView grid(final Activity gallery, final int cells) throws Exception {
        // The grid loads asynchronously, so this waits until gv exists and has exactly `cells`
        // child views.
        waitFor(() -> gallery.findViewById(R.id.gv) != null && ((GridView) gallery.findViewById(R.id.gv)).getChildCount() == cells);
        return gallery.findViewById(R.id.gv);
    }

    private static View cell(GridView grid, int position) {
        // getChildAt counts from the first visible child, so the adapter position is shifted by
        // getFirstVisiblePosition; with every cell visible that shift is 0.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void tick(GridView grid, int position) {
        // The click goes to the checkbox's root container, which is the area a finger taps.
        cell(grid, position).findViewById(R.id.checkBox_root).performClick();
    }

    private static String number(GridView grid, int position) {
        // The checkbox text holds the pick number, and it is empty when the cell is unticked.
        return ((CheckBox) cell(grid, position).findViewById(R.id.checkBox)).getText().toString();
    }

    private static String album(ListView albums, int row) {
        View view = albums.getChildAt(row);
        // Folder name and count joined by a space, for example "DCIM 2".
        return ((TextView) view.findViewById(R.id.dir_name)).getText() + " " + ((TextView) view.findViewById(R.id.count)).getText();
    }

    private static android.graphics.drawable.Drawable cover(ListView albums, int row) {
        return ((ImageView) albums.getChildAt(row).findViewById(R.id.iv_cover)).getDrawable();
    }

    private static List<Integer> size(String path) {
        // inJustDecodeBounds reads only the image size without decoding pixels; if the decode
        // fails, outWidth and outHeight stay -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Arrays.asList(options.outWidth, options.outHeight);
    }
}
