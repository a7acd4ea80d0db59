/*
 * Shows and edits a psin_toptionsmodel's page options: all pages or a typed page range, splitting
 * output with a per-file page limit, a first page number, untile, merge and optimise check boxes,
 * and a password stored under PDFAUTHORISATION. update() copies the model's options into int
 * mirror fields and the controls, then enables the password controls from the input file type.
 * Inner listener classes write each user change back through setOption, and each one that writes
 * first returns if getOptions() is null. Page ranges exist as text in the field and as a Vector of
 * two-element BG_TUInt32 Vectors in the model, converted by update() and pageRangeRountine().
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 'Pages' panel of the PSIn options pane.
 */
public class PSIn_TPagesPanel extends JPanel
{
	/**
	 * Reference to model.
	 */
	private psin_toptionsmodel iModel;

	/** JRadioButton */	             JRadioButton iRB_AllPages;
	/** JRadioButton */ 	         JRadioButton iRB_PageRange;
	/** JTextField for page Range. */JTextField  iTF_PageRange;
	/** JCheckBox for split up */     JCheckBox 	 iCB_SplitUpOutputFile;
	/** JLabel */                     JLabel 	 iL_MaxPagesPerOutputFile;
	/** Numeric edit field */			BG_TNumericTextField iNE_MaxPagePerOutputFile;
	/** JLabel for first page */      JLabel       iL_FirstPage;
	/** Numeric edit field */			BG_TNumericTextField iNE_FirstPage;

	/** JCheckBox for untiling */	  JCheckBox    iCB_CTUntile;
	/** JCheckBox for merging */	  JCheckBox    iCB_STCMergePS;
	/** JCheckBox for re-ordering PS pages */	  JCheckBox    iCB_STCOptimiseMergedPS;
	/** JLabel for password */        JLabel       iL_password;
    /** JPasswordField for password */       JPasswordField iPW_password;    

    /**
     * Local copies of the information is stored in the model tree.
     */
    int     iPages_AllPages;                
    /**
     * Holds the range text as last accepted by pageRangeRountine, which may cut off an invalid
     * tail, while the model keeps the parsed pairs. The int fields below mirror model options: the
     * flags are compared against 1 and written back as 1 or 0.
     */
    String  iPages_PageRange; 
    int     iPages_SplitUpOutputFile; 
    int     iPages_MaxPagesPerOutputFile; 
    int     iPages_FirstPage; 
    int		iPages_STCMergePS;
    int		iPages_STCOptimiseMergedPS;
    int		iPages_CTUntile;

    /**
     * Button group to group the two radio buttons.
     */
    ButtonGroup            iBG_AllPages           = new ButtonGroup();
    /**
     * The radio and checkbox listeners are each shared by several controls and choose a branch by
     * comparing the event source, so a control added to one of them needs its own branch there.
     */
    RadioButtonListener    iRB_listener           = new RadioButtonListener();
    TextFieldListener      iTF_listener           = new TextFieldListener();
    TextFieldFocusListener iTFF_listener          = new TextFieldFocusListener();
    CheckBoxListener       iCB_listener           = new CheckBoxListener();

