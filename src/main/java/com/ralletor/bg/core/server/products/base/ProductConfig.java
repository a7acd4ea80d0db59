package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class provides access to the products configuration.
 * Each user has its own configuration.
 */
public class ProductConfig {

    /**
     * Use this delimiter to create property tree.
     */
    public static final char KEY_SEPARATOR = '/';

    private Hashtable<String, Object>  iProperties;
    private static Hashtable<String, ProductConfig>  sConfs = new Hashtable();

    private HashSet<PropertiesListener> iPropertiesListeners = new HashSet<PropertiesListener>();

    private ProductConfig() {
        iProperties = new Hashtable<String, Object>();
    }

    /**
     * There is only one instance for each user.
     *
     * @return instance of this config
     */
    public static ProductConfig getInstance() {
        // There is one configuration per user id. It is created on first request and kept in the
        // static table; entries are never removed.
        String userId = UserInfo.Who().GetUserId();

        ProductConfig conf = sConfs.get(userId);
        if (conf == null) {
            conf = new ProductConfig();
            sConfs.put(userId, conf);
        }
        return conf;
    }

    public Hashtable getProperties() {
        return iProperties;
    }

    /**
     * Copies the entries into the existing table, so a table obtained earlier from getProperties
     * stays current. Null just clears it. Listeners are notified in both cases.
     */
    public void setProperties(Hashtable<String, Object> iProperties) {
        this.iProperties.clear();
        if (iProperties != null) {
            this.iProperties.putAll(iProperties);
        }
        firePropertiesChanged();
    }

    /**
     * Set the config.
     * iKey may include the KEY_SEPARATOR to create nested properties.
     *
     * @param iKey     is the identifier
     * @param iValue  is the value
     */
    public void setProperty(String iKey, Object iValue) {
        // A null value is ignored, so setProperty cannot remove an entry. It notifies no listener.
        if (iKey == null || iKey.length() == 0 || iValue == null) {
            return;
        }
        setProperty(iProperties, iKey, iValue);
    }

    /**
     * Strips at most one leading and one trailing KEY_SEPARATOR: "/a/b/" becomes "a/b" and "/"
     * becomes "". A second leading separator stays. "//a" is stored flat under the key "/a"
     * because indexOf then returns 0.
     */
    private String validateKey(String iKey) {
        String key = iKey;

        if (key.length() > 0 && key.charAt(0) == KEY_SEPARATOR) {
            key = key.substring(1);
        }

        if (key.length() == 0) {
            return key;
        }

        if (key.charAt(key.length()-1) == KEY_SEPARATOR) {
            key = key.substring(0, key.length()-1);
        }

        return key;
    }

    private void setProperty(Hashtable<String, Object> iProperties, String iKey, Object iValue) {
        String key = validateKey(iKey);
        if (key.length() == 0) {
            return;
        }

        int sep = key.indexOf(KEY_SEPARATOR);

        // Each segment before a separator names a nested Hashtable, created on demand, so "a/b/c"
        // lands in table a, then table b, under key c. The cast expects any existing value at that
        // segment to be such a table.
        if (sep > 0) {
            String k = key.substring(0, sep);

            Hashtable<String, Object>  subProps = (Hashtable<String, Object>) iProperties.get(k);
            if (subProps == null) {
                subProps = new Hashtable<String, Object>();
                iProperties.put(k, subProps);
            }
            setProperty(subProps, key.substring(sep + 1), iValue);
        } else {
            iProperties.put(key, iValue);
        }
    }

    /**
     * Get the config value.
     * iKey may include the KEY_SEPARATOR to create nested properties.
     *
     * @param iKey       is the identifier
     * @return       the config value or null
     */
    public Object getProperty(String iKey) {
        return getProperty(iKey, (Object) null);
    }

    /**
     * Get the config value.
     * iKey may include the KEY_SEPARATOR to create nested properties.
     *
     * @param iKey     is the identifier
     * @param iDefault is the default value returned if value does not exist
     * @return   the config value or iDefault if config value specified by iKey was not found.
     */
    public Object getProperty(String iKey, Object iDefault) {
        if (iKey == null || iKey.length() == 0) {
            return iDefault;
        }
        return getProperty(iProperties, iKey, iDefault);
    }

    private Object getProperty(Hashtable<String, Object> iProperties, String iKey, Object iDefault) {
        String key = validateKey(iKey);
        if (key.length() == 0) {
            return iDefault;
        }

        int sep = key.indexOf(KEY_SEPARATOR);

        if (sep > 0) {
            String k = key.substring(0, sep);

            Hashtable<String, Object>  subProps = (Hashtable<String, Object>) iProperties.get(k);
            if (subProps == null)
                return iDefault;

            return getProperty(subProps, key.substring(sep + 1), iDefault);
        } else {
            Object p = iProperties.get(key);
            if (p != null)
                return p;
        }

        return iDefault;
    }


