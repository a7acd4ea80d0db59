/*
 * Turns a popup-trigger mouse press or release into a context menu on a list or table. Both press
 * and release are checked because platforms raise the popup trigger on one or the other. Either
 * way the event goes to doFocusAndPopup, which shows the menu at once if the source already owns
 * focus, or otherwise waits for focus to arrive before calling doPopup. The two subclasses select
 * the row under the pointer, fetch menu items from the nearest enclosing MainPanel, and build a
 * JPopupMenu in which null entries become separators.
 */
package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

public abstract class PopupMouseListener implements MouseListener
{
	public void mouseReleased(MouseEvent event)
	{
		if (event.isPopupTrigger())
		{
			doFocusAndPopup(event);
		}
	}

	public void mouseClicked(MouseEvent event)
    {
        
    }

	public void mousePressed(MouseEvent event)
	{
        
		if (event.isPopupTrigger())
		{
			doFocusAndPopup(event);
		}
	}

	public void mouseEntered(MouseEvent event)
    {
        
    }

	public void mouseExited(MouseEvent event)
    {
        
    }

	protected abstract void doPopup(MouseEvent event);

	/**
	 * Makes sure the popup appears only once the clicked component holds focus. The one-shot
	 * listener removes itself after its first focusGained. If the focus request is accepted, the
	 * helper thread also removes the listener after one second, so a focus event that arrives much
	 * later shows no popup. If the request is refused, only an error is logged and no popup
	 * appears.
	 */
	protected final void doFocusAndPopup(final MouseEvent pEvent)
	{
		final Component comp = (Component) pEvent.getSource();
		final FocusListener focus;
        if(comp.isFocusOwner()) 
        {
            doPopup(pEvent);
        }
        else
        {
            focus = new FocusListener()
            {
            	public void focusGained(FocusEvent e)
            	{
            	    
            		doPopup(pEvent);
            		comp.removeFocusListener(this);
            	}
            	public void focusLost(FocusEvent e)
                {
                    
                }
            };
            
            comp.addFocusListener(focus);
            Thread focusThread = new Thread()
            {
                public void run()
                {
                    // A true result only means the request is likely to succeed; focus arrives
                    // later as a FocusEvent, which the listener above handles.
                    boolean requestGranted = comp.requestFocusInWindow(); 
                    if (requestGranted)
                    {
                        try{sleep(1000);}catch(Exception exc){}
                        // If Focus cannot be granted within a certain time listener should be removed
                        comp.removeFocusListener(focus);
                    }
                    else
                    {
                        ProductLog.error("couldn't get focus, popup menu can't be displayed");
                     }
                }
            };
            focusThread.start();
        }
	}

	/**
	 * Walks up the parent chain to the first MainPanel ancestor and asks its operations for the
	 * items, with the global busy indicator on for that call. It returns null when no MainPanel
	 * encloses the component, and both subclasses then show no popup.
	 */
	protected JMenuItem[] getPopupMenuItems(JComponent component)
	{
		// look for MainPanel
		Container parent = component.getParent();
		while (parent != null && !(parent instanceof MainPanel))
		{
			parent = parent.getParent();
		}
		JMenuItem[] items = null;
		if (parent != null)
		{
            BGUtilities.setGlobalBusyOn(component.getRootPane());
			items = ((MainPanel) parent).getOperations().getPopupMenuItems();
            BGUtilities.setGlobalBusyOff(component.getRootPane());
		}
		return items;
	}
	
	/**
	 * Makes a popup click select like a plain click. A hit index becomes the sole selection unless
	 * it is already selected, so a multi-selection survives a click inside it: with rows {2,3,5}
	 * selected, a click on 3 keeps all three, while a click on 4 leaves only {4}. An index of -1
	 * clears the selection. The return value tells whether a row was hit.
	 */
	private static boolean autoSelectListSelectionModel(ListSelectionModel model, int index)
	{
		if (index != -1)
		{
			if (!model.isSelectedIndex(index))
			{
				model.setSelectionInterval(index, index);
			}
			return true;
		}
		if (!model.isSelectionEmpty())
		{
			model.clearSelection();
		}
		return false;
	}
	
	public static class ListListener extends PopupMouseListener
	{
		protected void doPopup(MouseEvent event)
		{
			// Any exception, including a ClassCastException when the source is not a JList, ends
			// the popup without a menu or a log entry.
			try
			{
				JList list = (JList) event.getSource();
				
				// auto-selects if necessary
				int index = list.locationToIndex(event.getPoint());
				// locationToIndex returns the nearest cell even for a point below the last one, so
				// the bounds check turns a click in empty space into -1 and clears the selection.
				if (index >= 0)
				{
					Rectangle rect = list.getCellBounds(index, index);
					if (rect == null || !rect.contains(event.getPoint()))
					{
						index = -1;
					}
				}
				autoSelectListSelectionModel(list.getSelectionModel(), index);
				
				JMenuItem[] items = getPopupMenuItems(list);
				if (items == null)
				{
					return;
				}
				
				JPopupMenu popup = new JPopupMenu();
				// For example, {Copy, null, Delete} shows Copy, a separator line, then Delete.
				for (int i = 0; i < items.length; i++)
				{
					if (items[i] != null)
					{
						popup.add(items[i]);
					}
					else
					{
						popup.addSeparator();
					}
				}
				popup.show(event.getComponent(), event.getX(), event.getY());
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static class TableListener extends PopupMouseListener
	{
		protected void doPopup(MouseEvent event)
		{
			try
			{
				ProductsTable table = (ProductsTable) event.getSource();
				
				// auto-selects if necessary
				int row = table.rowAtPoint(event.getPoint());
				// rowAtPoint already returns -1 outside all rows, so unlike the list no
				// cell-bounds check is needed.
				autoSelectListSelectionModel(table.getSelectionModel(), row);
				
				JMenuItem[] items = getPopupMenuItems(table);
				if (items == null)
				{
					return;
				}
				
				JPopupMenu popup = new JPopupMenu();
				for (int i = 0; i < items.length; i++)
				{
					if (items[i] != null)
					{
						popup.add(items[i]);
					}
					else
					{
						popup.addSeparator();
					}
				}
				popup.show(event.getComponent(), event.getX(), event.getY());

			}
			catch (Exception e)
			{
			}
		}
	}
}
