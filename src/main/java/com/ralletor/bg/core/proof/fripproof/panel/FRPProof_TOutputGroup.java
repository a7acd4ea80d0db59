package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Output group for the Flex RIP proof options. */
public class FRPProof_TOutputGroup extends JPanel {

    private FRPProof_IOptionsModel iOptionsModel;

    private TGC_TOptionSource iDispatcherIcon;
    private static final String sTaskName = "flexrip";
    private String iOutputPath;
    private TGC_TTemplateText iOutputPathEdit, iFileNameEdit;
    private TGC_TLabelFieldCardLayout iFileNamePanel;

    private JTextField iDummyPathEdit, iDummyNameEdit;
    private CardLayout iCardLay;


    private TGC_TLabel iPathLab, iNameLab, iPathLab2, iNameLab2;

    private static final long serialVersionUID = 1L;

    /**
     * Task templates are filled in addition to the global ones unless the two-argument constructor
     * says otherwise.
     */
    public FRPProof_TOutputGroup(FRPProof_IOptionsModel aOptionsModel) {
        this(aOptionsModel, true);
    }

    
    /**
     * Both template editors must exist before initTemplates sets their shared template. Sizes are
     * fixed only after layoutOnPanel has placed every component.
     */
    public FRPProof_TOutputGroup(FRPProof_IOptionsModel aOptionsModel,
							   boolean aUseTaskTemplates) {
    	this.iOptionsModel = aOptionsModel;

    	iPathLab = new TGC_TLabel("Output Folder:", JLabel.LEFT);
    	iNameLab = new TGC_TLabel("Output File:", JLabel.LEFT);
    	iPathLab2 = new TGC_TLabel("Output Folder:", JLabel.LEFT);
    	iNameLab2 = new TGC_TLabel("Output File:", JLabel.LEFT);

    	Insets insIndent = new Insets(0, 3, 0, 0);

    	iOutputPathEdit = new TGC_TTemplateText(iOptionsModel.getMergeModel(),
    			"OutputPath");
    	iOutputPathEdit.AllowURLNever(); // no URLs here!
    	// update() enables this field when remote proofing is on or when the model gives no output
    	// directory.
    	iOutputPathEdit.setEnabled(false); // disable output path edit. This will be
    	// used only if
    	// OUTPUT_PATH_PROFILE.OutputPath is empty
    	iPathLab.setLabelFor(iOutputPathEdit);

    	iFileNameEdit = new TGC_TTemplateText(iOptionsModel.getMergeModel(), "FileName");
    	iFileNameEdit.AllowURLNever(); // no URLs here!
    	iNameLab.setLabelFor(iFileNameEdit);

    	initTemplates(aUseTaskTemplates);

    	// create dummy elements for the "DeviceOutputCard" panel (blank fields)
    	iDummyPathEdit = new JTextField("-");
    	iDummyPathEdit.setMargin(insIndent);
    	iDummyPathEdit.setOpaque(false);
    	iDummyPathEdit.setEditable(false);
    	iDummyPathEdit.setEnabled(false);

    	iDummyNameEdit = new JTextField("-");
    	iDummyNameEdit.setMargin(insIndent);
    	iDummyNameEdit.setOpaque(false);
    	iDummyNameEdit.setEditable(false);

    	iDummyNameEdit.setEnabled(false);

    	// The grid holds this wrapper rather than the file name editor, so an icon can be shown
    	// beside the name.
    	iFileNamePanel = new TGC_TLabelFieldCardLayout(iFileNameEdit);

    	// layout on panel
    	layoutOnPanel();
    	setSizesObjs();
    }


