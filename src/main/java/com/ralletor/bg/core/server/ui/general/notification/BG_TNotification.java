package com.ralletor.bg.core.server.ui.general.notification;

/**
 * A notification that can be sent to the system.
 */
public class BG_TNotification
{
    /**
     * All fields are set only in the constructor and there are no setters, so a notification never
     * changes after creation. An activated notification comes back from BG_TNotificationCenter
     * with only type and ID set.
     */
    private String mType;
    private String mId;
    private String mTitle;
    private String mSubtitle;
    private String mMessage;

    /**
     * Creates a new notification.
     *
     * @param aType     the notification type, used for grouping
     * @param aId       the notification ID, used for identifying a notification, can be anything
     * @param aTitle    the title of the notification, or null
     * @param aSubtitle the subtitle of the notification, or null
     * @param aMessage  the message of the notification, or null
     */
    public BG_TNotification(String aType, String aId, String aTitle, String aSubtitle, String aMessage)
    {
        // There is no null check. A null type or ID is stored and passed on as is.
        mType = aType;
        mId = aId;

        mTitle = aTitle;
        mSubtitle = aSubtitle;
        mMessage = aMessage;
    }

    /**
     * Returns the notification type, which is used for grouping notifications.
     *
     * @return the notification type
     */
    public String getType()
    {
        return mType;
    }

    /**
     * Returns the notification ID, which is used for identifying a notification.
     *
     * @return the notification ID
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Returns the title of the notification.
     * 
     * @return the title of the notification, or null
     */
    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Returns the subtitle of the notification.
     * 
     * @return the subtitle of the notification, or null
     */
    public String getSubtitle()
    {
        return mSubtitle;
    }

    /**
     * Returns the message of the notification.
     * 
     * @return the message of the notification, or null
     */
    public String getMessage()
    {
        return mMessage;
    }
}
