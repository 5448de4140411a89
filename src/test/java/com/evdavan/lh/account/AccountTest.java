/*
 * Drives the account and settings screens end to end under Robolectric. Each test opens activities
 * with start or next, clicks and types through view ids, then waits on the main looper until the
 * test server records a request, a toast appears or a screen finishes. Logins are faked by handing
 * UMShareAPI.setIdentity an identity map and installing the package the app checks for. Earlier
 * logins are faked by opening a server session and writing its key into UserUtils. The started
 * list keeps the controller of every activity a test opens, and after each test any that are not
 * yet destroyed are torn down, newest first.
 */
package com.evdavan.lh.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.activity.AboutUsActivity;
import com.evdavan.lh.activity.BaseWebActivity;
import com.evdavan.lh.activity.EditDataActivity;
import com.evdavan.lh.activity.EditNameActivity;
import com.evdavan.lh.activity.FeedbackActivity;
import com.evdavan.lh.activity.LoginActivity;
import com.evdavan.lh.activity.MainActivity;
import com.evdavan.lh.activity.RegisterActivity;
import com.evdavan.lh.activity.SettingActivity;
import com.evdavan.lh.dialog.VersionDialog;
import com.evdavan.lh.model.RespUserProvince;
import com.evdavan.lh.event.HeadRefreshEvent;
import com.evdavan.lh.server.UpdateService;
import com.evdavan.lh.utils.AbSharedUtil;
import com.evdavan.lh.utils.UserUtils;
import com.evdavan.lh.view.CityPickerLayout;
import com.evdavan.lh.view.WheelView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.UMShareAPI;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
 * Account and settings (issue 6): login, logout, register, profile editing, the Me page, feedback,
 * settings and the update download, through the app's screens and the stand-in server.
 */
public class AccountTest extends StandInTest {

