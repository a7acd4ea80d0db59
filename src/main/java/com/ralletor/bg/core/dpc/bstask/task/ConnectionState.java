package com.ralletor.bg.core.dpc.bstask.task;

/**
 * The current state of connection with the DFE.<br>
 */
enum ConnectionState {
    /**
     * When the task is trying to connect to the DFE.
     */
    CONNECTING,

    /**
     * When the task is connected to the DFE.
     */
    CONNECTED,

    /**
     * When the task is trying to disconnect from the DFE.
     */
    DISCONNECTING,

    /**
     * When the task is disconnected from the DFE.
     */
    DISCONNECTED
}
