package com.ralletor.bg.core.dgc.editor;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Abstract document of Intelli-Curve, which is a JInternalFrame with support for dirty flag
 */

public abstract class ICPro_TAbstractDocument extends JInternalFrame {
	/**
	 * Values returned by GetDocumentType, one per document kind.
	 */
	public static final int sDgcDoc     = 1; // type of document for a .dgc file
	public static final int sICProDoc   = 2; // type of document for a .icp file
	public static final int sPressSyncDoc = 3; // type of document for PressSync

	protected ICPro_TApplWindow iApplParent;
    
    ICPro_TAbstractDocument (String iTitle, boolean iResizable, boolean iClosable, boolean iMaximizable, boolean iIconifiable, ICPro_TApplWindow iApplParent) {
        super (iTitle, iResizable, iClosable, iMaximizable, iIconifiable);
        // Registered before iApplParent is set; the listener reads iApplParent only when an event
        // fires.
        addInternalFrameListener(new MyInternalFrameListener());
        this.iApplParent = iApplParent;
        // The close button then neither hides nor disposes the frame. Swing only fires
        // internalFrameClosing, which goes to the application window's DocumentClosing, so the
        // decision to close is made there.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE); // we manage that
    }
    
    public ICPro_TApplWindow getApplParent () { return iApplParent; }
    
    public abstract String getDocumentName ();
	/**
	 * Return the type of this document
	 */
	public abstract int GetDocumentType (); 
    /**
     * Asks the inheriting window to prepare to save, it might display a question window
     * @return true if operation is allowed, false otherwise
     */
    public abstract boolean prepareToSave ();
    /**
     * Return the dirty flag value
     */
    public abstract boolean NeedsSaving ();
    /**
     * Requests SAVE 
     */
    public abstract boolean Save ();
    /**
     * Requests SAVE in a new file
     */
    public abstract boolean SaveAs ();
    /**
     * Asks the document to refresh, when the set has been modified (insert/delete set) and the dgc did not change
     */
    public abstract void Update ();
    /**
     * Asks the document to refresh, when the dgc has changed for a given set
     */
    public abstract void UpdateDgc (String iDgcName);
    /**
	 * update the dgc combobox (event though the name of the dgc may not have been changed, the dgc list might have bee changed 
     */
    public abstract void UpdateDgcCombos ();


	public abstract ICPro_TGeneralCurveHandle GetCurveHandle ();

    /**
     * Forwards activation, closing and closed events to the application window; deactivation,
     * iconify, deiconify and open events are ignored.
     */
    class MyInternalFrameListener implements InternalFrameListener {
        public void internalFrameActivated  (InternalFrameEvent ie) {
            iApplParent.DocumentSelectionChanging (ie);
        }
        public void internalFrameClosed (InternalFrameEvent ie) {
            iApplParent.DocumentWasClosed (ie);            
        }
        public void internalFrameClosing (InternalFrameEvent ie) {
            iApplParent.DocumentClosing (ie);
        }
        public void internalFrameDeactivated (InternalFrameEvent ie) {
        }
        public void internalFrameDeiconified (InternalFrameEvent ie) {
        }
        public void internalFrameIconified   (InternalFrameEvent ie) {
        }
        public void internalFrameOpened      (InternalFrameEvent ie) {
        }
    }
    
}
