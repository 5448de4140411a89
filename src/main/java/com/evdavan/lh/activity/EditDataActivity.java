/*
 * Profile editor: it fills nickname, gender, birthday and avatar from the launch extras, lets the
 * user change each one, and sends them on save. The nickname comes back from EditNameActivity, the
 * gender from an in-place popup, and the birthday from a wheel window handed the birthday label.
 * The avatar goes from gallery to crop to upload, and a successful upload replaces mIcon. Save
 * hands the labels plus mGender and mIcon to EditDataHelper, whose reply arrives in onData. The
 * screen is on EventBus from onCreate to onDestroy, so a HeadRefreshEvent can also trigger an
 * upload.
 */
package com.evdavan.lh.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.event.HeadRefreshEvent;
import com.evdavan.lh.event.LoginRefreshEvent;
import com.evdavan.lh.gallery.ClipImageActivity;
import com.evdavan.lh.gallery.GalleryActivity;
import com.evdavan.lh.presenters.EditDataHelper;
import com.evdavan.lh.presenters.viewinface.EditDataView;
import com.evdavan.lh.server.network.http.AsyncHttpClient;
import com.evdavan.lh.server.network.http.AsyncHttpResponseHandler;
import com.evdavan.lh.server.network.http.RequestParams;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.DateUtils;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.utils.MPermissionUtils;
import com.evdavan.lh.view.SelectWheelViewWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Edits the user's profile data.
 */


public class EditDataActivity extends BaseActivity implements View.OnClickListener, EditDataView {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the nickname, pick and crop results apart.
     */
    private static final int EDIT_NICK = 10000;  //edit nickname
    private static final int GALLERY_AVATAR = 10001;  //pick avatar
    private static final int GALLERY_AVATAR_CLIP = 10002;//crop avatar
    /**
     * Decoded preview of the chosen avatar. It is only displayed; the upload sends the file at
     * avatarUrl.
     */
    private Bitmap mBtiAvatar;
    /**
     * Local path of the avatar to upload: first the picked image, then the cropped file if the
     * crop returned one.
     */
    private String avatarUrl;
    private String defaultName;  //nickname



    private ImageView mIv_icon;
    private RelativeLayout mLayout_icon, mLayout_nick, mLayout_sex, mLayout_birthday;
    private TextView mTv_save, mTv_sex, mTv_nick, mTv_birthday;


