/*
 * Wizard step that lists the ContainerServer's local disks in a four-column table, lets the user
 * pick one, and shows the container names already on that drive. showWizardComponent fetches the
 * disk list from the container server, drops drives not named under the configured whitelist node,
 * and reselects a drive previously recorded under "RequestedDriveLetter" in the shared info map.
 * Selecting a row fills iSelectedDrive, the sorted name list and the text area, and writes the
 * drive back to the info map. valid demands a selection, and hideWizardComponent publishes the
 * drive, the name list and the newline-joined text for the next step.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class CW_TLoc1Step extends CW_TContainerWizardComponent {

    /**
     * Config-server path whose child names are the allowed drive letters; when the node exists and
     * has at least one child, disks not listed there are removed from the table.
     */
    private static final String CFS_DRIVE_WHITELIST_PATH = "/Resources/ContainerServer/DriveWhitelist";

    /**
     * Labels are translated once when the class loads; raw disk types "Fixed" and "CDRom" map to
     * the two type labels, and any other type string is shown as received.
     */
    private static final String TYPE_NAME_FIXED = Loc.translate("cw.loc1.fixed");

    private static final String TYPE_NAME_CDROM = Loc.translate("cw.loc1.cdrom");

    /**
     * Column titles for indexes 0 to 3, returned by the model's getColumnName.
     */
    private static final String COLUMN_NAME_DRIVE = Loc.translate("cw.col.drive");

    private static final String COLUMN_NAME_TYPE = Loc.translate("cw.col.type");

    private static final String COLUMN_NAME_AVAILABLE = Loc.translate("cw.col.mb");

    private static final String COLUMN_NAME_CAPACITY = Loc.translate("cw.col.cap");

    /**
     * Hint label under the table, the same object as the local hint built in the constructor; it
     * shows translated help for the selected drive letter and is blanked when nothing is selected.
     */
    private JLabel iLFoundContainers;

    private BG_TTable iTable;

    /**
     * Model backed by iInfoDisksServer, so reassigning that field changes what the table shows
     * once tableChanged is fired.
     */
    private TableModel iDataModel;

    /**
     * Read-only text of the selected drive's container names, one per line in case-insensitive
     * order; hideWizardComponent passes it on as "ContainersOnSelectedDriveTxt".
     */
    private JTextArea iTJobContainers;

    /**
     * The information of the local disks known by the ContainerServer. When a
     * drive whitelist is configured, only the whitelisted disks are kept.
     */

    private List<Map<String, Object>> iInfoDisksServer = new Vector<>();

    /**
     * Disk map of the selected row, or null while no row is selected; valid() rejects the step
     * while it is null.
     */
    private Map<String, Object> iSelectedDrive;

    /**
     * List of container names on the selected drive
     */
    private List<String> iContainersOnSelectedDrive = new Vector<>();

    /** Data model for table. */
    private class LocalDrivesTabelModel extends AbstractTableModel {

        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */

        @Override
        public int getColumnCount() {
            // Four columns: drive letter, type, available and total; the constructor loops up to
            // this count to turn sorting off.
            return 4;
        }

        /**
         * @see javax.swing.table.TableModel#getRowCount()
         */

        @Override
        public int getRowCount() {
            // Row count follows whichever list iInfoDisksServer currently holds, and each row is
            // the disk map at the same index.
            return iInfoDisksServer.size();
        }

        /**
         * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
         */

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Every column reports String, which routes all cells to the Renderer registered for
            // String.class in the constructor.
            return String.class;
        }

        /**
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows outside the list and column indexes other than 0 to 3 yield null.
            Object returnValue = null;
            if ((rowIndex >= 0) && (rowIndex < iInfoDisksServer.size())) {
                // Each disk map is read by the keys "DriveLetter", "Type", "Available" and
                // "Total".
                Map row = iInfoDisksServer.get(rowIndex);
                switch (columnIndex) {
                case 0: // DriveLetter
                    returnValue = row.get("DriveLetter");
                    break;
                case 1: // type conversion
                    String type = (String) row.get("Type");
                    // The "Type" entry must be present here; a map with Type "Fixed" shows
                    // TYPE_NAME_FIXED, while any other unmatched string is shown unchanged.
                    if (type.equals("Fixed")) {
                        returnValue = TYPE_NAME_FIXED;
                    } else if (type.equals("CDRom")) {
                        returnValue = TYPE_NAME_CDROM;
                    } else {
                        returnValue = type;
                    }
                    break;
                case 2: // Available
                    // Sizes are returned as stored; the renderer adds the unit.
                    returnValue = row.get("Available");
                    break;
                case 3: // Total
                    returnValue = row.get("Total");
                    break;
                }
            }
            return returnValue;
        }

        /**
         * Retrieve column name depending on index.
         * @param index Index
         * @return Column title
         */

        @Override
        public synchronized String getColumnName(int index) {
            // Indexes outside 0 to 3 fall through to an empty title.
            switch (index) {
            case 0:
                return COLUMN_NAME_DRIVE;
            case 1:
                return COLUMN_NAME_TYPE;
            case 2:
                return COLUMN_NAME_AVAILABLE;
            case 3:
                return COLUMN_NAME_CAPACITY;
            }
            return "";
        }

    }

    /**
     * Renderer for String values, some of them with numeric values.
     */
    private class Renderer extends BG_TDefaultTableCellRenderer {

        /** Get renderer. */

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // A null cell skips formatting and keeps whatever alignment the previous cell set on
            // this single renderer instance.
            if (value != null) {
                // Columns 2 and 3 hold sizes and must be Strings for the cast: a value "512" is
                // shown as "512 MB", right-aligned.
                if ((column == 2) || (column == 3)) {
                    value = ((String) value).concat(" MB");
                    this.setHorizontalAlignment(SwingConstants.RIGHT);
                } else {
                    this.setHorizontalAlignment(SwingConstants.LEFT);
                }
            }
            // The possibly suffixed value goes to the base renderer to configure this component;
            // returning this keeps the alignment set above.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return this;
        }

    }

    /**
     * Handles list selections within the drive table.
     */
    private class ListSelectionHandler implements ListSelectionListener {

        /** @see ListSelectionListener#valueChanged(ListSelectionEvent) */
        @Override
        public synchronized void valueChanged(ListSelectionEvent e) {
            // A row index outside the table, such as -1 after the selection is cleared, resets the
            // selected drive, the name list, the container text and the hint.
            int selectedRow = iTable.getSelectedRow();
            if ((selectedRow < 0) || (selectedRow >= iTable.getRowCount())) {
                iSelectedDrive = null;
                iContainersOnSelectedDrive.clear();
                iTJobContainers.setText("");
                iLFoundContainers.setText("");
            } else {
                // The selected view row is used directly as an index into iInfoDisksServer, which
                // relies on the constructor turning sorting off for every column.
                Map data = iInfoDisksServer.get(selectedRow);
                iContainersOnSelectedDrive.clear();
                // The "Containers" entry must be a List of Strings; its names are copied into the
                // reused list and sorted ignoring case, so "beta", "Alpha" become "Alpha", "beta".
                for (String s : (List<String>) data.get("Containers")) {
                    iContainersOnSelectedDrive.add(s);
                }
                Collections.sort(iContainersOnSelectedDrive, String.CASE_INSENSITIVE_ORDER);

                iTJobContainers.setText("");
                boolean firstCont = true;
                String drive = (String) data.get("DriveLetter");
                iLFoundContainers.setText(Loc.translate("cw.loc1.help2", drive));
                // Stores the map as iSelectedDrive and under "RequestedDriveLetter" in the info
                // map, so the same drive is reselected when the step is shown again.
                SetSelectedDrive(data);
                // Names are joined by newlines without a trailing one: "A" and "B" give the text
                // "A\nB".
                for (String contName : iContainersOnSelectedDrive) {
                    if (firstCont) {
                        firstCont = false;
                    } else {
                        iTJobContainers.append("\n");
                    }
                    iTJobContainers.append(contName);
                }

                // Scroll to top
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Runs later on the event thread, after the new text is in place;
                            // modelToView(0) gives the first character's rectangle, and the view
                            // scrolls only if that point is not already visible.
                            Rectangle viewRect = iTJobContainers.getVisibleRect();
                            Rectangle rectToScrollTo = iTJobContainers.modelToView(0);

                            if (viewRect.contains(rectToScrollTo.x, rectToScrollTo.y)) {
                                return;
                            }
                            iTJobContainers.scrollRectToVisible(rectToScrollTo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                });
            }
        }

    }

    /**
     * ContainerWizard panel to ask for a location.
     */
    CW_TLoc1Step() {

        iDataModel = new LocalDrivesTabelModel();
        // Table over the live disk list: single-row selection by row, no grid, fixed column order,
        // and the selection handler that drives the rest of the step.
        iTable = new BG_TTable(iDataModel);
        iTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        iTable.setColumnSelectionAllowed(false);
        iTable.setRowSelectionAllowed(true);
        iTable.setShowGrid(false);
        iTable.setDefaultRenderer(String.class, new Renderer());
        iTable.setToolTipText(null);
        iTable.getTableHeader().setReorderingAllowed(false);
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        iTable.setBackground(Color.white);
        // Sorting is turned off on each column so that selected row indexes match positions in
        // iInfoDisksServer.
        for (int i = 0; i < iDataModel.getColumnCount(); i++) {
            iTable.setSortable(i, false);
        }
        BG_TScrollPane sp = new BG_TScrollPane(iTable);
        // Bounds fixed at 300 by 88 pixels (16 * 5 + 8).
        sp.setMinimumSize(new Dimension(300, 16 * 5 + 8));
        sp.setMaximumSize(new Dimension(300, 16 * 5 + 8));
        sp.getViewport().setBackground(iTable.getBackground());

        // A single space instead of empty text lets the label take a line's height before a drive
        // is chosen.
        JLabel hint = new JLabel(" ");
        iLFoundContainers = hint;

        // Text field for container's
        iTJobContainers = new JTextArea();
        iTJobContainers.setEditable(false);
        iTJobContainers.setBorder(new EmptyBorder(2, 4, 2, 2));
        iTJobContainers.setBackground(super.getBackground());
        JScrollPane scroller = new JScrollPane(iTJobContainers);
        scroller.getViewport().setBackground(iTJobContainers.getBackground());
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 20, 5, 10);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        this.add(new JLabel(Loc.translate("cw.loc1.help1")), gbc);

        // Added out of order: the hint goes to grid row 2 and the table to row 1, so on screen the
        // order is help text, table, hint, container list.
        gbc.insets.top = 5;
        gbc.gridy = 2;
        this.add(hint, gbc);

        gbc.gridy = 1;
        this.add(sp, gbc);

        gbc.insets.top = 0;
        // Only the container list has vertical weight and fills both ways, so it takes all extra
        // height.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 3;
        this.add(scroller, gbc);

    }

    @Override
    public void showWizardComponent() {
        try {
            CW_TProxy proxy = Finder.getContainerServer();
            CFS_TProxy cfs = Finder.getConfigServer();

            // Clearing an existing selection runs the handler's reset branch before the disk list
            // is replaced.
            iTable.clearSelection();

            // The server's reply replaces the model's data; a null reply becomes an empty list, so
            // the table shows no rows.
            iInfoDisksServer = proxy.GetDisksAndContainers();
            if (iInfoDisksServer == null) {
                iInfoDisksServer = new Vector<>();
            }

            if (iInfoDisksServer != null) {

                // List includes ALL drives; removing all disks which are NOT in the whitelist.
                try {
                    // Whitelist matching ignores case; a missing path, an unset value or a node
                    // without children leaves every drive listed.
                    BG_TTree whitelistNode = (BG_TTree) (cfs.Get(CFS_DRIVE_WHITELIST_PATH));
                    if (whitelistNode != null) {
                        String[] whitelistedDrives = whitelistNode.GetChildrenList();
                        if (whitelistedDrives != null && whitelistedDrives.length > 0) {
                            iInfoDisksServer.removeIf(new IsWhitelisted(whitelistedDrives).negate());
                        }
                    }
                } catch (CFS_TProxy.CFS_EIllegalPath eIllegalPath) {
                    // ignore
                } catch (CFS_TProxy.CFS_EValueNotSet eValueNotSet) {
                    // ignore
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Refresh whole table
                iTable.tableChanged(new TableModelEvent(iTable.getModel()));
            }

        } catch (Exception e) {
            // A failure is printed and the step still shows, with whichever list was assigned
            // before it.
            e.printStackTrace();
        }

        // Check if a drive was requested.
        if (iInfo != null && iInfo.containsKey("RequestedDriveLetter")) {
            // "RequestedDriveLetter" holds a whole disk map, as written by SetSelectedDrive; its
            // DriveLetter is matched exactly against column 0, and selecting that row fires the
            // selection handler. If no row matches, nothing is selected.
            Map<String, Object> requestedDrive = (Map<String, Object>) iInfo.get("RequestedDriveLetter");
            String driveLetter = (String) requestedDrive.get("DriveLetter");
            // Search for that drive
            int numRows = iTable.getRowCount();
            for (int i = 0; i < numRows; i++) {
                String curDriveLetter = (String) iTable.getValueAt(i, 0);
                if (curDriveLetter.equals(driveLetter)) {
                    iTable.setRowSelectionInterval(i, i);
                    return;
                }
            }
        }
    }

    @Override
    public boolean valid() {
        if (iSelectedDrive == null) {
            Msg.error(getWizard(), Loc.translate("cw.err.selectdrive"), new Object[0]);
            return false;
        }
        return true;
    }

    @Override
    public void hideWizardComponent() {
        // Each entry is written only when present; a step left without a selection keeps any
        // earlier "SelectedDrive" in the map.
        if (iInfo != null) {
            if (iSelectedDrive != null) {
                iInfo.put("SelectedDrive", iSelectedDrive);
            }
            if (iContainersOnSelectedDrive != null) {
                // The list is put by reference: it is the same object the selection handler clears
                // and refills.
                iInfo.put("ContainersOnSelectedDrive", iContainersOnSelectedDrive);
            }
            if (iTJobContainers.getText() != null) {
                iInfo.put("ContainersOnSelectedDriveTxt", iTJobContainers.getText());
            }
        }
    }

    @Override
    public String getDescription() {
        return Loc.translate("cw.loc1.desc");
    }

    @Override
    public Component getInitialFocus() {
        return iTable;
    }

    @Override
    public String getIconName() {
        return "conf_wizard_banner_logo";
    }

    @Override
    public String getTitle() {
        return Loc.translate("cw.loc1.title");
    }

    @Override
    protected void Remove() {
    }

    /**
     * With a drive, stores it and records it under "RequestedDriveLetter"; with null, also drops
     * that key so no drive is reselected. iInfo must be set before this is called.
     */
    private void SetSelectedDrive(Map<String, Object> drive) {
        iSelectedDrive = drive;

        if (drive == null) {
            if (iInfo.containsKey("RequestedDriveLetter")) {
                iInfo.remove("RequestedDriveLetter");
            }
            return;
        }

        iInfo.put("RequestedDriveLetter", drive);
    }

    /**
     * Predicate that is true only for disk maps whose DriveLetter equals a whitelist entry,
     * ignoring case; the caller removes maps failing it, so a null map or a null letter is
     * removed. With whitelist {"c", "D"}, "C" and "d" pass and "E" fails.
     */
    private static class IsWhitelisted implements Predicate<Map<String, Object>> {

        private List<String> mUpperCaseWhitelistedDriveLetters;

        public IsWhitelisted(String[] whitelistedDrives) {
            Objects.requireNonNull(whitelistedDrives);
            // Entries are upper-cased once here, so test only upper-cases the candidate letter
            // before an exact list lookup.
            mUpperCaseWhitelistedDriveLetters = new ArrayList<>(whitelistedDrives.length);
            for (String drive : whitelistedDrives) {
                mUpperCaseWhitelistedDriveLetters.add(drive.toUpperCase());
            }
        }

        @Override
        public boolean test(Map<String, Object> drive) {
            if (drive == null) {
                return false;
            }
            String driveLetter = (String) drive.get("DriveLetter");
            if (driveLetter == null) {
                return false;
            }
            if (mUpperCaseWhitelistedDriveLetters.contains(driveLetter.toUpperCase()) == false) {
                return false;
            }
            return true;
        }

    }
}
