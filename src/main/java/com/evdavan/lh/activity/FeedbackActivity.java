/*
 * Collects a feedback text, an optional contact and a type chosen by radio buttons, then sends
 * them to the server. Submit runs the request as an AsyncTask on the shared limited executor. The
 * activity closes only when the response JSON carries status 1.
 */
package com.evdavan.lh.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.presenters.ApiHelper;
import com.evdavan.lh.presenters.Presenter;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;

import org.json.JSONObject;

/**
 * 建议与反馈
 * 
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
  private FrameLayout fl_close;
  public EditText et_des;
  public EditText et_contact;
  private TextView tv_title_right;

  private RelativeLayout rl_local_title;
  private TextView tv_feedback;
  private RadioGroup rg_feedback;
  private RadioButton rb_suggestion;
  private RadioButton rb_bug;

  /**
   * Kept in step with the radio group: any checked button other than the suggestion one sets "2".
   */
  private String flag = "1"; // 1:建议 2:bug
  private String content;
  private String contact;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);
    initStatusBar();
    initView();
  }

  private void initView() {
    fl_close = (FrameLayout) findViewById(R.id.fl_close);
    fl_close.setOnClickListener(this);
    tv_feedback = (TextView) findViewById(R.id.tv_feedback);
    tv_feedback.setOnClickListener(this);

    et_des = (EditText) findViewById(R.id.et_des);
    et_contact = (EditText) findViewById(R.id.et_contact);
    
    rb_suggestion = (RadioButton) findViewById(R.id.rb_suggestion);
    rb_bug = (RadioButton) findViewById(R.id.rb_bug);
    rg_feedback = (RadioGroup) findViewById(R.id.rg_feedback);
    rg_feedback.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        int radioButtonId = group.getCheckedRadioButtonId();

        if (radioButtonId == R.id.rb_suggestion) {
          flag = "1";
        } else {
          flag = "2";
        }
      }
    });

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fl_close:
        finish();
        break;
      case R.id.tv_feedback:
        submit();
        break;
    }
  }

  /**
   * An empty description after trimming only moves focus to that field; no request is sent and no
   * message is shown.
   */
  private void submit() {
    content = et_des.getText().toString().trim();
    contact = et_contact.getText().toString().trim();

    if (AbStrUtil.isEmpty(content)) {
      et_des.requestFocus();
    } else {
    	// The task reads the flag, content and contact fields when it runs, so values trimmed here
    	// are the ones sent.
    	new SumbitTask().executeOnExecutor(Presenter.LIMITED_TASK_EXECUTOR);
    }

  }
  
  /**
   * The network call runs in the background; the result string is parsed back on the main thread.
   */
  class SumbitTask extends AsyncTask<String, String, String> {

      @Override
      protected String doInBackground(String... params) {
        return ApiHelper.getInstance().feedBack(flag, content, contact);
      }

      @Override
      protected void onPostExecute(String result) {
        // An empty result, a status other than 1 or unparsable JSON leaves the screen open without
        // a message, so the user can tap submit again.
        if (!AbStrUtil.isEmpty(result)) {
          try {
            JSONObject obj = new JSONObject(result);
            int status = obj.optInt("status");
            String msg = obj.optString("msg");
            if (status == 1) {
              AbToastUtil.showToast(App.getContext(), "提交成功");
              FeedbackActivity.this.finish();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

  
}
