package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.workflowtasks.general.WF_TSelectFileTypesDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JTextArea;

class WF_TFilterFTypePanel2 extends BG_TInsetablePanel {


	/* ---------------------------------------------------------------------------- 
	 | S t a t i c   M e m b e r   V a r i a b l e s
	 * ---------------------------------------------------------------------------- */
	private static Vector<String> 	sChoices		= null;		 
	/**
	 * Choices and labels are cached for all instances and built only once. A failed file-server
	 * lookup leaves the cache with just the two fixed entries.
	 */
	private static String[]      	sChoicesLoc 	= null;	

	static {
		Loc.addDatabase("workflowtasks");
	}
	
	/* ---------------------------------------------------------------------------- 
	 | P r i v a t e   M e m b e r   V a r i a b l e s
	 * ---------------------------------------------------------------------------- */
	private WF_TOptionsModel		iModel;
	private TGC_TComboBox  			iCombo;
	private JTextArea				iLFileTypesSelected;
	private ActionListener			iAL;

	
	/* ---------------------------------------------------------------------------- 
	 | C o n s t r u c t o r
	 * ---------------------------------------------------------------------------- */
	
	WF_TFilterFTypePanel2(WF_TOptionsModel iModel) {
		this.setLayout(new BG_TParameterBoxLayout());
		this.setOpaque(false);
		this.iModel = iModel;

		// Starts with no choices so that the first update() calls initialize().
		iCombo 				= new TGC_TComboBox(iModel, "FileFilter", new Vector(1), new String[0]);		
		iLFileTypesSelected = new BG_TInfoTextArea();
		iLFileTypesSelected.setLineWrap(false);

		add(iCombo, "None");
		add(Box.createHorizontalStrut(4));	
		add(iLFileTypesSelected);
	}
		
	void update() {	
		// The handler is detached while refreshing so the refresh is not taken as a user
		// selection; the handler itself calls update().
		if(iAL != null) {
			iCombo.removeActionListener(iAL);
		}
		
		// Index 0 holds the value vector, and one entry or fewer means it has not been filled yet.
		if(((Vector) iCombo.GetChoices()[0]).size() <= 1) {
			initialize();
		}
		
		iCombo.update();

		recallFTypes();
		
		// The same instance is reused so that removeActionListener above finds it.
		if(iAL == null){
			iAL = new ActionHandler();
		}
		
		iCombo.addActionListener(iAL);
		
	}
		
	

	private void recallFTypes() {
	
		boolean lInitFileTypes = "@FileTypes".equals(iModel.getOption("FileFilter"));
		
		if(lInitFileTypes) {
			@SuppressWarnings("unchecked")
			Vector<String> lValue = (Vector<String>) iModel.getOption("FileTypes");
			iLFileTypesSelected.setText(FileTypes2String(lValue));
		}
		
		// Outside "@FileTypes" mode the text area is hidden but keeps its last text.
		iLFileTypesSelected.setVisible(lInitFileTypes);
	} 
	
	/* -----------------------------------------------------------------------------
	 | private method initialize()
	 *
	 | What:		Initializes the comboboxes
	 |				Is called by update();
	 | Parameter:	-
	 | Return:		-
	 * ----------------------------------------------------------------------------- */
	private void initialize() {

		// Vector to store FileTypes
		Vector lChoices = null;
		
		String[] lChoicesLoc = null;
		
		if(sChoices == null) {
			
			BG_TList lFT;
			
			FS_TProxy lFSProxy	= null;
			
			try {
				// Any failure here yields an empty type list instead of an exception.
				lFSProxy = iModel.GetProxyProvider().GetFileServerProxy();
				
				lFT = lFSProxy.SupportedFileTypes();
			} catch (Throwable t) {
				lFT = new BG_TList(); 
				t.printStackTrace();
			}
			
			
			// fill an array with to be sorted FileTypes plus FullStrings
			String[][] lSortedFTypes = new String[lFT.size()][2];			
			int z = 0;
			for(Enumeration en = lFT.elements() ; en.hasMoreElements() ; ) {				
				String[] lPair	= new String[2];
				lPair[0]		= (String) en.nextElement();
				// The label key is "applications.filetypes." followed by the type value.
				lPair[1]	= Loc.translate("applications.filetypes" + "." + lPair[0]);
				lSortedFTypes[z++] = lPair;					
			}
			
			// Sorted by translated label, so the menu order follows the locale rather than the
			// type values.
			Arrays.sort(lSortedFTypes, new StringArrayComparator());		
			lChoices = new Vector(3 + lFT.size()); 
							

			
			// The fixed entries always take indexes 0 and 1, with the sorted types after them.
			// With 3 supported types, both arrays hold 5 entries.
			lChoices.addElement("@any");
			lChoices.addElement("@FileTypes");
			
			lChoicesLoc = new String[2 + lFT.size()];

			lChoicesLoc[0] = Loc.translate("fft.any");
			lChoicesLoc[1] = Loc.translate("fft.sel");
			
			int i = 2 ;
			for(z=0;z<lSortedFTypes.length;z++) {
				lChoices.addElement(lSortedFTypes[z][0]);	
				lChoicesLoc[i++] = lSortedFTypes[z][1];								
			}
			
			sChoices = lChoices;
			sChoicesLoc = lChoicesLoc;
		}else{
			lChoices = sChoices;
			lChoicesLoc = sChoicesLoc;
		}
		
		iCombo.SetChoices(lChoices, lChoicesLoc);	

	}
	
