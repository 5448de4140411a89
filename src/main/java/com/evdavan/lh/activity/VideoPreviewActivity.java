/*
 * Plays one video passed in the "video" intent extra in a portrait screen, floats its comments
 * over it as scrolling danmaku, and lets the user download the file and set it as a live
 * wallpaper, share the app or post a new danmaku. onCreate wires the views and the player, loads
 * the publisher avatar, prepares the danmaku view, then starts playback from a local file or by
 * streaming. Player callbacks drive the rest: onPlay starts comment danmaku and a 200 ms progress
 * timer whose messages the main-thread handler turns into seek bar and time updates, and
 * onComplete replays and reports once. A download AsyncTask writes the file to external storage
 * and records it with LitePal, so later visits find it and anim_btn switches from download to
 * set-wallpaper. Pause, resume and onDestroy share the stop flags, the two timers, the download
 * task and the danmaku view.
 */
package com.evdavan.lh.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.dialog.PermissionsDialog;
import com.evdavan.lh.dialog.ShareDialog;
import com.evdavan.lh.dialog.WifiDialog;
import com.evdavan.lh.media.IjkVideoView;
import com.evdavan.lh.media.PlayerManager;
import com.evdavan.lh.model.CommentInfo;
import com.evdavan.lh.model.PlayInfo;
import com.evdavan.lh.model.UserInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.DanMuHelper;
import com.evdavan.lh.presenters.SendDownHelper;
import com.evdavan.lh.presenters.viewinface.DanMuView;
import com.evdavan.lh.server.network.http.HttpException;
import com.evdavan.lh.server.network.http.RequestParams;
import com.evdavan.lh.server.network.http.SyncHttpClient;
import com.evdavan.lh.service.VideoLiveWallpaper;
import com.evdavan.lh.util.TimeUtil;
import com.evdavan.lh.utils.AbAppUtil;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.ScreenUtils;
import com.evdavan.lh.utils.UserUtils;
import com.evdavan.lh.view.DownloadProgressButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qiushui.blurredview.BlurredView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.SystemClock;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as its own click, seek bar, player-state and DanMuView listener, so the callbacks below run
 * on this one instance and share its fields without any other hand-off.
 */
