/*
 * A combo editor that marks some choices as disabled: disabled entries are drawn gray, skipped by
 * the Up and Down keys, and undone when picked with the mouse. Enabled status comes from a Boolean
 * vector read by item position, and a null vector means every item is enabled. The constructor
 * wraps the combo's existing renderer, adds a selection listener, and replaces the Down and Up
 * actions with wrappers that run the original action and then set their own index. The stored
 * choices, labels and template are reused by createEditorComponent to build a plain smart combo as
 * the editor.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

/**
 * A TGC_TSmartCombo providing disabled items support
 */
public class TGC_TSmartComboWithDisabledItems extends TGC_TSmartCombo
{
	/**
	 * Shared by the renderer, both key actions and the listener, which read it on each call, so a
	 * vector set later takes effect on the next paint or key press.
	 */
	Vector<Boolean> iEnabledItems = null;	// item active status
	T_TName iTemplate = null;
	
	// default values used to create editor component
	Vector<?> iChoicesModel = null;
	String[]  iChoicesLoc   = null;
	
	public TGC_TSmartComboWithDisabledItems(TGF_IOptions pModel, String pOptionName, Vector<?> pChoices, Vector<Boolean> pEnabledItems, String[] pChoicesLoc, T_TName pTemplate)
	{
		this(pModel, pOptionName, pChoices, pEnabledItems, pChoicesLoc, pTemplate, null);
	}
	
