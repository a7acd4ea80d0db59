package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PL_TUsers
{
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private PL_TUsers()
    {
    }

    /**
     * @param user The template user.
     * @param userTo The users whose favorites need to be set.
     * @throws Exception Thrown when something goes wrong.
     * @return The number of successful copies
     */
    public static int pasteFavorites(A_TUser user, List<A_TUser> userTo) throws Exception
    {
        J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class) ;

        int count = 0 ;
        String source = BG_TUserInfo.FromString(user.getName()).toString2() ;
        for(A_TUser to : userTo)
        {
            // Returns the largest single copy count among the targets, not their sum. For example,
            // targets that received 4 and 6 give 6.
            count = Math.max(proxy.CopyTicFavorites(source, BG_TUserInfo.FromString(to.getName()).toString2()), count) ;
        }

        return count;
    }

    /**
     * @param context The frame context.
     * @param user The template user.
     * @param userTo The users whose favorites need to be set.
     * @throws Exception Thrown when something goes wrong.
     * @return The number of successful copies
     */
    public static int pasteSmartViews(PL_IFrameContext context, A_TUser user, List<A_TUser> userTo) throws Exception
    {
        Map<String,Map<String,Object>> plugins = context.getPluginHandler().getConfigServerData(false) ;

        int count = 0 ;
        String source = BG_TUserInfo.FromString(user.getName()).GetUserId() ;
        for(Map<String,Object> plugin : plugins.values())
        {
            // Plugins with no "filter" entry have no smart views and are skipped.
            Object filterProviderClass = plugin.get("filter") ;
            if(filterProviderClass == null)
            {
                continue ;
            }

            PL_IFilterProvider filterProvider = getFilterProvider(context, (String)filterProviderClass) ;
            try
            {
                int c = 0 ;
                for(A_TUser to : userTo)
                {
                    // Per plugin, the largest count over the targets is kept, and those maxima are
                    // added across plugins. For example, 3 from one provider and 2 from another
                    // gives 5.
                    c = Math.max(c, filterProvider.copyFavorites(source, BG_TUserInfo.FromString(to.getName()).GetUserId())) ;
                }
                count += c ;
            }
            finally
            {
                // The provider is disposed even when a copy throws. The exception still
                // propagates, so the remaining plugins are not processed.
                filterProvider.dispose() ;
            }
        }
        return count;
    }

    /**
     * Copies the views from <code>user</code> to the users in <code>userTo</code>.
     *
     * @param context The frame context.
     * @param user The template user.
     * @param userTo The users whose views need to be set.
     *
     * @throws Exception Thrown when something goes wrong.
     */
    public static void pasteViews(PL_IFrameContext context, A_TUser user, List<A_TUser> userTo) throws Exception
    {
        PL_IPluginHandler handler = context.getPluginHandler() ;

        String source = BG_TUserInfo.FromString(user.getName()).GetUserId() ;

        Map<String, Map<String, Object>> plugins = handler.getConfigServerData(true) ;
        for(String exclude : EXCLUDED_VIEWS)
        {
            // Excluded views are removed before copying, so their visibility is never copied.
            plugins.remove(exclude) ;
        }

        // Source settings must be loaded before isPluginAllowedByAdmins reads them.
        handler.retrieveGlobalPluginSettings(source) ;
        for(A_TUser to : userTo)
        {
            String sz = BG_TUserInfo.FromString(to.getName()).GetUserId() ;

            for(Map<String, Object> plugin : plugins.values())
            {
                String className = (String)plugin.get("class") ;

                // Each target's settings are reloaded and stored again for every plugin, so each
                // plugin's change is saved on its own.
                handler.retrieveGlobalPluginSettings(sz) ;
                // Each plugin's visibility is copied for the three indexes 0 to 2.
                for(int i = 0 ; i < 3 ; i++)
                {
                    boolean adminState = handler.isPluginAllowedByAdmins(source, className, i) ;
                    handler.setPluginVisible(sz, className, i, adminState, "admins") ;
                }
                handler.storeGlobalPluginSettings(sz) ;
            }
        }
    }

    /**
     * @param user The template user.
     * @param userTo The users whose favorites are being set.
     * @throws Exception Thrown when something goes wrong
     */
    @SuppressWarnings("unchecked")
    public static void pasteRedAlerts(PL_IFrameContext context, A_TUser user, List<A_TUser> userTo) throws Exception
    {
        J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class) ;

        // The toggles for all users are kept as one serialized map under a single key. When
        // nothing is stored yet, the map starts empty.
        byte[] data= proxy.RetrieveMiscSetting(PL_TUsers.STORE_KEY, PL_TUsers.STORE_TOGGLE_SETTINGS) ;
        Map<String, Object> allToggles = (data != null) ? (Map<String, Object>)proxy.Bytes2Object(data) : new Hashtable<String, Object>() ;

        Map<String, Object> sourceToggles = (Map<String, Object>)allToggles.get(BG_TUserInfo.FromString(user.getName()).GetUserId()) ;
        for(A_TUser to : userTo)
        {
            String targetKey = BG_TUserInfo.FromString(to.getName()).GetUserId() ;

            // A source user with no toggles clears the targets' entries instead of leaving them
            // unchanged.
            if(sourceToggles == null)
            {
                allToggles.remove(targetKey) ;
            }
            else
            {
                allToggles.put(targetKey, sourceToggles) ;
            }
        }
        // The whole map is written back, including the entries of users who are not targets.
        proxy.StoreMiscSetting(PL_TUsers.STORE_KEY, PL_TUsers.STORE_TOGGLE_SETTINGS, proxy.Object2Bytes(allToggles)) ;
    }

    /**
     * @param userTo The users whose favorites are being reset.
     * @throws Exception Thrown when something goes wrong
     */
    public static void resetFavorites(List<A_TUser> userTo) throws Exception
    {
        J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class) ;

        for(A_TUser to : userTo)
        {
            proxy.SetTicFav(BG_TUserInfo.FromString(to.getName()).toString2(), Collections.emptyList()) ;
        }

        // Broadcast once, after every target is reset.
        broadcastFavoritesChanged() ;
    }

    /**
     * @param context The plugin context
     * @param userTo The users whose favorites are being reset.
     * @throws Exception Thrown when something goes wrong
     */
    public static void resetSmartViews(PL_IFrameContext context, List<A_TUser> userTo) throws Exception
    {
        Map<String, Map<String, Object>> plugins = context.getPluginHandler().getConfigServerData(false) ;
        for(Map<String, Object> plugin : plugins.values())
        {
            Object filterProviderClass = plugin.get("filter") ;
            if(filterProviderClass == null)
            {
                continue ;
            }

            PL_IFilterProvider filterProvider = getFilterProvider(context, (String)filterProviderClass) ;
            try
            {
                for(A_TUser to : userTo)
                {
                    filterProvider.resetFavorites(BG_TUserInfo.FromString(to.getName()).GetUserId()) ;
                }
            }
            finally
            {
                filterProvider.dispose() ;
            }
        }
    }

    /**
     * Broadcasts the favorites changed event.
     */
    private static void broadcastFavoritesChanged()
    {
        try
        {
            Map<String, Object> broadcastData = new HashMap<String, Object>() ;
            broadcastData.put("Type",        "ElemServer") ;  // Tells that the tic server is the broadcaster.
            broadcastData.put("Operation",   "FavTicketsChanged") ;  // Tells that the favorite tics have changed.

            EB_TListener listener = (EB_TListener)Finder.getEBListener() ;
            listener.Broadcast(broadcastData) ;
        }
        catch(Exception exc)
        {
            // A broadcast failure is only printed, so the reset itself still counts as done.
            exc.printStackTrace() ;
        }
    }

    /**
     * @param className The class name.
     * @return An instance of the specified filter provider class.
     * @throws Exception Thrown when something goes wrong.
     */
    private static PL_IFilterProvider getFilterProvider(PL_IFrameContext context, String className) throws Exception
    {
        // The provider is created reflectively through a constructor taking the frame context and
        // then initialised. The caller must dispose it.
        PL_IFilterProvider filterProvider = (PL_IFilterProvider)PL_TClassLoader.LoadObject4Class(className, new Class[] {PL_IFrameContext.class}, new Object[] {context}) ;
        filterProvider.init(context) ;
        return filterProvider;
    }

    /** The list of excluded views. */
    private static final String[] EXCLUDED_VIEWS = { "AA_PlateOverview", "XX_MilestonesOverview" } ;

    /** The red alert key. */
    private static final String STORE_KEY = "RedAlert" ;

    /** The red alert settings entry. */
    private static final String STORE_TOGGLE_SETTINGS = "Toggles" ;
}
