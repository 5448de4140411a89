/*
 * Drives one screen for two flows, chosen by the integer "type" extra: 0 registers a new account,
 * and any other value takes the password-recovery path. Taps reach onClick, which reads the phone,
 * password and code fields, checks them in order, and then either requests a verification code or
 * submits. RegisterHelper is built with this activity as its RegisterView, and onCode and onData
 * are the callbacks of that interface.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.presenters.RegisterHelper;
import com.evdavan.lh.presenters.viewinface.RegisterView;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.EvdaVanUtils;

public class RegisterActivity extends BaseActivity implements RegisterView,View.OnClickListener {


    private EditText mEt_phone;
    private EditText mEt_password;
    private EditText mEt_code;
    private TextView mTv_code;
    private TextView mTv_back;
    private TextView mTv_register;

    private String mPhone;
    private String mPassword;
    private String mCode;
    /**
     * Created in initView with this activity as its view. Both the code request and registration
     * go through it.
     */
    private RegisterHelper mRegisterHelper;
    /**注册0 忘记密码1*/
    private int mType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Read before initView because the title and submit labels set there depend on it.
        mType = getIntent().getExtras().getInt("type");
        initView();

    }

    private void initView() {
        mRegisterHelper = new RegisterHelper(this);
        mTv_back = (TextView) findViewById(R.id.tv_back);
        mTv_register = (TextView) findViewById(R.id.tv_register);
        mEt_phone = (EditText) findViewById(R.id.et_phone);
        mEt_password = (EditText) findViewById(R.id.et_password);
        mEt_code = (EditText) findViewById(R.id.et_code);
        mTv_code = (TextView) findViewById(R.id.tv_code);
        // Both labels use the same test. For example, type 1 gives the recovery title and the
        // finish label.
        mTv_back.setText(mType ==0? "注册" : "找回密码");
        mTv_register.setText(mType ==0? "下一步" : "完成");

        mTv_back.setOnClickListener(this);
        mTv_register.setOnClickListener(this);
        mTv_code.setOnClickListener(this);
    }

    @Override
    public void onData(String result) {

    }

    @Override
    public void onCode(String result) {

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_register:
                mPhone = mEt_phone.getText().toString();
                mPassword = mEt_password.getText().toString();
                mCode = mEt_code.getText().toString();
                // The checks stop at the first failure, so only one toast shows. The phone must
                // pass both EvdaVanUtils checks.
                if(TextUtils.isEmpty(mPhone)){
                    AbToastUtil.showToast(this,"手机号码不能为空");
                    // This break leaves the whole switch, so a failed check skips the submit calls
                    // below.
                    break;
                } else if(!EvdaVanUtils.isCheckPhone(mPhone) || !EvdaVanUtils.matchTelephone(mPhone)){
                    AbToastUtil.showToast(this,"请检查手机号是否正确");
                    break;
                }else if(TextUtils.isEmpty(mPassword)){
                    AbToastUtil.showToast(this,"请输入密码");
                    break;
                }else if(TextUtils.isEmpty(mCode)){
                    AbToastUtil.showToast(this,"请输入验证码");
                    break;
                }
                // Reached only when every check passed. For type 0 the break keeps findPassWord
                // from also running.
                if(mType==0){//注册
                     goToRegister(mPhone,mPassword,mCode);
                    break;
                }
                findPassWord(mPhone,mPassword,mCode);//找回密码
                break;
            case R.id.tv_code://获取验证码
                mPhone = mEt_phone.getText().toString();
                mPassword = mEt_password.getText().toString();
                mCode = mEt_code.getText().toString();
                // Requesting a code validates only the phone, so the password and code fields may
                // still be empty here.
                if(TextUtils.isEmpty(mPhone)){
                    AbToastUtil.showToast(this,"手机号码不能为空");
                    break;
                } else if(!EvdaVanUtils.isCheckPhone(mPhone) || !EvdaVanUtils.matchTelephone(mPhone)){
                    AbToastUtil.showToast(this,"请检查手机号是否正确");
                    break;
                }
                getCode(mPhone);
                break;
        }
    }

    private void findPassWord(String phone, String password, String code) {

    }

    /**
     * Starts EditDataActivity right after handing the data to the helper, without waiting for
     * onData.
     */
    private void goToRegister(String phone, String password, String code) {
        mRegisterHelper.goToRegister(phone, password, code);
        Intent intent = new Intent(this, EditDataActivity.class);//注册
        startActivity(intent);
    }

    public void getCode(String phone){

        mRegisterHelper.getCode(phone);
    }
}
