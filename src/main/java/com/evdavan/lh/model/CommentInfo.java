package com.evdavan.lh.model;

import java.io.Serializable;

/**
 * A comment of a video (the "comments" of a video in the lists), shown as a bullet comment.
 */
public class CommentInfo implements Serializable {

    private String text;

    public String getText() {
        return text;
    }
}
