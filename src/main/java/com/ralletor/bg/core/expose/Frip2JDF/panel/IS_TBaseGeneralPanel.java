/*
 * Builds the shared Swing form for planning data (priority, due date) and plate data
 * (manufacturer, brand, media type, technology, thicknesses, sleeve height and circumference),
 * giving each control the options model and an option name. The constructor only fills the two
 * groups; subclasses place them in their own layout. update() pulls model values back into the
 * controls, and launch() calls launch on the date selector when the due choice is "other".
 * Media-type changes in the model reach PL1, which enables the plate or sleeve fields, and CBL1
 * ties the date selector's enabled state to the due combo.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class IS_TBaseGeneralPanel extends JPanel
{
	/**
	 * Shared with subclasses; the constructor registers PL1 on it, so media-type changes set
	 * through the model's setOption come back to this panel.
	 */
	protected IS_TBaseOptionsModel iModel;
	
	/**
	 * Built here but not added to this panel; each subclass adds both groups to its own rows.
	 */
	protected BG_TGroup iPrGrp, iPlGrp;
	
	private TGC_TComboBox iPrio, iCBDue;
	
	private TGC_TDateSelector iDueOther;
	
	private T_TName iTemplate;

	private TGC_TTemplateText iPlManu, iPlBrand;

	private TGC_TSmartCombo iPlMediaTyp;

	private TGC_TTemplateText iPlTechno, iPlThick, iPlRelThick,
		iPlHeight, iPlCircum;
	
	IS_TBaseGeneralPanel(IS_TBaseOptionsModel model)
	{
		super(new GridBagLayout());
		iModel=model;
		iModel.addPropertyChangeListener(new PL1());
		
		iPrGrp=new BG_TGroup("is.grp.plan");

		TGC_TLabel prioLbl = new TGC_TLabel(Loc.translate("is.cap.prio"),SwingConstants.LEFT);
		TGC_TLabel dueLbl = new TGC_TLabel(Loc.translate("is.cap.due"),SwingConstants.LEFT);
		// The value vector and the caption array share indices: for "normal" at index 1, caption 1
		// is the translation of is.prio.normal followed by padding spaces.
		Vector lvls=iModel.getPriorityLevels();
		String[] prioStrlst = new String[lvls.size()];
		for (int x = 0; x < lvls.size(); x++) {
    	prioStrlst[x] = Loc.translate("is.prio." + lvls.elementAt(x))
        + "     "; // 5
      }
		iPrio = new TGC_TComboBox(iModel, "PriorityLevel", lvls, prioStrlst);
		
		// lvls is reassigned here, which leaves the vector already handed to the priority combo
		// untouched.
		lvls=iModel.getDueDateChoices();
		String[] dueStrlst = new String[lvls.size()];
		for (int x = 0; x < lvls.size(); x++) {
			dueStrlst[x] = Loc.translate("is.due." + lvls.elementAt(x))
        + "     "; // 5
		}
		iCBDue = new TGC_TComboBox(iModel, "DueSpec", lvls, dueStrlst);
		iCBDue.setMaximumRowCount(11);
		iCBDue.addActionListener(new CBL1());
		iDueOther=new TGC_TDateSelector(iModel,"DueAsTime",10);
		// Starts disabled; CBL1 enables it only while the due combo shows the "other" choice.
		iDueOther.setEnabled(false);
		
		// GridBagLayout copies the constraints on each add, so one object is edited and reused:
		// captions in the first column, combos in column 1, the date selector beside the due
		// combo, and an empty panel in column 3 whose weight takes the spare width so the controls
		// stay left.
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		iPrGrp.setLayout(gbl);
		gbc.anchor=GridBagConstraints.WEST;
		gbc.insets.bottom+=2;
		gbc.gridy=0;
		iPrGrp.add(prioLbl,gbc);
		gbc.gridy=1;
		iPrGrp.add(dueLbl,gbc);
		gbc.anchor=GridBagConstraints.WEST;
		// Gap between captions and controls, kept for every later add in this group.
		gbc.insets.left+=10;
		gbc.gridx=1;
		gbc.gridy=0;
		iPrGrp.add(iPrio,gbc);
		gbc.gridy=1;
		iPrGrp.add(iCBDue,gbc);
		gbc.gridx=2;
		iPrGrp.add(iDueOther,gbc);
		gbc.weightx=1.0;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=3;
		iPrGrp.add(new JPanel(),gbc);

		iPlGrp=new BG_TGroup("is.grp.plate");

		TGC_TLabel capManu = new TGC_TLabel(Loc.translate("is.cap.manu"),SwingConstants.LEFT);
		TGC_TLabel capBrand = new TGC_TLabel(Loc.translate("is.cap.brand"),SwingConstants.LEFT);
		TGC_TLabel capMediaTyp = new TGC_TLabel(Loc.translate("is.cap.mediatyp"),SwingConstants.LEFT);
		TGC_TLabel capTechno = new TGC_TLabel(Loc.translate("is.cap.pltechno"),SwingConstants.LEFT);
		TGC_TLabel capRelThick = new TGC_TLabel(Loc.translate("is.cap.relthick"),SwingConstants.LEFT);

		iPlManu = new TGC_TTemplateText(true, iModel, "Plate.Manufacturer");
		iPlBrand = new TGC_TTemplateText(true, iModel, "Plate.Brand");
		iPlTechno = new TGC_TTemplateText(true, iModel, "Plate.Technology");
		iPlRelThick = new TGC_TTemplateText(true, iModel, "Plate.ReliefThickness");
		
		iPlThick = new TGC_TTemplateText(true, iModel, "Plate.Thickness");
		iPlHeight = new TGC_TTemplateText(true, iModel, "Plate.Height");
		iPlCircum = new TGC_TTemplateText(true, iModel, "Plate.Circum");

		// The first field creates the template; the returned name is then shared by the other
		// template fields and the media-type combo, and update() reapplies it before each refresh.
		iTemplate = iPlManu.setTemplate("jdf.imgset.onl", true, true);
		iPlBrand.setTemplate(iTemplate);		
		iPlTechno.setTemplate(iTemplate);
		iPlRelThick.setTemplate(iTemplate);

		iPlThick.setTemplate(iTemplate);		
		iPlHeight.setTemplate(iTemplate);
		iPlCircum.setTemplate(iTemplate);
		
		// Values and captions are the same strings; the empty third entry means no type chosen,
		// for which RecallMediaType leaves both plate and sleeve fields enabled.
		Vector vec=new Vector(3);
		vec.addElement("Plate");
		vec.addElement("Sleeve");
		vec.addElement("");
		String[] str=new String[3];
		vec.toArray(str);

		iPlMediaTyp = new TGC_TSmartCombo(iModel, "Plate.MediaType", vec, str,
			iTemplate);
		
		// plate || sleeve
		BG_TGroup plateGrp=new BG_TGroup("is.grp.pl");
		TGC_TLabel capThick = new TGC_TLabel(Loc.translate("is.cap.thick"),SwingConstants.LEFT);

		// One row with the thickness field stretched, plus an empty panel spanning both columns
		// with vertical weight, so the row stays at the top when the GridLayout below gives this
		// group the same height as the two-row sleeve group.
		GridBagLayout gbl2=new GridBagLayout();
		GridBagConstraints gbc2=new GridBagConstraints();
		plateGrp.setLayout(gbl2);
		gbc2.anchor=GridBagConstraints.WEST;
		gbc2.insets.bottom+=2;
		gbc2.gridx=0;
		plateGrp.add(capThick,gbc2);
		gbc2.weightx=1.0;
		gbc2.fill=GridBagConstraints.HORIZONTAL;
		gbc2.gridx=1;
		plateGrp.add(iPlThick,gbc2);
		gbc2.weighty=1.0;
		gbc2.gridwidth=2;
		gbc2.fill=GridBagConstraints.BOTH;
		gbc2.gridx=0;
		gbc2.gridy=1;
		plateGrp.add(new JPanel(),gbc2);

		BG_TGroup sleeveGrp=new BG_TGroup("is.grp.sl");
		TGC_TLabel capHeight = new TGC_TLabel(Loc.translate("is.cap.height"),SwingConstants.LEFT);
		TGC_TLabel capCir = new TGC_TLabel(Loc.translate("is.cap.cir"),SwingConstants.LEFT);

		GridBagLayout gbl3=new GridBagLayout();
		GridBagConstraints gbc3=new GridBagConstraints();
		sleeveGrp.setLayout(gbl3);
		gbc3.anchor=GridBagConstraints.WEST;
		gbc3.insets.bottom+=2;
		gbc3.gridx=0;
		gbc3.gridy=0;
		sleeveGrp.add(capHeight,gbc3);
		gbc3.gridy=1;
		sleeveGrp.add(capCir,gbc3);
		gbc3.gridx=1;
		gbc3.weightx=1.0;
		gbc3.fill=GridBagConstraints.HORIZONTAL;
		gbc3.gridy=0;
		sleeveGrp.add(iPlHeight,gbc3);
		gbc3.gridy=1;
		sleeveGrp.add(iPlCircum,gbc3);

		// Equal-width cells put the plate and sleeve groups side by side in one row of the plate
		// section.
		JPanel pag=new JPanel(new GridLayout(1,2));
		pag.add(plateGrp);
		pag.add(sleeveGrp);
		
		// place everything
		GridBagLayout gbl4=new GridBagLayout();
		GridBagConstraints gbc4=new GridBagConstraints();
		iPlGrp.setLayout(gbl4);
		// Captions fill rows 0 to 2 and row 5 of the first column; row 3 stays empty and row 4
		// holds only the plate/sleeve pair in column 1.
		gbc4.anchor=GridBagConstraints.WEST;
		gbc4.insets.bottom+=2;
		gbc4.gridy=0;
		iPlGrp.add(capManu,gbc4);
		gbc4.gridy++;
		iPlGrp.add(capBrand,gbc4);
		gbc4.gridy++;
		iPlGrp.add(capMediaTyp,gbc4);
		gbc4.gridy++;
		gbc4.gridy++;
		gbc4.gridy=5;
		iPlGrp.add(capRelThick,gbc4);
		gbc4.weightx=1.0;
		gbc4.insets.left+=10;
		// Keeps 80 pixels free to the right of each value control.
		gbc4.insets.right=80;
		gbc4.fill=GridBagConstraints.HORIZONTAL;
		gbc4.anchor=GridBagConstraints.WEST;
		gbc4.gridx=1;
		gbc4.gridy=0;
		iPlGrp.add(iPlManu,gbc4);
		gbc4.gridy++;
		iPlGrp.add(iPlBrand,gbc4);
		gbc4.gridy++;
		iPlGrp.add(iPlMediaTyp,gbc4);
		gbc4.gridy++;
		gbc4.gridy++;
		// place values
		gbc4.gridy=4;
		iPlGrp.add(pag,gbc4);
		gbc4.gridy=5;		
		iPlGrp.add(iPlRelThick,gbc4);
		
		prioLbl.setLabelFor(iPrio);
		dueLbl.setLabelFor(iCBDue);
		capManu.setLabelFor(iPlManu);
		capBrand.setLabelFor(iPlBrand);
		capMediaTyp.setLabelFor(iPlMediaTyp);
		capRelThick.setLabelFor(iPlRelThick);
		capTechno.setLabelFor(iPlTechno);
		capThick.setLabelFor(iPlThick);
		capHeight.setLabelFor(iPlHeight);
		capCir.setLabelFor(iPlCircum);
		iPlTechno.setAllowPublicParameterSupport(false);
		iCBDue.setAllowPublicParameterSupport(false);
		iDueOther.setAllowPublicParameterSupport(false);
	}

	/**
	 * Order matters: the due combo is set before the date selector refreshes, and group visibility
	 * and media enablement are applied last from the values just loaded.
	 */
	void update()
	{
		iPrio.update();
		try
		{
			// getDueSpecVal falls back to the first choice when unset; when the spec is the job
			// due date, the stored date is cleared before the selector refreshes, so a leftover
			// date is not shown.
			String dueSpecVal=iModel.getDueSpecVal();
			iCBDue.setSelectedItem(dueSpecVal);
			if(iModel.IsDueSpecJobDue())
				iModel.setOption("DueAsTime",null); // clear stored date
			iDueOther.update(); // so the date is shown
		}
		catch (Throwable t)
		{
			// Any failure here is printed and the due combo falls back to its first entry, so the
			// template fields below still refresh.
			t.printStackTrace();
			iCBDue.setSelectedIndex(0);			
		}

		//
		// do the template items
		iPlManu.update();
		
		// Each dependent field gets the shared template again just before its update call.
		iPlBrand.setTemplate(iTemplate);
		iPlBrand.update();
		
		iPlTechno.setTemplate(iTemplate);
		iPlTechno.update();
		
		iPlRelThick.setTemplate(iTemplate);
		iPlRelThick.update();		
		
		iPlThick.setTemplate(iTemplate);
		iPlThick.update();		
		
		iPlHeight.setTemplate(iTemplate);
		iPlHeight.update();
		
		iPlCircum.setTemplate(iTemplate);
		iPlCircum.update();
		
		iPlMediaTyp.update();		

		// Both groups hide when every input is an MJM file; see IsPlateInfoEnabled.
		boolean plateInfo=iModel.IsPlateInfoEnabled();
		iPrGrp.setVisible(plateInfo);
		iPlGrp.setVisible(plateInfo);
		RecallMediaType();	
		
	}

	void launch()
	{
		// Only the "other" due choice has a date to pick; a failure in the selector is printed and
		// swallowed.
		if(IS_TBaseOptionsModel.sDue_Other.equals(iModel.getDueSpecVal()))
			try {
				iDueOther.launch();
			} catch (Exception e) {
				e.printStackTrace();
			};
	}
		
	/**
	 * Sets c and its whole subtree: JComponent children are descended into, and every child, plain
	 * AWT ones included, is also set directly.
	 */
	static private void SetEnabled(JComponent c,boolean b)
	{
		c.setEnabled(b);
		Component[] ca=c.getComponents();
		for(int n=0;n<ca.length;n++)
		{
			if(ca[n] instanceof JComponent)
				SetEnabled((JComponent)ca[n],b);
			ca[n].setEnabled(b);
		}								
	}
	
	void RecallMediaType()
	{
		// Example: "Plate" disables the sleeve fields, "Sleeve" disables the plate fields, and any
		// other value, such as empty or unset, enables both. Whatever JPanel most closely encloses
		// the thickness field and the height field is toggled with all its contents.
		String platemedia = (String)iModel.getOption("Plate.MediaType");
 		boolean enablePlate=true, enableSleeve=true;
 		if ("Plate".equals(platemedia))
			enableSleeve = false;
 		else if ("Sleeve".equals(platemedia))
			enablePlate = false;

		JPanel platePanel = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class,iPlThick);
 		JPanel sleevePanel = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class,iPlHeight);

 		SetEnabled(platePanel,enablePlate);
 		SetEnabled(sleevePanel,enableSleeve);
	}
	
	/**
	 * Reacts only to media-type changes, such as those fired by the model's setOption.
	 */
	private class PL1 implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent evt)
		{
			if(evt.getPropertyName().equals("Plate.MediaType"))
			{
				RecallMediaType();
			}
		}
		
	}

	/**
	 * Enables the date selector only while the selected due item equals "other".
	 */
	private class CBL1 implements ActionListener
	{
		private void EnableOther(boolean b)
		{
			iDueOther.setEnabled(b);
		}

		public void actionPerformed(ActionEvent e)
		{
			EnableOther(IS_TBaseOptionsModel.sDue_Other.equals(iCBDue.getSelectedItem()));
		}
		
	}
}
