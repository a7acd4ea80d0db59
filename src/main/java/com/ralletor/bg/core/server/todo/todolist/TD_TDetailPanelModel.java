package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TD_TDetailPanelModel {

    /*
     * Contructor
     */

    public TD_TDetailPanelModel(PL_TProxyProvider aProxyProvider) {
        mProxyProvider = aProxyProvider;
    }

    /**
     * The model of a detail panel: the panel it belongs to is not needed by the model itself.
     */
    public TD_TDetailPanelModel(TD_TDetailPanel aPanel, PL_TProxyProvider aProxyProvider) {
        this(aProxyProvider);
    }

    /*
     * Interface & friends
     */

    public void setToDos(List<TD_TTodoWrapper> aToDos) {

        // A copy is kept, so later changes of the caller's list are not seen. A null list counts
        // as no todo.
        mToDos = aToDos == null ? new ArrayList<TD_TTodoWrapper>() : new ArrayList<TD_TTodoWrapper>(aToDos);

        mBodyLoc = null;
        mSubjectLoc = null;


        fireDetailChanged();
    }

    public ArrayList<TD_TTodoWrapper> getToDos() {
        return mToDos;
    }

    public void setInProgress(boolean aInProgress) {
        if (aInProgress) {
            for (TD_TTodoWrapper lToDo : mToDos) {
                if (lToDo.getState() != 1) {
                    lToDo.setState((short) 1);
                    if (saveTodos()) {
                        fireDetailChanged();
                    }
                }
            }
        } else {
            for (TD_TTodoWrapper lToDo : mToDos) {
                if (lToDo.getState() != 0) {
                    lToDo.setState((short) 0);
                    if (saveTodos()) {
                        fireDetailChanged();
                    }
                }
            }
        }
    }

    public void setMessage(String aMessage) {
        if ((aMessage != null) && (mToDos.size() == 1)) {
            try {
                TD_TTodoWrapper lToDo = mToDos.get(0);
                if (lToDo != null) {
                    if (lToDo.getBody() != null) {

                        if (!lToDo.getBody().equals(aMessage)) {
                            // The cached translation is dropped so getBody translates the new
                            // text.
                            mBodyLoc = null;
                            lToDo.setBody(aMessage);
                            if (saveTodos()) {

                                fireDetailChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are printed and swallowed, so the caller gets no signal.
                e.printStackTrace();
            }
        }
    }

    public String getSender() {
        if (mToDos.size() != 1) {
            return null;
        }

        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            if (lToDo.getSender() != null) {

                return lToDo.getSender().toUIString(Finder.getHost());
            }
        }
        return null;
    }

    public String getReceiver() {
        if (mToDos.size() != 1) {
            return null;
        }
        TD_TTodoWrapper lRec = mToDos.get(0);
        if (lRec != null) {
            if (lRec.getReceiver() != null) {

                return lRec.getReceiver().toUIString(Finder.getHost());
            }
        }
        return null;
    }

    public String getCreationDate() {
        if (mToDos.size() != 1) {
            return null;
        }

        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            if (lToDo.getCreationDate() != null) {
                Date creDate = lToDo.getCreationDate();
                return DateFormat.getDateTimeInstance().format(creDate);
            }
        }
        return null;
    }

    public String getDueDate() {
        if (mToDos.size() != 1) {
            return null;
        }

        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            // A missing due date is shown as the localized "Never". Null is returned only when the
            // list entry itself is null.
            if (lToDo.getDueDate() == null) {
                return Loc.translate("todo.caption.Never");
            } else {
                return DateFormat.getDateTimeInstance().format(lToDo.getDueDate());
            }
        }
        return null;
    }

    public String getSubject() {
        if (!todoOutputsEqual()) {
            return null;
        }
        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            if (lToDo.getSubject() != null) {
                // The translation is cached until setToDos clears it.
                if (mSubjectLoc == null) {
                    mSubjectLoc = Loc.translateV(lToDo.getSubject(), lToDo.getSubjectArgs());
                }
                return mSubjectLoc;
            }
        }
        return null;
    }

    public String getBody() {
        if (mToDos.size() != 1) {
            return null;
        }
        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            if (lToDo.getBody() != null) {
                // The translation is cached until setToDos or a changed message clears it.
                if (mBodyLoc == null) {
                    mBodyLoc = Loc.translateV(lToDo.getBody(), lToDo.getBodyArgs());
                }
                return mBodyLoc;
            }
        }
        return null;
    }

    public boolean isMilestone() {
        if (mToDos.size() != 1) {
            return false;
        }

        TD_TTodoWrapper lToDo = mToDos.get(0);
        if ((lToDo != null) && lToDo.getType().equals("MilestoneAction")) {
            return true;
        }

        return false;
    }

    public String getMileStoneName() {
        if (mToDos.size() != 1) {
            return null;
        }
        TD_TTodoWrapper lToDo = mToDos.get(0);
        if ((lToDo == null) || !lToDo.getType().equals("MilestoneAction")) {
            return null;
        }
        String lRet = null;
        try {
            // If the milestone lookup fails, the error is printed and the name stays null.
            MS_TWrapper lMS = getMilestoneProxy().GetMilestone(lToDo.getTypeId());
            if (lMS != null) {
                lRet = lMS.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lRet;
    }

    public Vector<BG_TURL> getFiles() {
        if (mToDos.size() != 1) {
            return null;
        }

        TD_TTodoWrapper lToDo = mToDos.get(0);
        if (lToDo != null) {
            return lToDo.getFiles();
        }
        return null;
    }


    /**
     * Popup menu that displays possible ToDo System events
     * This menu is filled just before it is shown
     *
     * @return Returns a OutputPopupMenu to be shown
     */
    public OutputPopupMenu getOutputPopupMenu() {
        // The same popup instance is always returned, and its items are rebuilt on every show.
        return this.mOutputPopupMenu;
    }

    /**
     * OutputMenu that displays possible ToDo System events
     *
     * @return Returns a OutputMenu to be shown
     */
    public OutputMenu createOutputMenu() {
        // A new menu is built on each call. Its items reflect the selection at that moment and are
        // not rebuilt later.
        return new OutputMenu();
    }

    public boolean getInProgress() {
        if (mToDos.size() >= 1) {
            boolean lRes = true;
            for (TD_TTodoWrapper lToDo : mToDos) {
                if (lToDo.getState() != 1) {
                    lRes = false;
                    break;
                }
            }
            return lRes;
        }

        return false;
    }

    /*
     * Interface Events
     */

    public void addDetailListener(TD_IDetailListener aDL) {
        // Duplicate registrations are ignored, so a listener is notified once per event.
        if (!mListeners.contains(aDL)) {
            mListeners.add(aDL);
        }
    }

    public void removeDetailListener(TD_IDetailListener aDL) {
        mListeners.remove(aDL);
    }

    public void fireDetailChanged() {
        // Listeners must not add or remove listeners inside the callback. The for-each over the
        // Vector fails fast on such changes.
        for (TD_IDetailListener lDL : mListeners) {
            lDL.todoDetailChanged();
        }
    }

    public void fireDetailRouted() {
        for (TD_IDetailListener lDL : mListeners) {
            lDL.todoDetailRouted();
        }
    }

    public void updateTodos() {
        saveTodos();
    }

    private boolean saveTodos() {
        if (mToDos.size() > 0) {
            try {
                TD_TProxy lTodoServer = getTodoProxy();

                for (TD_TTodoWrapper lToDo : mToDos) {
                    lTodoServer.UpdateTodo(lToDo, UserInfo.whoAmI(null).toString2());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Tests if all selected ToDo's have the same outputs
     *
     * @return true, if all todo's have the same outputs
     */
    public boolean todoOutputsEqual() {


        // An empty selection counts as unequal, so it yields no subject and no output items.
        if (mToDos.size() == 0) {
            return false;
        }
        Vector lOutputs = mToDos.get(0).getOutputs();          //Liste der Ausgänge einer Aktivität
        String lFirstSubject = mToDos.get(0).getSubject();       //Subject der ersten Aktivität
        if (lOutputs == null) {
            for (TD_TTodoWrapper lToDo : mToDos) {   //Ausgänge der anderen
                if ((lToDo.getOutputs() != null) || !Objects.equals(lToDo.getSubject(), lFirstSubject)) {
                    //Abbrechen, sobald die Ausgänge nicht den ersten Ausgängen entsprechen
                    return false;
                }
            }
        } else {
            for (TD_TTodoWrapper lToDo : mToDos) {   //Outputs vergleichen
                if ((lToDo.getOutputs() == null) || !lToDo.getOutputs().equals(lOutputs) ||
                        !Objects.equals(lToDo.getSubject(), lFirstSubject)) {
                    //Abbrechen, sobald die Ausgänge nicht den ersten Ausgängen entsprechen
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The actions releasing the todos to their outputs, as createOutputMenuItems builds them for
     * the menus: one per output (or Finished and Aborted when there are none).
     *
     * @param aEnabledOnly true: an empty list when the current user may not edit the todos; false:
     *            the actions are returned disabled then
     * @return the actions; empty when the selected todos have different outputs
     */
    public List<Action> createOutputActions(boolean aEnabledOnly) {
        List<Action> lActions = new ArrayList<Action>();
        for (Component lItem : createOutputMenuItems()) {
            if (lItem instanceof JMenuItem && ((JMenuItem) lItem).getAction() != null) {
                Action lAction = ((JMenuItem) lItem).getAction();
                lAction.setEnabled(lItem.isEnabled());
                if (!aEnabledOnly || lItem.isEnabled())
                    lActions.add(lAction);
            }
        }
        return lActions;
    }

    /**
     * Creates a menu item with an OutputAction for each possible OutputEvent of the ToDo System
     * and puts the items into a ArrayList
     *
     * @return ArrayList with the MenuItems
     */
    private ArrayList<Component> createOutputMenuItems() {
        // ArrayList zur Rückgabe erstellen
        ArrayList<Component> lMenuItems = new ArrayList<>();

        // Nur wenn die Ausgänge gleich sind
        if (todoOutputsEqual() && !mToDos.isEmpty()) {
            TD_TTodoWrapper lToDoW = mToDos.get(0);
            Vector lOutputs = lToDoW.getOutputs();          //Liste der Ausgänge einer Aktivität

            // Without outputs, two fixed actions are offered with indices 0 and 1, which release
            // turns into states 2 and 3.
            if (lOutputs == null) {  //wenn es keine Ausgänge gibt
                //Aktion Finished erstellen, state == 0
                lMenuItems.add(new JMenuItem(new OutputAction(Loc.translate("todo.state.finished"), 0)));
                //Aktion Aborted erstellen, state == 1
                lMenuItems.add(new JMenuItem(new OutputAction(Loc.translate("todo.state.aborted"), 1)));
            } else {
                // There is one item per output, and the item's action value is the output's index.
                // The text is "Name - Description" when a description exists, otherwise the name,
                // otherwise empty.
                for (int a = 0; a < lOutputs.size(); a++) {
                    String lActionText = "";
                    Hashtable lHash = (Hashtable) lToDoW.getOutputs().get(a);
                    if (lHash.get("Description") != null) {
                        lActionText = (String) lHash.get("Name") + " - " + (String) lHash.get("Description");
                    } else if (lHash.get("Name") != null) {
                        lActionText = (String) lHash.get("Name");
                    }
                    lMenuItems.add(new JMenuItem(new OutputAction(lActionText, a)));
                }
            }
        }

        // Nur aktiv, wenn der eigene Benutzer die ToDos bearbeiten darf
        boolean allEnabled = TD_TActions.areToDosEditableByCurrentUser(mToDos);

        // Wenn der eigene Benutzer nicht autorisiert ist, alle Auswahlen des Menus deaktivieren
        if (!allEnabled) {
            // Items stay visible but disabled when the current user may not edit the selection.
            for (Component c : lMenuItems) {
                c.setEnabled(false);
            }
        }


        return lMenuItems;
    }

    /**
     * Put onto the ToDo state corresponding to the selected action
     *
     * @param aAction Action that was selected
     */
    private void release(int aAction) {
        try {
            TD_TTodoWrapper lToDoW = mToDos.get(0);
            int lStateFinished;
            if (lToDoW.getType().equals("CheckPoint") &&
                    (lToDoW.getOutputs() != null) &&
                    (lToDoW.getOutputs().size() != 0)
                    ) {
                //CheckPoint-Aktivitäten mit Ausgängen: Zustand = Ausgang + 4
                lStateFinished = (aAction + 4);
            } else {
                //Sonst: Zustand = Ausgang + 2
                lStateFinished = (aAction + 2);
            }

            for (TD_TTodoWrapper lToDo : mToDos) {
                if (lToDo.getState() != lStateFinished) {
                    lToDo.setState((short) lStateFinished);
                }
            }

            if (saveTodos()) {
                // A release notifies listeners with the routed event, not the changed event.
                fireDetailRouted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Private Methods
     */

    private TD_TProxy getTodoProxy() throws Exception {
        // The proxy is cached in the provider under this key. It is created and registered on
        // first use, so later calls share it.
        TD_TProxy lTodoServer = (TD_TProxy) mProxyProvider.GetResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy");
        if (lTodoServer == null) {
            lTodoServer = new TD_TProxy(mProxyProvider.GetHost());
            mProxyProvider.RegisterResource("com.ralletor.bg.core.server.todo.todoserver.TD_TProxy", lTodoServer);
        }
        return lTodoServer;
    }

    private MS_TProxy getMilestoneProxy() throws Exception {
        return mProxyProvider.getMilestoneProxy();
    }

    /*
     * Internal Classes
     */

    /**
     * Class for the popup menu. The menu is filled each time it is shown
     */
    @SuppressWarnings("serial")
    private class OutputPopupMenu extends JPopupMenu {

        @Override
        public void show(Component aInvoker, int aX, int aY) {
            //vor dem Anzeigen wird das Menu komplett neu gefüllt
            removeAll();
            ArrayList<Component> lOutputActions = createOutputMenuItems();
            for (Component c : lOutputActions) {
                add(c);
            }
            //falls keine Items im Menü erstellt wurden, wird abgebrochen
            if (this.getComponentCount() == 0) {
                return;
            }
            super.show(aInvoker, aX, aY);
        }
    }

    /**
     * Class for the Output menu.
     */
    @SuppressWarnings("serial")
    private class OutputMenu extends JMenu {
        public OutputMenu() {
            super(Loc.translate("td.ac.releaseto"));
            ArrayList<Component> lOutputActions = createOutputMenuItems();
            for (Component c : lOutputActions) {
                add(c);
            }
        }
    }


    /**
     * Class for the OutputActions
     */
    @SuppressWarnings("serial")
    private class OutputAction extends AbstractAction {
        private int mState;

        public OutputAction(String aActionText, int aState) {
            super();
            mState = aState;
            putValue(NAME, aActionText);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // mState is the output index, not the final state; release adds the offset.
            release(mState);
        }
    }

    /*
     * Interfaces
     */

    public interface TD_IDetailListener {
        void todoDetailChanged();

        void todoDetailRouted();
    }

    /*
     * Data Members
     */

    private ArrayList<TD_TTodoWrapper> mToDos = new ArrayList<TD_TTodoWrapper>();

    private OutputPopupMenu mOutputPopupMenu = new OutputPopupMenu();
    private Vector<TD_IDetailListener> mListeners = new Vector<TD_IDetailListener>();
    private String mBodyLoc = null;
    private String mSubjectLoc = null;

    private PL_TProxyProvider mProxyProvider = null;

}