	/*
	 * Helper method for String generation of the FileTypes
	 */
	private static String FileTypes2String(Vector<String> iFileTypes) {
		// null gives "", an empty vector gives "()", and ["a", "b"] gives "(a, b)".
		String lStr = "";
		
		if(iFileTypes != null) {		
			StringBuffer lSB = new StringBuffer();
			lSB.append("(");
			
			for(Iterator<String> it = iFileTypes.iterator(); it.hasNext(); ) {
				lSB.append(it.next());
				
				if(it.hasNext()) {
					lSB.append(", ");
				}
			}
			lSB.append(")");
			lStr = lSB.toString();
		}
		
		return lStr;
	}

	
	/* ---------------------------------------------------------------------------- 
	 | P R I V A T E    C L A S S E S 
	 * ---------------------------------------------------------------------------- */
	
	/** A Comparator to compare string arrays according to their second element. */
	private static class StringArrayComparator implements Comparator<String[]> {
		public boolean equals(Object iDummy) {
			return (iDummy instanceof StringArrayComparator);
		}
		
		public int compare(String[] iPair0, String[] iPair1) {
			// A null label throws NullPointerException.
			return (iPair0[1].compareTo(iPair1[1]));

		}
	}

	   /**
     * Intercepts changes on the combo box
     */
    private class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent iEvt) {
        	Object lSelection = iCombo.getSelectedItem();
        	
           	// Stored before the dialog opens, so "@FileTypes" stays selected even if the dialog is
           	// cancelled, and choosing it again reopens the dialog.
           	iModel.setOption("FileFilter", lSelection);			// Activate filter selection
           	
           	if("@FileTypes".equals(lSelection)) {
    			// Get proxy to fileserver
    			FS_TProxy lFSProxy =  iModel.GetProxyProvider().GetFileServerProxy();
    			Window lStart = BGUtilities.WindowForComponent(WF_TFilterFTypePanel2.this);
    			WF_TSelectFileTypesDialog lDlg = null;
    			
    			// Without an owning Dialog or Frame no dialog is shown, and the file types stay as
    			// they were.
    			if(lStart instanceof Dialog) {					
    				lDlg = new WF_TSelectFileTypesDialog((Dialog) lStart, lFSProxy);
    			} else if(lStart instanceof Frame) {
    				lDlg = new WF_TSelectFileTypesDialog((Frame) lStart, lFSProxy);
    			}
    			
    			if(lDlg != null) {
    				if(iModel.containsOption("FileTypes")) {
    					lDlg.SetFileTypes( (Vector<String>) iModel.getOption("FileTypes"));
    				}
    				
    				if(lDlg.ShowDialog()) {
    					// Copied into a new Vector before storing. A cancelled dialog leaves
    					// "FileTypes" unchanged.
    					Vector<String> lVec = new Vector<String>(lDlg.GetFileTypes());
    					
    					iModel.setOption("FileTypes", lVec); // store the selected FileTypes
    				}
    			}			
            }
           	// Reattaches this listener and refreshes the file-type text.
           	update();
        }
    }
}
