/*
 * Backs a Swing ticket table that lists job-folder tickets first and global tickets after them,
 * and can build a combo box model from the same rows. Ticket data is gathered per task name from
 * the registered ticket monitor into a flat vector of sixteen values per ticket, reshaped into
 * Object[] rows indexed by the column constants, then filtered by the Default-name, public-only
 * and predicate rules into the arrays that getValueAt reads. Sorting never moves those rows: each
 * group has a row mapper with one permutation column per sort index, built lazily by GetVal
 * through DoCurrSort and marked valid by per-group flags. Any code that replaces a filtered array
 * must also reallocate its mapper and clear its flags. Icons, the workflow caption and the
 * localized task-name cache are static and shared by every instance.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

/**
 * Listens for changes in the available task names through AvailableActionsChanged and drops its
 * row data in BGFree.
 */
public class TGFS_TTicketSelectionModel extends AbstractTableModel implements TGFS_IAvailableActionsChangeListener, BG_IFreeable
    {
    /**
     * Sub-class names of BG_EException that CalcTicketList2 tells apart: an unknown job folder
     * gets its own message, an illegal path is ignored.
     */
    private static final String sAT_EIllegalPath = "AT_EIllegalPath";
    private static final String sJF_EUnknownJobFolder = "JF_EUnknownJobFolder";
    /**
     * Stored in the description field when a ticket has no user description.
     */
    private static final String sNoUsrDesc = "-";
    /**
     * Texts stored in the sIsPublic field; readers compare with equals, so rows must hold exactly
     * these strings.
     */
    static final String sPublicOn  = "1";
    private static final String sPublicOff = "0";
    /**
     * Texts stored in the sIsLocked field, compared the same way as the public texts.
     */
    private static final String sLockedOn  = "1";
    private static final String sLockedOff = "0";
    /**
     * Joins the localized names of a chain's tasks in GetLocalizedTaskName; getChainTaskName cuts
     * a name at its first occurrence.
     */
    private static final char   sWFPlus = '}';
    /**
     * Caption appended to chain display names; set only by the first GetTicketIcon call, which the
     * constructor makes, so it is null until then.
     */
    static String sWFStr;
    
    /**
     * Indices into each ticket row (Object[sAntCols]); consecutiveListToTableData fills them from
     * each block of sixteen list values, and sAntCols must stay one past the last index.
     */
    protected final static int sFullPath         = 0;
    final static int sTaskName         = 1;
    final static int sTicketName       = 2;
    public final static int sDisplayName       = 3;
    final static int sLocTaskName      = 4;
    public final static int sJobFolder         = 5;
    public final static int sIsPublic          = 6;
    public final static int sUsrDesc           = 7;
    public final static int sTags              = 8;
    public static final int sModificationDate  = 9;
    public static final int sUser              = 10;
    public static final int sCloudStatus       = 11;
    public static final int sMasterLocation    = 12;
    public static final int sIsLocked          = 13;
    public static final int sIsLockedBy        = 14;
    public static final int sSize              = 15;
    static final int sAntCols = 16;
    /**
     * Column indices of the row mappers, one per sort order; each even value is an ascending order
     * and the next odd value its reverse, and DoCurrSort builds each pair together.
     */
    final static int sTaskAsc           =  0;
    final static int sTaskDesc          =  1;
    final static int sTickAsc           =  2;
    final static int sTickDesc          =  3;
    final static int sPublicAsc         =  4;
    final static int sPublicDesc        =  5;
    final static int sUserDescAsc       =  6;
    final static int sUserDescDesc      =  7;
    final static int sTagsAsc           =  8;
    final static int sTagsDesc          =  9;
    final static int sModificationDateAsc  = 10;
    final static int sModificationDateDesc = 11;
    final static int sUserAsc  = 12;
    final static int sUserDesc = 13;
    final static int sCloudStatusAsc  = 14;
    final static int sCloudStatusDesc = 15;
    final static int sMasterLocationAsc  = 16;
    final static int sMasterLocationDesc = 17;
    final static int sLockedByAsc  = 18;
    final static int sLockedByDesc = 19;
    final static int sSizeAsc  = 20;
    final static int sSizeDesc = 21;
    /**
     * Width of each row mapper row and length of the sorted-column flag arrays: 22.
     */
    private final static int SORTED_COLUMNS_COUNT = sSizeDesc + 1;
    /**
     * Loaded by the first GetTicketIcon call: index 0 global, 1 job folder, 2 global locked.
     */
    private static BG_TImageIcon[] sIcons = null;
    
    /**
     * Shared zero-row placeholders used wherever a group has no tickets; an empty array has no
     * rows to change, so sharing it between instances is possible.
     */
    private static Object[][] sNoTickets = new Object[0][sAntCols];
    private static int[][] sNoIndices = new int[0][4];
    /**
     * Cache from raw, possibly ';'-joined, task name to localized name, shared by all instances;
     * failed lookups are not stored.
     */
    private static Hashtable<String, String> sLocalizedTaskNames;
    /**
     * Last sort index chosen in SortByColumn by any instance.
     */
    private static int sPreviousSortOrder = 0;
    /**
     * Which groups are loaded, whether chain tickets are listed, whether global tickets named
     * Default stay, and whether private tickets are dropped.
     */
    private boolean iIncludeGlobalTickets;
    private boolean iIncludeJobTickets;
    private boolean iIncludeWorkflowTickets;
    private boolean iIncludeDefaultTickets;
    private boolean iPublicTicketsOnly;
    
    /**
     * Header names with an empty first entry for the icon column; rebuilt by CalcColHeader.
     */
    private String[] iTableColumns;
    /**
     * Unfiltered rows as last loaded; each refilter starts from these.
     */
    private Object[][] iGlobalTickets;
    private Object[][] iJobTickets;
    /**
     * Rows after applyFilter, in load order; the order shown comes from the row mappers.
     */
    private Object[][] iFilteredGlobalTickets;
    private Object[][] iFilteredJobTickets;
    /**
     * One flag per sort index telling whether that mapper column currently holds a valid
     * permutation.
     */
    private boolean[] iGlobalTicketsSortedColumns;
    private boolean[] iJobTicketsSortedColumns;
    /**
     * Sort index used by GetVal and SetVal for both groups.
     */
    private int iSortIndex;
    /**
     * mapper[viewRow][sortIndex] gives the filtered-array index shown at viewRow; a mapper must
     * have as many rows as its filtered array.
     */
    private int[][] iGlobalTicketsRowMapper;
    private int[][] iJobTicketsRowMapper;
    /**
     * Task names the lists are loaded for, in the order of their localized names as set by
     * setTaskNames.
     */
    private Vector<String> iTaskNames;
    private BG_TJFRef iCurrentJobFolder;
    private BG_IPredicate iPredicate;
    private BG_TPredicateEvaluator<Object[]> iPredicateEvaluator;
    /**
     * Helpers of setTaskNames, kept between calls and cleared at each one.
     */
    private Hashtable<String, String> iLocalizedTaskNamesMap;
    private Vector<String> iSortedLocalizedTaskNames;
    private DateFormat iDateFormat = BG_TDateFormats.getTableInstance();
    
    /**
     * Lists chain tickets as well; the public-only choice comes from TGFS_TUtl.
     */
    public TGFS_TTicketSelectionModel (boolean includeJobTickets, boolean includeGTickets)
		{
		this (includeJobTickets, includeGTickets, true);
		}
    
    public TGFS_TTicketSelectionModel (boolean includeJobTickets, boolean includeGTickets, boolean includeWorkflowTickets)
    	{
        this (includeJobTickets, includeGTickets, includeWorkflowTickets, TGFS_TUtl.canListPublicTicketsOnly());
    	}
    
    public TGFS_TTicketSelectionModel (boolean includeJobTickets, boolean includeGTickets, boolean includeWorkflowTickets, boolean publicTicketsOnly)
    	{
        // The evaluator reads row fields through TicketDictionary; the FileType and Tags fields
        // get their own rule evaluators.
        iPredicateEvaluator = new BG_TPredicateEvaluator<>();
        iPredicateEvaluator.setDictionary(new TicketDictionary());
        iPredicateEvaluator.setRuleEvaluator("FileType", new FileTypeEvaluator());
        iPredicateEvaluator.setRuleEvaluator("Tags", new TagsEvaluator());

       	iIncludeJobTickets             = includeJobTickets;
     	iIncludeGlobalTickets          = includeGTickets;
    	iIncludeWorkflowTickets		   = includeWorkflowTickets;
        iPublicTicketsOnly             = publicTicketsOnly;
		iIncludeDefaultTickets         = true;
		iSortIndex                     = sTaskAsc;
		// Both flag arrays must exist before Reset and any GetVal, which reads them.
		iGlobalTicketsSortedColumns    = new boolean[SORTED_COLUMNS_COUNT];
		iJobTicketsSortedColumns       = new boolean[SORTED_COLUMNS_COUNT];
		
		// The headers depend on the include and public-only flags set just above.
		CalcColHeader();
		// Loads the static icons and sets sWFStr, which getValueAt and the chain-name helpers
		// read.
		GetTicketIcon(0);
   		
		// Created before Reset, which empties it.
		iTaskNames = new Vector<>(50);
		iCurrentJobFolder= new BG_TJFRef();
		// Starts with every array empty so getRowCount and getValueAt work before any load.
		Reset(true);
		}
    
     /**
      * Icons and sWFStr are loaded together on the first call only; an index outside 0 to 2 throws
      * ArrayIndexOutOfBoundsException.
      */
     public static BG_TImageIcon GetTicketIcon (int index)
     	{
       	if (sIcons  == null)
    		{
        	sIcons     = new BG_TImageIcon[3];
	    	sIcons[0]  = new BG_TImageIcon("f_ticket_global");
	    	sIcons[1]  = new BG_TImageIcon("f_jtick");
	    	sIcons[2]  = new BG_TImageIcon("f_ticket_global_locked");
	      	
    	    sWFStr  = " " + Loc.translate("tgf.cap.wf");
            }
    	    
    	return (sIcons[index]);
    	}

    public int getColumnCount()
        {
   		return(iTableColumns.length);
        }
    
    public String getColumnName(final int col)
        {
        return(iTableColumns[col]);
        }
    
    public int getRowCount()
        {
   		// View rows below the job count are job tickets, the rest global; e.g. 3 job and 5 global
   		// tickets give 8 rows, rows 3 to 7 being global.
   		return(iFilteredJobTickets.length + iFilteredGlobalTickets.length);
        }
 
    /**
     * Maps view columns to row fields: 0 icon, 1 ticket name, 2 localized task name, 3 public, 4
     * description, 5 tags, 6 modification date, 7 user, 8 cloud status, 9 master location, 10
     * locked-by, 11 size. This order must match the headers from CalcColHeader and the mapping in
     * SortByColumn; other columns give null.
     */
    public Object getValueAt (final int row, final int col)
    	{
    	Object value = null;
    	
    	if (col == 0)
    		{
    		// Job rows get the job icon (1), global rows the global icon (0).
    		value = sIcons[row < iFilteredJobTickets.length ? 1 : 0];
    		}
    	else if (col == 1)
    		{
    		value = GetVal(row, sTicketName);
       		}
    	else if (col == 2)
    		{
    		value = GetVal(row, sLocTaskName);
    		}
    	else if (col == 3)
    	  	{
       		value = GetVal(row, sIsPublic);
    		}
    	else if (col == 4)
    		{
       		value = GetVal(row, sUsrDesc);
    		}
    	else if (col == 5)
    		{
       		value = GetVal(row, sTags);
    		}
    	else if (col == 6)
 		    {
    		value = GetVal(row, sModificationDate);
		    }
    	else if (col == 7)
 		    {
    		value = GetVal(row, sUser);
		    }
    	else if (col == 8)
		    {
		    value = GetVal(row, sCloudStatus);
		    }
    	else if (col == 9)
		    {
		    value = GetVal(row, sMasterLocation);
		    }
    	else if (col == 10)
		    {
		    value = GetVal(row, sIsLockedBy);
		    }
    	else if (col == 11)
		    {
		    value = GetVal(row, sSize);
		    }
    	
    	return (value);
    	}
    
    public BG_TImageIcon getIconAt (final int row)
    	{
    	// Column 0 holds the icon for every row.
    	return ((BG_TImageIcon) getValueAt(row, 0));
     	}
    
    /**
     * col is a row field index from sFullPath to sSize, not a view column.
     */
    public Object getRawValueAt (final int row, final int col)
    	{
    	return (GetVal(row, col));
    	}
    
    public final String getTaskNameAt (final int row)
    	{
    	return ((String) GetVal(row, sTaskName));
     	}
    
    public final String getTicketNameAt (final int row)
    	{
    	return ((String) GetVal(row, sTicketName));
     	}
    
    public final String getCloudStatus(int row) {
    	return ((String) GetVal(row, sCloudStatus));
    }
    
    public final String getFullTicketNameAt (final int row)
    	{
    	return ((String) GetVal(row, sFullPath));
     	}
    
    public final String getLocalizedTaskNameAt (final int row)
    	{
    	return ((String) GetVal(row, sLocTaskName));
     	}
    
    public final String getDisplayNameAt (final int row)
    	{
    	return ((String) GetVal(row, sDisplayName));
     	}
    
    public boolean isChainTicketAt (final int row)
    	{
    	// True when the display name ends with sWFStr, which SetRows, RecallRow and the loader put
    	// on chain tickets.
    	return (isChainTaskName(getDisplayNameAt(row)) != null);
    	}
    
    public final boolean isPublicAt (final int row)
    	{
        // Compared from the constant side, so a null field gives false.
        boolean result = sPublicOn.equals(GetVal(row, sIsPublic));
        	
        return result;
        }
    
    public final boolean isLockedAt (final int row)
    	{
        boolean result = sLockedOn.equals(GetVal(row, sIsLocked));
        	
        return result;
        }
    
    public BG_TUserInfo getLockedByAt (final int row)
    	{
        return ((BG_TUserInfo) GetVal(row, sIsLockedBy));
        }
    
    public Number getSize (final int row)
    	{
        return ((Number) GetVal(row, sSize));
        }
    
    public final String getUsrDescAt (final int row)
    	{
        return ((String) GetVal(row, sUsrDesc));
        }

    public String getMasterLocation (final int row)
		{
		return ((String) GetVal(row, sMasterLocation));
		}

    /**
     * Reorders the task names, then reloads both groups with one event at the end; an unreachable
     * server propagates as Exception.
     */
    public void AvailableActionsChanged (final Vector<String> taskNames) throws Exception
    	{
		TGFS_TDBG.TypeC(2, this, "AvailableActionsChanged started");
    	setTaskNames(taskNames);
    	Recall();
		TGFS_TDBG.TypeC(2, this, "AvailableActionsChanged done");
    	}
    
    public void SetJobFolder (final BG_TJFRef jobFolder) throws Exception
		{
    	SetJobFolder(jobFolder, true);
    	}
    
    /**
     * Job tickets are reloaded only when the reference actually changed and refreshTickets is set;
     * SetContext passes false because it reloads through AvailableActionsChanged afterwards.
     */
    public void SetJobFolder (final BG_TJFRef jobFolder, final boolean refreshTickets) throws Exception
		{
    	// SetRef reports whether the folder differs; Normalize runs in either case.
    	final boolean changed = iCurrentJobFolder.SetRef(jobFolder);
    	
    	iCurrentJobFolder.Normalize();
    	
    	if (changed && refreshTickets)
    		{
    		TGFS_TDBG.TypeC(1, this, "SetJobFolder:" + (iCurrentJobFolder.Name() == null ? "null" : iCurrentJobFolder.Name()));
    		RecallJFTickets(true);
    		}
    	}
    
    /**
     * Localizes each ';'-separated task and joins the names with sWFPlus; e.g. "A;B" with
     * localized names LA and LB gives "LA}LB". If any task has no application the result is null
     * and nothing is cached, so the lookup runs again on the next call.
     */
    public final static String GetLocalizedTaskName (String taskname)
    	{
        if (sLocalizedTaskNames == null)
        	{
            sLocalizedTaskNames = new Hashtable<>(20);
        	}
        String result = sLocalizedTaskNames.get(taskname);
        if (result == null)
        	{
            StringTokenizer st = new StringTokenizer(taskname, ";", false);
            StringBuffer sb = new StringBuffer(80);
            
            for (int i = 0; st.hasMoreTokens(); ++i)
            	{
                String tn = st.nextToken();
                TGF_TApplication ta = TGFS_TActions.GetApplication(tn);
                
                if (ta == null)
                	{
                	return(null);
                	}
                if (i > 0) sb.append (sWFPlus);
                sb.append(ta.getLocalizedTaskName());
            	}
            result = sb.toString();
            sLocalizedTaskNames.put(taskname, result);
        	}
        
        return result;
        }
    
    /**
     * Joins with ", ", which TagsEvaluator splits on again; e.g. ["red", "blue"] gives "red,
     * blue", null or empty gives "", and a single tag is returned as it is.
     */
    public final static String GetTags (final List<String> tagList)
        {
        if (tagList == null || tagList.isEmpty())
        	{
            return ("");
        	}
        
        if (tagList.size() == 1)
        	{
            return (tagList.get(0));
        	}
        
        StringBuilder buff   = new StringBuilder();
        
        for (int i = 0; i < tagList.size(); i++)
        	{
            if (i > 0) buff.append(", ");
            
            buff.append(tagList.get(i));
        	}
        
        return (buff.toString());
        }
    
    /**
     * Same result as the List form; a single element is returned directly.
     */
    public final static String GetTags (final String[] tagList)
        {
        if (tagList == null || tagList.length == 0)
        	{
            return ("");
        	}
        	
        if (tagList.length == 1)
        	{
            return (tagList[0]);
        	}
        	
        return (GetTags(Arrays.asList(tagList)));
        }
    
	/**
	 * Clears the rows without an event, then drops the task-name helpers and the job folder
	 * reference.
	 */
	public void BGFree()
		{
		Reset(false);
		
		iSortedLocalizedTaskNames = null;
		iLocalizedTaskNamesMap = null;
		iCurrentJobFolder = null;
		}
	
	/**
	 * Points every row and mapper array at the shared empty placeholders and empties iTaskNames;
	 * the sorted flags are left as they are, and with zero rows GetVal is not reached.
	 */
	protected void Reset(final boolean doFire)
		{
    	iTaskNames.removeAllElements();
	    	
		iJobTickets = sNoTickets;
		iGlobalTickets = sNoTickets;
		iFilteredJobTickets = sNoTickets;
		iFilteredGlobalTickets = sNoTickets;
		iJobTicketsRowMapper    = sNoIndices;
		iGlobalTicketsRowMapper = sNoIndices;
			
		if (doFire)
			{
			fireTableDataChanged();
			}
		}
	
	/**
	 * Linear search in view order for a row whose task name and full ticket name both match; -1
	 * when none. The first GetVal may build the current sort.
	 */
	protected int FindRow (final String theTaskName, final String theTicketName)
		{
		int result = -1;
		
	  	for (int i = 0; i < getRowCount() && (result < 0); ++i)
    		{
    		if (theTaskName.equals(GetVal(i, sTaskName)) && theTicketName.equals(GetVal(i, sFullPath)))
    			{
    			result = i;
    			}
    		}
	  			
		return (result);
		}
		
	/**
	 * Reloads job then global tickets without events and fires once, so listeners see a single
	 * change.
	 */
	protected void Recall () throws Exception
		{
		TGFS_TDBG.TypeC(2, this, "Recall started");
		
		RecallJFTickets(false);
		RecallGTickets(false);
		
    	fireTableDataChanged();
		
		TGFS_TDBG.TypeC(2, this, "Recall done");
		}
		
	
	// Row Updating =============================================================================================================
	
	protected synchronized void SetRows (final String[] theTickets)
		{
        // Builds one row per ticket name and splits the rows into job and global lists by whether
        // a job folder can be read from the name.
        final Vector gTicketsV = new Vector(theTickets.length);
        final Vector jTicketsV = new Vector(theTickets.length);
        
        Object[] row = null;
    	
        for (int i = 0; i < theTickets.length; ++i)
        	{
            row = new Object[sAntCols];
            
        	// Only the path, short name and job folder come from the name itself; the task and
        	// display names are set below and the remaining fields stay null.
        	row[sFullPath] = theTickets[i];
        	row[sTicketName] = TGFS_TTicket.ShortTicketName(theTickets[i]);
        	row[sJobFolder] = TGFS_TTicket.JobFolderFromTicketName(theTickets[i]);
        	
			// Fully resolved names are loaded to get the chain task name; a load that throws or
			// returns null gives placeholder names.
			if (T_TName.IsFullyResolved(theTickets[i]))
				{
				AT_TTicket theTicket;
				
				try
					{
					theTicket = TGFS_TTicket.LoadTicket(theTickets[i]);
					}
			    catch (final Throwable theThrowable)
				    {
					theTicket = null;
				    }
				
				if (theTicket == null)
					{
					row[sTaskName] = "??";
					row[sLocTaskName] = "????????";
					row[sDisplayName] = "???";
					}
				else
					{
					row[sTaskName] = TGFS_TTicket.ConstructTaskNameForChain(theTicket);
					row[sLocTaskName] = GetLocalizedTaskName((String) row[sTaskName]);
					// A chain whose tasks are not all known to TGFS_TActions gets the same
					// placeholder as localized and display name.
					if (row[sLocTaskName] == null)
						{
						row[sLocTaskName] = row[sDisplayName] = "!???????";
						}
					else
						{
						// Chain tickets show the first task's localized name followed by sWFStr.
						if (TGFS_TTicket.IsChainTicket(theTicket))
							{
							row[sDisplayName] = getChainTaskName((String) row[sLocTaskName]);
							}
						else
							{
							row[sDisplayName] = row[sLocTaskName];
							}
						}
					}
				}
			else
				{
				// Names that are not fully resolved take the task name from the name itself and
				// fall back to it when no localization exists.
				row[sTaskName] = TGFS_TTicket.TaskNameFromTicketName(theTickets[i]);
				final String localizedTaskName = GetLocalizedTaskName((String) row[sTaskName]);
				
				row[sLocTaskName] = localizedTaskName != null ? localizedTaskName : row[sTaskName];
				row[sDisplayName] = row[sLocTaskName];
				}
        	
        	// A null job folder marks a global ticket.
        	if (row[sJobFolder] == null)
        		{
        		gTicketsV.addElement(row);
        		}
        	else
        		{
        		jTicketsV.addElement(row);
        		}
        	}
        
        // Reset also empties iTaskNames and leaves the unfiltered arrays empty; the new rows go
        // only into the filtered arrays, so a later filterJobTickets or filterGlobalTickets
        // recomputes from those empty arrays.
        Reset(false);
        
        if (jTicketsV.size() > 0)
        	{
        	iFilteredJobTickets = new Object[jTicketsV.size()][sAntCols];
        	// A fresh mapper with all flags cleared makes the next GetVal build the sort; rows are
        	// then copied field by field.
        	iJobTicketsRowMapper = new int[jTicketsV.size()][SORTED_COLUMNS_COUNT];
        	
        	for (int j = 0; j < iJobTicketsSortedColumns.length; j++) iJobTicketsSortedColumns[j] = false;
        	
        	int nr = 0;
        	
        	for (Enumeration e = jTicketsV.elements(); e.hasMoreElements();)
        		{
        		row = (Object[]) e.nextElement();
        		
        		for (int j = 0; j < row.length; ++j)
        			{
        			iFilteredJobTickets[nr][j] = row[j];
        			}
        		
        		++nr;
        		}
        	}
        
        if (gTicketsV.size() > 0)
        	{
        	iFilteredGlobalTickets = new Object[gTicketsV.size()][sAntCols];
        	iGlobalTicketsRowMapper = new int[gTicketsV.size()][SORTED_COLUMNS_COUNT];
        	
        	for (int j = 0; j < iGlobalTicketsSortedColumns.length; j++) iGlobalTicketsSortedColumns[j] = false;
        	
        	int nr = 0;
        	
        	for (Enumeration e = gTicketsV.elements(); e.hasMoreElements();)
        		{
        		row = (Object[]) e.nextElement();
        		
        		for (int j = 0; j < row.length; ++j)
        			{
        			iFilteredGlobalTickets[nr][j] = row[j];
        			}
        		
        		++nr;
        		}
        	}
        
 		fireTableDataChanged();
		}
	
	/**
	 * Appends prebuilt rows, each an Object[sAntCols], to the filtered arrays, split by job
	 * folder; existing rows keep their array positions and every mapper column is rebuilt lazily.
	 */
	protected synchronized void AddRows (final Object[]  theTickets)
		{
        final Vector gTicketsV = new Vector(theTickets.length);
        final Vector jTicketsV = new Vector(theTickets.length);
        
        for (int i = 0; i < theTickets.length; ++i)
        	{
        	final Object[] row = (Object[]) theTickets[i];
        	
        	if (row[sJobFolder] != null)
        		{
        		jTicketsV.addElement(row);
        		}
        	else
        		{
        		gTicketsV.addElement(row);
        		}
        	}
        
        if (jTicketsV.size() > 0)
        	{
        	int size = iFilteredJobTickets.length + jTicketsV.size();
        	
        	final Object[][] newTickets = new Object[size][sAntCols];
        	iJobTicketsRowMapper = new int[size][SORTED_COLUMNS_COUNT];
        	
        	for (int j = 0; j < iJobTicketsSortedColumns.length; j++) iJobTicketsSortedColumns[j] = false;
        	
        	// Old rows first and new rows after them, so existing array indices stay valid.
        	System.arraycopy(iFilteredJobTickets, 0, newTickets, 0, iFilteredJobTickets.length);
        	
        	int nr = iFilteredJobTickets.length;
        	
        	for (Enumeration e = jTicketsV.elements(); e.hasMoreElements();)
        		{
        		final Object[] row = (Object[]) e.nextElement();
        		
        		for (int j = 0; j < row.length; ++j)
        			{
        			newTickets[nr][j] = row[j];
        			}
        		
        		++nr;
        		}
        	
        	iFilteredJobTickets = newTickets;
        	}
        
        if (gTicketsV.size() > 0)
        	{
        	int size = iFilteredGlobalTickets.length + gTicketsV.size();
        	
        	final Object[][] newTickets = new Object[size][sAntCols];
        	iGlobalTicketsRowMapper = new int[size][SORTED_COLUMNS_COUNT];
        	
        	for (int j = 0; j < iGlobalTicketsSortedColumns.length; j++) iGlobalTicketsSortedColumns[j] = false;
        	
        	System.arraycopy(iFilteredGlobalTickets, 0, newTickets, 0, iFilteredGlobalTickets.length);
        	
        	int nr = iFilteredGlobalTickets.length;
        	
        	for (Enumeration e = gTicketsV.elements(); e.hasMoreElements();)
        		{
        		final Object[] row = (Object[]) e.nextElement();
        		
        		for (int j = 0; j < row.length; ++j)
        			{
        			newTickets[nr][j] = row[j];
        			}
        		
        		++nr;
        		}
        	
        	iFilteredGlobalTickets = newTickets;
        	}
        
  		fireTableDataChanged();
		}
	/**
	 * theIndices are view rows with job rows first; an index at or above the job count is a global
	 * row.
	 */
	protected synchronized void RemoveRows (final int[] theIndices)
		{
        int removeGCount = 0;
        int removeJCount = 0;
        
        for (int i = 0; i < theIndices.length; ++i)
        	{
        	if (theIndices[i] >= iFilteredJobTickets.length)
        		{
        		++removeGCount;
        		}
        	else
        		{
        		++removeJCount;
        		}
        	}
        
        // The new arrays are sized from the counts just taken.
        final Object[][] remainingJTickets = new Object[iFilteredJobTickets.length - removeJCount][sAntCols];
        final Object[][] remainingGTickets = new Object[iFilteredGlobalTickets.length - removeGCount][sAntCols];
        
        int nr = 0;
        
        // Remaining rows are read through GetVal, so they are stored in the current view order
        // rather than the old array order.
        for (int i = 0; i < iFilteredJobTickets.length; ++i)
        	{
        	if (!Contains(theIndices, i))
	        	{
	        	for (int j = 0; j < sAntCols; ++j)
	        		{
	        		remainingJTickets[nr][j] = GetVal(i, j);
	        		}
	        	
	        	++nr;
	        	}
        	}
        
        nr = 0;
        
        for (int i = 0; i < iFilteredGlobalTickets.length; ++i)
        	{
        	// Global view rows are offset by the job count.
        	if (!Contains(theIndices, iFilteredJobTickets.length + i))
	        	{
	        	for (int j = 0; j < sAntCols; ++j)
	        		{
	        		remainingGTickets[nr][j] = GetVal(iFilteredJobTickets.length + i, j);
	        		}
	        	
	        	++nr;
	        	}
        	}
        
        iFilteredJobTickets = remainingJTickets;
        iFilteredGlobalTickets = remainingGTickets;
        // New all-zero mappers with cleared flags make the next GetVal sort again.
        iJobTicketsRowMapper    = new int[iFilteredJobTickets.length][SORTED_COLUMNS_COUNT];
        iGlobalTicketsRowMapper = new int[iFilteredGlobalTickets.length][SORTED_COLUMNS_COUNT];
    	
        for (int j = 0; j < iJobTicketsSortedColumns.length; j++) iJobTicketsSortedColumns[j] = false;
        for (int j = 0; j < iGlobalTicketsSortedColumns.length; j++) iGlobalTicketsSortedColumns[j] = false;
  	
 		fireTableDataChanged();
		}
	
	/**
	 * Linear scan that stops at the first match.
	 */
	protected boolean Contains(final int[] indices, final int theIndex)
		{
		boolean result = false;
		
		for (int i = 0; i < indices.length && !result; ++i)
			{
		    if (indices[i] == theIndex) result = true;
			}
		return (result);
		}
	
	// configuration functions
	void SetIncludeJFTickets (final boolean includeJFTs)
		{
		// Only the headers are recomputed; tickets change only on a later recall.
		iIncludeJobTickets = includeJFTs;
		
    	CalcColHeader();
		}

	void SetIncludeGTickets (final boolean includeGTs)
		{
		iIncludeGlobalTickets = includeGTs;
		
    	CalcColHeader();
		}
	
	void SetIncludeDefTickets (final boolean includeDef)
		{
		// Refilters only when the flag actually changes; it affects global tickets only, since
		// filterJobTickets keeps Default tickets regardless.
		final boolean difChanged = iIncludeDefaultTickets != includeDef;
		
		iIncludeDefaultTickets = includeDef;
		
		if (difChanged) updateFilter();
		}
	
	void SetPublicTicketsOnly(boolean value)
	{
		// In public-only mode the headers shrink to the icon, ticket and task columns; rows are
		// not refiltered here.
		iPublicTicketsOnly = value;
		CalcColHeader();
	}
	
	public boolean IsPublicTicketsOnly()
	{
		return iPublicTicketsOnly;
	}
	
	void setPredicate (final BG_IPredicate predicate)
		{
		iPredicate = predicate;
		
		// Exceptions from the evaluator propagate here, unlike in updateFilter.
		filterJobTickets();
		filterGlobalTickets();
		
		fireTableDataChanged();
		}
	
	void updateFilter ()
		{
		try
			{
			// Refilters both groups from the unfiltered rows; a failure is printed, and if it
			// happens in the global step the job rows are already replaced.
			filterJobTickets();
			filterGlobalTickets();
			
			fireTableDataChanged();
			}
		catch (Throwable theThrowable)
			{
			theThrowable.printStackTrace();
			}
		}
	
	int findBySpec (String spec)
		{
		// Returns the first view row whose full ticket name equals spec, or -1 for null or no
		// match.
		int ret = -1;

		if (spec == null) return (ret);

		for (int i = 0; i < getRowCount(); i++)
			{
			if (spec.equals(getFullTicketNameAt(i)))
				{
				ret = i;
				break;
				}
			}

		return (ret);
		}
	
	static int GetPreviousSortOrder()
		{
		// Holds the last sort index chosen in any instance.
		return(sPreviousSortOrder);
		}
	
	void SortByColumn(int col, final boolean sortGTs)
		{
		// for comlumn 0, switch between job&global tickets
		if (col == 0)
			{	
			// For column 0 sortGTs is the flag to show global tickets and the global list is
			// reloaded; for other columns it means ascending (true) or descending (false).
			iIncludeGlobalTickets = sortGTs;
			
			try
				{
				RecallGTickets(false);
				}
			catch (Throwable theThrowable)
				{
				// Any failure leaves no global rows shown.
				iFilteredGlobalTickets = sNoTickets;
				}
			}
		else
			{
			if (col == 1)
				{
				iSortIndex = sortGTs ? sTickAsc : sTickDesc;
				}
			else if (col == 2)
				{
				// Column 2 shows the localized task name but sorts by the display name.
				iSortIndex = sortGTs ? sTaskAsc : sTaskDesc;
				}
			else if (col == 3)
				{
				iSortIndex = sortGTs ? sPublicAsc : sPublicDesc;
				}
			else if (col == 4)
				{
				iSortIndex = sortGTs ? sUserDescAsc : sUserDescDesc;
				}
			else if (col == 5)
				{
				iSortIndex = sortGTs ? sTagsAsc : sTagsDesc;
				}
			else if (col == 6)
				{
				iSortIndex = sortGTs ? sModificationDateAsc : sModificationDateDesc;
				}
			else if (col == 7)
				{
				iSortIndex = sortGTs ? sUserAsc : sUserDesc;
				}
			else if (col == 8)
				{
				iSortIndex = sortGTs ? sCloudStatusAsc : sCloudStatusDesc;
				}
			else if (col == 9)
				{
				iSortIndex = sortGTs ? sMasterLocationAsc : sMasterLocationDesc;
				}
			else if (col == 10)
				{
				iSortIndex = sortGTs ? sLockedByAsc : sLockedByDesc;
				}
			else if (col == 11)
				{
				iSortIndex = sortGTs ? sSizeAsc : sSizeDesc;
				}
	
			// Both groups are sorted now if this index is not yet valid for them; otherwise GetVal
			// would sort on first access.
			sPreviousSortOrder = iSortIndex;
	
			if (!iJobTicketsSortedColumns[iSortIndex]) DoCurrSort(true, iSortIndex);
			if (!iGlobalTicketsSortedColumns[iSortIndex]) DoCurrSort(false, iSortIndex);
			}
		
		// go for the re-paint
		fireTableDataChanged();
		}

	/**
	 * Refreshes one view row from a loaded ticket; all values are computed before the first
	 * SetVal, so a failure while reading the ticket is printed and leaves the row unchanged.
	 */
	void RecallRow (final int theRow, final AT_TTicket theTicket)
		{
		try
			{
			final String theLocalizedTaskName = GetLocalizedTaskName(TGFS_TTicket.ConstructTaskNameForChain(theTicket));
			
			final String theTags = GetTags(theTicket.getTags());
			final Date theCreationDate = theTicket.CreationTime();
			final BG_TUserInfo theUser = theTicket.UserName();
			final BG_TUserInfo theLockedBy = theTicket.LockedBy();
			final String theDisplayName = TGFS_TTicket.IsChainTicket(theTicket) ? getChainTaskName(theLocalizedTaskName) : theLocalizedTaskName;
			final String theLockedValue = theTicket.Locked() ? sLockedOn : sLockedOff;
			
			// SetVal takes strings, so date, user and locked-by are stored as display text here,
			// whereas loaded rows hold Date and BG_TUserInfo objects; TicketArrayComparator
			// compares such mixed pairs by their toString text.
			String cDate = "--";
			if (theCreationDate != null)
				{
				cDate = iDateFormat.format(theCreationDate);
				}
			
			String user = "--";
			if (theUser != null)
				{
				user = theUser.toUIString();
				}

			// Cloud status and master location are set to empty strings; the ticket's own values
			// are not read.
			String cloudStatus = "";
			String masterLocation = "";

			String lockedBy = "--";
			if (theLockedBy != null)
				{
				lockedBy = theLockedBy.toUIString();
				}

			// theRow is a view row addressed through the current sort; the size and raw task name
			// fields are not updated.
			SetVal(theRow, sLocTaskName,     theLocalizedTaskName);
			SetVal(theRow, sDisplayName,     theDisplayName);
			SetVal(theRow, sIsLocked,        theLockedValue);
			SetVal(theRow, sIsLockedBy,      lockedBy);
			SetVal(theRow, sIsPublic,        theTicket.Public() ? sPublicOn : sPublicOff);
			SetVal(theRow, sUsrDesc,         theTicket.GetUsrDescription());
			SetVal(theRow, sTags,            theTags);
			SetVal(theRow, sModificationDate, cDate);
			SetVal(theRow, sUser,                 user);
			SetVal(theRow, sCloudStatus,		cloudStatus);
			SetVal(theRow, sMasterLocation,		masterLocation);
			}
		catch (final Throwable theThrowable)
			{
			theThrowable.printStackTrace();
			}
		}	
			
	void RecallJFTickets (final boolean doFire) throws Exception
		{
		// Job tickets load only when included and a job folder with a JID is set; otherwise both
		// job arrays become empty, and the old mapper is never read because there are zero rows.
		Vector jobFolderTicketListV = iIncludeJobTickets ? CalcJFTicketList(iTaskNames, iCurrentJobFolder, iIncludeWorkflowTickets) : null;
	      	
		if ((jobFolderTicketListV != null) && (jobFolderTicketListV.size() > 0))
			{
			iJobTickets = consecutiveListToTableData(jobFolderTicketListV);
			filterJobTickets();
			}
		else
			{
			iJobTickets = sNoTickets;
			iFilteredJobTickets = sNoTickets;
			}
		
		if (doFire) fireTableDataChanged();
		}
		
	void  RecallGTickets (final boolean doFire) throws Exception
		{
		// Global tickets load only when included; otherwise both global arrays become empty.
		final Vector globalTicketListV = iIncludeGlobalTickets ? CalcGTicketList(iTaskNames, iIncludeWorkflowTickets) : null;
	      	
		if ((globalTicketListV != null) && (globalTicketListV.size() > 0))
			{
			iGlobalTickets = consecutiveListToTableData(globalTicketListV);
			filterGlobalTickets();
			}
		else
			{
			iGlobalTickets = sNoTickets;
			iFilteredGlobalTickets = sNoTickets;
			}
		
		if (doFire) fireTableDataChanged();
		}
		
	void SetContext (final Vector<String> theTaskNames, final BG_TJFRef theJobRef, final boolean includeJFTs, final boolean includeGTs, final boolean includeDef, final boolean publicTicketsOnly) throws Exception
		{
		// Order matters: flags and headers first, the job folder without its own reload, then
		// AvailableActionsChanged, which reorders the task names and reloads both groups once.
		// iIncludeDefaultTickets is set directly so no refilter runs before that reload.
		SetIncludeJFTickets(includeJFTs);
    	SetIncludeGTickets(includeGTs);
    	SetPublicTicketsOnly(publicTicketsOnly);
    	iIncludeDefaultTickets = includeDef;
    	SetJobFolder(theJobRef, false);
    	// this has the side effect of Recall*Tickets !!
    	AvailableActionsChanged (theTaskNames);
		}
	
	// non-public =========================================================================================================
	
	private void CalcColHeader()
		{
	    final String[] columnNames;
        
	    // In public-only mode only two named columns remain, so view columns 3 and up are not
	    // shown.
	    if (!iPublicTicketsOnly)
	    	{
	    	columnNames = new String[] {
	    			"TicketGallery",
	    			"Task",
	    			"Public",
	    			"Description",
	    			"Tags",
	    			"ModificationDate",
	    			"User",
	    			"CloudStatus",
	    			"MasterLocation",
	    			"LockedBy",
	    			"Size"
	    			};
	    	}
	    else
	    	{
	    	columnNames = new String[] {
	    			"TicketGallery",
	    			"Task"
	    			};
	    	}
 
		// With only one group included, the first header key names that group.
		if (iIncludeGlobalTickets && !iIncludeJobTickets)
			{
			columnNames[0] = "gticketsonly";
			}
		else if (!iIncludeGlobalTickets && iIncludeJobTickets)
			{
			columnNames[0] = "jfticketsonly";
			}
		
        // View column 0 is the icon column with an empty header; each key gets the "tgf.column."
        // prefix before translation, giving 12 columns in full mode and 3 in public-only mode.
        iTableColumns = new String[1 + columnNames.length];
        
        iTableColumns[0] = "";
        for (int i = 0; i < columnNames.length; i++)
        	{
            iTableColumns[1 + i] = Loc.translate("tgf.column." + columnNames[i]);
        	}
        
    	// Listeners rebuild their columns; this also fires during construction.
    	fireTableStructureChanged();
		}
	
	/**
	 * row is a view row: job rows come first and global rows are offset by the job count. The
	 * mapper column for the current sort index is built on first use, so a read can reorder mapper
	 * rows; col is a row field index.
	 */
	private final Object GetVal (int row, final int col)
		{
		Object result = null;

		if (row < iFilteredJobTickets.length)
			{
			if (!iJobTicketsSortedColumns[iSortIndex])
				{
				DoCurrSort(true, iSortIndex);
				}
			result = iFilteredJobTickets[iJobTicketsRowMapper[row][iSortIndex]][col];
			}
		else
			{
			if (!iGlobalTicketsSortedColumns[iSortIndex])
				{
				DoCurrSort(false, iSortIndex);
				}
			row = iGlobalTicketsRowMapper[row - iFilteredJobTickets.length][iSortIndex];
			result = iFilteredGlobalTickets[row][col];
			}
		
		return(result);
		}
	
	/**
	 * Writes through the same mapping as GetVal and may sort first; flags are not cleared, so an
	 * order already built is not redone after a sort key changes.
	 */
	private final void SetVal (int row, final int col, final String val)
		{
		if (row < iFilteredJobTickets.length)
			{
			if (!iJobTicketsSortedColumns[iSortIndex])
				{
				DoCurrSort(true, iSortIndex);
				}
			iFilteredJobTickets[iJobTicketsRowMapper[row][iSortIndex]][col] = val;
			}
		else
			{
			if (!iGlobalTicketsSortedColumns[iSortIndex])
				{
				DoCurrSort(false, iSortIndex);
				}
			row = row - iFilteredJobTickets.length;
			row = iGlobalTicketsRowMapper[row][iSortIndex];
			iFilteredGlobalTickets[row][col] = val;
			}
		}
	
	/**
	 * Builds the ascending permutation for the pair of the given sort index and derives the
	 * descending one by reversal. Arrays.sort in sort() moves whole mapper rows, which scrambles
	 * the columns of every other sort index, so all flags are cleared first and only the pair just
	 * built is marked valid.
	 */
	private void DoCurrSort(final boolean doJobTickets, final int theSortIndex)
		{
		int [][]   theMapper; 
		Object[][] theTickets;
		boolean[]  theSortedColumns;
		
    	if (doJobTickets)
    		{
    		theSortedColumns = iJobTicketsSortedColumns;
    		theMapper        = iJobTicketsRowMapper;
    		theTickets       = iFilteredJobTickets;
    		}
    	else
    		{
    		theSortedColumns = iGlobalTicketsSortedColumns;
    		theMapper        = iGlobalTicketsRowMapper;
    		theTickets       = iFilteredGlobalTickets;
    		}
    	
    	for (int i = 0; i < theSortedColumns.length; ++i) theSortedColumns[i] = false;

		switch (theSortIndex)
			{
			case sTaskAsc:
			case sTaskDesc:
				// Seeds the ascending column with the identity so each mapper row carries its data
				// row index into the sort.
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sTaskAsc] = i;
				sort(theMapper, sTaskAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					// Descending is the ascending order reversed: with ascending rows [2, 0, 1],
					// descending becomes [1, 0, 2].
					theMapper[i][sTaskDesc] = theMapper[theMapper.length - 1 - i][sTaskAsc];
					}
				theSortedColumns[sTaskAsc]    = true;
				theSortedColumns[sTaskDesc]   = true;
				break;
			case sTickAsc:
			case sTickDesc:
				// Every other pair follows the same three steps: seed, sort, reverse.
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sTickAsc] = i;
				sort(theMapper, sTickAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sTickDesc] = theMapper[theMapper.length - 1 - i][sTickAsc];
					}
				theSortedColumns[sTickAsc] = true;
				theSortedColumns[sTickDesc] = true;
				break;
			case sPublicAsc:
			case sPublicDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sPublicAsc] = i;
				sort(theMapper, sPublicAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sPublicDesc] = theMapper[theMapper.length - 1 - i][sPublicAsc];
					}
				theSortedColumns[sPublicAsc] = true;
				theSortedColumns[sPublicDesc] = true;
				break;
			case sUserDescAsc:
			case sUserDescDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sUserDescAsc] = i;
				sort(theMapper, sUserDescAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sUserDescDesc] = theMapper[theMapper.length - 1 - i][sUserDescAsc];
					}
				theSortedColumns[sUserDescAsc] = true;
				theSortedColumns[sUserDescDesc] = true;
				break;
			case sTagsAsc:
			case sTagsDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sTagsAsc] = i;
				sort(theMapper, sTagsAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sTagsDesc] = theMapper[theMapper.length - 1 - i][sTagsAsc];
					}
				theSortedColumns[sTagsAsc] = true;
				theSortedColumns[sTagsDesc] = true;
				break;
			case sModificationDateAsc:
			case sModificationDateDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sModificationDateAsc] = i;
				sort(theMapper, sModificationDateAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sModificationDateDesc] = theMapper[theMapper.length - 1 - i][sModificationDateAsc];
					}
				theSortedColumns[sModificationDateAsc] = true;
				theSortedColumns[sModificationDateDesc] = true;
				break;
			case sUserAsc:
			case sUserDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sUserAsc] = i;
				sort(theMapper, sUserAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sUserDesc] = theMapper[theMapper.length - 1 - i][sUserAsc];
					}
				theSortedColumns[sUserAsc] = true;
				theSortedColumns[sUserDesc] = true;
				break;
			case sCloudStatusAsc:
			case sCloudStatusDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sCloudStatusAsc] = i;
				sort(theMapper, sCloudStatusAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sCloudStatusDesc] = theMapper[theMapper.length - 1 - i][sCloudStatusAsc];
					}
				theSortedColumns[sCloudStatusAsc] = true;
				theSortedColumns[sCloudStatusDesc] = true;
				break;
			case sMasterLocationAsc:
			case sMasterLocationDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sMasterLocationAsc] = i;
				sort(theMapper, sMasterLocationAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sMasterLocationDesc] = theMapper[theMapper.length - 1 - i][sMasterLocationAsc];
					}
				theSortedColumns[sMasterLocationAsc] = true;
				theSortedColumns[sMasterLocationDesc] = true;
				break;
			case sLockedByAsc:
			case sLockedByDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sLockedByAsc] = i;
				sort(theMapper, sLockedByAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sLockedByDesc] = theMapper[theMapper.length - 1 - i][sLockedByAsc];
					}
				theSortedColumns[sLockedByAsc] = true;
				theSortedColumns[sLockedByDesc] = true;
				break;
			case sSizeAsc:
			case sSizeDesc:
				for (int i = 0; i < theMapper.length; ++i) theMapper[i][sSizeAsc] = i;
				sort(theMapper, sSizeAsc, theTickets);
				for (int i = 0; i < theMapper.length; ++i)
					{
					theMapper[i][sSizeDesc] = theMapper[theMapper.length - 1 - i][sSizeAsc];
					}
				theSortedColumns[sSizeAsc] = true;
				theSortedColumns[sSizeDesc] = true;
				break;
			}
		}
	
	/**
	 * Maps the ascending sort index to the row field it orders by, the task order using the
	 * display name, and sorts the mapper rows by that field; empty data needs no sort.
	 */
	private void sort (final int[][] theTickets2Sort, final int theTicketsOffset, final Object[][] theTicketsData)
		{
	   	if (theTicketsData == null || theTicketsData.length <= 0)
    		{
    		return;
    		}
	   	
    	int datai = 0;
    	
    	if (theTicketsOffset == sTickAsc)           datai = sTicketName;
    	else if (theTicketsOffset == sTaskAsc)      datai = sDisplayName;
    	else if (theTicketsOffset == sPublicAsc)    datai = sIsPublic;
    	else if (theTicketsOffset == sUserDescAsc)  datai = sUsrDesc;
    	else if (theTicketsOffset == sTagsAsc)      datai = sTags;
    	else if (theTicketsOffset == sModificationDateAsc) datai = sModificationDate;
    	else if (theTicketsOffset == sUserAsc)      datai = sUser;
    	else if (theTicketsOffset == sCloudStatusAsc)      datai = sCloudStatus;
    	else if (theTicketsOffset == sMasterLocationAsc)   datai = sMasterLocation;
    	else if (theTicketsOffset == sLockedByAsc)  datai = sIsLockedBy;
    	else if (theTicketsOffset == sSizeAsc)		datai = sSize;

    	// TicketArrayComparator reads the data row index from each mapper row at theTicketsOffset.
    	Arrays.sort(theTickets2Sort, new TicketArrayComparator (theTicketsData, datai, theTicketsOffset));
		}

	private void filterJobTickets ()
		{
		// Job tickets are filtered with includeDefault true, so the Default test never drops them;
		// the mapper is reallocated and its flags cleared to match the new array.
		iFilteredJobTickets = applyFilter(iPredicate, true, iJobTickets, iPublicTicketsOnly);
		iJobTicketsRowMapper = new int[iFilteredJobTickets.length][SORTED_COLUMNS_COUNT];
		
    	for (int j = 0; j < iJobTicketsSortedColumns.length; j++)
    		{
    		iJobTicketsSortedColumns[j] = false;
    		}
		}
	
	private void filterGlobalTickets ()
		{
		// Global tickets follow iIncludeDefaultTickets; the mapper is reset the same way.
		iFilteredGlobalTickets = applyFilter(iPredicate, iIncludeDefaultTickets, iGlobalTickets, iPublicTicketsOnly);
		iGlobalTicketsRowMapper = new int[iFilteredGlobalTickets.length][SORTED_COLUMNS_COUNT];

    	for (int j = 0; j < iGlobalTicketsSortedColumns.length; j++)
    		{
    		iGlobalTicketsSortedColumns[j] = false;
    		}
		}

	private Object[][] applyFilter (final BG_IPredicate predicate, final boolean includeDefault, final Object[][] tickets, final boolean publicTicketsOnly)
		{
		// Marks each row kept (1) or dropped (0) and counts the kept ones; the Default test, the
		// public test and the predicate each look only at rows still kept, and kept rows are
		// copied in their original order. e.g. 5 rows with one named Default and one private give
		// 3 rows when both tests apply.
		final int[] isIn = new int[tickets.length];
		int number = 0;

		for (int i = 0; i < isIn.length; i++)
			{
			isIn[i] = 1;
				
			++number;
			}
		
		if (!includeDefault)
			{
			for (int i = 0; i < isIn.length; i++)
				{
				if (isIn[i] > 0 && "Default".equals(tickets[i][sTicketName]))
					{
					isIn[i] = 0;
					--number;
					}
				}
			}

		if (publicTicketsOnly)
			{
			for (int i = 0; i < isIn.length; i++)
				{
				// Only rows holding sPublicOff are dropped; any other text keeps the row.
				if (isIn[i] > 0 && tickets[i][sIsPublic].equals(sPublicOff))
					{
					isIn[i] = 0;
					--number;
					}
				}
			}

		if (predicate != null)
			{
			for (int i = 0; i < isIn.length; i++)
				{
				// The predicate is evaluated only for rows still kept.
				if (isIn[i] > 0 && !iPredicateEvaluator.evaluate(tickets[i], predicate))
					{
					isIn[i] = 0;
					--number;
					}
				}
			}
		
		final Object[][] result = new Object[number][sAntCols];
		int nr = 0;

		for (int i = 0; i < isIn.length; i++)
			{
			if (isIn[i] > 0)
				{
				for (int j = 0; j < sAntCols; j++)
					{
					// Result rows are new arrays, but their field values are the same objects as
					// in the input.
					result[nr][j] = tickets[i][j];
					}

				++nr;
				}
			}

		return result;
		}

	private void setTaskNames (final Vector<String> theTaskNames)
		{
        // Drops task names without an application and orders the rest by localized name,
        // case-insensitively. The raw name is appended to each key so two tasks with the same
        // localized name get separate entries; e.g. LA + A and LA + B both survive where plain LA
        // would be overwritten.
        if (iLocalizedTaskNamesMap == null)
        	{
        	iLocalizedTaskNamesMap = new Hashtable<>();
        	}
        else
        	{
            iLocalizedTaskNamesMap.clear();
        	}
        if (iSortedLocalizedTaskNames == null)
        	{
            iSortedLocalizedTaskNames = new Vector<>(50);
        	}
        else
        	{
            iSortedLocalizedTaskNames.removeAllElements();
        	}
        
        for (final Enumeration e = theTaskNames.elements(); e.hasMoreElements();)
        	{
            final String theTaskName = (String) e.nextElement();
            
            final TGF_TApplication ta = TGFS_TActions.GetApplication(theTaskName);
            
            if (ta != null) 
            	{
            	String locName = ta.getLocalizedTaskName() + theTaskName;
                
            	iLocalizedTaskNamesMap.put(locName, theTaskName);
                iSortedLocalizedTaskNames.addElement(locName);
            	}	
        	}
 
        Collections.sort(iSortedLocalizedTaskNames, String.CASE_INSENSITIVE_ORDER);
        // iTaskNames is rebuilt in sorted order; CalcTicketList2 then emits tickets task by task
        // in this order.
        iTaskNames.removeAllElements();
        
        for (Enumeration e = iSortedLocalizedTaskNames.elements(); e.hasMoreElements();)
        	{
            iTaskNames.addElement(iLocalizedTaskNamesMap.get(e.nextElement()));
        	}
        
		}
	
	/**
	 * Reads the list in blocks of sixteen whose order must match the order CalcTicketList2 appends
	 * values; a trailing partial block is dropped by the integer division, e.g. 35 values give 2
	 * rows.
	 */
	private static Object[][] consecutiveListToTableData (final Vector<Object> theTicks)
		{
        Object[][] rows = null;
        
    	// Locks the vector, whose own methods synchronize on it, so size and elements are read
    	// together.
    	synchronized (theTicks)
    		{
	    	rows = new Object[theTicks.size() / 16][sAntCols];
	        
	        for (int r = 0; r < rows.length; ++r)
	        	{
	            // Start of this row's block; e.g. row 2 starts at 32.
	            final int offs = r * 16;
	            
	            rows[r][sFullPath] = theTicks.elementAt(offs + 0);	//full path
	            rows[r][sTaskName] = theTicks.elementAt(offs + 1);	//taskname
	            rows[r][sTicketName] = theTicks.elementAt(offs + 2);// ticket name
	            rows[r][sLocTaskName] = theTicks.elementAt(offs + 3);	// localized task name
	            rows[r][sJobFolder] = theTicks.elementAt(offs + 4);		// job folder name
	            rows[r][sDisplayName] = theTicks.elementAt(offs + 5);	// display name
	            rows[r][sIsPublic] = theTicks.elementAt(offs + 6);	// is public
	            rows[r][sUsrDesc] = theTicks.elementAt(offs + 7);	// usr desc
	            rows[r][sTags] = theTicks.elementAt(offs + 8);		// tags
	            rows[r][sModificationDate] = theTicks.elementAt(offs + 9);
	            rows[r][sUser] = theTicks.elementAt(offs + 10);
	            rows[r][sCloudStatus] = theTicks.elementAt(offs + 11);
	            rows[r][sMasterLocation] = theTicks.elementAt(offs + 12);
	            rows[r][sIsLocked] = theTicks.elementAt(offs + 13);	// locked value
	            rows[r][sIsLockedBy] = theTicks.elementAt(offs + 14);	// user that has it locked 
	            rows[r][sSize] = theTicks.elementAt(offs + 15);
	        	}
    		}
        
        return(rows);
		}
	
	private static Vector<Object> CalcJFTicketList (final Vector<String> theTaskNames, final BG_TJFRef theJobRef, final boolean includeWF) throws Exception
		{
        // No job folder or no JID gives null, which RecallJFTickets treats as no tickets.
        if (theJobRef == null)
        	{
            return null;
        	}
        
        final String theJobFolderName = theJobRef.Name();
        final Short theJobfolderType = theJobRef.GetType();
        String theJID = theJobRef.GetJID();
        
        final BG_TURL theWorkGroupUrl = theJobRef.GetUrl();
        
        if (theJID == null)
        	{
            return null;
        	}
        
        return CalcTicketList2(theTaskNames, theJID, theWorkGroupUrl, theJobFolderName, theJobfolderType, includeWF);
		}
	
	private static Vector<Object> CalcGTicketList (final Vector<String> theTaskNames, final boolean includeWF) throws Exception
		{
		// A null JID makes CalcTicketList2 take the global path.
		return CalcTicketList2 (theTaskNames, null, null, null, null, includeWF);
		}
	
	private static Vector<Object> CalcTicketList2 (final Vector<String> theTaskNames, final String theJID, final BG_TURL theWorkGroupUrl, final String theJobFolderName, final Short theJobfolderType, final boolean includeWF) throws Exception
		{
		// Builds the flat list for all task names: per task it gathers attribute tables, groups
		// them by display task name and appends sixteen values per ticket, ordered by display name
		// then ticket name, both case-insensitive. The global and job ticket tables are fetched
		// once, on the first task, and reused.
		Vector<Object> result = new Vector<>(50);
		Vector<String> sortedChainV = new Vector<>(10);
		BG_TList jFtickList = null;
		Hashtable 	  jFticks = null;
		Hashtable 	  gTicks = null;
		Hashtable<String, Vector<String>> sortedChainNamesHT = null;
		Hashtable<String, String> chainNamesHT = null;
		AT_TProxy ticketServer = null;
		
		for (int i=0; i<theTaskNames.size(); i++)
			{
			final String taskName = theTaskNames.elementAt(i);
            int taskNameLen = taskName.length() + 1;  // +1 for the separator
            String prefix = null;
	
            if (theJID != null)
            	{
                taskNameLen += (theJID.length() + 1);
                
                // A type equal to BG_TJFRef.sTypeJFT picks the first prefix, any other the second;
                // only its length is used.
                if (BG_TJFRef.sTypeJFT.equals(theJobfolderType))
                	{
                    prefix = "jftt://";
                	}
                else
                	{
                    prefix = "jft://";
                	}
                
                taskNameLen += prefix.length();
            	}
			
			try
				{
				if (theJID == null)
					{
					if (ticketServer == null)
						{
						// The ticket server is fetched once and passed to retrieveGlobalTickets
						// with the task names.
						ticketServer = Finder.getTicketServer();
						}
					
					if (gTicks == null)
						{
						gTicks = retrieveGlobalTickets(ticketServer, theTaskNames);
						}
					
					// null when no ticket of this task was found.
					jFtickList = (BG_TList)gTicks.get(taskName);
					}
				else
					{
					if (jFticks == null)
						{
						jFticks = retrieveJobTickets(theJID);
						}
					
					// The same list object is reused for each task and emptied first.
					if (jFtickList == null)
						{
						jFtickList = new BG_TList();
						}
					else
						{
						jFtickList.removeAllElements();
						}
						
					if (jFticks != null)
						{
						for (Enumeration t = jFticks.keys() ; t.hasMoreElements() ;)
							{
							String ticket = (String) t.nextElement();
							// Keys are task ID, '/', ticket name as built in retrieveJobTickets;
							// the part before the first slash must equal the task, and the rest is
							// stored as the Name attribute.
							int slash = ticket.indexOf( '/' );
							String placement = ticket.substring(0, slash);
							
							if (taskName.equals(placement))
								{
								String name = ticket.substring( slash + 1);
								Hashtable lTicketD = (Hashtable)jFticks.get(ticket);
								lTicketD.put("Name", name);
								jFtickList.addElement(lTicketD);
								}
							}
						}
					}
	   			}
				
			catch (BG_EException theException)
				{
				// An unknown job folder gets its own message; an illegal path is ignored and
				// processing continues with the list as it stands; any other BG_EException reports
				// the ticket server unreachable.
				if (sJF_EUnknownJobFolder.equalsIgnoreCase(theException.GetSubClassName()))
					{
					throw new Exception(Loc.translate("tgf.message.UNKNOWNJOBFOLDER", theJobFolderName), theException);
					}
				else if (!sAT_EIllegalPath.equalsIgnoreCase(theException.GetSubClassName()))
					{
					throw new Exception(Loc.translate("tgf.fatal.SERVERUNREACHABLE", "TicketServer"), theException);
					}
				}
			catch (Exception theException)
				{
				// Any other failure reports the job server for job folders, else the ticket
				// server, as unreachable and ends the whole load.
				throw new Exception(Loc.translate("tgf.fatal.SERVERUNREACHABLE", (theJID != null ? "JobServer" : "TicketServer")), theException);
				}
	
			// Now first sort alphabetically by task name, then by ticket name
			if (chainNamesHT == null)
				{
				// Maps a chain ticket's name to its full localized chain name, for the current
				// task only.
				chainNamesHT = new Hashtable<>(10);
				}
			else
				{
				chainNamesHT.clear();
				}

			if ((jFtickList != null) && (jFtickList.size() > 0))
				{
				Hashtable<String, Hashtable> ticketDatas = new Hashtable<>(10);
				
				if (sortedChainNamesHT == null)
					{
					sortedChainNamesHT = new Hashtable<>(10);
					}
				else
					{
					sortedChainNamesHT.clear();
					}
					
				for (Enumeration e = jFtickList.elements(); e.hasMoreElements() ;)
					{
					final Hashtable lTicketD = (Hashtable)e.nextElement();
					final String name = (String)lTicketD.get("Name");
					final String descr = (String)lTicketD.get("Description");
					
					ticketDatas.put(name, lTicketD);
					
					// A ';' in the description, which getTicketAttributes builds from the chain's
					// task IDs, marks a chain ticket; chains are skipped unless includeWF.
					final boolean isChain = descr.indexOf(';') >= 0;
					
					if ((!isChain) || (includeWF))
						{
						// Tickets whose tasks cannot all be localized are left out with a console
						// message.
						final String localizedTN = GetLocalizedTaskName(descr);
						if (localizedTN == null)
							{
							System.out.println(name + " " + descr + ":omitted because GetLocalizedTaskName failed");
							continue;
							}
						// Tickets are grouped under their display task name: a chain under its
						// first task plus sWFStr, so chains starting with the same task share a
						// group.
						final String eqName = isChain ? getChainTaskName(localizedTN) : localizedTN;
						if (isChain)
							{
							chainNamesHT.put(name, localizedTN);
							}
						Vector<String> nameV = sortedChainNamesHT.get(eqName);
						if (nameV == null)
							{
							nameV = new Vector<>(jFtickList.size());
							sortedChainNamesHT.put(eqName, nameV);
							}
						
						nameV.addElement(name);
						}
					}
				
				sortedChainV.removeAllElements();
				
				for (Enumeration c = sortedChainNamesHT.keys(); c.hasMoreElements() ;)
					{
					String tn = (String)c.nextElement();
					sortedChainV.addElement(tn);
			  		}
				// Groups are ordered by display name, then the names within each group.
				Collections.sort(sortedChainV, String.CASE_INSENSITIVE_ORDER);
				
				for (int j = 0; j < sortedChainV.size(); j++)
					{
					String tn = sortedChainV.elementAt(j);
					
					synchronized (result)
						{
						Vector<String> nameV = (Vector)sortedChainNamesHT.get(tn);
						Collections.sort(nameV, String.CASE_INSENSITIVE_ORDER);
						
						// Collect rest of gathered ticket informations and add them to the vector
						for (int r = 0; r < nameV.size(); ++r)
							{
							final String name = nameV.elementAt(r);
							final Hashtable ticketDatum = ticketDatas.get(name);
							String ticketName;
							String pubValue;
							String usrDesc;
							String tags;
							Date modDateV;
							Number size;
							BG_TUserInfo user;
							BG_TUserInfo lockedByName;
							String cloudStatus;
			                String masterLocation;
							String lockedValue;
			
							// A chain ticket's localized-task-name field gets its full chain name;
							// other tickets get the group name.
							final String displayName = chainNamesHT.get(name);
							
							if (displayName == null)
								{
								ticketName = tn;
								}
							else
								{
								ticketName = displayName;
								}
							
			
							final String newTicket = TGFS_TTicket.MakeFullTicketName(theJID, taskName, name);
							
							// The sixteen values must stay in this order: full name, task, short
							// name, localized task name, JID (null for global, which marks the row
							// global), display name, public, description, tags, date, user, cloud
							// status, master location, locked, locked by, size.
							result.addElement(newTicket);
							result.addElement(taskName);
							result.addElement(newTicket.substring(taskNameLen));
							result.addElement(ticketName);
							result.addElement(theJID);
							result.addElement(tn);
							
							// Missing Public or Locked attributes count as false; a missing user
							// description becomes sNoUsrDesc.
							Boolean pub = (Boolean)ticketDatum.get("Public");
						  	if (pub == null)
				            	{
				                pub = Boolean.FALSE;
				            	}
						    pubValue = pub.booleanValue() ? sPublicOn : sPublicOff;
							
						    usrDesc = (String)ticketDatum.get("UsrDesc");
						    if (usrDesc == null)
						    	{
						    	usrDesc = sNoUsrDesc;
						    	}
						    
						    // Tags arrive as a Vector and are joined by GetTags.
						    tags = GetTags((Vector)ticketDatum.get("Tags"));
						    
						    modDateV = (Date)ticketDatum.get("ModificationDate");
				 		    user = (BG_TUserInfo)ticketDatum.get("User");

				 		    // These may be null; rows keep the nulls, which TicketArrayComparator
				 		    // sorts first.
				 		    cloudStatus = (String)ticketDatum.get("CloudStatus");
				            masterLocation = (String)ticketDatum.get("MasterLocation");

				            result.addElement(pubValue);
							result.addElement(usrDesc);
							result.addElement(tags);
							result.addElement(modDateV);
							result.addElement(user);
							result.addElement(cloudStatus);
							result.addElement(masterLocation);

							Boolean lock = (Boolean)ticketDatum.get("Locked");
							if (lock == null)
				            	{
								lock = Boolean.FALSE;
				            	}
							lockedValue = lock.booleanValue() ? sLockedOn : sLockedOff;

							lockedByName = (BG_TUserInfo)ticketDatum.get("LockedBy");
				 		    size = (Number)ticketDatum.get("Size");

							result.addElement(lockedValue);
							result.addElement(lockedByName);
							result.addElement(size);
							}
						}
					}
				}
	        }
			
		return(result);
		}

	private static String isChainTaskName (final String ts)
		{
		// Returns sWFStr when ts ends with it, else null; sWFStr must already be set by
		// GetTicketIcon.
		return (ts.endsWith(sWFStr) ? sWFStr : null);
		}
	
	private static String getChainTaskName (final String ts)
		{
		// Cuts a joined chain name at the first sWFPlus and appends sWFStr; e.g. LA + sWFPlus + LB
		// gives LA + sWFStr. Null, names without the separator and names starting with it are
		// returned unchanged.
		String theName = ts;
		
		if (ts != null)
			{
			int index = ts.indexOf(sWFPlus);
			
			if (index > 0)
				{
				theName = ts.substring(0, index) + sWFStr;
				}
			}
		
		return theName;
		}

	private static Hashtable<String, Object> getTicketAttributes (final TGFS_ITicketProxy ticket)
		{
		// Turns a ticket proxy into the attribute table the loader reads. Description is the task
		// ID, or for a chain its task IDs joined by ';', the form GetLocalizedTaskName takes.
		// Hashtable rejects null values, so optional attributes are put only when present and read
		// back as null.
		final TGFS_ITaskProxy task = ticket.getTask();
		String description = task.getID();
		
		if (ticket.isChain())
			{
			StringBuilder tasks = new StringBuilder();
			final TGFS_ITaskProxy[] chain = ticket.getChain();
			
			for (int i = 0; i < chain.length; i++)
				{
				if (i > 0) tasks.append(";");
				tasks.append(chain[i].getID());
				}
			
			description = tasks.toString();
			}
		
		final Hashtable attributes = new Hashtable<>();

		attributes.put("TaskName",          task.getID());
		
		if (ticket.getDescription() != null)
			{
			attributes.put("UsrDesc",           ticket.getDescription());
			}
		
		attributes.put("Description",       description);
		attributes.put("Public",            ticket.isPublic());
		attributes.put("Locked",            ticket.isLocked());
		
		if (ticket.getLockedBy() != null)
			{
			attributes.put("LockedBy",          ticket.getLockedBy());
			}
		
		// Tags are put in every case, as an empty Vector when the ticket has none.
		attributes.put("Tags",              ticket.getTags() == null ? new Vector<>() : new Vector(Arrays.asList(ticket.getTags())));
		if (ticket.getModificationDate() != null)
			{
			attributes.put("ModificationDate",  ticket.getModificationDate());
			}
		
		if (ticket.getUser() != null)
			{
			attributes.put("User",              ticket.getUser());
			}
		
		attributes.put("CloudStatus",			ticket.getCloudStatus());
		
		if (ticket.getMasterLocation() != null)
			{
			attributes.put("MasterLocation",	ticket.getMasterLocation());
			}
		
		attributes.put("Name",                       ticket.getName());
		attributes.put("Size", 	ticket.getSize());
		return (attributes);
		}
	
	private static Hashtable<String, Hashtable<String, Object>> retrieveJobTickets (final String theJID) throws Exception
		{
		// Keys are task ID + "/" + ticket name, so equal names under different tasks do not
		// collide; a repeated key keeps the last ticket.
		TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
		Hashtable<String, Hashtable<String, Object>>  tickets = new Hashtable<>();
		
		for (TGFS_ITicketProxy ticket : monitor.getJobTickets(theJID))
			{
			tickets.put(ticket.getTask().getID() + "/" + ticket.getName(), getTicketAttributes(ticket));
			}
		
		return (tickets);
		}
	
	private static Hashtable<String, BG_TList<Hashtable<String, Object>>> retrieveGlobalTickets (final AT_TProxy theTicketServer, final Vector<String> theTaskNames) throws Exception
		{
		// Keeps only tickets of the given task names and groups their attribute tables by task ID,
		// in the monitor's order.
		Hashtable<String, BG_TList<Hashtable<String, Object>>> tickets1 = new Hashtable<>();
        TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
		Collection<TGFS_ITicketProxy> globalTickets = monitor.getGlobalTickets();
		HashSet<String> tasks = new HashSet<>(theTaskNames);
		
        for (TGFS_ITicketProxy ticket : globalTickets)
        	{
        	String task = ticket.getTask().getID();
        	if ( tasks.contains(task) == false)
        		continue;
			Hashtable<String, Object> ticketInfo = getTicketAttributes(ticket);
        	BG_TList<Hashtable<String, Object>> ticketList = tickets1.get (task);
        	if (ticketList == null)
        		{
        		ticketList = new BG_TList<>();
        		tickets1.put (task, ticketList);
        		}
        	ticketList.addElement (ticketInfo);
        	}
        
        return tickets1;
		}
	
	/**
	 * A combo box model holding the tickets of this model, in its row order (TGC_TTicketCombo).
	 * 
	 * @return the model; empty when there are no rows
	 */
	public TCBModel GenerateComboBoxModel ()
		{
		TCBModel result = new TCBModel();
		for (int row = 0; row < getRowCount(); row++)
			{
			// Each getter goes through GetVal, so items follow the current filter and sort, and
			// the first row may build the sort.
			result.addElement(new Object[] {getFullTicketNameAt(row), getDisplayNameAt(row), getIconAt(row)});
			}
		return result;
		}

	/**
	 * Combo box model of tickets. Each item holds the full ticket name (the value stored in an
	 * option), the name shown and the ticket's icon; the static accessors read them from an item.
	 */
	public static class TCBModel extends DefaultComboBoxModel<Object>
		{
		private static final long serialVersionUID = 1L;

		/** The full ticket name of an item, or null */
		public static String getFullTicketName (Object aItem)
			{
			// A non-array item is taken to be the full name itself.
			return (aItem instanceof Object[]) ? (String) ((Object[]) aItem)[0] : (String) aItem;
			}

		/** The name shown for an item: its display name, else the short ticket name */
		public static String getTicketName (Object aItem)
			{
			if (aItem instanceof Object[] && ((Object[]) aItem)[1] != null)
				return (String) ((Object[]) aItem)[1];
			String full = getFullTicketName(aItem);
			return (full == null) ? "" : TGFS_TTicket.ShortTicketName(full);
			}

		/** The icon of an item, or null */
		public static Icon getIcon (Object aItem)
			{
			return (aItem instanceof Object[]) ? (Icon) ((Object[]) aItem)[2] : null;
			}

		/**
		 * Selects the item with the given full ticket name; a name not in the list, or null,
		 * clears the selection.
		 */
		public void setSelectedTicket (String aFullTicketName)
			{
			Object selected = null;
			for (int i = 0; i < getSize() && aFullTicketName != null; i++)
				{
				if (aFullTicketName.equals(getFullTicketName(getElementAt(i))))
					{
					selected = getElementAt(i);
					break;
					}
				}
			setSelectedItem(selected);
			}

		/** The full ticket name of the selected item, or null */
		public String getSelectedTicket ()
			{
			Object selected = getSelectedItem();
			return (selected == null) ? null : getFullTicketName(selected);
			}
		}

	private static class TicketArrayComparator implements Comparator<int[]>
		{
		/**
		 * Orders row mapper rows by the data they point to: o[mViewIndex] is a data row index and
		 * mData[row][mDataIndex] the value compared.
		 */
		private Object[][] mData;
		private int mDataIndex;
		private int mViewIndex;

		public TicketArrayComparator (final Object[][] data, final int index, final int index1)
			{
			mData = data;

			mDataIndex = index;
			mViewIndex = index1;
			}
		
		public int compare (final int[] o1, final int[] o2)
			{
			final int row1 = o1[mViewIndex];
			final int row2 = o2[mViewIndex];
			final Object a = mData[row1][mDataIndex];
			final Object b = mData[row2][mDataIndex];

			// Nulls sort first; strings and user names ignore case, dates and numbers compare by
			// value, numbers as long so fractions are cut, and other or mixed types fall back to
			// their toString text.
			if (a == null && b == null)
				{
				return 0;
				}
			if (a == null) 
				{
				return -1; // Define null less than everything.
				}
			if (b == null) 
				{
				return 1;
				}
			
			if (a instanceof String &&
				b instanceof String)
				{
				return ((String) a).compareToIgnoreCase((String) b);
				}
			
			if (a instanceof Date &&
				b instanceof Date)
				{
				return ((Date) a).compareTo((Date) b);
				}
			
			if (a instanceof BG_TUserInfo &&
				b instanceof BG_TUserInfo)
				{
				final BG_TUserInfo ua = (BG_TUserInfo) a;
				final BG_TUserInfo ub = (BG_TUserInfo) b;

				return ua.toString2().compareToIgnoreCase(ub.toString2());
				}
			
			if (a instanceof Number &&
				b instanceof Number)
				{
				Number na = (Number) a;
				Number nb = (Number) b;

				return Long.compare(na.longValue(), nb.longValue());
				}

			return a.toString().compareToIgnoreCase(b.toString());
			}
		}
	
	private static class TicketDictionary implements BG_IDictionary<Object[]>
		{
		public Object get (final Object[] input, final String keyWord)
			{
            // Maps predicate keywords to row fields for BG_TPredicateEvaluator; unknown keywords
            // give null.
            if ("TaskType".equals(keyWord))
            	{
                // TaskType is the display name, so chains match on their first task plus sWFStr.
                return input[sDisplayName];
            	}
            if ("TicketName".equals(keyWord))
            	{
                return input[sTicketName];
            	}
			if ("Tags".equals(keyWord))
				{
				return input[sTags];
				}
			if ("Description".equals(keyWord))
				{
				return input[sUsrDesc];
				}
			if ("ModificationDate".equals(keyWord))
				{
				return input[sModificationDate];
				}
			if ("User".equals(keyWord))
				{
				// Users are matched by their toString2 text, empty when absent.
				final BG_TUserInfo user = (BG_TUserInfo) input[sUser];
				
				return user == null ? "" : user.toString2();
				}
			if ("CloudStatus".equals(keyWord))
				{
				return input[sCloudStatus];
				}
			if ("MasterLocation".equals(keyWord))
				{
				return input[sMasterLocation];
				}
			if ("Public".equals(keyWord))
				{
                // Public, Locked and Default are given as Booleans derived from the stored texts.
                return sPublicOn.equals(input[sIsPublic]);
            	}
			if ("Locked".equals(keyWord))
				{
                return sLockedOn.equals(input[sIsLocked]);
            	}
			if ("LockedBy".equals(keyWord))
				{
				final BG_TUserInfo user = (BG_TUserInfo) input[sIsLockedBy];
				
				return user == null ? "" : user.toString2();
            	}
			if ("Default".equals(keyWord))
				{
                return "Default".equals(input[sTicketName]);
            	}
			if ("Scope".equals(keyWord))
				{
                // Scope is derived from the job folder field: null means global.
                return input[sJobFolder] == null ? "global" : "job";
            	}
			if ("TaskID".equals(keyWord))
				{
                return input[sTaskName];
            	}
			if ("Size".equals(keyWord))
				{
                final Number rawSize = (Number) input[sSize];
                
                if (rawSize == null) return null;
                
                // Size becomes a byte Measure; a missing size gives null.
                return new Measure(rawSize.doubleValue(), Unit.getByteUnit());
				}
		
			return null;
			}
		}
	
	private static class TagsEvaluator implements BG_IRuleEvaluator<Object[]>
		{
		/**
		 * Evaluates rules on the joined tags text from GetTags; non-string rules never match.
		 */
		public boolean evaluate (final Object[] data, final BG_IRule rule, final String field, final BG_IDictionary<? super Object[]> dictionary)
			{
		    if (!(rule instanceof BG_TStringRule))
		    	{
		        return false;
		    	}
		    
		    final BG_TStringRule stringRule = (BG_TStringRule) rule;
		    final String tags = (String) dictionary.get(data, field);
		    
		    // No tags match only the EMPTY operator.
		    if (tags == null || tags.isEmpty())
		    	{
		        if (BG_TStringRule.Operator.EMPTY.equals(stringRule.getOperator()))
		        	{
		            return true;
		        	}
		        
		        return false;
		    	}
		    
		    // CONTAINS is tested on the whole joined text, so it can match across tags; any other
		    // operator is tried on each tag split at ", ", e.g. "red, blue" is tested as "red"
		    // then "blue".
		    if (BG_TStringRule.Operator.CONTAINS.equals(stringRule.getOperator()))
		    	{
		        if (stringRule.evaluate(tags))
		        	{
		            return true;
		        	}
		    	}
		    else
		    	{
		        final String[] parts = tags.split(", ");
		        
		        for (final String part : parts)
		        	{
		            if (stringRule.evaluate(part))
		            	{
		                return true;
		            	}
		        	}
		    	}
		    
		    return false;
			}
		}
	
	/**
	 * A null choice matches every ticket, and a task without an application matches none. An input
	 * type of "*" accepts any file type. The ticket filter uses it too, on ticket proxies.
	 */
	static class FileTypeEvaluator<T> implements BG_IRuleEvaluator<T>
		{
		public boolean evaluate (final T datum, final BG_IRule rule, final String field, final BG_IDictionary<? super T> dictionary)
			{
		    if (!(rule instanceof BG_TChoiceRule))
		    	{
		        return false;
		    	}
		    
		    // Non-choice rules never match; the choice is the wanted file type.
		    String fileType = (String) ((BG_TChoiceRule) rule).getChoice();
		    
		    if (fileType == null)
		    	{
		        return true;
		    	}

		    // The task comes from the dictionary's TaskID, which for this model is the raw task
		    // name field.
		    final String taskID = (String) dictionary.get(datum, "TaskID");
			final TGF_TApplication application = TGFS_TActions.GetApplication(taskID);
			
			if (application == null)
				{
				return false;
				}
		    
		    return include(application.getInputTypes(), fileType);
			}

		private boolean include (final String[] types, final String fileType)
			{
		    // True if any input type is "*" or equals fileType exactly, case-sensitive.
		    for (final String type : types)
		    	{
		        if ("*".equals(type))
		        	{
		            return true;
		        	}
		        
		        if (type.equals(fileType))
		        	{
		            return true;
		        	}
		    	}

		    return false;
			}
		}
	}