    /**
     * Constructor.
     * Creates all the GUI-elements of this panel.
     * @param model specifies the model
     */
    public PSIn_TPagesPanel(TGF_TAbstractOptionsModel model)
    {
		// The cast throws ClassCastException for any other model type; update() and every listener
		// read and write options through this reference.
		iModel = (psin_toptionsmodel) model;

        // create graphical objects
        iTF_PageRange             = new JTextField(20);
        iL_MaxPagesPerOutputFile  = new JLabel (Loc.translate("psin.pages.caption.L_MaxPagesPerOutputFile"));
        iNE_MaxPagePerOutputFile  = new BG_TNumericTextField((DecimalFormat)DecimalFormat.getInstance());
        iL_FirstPage              = new JLabel (Loc.translate("psin.pages.caption.L_FirstPage"));
        iNE_FirstPage             = new BG_TNumericTextField((DecimalFormat)DecimalFormat.getInstance());
        iRB_AllPages              = new JRadioButton(Loc.translate("psin.pages.caption.RB_AllPages"));
        // One ButtonGroup makes the two radio buttons mutually exclusive; all pages is the
        // starting choice until update() applies the model's AllPages value.
        iBG_AllPages.add(iRB_AllPages);
        iRB_AllPages.addActionListener(iRB_listener);
        iRB_AllPages.setSelected(true);
        iRB_PageRange             = new JRadioButton(Loc.translate("psin.pages.caption.RB_PageRange"));
        iBG_AllPages.add(iRB_PageRange);
        iRB_PageRange.addActionListener(iRB_listener);
        // The range is parsed both when Enter is pressed and when the field loses focus, so the
        // typed text reaches the model either way.
        iTF_PageRange.addActionListener(iTF_listener);
        iTF_PageRange.addFocusListener(iTFF_listener);
        iCB_SplitUpOutputFile 	  = new JCheckBox (Loc.translate("psin.pages.caption.CB_SplitUpOutputFile"));
        iCB_SplitUpOutputFile.addItemListener(iCB_listener);
        // A single listener serves both numeric fields and tells them apart by event source.
        NumericEditListener nelistener = new NumericEditListener();
        iNE_FirstPage.SetMin(0);
        iNE_FirstPage.SetMax(10000);
        iNE_FirstPage.setValue(new Integer(1));
        iNE_FirstPage.addChangeListener(nelistener);
        iNE_FirstPage.setColumns(5);
        iNE_FirstPage.SetParseIntegerOnly(true);
        iNE_MaxPagePerOutputFile.SetMin(1);
        iNE_MaxPagePerOutputFile.SetMax(10000);
        iNE_MaxPagePerOutputFile.setValue(new Integer(iPages_MaxPagesPerOutputFile));
        iNE_MaxPagePerOutputFile.addChangeListener(nelistener);
        iNE_MaxPagePerOutputFile.setColumns(5);
        iNE_MaxPagePerOutputFile.SetParseIntegerOnly(true);
        
        iCB_STCMergePS				= new JCheckBox (Loc.translate("psin.pages.caption.CB_STCMergePS"));
        iCB_STCMergePS.addItemListener(iCB_listener);
        iCB_STCOptimiseMergedPS	= new JCheckBox (Loc.translate("psin.pages.caption.CB_STCOptimiseMergedPS"));
        iCB_STCOptimiseMergedPS.addItemListener(iCB_listener);
        iCB_CTUntile				= new JCheckBox (Loc.translate("psin.pages.caption.CB_CTUntile"));
        iCB_CTUntile.addItemListener(iCB_listener);

        
        iL_password				= new JLabel	(Loc.translate("psin.pages.caption.pdfauthorisation"));
        iPW_password				= new JPasswordField();
        // The same listener object handles Enter and focus loss, so the password is stored on
        // either.
        PassWordFieldListener pwl = new PassWordFieldListener();
        iPW_password.addActionListener(pwl);
        iPW_password.addFocusListener(pwl);
        // The field is built without a column count, so its width is set to 100 pixels while the
        // computed height is kept.
        Dimension dim = iPW_password.getPreferredSize();
        dim.setSize(100, dim.getHeight());
        iPW_password.setPreferredSize(dim);
        
        // Layout runs last because it only places components that the lines above have already
        // created.
        layoutonpanel();
    }
    
