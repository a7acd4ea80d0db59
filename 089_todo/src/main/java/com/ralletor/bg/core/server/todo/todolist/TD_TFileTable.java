/*
 * Shows a list of file URLs from a TD_TFileTableModel in three model columns: the file name with a
 * type icon (0), an optional view column (1) and a fixed-width folder icon column (2). The
 * constructor gives each column its renderer and then takes the view column out of the display.
 * setViewerHandler puts it back only when there is a viewer licence, the static switch allows it
 * and a handler is given. A double left click on a file cell opens the file, and one on a folder
 * cell opens its parent; a single click on a view cell passes the file to the model's viewFile.
 * All renderers shade odd rows light grey.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Une JTable pour les documents.
 */
public class TD_TFileTable extends BG_TTable {

    private static boolean sViewColEnabled = false;

    static {
        try {
            // Read once when the class loads: the column is enabled unless the setting
            // "fs.viewcol.enb" is "0", with "1" as the default; if reading throws, the trace is
            // printed and the column stays disabled.
            sViewColEnabled = !BGUtilities.GetString("fs.viewcol.enb", "1").equals("0");
        } catch (Throwable aT) {
            aT.printStackTrace();
        }
    }


    /**
     * Constructeur.
     */
    public TD_TFileTable(TD_TFileTableModel fileTableModel, PL_TProxyProvider aProxyProvider) {
        super(fileTableModel);

        mProxyProvider = aProxyProvider;

        mModel = fileTableModel;

        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        // Définir le mode de redimensionnement des colonnes.
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // Définir les paramètres d'affichage de la table.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Model column 0 holds the file URL; FileRenderer turns it into a name and an icon.
        TableColumn fileColumn = getColumnModel().getColumn(0);
        fileColumn.setCellRenderer(new FileRenderer());
        fileColumn.setPreferredWidth(100);

        FolderRenderer folderRenderer = new FolderRenderer();
        // The renderer is asked for a component with a null value and row and column -1 only to
        // measure the folder icon's preferred width; the column is then pinned to that width, so
        // AUTO_RESIZE_ALL_COLUMNS never widens or narrows it.
        Component folderHeaderRenderer = folderRenderer.getTableCellRendererComponent(this, null, false, false, -1, -1);
        int folderColumnWidth = folderHeaderRenderer.getPreferredSize().width;
        TableColumn folderColumn = getColumnModel().getColumn(2);
        folderColumn.setCellRenderer(folderRenderer);
        folderColumn.setPreferredWidth(folderColumnWidth);
        folderColumn.setMaxWidth(folderColumnWidth);
        folderColumn.setMinWidth(folderColumnWidth);
        folderColumn.setResizable(false);


        // The view column is fully set up and then removed from the column model, but it is kept
        // in mViewColumn so setViewerHandler can add it back; the table model still has it, so
        // model index 1 keeps meaning "view".
        mViewColumn = getColumnModel().getColumn(1);
        mViewColumn.setCellRenderer(new ViewRenderer());
        mViewColumn.setPreferredWidth(50);
        mViewColumn.setMaxWidth(50);
        mViewColumn.setMinWidth(50);
        mViewColumn.setResizable(false);
        removeColumn(mViewColumn);


        JTableHeader tableHeader = getTableHeader();
        tableHeader.setReorderingAllowed(false);

        // Rows are two pixels taller than the default height.
        setRowHeight(getRowHeight() + 2);

        // Ajouter l'auditeur de souris.
        addMouseListener(new MouseHandler());
    }

    public void setViewerHandler(FS_IViewerHandler aViewerHandler) {

        // Without a viewer licence the handler is not even passed to the model.
        if (!FS_TFileSelectorBox.HasViewerLicense()) {
            return;
        }


        if (mModel != null) {
            mModel.setViewerHandler(aViewerHandler);
        }

        if (sViewColEnabled) {
            if (aViewerHandler != null) {
                addColumn(mViewColumn);
                // addColumn appends after the folder column; with three visible columns, moving
                // index 2 to index 1 gives the order file, view, folder.
                moveColumn(getColumnCount() - 1, getColumnCount() - 2);
            }
        }
    }

    public void openFiles(boolean aOpenParent) throws Exception {
        // Only the first selected row is opened, even with a multiple selection; with no selection
        // nothing happens, and exceptions from OpenURL reach the caller.
        int[] lIndices = getSelectedRows();
        if (lIndices.length > 0) {
            BG_TURL lSelectedFile = mModel.getFile(lIndices[0]);
            if (aOpenParent) {
                lSelectedFile = lSelectedFile.Parent();
            }
            BGUtilities.OpenURL(lSelectedFile, Finder.getFileServer());
        }
    }

    public TD_TFileTableModel getFileTableModel() {
        return mModel;
    }

    /**
     * Une cellule rendereur pour la table.
     */
    private class TableRenderer extends BG_TDefaultTableCellRenderer {

