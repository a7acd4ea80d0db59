package com.ralletor.bg.core.server.ui.DateSelector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**************************************************************************
Dateselectorpanel that contains a combo to select the type, and has the selected fields.
**************************************************************************/

public class DateSelectorPanel2 extends JPanel
{		
		//Localized descriptions, indexed by description value
		private static final String[] sDescriptions=new String[18];
		/**
		 * Indices are the description values 0-17 that the model hands out as Short items. Index 0
		 * is a blank entry.
		 */
		static
		{
			// Added before the translate calls, whose keys all come from this database.
			Loc.addDatabase("dateselector");
			sDescriptions[0]=" ";
			sDescriptions[1]=Loc.translate("dateselector.item.yesterday");
			sDescriptions[2]=Loc.translate("dateselector.item.today");
			sDescriptions[3]=Loc.translate("dateselector.item.tomorrow");	
						
			sDescriptions[5]=Loc.translate("dateselector.item.next7");
			sDescriptions[4]=Loc.translate("dateselector.item.last7");
									
			sDescriptions[6]=Loc.translate("dateselector.item.lastweek");
			sDescriptions[7]=Loc.translate("dateselector.item.thisweek");
			sDescriptions[8]=Loc.translate("dateselector.item.nextweek");
			
			sDescriptions[9]=Loc.translate("dateselector.item.lastmonth");
			sDescriptions[10]=Loc.translate("dateselector.item.thismonth");
			sDescriptions[11]=Loc.translate("dateselector.item.nextmonth");
			
			sDescriptions[12]=Loc.translate("dateselector.item.on");
			sDescriptions[13]=Loc.translate("dateselector.item.since");
			sDescriptions[14]=Loc.translate("dateselector.item.before");
			sDescriptions[15]=Loc.translate("dateselector.item.between");
	
			sDescriptions[16]=Loc.translate("dateselector.item.beforetoday");
			sDescriptions[17]=Loc.translate("dateselector.item.aftertoday");
		}
	
	//The model which contains all the (localized) descriptions and takes care of transposing the correct
	//description to the appropriate combo item, depending on the option
	private DescriptionModel iModel;
	
	//The first JPanel, which contains a DateSelectorPanel
	private DateSelectorPanel iDate1;
	
	//The second JPanel, which contains a DateSelectorPanel
	private DateSelectorPanel iDate2;
	
	private JComboBox iCombo;
	