    /**
     * Layout the elements on the panel using a gridbag.
     */
    private void layoutonpanel()
    {
        JPanel   panel         = new JPanel();
        GridBagLayout MainGB   = new GridBagLayout();
        panel.setLayout(MainGB);
        GridBagConstraints MainGC = new GridBagConstraints();
    	// NORTHWEST with no fill keeps each tile at its natural size in the top-left of its cell.
    	// This constraints object is changed and reused for every row below, which works because
    	// GridBagLayout stores a copy each time constraints are set.
    	MainGC.anchor = GridBagConstraints.NORTHWEST;
    	MainGC.fill   = GridBagConstraints.NONE;
    	MainGB.setConstraints(panel, MainGC);
    	add(panel);

    	// first tile : 
    	JPanel JP_radio = new JPanel(new GridLayout(2,1,2,2));
        JP_radio.add(iRB_AllPages);
        JP_radio.add(iRB_PageRange);
        // second tile: page range field and split options
        JPanel JP_radioAndSplitOptions   = new JPanel(new BorderLayout(2,2));
        JPanel JP_top = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        JP_radioAndSplitOptions.add(JP_top, BorderLayout.NORTH);
        JPanel indent = new JPanel();
        // This empty 15x15 panel indents the range field so it lines up under the radio buttons.
        indent.setPreferredSize(new Dimension(15, 15));
        JP_top.add(indent);
        JP_top.add(iTF_PageRange);
        JPanel JP_splitOptions   = new JPanel(new BorderLayout(2,2));
        JP_radioAndSplitOptions.add(JP_splitOptions, BorderLayout.WEST);
        JP_splitOptions.add(iCB_SplitUpOutputFile, BorderLayout.NORTH);
    	BG_TGridPanel JP_preferences   = new BG_TGridPanel(3);
    	JP_preferences.setAnchor(0, GridBagConstraints.EAST);
    	JP_preferences.setAnchor(1, GridBagConstraints.WEST);
    	JP_preferences.setFill(0, GridBagConstraints.NONE);
    	JP_preferences.setFill(1, GridBagConstraints.HORIZONTAL);
    	JP_preferences.setInsets(new Insets(4,4,4,4));
    	JP_preferences.add(0, 0, iL_MaxPagesPerOutputFile);
    	JP_preferences.add(0, 1, iNE_MaxPagePerOutputFile);
    	JP_preferences.add(1, 0, iL_FirstPage);
    	JP_preferences.add(1, 1, iNE_FirstPage);
    	
        JPanel JP_mergeOptions   = new JPanel();
        GridBagLayout P5_mergeGB   = new GridBagLayout();
        JP_mergeOptions.setLayout(P5_mergeGB);
        GridBagConstraints P5_mergeGC = new GridBagConstraints();
        P5_mergeGC.gridx = 0;
        P5_mergeGC.gridy = 1;
        P5_mergeGC.anchor = GridBagConstraints.WEST;
        P5_mergeGC.fill   = GridBagConstraints.NONE;
        // Constraints are registered with addLayoutComponent before the plain add(), which passes
        // none. Untile is row 0, merge row 1 and optimise row 2; optimise alone gets a 25 pixel
        // left inset so it appears nested under merge.
        P5_mergeGB.addLayoutComponent(iCB_STCMergePS, P5_mergeGC);
        JP_mergeOptions.add(iCB_STCMergePS);
        P5_mergeGC.gridx = 0;
        P5_mergeGC.gridy = 0;
        P5_mergeGB.addLayoutComponent(iCB_CTUntile, P5_mergeGC);
        JP_mergeOptions.add(iCB_CTUntile);
        P5_mergeGC.gridx = 0;
        P5_mergeGC.gridy = 2;
        // Only the optimise box gets this inset, because it is the last component registered with
        // this constraints object.
        P5_mergeGC.insets = new Insets(0, 25, 0, 0);
        P5_mergeGB.addLayoutComponent(iCB_STCOptimiseMergedPS, P5_mergeGC);
        JP_mergeOptions.add(iCB_STCOptimiseMergedPS);
        JP_preferences.add(2, 0, JP_mergeOptions);
        
    	JP_splitOptions.add(JP_preferences, BorderLayout.WEST);
    	
    	// third tile:
        JPanel JP_password = new JPanel();
        GridBagLayout P3_GB    = new GridBagLayout();
        JP_password.setLayout(P3_GB);
        GridBagConstraints P3_GC = new GridBagConstraints();
        P3_GC.gridx = 0;
        P3_GC.gridy = 0;
        P3_GC.anchor = GridBagConstraints.WEST;
        P3_GC.fill   = GridBagConstraints.NONE;
        P3_GC.insets = new Insets(4,4,4,4);
        // Label in column 0 and password field in column 1 of one row, each with a 4 pixel margin.
        P3_GB.addLayoutComponent(iL_password, P3_GC);
        JP_password.add(iL_password);
        P3_GC.gridx = 1;
        P3_GC.gridy = 0;
        P3_GB.addLayoutComponent(iPW_password, P3_GC);
        JP_password.add(iPW_password);        

        MainGC.gridx = 0;
        MainGC.gridy = 0;
        MainGB.setConstraints(JP_radio, MainGC);
        panel.add(JP_radio);
        MainGC.gridx = 0;
        MainGC.gridy = 1;
        MainGB.setConstraints(JP_radioAndSplitOptions, MainGC);
        panel.add(JP_radioAndSplitOptions);
        MainGC.gridx = 0;
        MainGC.gridy = 2;
        MainGB.setConstraints(JP_password, MainGC);
        panel.add(JP_password);
        // With weights of 1000 these filler panels take nearly all spare space, so the three tiles
        // stay packed in the top-left corner when the panel grows.
        JPanel JP_null = new JPanel(MainGB);
        MainGC.gridx = 0;      // next rows are somewhere to soak away the vertical space
        MainGC.gridy = 3;
        MainGC.weightx=1;
        MainGC.weighty=1000;
        MainGB.setConstraints(JP_null, MainGC);
        panel.add(JP_null);
        JPanel JP_null2 = new JPanel(MainGB);
        MainGC.gridx = 1;      // next column is somewhere to soak away the horizontal space
        MainGC.gridy = 0;
        MainGC.weightx=1000;
        MainGC.weighty=1;
        MainGB.setConstraints(JP_null2, MainGC);
        panel.add(JP_null2);
    }
    
