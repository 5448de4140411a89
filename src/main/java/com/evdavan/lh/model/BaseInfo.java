package com.evdavan.lh.model;

import android.os.Parcelable;

/**
 * Base of the beans that carry a server reply: status (1 = success), msg (the error text) and
 * code, as in the JSON the server sends. Subclasses write their own fields to the Parcel.
 */
public abstract class BaseInfo implements Parcelable {

    public int status;
    public String msg;
    public int code;
}
