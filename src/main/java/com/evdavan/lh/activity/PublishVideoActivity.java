/*
 * Lets the user publish a trimmed local video. It takes the video path, cover path, source file
 * MD5 and duration from the launching intent, shows the cover, and loads the category list from
 * the server, retrying through a handler message on failure. Choosing a category flags it in
 * mCateList and rebuilds mTagList from that category's tags; both adapters read these lists
 * directly, and tapping a tag toggles its flag. Publishing needs a title, a chosen category and at
 * least three chosen tags. It then fetches an upload token, queues an upload task built from a
 * SketchInfo, posts a publish-result event and closes the screen.
 */
package com.evdavan.lh.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evdavan.lh.R;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.framework.utils.UtilsFile;
import com.evdavan.lh.model.PublishTagInfo;
import com.evdavan.lh.model.PublishVideoCateItem;
import com.evdavan.lh.model.SketchInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.UploadHelper;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.server.network.http.AsyncHttpClient;
import com.evdavan.lh.server.network.http.AsyncHttpResponseHandler;
import com.evdavan.lh.server.network.http.RequestParams;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.BitmapUtils;
import com.evdavan.lh.utils.ScreenUtils;
import com.evdavan.lh.utils.UserUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PublishVideoActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Upper bound on delayed re-fetches of the category list. retryTimes is never reset, so this
     * caps retries for the whole life of the activity.
     */
    private static final int MAX_RETRY_TIMES = 10;
    private static final String TAG = "PublishVideoActivity";
    private AsyncHttpClient asyncHttpClient;
    private EditText et_video_title;
    private ImageView cover_iv,cover_play_iv,back_iv;
    private GridView category_gv;
    private TagFlowLayout tag_fl;
    private TextView tv_publish_video;
    private CategoryAdapter categoryAdapter;
    private TagAdapter tagAdapter;
    private List<PublishVideoCateItem> mCateList = new ArrayList<>();
    private List<PublishTagInfo> mTagList =  new ArrayList<>();
    /**
     * Position of the category last highlighted by a click. It is only read when some item in
     * mCateList is flagged chosen, so its initial 0 is never used before a first click.
     */
    private int lastChosenCatePosition;
    private ProgressDialog mPb;
    private String publish_cover_url,cover_path,trimVideoPath;
    private String oriFileMd5;//本地文件md5值
    private int retryTimes = 0;
    private boolean isCancel = false;
    private String cat_id,cat_name;
    private int video_duration;
    /**
     * Bound to the looper of the thread that constructs the activity. Message 1 re-runs initData,
     * which is how the failure callback schedules a retry; onDestroy clears pending messages so no
     * retry fires afterwards.
     */
    protected Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    initData();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before initView because initView decodes the cover from cover_path.
        // A missing duration extra becomes 0.
        oriFileMd5 = getIntent().getStringExtra("oriFileMd5");
        trimVideoPath = getIntent().getStringExtra("trimVideoPath");
        cover_path = getIntent().getStringExtra("cover");
        video_duration = getIntent().getIntExtra("video_duration",0);
        Log.i(TAG,"oriFileMd5:" + oriFileMd5);
        Log.i(TAG,"trimVideoPath:" + trimVideoPath);
        Log.i(TAG,"cover_path:" + cover_path);
        setContentView(R.layout.activity_publish_video);
        initStatusBar();
        initView();
        // The request starts before the adapters exist. parseCategoryData checks categoryAdapter
        // for null, and the adapter reads the mCateList field, so a list parsed later still shows
        // once the adapter is set.
        initData();
        initAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mPb is set to null after dismissing, so a later dismissPublishVideoDialog call from a
        // pending callback does nothing.
        if(mPb != null && mPb.isShowing()){
            mPb.dismiss();
        }
        mPb = null;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The client is created once and reused by every retry of the category request.
        if(asyncHttpClient == null){
            asyncHttpClient = new AsyncHttpClient();
        }
        asyncHttpClient.get("http://test.videoapp.example/category/list/ANDROID/1.0", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                Log.i(TAG, "onSuccess_content:" + content);
                parseCategoryData(content);
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String content) {
                super.onFailure(statusCode, error, content);
                Log.i(TAG, "onFailure_content:" + content);
                // The post-increment means the check sees the count before it grows. Failures with
                // retryTimes 0 through 9 each schedule one more request 2 seconds later, giving
                // the first attempt plus at most 10 retries; the failure seen at 10 stops.
                if(retryTimes++ < MAX_RETRY_TIMES){
                    mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(1),2 * 1000);
                }
            }
        });
    }

    /**
     * 解析分类列表数据
     */
    private void parseCategoryData(String content) {
        JSONObject jsonObject = JSONObject.parseObject(content);
        String list = jsonObject.getString("list");
        // The field is replaced by a new list rather than filled in. This works because
        // CategoryAdapter and the click listener always read mCateList itself.
        mCateList = JSONArray.parseArray(list, PublishVideoCateItem.class);
        // A first entry with one fixed title is dropped. The new first entry is then checked
        // against a second fixed title, so neither, either or both leading entries are removed,
        // and only in that order.
        if(mCateList.get(0).getTitle().equals("热门推荐")){
            mCateList.remove(0);
        }
        if(mCateList.get(0).getTitle().equals("最近上线")){
            mCateList.remove(0);
        }
        if(categoryAdapter != null){
            categoryAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyBoard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(et_video_title.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * 获取分类列表选中项
     */
    private PublishVideoCateItem getCateChoosenItem(){
        // Returns the first item whose flag is set, or null when nothing is chosen yet. The click
        // listener keeps at most one item flagged, and checkCate relies on the null case.
        for (PublishVideoCateItem item:mCateList) {
            if(item.isChosen()){
                return item;
            }
        }
        return null;
    }
    /**
     * 适配器加载数据
     */
    private void initAdapter() {
        categoryAdapter = new CategoryAdapter();
        tagAdapter = new TagAdapter(mTagList);
        category_gv.setAdapter(categoryAdapter);
        tag_fl.setAdapter(tagAdapter);
        /**
         * 分类列表点击函数
         * 1.修改当前选中状态
         * 2.修改对应的标签列表
         */
        category_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen id and title are stored at click time for the SketchInfo that
                // publishVideo builds.
                cat_id = mCateList.get(position).getId();
                cat_name = mCateList.get(position).getTitle();
                Log.i(TAG,"cateId:--" + cat_id);
                hideKeyBoard();//隐藏软键盘
                // Clicks whose view is not a TextView only record the id and title, without
                // changing the highlight or the tags.
                if(view instanceof TextView){
                    PublishVideoCateItem lastCateChoosenItem = getCateChoosenItem();
                    TextView child = (TextView)view;
                    /* 修改上一个被点击项的背景色问题*/
                    if(lastCateChoosenItem != null) {
                        Log.i(TAG, "cateId:" + lastCateChoosenItem.getId());
                        // GridView only keeps children for visible cells, so the adapter position
                        // is shifted by the first visible position. For example, last chosen 7
                        // with first visible 4 gives child index 3.
                        TextView textView = (TextView) parent.getChildAt(lastChosenCatePosition - parent.getFirstVisiblePosition());
                        if (textView != null) {// a cell scrolled off screen is redrawn by getView from its chosen flag
                            textView.setTextColor(Color.parseColor("#666666"));
                            textView.setBackgroundColor(getResources().getColor(R.color.color_gray_e8));
                        }
                        // The old flag is cleared before the new one is set, which keeps a single
                        // chosen category so getCateChoosenItem and getView agree.
                        lastCateChoosenItem.setChosen(false);
                    }
                    /* 修改当前被点击项背景色*/
                    child.setBackgroundColor(getResources().getColor(R.color.home_activity_top));
                    child.setTextColor(getResources().getColor(R.color.white));
                    lastChosenCatePosition = position;
                    mCateList.get(position).setChosen(true);
                    /*修改对应的标签列表*/
                    updateTags(position);
                }
            }
        });
        /**
         * 标签列表点击函数
         * 1.修改所点击项的目前选中状态
         */
        tag_fl.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Only the inflated tag item, whose root is a LinearLayout, is restyled. The flag
                // lives in mTagList, so checkTag and getChosenTagsList see the toggle.
                if(view instanceof LinearLayout){
                    PublishTagInfo tagInfo = mTagList.get(position);
                    boolean choosen = tagInfo.isChoosen();
                    ImageView icon = (ImageView) view.findViewById(R.id.item_publish_video_tag_icon);
                    TextView title = (TextView) view.findViewById(R.id.item_publish_video_tag_title);
                    tagInfo.setChoosen(!choosen);
                    if(tagInfo.isChoosen()){
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_publish_video_tag_bg_selected));
                        icon.setBackgroundResource(R.drawable.publish_activity_tag_selected);
                        title.setTextColor(getResources().getColor(R.color.home_activity_top));
                    }else{
                        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_publish_video_tag_bg_default));
                        icon.setBackgroundResource(R.drawable.publish_activity_tag_default);
                        title.setTextColor(Color.parseColor("#999999"));
                    }
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
    }
    /**
     * 修改对应的标签列表
     */
    private void updateTags(int position) {
        // The list is cleared and refilled in place because TagAdapter was built on this same list
        // object. Copies are made with the chosen flag false, so switching category drops every
        // tag picked under the previous one.
        mTagList.clear();
        List<PublishTagInfo> tags = mCateList.get(position).getTags();
        for (PublishTagInfo tag:tags) {
            mTagList.add(new PublishTagInfo(tag.getTitle(), tag.getId(), false));
        }
        tagAdapter.notifyDataChanged();
    }

    /**
     * 初始化View
     */
    private void initView() {
        et_video_title = (EditText) findViewById(R.id.activity_publish_video_et_title);
        cover_iv = (ImageView) findViewById(R.id.activity_publish_video_cover_iv);
        cover_play_iv = (ImageView) findViewById(R.id.activity_publish_video_play_iv);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        category_gv = (GridView) findViewById(R.id.activity_publish_video_category_gv);
        tag_fl = (TagFlowLayout) findViewById(R.id.activity_publish_video_tag_fl);
        tv_publish_video = (TextView) findViewById(R.id.activity_publish_video_publish_tv);
        //显示图片;
        float dp80 = ScreenUtils.dipConvertPx(this, 80);
        int requestWidth = (int)dp80;
        int requestHeight = (int)dp80;
        Bitmap cover_bitmap = BitmapUtils.getFitSampleBitmap(cover_path, requestWidth, requestHeight);
        if(cover_bitmap != null){
            cover_iv.setImageBitmap(cover_bitmap);
        }
        cover_play_iv.setOnClickListener(this);
        tv_publish_video.setOnClickListener(this);
        back_iv.setOnClickListener(this);

    }

    /**
     * 类目列表适配器
     */
    private class CategoryAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Reads the field on each call, so a list replaced by parseCategoryData is the one
            // counted.
            return mCateList.size();
        }

        @Override
        public Object getItem(int position) {
            return (position == 0) ? null : mCateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call and convertView is ignored. The colors
            // therefore always come from the chosen flags, which is what restores a highlighted
            // cell scrolled back into view.
            TextView view = (TextView) LayoutInflater.from(PublishVideoActivity.this).inflate(R.layout.item_publish_video_category_item,parent,false);
            view.setText(mCateList.get(position).getTitle());
            PublishVideoCateItem lastCateChoosenItem = getCateChoosenItem();
            // Compares ids against the single chosen item. The cell whose category is flagged gets
            // the highlight colors and every other cell gets the default ones.
            if(lastCateChoosenItem != null && lastCateChoosenItem.getId().equals(mCateList.get(position).getId())){
                view.setTextColor(getResources().getColor(R.color.white));
                view.setBackgroundColor(getResources().getColor(R.color.home_activity_top));
            }else{
                view.setTextColor(Color.parseColor("#666666"));
                view.setBackgroundColor(getResources().getColor(R.color.color_gray_e8));
            }
            return view;
        }
    }
    /**
     * 点击事件监听
     */
    @Override
    public void onClick(View v) {
        // The publish checks run in a fixed order (title, category, tags). The first one that
        // fails shows its toast and stops, so only one message appears per tap.
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_back:
                /*删除截取视频、封面图片*/
                UtilsFile.deleteFile(trimVideoPath);
                UtilsFile.deleteFile(cover_path);
                onBackPressed();
                break;
            case R.id.activity_publish_video_publish_tv:
                if(!checkTitle()){
                    AbToastUtil.showToast("请输入标题");
                    break;
                }
                if(!checkCate()){
                    AbToastUtil.showToast("至少选择一个分类");
                    break;
                }
                if(!checkTag()){
                    AbToastUtil.showToast("至少选择三个标签");
                    break;
                }
                doPublishVideo();
                break;
            case R.id.activity_publish_video_play_iv:
                playTrimVideo();
                break;
            default:
                break;
        }
    }
    /**
     * 检查标题
     * @return 校验结果
     */
    private boolean checkTitle(){
        // Whitespace-only titles count as empty because of the trim.
        String trim = et_video_title.getText().toString().trim();
        if(TextUtils.isEmpty(trim)){
            return false;
        }
        return true;
    }
    /**
     * 检查分类
     */
    private boolean checkCate(){
        PublishVideoCateItem cateChoosenItem = getCateChoosenItem();
        if(cateChoosenItem != null){
            return true;
        }
        return false;
    }
    /**
     * 检查标签的选中数量是否够
     * @return 选中状态
     */
    private boolean checkTag(){
        int tagCount = 0;
        for (PublishTagInfo tagInfo:mTagList) {
            if(tagInfo.isChoosen()){
                tagCount ++;
            }
        }
        // Three or more chosen tags in the current category pass. A category with fewer than three
        // tags can never pass.
        if(tagCount >= 3){
            return true;
        }
        return false;
    }
    /**
     * 提交发布视频接口
     */
    private void doPublishVideo() {
        // The cover must be an existing, non-empty file before any network call is made.
        if(TextUtils.isEmpty(cover_path)){
            AbToastUtil.showToast("封面路径不能为空");
            return;
        }
        File file = new File(cover_path);
        if (file == null || (!file.exists()) || file.length() == 0) {
            AbToastUtil.showToast("封面图片不存在");
            return;
        }
        // A fresh client with a 60000 ms timeout replaces the one used for the category list. This
        // new client is the one prePublishVideo and onDestroy use.
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(60000);
        prePublishVideo();
    }
    /**
     * 视频上传前获取参数值
     */
    private void prePublishVideo() {
        // The dialog is not cancelable, so it stays until a callback dismisses it or onPause
        // removes it.
        showPublishVideoDialog();
        final RequestParams params = new RequestParams();
        // The user token is sent as the _key parameter to obtain upload credentials.
        params.put("_key", UserUtils.getToken());
        Log.i(TAG,"prePublishVideo");
        try {
            asyncHttpClient.get("http://server.videoapp.example/user/upload/token/ANDROID/1.0"
                    , params
                    , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    Log.i(TAG,"prePublishVideo success");
                    // The raw response is passed on; publishVideo reads token, uploadUrl and
                    // mimeType from it.
                    publishVideo(content);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    Log.i(TAG,"prePublishVideo fail " +  error);
                    dismissPublishVideoDialog();
                    showPublishErrorDialog();
                }
            });
        } catch (Exception e){
            // Exceptions thrown while starting the request are only logged here.
            Log.i(TAG,"prePublishVideo fail: " +  e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 创建视频上传任务
     */
    private void publishVideo(String content) {
        // The same response body is parsed once per field, so all three values come from one JSON
        // object.
        String token = JSONObject.parseObject(content).getString("token");
        String uploadUrl = JSONObject.parseObject(content).getString("uploadUrl");
        String mimeType = JSONObject.parseObject(content).getString("mimeType");
        File file = new File(trimVideoPath);
        // The trimmed video must still exist. Otherwise the dialog closes with the error toast and
        // the screen stays open for another try.
        if (file != null && file.exists()) {
            String fileName = file.getName();
            SketchInfo info = new SketchInfo();
            info.oriFileMD5 = oriFileMd5;
            info.title = et_video_title.getText().toString().trim();
            info.catId = cat_id;
            info.catName = cat_name;
            info.tagInfos = getChosenTagsList();
            // Only the local cover path is known here, so imageUrl stays null. The video URL is
            // the upload target returned with the token.
            info.imagePath = cover_path;//本地
            info.imageUrl = null;
            info.videoName = fileName;
            info.videoPath = trimVideoPath;
            info.videoUrl = uploadUrl;
            info.videoMime = mimeType;
            info.videoSize = file.length();
            info.videoDuration = video_duration;
            info.uploadToken = token;
            info.updateTime = System.currentTimeMillis();
            // The task starts in the INIT state, with the current time as its update stamp.
            info.state = TaskState.INIT.state;
            addUploadTask(info);
            //关闭dailog发送通知
            dismissPublishVideoDialog();
            // The event is posted before finish so listeners learn of the queued publish; true
            // marks it as successful.
            EventNotifyCenter.notifyEventUiThread(CtrlEvent.class,
                    CtrlEvent.EVENT_PUBLISH_RESULT, true);
            finish();
        } else {
            Log.e(TAG, "UPLOAD_VIDEO onFailure: file not exist");
            dismissPublishVideoDialog();
            showPublishErrorDialog();
        }
    }

    // Bitmap转InputStream
    public InputStream bitmap2InputStream(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 100 in memory and wraps the bytes, so the whole encoded
        // image is held in one byte array.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());
        return is;
    }
    /**
     * 上传失败提示
     */
    private void showPublishErrorDialog() {
        AbToastUtil.showToast("上传失败,请检查网络后再试!");
    }
    /**
     * 展示发布上传视频的等待框
     */
    private void showPublishVideoDialog() {
        mPb = new ProgressDialog(this);
        mPb.setMessage("请稍候");
        mPb.setCancelable(false);
        mPb.show();
    }
    /**
     * 结束发布上传视频的等待框
     */
    private void dismissPublishVideoDialog() {
        // Does nothing when the dialog was never shown or was already released by onPause.
        if(mPb != null && mPb.isShowing()){
            mPb.dismiss();
        }
    }

    /**
     * 预览截取视频
     */
    private void playTrimVideo() {
        // The trimmed file is passed to the preview screen as a VideoInfo, with the local flag
        // set.
        Intent intent = new Intent(this, LocalVideoPreviewActivity.class);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setFilePath(trimVideoPath);
        intent.putExtra("video", videoInfo);
        intent.putExtra("local", true);
        startActivity(intent);
    }

    /**
     * 获取选中的标签
     */
    public String getChosenTags(){
        // Joins chosen tag ids with commas and strips the trailing comma. For example, ids 3, 8
        // and 12 give 3,8,12, and no chosen tags give an empty string.
        StringBuilder sb_tags = new StringBuilder();
        for (PublishTagInfo tagInfo:mTagList) {
            if(tagInfo.isChoosen()){
                Log.i(TAG,"tagId:" + tagInfo.getId());
                sb_tags.append(tagInfo.getId()).append(',');
            }
        }
        if(sb_tags.length() > 0 && sb_tags.charAt(sb_tags.length() - 1) == ','){
            sb_tags.deleteCharAt(sb_tags.length() - 1);
        }
        return sb_tags.toString();
    }

    /**
     * 获取选中的标签对象
     */
    public List<PublishTagInfo> getChosenTagsList(){
        // Returns the same PublishTagInfo objects held in mTagList, filtered to the chosen ones,
        // in display order.
        List<PublishTagInfo> chosenTags = new ArrayList<>();
        for (PublishTagInfo tagInfo:mTagList) {
            if(tagInfo.isChoosen()){
                chosenTags.add(tagInfo);
            }
        }
        return chosenTags;
    }

    /**
     * 标签列表适配器
     */
    private class TagAdapter extends com.zhy.view.flowlayout.TagAdapter{

        public TagAdapter(List datas) {
            super(datas);
        }

        @Override
        public int getCount() {
            // Counts and items come from the activity's mTagList, the same list passed to the
            // constructor, so updateTags only has to call notifyDataChanged.
            return mTagList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTagList.get(position);
        }

        @Override
        public View getView(FlowLayout parent, int position, Object o) {
            // Each tag view is inflated in the default style; only the click listener applies the
            // selected style.
            View view = LayoutInflater.from(PublishVideoActivity.this).inflate(R.layout.item_publish_video_tag_item,parent,false);
            TextView tv_title = (TextView) view.findViewById(R.id.item_publish_video_tag_title);
            tv_title.setText(mTagList.get(position).getTitle());
            return view;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (asyncHttpClient != null) {
            // Cancels requests of the current client only. Pending retry messages are removed next
            // so initData cannot run after destroy.
            asyncHttpClient.cancelRequests(this, true);
        }
        mMsgHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 添加(上传视频)任务
     * @param info 保存上传信息及视频相关属性
     */
    private void addUploadTask(SketchInfo info) {
        // The SketchInfo becomes a database record, and a task is then built from that record. The
        // task is queued with ResourceCtrl, and the same record is written to the memory cache.
        ResDbInfo resDbInfo = UploadHelper.getInstance(this).generateResDbInfo(info);
        ResTaskInfo taskInfo = UploadHelper.getInstance(this).generateResTaskInfo(resDbInfo);
        ResourceCtrl.getInstance().addTask(taskInfo);
        ResInfoMemCache.getInstance().updateRecord(resDbInfo);
    }
}