    /**
     * Both cards use the same two-row grid, so the labels and fields line up when the cards are
     * swapped. The card names must match the strings passed to iCardLay.show in update().
     */
    private void layoutOnPanel()
    // creates layout for the output window, the two output modes
    // (File, Device)
    // are stored in a card layout structure.
    {
    	// *** structure for card FileOutput ***
    	setOpaque(false);
    	JPanel panel = new JPanel();
    	panel.setOpaque(false);
    	JPanel panelChild;
    	GridBagLayout panelLay = new GridBagLayout();
    	panel.setLayout(panelLay);

    	// we need to place objects with respect to base grid's columns and rows
    	GridBagConstraints con = new GridBagConstraints();

    	// default constraints
    	con.insets = new Insets(5, 0, 0, 5); // top, left, bottom, right
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.NONE;

    	// row 0
    	iPathLab.setEnabled(true);
    	iNameLab.setEnabled(true);

    	// child 1:<labels>
    	// row 0
    	con.gridx = 0;
    	con.gridy = 0;
    	con.insets = new Insets(0, 0, 0, 5); // no offset for column 0
    	panelLay.setConstraints(iPathLab, con);
    	panel.add(iPathLab);
    	con.gridx = 1;
    	con.gridy = 0;
    	con.insets = new Insets(0, 5, 0, 0);
    	panelLay.setConstraints(iOutputPathEdit, con);
    	panel.add(iOutputPathEdit);
    	// row 1
    	con.gridx = 0;
    	con.gridy = 1;
    	con.insets = new Insets(5, 0, 0, 5); // no offset for column 0
    	panelLay.setConstraints(iNameLab, con);
    	panel.add(iNameLab);
    	con.gridx = 1;
    	con.gridy = 1;
    	con.insets = new Insets(5, 5, 0, 0);
    	panelLay.setConstraints(iFileNamePanel, con);
    	panel.add(iFileNamePanel);

    	// child 2:<empty right + stretch down>
    	panelChild = new JPanel();
    	panelChild.setOpaque(false);
    	panelChild.setLayout(panelLay);
    	// added to have column 10 stretchable
    	con.gridx = 10;
    	con.gridy = 0;
    	// The filler in column 10 and the filler in row 10 take all spare width and height, which
    	// keeps the real fields packed at the top left.
    	con.weightx = 100.0; // always take excess space
    	con.weighty = 1.0; // take excess space in y dimension as well
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.BOTH;
    	panelLay.setConstraints(panelChild, con);
    	panel.add(panelChild);

    	// child 3:<empty bottom + stretch right>
    	panelChild = new JPanel();
    	panelChild.setOpaque(false);
    	panelChild.setLayout(panelLay);
    	// added to have row 10 stretchable
    	con.gridx = 0;
    	con.gridy = 10;
    	con.weightx = 1.0; // take excess space in x dimension as well
    	con.weighty = 100.0; // always take excess space
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.BOTH;
    	panelLay.setConstraints(panelChild, con);
    	panel.add(panelChild);

    	// ************************
    	// *** structure for card DeviceOutput ***
    	// ************************

    	JPanel filePanel = panel;
    	panel = new JPanel();
    	panel.setOpaque(false);
    	panelLay = new GridBagLayout();
    	panel.setLayout(panelLay);

    	// Fresh constraints, so the weights and fill of the file card's fillers do not carry over
    	// to the device card's fields.
    	con = new GridBagConstraints();

    	// default constraints
    	con.insets = new Insets(5, 0, 0, 5); // top, left, bottom, right
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.NONE;

    	// These labels stay disabled to match the disabled "-" placeholder fields.
    	iPathLab2.setEnabled(false);
    	iNameLab2.setEnabled(false);

    	// on a grid of 2 columns (one for the label, one for the means)
    	// child 1:<labels>
    	// row 0
    	con.gridx = 0;
    	con.gridy = 0;
    	con.insets = new Insets(5, 0, 0, 5); // no offset for column 0
    	panelLay.setConstraints(iPathLab2, con);
    	panel.add(iPathLab2);
    	con.gridx = 1;
    	con.gridy = 0;
    	con.insets = new Insets(5, 5, 0, 0);
    	panelLay.setConstraints(iDummyPathEdit, con);
    	panel.add(iDummyPathEdit);
    	// row 1
    	con.gridx = 0;
    	con.gridy = 1;
    	con.insets = new Insets(5, 0, 0, 5); // no offset for column 0
    	panelLay.setConstraints(iNameLab2, con);
    	panel.add(iNameLab2);
    	con.gridx = 1;
    	con.gridy = 1;
    	con.insets = new Insets(5, 5, 0, 0);
    	panelLay.setConstraints(iDummyNameEdit, con);
    	panel.add(iDummyNameEdit);

    	// child 2:<empty right + stretch down>
    	panelChild = new JPanel();
    	panelChild.setOpaque(false);
    	panelChild.setLayout(panelLay);
    	// added to have column 10 stretchable
    	con.gridx = 10;
    	con.gridy = 0;
    	con.weightx = 100.0; // always take excess space
    	con.weighty = 1.0; // take excess space in y dimension as well
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.BOTH;
    	panelLay.setConstraints(panelChild, con);
    	panel.add(panelChild);

    	// child 3:<empty bottom + stretch right>
    	panelChild = new JPanel();
    	panelChild.setOpaque(false);
    	panelChild.setLayout(panelLay);
    	// added to have row 10 stretchable
    	con.gridx = 0;
    	con.gridy = 10;
    	con.weightx = 1.0; // take excess space in x dimension as well
    	con.weighty = 100.0; // always take excess space
    	con.anchor = GridBagConstraints.NORTHWEST;
    	con.fill = GridBagConstraints.BOTH;
    	panelLay.setConstraints(panelChild, con);
    	panel.add(panelChild);

    	// ******************************
    	// *** assemble main structure: Card Layout
    	// *******************************
    	iCardLay = new CardLayout();
    	// The cards are registered by name directly on the CardLayout and added while the default
    	// layout is still in place. setLayout comes last, so the names given here are the ones the
    	// card layout holds.
    	iCardLay.addLayoutComponent("FileOutputCard", filePanel);
    	iCardLay.addLayoutComponent("DeviceOutputCard", panel);

    	this.add(filePanel);
    	this.add(panel);
    	this.setLayout(iCardLay);
    }


