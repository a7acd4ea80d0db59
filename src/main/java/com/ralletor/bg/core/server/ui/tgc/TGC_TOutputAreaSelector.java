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
 * A group of selectors for choosing the output area
 * of an operation.
 */
class TGC_TOutputAreaSelector extends BG_TGroup {
	
	/**
	 * Parallel to sValues: the caption at index i labels the value at index i, so both arrays must
	 * keep the same length and order.
	 */
	private static String[] sCaps = new String [] {
		//Entire sheet
		"tgc.sheets.caption.all", 
		//Plate 
		"tgc.sheets.caption.plate", 
		//Print area
		"tgc.sheets.caption.paper", 
		//Selected zones
		"tgc.sheets.caption.zones"
	};
	
	private static BG_TUInt32[] sValues = { 
		new BG_TUInt32(0L), 
		new BG_TUInt32(1L), 
		new BG_TUInt32(2L), 
		new BG_TUInt32(3L) 
	};
	
	// Option names and caption key
	private static String sOutMargin = "OutMargin";
	private static String sClipOnPlate = "ClipOnPlate";
	/**
	 * This is a localization key for the label, not an option name.
	 */
	private static String sAreaGrowth = "tgc.sheets.caption.AreaGrowth";
	
	// The model
	TGF_IOptions iModel;
	
	// Area growth distance
	TGC_TDistance iOutMargin;
	
	// Clipping mode on plate
	TGC_TRadioGroup iClipOnPlate;
	
	// Constructor.
	TGC_TOutputAreaSelector(TGF_IOptions options, String title) {
		super(title);
		iModel = options;
		
		// Wraps the border set by super(title) with 2 pixels of inner padding instead of replacing
		// it, so it must come after the super call.
		setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		
		// Create the button for clip on plate...
		TGC_TRadioGroup tmp = new TGC_TRadioGroup(iModel, sClipOnPlate, sValues, sCaps, "" );
		tmp.setDisplayName(title);
		tmp.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
		iClipOnPlate = tmp;
		
		// Create the field for the area growth...
		JPanel northPanel = new JPanel();
		northPanel.setOpaque(false);
		northPanel.setLayout(new BorderLayout());
		northPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 10, 2));
		JPanel tmpPane = new JPanel();
		tmpPane.setOpaque(false);
		tmpPane.setLayout(new BorderLayout(2, 2));
		TGC_TLabel label = new TGC_TLabel(Loc.translate(sAreaGrowth));
		tmpPane.add("West", label);
		iOutMargin = new TGC_TDistance(iModel, sOutMargin);
		// Fixed preferred and maximum size keep the text field from growing too big
		Dimension d = new Dimension(400, 28);
		iOutMargin.setMaximumSize(d);
		iOutMargin.setPreferredSize(d);
		tmpPane.add("Center", iOutMargin);
		// Allows negative area growth, down to -100000000.
		iOutMargin.setMin(-100000000);
		northPanel.add("West", tmpPane);
		
		// When clicking on the label, go to the text field
		label.setLabelFor(iOutMargin);
		
		setLayout(new BorderLayout());
		
		// Add the Radio Group at North
		add("North", iClipOnPlate);
		
		// Add the text field and its label at South
		add("South", northPanel);
	}
	
	// Update the controls from the model.
	void update() {
		// Both controls read the model on their own, so each one needs its own refresh.
		iClipOnPlate.update();
		iOutMargin.update();
	}
	
	
	// Does nothing.
	void launch() {
	}

}
