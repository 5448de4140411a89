/*
 * A full-screen popup that edits a caller's TextView with either a birthday date picker (index 0)
 * or a two-item gender wheel (index 1). The constructor inflates one layout holding every picker
 * and shows only the one the index asks for. It wires the confirm button to write the chosen value
 * into the TextView's text and tag. The cancel button closes the popup, and so does a touch above
 * the bottom panel. The city picker from the layout stays hidden for both indexes.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.model.Born;
import com.evdavan.lh.model.RespUserProvince;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SelectWheelViewWindow extends PopupWindow {

    private Context context;
    private TextView textView;
    private View mMenuView;
    private TextView center;
    private TextView sure, cancel;
    private TimePickerLayout mTimePickerLayout;

    private CityPickerLayout mCityPickerLayout;
    private WheelView wheelView;
    private final TextView mTv_title;

    private ArrayList<RespUserProvince> userProvinces = new ArrayList<RespUserProvince>();

    /**
     * Index 0 selects birthday mode and 1 selects gender mode. Other values change no visibility
     * from the layout and set no title.
     */
    public SelectWheelViewWindow(final Context context, TextView textView, final int index) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.textView = textView;
        mMenuView = inflater.inflate(R.layout.popupwindow_wheelview, null);
        center = (TextView) mMenuView.findViewById(R.id.tvpopu_wheelview_center);
        sure = (TextView) mMenuView.findViewById(R.id.tvpopu_wheelview_sure);
        cancel = (TextView) mMenuView.findViewById(R.id.tvpopu_wheelview_cancle);
        mTimePickerLayout = (TimePickerLayout) mMenuView.findViewById(R.id.timepiker_wheelview);
        mCityPickerLayout = (CityPickerLayout) mMenuView.findViewById(R.id.citypiker_wheelview);
        wheelView = (WheelView) mMenuView.findViewById(R.id.others_wheelView);
        mTv_title = (TextView) mMenuView.findViewById(R.id.tv_title);
            if (index == 0) {
            mTimePickerLayout.setVisibility(View.VISIBLE);
            mCityPickerLayout.setVisibility(View.GONE);
            String age = textView.getText().toString();
            mTimePickerLayout.setAge(age);
        } else if (index == 1) {
                mTimePickerLayout.setVisibility(View.GONE);
                mCityPickerLayout.setVisibility(View.GONE);
        }
        if (index == 0){
            wheelView.setVisibility(View.GONE);
            center.setVisibility(View.VISIBLE);
            mTv_title.setText("生日");
        } else if (index == 1){
            wheelView.setVisibility(View.VISIBLE);
            center.setVisibility(View.GONE);
            wheelView.setData(getData());
            mTv_title.setText("性别");
        }

        // 取消按钮
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
            }
        });
        // 确定按钮
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == 0) {
                    if (!TextUtils.isEmpty(mTimePickerLayout.getYear())
                            && !TextUtils.isEmpty(mTimePickerLayout.getMonth())
                            && !TextUtils.isEmpty(mTimePickerLayout.getDay())) {
                        Born born = new Born();
                        // Joins the picker's year, month and day with dashes; parts 1990, 05 and
                        // 03 give 1990-05-03. AbStrUtil turns the string into a number that is
                        // compared against System.currentTimeMillis.
                        String date = new StringBuffer().append(mTimePickerLayout.getYear()).append("-").append(mTimePickerLayout.getMonth()).append("-").append(mTimePickerLayout.getDay()).toString();
                        born.setBirthday(AbStrUtil.getStringToDate(date));
                        // A future date returns before dismiss, so the popup stays open for
                        // another choice.
                        if (AbStrUtil.getStringToDate(date) > System.currentTimeMillis()){
                            AbToastUtil.showToast(context, "生日不可以为当前时间之后");
                            return;
                        }
                        // The tag carries the Born object while the text shows the date string.
                        textView.setTag(born);
                        textView.setText(new StringBuffer().append(mTimePickerLayout.getYear()).append("-").append(mTimePickerLayout.getMonth()).append("-").append(mTimePickerLayout.getDay()));
                    } else {
                        // After this message the code still reaches dismiss, closing the popup
                        // without changing the TextView.
                        AbToastUtil.showToast(context, "请先选择日期");
                    }
                } else if (index == 1) {
                    // In gender mode the text and the tag both receive the selected wheel label.
                    textView.setText(wheelView.getSelectedText());
                    textView.setTag(textView.getText().toString());
                }
                Log.e("xy", "--------    " + textView.getText().toString());
                // 销毁弹出框
                dismiss();
            }
        });
        // 设置动画效果
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.slide_bottom_in);
        mMenuView.findViewById(R.id.bottom_wheelview).setAnimation(animation);

        setContentView(mMenuView);
        // Filling the whole screen lets the translucent background dim everything behind the
        // panel. It also lets the touch listener see taps outside the panel.
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int panelTop = mMenuView.findViewById(R.id.bottom_wheelview)
                        .getTop();

                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a finger lifted above the top of the bottom panel closes the popup.
                    if (y < panelTop) {
                        dismiss();
                    }
                }

                // Returning true consumes every touch that reaches the root view, so nothing
                // behind the popup receives it.
                return true;
            }
        });
    }

    private ArrayList<String> getData() {
        ArrayList<String> data = new ArrayList<String>();
        data.add("男");
        data.add("女");
        return data;
    }

}