    /**
     * Disables elements in case of single pages only.
     */
    public void alwaysSinglePages()
    {
    	// Only these six controls are disabled. update() sets the enabled state of the range field
    	// and the max pages label from the model again, so calling update() after this can
    	// re-enable them.
    	iRB_AllPages.setEnabled(false);
    	iRB_PageRange.setEnabled(false);
    	iTF_PageRange.setEnabled(false);
    	iCB_SplitUpOutputFile.setEnabled(false);
    	iL_MaxPagesPerOutputFile.setEnabled(false);
    	iL_FirstPage.setEnabled(false);
    }
    
    /**
     * Refresh the GUI-elements on this panel.
     */
    public void update() {
		try {
			// Any exception here, such as a missing option giving a null that is cast and
			// dereferenced, is swallowed by the outer catch and leaves the later controls
			// unrefreshed.
			iPages_AllPages 				= ((BG_TUInt32)iModel.getOption("AllPages")).intValue();
			// Each element is a two-element Vector of BG_TUInt32 as stored by pageRangeRountine.
			// They are joined as start-end, or a single number when both ends match, separated by
			// commas; for example [[1,3],[5,5]] becomes 1-3,5.
			Vector psRangeV = (Vector)iModel.getOption("PageRange");
			Vector[] psRangesV = new Vector[psRangeV.size()]; 
			StringBuffer psRangeStrBuf = new StringBuffer();
			if (psRangeV.size() > 0){
				// the elements are vectors with two elements
				for (int i = 0; i < psRangeV.size(); i++){
					psRangesV[i] = (Vector)psRangeV.elementAt(i);
					psRangeStrBuf.append(psRangesV[i].elementAt(0));
					if (((BG_TUInt32)psRangesV[i].elementAt(0)).intValue() != ((BG_TUInt32)psRangesV[i].elementAt(1)).intValue()){
						psRangeStrBuf.append('-');
						psRangeStrBuf.append(psRangesV[i].elementAt(1));
					}
					if ((i+1) < psRangeV.size()){
						psRangeStrBuf.append(',');
					}
				}
			}
			iPages_SplitUpOutputFile 		= ((BG_TUInt32)iModel.getOption("SplitUpOutputFile")).intValue();
			iPages_MaxPagesPerOutputFile 	= ((BG_TUInt32)iModel.getOption("MaxPagesPerOutputFile")).intValue();
			iPages_FirstPage 				= ((BG_TUInt32)iModel.getOption("FirstPage")).intValue();
			// Setting a radio button's selection fires no action event, so these calls do not
			// write back through RadioButtonListener.
			iRB_AllPages.setSelected            ( iPages_AllPages ==  1 );
			iRB_PageRange.setSelected           ( iPages_AllPages !=  1 );
			iTF_PageRange.setEnabled            ( iPages_AllPages !=  1 );
			iTF_PageRange.setText				(psRangeStrBuf.toString());
			// setSelected fires itemStateChanged when the state changes, so CheckBoxListener
			// writes the same value back to the model and, if split is now on, moves focus to the
			// max pages field.
			iCB_SplitUpOutputFile.setSelected   ( iPages_SplitUpOutputFile ==  1 );
			iNE_MaxPagePerOutputFile.setEnabled ( iPages_SplitUpOutputFile ==  1 );
			iL_MaxPagesPerOutputFile.setEnabled ( iPages_SplitUpOutputFile ==  1 );
			iNE_MaxPagePerOutputFile.setValue(new Integer(iPages_MaxPagesPerOutputFile));
			iNE_FirstPage.setValue(new Integer(iPages_FirstPage));
			
			// Optimise is read before the merge box is set, because a merge change fires
			// CheckBoxListener, which writes iPages_STCOptimiseMergedPS to the model; reading it
			// first keeps the stored value. The optimise box shows ticked only when merge is on as
			// well.
			iPages_STCOptimiseMergedPS		= ((BG_TUInt32)iModel.getOption("STCOptimiseMergedPS")).intValue();
			iPages_STCMergePS				= ((BG_TUInt32)iModel.getOption("STCMergePS")).intValue();
			iCB_STCMergePS.setSelected          ( iPages_STCMergePS ==  1 );
			iCB_STCOptimiseMergedPS.setEnabled  ( iPages_STCMergePS ==  1 );				
			iCB_STCOptimiseMergedPS.setSelected ( iPages_STCMergePS ==  1 && iPages_STCOptimiseMergedPS == 1 );	
			
			// A missing CTUntile option becomes 0 rather than aborting the refresh, unlike the
			// options read above.
			BG_TUInt32 ctuntile = (BG_TUInt32)iModel.getOption("CTUntile");
			iPages_CTUntile                 = ( ctuntile != null ? ctuntile.intValue() : 0 );
			iCB_CTUntile.setSelected ( iPages_CTUntile ==  1 );
			
			String s = "";
			// The password has its own try, so a failing lookup or cast leaves the field empty
			// instead of skipping setOptionsEnabled().
			try
			{
				s = (String)iModel.getOption("PDFAUTHORISATION");				
			}
			catch(Exception e)
			{
			}
			iPW_password.setText(s);
			
			setOptionsEnabled();
        } catch (Exception e) {}
    }
    
