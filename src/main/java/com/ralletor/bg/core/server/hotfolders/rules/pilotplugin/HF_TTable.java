/*
 * Displays hot-folder wrappers as a sortable table with name, type, URL, job and enabled columns.
 * The model exposes each wrapper as the value of its row, and each column's renderer and
 * comparator turn that wrapper into text through a formatter. All columns therefore read from the
 * one list iHotFolders. initialize swaps in a new list, and the selection methods convert between
 * view rows and list indexes. An optional events provider delivers Enabled and Disabled events
 * that update the matching wrapper and repaint its enabled cell, and BGFree detaches that provider
 * and drops the model.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class HF_TTable extends BG_TListTable<HF_THFWrapper> implements BG_IFreeable {
    //Columns
    private final static short sColName = 0;
    /**
     * The column indexes are chained from sColName: name 0, type 1, URL 2, job 3, enabled 4, and
     * sAntCols 5 as the column count.
     */
    private final static short sColType = sColName + 1;
    private final static short sColUrl = sColType + 1;
    private final static short sColJob = sColUrl + 1;
    private final static short sColEnabled = sColJob + 1;
    private final static short sAntCols = sColEnabled + 1;
    private HotFolderTableModel iModel;
    private ArrayList<HF_THFWrapper> iHotFolders;
    /**
     * Until initialize replaces it, iCurrJob holds a Byte object, and IsCurrJob compares by
     * identity, not by equals.
     */
    private Object iCurrJob = Byte.valueOf((byte) 1);
    private PL_IHFEventsProvider iHFEventsProvider;

    HF_TTable() {
        // The table is first built on a placeholder model and then switched to
        // HotFolderTableModel. That model is an inner class, so it cannot be created before the
        // super constructor has run.
        super(new DefaultTableModel());
        iModel = new HotFolderTableModel();
        setModel(iModel);
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        // Five view columns are requested while the model reports one. getValueAt returns the
        // whole wrapper for any column, and each renderer extracts its own text.
        setColumnCount(sAntCols);
        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
        HotFolderColumnFormatter f_name = new HotFolderColumnFormatter(sColName);
        HotFolderColumnFormatter f_type = new HotFolderColumnFormatter(sColType);
        HotFolderColumnFormatter f_url = new HotFolderColumnFormatter(sColUrl);
        HotFolderColumnFormatter f_job = new HotFolderColumnFormatter(sColJob);
        HotFolderActiveFormatter f_ba = new HotFolderActiveFormatter();
        TableColumnModel cm = getColumnModel();
        TableColumn tc_name = cm.getColumn(sColName);

        // Only the name column gets an icon and a matcher, while every column gets a comparator
        // over its formatted text.
        tc_name.setCellRenderer(new BG_TTextTableRenderer(f_name, new HotFolderIconProvider()));
        tc_name.setHeaderValue(Loc.translate("hotfolders.colname.name"));
        tc_name.setPreferredWidth(80);
        setComparator(sColName, new BG_TTextComparator(f_name));
        setMatcher(sColName, new BG_TMatcher(f_name));
        TableColumn tc_type = cm.getColumn(sColType);

        tc_type.setCellRenderer(new BG_TTextTableRenderer(f_type));
        tc_type.setHeaderValue(Loc.translate("hf.colname.type"));
        setComparator(sColType, new BG_TTextComparator(f_type));

        // Init Hotfolder URL column
        TableColumn tc_url = cm.getColumn(sColUrl);

        tc_url.setCellRenderer(new BG_TTextTableRenderer(f_url));
        tc_url.setHeaderValue(Loc.translate("hotfolders.colname.hotfolder"));
        tc_url.setPreferredWidth(300);
        setComparator(sColUrl, new BG_TTextComparator(f_url));
        // Init Job name column
        TableColumn tc_job = cm.getColumn(sColJob);

        tc_job.setCellRenderer(new BG_TTextTableRenderer(f_job));
        tc_job.setHeaderValue(Loc.translate("hotfolders.colname.job"));
        tc_job.setPreferredWidth(80);
        setComparator(sColJob, new BG_TTextComparator(f_job));
        // init active state column

        TableColumn tc_ba = cm.getColumn(sColEnabled);

        tc_ba.setHeaderValue(Loc.translate("hf.colname.active"));
        tc_ba.setCellRenderer(new BG_TTextTableRenderer(f_ba));
        setComparator(sColEnabled, new BG_TTextComparator(f_ba));
    }

    public void BGFree() {
        // Passing null removes this table's handler from the current events provider before the
        // model is dropped.
        SetHFEventsProvider(null);
        iModel = null;
        iCurrJob = null;
    }

    /**
     * The old provider's handler is cleared before a fresh EventBrokerHandler is installed on the
     * new one, so at most one provider feeds this table, and null only detaches.
     */
    void SetHFEventsProvider(PL_IHFEventsProvider aHFEventsProvider) {
        if (iHFEventsProvider != null) {
            iHFEventsProvider.SetHandler(null);
        }
        iHFEventsProvider = aHFEventsProvider;
        if (iHFEventsProvider != null) {
            iHFEventsProvider.SetHandler(new EventBrokerHandler());
        }

    }

    boolean IsCurrJob(Object aJob) {
        return iCurrJob == aJob;
    }

    void initialize(Object aCurrJobSetting,
            ArrayList<HF_THFWrapper> aHotFolders) {
        // The list is stored by reference, and the model reads the caller's list directly. After
        // the refresh, the name column header is selected and any selection is cleared.
        iCurrJob = aCurrJobSetting;
        iHotFolders = aHotFolders;
        iModel.fireTableDataChanged();
        selectColumnHeader(sColName);
        clearSelection();
    }

    HF_THFWrapper GetSelectedHotFolder() {
        int i = getSelectedRow();

        if (i < 0) {
            return null;
        }
        // The selected view row is converted to a list index, because sorting can make view order
        // differ from list order.
        i = convertToModel(i);
        return iHotFolders.get(i);
    }

    int SetSelectedHotFolder(HF_THFWrapper aWrapper) {
        // indexOf matches by URL through HF_THFWrapper.equals, so a different wrapper with an
        // equal URL also selects the row. The converted index is returned, and the selection
        // changes only when it is not -1.
        int i = convertToView(iHotFolders.indexOf(aWrapper));

        if (i != -1) {
            super.getSelectionModel().setSelectionInterval(i, i);
        }

        return i;
    }

    ArrayList<HF_THFWrapper> GetSelectedHotFolders() {
        getSelectedRows();
        ArrayList les = new ArrayList();
        // Rows come in view order and each is mapped to its list index; an empty selection yields
        // an empty list.
        int sel[] = getSelectedRows();

        for (int i = 0; i < sel.length; i++) {
            int index = convertToModel(sel[i]);

            les.add(iHotFolders.get(index));
        }

        return les;
    }

    private class HotFolderIconProvider implements BG_IIconProvider<HF_THFWrapper> {
        private Icon mHotFolderIcon;

        public HotFolderIconProvider() {
            // The icon is loaded once and shared by every row.
            mHotFolderIcon = BG_TImageIcon.LoadImageFor("hotfolder_closed-folder");
        }

        public Icon getIcon(HF_THFWrapper aObject) {
            return mHotFolderIcon;
        }

        public Icon getPrototypeIcon() {
            return mHotFolderIcon;
        }
    }


    private class HotFolderActiveFormatter implements BG_IFormatter<HF_THFWrapper> {
        private String mYes;
        private String mNo;

        public HotFolderActiveFormatter() {
            // The yes and no texts are translated once here rather than on each render.
            mYes = Loc.translate("hf.yes");
            mNo = Loc.translate("hf.no");
        }

        public String getString(HF_THFWrapper aElement) {
            if (aElement.isEnabled()) {
                return mYes;
            } else {
                return mNo;
            }
        }
    }

    private class HotFolderColumnFormatter implements BG_IFormatter<HF_THFWrapper> {

        private int mColumn;

        public HotFolderColumnFormatter(int aColumn) {
            mColumn = aColumn;
        }

        public String getString(HF_THFWrapper aElement) {
            try {
                switch (mColumn) {
                    case sColName:
                        return aElement.GetName();
                    case sColType:
                        // The type is shown through the localization key "hf.impl." plus the type,
                        // so a null type yields the key "hf.impl.null".
                        return Loc.translate("hf.impl." + aElement.GetType());
                    case sColUrl:
                        return aElement.GetURL().toString2();
                    case sColJob:
                        // A wrapper outside any job has a null job name, which is shown as empty
                        // text.
                        return aElement.GetJobName() == null ? "" : aElement.GetJobName();
                    case sColEnabled:
                        if (aElement.isEnabled()) {
                            return Loc.translate("hf.yes");
                        } else {
                            return Loc.translate("hf.no");
                        }

                }
            } catch (Exception e) {
                // Any failure while formatting, such as a null URL, renders as empty text instead
                // of breaking the painting of the table.
                e.printStackTrace();
                return "";
            }
            return "";
        }
    }

    private class HotFolderTableModel extends AbstractTableModel {

        public HotFolderTableModel() {
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            // A table whose list is still null shows zero rows.
            return iHotFolders == null ? 0 : iHotFolders.size();
        }

        public Object getValueAt(int aRowIndex, int aColumnIndex
        ) {
            return iHotFolders.get(aRowIndex);
        }
    }

    private class EventBrokerHandler implements EB_IHandler {

        public void HandleEvent(Hashtable<?, ?> aEvent) {
            System.out.println("Event catched: " + aEvent);
            // Events without an Operation entry, or with any operation other than Enabled and
            // Disabled, are ignored.
            String op = (String) aEvent.get("Operation");

            if (op == null) {
                return;
            }

            if ("Enabled".equals(op) || "Disabled".equals(op)) {
                // The ID entry is taken as the hot folder's URL and compared with each wrapper's
                // URL by equals.
                BG_TURL url = (BG_TURL) aEvent.get("ID");
                boolean enabled = "Enabled".equals(op);

                for (Iterator iterator = iHotFolders.iterator(); iterator.hasNext();) {
                    HF_THFWrapper wrapper = (HF_THFWrapper) iterator.next();

                    if (wrapper.GetURL().equals(url)) {
                        // SetEnabled returns false when the state is already the reported one, so
                        // repeated events cause no repaint.
                        if (wrapper.SetEnabled(enabled)) {
                            int index = iHotFolders.indexOf(wrapper);

                            // A negative view index means the wrapper has no row in the view, so
                            // there is nothing to repaint.
                            if (convertToView(index) >= 0) {
                                iModel.fireTableCellUpdated(index, sColEnabled);
                            }

                        }
                        // Only the first wrapper with a matching URL is handled, and the loop ends
                        // there whether or not its state changed.
                        return;
                    }
                }

            }
        }
    }
}
