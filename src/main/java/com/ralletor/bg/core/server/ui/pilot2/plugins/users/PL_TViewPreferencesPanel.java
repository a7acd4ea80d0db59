/*
 * Builds a scrollable list of checkboxes, one for each view in the plugin handler's config data
 * whose "type" contains '1', leaving out two named views, and uses them to show and edit which
 * views a selected user gets. setUser decides on each call which toggles are enabled and which are
 * ticked, from whether the selected user is the caller, whether that user is special and whether
 * the caller is an admin. Each click is written through the plugin handler for positions 0 to 2,
 * stored and then broadcast. A click on the caller's own entry sets a flag that
 * areMyPluginSettingsChanged reports. The toggles stay disabled until setUser is given both users.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PL_TViewPreferencesPanel extends JPanel
{

    /**
     * Keys removed from the config map before the toggles are built, so these views never get a
     * checkbox.
     */
    private final static String [] sExcludedViews = { "AA_PlateOverview",
                                                      "XX_MilestonesOverview" };    
    
    /**
     * Checkboxes in display order. Each one's name holds the plugin's "class" value, which is the
     * key passed to the plugin handler on every lookup and update.
     */
    private Vector<JCheckBox> iToggles;

    
    private PL_IPluginHandler iPluginHandler;
    
    private BG_TUserInfo iSelectedUser = null;
    private BG_TUserInfo iMe = null;
    private boolean iAmIAdmin = false;
    private boolean iMyPluginSettingsChanged = false;
    
    private JLabel iInfoLeft;
    private JLabel iInfoRight;

    private JPanel iTogglesPanel;

    public PL_TViewPreferencesPanel(PL_TModel model, PL_IPluginHandler pluginhandler)
    {
        super(new GridBagLayout());
        setOpaque(false);
        iPluginHandler = pluginhandler;
        
        iToggles = new Vector<JCheckBox>();
        
        iInfoLeft = new JLabel(Loc.translate("users.properties.selectviewsfor", "   "));
        iInfoRight = new JLabel();
        
        iTogglesPanel = new JPanel(new GridBagLayout());
     
        // Any exception while reading plugin data or building the layout ends the build at that
        // point and is shown with Msg.error.
        try
        {
            // The removals below act directly on the map returned here.
            Map pdkeys = pluginhandler.getConfigServerData(true);
    
            // some views are hidden: remove them from the list.
            for (int i = 0; i < sExcludedViews.length; i++)
            {
                pdkeys.remove(sExcludedViews[i]);
            }

            Iterator it = pdkeys.values().iterator();
            while (it.hasNext())
            {
                Hashtable pluginitem = (Hashtable) it.next();
                String loc = (String) pluginitem.get("loc");
                String type = (String) pluginitem.get("class");
                String ptype = (String) pluginitem.get("type");

                // only views whose type contains '1' get a toggle
                if (ptype.indexOf('1') < 0)
                    continue;

                JCheckBox cb = new JCheckBox(Loc.translate(loc));
                cb.setName(type);
                cb.setBorder(BorderFactory.createEmptyBorder(1,3,2,3));
                cb.addActionListener(new ViewToggleActionListener());
                iToggles.add(cb);
            }

            // Sorting happens before the boxes are added, so the rows run by translated label,
            // ignoring case.
            Collections.sort(iToggles, new CheckBoxTextComparator());
            
            GridBagConstraints tpc = new GridBagConstraints();
            tpc.anchor = GridBagConstraints.NORTHWEST;
            tpc.gridy = 0;
            tpc.weightx = 1;
            for (JCheckBox cb : iToggles)
            {
                iTogglesPanel.add(cb, tpc);
                tpc.gridy++;
            }
            // The last glue cell gets weighty 1 and takes the spare height, so the checkboxes stay
            // packed at the top.
            tpc.weighty = 1;
            iTogglesPanel.add(Box.createGlue(), tpc);
            
            BG_TScrollPane togglesScroll = new BG_TScrollPane(iTogglesPanel, 20, 30);

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0,1,2,0);
            c.anchor = GridBagConstraints.WEST;
            add(iInfoLeft, c);
            c.anchor = GridBagConstraints.EAST;
            c.insets.left = 0;
            c.gridx = 1;
            add(iInfoRight, c);
            c.gridwidth = 2;
            c.gridx = 0;
            c.gridy = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill=GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            add(togglesScroll, c);
            
            // Until setUser supplies a selected user, nothing can be toggled.
            setAllTogglesEnabled(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Msg.error(this, e.getMessage());
        }
    }
    
    /**
     * When the selected user is null or the caller is null, all toggles are disabled and unticked.
     * The caller's own entry enables the allowed toggles. A special user or a non-admin caller
     * gets everything disabled and unticked, with a notice on the right. An admin viewing another
     * ordinary user gets every toggle enabled.
     */
    public void setUser(BG_TUserInfo user, boolean specical, BG_TUserInfo me, boolean amiadmin)
    {
        iSelectedUser = user;
        iAmIAdmin = amiadmin;
        iMe = me;
        
        if ((iSelectedUser == null) || (iMe == null))
        {
            setAllTogglesEnabled(false);
            setAllTogglesSelected(false);
            iInfoLeft.setText(Loc.translate("users.properties.selectviewsfor", "   "));
            iInfoRight.setText(null);
            return;
        }
        iInfoLeft.setText(Loc.translate("users.properties.selectviewsfor", iSelectedUser.GetUserId()));
        iInfoRight.setText(null);
        
        // if it's ourselves, we can always toggle; unless special, only
        // the views allowed by the admins stay enabled.
        if (iSelectedUser.GetUserId().equals(iMe.GetUserId()))
        {
            setAllTogglesEnabled(true);
            // The order matters here. All toggles are enabled first so that disableToggles can
            // narrow them to the admin-allowed views. determineToggleStates then sets the ticks.
            disableToggles(iSelectedUser.GetUserId(),specical);
            determineToggleStates(iSelectedUser.GetUserId(),iAmIAdmin);
            return;
        }
        
        // if it's a special user or we're not an admin,
        // disable all checkboxes.
        if (specical || !iAmIAdmin)
        {
            setAllTogglesEnabled(false);
            setAllTogglesSelected(false);
            iInfoRight.setText(Loc.translate("users.role.noviewselect"));
            return;
        }
        
        // now the only case that is left is if it's another user and we're an admin.
        // than we're also allowed to change stuff here.
        if (specical == false && iAmIAdmin)
        {
            setAllTogglesEnabled(true);
            determineToggleStates(iSelectedUser.GetUserId(),iAmIAdmin);
        }
    }
    
    public Vector<JCheckBox> getToggles() { return iToggles; }
    
    public void setMyPluginSettingsChanged(boolean b) { iMyPluginSettingsChanged = b; }
    
    public void setTogglesPanelBackground(Color c)
    {
        iTogglesPanel.setBackground(c);
        for (JCheckBox cb : iToggles)
            cb.setBackground(c);
    }
    
    private void setAllTogglesEnabled(boolean b)
    {
        for (JCheckBox cb : iToggles)
            cb.setEnabled(b);
    }

    /**
     * A box is ticked when any of positions 0, 1 or 2 answers true, and the loop stops at the
     * first hit. For example, a view allowed only at position 2 is still ticked. Admin callers are
     * checked against the admin allowances and other callers against visibility.
     */
    private void determineToggleStates(String user, boolean amiadmin) 
    {
        // Loads the user's global settings before the per-toggle queries below.
        iPluginHandler.retrieveGlobalPluginSettings(user);
        
        for (JCheckBox cb : iToggles)
        {
            boolean visible = false;

            for (int p = 0; (p < 3) && !visible; p++)
            {
                if (amiadmin)
                {
                    if (iPluginHandler.isPluginAllowedByAdmins(user, cb.getName(), p))
                        visible = true;
                }
                else
                {
                    if (iPluginHandler.isPluginVisible(user, cb.getName(), p)) 
                        visible = true;
                }
                    
            }
            
            if (visible)
                cb.setSelected(true);
            else
                cb.setSelected(false);
        }
    }
    
    private void disableToggles(String user, boolean isspecial)
    {
        // For special users nothing is disabled, so every toggle keeps the enabled state set by
        // the caller.
        if (isspecial) return;
        
        iPluginHandler.retrieveGlobalPluginSettings(user);
        
        for (JCheckBox cb : iToggles)
        {
            boolean allowed= false;
            
            // A toggle stays enabled if the admins allow the view at any of the three positions.
            for (int p = 0; (p < 3) && !allowed; p++)
            {
                if (iPluginHandler.isPluginAllowedByAdmins(user, cb.getName(), p))
                    allowed = true;
            }
            
            if (allowed)
                cb.setEnabled(true);
            else
                cb.setEnabled(false);
        }
        
    }


    private void setAllTogglesSelected(boolean b)
    {
        for (JCheckBox cb : iToggles)
            cb.setSelected(b);
    }

    public boolean areMyPluginSettingsChanged() { return iMyPluginSettingsChanged; }
    
    private class CheckBoxTextComparator implements Comparator<JCheckBox>
    {
        public int compare(JCheckBox o1, JCheckBox o2) { 
            return o1.getText().compareToIgnoreCase(o2.getText()); }
    }

    
    
    private class ViewToggleActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JCheckBox cb = (JCheckBox) e.getSource();
            // The clicked box is already unticked at this point, so the check only counts the
            // other boxes. If it was the last enabled, ticked one, it is ticked again and an error
            // is shown.
            if (!cb.isSelected() && !isAtLeastOneViewRemaining())
            {
                cb.setSelected(true);
                Msg.error(PL_TViewPreferencesPanel.this, 
                          Loc.translate("users.properties.err.minoneview"));
                return;
            }
            
            // The minimum-one rule above still applies even when no user is selected, but nothing
            // is saved in that case.
            if ((iSelectedUser == null)
                || (iMe == null))
                return;

            // Fresh settings are loaded before writing, so the three updates below apply on top of
            // the current stored values.
            PL_TViewPreferencesPanel.this.iPluginHandler.retrieveGlobalPluginSettings(iSelectedUser.GetUserId());
            // The role string sent with each change: "admins" for an admin caller, otherwise
            // "user".
            String user = iAmIAdmin ? "admins" : "user";
            
            // The same choice is written for positions 0 to 2, the same three positions that
            // determineToggleStates reads back.
            for (int i=0; i<3; i++)
                iPluginHandler.setPluginVisible(iSelectedUser.GetUserId(), cb.getName(), i, cb.isSelected(), user);
            
            // Storing before firing means listeners that react to the change already see the saved
            // settings.
            iPluginHandler.storeGlobalPluginSettings(iSelectedUser.GetUserId());
            iPluginHandler.firePluginSettingsChanged();
            
            // Only edits to the caller's own entry raise the flag. It is never cleared here;
            // setMyPluginSettingsChanged resets it.
            if (iSelectedUser.GetUserId().equals(iMe.GetUserId()))
                iMyPluginSettingsChanged = true;
        }
        
        private boolean isAtLeastOneViewRemaining() 
        {
            Iterator<JCheckBox> it = iToggles.iterator();
            while (it.hasNext())
            {
                JCheckBox cb = it.next();
                // Ticked boxes that are disabled, such as views the admins have not allowed, do
                // not count as a remaining view.
                if (cb.isEnabled() && cb.isSelected()) 
                    return true;
            }
            return false;
        }
    };

}