	public TGC_TSmartComboWithDisabledItems(TGF_IOptions pModel, String pOptionName, Vector<?> pChoices, Vector<Boolean> pEnabledItems, String[] pChoicesLoc, T_TName pTemplate, Class<?> pValueClass)
	{
		super(pModel, pOptionName, (Vector) pChoices, pChoicesLoc, pTemplate, (Class) pValueClass);
		
		TGC_TComboBox combo = getCombo();
		
		// set custom renderer
		combo.setRenderer(new DotShapeListRenderer(combo.getRenderer()));
		// add our own action listener
		combo.addActionListener(new ComboActionListener(combo));
		
		// set "DOWN" and "UP" keys for select next/prev item action
		InputMap  inputMap = combo.getInputMap(JComboBox.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = combo.getActionMap();
		
		// The action name bound to Down is looked up so the original action can be kept and still
		// run inside the wrapper.
		String key = (String) inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		Action action = actionMap.get(key);
		actionMap.put(key, new SelectNextAction(combo, action));
		
		key = (String) inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		action = actionMap.get(key);
		actionMap.put(key, new SelectPrevAction(combo, action));
		
		iEnabledItems = pEnabledItems;
		iTemplate = pTemplate;
		iChoicesModel = pChoices;
		iChoicesLoc = pChoicesLoc;
	}
	
	/**
	 * Choices come from the data provider; all items are enabled until setEnabledItems.
	 */
	public TGC_TSmartComboWithDisabledItems(TGF_IOptions pModel, String pOptionName, TAbstractDataProvider pProvider, T_TName pTemplate)
	{
		// Starts with no choices and a null status vector, so every item is drawn as enabled until
		// setEnabledItems supplies statuses.
		this(pModel, pOptionName, new Vector<Object>(0), null, new String[] {}, pTemplate, null);
		setDataProvider(pProvider);
	}
	
	/**
	 * Kept by reference, with one entry expected per item index; if the vector is shorter, get
	 * throws in the renderer, which prints it and draws the item normally.
	 */
	public void setEnabledItems(Vector<Boolean> pEnabledItems)
	{
		iEnabledItems = pEnabledItems;
	}
	
	@Override
	public void setSNTemplate(T_TName pTemplate)
	{
		// Kept here so createEditorComponent hands the current template to the editor it builds.
		iTemplate = pTemplate;
		super.setSNTemplate(pTemplate);
	}
	
	private class DotShapeListRenderer implements ListCellRenderer
	{
		private ListCellRenderer iDelegate = null;
		
		public DotShapeListRenderer(ListCellRenderer pDelegate)
		{
			iDelegate = pDelegate;
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component c = iDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			// Index -1 is the combo's own display area rather than a list row, so it keeps the
			// delegate's look.
			if (0<=index)
			{
				// index is out of iChoicesModel bound (extra item not in the choices model):
				// its status (enabled/disabled) is unknown, so use the first item.
				if (iChoicesModel != null && !iChoicesModel.isEmpty() && index >= iChoicesModel.size())
				{
					// For example, with 3 choices, index 4 becomes 0 and is drawn with the first
					// item's status.
					index = 0;
				}
				
				try
				{
					// check default and disabled items
					boolean isEnabled = (iEnabledItems != null)? iEnabledItems.get(index) : true;
					
					if(!isEnabled)
					{
						// only gray out the item, the enabled attribute is left unchanged
						c = iDelegate.getListCellRendererComponent(list, value, index, false, false);
						c.setForeground(Color.GRAY);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
					
			return c;
		}
	}
	
	private class SelectNextAction extends AbstractAction
	{
		JComboBox jcombo;
		Action action;

		SelectNextAction(JComboBox jComboBox, Action defaultAction)
		{
			jcombo = jComboBox;
			action = defaultAction;
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Example: statuses [true,false,false,true] with item 0 selected; i moves to 1, then
			// the loop passes 2 and stops at 3. If every later item is disabled, i ends on the
			// last one. With nothing selected, i stays -1 and the selection is cleared. The
			// default action runs first, and setSelectedIndex then overrides whatever it chose.
			int i = jcombo.getSelectedIndex();
			if (0<=i)
			{
				if(i<jcombo.getItemCount()-1) i=i+1; // select next item
				
				boolean isEnabled = (iEnabledItems != null && i < iEnabledItems.size())? iEnabledItems.get(i) : true;
				while((!isEnabled) && (i<iEnabledItems.size()-1))
				{
					i = i+1; // select next item
					isEnabled = iEnabledItems.get(i);
				}
			}
			// default Swing Action
			action.actionPerformed(e);
			// select item
			jcombo.setSelectedIndex(i);
		}
	}
	
	private class SelectPrevAction extends AbstractAction
	{
		JComboBox jcombo;
		Action action;

		SelectPrevAction(JComboBox jComboBox, Action defaultAction)
		{
			jcombo = jComboBox;
			action = defaultAction;
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Mirror of SelectNextAction: with [true,false,true] and item 2 selected, i moves to
			// 1, which is disabled, then to 0. The loop never goes below 0, even if item 0 is
			// disabled.
			int i = jcombo.getSelectedIndex();
			if (0<=i)
			{
				if(0<i) i=i-1; // select prev item
				
				boolean isEnabled = (iEnabledItems != null && i < iEnabledItems.size())? iEnabledItems.get(i) : true;
				while((!isEnabled) && (0<i))
				{
					i = i-1; // select prev item
					isEnabled = iEnabledItems.get(i);
				}
			}
			// default Swing Action
			action.actionPerformed(e);
			// select item
			jcombo.setSelectedIndex(i);
		}
	}
	
	private class ComboActionListener implements ActionListener
	{
		JComboBox jcombo;
		/**
		 * The last enabled item accepted, seeded with the selection present when the listener is
		 * built.
		 */
		Object curItem;

		ComboActionListener(JComboBox jComboBox)
		{
			jcombo = jComboBox;
			curItem = jcombo.getSelectedItem();
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Picking a disabled item restores curItem through setSelectedItem, so mouse picks of
			// gray entries do not stick.
			int i = jcombo.getSelectedIndex();
			if (0<=i)
			{
				boolean isEnabled = (iEnabledItems != null && i < iEnabledItems.size())? iEnabledItems.get(i) : true;
				
				if(isEnabled)
				{
					curItem = jcombo.getSelectedItem();
				}
				else // restore current selected item
				{
					jcombo.setSelectedItem(curItem);
				}
			}
		}
	}
	
	// subclasses must override createEditorComponent() themselves
	protected TGC_TSmartCombo createEditorComponent(TGF_IOptions pModel, TGC_TSmartCombo pEditor)
	{
		// The exact-class check makes any subclass that does not override this method throw here.
		if (!this.getClass().equals(TGC_TSmartComboWithDisabledItems.class))
			throw new RuntimeException("Wrong editor component for "+this.getClass().getSimpleName()+". Please override createEditorComponent() for "+this.getClass().getSimpleName());
		
		// A data provider, when set, takes precedence over the stored choices and labels; the
		// editable flag is copied from pEditor.
		TGC_TSmartCombo smartcombo = (getDataProvider() != null)
			? new TGC_TSmartCombo(pModel, pEditor.getOptionName(), getDataProvider(), iTemplate)
			: new TGC_TSmartCombo(pModel, pEditor.getOptionName(), (Vector) iChoicesModel, iChoicesLoc, iTemplate);
		smartcombo.setEditable(pEditor.isEditable());
		return smartcombo;
	}
}
