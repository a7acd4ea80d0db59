/*
 * Caches per-task notification lists read from the configuration proxy under
 * Tasks/Instances/<task>/Notification. It drops a task's entry when the event broker reports a
 * SetAt on that key. getNotification fills the cache lazily, storing an empty list for a missing
 * value so the configuration is not asked again, and reports empty lists as null. refresh clears
 * every entry, and dispose detaches the broker handler.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;

import java.util.Hashtable;

public class TGFS_TNotificationMonitor
{
    private CFS_TProxy mConfigureProxy;
    private BG_TEBListener mEventBroker;
    private EventBrokerHandler mEventBrokerHandler;
    /**
     * Keyed by task name; values put here are never null.
     */
    private Hashtable<String, BG_TList<Hashtable<String, Object>>> mNotifications;
    
    public TGFS_TNotificationMonitor(CFS_TProxy configureProxy, BG_TEBListener eventBroker)
    {
        mConfigureProxy = configureProxy;
        mEventBroker = eventBroker;
        mNotifications = new Hashtable<String, BG_TList<Hashtable<String, Object>>>();
        if(mEventBroker != null)
        {
            try
            {
                Hashtable<String, Object> filter = new Hashtable<String, Object>();
                filter.put("Type", "CFS");
                // Restricts broker events to the CFS type before the handler is registered. If
                // this fails it is only printed, and the cache is then cleared only by refresh.
                mEventBroker.AddFilter(filter);
                mEventBrokerHandler = new EventBrokerHandler();
                mEventBroker.AddEBListener(mEventBrokerHandler);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public BG_TList<Hashtable<String, Object>> getNotification(String taskName)
    {
        BG_TList<Hashtable<String, Object>> result = mNotifications.get(taskName);
        if(result == null)
        {
            String key = "Tasks/Instances/" + taskName + "/Notification";
            try
            {
                // CFS_EValueNotSet is expected for tasks without configuration and is ignored
                // silently. Other errors are printed, and in both cases an empty list is cached.
                result = (BG_TList<Hashtable<String, Object>>) mConfigureProxy.Get(key);
            }
            catch(CFS_TProxy.CFS_EValueNotSet e) {}
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if(result == null)
            {
                result = new BG_TList<Hashtable<String, Object>>();
            }
            mNotifications.put(taskName, result);
        }
        // Empty lists come back as null so that callers only need to test for null.
        if(result.isEmpty())
        {
            return null;
        }
        else
        {
            return result;
        }
    }
    
    public void refresh()
    {
        mNotifications.clear();
    }
    
    public void dispose()
    {
        if(mEventBroker != null)
        {
            if(mEventBrokerHandler != null)
            {
                mEventBroker.RemoveEBListener(mEventBrokerHandler);
                mEventBrokerHandler = null;
            }
            mEventBroker = null;
        }
    }
    
    private class EventBrokerHandler implements EB_IHandler
    {
        public void HandleEvent(Hashtable<?, ?> eventInfo)
        {
            if("CFS".equals(eventInfo.get("Type")) && "SetAt".equals(eventInfo.get("Action")))
            {
                String path = (String) eventInfo.get("Key");
                // The leading slash is stripped, so "/Tasks/Instances/X/Notification" and
                // "Tasks/Instances/X/Notification" both remove the entry for task "X".
                if(path.startsWith("/"))
                {
                    path = path.substring(1);
                }
                if(path.startsWith("Tasks/Instances/") && path.endsWith("/Notification"))
                {
                    String taskName = path.substring("Tasks/Instances/".length(), path.length() - "/Notification".length());
                    mNotifications.remove(taskName);
                }
            }
        }
    }
}
