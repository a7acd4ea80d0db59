package com.ralletor.bg.core.server.ui.filter.filterselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbar;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

public class FIS_TComboPanel extends JPanel implements BG_IFreeable
{
   /*
    * members
    */    
   protected EventListenerList iEventListenerList;
   private FilterComboBox iCombo;
   private EditFilterAction iAction;
   private String iSelectedItem = null;
   private static Dimension sDim = new Dimension(410, 500);
   private FE_TModel iFilterModel;
   private Handler iHandler = null;
   private Hashtable iCustomFilter = null;
   private FilterDialog iFilterDlg = null;
   private Object[] iToolbarItems;


/**
 * FIS_TComboPanel constructor comment.
 * @param filterModel FE_TModel
 */
public FIS_TComboPanel(FE_TModel filterModel) {
	super();
	setOpaque(false);
	iEventListenerList = new EventListenerList();
	iFilterModel = filterModel;
	iCombo = new FilterComboBox();
	iAction = new EditFilterAction(); 
	setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS));
	add(iCombo);
	add(javax.swing.Box.createHorizontalStrut(2));
	
	if (BG_TSystem.MAC_OS_X)
	{
		//Use native buttons on the Mac
		JButton button = new JButton(new BG_TActionAdapter(iAction, "", BG_TImageIcon.LoadImageFor("button_filter"))); 
                // These are Aqua look-and-feel client properties; other look and feels ignore
                // them.
                button.putClientProperty ("JButton.buttonType", "segmented");
                button.putClientProperty ("JButton.segmentPosition" ,"only");
		button.setFocusable(false);
		add(button);
		
	}
	else
	{
		BG_TToolbar toolbar = new BG_TToolbar();
		toolbar.setOpaque(false);
		toolbar.setBorder(null);
		toolbar.setLayout(new javax.swing.BoxLayout(toolbar, javax.swing.BoxLayout.X_AXIS));
		
		toolbar.add(iAction);
		
		add(toolbar);
	}
	
	//Add refresh functionality to the combo box
	ActionMap map = iCombo.getActionMap();
	InputMap inputMap = iCombo.getInputMap();
    map.put("Refresh", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            	Refresh();
		}
    });
    
    if (BG_TUtils.RunningOnMac())
    {
    	// On the Mac, Refresh is the menu shortcut key plus R; elsewhere it is F5. Both are bound
    	// only while the combo has focus.
    	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Refresh");
    } 
    else
    { 
    	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Refresh");
    }
    iCombo.setActionMap(map);
    iCombo.setInputMap(JComponent.WHEN_FOCUSED, inputMap);
    
	BG_TEBListener listener = Finder.getEBListener();
	
	//Setup listener for filter/sorter changes
	Hashtable filterRemoveMiscSection = new Hashtable(2);
	filterRemoveMiscSection.put("Type", "ElemServer");
	filterRemoveMiscSection.put("Operation", "miscrem");
	Hashtable filterAddMiscSection = new Hashtable(2);
	filterAddMiscSection.put("Type", "ElemServer");
	filterAddMiscSection.put("Operation", "miscstore");
	try
	{
		// The broker filters are registered before the handler. If either call throws, iHandler
		// stays null and BGFree skips the broker cleanup.
		listener.AddFilter(filterRemoveMiscSection);
		listener.AddFilter(filterAddMiscSection);
		iHandler = new Handler();
		listener.AddEBListener(iHandler);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
	
	//Cleanup previously shown filter dialogs
	addHierarchyListener(new HierarchyListener()
	{     
		public void hierarchyChanged(HierarchyEvent e)
		{
			// Only displayability changes matter. When the panel leaves a displayable hierarchy,
			// the cached non-modal dialog is hidden so it does not stay on screen without its
			// panel.
			if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == HierarchyEvent.DISPLAYABILITY_CHANGED)
			{
				Component component = e.getComponent();
				if (!component.isDisplayable())
				{
					if (iFilterDlg != null)
					{
						if (iFilterDlg.isVisible())
							iFilterDlg.setVisible(false);
					}
				}
			}
		}
	});
}


