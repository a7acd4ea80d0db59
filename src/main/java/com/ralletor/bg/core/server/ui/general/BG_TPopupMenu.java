/*
 * Popup menu for trees, tables and lists that can select the row under the pointer before opening
 * and can refuse to open when nothing is selected. Items built from BG_TAction objects carry no
 * icon and stay in step with their action through a listener that copies later property changes
 * onto the item. show first works out whether the invoker has a selection, through autoSelectTree
 * or autoSelectListSelectionModel when auto-select is on. It then runs the preShow hook and opens
 * the menu.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

public class BG_TPopupMenu extends JPopupMenu {

	private boolean iAutoSelect = false;
	/**
	 * When true, show opens the menu only if the invoker ends up with a selection; an invoker
	 * other than a tree, table or list never counts as having one.
	 */
	private boolean iRequiresSelections = false;
	
	public void setAutoSelect(boolean aAutoSelect) {
		iAutoSelect = aAutoSelect;
	}

	public boolean isAutoSelect() {
		return iAutoSelect;
	}

	public void setRequiresSelections(boolean aRequiresSelections) {
		iRequiresSelections = aRequiresSelections;
	}

	public boolean isRequiresSelections() {
		return iRequiresSelections;
	}
	
	public JMenuItem add(BG_TAction aAction) {
		JMenuItem retval;
		
		// Toggle actions get a check box item; other actions use JPopupMenu's standard item for an
		// Action.
		if (aAction.isToggle()) {
			retval = new JCheckBoxMenuItem(aAction);
			add(retval);
		}
		else {
			retval = add((Action)aAction);
		}
		
		// Items are kept iconless; the listener below clears the icon again whenever the action's
		// icon changes.
		retval.setIcon(null);
		
		if (aAction.getActionCommand() != null) {
			retval.setActionCommand(aAction.getActionCommand());
		}
		
		if (aAction.getAccelerator() != null) {
			retval.setAccelerator(aAction.getAccelerator());
		}
		
		if (aAction.getTooltip() != null && !aAction.getTooltip().isEmpty()) {
			retval.setToolTipText(aAction.getTooltip());
		}
		
		retval.addPropertyChangeListener(new PropertyChangeHandler(retval));
		return retval;
	}
	
	public void show(Component aInvoker, int aX, int aY) {
		boolean shown;

		if (iAutoSelect) {
			if (aInvoker instanceof JTree) {
				shown = autoSelectTree((JTree)aInvoker, aX, aY);
			}
			else if (aInvoker instanceof JTable) {
				JTable table = (JTable)aInvoker;
				Point p = new Point(aX, aY);
				int index = table.rowAtPoint(p);
				shown = autoSelectListSelectionModel(table.getSelectionModel(), index);
			}
			else if (aInvoker instanceof JList) {
				JList list = (JList)aInvoker;
				Point p = new Point(aX, aY);
				// locationToIndex returns the nearest cell even for a point in empty space, so the
				// index is dropped to -1 unless that cell's bounds actually contain the point.
				int index = list.locationToIndex(p);
				
				if (index >= 0) {
					Rectangle r = list.getCellBounds(index, index);
					
					if (r == null || !r.contains(p)) {
						index = -1;
					}
				}
				
				shown = autoSelectListSelectionModel(list.getSelectionModel(), index);
			}
			else {
				shown = false;
			}
		}
		else {
			if (aInvoker instanceof JTree) {
				JTree tree = (JTree)aInvoker;
				shown = !tree.isSelectionEmpty();
			}
			else if (aInvoker instanceof JTable) {
				JTable table = (JTable)aInvoker;
				shown = (table.getSelectedRowCount() > 0);
			}
			else if (aInvoker instanceof JList) {
				JList list = (JList)aInvoker;
				shown = !list.isSelectionEmpty();
			}  
			else {
				shown = false;
			}
		}
		
		if (!iRequiresSelections || shown) {
			// Subclasses may adjust items here; it runs only when the menu will really appear.
			preShow(aInvoker, aX, aY);
			super.show(aInvoker, aX, aY);
		}
	}
	
	public void dispose() {
		removeAll();
	}
	
	protected void preShow(Component aInvoker, int aX, int aY) {
		// nothing to do in here
	}
	
	private static boolean autoSelectTree(JTree aTree, int aX, int aY) {
		TreePath clickPath = aTree.getPathForLocation(aX, aY);
		
		if (clickPath == null) {
			if (aTree.getSelectionPath() != null) {
				aTree.setSelectionPath(null);
			}
			
			return false;
		}
		else {
			// If the clicked path is already part of the selection, the whole selection is kept so
			// the menu acts on all of it; otherwise the click replaces it.
			TreePath[] selectedPaths = aTree.getSelectionPaths();
			boolean isSelected = false;
			
			if (selectedPaths != null) {
				for (TreePath selectedPath : selectedPaths) {
					if (selectedPath.equals(clickPath)) {
						isSelected = true;
						break;
					}
				}
			}
			
			if (!isSelected) {
				aTree.setSelectionPath(clickPath);
			}
			
			return true;
		}
	}
	
	private static boolean autoSelectListSelectionModel(ListSelectionModel aListSelectionModel, int aIndex) {
		// Same rule as autoSelectTree: a selected index keeps the current selection, an unselected
		// one becomes the only selection, and -1 clears it and reports false.
		if (aIndex != -1) {
			if (!aListSelectionModel.isSelectedIndex(aIndex)) {
				aListSelectionModel.setSelectionInterval(aIndex, aIndex);
			}
			
			return true;
		}
		else {
			if (!aListSelectionModel.isSelectionEmpty()) {
				aListSelectionModel.clearSelection();
			}
			
			return false;
		}
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener {

		private JMenuItem iItem;
		
		public PropertyChangeHandler(JMenuItem aItem) {
			iItem = aItem;
		}
		
		public void propertyChange(PropertyChangeEvent aEvent) {
			String property = aEvent.getPropertyName();

			// Each recognised action property is mirrored onto the item; icon changes clear the
			// icon instead of copying it.
			if (property.equals("Name")) {
				iItem.setName((String)aEvent.getNewValue());
			}
			else if (property.equals("ActionCommandKey")) {
				iItem.setActionCommand((String)aEvent.getNewValue());
			}
			else if (property.equals("SmallIcon")) {
				iItem.setIcon(null);
			}
			else if (property.equals("IconChanged")) {
				iItem.setIcon(null);
			}
			else if (property.equals("Toggle")) {
				boolean toggle = (Boolean)aEvent.getNewValue();

				if (iItem instanceof JCheckBoxMenuItem) {
					((JCheckBoxMenuItem)iItem).setSelected(toggle);
				}
			}
			else if (property.equals("AcceleratorKey")) {
				iItem.setAccelerator((KeyStroke)aEvent.getNewValue());
			}
		}
		
	}
	
}
