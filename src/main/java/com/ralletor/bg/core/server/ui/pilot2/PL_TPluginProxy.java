package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * A proxy for a plugin. It takes care of lazily loading the actual plugin
 * through reflection.
 */
public class PL_TPluginProxy implements PL_IPluginProxy
{
    /**
     * Constructor.
     *
     * @param ctx The frame context.
     * @param tree Subtree from the Pilot configuration file.
     */
    public PL_TPluginProxy(PL_IFrameContext ctx,
                           BG_TTree tree)
    {
        // Every lazy load below passes this same context, both as the single constructor argument
        // and to init.
        mFrameContext = ctx;
        // The "class" entry is required. If it is null or empty, construction fails with
        // IllegalArgumentException, so no proxy exists without a class name.
        mClassName = (String)tree.GetDataOfChild("class", 
            '/');
        if (mClassName == null || mClassName.isEmpty())
            throw new IllegalArgumentException(
                   "Pilot plugin with invalid class: " + mClassName);

        // The display name is translated once here. Later lookups return this stored string.
        mName = Loc.translate((String)tree.GetDataOfChild(
            "loc", '/'));
        // If "icon" is missing or cannot be found, createImage falls back to the generic
        // "view_files" icon.
        mIcon = createImage((String)tree.GetDataOfChild(
            "icon", '/'));
        // This is null when "shortcut" is missing or empty.
        mKeyStroke = createKeyStroke((String)tree.GetDataOfChild(
            "shortcut", '/'));
        // Optional. Null or empty means no badge provider is loaded, and getCount returns null.
        mBadgeContentClassName = (String)tree.GetDataOfChild(
            "badgeContent", '/');
        mCategory = (String)tree.GetDataOfChild("category",
            '/');
        // Optional. Null or empty makes getFilterProvider return null without trying to load
        // anything.
        mFilterProviderClassName = (String)tree.GetDataOfChild(
            "filter", '/');

        // The small and large icons are the same object, so getIcon and getLargeIcon return the
        // same instance.
        mSmallIcon = mIcon;

        // Register as property change listener at the badge content provider
        // so we can forward relevant change events to our own listeners.
        // Badge content is created eagerly, unlike the plugin; each provider that
        // getBadgeContentProvider loads gets the handler.
        mBadgeContentChangedHandler = new BadgeContentChangedHandler();
        getBadgeContentProvider();

    }

    /**
     * Sets the user preferences for the plugin. This data is made available
     * to the plugin.
     *
     * @param userPreferences The preferences.
     */
     public void setPreferences(
        Hashtable<String, Object> userPreferences)
    {
        // The table is stored by reference. Each plugin later reads only the entry keyed by its
        // own class name.
        mPreferences = userPreferences;
    }

    // ### Implementation of the PL_IPluginProxy interface ###

    /** @see PL_IPluginProxy#getFrameContext() */
    public PL_IFrameContext getFrameContext()
    {
        return mFrameContext;
    }

    /** @see PL_IPluginProxy#getName() */
    public String getName()
    {
        return mName;
    }

    /** @see PL_IPluginProxy#getIcon() */
    public ImageIcon getIcon()
    {
        return mSmallIcon;
    }

    /** @see PL_IPluginProxy#getLargeIcon() */
    public ImageIcon getLargeIcon()
    {
        return mIcon;
    }

    /** @see PL_IPluginProxy#getCategory() */
    public String getCategory()
    {
        return mCategory;
    }

    /** @see PL_IPluginProxy#getCount() */
    public Integer getCount()
    {
        // Null means either no badge class is configured or loading it failed.
        if (getBadgeContentProvider() != null)
            return getBadgeContentProvider().getCount();

        return null;
    }

    /** @see PL_IPluginProxy#getClassName() */
    public String getClassName() { return mClassName; }

    /**
     * Returns the user preferences set for the plugin.
     *
     * @return The preferences.
     */
    public Object getPreferences()
    {
       return mPreferences;
    }