/**
 * @see Component#setEnabled(boolean)
 * @param enabled boolean
 */
public void setEnabled(boolean enabled)
{
	super.setEnabled(enabled);
	iCombo.setEnabled(enabled);
	iAction.setEnabled(enabled);
}


/**
 * Refresh available filters
 */
public void Refresh()
{
	if (iCombo != null)
		iCombo.Refresh();
}


/**
 * Initialize the filter selection panel
 */
public void Init()
{
	// Index 0 is the default entry when one exists. Otherwise it is the first saved name, or the
	// separator when there are none, which leaves a null selection.
	iCombo.setSelectedIndex(0);
}


/**
 * Add an ActionListener to the combobox
 * @param actionListener ActionListener
 */
public void addActionListener(ActionListener actionListener)
{
	if (iCombo != null)
		iCombo.addActionListener(actionListener);
}


/**
 * Remove an ActionListener from the combobox
 * @param actionListener ActionListener
 */
public void removeActionListener(ActionListener actionListener)
{
	if (iCombo != null)
		iCombo.removeActionListener(actionListener);
}


/**
 * Add an item to the filter combobox
 * @param item String
 */
public void AddItem(String item)
{
	if (iCombo != null)
		iCombo.AddItem(item);
}


/**
 * @see javax.swing.JComboBox#setPrototypeDisplayValue(Object)
 * @param item String
 */
public void setPrototypeDisplayValue(String item)
{
	if (iCombo != null)
		iCombo.setPrototypeDisplayValue(item);
}


/**
 * Retrieve a filter model
 * @param filterType String
 * @throws Exception
 * @return FE_TFilterModel
 */
public FE_TFilterModel GetFilterModel(String filterType) throws Exception
{
	return iFilterModel.GetFilterModel(filterType);
}


/**
 * Retrieve the currently selected filter
 * @return DB_TFilterSet
 */
public DB_TFilterSet GetSelectedFilterSet()
{
	//Retrieve the selected filter
	Hashtable filter = GetSelectedFilters();
	
	//Check if filter set was retrieved
	if (filter == null)
		return null;
	
	// Besides returning the set, this loads the selected filter into the shared filter model that
	// the dialog's tabs edit.
	try
	{
		//Set the selected filter on the filtermodel
		iFilterModel.SetFilters(filter);
		
		//Retrieve the filterset from the filtermodel
		return iFilterModel.GetDBFilterSet();
	}
	catch (Exception e)
	{
		//Show the exception
		e.printStackTrace();
		Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("tmfilters.err.couldnotretrievefilterset", e.toString()));
	}
	
	return null;
}


/**
 * Retrieve the currently selected filter(s)
 * @return Hashtable
 */
public Hashtable GetSelectedFilters()
{
	//Check the selected filter
	if (iSelectedItem == null)
		return null;
	
	//Check for the custom filter
	if (iSelectedItem.equals(iFilterModel.getLocCustom()))
		return iCustomFilter;
	
	//Check for the default filter
	if (iSelectedItem.equals(iFilterModel.getLocDefault()))
		return iFilterModel.getDefaultFilter();

	//Return the selected filter
	return GetFilterFromDB(iSelectedItem);
}


/**
 * Retrieve the currently selected item
 * @return String
 */
public String GetSelectedItem()
{
	return iSelectedItem;
}


/**
 * Item has been selected
 * @param item String
 */
public void ItemSelected(String item)
{
	//Set the selected filter
	iSelectedItem = item;

	//Set the new filter on the filtermodel
	DB_TFilterSet filterSet = GetSelectedFilterSet();

	//Notify listeners of the new filter
	FIS_TEvent event = new FIS_TEvent(this, filterSet);
	// Listeners are notified before the dialog is updated. A null filter set reaches them when the
	// selection is a separator or no saved filter matches.
	fireFilterSelected(event);
	
	//Update the custom filter dialog if opened
	if (iFilterDlg != null)
		iFilterDlg.update();
}


/**
 * Set the selected item
 * @param item String
 */