    /**
     * Holds the controller of every activity opened through start. The newest sits at index 0, so
     * teardown closes later screens before the ones that opened them.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @After
    public void destroyActivities() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) {
                // Walks each remaining activity through pause, stop and destroy in order, so every
                // screen gets the callbacks the system would give it on closing.
                c.pause().stop().destroy();
            }
        }
    }

    // ---- 1. log in ----

    @Test
    public void qqLoginOfReturningUserShowsProfileOnMePage() throws Exception {
        StandInServer.User mo = user("Mo");
        // Uses the seeded user's own openid, so the server sees a returning account rather than
        // creating one.
        signInAs(mo.openid, "Mo", "男");
        MainActivity main = meTab();
        click(main, R.id.tv_login);
        LoginActivity login = next(LoginActivity.class);

        // This first tap comes before the login client package is installed, so the app answers
        // with a toast and stays on the login screen.
        click(login, R.id.btn_login);
        assertEquals("暂未安装QQ", ShadowToast.getTextOfLatestToast());

        installQq();
        click(login, R.id.btn_login);
        waitFor(() -> login.isFinishing());
        assertEquals(mo.id, UserUtils.getUserId());
        // The token the app stored must be a live server session mapped to the same user id.
        assertEquals(mo.id, (int) server.sessions().get(UserUtils.getToken()));
        waitForProfile(main);
        assertEquals(View.GONE, main.findViewById(R.id.rl_un_login).getVisibility());
        assertEquals("Mo", text(main, R.id.tv_name));
        // The age is recomputed from the seeded 1990-09-03 birthday, so the expected value stays
        // correct in whatever year the test runs.
        assertEquals(String.valueOf(ageOn(1990, 9, 3)), text(main, R.id.tv_age));
        assertEquals("关注 1", text(main, R.id.tv_focus));
        assertEquals("粉丝 0", text(main, R.id.tv_follows));
        // Profiles shown as male get man_bg behind the age. The women_bg case is checked after the
        // gender edit further down.
        assertEquals(R.drawable.man_bg, shadowOf(main.findViewById(R.id.tv_age).getBackground()).getCreatedFromResId());
        final ImageView avatar = main.findViewById(R.id.iv_icon_login);
        // The avatar loads asynchronously. It counts as shown once the image view holds a rounded
        // bitmap.
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void qqLoginOfNewUserOpensEditorAndMePageShowsTheNewAccount() throws Exception {
        // The seed holds no account with this openid, so the login creates one from the identity's
        // name and gender.
        signInAs("qq-openid-xiao", "Xiao", "女");
        installQq();
        MainActivity main = meTab();
        click(main, R.id.tv_login);
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.btn_login);
        waitFor(() -> login.isFinishing());

        StandInServer.User xiao = user("Xiao");
        assertEquals("qq-openid-xiao", xiao.openid);
        // The identity's gender is stored as 2, the same code a profile save sends after the women
        // icon is picked.
        assertEquals(2, xiao.gender);
        EditDataActivity editor = next(EditDataActivity.class);
        // The login path opens the editor with the extra from set to 1.
        assertEquals(1, editor.getIntent().getIntExtra("from", -1));
        assertEquals("Xiao", text(editor, R.id.tv_nick));
        assertEquals("女", text(editor, R.id.tv_sex));
        assertEquals(xiao.id, UserUtils.getUserId());

        // Leaving the editor without saving: the new account is still logged in.
        click(editor, R.id.tv_back);
        waitForProfile(main);
        assertEquals("Xiao", text(main, R.id.tv_name));
    }

    @Test
    public void qqLoginFailuresLeaveUserLoggedOut() throws Exception {
        installQq();
        LoginActivity login = start(LoginActivity.class, null);

        // With no identity set, the progress dialog opens and then closes, and no request ever
        // reaches the login endpoint.
        UMShareAPI.setIdentity(null);
        click(login, R.id.btn_login);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertFalse(server.requests().toString().contains("/qq/login"));

        // An empty openid makes the login fail with a toast. The screen stays open and nothing is
        // stored as logged in.
        signInAs("", "Nobody", "男");
        click(login, R.id.btn_login);
        waitFor(() -> "缺少openid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserUtils.isLogined());
    }

    // ---- 2. log out ----

    @Test
    public void logoutEndsSessionAndMePageShowsLoggedOut() throws Exception {
        // Opens a session directly on the server, so the logout below has a real key to end.
        String key = logIn(user("Mo"));
        MainActivity main = meTab();
        waitForProfile(main);
        click(main, R.id.rl_setting);
        SettingActivity settings = next(SettingActivity.class);

        click(settings, R.id.tv_exit);
        waitFor(() -> settings.isFinishing());
        // Logout removes the key from the server's sessions. Locally the token becomes the empty
        // string, not null.
        assertFalse(server.sessions().containsKey(key));
        assertFalse(UserUtils.isLogined());
        assertEquals("", UserUtils.getToken());
        // The Me page, still alive underneath, switches back to its logged-out layout without
        // being restarted.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_un_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lay_focus).getVisibility());
    }

    @Test
    public void logoutRefusedByServerShowsItsMessageAndStays() throws Exception {
        StandInServer.User mo = user("Mo");
        // The server holds no session for this token, yet the app still counts itself as logged
        // in.
        UserUtils.setToken("ended-key");
        UserUtils.setUserId(mo.id);
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.tv_exit);
        // The server's refusal shows as the toast. Settings stays open and the local login is
        // kept.
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
        assertTrue(UserUtils.isLogined());
    }

    // ---- 3. register and forgot password ----

    @Test
    public void registerChecksFieldsInOrderThenOpensEditor() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_login);
        RegisterActivity register = next(RegisterActivity.class);
        assertEquals("注册", text(register, R.id.tv_back));
        assertEquals("下一步", text(register, R.id.tv_register));

        // Each assertRegisterToast taps next with one more field filled in. The sequence shows the
        // checks run in order: empty phone, then phone format, then password, then code. None of
        // them starts an activity.
        assertRegisterToast(register, "手机号码不能为空");
        type(register, R.id.et_phone, "1234");
        // Four digits fail the phone format check, while the eleven-digit number below passes it.
        assertRegisterToast(register, "请检查手机号是否正确");
        type(register, R.id.et_phone, "13812345678");
        assertRegisterToast(register, "请输入密码");
        type(register, R.id.et_password, "secret");
        assertRegisterToast(register, "请输入验证码");
        type(register, R.id.et_code, "123456");
        click(register, R.id.tv_register);

        // Registration goes straight to an empty editor, and that editor's save refuses a blank
        // nickname.
        EditDataActivity editor = next(EditDataActivity.class);
        assertEquals("", text(editor, R.id.tv_nick));
        click(editor, R.id.tv_save);
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordAndCodeRequestOpenNothingWhileRegistrationIsClosed() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_forget_pw);
        // RegisterActivity also serves password recovery. Only its labels set it apart, as the
        // next two assertions check.
        RegisterActivity recover = next(RegisterActivity.class);
        assertEquals("找回密码", text(recover, R.id.tv_back));
        assertEquals("完成", text(recover, R.id.tv_register));

        // The code request is refused locally first, while the phone field is still empty.
        click(recover, R.id.tv_code);
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(recover, R.id.et_phone, "13812345678");
        type(recover, R.id.et_password, "secret");
        type(recover, R.id.et_code, "123456");
        click(recover, R.id.tv_code);
        click(recover, R.id.tv_register);
        // Idling a full second lets any delayed or timed work run. Afterwards no screen may have
        // opened and the server must have seen no request at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(server.requests().isEmpty());
    }

    // ---- 4. edit the profile ----

    @Test
    public void editProfileSavesNickGenderBirthdayAndMePageRefreshes() throws Exception {
        StandInServer.User mo = user("Mo");
        String key = logIn(mo);
        // Robolectric's clock starts near 1970, so it is moved to the host's current time first.
        // That way the editor and its pickers see today's date.
        deviceClockAt(new Date().getTime());
        MainActivity main = meTab();
        waitForProfile(main);
        click(main, R.id.rl_login);
        EditDataActivity editor = next(EditDataActivity.class);
        assertEquals("Mo", text(editor, R.id.tv_nick));
        assertEquals("男", text(editor, R.id.tv_sex));
        assertEquals("1990-09-03", text(editor, R.id.tv_birthday));

        renameTo(editor, "Momo");
        assertEquals("Momo", text(editor, R.id.tv_nick));

        click(editor, R.id.layout_sex);
        PopupWindow sex = latestPopup();
        // Picking the women icon and confirming closes the popup and shows the new gender in the
        // editor.
        click(sex, R.id.iv_women);
        click(sex, R.id.tv_sure);
        assertFalse(sex.isShowing());
        assertEquals("女", text(editor, R.id.tv_sex));

        click(editor, R.id.layout_birthday);
        PopupWindow birthday = latestPopup();
        // Dragging the year wheel two rows moves 1990 to 1992, and month and day stay at 09-03.
        drag(birthday.getContentView(), R.id.year_wv, 2);
        click(birthday, R.id.tvpopu_wheelview_sure);
        assertFalse(birthday.isShowing());
        assertEquals("1992-09-03", text(editor, R.id.tv_birthday));

        click(editor, R.id.tv_save);
        waitFor(() -> editor.isFinishing());
        // This save is the first recorded update. The birthday goes out as epoch millis of local
        // midnight, the gender as 2, and the avatar file id unchanged from the seed.
        Map<String, String> update = server.profileUpdates().get(0);
        assertEquals(key, update.get("_key"));
        assertEquals("Momo", update.get("nick"));
        assertEquals("2", update.get("gender"));
        assertEquals(String.valueOf(midnight(1992, 9, 3)), update.get("birthday"));
        assertEquals(mo.avatar, update.get("avatar_fid"));
        // The Me page refreshes by itself after the save, with MainActivity never restarted.
        waitFor(() -> "Momo".equals(text(main, R.id.tv_name)));
        assertEquals(R.drawable.women_bg, shadowOf(main.findViewById(R.id.tv_age).getBackground()).getCreatedFromResId());
        assertEquals(String.valueOf(ageOn(1992, 9, 3)), text(main, R.id.tv_age));
    }

    @Test
    public void profileEditorRefusesEmptyOrUnchosenValues() throws Exception {
        StandInServer.User lan = user("Lan");
        logIn(lan);
        // Sets the clock to 1 June of the current year. Dragging every wheel to its end then picks
        // a date later than that, which the picker refuses.
        deviceClockAt(midnight(Calendar.getInstance().get(Calendar.YEAR), 6, 1));
        // Opens the editor straight from extras, with from set to 0 rather than the 1 the login
        // path uses.
        EditDataActivity editor = start(EditDataActivity.class, new Intent()
                .putExtra("nick", lan.nick).putExtra("icon", lan.avatar).putExtra("gender", lan.gender)
                .putExtra("birthday", lan.birthday).putExtra("from", 0));

        click(editor, R.id.layout_sex);
        PopupWindow sex = latestPopup();
        click(sex, R.id.iv_women);
        click(sex, R.id.tv_sure);
        // After this tap no gender counts as chosen, so confirming is refused with a toast and the
        // popup stays open.
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        assertTrue(sex.isShowing());
        sex.dismiss();

        click(editor, R.id.layout_birthday);
        PopupWindow birthday = latestPopup();
        drag(birthday.getContentView(), R.id.year_wv, 1000);
        drag(birthday.getContentView(), R.id.month_wv, 12);
        drag(birthday.getContentView(), R.id.day_wv, 31);
        click(birthday, R.id.tvpopu_wheelview_sure);
        assertEquals("生日不可以为当前时间之后", ShadowToast.getTextOfLatestToast());
        assertTrue(birthday.isShowing());
        // The refused date leaves the seeded birthday shown.
        assertEquals("1995-04-12", text(editor, R.id.tv_birthday));
        birthday.dismiss();

        renameTo(editor, "");
        click(editor, R.id.tv_save);
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        // The blank nickname stops the save before any request, and the editor stays open.
        assertTrue(server.profileUpdates().isEmpty());
        assertFalse(editor.isFinishing());
    }

    // ---- 5. feedback ----

    @Test
    public void feedbackReachesServerAndCloses() throws Exception {
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.ll_opinion);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        click(feedback, R.id.rb_bug);
        // The surrounding spaces are typed on purpose, because the server must receive the text
        // trimmed.
        type(feedback, R.id.et_des, "  The video stops  ");
        type(feedback, R.id.et_contact, "mo@example.org");
        click(feedback, R.id.tv_feedback);
        waitFor(() -> feedback.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.feedback().get(0);
        // The bug choice is sent as flag 2. The next test, with no choice made, shows flag 1.
        assertEquals("2", sent.get("flag"));
        assertEquals("The video stops", sent.get("text"));
        assertEquals("mo@example.org", sent.get("contact"));
    }

    @Test
    public void feedbackWithBlankTextKeepsFocusAndSendsNothing() throws Exception {
        FeedbackActivity feedback = start(FeedbackActivity.class, null);
        // Focus starts on the contact field, so the test can show that a blank description pulls
        // focus back to itself.
        feedback.findViewById(R.id.et_contact).requestFocus();
        type(feedback, R.id.et_des, "   ");
        click(feedback, R.id.tv_feedback);
        assertTrue(feedback.findViewById(R.id.et_des).hasFocus());

        type(feedback, R.id.et_des, "More wallpapers");
        click(feedback, R.id.tv_feedback);
        waitFor(() -> feedback.isFinishing());
        // Only the second, non-blank submission reached the server.
        assertEquals(1, server.feedback().size());
        assertEquals("1", server.feedback().get(0).get("flag"));
    }

    // ---- 6. settings ----

    @Test
    public void soundSwitchesSavePreferencesAndHomeVoiceIconFollows() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        View voice = main.findViewById(R.id.item_voice_group_iv_voice);
        assertEquals(R.drawable.icon_voice_off, shadowOf(voice.getBackground()).getCreatedFromResId());
        // The same id-101 click meTab uses to reach the Me page.
        click(main, 101);
        click(main, R.id.rl_setting);
        SettingActivity settings = next(SettingActivity.class);
        CompoundButton screen = settings.findViewById(R.id.sb_screen_voice);
        // The screenshot-sound row stays hidden until the main sound switch is on.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_screen_voice).getVisibility());

        click(settings, R.id.sb_voice);
        assertTrue(pref("voice_open"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_screen_voice).getVisibility());
        assertTrue(screen.isEnabled());
        // The home page's voice icon updates asynchronously, so the test waits rather than
        // asserting at once.
        waitFor(() -> R.drawable.icon_voice_on == shadowOf(voice.getBackground()).getCreatedFromResId());

        click(settings, R.id.sb_screen_voice);
        assertTrue(pref("screen_shot"));

        // Turning the main switch off also unchecks and disables the dependent screenshot switch
        // and clears its preference.
        click(settings, R.id.sb_voice);
        assertFalse(pref("voice_open"));
        assertFalse(pref("screen_shot"));
        assertFalse(screen.isChecked());
        assertFalse(screen.isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.ll_screen_voice).getVisibility());
        waitFor(() -> R.drawable.icon_voice_off == shadowOf(voice.getBackground()).getCreatedFromResId());
    }

    @Test
    public void clearCacheAsksThenEmptiesAppFolderOnExternalStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's folder is named after its package on external storage. A file nested two
        // levels down shows the whole folder is removed, not just the files at its top.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        File cached = new File(folder, "cache/video/a.mp4");
        cached.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[]{1, 2, 3});
        out.close();
        SettingActivity settings = start(SettingActivity.class, null);

        click(settings, R.id.ll_cache);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否清除缓存?", shadowOf(ask).getMessage().toString());
        assertTrue(cached.exists());
        // Confirms, then idles the main looper so the deletion and its toast run.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpRowsOpenTheirPagesAndAbout() throws Exception {
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.ll_problem);
        // assertWebPage consumes the latest started activity, so each row's page is checked before
        // the next click.
        assertWebPage("常见问题", "http://test.app.example/problem.html");
        click(settings, R.id.ll_set_white_list);
        assertWebPage("白名单", "http://test.app.example/white.html");
        // The agreement link lives on the login screen, so a second activity is started next to
        // settings.
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.tv_agreement);
        assertWebPage("用户协议", "http://server.example/agreement.html");
        click(settings, R.id.ll_about);
        next(AboutUsActivity.class);
    }

    @Test
    public void versionRowSaysLatestWhenServerHasNoNewerRelease() throws Exception {
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.ll_version);
        waitFor(() -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
        // Only the toast may appear. No VersionDialog is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof VersionDialog);
    }

    // ---- 7. update download ----

    @Test
    public void updateDownloadsNewVersionIntoBuilderStoreDir() throws Exception {
        byte[] apk = StandInServer.apk("2.0");
        // Publishes a release named 2.0 with a description and the APK bytes the server will
        // serve.
        server.setRelease(2, "2.0", "Faster start", apk);
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.ll_version);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.version_name).endsWith("2.0"));
        assertEquals("Faster start", text(dialog, R.id.version_description));

        // performClick returns true only if a listener ran. Confirming closes the dialog and asks
        // for UpdateService.
        assertTrue(dialog.findViewById(R.id.tv_submit).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(settings.getString(R.string.downloading_apk), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // Robolectric records a service start but does not run it, so the test builds the service
        // from the recorded intent and delivers the command itself.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);

        // The download lands as lh-<version>.apk under update/flag on external storage.
        File stored = new File(Environment.getExternalStorageDirectory(), "update/flag/lh-2.0.apk");
        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // Completion is the single notification whose text ends with the stored path. After it,
        // the file must hold exactly the served bytes.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1
                && shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString()
                .equals("下载完成 " + stored.getAbsolutePath()));
        assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));
    }

    // ---- helpers ----

    private StandInServer.User user(String nick) {
        // Looks up a seeded user by nickname. An unknown nickname fails the test with that
        // nickname as its message.
        for (StandInServer.User u : server.users()) {
            if (nick.equals(u.nick)) {
                return u;
            }
        }
        throw new AssertionError(nick);
    }

    /** A session opened on the server and kept in UserUtils, as a past login leaves it. */
    private String logIn(StandInServer.User u) {
        String key = server.login(u.id);
        UserUtils.setToken(key);
        UserUtils.setUserId(u.id);
        return key;
    }

