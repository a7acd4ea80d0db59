/*
 * Carries a notification together with a numeric event kind and the object that raised it, with
 * the kind compared against NOTIFICATION_ACTIVATED.
 */
package com.ralletor.bg.core.server.ui.general.notification;

import java.util.EventObject;

/**
 * A notification event usually used for informing about a selected notification.
 */
public class BG_TNotificationEvent extends EventObject
{

    public static final int NOTIFICATION_ACTIVATED = 1;

    private int mId;
    private BG_TNotification mNotification;

    public BG_TNotificationEvent(Object aSource, int aId, BG_TNotification aNotification)
    {
        // EventObject rejects a null source with IllegalArgumentException, so aSource must not be
        // null.
        super(aSource);
        mId = aId;
        mNotification = aNotification;
    }

    public int getId()
    {
        return mId;
    }

    public BG_TNotification getNotification()
    {
        return mNotification;
    }

}