public void SelectItem(String item)
{
	//Check filter
	if (item == null)
		item = iFilterModel.getLocDefault();
	
	//Check if the item is present in combo
	if (iCombo.ContainsItem(item) == false)
		iCombo.Refresh();
	
	//Check if the item has been found
	if (iCombo.ContainsItem(item) == false)
		item = iFilterModel.getLocDefault();
	
	//Select the item
	if (iCombo.ContainsItem(item))
		iCombo.setSelectedItem(item);
}


/**
 * Retrieve the toolbar items for the filter panel
 * @return Object[]
 */
public Object[] getToolbarItems()
{
	// Built once and cached; later calls return the same array holding the same combo and action
	// instances.
	if (iToolbarItems == null)
	{
		//Create a temporary list
		ArrayList temp = new ArrayList();
		
		//Set special properties on items for Mac
		if (BG_TSystem.MAC_OS_X)
		{
			// This sets a property on the shared combo, so it also affects the combo shown in this
			// panel.
			iCombo.putClientProperty ("JComboBox.buttonType", "segmentedTextured");
		}
		
		//Add components to list
		BG_TToolbarItemContainer comboContainer = new BG_TToolbarItemContainer(iCombo);
		comboContainer.setText(Loc.translate("filter.toolbar.filter"));
		temp.add(comboContainer);
		
		if (BG_TSystem.MAC_OS_X)
		{
			//Use native buttons on the Mac
			JButton button = new JButton(new BG_TActionAdapter(iAction, "", BG_TImageIcon.LoadImageFor("toolbar_button_filter"))); 
	                button.putClientProperty ("JButton.buttonType", "segmentedTextured");
	                button.putClientProperty ("JButton.segmentPosition" ,"only");
			button.setFocusable(false);
			
			BG_TToolbarItemContainer buttonContainer = new BG_TToolbarItemContainer(button);
			buttonContainer.setText((String)iAction.getValue(Action.NAME));
			temp.add(buttonContainer);
		}
		else
		{
			temp.add(iAction);
		}
		
		//Transform list in list with objects
		iToolbarItems = new Object[temp.size()];
		temp.toArray(iToolbarItems);
	}
	
	//Return objects
	return iToolbarItems;
}


/**
 * Add a filterselection listener
 * @param listener FIS_IListener
 */
public void addFilterSelectionListener(FIS_IListener listener)
{
	iEventListenerList.add(FIS_IListener.class, listener);
}


/**
 * Remove a filterselection listener
 * @param listener FIS_IListener
 */
public void removeFilterSelectionListener(FIS_IListener listener)
{
	iEventListenerList.remove(FIS_IListener.class, listener);
}


/**
 * Retrieve a filter from the database
 * @param filterName String
 * @return Hashtable
 */
public Hashtable GetFilterFromDB(String filterName)
{
	Hashtable filter = null;
	
	//Retrieve filters from DB
	Hashtable filters = RetrieveFilters();
	if (filters != null)
	{
		Iterator keys = filters.keySet().iterator();
		while(keys.hasNext())
		{
			String filterItemKey = (String)keys.next();
			// Exact, case-sensitive match, unlike FilterExists.
			if (filterItemKey.equals(filterName))
			{
				filter = (Hashtable)filters.get(filterItemKey);
				break;
			}
		}
	}
	
	return filter;
}


/**
 * Free the filter selection panel
 */
