/*
 * Shows file information for one or more FI_IData items, with at most one open dialog per distinct
 * list of items, tracked in a static registry keyed by that list. The public ShowInfo and showInfo
 * overloads fill in a default title, resolve the parent to a Window and wrap a single item into an
 * array. The private array version then checks the input and either reshows the registered dialog
 * or builds and registers a new one. One item gets a single FI_TPanel as content; several items
 * get a one-column list that switches a CardLayout, creating each item's panel the first time it
 * is selected. Closing the window or disposing the dialog removes its registry entry, and dispose
 * also frees the panels and stops each item's icon retriever.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class FI_TDialog extends JDialog {

    /**
     * Copies the registry's values into a new array, so it always returns an array, empty when the
     * registry was never created or holds nothing.
     */
    public static FI_TDialog[] getInfoDialogs() {
        if (sInstances != null && !sInstances.isEmpty()) {
            FI_TDialog[] InfoDialogs = new FI_TDialog[sInstances.size()];

            int i = 0;
            for (Iterator iter = sInstances.values().iterator(); iter.hasNext(); i++)
                InfoDialogs[i] = (FI_TDialog) iter.next();

            return InfoDialogs;
        }
        return new FI_TDialog[0];
    }

    /**
     * The aIsActive flag is ignored; the call goes to the five-argument overload.
     */
    @Deprecated
    public static JDialog ShowInfo(Component waComp, FI_IData aData, FI_IDelegate aDelegate, boolean aIsActive, boolean aShowUnitSelectors, String aWindowTitle) {
        return ShowInfo(waComp, aData, aDelegate, aShowUnitSelectors, aWindowTitle);
    }

    public static JDialog ShowInfo(Component waComp, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        // The title comes from the localized Info key, with the item's getMacName as its argument.
        return ShowInfo(waComp, aData, aDelegate, aShowUnitSelectors, Loc.translate("applications.fileselector.infodlg.Info", aData.getMacName()));
    }

    public static JDialog showInfo(Component waComp, final FI_IData[] aDataArray, final FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        // The Info title key gets an empty string as its argument, since no single item names the
        // dialog.
        return showInfo(waComp, aDataArray, aDelegate, aShowUnitSelectors, Loc.translate("applications.fileselector.infodlg.Info", ""));
    }

    /**
     * The aIsActive flag is ignored here as well.
     */
    @Deprecated
    public static JDialog ShowInfo(Component waComp, FI_IData aData, FI_IDelegate aDelegate, boolean aIsActive, boolean aShowUnitSelectors) {
        return ShowInfo(waComp, aData, aDelegate, aShowUnitSelectors);
    }

    public static JDialog ShowInfo(Component frame, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors, String WindowTitle) {
        return ShowInfo(frame, false, aData, aDelegate, aShowUnitSelectors, WindowTitle);
    }

    public static JDialog ShowInfo(Component frame, boolean aCentered, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors, String WindowTitle) {
        // A null parent stays null; any other component is replaced by its Window ancestor.
        return ShowInfo(getWindowAncestor(frame), aCentered, aData, aDelegate, aShowUnitSelectors, WindowTitle);
    }

    public static JDialog showInfo(Component frame, final FI_IData[] aDataArray, final FI_IDelegate aDelegate, boolean aShowUnitSelectors, String WindowTitle) {
        // Multi-item dialogs opened through this overload are never centered.
        return ShowInfo(getWindowAncestor(frame), false, aDataArray, aDelegate, aShowUnitSelectors, WindowTitle);
    }

    public static JDialog ShowInfo(Window frame, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        return ShowInfo(frame, false, aData, aDelegate, aShowUnitSelectors);
    }

    public static JDialog ShowInfo(Window frame, boolean aCentered, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        return ShowInfo(frame, aCentered, aData, aDelegate, aShowUnitSelectors, Loc.translate("applications.fileselector.infodlg.Info", aData.getMacName()));
    }

    /**
     * Frees the info panels and stops icon retrieval before disposing.
     */
    public void dispose() {
        FI_TPanel lInfoPanel;
        for (Iterator iter = iData2InfoPanel.values().iterator(); iter.hasNext();) {
            lInfoPanel = (FI_TPanel) iter.next();
            // Each panel goes through BG_TFree and also gets its own BGFree call.
            BG_TFree.BGFree(lInfoPanel);
            lInfoPanel.BGFree();
        }

        for (Iterator iter = iDatas.iterator(); iter.hasNext();)
            ((FI_IData) iter.next()).StopIconRetriever();

        // The entry is removed only if it still maps to this dialog, so disposing after
        // windowClosing has already cleared it cannot drop a different dialog registered under an
        // equal list.
        if (sInstances != null && iDatas != null && sInstances.get(iDatas) == this) sInstances.remove(iDatas);
        super.dispose();
    }

    /**
     * The width starts at 800, grows by however much the widest icon cell exceeds 80, and gains
     * 200 for the list column when there are several items. For example, a widest icon cell of 120
     * with three items gives 800 + 40 + 200 = 1040 by 550. Icon cells narrower than 80 never
     * shrink it.
     */
    public Dimension getPreferredSize() {
        Dimension retVal = new Dimension(sSize);

        int maxWidthIcon = 80;
        FI_TPanel ip;
        for (Iterator iter = iData2InfoPanel.values().iterator(); iter.hasNext();) {
            ip = (FI_TPanel) iter.next();
            if (ip.getIconCellWidth() > maxWidthIcon) maxWidthIcon = ip.getIconCellWidth();
        }
        retVal.width += (maxWidthIcon - 80);

        if (iDatas.size() > 1) retVal.width += 200;
        return retVal;
    }

    /**
     * This reaches only the panels created so far; panels that the list creates later are built
     * without this call.
     */
    public void setDistanceFractionDigits(int val) {
        FI_TPanel ip;
        for (Iterator iter = iData2InfoPanel.values().iterator(); iter.hasNext();) {
            ip = (FI_TPanel) iter.next();
            ip.setDistanceFractionDigits(val);
        }
    }
    /**
     * Calls the super's method.
     * But if param is null, the window is positioned by BG_TSwingUtilities instead.
     *
     * @param comp The component to position the dialog relative to.
     */
    public void setLocationRelativeTo(Component comp) {
        if (comp == null)
            BG_TSwingUtilities.setWindowLocationRelativeTo(this, comp);
        else
            super.setLocationRelativeTo(comp);
    }

    private FI_TDialog(Window frame, final ArrayList<FI_IData> aDatas, final FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        super(frame);
        createDialog(aDatas, aDelegate, aShowUnitSelectors);
    }

    /**
     * aDatas must hold at least one item, because the first one is read without a check.
     */
    private void createDialog(final ArrayList<FI_IData> aDatas, final FI_IDelegate aDelegate, boolean aShowUnitSelectors) {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(true);
        iDatas = aDatas;
        iDelegate = aDelegate;
        iUnitSelector = aShowUnitSelectors;

        FI_IData firstData = aDatas.get(0);
        // The last argument tells the panel whether it sits beside a file list.
        iActiveInfoPanel = new FI_TPanel(firstData, aDelegate, aShowUnitSelectors, aDatas.size() > 1);
        iData2InfoPanel = new HashMap<FI_IData, FI_TPanel> (aDatas.size());
        iData2InfoPanel.put(firstData, iActiveInfoPanel);
        if (aDatas.size() == 1) {
            setContentPane(iActiveInfoPanel);
        } else {
            iDataListTable = new BG_TListTable<FI_IData>(new DataListTableModel());
            iDataListTable.setTableHeader(null);
            iDataListTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
            iDataListTable.setBorder(javax.swing.BorderFactory.createEmptyBorder());
            iDataListTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer<FI_IData> (new DataFormatter()));
            iDataListTable.setRowHeight(iDataListTable.getRowHeight() + 1);
            iDataListTable.setIntercellSpacing(new Dimension(0, 0));
            iScrollableDataListTable = new BG_TScrollPane(iDataListTable);
            iScrollableDataListTable.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            iScrollableDataListTable.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            if (BG_TSystem.MAC_OS_X)
                iScrollableDataListTable.setBorder(javax.swing.BorderFactory.createEmptyBorder());

            iCardPanel = new javax.swing.JPanel(new java.awt.CardLayout());
            // Each card is named by the item's URL string, and Handler shows cards by that same
            // string.
            iCardPanel.add(iActiveInfoPanel, firstData.getFileURL().toString2());
            // Row 0 is selected before the listener is added, so this first selection does not
            // reach Handler, which would otherwise rebuild state for a panel that already exists.
            iDataListTable.setRowSelectionInterval(0, 0);
            // 200 is the starting divider position for the file list inside the first panel.
            iActiveInfoPanel.setFileSelector(iScrollableDataListTable, 200);

            iDataListTable.getSelectionModel().addListSelectionListener(new Handler());

            setContentPane(iCardPanel);
        }

        addWindowListener(new WL1());

        pack();
        // Menu shortcut plus W, read from the platform toolkit, closes the dialog from anywhere in
        // the window.
        getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
        getRootPane().getActionMap().put("close", new CloseWindowAction());
    }

    private class WL1 implements WindowListener {

        public void windowClosed(WindowEvent e) {
        }

        public void windowOpened(WindowEvent e) {
        }

        public void windowActivated(WindowEvent e) {
        }

        public void windowDeactivated(WindowEvent e) {
        }

        public void windowIconified(WindowEvent e) {
        }

        public void windowDeiconified(WindowEvent e) {
        }

        /**
         * Clearing the entry here means a later ShowInfo call with the same items builds a fresh
         * dialog.
         */
        public void windowClosing(WindowEvent e) {
            if (sInstances != null && iDatas != null) sInstances.remove(iDatas);
        }

    }

    private class CloseWindowAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // A WINDOW_CLOSING event is sent instead of calling dispose, so the shortcut takes the
            // same path as the close button: this listener runs, then DISPOSE_ON_CLOSE disposes.
            FI_TDialog.this.dispatchEvent(new WindowEvent(FI_TDialog.this, WindowEvent.WINDOW_CLOSING));
        }

    }

    private class Handler implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events while the selection is still changing are skipped; only the
            // final one switches cards.
            if (e.getValueIsAdjusting()) return;
            int row = iDataListTable.getSelectedRow();
            // A cleared selection (row -1) leaves the current card showing.
            if (row < 0) return;
            // The divider position and selected data type are read from the outgoing panel so the
            // next panel opens with the same list width and data type.
            int lFileSelectorWidth = iActiveInfoPanel.getFileSelectorDividerLocation();
            Object lActiveDataType = iActiveInfoPanel.getSelectedDataType();
            final FI_IData aData = (FI_IData) iDataListTable.getValueAt(row, 0);
            FI_TPanel newInfoPanel = iData2InfoPanel.get(aData);
            // Panels are built lazily, on the first selection of their item.
            if (newInfoPanel == null) {
                newInfoPanel = new FI_TPanel(aData, iDelegate, iUnitSelector, true);
                iData2InfoPanel.put(aData, newInfoPanel);
                iCardPanel.add(newInfoPanel, aData.getFileURL().toString2());
            }

            // The same list scroll pane is handed to whichever panel becomes active.
            newInfoPanel.setFileSelector(iScrollableDataListTable, lFileSelectorWidth);
            newInfoPanel.setSelectedDataType(lActiveDataType);

            ((java.awt.CardLayout) iCardPanel.getLayout()).show(iCardPanel, aData.getFileURL().toString2());
            // Focus goes back to the list so the arrow keys keep moving between items.
            iDataListTable.requestFocusInWindow();
            iActiveInfoPanel = newInfoPanel;
        }

    }

    private class DataListTableModel extends AbstractTableModel {

        public int getRowCount() {
            // Rows follow iDatas in order; the single column holds the item itself, and
            // DataFormatter turns it into text.
            return iDatas.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return iDatas.get(rowIndex);
        }

    }

    private static class DataFormatter implements BG_IFormatter {

        public String getString(Object val) {
            // Items show their file name; any other value shows the fixed text "MMM".
            if (val instanceof FI_IData) return ((FI_IData) val).getFileURL().FileName();
            return "MMM";
        }

    }

    private static Window getWindowAncestor(Component c) {
        // A component outside any window yields null from SwingUtilities.getWindowAncestor.
        if (c == null || c instanceof Window) return (Window) c;
        return SwingUtilities.getWindowAncestor(c);
    }

    private static JDialog ShowInfo(Window frame, boolean aCentered, FI_IData aData, FI_IDelegate aDelegate, boolean aShowUnitSelectors, String WindowTitle) {
        if (aData == null) return null;
        FI_IData[] lDatas = new FI_IData[1];
        lDatas[0] = aData;
        return ShowInfo(frame, aCentered, lDatas, aDelegate, aShowUnitSelectors, WindowTitle);
    }

    private static JDialog ShowInfo(Window frame, boolean aCentered, FI_IData[] aDatas, FI_IDelegate aDelegate, boolean aShowUnitSelectors, String WindowTitle) {
        // A null or empty array, or any null element, gives null and opens nothing.
        if (aDatas == null || aDatas.length <= 0) return null;

        for (int i = 0; i < aDatas.length; i++) {
            if (aDatas[i] == null) return null;
        }
        JDialog thisInfoDialog = null;
        // The copied list is the registry key. ArrayList compares by elements in order, so the
        // same items in another order count as a different dialog.
        ArrayList<FI_IData> lDatas = new ArrayList<FI_IData> (Arrays.asList(aDatas));
        Object tmp = null;
        // The registry is created on first use, with an initial capacity of 10.
        if (sInstances == null) sInstances = new Hashtable(10);
        else tmp = sInstances.get(lDatas);

        // Reuse a dialog already open for the same data
        if (tmp != null) {
            if (tmp instanceof JDialog) {
                thisInfoDialog = (JDialog) tmp;
                thisInfoDialog.setTitle(WindowTitle);
                thisInfoDialog.setVisible(true);
            } else {
                // A non-dialog value is the placeholder of a dialog still being built; it is
                // printed and null is returned.
                System.out.println(tmp.toString() + lDatas.toString());
            }

        } else {
            // The placeholder is stored before construction, so a nested request for the same
            // items during construction or showing finds the key and builds no second dialog.
            sInstances.put(lDatas, "Info Dialog:LOAD_PENDING:");
            thisInfoDialog = new FI_TDialog(frame, lDatas, aDelegate, aShowUnitSelectors);
            thisInfoDialog.setTitle(WindowTitle);

            // Passing null reaches the overridden setLocationRelativeTo, which places the window
            // through BG_TSwingUtilities.
            if (aCentered) thisInfoDialog.setLocationRelativeTo(null);

            thisInfoDialog.setVisible(true);
            // The real dialog replaces the placeholder only after setVisible returns.
            sInstances.put(lDatas, thisInfoDialog);
        }
        return thisInfoDialog;
    }
    private static final Dimension sSize = new Dimension(800, 550);
    /**
     * Shared by every dialog; each value is either a dialog or the load-pending placeholder
     * string.
     */
    private static Hashtable sInstances;
    private BG_TListTable iDataListTable = null;
    private BG_TScrollPane iScrollableDataListTable = null;
    private JPanel iCardPanel = null;
    private boolean iUnitSelector;
    private FI_IDelegate iDelegate;
    /**
     * Holds the first panel from construction, and any other panel from its item's first
     * selection.
     */
    private HashMap<FI_IData, FI_TPanel> iData2InfoPanel;
    /**
     * The panel whose divider position and data type carry over to the next card.
     */
    private FI_TPanel iActiveInfoPanel;
    private ArrayList<FI_IData> iDatas;

    static {
        // Registers the fileinfo localization database when the class loads, before any title in
        // this class is translated.
        Loc.addDatabase("fileinfo");
    }
}
