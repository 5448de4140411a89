package com.evdavan.lh.model;

/**
 * A video category of the side menu, as in the "list" of /category/list. select is not sent by the
 * server: it marks the category the menu shows as chosen.
 */
public class CategoryInfo {

    private int id;
    private String title;
    private String imgurl;
    private String clickImgUrl;
    private boolean select;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getClickImgUrl() {
        return clickImgUrl;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
