package com.evdavan.lh.model;

import org.litepal.crud.DataSupport;

/**
 * The one stored row of settings for the live wallpaper: volume "1" plays the sound, "0" mutes it.
 */
public class SystemSetInfo extends DataSupport {

    private String volume;

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
