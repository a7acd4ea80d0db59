/*
 * Builds the options panel for a two-page imposition step. It keeps two parallel sets of
 * sub-panels: one for a single input file and one for several inputs or none. The sets are stacked
 * in a CardLayout, and update() and launch() look at the model's inputs to pick which card to show
 * and which set to refresh or launch. Every sub-panel reads and writes the one
 * IMP2PP_TOptionsModel. In each set, the top panel's cutting and binding check boxes are paired
 * with the cutting and binding tabs below them.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;

/**
 * Imposer UI main panel.
 *
 * The Options Panel is separated into 2 areas. The top component
 * and the Dynamic Tabbed Panel Area. The Top Component holds
 * the CuttingCB and BindingCB check boxes, which drive the Dynamic Tabbed
 * Panel Area: a row of Tabs, shown only if the CuttingCB and BindingCB
 * check boxes are on, and an accompanying area below.
 *
 *		all flags and options are retrieved
 *		from the main model of the ui.
 */
public class IMP2PP_TOptionsPanel extends TGF_TAbstractOptionsPanel
				implements PropertyChangeListener
{
	private static final long serialVersionUID = -258654402784704582L;
	//panel identifiers
	private static final String sMultipleSelectedPanel = "M";
	/**
	 * Card names passed both to add() in layoutOnPanel and to CardLayout.show() in update(), so
	 * the two uses must stay identical.
	 */
	private static final String sSingleSelectedPanel = "S";

	/**
	 * Top panel of the single-input card, while iSimTopPanel belongs to the multiple-input card;
	 * each has its own check boxes bound to the same model keys.
	 */
	private TopPanel iAdvTopPanel = null;

	private TopPanel iSimTopPanel = null;

	private IMP2PP_CBControledTabsPanel iAdvCBCtrlTabsPanel = null;
	private IMP2PP_CBControledTabsPanel iSimCBCtrlTabsPanel = null;

	//shown in the Binding Tab.
	private IMP2PP_BindingPanel      iAdvBindingPanel = null;
	private IMP2PP_BindingPanel      iSimBindingPanel = null;

	//shown in the Cutting Tab.
	private IMP2PP_CuttingPanel iAdvCuttingPanel = null;
    /**
     * The multiple-input card uses its own cutting panel class, while both cards share the binding
     * panel class.
     */
    private IMP2PP_SimCuttingPanel iSimCuttingPanel = null;

	/**
	 * Same model object that the superclass holds, cast to its concrete type so that inner panels
	 * can pass it to their controls.
	 */
	private IMP2PP_TOptionsModel iModel;

	/**
     * Localization keys.
     */

    private static final String sCuttingTabLoc = "imp2pp.caption.Cutting";
    private static final String sBindingTabLoc = "imp2pp.caption.Binding";

	/**
	 * Constructor.
	 */
	public IMP2PP_TOptionsPanel()
	{
		super(new IMP2PP_TOptionsModel());
		initialize();
		// Must be assigned before layoutOnPanel(), because every control built there receives
		// iModel; running layout first would hand them null.
		iModel = (IMP2PP_TOptionsModel)getModel();
		iModel.addPropertyChangeListener(this);
		// Both localization databases are added before layoutOnPanel(), so every Loc.translate
		// call made while building captions runs after they are registered.
		Loc.addDatabase("tgc");
		Loc.addDatabase("imp2pp");
		layoutOnPanel();
	}

  /**
   *	Set up proper panel according to the input file.
   */
  public void update()
  {
    BG_TFileInfo[] inputs = iModel.getInputs();
    CardLayout cardLayout = (CardLayout)getLayout();
    // Only exactly one input selects the single card; null, an empty array or two or more files
    // all go to the multiple card, for example two files show "M" and run update2().
    if (inputs != null && inputs.length == 1)
    {
      cardLayout.show(this,sSingleSelectedPanel);
      update1();
    }
    else
    {
      cardLayout.show(this,sMultipleSelectedPanel);
      update2();
    }
  }

    public void launch(){

    	try{
		    BG_TFileInfo[] inputs = iModel.getInputs();
		    // Uses the same one-input test as update(), so launch always works on the set of
		    // sub-panels whose card update() showed for the same inputs.
		    if (inputs != null && inputs.length == 1)
		    {
		    	launch1();
		    }
		    else
		    {
		    	launch2();
		    }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    public void propertyChange(PropertyChangeEvent pce)
	{
    	String id = pce.getPropertyName();
    	System.out.println("id="+id);
     	try
    	{
    		// Only these three property names lead to checkOptions(); all other model changes are
    		// ignored here, and a null name throws inside the try and is printed by the catch.
    		if(id.equals("LayerSelection"))
    		{
    			checkOptions();
			}

    		else if(id.equals("ImposeProof")){
    			checkOptions();
    		}

    		else if(id.equals("Tile")) {
    			checkOptions();
    		}
    }
    catch(Exception e)
    {
    	e.printStackTrace();
    	}
	}
	/**
	 * Overridden to support a multi-line tool tip.
	 *
	 * @return the ToolTip
	 */
	public JToolTip createToolTip()
	{
		// Returns a BG_TMultiLineToolTip bound to this panel in place of the default Swing tool
		// tip.
		BG_TMultiLineToolTip tip = new BG_TMultiLineToolTip("\n");
		tip.setComponent(this);
		return tip;
	}

    private void initialize()
    {
    	setSize(424,221);
    }
    
    //--------------------------------------------------------------
	/**
	 * Layout on "this"(Options Tab) the card layout panel that will contain
	 * the multiple input panel and the single input panel, each with the cutting panel
	 * and the binding panel.
	 */
	private void layoutOnPanel()
	{
        setLayout(new CardLayout());

		//Single Selected Panel -------------------------------------------------------------------------
		{
			JPanel singlePanel = new JPanel();
			// Both top panels are created before build1() and build2() run, because those methods
			// take the cutting and binding check boxes from them.
			iAdvTopPanel = new TopPanel();
			iSimTopPanel = new TopPanel();
			
			BorderLayout borderLayout = new BorderLayout();
			singlePanel.setLayout(borderLayout);
			singlePanel.add(iAdvTopPanel,BorderLayout.NORTH);
			// The tabbed pane from build1() fills the rest of the single card below the top panel.
			singlePanel.add(build1(),BorderLayout.CENTER);
			add(singlePanel,sSingleSelectedPanel);
			
			
		}
		//Multiple Selected Panel -------------------------------------------------------------------------
		{
			JPanel multiPanel = new JPanel();
			BorderLayout borderLayout = new BorderLayout();
			multiPanel.setLayout(borderLayout);
			multiPanel.add(iSimTopPanel,BorderLayout.NORTH);
			multiPanel.add(build2(),BorderLayout.CENTER);
			add(multiPanel,sMultipleSelectedPanel);
		}	
	}

	
	private void checkOptions()
	{
	}
//	================================ sub panels
	/**
	 *	Class TopPanel is the top of Options Tab, containing:
	 *	JDF version group, export JDF group, tolerance group.
	 */
	private class TopPanel extends JPanel
	{
		private static final long serialVersionUID = 2835834009686868578L;
		
		private ExportJDFCBPanel iExportJDFCBPanel = null;		// CuttingCB bindingCB
		private TolerancePanel iTolerancePanel = null;
		private JDFVerCBPanel iJDFVerPanel = null;				// JDF Version Panel
		

		public TopPanel()
		{
			createTopPanel();
		}

		protected void createTopPanel()
		{
			GridBagConstraints gridbagconstraints = new GridBagConstraints();

			setLayout(new GridBagLayout());

			// Column 0 holds the JDF version group, column 1 the export check boxes, and column 2
			// the tolerance group.
			iExportJDFCBPanel = new ExportJDFCBPanel();
			iTolerancePanel = new TolerancePanel();
			iJDFVerPanel = new JDFVerCBPanel();
				
			gridbagconstraints.gridx = 0;
			gridbagconstraints.gridy = 0;
			gridbagconstraints.gridheight = 1;
			gridbagconstraints.weightx = 0.0;
			gridbagconstraints.weighty = 0.0;
			gridbagconstraints.fill = GridBagConstraints.BOTH;
			gridbagconstraints.anchor = GridBagConstraints.CENTER;
			add(iJDFVerPanel, gridbagconstraints);

			// The constraints object is reused, so this cell keeps the fill, anchor and zero
			// weights set above and only moves one column right.
			gridbagconstraints.gridx = 1;
			add(iExportJDFCBPanel, gridbagconstraints);

			//give back any excess space.
			gridbagconstraints.fill = GridBagConstraints.NONE;
			gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
			gridbagconstraints.gridx = 2;
			// Only this column has a weight, so all extra width goes to the tolerance column. With
			// fill NONE the group keeps its preferred size at the top left of that column.
			gridbagconstraints.weightx = 1.0;
			add(iTolerancePanel, gridbagconstraints);

		}

		/**
		 * Refreshes each group from the model. The tolerance group comes last, and it also sets
		 * its field's enabled state.
		 */
		public void update()
		{
			iJDFVerPanel.update();
			iExportJDFCBPanel.update();
			iTolerancePanel.update();
		}
		
		/**
		 * Only the tolerance group forwards launch; the version and export groups have no launch
		 * step here.
		 */
		public void launch(){
			iTolerancePanel.launch();
		}

		public TGC_TCheckBox getCuttingCB()
		{
			// These check boxes are the ones build1() and build2() pair with the cutting and
			// binding tabs.
			return iExportJDFCBPanel.getCuttingCB();
		}

		public TGC_TCheckBox getBindingCB()
		{
			return iExportJDFCBPanel.getBindingCB();
		}

	}
	
	// Export JDF Panel 
	private class ExportJDFCBPanel extends BG_TGroup
	{

		/**
	     * Localization IDs.
	     */
		private static final String sExportJDFPanelCapLoc = "imp2pp.processSelection.caption.ExportJDF";
		/**
		 * Model option keys under which the two export check boxes keep their state; the captions
		 * use the separate localization keys below.
		 */
		private static final String sExportCuttingKey = "ExportCutting";
		private static final String sExportBindingKey = "ExportBinding";
		private static final String sExportCuttingLoc = "imp2pp.processSelection.caption.ExportCutting";
		private static final String sExportBindingLoc = "imp2pp.processSelection.caption.ExportBinding";


		private TGC_TCheckBox iExportCuttingCB = null;
		private TGC_TCheckBox iExportBindingCB = null;

		public ExportJDFCBPanel()
		{
			super(sExportJDFPanelCapLoc);
			buildExportJDFPanel();
		}

		public void update()
		{
			iExportCuttingCB.update();
			iExportBindingCB.update();
		}

		public TGC_TCheckBox getCuttingCB()
		{
			return iExportCuttingCB;
		}

		public TGC_TCheckBox getBindingCB()
		{
			return iExportBindingCB;
		}

		private void buildExportJDFPanel()
		{

		iExportCuttingCB = new TGC_TCheckBox(iModel,
						Loc.translate(sExportCuttingLoc),sExportCuttingKey,
						false);

		iExportBindingCB = new TGC_TCheckBox (iModel,
						Loc.translate(sExportBindingLoc),sExportBindingKey,
						false);

		GridBagConstraints gridbagconstraints = new GridBagConstraints();

		setLayout(new GridBagLayout());

		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		gridbagconstraints.fill = GridBagConstraints.BOTH;

		add(iExportCuttingCB,gridbagconstraints);


		// Same row, next column, so the two check boxes sit side by side with the fill and anchor
		// set above.
		gridbagconstraints.gridx = 1;
		gridbagconstraints.gridy = 0;
		add(iExportBindingCB,gridbagconstraints);
		}
	}

	private class TolerancePanel extends BG_TGroup
	{
		private static final String sToleranceLoc = "imp2pp.cutting.caption.Tolerance";
		private static final String sToleranceOnOffLoc = "imp2pp.cutting.caption.ToleranceOnOff";
		private static final String sInfolabel1Loc = "imp2pp.cutting.caption.toleranceInfo1";
		private static final String sInfolabel2Loc = "imp2pp.cutting.caption.toleranceInfo2";

		/**
		 * Model keys: one for the on/off check box and one for the tolerance value edited in the
		 * numeric field.
		 */
		private static final String sToleranceOnOffKey = "CuttingToleranceOn";
		private static final String sToleranceKey = "CuttingTolerance";

		private TGC_TCheckBox iToleranceOnOffCB;
		private IMP2PP_NumericEdit iToleranceT;

		private static final int sNumEditCol = 10;

		TolerancePanel()
		{
			super(Loc.translate(sToleranceLoc));
			buildTolerancePanel();
		}
		
		public void launch(){
			iToleranceOnOffCB.launch();
		}

		/**
		 * Update this components state with respect to the 'model'.
		 *
		 */
		public void update()
		{
			try
			{
				// The check box is updated from the model before controlToleranceT(), so the
				// field's enabled state follows the value just loaded.
				iToleranceOnOffCB.update();
				iToleranceT.update();
                controlToleranceT();
			}
			catch(java.lang.Throwable t)
			{
				t.printStackTrace();
			}
		}

		private void buildTolerancePanel()
		{

			// One two-line tip, joined with a newline, is set on both the numeric field and the
			// check box.
			String tipString  = Loc.translate(sInfolabel1Loc)
					    + "\n"
					    + Loc.translate(sInfolabel2Loc);

			GridBagLayout gridbaglayout = new GridBagLayout();
			GridBagConstraints gridbagconstraints = new GridBagConstraints();

			iToleranceT = new IMP2PP_NumericEdit(iModel,
						sToleranceKey,
						sNumEditCol,false);
			iToleranceT.setToolTipText(tipString);
			setLayout(gridbaglayout);


			iToleranceOnOffCB = new TGC_TCheckBox(iModel,
						Loc.translate(sToleranceOnOffLoc),sToleranceOnOffKey,false);
			// Keeps the field's enabled state in step when the user toggles the check box, between
			// model updates.
			iToleranceOnOffCB.addActionListener(new ToleranceCBoxListener());

			iToleranceOnOffCB.setToolTipText(tipString);
			
			gridbagconstraints.gridx = 0;
			gridbagconstraints.gridy = 0;
			gridbagconstraints.weightx = 0;
			gridbagconstraints.gridheight = 1;
			gridbagconstraints.gridwidth = 1;
			gridbagconstraints.anchor = GridBagConstraints.WEST;
			gridbagconstraints.fill = GridBagConstraints.WEST;
			add(iToleranceOnOffCB,gridbagconstraints);


			gridbagconstraints.gridx = 1;
			gridbagconstraints.gridy = 0;
			gridbagconstraints.gridwidth = 1;
			gridbagconstraints.anchor = GridBagConstraints.WEST;
			// Weight 1 on this column only, so extra width goes to the numeric field's column
			// rather than the check box.
			gridbagconstraints.weightx = 1;
			gridbagconstraints.insets = new Insets(4,0,2,2);
			gridbagconstraints.fill = GridBagConstraints.WEST;
			add(iToleranceT,gridbagconstraints);
		}

        private void controlToleranceT()
        {
            // The tolerance field is editable only while the on/off check box is selected; turning
            // it off disables the field.
            if (iToleranceOnOffCB.isSelected())
            {
                iToleranceT.setEnabled(true);
            }
            else
            {
                iToleranceT.setEnabled(false);
            }
        }
        
		private class ToleranceCBoxListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
            {
				controlToleranceT();
            }
		}

	}
	
	//-----------------------------------------	JDFVerCBPanel -----------------------------------
	private class JDFVerCBPanel extends BG_TGroup{
		
		private static final String sJDFVerPanelCapLoc = 
						"imp2pp.JDFVerSelection.caption.JDFVer";
	        
		/**
		 * Stored model values for the version option; the combo box shows the names in jdfVerNames
		 * instead.
		 */
		private static final String sJDFVer1_2Key =
	                 "1.2";


		private static final String sJDFVer1_3Key =
	                 "1.3";
		
		private static final String sJDFVerOptionName =
	                 "JDFVersion";
	                              	     
           private TGC_TComboBox iJDFVersionCB = null;
           
           public JDFVerCBPanel()
           {
               super(sJDFVerPanelCapLoc);
               buildJDFVerPanel();
           }
           
            public void update ()
            {
                // default to JDF 1.2 when no version is set yet
                if (iModel.getOption(sJDFVerOptionName)==null){
                	iModel.setOption(sJDFVerOptionName,sJDFVer1_2Key);
                }
       		    // Runs after the default is set, so the combo box shows JDF 1.2 when the model had
       		    // no version.
       		    iJDFVersionCB.update();
                
            }
           
            private void buildJDFVerPanel ()
            {

                GridBagConstraints gridbagconstraints = new GridBagConstraints();
        		setLayout(new GridBagLayout());
       		    // Values and display names are matched by index: index 0 stores "1.2" and shows
       		    // "JDF 1.2", index 1 stores "1.3" and shows "JDF 1.3".
       		    Vector jdfTypesVec = new Vector(2);


                jdfTypesVec.addElement(sJDFVer1_2Key);
                jdfTypesVec.addElement(sJDFVer1_3Key);
                final String jdfVerNames[] =
                    {"JDF 1.2    ","JDF 1.3    "};
                 
                iJDFVersionCB = new TGC_TComboBox (iModel,
                						sJDFVerOptionName,
                						jdfTypesVec,
                						jdfVerNames);


                        gridbagconstraints.gridx = 0;
				gridbagconstraints.gridy = 0;
				gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
				gridbagconstraints.fill = GridBagConstraints.NONE;

				add(iJDFVersionCB, gridbagconstraints);

       		}
		}

	
	/* *****************************
	 * Middle Panel. this Panel contains the Dynamic Tab Area.
	 *******************************
	 */

    private JTabbedPane build1()
    {
	 	// Builds the tab area for the single-input card, pairing each tab with a check box from
	 	// iAdvTopPanel.
	 	iAdvCBCtrlTabsPanel = new IMP2PP_CBControledTabsPanel();
		
		//The Cutting Panel.
	 	iAdvCuttingPanel = new IMP2PP_CuttingPanel(iModel);
		// The cutting panel needs an explicit buildPanel() call after construction; the binding
		// panel is used straight from its constructor.
		iAdvCuttingPanel.buildPanel();

		//Binding Panel
		iAdvBindingPanel = new IMP2PP_BindingPanel(iModel);

		//Put Tab Pairs together and Build Panels
		iAdvCBCtrlTabsPanel.addCheckBoxTabPair(iAdvTopPanel.getCuttingCB(),Loc.translate(sCuttingTabLoc),
										 iAdvCuttingPanel);

		//Binding Tab
		iAdvCBCtrlTabsPanel.addCheckBoxTabPair(iAdvTopPanel.getBindingCB(),Loc.translate(sBindingTabLoc),
										 iAdvBindingPanel);
		

		return iAdvCBCtrlTabsPanel.getTabbedPane();
	}
    
    private JTabbedPane build2()
    {
	 	// Mirror of build1() for the multiple-input card, using iSimTopPanel's check boxes and the
	 	// multiple-input cutting panel.
	 	iSimCBCtrlTabsPanel = new IMP2PP_CBControledTabsPanel();	
		
		//The Cutting Panel for multiple inputs.
	 	iSimCuttingPanel = new IMP2PP_SimCuttingPanel(iModel);
		iSimCuttingPanel.buildPanel();

		//Binding Panel
		iSimBindingPanel = new IMP2PP_BindingPanel(iModel);

		//Put Tab Pairs together and Build Panels
		iSimCBCtrlTabsPanel.addCheckBoxTabPair(iSimTopPanel.getCuttingCB(),Loc.translate(sCuttingTabLoc),
										 iSimCuttingPanel);

		//Binding Tab
		iSimCBCtrlTabsPanel.addCheckBoxTabPair(iSimTopPanel.getBindingCB(),Loc.translate(sBindingTabLoc),
										 iSimBindingPanel);
		

		return iSimCBCtrlTabsPanel.getTabbedPane();
	}

    
    
    /**
     * Launches the single-input set in a fixed order: top panel, then cutting, then binding.
     */
    private void launch1(){
    	iAdvTopPanel.launch();
    	iAdvCuttingPanel.launch();
    	iAdvBindingPanel.launch();
    }
    /**
     * Same order as launch1() for the multiple-input set.
     */
    private void launch2(){
    	iSimTopPanel.launch();
    	iSimCuttingPanel.launch();
    	iSimBindingPanel.launch();
    }
    
    /**
     * Update method that should be called for a single input.
     */
    private void update1()
    {
       try
       {
			// The tabs panel is updated last, after the top panel's check boxes have been
			// refreshed from the model.
			iAdvTopPanel.update();
	    	iAdvCuttingPanel.update();
	        iAdvBindingPanel.update();
			iAdvCBCtrlTabsPanel.update();
      }
      catch(Throwable t)
      {
        // Any Throwable is printed and not rethrown, so a failure leaves the later sub-panels in
        // this set without their update.
        t.printStackTrace();
      }
    }
    
    /**
     * Update method that should be called for multiple (or no) inputs.
     */
    private void update2()
    {
       try
       {
			// Same order as update1() for the multiple-input set, ending with the tabs panel after
			// the check boxes are refreshed.
			iSimTopPanel.update();
			iSimCuttingPanel.update();
	        iSimBindingPanel.update();
			iSimCBCtrlTabsPanel.update();
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    }

    
}
