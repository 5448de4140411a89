/*
 * Treats a null CharSequence or Collection the same as an empty one: empty() returns true for it
 * and size() returns 0.
 */
package com.evdavan.lh.framework.utils;

import java.util.Collection;

/**
 * Null-safe helpers.
 */
public class UtilsFunction {

    public static boolean empty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean empty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
