/*
 * Event object that pairs a DEV_TDevice with an int state code; both values are fixed by the
 * constructor and are read back only through the two getters.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.EventObject;

public class D_TQueueStateEvent extends EventObject {
    private DEV_TDevice mDevice;
    private int mState;

    public D_TQueueStateEvent(Object source, DEV_TDevice device, int state) {
        super(source);

        mDevice = device;
        mState = state;
    }

    public DEV_TDevice getDevice() {
        return mDevice;
    }

    public int getState() {
        return mState;
    }
}
