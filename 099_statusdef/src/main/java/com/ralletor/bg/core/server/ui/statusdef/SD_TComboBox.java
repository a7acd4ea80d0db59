package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
*        This object represents a status definition new dedicated combo box.
*/
public class SD_TComboBox extends JComboBox
{

	private MS_TNameWrapper[] iDefinitions;
  
	/**
	*		Creates a new status or product status combo box.
	*
	*	@param pDefinitions the container of definitions to display in the combo.
	*/
	public SD_TComboBox(MS_TNameWrapper[] pDefinitions)
	{
		super();
		setDefinitions(pDefinitions);
		// The existing default renderer is wrapped rather than replaced.
		setRenderer(new SD_TNameListCellRenderer(getRenderer()));
	}
	
	/** 
	 * Set definitions.
	 *
	 * @param	pDefinitions
	 */
	public void setDefinitions(MS_TNameWrapper[] pDefinitions)
	{
		// getDefinitions returns this same array, in whatever order sortDefinitions leaves it. The
		// model built below copies the entries, so items added later through setSelectedName never
		// appear in this array.
		this.iDefinitions = pDefinitions;		
		SD_TNameRenderer.sortDefinitions(pDefinitions);
		setModel(new DefaultComboBoxModel(pDefinitions));		
	}
	
	/**
	 * Get definitions.
	 * 
	 * @return	definitions
	 */
	public MS_TNameWrapper[] getDefinitions()
	{
		return iDefinitions;
	}
	
	/**
	 * Returns the name of the selected status.
	 * 
	 * @return A <code>String</code> representing a status name.
	 */
	public String getSelectedName()
	{
		// Stays null when nothing is selected.
		String lReturn = null;
		MS_TNameWrapper lSelected = (MS_TNameWrapper) getSelectedItem();
		if(lSelected!=null)
		{
			lReturn = lSelected.getName();
		}
		return lReturn;
	}
	
	/**
	 * Selects the item with the given name, adding a new item if none matches.
	 * 
	 * @param pName the name to select, or <code>null</code> to clear the selection
	 */
	public void setSelectedName(String pName)
	{
		if(pName!=null)
			{
			MS_TNameWrapper lNewItem = null;
			for(int i=0; i<getItemCount(); i++)
				{
				MS_TNameWrapper lItem = (MS_TNameWrapper)getItemAt(i);
				// Names are matched exactly and case-sensitively; the first match wins.
				if(lItem.getName().equals(pName))
					{
					lNewItem = lItem;
					break;
					}
				}
			if (lNewItem == null)
				{
				// An unknown name is appended to the model as a new wrapper carrying only the
				// name, so selecting any name always succeeds.
				lNewItem = new MS_TNameWrapper();
				lNewItem.setName(pName);
				addItem(lNewItem);
				}
			setSelectedItem(lNewItem);
			}
		else
			{
			setSelectedItem(null);
			}
	}
}
