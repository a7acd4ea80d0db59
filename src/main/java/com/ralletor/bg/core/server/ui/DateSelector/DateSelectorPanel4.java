/*
 * Offers a combo box of due-date kinds and shows only the editors that the chosen kind needs: a
 * time field, a day count, or a calendar date. The combo model holds fixed keys such as "Today" or
 * "Other", plus a stored smart-name string and a "SmartName" entry when a template model or stored
 * string exists. Selecting an entry goes through ActionHandler, which toggles the editors and
 * fires a "dateDescription" property change. getDateDescription and setDateDescription convert
 * between that state and a Hashtable keyed by "Val". iOldValue keeps the last fired description so
 * a cancelled smart-name dialog can restore it.
 */
package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_THTMLFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DateSelectorPanel4 extends BG_TParameterBox
{
	static
    {
        Loc.addDatabase("dateselector");
    }
	
	/**
	 * Marker placed in the combo model between groups; Combo refuses to select it and Renderer
	 * draws it as a separator line.
	 */
	public final static Object sSeparator=(char)61441;
	private DateSelectorPanel iDate;
	private BG_TTimeTextField iTimeField;
	private BG_TTimeTextFieldPane iTimeFieldPane;
	private JLabel iAt;
	private JLabel iDaysAt;
	private BG_TNumericEdit iNum;
	private Combo iCombo;
	/**
	 * Keys stored in the combo model; iLocalizedValues holds the label for the same index, with
	 * null at separator positions.
	 */
	private Vector<Object> iValues;
	private Vector<String> iLocalizedValues;
	/**
	 * Cached baseline, -1 until getBaseline first computes it.
	 */
	private int iBaseLine=-1;
	private SN_TModel iTemplateModel;
	/**
	 * Description last passed to firePropertyChange; used as the next old value and to restore the
	 * selection after a cancelled smart-name dialog.
	 */
	private Hashtable<String,Object> iOldValue;

	public DateSelectorPanel4()
	{
		iCombo=new Combo();
		iDate=new DateSelectorPanel();
		// The calendar starts at the current date, so "Other" yields a date even before
		// setDateDescription supplies one.
		iDate.setDate(new Date());
		
		iAt=new JLabel(Loc.translate("dateselector.sentence.at"));
		iDaysAt=new JLabel(Loc.translate("dateselector.sentence.daysat"));
		iTimeField=new BG_TTimeTextField();
		iTimeField.setEmptyAllowed(true);
		iTimeField.setTime(new Date());
		iTimeFieldPane=new BG_TTimeTextFieldPane(iTimeField);
		iTimeFieldPane.setInheritsPopupMenu(true);
		iNum=new BG_TNumericEdit(3);
		
		setGap(2);
		
		add(iCombo,"None");
		add(iNum,"None");
		add(iAt,"None");
		add(iDaysAt,"None");
		add(iDate,"None");
		add(iTimeFieldPane,"None");
		add(Box.createHorizontalGlue());

		// Editors start hidden; only ActionHandler and setDateDescription make them visible, per
		// selected key.
		iDate.setVisible(false);
		iTimeFieldPane.setVisible(false);
		iAt.setVisible(false);
		iNum.setVisible(false);
		iDaysAt.setVisible(false);
		
	    // The model is filled before the listener is attached, so building it at construction
	    // cannot run ActionHandler or fire a change.
	    updateValues(null);
		
		iCombo.addActionListener(new ActionHandler());
	}
	
	/**
	 * Used to pass in the model 
	 */
	public void setTemplate(T_TName aTemplate)
	{
		// Rebuilding adds or removes the smart-name entries depending on the template. A
		// previously listed stored string is dropped unless it is the current selection, which is
		// restored afterwards.
		Hashtable<String,Object> desc=null;
		// The current description is captured first because updateValues replaces the model and
		// resets the selection; on failure it is only printed and nothing is restored.
		try {desc=getDateDescription();} catch(Exception e) {e.printStackTrace();}
		
		iTemplateModel=aTemplate!=null?new SN_TModel(aTemplate):null;
		
		updateValues(null);
		
		// Restoring goes through setDateDescription, which also fires a property change.
		if (desc!=null) setDateDescription(desc);
	}
	/**
	 * Enables/disables editing.
	 */
	public void setEnabled(boolean aEnabled)
	{
		super.setEnabled(aEnabled);
		
		iCombo.setEnabled(aEnabled);
		iAt.setEnabled(aEnabled);
		iDate.setEnabled(aEnabled);
		iTimeFieldPane.setEnabled(aEnabled);
		iNum.setEnabled(aEnabled);
	}
	
	/**
	 * Returns a description of the date
	 */
	public Hashtable<String,Object> getDateDescription() throws Exception
	{
		// The selected item is a key from iValues, not its translated label; nothing selected
		// gives a null result.
		Object val=iCombo.getSelectedItem();
		
		Hashtable<String,Object> desc=null;
		
		// Example: "TodayPlus" with 3 in the numeric edit gives Val=TodayPlus, Num=3 and Time from
		// the time field.
		if ("Immediate".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","Immediate");
			desc.put("Time",iTimeField.getTime());
		}
		else if ("Today".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","Today");
			desc.put("Time",iTimeField.getTime());
		}
		else if ("Tomorrow".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","Tomorrow");
			desc.put("Time",iTimeField.getTime());
		}
		else if ("TodayPlus".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","TodayPlus");
			desc.put("Num",iNum.getValue());
			desc.put("Time",iTimeField.getTime());
		}
		else if ("JobDueDate".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","JobDueDate");
		}
		else if ("Other".equals(val))
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","Other");
			desc.put("Date",iDate.getDate());
		}
		else if ((val instanceof String)==true)
		{
			desc=new Hashtable<String,Object>();
			desc.put("Val","SmartName");
			desc.put("SmartNameVal",val);
		}
		
		// A null editor value makes Hashtable.put throw NullPointerException, which reaches
		// callers through the declared exception.
		return desc;
	}
	
	/**
	 * Sets a description of a date
	 */
	public void setDateDescription(Hashtable<?,?> aDesc)
	{
		// aDesc must hold a String under "Val" with the same keys getDateDescription writes; a
		// missing "Val" makes type.equals throw.
		String type=(String)aDesc.get("Val");
		
		if (type.equals("Immediate"))
		{
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(false);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem("Immediate");
		}
		else if (type.equals("Today"))
		{
			Date time=(Date)aDesc.get("Time");
			
			iTimeField.setTime(time);
			
			iAt.setVisible(true);
			iTimeFieldPane.setVisible(true);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem("Today");
		}
		else if (type.equals("Tomorrow"))
		{
			Date time=(Date)aDesc.get("Time");
			
			iTimeField.setTime(time);
			
			iAt.setVisible(true);
			iTimeFieldPane.setVisible(true);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem("Tomorrow");
		}
		else if (type.equals("TodayPlus"))
		{
			// "Num" must be a Number; TodayPlus shows the day count and iDaysAt instead of iAt,
			// next to the time field.
			int num=((Number)aDesc.get("Num")).intValue();
			Date time=(Date)aDesc.get("Time");
			
			iTimeField.setTime(time);
			iNum.setValue(num);
			
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(true);
			
			iDate.setVisible(false);
			
			iNum.setVisible(true);
			iDaysAt.setVisible(true);
			
			iCombo.setSelectedItem("TodayPlus");
		}
		else if (type.equals("JobDueDate"))
		{
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(false);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem("JobDueDate");
		}
		else if (type.equals("Other"))
		{
			Date date=(Date)aDesc.get("Date");
			
			iDate.setDate(date);
			
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(false);
			
			iDate.setVisible(true);
			
			iNum.setVisible(false);
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem("Other");
		}
		else if (type.equals("SmartName"))
		{
			String modelstr=(String)aDesc.get("SmartNameVal");
			
			// The stored string is added to the model first because a non-editable JComboBox
			// ignores setSelectedItem for an item not in its model.
			updateValues(modelstr);
			
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(false);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem(modelstr);
		}
		else if ((type instanceof String)==true)
		{
			iAt.setVisible(false);
			iTimeFieldPane.setVisible(false);
			
			iDate.setVisible(false);
			
			iNum.setVisible(false);
			iDaysAt.setVisible(false);
			
			iCombo.setSelectedItem(type);
		}
		
		// A second fire with an equal description sends no event, since
		// Component.firePropertyChange skips equal non-null old and new values.
		fireDateDescriptionChange();
	}
	/**
	 * Returns the baseline of this component.
	 */
	public int getBaseline(int aWidth, int aHeight)
	{
		// The baseline is taken from a plain text field so the row lines up with text fields; it
		// is computed once and reused for any later width or height.
		if (iBaseLine==-1) iBaseLine=new JTextField("test").getBaseline(aWidth,aHeight);
		
		return iBaseLine;
	}
	/**
	 * Returns the preferred size of this component.
	 */
	public Dimension getPreferredSize()
	{
		return super.getPreferredSize();
	}
	
	/**
	 * Both vectors are rebuilt in step, in a fixed order. Example: with a template model and
	 * stored string "X" the entries are Immediate, Today, Tomorrow, TodayPlus, Other, separator,
	 * JobDueDate, X, separator, SmartName, ten in all; with neither present only the first seven
	 * remain.
	 */
	private void updateValues(String aStoredModelString)
	{
		iValues=new Vector<Object>();
		iLocalizedValues=new Vector<String>();
		
		iValues.add("Immediate");
		iLocalizedValues.add(Loc.translate("dateselector.item.Immediate"));
		
		iValues.add("Today");
		iLocalizedValues.add(Loc.translate("dateselector.item.today"));
		
		iValues.add("Tomorrow");
		iLocalizedValues.add(Loc.translate("dateselector.item.tomorrow"));
		
		iValues.add("TodayPlus");
		iLocalizedValues.add(Loc.translate("dateselector.item.in"));
		
		iValues.add("Other");
		iLocalizedValues.add(Loc.translate("dateselector.item.on"));
		
		iValues.add(sSeparator);
		iLocalizedValues.add(null);

		iValues.add("JobDueDate");
		iLocalizedValues.add(Loc.translate("dateselector.item.jobduedate"));
		
		// A stored string is listed even without a template model, so a saved smart-name selection
		// can still be shown.
		if (iTemplateModel!=null || aStoredModelString!=null)
		{
			if (aStoredModelString!=null)
			{
				iValues.add(aStoredModelString);
				
				iLocalizedValues.add(aStoredModelString);
			}
			
			iValues.add(sSeparator);
			iLocalizedValues.add(null);
			
			iValues.add("SmartName");
			iLocalizedValues.add(Loc.translate("dateselector.item.selectsmartname"));
		}
		
		// The fresh DefaultComboBoxModel selects its first item, so the selection reverts to
		// Immediate until a caller selects something else.
		iCombo.setModel(new DefaultComboBoxModel<Object>(iValues));
	}
	
	private void fireDateDescriptionChange()
	{
		try
		{
			Hashtable<String,Object> oldVal=null;
			
			// The old value is passed as a copy and is null on the first fire.
			if (iOldValue!=null) oldVal=new Hashtable<String,Object>(iOldValue);
			
			Hashtable<String,Object> val=getDateDescription();
			
			this.firePropertyChange("dateDescription",oldVal,val);
			
			iOldValue=val;
		}
		catch(Exception e) {e.printStackTrace();}
	}

	// *************************************************************************************
	// Inner classes

	private class Combo extends BG_TComboBox
	{
		public Combo()
		{
			super();
			
			setRenderer(new Renderer(getRenderer()));
			setMaximumRowCount(20);
		}
		/**
		 * Ensures that selected item cannot be set to separator.
		 */
		public void setSelectedItem(Object ob)
		{
			// Choosing a separator leaves the previous selection unchanged.
			if (sSeparator.equals(ob)) return;
			
			super.setSelectedItem(ob);
		}
	}
	
	private class Renderer extends JLabel implements ListCellRenderer
	{
		private ListCellRenderer iDelegate;
		private SN_THTMLFormat iFormat;
		private BG_TSeparatorRendererComponent iSep;

		public Renderer(ListCellRenderer aDelegate)
		{
			iDelegate=aDelegate;
			
			iFormat=new SN_THTMLFormat();
			
			iSep=new BG_TSeparatorRendererComponent();
		}

		/**
		 * @see ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList aList, Object aVal, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
		{
			if (sSeparator.equals(aVal))
				return iSep;
			else if ((aVal instanceof String)==true)
			{
				String s=(String)aVal;
				
				// Strings with templates are smart-name model strings formatted through the
				// template model; the template colour follows the disabled or selected state, and
				// aIndex>=0 limits the selected colour to list rows rather than the combo's own
				// display, which is rendered with index -1.
				if (SmartName.ContainsTemplates(s)==true)
				{
					iFormat.setModel(iTemplateModel);
					
					if (isEnabled()==false) iFormat.setTemplateForeground(UIManager.getColor("ComboBox.disabledForeground"));
					else if (aIsSelected && aIndex>=0) iFormat.setTemplateForeground(UIManager.getColor("ComboBox.selectionForeground"));
					else iFormat.setTemplateForeground(null);
					
					aVal=iFormat.format(s);
				}
				else
				{
					// Other strings are keys mapped to their labels through the parallel vectors;
					// strings not found are shown as they are.
					int i=iValues.indexOf(aVal);
					
					if (i>=0) aVal=iLocalizedValues.get(i);
				}
			}
			
			return iDelegate.getListCellRendererComponent(aList,aVal,aIndex,aIsSelected,aCellHasFocus);
		}
	}
	
	private class ActionHandler implements ActionListener
	{
	    /** @see ActionListener#actionPerformed(ActionEvent) */
	    public void actionPerformed(ActionEvent e)
	    {
	    	Object val=iCombo.getSelectedItem();
	    	
	    	// A null selection, as after the model is emptied or cleared, fires nothing.
	    	if (val==null) return;
	    	
	    	if ("Immediate".equals(val))
	    	{
	    		iAt.setVisible(false);
	    		iTimeFieldPane.setVisible(false);
	    		
	    		iDate.setVisible(false);
	    		
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
	    	}
	    	else if ("Today".equals(val))
	    	{
	    		iAt.setVisible(true);
	    		iTimeFieldPane.setVisible(true);
	    		
	    		iDate.setVisible(false);
	    		
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
	    	}
	    	else if ("Tomorrow".equals(val))
	    	{
	    		iAt.setVisible(true);
	    		iTimeFieldPane.setVisible(true);
	    		
	    		iDate.setVisible(false);
	    		
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
	    	}
	    	else if ("TodayPlus".equals(val))
	    	{
	    		iAt.setVisible(false);
	    		iTimeFieldPane.setVisible(true);
	    		
	    		iDate.setVisible(false);
	    		
				iNum.setVisible(true);
				iDaysAt.setVisible(true);
	    	}
	    	else if ("Other".equals(val))
	    	{
	    		iAt.setVisible(false);
	    		iTimeFieldPane.setVisible(false);
	    		
	    		iDate.setVisible(true);
	    		
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
	    	}
	    	else if ("JobDueDate".equals(val))
	    	{
	    		iAt.setVisible(false);
	    		iTimeFieldPane.setVisible(false);
	    		
	    		iDate.setVisible(false);
	    		
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
	    	}
			else if ("SmartName".equals(val))
			{
				SN_TDlg dlg=new SN_TDlg(SwingUtilities.getWindowAncestor(DateSelectorPanel4.this),true,iTemplateModel);
				dlg.pack();
				dlg.setLocationRelativeTo(null);
				dlg.setVisible(true);
				// The chosen smart name is read once setVisible returns; null means none was
				// chosen.
				SmartName s=dlg.getSmartName();
				
				// With nothing chosen, the last fired description is restored, or else the first
				// entry, Immediate, is selected, which re-enters this handler.
				if (s==null && iOldValue!=null) setDateDescription(iOldValue);
				else if (s==null) iCombo.setSelectedItem(iValues.get(0));
				else
				{
					// The model is rebuilt to include the new string before selecting it; that
					// selection re-enters this handler and lands in the final else branch.
					updateValues(s.getModelString());
					
					iAt.setVisible(false);
					iTimeFieldPane.setVisible(false);
					
					iDate.setVisible(false);
					
					iNum.setVisible(false);
					iDaysAt.setVisible(false);
					
					iCombo.setSelectedItem(s.getModelString());
				}
			}
			else
			{
				iAt.setVisible(false);
				iTimeFieldPane.setVisible(false);
				
				iDate.setVisible(false);
				
				iNum.setVisible(false);
				iDaysAt.setVisible(false);
			}
			
			// Fires after every handled selection; the repeated fire after re-entry sends nothing
			// when the description is unchanged.
			fireDateDescriptionChange();
	    }
	}
}
