package com.ralletor.bg.core.server.ui.general.notification;

import java.util.EventListener;

/**
 * The listener interface for receiving notification events.
 * The class that is interested in processing a notification
 * event implements this interface, and the object created
 * with that class is registered with the component using the
 * component's <code>addNotificationListener</code> method. When
 * the notification event occurs, the object's
 * <code>notificationActivated</code> method is invoked.
 *
 * @see BG_TNotificationEvent
 */
public interface BG_INotificationListener extends EventListener
{
    
    /**
     * The user selected a notification.
     * 
     * @param aEvent the event
     */
    public void notificationActivated(BG_TNotificationEvent aEvent);
}
