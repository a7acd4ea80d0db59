package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class GRSImport_TGeneralPanel extends JPanel.
 * This class shows all the viable options to the user (Checkboxes and Radiobuttons
 * for example).
 *
 */
public class GRSImport_TGeneralPanel extends JPanel { //begin class
	//instance variables
	protected CheckPanel iCheckPanel;
	protected Reuse iReuse;
	protected GRSImport_TModel iModel;

	/**
	 * Constructor GRSImport_TGeneralPanel.
	 * @param aModel the GRSImportTModel
	 */
	public GRSImport_TGeneralPanel(GRSImport_TModel aModel) { //begin Constructor GRSImport_TGeneralPanel
		//get model
		this.iModel = aModel;
		//create objects
		iReuse = new Reuse();
		// iModel is assigned first because the CheckPanel constructor hands it to every checkbox.
		iCheckPanel = new CheckPanel();
		//lay out components on panel
		layoutonpanel(false);
	} //end Constructor GRSImport_TGeneralPanel
	/**
	 * This method lays out components on the panel.
	 */
	public void layoutonpanel(boolean GRC_present){ //begin method layoutonpanel
		//create layout and constraints
		GridBagLayout g = new GridBagLayout();
		// One constraints object is reused. GridBagLayout copies it on each addLayoutComponent, so
		// later edits affect only later components. Unchanged fields carry over; iReuse inherits
		// gridy 0 and fill BOTH.
		GridBagConstraints c = new GridBagConstraints();
		//add components
		//Checkboxpanel in Column 0, Row 0
		c.gridx = 0; c.gridy = 0;
		c.weightx = 3; 
		c.insets = new Insets(18,4,6,4);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		// Constraints are recorded in g before it is installed. add() below passes no constraints,
		// so these recorded ones stay in effect.
		g.addLayoutComponent(iCheckPanel, c);
		//Radiobuttonpanel in Column 1, Row 0
		c.gridx = 1; 
		c.weightx = 3;
		c.insets = new Insets(10,4,4,4);
		c.anchor = GridBagConstraints.NORTHEAST;
		g.addLayoutComponent(iReuse, c);

		//label as Placeholder in column 0, Row 1
		JLabel l = new JLabel();
		c.gridx = 0; c.gridy = 1;
		// The weighty 10 on this empty row takes spare height, keeping row 0 at the top.
		c.weightx = 3; c.weighty = 10;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.VERTICAL;
		g.addLayoutComponent(l, c);
		//label as Placeholder in column 2, Row 0
		JLabel ll = new JLabel();
		c.gridx = 2; c.gridy = 0;
		// Column 2 takes the largest share of spare width, keeping both panels on the left.
		c.weightx = 5; c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		g.addLayoutComponent(ll, c);
		//sets panel layout as porpagated
		removeAll();
		// layoutonpanel runs again on every update. The removeAll just before clears the previous
		// children so each call starts from an empty panel with a fresh layout.
		setLayout(g);
		add(iCheckPanel);
		add(iReuse);
		add(l);
		add(ll);
	} //end method layoutonpanel

	/**
	 * Update.
	 */
		public void update(){ //begin method update()
			//update checkpanel
			iCheckPanel.update();
			//update reuse
			iReuse.update();
			 //This part checks if the import is a .grc-import
			if (iModel.getExtensions().get(".grc") != null){ //if the import is a grc-import, display the GUI with the layer-option.
				 layoutonpanel(true);
			 } else{ // else display the GUI without the layer-option.
				 layoutonpanel(false);
			 }
		} //end method update()

		/**
		 * This class shows the checkboxes on the panel.
		 */
		class CheckPanel extends JPanel {
		protected GRSImport_TCheckBox iIgnore;
		protected GRSImport_TCheckBox iComposed, iKeepLayers, iOptimize;
		