    /**
     * Enables the password elements only for input file types 0 and 5.
     */
    private void setOptionsEnabled()
    {
    	// 4 is the fallback when there is no model or the type lookup throws
    	// ArrayIndexOutOfBoundsException; since it is neither 0 nor 5, the password controls end
    	// up disabled then.
    	int filetype = 4;
    	try
    	{
    		if (iModel != null)
    			filetype = iModel.getInputFileType();
    	}
    	catch(ArrayIndexOutOfBoundsException e)
    	{
    	}
    	
        boolean pd = (filetype == 5 || filetype == 0);
    	
    	iL_password.setEnabled(pd);
    	iPW_password.setEnabled(pd);
    }
    
    /**
     * Does nothing.
     */
    public void	launch() {}
    
    /**
     * Does nothing.
     */
    public void print() {}
    
	/**
	* Listener for check boxes.
	*/
    class CheckBoxListener implements ItemListener
    {
		public void itemStateChanged(ItemEvent e)
		{
			try
			{
				if (iModel.getOptions() == null) return; // Avoid execution during gui build
				
				ItemSelectable me = e.getItemSelectable();
				if (me == iCB_SplitUpOutputFile)
				{
					// The split flag is stored as 1 or 0, and the max pages label and field follow
					// it. Focus moves to the field only when splitting was switched on.
					iPages_SplitUpOutputFile = (iCB_SplitUpOutputFile.isSelected() ? 1 : 0);
					iModel.setOption("SplitUpOutputFile",     new BG_TUInt32(iPages_SplitUpOutputFile));
					iL_MaxPagesPerOutputFile.setEnabled(iCB_SplitUpOutputFile.isSelected());
					iNE_MaxPagePerOutputFile.setEnabled(iCB_SplitUpOutputFile.isSelected());
					repaint();
					if( iCB_SplitUpOutputFile.isSelected())
					{
					    iNE_MaxPagePerOutputFile.requestFocus();
					}
				}
				else if (me == iCB_STCMergePS)
				{
					iPages_STCMergePS = (iCB_STCMergePS.isSelected() ? 1 : 0);
					iCB_STCOptimiseMergedPS.setEnabled(iCB_STCMergePS.isSelected());
					// Unticking merge also clears optimise, so optimise can only be on together
					// with merge, the same rule update() applies; both options are written on
					// every merge change.
					if (!iCB_STCMergePS.isSelected()) {
						iCB_STCOptimiseMergedPS.setSelected(false);
						iPages_STCOptimiseMergedPS = 0;
					}
					iModel.setOption("STCMergePS", new BG_TUInt32(iPages_STCMergePS));
					iModel.setOption("STCOptimiseMergedPS", new BG_TUInt32(iPages_STCOptimiseMergedPS));
				}
				else if (me == iCB_CTUntile)
				{
					iPages_CTUntile = (iCB_CTUntile.isSelected() ? 1 : 0);
					iModel.setOption("CTUntile", new BG_TUInt32(iPages_CTUntile));
				}
				else if (me == iCB_STCOptimiseMergedPS)
				{
					iPages_STCOptimiseMergedPS = (iCB_STCOptimiseMergedPS.isSelected() ? 1 : 0);					
					iModel.setOption("STCOptimiseMergedPS", new BG_TUInt32(iPages_STCOptimiseMergedPS));
				}
			}
			catch(Exception ex) {}
		}
     }