    /** @see PL_IPluginProxy#getPlugin() */
    public PL_IPlugin getPlugin()
    {
        // Lazy load. After a failed load mPlugin stays null, so every later call tries again and
        // reports the error again.
        if (mPlugin == null)
        {
            PL_IPlugin plugin = null;
            try
            {
                // These describe the single PL_IFrameContext argument used to instantiate the
                // plugin class.
                Class[] classTypes =
                    new Class[] { PL_IFrameContext.class };
                Object[] classValues =
                    new Object[] { mFrameContext };

                Object object = PL_TClassLoader.LoadObject4Class(mClassName, 
                    classTypes, classValues);
                if (object instanceof PL_IPlugin)
                {
                    plugin = (PL_IPlugin)object;
                    // init runs before the preferences are handed over.
                    plugin.init(mFrameContext);
                    // The plugin gets only the value stored under its class name. It gets null
                    // when no preferences were set or none exist for it.
                    plugin.SetUserPreferences(
                        mPreferences != null ? mPreferences.get(mClassName) :
                        null);
                }
                else
                {
                    // If the object is the wrong type, it is dropped and the error is reported.
                    // mPlugin stays null.
                    Msg.error(null, 
                        Loc.translate("p.err.EXC_PLUGIN_UNEXPCLS", mClassName),
                        new Object[0]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                Msg.error(
                    null, 
                    Loc.translate("p.err.LOAD_PLUGIN", mClassName, 
                        e.toString()), 
                    e);
            }

            mPlugin = plugin;
        }

        return mPlugin;
    }

    /** @see PL_IPluginProxy#getKeyStroke() */
    public KeyStroke getKeyStroke()
    {
        return mKeyStroke;
    }

    /** @see PL_IPluginProxy#setSearchName(String)  */
    public void setSearchName(String name)
    {
        String oldSearchName = mSearchName;
        mSearchName = name;
        // PropertyChangeSupport sends no event when the old and new names are equal and non-null.
        firePropertyChange("searchName", oldSearchName, mSearchName);
    }

    /** @see PL_IPluginProxy#getSearchName() */
    public String getSearchName()
    {
        return mSearchName;
    }

    /** @see PL_IPluginProxy#setSearchState(Object) */
    public void setSearchState(Object state)
    {
        mSearchState = state;
    }

    public Object getSearchState()
    {
        return mSearchState;
    }

    /** @see PL_IPluginProxy#getBadgeContent() */
    public PL_IBadgeContent getBadgeContent()
    {
        return mBadgeContentProvider;
    }

    /** @see PL_IPluginProxy#getBadgeContentClassName() */
    public String getBadgeContentClassName()
    {
        return mBadgeContentClassName;
    }

    /** @see PL_IPluginProxy#isLoaded() */
    public boolean isLoaded()
    {
        // True only after a successful getPlugin and before dispose.
        return mPlugin != null;
    }

    /** @see PL_IPluginProxy#dispose() */
    public void dispose()
    {
        if (mBadgeContentProvider != null)
        {
            // The listener is detached before destroy, so count changes raised during teardown are
            // not forwarded.
            mBadgeContentProvider.removePropertyChangeListener(
                mBadgeContentChangedHandler);

            mBadgeContentProvider.destroy();
            mBadgeContentProvider = null;
        }

        if (mFilterProvider != null)
        {
            mFilterProvider.dispose();
            mFilterProvider = null;
        }

        // Each field is nulled, so a later getPlugin, getFilterProvider or getCount loads a fresh
        // instance.
        if (mPlugin != null)
        {
            mPlugin.destroy();
            mPlugin = null;
        }
    }

    /** @see PL_IPluginProxy#getFilterProvider() */
    public PL_IFilterProvider getFilterProvider()
    {
        // With no filter class configured, there is no provider and no load attempt on any call.
        if (mFilterProviderClassName == null || 
            mFilterProviderClassName.length() == 0)
        {
            return null;
        }

        // Same lazy pattern as getPlugin: a failed load leaves the field null and is retried on
        // the next call.
        if (mFilterProvider == null)
        {
            PL_IFilterProvider filterProvider = null;
            try
            {
                Class[] classTypes =
                    new Class[] { PL_IFrameContext.class };
                Object[] classValues =
                    new Object[] { mFrameContext };
                Object object = PL_TClassLoader.LoadObject4Class(
                    mFilterProviderClassName, 
                    classTypes, 
                    classValues);

                if (object instanceof PL_IFilterProvider)
                {
                    filterProvider = (PL_IFilterProvider)object;
                    filterProvider.init(mFrameContext);
                }
                else
                {
                    Msg.error(
                        null, 
                        Loc.translate(
                            "p.err.EXC_PLUGIN_UNEXPCLS", 
                            mFilterProviderClassName), 
                        new Object[0]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Msg.error(
                    null, 
                    Loc.translate(
                        "p.err.LOAD_PLUGIN", 
                        mFilterProviderClassName, 
                        e.toString()),
                    e);
            }

            mFilterProvider = filterProvider;
        }

        return mFilterProvider;
    }

    /** @see PL_IPluginProxy#getImplicitFilter() */
    public PL_TFilter getImplicitFilter() {
        // This proxy never supplies an implicit filter.
        return null;
    }

    // ### Property change listener support ###

    /** @see PL_IPluginProxy#addPropertyChangeListener(PropertyChangeListener) */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    /** @see PL_IPluginProxy#removePropertyChangeListener(PropertyChangeListener) */
    public void removePropertyChangeListener(
        PropertyChangeListener listener)
    {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Fires a property change event.
     *
     * @param propertyName Name of the changed property.
     * @param oldValue Old property value.
     * @param newValue New property value.
     */
    protected void firePropertyChange(
        String propertyName, 
        Object oldValue, 
        Object newValue)
    {
        mPropertyChangeSupport.firePropertyChange(
            propertyName, 
            oldValue, 
            newValue);
    }

    /**
     * Returns the lazily loaded badge content provider.
     *
     * @return The badge content provider. May return null if no provider is
     *         assigned.
     */
    private PL_IBadgeContent getBadgeContentProvider()
    {
        // A null or empty class name means no provider, and nothing is loaded.
        if (mBadgeContentClassName != null &&
            mBadgeContentClassName.length() != 0)
        {
            if (mBadgeContentProvider == null)
            {
                PL_IBadgeContent badgeContent = null;
                try
                {
                    Class[] classTypes =
                        new Class[] { PL_IFrameContext.class };
                    Object[] classValues =
                        new Object[] { mFrameContext };
                    Object object = PL_TClassLoader.LoadObject4Class(
                        mBadgeContentClassName, 
                        classTypes, 
                        classValues);

                    if (object instanceof PL_IBadgeContent)
                    {
                        badgeContent = (PL_IBadgeContent)object;
                        badgeContent.init(mFrameContext);
                    }
                    else
                    {
                        Msg.error(
                            null, 
                            Loc.translate(
                                "p.err.EXC_PLUGIN_UNEXPCLS", 
                                mBadgeContentClassName), 
                            new Object[0]);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Msg.error(
                        null, 
                        Loc.translate(
                            "p.err.LOAD_PLUGIN", 
                            mBadgeContentClassName, 
                            e.toString()),
                        e);
                }

                // Null after a failure, so every getCount call retries the load.
                mBadgeContentProvider = badgeContent;
                if (mBadgeContentProvider != null)
                {
                    mBadgeContentProvider.addPropertyChangeListener(
                        mBadgeContentChangedHandler);
                }
            }

            return mBadgeContentProvider;
        }

        return null;
    }

    /**
     * Creates and returns an icon for the plugin. If the icon is not found,
     * then a generic default icon is returned.
     *
     * @param iconPath Name of the icon.
     * @return Icon for the plugin.
     */
    private static ImageIcon createImage(String iconPath)
    {
        if (iconPath != null)
        {
            BG_TImageIcon icon = BG_TImageIcon.LoadImageFor(iconPath);
            if (icon != null && icon.isFound())
                return icon;
        }

        // Generic icon, shared with PL_TPluginTree's prototype icon.
        return BG_TImageIcon.LoadImageFor("view_files");
    }

    /**
     * Creates an accelerator for the plugin. The accelerator definition in
     * the Pilot configuration file uses a custom format that is parsed by
     * this method and then translated into a KeyStroke object.
     *
     * @param definition The accelerator definition.
     * @return The accelerator. May be null if the definition was null or
     *         empty.
     */
    private static KeyStroke createKeyStroke(String definition)
    {
        KeyStroke keyStroke = null;

        // A null or "" definition yields no accelerator.
        if (definition != null && !definition.equals(""))
        {
            char key = 0;
            int modifiers = 0;
            // The format is "<key>_<modifier>_...". For example, "S_DEF_SHIFT" gives key 'S' with
            // the menu shortcut mask plus SHIFT_DOWN_MASK.
            StringTokenizer tok = new StringTokenizer(definition, "_");

            // First token must be the key.
            String keyStr = tok.nextToken();
            // A single character is taken as it is. Named keys are matched ignoring case. Any
            // other word contributes only its first character, so "F5" yields 'F'.
            if (keyStr.length() == 1)
                key = keyStr.charAt(0);
            else if (keyStr.equalsIgnoreCase("delete"))
                key = 127;
            else if (keyStr.equalsIgnoreCase("insert"))
                key = 155;
            else if (keyStr.equalsIgnoreCase("home"))
                key = 36;
            else if (keyStr.equalsIgnoreCase("end"))
                key = 35;
            else if (keyStr.equalsIgnoreCase("LEFT"))
                key = 37;
            else if (keyStr.equalsIgnoreCase("RIGHT"))
                key = 39;
            else
                key = keyStr.charAt(0);

            // Remaining tokens are modifiers.
            while(tok.hasMoreTokens())
            {
                String modifierStr = tok.nextToken();

                // Modifier names are case-sensitive, unlike the key names. Unknown tokens are
                // skipped silently.
                if (modifierStr.equals("ALT"))
                    modifiers += KeyEvent.ALT_DOWN_MASK;
                else if (modifierStr.equals("DEF"))
                    modifiers += Toolkit.getDefaultToolkit().
                        getMenuShortcutKeyMask();
                else if (modifierStr.equals("SHIFT"))
                    modifiers += KeyEvent.SHIFT_DOWN_MASK;
            }

            // The char widens to int, so the getKeyStroke(int, int) overload is chosen and the
            // value is used as a key code, not as a typed character.
            keyStroke = KeyStroke.getKeyStroke(key, modifiers);
        }

        return keyStroke;
    }

    // ### Inner class ###

    private class BadgeContentChangedHandler implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Only "count" is forwarded. It is re-fired with this proxy as the event source.
            if ("count".equals(
                e.getPropertyName()))
            {
                firePropertyChange("count", e.getOldValue(),
                    e.getNewValue());
            }
        }
    }

    // ### Instance variables ###

    /** 
     * The PropertyChangeSupport object used for notifying property change
     * listeners.
     */
    private PropertyChangeSupport mPropertyChangeSupport =
        new PropertyChangeSupport(this);

    private PL_IFrameContext mFrameContext;
    private String mClassName, mName;
    private ImageIcon mIcon, mSmallIcon;
    private String mCategory;
    private KeyStroke mKeyStroke;
    private String mBadgeContentClassName;
    private String mFilterProviderClassName;
    /**
     * Keyed by plugin class name.
     */
    private Map<String, Object> mPreferences;

    /**
     * Null until getPlugin succeeds, and again after dispose.
     */
    private PL_IPlugin mPlugin;
    private PL_IBadgeContent mBadgeContentProvider;
    private PL_IFilterProvider mFilterProvider;
    private BadgeContentChangedHandler mBadgeContentChangedHandler;

    /**
     * Every change fires "searchName".
     */
    private String mSearchName;
    private Object mSearchState;
}
