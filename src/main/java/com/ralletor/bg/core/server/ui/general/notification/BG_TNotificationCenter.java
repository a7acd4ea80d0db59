package com.ralletor.bg.core.server.ui.general.notification;

import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The notification center provides access to the native
 * user interface for showing notifications. At this moment this is only
 * available on Mac OS X 10.8 or later.
 */
public class BG_TNotificationCenter
{
    static {
        // The library is loaded only where the platform check passes. Elsewhere the native methods
        // stay unbound, so every native call is guarded by isSupported().
        if (isNotificationCenterSupported()) {
            try {
                System.loadLibrary("notificationsjbltin");
            } catch (Exception ex) {
                ex.printStackTrace();
                sIsSupported = Boolean.FALSE;
            } catch (UnsatisfiedLinkError ex) {
                ex.printStackTrace();
                sIsSupported = Boolean.FALSE;
            }
        }
    }

    private static BG_TNotificationCenter sInstance;
    /**
     * Null until the first check; after that the answer is cached for the life of the JVM. A later
     * change to "pilot.notificationcenter" is not seen.
     */
    private static Boolean sIsSupported;

    /**
     * Returns the singleton.
     *
     * @return the singleton
     */
    public static synchronized BG_TNotificationCenter getInstance()
    {
        // Synchronized, so concurrent first calls create only one instance.
        if (sInstance == null)
            sInstance = new BG_TNotificationCenter();
        return sInstance;
    }

    private EventListenerList mEventListenerList = new EventListenerList();

    /**
     * Sends the given notification.
     *
     * @param aNotification the notification to send
     */
    public void sendNotification(BG_TNotification aNotification)
    {
        if (isSupported()) {
            // A false return from native code is only logged to stderr. The caller is not told.
            if (!sendNotification(aNotification.getType(), aNotification.getId(),
                    aNotification.getTitle(), aNotification.getSubtitle(),
                    aNotification.getMessage()))
                System.err.println("Failed to send a notification");
        }
    }

    /**
     * Remove the given notification.
     *
     * @param aNotification the notification to remove
     */
    public void removeNotification(BG_TNotification aNotification)
    {
        if (isSupported()) {
            removeNotification(aNotification.getType(), aNotification.getId(),
                    aNotification.getTitle(), aNotification.getSubtitle(),
                    aNotification.getMessage());
        }
    }

    /**
     * Adds a notification listener to this notification center to inform about
     * notifications that the user selected.
     *
     * @param aListener the listener to be added
     */
    public void addNotificationListener(BG_INotificationListener aListener)
    {
        mEventListenerList.add(BG_INotificationListener.class, aListener);
    }

    /**
     * Removes a notification listener to this notification center.
     *
     * @param aListener the listener to be removed
     */
    public void removeNotificationListener(BG_INotificationListener aListener)
    {
        mEventListenerList.remove(BG_INotificationListener.class, aListener);
    }

    /**
     * Returns whether the notification center is supported on this computer.
     *
     * @return true if the notification center is supported, otherwise false
     */
    public boolean isSupported()
    {
        return isNotificationCenterSupported();
    }

    /**
     * Fires a notification event to all listeners.
     *
     * @param aEvent the event to fire
     */
    protected void fireNotificationEvent(BG_TNotificationEvent aEvent)
    {
        final Object[] aListenerList = mEventListenerList.getListenerList();
        // EventListenerList stores flat (class, listener) pairs, so the loop steps by 2 from the
        // last pair. Listeners are called in reverse order of adding.
        for (int aIndex = aListenerList.length - 2; aIndex >= 0; aIndex -= 2) {
            if (aListenerList[aIndex] == BG_INotificationListener.class) {
                // Only NOTIFICATION_ACTIVATED is dispatched; events with any other ID reach no
                // listener.
                switch (aEvent.getId()) {
                    case BG_TNotificationEvent.NOTIFICATION_ACTIVATED:
                        ((BG_INotificationListener) aListenerList[aIndex + 1]).notificationActivated(aEvent);
                        break;
                }
            }
        }
    }

    /**
     * Returns whether the notification center is supported on this computer with
     * this version of the application and the operating system.
     *
     * @return true if the notification center is supported, otherwise false
     */
    private synchronized static boolean isNotificationCenterSupported()
    {
        // Evaluated once, under the class lock.
        if (sIsSupported == null) {
            // This is only supported on Mac OS 10.8 and later.
            if (BG_TSystem.MAC_OS_X) {
                // The releases named here all predate 10.8. Any other Mac OS X release counts as
                // supported unless "pilot.notificationcenter" is set to something other than 1;
                // the default of 1 enables it.
                if (BG_TSystem.TIGER ||
                        BG_TSystem.LEOPARD ||
                        BG_TSystem.SNOW_LEOPARD ||
                        BG_TSystem.LION)
                    sIsSupported = Boolean.FALSE;
                else
                    sIsSupported = (BGUtilities.GetInteger("pilot.notificationcenter", 1) == 1);
            }
            else
                sIsSupported = Boolean.FALSE;
        }
        return sIsSupported;
    }

    /**
     * Called when the user activated a notification.
     *
     * @param aType the type of the notification
     * @param aId   the identifier of the notification
     */
    private static void notificationActivated(final String aType, final String aId)
    {
        // invokeLater moves the work to the event dispatch thread, so listeners run there whatever
        // thread calls this method.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                // Only type and ID are known on activation. Title, subtitle and message are null,
                // so listeners must match on type and ID.
                BG_TNotification aNotification = new BG_TNotification(aType, aId, null, null,
                        null);
                BG_TNotificationEvent aEvent = new BG_TNotificationEvent(BG_TNotificationCenter.getInstance(),
                        BG_TNotificationEvent.NOTIFICATION_ACTIVATED, aNotification);
                BG_TNotificationCenter.getInstance().fireNotificationEvent(aEvent);
            }
        });
    }

    /**
     * Called only after isSupported() returns true, because only then is the library loaded.
     */
    private static native boolean sendNotification(String aType, String aId, String aTitle,
                                                   String aSubtitle, String aMessage);

    private static native boolean removeNotification(String aType, String aId, String aTitle,
                                                     String aSubtitle, String aMessage);
}