    /**
     * Copies the edited number from either numeric field into its int mirror and stores it in the
     * model as a BG_TUInt32.
     */
    class NumericEditListener implements ChangeListener
    {
        public void stateChanged(ChangeEvent e)
        {
            try
            {
				if (iModel.getOptions() == null) return; // Avoid execution during gui build
				
				Object o = e.getSource();
				if (o == iNE_FirstPage)
				{
					// intValue() drops any fraction, so 2.7 becomes 2, and the field is reset to
					// that Integer so it shows exactly what the model receives.
					iPages_FirstPage = ((Number)iNE_FirstPage.getValue()).intValue();
					iNE_FirstPage.setValue(new Integer(iPages_FirstPage));
					iModel.setOption("FirstPage",     new BG_TUInt32(iPages_FirstPage));
				}
				else if (o == iNE_MaxPagePerOutputFile)
				{
					iPages_MaxPagesPerOutputFile = ((Number)iNE_MaxPagePerOutputFile.getValue()).intValue();
					iNE_MaxPagePerOutputFile.setValue(new Integer(iPages_MaxPagesPerOutputFile));
					iModel.setOption("MaxPagesPerOutputFile",     new BG_TUInt32(iPages_MaxPagesPerOutputFile));
				}
            }
            catch(Exception ex)
            {
            }
        }
    }

	/**
	* Listener for radiobuttons.
	*/
    class RadioButtonListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				if (iModel.getOptions() == null) return; // Avoid execution during gui build
				
