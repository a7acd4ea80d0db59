package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_IObject;
import com.ralletor.bg.core.server.ui.components.actionbar.AB_TAbstractModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.smarttasks.ST_SelectionDlg;
import com.ralletor.bg.core.server.ui.tgf.smarttasks.ST_TicketTableModel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class constructs a list of button models to reflect the favorite tickets to
 * be shown for a job. It also implements the model for the Favorite Ticket list and the actions
 * for the individual buttons in the Favorite Ticket list.
 */
class TGFS_TFavoriteModel2 extends AB_TAbstractModel implements BG_IFreeable {
    /**
     * Action command keys. registerAction stores actions by key, so each key must be unique, or a
     * later registration replaces an earlier one. "R" and "R__" are separate keys.
     */
    static final String sAcOpen = "O";
    static final String sAcRemove = "D";
    static final String sAcReplace = "R";
    static final String sAcAdd = "A";
    static final String sAcOrganize = "M";
    static final String sAcRfr = "R__";

    private AB_IObject[] iContents;
    private ActionListener iAcList;
    private ActionListener iAcBrowse;

    private BG_TJFRef iCurrJF = new BG_TJFRef();
    private TGFS_TTicketFilterModel iTicketFilterModel;

    private ListDataHandler iLDL1;

    private Vector<String> iAvailableTasks;
    private Hashtable<String, Action> iActions;

    private AB_IObject iSelectedObject;

    private T_TName iTemplateNames = null;

    private boolean iAnySmartFavorite = false;

    private final TGFS_TTicketMonitor iTicketMonitor;

    private static final String UNKNOWN_TASK_TYPE = "unknown";

    private PL_TProxyProvider iProxyProvider;

    private String iUser;

    public TGFS_TFavoriteModel2(PL_TProxyProvider pProxyProvider) {
        iProxyProvider = pProxyProvider;
        // Fixed at construction, so every refresh and sub-object lookup of this model uses the
        // monitor registered for this proxy provider.
        iTicketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider);