        /**
         * Retourner le composant de listage.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Odd rows get the alternate grey and even rows keep the background the base renderer
            // set; for example, rows 1 and 3 are grey and row 2 is not.
            if (row % 2 == 1) {
                setBackground(mAlternateColor);
            }

            return this;
        }

        //Private datamembers //
        private final Color mAlternateColor = new Color(243, 243, 243);
    }

    /**
     * Un rendererur.
     */
    private class FileRenderer extends TableRenderer {

        /**
         * Retourner le composant de listage.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // false is passed for isSelected and hasFocus, so file cells are always drawn as
            // unselected.
            super.getTableCellRendererComponent(table, value, false, false, row, column);
            if (value != null) {
                String lFileType = mModel.getFileType((BG_TURL) value);
                setText(((BG_TURL) value).toString2());
                // The icon key is the lower-cased file type plus "-file"; for example, type "PDF"
                // looks up "pdf-file". When no such image is found, the look-and-feel's generic
                // file icon is used.
                BG_TImageIcon lIcon = BG_TImageIcon.LoadImageFor(lFileType.toLowerCase() + "-file");
                if (!lIcon.isFound()) {
                    setIcon(UIManager.getIcon("FileView.fileIcon"));
                } else {
                    setIcon(lIcon);
                }

                // The border is replaced by an empty border with the same insets except a left
                // inset of zero, so the icon starts at the cell's left edge.
                Border border = getBorder();
                if (border != null) {
                    Insets insets = border.getBorderInsets(FileRenderer.this);
                    insets.left = 0;
                    setBorder(new EmptyBorder(insets));
                }
            }
            setHorizontalAlignment(SwingConstants.LEFT);

            return this;
        }
    }

    /**
     * Un rendererur.
     */
    private class FolderRenderer extends TableRenderer {

        /**
         * Retourner le composant de listage.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(table, value, false, false, row, column);
            // The icon is fetched from UIManager on first use and reused after that; it is an
            // instance field, so each FolderRenderer holds its own copy.
            if (sFolderIcon == null) {
                sFolderIcon = UIManager.getIcon("Tree.closedIcon");
            }
            setIcon(sFolderIcon);
            // The text is cleared, so only the icon shows whatever the cell value is.
            setText("");

            return this;
        }

        // Private datamembers //
        private Icon sFolderIcon = null;
    }

    /**
     * Un rendererur.
     */
    private class ViewRenderer extends TableRenderer {

        /**
         * Retourner le composant de listage.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(table, value, false, false, row, column);

            // The label the model supplies is returned instead of this renderer; it is made opaque
            // and given this renderer's background, so the row striping still shows in the view
            // column.
            JLabel lLabel = mModel.getViewLabel((BG_TURL) value);
            lLabel.setOpaque(true);
            lLabel.setBackground(getBackground());
            return lLabel;
        }
    }

    /**
     * Gestionnaire de souris pour la table.
     */
    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent event) {

            // Vérifier le type d'evènement.
            if (event.getComponent() != TD_TFileTable.this) {
                // Clicks are ignored unless the event's component is this table itself.
                return;
            }
            // Vérifier la colonne.
            int tableColumn = convertColumnIndexToModel(columnAtPoint(event.getPoint()));
            if (tableColumn == -1) {
                return;
            }
            int row = rowAtPoint(event.getPoint());
            if (row == -1) {
                return;
            }

            BG_TURL lSelectedFile = mModel.getFile(row);

            if (tableColumn == 0) {    // file
                // Vérifier le double-clic
                if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2)) {
                    // The window's busy indicator stays on while the file opens; the finally block
                    // turns it off even if OpenURL throws, and the exception is only printed.
                    Window w = (Window) BGUtilities.WOAForComponent(TD_TFileTable.this);
                    BGUtilities.setGlobalBusyOn(w);
                    try {
                        // Unlike openFiles, this path gets its file server from the proxy
                        // provider.
                        BGUtilities.OpenURL(lSelectedFile, mProxyProvider.GetFileServerProxy());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        BGUtilities.setGlobalBusyOff(w);
                    }
                }
            } else if (tableColumn == 2) {    // folder
                // Vérifier le double-clic
                if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2)) {
                    Window w = (Window) BGUtilities.WOAForComponent(TD_TFileTable.this);
                    BGUtilities.setGlobalBusyOn(w);
                    try {
                        BGUtilities.OpenURL(lSelectedFile.Parent(), mProxyProvider.GetFileServerProxy());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        BGUtilities.setGlobalBusyOff(w);
                    }
                }
            } else if (tableColumn == 1) {
                // The view column reacts to any single click, with any button, while the other
                // columns need a double left click.
                mModel.viewFile(lSelectedFile, TD_TFileTable.this);
            }
        }
    }

    /**
     * Le modèle de donnée de la table.
     */
    private TD_TFileTableModel mModel = null;
    /**
     * Kept while the column is removed from display, so it can be added back.
     */
    private TableColumn mViewColumn = null;

    private PL_TProxyProvider mProxyProvider;


}
