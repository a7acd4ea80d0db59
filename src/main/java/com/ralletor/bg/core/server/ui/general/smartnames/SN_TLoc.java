package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Translates the texts of smart names: category names ("templates.categories.x"), descriptions
 * and action names. The translation databases of smart names are added on first use, so the
 * texts are found wherever smart names are shown. A text that is no key, e.g. the description a
 * user typed for his own smart name, comes back unchanged; null gives "".
 */
public final class SN_TLoc
{
    private static boolean sDatabasesAdded = false;

    private SN_TLoc()
    {
    }

    public static String translate(String aKey)
    {
        if (aKey == null)
        {
            return "";
        }
        AddDatabases();
        return Loc.translate(aKey);
    }

    public static String translate(String aKey, Object[] aArguments)
    {
        if (aKey == null)
        {
            return "";
        }
        AddDatabases();
        return Loc.translate(aKey, aArguments);
    }

    private static synchronized void AddDatabases()
    {
        if (!sDatabasesAdded)
        {
            sDatabasesAdded = true;
            Loc.addDatabase("templates");
            Loc.addDatabase("smartnames");
        }
    }
}
