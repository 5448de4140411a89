package com.evdavan.lh.model;

import java.util.ArrayList;

/**
 * A province with its cities, for the city picker.
 */
public class RespUserProvince {

    private String provinceName;
    private ArrayList<RespUserCity> respCityList;

    public String getProvinceName() {
        return provinceName;
    }

    public ArrayList<RespUserCity> getRespCityList() {
        return respCityList;
    }
}
