/*
 * Supplies an integer gap computed from a queue entry and its successor.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

public interface D_IGapProvider {

    int getGap(D_TQueueEntry pQueueEntry, D_TQueueEntry pNextQueueEntry);

}
