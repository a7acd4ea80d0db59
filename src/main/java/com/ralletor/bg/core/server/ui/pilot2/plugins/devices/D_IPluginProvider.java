/*
 * Exposes a set of category names and looks up a plugin per category.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.util.Set;

public interface D_IPluginProvider {

    Set< String > getCategories();

    D_IPlugin getPlugin( String pCategory );
}
