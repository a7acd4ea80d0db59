package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * TGC_TOutputAreaSelector is a GUI panel to select the output area
 * and the area growth.
 */
class TGC_TOutputAreaSelector extends BG_TGroup {
	   /** Caption Group guids */
	   private static String[] sCaps = {"tgc.sheets.caption.all", "tgc.sheets.caption.plate", "tgc.sheets.caption.paper", "tgc.sheets.caption.zones"};
	   /** Values Group */
	   private static BG_TUInt32[] sValues = {new BG_TUInt32(0L), new BG_TUInt32(1L), new BG_TUInt32(2L), new BG_TUInt32(3L)};
	   /** Area growth option key */
       private static String sOutMargin  	= "OutMargin";
       /** Output area option key */
       private static String sClipOnPlate 	= "ClipOnPlate";
	   /** Display Name for Area Growth */
	   private static String sAreaGrowth    = "tgc.sheets.caption.AreaGrowth";
	   /** The options model */
       TGF_IOptions iModel;
       /** Handle to area growth TGC_TDistance */
       TGC_TDistance iOutMargin;
       /** Handle to output area radio group */
       TGC_TRadioGroup iClipOnPlate;



	/**
	 * The constructor. It sets-up the panel using
	 * preset defaults followed by localisation.
	 */
	@SuppressWarnings("serial")
	TGC_TOutputAreaSelector(TGF_IOptions aModel, String aTitle)
	{
	   super(aTitle);
	   iModel = aModel;
	   
	   // The group's own border is kept, with 2 pixels of padding added inside it.
	   setBorder(BorderFactory.createCompoundBorder(getBorder(),
			   						BorderFactory.createEmptyBorder(2, 2, 2, 2)));

       //create output area group
	   iClipOnPlate = new TGC_TRadioGroup(iModel, sClipOnPlate,
				  							   sValues, sCaps, "");
	   // The radio group pairs sCaps and sValues by index, so caption i selects value i. Both
	   // arrays must keep the same length and order.
	   iClipOnPlate.setDisplayName(aTitle);
	   iClipOnPlate.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
	   
       //create margins panel
	   JPanel marginsPanel = new JPanel();
	   marginsPanel.setOpaque(false);
	   marginsPanel.setLayout(new BorderLayout());
	   marginsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 10, 2));
       
	   //holder for distance control
	   JPanel areaGrowthPanel = new JPanel();
	   areaGrowthPanel.setOpaque(false);
	   areaGrowthPanel.setLayout(new BorderLayout(2, 2));
	   //create label
	   TGC_TLabel areaGrowthLabel = new TGC_TLabel(Loc.translate(sAreaGrowth));
	   areaGrowthPanel.add("West", areaGrowthLabel);
	   //create marginAdjust
	   iOutMargin = new TGC_TDistance(iModel, sOutMargin);
	   // A fixed size keeps the distance control from stretching across the panel.
	   Dimension areaControlsSize = new Dimension(400, 28);
	   iOutMargin.setMaximumSize(areaControlsSize);
	   iOutMargin.setPreferredSize(areaControlsSize);
	   areaGrowthPanel.add("Center", iOutMargin);

	   // Lowers the minimum so that a negative area growth can be entered.
	   iOutMargin.setMin(new Integer(-100000000));
	   marginsPanel.add("West", areaGrowthPanel);
	   
	   //association ...
	   areaGrowthLabel.setLabelFor(iOutMargin);
	   
	   setLayout(new BorderLayout());
	   add("North", iClipOnPlate);
	   add("South", marginsPanel);
	}

	/**
	 * Updates the state of the controls from our model
	 */
	void update() {
		// Both controls read the same model, so their order here does not matter.
		iClipOnPlate.update();
		iOutMargin.update();
	}

	/**
	 * Called to launch this panel
	 */
	void launch() {
	}
}
