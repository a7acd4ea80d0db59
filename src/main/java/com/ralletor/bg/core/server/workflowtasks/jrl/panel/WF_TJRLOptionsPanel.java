package com.ralletor.bg.core.server.workflowtasks.jrl.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Options panel for the JRL task. It holds a location combo, a "continue after time" checkbox with
 * its time reminder, and an error-when-no-selection checkbox.
 */
public class WF_TJRLOptionsPanel extends TGF_TAbstractOptionsPanel
{	
	
	/** Loads local databases **/ 
	static {
	 	Loc.addDatabase("workflowtasks"); 
	}	
	
	 /* ----------------------------------------------------------------------------	 
	 | P r i v a t e  m e m b e r   V a r i a b l e s
	 * ---------------------------------------------------------------------------- */
	
	private OptionsModel			iModel	= (OptionsModel) getModel();
	private TGC_TSmartCombo			iLocation;
	private TGC_TCheckBox			iErrorWhenNoSelection;
	private TGC_TCheckBox			iQuitWaiting;
	private PL_TReminder 			iQuitWaitingWhen;
	
	 /* ----------------------------------------------------------------------------	 
	 * C o n s t r u c t o r
	 * ---------------------------------------------------------------------------- */
	public WF_TJRLOptionsPanel() 
	{
	 	// This must be an OptionsModel, because the iModel field initializer casts getModel() and
	 	// runs only after this super call returns.
	 	super(new OptionsModel());
	
	 	// Create titled border
		this.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		
		// Create the controls
		build();
		
		// Registered after build() so the handler never runs before the controls exist.
		iModel.addOptionChangeListener( new OptionChangeHandler());
	
	}
	 	

	
	/* ----------------------------------------------------------------------------	 
	 | P u b l i c   M e t h o d s
	 * ---------------------------------------------------------------------------- */
	public  void                                update() {
		try {
			iLocation.update();
			iQuitWaiting.update();
			try {
				
				// The reminder is not bound to the model, so its value is copied from
				// "cont.time.val" here and written back in launch(). A failure is only printed, so
				// the remaining controls still refresh.
				iQuitWaitingWhen.Set(iModel.getOption("cont.time.val")); 																
				
			} catch(Throwable t) {
				t.printStackTrace();
			}
			
			// Enabling follows the "cont.time" value in the model, not the checkbox itself.
			updateQuitTimePanel();			
			iErrorWhenNoSelection.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void launch() {
		try{
			// A failure here is only printed and does not stop the launch.
			iModel.setOption("cont.time.val", iQuitWaitingWhen.Get());		
		}catch(Throwable t){
			t.printStackTrace();
		}	
	}  
	
	
	
	/* ----------------------------------------------------------------------------	 
	 | P r i v a t e   M e t h o d s
	 * ---------------------------------------------------------------------------- */
		private void build() {
				
		// This text control is never added to the panel. It only supplies the name template passed
		// to the location combo.
		T_TName lNameTemplate = (new TGC_TTemplateText(iModel,"dummy")).setTemplate("jrl",true,true);
		Vector lOptVals = new Vector(2);
		lOptVals.addElement("orig");
		
		// Init Location where files should be retrieved
		String[] lOptStr = new String[1];
		lOptStr[0] = Loc.translate("jrl.val.orig");
		
		// Values and labels are parallel: the single value "orig" is shown as the translation of
		// "jrl.val.orig".
		iLocation = new TGC_TSmartCombo(iModel, "location", lOptVals, lOptStr, lNameTemplate);

		// Init Quit Time panel
		iQuitWaiting = new TGC_TCheckBox(iModel, Loc.translate("jrl.cap.timeexc"), "cont.time", false);
		
		iQuitWaitingWhen = new PL_TReminder(null , 1);
		
		// Init Dlg checkbox, if no file to continue task have been selected 
		iErrorWhenNoSelection = new TGC_TCheckBox(iModel, Loc.translate("jrl.cap.errnosel"), "errwhennoout");
		
		// Quit - time box
		BG_TParameterBox lQuitTimeBox = new BG_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 4);
		// Keep the checkbox and reminder together, because updateQuitTimePanel toggles everything
		// under the checkbox's nearest JPanel ancestor.
		lQuitTimeBox.add(iQuitWaiting);
		lQuitTimeBox.add(iQuitWaitingWhen);
		
		TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
		setLayout(new BG_TPageBoxLayout());
		
		// Init Panels structure
		// 1.
		add(new TGC_TParameterContainer(lGroup, iLocation, Loc.translate("jrl.lab.loc"), true));

		// 2.
		add(TGC_TParameterSeparator.createGradientSeparator());
		
		// 3.
		add(new TGC_TParameterContainer(lGroup, lQuitTimeBox, Loc.translate("waitfil.cap.coll1"), true));
		add(new TGC_TParameterContainer(lGroup, iErrorWhenNoSelection));
	}
	
	/**
	 * Before the checkbox sits inside a JPanel no ancestor is found, and only the error checkbox
	 * is toggled.
	 */
	private void updateQuitTimePanel() {
		JPanel lDetailledQT = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, iQuitWaiting);
		
		boolean lIsQuitWaitingOn = iModel.IsQuitWaitingOn();
		
		if(lDetailledQT != null) {				
			// "Continue Task by option" - checkbox is an exception
			setDeepEnabled(lDetailledQT, iQuitWaiting, lIsQuitWaitingOn);
		}
	
		// Update ErrorIfNoSelection checkbox
		iErrorWhenNoSelection.setEnabled(lIsQuitWaitingOn);
	
	}

	/**
	 * Children are set depth-first, before their parent. iComponent itself is left unchanged, and
	 * iToIgnore is skipped although its own children are still set. Only JComponent children are
	 * descended into.
	 */
	private static void setDeepEnabled(JComponent iComponent, JComponent iToIgnore, boolean iFlag) {
		
		Component[] lChildren = iComponent.getComponents();
		
		for(int j=0; j<lChildren.length; j++) {
			if(lChildren[j] instanceof JComponent) {
				setDeepEnabled((JComponent) lChildren[j], iToIgnore, iFlag);
			}							
			
			if(!lChildren[j].equals(iToIgnore))
			{	
				lChildren[j].setEnabled(iFlag);
			}
		}
	}
	

	
	/* ----------------------------------------------------------------------------	 
	 | P r i v a t e   c l a s s   O p t i o n C h a n g e  H a n d l e r 
	 * ---------------------------------------------------------------------------- */
	private class OptionChangeHandler implements TGF_IOptionChangeListener {

		public void optionChange(TGF_TOptionChangeEvent iEvt) {
			String lOpt = iEvt.getOptionName();

			
			// Changes to other options do not affect enabling.
			if(lOpt.equals("cont.time")) {
				updateQuitTimePanel();
			}
		}
		
	}

	
	/* ----------------------------------------------------------------------------	 
	 | P r i v a t e   c l a s s   O p t i o n s M o d e l 
	 * ---------------------------------------------------------------------------- */
	private static class OptionsModel extends TGF_TDefaultOptionsModel {
		public OptionsModel() {
			super();
			
			setAllowPublicParameters(false);
		}

		/**
		 * A missing option counts as off, and a non-Boolean value throws ClassCastException.
		 */
		private boolean IsOptOn(String iOptName) {
			Boolean lOption = (Boolean) getOption(iOptName);
			boolean lAutoOn = lOption != null ? lOption.booleanValue() : false;
			
			return lAutoOn;
		}
		
		boolean IsQuitWaitingOn() {
			return IsOptOn("cont.time");
		}
		
		public boolean IsOutputSectionDisabled() {
			return true;
		}
	}	

}
