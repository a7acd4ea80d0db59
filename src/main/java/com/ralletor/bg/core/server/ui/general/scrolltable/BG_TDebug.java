/*
 * Static debug helpers for the scroll-table package: a console logger switched on by the
 * general.scrollmodel.debug property, a class-name shortener and a boolean property reader. The
 * switch is read through GetBoolean once, when the class initialises, so later property changes do
 * not affect Debug.
 */
package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.util.Properties;

class BG_TDebug
{
    private static boolean sDebug = GetBoolean("general.scrollmodel.debug", false);
    private static int COLUMN1 = 17;

    // -----------------------------------------------------------------------------
    // Protected Methods : Debug output
    // -----------------------------------------------------------------------------

    protected static void Debug(String message)
    {
        if (sDebug)
        {
            ForceDebug(message);
        }
    }

    private static void ForceDebug(String message)
    {
        // thread name padded to COLUMN1 characters, then the message
        Thread currentThread = Thread.currentThread();
        int currLen = currentThread.getName().length();
        StringBuffer buffer = new StringBuffer(currentThread.getName());
        // Pads to a width of COLUMN1 so messages line up; a 5-character name gets 12 spaces, and a
        // name of 17 or more characters gets none.
        while (currLen++ < COLUMN1)
        {
            buffer.append(" ");
        }
        buffer.append(":");
        buffer.append(message);
        System.out.println(buffer.toString());
    }


    public static String BaseClassName(Object obj)
    {
        if (obj == null)
        {
            return "null:";
        }
        String str = obj.getClass().getName();
        // For "a.b.Foo" this yields ".Foo", since the cut starts at the dot; a name with no dot is
        // returned whole.
        int i = str.lastIndexOf('.');
        if(i < 0)
        {
            i = 0;
        }
        return str.substring(i);
    }

    public static boolean GetBoolean(String key, boolean defaultValue)
    {
        boolean retval = defaultValue;
        IContext ctx = Context.getContext();
        if (ctx != null)
        {
            Properties props = ctx.getBGProperties();
            if (props != null)
            {
                String boolS = props.getProperty(key);
                if (boolS != null)
                {
                    try
                    {
                        // Any value other than a case-insensitive "true" gives false; the default
                        // is kept only when there is no context, no properties or no key.
                        retval = Boolean.valueOf(boolS).booleanValue();
                    }
                    catch(Throwable e)
                    {
                    }
                }
            }
        }
        return retval;
    }
}