		/**
		 * Constructor CheckPanel.
		 */
		public CheckPanel () {
		// Built with revert true, so IgnoreMissingImages TRUE shows unchecked. The change listener
		// routes this box through reverse() so the stored value stays inverted.
		iIgnore = new GRSImport_TCheckBox(iModel, "IgnoreMissingImages", Loc.translate("grsimport.general.caption.Missing"), true);
		iComposed = new GRSImport_TCheckBox(iModel, "ComposedText", Loc.translate("grsimport.general.caption.Comp"));
		iKeepLayers = new GRSImport_TCheckBox(iModel, "KeepLayers",Loc.translate("grsimport.general.caption.KeepLayers"));
		iOptimize = new GRSImport_TCheckBox(iModel, "OptimizeGRC", Loc.translate("grsimport.general.caption.OptimizeGRC"));
		setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), new EmptyBorder(2,4,2,4)));
		//create and add listener
		GRSImport_TCheckBoxChangeListener cl = new GRSImport_TCheckBoxChangeListener();
		// A ChangeEvent also fires when update() changes the selection, so refreshing a box writes
		// its value back into the model.
		iIgnore.addChangeListener(cl);
		iComposed.addChangeListener(cl);
		iKeepLayers.addChangeListener(cl);
		iOptimize.addChangeListener(cl);
		//create and layout panel
		JPanel p = new JPanel();
		//set grid layout for checkbox JPanel
		p.setLayout(new GridLayout(4, 1));
		//add components
		p.add(iIgnore);
		p.add(iComposed);
		p.add(iKeepLayers);
		p.add(iOptimize);
		//create GridBagLayout for the checkbox panel
		GridBagLayout g = new GridBagLayout();
		GridBagConstraints i = new GridBagConstraints();
		//set coordinates first checkbox on panel
		i.gridx = 0;	i.gridy = 0;
		i.weightx = 0;
		i.insets = new Insets(4,4,4,4);
		i.fill = GridBagConstraints.NONE;
		i.anchor = GridBagConstraints.NORTHWEST;
		//add checkbox panel
		g.addLayoutComponent(p, i);
		//add filler
		JLabel filler = new JLabel();
		i.gridx = 1;
		// The filler takes spare width so the checkbox grid stays at its preferred size on the
		// left.
		i.weightx = 10;
		i.fill = GridBagConstraints.HORIZONTAL;
		g.addLayoutComponent(filler, i);
		//setlayout
		setLayout(g);
		//add components to panel
		add(p);
		add(filler);
		// set vertical gap
		((GridLayout)p.getLayout()).setVgap(-2);
		} // end CheckPanel()

	/**
	 * Updates checkboxpanel.
	 */
	public void update(){ //begin method update
		//checkpanel
		iIgnore.update();
		iComposed.update();
		iKeepLayers.update();
		iOptimize.update();
	} //end void update()

	class GRSImport_TCheckBoxChangeListener implements ChangeListener{ //beginn class GRSImport_TCheckBoxChangeListener
		public void stateChanged(ChangeEvent e){
			//will check which checkbox was clicked
			if(e.getSource() != CheckPanel.this.iIgnore)
				((GRSImport_TCheckBox)e.getSource()).select();
			else
				((GRSImport_TCheckBox)e.getSource()).reverse();
		}
	} //end class GRSImport_TCheckBoxChangeListener
} //end class CheckPanel extends

/**
 * This class shows the Radiobuttons on the panel.
 */
class Reuse extends JPanel { //begin class Reuse
	//instance variables
	protected JRadioButton iNone;
	protected JRadioButton iExternal;
	protected JRadioButton iAll;
	protected JLabel iLabel;
	protected ButtonGroup iGroup;

