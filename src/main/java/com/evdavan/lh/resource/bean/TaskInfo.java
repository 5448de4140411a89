/*
 * Base for tasks identified by the original file's MD5: two instances are equal only when their
 * runtime classes match and their digests are equal or both null.
 */
package com.evdavan.lh.resource.bean;

public abstract class TaskInfo {

    public String oriFileMd5;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskInfo taskInfo = (TaskInfo) o;

        if (oriFileMd5 != null ? !oriFileMd5.equals(taskInfo.oriFileMd5) : taskInfo.oriFileMd5 != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null digest hashes to 0, which matches equals treating two null digests as equal.
        return oriFileMd5 != null ? oriFileMd5.hashCode() : 0;
    }
}