public void BGFree()
{
	if (iHandler != null)
	{
		BG_TEBListener listener = Finder.getEBListener();
		listener.RemoveEBListener(iHandler);
		iHandler = null;
		
		Hashtable filterRemoveMiscSection = new Hashtable(2);
		filterRemoveMiscSection.put("Type", "ElemServer");
		filterRemoveMiscSection.put("Operation", "miscrem");
		Hashtable filterAddMiscSection = new Hashtable(2);
		filterAddMiscSection.put("Type", "ElemServer");
		filterAddMiscSection.put("Operation", "miscstore");
		try
		{
			listener.RemFilter(filterRemoveMiscSection);
			listener.RemFilter(filterAddMiscSection);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	iHandler = null;
	// After freeing, the wrappers that check iCombo for null do nothing.
	iEventListenerList = null;
	iCombo = null;
	iFilterModel = null;
}


/**
 * Fire a filterselection event
 * @param event FIS_TEvent
 */
protected void fireFilterSelected(FIS_TEvent event)
{
	Object[] listeners = iEventListenerList.getListenerList();
	
	// EventListenerList stores flat pairs (class, listener). Stepping back by 2 from the end
	// visits every pair and notifies the most recently added listener first.
	for (int i = listeners.length-2; i>=0; i-=2)
	{
		if (listeners[i]==FIS_IListener.class)
		{
			((FIS_IListener)listeners[i+1]).filterSelected(event);
		}
	}
}


/**
 * Retrieve all available filters
 * @return Hashtable
 */
private Hashtable RetrieveFilters()
{
	Hashtable filters = null;
	
	try
	{
		filters = iFilterModel.RetrieveFilters();
	}
	catch (Throwable t)
	{
		t.printStackTrace();
		Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("filter.ERR_FILTERS", t.toString()));
		// On failure an empty table is returned after the error message, so callers can iterate
		// without a null check.
		filters = new Hashtable(0);
	}

	return filters;
}


/**
 * Check if the given filter exists
 * @param filters Hashtable
 * @param filterName String
 * @return String
 */
private String FilterExists(Hashtable filters, String filterName)
{
	Set keys = filters.keySet();
	Iterator keyIt = keys.iterator();
	while(keyIt.hasNext())
	{
		String modFilterName = (String)keyIt.next();
		if (modFilterName.equalsIgnoreCase(filterName))
		{
			return modFilterName;
		}
	}

	return null;	
}

/*
 * TComboBox extension which holds a list of filters.
 */
private class FilterComboBox extends BG_TComboBox
{
   ComboModel iModel;

/**
 * FilterComboBox constructor comment.
 */
public FilterComboBox()
{
	super();
	setRenderer(new Renderer());
	
	// create model and initialize
	iModel = new ComboModel();
	setModel(iModel);
	iModel.Refresh();
	
	// add listener
	addActionListener(new ActionListener()
	{		
		public void actionPerformed(ActionEvent e)
		{
			// Every combo action, including programmatic selection, goes through ItemSelected. A
			// separator yields a null item here.
			ItemSelected(GetSelectedItem());
		}
	});
}


/**
 * @see Component#getMaximumSize()
 * @return Dimension
 */
public Dimension getMaximumSize() 
{
	Dimension pref = getPreferredSize();
	// Keeps the preferred height but takes the full maximum width, so the combo stretches only
	// horizontally in the X_AXIS layout.
	pref.width = super.getMaximumSize().width;
	return pref;
}


/**
 * Retrieve the selected item in the combo box
 * @return String
 */
String GetSelectedItem() 
{
	// Out-of-range indexes and separators both give null.
	return (String)iModel.getElementAt(getSelectedIndex());
}


/**
 * Add a filter name to the combobox
 * @param filterName String
 */
void AddItem(String filterName)
{
	iModel.AddItem(filterName);
}


/**
 * Check if a filter name is present in the combobox
 * @param filterName String
 */
boolean ContainsItem(String filterName)
{
	return iModel.ContainsItem(filterName);
}


/**
 * Refresh the combobox
 */
void Refresh()
{
	//Save selected item
	String selItem = (String)getSelectedItem();

	//Refresh the model
	iModel.Refresh();
	
	//Select a filter
	if (selItem != null)
	{
		//Get the index of the remembered filter
		int index = iModel.getIndexOf(selItem);
		
		//Select the correct index
		if (index != -1)
			setSelectedIndex(index);
		else
			setSelectedIndex(0);
	}
	else
		setSelectedIndex(0);
}
};

/*
 * Renderer for the Combo.
 */
private class Renderer extends JLabel implements ListCellRenderer
{
/**
 * Renderer constructor comment.
 */
public Renderer()
{
	super();
	setBorder(new EmptyBorder(1, 3, 1, 3));
}


/**
 * @return java.awt.Component
 * @param list javax.swing.JList
 * @param value java.lang.Object
 * @param index int
 * @param isSelected boolean
 * @param cellHasFocus boolean
 */
public Component getListCellRendererComponent(
	JList list,
	Object value,
	int index,
	boolean isSelected,
	boolean cellHasFocus)
{
	// Opaque so the selection background is painted.
	setOpaque(true);
	// show separators
	if (value == null)
		return new JSeparator();
	
	// set colors
	if (isSelected)
	{
		setBackground(list.getSelectionBackground());
		setForeground(list.getSelectionForeground());
	}
	else
	{
		setBackground(list.getBackground());
		setForeground(list.getForeground());
	}
	
	setText((String) value);
	// The tooltip repeats the name so truncated names can still be read.
	setToolTipText((String) value);
	return this;
}
};

/*
 * Model used for the filter combobox.
 */
private class ComboModel extends DefaultComboBoxModel
{
	private SortVector iItems = null;

/**
 * ComboModel constructor comment.
 */
public ComboModel()
{
	super();
}


/**
 * Refresh the filters.
 */
void Refresh()
{
	iItems = RetrieveItems();
	fireContentsChanged(this, 0, this.getSize());
}


/**
 * @return java.lang.Object
 * @param index int
 */
public Object getElementAt(int index)
{
	if (iItems == null)
		return null;
		
	if ((index >= 0) && (index < iItems.size())) 
		return iItems.elementAt(index);
	else
		return null;
}


/**
 * @return int
 */
public int getSize()
{
	if (iItems == null)
		return 0;
		
	return iItems.size();
}


/**
 * Get the index in the to be obtained SortVector of the given object.
 * @return int
 * @param anObject java.lang.Object
 */
public int getIndexOf(Object anObject)
{
	//obtain the new SortVector in this loop..
	for (int i=0; i<getSize(); i++)
	{
		//and compare to the given object
		if (((String)anObject).equals(iItems.elementAt(i)))
			return i;
	}
	
	//if none found, return -1
	return -1;
}


/**
 * Check if an item is present in the combobox
 * @param filterName String
 * @return boolean
 */
public boolean ContainsItem(String filterName) 
{
	// Uses equals, so the check is case-sensitive.
	if (iItems.contains(filterName))
		return true;
	else
		return false;
}


/**
 * Add a filter name to the combobox
 * @param filterName String
 */
public void AddItem(String filterName) 
{
	iItems.add(filterName);
	iItems.Sort();
	fireContentsChanged(this, 0, getSize());
}


/**
 * This method is called if the model is refreshed. The available filters are
 * sorted and returned.
 * @return SortVector
 */
private SortVector RetrieveItems()
{
	// Names are sorted case-insensitively by FilterComparer.
	SortVector ret = new SortVector(new FilterComparer());
	
	//Retrieve all available filters from the DB
	Hashtable filters = RetrieveFilters();
	
	//Add filter names to list
	Set keys = filters.keySet();
	Iterator keyIt = keys.iterator();
	while (keyIt.hasNext())
	{
		//Retrieve the filtername
		String filterName = (String)keyIt.next();
		
		//Add to the combobox
		try
		{
			ret.add(filterName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//Sort the SortVector
	ret.Sort();

	//Insert the default filter item
	if (iFilterModel.getLocDefault() != null)
	{
		// The default entry is inserted only when the model supplies one; the rest of the list
		// shifts accordingly.
		ret.insertElementAt(iFilterModel.getLocDefault(), 0);
		// Null entries are the separators: the renderer draws them as a JSeparator and
		// getElementAt returns them as null. With a default entry, index 0 is the default, index 1
		// a separator, and saved names start at index 2.
		ret.insertElementAt(null, 1);
	}
	
	//Add a seperator and the custom filter item
	ret.insertElementAt(null, ret.size());
	ret.insertElementAt(iFilterModel.getLocCustom(), ret.size());

	return ret;
}
};

/*
 * Comparer for the filters.
 */
private class FilterComparer implements Compare
{

/**
 * FilterComparer constructor comment.
 */
public FilterComparer()
{
	super();
}


/**
 * @return boolean
 * @param o1 java.lang.Object
 * @param o2 java.lang.Object
 */
public boolean lessThan(Object o1, Object o2)
{
	/**
	 *  This is case insensitive comparison.
	 */
	String s1 = ((String)o1).toUpperCase();
	String s2 = ((String)o2).toUpperCase();
	// Both sides are upper-cased first, so "alpha" sorts before "Beta" ("ALPHA" < "BETA"). A plain
	// compareTo would put "Beta" first because upper-case letters sort lower.
	return (s1.compareTo(s2) < 0); // s1 < s2;
}


/**
 * @return boolean
 * @param o1 java.lang.Object
 * @param o2 java.lang.Object
 */
public boolean lessThanOrEqual(Object o1, Object o2)
{
	/**
	 *  This is case insensitive comparison.
	 */
	String s1 = ((String)o1).toUpperCase();
	String s2 = ((String)o2).toUpperCase();
	return (s1.compareTo(s2) <= 0); // s1 <= s2;
}
}

/*
 * Event handler
 */
private class Handler implements EB_IHandler
{
/**
 * Handle an event received by the event broker
 * @param event Hashtable
 */
public void HandleEvent(Hashtable event)
{
	// Only ElemServer events are handled. Both the miscrem and miscstore operations refresh the
	// combo, and only when the changed setting is the model's CFS key.
	if (!"ElemServer".equals(event.get("Type")))
		return;
	
	System.out.println("Event : " + event);
	
	if (event.containsKey("Operation"))
	{
		String operation = (String)event.get("Operation");
		if (operation == null)
		return;
		
		if (operation.equals("miscrem"))
		{
			String settingName = (String)event.get("miscsettingk");
			if ((settingName != null) && settingName.equals(iFilterModel.getCFSKey()))
			{
				//Refresh the filter combo
				iCombo.Refresh();
			}
		}
		
		if (operation.equals("miscstore"))
		{
			String settingName = (String)event.get("miscsettingk");
			if ((settingName != null) && settingName.equals(iFilterModel.getCFSKey()))
			{
				//Refresh the filter combo
				iCombo.Refresh();
			}
		}
	}
}
}

/*
 * Action used for the edit filter action.
 */
private class EditFilterAction extends AbstractAction
{
/**
 * EditFilterAction constructor comment.
 */
public EditFilterAction()
{
	super(null, BG_TImageIcon.LoadImageFor("filter_menu"));
	putValue(SHORT_DESCRIPTION, Loc.translate("filters.m.CUSTFILTER"));
	putValue(NAME, Loc.translate("filter.toolbar.customize"));
}


/**
 * @param e ActionEvent
 */
public void actionPerformed(ActionEvent e)
{
	Component component = (Component) e.getSource();
	Window w = BGUtilities.WindowForComponent(component);
	
	//Turn wait cursor on
	BGUtilities.setGlobalBusyOn(w);
	
	//Create the Filter Dialog and initialize
	try
	{
		//Create the dialog
		if (iFilterDlg == null)
		{
			// Any owner window that is not a Dialog is cast to Frame.
			if (w instanceof Dialog)
				iFilterDlg = new FilterDialog((Dialog)w);
			else
				iFilterDlg = new FilterDialog((Frame)w);
				
			// A null reference centres the dialog on the screen.
			iFilterDlg.setLocationRelativeTo(null);
			
			//Set the current filter on the filtermodel
			Hashtable filter = GetSelectedFilters();
			iFilterModel.SetFilters(filter);
		}
	}
	catch (Exception exc)
	{
		exc.printStackTrace();
		Msg.error(FIS_TComboPanel.this, Loc.translate("p.err.JFILTERS", exc.getMessage()));
	}
	finally
	{
		//Turn off wait cursor
		BGUtilities.setGlobalBusyOff(w);
	}
	
	//Show the filter dialog
	if (iFilterDlg != null)
	{
		// An already visible dialog is only brought to the front, not shown again.
		if (!iFilterDlg.isVisible())
			iFilterDlg.setVisible(true);
		iFilterDlg.toFront();
	}
}
}

//********************
//**** Filter Dialog
//********************
private class FilterDialog extends BG_TOptionDialog
{
	//Members
	private FE_TTabbedPane iTabbedPane;
	
	/**
	 * FilterDialog constructor
	 */
	public FilterDialog(Frame frame)
	{
		super(frame);
		// Non-modal so the combo stays usable. Each new selection reaches the open dialog through
		// ItemSelected, which calls update.
		this.setModal(false);
		setTitle(Loc.translate("filter.title.edit", GetSelectedItem()));
		// Closing only hides the dialog; the same instance is reused by EditFilterAction and
		// hidden again when the panel stops being displayable.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		build();
	}
	
	
	/**
	 * FilterDialog constructor
	 */
	public FilterDialog(Dialog dialog)
	{
		super(dialog);
		this.setModal(false);
		setTitle(Loc.translate("filter.title.edit", GetSelectedItem()));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		build();
	}
	
	
	public void update()
	{
		try
		{
			//Set the selected filter on the filtermodel
			Hashtable filter = GetSelectedFilters();
			iFilterModel.SetFilters(filter);
			
			//Disable the save button for default or custom filters
			String selFilterItem = GetSelectedItem();
			// The default and custom entries are not stored entries, so Save is disabled while
			// either is selected.
			if (selFilterItem.equals(iFilterModel.getLocDefault()) ||
				selFilterItem.equals(iFilterModel.getLocCustom()))
				getYesButton().setEnabled(false);
			else
				getYesButton().setEnabled(true);
			
			//Update the title
			setTitle(Loc.translate("filter.title.edit", selFilterItem));
			
			//Validate dialog
			validate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(getContentPane(), e.getMessage());
		}
	}
	
	
	/**
	 * Save the filter
	 */
	public void yes()
	{
		try
		{
			//Check if it is the custom filter
			String filterName = null;
			String selFilterItem = GetSelectedItem();
			// The default and custom entries are not stored names, so saving them needs a new
			// name. Cancelling the name prompt returns without closing the dialog.
			if (selFilterItem.equals(iFilterModel.getLocDefault()) ||
				selFilterItem.equals(iFilterModel.getLocCustom()))
			{
				//Prompt the user for a unique name
				FilterSaveDialog saveDialog = new FilterSaveDialog(this);
				saveDialog.setVisible(true);
				if (!saveDialog.getOption().equals(BG_TOptionPane.Option.YES))
					return;
				
				//Retrieve the name
				filterName = saveDialog.getName();
			}
			else
			{
				//Use the selected filter name
				filterName = selFilterItem;
			}
			
			//Tell the tabbed pane to save the filter
			iTabbedPane.SaveFilters();
			
			//Save the filter
			Hashtable filter = iFilterModel.GetFilters();
			if (filter != null)
			{
				// Returning before super.yes keeps the dialog open when the user declined
				// overwriting or the store failed.
				if (!saveFilter(filterName, filter))
					return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(getContentPane(), e.getMessage());
			return;
		}
		
		// Reached only after a successful save or when the model holds no filter.
		super.yes();
	}
	
	
	/**
	 * Apply the filter
	 */
	public void apply()
	{
		try
		{
			//Tell the tabbed pane to save the filter
			iTabbedPane.SaveFilters();
			
			//Get the current filter
			Hashtable filter = iFilterModel.GetFilters();
			// The custom filter must be stored before selecting the custom entry. The selection
			// runs ItemSelected, which reads iCustomFilter back and notifies the listeners.
			iCustomFilter = filter;
			
			//Select the custom filter
			SelectItem(iFilterModel.getLocCustom());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(getContentPane(), e.getMessage());
		}
		
		super.apply();
	}
	
	
	/**
	 * Build the filter dialog
	 */
	private void build()
	{
		//Create the tabbed pane
		iTabbedPane = new FE_TTabbedPane(iFilterModel);
		// The tabbed pane edits the panel's shared filter model directly.
		setContent(iTabbedPane);
		
		//Set Yes button text to "Save"
		getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		getApplyButton().setVisible(true);
		
		//Add a "Save as" button
		addActionButton(new JButton(new SaveAsAction()));
		
		pack();
	}
	
	
	/**
	 * Save the filter model
	 * @param filterName String
	 * @param filter Hashtable
	 * @return boolean
	 */
	private boolean saveFilter(String filterName, Hashtable filter)
	{
		boolean saved = false;
		
		try
		{
			//Retrieve filters from DB; a failed read stops the save instead of storing only this filter
			Hashtable filters = iFilterModel.RetrieveFilters();
			
			//Check if the filter already exists
			String filterKey = FilterExists(filters, filterName);
			if (filterKey != null)
			{
				//Prompt the user if he wants to continue
				int msgReturn = Msg.yesno(this, Loc.translate("fm.info.alreadyexists", filterKey));
				// A No abandons the save and leaves the stored filters
				// untouched.
				if (msgReturn == Msg.NO)
					return saved;
			}
			else
			{
				//Use new filtername
				filterKey = filterName;
			}
			
			//Add new filter
			filters.put(filterKey, filter);
			
			//Store the new filters in the DB
			iFilterModel.StoreFilters(filters);
			
			//Set the result to true
			saved = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(getContentPane(), e.getMessage());
		}
		
		return saved;
	}
	
	
	/*
	 * Action used for the "Save as" action.
	 */
	private class SaveAsAction extends AbstractAction
	{
		public SaveAsAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("applications.caption.SAVE_AS"));
		}
	
	
		/**
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				//Tell the tabbed pane to save the filter
				iTabbedPane.SaveFilters();
				
				//Save the filter
				Hashtable filter = iFilterModel.GetFilters();
				if (filter != null)
				{
					//Prompt the user for the filtername
					FilterSaveDialog saveDialog = new FilterSaveDialog(FilterDialog.this);
					saveDialog.setVisible(true);
					if (saveDialog.getOption().equals(BG_TOptionPane.Option.YES))
					{
						//Retrieve the name
						String filterName = saveDialog.getName();
						if (filterName != null)
						{
							//Save the filter
							if (saveFilter(filterName, filter))
							{
								//Select the filter just stored
								SelectItem(filterName);
							}
						}
					}
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				Msg.error(getContentPane(), exc.getMessage());
			}
		}
	}
};


//***************************
//**** Filter Save Dialog
//***************************
private class FilterSaveDialog extends BG_TOptionDialog
{
	//Members
	private JTextField mName;
	
	
	/**
	 * FilterSaveDialog constructor
	 */
	public FilterSaveDialog(Dialog dialog)
	{
		super(dialog);
		
		// Modal, so setVisible blocks; the callers read getOption and getName only after the user
		// has closed it.
		this.setModal(true);
		
		initialize();
	}
	
	
	/**
	 * @return String
	 */
	public String getName()
	{
		return mName.getText();
	}
	
	
	/**
	 * Initialize the dialog
	 */
	private void initialize()
	{
		//Return filter name
		mName = new JTextField(30);
		
		//Create horizontal box for name with a label
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		namePanel.add(javax.swing.Box.createHorizontalStrut(30));
		namePanel.add(new JLabel(Loc.translate("filter.label.SAVE_AS")));
		namePanel.add(javax.swing.Box.createHorizontalStrut(5));
		namePanel.add(mName);
		namePanel.add(javax.swing.Box.createHorizontalStrut(30));
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new java.awt.BorderLayout());
		contentPanel.add(namePanel, java.awt.BorderLayout.NORTH);
		
		setContent(contentPanel);
		getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		pack();
		setLocationRelativeTo(null);
		// The packed size becomes the minimum so the name field cannot be shrunk away.
		setMinimumSize(getSize());
	}
};

}
