/*
 * Lists the user's local upload tasks, lets the user pause or resume each one, and in edit mode
 * deletes tasks. SketchHelper loads the tasks, and the results come back through onSketchList,
 * which fills mDbInfos and mTasks and skips any md5 held in mDelList. Pull-to-refresh or a new
 * task list triggers getAuditData, which sends the server ids of the tasks, and onAuditInfos hands
 * the returned audit states to the adapter. Upload progress callbacks only redraw the rows. The
 * adapter is built over mTasks, which is cleared and refilled in place rather than replaced.
 */
package com.evdavan.lh.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.UiHelper;
import com.evdavan.lh.adapter.SketchAdapter;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.SketchHelper;
import com.evdavan.lh.presenters.viewinface.SketchView;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.RecycleViewDivider;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SketchActivity extends BaseActivity implements SketchAdapter.OnItemClickListener, SketchView, View.OnClickListener {

    private static final String TAG = "SketchActivity";
    private RecyclerView mRecyclerView;
    private TextView mtvEdit;
    private TextView mTv_title;
    private SketchAdapter mAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout mRl_empty;
    private TextView mTv_empty;

    /**
     * Database records that match the tasks by original-file md5; onServiceItemClick searches them
     * to find the record to save before a pause.
     */
    private List<ResDbInfo> mDbInfos = new ArrayList<>();
    /**
     * The same list instance that is given to the adapter in initView, so every change to it must
     * be followed by refreshUI.
     */
    private List<ResTaskInfo> mTasks = new ArrayList<>();
    private Map<String, VideoInfo> mAuditInfoMap = new HashMap<>();
    private SketchHelper mSketchHelper;
    //已删除任务的md5，刷新时排除
    private HashSet<String> mDelList = new HashSet();
    private long lastTimeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up every view by id.
        setContentView(R.layout.activity_sketch);
        initStatusBar();
        initView();
    }

    private void initView() {
        mSketchHelper = new SketchHelper(this);
        mtvEdit = (TextView) findViewById(R.id.tv_edit);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mTv_title = (TextView) findViewById(R.id.tv_title);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mRl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
        mTv_empty = (TextView) findViewById(R.id.tv_empty);

        mRl_empty.setVisibility(View.GONE);
        mTv_empty.setText("当前没有上传任务");
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter receives this activity twice: as context and as the listener for item clicks
        // and actions.
        mAdapter = new SketchAdapter(this, this, mTasks);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 1, Color.parseColor("#dddddd")));
        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);
        mtvEdit.setOnClickListener(this);
        // The refresh handler is installed before the first load, so the pull frame is ready when
        // the first results arrive.
        initPrmList();
        getData();
    }


    private void getData() {
        // Starts loading the tasks; onSketchList is the SketchView callback that receives the
        // lists.
        mSketchHelper.getAllTaskInfo();
    }

    /**
     * Joins the server ids of the tasks into a comma-separated string. Tasks with no record or an
     * empty resId are skipped, so tasks with ids "a", none and "b" give "a,b".
     */
    private void getAuditData() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mTasks.size(); i++) {
            if (mTasks.get(i).record != null && !UtilsFunction.empty(mTasks.get(i).record.resId)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(mTasks.get(i).record.resId);
            }
        }
        // When no task has an id there is no request, so the refresh is ended here; otherwise
        // onAuditInfos ends it.
        if (sb.length() > 0) {
            mSketchHelper.getAuditInfos(sb.toString());
        } else {
            mPtrFrame.refreshComplete();
        }
    }


    private void initPrmList() {
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public void onLoadMoreBegin(PtrFrameLayout ptrFrameLayout) {
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getAuditData();
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View header) {
                return false;
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is offered only when there is at least one task to query and the
                // list is at its top.
                return mTasks.size() > 0 && super.checkCanDoRefresh(frame, mRecyclerView, header);
            }
        });

        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
    }


    @Override
    public void onServiceItemClick(View v, ResTaskInfo dataInfo) {

        // Finds the database record whose md5 matches the clicked task. A task with an empty md5
        // never matches, so the click then does nothing.
        ResDbInfo record = null;
        for (ResDbInfo dbInfo : mDbInfos) {
            if (!UtilsFunction.empty(dataInfo.oriFileMd5) && dataInfo.oriFileMd5.equals(dbInfo.oriFileMD5)) {
                record = dbInfo;
                break;
            }
        }
        // Only unfinished tasks with a record toggle. A stopped task is queued again; a running
        // task has its record saved first and is then paused.
        if (record != null && dataInfo.state != TaskState.SUCC.state) {
            if (ResourceCtrl.getInstance().isStop(dataInfo)) {
                ResourceCtrl.getInstance().addTask(dataInfo);
            } else {
                ResInfoMemCache.getInstance().updateRecord(record);
                ResourceCtrl.getInstance().pauseTask(dataInfo);
            }
        }
    }

    @Override
    public void onVideoClick(View v, ResTaskInfo dataInfo) {
        // Plays the task's local video file through UiHelper.
        UiHelper.localVideo(this, dataInfo.record.videoPath);
    }

    @Override
    public void onAction(View v, ResTaskInfo dataInfo) {
        // Deletion happens only in edit mode. The md5 goes into mDelList before the task is
        // removed, so any later onSketchList result still leaves it out.
        if (mAdapter.isOnEdit) {
            mDelList.add(dataInfo.oriFileMd5);
            ResourceCtrl.getInstance().deleteTask(dataInfo, true);
            ResInfoMemCache.getInstance().deleteRecord(dataInfo.oriFileMd5);
        }
    }

    private void setDefaultUI() {
        // Hiding the pull frame also removes pull-to-refresh until a list with tasks shows it
        // again.
        mPtrFrame.setVisibility(View.GONE);
        mRl_empty.setVisibility(View.VISIBLE);
        mTv_empty.setText("当前没有上传任务");
    }

    @Override
    public void onSketchList(List<ResDbInfo> dbInfos, List<ResTaskInfo> taskInfos) {
        // Both lists are cleared in place, so the adapter keeps pointing at mTasks.
        mDbInfos.clear();
        mTasks.clear();
        //每次刷新自动排除mDelList中的预删除选项
        for (ResDbInfo t : dbInfos) {
            if (!mDelList.contains(t.oriFileMD5))
                mDbInfos.add(t);
        }
        for (ResTaskInfo t : taskInfos) {
            if (!mDelList.contains(t.oriFileMd5))
                mTasks.add(t);
        }
        // With no tasks left, the empty view replaces the list. Otherwise the list is shown again,
        // audit states are requested and the rows are redrawn now with the current data.
        if (UtilsFunction.empty(mTasks)) {
            setDefaultUI();
        } else {
            mPtrFrame.setVisibility(View.VISIBLE);
            mRl_empty.setVisibility(View.GONE);
            getAuditData();
            refreshUI();
        }
    }

    @Override
    public void onUploadVideoProgress(String md5) {
        // The md5 is not used; every row is redrawn so each one picks up its current progress.
        refreshUI();
    }

    @Override
    public void onAuditInfos(String result) {
        HLog.info(TAG, "result:" + result);
        // The refresh header is closed first, so it closes even when the reply is empty or cannot
        // be parsed.
        mPtrFrame.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String list = jsonObject.optString("list");

                // Only status 1 is a success. The "list" field then holds a JSON array of
                // VideoInfo, which the adapter matches against its rows; any other status, or a
                // parse error, shows a toast asking the user to pull again.
                if (status == 1) {
                    Type type = new TypeToken<ArrayList<VideoInfo>>() {
                    }.getType();
                    HLog.info(TAG, "body:" + list);
                    List<VideoInfo> dataList = new Gson().fromJson(list, type);
                    refreshAuditState(dataList);
                } else {
                    AbToastUtil.showToast("刷新审核状态失败，请下拉重试。");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AbToastUtil.showToast("刷新审核状态失败，请下拉重试。");
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The back arrow and the title both close the screen.
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
            case R.id.tv_edit:
                // Toggles the adapter's edit mode; the button then reads "完成" while editing and
                // "删除" otherwise.
                mAdapter.tapEdit();
                mtvEdit.setText(mAdapter.isOnEdit ? "完成" : "删除");
                break;
        }
    }


    private void refreshUI() {
        mAdapter.notifyDataSetChanged();
    }

    private void refreshAuditState(List<VideoInfo> dataList) {
        mAdapter.refreshAuditState(dataList);
    }
}
