/*
 * Wraps a file selector box in a panel and passes its selection changes on to registered
 * listeners. It also deselects files that a process listener reports as handled. Selection events
 * that are still adjusting are skipped, so listeners see only the settled selection as an array of
 * file infos. The panel records the root it last gave the box and counts root changes, so callers
 * can tell whether a root was ever set. Find, search and criteria actions come from the box's
 * scope bar, which this panel's factory builds.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_IListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_IScopeBarFactory;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.fileselector.FS_TSelectionEvent;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JPanel;

class TGFS_TDataInputPanel extends JPanel implements
    FS_IListener, TGFS_IFileSelectionProcessListener
{
    private FS_TFileSelectorBox iFileSelectorBox;
    private Vector<TGFS_IFileSelectionChangeListener>  iListeners;
    /**
     * Counts calls rather than tracking a value, so IsRootSet is true after the first SetRoot even
     * if that root was null.
     */
    private int     iSetRootCalls   = 0;
    private BG_TURL iRoot           = null;

    TGFS_TDataInputPanel(PL_TProxyProvider aProxyProvider, byte aSelectorType, boolean aAllowMultiSelection)
    {
        super(new BorderLayout());

        iFileSelectorBox = new FS_TFileSelectorBox(aProxyProvider, null, aSelectorType, aAllowMultiSelection, false);
        // The factory is installed right after creating the box, so the scope bar it builds is a
        // PL_TScopeBar, which the action getters below cast to.
        iFileSelectorBox.setScopeBarFactory(new MyScopeBarFactory());

        iListeners = new Vector<TGFS_IFileSelectionChangeListener>(2);
        // Registers this panel with the box so box selection events reach selectionChanged.
        iFileSelectorBox.addListener(this);
        add(iFileSelectorBox, BorderLayout.CENTER);
    }
    
    Object[] getToolbarItems(){
    	return iFileSelectorBox.getToolbarItems();
    }

    BG_TScopeBar getScopeBar(){
    	return iFileSelectorBox.getScopeBar();
    }
	
	Action getFindAction() {
		BG_TScopeBar sb= iFileSelectorBox.getScopeBar();
		// The cast depends on the scope bar having come from MyScopeBarFactory; a scope bar of
		// another type would raise ClassCastException here.
		return ((PL_TScopeBar)sb).getFindAction();
	}

	Action getSearchAction() {
		BG_TScopeBar sb= iFileSelectorBox.getScopeBar();
		return ((PL_TScopeBar)sb).getSearchAction();
	}

	Action getToggleSearchCriteriaAction() {
		BG_TScopeBar sb= iFileSelectorBox.getScopeBar();
		return ((PL_TScopeBar)sb).getToggleSearchCriteriaAction();
	}
	
    void SetCustomRoot(String aResourceName)
    {
        iFileSelectorBox.setCustomRoot(aResourceName);
    }

    void SetRoot(BG_TURL aRoot, boolean aUserFilter){
        // The counter is raised before the box call, so if setRoot throws, IsRootSet reports true
        // while getRoot still returns the previous root.
        iSetRootCalls++;
        iFileSelectorBox.setRoot(aRoot, aUserFilter);
        iRoot = aRoot;
    }

    BG_TURL getRoot()
    {
        return iRoot;
    }

    boolean IsRootSet(){
        return iSetRootCalls>0;
    }

    FS_TFileSelectorBox GetFileSelectorBox()
    {
        return iFileSelectorBox;
    }

    public Dimension getPreferredSize()
    {
        // Fixed at 600 by 300 whatever the content, which sets the panel's preferred size in a
        // layout.
        return new Dimension(600, 300);
    }

    void SizeColsToFit()
    {
        iFileSelectorBox.sizeColumnsToFit(-1);
    }

    void addPopupListener(FS_IPopupListener aPopupListener){
        iFileSelectorBox.addPopupListener(aPopupListener);
    }

    void removePopupListener(FS_IPopupListener aPopupListener){
        iFileSelectorBox.removePopupListener(aPopupListener);
    }

    /**
        method from the TGFS_IFileSelectionProcessListener interface;
        deselects the already processed files in the file selector.
    */
    public void FileSelectionProcessed(Object[] aObjectArray) throws Exception{
        // A null array is ignored; every element must be a BG_TFileInfo, or the cast throws out of
        // this method.
        if(aObjectArray==null){
            return;
        }
        Vector objectsToDeselect = new Vector(aObjectArray.length);
        for(int idx=0;idx<aObjectArray.length;idx++){
            objectsToDeselect.addElement((BG_TFileInfo)aObjectArray[idx]);
        }
        iFileSelectorBox.deselectByInfo(objectsToDeselect);
    }

    void addFileSelectionChangeListener(TGFS_IFileSelectionChangeListener aFileSelectionChangeListener){
        iListeners.addElement(aFileSelectionChangeListener);
    }

    void removeFileSelectionChangeListener(TGFS_IFileSelectionChangeListener aFileSelectionChangeListener){
        iListeners.removeElement(aFileSelectionChangeListener);
    }

    public void selectionChanged(FS_TSelectionEvent e)
    {
        // Intermediate events during a drag or range selection are dropped, so listeners run once
        // per settled selection.
        if (e.getValueIsAdjusting()) {
            return;
        }

        try {

            BG_TFileInfo[] selectedObjects = getSelectedObjects();
            // At debug level 4 and above, each selected file is printed, with each entry followed
            // by a separator line.
            if(TGFS_TDBG.OnLevel(4)){
                for( int idx=0; idx<selectedObjects.length; idx++ ){
                    System.out.println(selectedObjects[idx].toString());
                    System.out.println("-----------");
                }
            }

            // Listeners are called in registration order; if one throws, the rest are skipped, and
            // the error is printed and shown as an unhandled-exception message.
            for( int idx=0; idx<iListeners.size(); idx++ ){
                TGFS_IFileSelectionChangeListener changeListener = iListeners.elementAt(idx);
                TGFS_TDBG.TypeC(1, this, "triggering FileSelectionChanged on:"+changeListener.getClass().getName());
                changeListener.FileSelectionChanged(selectedObjects);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            Msg.error(this, "applications.message.Unhandled_Exception", new Object[] { t.toString() });
        }
        // Logged whether or not a listener failed, because the catch above swallows every
        // Throwable.
        TGFS_TDBG.TypeC(1, this, "selectionChanged done");
    }
    
    private BG_TFileInfo[] getSelectedObjects() {
        // The box's selection is copied into a typed array; any element that is not a BG_TFileInfo
        // makes copyInto throw ArrayStoreException.
        Vector selected = iFileSelectorBox.getSelected();
        BG_TFileInfo[] fileInfos = new BG_TFileInfo[selected.size()];
        selected.copyInto(fileInfos);
        return fileInfos;
    }
    
    private class MyScopeBarFactory implements FS_IScopeBarFactory{
        /**
         * Builds the scope bar with the box's search field and default predicate.
         */
        public BG_TScopeBar createScopeBar(BG_TSearchField aSearchField, BG_TCompoundPredicate aDefaultPredicate) {
            PL_TScopeBar scopeBar = new PL_TScopeBar();
            scopeBar.setSearchField(aSearchField);
            scopeBar.setDefaultPredicate(aDefaultPredicate);
            return scopeBar;
        }
    }
}