public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener, PlayerManager.PlayerStateListener, SeekBar.OnSeekBarChangeListener, DanMuView, ViewTreeObserver.OnGlobalLayoutListener {


    private static  final  String TAG="VideoPreviewActivity";
    private   View root;
    public VideoInfo mVideoEntiry;
    private   IjkVideoView small_videoview;
    private ImageView small_iv;
    private ProgressBar progressBar;
    public   DownloadProgressButton anim_btn;
    private  BlurredView small_fl;
    /**
     * Kept so onDestroy can cancel a download that is still running when the screen closes.
     */
    private   DownloadVideo  downloadVideoTask;
    /**
     * Set before each startDownLoad and cleared in the task's onPostExecute, so repeated taps on
     * anim_btn never start a second download while one runs.
     */
    private   boolean  isDownlading=false;
    /**
     * Decides what anim_btn does: true means the file is on disk and a tap sets the wallpaper,
     * false means a tap downloads.
     */
    private   boolean    isDownloaded=false;
    private   PlayerManager player;
    private   DanmakuView danmakuView;
    private DanmakuContext danmakuContext;
    private TextView tv_anim,tv_title;
    private TextView  mTv_comment;
    private   List<CommentInfo>  mComments ;
    private   boolean   isSetToWallPaper=false;
    private  ImageView iv_share;
    private  String mShareUrl="";
    private View seekbar_view,videoInfoView;
    private FrameLayout fl_close;
    private LinearLayout ll_video;
    private ImageView iv_play_video,iv_pause_video,iv_publisher_avatar;
    private boolean   showDanmaku;
    private   ImageView  iv_send_danmu;
    /**
     * Runs the progress TimerTask that posts UPDATE_VIDEO_PROGRESS every 200 ms; cancelled and
     * nulled in onDestroy.
     */
    private   Timer  videoProgressTimer=new Timer();
    private   SeekBar seekBar;
    private   boolean   isVideoInfoHidden=false;
    private   TextView  tv_video_elapsed_time,tv_video_total_time;
    /**
     * Both stop flags are written on the main thread and read by background work, which checks
     * them instead of being cancelled directly.
     */
    private   boolean  stopGeneTask=false;
    private   boolean  stopVideoProgressTask=false;
    private    TimerTask   geneDanmakuTask;
    private    TimerTask videoProgressTask;
    private   SendDownHelper  sendDownHelper;
    private   final  static   int UPDATE_VIDEO_PROGRESS=100;
    private   EditText  et_danmu;
    private   Button btn_send_danmu;
    private final static  long TIMER_DELAY=500;
    private final  static  long TIMER_STEP=100;
    private Dialog editDanmuDialog;
    /**
     * Counts playback completions so the finish report in onComplete is sent only once per screen,
     * however many times the video loops.
     */
    private   int   count=0;
    /**
     * Corner radii, in pixels, for the rounded background that BackgroundCacheStuffer draws behind
     * each danmaku.
     */
    private final static  int  roundDanmuX=100;
    private final static  int  roundDanmuY=90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData and playVideo, because both use views it looks up and
        // the player it creates through initPlayer; initDanmuView must run before comments are
        // added in onPlay.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_video);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The extra is read with no null check, so starting this activity without a "video" extra
        // fails at the toString call on the next line.
        mVideoEntiry = (VideoInfo) getIntent().getSerializableExtra("video");
        Log.i(TAG, mVideoEntiry.toString());
        initView();
        initData();
        initDanmuView();
        playVideo();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        seekbar_view.setVisibility(View.GONE);
        UserInfo userInfo = mVideoEntiry.getUser();
        // With no user or an empty avatar URL the avatar view is hidden, so taps that open the
        // publisher's space cannot happen.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getAvatar()))
        {
            // Glide loads the avatar as a Bitmap and the custom target wraps it in a circular
            // RoundedBitmapDrawable; the view is made visible only once the image has arrived.
            Glide.with(this)
                    .load(Uri.parse(userInfo.getAvatar()))
                    .asBitmap()
                    .into(new BitmapImageViewTarget(iv_publisher_avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(VideoPreviewActivity.this.getResources(), resource);
                            iv_publisher_avatar.setVisibility(View.VISIBLE);
                            circularBitmapDrawable.setCircular(true);
                            iv_publisher_avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }else{
            iv_publisher_avatar.setVisibility(View.GONE);
        }

    }


    /**
     * Called from onPlay, once duration is known; it shows the time row that initData hid and
     * fills both labels through TimeUtil.
     */
    private  void  initVideoTime(){
        Log.i(TAG,"===initVideoTime===");
        seekbar_view.setVisibility(View.VISIBLE);
        tv_video_elapsed_time.setText(TimeUtil.int_parse2MS(small_videoview.getCurrentPosition()));
        tv_video_total_time.setText(TimeUtil.int_parse2MS(small_videoview.getDuration()));
    }

    /**
     * Returns an empty Danmakus collection, so the view starts with nothing and every danmaku
     * shown here comes through addDanmaku; the parser also supplies the displayer density used for
     * text size.
     */
    private BaseDanmakuParser mParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };

    /**
     * Prepares the danmaku view: no overlap for right-to-left scrolling and fixed-top items, at
     * most 3 lines of scrolling text, stroke style width 3, a 40 px margin, and
     * BackgroundCacheStuffer for the rounded background. prepare() is asynchronous and the
     * prepared callback sets showDanmaku.
     */
    private  void   initDanmuView(){
        danmakuView.enableDanmakuDrawingCache(true);
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);
        HashMap<Integer, Integer> maxLinesPair=new HashMap<Integer, Integer>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL,3);
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                Log.i(TAG,"---prepared---");
                showDanmaku=true;
            }
            @Override
            public void updateTimer(DanmakuTimer timer) {
            }
            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
                Log.i(TAG,"---danmakuShown---");
            }
            @Override
            public void drawingFinished() {
                Log.i(TAG,"---drawingFinished---");
            }
        });
        danmakuContext=DanmakuContext.create();
        // The empty Proxy leaves preparing and releasing each danmaku's resources to the library
        // defaults.
        danmakuContext.preventOverlapping(overlappingEnablePair).setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3).setMaximumLines(maxLinesPair)
                .setCacheStuffer(new BackgroundCacheStuffer(),new BaseCacheStuffer.Proxy(){
                    @Override
                    public void prepareDrawing(BaseDanmaku danmaku,boolean fromWorkerThread){

                    }
                    @Override
                    public void releaseResource(BaseDanmaku danmaku){

                    }
                }).setDanmakuMargin(40);
        danmakuView.prepare(mParser,danmakuContext);
    }

    /**
     * Builds one right-to-left danmaku that lives 3000 ms and is timed at the view's current time,
     * so it appears at once instead of waiting for a later timestamp. Text size is 14 times the
     * displayer density; at density 3.0 that is 42 px.
     */
    private   void addDanmaku(String content){
        // Read once, so onDestroy nulling the field between the check and the calls does no harm.
        DanmakuView danmakuView=this.danmakuView;
        if (danmakuView!=null){
            long currentTime =danmakuView.getCurrentTime();
            BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            danmaku.setDuration(new Duration(3000));
            danmaku.text=content;
            danmaku.padding=sp2px(6);
            danmaku.textSize=14*(mParser.getDisplayer().getDensity());
            danmaku.textColor=Color.WHITE;
            danmaku.setTime(currentTime);
            danmaku.textShadowColor=Color.WHITE;
            danmakuView.addDanmaku(danmaku);
        }
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 6 sp at a scaled density of 3.0
     * gives 18.5, which becomes 18.
     */
    public int sp2px(float spValue) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }


    /**
     * Draws a translucent black rounded rectangle, alpha 0x55 or 85 of 255, sized to the measured
     * danmaku, and leaves drawStroke empty so no outline is drawn around the text.
     */
    private static class BackgroundCacheStuffer extends SpannedCacheStuffer {
        final Paint paint = new Paint();

        @Override
        public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
                // The colour is set on every call because the one Paint is reused for all danmaku
                // drawn by this stuffer.
                paint.setColor(0x55000000);
                canvas.drawRoundRect(new RectF(left, top, left + danmaku.paintWidth, top + danmaku.paintHeight), roundDanmuX, roundDanmuY, paint);
        }

        @Override
        public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        }

    }

    /**
     * Shows the comment count and feeds every comment text into the danmaku view from a worker
     * thread, one every 200 ms, so 50 comments take about 10 seconds. A list of 998 shows "998",
     * while 999 or more shows "999+".
     */
    private   void generateSomeDanmaku(){
        mComments = mVideoEntiry.getComments();
        mTv_comment.setText(mComments.size() > 998 ? "999+" : mComments.size() + "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<mComments.size();i++){
                    // Holding the class lock around each add and sleep makes two runs of this loop
                    // take turns instead of interleaving their comments.
                    synchronized (VideoPreviewActivity.class) {
                        addDanmaku(mComments.get(i).getText());
                         SystemClock.sleep(200);
                    }
                }
            }
        }).start();
        // Resumes the danmaku view on the calling thread right away, while the worker thread is
        // still adding items.
        resumeDanmakuView();
    }

    private void updateVideoElapsedTime(){
        tv_video_elapsed_time.setText(TimeUtil.int_parse2MS(small_videoview.getCurrentPosition()));
    }

    /**
     * Looks up every view, picks the player and checks the local database for an earlier download
     * of this URL. The outcome sets isDownloaded and anim_btn's label, and initPlayer runs here so
     * the player exists before onCreate calls playVideo.
     */
    private void initView() {
        root=findViewById(R.id.activity_video_root);
        videoInfoView=findViewById(R.id.activity_video_info);
        seekbar_view=findViewById(R.id.activity_video_seekbar_view);
        small_videoview = (IjkVideoView) findViewById(R.id.small_videoview);
        danmakuView=(DanmakuView)findViewById(R.id.activity_video_danmu_view);
        small_videoview.setUsingAndroidPlayer(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekBar=(SeekBar)findViewById(R.id.seekBar);
        small_iv = (ImageView) findViewById(R.id.small_iv);
        iv_play_video=(ImageView)findViewById(R.id.activity_video_play_btn);
        iv_pause_video=(ImageView)findViewById(R.id.activity_video_pause_btn);
        iv_publisher_avatar=(ImageView)findViewById(R.id.activity_video_publisher_avatar);
        small_fl = (BlurredView) findViewById(R.id.small_fl);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        fl_close = (FrameLayout) findViewById(R.id.fl_close);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_video_elapsed_time=(TextView)findViewById(R.id.activity_video_elapsed_time);
        tv_video_total_time=(TextView)findViewById(R.id.activity_video_total_time);
        tv_anim = (TextView) findViewById(R.id.tv_anim);
        anim_btn = (DownloadProgressButton) findViewById(R.id.anim_btn);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_send_danmu=(ImageView)findViewById(R.id.activity_video_send_danmu);
        mTv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_anim.setVisibility(View.GONE);
        anim_btn.setVisibility(View.VISIBLE);
        iv_share.setVisibility(View.VISIBLE);
        sendDownHelper= new SendDownHelper();
        // Video type 1 switches the view to the Android media player instead of the default one
        // chosen just above.
        if (mVideoEntiry.getVideoType() == 1) {
            small_videoview.setUsingAndroidPlayer(true);
        }
        // Matches by download URL, the same value the download task saves, so a finished download
        // from an earlier visit is found here.
        List<VideoInfo>  dbVideoList= DataSupport.where("downrl = ?",mVideoEntiry.getDownrl()).find(VideoInfo.class);
        if(dbVideoList!=null&&dbVideoList.size()>0) {
            VideoInfo model=dbVideoList.get(0);
            // When a record exists but its stored path is empty, neither branch runs, so
            // isDownloaded keeps its false default and anim_btn keeps its layout label.
            if (model!=null&&!AbStrUtil.isEmpty(model.getFilePath()))
            {
                File file=new File(model.getFilePath());
                if (file!=null&&file.exists()) {
                    mVideoEntiry.setFilePath(model.getFilePath());
                    anim_btn.setCurrentText("设为壁纸");
                    isDownloaded=true;
                }else{
                    isDownloaded=false;
                    anim_btn.setCurrentText("下载高清  ("+mVideoEntiry.getSize()+")");
                }
            }
        } else {
            isDownloaded=false;
            anim_btn.setCurrentText("下载高清  ("+mVideoEntiry.getSize()+")");
        }
        tv_title.setText(mVideoEntiry.getTitle() + "");
        tv_title.setVisibility(View.VISIBLE);
        anim_btn.setOnClickListener(this);
        fl_close.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        iv_play_video.setOnClickListener(this);
        iv_pause_video.setOnClickListener(this);
        iv_send_danmu.setOnClickListener(this);
        iv_publisher_avatar.setOnClickListener(this);
        root.setOnClickListener(this);
        initPlayer();
        // Loads the cover image at up to 500x500 into small_iv, which stays visible over the video
        // view until onLoading or onPlay hides it; a failed load leaves the view as it was.
        ImageSize imageSize = new ImageSize(500, 500);
        ImageLoader.getInstance().loadImage(mVideoEntiry.getImgurl(), imageSize, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                small_iv.setImageBitmap(bitmap);
            }
            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Each view id maps to one action. Avatar taps, danmaku entry and danmaku sending all send a
     * signed-out user to LoginActivity instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_close:
                finishActivity();
                break;
            case R.id.activity_video_root:
                handleVideoInfoView();
                break;
            case R.id.activity_video_publisher_avatar:
                if (UserUtils.isLogined()){
                    skipToSpaceActivity();
                }else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.activity_video_play_btn:
                // state 4: playback paused
                if (small_videoview.getCurrentState()==IjkVideoView.STATE_PAUSED){
                    continueToPlay();
                }else{
                    playVideo();
                }
                break;
            case R.id.activity_video_pause_btn:
                pauseVideo();
                break;
            case R.id.activity_video_send_danmu:
                if (UserUtils.isLogined()){
                    showSendDanmuEditView();
                    // The 200 ms delay lets the dialog show and the EditText take focus before the
                    // keyboard is toggled. The activity's one danmakuTimer runs it.
                    danmakuTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            showKeyBoard();
                        }
                    },200);
                }else{
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.anim_btn:
                // Downloaded: the stored file is checked again, saved as the single play record
                // and handed to the live wallpaper. If the wallpaper service is already running it
                // is first told the new path, so it switches videos instead of keeping the old
                // one.
                if (isDownloaded) {
                    MobclickAgent.onEvent(this, "video_set_wallpaper");
                    if (!AbStrUtil.isEmpty(mVideoEntiry.getFilePath())) {
                        File file = new File(mVideoEntiry.getFilePath());
                        if (file != null && file.exists()) {
                            savePlayInfo(mVideoEntiry);
                            isSetToWallPaper = true;
                            if (AbAppUtil.isServiceRunning(this, "com.evdavan.lh.service.VideoLiveWallpaper")) {
                                VideoLiveWallpaper.setRefresh(this, mVideoEntiry.getFilePath());
                                VideoLiveWallpaper.setToWallPaper(this);
                            } else {
                                VideoLiveWallpaper.setToWallPaper(this);
                            }
                        } else {
                            // The file recorded as downloaded has vanished, so a download starts
                            // instead of setting the wallpaper, unless one is already running.
                            if (!isDownlading) {
                                isDownlading = true;
                                startDownLoad(mVideoEntiry.getDownrl());
                            }
                        }
                    }
                } else {
                    // Not downloaded: on a non-WiFi connection the user must confirm in WifiDialog
                    // first, and either way isDownlading blocks a second download.
                    MobclickAgent.onEvent(this, "video_download");
                    if (!AbAppUtil.isWifi(App.getContext())) {
                        WifiDialog wifiDialog = new WifiDialog(this, new WifiDialog.OpereteListener() {
                            @Override
                            public void onCallBack(String obj) {
                                if (!isDownlading) {
                                    isDownlading = true;
                                    startDownLoad(mVideoEntiry.getDownrl());
                                }
                            }
                        });
                        wifiDialog.setContent("正在使用非WiFi网络，播放将产生流量费用");
                        wifiDialog.show();
                    }
                    else {
                        if (!isDownlading) {
                            isDownlading = true;
                            startDownLoad(mVideoEntiry.getDownrl());
                        }
                    }
                }
                break;
            case R.id.iv_share:
                MobclickAgent.onEvent(this, "video_share");
                // The share dialog sits at the bottom of the screen with its own animation and
                // calls startShare with the platform the user picks.
                ShareDialog shareDialog = new ShareDialog(this, new ShareDialog.OpereteListener() {
                    @Override
                    public void onCallBack(SHARE_MEDIA shareMedia) {
                        startShare(shareMedia);
                    }
                });
                Window window = shareDialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.mystyle);
                shareDialog.show();
                break;
            // This id belongs to the send button inside the danmaku dialog, which
            // showSendDanmuEditView points at this same listener.
            case R.id.dialog_send_danmu_btn:
                if (UserUtils.isLogined()){
                    sendDanmu();
                }else{
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            default:
                break;
            }
        }

    /**
     * Passes the publisher id as a string extra; with no user attached nothing starts.
     */
    private void skipToSpaceActivity() {
        Intent intent = new Intent(this,SpaceActivity.class);
        UserInfo userInfo = mVideoEntiry.getUser();
        if (userInfo != null){
            intent.putExtra("user_id",String.valueOf(userInfo.getUserID()));
            startActivity(intent);
        }
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Toggles the info overlay on each tap of the root view. It uses INVISIBLE, not GONE, so the
     * layout keeps its space and nothing shifts.
     */
    private void handleVideoInfoView(){
        if (isVideoInfoHidden){
            videoInfoView.setVisibility(View.VISIBLE);
        }else{
            videoInfoView.setVisibility(View.INVISIBLE);
        }
        isVideoInfoHidden=!isVideoInfoHidden;
    }

    /**
     * Checks the trimmed text: empty or longer than 25 characters only shows a toast and keeps the
     * dialog open. Otherwise the danmaku is shown locally first, then sent with the video id and
     * cover URL through DanMuHelper, whose reply reaches onData.
     */
    private  void    sendDanmu(){
        String  content=et_danmu.getText().toString().trim();
        if (content.isEmpty()){
            AbToastUtil.showToast("弹幕不能为空");
         }else{
            if(content.length()>25){
                AbToastUtil.showToast("弹幕不能超过25字");
            }else{
                addDanmaku(content);
                et_danmu.setText("");
                DanMuHelper danMuHelper=new DanMuHelper(this);
                danMuHelper.sendDanmu(content, String.valueOf(mVideoEntiry.getId()),mVideoEntiry.getImgurl());
                editDanmuDialog.dismiss();
            }
        }
    }

    /**
     * The dialog object is reused but its content is inflated fresh on each call, so et_danmu and
     * btn_send_danmu always point at the views now shown. The window spans the screen width at 49
     * sp high, and dismissal hides the keyboard.
     */
    private  void    showSendDanmuEditView(){
        if(editDanmuDialog==null){
            editDanmuDialog=new Dialog(this, R.style.dialog);
        }
        editDanmuDialog.getWindow().setGravity(Gravity.BOTTOM);
        editDanmuDialog.setCanceledOnTouchOutside(true);
        editDanmuDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        View view=LayoutInflater.from(this).inflate(R.layout.dialog_send_danmu_edit,null);
        et_danmu=(EditText)view.findViewById(R.id.dialog_send_danmu_edit);
        btn_send_danmu=(Button)view.findViewById(R.id.dialog_send_danmu_btn);
        btn_send_danmu.setOnClickListener(this);
        WindowManager.LayoutParams  params=  editDanmuDialog.getWindow().getAttributes();
        params.width= ViewGroup.LayoutParams.MATCH_PARENT;
        params.height= ScreenUtils.spConvertPx(this,49);
        editDanmuDialog.getWindow().setAttributes(params);
        editDanmuDialog.setContentView(view);
        editDanmuDialog.show();
        et_danmu.setFocusable(true);
        et_danmu.requestFocus();
        editDanmuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG,"---onDismiss---");
                hideKeyBoard();
            }
        });
    }

    /**
     * Uses the EditText's window token, so it only works after showSendDanmuEditView has set
     * et_danmu.
     */
    private   void hideKeyBoard(){
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(et_danmu.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * toggleSoftInput flips the keyboard state rather than forcing it open, which is why onClick
     * delays this call until the dialog has focus.
     */
    private void  showKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Restarts the player and swaps the play and pause buttons, then schedules a fresh progress
     * task and resumes the danmaku view.
     */
    private   void  continueToPlay(){
        player.start();
        iv_play_video.setVisibility(View.GONE);
        iv_pause_video.setVisibility(View.VISIBLE);
        resumeVideoProgressTask();
        resumeDanmakuView();
    }

    /**
     * The flag must be cleared before scheduling; otherwise the new task sees the old true value
     * on its first run and cancels itself.
     */
    private   void   resumeVideoProgressTask(){
        stopVideoProgressTask=false;
        startVideoProgressTimer();
    }

    /**
     * The player is paused and the buttons are swapped only if it is playing, but the flags and
     * the danmaku view are always stopped, so onPause is also fine before playback starts.
     */
    private  void   pauseVideo(){
        if (player.isPlaying()){
           player.pause();
            iv_play_video.setVisibility(View.VISIBLE);
            iv_pause_video.setVisibility(View.GONE);
        }
        stopGenerateDanmakuTask();
        stopVideoProgressTask();
        pauseDanmakuView();
    }

    private   void   pauseDanmakuView(){
         if (danmakuView!=null){
             danmakuView.pause();
         }
    }

    /**
     * Resumes only a prepared view that is paused, so calls made before preparation finishes or
     * while already running do nothing.
     */
    private   void  resumeDanmakuView(){
        if (danmakuView!=null&&danmakuView.isPrepared()&&danmakuView.isPaused()){
            danmakuView.resume();
        }
    }

    /**
     * On a non-WiFi connection playback waits for WifiDialog confirmation and then always streams
     * the download URL. On WiFi a stored file that still exists plays locally; otherwise the URL
     * is streamed. Every path shows the video, spinner and cover and swaps the buttons.
     */
    private  void   playVideo(){
        Log.i(TAG, "===playVideo===");
        if (!AbAppUtil.isWifi(App.getContext())) {
            WifiDialog wifiDialog = new WifiDialog(this, new WifiDialog.OpereteListener() {
                @Override
                public void onCallBack(String obj) {
                    player.play(mVideoEntiry.getDownrl());
                    small_videoview.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    small_iv.setVisibility(View.VISIBLE);
                    iv_play_video.setVisibility(View.GONE);
                    iv_pause_video.setVisibility(View.VISIBLE);
                }
            });
            wifiDialog.setContent("正在使用非WiFi网络，播放将产生流量费用");
            wifiDialog.show();
        } else {
            if (!AbStrUtil.isEmpty(mVideoEntiry.getFilePath())){
                File file=new File(mVideoEntiry.getFilePath());
                if (file!=null&&file.exists()){
                    Log.i(TAG, "===playVideoLocally===");
                    Log.i(TAG, mVideoEntiry.getFilePath());
                    player.playLocal(mVideoEntiry.getFilePath());
                }else{
                    player.play(mVideoEntiry.getDownrl());
                }
                small_videoview.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                small_iv.setVisibility(View.VISIBLE);
                iv_play_video.setVisibility(View.GONE);
                iv_pause_video.setVisibility(View.VISIBLE);
            }else {
                player.play(mVideoEntiry.getDownrl());
                small_videoview.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                small_iv.setVisibility(View.VISIBLE);
                iv_play_video.setVisibility(View.GONE);
                iv_pause_video.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets fill-parent scaling and full-screen playback, and makes this activity the state
     * listener that receives onPlay, onLoading, onComplete and onError.
     */
    private  void   initPlayer(){
        player = new PlayerManager(this, small_videoview);
        player.setFullScreenOnly(true);
        player.setScaleType("fillParent");
        player.playInFullScreen(true);
        player.setPlayerStateListener(this);
    }

    /**
     * The "1=1" condition matches every row, so all earlier PlayInfo rows are deleted and the new
     * one is the only record left, unless saving throws; errors are only printed.
     */
    private void savePlayInfo(VideoInfo videoInfo){
        try {
            DataSupport.deleteAll(PlayInfo.class,"1=1");
            PlayInfo playInfo=new PlayInfo();
            playInfo.setSize(mVideoEntiry.getSize());
            playInfo.setTimelong(mVideoEntiry.getTimelong());
            playInfo.setFilePath(videoInfo.getFilePath());
            playInfo.setTitle(mVideoEntiry.getTitle());
            playInfo.setDownrl(mVideoEntiry.getDownrl());
            playInfo.setVoice(mVideoEntiry.getVoice());
            playInfo.setImgurl(mVideoEntiry.getImgurl());
            playInfo.save();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    @Override
    public void onGlobalLayout() {

    }

    /**
     * Calls start again so the video loops. Only the first completion, when count goes from 0 to
     * 1, sends the finish report.
     */
    @Override
    public void onComplete() {
        Log.i(TAG,"===onComplete===");
        player.start();
        count++;
        if (count==1) {
            new OnVideoPlayFinishedTask().execute();
        }
    }

    /**
     * On a player error the view switches to the Android player and replays the network URL, even
     * if a local file was playing.
     */
    @Override
    public void onError() {
        small_videoview.setUsingAndroidPlayer(true);
        if (player != null) {
            player.play(mVideoEntiry.getDownrl());
        }
    }

    @Override
    public void onLoading() {
        small_videoview.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        small_iv.setVisibility(View.GONE);
    }

    /**
     * Runs when playback starts: it hides the spinner and cover, then starts comment danmaku, the
     * progress timer and the time labels. Each later onPlay call repeats all of these.
     */
    @Override
    public void onPlay() {
        Log.i(TAG, "===onPlay===");
        small_videoview.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        small_iv.setVisibility(View.GONE);
        generateSomeDanmaku();
        resumeDanmakuView();
        startVideoProgressTimer();
        initVideoTime();
    }
    /**
     * Shared timer for short delayed jobs such as showing the keyboard; onDestroy cancels and
     * nulls it.
     */
    Timer  danmakuTimer=new Timer();

    /**
     * Each call schedules a new task with no initial delay and a 200 ms period. The task checks
     * the stop flag on each tick and cancels only itself, so the timer stays usable for the next
     * call.
     */
    private   void   startVideoProgressTimer(){
         videoProgressTask=new TimerTask() {
             @Override
             public void run() {
                 if (!stopVideoProgressTask) {
                     Message message = new Message();
                     message.what = UPDATE_VIDEO_PROGRESS;
                     handler.sendMessage(message);
                 }else{
                     cancel();
                 }
             }
        };
        videoProgressTimer.schedule(videoProgressTask, 0, 200);
     }

    private   void  stopVideoProgressTask(){
         stopVideoProgressTask=true;
    }

    /**
     * Created while the activity is built on the main thread, so timer messages are handled there
     * and may touch views. Progress is position over duration scaled to the seek bar: 15000 ms of
     * 60000 ms with max 100 gives 25.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIDEO_PROGRESS:{
                    // Updates only while playing, which also skips the division while the duration
                    // is not yet known.
                    if (small_videoview.isPlaying()) {
                        int per = (int) (small_videoview.getCurrentPosition() * 1.0f / small_videoview.getDuration() * seekBar.getMax());
                        seekBar.setProgress(per);
                        updateVideoElapsedTime();
                     }
                }
                break;
            }
        }
    };


    /**
     * Sends a GET on a background thread with the user token as _key and the video id; the reply
     * is only logged, and an HttpException leaves it null.
     */
    class OnVideoPlayFinishedTask extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... params) {
            RequestParams par=new RequestParams();
            par.put("_key", UserUtils.getToken());
            par.put("video_id",String.valueOf(mVideoEntiry.getId()));
            SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
            String   result=null;
            try{
                result = httpClient.get(App.getInstance().getApplicationContext(), "https://test.api.example/user/tag/set/ANDROID/1.0",par);
            }catch (HttpException e){
                e.printStackTrace();
                result=null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG,"result:"+result);

        }
    }


    /**
     * Pausing here stops playback, the progress task and the danmaku whenever the screen leaves
     * the foreground; onResume restarts them if the view is paused.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "=========onPause========");
        super.onPause();
        pauseVideo();
    }



    /**
     * Downloads the URL given to execute into the app download folder, reporting progress as a
     * percent and returning the file path, or null on failure. fileUrl keeps the path for
     * onPostExecute.
     */
    class  DownloadVideo  extends AsyncTask<String, Integer, String> {
        private  String  fileUrl;
         private  String  downloadUrl;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String downloadUrl  = params[0];
            File downloadFile = new File(getDownloadDir(), getSaveFileName(downloadUrl));
            this.downloadUrl=downloadUrl;
            fileUrl=downloadFile.getAbsolutePath();
            int httpResultCode = -1;
            // The parent is created here as well as in getDownloadDir, so the file can be created
            // even if the folder was removed between the two calls.
            if (!downloadFile.getParentFile().exists()) {
                downloadFile.getParentFile().mkdirs();
            }
            HttpURLConnection httpConn = null;
            InputStream is = null;
            FileOutputStream os = null;
            try {
                try {
                    URL url = new URL(downloadUrl);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setConnectTimeout(20 * 1000);
                    httpConn.setReadTimeout(20 * 1000);
                    httpResultCode = httpConn.getResponseCode();
                    if (httpResultCode == HttpURLConnection.HTTP_OK) {
                        int contentLen = httpConn.getContentLength();
                        // A file that already exists with exactly the server's Content-Length
                        // counts as complete and is returned without transfer; a file of any other
                        // length is deleted and downloaded again.
                        if (downloadFile.exists()) {
                            if (contentLen == downloadFile.length()) {
                                return downloadFile.getAbsolutePath();
                            }
                            downloadFile.delete();
                        }
                        downloadFile.createNewFile();
                        is = httpConn.getInputStream();
                        os = new FileOutputStream(downloadFile, false);
                        // Reads 4 KB at a time until read returns 0 or less. The 100L makes the
                        // product a long: for 30,000,000 of 60,000,000 bytes, 30,000,000 times 100
                        // would overflow an int but gives 50 this way.
                        byte[] buffer = new byte[1024 * 4];
                        int readSize = 0;
                        int downloadLength = 0;
                        while ((readSize = is.read(buffer)) > 0) {
                            os.write(buffer, 0, readSize);
                            downloadLength += readSize;
                            publishProgress((int) (downloadLength * 100L / contentLen));
                        }
                        // A non-200 response skips this return and reaches the null at the end, as
                        // does any exception caught below, so onPostExecute treats both as
                        // failures.
                        return downloadFile.getAbsolutePath();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }


        /**
         * Ignored once the task is cancelled. Otherwise the button switches to its progress state
         * (1) and shows the percent.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (!isCancelled()) {
                int percent = values[0];
                if (anim_btn != null) {
                    anim_btn.setState(1);
                    anim_btn.setProgressText("下载中", percent);
                }
            }

        }

        /**
         * On success the button returns to state 0 with the set-wallpaper label, the flags flip,
         * and a new VideoInfo row with the file path is saved for initView's lookup by download
         * URL. On failure only the flag is cleared and a toast is shown.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!isCancelled()) {
                if (s != null && anim_btn != null) {
                    anim_btn.setState(0);
                    anim_btn.setCurrentText("设为壁纸");
                    isDownloaded=true;
                    mVideoEntiry.setFilePath(fileUrl);
                    isDownlading=false;
                    VideoInfo  videoEntity=new VideoInfo();
                    videoEntity.setSize(mVideoEntiry.getSize());
                    videoEntity.setTimelong(mVideoEntiry.getTimelong());
                    videoEntity.setFilePath(fileUrl);
                    videoEntity.setTitle(mVideoEntiry.getTitle());
                    videoEntity.setDownrl(mVideoEntiry.getDownrl());
                    videoEntity.setVoice(mVideoEntiry.getVoice());
                    videoEntity.setImgurl(mVideoEntiry.getImgurl());
                    videoEntity.save();
                } else {
                    isDownlading=false;
                    AbToastUtil.showToast(VideoPreviewActivity.this, "下载失败");
                }
            }
        }
    }

    /**
     * Resumes playback only if the view reports the paused state, then sizes the info overlay to
     * the screen height minus the navigation bar: 1920 minus 126 gives 1794 px, with the bar
     * height truncated to an int.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "=========onResume========");
        super.onResume();
        // state 4: playback paused
        if (small_videoview.getCurrentState()==IjkVideoView.STATE_PAUSED){
            continueToPlay();
        }
        int screenHeight= ScreenUtils.getScreenHeight(this);
        double  navigationHeight=ScreenUtils.getNavigationBarHeight(this);
        Log.i(TAG,"=========onResume========"+navigationHeight+"==="+screenHeight);
        ViewGroup.LayoutParams layoutParams= videoInfoView.getLayoutParams();
        layoutParams.height=screenHeight-(int)navigationHeight;
        videoInfoView.setLayoutParams(layoutParams);
    }

    private   void  stopGenerateDanmakuTask(){
          stopGeneTask=true;
     }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (isSetToWallPaper) {

        }
        isSetToWallPaper = false;
    }

    /**
     * Starts the download and, at the same moment, reports a download count with the device IMEI
     * through SendDownHelper; the report does not wait for the download to finish.
     */
    private void startDownLoad(String downUrl) {
        downloadVideoTask=new DownloadVideo();
        downloadVideoTask.execute(downUrl);
        sendDownHelper.sendDownCount(AbAppUtil.getImeiNumber(this));
    }

    /**
     * Keeps everything from the last slash on, slash included: a URL ending in /clips/sea.mp4
     * gives "/sea.mp4", which File(parent, child) treats as a name inside the folder. A URL with
     * no slash makes substring(-1) throw.
     */
    private static String getSaveFileName(String downloadUrl) {
        return downloadUrl.substring(downloadUrl.lastIndexOf("/"));
    }

    /**
     * Creates the folder under external storage on first use and returns it whether or not mkdirs
     * succeeds.
     */
    private static File getDownloadDir() {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "/evdavan/download/video/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }


    /**
     * Tears down in order: the player, a running download, the danmaku view, the stop flags for
     * background work, both timers, then any messages still queued on the handler so none reach
     * released views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.onDestroy();
        }
        if (downloadVideoTask!=null&&downloadVideoTask.getStatus()== AsyncTask.Status.RUNNING){
            downloadVideoTask.cancel(true);
            downloadVideoTask=null;
        }
        if (danmakuView!=null){
            danmakuView.release();
            danmakuView=null;
        }
        stopGenerateDanmakuTask();
        stopVideoProgressTask();
        destroyVideoTimer();
        destroyDanmakuTimer();
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    private   void destroyDanmakuTimer(){
          if (danmakuTimer!=null){
              danmakuTimer.cancel();
              danmakuTimer=null;
          }
    }

    private   void destroyVideoTimer(){
        if (videoProgressTimer!=null){
            videoProgressTimer.cancel();
            videoProgressTimer=null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeks only when the user lets go: progress 40 of max 100 gives 0.4, and with a 60000 ms
     * video the player seeks to 24000 ms. The elapsed label is updated at once instead of waiting
     * for the next timer tick.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        float per=seekBar.getProgress()*1.0f/seekBar.getMax();
        Log.i(TAG,"per:"+per);
        seekBar.setProgress(seekBar.getProgress());
        int seekTo=(int)(per*small_videoview.getDuration());
        small_videoview.seekTo(seekTo);
        tv_video_elapsed_time.setText(TimeUtil.int_parse2MS(small_videoview.getCurrentPosition()));
    }

    /**
     * The activity is handed to DanMuHelper as its DanMuView in sendDanmu. This parses the JSON
     * reply: status 1 shows a success toast, 104 opens PermissionsDialog with the server message,
     * and any other status toasts that message. Empty input and parse errors show nothing.
     */
    @Override
    public void onData(String result) {
        if (!AbStrUtil.isEmpty(result)){
            try{
                JSONObject object=new JSONObject(result);
                int   code=object.optInt("status");
                String  msg=object.optString("msg");
                if (code==1) {
                    AbToastUtil.showToast(this, "发送成功");
                } else if (code==104){
                    PermissionsDialog permissionsDialog=new PermissionsDialog(this,msg);
                    permissionsDialog.show();
                }else{
                    AbToastUtil.showToast(this, msg);
                }
            }catch (Exception  e){
            e.printStackTrace();
            }
        }
    }

    /**
     * Shares a link page, not the video, with the app logo as thumbnail and fixed title and
     * description text, on the platform picked in ShareDialog; the result arrives in
     * umShareListener.
     */
    private void startShare(SHARE_MEDIA shareMedia){
        ShareAction shareAction=new ShareAction(this);
        try{
            mShareUrl="http://cdn.example/game/app.apk";
        }catch (Exception e){
            e.printStackTrace();
        }
        UMWeb web = new UMWeb(mShareUrl);
        UMImage umImage=new UMImage(getApplicationContext(), R.drawable.logo);
        web.setThumb(umImage);
        web.setTitle("炫酷桌面：老虎视频桌面");//标题
        web.setDescription("这里有最炫酷的视频供你设置手机桌面");//描述
        shareAction.withText("这里有最炫酷的视频供你设置手机桌面");
        shareAction.withSubject("这里有最炫酷的视频供你设置手机桌面");
        shareAction.withMedia(web);
        shareAction.setCallback(umShareListener);
        shareAction.setPlatform(shareMedia).share();
    }

    /**
     * Success logs an analytics event and toasts; errors toast the throwable's message, and cancel
     * toasts a notice.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
        }
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            MobclickAgent.onEvent(VideoPreviewActivity.this, "video_share_success");
            Toast.makeText(VideoPreviewActivity.this,"分享成功", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(VideoPreviewActivity.this,"分享失败" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
           Toast.makeText(VideoPreviewActivity.this,"分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Passes activity results on to the share API, which some platforms need to deliver their
     * result to umShareListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