    private static void signInAs(String openid, String name, String gender) {
        // The identity map the login SDK hands back. access_token is derived from the openid, and
        // the avatar points at the test server's file host.
        Map<String, String> identity = new HashMap<String, String>();
        identity.put("openid", openid);
        identity.put("access_token", "token-" + openid);
        identity.put("screen_name", name);
        identity.put("gender", gender);
        identity.put("profile_image_url", StandInServer.FILES + "/image/qq-" + name + ".png");
        UMShareAPI.setIdentity(identity);
    }

    private static void installQq() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registers the package the app looks for, so it treats the login client as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    /** The app's first screen, on its Me page. */
    private MainActivity meTab() {
        MainActivity main = start(MainActivity.class, null);
        click(main, 101);
        return main;
    }

    private static void waitForProfile(final MainActivity main) throws Exception {
        // The logged-in header becomes visible only once the profile has been fetched and shown.
        waitFor(() -> main.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE);
    }

    /** The activity the app started last, created and resumed. */
    private <T extends Activity> T next(Class<T> type) {
        // Takes the recorded intent off Robolectric's list, so a later call sees the next one. The
        // call fails if the class differs.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Creates and resumes the activity; it is destroyed after the test. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible. The controller is pushed to
        // the front of started for teardown.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(0, c);
        return c.get();
    }

