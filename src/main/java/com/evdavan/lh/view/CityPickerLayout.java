/*
 * Pairs two wheel pickers so that choosing a province refills the second wheel with that
 * province's cities. setAreaInfo loads the provinces, fills both wheels from the first province
 * and attaches the selection listeners. It relies on onFinishInflate having already found the two
 * wheels. The province listener keeps mCityList pointing at the selected province's cities, which
 * lets getProvince and getCity map wheel positions back to model objects.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evdavan.lh.R;
import com.evdavan.lh.model.RespUserCity;
import com.evdavan.lh.model.RespUserProvince;

import java.util.ArrayList;

public class CityPickerLayout extends LinearLayout {
    private WheelView mProvincePicker;

    private WheelView mCityPicker;

    private ArrayList<RespUserProvince> mProvinceList;

    /**
     * Position last handled by the province listener. It starts at -1, so the first settled
     * selection at any real position counts as a change.
     */
    private int mCurrProvinceIndex = -1;

    private int mCurrCityIndex = -1;

    /**
     * Cities of the province currently shown. getCity indexes into this list, so it must change
     * together with the city wheel's data.
     */
    private ArrayList<RespUserCity> mCityList;

    public CityPickerLayout(Context context) {
        this(context, null);
    }

    private ArrayList<String> cities;

    public CityPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mProvinceList = new ArrayList<RespUserProvince>();

        mCityList = new ArrayList<RespUserCity>();
        cities = new ArrayList<String>();
    }

    /**
     * 设置地区信息
     *
     * @param userProvinces
     */
    public void setAreaInfo(ArrayList<RespUserProvince> userProvinces) {
        // The caller's list is stored as given and must hold at least one province, because entry
        // 0 seeds both wheels.
        mProvinceList = userProvinces;
        ArrayList<String> provinces = new ArrayList<String>();
        for (RespUserProvince respUserProvince : mProvinceList) {
            provinces.add(respUserProvince.getProvinceName());
        }
        mProvincePicker.setData(provinces);
        mProvincePicker.setDefault(0);
        mCityList = mProvinceList.get(0).getRespCityList();
        mCityPicker.setData(getCityByProvince(userProvinces.get(0)));
        mCityPicker.setDefault(0);

        mProvincePicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, String text) {
                if (text.equals("") || text == null) {
                    return;
                }
                // Only a change of position reloads the cities; settling again on the same
                // province keeps the current city selection.
                if (mCurrProvinceIndex != id) {
                    mCurrProvinceIndex = id;
                    String selectProvince = mProvincePicker.getSelectedText();
                    if (selectProvince == null || selectProvince.equals("")) {
                        return;
                    }

                    mCityList = mProvinceList.get(id).getRespCityList();

                    // 更新city
                    ArrayList<String> city = getCityByProvince(mProvinceList.get(id));
                    mCityPicker.setData(city);
                    // For a province with no cities the city wheel stays empty.
                    if (city.size() != 0) {
                        if (city.size() > 1) {
                            mCityPicker.setDefault(1);
                        } else {
                            mCityPicker.setDefault(0);
                        }
                    }
                }
            }

            @Override
            public void selecting(int id, String text) {
            }

        });
        mCityPicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, String text) {
                if (text.equals("") || text == null) {
                    return;
                }
                if (mCurrCityIndex != id) {
                    mCurrCityIndex = id;
                    String selectCity = mCityPicker.getSelectedText();
                    if (selectCity == null || selectCity.equals("")) {
                        return;
                    }

                    // 选中位置超出列表时回到最后一项
                    int listSize = mCityPicker.getListSize();
                    // A reported position past the end is pulled back to the last entry; for
                    // example, 5 on a list of 3 becomes position 2.
                    if (id >= listSize) {
                        mCityPicker.setDefault(listSize - 1);
                    }
                }
            }

            @Override
            public void selecting(int id, String text) {
            }

        });
    }

    /**
     * 根据省份获取对应的城市名列表
     */
    private ArrayList<String> getCityByProvince(RespUserProvince province) {
        ArrayList<String> list = new ArrayList<String>();
        for (RespUserCity respUserCity : province.getRespCityList()) {
            list.add(respUserCity.getCityName());
        }
        return list;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The wheels exist only after this runs when the view is inflated from XML. setAreaInfo
        // and both getters depend on the references found here.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_city_picker, this);
        mProvincePicker = (WheelView) findViewById(R.id.province_wv);
        mCityPicker = (WheelView) findViewById(R.id.city_wv);
    }

    public RespUserProvince getProvince() {
        // A negative wheel position yields null; otherwise the position indexes mProvinceList.
        return mProvincePicker.getSelected() >= 0 && null != mProvincePicker ? mProvinceList.get(mProvincePicker.getSelected()) : null;
    }

    public RespUserCity getCity() {
        // Indexes mCityList, so the result belongs to whichever province the listener last loaded.
        return mCityPicker.getSelected() >= 0 && null != mCityPicker ? mCityList.get(mCityPicker.getSelected()) : null;
    }
}
