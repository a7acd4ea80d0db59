package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Implements a transfer handler for file and folder selectors,
 * providing support for transferring files/folders within the
 * file and/or folder selector via drag and drop, cut, copy, and
 * paste, for offering file data from a file and/or folder selector
 * as URLs or local files to external drop and/or paste targets,
 * and for uploading files from the local file system to a file
 * selector.
 */
public class FS_TTransferHandler extends TransferHandler {
    /**
     * Flavor for in-application transfers, carrying a java.util.List of BG_TURL. It is null if the
     * flavor could not be created.
     */
    public static final DataFlavor BG_TURL_LIST_FLAVOR = newDataFlavor(
            "application/x-java-bgturl-list; class=java.util.List",
            null);

    /**
     * Records how the current export started, so createTransferable knows whether to offer file
     * names as text. Outside an export call it is always EXPORT_MODE_UNKNOWN.
     */
    private static final int EXPORT_MODE_UNKNOWN = 0;
    private static final int EXPORT_AS_DRAG      = 1;
    private static final int EXPORT_TO_CLIPBOARD = 2;

    private int iExportMode = EXPORT_MODE_UNKNOWN;

    /**
     * Besides answering yes or no, a MOVE drop of a URL list is downgraded to COPY when the
     * destination is on another host or share. Only the first URL is compared, and host and share
     * names are compared case-insensitively. If reading the data fails, the error is logged and
     * the import is still reported as supported.
     */
    @Override
    public boolean canImport(TransferSupport aSupport) {
        // Check whether this transfer handler is for a file selector or
        // a folder selector view.
        Component theComponent = aSupport.getComponent();
        if (!(theComponent instanceof FS_TFileSelector) && ! (theComponent instanceof FS_TFolderSelector)) {
            return false;
        }

        // Check whether we have a supported flavor.
        Transferable theTransferable = aSupport.getTransferable();
        DataFlavor[] theDataFlavors = theTransferable.getTransferDataFlavors();
        DataFlavor theFlavor = getSupportedFlavor(theDataFlavors);
        if (theFlavor == null) {
            return false;
        }

        // Check whether the URLs to import are not to be moved to a
        // different location.
        if (aSupport.isDrop() && aSupport.getDropAction() == MOVE && BG_TURL_LIST_FLAVOR.equals(theFlavor)) {
            try {
                // Retrieve URLs to move.
                @SuppressWarnings("unchecked")
                List<BG_TURL> theURLs = (List<BG_TURL>) theTransferable.getTransferData(theFlavor);
                if (!theURLs.isEmpty()) {
                    // Get destination URL.
                    BG_TURL theDestination = getDestinationFolder(aSupport);
                    if (theDestination != null) {
                        // Get (source) URL to move.
                        BG_TURL theURL = theURLs.get(0);

                        // If the destination is on a different host, fall
                        // back on copy.
                        if (!theDestination.GetHost().equalsIgnoreCase(theURL.GetHost())) {
                            aSupport.setDropAction(COPY);
                        }

                        // If the destination is on a different share name,
                        // fall back on copy.
                        else if (!theDestination.GetShareName().equalsIgnoreCase(theURL.GetShareName())) {
                            aSupport.setDropAction(COPY);
                        }
                    }
                }
            }
            catch (Exception e) /* UnsupportedFlavorException, IOException, ClassCastException */ {
                e.printStackTrace();
            }
        }

        // The import is supported.
        return true;
    }

    /**
     * Flavor-only check with no drop-action adjustment, used where no TransferSupport is
     * available.
     */
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        // Check whether this transfer handler is for a file selector or
        // a folder selector view.
        if (!(comp instanceof FS_TFileSelector) && ! (comp instanceof FS_TFolderSelector)) {
            return false;
        }

        // Check whether we have a supported flavor.
        DataFlavor theFlavor = getSupportedFlavor(transferFlavors);
        if (theFlavor == null) {
            return false;
        }