    /** Renames through EditNameActivity and hands its result back to the editor. */
    private void renameTo(EditDataActivity editor, String nick) {
        click(editor, R.id.layout_nick);
        // Peeks without consuming, so this request can be routed back to the editor after next has
        // consumed it.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        EditNameActivity editName = next(EditNameActivity.class);
        assertEquals(text(editor, R.id.tv_nick), text(editName, R.id.et_name));
        type(editName, R.id.et_name, nick);
        click(editName, R.id.tv_save);
        assertTrue(editName.isFinishing());
        // Robolectric never delivers activity results by itself. So the editor is handed
        // EditNameActivity's code and data as onActivityResult would receive them.
        shadowOf(editor).receiveResult(request, shadowOf(editName).getResultCode(), shadowOf(editName).getResultIntent());
    }

    /** Sets the device's clock (Robolectric starts it near 1970). */
    private static void deviceClockAt(long millis) {
        // setCurrentTimeMillis returns false when the clock was not changed, and the assertion
        // stops a silent no-op.
        assertTrue(SystemClock.setCurrentTimeMillis(millis));
    }

    private static PopupWindow latestPopup() {
        // Idles 100 ms of main-looper time, so a popup posted by the click is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Drags a wheel up by the given number of rows (as far as it goes), as a finger would. */
    private static void drag(View content, int wheelId, int rows) {
        WheelView wheel = content.findViewById(wheelId);
        // Treats the wheel as five rows tall, so a 500 px wheel moves in 100 px steps. The
        // assertion catches a wheel that was never laid out.
        float row = wheel.getHeight() / 5f;
        assertTrue(row > 0);
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Sends one move per row, each a row higher and 1 ms later. Then the finger lifts at the
        // last spot, so the wheel settles rows steps on.
        for (int i = 1; i <= rows; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, y - i * row, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + rows + 1, MotionEvent.ACTION_UP, 10, y - rows * row, 0));
    }

