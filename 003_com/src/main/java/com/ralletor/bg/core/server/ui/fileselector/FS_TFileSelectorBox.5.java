package com.ralletor.bg.core.server.ui.fileselector;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import java.awt.CardLayout;
import java.awt.Window;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;

/**
 * This is a composite component that bundles a folder, a file selector
 * and other items into a file chooser.
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable {
    // ------------------------------------------------------------------------
    private FS_TFolderSelector iFolderSelector;
    private FS_TFileSelector iFileSelector;
    private JPanel iFileCardPanel;
    private FS_TPathBar iPathBar;
    private FS_IScopeBarFactory iScopeBarFactory;
    private BG_TScopeBar iScopeBar;


    private FileSelectionHandler iFileSelectionHandler = new FileSelectionHandler();
    private FS_IJobHandler iJobHandler;
    private FS_IViewerHandler iViewerHandler;

    private PredicateChangeHandler iPredicateChangeHandler = new PredicateChangeHandler();

    private PL_TProxyProvider iProxyProvider;
    private EventBrokerHandler iHandler;

    private String iStatus = "";

    private FS_TTypeUpdater iTypeUpdater;

    private SoftReference<HashMap<BG_TURL, FS_TNode>> iCachedFolderListings;

    /**
     * Resets a hotfolder.
     */
    private boolean doResetHotFolder(BG_TURL aURL) {
        boolean resultCode = false;
        try {
            // The permission check comes before the confirmation, so a user without hf.manage
            // never sees the question.
            if (!BG_TPerm.UAR("hf.manage")) {
                BG_EUARException.Msg(this, new BG_EUARException("hf.manage"));
                return false;
            }
            // Confirmation.
            int answer = Msg.yesc(this, Loc.translate("applications.fileselector.resethotfolder.MESSAGE", aURL.FileName()),
                    Loc.translate("applications.fileselector.resethotfolder.INFO"));

            if (answer == JOptionPane.YES_OPTION) {
                // Only RemoveHotFolder is called here; doRemoveHotFolder also deletes the folder
                // itself.
                getHFProxy().RemoveHotFolder(aURL);
                resultCode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("a.fs.ERR_REMOVEHOTFOLDER", aURL.FileName(), e.toString()));
        }
        return resultCode;
    }

    /**
     * Delete a hotfolder.
     */
    private boolean doRemoveHotFolder(BG_TURL aURL) {
        boolean resultCode = false;
        try {
            if (!BG_TPerm.UAR("hf.manage")) {
                BG_EUARException.Msg(this, new BG_EUARException("hf.manage"));
                return false;
            }
            // Confirmation.
            int answer = Msg.yesc(this, Loc.translate("applications.fileselector.deletehotfolder.MESSAGE", aURL.FileName()),
                    Loc.translate("applications.fileselector.deletehotfolder.INFO"));

            if (answer == JOptionPane.YES_OPTION) {
                getHFProxy().RemoveHotFolder(aURL);
                // aDialogAll false makes doRemoveFolder delete without a second question. Its
                // result code is not used here.
                doRemoveFolder(aURL, false, false);
                resultCode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("a.fs.ERR_REMOVEHOTFOLDER", aURL.FileName(), e.toString()));
        }
        return resultCode;
    }

    /**
     * Delete all files.
     */
    private void doRemoveFiles(Vector<FS_TNode> aNodeVector) {
        // Ask the user to confirm deleting the files.
        Window parent = SwingUtilities.getWindowAncestor(this);
        BG_TAlertDialog ad = new BG_TAlertDialog(parent);
        // Only a single file is named in the message; several files get a generic text.
        if (aNodeVector.size() == 1) {
            ad.setTitle(Loc.translate("applications.fs.deletefile.TITLE"));
            ad.setMessage(Loc.translate("applications.fs.deletefile.MESSAGE", aNodeVector.get(0).toString()));
        } else {
            ad.setTitle(Loc.translate("applications.fs.deletefiles.TITLE"));
            ad.setMessage(Loc.translate("applications.fs.deletefiles.MESSAGE"));
        }
        ad.setInfo(Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"));

        // Translate the buttons to shorter words.
        ad.getYesButton().setText(Loc.translate("applications.caption.DELETE"));
        ad.getYesButton().setVisible(true);
        ad.getCancelButton().setVisible(true);
        ad.pack();
        ad.setLocationRelativeTo(null);
        // getOption is read right after this call, so the dialog must block until it is closed.
        ad.setVisible(true);
        if (ad.getOption().equals(BG_TOptionPane.Option.YES)) {
            // Start as busy.
            BGUtilities.setGlobalBusyOn(this);
            try {
                DeleteFilesDialog waitDlg = new DeleteFilesDialog(parent, Loc.translate("fs.tit.delete"));
                if (aNodeVector.size() == 1) {
                    // Both keys receive the count; only the singular or plural wording differs.
                    waitDlg.SetDescription(Loc.translate("fs.message.deletingxfile", aNodeVector.size()));
                } else {
                    waitDlg.SetDescription(Loc.translate("fs.message.deletingxfiles", aNodeVector.size()));
                }
                waitDlg.SetObjects(new ArrayList<FS_TNode>(aNodeVector));
                waitDlg.StartAction();
            } finally {
                // Busy off after custom action.
                BGUtilities.setGlobalBusyOff(this);
            }
        }
    }

    /**
     * Removes the given folders, job folders and hotfolders, asking the user
     * for confirmation, and updates the folder tree.
     */
    private void doRemoveFolders(Vector<FS_TNode> aNodeVector) {
        int resultCode = 0;
        boolean changed = false;
        int numberOfFolders = aNodeVector.size();
        boolean moreThanOneFolder = numberOfFolders > 1;
        List<BG_TURL> jobFolders = null;
        for (FS_TNode node : aNodeVector) {
            if ("folder".equalsIgnoreCase(node.getType())) {
                // The dialog is shown only until the user picks 'delete all'. The three-button
                // dialog is used only when more than one node was passed.
                int tmp = doRemoveFolder(node.getURL(), resultCode == 0, moreThanOneFolder);
                // Cancel ends the whole action at once, so the tree update below does not run.
                if (tmp == 3) // cancel
                    return;
                else if (tmp == 2) // all
                {
                    changed = true;
                    // From here on resultCode is 1, so later folders are passed aDialogAll false
                    // and are deleted without asking. doRemoveFolder then returns 2 for them,
                    // which keeps them in this branch.
                    resultCode = 1;
                } else if (tmp == 0) {
                    changed = true;
                }
            } else if ("jobfolder".equalsIgnoreCase(node.getType())) {
                if (jobFolders == null)
                    jobFolders = new ArrayList<BG_TURL>();

                // Job folders are gathered here and removed together after the loop.
                jobFolders.add(node.getURL());
            } else if ("hotfolder".equalsIgnoreCase(node.getType())) {
                if (doRemoveHotFolder(node.getURL()))
                    changed = true;
            }
        }
        if (jobFolders != null) {
            changed = doRemoveJobs(jobFolders);
        }
        if (changed) {
            // The tree model is changed while holding the folder selector's lock.
            synchronized (iFolderSelector) {
                // With a single node, the node is taken out of the model directly and its parent
                // is expanded so the parent stays in view.
                if (aNodeVector.size() == 1) {
                    FS_TNode node = aNodeVector.elementAt(0);
                    ((FS_TTreeModel) iFolderSelector.getModel()).nodeRemoved(node);
                    iFolderSelector.expandPath(node.toTreePath().getParentPath());
                } else if (1 == 0) {
                    iFolderSelector.refresh();
                }
            }
        }
    }

    /**
     * Remove a folder and its contents. Depending on which messages should be open or not
     * return code can mean different things.
     * 0 == OK, remove only this folder and contents.
     * 1 == NO, the user did not agree to perform the action.
     * 2 == OK, user confirms ‘delete all’.
     * 3 == CANCEL, user cancels the ‘delete folder’ procedure.
     */
    private int doRemoveFolder(BG_TURL aURL, boolean aDialogAll, boolean aDialogIsShown) {
        boolean delete = true;
        int resultCode = 0;
        String folderName = aURL.FileName(); // Make folder name available.
        // With aDialogAll false nothing is asked: the folder is deleted and 2 is returned.
        if (aDialogAll) {
            if (aDialogIsShown) {
                short answer = Msg.yesnoallc(this,
                        // Caption.
                        Loc.translate("fs.title.delfolder"),
                        // Message.
                        Loc.translate("a.fs.delfolder", folderName),
                        Loc.translate("applications.fileselector.delfolder.INFO"),
                        // Button texts.
                        Loc.translate("applications.caption.DELETE"),
                        Loc.translate("applications.caption.DELETEALL"),
                        Loc.translate("applications.caption.DONT_DELETE"));

                // Answer mapping for the three-button dialog: 0 deletes this folder, 1 skips it, 2
                // deletes it and all later ones, 3 cancels. Any other value is treated as a
                // cancel.
                if (answer == 3) {
                    delete = false;
                    resultCode = 3; // Notify calling procedure about the cancel.
                } else if (answer == 1) {
                    delete = false;
                    resultCode = 1;
                } else if (answer == 2) {
                    resultCode = 2;
                } else if (answer == 0) {
                } else {
                    delete = false;
                    resultCode = 3; // Unexpected answer: break down the complete action.
                }
            } else {
                // Confirmation.
                int answer = JOptionPane.CANCEL_OPTION;
                try {
                    answer = Msg.yesc(this, Loc.translate("applications.fileselector.delfolder.MESSAGE", folderName),
                            Loc.translate("applications.fileselector.delfolder.INFO"),
                            Loc.translate("applications.caption.DELETE"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (answer == JOptionPane.YES_OPTION) {
                    resultCode = 0;
                } else {
                    delete = false;
                    // With a single folder, declining aborts with 3 rather than returning 1.
                    resultCode = 3; // The user declined: break down the complete action.
                }
            }
        } else {
            resultCode = 2; // No confirmation asked: delete as part of 'delete all'.
        }
        try {
            if (delete) {
                // Without a file server proxy nothing is deleted, but the result code still
                // reports the user's choice.
                if (this.GetFileServerProxy() != null) {
                    // A false return is reported to the user but does not change the result code.
                    if (GetFileServerProxy().DeleteFolder(aURL, true) == false) {
                        Msg.error(this, Loc.translate("fs.info.couldnotdelete", aURL));
                    }
                }
            }
        } catch (BG_EUARException e) {
            // Permission failures get the permission message; other failures show the raw
            // exception message.
            e.printStackTrace();
            BG_EUARException.Msg(this, e);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, e.getMessage());
        }
        return resultCode;
    }

    /**
     * Creates a suitable scope bar.
     */
    private BG_TScopeBar createScopeBar(BG_TSearchField aSearchField) {
        // Templates.
        List<BG_TTemplate> templates = new ArrayList<BG_TTemplate>();

        // Renderer for the yes/no choice rule.
        BG_TChoiceRuleRenderer choiceRenderer = new BG_TChoiceRuleRenderer(new Object[]{null, Boolean.TRUE, Boolean.FALSE},
                new String[]{Loc.translate("fileselector.operator.ANY"),
                        Loc.translate("fileselector.operator.YES"),
                        Loc.translate("fileselector.operator.NO")});

        // The attribute keys "Type" and "Viewable" must match the strings tested in
        // isTrueTypeDependent and isViewerDependent.
        templates.add(new BG_TTemplate("Type", Loc.translate("fileselector.attribute.TYPE"), "",
                BG_TChoiceRule.class, createFileTypeRenderer()));
        templates.add(new BG_TTemplate("Name", Loc.translate("fileselector.attribute.NAME"), "",
                BG_TStringRule.class));
        templates.add(new BG_TTemplate("Size", Loc.translate("fileselector.attribute.SIZE"), "",
                BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));
        templates.add(new BG_TTemplate("Date", Loc.translate("fileselector.attribute.DATE"), "",
                BG_TDateRule.class));
        templates.add(new BG_TTemplate("Viewable", Loc.translate("fileselector.attribute.VIEWABLE"), "",
                BG_TChoiceRule.class, choiceRenderer));

        BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
        templates.toArray(templateArray);

        // Editors.
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(templateArray);

        // The quick search field only searches on Name.
        final BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
                new String[]{"Name",}, new String[]{Loc.translate("applications.caption.Name")});
        scopeEditor.setSearchField(aSearchField);

        // Create 'ScopeBar' using user defined factory (if any specified).
        BG_TCompoundPredicate scope = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[]{new BG_TComparisonPredicate("Type", new BG_TChoiceRule())});

        BG_TScopeBar scopeBar;
        if (iScopeBarFactory != null)
            scopeBar = iScopeBarFactory.createScopeBar(aSearchField, scope);
        else
            scopeBar = new BG_TScopeBar();

        // A factory may return null. In that case no editors or listener are attached and null is
        // returned.
        if (scopeBar != null) {
            scopeBar.setScopeEditor(scopeEditor);
            scopeBar.setPredicateEditor(predicateEditor);
            // Track predicate changes to reconfigure the file type updater.
            scopeBar.addPropertyChangeListener("predicate", iPredicateChangeHandler);
        }

        return scopeBar;
    }

    /**
     * Shows the detailed message dialog with information about a set of items
     * later on.
     */
    private void showInfoDialogLater(Vector<FS_TNode> aVector) {
        // A daemon thread so an open info request does not keep the JVM alive. false asks for the
        // detailed dialog.
        Thread thread = new Thread(new InfoDialogShower(aVector, false));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows an error dialog later on.
     */
    private void showErrorDialogLater(final Exception aException) {
        // The message box is shown on the event dispatch thread, so this may be called from any
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Msg.error(FS_TFileSelectorBox.this, aException.getLocalizedMessage());
            }
        });
    }

    /**
     * Shows the summary dialog with information about a set of items
     * later on.
     */
    private void showSummaryDialogLater(Vector<FS_TNode> aVector) {
        // true asks for the summary rather than the detailed dialog.
        Thread thread = new Thread(new InfoDialogShower(aVector, true));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Attaches to and starts listening to containerserver events.
     */
    private void installEventBrokerHandler() {
        try {
            BG_TEBListener eventBrokerListener = getEBListener();
            Hashtable<String, String> filter = new Hashtable<String, String>(2);
            // Only events whose Type is Containerserver reach the handler. Failures are printed
            // and leave the box without event updates.
            filter.put("Type", "Containerserver");
            eventBrokerListener.AddFilter(filter);
            iHandler = new EventBrokerHandler();
            eventBrokerListener.AddEBListener(iHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the containerserver event handler for this object.
     */
    private void uninstallEventBrokerHandler() {
        if (iHandler != null) {
            try {
                getEBListener().RemoveEBListener(iHandler);
                // iHandler is cleared only after a successful removal, so a failed removal can be
                // tried again.
                iHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the status message.
     */
    private void updateStatus() {
        String oldStatus = iStatus;
        int folderSelectionCount = iFolderSelector.getSelectionCount();
        // File counts are shown only when exactly one folder is selected; zero or several folders
        // show the folder count.
        if (folderSelectionCount == 1) {
            if (iFileSelector.getSelectedRowCount() == 0) {
                if (iFileSelector.getModel().getRowCount() == 1) {
                    iStatus = Loc.translate("applications.status.onefile");
                } else {
                    iStatus = Loc.translate("applications.status.multiplefiles", iFileSelector.getModel().getRowCount());
                }
            } else {
                // For example, 3 selected out of 10 rows gives selectedfiles(3, 10).
                iStatus = Loc.translate("applications.status.selectedfiles", iFileSelector.getSelectedRowCount(), iFileSelector.getModel().getRowCount());
            }
        } else {
            iStatus = Loc.translate("applications.status.selectedfolders", folderSelectionCount);
        }
        // No event is sent when the new status equals the old one.
        firePropertyChange("status", oldStatus, iStatus);
    }

    /**
     * Creates a correct file type renderer.
     */
    private BG_TChoiceRuleRenderer createFileTypeRenderer() {
        List<String> fileTypes = new ArrayList<String>();
        try {
            // Server file types come first, then private types from the config server. A failure
            // in either source leaves the list with what was read so far. Duplicates between the
            // two sources are kept.
            for (Enumeration e = iProxyProvider.GetFileServerProxy().SupportedFileTypes().elements(); e.hasMoreElements(); ) {
                fileTypes.add((String) e.nextElement());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cfsKeyName = "Resources/FileSelector/PrivFileTypes";
        BG_TList list = null;
        try {
            list = (BG_TList) iProxyProvider.GetConfigServerProxy().Get(cfsKeyName);
            for (Enumeration e = list.elements(); e.hasMoreElements(); ) {
                fileTypes.add((String) e.nextElement());
            }
        } catch (Exception e) {
            System.out.println("Problem fetching CFS key " + cfsKeyName);
        }
        // The list is sorted first, and only then is null put at index 0 as the "any" choice.
        // Values and labels must stay aligned by index. For example, ["pdf", "TIFF"] gives values
        // [null, "pdf", "TIFF"] and labels [ANY, filetype.pdf, filetype.TIFF].
        Collections.sort(fileTypes, String.CASE_INSENSITIVE_ORDER);
        fileTypes.add(0, null);
        Object[] values = new Object[fileTypes.size()];
        fileTypes.toArray(values);
        String[] labels = new String[fileTypes.size()];
        fileTypes.toArray(labels);
        labels[0] = Loc.translate("fileselector.operator.ANY");
        for (int i = 1; i < labels.length; i++) {
            labels[i] = Loc.translate("filetype." + labels[i]);
        }
        return new BG_TChoiceRuleRenderer(values, labels);
    }

    /**
     * Configures the file type updater in case of selection
     * changes and model changes.
     */
    private void configureFileTypeUpdater() {
        // This requires iScopeBar to be set.
        BG_IPredicate predicate = iScopeBar.getPredicate();
        boolean shouldUpdateAll = isTrueTypeDependent(predicate);

        if (shouldUpdateAll) {
            boolean autoTrueTyping = isAutoTrueTyping();
            boolean viewerDependent = isViewerDependent(predicate);

            // The viewer handler is needed only for auto true typing or a Viewable filter;
            // otherwise it is detached.
            if (autoTrueTyping || viewerDependent)
                iTypeUpdater.setViewerHandler(iViewerHandler);
            else
                iTypeUpdater.setViewerHandler(null);

            // The predicate depends on the file type, hence, we need to
            // update ALL items regardless of viewport visibility.
            iTypeUpdater.setOnlyUpdateViewportNodes(false);

            // Predicate is set and it is truly dependent on the type to
            // determine if a file should make the predicate true.
            iTypeUpdater.resolveAllNodesAsync();

        } else if (iTypeUpdater != null) {
            // The information is needed but not through all nodes.
            iTypeUpdater.setOnlyUpdateViewportNodes(true);
        }
    }

    /**
     * Checks whether a predicate is dependent on the viewer type in order
     * to determine the truth value.
     */
    private boolean isViewerDependent(BG_IPredicate aPredicate) {
        if (aPredicate == null) {
            return false;
        }
        if (aPredicate instanceof BG_TCompoundPredicate) {
            BG_IPredicate[] preds = ((BG_TCompoundPredicate) aPredicate).getPredicates();
            // A compound predicate depends on the viewer as soon as any child does.
            for (BG_IPredicate pred : preds) {
                if (isViewerDependent(pred)) {
                    return true;
                }
            }
            return false;
        } else if (aPredicate instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate predicate = (BG_TComparisonPredicate) aPredicate;
            if ("Viewable".equals(predicate.getAttribute())) {
                // The cast relies on Viewable comparisons carrying a choice rule, as set up in
                // createScopeBar. A null choice means "any" and does not constrain.
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            return false;
        } else {
            // Not a FILE-related predicate! False.
            return false;
        }
    }

    /**
     * Checks whether a predicate is dependent on the type of a file in order
     * to determine the truth value.
     */
    private boolean isTrueTypeDependent(BG_IPredicate aPredicate) {
        if (aPredicate == null) {
            return false;
        }
        if (aPredicate instanceof BG_TCompoundPredicate) {
            BG_IPredicate[] preds = ((BG_TCompoundPredicate) aPredicate).getPredicates();
            for (BG_IPredicate pred : preds) {
                if (isTrueTypeDependent(pred)) {
                    return true;
                }
            }
            return false;
        } else if (aPredicate instanceof BG_TComparisonPredicate) {
            BG_TComparisonPredicate predicate = (BG_TComparisonPredicate) aPredicate;
            if ("Type".equals(predicate.getAttribute())) {
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            // A set Viewable choice also counts as type dependent, so configureFileTypeUpdater
            // resolves all nodes for it as well.
            if ("Viewable".equals(predicate.getAttribute())) {
                BG_TChoiceRule rule = (BG_TChoiceRule) predicate.getRule();
                if (rule.getChoice() != null) {
                    return true;
                }
            }
            return false;
        } else {
            // Not a FILE-related predicate! False.
            return false;
        }
    }

    /**
     * Renames an item; delegates to the static variant with this box.
     */
    private boolean renameItem(byte aItemType, BG_TURL aOldName, String aNewName, String aObserver) {
        return renameItem(this, aItemType, aOldName, aNewName, aObserver);
    }

    /**
     * Invoked when tree selection changes.
     */
    private void treeSelectionChanged() {
        reviewFolderActions();
        Vector<FS_TNode> nodes = iFolderSelector.getSelectedNodes();
        // The listener is detached while the root is swapped, so events caused by setRoot are not
        // handled. It is attached again at the end.
        iFileSelector.removeListener(iFileSelectionHandler);
        // Card "f" shows the file list. Card "t" is used for a job folder other than the tree root
        // when a job handler is set, and then no file root is set.
        String cardName = "f";
        FS_TNode newRoot = null;
        if (nodes.size() == 1) {
            newRoot = nodes.elementAt(0);
            iPathBar.setNode(newRoot);
            if (iJobHandler != null && "jobfolder".equals(newRoot.getType()) && !newRoot.equals(iFolderSelector.getRoot())) {
                newRoot = null;
                cardName = "t";
            }
        } else {
            iPathBar.setNode(null);
        }

        ((CardLayout) iFileCardPanel.getLayout()).show(iFileCardPanel, cardName);

        // A node with root mode 3 gets no listing.
        if (newRoot != null && newRoot.getRootMode() == 3) {
            newRoot = null;
        }
        // The soft reference may have been cleared by the garbage collector, in which case the
        // cache starts empty again.
        HashMap<BG_TURL, FS_TNode> map = iCachedFolderListings.get();
        if (map == null) {
            map = new HashMap<BG_TURL, FS_TNode>();
            iCachedFolderListings = new SoftReference<HashMap<BG_TURL, FS_TNode>>(map);
        }
        // The outgoing root is cached by URL before switching, so going back to that folder reuses
        // its listing.
        FS_TNode currentRoot = iFileSelector.getRoot();
        if (currentRoot != null) {
            BG_TURL absoluteURL = currentRoot.getURL();
            if (absoluteURL != null) {
                map.put(absoluteURL, currentRoot);
            }
        }
        if (newRoot == null) {
            iFileSelector.setRoot((FS_TNode) null);
        } else {
            FS_TNode cachedFolder = map.get(newRoot.getURL());
            if (cachedFolder != null) {
                iFileSelector.setRoot(cachedFolder);
            } else {
                FS_TNode folderRoot;
                if (newRoot.getInfo() != null) {
                    // The info is cloned so the file list root does not share its info object with
                    // the tree node.
                    folderRoot = new FS_TNode(newRoot.getInfo().clone());
                } else if (newRoot.getURL() != null) {
                    folderRoot = new FS_TNode(newRoot.getURL());
                } else {
                    folderRoot = null;
                }
                iFileSelector.setRoot(folderRoot);
            }
            if (iTypeUpdater != null) {
                // File info is refreshed even for a cached root, because the cached listing may be
                // stale.
                iTypeUpdater.updateFileInfoForAllNodesAsync();
            }
            if (iTypeUpdater != null && (isAutoTrueTyping() || (iScopeBar != null && isTrueTypeDependent(iScopeBar.getPredicate())))) {
                iTypeUpdater.resolveAllNodesAsync();
            }
        }
        updateStatus();
        iFileSelector.addListener(iFileSelectionHandler);
        // Listeners are told only after the file list is fully switched and its listener is back.
        fireSelectionChanged(nodes, false);
    }

    /**
     * Handles results from upload operations to the file selector.
     *
     * @param aFiles             the set of files that were uploaded.
     * @param aDestinationFolder the folder uploaded to.
     */
    private void filesUploaded(final File[] aFiles, final BG_TURL aDestinationFolder) {
        // The undo event is built and fired on the event dispatch thread, so this may be called
        // from an upload thread.
        Runnable runnable = new Runnable() {
            public void run() {
                UploadFilesEdit edit = new UploadFilesEdit(aFiles, aDestinationFolder);
                UndoableEditEvent undoEvent = new UndoableEditEvent(FS_TFileSelectorBox.this, edit);
                fireUndoableEditEvent(undoEvent);
            }
        };
        SwingUtilities.invokeLater(runnable);
    }
}
