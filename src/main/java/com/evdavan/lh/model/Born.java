/*
 * Wraps a single birthday, stored as a long, with plain accessors.
 */
package com.evdavan.lh.model;

public class Born {
    private long birthday;

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }
}