    private SelectWheelViewWindow mWheelViewWindow;
    private long mBirthday;
    private String mNick;
    /**
     * Remote avatar URL sent with the save request. It starts as the "icon" extra and is replaced
     * by the url of each successful upload.
     */
    private String mIcon;
    /**
     * 1 and 2 are the two genders; 0 means none is chosen, which the gender popup uses while both
     * icons are off.
     */
    private int mGender;
    /**
     * With 0, an icon tap previews mIcon; any other value lets the user pick a new avatar.
     */
    private int mFrom;
    private EditDataHelper mEditDataHelper;
    /**
     * Upload progress dialog. It is null before the first upload and after onPause.
     */
    private ProgressDialog mPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_data);
        MobclickAgent.onEvent(EditDataActivity.this, "enter_edit_data");
        initStatusBar();
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Missing extras (RegisterActivity passes none) give null strings and 0 numbers.
        Bundle bd = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mNick = bd.getString("nick");
        mIcon = bd.getString("icon");
        mGender = bd.getInt("gender");
        mBirthday = bd.getLong("birthday");
        mFrom = bd.getInt("from");
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
        // Clearing the reference lets a later upload callback's dismissProgressDialog skip a
        // dialog that is already gone.
        mPb = null;
    }

    private void initView() {
        mEditDataHelper = new EditDataHelper(this);
        mLayout_icon = (RelativeLayout) findViewById(R.id.layout_icon);
        mLayout_nick = (RelativeLayout) findViewById(R.id.layout_nick);
        mLayout_sex = (RelativeLayout) findViewById(R.id.layout_sex);
        mLayout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
        mIv_icon = (ImageView) findViewById(R.id.iv_icon);
        mTv_sex = (TextView) findViewById(R.id.tv_sex);
        mTv_nick = (TextView) findViewById(R.id.tv_nick);
        mTv_birthday = (TextView) findViewById(R.id.tv_birthday);
        mTv_save = (TextView) findViewById(R.id.tv_save);
        // Any value but 1, including 0 from a missing extra, shows the label for gender 2.
        mTv_sex.setText(mGender == 1 ? "\u7537" : "\u5973");
        mTv_nick.setText(mNick);
        ImageUtils.loadCircleImage(this, mIcon, R.drawable.logo, mIv_icon);
        mTv_birthday.setText(DateUtils.getDate(mBirthday));
        mLayout_icon.setOnClickListener(this);
        mLayout_nick.setOnClickListener(this);
        mLayout_sex.setOnClickListener(this);
        mLayout_birthday.setOnClickListener(this);
        mTv_save.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                goToEditData();
                break;
            case R.id.layout_icon:
                if (mFrom == 0) {
                    previewImage();
                } else {
                    clickIcon();
                }
                break;
            case R.id.layout_nick:
                changeNick();
                break;
            case R.id.layout_sex:
                chooseSex();
                break;
            case R.id.layout_birthday:
                chooseBirthday();
                break;
            default:
                break;
        }
    }

    private void previewImage() {
        Intent intent = new Intent(EditDataActivity.this, ImagePreviewActivity.class);
        intent.putExtra("image", mIcon);
        startActivity(intent);
    }

    private void goToEditData() {
        long timeInMillis;
        String time;

        // The checks run in the order nickname, gender, birthday, and only the first empty field
        // is reported. Nothing is sent until all three labels have text.
        if (mTv_nick.getText().toString().isEmpty()) {
            AbToastUtil.showToast(this, "\u8bf7\u586b\u5199\u6635\u79f0");
        } else if (mTv_sex.getText().toString().isEmpty()) {
            AbToastUtil.showToast(this, "\u8bf7\u586b\u5199\u6027\u522b");
        } else if (mTv_birthday.getText().toString().equals("") || mTv_birthday.getText().toString() == null) {
            AbToastUtil.showToast(this, "\u8bf7\u586b\u5199\u751f\u65e5");

        } else {
            time = mTv_birthday.getText().toString();
            // The birthday is re-parsed from the label text, so a date reaches the server only
            // through what the label shows.
            timeInMillis = DateUtils.getStringLongToDate(time);//timestamp sent to the server
            // Gender goes as the number in mGender, not the label text; for example, 2 becomes
            // "2". The avatar sent is mIcon, so a newly picked image counts only once its upload
            // has succeeded.
            mEditDataHelper.editData(mTv_nick.getText().toString(), String.valueOf(mGender), String.valueOf(timeInMillis), mIcon);

        }
    }

    private void clickIcon() {
        // From Marshmallow on, read-storage permission is requested at run time (request code 1)
        // before the gallery opens. On denial a tips dialog appears and nothing is picked. Earlier
        // versions open the gallery directly.
        if (MPermissionUtils.isOverMarshmallow()) {
            MPermissionUtils.requestPermissionsResult(EditDataActivity.this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // maxNum 1 limits the gallery to one image, which onActivityResult reads as
                    // the first list entry.
                    startActivityForResult(new Intent(EditDataActivity.this, GalleryActivity.class).putExtra("maxNum", 1), GALLERY_AVATAR);
                }

                @Override
                public void onPermissionDenied() {
                    MPermissionUtils.showTipsDialog(EditDataActivity.this);

                }
            });
        } else {
            startActivityForResult(new Intent(this, GalleryActivity.class).putExtra("maxNum", 1), GALLERY_AVATAR);
        }

    }

    private void changeNick() {

        // An empty label sends "" as the name. EditNameActivity returns the new name in the "nick"
        // extra.
        if (!TextUtils.isEmpty(mTv_nick.getText().toString())) {
            defaultName = mTv_nick.getText().toString();
        } else if (TextUtils.isEmpty(mTv_nick.getText().toString())) {
            defaultName = "";
        }

        startActivityForResult(new Intent(this, EditNameActivity.class)
                .putExtra("name", defaultName), EDIT_NICK);

    }

    private void chooseBirthday() {
        // The window is given mTv_birthday, and goToEditData later reads the date from that
        // label's text.
        mWheelViewWindow = new SelectWheelViewWindow(EditDataActivity.this, mTv_birthday, 0);
        mWheelViewWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        mWheelViewWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any tag left on the birthday label is cleared when the window closes.
                if (mTv_birthday.getTag() != null) {
                    mTv_birthday.setTag(null);
                }
            }
        });
    }

    private void chooseSex() {
        // Captured when the popup opens, so the backdrop handler can restore it if both icons end
        // up off.
        final int shownGender = mGender;
        View layout = getLayoutInflater().inflate(R.layout.sex_popupwindow, null);
        final ImageView iv_man = (ImageView) layout.findViewById(R.id.iv_man);
        final ImageView iv_women = (ImageView) layout.findViewById(R.id.iv_women);
        // Any value but 1, including 0, starts with the gender-2 icon highlighted.
        if (mGender == 1) {
            iv_man.setImageResource(R.drawable.man_selected);
        } else {
            iv_women.setImageResource(R.drawable.women_select);
        }
        // The window is full-screen and focusable, so the inflated layout acts as a backdrop that
        // receives taps outside the icons and the confirm button.
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        layout.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm needs a selection: with 0 it shows a toast and leaves the popup open.
                if (mGender != 0) {
                    setGender();
                    window.dismiss();
                } else {
                    AbToastUtil.showToast(EditDataActivity.this, "\u8bf7\u9009\u62e9\u6027\u522b");
                }
            }
        });
        iv_man.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each icon toggles. Tapping the selected icon clears mGender to 0; tapping the
                // other one selects it and resets the opposite icon. For example, opening with 2,
                // tapping man gives 1, tapping man again gives 0, and confirm then refuses.
                if (mGender == 1) {
                    mGender = 0;
                    iv_man.setImageResource(R.drawable.man_normal);
                } else {
                    mGender = 1;
                    iv_man.setImageResource(R.drawable.man_selected);
                    iv_women.setImageResource(R.drawable.women_normal);
                }


            }
        });

        iv_women.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the man icon's toggle, for gender 2.
                if (mGender == 2) {
                    mGender = 0;
                    iv_women.setImageResource(R.drawable.women_normal);
                } else {
                    mGender = 2;
                    iv_women.setImageResource(R.drawable.women_select);
                    iv_man.setImageResource(R.drawable.man_normal);
                }

            }
        });

        // Tapping the backdrop applies the selection and closes. With 0, the gender shown before
        // the popup stays, on the label and in mGender.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGender == 0) {
                    mGender = shownGender;
                }
                setGender();
                window.dismiss();
            }
        });


    }

    private void setGender() {
        // With 0, the label keeps its previous text.
        if (mGender == 1) {
            mTv_sex.setText("\u7537");
        } else if (mGender == 2) {
            mTv_sex.setText("\u5973");
        }
    }

    /**
     * Handles the edited nickname and the picked and cropped avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, such as a cancelled pick, ends handling here for every request code.
        if (data == null)
            return;
        switch (requestCode) {

            case EDIT_NICK:
                if (data != null) {
                    String nick = data.getStringExtra("nick");
                    mTv_nick.setText(nick);
                }
                break;
            case GALLERY_AVATAR:
                ArrayList<String> images = data.getStringArrayListExtra("imageList");
                // The first picked path goes to the crop screen, whose result arrives under
                // GALLERY_AVATAR_CLIP.
                avatarUrl = images.get(0);
                ClipImageActivity.startActivity(this, avatarUrl, GALLERY_AVATAR_CLIP,1.0D);
                break;
            case GALLERY_AVATAR_CLIP:
                // An empty "crop_image" keeps the picked original, so the upload still has a file.
                avatarUrl = TextUtils.isEmpty(data.getStringExtra("crop_image")) ? avatarUrl : data.getStringExtra("crop_image");
                mBtiAvatar = BitmapFactory.decodeFile(avatarUrl);
                mIv_icon.setImageBitmap(mBtiAvatar);
                // The upload only updates mIcon; the new avatar is sent with the profile when the
                // user taps save.
                upLoadHeader();
                break;

            default:
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(HeadRefreshEvent headRefreshEvent) {
        // Same path as a finished crop, but the image file comes from the event. It runs on the
        // main thread because it touches views.
        avatarUrl = headRefreshEvent.getIcon();
        mIv_icon.setImageBitmap(BitmapFactory.decodeFile(headRefreshEvent.getIcon()));
        upLoadHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    private void upLoadHeader() {
        // The dialog is not cancellable, so the user waits until a callback or the catch block
        // dismisses it.
        showProgressDialog("\u6b63\u5728\u4e0a\u4f20");
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            // The file is sent as a multipart part named "file". A missing file throws
            // FileNotFoundException here, before any request is made, and is reported as a failed
            // upload.
            params.put("file", new File(avatarUrl));
            client.post("http://upload.huluxia.net/upload/image/larger", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    Log.i("edit", "----------" + content);
                    dismissProgressDialog();
                    // The success toast appears only when saveHeadUrl accepted the reply and
                    // replaced mIcon.
                    AbToastUtil.showToast(EditDataActivity.this, saveHeadUrl(content) ? "\u4e0a\u4f20\u6210\u529f" : "\u4e0a\u4f20\u5931\u8d25");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    Log.i("edit", "111111" + error.toString());
                    dismissProgressDialog();
                    AbToastUtil.showToast(EditDataActivity.this, "\u4e0a\u4f20\u5931\u8d25");
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dismissProgressDialog();
            AbToastUtil.showToast(EditDataActivity.this, "\u4e0a\u4f20\u5931\u8d25");
        }
    }

    /**
     * mIcon changes only when the reply has status 1. Otherwise, and on empty or unparseable
     * content, the previous icon is kept. Returns whether mIcon changed.
     */
    private boolean saveHeadUrl(String content) {
        JSONObject json;
        int status;
        String headUrl;
        if (!AbStrUtil.isEmpty(content)) {
            try {
                json = new JSONObject(content);
                // Example: {"status":1,"url":"u"} sets mIcon to "u"; {"status":0}, or no status at
                // all (optInt gives 0), keeps the old value.
                status = json.optInt("status");
                headUrl = json.optString("url");
                if (status == 1) {
                    mIcon = headUrl;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onData(String data) {
        // Reply to the save that goToEditData starts through EditDataHelper. Status 1 posts
        // LoginRefreshEvent for other subscribers and closes the screen. Any other status shows
        // the server's "msg" as a toast, which is empty when the field is absent. Empty or
        // unparseable data is ignored, and the screen stays open.
        JSONObject object;
        int status;
        String msg;
        if (!AbStrUtil.isEmpty(data)) {
            try {
                object = new JSONObject(data);
                status = object.optInt("status");
                msg = object.optString("msg");
                if (status == 1) {
                    EventBus.getDefault().post(new LoginRefreshEvent());
                    finish();
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }


    }

    private void showProgressDialog(String content) {
        // Each call creates a new dialog and replaces the reference, so dismissProgressDialog
        // reaches only the latest one.
        mPb = new ProgressDialog(EditDataActivity.this);
        mPb.setMessage(content);
        mPb.setCancelable(false);
        mPb.show();
    }

    private void dismissProgressDialog() {
        // The null check means a callback arriving after onPause does nothing here.
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
    }

}
