package com.evdavan.lh.model;

/**
 * A city of a province, for the city picker.
 */
public class RespUserCity {

    private String cityName;

    public String getCityName() {
        return cityName;
    }
}
