/*
 * Shows parameters in a table with multi-row selection and three columns: name, value and workflow
 * name. The model hands every cell the whole parameter object. Each column's renderer then picks
 * the field it displays. The name column also gets a comparator and a matcher built from the same
 * formatter. Selection helpers convert between view and model rows, so they still find the right
 * parameter when the view order differs from the list order. The value and workflow-name renderers
 * build their tinted icons on first use and keep them afterwards.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TGFS_TSWFTParametersListTable extends BG_TListTable<TGFS_TSWFTParameter> {

    /**
     * Width of the preferred scrollable viewport, in pixels.
     */
    public static final int PREFERRED_TABLE_WIDTH = 600;
    /**
     * Sets the viewport height. The constructor multiplies it by the row height; with 16-pixel
     * rows that gives 8 × 16 = 128, so the viewport is 600 × 128.
     */
    public static final int PREFERRED_NUMBER_OF_ROWS = 8;

    /**
     * Kept with its concrete type so the selection helpers can call getRowIndexOf and
     * fireTableDataChanged.
     */
    private TGFS_TSWFTParametersListTableModel iModel;

    /**
     * Column indexes for the getColumnModel().getColumn lookups in setColumn; each must be below
     * COLUMN_COUNT.
     */
    public static final int NAME_COLUMN = 0;
    public static final int VALUE_COLUMN = 1;
    public static final int WORKFLOW_NAME_COLUMN = 2;

    public static final int COLUMN_COUNT = 3;

    /**
     * Held in a field so setSmartNameModel can give it a model after construction.
     */
    private ParameterValueRenderer iParameterValueRenderer;

    public TGFS_TSWFTParametersListTable(TGFS_TSWFTParametersListTableModel model) {
        super(model);

        iModel = model;

        // table properties
        setColumnCount(COLUMN_COUNT);
        selectColumnHeader(NAME_COLUMN);
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        // parameter name column
        final ParameterNameFormatter parameterNameFormatter = new ParameterNameFormatter();
        // One formatter feeds the renderer, the comparator and the matcher, so the text shown, the
        // sort order and the matching all use the parameter's name.
        setColumn(NAME_COLUMN, Loc.translate("tgf.wfp.wfparam.name"), new BG_TTextTableRenderer(parameterNameFormatter), 80);
        setComparator(NAME_COLUMN, new BG_TTextComparator(parameterNameFormatter));
        setMatcher(NAME_COLUMN, new BG_TMatcher(parameterNameFormatter));

        // parameter value column
        iParameterValueRenderer = new ParameterValueRenderer();
        // Unlike the name column, this column and the workflow-name column get no comparator or
        // matcher here.
        setColumn(VALUE_COLUMN, Loc.translate("tgf.wfp.wfparam.value"), iParameterValueRenderer, 80);

        // parameter workflow name column
        setColumn(WORKFLOW_NAME_COLUMN, Loc.translate("tgf.wfp.wfparam.workflowname"), new ParameterWorkflowNameRenderer(), 240);

        // set preferred viewport size
        setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight()));
    }

    //////////////
    // Selection

    public void setSelectedParameter(TGFS_TSWFTParameter tSWFTParameter) {
        // getRowIndexOf finds the parameter with equals and returns -1 when it is absent; the
        // result is then mapped from a model index to a view index.
        int row = convertToView(iModel.getRowIndexOf(tSWFTParameter));
        // When the view row is negative, the current selection is left untouched.
        if (row >= 0) {
            // setSelectionInterval(row, row) replaces any existing selection with this single row.
            getSelectionModel().setSelectionInterval(row, row);
        }
    }

    public TGFS_TSWFTParameter getSelectedParameter() {
        TGFS_TSWFTParameter tSWFTParameter = null;
        // JTable.getSelectedRow returns the first selected row, or -1 when nothing is selected.
        // With several rows selected, only the first one's parameter is returned.
        int selectedRow = getSelectedRow();
        if (selectedRow >= 0) {
            // The view row must be mapped back to a model row, because the model indexes the
            // underlying list directly.
            int modelRow = convertToModel(selectedRow);
            // The model's getValueAt returns the row's parameter whatever the column, so reading
            // NAME_COLUMN gives the whole parameter object.
            tSWFTParameter = (TGFS_TSWFTParameter) iModel.getValueAt(modelRow, NAME_COLUMN);
        }
        return tSWFTParameter;
    }

    ///////////////
    // SN_TModel

    public void setSmartNameModel(SN_TModel model) {
        // The value renderer starts with a null model, so this is how it receives one.
        iParameterValueRenderer.setModel(model);
        // Fires a full data change so that every value cell is drawn again with the new model.
        iModel.fireTableDataChanged();
    }

    //////////////
    // Internals

    private void setColumn(int aColumnIndex, String aTitle, TableCellRenderer aRenderer, int aPreferredWidth) {
        TableColumn column = getColumnModel().getColumn(aColumnIndex);
        column.setCellRenderer(aRenderer);
        column.setHeaderValue(aTitle);

        // A non-positive width pins the column's maximum width to its current preferred width.
        // Every call in this class passes a positive width.
        if (aPreferredWidth > 0) {
            column.setPreferredWidth(aPreferredWidth);
        } else {
            column.setMaxWidth(column.getPreferredWidth());
        }
    }

    /**
     * Turns a parameter into its name; the name column's renderer, comparator and matcher all use
     * it.
     */
    private static class ParameterNameFormatter implements BG_IFormatter<TGFS_TSWFTParameter> {

        public String getString(TGFS_TSWFTParameter aParameter) {
            return aParameter.getName();
        }
    }

    /**
     * Renders the value column: a text chosen from the parameter's state, plus an icon for edited
     * or token-backed parameters.
     */
    private static class ParameterValueRenderer extends SN_TTableCellRenderer {

        private Icon iDefaultIcon;
        private Icon iEditedIcon;
        private Icon iSelectedEditedIcon;

        public ParameterValueRenderer() {
            // Built with a null model; setSmartNameModel on the table supplies the real one later.
            super(null);
        }

        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
            boolean aHasFocus, int aRow, int aColumn) {
            // null check
            if (!(aValue instanceof TGFS_TSWFTParameter)) {
                // Anything that is not a parameter, null included, gets the renderer back as is,
                // without a call to super.
                return this;
            }
            final TGFS_TSWFTParameter parameter = (TGFS_TSWFTParameter) aValue;
            // parameter value
            String parameterValue = parameter.getValue();
            // The text is overridden in order, and the last rule that applies wins. A token
            // parameter's value beats the localized value-from-XML text, which beats the raw
            // value; a parameter that uses the XML value and also has a token shows the token's
            // value.
            if (parameter.isUsingValueFromXML()) {
                parameterValue = Loc.translate("tgf.wfp.wfparam.valuefromxml");
            }
            if (parameter.getTokenParameter() != null) {
                parameterValue = parameter.getTokenParameter().getValue();
            }
            // icon
            Icon icon = getDefaultIcon();
            // The edited marker appears only for parameters that are referenced, edited and not
            // taking their value from XML.
            if (parameter.isReferenced() && parameter.isEdited() && !parameter.isUsingValueFromXML()) {
                // When the row is selected and BG_TFocusColor reports the table active, the icon
                // is tinted in the selection foreground so it contrasts with the selection
                // background.
                if (aIsSelected && BG_TFocusColor.isActive(aTable)) {
                    icon = getSelectedEditedIcon(aTable);
                } else {
                    icon = getEditedIcon(aTable);
                }
            }
            // A token parameter's own icon replaces whichever icon was chosen above.
            if (parameter.getTokenParameter() != null) {
                icon = parameter.getTokenParameter().getIcon();
            }


            // get renderer for parameter value
            Component cellRenderer = super.getTableCellRendererComponent(aTable, parameterValue, aIsSelected,
                aHasFocus, aRow, aColumn);
            // The icon can only be set if super returned a JLabel; any other component is returned
            // without an icon.
            if (cellRenderer instanceof JLabel) {
                final JLabel label = (JLabel) cellRenderer;
                label.setIcon(icon);
            }

            return cellRenderer;
        }

        private Icon getDefaultIcon() {
            if (iDefaultIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("edited");
                // Only the edited image's size is used here. The result is an empty icon of the
                // same dimensions.
                iDefaultIcon = BG_TImageIcon.GetEmptyIcon(icon.getIconHeight(), icon.getIconWidth());
            }
            return iDefaultIcon;
        }

        private Icon getEditedIcon(JTable aTable) {
            // Built once and cached, using the table's foreground colour at that first call; later
            // colour changes do not reach the cached icon.
            if (iEditedIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("edited");
                BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                // On Mac OS X a fixed dark grey (92, 92, 92) is used instead of the table's
                // foreground.
                graphics.setColor(BG_TSystem.MAC_OS_X ? new Color(92, 92, 92) : aTable.getForeground());
                // The whole image is filled with solid colour first. Drawing the icon with DST_IN
                // then keeps that colour only where the icon's pixels have alpha, which yields the
                // icon's shape in one colour.
                graphics.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
                graphics.drawImage(icon.getImage(), 0, 0, null);
                graphics.dispose();
                iEditedIcon = new ImageIcon(image);
            }
            return iEditedIcon;
        }

        private Icon getSelectedEditedIcon(JTable aTable) {
            // Tinted in the table's selection foreground, built once on the first
            // selected-and-active render, then cached.
            if (iSelectedEditedIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("edited");
                BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(aTable.getSelectionForeground());
                graphics.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
                graphics.drawImage(icon.getImage(), 0, 0, null);
                graphics.dispose();
                iSelectedEditedIcon = new ImageIcon(image);
            }
            return iSelectedEditedIcon;
        }
    }

    /**
     * Renders the workflow-name column, showing a reference arrow in front of the name when the
     * parameter is referenced.
     */
    private static class ParameterWorkflowNameRenderer extends BG_TDefaultTableCellRenderer {

        private Icon iDefaultIcon;
        private Icon iReferencedIcon;
        private Icon iSelectedReferencedIcon;

        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) {
            // null check
            if (!(aValue instanceof TGFS_TSWFTParameter)) {
                // Anything that is not a parameter, null included, gets the renderer back as is,
                // without a call to super.
                return this;
            }
            final TGFS_TSWFTParameter parameter = (TGFS_TSWFTParameter) aValue;

            final String parameterWorkflowName = parameter.getWorkflowName();
            // A blank icon the size of the arrow keeps workflow names aligned in rows that are not
            // referenced. This column has no token override.
            Icon pathIcon = getDefaultIcon();
            if (parameter.isReferenced()) {
                // Selected rows in an active table use the arrow tinted in the selection
                // foreground; any other referenced row uses the plain foreground tint.
                if (aIsSelected && BG_TFocusColor.isActive(aTable)) {
                    pathIcon = getSelectedReferencedIcon(aTable);
                } else {
                    pathIcon = getReferencedIcon(aTable);
                }
            }

            // get renderer for parameter workflow name
            Component cellRenderer = super.getTableCellRendererComponent(aTable, parameterWorkflowName, aIsSelected,
                aHasFocus, aRow, aColumn);
            if (cellRenderer instanceof JLabel) {
                final JLabel label = (JLabel) cellRenderer;
                label.setIcon(pathIcon);
            }

            return cellRenderer;
        }

        private Icon getDefaultIcon() {
            if (iDefaultIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("reference_arrow");
                iDefaultIcon = BG_TImageIcon.GetEmptyIcon(icon.getIconHeight(), icon.getIconWidth());
            }
            return iDefaultIcon;
        }

        private Icon getReferencedIcon(JTable aTable) {
            // Fill-then-DST_IN tinting as in the value renderer, but always in the table's
            // foreground with no Mac OS X override. It is cached after the first call.
            if (iReferencedIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("reference_arrow");
                BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(aTable.getForeground());
                graphics.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
                graphics.drawImage(icon.getImage(), 0, 0, null);
                graphics.dispose();
                iReferencedIcon = new ImageIcon(image);
            }
            return iReferencedIcon;
        }

        private Icon getSelectedReferencedIcon(JTable aTable) {
            // Tinted in the selection foreground on the first call and cached afterwards.
            if (iSelectedReferencedIcon == null) {
                BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("reference_arrow");
                BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(aTable.getSelectionForeground());
                graphics.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
                graphics.drawImage(icon.getImage(), 0, 0, null);
                graphics.dispose();
                iSelectedReferencedIcon = new ImageIcon(image);
            }
            return iSelectedReferencedIcon;
        }
    }
}
