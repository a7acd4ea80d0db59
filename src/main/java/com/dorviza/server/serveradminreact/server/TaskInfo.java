/*
 * Describes one task by id, file name, task name and user. Equality and hashing use only file
 * name, task name and user, so two entries with different ids count as the same task.
 */
package com.dorviza.server.serveradminreact.server;

public class TaskInfo {
    private String iId;
    private String iFileName;
    private String iTaskName;
    private String iUser;

    public TaskInfo(String aId, String aFileName, String aTaskName, String aUser) {
        this.iId = aId;
        this.iFileName = aFileName;
        this.iTaskName = aTaskName;
        this.iUser = aUser;
    }

    public String getId() {
        return this.iId;
    }

    public String getFileName() {
        return this.iFileName;
    }

    /**
     * TaskInfos keeps these in a HashSet, so changing file name, task name or user after insertion
     * changes the hash and the set may no longer find the entry.
     */
    public void setFileName(String iFileName) {
        this.iFileName = iFileName;
    }

    public String getTaskName() {
        return this.iTaskName;
    }

    public void setTaskName(String iTaskName) {
        this.iTaskName = iTaskName;
    }

    public String getUser() {
        return this.iUser;
    }

    public void setUser(String iUser) {
        this.iUser = iUser;
    }

    /**
     * All three fields must be non-null here and in equals. The result is (fileNameHash*17 +
     * taskNameHash)*17 + userHash.
     */
    @Override
    public int hashCode() {
        int result = iFileName.hashCode();
        result = result * 17 + iTaskName.hashCode();
        result = result * 17 + iUser.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TaskInfo) {
            TaskInfo taskInfo = (TaskInfo) obj;
            return this.getFileName().equals(taskInfo.getFileName())
                    && this.getTaskName().equals(taskInfo.getTaskName()) && this.getUser().equals(taskInfo.getUser());
        }
        return false;
    }

    @Override
    public String toString() {
        return this.iId + " - " + this.iTaskName + " - " + this.iUser + " - " + this.iFileName;
    }
}
