/*
 * Keeps a sortable Swing table of milestone definitions loaded through an MS_TProxy, with one row
 * per definition whose usage fits the model's filter. retrieveData must run first: it fills two
 * vectors, the visible rows and the remaining definitions that the usage filter or the missing
 * product licence excluded. The public add, update and remove methods write through the proxy
 * before changing the visible rows. The *FromEvent methods change only the in-memory vectors and
 * report whether visible rows changed. Sort column and direction are kept so that rows added from
 * events can be resorted the same way.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Color;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class SD_TTableModel extends AbstractTableModel implements BG_IFreeable
{
    /**
     * Column indices; they must follow the order of sColTypes and sColNames, and sColCount (7)
     * must equal the length of both arrays.
     */
    protected static final int          sColName       = 0;
    protected static final int          sColNickname   = 1;
    protected static final int          sColColor      = 2;
    protected static final int          sColIcon       = 3;
    protected static final int          sColComments   = 4;
    protected static final int          sColMilestone  = 5;
    protected static final int          sColPrdStatus  = 6;
    protected static final int          sColCount      = 7;

    // The localization databases must be loaded before the column names are translated.
    static
    {
        // Static initializers run in source order, so this block sits above sColNames; a failure
        // is only printed, so class loading still goes on and the column names are translated
        // anyway.
        try {
            Loc.addDatabase("msnames");
            Loc.addDatabase("statusdef");
        } catch (Throwable anEx) {
            anEx.printStackTrace();
        }
    }

    /**
     * Column classes by index; getLongestValuePerColumn uses them to decide which columns get a
     * sample value.
     */
    private static final Class<?>[]    sColTypes = { String.class, // Name
                                                     String.class, // Nickname
                                                     Color.class, // Color
                                                     ImageIcon.class, // Icon
                                                     String.class, // Comments
                                                     Boolean.class, // Milestone
                                                     Boolean.class, // ProductStatus
                                                   };

    private static final String[]      sColNames = { Loc.translate("sd.model.col.name"), // Name
                                                     Loc.translate("sd.model.col.nick"), // Nickname
                                                     Loc.translate("sd.model.col.color"), // Color
                                                     Loc.translate("sd.model.col.icon"), // Icon
                                                     Loc.translate("sd.model.col.comm"), // Comments
                                                     Loc.translate("sd.model.col.mil"), // Milestone
                                                     Loc.translate("sd.model.col.prd"), // ProductStatus
                                                   };

    /**
     * Rows shown by the table; null until retrieveData runs, so row access and lookups before that
     * throw NullPointerException.
     */
    private Vector<MS_TNameWrapper>              iMilestoneDefs = null;
    /**
     * Definitions excluded from the table; they are kept so that duplicate checks and event
     * lookups still find them.
     */
    private Vector<MS_TNameWrapper>              iRemainingDefs = null;

    private MS_TProxy                    iMSProxy;

    /**
     * Usage filter; null accepts every definition whose usage is not excluded by the licence
     * check.
     */
    private Short                               iUsage = null;
    private boolean                             iHasBSProductsLic = true;

    /**
     * Default sort is by name, ascending; sortMilestoneDefinitions replaces both values before it
     * sorts.
     */
    private int                                 iSortColumn = sColName;
    private boolean                             iSortAscending = true;

    protected MS_TProxy getMSProxy()
    {
        return iMSProxy;
    }

    public SD_TTableModel(MS_TProxy aMSProxy)
    {
        super();
        iMSProxy = aMSProxy;
    }

    public void retrieveData() throws Exception
    {
        // Both vectors are reused when they exist, so earlier references to them see the new
        // content; the loaded rows keep the proxy's order and are not sorted here.
        MS_TNameWrapper[] names = getMSProxy().GetMilestoneDefinitions();
        if (iMilestoneDefs == null)
        {
            iMilestoneDefs = new Vector<MS_TNameWrapper>(names.length);
        }else{
            iMilestoneDefs.clear();
        }
        if (iRemainingDefs == null)
        {
            iRemainingDefs = new Vector<MS_TNameWrapper>(names.length);
        }else{
            iRemainingDefs.clear();
        }

        for (MS_TNameWrapper wrapper : names)
        {
            // The licence check comes before the usage filter, so a definition with usage value 2
            // is excluded without a licence, even when iUsage is null.
            if (!iHasBSProductsLic && wrapper.getUsage() == 2)
            {
                // BS-Products are not licensed for this system.
                iRemainingDefs.addElement(wrapper);
            }
            else if (iUsage == null || wrapper.UsageMatches(iUsage.shortValue()))
            {
                iMilestoneDefs.addElement(wrapper);
            }
            else
            {
                iRemainingDefs.addElement(wrapper);
            }
        }
        // Rows can be added and removed at any index, so the whole table is announced as changed.
        fireTableDataChanged();
    }

    public void addMilestoneDefinition(MS_TNameWrapper aMSDef) throws Exception
    {
        // Null or empty names are ignored silently rather than rejected.
        if (aMSDef == null || aMSDef.getName() == null || aMSDef.getName().equals(""))
        {
            return;
        }

        // The duplicate check is loose: it ignores case, also matches the translated name, and
        // searches the excluded definitions too.
        MS_TNameWrapper same = getMilestoneDefinitionLoose(aMSDef.getName());
        if (same != null)
        {
            throw new MSDefException(MSDefException.sTypeMSDefAlreadyExists, same);
        }

        // The proxy runs first; if it throws, the vector and the table stay unchanged.
        getMSProxy().AddMilestoneName(aMSDef);

        // The new row is appended at the end and is not resorted, unlike rows added from events.
        iMilestoneDefs.addElement(aMSDef);

        int rIndex = iMilestoneDefs.size()-1;
        fireTableRowsInserted(rIndex, rIndex);
    }

    /**
     * Returns true only when the definition becomes a visible row; excluded definitions are filed
     * in iRemainingDefs and the method returns false.
     */
    protected boolean addMSDefFromEvent(MS_TNameWrapper aMSDef)
    {
        if (aMSDef == null || aMSDef.getName() == null || aMSDef.getName().equals(""))
        {
            // Interpret that modification to a null-named MS-def
            // was already handled.
            return false;
        }

        if (!iHasBSProductsLic && aMSDef.getUsage() == 2)
        {
            // This is BS.
            // A user without this license could not be the author of the event.
            iRemainingDefs.addElement(aMSDef);
            return false;
        }
        else if (iUsage == null || aMSDef.UsageMatches(iUsage.shortValue()))
        {
            // This has the same usage as this model.
            MS_TNameWrapper same = getMilestoneDefinitionStrict(aMSDef.getName());
            if (same != null)
            {
                // MS-def is allready present.
                // So return false.
                return false;
            }
            iMilestoneDefs.addElement(aMSDef);

            // Sorting can move any row, so the whole table is announced as changed.
            resortMilestoneDefinitions();

            fireTableDataChanged();
        }
        else
        {
            // This MS-Def is not matching the usage of this model.
            iRemainingDefs.addElement(aMSDef);
            return false;
        }
        return true;
    }

    public void updateMilestoneDefinition(MS_TNameWrapper aMSDef) throws Exception
    {
        // aMSDef contains the new values.
        // We must find the oldMSDef for SQL-update / row index.

        if (aMSDef == null || aMSDef.getName() == null || aMSDef.getName().equals(""))
        {
            return;
        }

        // Only visible rows can be updated; an unknown name returns without any change.
        MS_TNameWrapper oldMSDef = getMilestoneDefinitionStrict(aMSDef.getName());
        if (oldMSDef == null)
        {
            return;
        }

        // updateMSDef carries only the changed fields plus the name, so the proxy call receives a
        // partial record.
        MS_TNameWrapper updateMSDef = new MS_TNameWrapper();
        // Only the changed values are copied; the name identifies the definition.
        boolean changed = false;
        if (updateNeeded(oldMSDef.getNickname(), aMSDef.getNickname()))
        {
            updateMSDef.setNickname(aMSDef.getNickname());
            changed = true;
        }
        if (updateNeeded(oldMSDef.getColor(), aMSDef.getColor()))
        {
            updateMSDef.setColor(aMSDef.getColor());
            changed = true;
        }
        // Icons are byte arrays, so they are compared by content; equals would compare references.
        if (!Arrays.equals(oldMSDef.getIcon(),aMSDef.getIcon()))
        {
            updateMSDef.setIcon(aMSDef.getIcon());
            changed = true;
        }
        if (updateNeeded(oldMSDef.getComments(), aMSDef.getComments()))
        {
            updateMSDef.setComments(aMSDef.getComments());
            changed = true;
        }

        // Usage is boxed so that updateNeeded can compare it like the other fields.
        if (updateNeeded(new Short(oldMSDef.getUsage()), new Short(aMSDef.getUsage())))
        {
            updateMSDef.setUsage(aMSDef.getUsage());
            changed = true;
        }

        if (changed)
        {
            // Store in database.
            MS_TProxy proxy = getMSProxy();
            updateMSDef.setName(oldMSDef.getName());
            // The table is only updated when the proxy reports a positive result; otherwise the
            // old row stays.
            long result = proxy.updateMilestoneDefinition(updateMSDef);
            if (result > 0)
            {
                // Replace old by new at the same row.

                int rIndex = iMilestoneDefs.indexOf(oldMSDef);
                iMilestoneDefs.removeElementAt(rIndex);
                iMilestoneDefs.insertElementAt(aMSDef, rIndex);

                fireTableRowsUpdated(rIndex, rIndex);
            }
        }
    }

    /**
     * Null-tolerant inequality test: null and null need no update, while null and a value, or two
     * unequal values, do.
     */
    private boolean updateNeeded(Object oldObject, Object newObject)
    {
        boolean rNeeded = false;
        if (oldObject == null)
        {
            if (newObject != null)
            {
                rNeeded = true;
            }
        }
        else if (!oldObject.equals(newObject))
        {
            rNeeded = true;
        }

        return rNeeded;
    }

    /**
     * aMSDef must be non-null because its name is read at once. The lookup also searches the
     * excluded definitions, so a definition can move in or out of the table when its usage
     * changes.
     */
    protected boolean updateMSDefFromEvent(MS_TNameWrapper aMSDef)
    {
        boolean rChanged = false;

        MS_TNameWrapper same = getMilestoneDefinitionStrict(aMSDef.getName(),true);
        if (same != null)
        {
            if (iMilestoneDefs.contains(same))
            {
                // Any changed field, icon bytes included, triggers a remove and re-add, so the row
                // is resorted and refiltered against the current usage.
                if (updateNeeded(same.getNickname(), aMSDef.getNickname()) ||
                    updateNeeded(same.getColor(), aMSDef.getColor()) ||
                    updateNeeded(same.getComments(), aMSDef.getComments()) ||
                    updateNeeded(new Short(same.getUsage()), new Short(aMSDef.getUsage())) ||
                    !Arrays.equals(same.getIcon(), aMSDef.getIcon()))
                {
                    // Modify that MS-def.
                    // Changing this vector may cause resorting.
                    boolean changed = removeMSDefFromEvent(aMSDef.getName());
                    // The re-add may file the definition among the excluded ones and return false;
                    // the removal result keeps rChanged true, because a visible row was still
                    // deleted.
                    rChanged = addMSDefFromEvent(aMSDef) || changed;
                }
            }
            else
            {
                // Excluded definitions only matter when their usage changes, because only that can
                // make them pass the filter.
                if (updateNeeded(new Short(same.getUsage()), new Short(aMSDef.getUsage())))
                {
                    // Usage has changed; it may now fit the usage of this GUI.
                    boolean changed = removeMSDefFromEvent(aMSDef.getName());
                    rChanged = addMSDefFromEvent(aMSDef) || changed;
                }
            }
        }
        else
        {
            // This MS-Def should be in this vector.
            // however, we add that MS-Def
            rChanged = addMSDefFromEvent(aMSDef);
        }

        return rChanged;
    }

    public void removeMilestoneDefinition(String aMSName) throws Exception
    {
        if (aMSName == null || aMSName.equals(""))
        {
            return;
        }

        // Only visible rows are searched, so excluded definitions cannot be deleted this way.
        MS_TNameWrapper oldMSDef = getMilestoneDefinitionStrict(aMSName);

        // System definitions are left alone without any signal to the caller.
        if (oldMSDef != null && !oldMSDef.IsSystem())
        {
            getMSProxy().DelMilestoneName(oldMSDef.getName());

            // Remove from vector and update the table.
            int rIndex = iMilestoneDefs.indexOf(oldMSDef);
            iMilestoneDefs.removeElementAt(rIndex);

            this.fireTableRowsDeleted(rIndex, rIndex);
        }
    }

    /**
     * Returns true only when a visible row was deleted; removing an excluded definition fires no
     * table event.
     */
    protected boolean removeMSDefFromEvent(String aMSName)
    {
        boolean rRemoved = false;

        MS_TNameWrapper oldMSDef = getMilestoneDefinitionStrict(aMSName, true);
        if (oldMSDef != null)
        {
            // Remove from vector and update the table.
            int rIndex = iMilestoneDefs.indexOf(oldMSDef);
            if (rIndex >= 0)
            {
                iMilestoneDefs.removeElementAt(rIndex);
                fireTableRowsDeleted(rIndex, rIndex);
                rRemoved = true;
            }
            else
            {
                // MS-Def is not represented in this GUI.
                // Remove it from remaining vector.
                iRemainingDefs.removeElement(oldMSDef);
            }
        }

        return rRemoved;
    }

    /**
     * Deletes the non-system definitions at the given row indices and returns the system ones that
     * were skipped. An empty result means all were deleted, and null means no indices were given.
     * Each index must be a valid visible row.
     */
    public Vector<MS_TNameWrapper> removeMilestoneDefinitions(int[] aRowIndices) throws Exception
    {
        if (aRowIndices != null && aRowIndices.length > 0)
        {
            Vector<MS_TNameWrapper> removable = new Vector<MS_TNameWrapper>(aRowIndices.length);
            Vector<MS_TNameWrapper> sysMS = new Vector<MS_TNameWrapper>(aRowIndices.length);
            // Example: selected rows {3, 1} in a 5-row table give minIndex 4, then 3, then 1, and
            // maxIndex 0, then 3, so min <= max shows that something was removed.
            int minIndex = iMilestoneDefs.size()-1;
            int maxIndex = 0;

            for (int i = 0; i<aRowIndices.length; i++)
            {
                // All indices are resolved before anything is removed, so they still point at the
                // rows the caller selected.
                MS_TNameWrapper oldMSDef = iMilestoneDefs.elementAt(aRowIndices[i]);

                if (!oldMSDef.IsSystem())
                {
                    // Add to removal-list and determine minimum and maximum index.
                    // Do not remove from iMilestoneDefs, it would make aRowIndices invalid.
                    removable.addElement(oldMSDef);

                    if (aRowIndices[i] < minIndex)
                    {
                        minIndex = aRowIndices[i];
                    }
                    if (aRowIndices[i] > maxIndex)
                    {
                        maxIndex = aRowIndices[i];
                    }
                }
                else
                {
                    // System MS-Def
                    sysMS.addElement(oldMSDef);
                }
            }

            Iterator<MS_TNameWrapper> iter = removable.iterator();
            while (iter.hasNext())
            {
                MS_TNameWrapper oldMSDef = iter.next();

                // Each deletion goes to the proxy before the row is removed; an exception here
                // leaves earlier deletions already done and the table not yet notified.
                getMSProxy().DelMilestoneName(oldMSDef.getName());

                // Remove from vector.
                iMilestoneDefs.removeElement(oldMSDef);
            }

            if (minIndex <= maxIndex)
            {
                // The removed rows need not be adjacent, so the whole table is announced as changed.
                this.fireTableDataChanged();
            }

            return sysMS;
        }
        return null;
    }

    /**
     * Matches the raw or the translated name, ignoring case, in the visible rows first and then in
     * the excluded definitions; the first match wins.
     */
    private MS_TNameWrapper getMilestoneDefinitionLoose(String aMSName)
    {
        Iterator<MS_TNameWrapper> iter = iMilestoneDefs.iterator();
        MS_TNameWrapper ms = null;

        while (iter.hasNext())
        {
            ms = iter.next();
            if (ms.getName().equalsIgnoreCase(aMSName))
            {
                return ms;
            }
            else if (Loc.translate(ms.getName()).equalsIgnoreCase(aMSName))
            {
                return ms;
            }
        }

        iter = iRemainingDefs.iterator();
        while (iter.hasNext())
        {
            ms = iter.next();
            if (ms.getName().equalsIgnoreCase(aMSName))
            {
                return ms;
            }
            else if (Loc.translate(ms.getName()).equalsIgnoreCase(aMSName))
            {
                return ms;
            }
        }

        return null;
    }

    private MS_TNameWrapper getMilestoneDefinitionStrict(String aMSName)
    {
        return getMilestoneDefinitionStrict(aMSName, false);
    }

    /**
     * Exact, case-sensitive match on the raw name; the excluded definitions are searched only when
     * aRemainigSeach is true.
     */
    private MS_TNameWrapper getMilestoneDefinitionStrict(String aMSName, boolean aRemainigSeach)
    {
        Iterator<MS_TNameWrapper> iter = iMilestoneDefs.iterator();
        MS_TNameWrapper ms = null;

        while (iter.hasNext())
        {
            ms = iter.next();
            if (ms.getName().equals(aMSName))
            {
                return ms;
            }
        }

        if (aRemainigSeach)
        {
            iter = iRemainingDefs.iterator();
            while (iter.hasNext())
            {
                ms = iter.next();
                if (ms.getName().equals(aMSName))
                {
                    return ms;
                }
            }
        }

        return null;
    }


    /////////////////////////////////////
    /////////////////////////////////////
    ////                             ////
    ////     TableModelInterface     ////
    ////                             ////
    /////////////////////////////////////
    /////////////////////////////////////
    public int getColumnCount()
    {
        return sColCount;
    }

    public int getRowCount()
    {
        return iMilestoneDefs.size();
    }

    public Object getValueAt(int row, int col)
    {
        Object val = null;
        // Rows are looked up by index in iMilestoneDefs; an out-of-range row throws
        // ArrayIndexOutOfBoundsException.
        MS_TNameWrapper wrapper = iMilestoneDefs.elementAt(row);
        switch (col)
        {
        case sColName:
            // The displayed name is translated, while all lookups by name use the raw value.
            val = Loc.translate(wrapper.getName());
            break;
        case sColNickname:
            val = wrapper.getNickname();
            break;
        case sColColor:
            val = wrapper.getColor();
            break;
        case sColIcon:
        {
            byte[] iconBytes = wrapper.getIcon();
            if (iconBytes!=null && iconBytes.length>0)
            {
                val = new ImageIcon(iconBytes);
                break;
            }
        }
            // Without an icon, the comments are returned.
        case sColComments:
            val = wrapper.getComments();
            break;
        case sColMilestone:
            // The Milestone column shows bit 0 of the usage value: for example usage 3 gives true
            // and usage 2 gives false.
            val = ((wrapper.getUsage() & 1) == 1) ? Boolean.TRUE : Boolean.FALSE;
            break;
        case sColPrdStatus:
            // The ProductStatus column shows bit 1: usage 2 shifted right by one is 1, so true;
            // usage 1 gives 0, so false.
            val = ((((short)(wrapper.getUsage() >> 1) & 1) == 1) ? Boolean.TRUE : Boolean.FALSE);
            break;
        default:
            val = null;
        }
        return val;
    }

    public Class<?> getColumnClass(int cIndex)
    {
        return sColTypes[cIndex];
    }

    public String getColumnName(int cIndex)
    {
        return sColNames[cIndex];
    }

    public MS_TNameWrapper getMilestoneDefinition(int aRowIndex)
    {
        return iMilestoneDefs.elementAt(aRowIndex);
    }


    /**
     * Uses equals on the wrapper, so the result depends on how MS_TNameWrapper defines equality.
     */
    public int indexOf(MS_TNameWrapper aMilestoneDef)
    {
        return iMilestoneDefs.indexOf(aMilestoneDef);
    }

    /**
     * Exact match on the raw, untranslated name; -1 when it is absent or null.
     */
    public int indexOf(String aMilestoneName)
    {
        if (aMilestoneName == null)
        {
            return -1;
        }
        for (int i=0; i<iMilestoneDefs.size(); i++)
        {
            if (aMilestoneName.equals(iMilestoneDefs.elementAt(i).getName()))
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns per column the longest string value for string columns,
     * Boolean.TRUE for boolean columns and null for the other columns.
     * 
     * @return
     */
    public Object[] getLongestValuePerColumn()
    {
        // Only the String columns (name, nickname, comments) are scanned. The icon column is
        // declared ImageIcon, so it stays null even when getValueAt returns comments for it.
        Object[] result = new Object[getColumnCount()];
        for (int i=0; i<result.length; i++)
        {
            Class<?> columnClass = getColumnClass(i);
            if (String.class.equals(columnClass))
            {
                int longestLength = -1;
                int longestIndex = -1;
                for (int j=0; j<getRowCount(); j++)
                {
                    Object value = getValueAt(j,i);
                    if (value != null)
                    {
                        String str = (String) value;
                        // The strict comparison keeps the first row on ties; for example lengths
                        // 4, 7, 7 give row 1.
                        if (str.length() > longestLength)
                        {
                            longestLength = str.length();
                            longestIndex = j;
                        }
                    }
                }
                // With no rows, or only null values, the entry stays null.
                if (longestIndex >= 0)
                {
                    result[i] = getValueAt(longestIndex, i);
                }
            }
            else if (Boolean.class.equals(columnClass))
            {
                result[i] = Boolean.TRUE;
            }
        }
        return result;
    }

    /**
     * A one-way switch: nothing in this class sets the flag back. It only affects later
     * retrieveData calls and events.
     */
    public void noBSProductsLic()
    {
        iHasBSProductsLic = false;
    }

    /**
     * The new filter applies from the next retrieveData or event on; current rows are not
     * refiltered and no table event fires.
     */
    public void setUsage(Short aUsage)
    {
        // We leave the remaining definitions as they are.
        iUsage = aUsage;
    }

    protected void sortMilestoneDefinitions(int aColumn, boolean aAscending)
    {
        // An out-of-range column is ignored and keeps the previous sort settings.
        if (aColumn < 0 || aColumn >= getColumnCount())
        {
            return;
        }

        // The settings are stored before sorting so that resortMilestoneDefinitions repeats this
        // exact order. No table event is fired here, so callers must announce the change.
        iSortColumn = aColumn;
        iSortAscending = aAscending;

        if (aColumn == sColName)
        {
            Collections.sort(iMilestoneDefs, new MSNameComparator());
        }
        else if (aColumn == sColNickname)
        {
            Collections.sort(iMilestoneDefs, new MSNicknameComparator());
        }
        else if (aColumn == sColColor)
        {
            Collections.sort(iMilestoneDefs, new MSColorComparator());
        }
        else if (aColumn == sColIcon)
        {
            Collections.sort(iMilestoneDefs, new MSIconComparator());
        }
        else if (aColumn == sColComments)
        {
            Collections.sort(iMilestoneDefs, new MSCommentsComparator());
        }
        else if (aColumn == sColMilestone)
        {
            Collections.sort(iMilestoneDefs, new MSUsageComparator((short) 1));
        }
        else if (aColumn == sColPrdStatus)
        {
            Collections.sort(iMilestoneDefs, new MSUsageComparator((short) 2));
        }

        // Descending order is the ascending sort reversed, so null values, which sort last
        // ascending, come first, and equal rows also swap their order.
        if (!aAscending)
        {
            Collections.reverse(iMilestoneDefs);
        }
    }

    protected void resortMilestoneDefinitions()
    {
        // Used after event-driven additions so that new rows follow the user's current sort.
        sortMilestoneDefinitions(iSortColumn, iSortAscending);
    }

    private class MSNameComparator implements Comparator<MS_TNameWrapper>
    {
        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            // Sorts by the translated name, as displayed, using the collation of the default
            // locale rather than raw character codes.
            return Collator.getInstance().compare(Loc.translate(o1.getName()), Loc.translate(o2.getName()));
        }
    }


    private class MSNicknameComparator implements Comparator<MS_TNameWrapper>
    {
        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            // nullCompare settles any case with a null; only two non-null nicknames reach the
            // collator.
            Integer result = nullCompare(o1.getNickname(), o2.getNickname());
            if (result != null)
            {
                // Do not compre real strings.
                return result.intValue();
            }
            else
            {
                return Collator.getInstance().compare(o1.getNickname(), o2.getNickname());
            }
        }
    }


    private class MSColorComparator implements Comparator<MS_TNameWrapper>
    {
        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            Integer result = nullCompare(o1.getColor(), o2.getColor());
            if (result == null)
            {
                // getRGB packs alpha into the top byte, so an opaque colour (alpha 255) is a
                // negative int and sorts before any colour that is not fully opaque.
                int rgb1 = o1.getColor().getRGB();
                int rgb2 = o2.getColor().getRGB();
                if (rgb1 < rgb2)
                {
                    result = new Integer(-1);
                }
                else if (rgb1 > rgb2)
                {
                    result = new Integer(1);
                }
                else
                {
                    result = new Integer(0);
                }
            }
            return result.intValue();
        }
    }


    private class MSIconComparator implements Comparator<MS_TNameWrapper>
    {
        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            Integer result = nullCompare(o1.getIcon(),o2.getIcon());
            if (result == null)
            {
                // Shorter icons sort first; only arrays of equal length are compared byte by byte.
                int len1 = o1.getIcon().length;
                int len2 = o2.getIcon().length;
                if (len1 < len2)
                {
                    result = new Integer(-1);
                }
                else if (len1 > len2)
                {
                    result = new Integer(1);
                }
                else if (Arrays.equals(o1.getIcon(), o2.getIcon()))
                {
                    result = new Integer(0);
                }
                else
                {
                    byte[] icon1 = o1.getIcon();
                    byte[] icon2 = o2.getIcon();
                    int i = 0;
                    // This loop always stops because the arrays have equal length but are not
                    // equal, so a differing index exists.
                    while (icon1[i] == icon2[i])
                    {
                        i++;
                    }
                    // Bytes are compared as signed values, so a byte of 0x80 or higher sorts below
                    // 0x7F.
                    result = new Integer(icon1[i] < icon2[i] ? -1 : 1);
                }
            }
            return result.intValue();
        }

    }


    private class MSCommentsComparator implements Comparator<MS_TNameWrapper>
    {
        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            Integer result = nullCompare(o1.getComments(), o2.getComments());
            if (result != null)
            {
                // Do not compre real strings.
                return result.intValue();
            }
            else
            {
                return Collator.getInstance().compare(o1.getComments(), o2.getComments());
            }
        }
    }


    /**
     * Sorts definitions that match the given usage before those that do not; the order within each
     * group is kept because Collections.sort is stable.
     */
    private class MSUsageComparator implements Comparator<MS_TNameWrapper>
    {
        private short iUsage;
        public MSUsageComparator(short aUsage)
        {
            iUsage = aUsage;
        }

        public int compare(MS_TNameWrapper o1,
                           MS_TNameWrapper o2)
        {
            int result = 0;
            boolean o1Usage = o1.UsageMatches(iUsage);
            boolean o2Usage = o2.UsageMatches(iUsage);
            if (o1Usage && !o2Usage)
            {
                result = -1;
            }
            else if (!o1Usage && o2Usage)
            {
                result = 1;
            }
            return result;
        }
    }

    /**
     * Returns null only when both values are non-null, which tells the caller to compare the real
     * values. A non-null value counts as smaller, so nulls sort last.
     */
    private Integer nullCompare(Object o1,
                                Object o2)
    {
        Integer result = null;
        if (o1 == null && o2 == null)
        {
            // o1 and o2 equal
            result = new Integer(0);
        }
        else if (o1 != null && o2 == null)
        {
            // o1 greater
            result = new Integer(-1);
        }
        else if (o1 == null && o2 != null)
        {
            // o2 greater
            result = new Integer(1);
        }
        return result;
    }

    // This should really be in a different place / file.
    public class MSDefException extends Exception
    {
        /**
         * The only type code in use; addMilestoneDefinition throws it with the existing definition
         * that clashed.
         */
        public static final int         sTypeMSDefAlreadyExists     = 1;

        private int                iType;
        private MS_TNameWrapper     iMSDef;

        public MSDefException(int aType, MS_TNameWrapper aMSDef)
        {
            super();
            iType = aType;
            iMSDef = aMSDef;
        }

        public int getType()
        {
            return iType;
        }

        public MS_TNameWrapper getMilestoneDefinition()
        {
            return iMSDef;
        }
    }

    @Override
    public void BGFree()
    {
        if(iMilestoneDefs != null)
            iMilestoneDefs.clear();
        if(iRemainingDefs != null)
            iRemainingDefs.clear();
    }
}