    /**
     * Labels get one width (100, or 115 on Mac OS X) and all four fields get 445, each keeping its
     * preferred height, so the two cards line up column for column.
     */
    private void setSizesObjs() {
    	// adjust sizes for internal objects
    	Dimension dim = iPathLab.getPreferredSize();
    	dim.width = 100;
    	
    	//set width for screens in Mac OS
    	if (BG_TUtils.RunningOnMacX())
    		dim.width = 115;
    	iPathLab.setSize(dim);
    	iPathLab.setPreferredSize(dim);
    	iPathLab.setMaximumSize(dim);
    	iPathLab.setMinimumSize(dim);
    	iNameLab.setSize(dim);
    	iNameLab.setPreferredSize(dim);
    	iNameLab.setMaximumSize(dim);
    	iNameLab.setMinimumSize(dim);

    	iPathLab2.setSize(dim);
    	iPathLab2.setPreferredSize(dim);
    	iPathLab2.setMaximumSize(dim);
    	iPathLab2.setMinimumSize(dim);
    	iNameLab2.setSize(dim);
    	iNameLab2.setPreferredSize(dim);
    	iNameLab2.setMaximumSize(dim);
    	iNameLab2.setMinimumSize(dim);

    	dim = iOutputPathEdit.getPreferredSize();
    	dim.width = 445;
    	iOutputPathEdit.setSize(dim);
    	iOutputPathEdit.setPreferredSize(dim);
    	iOutputPathEdit.setMaximumSize(dim);
    	iOutputPathEdit.setMinimumSize(dim);
    	iFileNameEdit.setSize(dim);
    	iFileNameEdit.setPreferredSize(dim);
    	iFileNameEdit.setMaximumSize(dim);
    	iFileNameEdit.setMinimumSize(dim);
    	iDummyPathEdit.setSize(dim);
    	iDummyPathEdit.setPreferredSize(dim);
    	iDummyPathEdit.setMaximumSize(dim);
    	iDummyPathEdit.setMinimumSize(dim);
    	iDummyNameEdit.setSize(dim);
    	iDummyNameEdit.setPreferredSize(dim);
    	iDummyNameEdit.setMaximumSize(dim);
    	iDummyNameEdit.setMinimumSize(dim);
    }



    private void initTemplates(boolean aUseTaskTemplates) {
    	T_TName templ = GetTemplate(aUseTaskTemplates);
    	iFileNameEdit.setTemplate(templ);
    	iFileNameEdit.AllowURLNever(); // no URLs here!

    	iOutputPathEdit.setTemplate(templ);
    }


