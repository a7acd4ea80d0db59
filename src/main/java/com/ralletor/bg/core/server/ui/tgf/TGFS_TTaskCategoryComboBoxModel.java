/*
 * Fills a combo box with the distinct task categories of the tickets in a table, after a leading
 * "All" entry. Calling setTickets is the only way the list is rebuilt. The rebuild reads the
 * ticket proxy in column 0 of each row, keeps one entry per category ID, and sorts the entries
 * case-insensitively by their text.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

class TGFS_TTaskCategoryComboBoxModel extends DefaultComboBoxModel {
    
    private static final long serialVersionUID = 1L;

    /**
     * ID given to the synthetic leading entry, which is not taken from any ticket.
     */
    public static final String ALL_CATEGORIES = "All";

    private TGFS_TTicketTableModel mTickets;

    public void setTickets(TGFS_TTicketTableModel model) {

        mTickets=model;
        updateCategories();
    }
    
    private void updateCategories() {

        // A null model leaves the current entries in place.
        if (mTickets==null) return;
        
        // build list of categories
        Map<String,BG_TLocalizedObject> theCategoryMap = new HashMap<String,BG_TLocalizedObject>(20);
        for (int ii=0; ii<mTickets.getRowCount(); ii++) {
            TGFS_ITicketProxy theTicket = (TGFS_ITicketProxy) mTickets.getValueAt(ii, 0);
            String theCategoryID = theTicket.getTask().getCategoryID();
            // The first ticket seen for an ID supplies its name, so a different name on a later
            // ticket with the same ID is ignored.
            if (!theCategoryMap.containsKey(theCategoryID))
            {
                String theCategoryName = theTicket.getTask().getCategoryName();
                theCategoryMap.put( theCategoryID, new BG_TLocalizedObject(theCategoryID, theCategoryName) );
            }
        }

        // create array of categories and sort them
        ArrayList<BG_TLocalizedObject> theCategoryArray = new ArrayList<BG_TLocalizedObject>(theCategoryMap.values());
        Collections.sort(theCategoryArray, new Comparator<BG_TLocalizedObject>()
        {
            public int compare(BG_TLocalizedObject theObject1, BG_TLocalizedObject theObject2)
            {
                // For example, "alpha" sorts before "Beta" because case is ignored.
                return theObject1.toString().compareToIgnoreCase(theObject2.toString());
            }
        });

        // update data model
        removeAllElements();
        // Added right after clearing and before the sorted categories, so it always sits at index
        // 0.
        addElement(new BG_TLocalizedObject(ALL_CATEGORIES, Loc.translate("tgf.name.allCategories")));
        Iterator<BG_TLocalizedObject> it = theCategoryArray.iterator();
        while (it.hasNext()) {
            addElement(it.next());
        }
    }
}
