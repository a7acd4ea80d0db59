package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel GUI (Graphical User Interface).
 * <P>
 * The panel contains the Device Specific Options and the corresponding widgets
 * used to modify it.
 * 
 */

class PSOut_TDeviceSpecificOptionsPanel extends JPanel
{
	private PSOut_TOptionsModel iModel;
	private Hashtable iPPDUIOptions;
	private Hashtable iPPDJCLUIOptions;
	private JPanel iMainPanel;
	private BG_TGridPanel iPanel;
	/**
	 * Each option whose "KeyName" is in this list gets no row in the panel.
	 */
	private Vector iExceptionUIOpts;
/**
	 * Construct the GUI (Graphical User Interface) for the device specific options panel.
	 * @param pModel  Model that contains the options.
	 */
	PSOut_TDeviceSpecificOptionsPanel ( PSOut_TOptionsModel pModel ) {
		super ( new BorderLayout( 200, 70 ) );

		setBorder(
			new TitledBorder(
				Loc.translate ( "apdlout.ps.caption.deviceSpecificOptions" )
			)
		);
		iModel = pModel;
		iExceptionUIOpts = new Vector();
		iExceptionUIOpts.addElement("PageRegion");
		iExceptionUIOpts.addElement("PageSize");
		iExceptionUIOpts.addElement("MirrorPrint");
		iExceptionUIOpts.addElement("Resolution");
		iExceptionUIOpts.addElement("NegativePrint");
		iMainPanel = new JPanel ( new BorderLayout( 5, 5 ) );
		iMainPanel.setBorder(new EmptyBorder (5, 5, 15, 15) );
		JScrollPane lSP_deviceSpecificOptions = new JScrollPane(iMainPanel);
		lSP_deviceSpecificOptions .setBorder(new EmptyBorder (1, 1, 1, 1) );
		add(lSP_deviceSpecificOptions,BorderLayout.CENTER);
		iPanel = null;
	}
	/**
	 * If the options ppdname and ppdtype are defined, which means a device Type is selected, 
	 * build the Device Specific Options UI.
	 * <P>If a Device Specific Options UI already exists, hide it before 
	 * adding the new UI
	 */

	private void updateDeviceSpecificOptionsPanel(){
		// isOptionNil is true for an unset option, so the panel is rebuilt only when both ppdname
		// and ppdtype are set.
		boolean lPPDName = iModel.isOptionNil ("ppdname");
		boolean lPPDType = iModel.isOptionNil ("ppdtype");
		if((!lPPDName) && (!lPPDType)) {

			// The previous grid stays inside iMainPanel but is hidden, so only the newest grid is
			// visible.
			if ( iPanel != null)iPanel.setVisible(false); 
			iPanel = addDeviceSpecificOptionsToPanel();
		} else {
		 	System.out.println ("There are no Device Types selected !"); 
		}
	}
	