	//Default Constructor
	public DateSelectorPanel2()
	{
		iCombo=new JComboBox();
		
		iModel=new DescriptionModel();
		// Sets the size before the model is attached. iSize starts at 0, so without this the combo
		// would show no items.
		iModel.SetMode((short)0);
		iCombo.setModel(iModel);		
		iCombo.setRenderer(new DateSelectorPanel2.Renderer());		
		// Items are Short description values, so the renderer maps them to text and AL reads them
		// to enable the date panels.
		iCombo.addActionListener(new AL());
			
		
		iDate1=new DateSelectorPanel();
		// Both date panels stay disabled until AL sees a value that needs a date.
		iDate1.setEnabled(false);
				
		iDate2=new DateSelectorPanel();
		iDate2.setEnabled(false);
		
		setLayout(new GridBagLayout());
		
		GridBagConstraints GBC=new GridBagConstraints();
		GBC.anchor=GridBagConstraints.NORTHWEST;
		GBC.insets=new Insets(0,0,0,0);
		
		GBC.gridx=0;
		GBC.gridy=0;
		GBC.fill=GridBagConstraints.HORIZONTAL;
		GBC.weightx=1;
		add(iCombo,GBC);
		
		//Put a gap of 2 at the top of the datepanels
		GBC.fill=GridBagConstraints.NONE;
		GBC.insets.top=2;
		
		GBC.gridy=1;
		// The same constraints object is reused. GridBagLayout keeps its own copy per component,
		// so later changes do not affect rows already added.
		add(iDate1,GBC);

		GBC.gridy=2;
		add(iDate2,GBC);
	}
	
	
	public void setEnabled(boolean pb)
	{
		super.setEnabled(pb);
		iCombo.setEnabled(pb);
		// The date panels are disabled whatever pb is. Only a later combo action enables them
		// again.
		iDate1.setEnabled(false);
		iDate2.setEnabled(false);
	}
	/**********************************************************************
	* GetSelectedDescription
	* Gets the complete description from the combo and the fields
	* @throws Exception on validation failure
	**********************************************************************/
	public Hashtable GetSelectedDescription() throws Exception
	{
		// Returns null when nothing is selected. Otherwise the table holds the value under Val,
		// plus Date1 for 12, 13 and 14, or Date1 and Date2 for 15.
		Hashtable h=null;
		Short s=(Short)iCombo.getSelectedItem();
		if (s!=null)
		{
			h=new Hashtable();
			h.put("Val",s);
			
			//before, on, since need one date
			if (s.shortValue()==14 || s.shortValue()==12  || s.shortValue()==13  )
			{
				// A missing date throws, so the caller never gets a partly filled table.
				if (iDate1.getDate()==null)
					throw new Exception("Select a date!");
										
				h.put("Date1",iDate1.getDate());											
			}
			//between needs two dates
			else if (s.shortValue()==15)
			{
				if (iDate1.getDate()==null || iDate2.getDate()==null)
					throw new Exception("Select the dates!");
					
				h.put("Date1",iDate1.getDate());
				h.put("Date2",iDate2.getDate());											
			}		
		}
		return h;
	}
	/**********************************************************************
	* Sets the description, which will be highlighted on the panel
	**********************************************************************/
	public void SetSelectedDescription(Hashtable ph)	
	{
		// Clearing the selection fires AL, which disables both date panels.
		if (ph==null)
			iCombo.setSelectedItem(null);			
		else 
		{
			// ph must hold a Short under Val, or the next line throws.
			Short S=(Short)ph.get("Val"); 
			
			// A value not offered in the current mode gives -1, which clears the selection.
			// Selecting fires the combo's action event, so AL sets the date panels' enabled state
			// before the dates are filled in.
			int i=iModel.GetIndexForDescription(S.shortValue());
			iCombo.setSelectedIndex(i);
						
			if (S.shortValue()==14 || S.shortValue()==12 || S.shortValue()==13 )
				iDate1.setDate((java.util.Date)ph.get("Date1"));
			else if (S.shortValue()==15 )
			{				
				iDate1.setDate((java.util.Date)ph.get("Date1"));
				iDate2.setDate((java.util.Date)ph.get("Date2"));
			}								
		}
	} 
	/**********************************************************************
	* SetMode
	* Sets the mode, that will change the possible values in the dropdown
	* 0 for the normal layout, 1 to show only dates before and from now,
	* 2 to show dates later than today
	**********************************************************************/
	public void SetMode(short pn)
	{
		iModel.SetMode(pn);
		iDate1.SetMode(pn);
		iDate2.SetMode(pn);
	}