    private void assertRegisterToast(RegisterActivity register, String toast) {
        click(register, R.id.tv_register);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused step must start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void assertWebPage(String title, String url) {
        BaseWebActivity web = next(BaseWebActivity.class);
        assertEquals(title, text(web, R.id.tv_title_right));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.baseweb_webview)).getLastLoadedUrl());
    }

    private static boolean pref(String key) {
        // Reads a flag the settings switches write, false when it was never set.
        return AbSharedUtil.getBoolean(RuntimeEnvironment.getApplication(), key, false);
    }

    private static long midnight(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, so only year, zero-based month and day are set. For example,
        // month 9 becomes 8, which gives local midnight of that date.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /** The age the server gives a user born on that day. */
    private static int ageOn(int year, int month, int day) {
        Calendar born = Calendar.getInstance(), today = Calendar.getInstance();
        born.setTimeInMillis(midnight(year, month, day));
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // Subtracts a year when today's day of year comes before the birth day of year. Born on
        // day 246 and checked on day 152, thirty-five years later, gives 34.
        return today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void click(PopupWindow popup, int id) {
        // Unlike the activity click, this asserts that a listener actually handled the tap.
        assertTrue(popup.getContentView().findViewById(id).performClick());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // ---- profile and avatar ----

    @Test
    public void cityPickerHasNoCityForAProvinceWithoutCities() {
        View content = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.popupwindow_wheelview, null);
        // Measures and lays out the popup at 360 by 1280, so the wheels get a height that drag can
        // divide into rows.
        content.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 360, 1280);
        CityPickerLayout picker = content.findViewById(R.id.citypiker_wheelview);
        // Two provinces, and the second has an empty city list.
        picker.setAreaInfo(new Gson().<ArrayList<RespUserProvince>>fromJson("[{provinceName:'浙江',respCityList:[{cityName:'杭州'},{cityName:'宁波'}]},"
                + "{provinceName:'澳门',respCityList:[]}]", new TypeToken<ArrayList<RespUserProvince>>() {}.getType()));
        // One row down the province wheel selects the second province. With no cities there,
        // getCity returns null instead of failing.
        drag(content, R.id.province_wv, 1);
        assertEquals("澳门", picker.getProvince().getProvinceName());
        assertNull(picker.getCity());
    }

    @Test
    public void genderClearedInThePopupAndLeftByTheBackdropSavesTheGenderShown() throws Exception {
        StandInServer.User mo = user("Mo");
        logIn(mo);
        EditDataActivity editor = editorOf(mo);
        click(editor, R.id.layout_sex);
        PopupWindow sex = latestPopup();
        // Tapping the icon of the gender already shown clears the choice. Tapping the popup's
        // backdrop then closes it without confirming, and the editor keeps and saves the original
        // gender, 1.
        click(sex, R.id.iv_man);
        assertTrue(sex.getContentView().performClick());
        assertEquals("男", text(editor, R.id.tv_sex));
        click(editor, R.id.tv_save);
        waitFor(() -> editor.isFinishing());
        assertEquals("1", server.profileUpdates().get(0).get("gender"));
    }

    @Test
    public void avatarOfAMissingFileOrRefusedByTheServerSaysUploadFailedAndKeepsTheIcon() throws Exception {
        StandInServer.User mo = user("Mo");
        logIn(mo);
        EditDataActivity editor = editorOf(mo);
        File face = new File(editor.getCacheDir(), "face.png");
        // The path does not exist, so the upload fails at once. The progress dialog is already
        // closed and the toast reports failure.
        avatarPicked(new File(editor.getCacheDir(), "gone.png"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());

        Files.write(face.toPath(), new byte[]{1, 2, 3});
        // Makes the test server reject image uploads from here on.
        server.refuseImages = true;
        avatarPicked(face);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        click(editor, R.id.tv_save);
        waitFor(() -> editor.isFinishing());
        // After both failures, the save still sends the avatar id the user started with.
        assertEquals(mo.avatar, server.profileUpdates().get(0).get("avatar_fid"));
    }

    private EditDataActivity editorOf(StandInServer.User u) {
        // Opens the editor with the user's values as extras and from set to 1, as the login path
        // does.
        return start(EditDataActivity.class, new Intent().putExtra("nick", u.nick).putExtra("icon", u.avatar)
                .putExtra("gender", u.gender).putExtra("birthday", u.birthday).putExtra("from", 1));
    }

    /** The cropped avatar handed to the editor, as ImagePreviewActivity hands it. */
    private static void avatarPicked(File image) {
        HeadRefreshEvent picked = new HeadRefreshEvent();
        picked.setIcon(image.getPath());
        // Posting on the default EventBus reaches the editor's subscriber as a freshly picked
        // image would.
        EventBus.getDefault().post(picked);
    }
}
