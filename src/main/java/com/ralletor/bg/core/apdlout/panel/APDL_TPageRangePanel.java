/*
 * Lets the user choose between printing all pages or a typed page list, kept in the model option
 * "pagelist", where the null marker BG_TAnyNull means all pages. The page count of the first input
 * is asked once from the file server and cached; with fewer than two pages the choice is disabled
 * and forced to all. update() pushes the model into the radio buttons and text field, and the
 * listeners push edits back. Radio clicks write the option directly, while Enter or focus loss in
 * the field runs validate(), which trims the list to its valid leading part and stores it.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class APDL_TPageRangePanel extends JPanel{

	private APDL_TOptionsModel iModel;
	private JRadioButton iRB_pageRangeAll;
	private JRadioButton iRB_pageRangePages;
	private TGC_TTextField iTF_pageRange;
	/**
	 * -1 marks the count as not yet fetched; getNrPagesInFile() replaces it once with 0, the
	 * server's count or Integer.MAX_VALUE, and nothing in this class resets it.
	 */
	private int iNrPagesInFile = -1;
	private JLabel iL_pageRangeIcon;
	private JTextArea iL_pageRangeHint;
	
	private TextFieldListener iTF_listener;
	private TextFieldFocusListener iTFF_listener;
	private RBListener iRB_listener;

	/**
	 * Shared cell padding (top, left, bottom, right) for the buttons and the text field.
	 */
	private static final Insets DEFAULT_INSETS 	= new Insets (0,5,2,1);
	
	
	public APDL_TPageRangePanel(APDL_TOptionsModel aModel){
		super(new BorderLayout(5,5));
		// initialize() registers these listener fields on its controls, so they must be created
		// before it runs.
		iTF_listener = new TextFieldListener();
		iTFF_listener = new TextFieldFocusListener();
		iRB_listener = new RBListener();
		
		iModel = aModel;			
		initialize();
	}
	/**
	 * Lays out a two-column grid: row 0 holds the all-pages button across both columns, row 1 the
	 * pages button beside the stretching text field, and row 2 the hint, which spans both columns
	 * and takes the spare space.
	 */
	private void initialize(){
		
		
		setLayout(new GridBagLayout());
		setBorder(new TitledBorder(Loc.translate("apdlout.ps.caption.general.pageRange")));
		
//		Print all radiobutton
		int lRow = 0;		
		iRB_pageRangeAll = new JRadioButton();
		iRB_pageRangeAll.setText(Loc.translate("apdlout.ps.caption.general.pageRangeAll"));
		iRB_pageRangeAll.addActionListener(iRB_listener);
		
		GridBagConstraints lGC_pageRangeAll = new GridBagConstraints();
		lGC_pageRangeAll.insets = DEFAULT_INSETS;
		lGC_pageRangeAll.gridx = 0;
		lGC_pageRangeAll.gridy = lRow;
		lGC_pageRangeAll.gridwidth = 2;
		lGC_pageRangeAll.anchor = GridBagConstraints.WEST;
		add(iRB_pageRangeAll, lGC_pageRangeAll);
		lRow++; 
		
//		pages radiobutton		
		iRB_pageRangePages = new JRadioButton();
		iRB_pageRangePages.setText(Loc.translate("apdlout.ps.caption.general.pageRangePages"));
		iRB_pageRangePages.addActionListener(iRB_listener);
		
		GridBagConstraints lGC_pageRangePages = new GridBagConstraints();				
		lGC_pageRangePages.insets = DEFAULT_INSETS;
		lGC_pageRangePages.gridx = 0;
		lGC_pageRangePages.gridy = lRow;		
		lGC_pageRangePages.anchor = GridBagConstraints.WEST;
		add(iRB_pageRangePages, lGC_pageRangePages);
		
//		page range textfield
		iTF_pageRange = new TGC_TTextField(iModel, "pagelist");
		iTF_pageRange.addActionListener(iTF_listener);
		iTF_pageRange.addFocusListener(iTFF_listener);

		iTF_pageRange.setAllowPublicParameterSupport(false);
		iTF_pageRange.setColumns(25);
		
		GridBagConstraints lGC_pageRangeTF = new GridBagConstraints();
		lGC_pageRangeTF.insets = DEFAULT_INSETS;
		lGC_pageRangeTF.gridx = 1;
		lGC_pageRangeTF.gridy = lRow;
		lGC_pageRangeTF.weightx = 1.0;		
		lGC_pageRangeTF.fill = GridBagConstraints.HORIZONTAL;
		add(iTF_pageRange, lGC_pageRangeTF);
		
		lRow++;
		
		JPanel lHintPanel = createHintPanel();
		
		GridBagConstraints lHintContraint = new GridBagConstraints();
		// The left inset of 20 indents the hint under the radio buttons.
		lHintContraint.insets = new Insets(1,20,1,1);
		lHintContraint.gridx = 0;
		lHintContraint.gridy = lRow;
		lHintContraint.gridwidth = 2;
		lHintContraint.weightx = 1.0;
		lHintContraint.weighty = 1.0;
		lHintContraint.fill = GridBagConstraints.BOTH;
		add(lHintPanel, lHintContraint);
				
		// Grouping makes the two buttons mutually exclusive; the listeners below still set the
		// selection explicitly.
		ButtonGroup pBG = new ButtonGroup();

		pBG.add(iRB_pageRangeAll);
		pBG.add(iRB_pageRangePages);
		
	}
	
	private JPanel createHintPanel(){
		JPanel lPanel = new JPanel(new GridBagLayout());
		

		
		iL_pageRangeIcon = new JLabel();
		iL_pageRangeIcon.setIcon(new BG_TImageIcon("get_info_small"));
		
		GridBagConstraints lHintIconContraints = new GridBagConstraints();
		lHintIconContraints.insets = new Insets(0, 0, 0,1);
		lHintIconContraints.gridx = 0;
		lHintIconContraints.gridy = 0;
		lHintIconContraints.anchor = GridBagConstraints.NORTH;		
		
		lPanel.add(iL_pageRangeIcon, lHintIconContraints);
				
		iL_pageRangeHint = new JTextArea();
		iL_pageRangeHint.setText(Loc.translate("apdlout.ps.caption.general.pageRange.hint"));
			
		// A null background makes the text area take its parent's background, so the wrapped,
		// read-only text reads like a label.
		iL_pageRangeHint.setBackground(null);
		iL_pageRangeHint.setWrapStyleWord(true);
		iL_pageRangeHint.setLineWrap(true);
	    iL_pageRangeHint.setEditable(false);
	    
		GridBagConstraints lHintContraints = new GridBagConstraints();
		lHintContraints.gridx = 1;
		lHintContraints.gridy = 0;
		lHintContraints.weightx = 1.0;
		lHintContraints.weighty = 1.0;
		lHintContraints.fill = GridBagConstraints.BOTH;		
		
		lPanel.add(iL_pageRangeHint, lHintContraints);
		
		return lPanel;
	}
	
	/**
	 * Clears the page list when the input has fewer than two pages, which includes a failed count
	 * query, since that leaves the count at 0.
	 */
	public void launch(){		
		if(getNrPagesInFile() < 2){
			iModel.setOption("pagelist", BG_TAnyNull.sInstance);	
		}
	}	

	public void update() {
		String lPageList = iModel.isOptionNil("pagelist") ? null : (String) iModel.getOption("pagelist");
		String lNewPageList = "";
		
		
		// With under two pages the field is emptied and All is chosen; with no stored list All is
		// chosen and the field is primed with "1" for a later switch to Pages; otherwise Pages is
		// chosen and the stored list is revalidated, which also writes the trimmed list back to
		// the model.
		if (getNrPagesInFile() < 2){
			iRB_pageRangeAll.setSelected(true);
			lNewPageList = "";
		} else if(lPageList == null){
			iRB_pageRangeAll.setSelected(true);
			lNewPageList = "1";
		} else { 
			iRB_pageRangePages.setSelected(true);
			lNewPageList = validate(lPageList);
		}
		
		iTF_pageRange.setText(lNewPageList);
		// Must run after the selection above, because setPageRangeEnabled() reads which button is
		// selected.
		setPageRangeEnabled();
	}

	/**
	 * The radio buttons are usable only for files with more than one page; the text field and the
	 * hint additionally need Pages to be selected.
	 */
	private void setPageRangeEnabled(){
		boolean lEnable = (getNrPagesInFile() > 1);
		iRB_pageRangeAll.setEnabled(lEnable);
		iRB_pageRangePages.setEnabled(lEnable);
		// Enable/disable the pageRange textfield AND hint icons accordingly
		lEnable &= iRB_pageRangePages.isSelected(); 
		iTF_pageRange.setEnabled(lEnable);
		iL_pageRangeIcon.setEnabled(lEnable);
		iL_pageRangeHint.setEnabled(lEnable);
	}

	// Checks an ascending page list such as "1-3,5;7", keeps its valid leading part
	// and stores that part in the model.
	private String validate(String aPageList){
		
		// Null and the localized all caption pass through unchanged without touching the model, so
		// a field already showing the caption stays as it is.
		if (aPageList == null || aPageList.equals(BG_TAnyNull.sInstance) || aPageList.equals(Loc.translate("apdlout.caption.pageRange.all"))) {
			return aPageList;
		}
		
		// lStartpage is where the current number starts and lCount its length so far;
		// lInputPrevious is the last accepted number, which each next one must reach or exceed;
		// lValidEnd ends the prefix known to be valid and moves only at ',' ';' or the end, so a
		// range counts only once its upper bound is accepted.
		String lValid = "";
		char[] lChars = aPageList.toCharArray();
		
		boolean lRange = false;
		int lPageNr;
		int lStartpage	= 0;
		int lCount = 0;
		int lInputPrevious = 0;
		int lValidEnd = 0;
		boolean lFaultyInput = false;
		
		try {
			
			// A leading separator is rejected outright; an empty string makes lChars[0] throw and
			// lands in the catch, giving an empty result with no warning.
			if (!((lChars[0] == '-') || (lChars[0] == ',') || (lChars[0] == ';'))) {
				
				for (int i = 0; i < aPageList.length(); i++) {
					// On the first '-' of an item, its left number must be positive and not below
					// the previous number; lValidEnd stays put because the range is not yet
					// complete.
					if ((lChars[i] == '-') && (!lRange)){
						lPageNr = Integer.parseInt(aPageList.substring(lStartpage, lStartpage + lCount));
						if(lPageNr > 0 && lPageNr >= lInputPrevious){
							lRange = true;
							lInputPrevious = lPageNr;
							lStartpage = lStartpage + lCount + 1;
							lCount = 0;
							lValid = aPageList.substring(0, lValidEnd);
						} else {
							lValid = aPageList.substring(0, lValidEnd);
							lFaultyInput = true;
							break;
						}	
					} else if ((lChars[i] == '-') && (lRange)) {	
						lValid = aPageList.substring(0, lValidEnd);
						lFaultyInput = true;
						break;
					} else if ((lChars[i] == ',') || (lChars[i] == ';')) {	
						// A ',' or ';' closes an item: its number is checked the same way, the
						// range flag resets and lValidEnd moves to just before the separator.
						lPageNr = Integer.parseInt(aPageList.substring(lStartpage, lStartpage + lCount));
						if(lPageNr > 0 && lPageNr >= lInputPrevious){	
							lRange = false;
							lInputPrevious = lPageNr;
							lStartpage = lStartpage + lCount + 1;
							lCount = 0;
							lValidEnd = lStartpage - 1;
							lValid = aPageList.substring(0, lValidEnd);
						} else {
							lValid = aPageList.substring(0, lValidEnd);
							lFaultyInput = true;
							break;
						}			
					} else {
						// Any other character counts toward the number; non-digits make parseInt
						// throw later, and the catch turns that into the valid prefix without a
						// warning.
						lCount++;	
					} 
					// The last character also closes the current item. For "1-3,5;7", lValidEnd
					// grows to 3, then 5, then 7, so the whole string is kept. For "5,3" the final
					// 3 is below 5, so the result is "5" and a warning is shown. With a trailing
					// separator, as in "1,", the empty number's parse throws, yielding "1".
					if(i == aPageList.length() - 1){
						lPageNr = Integer.parseInt(aPageList.substring(lStartpage, lStartpage + lCount));												
						if(lPageNr > 0 && lPageNr >= lInputPrevious){
							lStartpage = lStartpage + lCount + 1;
							lValidEnd = lStartpage - 1;
							lValid = aPageList.substring(0, lValidEnd);	
						} else {
							lValid = aPageList.substring(0, lValidEnd);
							lFaultyInput = true;
							break;
						}
					}
				} 
			} else {
				lValid = "";
				lFaultyInput = true;
			}
			
			// Only broken rules warn (order, zero, a second dash, a leading separator); parse
			// failures go through the catch silently.
			if (lFaultyInput) {
				Msg.warning(iTF_pageRange,
						Loc.translate("apdlout.ps.caption.general.provideCorrectPageRange"));
				lRange = false;
			}
			
		} catch (Exception e) {
			// Any exception, such as a NumberFormatException for "1a" or "1,", falls back to the
			// prefix accepted before it.
			lValid = aPageList.substring(0, lValidEnd);
		}
		// An empty prefix means all pages: the option gets the null marker and the field shows the
		// localized all caption. Tracing "2-1": 1 is below 2 while lValidEnd is still 0, so all
		// pages is chosen.
		if(lValid.equals("")){
		iModel.setOption("pagelist", BG_TAnyNull.sInstance);	
		lValid = Loc.translate("apdlout.caption.pageRange.all");
		} else {
			iModel.setOption("pagelist", lValid);
		}
		return lValid;
	}
	

	
	
	private int getNrPagesInFile(){
		// Setting 0 before the query means a failed query leaves 0, which callers treat as a
		// single page. A reply without "NrPages", or no input at all, yields Integer.MAX_VALUE and
		// keeps the page choice open. Only the first input is queried.
		if(iNrPagesInFile <0){
			iNrPagesInFile = 0;
			BG_TFileInfo[] lFileInfoList = iModel.getInputs();
			if (lFileInfoList.length > 0){
			BG_TFileInfo lFileInfo 	= lFileInfoList[0];
			BG_TURL lFileURL 		= lFileInfo.GetURL();
			
			try{				
				FS_TProxy lFileServer = Finder.getFileServer();
				
				Hashtable lQueryTable = new Hashtable();				
				// Requests the "NrPages" property; the reply is read back under the same key as a
				// BG_TUInt32.
				lQueryTable.put("NrPages", BG_TAnyNull.sInstance);
				
				Hashtable lResult = lFileServer.Query(lFileURL, lQueryTable);
				
				if (lResult.containsKey("NrPages")){
					iNrPagesInFile = (((BG_TUInt32) lResult.get("NrPages")).intValue());				
				} else {
					iNrPagesInFile = Integer.MAX_VALUE;
				}
				
			}catch(Exception e){
				System.out.println("PSOut: PSOut_TOptionsModel - An error occurred while connecting to the file-server - pageRange");
				e.printStackTrace();
				}
			
			} else {
				iNrPagesInFile = Integer.MAX_VALUE;
			}
		}
		return iNrPagesInFile;		
		
	}
	
	/**
	 * validate() both stores the result in the model and returns the text to show, so the field
	 * displays the trimmed list or the all caption.
	 */
	private void refreshTextField(){
		String lValidatedString = validate(iTF_pageRange.getText());
		iTF_pageRange.setText(lValidatedString);
		
	}
	
	private class RBListener implements ActionListener{
		public void actionPerformed(ActionEvent event){
			// As this is a triggered event, we should first check whether there is something
			// to be done:
			if (iModel.getOptions() == null) {
				return;
			}
			JRadioButton lSource = (JRadioButton)event.getSource();
			// If the event leaves its source unselected, the source is selected again and nothing
			// else changes.
			if(!lSource.isSelected()){
				iRB_pageRangeAll.setSelected(lSource == iRB_pageRangeAll);
				iRB_pageRangePages.setSelected(lSource == iRB_pageRangePages);
				return;
			}

			// All clears the option and primes the field with "1". Pages stores the field text as
			// it stands, and it is only validated later, on Enter or focus loss.
			if(getNrPagesInFile() > 1){
				if(lSource == iRB_pageRangeAll){
					iRB_pageRangeAll.setSelected(true);
					iModel.setOption("pagelist", BG_TAnyNull.sInstance);					
					iTF_pageRange.setText("1");
					setPageRangeEnabled();
				} else {
					iRB_pageRangePages.setSelected(true);

					String lValue = iTF_pageRange.getText();
					if (lValue == null || lValue.equals(BG_TAnyNull.sInstance)) {
						lValue = "1";
					}
					iTF_pageRange.setText(lValue);
					iModel.setOption("pagelist", lValue);
					setPageRangeEnabled();
				}
			} else {
				// Files with fewer than two pages, or whose count query failed, force All
				// whichever button was clicked.
				iRB_pageRangeAll.setSelected(true);
				setPageRangeEnabled();
				iModel.setOption("pagelist", BG_TAnyNull.sInstance);
			}
		}
	}
	
	/**
	 * Fires on Enter in the field and revalidates the list through refreshTextField().
	 */
	private class TextFieldListener implements ActionListener{
		public void actionPerformed(ActionEvent event){
			// As this is a triggered event, we should first check whether there is something
			// to be done:
			if (iModel.getOptions() == null) {
				return;
			}
			if(event.getSource() == iTF_pageRange){
				refreshTextField();
			}
		}
	}
	
/**
 * Revalidates when the field loses focus, so a list typed without pressing Enter is still trimmed
 * and stored.
 */
private class TextFieldFocusListener implements FocusListener {
		
		TextFieldFocusListener() {
		}
		@Override
		public void focusGained(FocusEvent arg0) {
			// do nothing			
		}
		@Override
		public void focusLost(FocusEvent event) {
			// As this is a triggered event, we should first check whether there is something
			// to be done:
			if (iModel.getOptions() == null) {
				return;
			}
			if(event.getSource() == iTF_pageRange){
				refreshTextField();
			}			
		}		

	}
		
}