        iLDL1 = new ListDataHandler();
        iAvailableTasks = new Vector<String>(100);
        // Registers on the shared favorite model, which then holds a reference to this instance
        // until BGFree removes it.
        TGFS_TFavoriteTicketModel.GetInstance().addListDataListener(iLDL1);
        iActions = new Hashtable<String, Action>(10);
        createActions();
    }

    /**
     * This operation may be used to set the username whose recently used tickets should be
     * displayed.
     */
    public void setUser(String pUser) {
        iUser = pUser;
    }

    /**
     * Releases the resources of this class, including unregistering its listeners.
     */
    public void BGFree() {
        // A null handler means BGFree already ran, so a second call skips listener removal.
        if (iLDL1 != null) {
            TGFS_TFavoriteTicketModel.GetInstance().removeListDataListener(iLDL1);
            if (iTicketFilterModel != null)
                iTicketFilterModel.removePropertyChangeListener(iLDL1);
        }
        iAcList = null;
        iContents = null;
        iTicketFilterModel = null;
        iLDL1 = null;
    }

    /** Returns the number of button models reflecting the Favorite Tickets. */
    public int getSize() {
        // Contents are null before the first refresh and after BGFree; both report an empty list.
        return iContents == null ? 0 : iContents.length;
    }

    /** Returns the button model at the specified position. */
    public AB_IObject getValueAt(int pIndex) {
        // pIndex must lie in [0, getSize()).
        return iContents[pIndex];
    }

    /** Returns true when any favorite is a smart ticket. */
    public boolean isAnySmartFavorite() {
        return iAnySmartFavorite;
    }

    /** This operation may be called to rebuild the list of contents. */
    public void Refresh() {
        TGFS_TFavoriteTicketModel.GetInstance().refresh();
        // Rebuilds from the reloaded favorites directly, rather than waiting for a change event.
        refresh();
    }

    /**
     * The ticket filter model is used for determining which tickets should be included
     * in the list when a job folder is selected (e.g. only global tickets, only job tickets).
     */
    public void SetTicketFilterModel(TGFS_TTicketFilterModel pValue) {
        // Moves the property listener from the old filter model to the new one. pValue must not be
        // null.
        if (iTicketFilterModel != null)
            iTicketFilterModel.removePropertyChangeListener(iLDL1);
        iTicketFilterModel = pValue;
        iTicketFilterModel.addPropertyChangeListener(iLDL1);
    }

    /** Sets the available task names. */
    public void SetAvailableActions(Vector<String> pTaskNames) throws Exception {
        // The vector is emptied in place. A null pTaskNames leaves no available tasks.
        iAvailableTasks.clear();
        if (pTaskNames != null)
            iAvailableTasks.addAll(pTaskNames);
        refresh();
    }

    /** Sets the Job Folder. */
    public void SetJob(final BG_TJFRef pValue) {
        iCurrJF.SetRef(pValue);
        // Template names depend on the job id (see getTemplates), so the cache is dropped before
        // refresh resolves smart names for the new folder.
        iTemplateNames = null;
        refresh();
    }

    /** Sets the action listener for the favorite ticket buttons. */
    public void SetActionListener(ActionListener pValue) {
        iAcList = pValue;
    }

    /** Sets the action listener for the browse ticket buttons. */
    public void SetBrowseAction(ActionListener pValue) {
        iAcBrowse = pValue;
    }

    /**
     * This operation must be called before an action corresponding to an ActionEvent is
     * invoked so that the action can access the currently selected button.
     */
    public void setSelectedObject(AB_IObject pObj) {
        iSelectedObject = pObj;
    }

    /** This method may be used to retrieve the selected object. */
    public AB_IObject getSelectedObject() {
        return iSelectedObject;
    }

    /** Retrieves the ticket favorite action registered for a given action command key. */
    public Action GetAction(final String pKey) {
        return iActions.get(pKey);
    }

    /** Resets templated favorite names so that they will be recalculated. */
    public void resetTemplates() {
        iTemplateNames = null;
    }

    /** Updates the list of button models based on the filter. */
    private void refresh() {
        // Copies the shared list first, because filter builds new entries instead of changing the
        // originals.
        final ListModel ml = TGFS_TFavoriteTicketModel.GetInstance();
        List<TGFS_TFavoriteTicket> mFavTl = new ArrayList<TGFS_TFavoriteTicket>(ml.getSize());
        for (int i = 0; i < ml.getSize(); i++)
            mFavTl.add((TGFS_TFavoriteTicket)ml.getElementAt(i));
        mFavTl = filter(mFavTl);

        // Recomputed on every rebuild, so it turns false again once the last smart favorite is
        // gone.
        iAnySmartFavorite = false;
        final AB_IObject[] mContents = new AB_IObject[mFavTl.size()];
        for (int i = 0; i < mContents.length; i++) {
            final FavoriteTicketButtonModel mMd = new FavoriteTicketButtonModel(mFavTl.get(i));
            mContents[i] = mMd;
            iAnySmartFavorite |= mMd.isSmart();
        }
        // The new array is assigned in one step, and listeners are notified only after that.
        iContents = mContents;
        fireModelChanged();
    }

    /**
     * First resolves each ticket's task name through the job's templates and the localized action
     * names, then keeps only entries allowed by the active ticket filter. Returns an empty list
     * when there are no favorites or no filter model is set.
     */
    private List<TGFS_TFavoriteTicket> filter(final List<TGFS_TFavoriteTicket> pFavTs) {
        // Resolve the default short task names to localized strings
        final Hashtable<String, String> mLocalizedActions = ST_TicketTableModel.getLocalizedActions();

        ArrayList<TGFS_TFavoriteTicket> mFavT3s = new ArrayList<TGFS_TFavoriteTicket>(pFavTs.size());
        for (TGFS_TFavoriteTicket mFavT : pFavTs) {
            String mTicketSpec = mFavT.getTicket();
            String mTaskName = TGFS_TTicket.TaskNameFromTicketName(mTicketSpec);
            String mResolvedName = getTemplates().Resolve(mTaskName);
            if (mLocalizedActions.containsKey(mResolvedName))
                mResolvedName = mLocalizedActions.get(mResolvedName);
            // Every occurrence of the task name in the spec is replaced, not only the task part.
            mTicketSpec = mTicketSpec.replace(mTaskName, mResolvedName);
            mFavT3s.add(mFavT.withTicket(mTicketSpec));
        }

        List<TGFS_TFavoriteTicket> mFavTRes = new ArrayList<TGFS_TFavoriteTicket>();
        if (!mFavT3s.isEmpty() && iTicketFilterModel != null) {
            final TGFS_TTicketList mTks = new TGFS_TTicketList(iTicketMonitor,
                    iTicketFilterModel.getActiveTicketFilter(), iAvailableTasks,
                    iCurrJF == null ? null : iCurrJF.GetJID());
            for (TGFS_TFavoriteTicket mFavT : mFavT3s) {
                String mTicketSpec = mFavT.getTicket();
                // Standard or included in current folder list
                if (!(T_TName.IsFullyResolved(mTicketSpec)
                      && !mTks.includesTicket(mTicketSpec)))
                    mFavTRes.add(mFavT);
            }
            // The ticket list is only needed for this check and is released right away.
            mTks.BGFree();
        }
        return mFavTRes;
    }
    
    private void createActions() {
        registerAction(new FavoriteTicketAction(Loc.translate("tgf.fa.org"), sAcOrganize, null, null));
        registerAction(new FavoriteTicketAction(Loc.translate("tgf.fa.repl"), sAcReplace, null, null));
        registerAction(new FavoriteTicketAction(Loc.translate("tgf.fa.open"), sAcOpen, null, null));
        registerAction(new FavoriteTicketAction(Loc.translate("tgf.fa.add"), sAcAdd, null, null));
        registerAction(new FavoriteTicketAction(Loc.translate("tgf.fa.del"), sAcRemove, null, null));
        // The label is not translated; this entry is reached by its key.
        registerAction(new FavoriteTicketAction("rfr", sAcRfr, null, null));
    }

    /** Registers an action for it's action command key. */
    private void registerAction(Action pAction) {
        // "ActionCommandKey" is the value of Action.ACTION_COMMAND_KEY, which FavoriteTicketAction
        // sets from pKey.
        iActions.put((String)pAction.getValue("ActionCommandKey"), pAction);
    }

    /**
     * Returns the set of available templates for resolving ticket names containing templates.
     */
    private T_TName getTemplates() {
        // Loaded lazily per job id and kept until SetJob or resetTemplates clears it.
        if (iTemplateNames == null)
            iTemplateNames = ST_TicketTableModel.getSmartNames(iCurrJF.GetJID());
        return iTemplateNames;
    }

    /**
     * This operation will bring up a dialog that allows the user to organize the tickets in
     * the Favorite Ticket list.
     */
    private void organizeFavorites(final Window pParent, final String pTid) {
        final TGFS_TFavoriteOrganizer mDlg = new TGFS_TFavoriteOrganizer(pParent);
        // Passing null centres the organizer on the screen, not on pParent.
        mDlg.setLocationRelativeTo(null);
        mDlg.setJob(iCurrJF);
        mDlg.setTicket(pTid);
        mDlg.setVisible(true);
    }

    /**
     * This class listens to changes of the favorite tickets and of the active ticket filter
     * and updates the list contents accordingly.
     */
    private class ListDataHandler
            implements ListDataListener, PropertyChangeListener {
        public void contentsChanged(ListDataEvent pEvent) {
            TGFS_TFavoriteModel2.this.refresh();
        }

        public void intervalAdded(ListDataEvent pEvent) {
            TGFS_TFavoriteModel2.this.refresh();
        }

        public void intervalRemoved(ListDataEvent pEvent) {
            TGFS_TFavoriteModel2.this.refresh();
        }

        public void propertyChange(PropertyChangeEvent pEvent) {
            // Only the "TF" property triggers a rebuild; other property changes are ignored.
            if ("TF".equals(pEvent.getPropertyName()))
                TGFS_TFavoriteModel2.this.refresh();
        }
    }

    /**
     * This is a model class that represents an individual ticket button and it's associated
     * action.
     */
    private class FavoriteTicketButtonModel implements AB_IObject {
        private FavoriteTicketButtonModel iParent;
        private String iGroupName;
        private String iOrigTicSpec;
        private String iTicSpec;
        private String iTaskName;
        private String iDescription;
        private Object iAdvDescription;
        private String iToolTipText;
        private Icon iIcon;
        private ArrayList<AB_IObject> iSubObjects;
        private Icon iSmallIcon;
        private boolean iKnownTicket = true;
        private boolean iSmartTicket = false;

        /** Constructor that is used for favorite entries */
        FavoriteTicketButtonModel(TGFS_TFavoriteTicket pTi) {
            iGroupName = pTi.getGroupName();
            final String mTic1 = pTi.getTicket();
            if (mTic1.startsWith(UNKNOWN_TASK_TYPE)) {
                final String mVal = mTic1.substring(UNKNOWN_TASK_TYPE.length());
                // Example: "unknown3;X" gives count 3 and spec "X", and the label shows "(3)". A
                // count of 1 gives an empty label. A missing ';' or a non-numeric count throws out
                // of the constructor, and so out of refresh.
                final int mCount = Integer.parseInt(mVal.substring(0, mVal.indexOf(';')));
                iOrigTicSpec = mVal.substring(mVal.indexOf(';') + 1);
                iTicSpec = iOrigTicSpec;
                iTaskName = UNKNOWN_TASK_TYPE;
                iDescription = "";
                iAdvDescription = new Object[] {
                    new JLabel(mCount > 1 ? ("(" + String.valueOf(mCount) + ")") : "",
                               ST_TicketTableModel.getSmartTaskWarning(), SwingConstants.LEFT),
                    new JLabel("Details...")
                };
                iToolTipText = "Click for more details.";
                iKnownTicket = false;
                iSmartTicket = true;
            } else {
                // A spec that still holds templates is smart and must be resolved against the
                // current job before use.
                iSmartTicket = !T_TName.IsFullyResolved(mTic1);
                try {
                    // Assigned before anything can throw, so the organizer still receives the
                    // stored spec when this favorite ends up unknown.
                    iOrigTicSpec = mTic1;
                    if (iSmartTicket) {
                        iTicSpec = getTemplates().Resolve(mTic1);
                        iTaskName = TGFS_TTicket.TaskNameFromTicketName(iTicSpec);
                        // A resolved smart spec with no existing ticket is sent to the catch block
                        // and shown as unknown.
                        if (iTicketMonitor.getTicketProxy(iTicSpec) == null)
                            throw new Exception("Ticket " + iTicSpec + " does not exist");
                    } else {
                        iTicSpec = mTic1;
                        iTaskName = TGFS_TTicket.TaskNameFromTicketName(iTicSpec);
                    }
                    iDescription = TGFS_TTicket.ShortTicketName(iTicSpec);
                    final TGF_TApplication mApp = TGFS_TActions.GetApplication(iTaskName);
                    // A null application makes this call throw, which the catch below turns into
                    // an unknown ticket.
                    if (mApp.IsOutdated()) {
                        iDescription += " " + Loc.translate("tgf.col.tasktype.OUTDATED");
                    } else if (mApp.IsSoonOutdated()) {
                        iDescription += " " + Loc.translate("tgf.col.tasktype.SOON_OUTDATED");
                    }
                    iAdvDescription = iDescription;
                } catch (Exception ex) {
                    // iSmartTicket keeps its value here, so an unresolvable smart favorite still
                    // counts for isAnySmartFavorite.
                    iDescription = "";
                    iAdvDescription = new Object[] {
                        ST_TicketTableModel.getSmartTaskWarning(), new JLabel("Details...")
                    };
                    iToolTipText = "Click for more details.";
                    iKnownTicket = false;
                }
            }
        }

        /** Constructor that is used for child buttons representing individual tickets. */
        private FavoriteTicketButtonModel(FavoriteTicketButtonModel pParent,
                                          String pTicSpec, String pDescription, String pToolTip, ImageIcon pIcon) {
            // Child buttons have no task name or group. A non-null tooltip keeps getToolTip from
            // looking it up.
            iParent = pParent;
            iTicSpec = pTicSpec;
            iDescription = pDescription;
            iToolTipText = pToolTip;
            if (iToolTipText == null)
                iToolTipText = "";
            iIcon = pIcon;
        }

        /** Returns true when the button represents a smart ticket. */
        public boolean isSmart() {
            return iSmartTicket;
        }

        /** Returns the group name that the ticket is assigned to. */
        public String getGroupName() {
            return iGroupName;
        }

        /** Returns a short version of the ticket. */
        public String getDescription() {
            return iDescription;
        }

        /** Returns the more advanced ticket description */
        public Object getAdvancedDescription() {
            return iAdvDescription;
        }

        /** Returns whether an element contains sub-objects. Override as necessary */
        public boolean containsSubObjects() {
            return true;
        }

        /** Returns the icon for this ticket. */
        public Icon getIcon() {
            if (iIcon == null) {
                // Read the tasks icon
                final TGF_TApplication app = TGFS_TActions.GetApplication(iTaskName);
                if (app != null) {
                    final String mToolTip = getToolTip();
                    // A '}' at any position after the first selects the chain icon. For example,
                    // "a}b" gives index 1 and the chain icon; no '}' gives -1 and the plain icon.
                    final int mIndex = mToolTip == null ? -1 : mToolTip.indexOf('}');
                    try {
                        iIcon = mIndex > 0 ? app.GetChainIcon() : app.GetIcon();
                    } catch (Throwable e) {
                        // On failure iIcon stays null, so the next call tries again.
                        e.printStackTrace();
                    }
                } else {
                    //this is an unknown task/ticket
                    iIcon = ST_TicketTableModel.getSmartTaskUnknown();
                }
            }
            return iIcon;
        }

        /**
         * Returns human readable information about further attributes of the favorite. For
         * example, this may be used to indicate the state of the ticket.
         */
        public String getToolTip() {
            // Looked up once by the resolved spec and cached. Unknown favorites and child buttons
            // already have a value set.
            if (iToolTipText == null)
                iToolTipText = TGFS_TFavoriteTicketModel.GetInstance().GetToolTip(iTicSpec);
            return iToolTipText;
        }

        /** Returns the small icon for this ticket. */
        public Icon getSmallIcon() {
            if (iSmallIcon == null) {
                // Read the tasks icon
                final TGF_TApplication app = TGFS_TActions.GetApplication(iTaskName);
                if (app != null) {
                    final String mToolTip = getToolTip();
                    final int mIndex = mToolTip == null ? -1 : mToolTip.indexOf('}');
                    try {
                        iSmallIcon = mIndex > 0 ? app.GetSmallChainIcon() : app.GetSmallIcon();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    //this is an unknown task/ticket
                    iSmallIcon = ST_TicketTableModel.getSmartTaskUnknown();
                }
            }
            return iSmallIcon;
        }

        /** Returns the recently used tickets of this button's task, plus the browse entry. */
        public List<AB_IObject> getSubObjects() {
            // Child buttons have no sub-menu of their own.
            if (iParent != null)
                return null;
            if (iSubObjects != null)
                return iSubObjects;

            ArrayList<AB_IObject> mModes = null;
            try {
                final String mJtid = iCurrJF.GetJID();
                final String[] mTids = 
                    iProxyProvider.GetElemServerProxy().GetTicRecentlyUsed(
                        iUser,
                        iTaskName, 10);
                ArrayList<TGFS_ITicketProxy> mTks = new ArrayList<TGFS_ITicketProxy>();
                for (String mTicketName : mTids) {
                    // The leading '/' is removed before the job folder is taken from the name.
                    if (mTicketName.startsWith("/")) mTicketName = mTicketName.substring(1);
                    String mJid = TGFS_TTicket.JobFolderFromTicketName(mTicketName);
                    // Keeps tickets without a job folder, and tickets of the current folder only.
                    if (mJid == null || mJid.equals(mJtid)) {
                        TGFS_ITicketProxy mT = iTicketMonitor.getTicketProxy(mTicketName);
                        if (mT != null) mTks.add(mT);
                    }
                }
                mModes = new ArrayList<AB_IObject>(mTks.size());
                for (final TGFS_ITicketProxy mTicket : mTks) {
                    final String mDesc = TicketNameFormatter.getString(mTicket);
                    final String mFullSpec = mTicket.getID();
                    final String mToolTip = mTicket.getTask().getName();
                    final ImageIcon mIcon = TicketIconProvider.getIcon(mTicket);
                    final FavoriteTicketButtonModel mMd =
                        new FavoriteTicketButtonModel(this, mFullSpec, mDesc, mToolTip, mIcon);
                    mModes.add(mMd);
                }
                if (iAcBrowse != null) {
                    // A null entry separates the recent tickets from the browse entry, and is
                    // added only when tickets precede it. With two tickets the list is: ticket,
                    // ticket, null, browse.
                    if (!mModes.isEmpty())
                        mModes.add(null);
                    mModes.add(new FavoriteTicketBrowseModel(iTaskName));
                }
            } catch (Throwable ex) {
                // Failure before the list is created returns null; later failures return the
                // entries built so far.
                ex.printStackTrace();
            }
            return mModes;
        }

        /**
         * Passes the ticket to the action listener, or opens the organizer when the ticket
         * is unknown.
         */
        public void actionPerformed(final ActionEvent pEvent) {
            if (iKnownTicket) {
                // Read into a local once, so a concurrent reset cannot change it between the null
                // check and the call.
                final ActionListener mAc = iAcList;
                if (mAc != null)
                    mAc.actionPerformed(new ActionEvent(pEvent.getSource(), pEvent.getID(),
                                                        iTicSpec, pEvent.getWhen(), pEvent.getModifiers()));
            } else {
                final Window mParent =
                    BGUtilities.WindowForComponent((Component)pEvent.getSource());
                // Unknown tickets open the organizer on their stored spec instead of being sent to
                // the listener.
                organizeFavorites(mParent, iOrigTicSpec);
            }
        }

    }

    /**
     * This class represents the fake button that is shown as a child of Favorite Ticket
     * buttons and that allows to browse for additional tickets.
     */
    private class FavoriteTicketBrowseModel implements AB_IObject {
        private String iTaskName;

        FavoriteTicketBrowseModel(String pTaskName) {
            iTaskName = pTaskName;
        }

        /** Returns the group name that the ticket is assigned to. */
        public String getGroupName() {
            return null;
        }

        /** Returns a short version of the ticket. */
        public String getDescription() {
            return Loc.translate("tgf.fa.OTHER");
        }

        /** Returns the more advanced ticket description */
        public Object getAdvancedDescription() {
            return null;
        }

        /** Returns whether an element contains sub-objects. Override as necessary */
        public boolean containsSubObjects() {
            return false;
        }

        /** Returns the icon for this ticket. */
        public Icon getIcon() {
            return null;
        }

        /** Returns the small icon for this ticket. */
        public Icon getSmallIcon() {
            return null;
        }

        public String getToolTip() {
            return Loc.translate("tgf.fa.tt.OTHER");
        }

        /** Returns the sub-objects of this button. */
        public List<AB_IObject> getSubObjects() {
            return null;
        }

        /** Passes the browse request for this task to the browse action listener. */
        public void actionPerformed(final ActionEvent pEvent) {
            iAcBrowse.actionPerformed(new ActionEvent(pEvent.getSource(), pEvent.getID(),
                                                      iTaskName, pEvent.getWhen(), pEvent.getModifiers()));
        }

    }

    /**
     * This action handles adding, organizing, refreshing, removing, replacing and opening
     * favorite tickets.
     */
    private class FavoriteTicketAction extends AbstractAction {
        FavoriteTicketAction(final String pName, final String pKey,
                             final Icon pSmallIcon, final String pShortDescription) {
            if (pName != null)
                putValue(NAME, pName);
            putValue(ACTION_COMMAND_KEY, pKey);
            if (pShortDescription != null)
                putValue(SHORT_DESCRIPTION, pShortDescription);
            if (pSmallIcon != null)
                putValue(SMALL_ICON, pSmallIcon);
        }

        public void actionPerformed(final ActionEvent pEvent) {
            final String mActionKey = pEvent.getActionCommand();
            final Window mParent =
                BGUtilities.WindowForComponent((Component)pEvent.getSource());
            // setSelectedObject must have been called with a top-level favorite button; any other
            // AB_IObject fails this cast.
            final FavoriteTicketButtonModel mBt = (FavoriteTicketButtonModel)getSelectedObject();
            if (sAcAdd.equals(mActionKey)) {
                final String mTid = ChooseTicket(mParent, "tgf.tit.favadd2");
                // A null pick adds nothing.
                if (mTid != null) {
                    try {
                        TGFS_TFavoriteTicketModel.GetInstance().AddFavorite(mTid, null);
                    } catch (final Exception ex) {
                        String mMsg = ex.getMessage();
                        if (mMsg == null)
                            mMsg = ex.toString();
                        Msg.error(mParent, "tgf.msg.COULD_NOT_ADDFAV", new Object[] { mMsg });
                    }
                }
            } else if (sAcOrganize.equals(mActionKey)) {
                organizeFavorites(mParent, null);
            } else if (sAcRfr.equals(mActionKey)) {
                Refresh();
            } else if (sAcRemove.equals(mActionKey)) {
                if (mBt != null)
                    TGFS_TFavoriteTicketModel.GetInstance().RemoveFavorite(mBt.iOrigTicSpec);
            } else if (sAcReplace.equals(mActionKey)) {
                final ST_SelectionDlg mDlg =
                    new ST_SelectionDlg((JFrame)mParent, Loc.translate("SmartTasks.Dialog.Modify.Title"));
                mDlg.setJobReference(iCurrJF);
                // The stored (possibly templated) spec is used, so the favorite entry itself is
                // replaced rather than its resolved ticket.
                mDlg.setTicket(mBt.iOrigTicSpec);
                mDlg.setVisible(true);
                final String mTid2 = mDlg.getTicket();
                if (mTid2 != null)
                    TGFS_TFavoriteTicketModel.GetInstance().ReplaceFavorite(mBt.iOrigTicSpec, mTid2);
            } else if (sAcOpen.equals(mActionKey)) {
                // Delegates to the button, so Open on an unknown favorite opens the organizer.
                mBt.actionPerformed(pEvent);
            }
        }

        /** Displays the ticket picker dialog for choosing a new ticket. */
        private String ChooseTicket(final Window pParent, final String pTitle) {
            final Boolean mShowDefTic =
                (Boolean)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "SHOW_DEFTIC");
            // When the preference is unset, default tickets are shown.
            boolean mShowDefTic2 = mShowDefTic == null ? true : mShowDefTic.booleanValue();

            // The dialog gets its own copy of the task names.
            final Vector<String> mTasks = new Vector<String>(1 + iAvailableTasks.size());
            for (Object mTaskName : iAvailableTasks)
                mTasks.addElement((String)mTaskName);
            // Requires a ticket filter model to have been set.
            return TGFS_TTicketPickDialog.PickTicket(pParent,
                       Loc.translate(pTitle), iCurrJF, null, mTasks,
                       iTicketFilterModel.IsIncludeGlobalT(),
                       iTicketFilterModel.IsIncludeJobT(), mShowDefTic2,
                       iTicketFilterModel.IsPublicTicketsOnly());
        }
    }

    /**
     * This class formats tickets according to the specs for the favorite ticket button
     * tooltips.
     */
    private static class TicketNameFormatter {
        /**
         * Translated once when the class is loaded.
         */
        private static String CHAIN = Loc.translate("tgf.cap.wf");

        public static String getString(final TGFS_ITicketProxy pTicket) {
            if (pTicket.isChain()) {
                return pTicket.getName() + " - " + CHAIN;
            }
            return pTicket.getName();
        }

    }

    /** Provides the icon for a ticket, based on whether the ticket is global or job specific. */
    private static class TicketIconProvider {
        /**
         * Loaded once per class and shared by all child buttons.
         */
        static ImageIcon mGlobalTicketIcon =
            BG_TImageIcon.LoadImageFor("f_ticket_global");
        static ImageIcon mJobTicketIcon = BG_TImageIcon.LoadImageFor("f_jtick");

        public static ImageIcon getIcon(TGFS_ITicketProxy pTicket) {
            if (pTicket.isGlobal())
                return mGlobalTicketIcon;
            else
                return mJobTicketIcon;
        }
    }
}
