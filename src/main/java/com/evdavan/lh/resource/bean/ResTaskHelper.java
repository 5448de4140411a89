/*
 * Keeps process-wide notification defaults, an intent class name and an icon, in static fields and
 * copies them onto each task info it creates. The setters must run before the factory methods, or
 * new tasks carry null and 0.
 */
package com.evdavan.lh.resource.bean;

public class ResTaskHelper {

    private static String pendingIntentclass;

    private static int notificationIcon;

    public static ResTaskInfo getDefaultTaskInfo(){
        ResTaskInfo info = new ResTaskInfo();
        info.notificationIntentClass = pendingIntentclass;
        info.notificationIcon = notificationIcon;
        return info;
    }

    /**
     * Builds T through its no-argument constructor by reflection, then fills in the notification
     * defaults; if construction fails the stack trace is printed and null is returned.
     */
    public static <T extends ResTaskInfo> T getTaskInfo(Class<T> clz){
        T t = null;
        try {
            t = clz.newInstance();
            t.notificationIntentClass = pendingIntentclass;
            t.notificationIcon = notificationIcon;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return t;
    }


    /**
     * Sets the class name used for the notification intent of new tasks.
     */
    public static void setPendingIntentclass(String value) {
        pendingIntentclass = value;
    }

    public static void setNotificationIcon(int value) {
        notificationIcon = value;
    }


}
