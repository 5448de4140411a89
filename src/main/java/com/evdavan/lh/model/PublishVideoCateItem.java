package com.evdavan.lh.model;

import java.util.List;

/**
 * A category of the publish screen, parsed from the same /category/list reply as CategoryInfo,
 * with its tags. chosen marks the category the user picked.
 */
public class PublishVideoCateItem {

    private String id;
    private String title;
    private List<PublishTagInfo> tags;
    private boolean chosen;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<PublishTagInfo> getTags() {
        return tags;
    }

    public void setTags(List<PublishTagInfo> tags) {
        this.tags = tags;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