    public int getIntProperty(String iKey, int iDefault) {
        // The stored value must be an Integer, or the cast throws ClassCastException. The default
        // is used only when the key is absent; getBoolProperty behaves the same with Boolean.
        return ((Integer)getProperty(iKey, new Integer(iDefault))).intValue();
    }


    /**
     * The Integer stored under iKey in the given properties (user preferences), or iDefault when
     * there are none or the key is absent.
     */
    public static int getIntProperty(Hashtable<String, Object> iProps, String iKey, int iDefault) {
        Object value = (iProps == null) ? null : iProps.get(iKey);
        return (value == null) ? iDefault : ((Integer) value).intValue();
    }

    /**
     * The Boolean stored under iKey in the given properties (user preferences), or iDefault when
     * there are none or the key is absent.
     */
    public static boolean getBoolProperty(Hashtable<String, Object> iProps, String iKey, boolean iDefault) {
        Object value = (iProps == null) ? null : iProps.get(iKey);
        return (value == null) ? iDefault : ((Boolean) value).booleanValue();
    }

    public void setIntProperty(String iKey, int iValue) {
        setProperty(iKey, new Integer(iValue));
    }

    public boolean getBoolProperty(String iKey, boolean iDefault) {
        return ((Boolean)getProperty(iKey, new Boolean(iDefault))).booleanValue();
    }


    public void setBoolProperty(String iKey, boolean iValue) {
        setProperty(iKey, new Boolean(iValue));
    }


    public String getStringProperty(String iKey, String iDefault)  {
        return (String)getProperty(iKey, iDefault);
    }

    public void setStringProperty(String iKey, String iValue) {
        setProperty(iKey, iValue);
    }

    /**
     * Any exception from the license query is logged and reported as false.
     */
    public static boolean isLicense() {
        try {
            return Finder.getLogonServer().FlexInfo( "bsproducts" );
        } catch (Exception e) {
            ProductLog.error(e);
        }
        return false;
    }

    /**
     * Returns the background color of selected entries of a list
     * that does not have the focus.
     *
     * @param iBase the base color
     * @return the brighter color
     */
    public static Color getBrighterColor(Color iBase) {
        return BG_TFocusColor.getFocusLostColor(iBase);
    }

    /**
     * Raises each channel by decrease, capped at 255, then returns a gray midway between the
     * highest and lowest channel, at most 180. Example: (200,100,50) with 40 gives (240,140,90),
     * so v = 90 + 150/2 = 165.
     */
    public static Color getBrighterColor(Color iBase, int decrease) {
        if (iBase == null) {
            return null;
        }
        int r = iBase.getRed();
        int g = iBase.getGreen();
        int b = iBase.getBlue();
        r += decrease;
        g += decrease;
        b += decrease;
        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        // draw a gray whose intensity v lies midway between
        // the highest and the lowest color value.
        int v = Math.min( Math.min(r, g), b) + (Math.max(Math.max(r, g), b) - Math.min(Math.min(r, g), b))/2;
        if (v > 180) {
            v = 180;
        }
        return new Color(v, v, v);
    }

    public static Color getDarkerColor(Color iBase) {
        return getDarkerColor(iBase, 50);
    }

    /**
     * Lowers each channel by decrease, floored at 0, then returns the gray midway between them.
     * Example: (200,100,50) with 50 gives (150,50,0), so v = 150 - 150/2 = 75.
     */
    public static Color getDarkerColor(Color iBase, int decrease) {
        if (iBase == null) {
            return null;
        }
        int r = iBase.getRed();
        int g = iBase.getGreen();
        int b = iBase.getBlue();
        r -= decrease;
        g -= decrease;
        b -= decrease;
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }
        // draw a gray whose intensity v lies midway between
        // the highest and the lowest color value.
        int v = Math.max( Math.max(r, g), b) - (Math.max(Math.max(r, g), b) - Math.min(Math.min(r, g), b))/2;
        if (v < 0) {
            v = 0;
        }
        return new Color(v, v, v);
    }


    /**
     * Listener notified when the properties are replaced.
     */
    public interface PropertiesListener {
        public void propertiesChanged();
    }



    public void addPropertiesListener(PropertiesListener iListener) {
        iPropertiesListeners.add(iListener);
    }

    public void removePropertiesListener(PropertiesListener iListener) {
        iPropertiesListeners.remove(iListener);
    }

    /**
     * Listeners run on the calling thread in unspecified HashSet order; a listener added twice
     * runs once.
     */
    public void firePropertiesChanged() {
        for (PropertiesListener listener : iPropertiesListeners) {
            listener.propertiesChanged();
        }
    }

}
