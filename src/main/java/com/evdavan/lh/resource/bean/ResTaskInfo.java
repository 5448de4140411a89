/*
 * Task description holding a resource type, a TaskState code that starts at INIT, notification
 * settings and the linked UploadRecord; equality and hashing come from TaskInfo's MD5 field.
 */
package com.evdavan.lh.resource.bean;

import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadRecord;

public class ResTaskInfo extends TaskInfo implements Comparable{

    /**
     * resource type
     */
    public int resourceType = 0;

    /**
     * task state
     * @see com.evdavan.lh.resource.db.TaskState
     */
    public int state = TaskState.INIT.state;

    public int notificationIcon;
    public String notificationIntentClass;
    public String notificationText;

    /**
     * task db Record
     */
    public UploadRecord record;

    @Override
    public int compareTo(Object another) {
        // Every pair compares equal, so a stable sort keeps these tasks in their insertion order.
        return 0;
    }
}
