/*
 * Collects product operations (Swing actions keyed by action command) and turns them into popup
 * menu items, a dedicated products menu, extra items for other menus, and a pair of layout toggle
 * buttons for the toolbar. List selection and focus events are turned into a lazily created
 * Selection, and each change it reports restarts a background daemon thread that calls update on
 * every registered operation. Operation groups keep mutually exclusive operations, such as the
 * list layouts, with at most one selected member and their own listeners. The constructor
 * registers operations before the abstract initialPopupMenus runs, and BGFree stops the thread,
 * frees the operations and detaches from the selection.
 */
package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.comps.ProductsList;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.products.ui.operations.ListLayoutTable;
import com.ralletor.bg.core.server.products.ui.operations.ListLayoutThumbs;
import com.ralletor.bg.core.server.products.ui.operations.PartsPanelClose;
import com.ralletor.bg.core.server.products.ui.operations.PartsPanelPin;
import com.ralletor.bg.core.server.products.ui.operations.PartsPanelShow;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.products.ui.operations.ProductsTableColumns;
import com.ralletor.bg.core.server.products.ui.operations.ProductsThumbColumns;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;

import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class OperationManager implements ListSelectionListener, FocusListener, BG_IFreeable,
ProductEventListener, Selection.P_SelectionListener
{

	public static final String	ACTION_CMD_LISTLAYOUT_THUMBS	= "ListLayoutThumbs";
	public static final String	ACTION_CMD_LISTLAYOUT_TABLE		= "ListLayoutTable";

	public static final String	ACTION_CMD_PARTPANEL_PIN	 	= "ProductPartPanelPin";
	public static final String	ACTION_CMD_PARTPANEL_CLOSE 		= "ProductPartPanelClose";
	public static final String	ACTION_CMD_PARTPANEL_SHOW 		= "ProductPartPanelShow";

	public static final String	ACTION_CMD_COLUMNS_TABLE  		= "columns";
	public static final String	ACTION_CMD_COLUMNS_THUMB  		= "ProductColumnsThumb";

	public static final String	GROUP_LISTLAYOUT 				= "ListLayout";
	public static final int		LISTLAYOUT_IDX_THUMBS 			= 0;
	public static final int		LISTLAYOUT_IDX_TABLE			= 1;

	public static final int		PARTPANEL_VISIBLE_OFF			= 0;
	public static final int		PARTPANEL_VISIBLE_AUTO			= 1;
	public static final int		PARTPANEL_VISIBLE_ON			= 2;

	static boolean				sInitialized					= false;

	private static JDialog		sRetryDialog;

	private Selection iSelection;
	private Frame iFrame;
	/**
	 * Ordered action commands for the popup menu; an entry with no registered operation, null
	 * included, stands for a separator.
	 */
	protected String[] iMenuItems;


	/**
	 * Hashtable keyed by each operation's action command, so that command must be non-null, and
	 * registering a second operation with the same command replaces the first.
	 */
	protected Map<String, ProductOperation>				iRegisteredOperations		= new Hashtable<String, ProductOperation>();

	private IProducts iProducts;

	protected MainPanel iParentPanel;
	private Map<String, OperationGroup>						iOperationGroups;
	private JToggleButton					iLayoutTableButton;
	private JToggleButton					iLayoutThumbsButton;

	/**
	 * Built once by getToolbarItems and then returned unchanged.
	 */
	private Object[]						iToolbarItems;
	/**
	 * Latest recalculation thread; recalculateOperations replaces it, and getPopupMenuItems joins
	 * it.
	 */
	private RecalculateOperationsThread		iRecalculateOperationsThread;

	/**
	 * Both calls are overridable and run during construction, so a subclass's own field
	 * initializers have not run yet when its overrides execute.
	 */
	public OperationManager(IProducts iProducts)
	{
		this.iProducts = iProducts;
		// Created before registerOperations so it already exists for anything that runs from
		// there.
		iOperationGroups = new Hashtable<String, OperationGroup>();
		registerOperations();
		initialPopupMenus();
	}

	@Override
	public void BGFree()
	{
		// Interrupting first makes the thread stop between operation updates before the maps below
		// are cleared; interruption is only checked between updates, so a running update still
		// finishes.
		if(iRecalculateOperationsThread!=null && iRecalculateOperationsThread.isAlive())
		{
			iRecalculateOperationsThread.interrupt();
		}
		iRecalculateOperationsThread = null;

		for(OperationGroup hGroup : iOperationGroups.values())
		{
			hGroup.clearOperations();
		}

		for(ProductOperation hOperation : iRegisteredOperations.values())
		{
			hOperation.BGFree();
		}
		iOperationGroups.clear();
		iRegisteredOperations.clear();

		// Detaching stops the selection from calling selectionChanged, which would start a new
		// recalculation on a freed manager.
		if(iSelection!=null)
		{
			iSelection.removeSelectionListener(this);
			iSelection = null;
		}

		iProducts = null;
		iParentPanel = null;
	}

	public IProducts getProducts()
	{
		return iProducts;
	}

	protected Selection createSelection()
	{
		return new Selection();
	}

	/**
	 * Created on first use and registered as listener only then, so the listener is added once;
	 * subclasses change the type through createSelection.
	 */
	public Selection getSelection()
	{
		if(iSelection==null)
		{
			iSelection = createSelection();
			iSelection.addSelectionListener(this);
		}
		return iSelection;
	}

	/**
	 * Scans all frames for one of the named class; the last match wins, and when there is none the
	 * field stays null and the scan repeats on the next call.
	 */
	public Frame getFrame()
	{
		if (iFrame == null)
		{
			Frame[] frames = Frame.getFrames();
			for(Frame hFrame:frames)
			{
				if (hFrame==null)
					continue;
				if (hFrame.getClass().getName().equals("com.ralletor.bg.core.server.ui.pilot2.PL_TFrame"))
					iFrame = hFrame;

			}
		}
		return iFrame;
	}

	public void setParentPanel(MainPanel iParentPanel)
	{
		this.iParentPanel = iParentPanel;
	}


	public MainPanel getParentPanel()
	{
		return iParentPanel;
	}

	protected abstract void initialPopupMenus();

	/**
	 * A null menu type selects popup items; otherwise only operations whose menu type equals it
	 * are kept. Nulls in the result are separators: for entries {x, "a", y, "b", z}, where x, y
	 * and z have no operation, the result is [a, null, b], since a separator needs a non-separator
	 * before it and a trailing one is removed.
	 */
	private Vector<ProductOperation> getMenuOperations(ProductOperation.EMenuType aMenuType)
	{
		Vector<ProductOperation> vector = new Vector<ProductOperation>();

		for (String hAction : iMenuItems)
		{
			ProductOperation op = getOperation(hAction);
			if (op == null)
			{
				/* Only add separator when there is something else before */
				if (!vector.isEmpty() && vector.get(vector.size() - 1) != null)
				{
					vector.add(op);
				}
			}
			else if (aMenuType == null && op.isPopupMenuItem() || aMenuType != null && aMenuType.equals(op.getMenuType()))
			{
				vector.add(op);
			}
		}

		/* Remove last separator when there is one */
		if (!vector.isEmpty() && vector.get(vector.size() - 1) == null)
		{
			vector.remove(vector.size() - 1);
		}
		return vector;
	}

	/**
	 * Base operations; subclasses can override this to add their own, and each is keyed by its
	 * action command.
	 */
	protected void registerOperations()
	{
		registerOperation(new ListLayoutThumbs(this));
		registerOperation(new ListLayoutTable(this));
		registerOperation(new PartsPanelPin(this));
		registerOperation(new PartsPanelShow(this));
		registerOperation(new PartsPanelClose(this));
		registerOperation(new ProductsTableColumns(this));
		registerOperation(new ProductsThumbColumns(this));
	}

	protected void registerOperation(ProductOperation operation)
	{
		iRegisteredOperations.put(operation.getActionCommand(), operation);
	}

	/**
	 * The old thread is only flagged, so its current update may overlap with the new pass until it
	 * reaches its next interrupt check.
	 */
	public void recalculateOperations()
	{
		if(iRecalculateOperationsThread!=null && iRecalculateOperationsThread.isAlive())
		{
			iRecalculateOperationsThread.interrupt();
		}
		iRecalculateOperationsThread = new RecalculateOperationsThread();
		iRecalculateOperationsThread.start();
	}

	public Action getAction(String actionCommand)
	{
		return getOperation(actionCommand);
	}

	public ProductOperation getOperation(String actionCommand)
	{
		// Null or unknown commands give null, which getMenuOperations reads as a separator.
		return actionCommand != null && iRegisteredOperations.containsKey(actionCommand) ? iRegisteredOperations.get(actionCommand) : null;
	}

	public JMenuItem getMenuItem(String actionCommand)
	{
		return actionCommand != null && iRegisteredOperations.containsKey(actionCommand) ? iRegisteredOperations.get(actionCommand).getMenuItem() : null;
	}

	/**
	 * Groups operations by menu type name, leaving out those with no type or the PRODUCT type, as
	 * {position, component} pairs; a requested separator gets its item's position. After sorting,
	 * each position is raised by the number of separators up to and including that entry: A at 0
	 * with a separator and B at 2 become A 0, separator 1, B 3.
	 */
	public Hashtable<String, ArrayList<Object[]>> getExtraMenuItems()
	{
		Hashtable<String, ArrayList<Object[]>> table = new Hashtable<String, ArrayList<Object[]>>();
		for (ProductOperation hOperation : iRegisteredOperations.values())
		{
			ProductOperation.EMenuType menuType = hOperation.getMenuType();

			if (menuType == null || menuType == ProductOperation.EMenuType.PRODUCT)
				continue;

			int position = hOperation.getMenuPosition();
			if (position < 0)
				throw new RuntimeException("Position in menu cannot be less then zero!");

			String menuName = menuType.toString();
			if (!table.containsKey(menuName))
			{
				table.put(menuName, new ArrayList<Object[]>());
			}

			ArrayList<Object[]> list = table.get(menuName);
			list.add(new Object[] { position, hOperation.getMenuItem() });
			if (hOperation.getInsertSeparatorAfterMenuItem())
				list.add(new Object[] { position, new JPopupMenu.Separator() });
		}

		/* Sort each menu's items and shift positions past the inserted separators */
		for (ArrayList<Object[]> list : table.values())
		{
			// Collections.sort is stable, so an item stays ahead of its own separator when both
			// have the same position.
			Collections.sort(list, new ExtraComparator());
			int i = 0;
			for (Object[] obj : list)
			{
				if (obj[1] instanceof JPopupMenu.Separator)
				{
					i += 1;
				}
				obj[0] = ((Integer) obj[0]).intValue() + i;
			}
		}
		return table;
	}

	public ArrayList<String> getHiddenMenuItems()
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("rename");
		return list;
	}

	/**
	 * Only hides the shared dialog when one exists; nothing in this class ever assigns it.
	 */
	public static void hideRetry()
	{
		if (sRetryDialog != null)
			sRetryDialog.setVisible(false);
	}

	/**
	 * On macOS both buttons are placed as first and last segments in one panel inside a labeled
	 * toolbar container; elsewhere they are added as two separate items.
	 */
	public Object[] getToolbarItems()
	{
		if (iToolbarItems == null)
		{
			ArrayList<Object> hItems = new ArrayList<Object>();

			JToggleButton hThumbsBtn = getLayoutThumbsBtn();
			JToggleButton hTableBtn = getLayoutTableBtn();

			if (BG_TSystem.MAC_OS_X)
			{
				hThumbsBtn.setFocusable(false);
				hTableBtn.setFocusable(false);
				hThumbsBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
				hTableBtn.putClientProperty("JButton.buttonType", "segmentedTextured");
				hThumbsBtn.putClientProperty("JButton.segmentPosition", "first");
				hTableBtn.putClientProperty("JButton.segmentPosition", "last");

				JPanel hPanel = new JPanel();
				hPanel.setOpaque(false);
				hPanel.setLayout(new BoxLayout(hPanel, BoxLayout.LINE_AXIS));

				hPanel.add(hThumbsBtn);
				hPanel.add(hTableBtn);

				BG_TToolbarItemContainer hIconToggleContainer = new BG_TToolbarItemContainer(hPanel);
				hIconToggleContainer.setText(Loc.translate("products.toolbar.view"));

				hItems.add(hIconToggleContainer);
			}
			else
			{
				hItems.add(hThumbsBtn);
				hItems.add(hTableBtn);
			}

			iToolbarItems = new Object[hItems.size()];
			hItems.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}

	public JToggleButton getLayoutTableBtn()
	{
		if (iLayoutTableButton == null)
		{
			// The button is built from the table layout operation and its text is cleared so it
			// shows no label.
			iLayoutTableButton = new BG_TToolbarIconToggleButton(getOperation(ACTION_CMD_LISTLAYOUT_TABLE));
			iLayoutTableButton.setText(null);
		}
		return iLayoutTableButton;
	}

	public JToggleButton getLayoutThumbsBtn()
	{
		if (iLayoutThumbsButton == null)
		{
			iLayoutThumbsButton = new BG_TToolbarIconToggleButton(getOperation(ACTION_CMD_LISTLAYOUT_THUMBS));
			iLayoutThumbsButton.setText(null);
		}
		return iLayoutThumbsButton;
	}
	
	/**
	 * PRODUCT operations are placed in an array by menu position, and the gaps become separators:
	 * positions 0, 1 and 3 give item, item, separator, item. A position must be below the number
	 * of registered operations to fit the array, and of two operations with the same position the
	 * one iterated later wins.
	 */
	public JMenu getDedicatedMenu()
	{
		ProductLog.debug("get dedicated menu");

		ProductOperation[] operations = new ProductOperation[iRegisteredOperations.size()];
		int max = 0;

		for (ProductOperation op : iRegisteredOperations.values())
		{
			if (op.getMenuType() != ProductOperation.EMenuType.PRODUCT)
				continue;

			int idx = op.getMenuPosition();
			if (idx < 0)
				throw new RuntimeException("Position in menu cannot be less then zero!");

			operations[idx] = op;
			max = Math.max(max, idx);
		}

		JMenu menu = new JMenu();
		menu.setText(Loc.translate("BSProducts.Menu.Products"));

		for (int i = 0; i <= max; ++i)
		{
			ProductOperation op = operations[i];
			if (op == null)
			{
				/* Only add separator when there is something else before */
				int idx = menu.getMenuComponentCount();
				// The check on the last component also stops two separators in a row from several
				// adjacent gaps.
				if (idx > 0 && !(menu.getMenuComponent(idx - 1) instanceof JSeparator))
				{
					menu.addSeparator();
				}
			}
			else
			{
				menu.add(op.getMenuItem());
			}
		}

		return menu;
	}
	 
	/**
	 * Does nothing here; subclasses override it to react to product events.
	 */
	@Override
	public void onEvent(ProductEvent event)
	{
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Selection and recalculation are only updated once the user has finished changing the
		// selection.
		if (e.getValueIsAdjusting())
		{
			/* Don't update while the selection is still being changed */
			return;
		}
		ProductLog.trace("Selection value changed. Event: " + e);
		Object source = e.getSource();
		if (!(source instanceof ISelectionSource))
			return;
		// A selection change forces the update, unlike a focus change.
		updateSelection((ISelectionSource) source, true);

	}

	@Override
	public void focusGained(FocusEvent e)
	{
		Object source = e.getSource();

		// A table or list that gains focus is replaced by its selection model so that it can be
		// handled as a selection source.
		if (!(source instanceof ISelectionSource))
			if (source instanceof ProductsTable)
				source = ((ProductsTable) source).getSelectionModel();
			else if (source instanceof ProductsList)
				source = ((ProductsList) source).getSelectionModel();

		if (!(source instanceof ISelectionSource))
			return;

		ProductLog.debug("Focus was gained: " + source);
		updateSelection((ISelectionSource) source, false);

	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Clears the selection and restarts recalculation directly, whether or not the selection
		// reports a change.
		updateSelection(null, false);
		recalculateOperations();
	}

	public JMenuItem[] getPopupMenuItems()
	{
		try
		{
			ProductLog.debug("get popup menu");

			// Blocks until the latest recalculation has finished, so the items reflect the current
			// selection.
			if(iRecalculateOperationsThread!=null)
			{
				iRecalculateOperationsThread.join();
			}

			ProductLog.debug("Generate popup menu.");

			Vector<ProductOperation> temp = getMenuOperations(null);
			if (temp == null)
				return new JMenuItem[0];

			JMenuItem[] menuitems = new JMenuItem[temp.size()];

			int i = 0;
			for (ProductOperation op : temp)
			{
				if (op != null)
				{
					JMenuItem item = op.getMenuItem();

					// Accelerators are removed from plain items shown in the popup; submenus are
					// left unchanged.
					if (!(item instanceof JMenu))
						item.setAccelerator(null);

					menuitems[i++] = item;
				}
				else
				{
					// Null is kept in the array as a separator marker for the caller.
					menuitems[i++] = null;
				}
			}

			return menuitems;
		}
		catch (Exception e)
		{
			// Any failure, including an interrupt during join, is reported against the main frame,
			// and the method then returns null.
			PD_ExceptionHandler.handleException(getFrame(), e);
		}
		return null;
	}

	public void updateSelection(ISelectionSource selectionSource, boolean aForce)
	{
		getSelection().set(selectionSource, aForce);
	}

	/**
	 * Every change the selection reports restarts a full recalculation.
	 */
	@Override
	public void selectionChanged(Selection.P_SelectionEvent event)
	{
		recalculateOperations();
	}

	public BG_TOpenWithMenu.BG_IFileSelector getOpenWithFileSelector()
	{
		return null;
	}

	/**
	 * Hook called at the start of each recalculation, on the background thread rather than the
	 * caller's thread.
	 */
	protected void resetOperations()
	{
	}

	/**
	 * The group is created on first use, so only this method can introduce a group name.
	 */
	public void addGroupOperation(String aGroup, ProductOperation aOperation)
	{
		OperationGroup group = iOperationGroups.get(aGroup);
		if (group == null)
		{
			group = new OperationGroup();
			iOperationGroups.put(aGroup, group);
		}
		group.addOperation(aOperation);
	}

	/**
	 * Unknown names throw, so the layout queries below fail until an operation has been added to
	 * GROUP_LISTLAYOUT.
	 */
	private OperationGroup getGroup(String aGroup)
	{
		OperationGroup group = iOperationGroups.get(aGroup);
		if (group == null)
			throw new RuntimeException("The OperationGroup " + aGroup + " does not exist.");
		return group;
	}

	public void removeGroupOperation(String aGroup, ProductOperation aOperation)
	{
		OperationGroup group = getGroup(aGroup);
		group.removeOperation(aOperation);
		// An emptied group is removed, and later calls for that name throw until an operation is
		// added again.
		if (group.isEmpty())
			iOperationGroups.remove(aGroup);
	}

	public void setGroupSelected(String aGroup, ProductOperation aOperation)
	{
		getGroup(aGroup).setSelected(aOperation);
	}

	public boolean isGroupSelected(String aGroup, ProductOperation aOperation)
	{
		return getGroup(aGroup).isSelected(aOperation);
	}

	public ProductOperation getGroupSelected(String aGroup)
	{
		return getGroup(aGroup).getSelected();
	}

	public void addGroupListener(String aGroup, OperationGroupListener aListener)
	{
		getGroup(aGroup).addListener(aListener);
	}

	public void removeGroupListener(String aGroup, OperationGroupListener aListener)
	{
		getGroup(aGroup).removeListener(aListener);
	}

	public boolean isTableLayout()
	{
		ProductOperation layoutOp = getGroupSelected(GROUP_LISTLAYOUT);
		String actionCmd = layoutOp != null ? layoutOp.getActionCommand() : null;
		return ACTION_CMD_LISTLAYOUT_TABLE.equals(actionCmd);
	}

	public boolean isThumbsLayout()
	{
		ProductOperation layoutOp = getGroupSelected(GROUP_LISTLAYOUT);
		String actionCmd = layoutOp != null ? layoutOp.getActionCommand() : null;
		return ACTION_CMD_LISTLAYOUT_THUMBS.equals(actionCmd);
	}

	protected interface OperationGroupListener
	{
		public void selectionChanged(OperationGroupEvent aEvt);
	}

	/**
	 * Carries the newly selected operation and its index in the group's insertion order, or -1 if
	 * no member matched.
	 */
	protected class OperationGroupEvent extends EventObject
	{
		private ProductOperation iSelected;
		private int iSelectedIdx;

		public OperationGroupEvent(Object aSource, ProductOperation aSelected, int aSelectedIdx)
		{
			super(aSource);
			iSelected = aSelected;
			iSelectedIdx = aSelectedIdx;
		}

		public ProductOperation getOperation()
		{
			return iSelected;
		}

		public int getIndex()
		{
			return iSelectedIdx;
		}
	}

	/**
	 * Keeps mutually exclusive operations and sets the selected flag on exactly the chosen member.
	 */
	private class OperationGroup
	{

		/**
		 * Insertion order defines the index reported in OperationGroupEvent.
		 */
		private LinkedHashSet<ProductOperation>	iOperations	= new LinkedHashSet<ProductOperation>();
		private ProductOperation				iSelected;
		private HashSet<OperationGroupListener>	iListeners	= new HashSet<OperationGroupListener>();

		public OperationGroup()
		{
		}

		public void addOperation(ProductOperation aOp)
		{
			iOperations.add(aOp);
		}

		public void removeOperation(ProductOperation aOp)
		{
			iOperations.remove(aOp);
			// Removing the selected operation clears the selection without notifying listeners.
			if (aOp.equals(iSelected))
				iSelected = null;
		}

		/**
		 * Keeps the selected operation and the listeners; only the members are dropped.
		 */
		public void clearOperations()
		{
			iOperations.clear();
		}

		public void addListener(OperationGroupListener aListener)
		{
			iListeners.add(aListener);
		}

		public void removeListener(OperationGroupListener aListener)
		{
			iListeners.remove(aListener);
		}

		public void fireSelectionChanged(OperationGroupEvent aEvt)
		{
			for (OperationGroupListener listener : iListeners)
			{
				listener.selectionChanged(aEvt);
			}
		}

		/**
		 * Operations outside the group are rejected, and choosing the current one again does
		 * nothing. For members [thumbs, table], selecting table sets thumbs false and table true,
		 * gives index 1, and fires one event.
		 */
		public void setSelected(ProductOperation aOperation)
		{
			if (!iOperations.contains(aOperation))
				throw new RuntimeException("The operation is not part of the OperationGroup.");
			if (iSelected != null && iSelected.equals(aOperation))
				return;

			int idx = 0;
			int selectedIdx = -1;
			for (ProductOperation op : iOperations)
			{
				op.setSelected(op.equals(aOperation));
				if (op.isSelected())
					selectedIdx = idx;
				++idx;
			}
			iSelected = aOperation;
			fireSelectionChanged(new OperationGroupEvent(this, iSelected, selectedIdx));
		}

		public boolean isSelected(ProductOperation aOperation)
		{
			// A null argument asks whether nothing is selected.
			if (aOperation == null)
				return iSelected == null;
			return aOperation.equals(iSelected);
		}

		public ProductOperation getSelected()
		{
			return iSelected;
		}

		public boolean isEmpty()
		{
			return iOperations.isEmpty();
		}
	}

	private class ExtraComparator implements Comparator<Object[]>
	{

		public ExtraComparator()
		{
		}

		@Override
		public int compare(Object[] a0, Object[] a1)
		{
			// Positions are checked to be non-negative before sorting, so this difference cannot
			// overflow.
			return ((Integer) a0[0]).intValue() - ((Integer) a1[0]).intValue();
		}
	}

	/**
	 * A daemon thread, so an unfinished recalculation does not keep the JVM running.
	 */
	private class RecalculateOperationsThread extends Thread
	{
		public RecalculateOperationsThread()
		{
			super("Raculculate Operations");
			setDaemon(true);
		}
		@Override
		public void run()
		{
			ProductLog.debug("recalculateOperations executed");
			try
			{
				/* Allow manager to reset if necessary. */
				resetOperations();
				// Checked again after the reset hook, which may take time, so an outdated pass
				// stops before any update.
				if(this.isInterrupted())
				{
					throw new InterruptedException();
				}
				for (ProductOperation hOperation : iRegisteredOperations.values())
				{
					// Checked before each operation, so an outdated pass stops between updates
					// without interrupting one that has already started.
					if(this.isInterrupted())
					{
						throw new InterruptedException();
					}
					hOperation.update();
				}
			}
			catch(InterruptedException ie)
			{
				// Ending quietly is enough, because the interrupt comes from BGFree or from a
				// newer pass that repeats the work.
				ProductLog.debug("Recalculate Operations has been interrupted.");
			}
		}
	}
}