	/**
	 * Constructor Reuse.
	 */
	public Reuse() { //begin
		//create components
		iNone = new JRadioButton(Loc.translate("grsimport.general.caption.NONE"));
		iExternal = new JRadioButton(Loc.translate("grsimport.general.caption.EXTERNAL"));
		iAll = new JRadioButton(Loc.translate("grsimport.general.caption.ALL"));
		iLabel = new JLabel(Loc.translate("grsimport.general.caption.reuseinfo"));
		//create ButtonGroup
		iGroup = new ButtonGroup();
		//create listener
		RadioListener l = new RadioListener();
		//add listeners
		iNone.addActionListener(l);
		iAll.addActionListener(l);
		iExternal.addActionListener(l);
		//add buttons to ButtonGroup
		iGroup.add(iNone);
		iGroup.add(iExternal);
		// The ButtonGroup keeps at most one of the three selected at a time.
		iGroup.add(iAll);
		//set Titledborder and border
		setBorder(new CompoundBorder(BorderFactory.createTitledBorder(Loc.translate("grsimport.general.caption.Reuse")), new EmptyBorder(2,4,2,4)));
		//create and layout panel
		JPanel pp = new JPanel();
		//set grid layout for pp
		pp.setLayout(new GridLayout(3, 1));
		//set vertical gap
		((GridLayout)pp.getLayout()).setVgap(-2);
		//add components
		pp.add(iNone);
		pp.add(iExternal);
		pp.add(iAll);
		//create GridBagLayout for pp
		GridBagLayout g = new GridBagLayout();
		GridBagConstraints ii = new GridBagConstraints();
		//add label
		JLabel l2 = new JLabel();
		// Components are added before their constraints exist. add() records none, and the
		// addLayoutComponent calls below supply them before layout runs.
		setLayout(g);
		add(iLabel);
		add(l2);
		add(pp);
		//coordinates for iLabel
		ii.gridx = 0; ii.gridy = 0;
		ii.weightx = 0;
		ii.insets = new Insets(4,4,4,4);
		ii.fill = GridBagConstraints.NONE;
		ii.anchor = GridBagConstraints.NORTHWEST;
		g.addLayoutComponent(iLabel, ii);
		//coordinates for label l2 as placeholder
		ii.gridx = 1;
		ii.weightx = 10; ii.weighty = 10;
		ii.fill = GridBagConstraints.HORIZONTAL;
		g.addLayoutComponent(l2, ii);
		//coordinates for leftupper button on panel
		ii.gridx = 0; ii.gridy = 1;
		ii.weightx = 0; ii.weighty = 0;
		// The 20 px left inset indents the buttons under the label.
		ii.insets = new Insets(4,20,4,4);
		ii.fill = GridBagConstraints.NONE;
		g.addLayoutComponent(pp, ii);
		//select the external button
		iExternal.setSelected(true);
	} //end Constructor Reuse

	/**
	 * Update 
	 */
	public void update(){ //begin
		// Falls back to 1 (EXTERNAL) only when the stored value is not a BG_TUInt32.
		BG_TUInt32 imageCopies = new BG_TUInt32(1L);
		try{
			imageCopies = (BG_TUInt32) iModel.getOption("ReuseCopies");
		} catch (java.lang.ClassCastException e) {
		}
		// Same mapping the listener writes: 2 NONE, 1 EXTERNAL, 0 ALL. Any other value shows
		// EXTERNAL.
		if (imageCopies.intValue() == 2) iNone.setSelected(true);
		else if (imageCopies.intValue() == 1) iExternal.setSelected(true);
		else if (imageCopies.intValue() == 0) iAll.setSelected(true);
		else iExternal.setSelected(true);
	} //end void update()

	/**
	 * Action events come only from user clicks, not from setSelected, so update() does not write
	 * ReuseCopies back.
	 */
	class RadioListener implements ActionListener{ //begin class RadioListener
		public void actionPerformed(ActionEvent e){ //begin actionPerformed
			if(e.getSource() == iNone){
				System.out.println("NONE");
				//ReuseCopies is set to "2"
				iModel.setOption("ReuseCopies", new BG_TUInt32(2L));
			} else if(e.getSource() == iExternal){
				System.out.println("EXTERNAL");
				//ReuseCopies is set to "1"
				iModel.setOption("ReuseCopies", new BG_TUInt32(1L));
			} else if(e.getSource() == iAll){
				System.out.println("ALL");
				//ReuseCopies is set to "0"
				iModel.setOption("ReuseCopies", new BG_TUInt32(0L));
			}
		} //end void actionPerformed(ActionEvent)
	} //end class RadioListener
} //end class Reuse extends JPanel
}
