/*
 * Stores and loads per-user settings through a J_TProxy, all under the one context string given at
 * construction. Each name becomes a key through getUserKey, so the same name gives a separate
 * entry for each user. setValue and getValue move raw bytes, while setPreferences and
 * getPreferences move a whole Hashtable written and read with the human-readable streams. A null
 * proxy makes every method a no-op, and every failure is printed and swallowed.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

class BG_TPreferences {

    private J_TProxy mProxy;
    private String mContext;
    private String mUser;

    BG_TPreferences(
        J_TProxy proxy,
        String user,
        String ctx)
    {
        mProxy = proxy;
        mUser = user;
        mContext = ctx;
    }

    protected void setValue(
        String name,
        byte[] val)
    {
        if (null == mProxy)
            return;

        String key = getUserKey(name);
        try {
            // A null value removes the stored entry instead of storing one.
            if (val != null)
                mProxy.StoreMiscSetting(mContext, key, val);
            else
                mProxy.RemoveMiscSetting(mContext, key);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected byte[] getValue(
        String name)
    {
        if (null == mProxy)
            return null;

        byte[] ret = null;
        String key = getUserKey(name);

        try {
            ret = mProxy.RetrieveMiscSetting(mContext, key);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    protected void setPreferences(
        String name,
        Hashtable<Object,Object> prefs)
    {
        if (null == mProxy)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BG_THumanReadableOutputStream bhros = new BG_THumanReadableOutputStream(
            baos);

        String key = getUserKey(name);

        try {
            bhros.WriteObject(prefs);
            byte[] buf = baos.toByteArray();
            mProxy.StoreMiscSetting(mContext, key, buf);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected Hashtable<Object,Object> getPreferences(String key)
    {
        // Starts empty, so a null proxy, a missing entry or a failed read all return an empty
        // table rather than null.
        Hashtable<Object,Object> ret = new Hashtable<Object,Object>();

        if (null == mProxy)
            return ret;

        String prefKey = getUserKey(key);

        try {
            Object o = null;

            byte[] buf = mProxy.RetrieveMiscSetting(
                    mContext, prefKey);

            if (null != buf) {
                InputStream is = new ByteArrayInputStream(buf);

                BG_THumanReadableInputStream bhris =
                    new BG_THumanReadableInputStream(is);

                o = bhris.ReadObject();

                // If the stored object is not a Hashtable, the cast throws, the catch prints it
                // and ret stays the empty table.
                ret = (Hashtable<Object,Object>)o;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    private String getUserKey(String name)
    {
        // For example, name "layout" with user "u1" gives "layout/u1"; with no user the key is
        // just "layout".
        return (null == mUser) ? name : name + "/" + mUser;
    }

}
