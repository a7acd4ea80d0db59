/*
 * Shows plugins as items in three mode tabs built from a config-server tree, and loads each plugin
 * object only when it is first requested. The constructor sets up the model and a popup menu. init
 * must run next: it stores the frame context and plugin handler, and the model then creates the
 * tabs and fills them from the configuration. Each tab keeps two lists that line up with its
 * visible items: plugin class names and shortcuts. Plugins that have been created are shared
 * across tabs through a cache keyed by class name. Selection goes through forceSelection, and
 * BGFree destroys the cached plugins.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.components.outlookbar.DefaultOutlookBarModel;
import com.ralletor.bg.core.server.ui.components.outlookbar.JOutlookBar;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class PL_TOutlookBar extends JOutlookBar implements BG_IFreeable {

    /**
     * Names of the data children read from each plugin's configuration subtree in Build.
     */
    private static final String sSIcon = "icon";
    private static final String sSClass = "class";
    private static final String sSType = "type";
    private static final String sSLoc = "loc";
    private static final String sSShortcut = "shortcut";
    
    /**
     * Constructor parameter types passed to the class loader; they must match iArgs element by
     * element.
     */
    private static final Class[] sArgsClassArr = new Class[] {PL_IFrameContext.class};
    private OutlookBarModel iModel;

    /**
     * Cache of created plugins keyed by configured class name, so a plugin listed in several modes
     * is created once and shared.
     */
    private Hashtable iLoadedPlugins;
    private PL_TFrameContext iContext;
    private PL_IPluginHandler iPluginHandler;
    /**
     * Built on the first plugin load and reused; it holds only the frame context set by init.
     */
    private Object[] iArgs = null;
    /**
     * an array of modal-dependent actions to select any of the views  
     */
    private Object[] iViewActions;
    private JPopupMenu iPMenu = null;

    /**
     * 
     *constructor
     */
    public PL_TOutlookBar() {
        // Passes false to the JOutlookBar constructor before the model replaces the default one.
        super(false);
        iLoadedPlugins = new Hashtable();        
        //create outlookbar model
        iModel = new OutlookBarModel();
        setModel(iModel);
        setAnimationSpeed(10);
        setBorder(UIManager.getBorder("ScrollPane.border"));
        iPMenu = new JPopupMenu();
        // The popup menu holds this single action, shown on a popup trigger anywhere the bar
        // receives mouse events.
        iPMenu.add( new GoToViewPrefsAction( Loc.translate("p.pmi.outlookbar.SELECTVIEWS")));
    }
    
    /**
     * Stores the context and plugin handler and builds the model.
     */
    void init(PL_TFrameContext iContext, PL_IPluginHandler pPluginHandler) {
        // Both fields must be set before iModel.init(), because Build reads the proxy from
        // iContext and the configuration key and visibility from the handler.
        this.iContext = iContext;    
        iPluginHandler = pPluginHandler;
        iModel.init();
    }

    public void SelectPlugin(String pluginClassName) {
        // Keeps the current tab and moves to the given plugin within it, falling back to the first
        // item if the plugin is not listed there.
        Select(getSelectedMode(), pluginClassName);
    }
    
    /**
     * If <code>mode</code> is not <code>null</code>, selects given <code>plugin</code>, specific
     * for given <code>mode</code>. </br>
     * If <code>mode</code> is <code>null</code>, the mode '0' is selected.
     * @param mode
     * @param plugin plugin class name
     */
    void Select( String mode, String plugin ) {
        PL_TDBG.Type(3, "PL_TOutlookBar ", "Select : " + mode + " - " + ( plugin == null ? "null" : plugin ) );
        if( mode != null ) {
            // Mode codes map "CM" to 0, "JM" to 1 and "OM" to 2, so Select("JM", null) selects tab
            // 1, item 0.
            int tabIndex = iModel.GetTabIndex( mode );
            int index = 0;
            if( plugin != null ) {
                index = iModel.GetIndex( mode, plugin );
                // The two milestone plugins stand in for each other: asking for one in a mode that
                // only lists the other selects that other one.
                if( index == -1 ) { // fall back to the other milestone plugin
                    if( plugin.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSOverviewPlugin") ) {
                        index = iModel.GetIndex( mode, "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSPlugin" );
                    } else if( plugin.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSPlugin") ) {
                        index = iModel.GetIndex( mode, "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSOverviewPlugin" );
                    }
                    if( index == -1 ) {
                        // If neither plugin is found, the first item of the tab is selected
                        // instead of passing -1 on.
                        index = 0;
                    }
                }
            }
            this.forceSelection( tabIndex, index );
        } else {
            this.forceSelection( 0, 0 );
        }
    }
    
    Hashtable RetrieveUserSettings() {
        // Delegates to the model, which asks only the plugins already created for their
        // preferences.
        return iModel.RetrieveUserSettings();
    }
    
    void SetUserSettings( Hashtable pUserSettings ) {
        // Settings stored here are applied only to plugins created afterwards, since getPluginAt
        // reads them on first load.
        iModel.SetUserSettings( pUserSettings );
    }
    
    String getSelectedMode() {
        // Returns "" when the selected tab index is outside 0 to 2.
        return iModel.GetMode( this.getSelectedTabIndex() );
    }
    
    String getSelectedView() {
        int index = this.getSelectedItemIndex();
        // With no item selected, the view is reported as the first plugin of the tab.
        if( index == -1 ) {
            index = 0;
        }
        return iModel.GetPlugin( iModel.GetMode( this.getSelectedTabIndex() ), index );
    }
    
    PL_IPlugin getPluginAt( int pMode, int pView ) {
        return iModel.getPluginAt( pMode, pView );
    }
    
    String getPluginNameAt( int pMode, int pView ) {
        // Returns the item's display text, not the plugin class name.
        return (String) (iModel.getValueAt( pMode, pView ));
    }
    
    Action[] getPossibleViewActions() {
        int tab = this.getSelectedTabIndex();
        // Actions are built once per tab and cached in iViewActions, which init creates, so this
        // needs init to have run first.
        if( iViewActions[ tab ] == null ) {
            iViewActions[ tab ] = iModel.ConstructViewActions( tab );
        }
        return (Action[]) iViewActions[ tab ];
    }
    
    /**
     * One menu or keyboard action per bar item, selecting that item on the outer bar.
     */
    class PluginAction extends AbstractAction {
        
        /**
         * Tab and item positions fixed when the action is built.
         */
        int tab, item;
        
        PluginAction( String pName, int pTab, int pItem ) {
            super( pName );
            tab = pTab;
            item = pItem;
        }
        
        public void actionPerformed(ActionEvent e) {
            forceSelection(tab, item);
        }
        
    } // -- end of PluginAction --- 
    
    /**
     * Model that keeps, for each tab, the plugin class names and shortcuts at the same positions
     * as the displayed items.
     */
    class OutlookBarModel extends DefaultOutlookBarModel {

        private ArrayList iPlugins;
        private ArrayList iShortcuts;
        /**
         * Preferences keyed by class name, applied to plugins when they are first created.
         */
        private Hashtable iUserSettings;
        
        OutlookBarModel() {
            iPlugins = new ArrayList();
            iShortcuts = new ArrayList();
        }
        
        void init() {
            // Tabs are added in index order 0, 1, 2, matching the code mapping in GetTabIndex.
            this.addTab( "JobMode" );
            this.addTab( "ContainerMode" );
            this.addTab( "OverviewMode" );
            // initialize array-lists
            for( int i = 0; i < 3; i++ ) {        
                iPlugins.add( i, new ArrayList() );
                // Boolean.FALSE marks an item with no shortcut, so the list stays aligned with the
                // items even where there is no KeyStroke.
                iShortcuts.add( i, new ArrayList() ); // KeyStroke or FALSE (Boolean)
            }
            // One slot per tab, filled lazily by getPossibleViewActions.
            iViewActions = new Object[ 3 ]; // An array of Action-arrays...
            // Build runs last, because addItem needs the per-tab lists created just above.
            this.Build();
        }

        public Action[] ConstructViewActions( int pTab ) {
            // The action array matches the tab's item count, so action i selects item i.
            int length = this.getItemCount( pTab );
            Action[] actions = new Action[ length ];
            String name;
            for( int i = 0; i < length; i++ ) {
                name = (String)this.getValueAt( pTab, i );
                actions[ i ] = new PluginAction( name, pTab, i );
                KeyStroke key = this.getShortcutAt( pTab, i );
                if( key != null ) {
                    // The accelerator is set only when the item has a KeyStroke, so items without
                    // a shortcut get no key binding.
                    actions[ i ].putValue( Action.ACCELERATOR_KEY, key );
                }
            }
            return actions;
        }
        
        private void addItem(
                String pMode,
                String pContent,
                String pIcon,
                String pPluginClass,
                KeyStroke pAcceleratorKey )
        {
            BG_TImageIcon imgIcon =null;
            // A null icon name skips loading and goes straight to the empty placeholder.
            if(null != pIcon)
            {
                imgIcon = BG_TImageIcon.LoadImageFor(pIcon);
            }
            if (null == imgIcon || !imgIcon.isFound())
            {
                // no usable icon: use an empty 30x30 icon instead
                this.addItem(
                        pMode, pContent, new BG_TImageIcon.EmptyIcon(30,30), pPluginClass, pAcceleratorKey);
            }
            else
            {
                // Passing a BG_TImageIcon as Icon selects the overload below, not this method
                // again.
                this.addItem(pMode, pContent, imgIcon, pPluginClass, pAcceleratorKey);               
            }
        }
        
        /**
         * 
         * @param pMode to which mode the item should be added
         * @param pString text shown in the outlooks bar
         * @param pIcon 
         * @param pPluginClass
         */
        private void addItem( String pMode,
                              String pString,
                              Icon pIcon,
                              String pPluginClass,
                              KeyStroke pAcceleratorKey )
        {
            // The mode code gives the tab, and the class name, the shortcut and the visible item
            // are appended at the same position in all three lists.
            int tab = this.GetTabIndex( pMode );
            ArrayList pluginArray = (ArrayList) iPlugins.get( tab );
            // add plugin to its array:
            pluginArray.add( pPluginClass );
            // add shortcut to its array:
            ArrayList keyArray = (ArrayList) iShortcuts.get( tab );
            if( pAcceleratorKey != null ) {
                keyArray.add( pAcceleratorKey );
            } else {
                // A placeholder is added even when there is no key, so getShortcutAt(tab, i)
                // matches item i.
                keyArray.add( Boolean.FALSE );
            }
            // The visible item is appended last, after the class name and shortcut, so all three
            // lists have grown by one.
            super.addItem(tab, pString, pIcon);
        }
        
        KeyStroke getShortcutAt( int pTab, int pItem ) {
            ArrayList keyArray = (ArrayList) iShortcuts.get( pTab );
            if( keyArray == null ) {
                return null;
            }
            Object obj = keyArray.get(pItem);
            // The Boolean placeholder is turned back into null for callers.
            if( obj instanceof Boolean ) {
                return null;
            } else {
                return ((KeyStroke) obj);
            }
        }
        
        public int GetTabIndex( String pMode ) {
            if( pMode.equals("CM") ) {
                return 0;
            } else if( pMode.equals("JM") ) {
                return 1;
            } else if( pMode.equals("OM") ) {
                return 2;
            } else {
                // Any other code, including lower-case ones, gives -1.
                return -1;
            }
        }
        
        public String GetMode( int pIndex ) {
            if( pIndex == 0 ) {
                return "CM";
            } else if( pIndex == 1 ) {
                return "JM";
            } else if( pIndex == 2 ) {
                return "OM";            }
            // The inverse of GetTabIndex, with "" for an index outside 0 to 2.
            return "";
        }
        
        public int getItemCount( String pMode ) {
            return super.getItemCount( this.GetTabIndex( pMode ) ); 
        }
        
        public String GetPlugin( String pMode, int pIndex ) {
            int mode = this.GetTabIndex( pMode );
            // An unknown mode code gives null and not an error.
            if( mode == -1 ) {
                return null;
            }
            ArrayList pluginArray = (ArrayList) iPlugins.get( mode );
            // An empty tab gives null for any index.
            if( pluginArray != null && pluginArray.size() > 0 ) {
                Object o = pluginArray.get( pIndex );
                if( o == null ) {
                    return null;
                }
                return (String) o;
            } else {
                return null;
            }
        }
        
        
        public int GetIndex( String pMode, String pPluginName ) {
            int mode = this.GetTabIndex( pMode );
            ArrayList pluginArray = (ArrayList) iPlugins.get( mode );
            if( pluginArray != null ) {
                // Linear search that returns the first position whose class name equals the given
                // name exactly.
                for( int i = 0; i < pluginArray.size(); i++ ) {
                    if( (((String) pluginArray.get(i)).equals( pPluginName )) ) {
                        return i;
                    }
                }
            }
            return -1;
        }
        
        public PL_IPlugin getPluginAt( int pTabIndex, int pItemIndex ) {
            PL_TDBG.Type( 6, 
                          "PL_TOutlookBar", 
                          "getPluginAt " + pTabIndex + " - " + pItemIndex );

            // -1 is the value GetTabIndex gives for an unknown mode, so an unknown mode gives null
            // here.
            if( pTabIndex == -1 ) {
                return null;
            }
            ArrayList pluginArray = (ArrayList) iPlugins.get( pTabIndex );
            if( pluginArray == null ) {
                return null;
            }
            // An item index past the end gives null rather than an exception.
            if( pItemIndex >= pluginArray.size() ) {
                return null;
            }
            String key = (String) pluginArray.get( pItemIndex );
            // Cached plugins are returned as they are: init and the user preferences are applied
            // only once, at creation.
            if( iLoadedPlugins.containsKey( key ) ) {
                return (PL_IPlugin) iLoadedPlugins.get( key );
            }
            PL_IPlugin plugin = null;
            
            PL_TDBG.Type( 3, 
                          "PL_TOutlookBar", 
                          "LOADING CLASS  " + key );
            Object obj = null;
            try
            {
                // The argument array is created once with the context from init, and later loads
                // reuse it.
                if (iArgs == null)
                {
                    iArgs = new Object[1];
                    iArgs[0] = iContext;
                }
                
                // The loader receives the class name, the parameter type array holding
                // PL_IFrameContext and the argument array holding the frame context.
                obj = PL_TClassLoader.LoadObject4Class(key, sArgsClassArr, iArgs);                

            }
            catch (Throwable e) 
            {
                // A failed load is reported and leaves obj null, so nothing is cached, null is
                // returned and the next call tries again.
                e.printStackTrace();
                Msg.error(PL_TOutlookBar.this,
                        Loc.translate("p.err.LOAD_PLUGIN",key, e.toString()),
                        e);
            }
            
            if (null != obj)
            {
                if (!(obj instanceof PL_IPlugin))
                {
                    Msg.error(PL_TOutlookBar.this, 
                            Loc.translate("p.err.EXC_PLUGIN_UNEXPCLS", key), 
                            new Object[0]);
                }
                // The object is cached before init is called on it.
                iLoadedPlugins.put( key, obj );
                plugin = (PL_IPlugin) obj;
                plugin.init( iContext );
                // Preferences stored under the configured class name are handed to the new plugin
                // if SetUserSettings supplied them earlier.
                if( iUserSettings != null && iUserSettings.containsKey( key ) ) {
                    plugin.SetUserPreferences( iUserSettings.get( key ) );
                }
            }
            return plugin;
        }
        


        private void Build()
        {
            // Reads the plugin list from the config server under the key given by the plugin
            // handler.
            CFS_TProxy p = iContext.GetProxyProvider().GetConfigServerProxy();
            
            Object o;
            try
            {
                o = p.Get(iPluginHandler.getCFSKey());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                // On a config-server failure the error is shown and the tabs stay empty.
                Msg.error(PL_TOutlookBar.this, Loc.translate("p.err.CFS",e.getLocalizedMessage()), e);
                return;
            }
            
            if (o != null && o instanceof BG_TTree)
            {
                BG_TTree tree = (BG_TTree)o;
                
                String[] keys = tree.GetChildrenList();
                Iterator it = null;
                // Child keys are sorted without regard to case, so item order follows the
                // configuration key names, not the display text.
                final SortVector vec = new SortVector(new StringCompareCaseInsensitive());
                for (int i = 0; i < keys.length; i++)
                {
                    vec.add(keys[i]);    
                }
                vec.Sort();

                it = vec.iterator();


                //retrieve user dependent global plugin settings, visibility,...
                iPluginHandler.retrieveGlobalPluginSettings(PL_TFrameContext.GetUser().GetUserId());
                
                while (it.hasNext())
                {
                    String key = (String)it.next();
                    Object child = tree.GetChild(key, 47);
                    if (child != null && child instanceof BG_TTree)
                    {
                        BG_TTree tt = (BG_TTree)child;
                        String classname, type, loc, icon, shortcut;
                        
                        // Each entry subtree supplies class name, type, localization key, icon
                        // name and shortcut pattern, read as strings.
                        classname = (String)tt.GetDataOfChild(sSClass, 47);
                        type = (String)tt.GetDataOfChild(sSType, 47);
                        loc = (String)tt.GetDataOfChild(sSLoc, 47);                        
                        icon = (String)tt.GetDataOfChild(sSIcon, 47);
                        shortcut = (String)tt.GetDataOfChild(sSShortcut, 47);
                        AddPlugin(classname, loc, type, icon, shortcut);
                    }
                    else
                    {
                        // A child that is missing or is not a subtree is reported, and the rest of
                        // the list is still processed.
                        Msg.error(PL_TOutlookBar.this, 
                                Loc.translate("cfsedt.message.EXC_PLUGIN_UNEXPVAL", key, child == null ? "null" : child), 
                                new Object[0]);
                    }
                }
                
            }
            else
            {
                // Shown when the configuration key holds nothing or something that is not a tree.
                Msg.error(PL_TOutlookBar.this, 
                        Loc.translate("pilot.message.EXC_PLUGINKEY", iPluginHandler.getCFSKey(), 
                                      o == null ? "null" : o),
                        new Object[0]);                    
            }
        }
        /**
         * Adds the plugin to every mode in which it is visible for the current user.
         */
        private void AddPlugin(String classname, String loc, String type,
                String icon, String pShortCut )
        {   //get shortcut as keystroke
            
            // A null or empty pattern gives a null key, so the item gets no shortcut.
            KeyStroke shortcutKey = CalculateKeyStroke( pShortCut ); 
         
            
            String userId = PL_TFrameContext.GetUser().GetUserId();

            // Visibility index 0 adds the item to "JM", 1 to "CM" and 2 to "OM". One plugin can
            // appear in several tabs with the same text, icon and shortcut.
            if (iPluginHandler.isPluginVisible(
                    userId, classname, 0))
            {
                addItem( "JM", Loc.translate(loc) , icon, classname, shortcutKey);
            }
            if (iPluginHandler.isPluginVisible(
                    userId, classname, 1))
            {
                addItem( "CM", Loc.translate(loc) , icon, classname, shortcutKey);
            }
            
	        if (iPluginHandler.isPluginVisible(
                        userId, classname, 2))
            {
                addItem( "OM", Loc.translate(loc), icon, classname, shortcutKey );
            }
            
            
        }
        
        public Hashtable RetrieveUserSettings() {
            Hashtable result = new Hashtable();
            // Goes through every tab's class names but asks only plugins already in the cache.
            // Plugins never created add nothing.
            Iterator it = iModel.iPlugins.iterator();
            ArrayList pluginArray;
            String className;
            Object settings;
            PL_IPlugin plugin;
            while( it.hasNext() ) {
                pluginArray = (ArrayList) it.next();
                if( pluginArray != null ) {
                    Iterator it2 = pluginArray.iterator();
                    while( it2.hasNext() ) {
                        className = (String) it2.next();
                        if( iLoadedPlugins.containsKey( className ) ) {
                            plugin = (PL_IPlugin)iLoadedPlugins.get( className );
                            settings = plugin.GetUserPreferences();
                            // Plugins with no preferences are left out of the result.
                            if( settings != null ) {
                                // Keyed by the plugin object's runtime class name. A plugin listed
                                // in several tabs writes the same key again with its own
                                // preferences.
                                result.put( plugin.getClass().getName(), settings );
                            }
                        }
                    }
                }
            }
            return result;
        }

        void SetUserSettings( Hashtable pUserSettings ) {
            this.iUserSettings = pUserSettings;
        }
        
        public void close()
        {
            Iterator it = iPlugins.iterator();
            while (it.hasNext())
            {
                ArrayList al = (ArrayList)it.next();
                Iterator it2 = al.iterator();
                while (it2.hasNext())
                {
                    String s = (String)it2.next();
                    // Removing each plugin from the cache after destroying it means another tab's
                    // entry for the same class finds null and skips it, so each plugin is
                    // destroyed once.
                    PL_IPlugin p = (PL_IPlugin)iLoadedPlugins.get(s);
                    if (p != null)
                    {
                        p.destroy();
                        iLoadedPlugins.remove(s);
                    }
                }                
            }
        }
        
    }    
    
    /**
     * Resolve a KeyStroke, based on a certain pattern in the string
     * @param pStr pattern to resolve, for instance<br/>
     * C_ALT_DEF (for Ctrl, alt and default shortcut. On Windows default == ctrl)<br/>
     * or <br/> 
     * INSERT_ALT                    
     */
    public static KeyStroke CalculateKeyStroke( String pStr )
    {
      
            KeyStroke result = null;
            
            // Null or empty gives no shortcut.
            if( pStr == null || pStr.equals("") )
            {
                return result;
            }
                // Tokens are split on "_": the first names the key, and the rest name modifiers.
                StringTokenizer st = new StringTokenizer( pStr, "_" );
                String s=st.nextToken();
                char ch;
                int i;
                // Multi-character names are matched without regard to case. An unknown name uses
                // its first character, so "PAGE" gives 'P'.
                if( s.length() != 1 ) {
                    if( s.equalsIgnoreCase("delete") ) {
                        ch = KeyEvent.VK_DELETE;
                    } else if( s.equalsIgnoreCase("insert") ) {
                        ch = KeyEvent.VK_INSERT;
                    } else if( s.equalsIgnoreCase("home") ) {
                        ch = KeyEvent.VK_HOME;
                    } else if( s.equalsIgnoreCase("end") ) {
                        ch = KeyEvent.VK_END;
                    } else if( s.equalsIgnoreCase("LEFT") ) {
                        ch = KeyEvent.VK_LEFT;
                    } else if( s.equalsIgnoreCase("RIGHT") ) {
                        ch = KeyEvent.VK_RIGHT;
                    }else
                    {
                        ch = s.charAt(0);
                    }
                } else {
                    // For "C_ALT_DEF", the token "C" has length 1, so ch is 'C'.
                    ch = s.charAt(0);
                }
                
                
                // Modifier masks are added to zero. For "INSERT_ALT", the result is VK_INSERT with
                // ALT_MASK.
                i = 0;
                //analyse the rest of the string, if any
                String currStr;
                while( st.hasMoreTokens() ) {
                    currStr = st.nextToken();
                    // Modifier tokens are compared with case, and any token other than ALT, DEF or
                    // SHIFT is ignored.
                    if( currStr.equals("ALT") ) {
                        i += ActionEvent.ALT_MASK;
                    } else if( currStr.equals("DEF") ) {
                        // DEF uses the platform's menu shortcut modifier from the default toolkit.
                        i += Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                    } else if( currStr.equals("SHIFT") ) {
                        i += ActionEvent.SHIFT_MASK;
                    } 
                }
                // With a char and an int this resolves to the (int keyCode, int modifiers)
                // overload, so ch is used as a key code. For 'C' this equals VK_C.
                return KeyStroke.getKeyStroke( ch, i );
    }
    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        PL_TDBG.Type( 0, "PL_TOutlookBar ", "BGFree");
        // After this the bar holds no model, so methods that delegate to iModel must not be
        // called.
        if( iModel != null ) {
            iModel.close();
        }
        iModel = null;
    }
    
    public void mouseEntered(MouseEvent pEvent)
    {
        super.mouseEntered(pEvent);
    }

    public void mouseExited(MouseEvent pEvent)
    {
        super.mouseExited(pEvent);
        Object button = pEvent.getSource();
    }

    public void mousePressed(MouseEvent pEvent)
    {
        super.mousePressed(pEvent);
        // Both press and release are checked, because Swing platforms differ on which of them
        // reports the popup trigger.
        if(pEvent.isPopupTrigger())
        {
            doPopup(pEvent);
        }
    }

    public void mouseReleased(MouseEvent pEvent)
    {
        super.mouseReleased(pEvent);        
        if(pEvent.isPopupTrigger())
        {
            doPopup(pEvent);
        }
    }

    private void doPopup(MouseEvent pEvent)
    {
        // The menu is placed at the event's coordinates, relative to the component that received
        // the event.
        iPMenu.show((Component)pEvent.getSource(), pEvent.getX(), pEvent.getY());
    }
    
    /**
     * @class GoToViewPrefsAction
     * this action selects the users plugin through the tool handler.
     *
     */
    private class GoToViewPrefsAction extends AbstractAction
    {
        GoToViewPrefsAction( String pName) {
            super( pName);
        }            
    
        /**
         * Sets the users plugin state to 1 through the plugin handler before the tool handler
         * selects that plugin, passing the frame context from init.
         */
        public void actionPerformed(ActionEvent e) {

            //make sure the preferences-menu is visible
            iPluginHandler.setUsersPluginState(1);
            
            final PL_TToolHandler toolhandler = PL_TToolHandler.GetInstance();
            
            //select users menu
            toolhandler.toolselected((Component)e.getSource(),                       
                    Loc.translate("p.m.USERS"),
                    "com.ralletor.bg.core.server.ui.pilot2.plugins.users.PL_TUsersPlugin",
                    "user_16x16",
                    null,
                    iContext);            
        }
    }
}
