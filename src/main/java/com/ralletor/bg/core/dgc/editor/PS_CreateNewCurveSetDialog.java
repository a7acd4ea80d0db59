/*
 * A modal dialog that wraps the curve-set choice panel. When OK is pressed, it turns the panel's
 * code into one of three creation calls on the shared curve set, then disposes itself.
 * mHasNewCurveSet starts false and is set only when a creation method reaches its end, so callers
 * check HasNewCurveSet after the dialog closes. The two creation calls that use templates finish
 * and set the flag after a warning, but return early after an error. Creating an empty set first
 * reads the process inks through the ink-info proxy.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.UIManager;

/**
 *  The Modal Dialog for Create New Curve Set.
 */
public class PS_CreateNewCurveSetDialog extends BG_TOptionDialog {

	/** The PS Curve set object, contains all information */
	private PSC_TCurveSet mCurveSet;
	private PS_CreateNewCurveSet	mCreateNewCurveSet;
	private boolean mHasNewCurveSet;
	/**
	 * Wraps the ink-info handle passed in; createNewPS_NoLogic uses it to list the process inks
	 * and to turn each one into a PSC_TInk.
	 */
	private PS_TCMSProxy mCmsProxy;

    /*
     *  Local test entry point.
     */
    
    @SuppressWarnings("unused")
    public static void main(String[] args) {
		
		// Sets up the localization context and the look and feel, then builds the dialog with no
		// parent frame and shows it.
		Properties lProp = new Properties();
		lProp.put("dev.dat.locale", "d://viewstore1//pra1m_sise_presssync//tra__bg//com//ralletor//bg//core//dgc//editor");
		Loc.SetContextProperties(lProp);

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable t ) {
        	t.printStackTrace();
        }
        
        // Load loc stuff
        Loc.addDatabase("dgceditor");

        PSC_TCurveSet calc = new PSC_TCurveSet();
        Cms_THandle mCmsProxy = new Cms_THandle();
        PS_CreateNewCurveSetDialog changeThresholdDlg = new PS_CreateNewCurveSetDialog(null, calc, mCmsProxy);
        changeThresholdDlg.setVisible(true);
    }
  
    
	/** Creates new modal dialog to manage curvesets 
	 *  @wbp.parser.constructor */
    public PS_CreateNewCurveSetDialog(Frame parent, PSC_TCurveSet curveSet, ICPro_IInkInfo cmsproxy) {
		super(parent);

		mCurveSet = curveSet;
		mCmsProxy = new PS_TCMSProxy(cmsproxy);
		mHasNewCurveSet = false;
		setResizable(false);
		setTitle(Loc.translate("dgceditor.prsync.title.CREATE_CURVESET")); 
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);	
		mCreateNewCurveSet = new PS_CreateNewCurveSet(mCurveSet);
		setContent (mCreateNewCurveSet);

		getYesButton().setText(Loc.translate("dgceditor.label.OK"));
		getYesButton().setVisible(true);
		getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
		getCancelButton().setVisible(true);
		// Because the dialog is modal, setVisible blocks until it is disposed, so HasNewCurveSet
		// can be read as soon as the caller continues.
		setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		pack();
		// Replaces the size that pack() worked out with a fixed 400 by 300.
		setSize (400, 300);
		setLocationRelativeTo(null);

		// dialog result button is OKButton
		getYesButton().addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent aEvent) {
				
				// The panel returns only 1, 2 or 3, meaning standard template, existing set and
				// empty set.
				int CurveSetOption = mCreateNewCurveSet.okButtonActionPerformed();
				switch(CurveSetOption) {
				 case 1:
					 createNewPS_CurveSetFromStandard();
					 break;
				 case 2:
					 createNewPS_CurveSetFromExisting();
					 break;
				 case 3:
					 createNewPS_NoLogic();
					 break;
				 default:
					 break;
				}
				// The dialog is disposed whether or not creation worked; any error has already
				// been shown by then.
				dispose();
			}
		});
    }

	
	/**
	 * ask if we have a new created curveset.
	 */
	public boolean HasNewCurveSet() {
		return mHasNewCurveSet;
	}
	
	void createNewPS_CurveSetFromStandard() {
		try {
			
			// A standard template is created with a null root path, while an existing set is given
			// a root path (see below).
			mCurveSet.createCurveSetFromTemplate(mCreateNewCurveSet.getCurveSetStandard(), null);
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {

			// An error shows a message and returns with the flag still false; any other exception
			// shows a warning, and the set is still counted as created.
			if (e.isError()) {
				PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, e, this, Loc.translate("dgceditor.prsync.ERR_CREATEFROMTEMPLATE", mCreateNewCurveSet.getCurveSetStandard()));
				return;
			}
			PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, e, this, mCreateNewCurveSet.getCurveSetStandard());
		}
		mHasNewCurveSet = true;
	}
	
	void createNewPS_CurveSetFromExisting() {
		String existingLogic = mCreateNewCurveSet.getCurveSetExisting();
		// Existing sets go through the same template call as standard ones, with this root-path
		// text added; the error message includes it in brackets.
		String rootPath		= "<defaultDGCRoot>";
		try {
			
			mCurveSet.createCurveSetFromTemplate(existingLogic, rootPath);
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {

			if (e.isError()) {
				PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, e, this, Loc.translate("dgceditor.prsync.ERR_CREATEFROMEXISTING", "[" + rootPath + "] " + existingLogic));
				return;
			}
			PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, e, this, mCreateNewCurveSet.getCurveSetExisting());
		}
		mHasNewCurveSet = true;
	}
	
	void createNewPS_NoLogic() {
		
    	ICPro_IInkInfo inkInfo = mCmsProxy.getHandle();		
		
		Vector<Cms_TInk> v;
		try {
			// A failed or null ink query returns without creating anything, so the flag stays
			// false.
			v = inkInfo.GetListOfCMSInks(true, "process");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (v == null) {
			return;
		}
		PSC_TInk ink[] = new PSC_TInk[v.size()];
		// Leaves room for every ink but one, since one process ink is expected to be black; the
		// count check below stops any write past the end.
		PSC_TInk nonBlackInks[] = new PSC_TInk[v.size() - 1];
		int nonBlackCount = 0;

		for (int i=0; i < v.size(); i++) {
			Cms_TInk inkInfoK = v.get(i);
			
			ink[i] = mCmsProxy.createInk(inkInfoK);
			// non-black inks are collected without gaps, whatever the position of black
			if (!inkInfoK.getBGInkName().equalsIgnoreCase("black") && nonBlackCount < nonBlackInks.length) 
				nonBlackInks[nonBlackCount++] = ink[i];
		}
		
		try {
			
			// Creates a curve set with no logic from the full ink list and the non-black subset.
			mCurveSet.createCurveSet(PSC_TLogic.NONE, ink, nonBlackInks);
			
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
		  
			// Every answer from the message leads to the return below, so the flag stays false
			// after any failure here.
			switch(PS_ManageCurveSetsPanel.showErrorOrWarningMessage (true, e, this, Loc.translate("dgceditor.prsync.ERR_CREATE")))
			{
				case javax.swing.JOptionPane.YES_OPTION:
					break;
				case javax.swing.JOptionPane.NO_OPTION:
					break;
				case javax.swing.JOptionPane.CANCEL_OPTION:
					break;
			}
			return;						
		}	
		mHasNewCurveSet = true;
	}
}
