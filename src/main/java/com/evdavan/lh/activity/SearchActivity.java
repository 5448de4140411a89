/*
 * Shows a three-column grid of videos that match a keyword. A search starts from the optional
 * "home_fragment_search_key" extra, from every edit of the text field, or from the keyboard's
 * search action. Each of these goes through search(), which clears the grid for an empty key and
 * otherwise asks VideoHelper for page 0 with up to 200 results. VideoHelper is built with this
 * activity as its VideoListView, and onDataList takes the raw JSON reply and either refills
 * mDataList or shows the empty view. Tapping a cell opens VideoPreviewActivity with that
 * VideoInfo.
 */
package com.evdavan.lh.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.adapter.VideoAdapter;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.VideoHelper;
import com.evdavan.lh.presenters.viewinface.VideoListView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.MyItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements VideoListView {


    /**
     * The initial keyword. It stays null when the activity starts without a bundle or without that
     * key.
     */
    private String searchText;
    private View mEmptyView;
    private EditText mSearchEditText;
    private VideoHelper videoHelper;//视频请求
    /**
     * The backing list handed to VideoAdapter. It is cleared and refilled in place, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<VideoInfo> mDataList;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private ImageView img_search;
    /**
     * Fixed request window: every search asks for the first page with at most 200 items, and
     * nothing here changes either value.
     */
    private int pageIndex=0;
    private int pageSize=200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initStatusBar();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {//进入搜索的关键字
            searchText = bundle.getString("home_fragment_search_key");
        }
        // initView must run before showSearchView, because search() uses the adapter and
        // videoHelper created there.
        initView();
        showSearchView();
    }

    private void showSearchView() {
        if (!TextUtils.isEmpty(searchText)) {
            search(searchText);
        }
    }

    private void initView() {

        mDataList = new ArrayList<>();
        videoHelper = new VideoHelper(this);

        mSearchEditText = (EditText) findViewById(R.id.ac_et_search);
        mEmptyView = findViewById(R.id.tv_listview_empty);
        // Stays hidden until a reply arrives with no results or with a failing status.
        mEmptyView.setVisibility(View.GONE);
        initSearch();

        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);

        adapter=new VideoAdapter(mDataList, new VideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                Intent intent = new Intent(SearchActivity.this,VideoPreviewActivity.class);
                // postion indexes mDataList, the same list the grid was built from.
                intent.putExtra("video", mDataList.get(postion));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(SearchActivity.this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MyItemDecoration());

    }

    private void initSearch() {

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = s.toString();
                // Each keystroke sends a request, so typing "abc" issues three searches. Deleting
                // back to an empty field clears the list instead.
                search(key);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 搜索按钮监听
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Other IME actions return false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before searching so it does not cover the results.
                    manager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    String key = String.valueOf(mSearchEditText.getText());
                    search(key);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.ac_iv_press_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void search(String key) {
        if (AbStrUtil.isEmpty(key)) {
            // An empty key clears the results locally without sending a request. The empty view's
            // visibility is left as it was.
            mDataList.clear();
            adapter.notifyDataSetChanged();
        } else {
            videoHelper.getSearch(key,pageIndex,pageSize);//搜索视频
        }
    }

    @Override
    public void onDataList(String result) {

        // An empty reply is ignored, and the current grid stays untouched.
        if(!AbStrUtil.isEmpty(result)){
            try {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("status");
                String body = object.optString("list");
                String msg = object.optString("msg");
                // Status 1 means success: the "list" field is parsed by Gson into VideoInfo
                // objects. Any other status shows "msg" as a toast and hides the grid.
                if (code == 1) {
                    Type listType = new TypeToken<ArrayList<VideoInfo>>() {}.getType();
                    Gson gson=new Gson();
                    List<VideoInfo> list =gson.fromJson(body,listType);
                    // A successful but empty list hides the grid but leaves the old items in
                    // mDataList.
                    if(list!=null&&list.size()>0){
                        recyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        mDataList.clear();
                        mDataList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }else{
                        recyclerView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }

                } else {
                    AbToastUtil.showToast(this, msg);
                    recyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

            }catch (Exception e){
                // Any parse failure, including malformed JSON, is only logged, and the screen
                // stays as it was.
                e.printStackTrace();
            }
        }
    }
}