    /**
     * The task templates, when used, are filled first and the global ones second, into the same
     * T_TName. Any failure reaching the config server is only printed, and the template is
     * returned as far as it got, possibly empty.
     */
    private T_TName GetTemplate(boolean aUseTaskTemplates)
    // Returns template [TASK]/TemplateNames/global or
    // TaskTemplateNames/flexrip[Job]
    {
    	// build template
    	T_TName templ = new T_TName();
    	try {
    		// ask config server for ref to its TCFS_TProxy
    		CFS_TProxy config = Finder.getConfigServer();
    		String tree_name = config.GetServerTreeName();
    		tree_name = tree_name.toLowerCase();
    		if (aUseTaskTemplates)
    			// ask for TaskTemplateNames/flexrip
    			T_TCFS.FillTempl(templ, config, tree_name, // server tree name
    					"TaskTemplateNames", // templates group
    					sTaskName, // task name
    					null); // aux name: if not null used as param key
    		// ask for [TASK]/TemplateNames/global
    		T_TCFS.FillTempl(templ, config, tree_name, // server tree name
    				"TemplateNames", // templates group
    				"global", // task name
    				null); // aux name: if not null used as param key
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	return templ; // return filled template
    }


    /**
     * Chooses the card and the editor states from the options model.
     */
    public void update(String deviceSelected)
    throws TGC_EFripInfoException {

    	// get icon to show for proposal of FileName
    	iDispatcherIcon = TGC_TLabelFieldCardLayout
    	.selectMatchingIcon((String) (iOptionsModel.getTicketInfo())
    			.get("Name"));


    	// If the option is missing or not a Boolean, or getOption throws, remote proofing stays
    	// off.
    	boolean outputDeviceSettings = false; /* remote proofing is off unless the option says otherwise */
    	try {
    		// check if remote proofing is wanted in the options model
    		outputDeviceSettings = ((Boolean) (iOptionsModel
    				.getOption("PrepareRemoteProofing"))).booleanValue();
    	} catch (Exception a) {
    	}

    	// In this branch the "FileName" option must be non-null, because toString is called on it.
    	if (outputDeviceSettings) // remote proofing wanted => FileOutput Card
    	{
    		// show path and file name (but only enable editing if prepare for remote
    		// proofing option is enabled by the user!)
    		// allow personalized path and filename
    		iOutputPathEdit.setEnabled(true);
    		iFileNameEdit.setEnabled(true);
    		iOutputPathEdit.update();

    		setFileName(iOptionsModel.getOption("FileName").toString());

    		iFileNamePanel.update(TGC_TOptionSource.TICKET, "");
    		iCardLay.show(this, "FileOutputCard");
    	} else { // no remote proofing: derive output path and file name
    		// from public node OUTPUT_PATH_PROFILE

    		// get path and file name used by us (must of course be null if
    		// uninitialized)
    		iOutputPath = iOptionsModel.getOutputDirectory();
    		// A null directory is handled the same as an empty one.
    		if (iOutputPath == null)
    			iOutputPath = "";

    		// With no fixed directory the user edits the path, starting from the "OutputPath"
    		// option when one is set.
    		if (iOutputPath.equals("")) {
    			// allow the user to enter his path & file names as he wants
    			iOutputPathEdit.setEnabled(true);
    			Object path = iOptionsModel.getOption("OutputPath");
    			if (path != null)
    				iOutputPath = path.toString();
    		} else {
    			// don't allow the user to change the path through the GUI (everthing
    			// is wrapped in the Dispatcher Queue and comes from the public tree)
    			iOutputPathEdit.setEnabled(false);
    			// avoid that previously entered input was wrong
    			iOptionsModel.setOption("OutputPath", iOutputPath);
    		}

    		iOutputPathEdit.update();

    		// force update to get real data from task template

    		iFileNameEdit.update();

    		// The comparison ignores case. Any value other than "DEVICE" shows the file card, and
    		// a null value throws here.
    		if (deviceSelected.equalsIgnoreCase("DEVICE")) {
    			iCardLay.show(this, "DeviceOutputCard");
    		} else
    			iCardLay.show(this, "FileOutputCard");

    		// show fields from DispatcherQueueSettings (if dispatcher queue exists)
    		Hashtable hash = iOptionsModel.getDispatcherQueueSettings();
    		// getDispatcherQueueSettings must not return null. Without a queue file name the field
    		// shows an empty name with the ticket source.
    		if (hash.containsKey("FileName")) {
    			// get file name from dispatcher queue

    			String fname = (String) hash.get("FileName");

    			iFileNamePanel.update(iDispatcherIcon, fname);

    		} else {
    			iFileNamePanel.update(TGC_TOptionSource.TICKET, "");
    		}

    	}

    	// Runs on every path, so the fixed widths hold whichever card is shown.
    	setSizesObjs(); // adjust sizes for internal objects
    }



    public void setOutputPath(String aPath) {
    	iOutputPathEdit.setText(aPath);
    }


    public void enableOutputPath(boolean aFlag) {
    	iOutputPathEdit.setEnabled(aFlag);
    }


    public void setFileName(String aFileName) {
    	iFileNameEdit.setText(aFileName);
    }


    public void enableFileName(boolean aFlag) {
    	iFileNameEdit.setEnabled(aFlag);
    }

}
