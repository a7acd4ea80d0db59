/*
 * Shows one ICPro_THandle in an internal frame, with an info panel above a split divider and,
 * below it, a tree table of nodes that has a tool-button column beside it and a feedback panel
 * underneath. When a curve is selected, setSelectedCurve loads it from the application's library
 * as a DGC_THandle, works out whether its reference was found, and passes both to the feedback
 * panel. Update refreshes the table, the info panel and the feedback panel together. Saving goes
 * through the handle: a handle without a name is routed to the Save As dialog, and non-zero
 * library error codes become error messages.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ICPro_TDocument extends ICPro_TAbstractDocument {
    
	/**
	 * This field is static, so all documents share one dialog; each new document replaces it with
	 * a dialog bound to its application window.
	 */
	private static ICPro_TSaveAsWindow iSaveAsDialog;
    
    public static Dimension sDefSize;

    static {
        sDefSize = new Dimension(470, 700);
        // Narrow screens get a narrower frame; for example, on a 1024-pixel-wide screen the
        // default size becomes 400 by 700.
        if (Toolkit.getDefaultToolkit().getScreenSize().width < 1152) {
            sDefSize.width = 400;
        }
    }


    private ICPro_THandle iIcpro;

    private ICPro_TGeneralCurveHandle iSelectedCurve;
    private String iSelectedCurveName;

    private ICPro_TTreeTable    iTreeTable;
    private ICPro_TToolButtonsPanel iToolsPanel;
    private DGC_TInfoPanel        iInfoPanel;
    private ICPro_TFeedBackPanel iFeedBackPanel;

    //==> Constructor
    //
    
    ICPro_TDocument(ICPro_THandle icpro, ICPro_TApplWindow applParent)
    {
        super("", true, true, true, true, applParent);

        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));
        setSize(sDefSize);
        // The minimum size equals the default size, so the frame cannot be resized below it.
        setMinimumSize(sDefSize);

        iIcpro = icpro;
        iSelectedCurve = null;
        iSelectedCurveName = null;
        
        String title = iIcpro.GetName();
        // An unnamed handle gets a unique title plus sICProExtension, but the handle itself stays
        // unnamed, so Save later goes through SaveAs.
        if (title.equals(""))
        {
            title = iApplParent.searchUniqueNameForNewDocument() + ICPro_TApplWindow.sICProExtension;
        }
        setTitle(title);

        iInfoPanel = new DGC_TInfoPanel(iIcpro);

        iTreeTable = new ICPro_TTreeTable(new ICPro_TDataModel(iIcpro, this), this, applParent);
        iToolsPanel = new ICPro_TToolButtonsPanel(iIcpro, applParent, this);
        // iSelectedCurve is still null at this point, so the feedback panel starts empty.
        iFeedBackPanel = new ICPro_TFeedBackPanel(iSelectedCurve, applParent);
        iSaveAsDialog = new ICPro_TSaveAsWindow(iApplParent);
        
        LayoutOnContentPane();

        Update();
        setFocusTraversalPolicy(new MyFocusTraversalPolicy());
        
        // select the first node in the table, delayed until pending events have been handled
        SwingUtilities.invokeLater(new Runnable() { 
            public void run() { 
                iTreeTable.setSelectedRow(0);
            }
        });
    }

    // the treetable get focus
    class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

        /**
         * Gives the tree table the initial focus; the cast holds because the constructor installs
         * this policy on an ICPro_TDocument.
         */
        @Override
        public Component getInitialComponent(JInternalFrame frame) {
           return ((ICPro_TDocument)frame).iTreeTable; 
        }
    
    }


    /**
     * The top of the vertical split holds the info panel; the bottom holds a title, the scrolled
     * tree table with the tool panel to its right, and the feedback panel spanning both columns
     * below.
     */
    private void LayoutOnContentPane()
	{
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		
		GridBagConstraints gc;
		
	    gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(5,6,3,5);
		
		p.add(new JLabel(Loc.translate("dgceditor.label.icpro.TableTitle")), gc);
        JScrollPane sp = new JScrollPane(iTreeTable);
		// The viewport takes the table's background, so the space below the last row matches the
		// rows.
		sp.getViewport().setBackground(iTreeTable.getBackground());

		gc.gridy++;
		gc.fill = GridBagConstraints.BOTH;
		// Weights of 100 give the table cell the spare space; the tool panel then resets weightx
		// to 0, so only the table widens.
		gc.weighty = 100;
		gc.weightx = 100;
		gc.insets = new Insets(0,5,0,5);
		p.add(sp, gc);
		
		gc.gridx++;
		gc.anchor = GridBagConstraints.NORTH;
		gc.weightx = 0;
		gc.insets = new Insets(0,5,0,8);
		p.add(iToolsPanel, gc);

		gc.insets = new Insets(5,5,5,5);
		gc.gridx = 0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.gridy++;
		gc.weightx = 0;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.BOTH;
		p.add(iFeedBackPanel, gc);
		
		JPanel pt = new JPanel(new GridBagLayout());
		// gc still carries gridx 0 and gridy 2 from the previous add, but as the only cell of pt
		// its position has no effect.
		gc.weighty = 1;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(5,5,0,5);
		pt.add(iInfoPanel, gc);
		
		JSplitPane spp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pt, p);
		spp.setBorder(null);
		
        getContentPane().add(spp);
    }


    public void Update()
    {
        iTreeTable.Update();
        
        iInfoPanel.update();
        
        iFeedBackPanel.Update();
    }

    public void UpdateDgc (String name)
    {
        // iSelectedCurveName is set whenever iSelectedCurve is non-null, so either name may match;
        // a match reloads the curve, so the feedback panel shows its current state.
        if (iSelectedCurve != null && (iSelectedCurve.GetName().equals(name) || iSelectedCurveName.equals(name))) {
            setSelectedCurve(name);
        }
    }
    
    public void UpdateDgcCombos () {
        iTreeTable.stopEditing();
        iTreeTable.UpdateDgcCombo();
    }
    
    public void UpdateToolsPanelForSelectedNode(ICPro_TNode node)
    {
      if (iToolsPanel != null)
    	{
    		iToolsPanel.UpdateForSelectedNode(node);
    	}    	
    }
    
    public ICPro_TNode getSelectedICProNode()
    {
    	return iTreeTable.getSelectedICProNode();
    }
    
    
    public void InsertNode (char nodeCode) {
    	iTreeTable.InsertNode(nodeCode);
    }
    
    public void InsertCMYKNodes () {
    	iTreeTable.InsertCMYKNodes();
    }
    
    
    public void RemoveSelectedNode () {

    	iTreeTable.RemoveSelectedNode();
    }
    
    /**
     * A null name clears the selection. A name whose resource ID is 0 gives a warning and also
     * clears it. Old DGC curves are upgraded in place before they are shown. Library error
     * CCURVE_ERR_REF_RESOURCE_NOT_FOUND marks the reference as missing, which the feedback panel
     * shows in red.
     */
    public void setSelectedCurve(String name)
    {        
        // Both fields are cleared first, so any failure below leaves no curve selected.
        iSelectedCurve = null;
        iSelectedCurveName = null;
        
        boolean validRef = true; // assume success
        
        if (name != null) {
            iSelectedCurve = new DGC_THandle(iApplParent.GetLibraryHandle(), name);
            // A resource ID of 0 is taken to mean that the curve was not found in the library.
            if (iSelectedCurve == null || iSelectedCurve.GetResourceID() == 0){
                Msg.warning(this, "dgceditor.resource.WARNING_CURVENOTFOUND", new Object[]{name});
                iSelectedCurve = null;
            }
            else {
                
                if (iSelectedCurve.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_OLD_DGC) {
                    System.out.println("Old dgc, upgrading to new dgc...");
                    iSelectedCurve.Upgrade();
                }
                iSelectedCurveName = name;
        
                // The library's last error is read after the handle has been built and possibly
                // upgraded, so it reflects the latest library call; only
                // CCURVE_ERR_REF_RESOURCE_NOT_FOUND marks the reference as invalid, and any other
                // code leaves validRef true.
                int errid = iApplParent.GetLibraryHandle().GetLastError();
        
                if (errid != 0 && errid == ICPro_TCCurveLibraryHandle.CCURVE_ERR_REF_RESOURCE_NOT_FOUND)
                {
                	validRef = false;
                }
            }
        }
        
        if (iFeedBackPanel != null)
        {
            // A null handle here clears the feedback panel, with validRef still true.
            iFeedBackPanel.setCurve(iSelectedCurve, validRef);
            
            // show the selected dgc if there is a document active already
            iApplParent.getDGCDocToFront(iSelectedCurveName);
        }
    }

    /**
     * Refreshes the whole tree.
     */
    public void RefreshTree()
    {
        iTreeTable.Refresh();
    }


    public String getDocumentName()
    {
    	// Returns null when no handle is held; otherwise it returns the handle's name, which stays
    	// empty until the handle is given one.
    	return iIcpro == null ? null : iIcpro.GetName();
    }
    
    public int GetDocumentType()
    {
        return sICProDoc;
    }

    public String getRootName() {
        // Strips everything from the last dot of the title onwards: "abc.def.ghi" gives "abc.def",
        // and a title without a dot is returned unchanged.
        String s = getTitle();
        int i = s.lastIndexOf('.');
        if (i >= 0) {
            return s.substring(0, i);
        } else {
            return s;
        }
    }

    public boolean prepareToSave()
    {
        // If stopEditing returns false, the table could not commit the open edit, so saving is
        // refused before the info panel is touched.
        if (!iTreeTable.stopEditing())
        {
            Msg.error(this, "dgceditor.icpro.ERR_PREPSAVESTRATEGY", new Object[0]);
            return false;
        }
        iInfoPanel.prepareToSave();

        return true;
    }

    public boolean NeedsSaving()
    {
        return iIcpro.NeedsSaving();
    }


    public boolean Save()
    {		
        // With no name on the handle, saving falls through to SaveAs and its file dialog.
        if (iIcpro.GetName().equals(""))
        {
        	return SaveAs();
        }
        else
        {
        	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	int errid = iIcpro.SaveAs(iIcpro.GetName());
        	// The wait cursor is restored before any error dialog opens; error 0 means success, a
        	// too-high minor version gets its own message, and any other code is shown with its
        	// number.
        	setCursor(Cursor.getDefaultCursor());
            if (errid != 0)
            {
            	if (errid == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH)
                {
    				Msg.error(this, "dgceditor.icpro.ERR_SAVE_VERSIONTOOHIGH", new Object[] {iIcpro.GetName()});
    				return false;
                }
            	
            	Msg.error(this, "dgceditor.icpro.ERR_SAVESTRATEGY", new Object[] {iIcpro.GetName(), new Integer(errid)});		
            	return false;
            }
            else
            {
            	return true;
            }
        }
    }

    
    public boolean SaveAs()
    {
    	if (!iTreeTable.stopEditing())
        {
            Msg.error(this, "Could not save the DGC Strategy.\nPlease specify a valid dotshape name and retry.", new Object[0]); // NIET IN TALEN
            return false;
        }
    	
        // The dialog is pre-filled with the title minus its extension; a false result from the
        // dialog returns false without saving.
        if (iSaveAsDialog.showDialog(ICPro_TApplWindow.StripExtension(getTitle()))) // set defaultname
        {        	
        	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	int errid = iIcpro.SaveAs(iSaveAsDialog.getFileName());	    	
			setCursor(Cursor.getDefaultCursor());

        	if (errid != 0)
            {
            	if (errid == ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH)
                {
    				Msg.error(this, "dgceditor.icpro.ERR_SAVE_VERSIONTOOHIGH", new Object[] {iSaveAsDialog.getFileName()});
                }
            	else
            	{
            		Msg.error(this, "dgceditor.icpro.ERR_SAVESTRATEGY", new Object[] {iSaveAsDialog.getFileName(), new Integer(errid)});
            	}
    			return false;
            }
        	else
        	{
        		// After a successful save, the title is read back from the handle, and Update
        		// refreshes all the panels.
        		setTitle(iIcpro.GetName());
                Update();
                return true;
        	}
        }
        return false;
    }

    
    public ICPro_TGeneralCurveHandle GetCurveHandle()
    {
        return iIcpro;
    }
}