	/**
	 * Create a new panel that contains the Device Specific Options UI 
	 * and return this panel.
	 */
	private BG_TGridPanel addDeviceSpecificOptionsToPanel() {

		// Rows are addressed by the counter i. Column 0 holds the label and column 1 the combo
		// box.
		BG_TGridPanel lPanel = new BG_TGridPanel(18, 2, false);
		lPanel.setInsets (new Insets( 0, 0, 0, 0));
		iMainPanel.add(lPanel);
		String lKeyName;
		Vector lOpt,lValue;
		JLabel lLabel;
		BG_TDataBlock lNameTrns;

		int i=0;
		String lKey, lUOC;
		iPPDUIOptions = iModel.getPPDUIOptions();
		iPPDJCLUIOptions = iModel.getPPDJCLUIOptions();
  
		// The empty grid is returned; it has already been added to iMainPanel.
		if (iPPDUIOptions == null || iPPDUIOptions.getClass().toString().equals("ILLEGAL")) {
			System.out.println ("There are no Device Specific Options");
			return lPanel;
		}
	
		Enumeration lUiOptionEnum = iPPDUIOptions.keys();
		Hashtable lHash2;
		Enumeration lOptionsEnum2;

		 while( lUiOptionEnum.hasMoreElements()){
			lKey = (String )lUiOptionEnum.nextElement();
			lHash2 = (Hashtable)iPPDUIOptions.get(lKey);
			// look for the option whose "Order" matches the current row
			lOptionsEnum2 = iPPDUIOptions.keys();
			while( lOptionsEnum2.hasMoreElements()){
				lUOC = (String )lOptionsEnum2.nextElement();
								
				Integer lOrder = (Integer) (((Hashtable)iPPDUIOptions.get(lUOC)).get("Order"));
				 if (lOrder == null) break;
				 else if(lOrder.intValue() == i){
					 lKey = lUOC;
					 lHash2 = (Hashtable)iPPDUIOptions.get(lUOC);
					 break;
				}
			}

			lKeyName = (String)lHash2.get("KeyName");
			if(!iExceptionUIOpts.contains(lKeyName)){

				lOpt = (Vector)lHash2.get("Opt");
				lValue = (Vector)lHash2.get("Value");
				
				Vector lSortedOpt = getDeviceSpecificOptionsVector(lOpt, lValue);
				// Element 0 is only the current-setting placeholder, so a combo box needs at least
				// one real option. An empty vector (no usable values) is skipped.
				if(lSortedOpt.size()>1){
					String[] lSortedOptStr = getDeviceSpecificOptionsString( lSortedOpt ,lOpt, (Vector)lHash2.get("OptTrns"));
					lNameTrns = (BG_TDataBlock)lHash2.get("NameTrns");
					TGC_TLabel lLabel4 = new TGC_TLabel();
					lLabel4.setText ((lNameTrns!= null ? 
						iModel.TranslateFromHex(lNameTrns.GetData(), lNameTrns.GetSize()): 
						iModel.TranslateFromHex(lKey))+":");
						TGC_TComboBox lComboBox = new TGC_TComboBox(iModel,
					lKeyName, lSortedOpt, lSortedOptStr) ;
					lComboBox.setAllowPublicParameterSupport( false );
					// The option is registered with the null value before the combo box is placed
					// and updated.
					iModel.registerDeviceSpecificOption( lKeyName, BG_TAnyNull.sInstance );
					lPanel.add(i,0,  lLabel4,GridBagConstraints.WEST,GridBagConstraints.NONE);	
					lPanel.add(i,1,lComboBox, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
					lComboBox.update();
				}
			}
		// i advances for every entry, including excluded and skipped ones, so those rows stay
		// empty.
		i++;	
		}
		// JCL options continue the row numbering after the UI options, and their "Order" values
		// are matched against this continued counter.
		if (iPPDJCLUIOptions != null) {
			lUiOptionEnum = iPPDJCLUIOptions.keys();
			while( lUiOptionEnum.hasMoreElements()) {
				lKey = (String )lUiOptionEnum.nextElement();
				lHash2 = (Hashtable)iPPDJCLUIOptions.get(lKey);
				lOptionsEnum2 = iPPDJCLUIOptions.keys();
				while( lOptionsEnum2.hasMoreElements()) {
					lUOC = (String )lOptionsEnum2.nextElement();                                
					Integer lOrder = (Integer) (((Hashtable)iPPDJCLUIOptions.get(lUOC)).get("Order"));
					if (lOrder == null) break;
					else if(lOrder.intValue() == i){
						lKey = lUOC;
						lHash2 = (Hashtable)iPPDJCLUIOptions.get(lUOC);
						break;
					}
				}

				lOpt = (Vector)lHash2.get("Opt");
				lValue = (Vector)lHash2.get("Value");
				Vector lSortedOpt = getDeviceSpecificOptionsVector(lOpt, lValue);
				if (lSortedOpt.size()>1) {
					String[] lSortedOptStr = getDeviceSpecificOptionsString( lSortedOpt ,lOpt, (Vector)lHash2.get("OptTrns"));
					lKeyName = (String)lHash2.get("KeyName");
					lNameTrns = (BG_TDataBlock)lHash2.get("NameTrns");
					lLabel = new JLabel();
					lLabel.setText ((lNameTrns!= null ? 
					iModel.TranslateFromHex(lNameTrns.GetData(), lNameTrns.GetSize()): 
					iModel.TranslateFromHex(lKey))+":");
					TGC_TComboBox lComboBox = new TGC_TComboBox(iModel, lKeyName, lSortedOpt, lSortedOptStr) ;
					iModel.registerDeviceSpecificOption( lKeyName, BG_TAnyNull.sInstance );
					// JCL options are registered both as device specific and as JCL options.
					iModel.registerJCLDeviceSpecificOption( lKeyName, BG_TAnyNull.sInstance );
					lPanel.add(i,0, lLabel, GridBagConstraints.WEST,GridBagConstraints.NONE);	
					lPanel.add(i,1,lComboBox, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
					lComboBox.update();                                    
				}
			i++;
			}
		}
		return lPanel;
	}

	/**
	 * Call method to update all UI elements in this panel.
	 */
	void update() {
		updateDeviceSpecificOptionsPanel();
	}

	/**
	 * Get the device specific options and translate them
	 * according to the translation set.
	 * The options are put in a String array
	 * @param opt sorted options, used for the size of the result
	 * @param value original ppd options
	 * @param valueTrns Vector containing the translation data 
	 * @return String[] the value according the current language. The first value is the current setting.
	 */

	private String[] getDeviceSpecificOptionsString(Vector opt, Vector value, Vector valueTrns) {

		// The result is as long as the sorted vector. Index 0 is the caption and each
		// non-PrinterDefault entry fills the next slot, so slot j lines up with sorted element j.
		String[] lStrSorted = new String[opt.size()];
		lStrSorted[0] = Loc.translate ( "apdlout.caption.list.currentSetting" );
		BG_TDataBlock lBlock1;
		int j =1;
		for (int k=0;k<value.size();k++){
			if(!(value.elementAt(k)).equals("PrinterDefault")){
				lBlock1 = null;

				// A BG_TDataBlock translation wins, then a string translation, then the raw option
				// name. Each is passed through TranslateFromHex.
				if(valueTrns.elementAt(k) != null){
					if(valueTrns.elementAt(k) instanceof BG_TDataBlock){
						lBlock1 = (BG_TDataBlock)valueTrns.elementAt(k);
					} else
						lStrSorted[j] = (String)valueTrns.elementAt(k);
				} else if(value.elementAt(k) != null){
					lStrSorted[j] = (String)value.elementAt(k);
				}
				if(lBlock1 != null){
					lStrSorted[j] = iModel.TranslateFromHex(lBlock1.GetData(), lBlock1.GetSize())  ;
				} else {
					lStrSorted[j] = iModel.TranslateFromHex(lStrSorted[j]);
				}
				j++;
			}
		}
		return lStrSorted;
	}
	
	/**
	 * Get the device specific options, skipping the printer default ones.
	 * If no option has a non-empty value, an EMPTY vector is returned.
	 * The group of options is used to detect if the combobox has to be created.
	 * @param opt original ppd options
	 * @param value current value
	 * @return Vector the options. The first value stands for the current setting.
	 */

	private Vector getDeviceSpecificOptionsVector(Vector opt, Vector value) {

		boolean lOneTimeOnly = false;
		Vector lStrSorted = new Vector();
		
		// The placeholder at index 0 matches the current-setting caption added in
		// getDeviceSpecificOptionsString.
		lStrSorted.addElement(BG_TAnyNull.sInstance);

		// opt is indexed by value's positions, so it must be at least as long as value.
		for (int k=0;k<value.size();k++){
			// A single null option discards the whole group, so no combo box is built.
			if(opt.elementAt(k) == null) return new Vector();
			else if(!(opt.elementAt(k)).equals("PrinterDefault")){
				// The group is kept only if some non-PrinterDefault entry has a non-empty value.
				// Example: opt [PrinterDefault, A4, A3] with value ["", "x", ""] gives [null, A4,
				// A3], while all-empty values give an empty vector.
				if((value.elementAt(k) != null)&&
				(((String)value.elementAt(k)).length()!=0)){
					lOneTimeOnly = true;
				}
				lStrSorted.addElement( opt.elementAt(k) );
			}
		}
		if(lOneTimeOnly == true){
			return lStrSorted;
		}	else
			return new Vector();

	}

}