				Object o = e.getSource();
				// AllPages is 1 for all pages and 0 for a range; the range field is editable only
				// in range mode and gets focus when that mode is chosen.
				if (o == iRB_AllPages)
				{
					iPages_AllPages = 1;
					iModel.setOption("AllPages",     new BG_TUInt32(iPages_AllPages));
					iTF_PageRange.setEnabled(false);
	                repaint();
				}
				else if (o == iRB_PageRange)
				{
					iPages_AllPages = 0;
					iModel.setOption("AllPages",     new BG_TUInt32(iPages_AllPages));
					iTF_PageRange.setEnabled(true);
	                repaint();
					iTF_PageRange.requestFocus();
				}
			}
			catch(Exception ex)
			{
			}
		}
    }
	/**
	* Parses the page range text into ranges and stores them in the model.
	*/
    public void pageRangeRountine()
    {
    	// Parses text such as 1-3,5 into [[1,3],[5,5]]. Digits extend the current run and each
    	// '-', ',' or ';' closes it. A dash opens a range, a comma or semicolon closes one, and a
    	// number on its own becomes a range with equal ends. Numbers must be above 0 and must not
    	// decrease across the text.
    	iPages_PageRange = iTF_PageRange.getText();
    	// parse the string to have ranges saved as vectors
    	Vector pageRange = new Vector();
    	// pageNumbers is the pair being filled. Its 1,1 placeholders are overwritten before it is
    	// added, and a fresh pair is made after each add, so no stored pair is changed later.
    	Vector pageNumbers = new Vector(2);
    	pageNumbers.addElement(new BG_TUInt32(1L));
    	pageNumbers.addElement(new BG_TUInt32(1L));
    	char[] chArray = iPages_PageRange.toCharArray();
    	// startIndex and runLength mark the current digit run. parserState is 0 while reading a
    	// range start and 1 after a dash, and lastnr is the previous number. lastfoundindex is the
    	// length of text already turned into complete ranges, which is where the text is cut on
    	// error.
    	int startIndex = 0;
    	int runLength = 0;
    	int parserState = 0; // looking for first no
    	int lastfoundindex = 0;
    	int lastnr = 0;
    	try
    	{
    		// Text that starts with a dash or comma is cut to empty and rejected. Empty text
    		// throws ArrayIndexOutOfBoundsException here, which the same catch handles, so an
    		// empty range list is stored.
    		if (chArray[0] == '-' || chArray[0] == ',')
    		{
    			iTF_PageRange.setText(iPages_PageRange.substring(0,lastfoundindex));
    			iPages_PageRange = iPages_PageRange.substring(0,lastfoundindex);
    			throw new Exception("PSIn : error in reading range");  // empty range		
    		}
    		for (int i = 0; i < iPages_PageRange.length(); i++)
    		{
    			// use states
    			if ((chArray[i] != '-') && (chArray[i] != ',') &&(chArray[i] != ';'))		{
    				runLength++;
    			}
    			else {
    				// An empty run or a non-digit character makes new Integer throw
    				// NumberFormatException. For 1,,2 the second comma finds an empty run, the
    				// text is cut back to 1, and [[1,1]] is stored.
    				int currentnr = (new BG_TUInt32(new Integer(iPages_PageRange.substring(startIndex,startIndex+runLength)).longValue())).intValue();
    				// This check lets a number equal the previous one, but the check on the final
    				// number below requires it to be larger. So 2,2 keeps only the first 2, and
    				// 5-3 is cut to nothing.
    				if ((currentnr <= 0) || currentnr < lastnr) throw new Exception("PSIn : error in reading range");
    				switch (parserState){
    				case 0: // looking for first number
    					// After a first number, a dash starts a range; a comma or semicolon
    					// instead closes a single-page range whose two ends are that number.
    					if (chArray[i] != ',' && chArray[i] != ';'){
    						pageNumbers.setElementAt(new BG_TUInt32(currentnr), 0);
    						startIndex = startIndex+runLength+1;
    						runLength  = 0;
    						parserState = 1;
    						lastnr = currentnr;
    					}
    					else {//first nr is last nr
    						pageNumbers.setElementAt(new BG_TUInt32(currentnr), 0);
    						pageNumbers.setElementAt(new BG_TUInt32(currentnr), 1);
    						pageRange.addElement(pageNumbers);
    						pageNumbers = new Vector(2);
    						pageNumbers.addElement(new BG_TUInt32(1L));
    						pageNumbers.addElement(new BG_TUInt32(1L));
    						startIndex = startIndex+runLength+1;
    						runLength  = 0;
    						parserState = 0;
    						lastnr = currentnr;
    						lastfoundindex = i;
    					}
    					break;
    				case 1: // looking for last number
    					// A second dash in state 1, as in 1-2-3, throws, and the text is cut back
    					// to the last completed range, which here is nothing.
    					if (chArray[i] == ',' || chArray[i] == ';'){
    						pageNumbers.setElementAt(new BG_TUInt32(currentnr), 1);
    						pageRange.addElement(pageNumbers);
    						pageNumbers = new Vector(2);
    						pageNumbers.addElement(new BG_TUInt32(1L));
    						pageNumbers.addElement(new BG_TUInt32(1L));
    						startIndex = startIndex+runLength+1;
    						runLength  = 0;
    						parserState = 0;
    						lastnr = currentnr;
    						lastfoundindex = i;
    					}
    					else {
    						throw new Exception("PSIn : error in reading range");
    					}
    					break;
    				default :
    					throw new Exception("PSIn : error in reading range");
    				}
    			}
    			// add the last diff to vector
    			if(i == iPages_PageRange.length()-1){
    				// The last run is flushed only on the last character. If that character is
    				// itself a separator the run is empty and NumberFormatException cuts the text
    				// back; for example, 1,2- keeps 1 and stores [[1,1]].
    				int currentnr = (new BG_TUInt32(new Integer(iPages_PageRange.substring(startIndex,startIndex+runLength)).longValue())).intValue();
    				if ((currentnr <= 0) || currentnr <= lastnr) throw new Exception("PSIn : error in reading range");
    				switch (parserState){
    				case 0: // was looking for first number -> so this was last
    					pageNumbers.setElementAt(new BG_TUInt32(currentnr), 0);
    					pageNumbers.setElementAt(new BG_TUInt32(currentnr), 1);
    					pageRange.addElement(pageNumbers);
    					// Setting lastfoundindex to the full length keeps the whole text once the
    					// last range is stored.
    					lastfoundindex = iPages_PageRange.length();
    					break;
    				case 1: // looking for last number
    					pageNumbers.setElementAt(new BG_TUInt32(currentnr), 1);
    					pageRange.addElement(pageNumbers);
    					lastfoundindex = iPages_PageRange.length();
    					break;
    				}
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		// On any error the ranges completed so far remain in pageRange and are still stored
    		// below; only the text is cut back to match them.
    		iTF_PageRange.setText(iPages_PageRange.substring(0,lastfoundindex));
    		iPages_PageRange = iPages_PageRange.substring(0,lastfoundindex);
    	}
    	// This runs on every call, after the catch too, so the model always receives the parsed
    	// list, possibly empty; the AllPages flag is not changed here.
    	iModel.setOption("PageRange", pageRange);  // [ ((UInt32) x) ((UInt32) y)]
    }
    
    /**
     * Listener for textfield.
     */
    class TextFieldListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				if (iModel.getOptions() == null) return; // Avoid execution during gui build
				
				Object o = e.getSource();
				if (o == iTF_PageRange)
				{
					pageRangeRountine();
				}
			}
			catch(Exception ex) 
			{
			}
		}
    }
    
    /**
    * Listener for textfield focus.
    */
    class TextFieldFocusListener implements FocusListener
    {
	  	public void focusGained(FocusEvent e)
	  	{
	  		/* No special action when focus is gained */
	  	}
	
	  	public void focusLost(FocusEvent e)
	    {
			try
			{
				if (iModel.getOptions() == null) return; // Avoid execution during gui build
				
				Object o = e.getSource();
				if (o == iTF_PageRange)
				{
					pageRangeRountine();
				}
			}
			catch(Exception ex) 
			{
			}
	    }
     }
    
    /**
     * Stores the password text in the model as a String under PDFAUTHORISATION when Enter is
     * pressed or the field loses focus permanently.
     */
    class PassWordFieldListener implements ActionListener, FocusListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == iPW_password)
            {
                try {upd();}
                catch (Exception ex){}
            }
        }
        
        public void focusLost(FocusEvent e)
        {
            Object o = e.getSource();
            // Temporary focus loss, such as switching to another window, is ignored, so the
            // password is written only when focus moves to another component.
            if (e.isTemporary()) return;
            if (o == iPW_password)
            {
                try{upd();}
                catch (Exception ex){}
            }
        }

        public void focusGained(FocusEvent e) {}

        private final void upd()
        {
            if (iModel.getOptions() == null) return; // Avoid execution during gui build
            
            // getPassword() returns a char array that is turned into a String; an empty field
            // stores an empty string.
            iModel.setOption("PDFAUTHORISATION", new String(iPW_password.getPassword()));
        }
    }

}