	/********************************************************************************
	* The combo contains all localized versions of the different Descriptions possible.
	* This model depends on the mode and transposes the correct descriptions in the combo
	* according to the mode.
	********************************************************************************/
	class DescriptionModel extends DefaultComboBoxModel
	{
		/**
		 * Items are computed from iMode rather than stored. Element n is a description value, an
		 * index into sDescriptions.
		 */
		short iMode;
		int iSize;
		void SetMode(short pn)
		{
			iMode=pn;
			// Modes 1 and 2 each drop five of the 18 values, leaving 13. Any other mode leaves
			// iSize unchanged.
			switch (iMode)
			{
				case 0:
					iSize=18;
					break;
				case 1:
					iSize=13;
					break;
				case 2:
					iSize=13;
					break;
			}	
			// Reports the whole list as changed, using the new size.
			fireContentsChanged(this, 0, getSize());
		}
		public int getSize()
		{
			return iSize;
		}
		public Object getElementAt(int n)
		{
			// Stays -1 only for an unknown mode, which yields null.
			short s=-1;
			if (iMode==0)
				s=(short)n;
			else if (iMode==1)
			{
				// Mode 1 skips values 3, 5, 8, 11 and 17, so index 3 gives 4. This table must stay
				// the inverse of GetIndexForDescription.
				switch (n)
				{
					case 0:
						s=0;
						break;
					case 1:
						s=1;
						break;
					case 2:
						s=2;
						break;						
					case 3:
						s=4;
						break;
					case 4:
						s=6;
						break;
					case 5:
						s=7;
						break;					
					case 6:
						s=9;
						break;
					case 7:
						s=10;
						break;
					case 8:
						s=12;
						break;						
					case 9:
						s=13;
						break;
					case 10:
						s=14;
						break;				
					case 11:
						s=15;
						break;
					case 12:
						s=16;
						break;						
					// An index out of range gives the blank value 0.
					default:
						s=0;
						break;
				}				
			}
		
			else if (iMode==2)
			{
				
				// Mode 2 skips values 1, 4, 6, 9 and 16, so index 12 gives 17. This table must
				// stay the inverse of GetIndexForDescription.
				switch (n)
				{
					case 0:
						s=0;
						break;
					case 1:
						s=2;
						break;						
					case 2:
						s=3;
						break;
					case 3:
						s=5;
						break;
					case 4:
						s=7;
						break;					
					case 5:
						s=8;
						break;
					case 6:
						s=10;
						break;						
					case 7:
						s=11;
						break;
					case 8:
						s=12;
						break;						
					case 9:
						s=13;
						break;
					case 10:
						s=14;
						break;				
					case 11:
						s=15;
						break;
					case 12:
						s=17;
						break;							
					default:
						s=0;
						break;
				}
		
			}
							
			if (s==-1)
				return null;
			else
				return new Short(s);
		}
		/**********************************************************************
		* GetIndexForDescription
		* Gets the Description index in the combo from the description which
		* is in between 0 and 17
		**********************************************************************/
		public int GetIndexForDescription(short len)
		{
			// -1 means the value is not listed in the current mode, such as 16 in mode 2. In mode
			// 0 the value is returned unchecked.
			short res=-1;
			if (iMode==0)
				res=len;		
			else if (iMode==1)
			{
				switch (len)
				{
					case 0:
						res=0;
						break;
					case 1:
						res=1;
						break;
					case 2:
						res=2;
						break;
					case 4:
						res=3;
						break;
					case 6:
						res=4;
						break;
					case 7:
						res=5;
						break;
					case 9:
						res=6;
						break;
					case 10:
						res=7;
						break;
					case 12:
						res=8;
						break;					
					case 13:
						res=9;
						break;
					case 14:
						res=10;
						break;
					case 15:
						res=11;
						break;					
					case 16:
						res=12;
						break;						
				}				
			}
		
			else if (iMode==2)
			{				
				switch (len)
				{
					case 0:
						res=0;
						break;
					case 2:
						res=1;
						break;
					case 3:
						res=2;
						break;
					case 5:
						res=3;
						break;
					case 7:
						res=4;
						break;
					case 8:
						res=5;
						break;
					case 10:
						res=6;
						break;					
					case 11:
						res=7;
						break;
					case 12:
						res=8;
						break;
					case 13:
						res=9;
						break;
					case 14:
						res=10;
						break;	
					case 15:
						res=11;
						break;
					case 17:
						res=12;
						break;				
				}
		
			}
	
			return res;

		}
	}

	
	////////////////////////////////////////////////////////
	// the actionlistener, that enables the datefields when and if needed
	////////////////////////////////////////////////////////
	class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent pe)
		{
			// With nothing selected the index is -1. Mode 0 then yields null and modes 1 and 2
			// yield the blank value 0, and both disable the dates.
			int l=iCombo.getSelectedIndex();
			Short S=(Short)iCombo.getModel().getElementAt(l);
			
			if (S==null)
			{
				iDate1.setEnabled(false);
				iDate2.setEnabled(false);
			}
			else
			{				
				switch (S.shortValue())
				{			
					case 14:
					case 13:
						iDate1.setEnabled(true);
						iDate2.setEnabled(false);
						break;			

					case 12:
						// Disable the time field for the 'on'-option
						iDate1.setEnabled(true);
						iDate2.setEnabled(false);
						iDate1.SetTimeFieldEnabled(false);
						break;
				
					case 15:
						iDate1.setEnabled(true);
						iDate2.setEnabled(true);
						break;
					
					default:
						iDate1.setEnabled(false);
						iDate2.setEnabled(false);
				}
			}
			
		}
	}
	
		
	
	
	////////////////////////////////////////////////////////
	// Renderer for the combo
	////////////////////////////////////////////////////////
	class Renderer extends BG_TComboBoxRenderer
	{	
		public Component getListCellRendererComponent(JList pl, Object pO,int pn, boolean pb, boolean pb2)
		{				
			// Called first so the base styling applies. Only the text is replaced.
			super.getListCellRendererComponent(pl,pO,pn,pb,pb2);
			if (pO!=null)
			{				
				// pO is a description value and indexes sDescriptions directly.
				short n=((Short)pO).shortValue();
				setText(sDescriptions[n]);				
			}
			else 
				setText("");
				
			return this;
		}
	}
}