        // Done.
        return true;
    }

    @Override
    public boolean importData(TransferSupport aSupport) {
        // Check whether this transfer handler supports the transferable in
        // the currently provided session.
        if (!canImport(aSupport)) {
            return false;
        }

        // Check whether this transfer handler is for a file selector or
        // a folder selector view.
        Component theComponent = aSupport.getComponent();
        if (!(theComponent instanceof FS_TFileSelector) && ! (theComponent instanceof FS_TFolderSelector)) {
            return false;
        }

        // Get the transferable from the session.
        Transferable theTransferable = aSupport.getTransferable();

        // Get the supported flavor in which the data is provided.
        DataFlavor[] theDataFlavors = theTransferable.getTransferDataFlavors();
        DataFlavor theFlavor = getSupportedFlavor(theDataFlavors);
        if (theFlavor == null) {
            return false;
        }

        // Verify that we can manage files.
        if (!BG_TPerm.UAR("files.manage")) {
            BG_EUARException.Msg(theComponent, new BG_EUARException("files.manage"));
            return false;
        }

        // Let's import!
        try {
            // Are we importing a "bgturl" list?
            if (BG_TURL_LIST_FLAVOR.equals(theFlavor)) {
                // Get the "bgturl" list from the transferable.
                @SuppressWarnings("unchecked")
                List<BG_TURL> theList = (List<BG_TURL>) theTransferable.getTransferData(theFlavor);
                BG_TURL[] theURLs = new BG_TURL[theList.size()];
                theList.toArray(theURLs);

                // Get the action.
                int theAction = COPY; // In case of no drop (paste).
                if (aSupport.isDrop()) {
                    theAction = aSupport.getDropAction();
                }

                // Let's copy or move the files.
                if (theURLs.length > 0) {
                    // Are we acting for a file selector?
                    if (theComponent instanceof FS_TFileSelector) {
                        // Get the root node, if any.
                        FS_TNode theNode = ((FS_TFileSelector)theComponent).getRoot();
                        if (theNode == null) {
                            return false;
                        }
                        else if (theNode.getURL() == null) {
                            return false;
                        }

                        // Copy or move the files to the root node.
                        if (theAction == MOVE) {
                            ((FS_TFileSelector)theComponent).MoveFiles(theURLs);
                        }
                        else {
                            ((FS_TFileSelector)theComponent).CopyFiles(theURLs);
                        }
                    }

                    // Or are we acting for a folder selector?
                    else if (theComponent instanceof FS_TFolderSelector) {
                        // Get the selected node, if any.
                        TreePath thePath;
                        // A drop targets the tree path under the cursor, while a paste targets the
                        // current selection.
                        if (aSupport.isDrop()) {
                            thePath = ((JTree.DropLocation)aSupport.getDropLocation()).getPath();
                        }
                        else {
                            thePath = ((FS_TFolderSelector)theComponent).getSelectionPath();
                        }
                        if (thePath == null) {
                            return false;
                        }

                        // Copy or move the files to the selected node.
                        if (theAction == MOVE) {
                            ((FS_TFolderSelector)theComponent).MoveFiles(theURLs, thePath);
                        }
                        else {
                            ((FS_TFolderSelector)theComponent).CopyFiles(theURLs, thePath);
                        }
                    }
                }
            }

            // Or are we importing a list of Java files?
            else if (theFlavor.isFlavorJavaFileListType()) {
                // Get the list of Java files from the transferable.
                @SuppressWarnings("unchecked")
                List<File> theList = (List<File>) theTransferable.getTransferData(theFlavor);
                List<File> theLocalFiles = new ArrayList<File>(theList.size());
                for (File theFile : theList) {
                    // Relative paths are skipped. If every path is relative, nothing is uploaded
                    // and the method still returns true.
                    if (theFile.isAbsolute()) {
                        theLocalFiles.add(theFile);
                    }
                }
                File[] theFiles = new File[theLocalFiles.size()];
                theLocalFiles.toArray(theFiles);

                // Let's upload the files.
                if (theFiles.length > 0) {
                    // Are we acting for a file selector?
                    if (theComponent instanceof FS_TFileSelector) {
                        // Get the root node, if any.
                        FS_TNode theNode = ((FS_TFileSelector)theComponent).getRoot();
                        if (theNode == null) {
                            return false;
                        }
                        else if (theNode.getURL() == null) {
                            return false;
                        }

                        // Upload the files to the root node.
                        ((FS_TFileSelector)theComponent).UploadFiles(theFiles);
                    }

                    // Or are we acting for a folder selector?
                    else if (theComponent instanceof FS_TFolderSelector) {
                        // Get the selected node, if any.
                        TreePath thePath;
                        if (aSupport.isDrop()) {
                            thePath = ((JTree.DropLocation)aSupport.getDropLocation()).getPath();
                        }
                        else {
                            thePath = ((FS_TFolderSelector)theComponent).getSelectionPath();
                        }
                        if (thePath == null) {
                            return false;
                        }

                        // Upload the files to the selected node.
                        ((FS_TFolderSelector)theComponent).UploadFiles(theFiles, thePath);
                    }
                }
            }

            // Reached after a successful copy, move or upload, and also when there was nothing to
            // import.
            return true;
        }
        catch (UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The import failed.
        return false;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * The mode is visible only during the super call and is reset in finally, even if the export
     * throws, so it does not leak into later exports.
     */
    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // Override to track whether data is exported as a drag or to the clipboard.
        iExportMode = EXPORT_AS_DRAG;
        try {
            super.exportAsDrag(comp, e, action);
        }
        finally {
            iExportMode = EXPORT_MODE_UNKNOWN;
        }
    }

    /**
     * The same bracketing as exportAsDrag: clipboard exports are the only ones that add the text
     * flavor.
     */
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Override to track whether data is exported as a drag or to the clipboard.
        iExportMode = EXPORT_TO_CLIPBOARD;
        try {
            super.exportToClipboard(comp, clip, action);
        }
        finally {
            iExportMode = EXPORT_MODE_UNKNOWN;
        }
    }

    /**
     * Returns null for an empty selection, which cancels the export. Job folders and hot folders
     * are left out of the URL and file flavors but still appear in the clipboard text.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        // Let's see what is selected.
        Vector<FS_TNode> theSelection = null;
        if (c instanceof FS_TFileSelector) {
            theSelection = ((FS_TFileSelector)c).getSelectedNodes();
        }
        else if (c instanceof FS_TFolderSelector) {
            theSelection = ((FS_TFolderSelector)c).getSelectedNodes();
        }
        if ((theSelection == null) || theSelection.isEmpty()) {
            return null;
        }

        // Create a list of "input" (not "jobfolder" or "hotfolder") files in the selection.
        List<FS_TNode> theNodes = new ArrayList<FS_TNode>(theSelection.size());
        for (FS_TNode theNode : theSelection) {
            if (!"jobfolder".equals(theNode.getType()) && !"hotfolder".equals(theNode.getType())) {
                theNodes.add(theNode);
            }
        }

        // Create the new transferrable.
        try {
            // The full selection is passed for the text flavor, and only input nodes for the URL
            // and file flavors.
            return new NodesTransferable(theSelection, theNodes, iExportMode);
        }
        catch (Exception e) {
            e.printStackTrace();
            Msg.error((Component)c, Loc.translate("app.err.couldnottransfer", e.getLocalizedMessage()), e);
        }

        // We're done.
        return null;
    }


    /**
     * The first supported flavor in the transferable's own order wins. NodesTransferable lists the
     * URL list before files, so transfers between selectors use URLs.
     */
    private DataFlavor getSupportedFlavor(DataFlavor[] aFlavors) {
        for (DataFlavor theFlavor : aFlavors) {
            if (isDataFlavorSupported(theFlavor)) {
                return theFlavor;
            }
        }
        return null;
    }

    /**
     * Retrieves the URL to import files into being dropped.
     *
     * @param aSupport A drag and drop session.
     *
     * @return The URL to import the files being dropped into or
     *         <code>null</code> in case of an error.
     */
    private static BG_TURL getDestinationFolder(TransferSupport aSupport) {
        Component theComponent = aSupport.getComponent();
        if (theComponent instanceof FS_TFileSelector) {
            // Get the root node, if any.
            FS_TNode theNode = ((FS_TFileSelector)theComponent).getRoot();
            if (theNode == null) {
                return null;
            }

            // Get the URL of the root node.
            return theNode.getURL();
        }
        else if (theComponent instanceof FS_TFolderSelector) {
            // Get the selected node, if any.
            TreePath thePath;
            if (aSupport.isDrop()) {
                thePath = ((JTree.DropLocation)aSupport.getDropLocation()).getPath();
            }
            else {
                thePath = ((FS_TFolderSelector)theComponent).getSelectionPath();
            }
            if (thePath == null) {
                return null;
            }

            // Get the URL of the selected node.
            FS_TNode theNode = (FS_TNode)thePath.getLastPathComponent();
            if (theNode == null) {
                return null;
            }

            // Get the URL of the selected node.
            return theNode.getURL();
        }
        return null;
    }

    /**
     * Helper method to create a data flavor.
     *
     * @param aMimeType The mime type for the new data flavor.
     * @param aPresentableName The name of the new data flavor, which intends
     *                         to be presented to the user or <code>null</code>
     *                         in case the default name for the mime type should
     *                         be used.
     *
     * @return A data flavor for the given mime type or <code>null</code> in
     *         case of an error.
     */
    private static DataFlavor newDataFlavor(String aMimeType, String aPresentableName) {
        // Returns null on failure rather than throwing, because this runs from a static
        // initializer.
        try {
            return new DataFlavor(aMimeType, aPresentableName);
        }
        catch (Exception e) /* NullPointerException, ClassNotFoundException */ {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Helper method to check whether the provided flavor is supported.
     *
     * @param aDataFlavor A data flavor.
     *
     * @return Returns <code>true</code> or <code>false</code>
     *         respectively if the provided data is supported or not.
     */
    private static boolean isDataFlavorSupported(DataFlavor aDataFlavor) {
        // Any Java file list flavor is accepted, not only DataFlavor.javaFileListFlavor.
        if (aDataFlavor.isFlavorJavaFileListType()) {
            return true;
        }
        else if (BG_TURL_LIST_FLAVOR.equals(aDataFlavor)) {
            return true;
        }
        return false;
    }

    /**
     * Implements a transferable to hold a set of nodes to be transferred
     * to a file selector via drag and drop, cut, copy, and paste.
     */
    private static class NodesTransferable implements Transferable {
        private List<DataFlavor> iDataFlavors = new ArrayList<DataFlavor>(3);
        private List<File>       iFiles;
        private List<BG_TURL>    iUrls;
        private String           iText;

        /**
         * Create a new transferable holding data items for the given nodes.
         *
         * @param aAllNodes All nodes to be transferred.
         * @param aInputNodes All "input" nodes to be transferred.
         * @param aExportMode The export mode, which can be {@link FS_TTransferHandler#EXPORT_MODE_UNKNOWN},
         *                    {@link FS_TTransferHandler#EXPORT_AS_DRAG}, or
         *                    {@link FS_TTransferHandler#EXPORT_TO_CLIPBOARD}.
         */
        public NodesTransferable(List<FS_TNode> aAllNodes, List<FS_TNode> aInputNodes, int aExportMode) {
            // Add the "bgturl" list flavor.
            if (!aInputNodes.isEmpty()) {
                List<BG_TURL> theUrls = new ArrayList<BG_TURL>(aInputNodes.size());
                for (FS_TNode theNode : aInputNodes) {
                    theUrls.add(theNode.getURL());
                }
                iUrls = theUrls;
                iDataFlavors.add(BG_TURL_LIST_FLAVOR);
            }

            // Add the Java file list flavor.
            if (!aInputNodes.isEmpty() && BGUtilities.isSiteLocalServerHost()) {
                try {
                    // Calculate the local file spec for all the selected nodes.
                    List<File> theFiles = new ArrayList<File>(aInputNodes.size());
                    for (FS_TNode theNode : aInputNodes) {
                        String theFileSpec = BGUtilities.CalcLocalFileSpec(theNode.getURL());
                        theFiles.add(new File(theFileSpec));
                    }
                    iFiles = theFiles;
                    iDataFlavors.add(DataFlavor.javaFileListFlavor);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Add the string flavor with the file names (i.e. without the
            // whole path) when exporting to the clipboard.
            if (EXPORT_TO_CLIPBOARD == aExportMode && !aAllNodes.isEmpty()) {
                try {
                    boolean theFirst = true;
                    StringBuilder theNames = new StringBuilder();
                    for (FS_TNode theNode : aAllNodes) {
                        if (!theFirst) {
                            theNames.append("\n");
                        }
                        theNames.append(theNode.getURL().FileName());
                        if (theFirst) {
                            theFirst = false;
                        }
                    }
                    iText = theNames.toString();
                    iDataFlavors.add(DataFlavor.stringFlavor);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            DataFlavor[] theDataFlavors = new DataFlavor[iDataFlavors.size()];
            iDataFlavors.toArray(theDataFlavors);
            return theDataFlavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return iDataFlavors.contains(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Any file list flavor type maps to iFiles. Unknown flavors return null instead of
            // throwing UnsupportedFlavorException.
            if (flavor.isFlavorJavaFileListType()) {
                return iFiles;
            }
            else if (BG_TURL_LIST_FLAVOR.equals(flavor)) {
                return iUrls;
            }
            else if (DataFlavor.stringFlavor.equals(flavor)) {
                return iText;
            }
            return null;
        }
    }
}
