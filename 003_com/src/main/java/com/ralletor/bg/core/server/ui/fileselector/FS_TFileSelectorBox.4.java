package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFileDownloader;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * File browser panel that combines a folder tree and a file list and builds their context menus,
 * whose entries depend on the root mode, the folder type, the optional handlers and the licenses.
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable {

    //
    // Fields
    //
    private FS_TFolderSelector      iFolderSelector;
    private FS_TFileSelector        iFileSelector;
    /**
     * Mode 2 suppresses both popup menus entirely.
     */
    private byte                    iRootMode;
    private MenuFileSelector        iMenuFileSelector;

    private FS_IHFHandler           iHFHandler;
    private FS_IJobHandler          iJobHandler;
    private FS_IViewerHandler       iViewerHandler;

    private PL_TProxyProvider       iProxyProvider;

    /**
     * Added as it stands to the job folder menu whenever a job handler is set.
     */
    private FileSelectorAction      iRemoveJobAction;
    private BG_TOpenWithMenu        iOpenWithMenu;

    /**
     * Gates every viewer entry and action; while false, view, compare and compare-board actions do
     * nothing.
     */
    private boolean                 iAcViewerEnableable = true;

    private JPopupMenu createPopupMenuForFileSelector(JPopupMenu menu, Vector< FS_TNode> nodes ) {
        // Root mode 2 suppresses this menu just as it does the folder menu, and null is returned
        // even when a menu was passed in.
        if (iRootMode == 2) {
            return null;
        }
        FS_TNode root = iFileSelector.getRoot();
        // No menu without a root, or when the root is in mode 3.
        if ((root == null) || (root.getRootMode() == 3)) {
            return null;
        }

        // A menu passed in is appended to, not cleared.
        if( menu == null ){
            menu = new JPopupMenu();
        }
        // The finally block below turns the busy indicator off again even if building the menu
        // throws.
        BGUtilities.setGlobalBusyOn(this) ;
        try {
            if( !nodes.isEmpty() ){
                BG_TFileInfo[] fis = null;

                // additional menuentries from application
                Object[] listeners = this.listenerList.getListenerList();

                // The Swing listener list holds pairs of listener class and listener, so stepping
                // by two from the end asks the most recently added popup listener first, and each
                // one's entries appear above those of earlier listeners.
                for ( int i = listeners.length-2 ; i >= 0 ; i-=2 ) {
                    if ( listeners[i] == FS_IPopupListener.class) {
                        // The file info array is built once, only when at least one popup listener
                        // is registered, and the same array is handed to every listener.
                        if( fis == null ){
                            fis = new BG_TFileInfo[nodes.size()];
                            int count = 0;
                            for( Enumeration<FS_TNode> e = nodes.elements() ; e.hasMoreElements() ; ){
                                FS_TNode node = e.nextElement();
                                fis[count++] = node.getInfo();
                            }
                        }

                        JMenuItem[] items = null;
                        // A failing listener is reported and skipped so the remaining listeners
                        // and the built-in entries still appear.
                        try {
                            FS_IPopupListener l = (FS_IPopupListener) listeners[i+1];
                            String toto = l.getClass().getName() ;
                            System.out.println("calling for additional menu entries:" + toto );
                            items = l.popupSelectionChanged( fis );
                            System.out.println(toto + " done.");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Lets say the application does nothing when it returns null for items
                        if (items != null) {
                            for ( int n=0 ; n<items.length ; ++n ){
                                // A null entry in the returned array becomes a separator.
                                if( items[n] == null ){
                                    menu.addSeparator();
                                }
                                else {
                                     menu.add(items[n]);
                                }
                            }
                            // Each listener's block of entries is closed by its own separator.
                            menu.addSeparator();
                        }
                    }
                }
            }

            // FileAction
            boolean sep = false;

            // open
            if (nodes.size() == 1) {
                menu.add(getAction("open"));
                sep = true;
            }

            if( !nodes.isEmpty() ){
                // Open with menu
                if( iOpenWithMenu == null ){
                    iOpenWithMenu = BG_TOpenWithMenu.GetOpenWithMenu(iMenuFileSelector);
                }
                menu.add(iOpenWithMenu);
                sep = true;
            }
            if( !nodes.isEmpty() ){
                // Viewer entries need all three: a viewer handler, a viewer license and the viewer
                // being enableable; the view and compare methods repeat the handler and enableable
                // checks.
                if ( !( iViewerHandler == null) && HasViewerLicense() && iAcViewerEnableable )
                    menu.add(getAction("viewerframe"));
            }

            if( !nodes.isEmpty() ){
                menu.add(getAction("saveToDownloadsFolder"));
                sep = true;
            }

            // The separator appears only if open, open-with or save was added, so an empty
            // selection gets no leading separator.
            if (sep)
                menu.addSeparator();

            boolean hasOneNode = false;

            //Enable copy files option if one or more files is selected
            if( !nodes.isEmpty() ){
                menu.add(new JMenuItem(getAction("copyfiles")));
                hasOneNode = true;
            }
            // Paste and move depend on the clipboard content, not on the selection, so they are
            // offered even with nothing selected. Reading the system clipboard can throw, for
            // instance when it is unavailable; the popup is then built without these entries.
            try {
                if( (iFileSelector.getTransferHandler() != null) &&
                    (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()))) {
                    menu.add(new JMenuItem(getAction("paste")));
                    menu.add(new JMenuItem(getAction("move")));
                    hasOneNode = true;
                }
            }
            catch( Exception e ){
                e.printStackTrace();
            }

            if( !nodes.isEmpty() ){
                if (hasOneNode)
                    menu.addSeparator();

                menu.add(new JMenuItem(getAction("duplicate")));

                // The accelerator is cleared on this menu item only; the action itself keeps its
                // key binding.
                JMenuItem mi = new JMenuItem(getAction("delete"));
                mi.setAccelerator(null);
                menu.add(mi);

                // rename
                if (nodes.size()==1) {
                    mi = new JMenuItem(getAction("rename"));
                    mi.setAccelerator(null);
                    menu.add(mi);
                    menu.add(getAction("changefiletype"));

                    // view
                    if ((iViewerHandler != null) && HasViewerLicense() && iAcViewerEnableable ) {
                        menu.add(getAction("cleanview1F"));
                    }
                }
                hasOneNode = true;

            }

            // compare
            if( !nodes.isEmpty() ){
                if( (iViewerHandler != null) && HasViewerLicense() && iAcViewerEnableable ){
                    if( iViewerHandler.IsCompareSupported() ) {
                        if( hasOneNode )
                            menu.addSeparator();

                        menu.add(getAction("compare"));

                        //only add the UseSelectionForCompare action if there is only one node selected
                        if( nodes.size() == 1 )
                            menu.add(getAction("useSelectionForCompare"));

                        hasOneNode = true;
                    }
                }
            }

            // properties
            if( !nodes.isEmpty() ){
                if (hasOneNode)
                    menu.addSeparator();

                // The icon is removed from this entry only; the shared action keeps its icon.
                menu.add(getAction("properties")).setIcon(null);

                //Enable summary option if more than one file is selected
                if( nodes.size() != 1 )	{
                    menu.add(getAction("summary"));
                }

            }
       }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }

        return menu;
    }

    private JPopupMenu createPopupMenuForFolderSelector( JPopupMenu menu, List<FS_TNode> pickedFolders ) {
        if( iRootMode == 2 ) {
             //Nothing allowed in Fileserver mode
            return null;
        }

        // An empty folder selection gives no menu.
        if (pickedFolders.isEmpty()) {
            return null;
        }

        // Mode 3 blocks the menu only when exactly one folder is picked; a multi-selection is not
        // checked.
        if( pickedFolders.size() == 1 )
        {
            FS_TNode picked = pickedFolders.get(0);
            if( picked.getRootMode() == 3 )
                return null;
        }

        if( menu == null )
            menu = new JPopupMenu();

        BGUtilities.setGlobalBusyOn(this) ;
        try {

            Object[] listeners = this.listenerList.getListenerList();
            BG_TFileInfo[] fis = null;

            boolean sep = false;
            for ( int i = listeners.length-2 ; i >= 0 ; i-=2 ) {
                if ( listeners[i] == FS_IPopupListener.class) {
                    if( fis == null ){
                        fis = new BG_TFileInfo[pickedFolders.size()];
                        int count = 0;
                        for( FS_TNode ptf : pickedFolders ){
                            fis[count++] = ptf.getInfo();
                        }
                    }

                    JMenuItem[] items = null;
                    try {
                        items = ((FS_IPopupListener) listeners[i+1]).popupSelectionChanged( fis );
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Lets say the application does nothing when it returns null for items
                    if (items != null) {
                        for ( int n=0 ; n<items.length ; ++n ) {
                            if( items[n] != null ) {
                                // entries are shown without icons
                                items[n].setIcon(null);
                                menu.add(items[n]);
                            }
                            else {
                                menu.addSeparator();
                            }
                        }
                        menu.addSeparator();
                    }
                }
            }

            if (pickedFolders.size()==1) {
                FS_TNode node = pickedFolders.get(0);
                // Folder types are compared case-insensitively.
                if( node.getType().equalsIgnoreCase( "hotfolder" ) ) {
                    sep = true;
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        // With a job handler, the separator after the upload entries appears only
                        // if restore or import is added below them; without one, it always follows
                        // upload.
                        sep = false;
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restore"));
                            sep = true;
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("importjob"));
                            sep = true;
                        }
                    }

                    if(sep)
                        menu.addSeparator();

                    menu.add( getAction( "newfolder" ) );
                    if ( iHFHandler != null ) {
                        menu.add( getAction( "resethotfolder" ) ) ;
                    }

                    menu.addSeparator();
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.add( getAction( "explorer" ) ) ;
                    }

                    if ( iHFHandler != null ) {
                        menu.addSeparator();
                        menu.add( getAction( "properties" ) ).setIcon(null);

                    }
                }
                else if( node.getType().equalsIgnoreCase( "jobfolder" ) ) {
                    if( iJobHandler != null ) {
                        // opening the job is only offered when the tree root has no URL
                        if( ((FS_TNode) iFolderSelector.getModel().getRoot()).getURL() == null )
                            menu.add(getAction("openjob"));
                        // Let's browse webspace
                        menu.add(getAction("jwebspace"));
                    }

                    menu.addSeparator();
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        menu.addSeparator();
                        // A null task menu array simply adds no task menus.
                        JMenu[] tms = iJobHandler.GetJobTaskMenus( node.getURL() );
                        if( tms != null ) {
                            for ( int i=0 ; i<tms.length ; i++ ) {
                                menu.add(tms[i]);
                            }
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("exportjob"));
                        }

                        // copy/paste for Jobs...
                        if( node.equals( iFolderSelector.getRoot() ) ) {
                            try {
                                if( (iFileSelector.getTransferHandler() != null) &&
                                        (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors())) ) {
                                    menu.addSeparator();
                                    menu.add(new JMenuItem(getAction("paste")));
                                    menu.add(new JMenuItem(getAction("move")));
                                }
                            }
                            catch( Exception e ) {
                                 e.printStackTrace();
                            }

                        }

                        //aecloudjobs
                        if (BG_TPerm.FlexInfo( "aecloudjobs" ) ) {
                            menu.add(new JMenuItem(getAction("movejob")));
                        }

                        // remove Jobs
                        if (iJobHandler != null) {
                            menu.add(iRemoveJobAction);
                        }

                        if (BG_TPerm.FlexInfo( "aecloudenable" ) ) {
                            menu.addSeparator();
                            menu.add(getAction("sharejob"));
                            menu.add(getAction("synchronizejob"));
                        }
                    }

                    menu.addSeparator();
                    menu.add( getAction( "newfolder" ) );
                    if( iViewerHandler != null ) {
                        if( HasViewerLicense() ) {
                            menu.addSeparator();
                            menu.add(getAction( "cleanviewfiles" ));
                        }
                    }
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }
                    if( iJobHandler != null ) {
                        menu.addSeparator();
                        menu.add(getAction( "properties" )).setIcon(null);
                    }
                }
                else if( node.getType().equalsIgnoreCase( "folder" ) ||
                        node.getType().equalsIgnoreCase("FolderHFV") ) {
                    menu.add(getAction("upload"));
                    if( HasFtpLicense() ) {
                        menu.add(getAction("uploadfromftp"));
                    }

                    if( iJobHandler != null ) {
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restoredata"));
                        }
                    }

                    menu.addSeparator();
                    sep = false;

                    boolean djobFolder = false;
                    if( iJobHandler != null ) {
                        // the folder may be an usual one or inside a job
                        // if inside a job, we do not want to create a new one
                        FS_TNode parent = node.getParent();
                        // Walks up the ancestors until a job folder is found; setting parent to
                        // null ends the loop as soon as one is found.
                        while ( !djobFolder && (parent != null) ) {
                            if( parent.getType().equalsIgnoreCase( "jobfolder" ) ) {
                                parent = null;
                                djobFolder = true;
                            }
                            else {
                                parent = parent.getParent();
                            }
                        }
                        // New job is not offered for a folder that already lies inside a job.
                        if( !djobFolder ) {
                            menu.add(getAction("newjob"));
                            sep = true;
                        }

                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction("restore"));
                            sep = true;
                        }

                        if( iJobHandler.ImportAndExportEnabled() ) {
                            menu.add(getAction("importjob"));
                            sep = true;
                        }
                    }

                    // edit actions  ( copy, paste )
                    if( !pickedFolders.isEmpty() ) {
                        if( sep )
                            menu.addSeparator();

                        menu.add(new JMenuItem(getAction("copyfolders")));
                        if( pickedFolders.size() == 1 ) {
                            try {
                                if( (iFileSelector.getTransferHandler() != null) &&
                                        (iFileSelector.getTransferHandler().canImport(iFileSelector, Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()))) {
                                    menu.add(new JMenuItem(getAction("paste")));
                                    menu.add(new JMenuItem(getAction("move")));
                                }
                            }
                            catch( Exception e ){
                                e.printStackTrace();
                            }

                        }

                        sep = true;
                    }

                    if( sep )
                        menu.addSeparator();

                    menu.add(getAction("newfolder"));
                    menu.add(new JMenuItem(getAction("duplicate")));

                    JMenuItem mi1 = new JMenuItem(getAction("delete"));
                    mi1.setAccelerator(null);
                    JMenuItem mi2 = new JMenuItem(getAction("rename"));
                    mi2.setAccelerator(null);
                    menu.add(mi1);
                    menu.add(mi2);

                    if( iHFHandler != null ) {
                        menu.add(getAction("2hf"));
                    }

                    if( iViewerHandler != null ){
                        if( HasViewerLicense() ) {
                            if( djobFolder ) {
                                JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(getAction("autoviewfiles"));
                                // The check mark shows whether the folder is currently of type
                                // FolderHFV; the toggle is offered only for folders inside a job.
                                cbmi.setSelected( node.getType().equalsIgnoreCase("FolderHFV") );
                                menu.add(cbmi);
                            }
                            menu.add(getAction( "cleanviewfiles" ));
                        }
                    }

                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }

                    // properties *per Folder
                    menu.addSeparator();
                    menu.add(getAction( "properties" )).setIcon(null);

                }
                else {
                    menu.add(getAction( "upload" ) );
                    if( HasFtpLicense() )
                        menu.add(getAction( "uploadfromftp" ) );
                    if( iJobHandler != null ) {
                        if( iJobHandler.RestoreEnabled() ) {
                            menu.add(getAction( "restoredata" ) );
                        }
                        if( iViewerHandler != null ) {
                            if( HasViewerLicense() ) {
                                menu.addSeparator();
                                menu.add(getAction( "cleanviewfiles" ) );
                            }
                        }
                    }
                    menu.addSeparator();

                    menu.add(getAction("newfolder"));
                    if (BGUtilities.isSiteLocalServerHost() ) {
                        menu.addSeparator();
                        menu.add( getAction( "explorer" ) );
                    }

                    menu.addSeparator();

                    // properties *per Folder
                    menu.add(getAction( "properties" )).setIcon(null);
                }
            }
            else {
                // insert NewJob
                if( iJobHandler != null ) {
                    boolean allSelectedNotJobFolders = true;
                    try{
                        // Without a job server proxy the checks are skipped and New job stays
                        // offered; an exception during the checks also leaves it offered.
                        if( GetJobServerProxy() != null ) {
                            for ( int i = 0 ; i < pickedFolders.size() && allSelectedNotJobFolders ; ++i ) {
                                BG_TURL url = pickedFolders.get(i).getURL() ;
                                // The first element of the returned list is read as the inside-job
                                // flag.
                                if( (Boolean) GetJobServerProxy().InsideJob( url, false ).get(0) ) {
                                    allSelectedNotJobFolders = false;
                                }
                                if( allSelectedNotJobFolders ) {
                                    if( GetJobServerProxy().ContainsFolderOfJob( url ) != null )
                                        allSelectedNotJobFolders = false;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("EXCEPTION so allow NewJob anyway..." );
                    }

                    if( allSelectedNotJobFolders ) {
                        menu.add( getAction( "newjob" ) );
                        menu.addSeparator();
                    }
                }
                // properties
                menu.add( getAction( "properties" ) ).setIcon(null);
            }
        }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }

        return menu;
    }

    /**
     * Only the first selected node is opened, even when several are selected.
     */
    private void openFile() {
        Vector<FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
        if( nodes != null && !nodes.isEmpty() ){
            FS_TNode node = nodes.elementAt(0);
            try {

                BGUtilities.setGlobalBusyOn(this) ;
                try {
                    String mime = node.getInfo().GetFileType();
                    BGUtilities.OpenURL(node.getURL(), mime, GetFileServerProxy());
                }
                finally {
                    BGUtilities.setGlobalBusyOff(this);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Msg.err( this, Loc.translate("applications.message.FAILED_TO_OPEN_FILE"), e.getLocalizedMessage() );
            }

        }
    }

    private void saveFilesToDownloadsFolder(){
        try {
            Vector<FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
            if( nodes != null && !nodes.isEmpty() ){
                File destFolder = BGUtilities.getDownloadsFolder();
                long size = 0;
                List< BG_TURL> turlList = new ArrayList<BG_TURL>(nodes.size());
                for( FS_TNode node : nodes ){
                    BG_TURL turl = node.getURL();
                    // Sizes are summed to one total for the download, e.g. files of 10, 20 and 30
                    // bytes give 60.
                    size += node.getSize();
                    turlList.add(turl);
                }
                final Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.this);
                BG_TFileDownloader fileDownloader = new BG_TFileDownloader(window, iProxyProvider.GetHost());
                fileDownloader.setDestinationFolder(destFolder);
                // The download runs asynchronously; a failure while preparing it is only printed
                // and never shown to the user.
                fileDownloader.downloadFilesAsync( turlList, size);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doView(boolean doPurge) {
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        BGUtilities.setGlobalBusyOn(this) ;
        try {
            if( doPurge ) {
                // With purging, view info of the whole selection is cleared and checked again
                // before the viewable files are collected.
                Vector< FS_TNode> nodes = iFileSelector.getSelectedNodes() ;
                FS_TNode.purgeViewInfo( nodes, iViewerHandler );
                FS_TNode.checkForIncompleteViewInfo( nodes, iViewerHandler );
            }

            final BG_TFileInfo[] fileInfo = getSelectedViewableFiles();
            // No viewable file means the viewer is not opened; the finally block still clears the
            // busy indicator.
            if ((fileInfo == null) || (fileInfo.length == 0)) {
                return;
            }

            // The window is null when the component is not inside one.
            final Window ancestorWin = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
            iViewerHandler.View(ancestorWin, fileInfo);
        }
        catch( Exception e ) {
            e.printStackTrace();
            Msg.error(this, Loc.translate( "fs.error.viewer", e.getMessage() ), e);
            return;
        }
        finally {
            BGUtilities.setGlobalBusyOff(this);
        }
    }

    private void doCompare() {
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        try {
            Vector< FS_TNode> as = iFileSelector.getSelectedNodes() ;
            boolean artProPlusEngineIsNotAvailable = false;
            for ( FS_TNode n : as ) {
                String type = n.getInfo().GetFileType();
                String engine = iViewerHandler.GetViewEngine(type);
                // Every selected file must map to this engine; a single file of another type
                // rejects the whole comparison with a message.
                if (!"ARTPROPLUSNEW".equals(engine)) {
                    artProPlusEngineIsNotAvailable = true;
                    break;
                }
            }

            if (artProPlusEngineIsNotAvailable) {
                Msg.err( this, Loc.translate("applications.fileselector.notcomparable.MESSAGE"), Loc.translate("applications.fileselector.notcomparable.INFO") );
                return;
            }

            List< String> urls = new ArrayList< String >();
            for ( FS_TNode n : as ) {
                urls.add( n.getURL().toString());
            }

            // A single selection is paired with the file stored on the compare board, if any; with
            // two or more files the board is ignored. An empty selection reaches the browser call
            // as an empty list.
            if( urls.size()==1 ) {
                BG_TFileInfo tfi = iViewerHandler.GetComparerBoardContent();
                if( tfi != null ) {
                     urls.add( tfi.GetURL().toString() );
                }
            }

            iViewerHandler.CompareInBrowser( urls );
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void doUseSelectionForCompare(){
        if( (iViewerHandler == null) )
            return;

        if( !iAcViewerEnableable )
            return;

        Vector< FS_TNode> as = iFileSelector.getSelectedNodes() ;
        // Only a selection of exactly one file is stored on the compare board; any other count
        // leaves the board as it is.
        if( as.size() == 1 ){
            BG_TFileInfo tfi = (as.get(0)).getInfo();
            iViewerHandler.SetCompareBoardContent(tfi);
        }
    }

    /**
     * Returns false without a job handler; otherwise returns whatever the handler reports for the
     * removal.
     */
    private boolean doRemoveJobs(List<BG_TURL> jobs) {
        if( iJobHandler != null ) {
            BG_TURL[] jobArray = new BG_TURL[jobs.size()];
            jobs.toArray(jobArray);
            final Window ancestorWin = BGUtilities.WindowForComponent(this);
            return iJobHandler.RemoveJobs( ancestorWin, jobArray );
        }
        return false;
    }

}
