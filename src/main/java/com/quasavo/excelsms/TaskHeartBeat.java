package com.quasavo.excelsms;

/**
 * One row of the task heartbeat table: the task and its last beating time in seconds.
 */
public class TaskHeartBeat {
    public long mTaskId;
    public long mBeatingTime;
}
