/*
 * Lazily created singleton mapping device category keys to their UI plugins. The map is filled
 * once, eagerly, with six categories, each plugin built with the shared resource container;
 * callers look plugins up by category or list the category keys.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp.D_TEGIDPPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.genidp.D_TGENIDPPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp.D_THPIDPPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff.D_TTIFFPlugin;

import java.util.Hashtable;
import java.util.Set;

public class D_TPluginProvider
{
    private static PluginProvider mProvider;

    public static D_IPluginProvider getInstance()
    {
        // Created on first call; later calls return the same instance.
        if (mProvider == null) {
            mProvider = new PluginProvider();
        }
        return mProvider;
    }

    private static class PluginProvider implements D_IPluginProvider
    {
        private Hashtable<String, D_IPlugin> mDevicePlugins;

        public PluginProvider()
        {
            mDevicePlugins = new Hashtable<String, D_IPlugin>(2);
            // eagerly initialize the plugins
            mDevicePlugins.put("CDI", new D_TCDIPlugin(BG_TResourceContainer.getInstance()));
            mDevicePlugins.put("TAB", new D_TKongsbergPlugin(BG_TResourceContainer.getInstance()));
            mDevicePlugins.put("HPIDP", new D_THPIDPPlugin(BG_TResourceContainer.getInstance()));
            mDevicePlugins.put("EGIDP", new D_TEGIDPPlugin(BG_TResourceContainer.getInstance()));
            mDevicePlugins.put("GENIDP", new D_TGENIDPPlugin(BG_TResourceContainer.getInstance()));
            mDevicePlugins.put("TIFF", new D_TTIFFPlugin(BG_TResourceContainer.getInstance()));
        }

        /**
         * Returns null for a category that has no registered plugin.
         */
        public D_IPlugin getPlugin(String pCategory)
        {
            return mDevicePlugins.get(pCategory);
        }

        /**
         * Returns the Hashtable's live key view, not a copy.
         */
        public Set<String> getCategories()
        {
            return mDevicePlugins.keySet();
        }
    }
}
