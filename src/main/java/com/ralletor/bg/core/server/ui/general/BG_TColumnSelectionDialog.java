package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Dialog that allows to a user to select the columns that must appear in the monitor.
 */
public class BG_TColumnSelectionDialog extends BG_TOptionDialog
{

    /**
     * Arrow icon pointing to the left, used as the hide button
     */
    private static final BG_TImageIcon ICON_ARROW_LEFT = BG_TImageIcon.LoadImageFor("arrow2left");
    /**
     * Arrow icon pointing to the right, used as the show button
     */
    private static final BG_TImageIcon ICON_ARROW_RIGHT = BG_TImageIcon.LoadImageFor("arrow2right");


    /**
     * The key for saving the visible columns
     */
    public static final String sCols = "Cols";

    /**
     * The key for saving sizes
     */
    public static final String sSizes = "Sizes";

    /**
     * The preferred size
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(600, 350);


    /**
     * Table to get columns from
     */
    private BG_IColumnSelectionTable iTable = null;
    /*
     * Handler for buttons
     */
    private ActionHandler iActionHandler = null;
    /**
     * Model
     */
    private ViewableListModel iViewableListModel;
    /**
     * Shown columns
     */
    private JList<Object> iViewableList;
    /**
     * Model
     */
    private HiddenListModel iHiddenListModel;
    /**
     * Hidden columns
     */
    private JList<String> iHiddenList;
    /**
     * Number of columns of the given table
     */
    private int iColumnCount;
    /**
     * Button to show a column
     */
    private JButton iShowColumns;
    /**
     * Button to hide a column
     */
    private JButton iHideColumns;
    /**
     * Button to move a column up
     */
    private BG_TButton iMoveUp;
    /**
     * Button to move a column down
     */
    private BG_TButton iMoveDown;
    /**
     * Indicates if the column represented by the array index can be hidden
     */
    private boolean[] iHidableColumns;

    /**
     * Constructor
     *
     * @param parent   the parent of the dialog
     * @param model the model
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelector model
    )
    {
        // The column count is taken from the selector's table model. This call resolves to the
        // (Window, BG_IColumnSelector, int, String) constructor, so the selector is wrapped and
        // its hidable flags are applied.
        this(parent, model, model.getTable().getModel().getColumnCount(), Loc.translate("monitor.dialog.columns"));
    }

    /**
     * Constructor
     *
     * @param parent the parent of the dialog
     * @param model  the model
     * @param title  the title of this dialog
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelector model,
            String title
    )
    {
        this(parent, model, model.getTable().getModel().getColumnCount(), title);
    }

    /**
     * Constructor
     *
     * @param parent      the parent of the dialog
     * @param model       the model
     * @param columnCount the number of columns in the model
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelector model,
            int columnCount
    )
    {
        // The delegate starts with every column hidable. The flags are then replaced by the
        // selector's per-column answers, in an array sized by the table model's column count.
        this(parent, new ColumnSelectionTableAdapter(model), columnCount, Loc.translate("monitor.dialog.columns"));
        setHidableColumns(getHidableColumns(model));
    }

    /**
     * Constructor
     *
     * @param parent   the parent of the dialog
     * @param model    the model
     * @param colCount the number of columns in the model
     * @param title    the title of this dialog
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelector model,
            int colCount,
            String title
    )
    {
        this(parent, new ColumnSelectionTableAdapter(model), colCount, title);
        setHidableColumns(getHidableColumns(model));
    }

    /**
     * Constructor
     *
     * @param parent      the parent
     * @param table       the table to get the columns from.
     * @param columnCount The number of columns of the given table. The length of the given table
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelectionTable table,
            int columnCount
    )
    {
        this(parent, table, columnCount, Loc.translate("monitor.dialog.columns"));
    }


    /**
     * Constructor
     *
     * @param parent      the parent of the dialog
     * @param table       the table to get the columns from
     * @param columnCount The number of columns of the given table. The length of the given table
     * @param title       the title of this dialog
     */
    public BG_TColumnSelectionDialog(
            Window parent,
            BG_IColumnSelectionTable table,
            int columnCount,
            String title
    )
    {
        super(parent);
        setTitle(title);
        setModal(true);
        iTable = table;
        iColumnCount = columnCount;
        // These flags are indexed by model index and default to hidable. Renderer and selection
        // handler read them by a ListItem's model index.
        iHidableColumns = new boolean[columnCount];
        Arrays.fill(iHidableColumns, true);
        build();
        setLocationRelativeTo(null);
    }

    /**
     * Shows this dialog at the center of the screen  <br>
     */
    public void ShowDialog()
    {
        // The lists are refreshed from the table just before showing. The dialog is modal, so
        // setVisible blocks until it closes.
        InitPanel();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public Dimension getPreferredSize()
    {
        // A fixed size is returned regardless of content, and pack in build relies on it.
        return DEFAULT_SIZE;
    }

    /**
     * Save the visible columns and there size to a hashtable. Hidden columns will be marked with a -1 in the hashtable.
     * <BR><B>PreCondition: </B> none
     * <BR><B>PostCondition: </B> the visible columns and there size are saved to a Hashtable
     *
     * @return Hashtable with visible columns and there size stored in it
     */
    public Hashtable<String, Object> SaveSettings()
    {
        Hashtable<String, Object> cols_and_sizes = new Hashtable<String, Object>(2);
        TableColumn column = null;
        Vector<Object> colsVector = new Vector<Object>(iColumnCount);
        Vector<Object> sizesVector = new Vector<Object>(iColumnCount);

        // Default values are: not visible and 50 width
        for (int i = 0; i < iColumnCount; i++)
        {
            // Both vectors are indexed by model index. Cols holds the view index, or -1 when
            // hidden. Sizes holds the width, or 50 when hidden. Example: 3 columns shown in the
            // order model 2, model 0, with 1 hidden, give Cols [1, -1, 0] and Sizes [w0, 50, w2].
            colsVector.addElement(-1);
            sizesVector.addElement(50);
        }

        for (int i = 0; i < iColumnCount; i++)
        {
            column = iTable.getTableColumn(i);
            if (column != null)
            {
                int viewIndex = iTable.convertColumnIndexToView(column.getModelIndex());
                if (viewIndex != -1)
                {
                    // Visible (otherwise leave -1 as marking)
                    sizesVector.setElementAt(column.getWidth(), column.getModelIndex());
                    colsVector.setElementAt(viewIndex, column.getModelIndex());
                }
            }
        }
        cols_and_sizes.put(sCols, colsVector);
        cols_and_sizes.put(sSizes, sizesVector);
        return cols_and_sizes;
    }

    /**
     * Reorder the columns and there sizes. Hidden columns will be marked with a -1.
     * <BR><B>PreCondition: </B> none
     * <BR><B>PostCondition: </B> the table has his columns reordered.
     *
     * @param cols_and_sizes the HashTable with the saved columns and there size.
     */
    public void LoadSettings(Object cols_and_sizes)
    {
        // Anything other than a Hashtable is ignored and the table is left unchanged.
        if (!(cols_and_sizes instanceof Hashtable))
        {
            return;
        }

        Hashtable<?, ?> tab = (Hashtable<?, ?>) cols_and_sizes;

        Vector<?> colsVector = (Vector<?>) tab.get(sCols);
        Vector<?> sizesVector = (Vector<?>) tab.get(sSizes);

        TableColumn column;
        int col, size;
        int visibleCols = 0;

        // The loop runs over the saved Cols vector, not iColumnCount. Sizes must be at least as
        // long, and every entry of both must be an Integer, or the casts and element access throw.
        for (int i = 0; i < colsVector.size(); i++)
        {
            col = (Integer) colsVector.elementAt(i);
            size = (Integer) sizesVector.elementAt(i);

            column = iTable.getTableColumn(i);

            if (column != null)
            {
                // The first pass only sets visibility and width and counts visible columns.
                // Columns added here go to the end, and their order is fixed in the second pass.
                if (col != -1)
                {
                    // A visible column
                    visibleCols++;

                    if (iTable.convertColumnIndexToView(i) == -1)
                    // Yet hidden
                    {
                        iTable.addColumn(column);
                    }
                }
                else // Hide (only if visible)
                {
                    if (iTable.convertColumnIndexToView(i) != -1)
                    // Yet visible
                    {
                        iTable.removeColumn(column);
                    }
                }

                // Set the preferred size
                column.setPreferredWidth(size);
            }
        }

        // Now change the column order
        int[] colArray = new int[visibleCols];

        for (int i = 0; i < colsVector.size(); i++)
        {
            col = (Integer) colsVector.elementAt(i);
            if (col != -1)
            {
                if (col < colArray.length)
                {
                    // colArray maps a view position to a model index. Example: Cols [1, -1, 0]
                    // gives visibleCols 2, colArray[1] = 0 and colArray[0] = 2. Saved positions at
                    // or past visibleCols are dropped, so they cannot index past the array.
                    colArray[col] = i;
                }
            }
        }

        TableColumnModel colModel = iTable.getColumnModel();
        int colIndex;
        // Columns are placed from position 0 upward. Each move puts the next column at slot i
        // without touching slots 0..i-1. With colArray [2, 0], model column 2 goes to view 0 and
        // then model column 0 goes to view 1. This pass is needed because addColumn in the first
        // pass appends at the end.
        for (int i = 0; i < visibleCols; i++)
        {
            colIndex = iTable.convertColumnIndexToView(colArray[i]);
            if (colIndex >= 0)
            {
                colModel.moveColumn(colIndex, i);
            }
        }
    }

    /**
     * Sets the following columns to unhidable columns. That means that you cannot hide these columns.
     * <BR><B>PreCondition: </B> none
     * <BR><B>PostCondition: </B> the column cannot be hidden
     *
     * @param columnIndex a column index within the range of the column count.
     * @deprecated
     */
    @Deprecated
    public void setUnhidableColumns(int columnIndex[])
    {
        for (int i = 0; i < columnIndex.length; i++)
        {
            // Indices outside 0..iColumnCount-1 are skipped silently.
            if ((columnIndex[i] >= 0) && (columnIndex[i] < iColumnCount))
            {
                iHidableColumns[columnIndex[i]] = false;
            }
        }
    }

    /**
     * reorder the table to the appearance of the monitor.
     * <BR><B>PreCondition: </B> none
     * <BR><B>PostCondition: </B> the table has it's appearance adapted
     */
    @Override
    public void yes()
    {
        // Items are shown in list order, so list position i becomes view index i. Null padding
        // slots left by InitPanel are skipped.
        for (int i = 0; i < iViewableListModel.getSize(); i++)
        {
            ListItem item = iViewableListModel.getListItemAt(i);
            if (item != null)
            {
                iTable.ShowColumn(item.getColumnModelIndex(), i);
            }
        }

        // Every hidden item is hidden after all shown items have been placed. super.yes() is
        // called only after the table is updated.
        for (int i = 0; i < iHiddenListModel.getSize(); i++)
        {
            ListItem item = iHiddenListModel.getListItemAt(i);
            iTable.HideColumn(item.getColumnModelIndex());
        }
        super.yes();
    }

    @Override
    public void dispose()
    {
        // Failures while freeing components are only printed, so super.dispose still runs.
        try
        {
            BG_TFree.BGFree(this.getContentPane());
            iActionHandler = null;
            iViewableListModel = null;
            iViewableList = null;
            iHiddenListModel = null;
            iHiddenList = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.dispose();
    }

    /**
     * Put the actual columns in the right order as the table, hidden in diffent list.
     * <BR><B>PreCondition: </B> none
     * <BR><B>PostCondition: </B> the Dialog is initialized.
     */
    protected void InitPanel()
    {

        // Both models are cleared first, so calling ShowDialog again rebuilds the lists from the
        // table's current state instead of adding duplicates.
        if (iViewableListModel != null)
        {
            iViewableListModel.removeAll();
        }

        if (iHiddenListModel != null)
        {
            iHiddenListModel.removeAll();
        }

        int viewIndex;
        TableColumn tableColumn;
        Object elem;
        String text;
        ListItem listItem;
        TableColumnModel model = iTable.getColumnModel();

        for (int modelIndex = 0; modelIndex < iColumnCount; modelIndex++)
        {
            // Columns the table reports as not showable appear in neither list. yes() therefore
            // never shows or hides them.
            if (!iTable.IsColVisible(modelIndex))
            {
                // Column may not appear in this dialog
                // Continue with next column
                continue;
            }

            // Get the column using the model index
            tableColumn = iTable.getTableColumn(modelIndex);

            text = null;
            if (tableColumn != null)
            {
                elem = tableColumn.getHeaderValue();
                if (elem instanceof String)
                {
                    text = (String) elem;
                }
            }

            // The header value is used only when it is a non-empty String. Otherwise the model's
            // column name is the fallback.
            if ((text == null) || (text.length() <= 0))
            {
                text = iTable.getModel().getColumnName(modelIndex);
            }

            // Columns with no usable name are left out of both lists. ListItem names are therefore
            // never null or empty, which the name comparator relies on.
            if ((text != null) && (text.length() > 0))
            {
                listItem = new ListItem(modelIndex, text);

                // Get it's order using the view index
                try
                {
                    // This lookup is only an existence test: it throws IllegalArgumentException
                    // when the column's identifier is not in the column model, which sends the
                    // item to the hidden list. The result is overwritten on the next line by the
                    // view index.
                    if (tableColumn == null)
                    {
                        throw new IllegalArgumentException();
                    }
                    viewIndex = model.getColumnIndex(tableColumn.getIdentifier());

                    viewIndex = iTable.convertColumnIndexToView(modelIndex);

                    // The view index is used as the list position. The model pads with nulls, so
                    // columns met in model order can land out of order and still fill their view
                    // slots.
                    iViewableListModel.addListItem(listItem, viewIndex);
                }
                // when no such column exists
                catch (IllegalArgumentException ex)
                {
                    iHiddenListModel.addListItem(listItem);
                }
            }
        }
    }

    private void setHidableColumns(boolean AvColumns[])
    {
        iHidableColumns = AvColumns;
    }

    /**
     * Instantiate all visual components.
     */
    private void build()
    {
        DefaultRenderer renderer = new DefaultRenderer();

        iViewableListModel = new ViewableListModel();
        iHiddenListModel = new HiddenListModel();

        iViewableList = new JList<Object>(iViewableListModel);
        iViewableList.getSelectionModel().addListSelectionListener(new ViewableListSelectionHandler());
        iViewableList.setCellRenderer(renderer);

        iHiddenList = new JList<String>(iHiddenListModel);
        iHiddenList.getSelectionModel().addListSelectionListener(new HiddenListSelectionHanlder());
        iHiddenList.setCellRenderer(renderer);

        iViewableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        iActionHandler = new ActionHandler();

        iMoveUp = new BG_TButton(Loc.translate("tm.but.MOVEUP"));
        // All four buttons start disabled. Only the selection handlers enable them.
        iMoveUp.setEnabled(false);
        iMoveUp.setActionCommand("moveup");
        iMoveUp.addActionListener(iActionHandler);

        iMoveDown = new BG_TButton(Loc.translate("tm.but.MOVEDOWN"));
        iMoveDown.setEnabled(false);
        iMoveDown.setActionCommand("movedown");
        iMoveDown.addActionListener(iActionHandler);

        JPanel showHidePanel = new JPanel(new GridLayout(2, 1, 5, 5));
        showHidePanel.add(iMoveUp);
        showHidePanel.add(iMoveDown);

//-- the shows and hide buttons
        iShowColumns = new JButton(ICON_ARROW_RIGHT);
        iShowColumns.setEnabled(false);
        iShowColumns.setActionCommand("show");
        iShowColumns.addActionListener(iActionHandler);

        iHideColumns = new JButton(ICON_ARROW_LEFT);
        iHideColumns.setEnabled(false);
        iHideColumns.setActionCommand("hide");
        iHideColumns.addActionListener(iActionHandler);

        JPanel moveSelectionPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        moveSelectionPanel.add(iShowColumns);
        moveSelectionPanel.add(iHideColumns);

//-- labels
        JLabel viewableColName = new JLabel(Loc.translate("tm.lab.AVCOLUMNS"));
        JLabel hiddenColName = new JLabel(Loc.translate("tm.lab.SHOWCOLUMNS"));

//-- panel all together
        JScrollPane viewableScrollPane = new JScrollPane(iViewableList);
        JScrollPane hiddenScrollPane = new JScrollPane(iHiddenList);
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints constr = new GridBagConstraints();

        constr.insets = new Insets(0, 2, 2, 0);

////// first row
        // lables first
        constr.gridx = 0;
        constr.gridy = 0;
        constr.anchor = GridBagConstraints.NORTHWEST;
        panel.add(viewableColName, constr);

        constr.gridx = 2;
        panel.add(hiddenColName, constr);

        // GridBagLayout copies the constraints, including insets, when a component is added.
        // Changing the shared object here only affects components added later.
        constr.insets.left = 0;
        constr.insets.bottom = 6;
        constr.insets.right = 6;

////// Now the full panel
        constr.gridy = 1;

        // hidden cols
        constr.gridx = 0;
        constr.weightx = 0.5;
        constr.weighty = 1.0;
        constr.fill = GridBagConstraints.BOTH;
        panel.add(hiddenScrollPane, constr);

        // buttons
        constr.gridx = 1;
        constr.weightx = 0.0;
        constr.fill = GridBagConstraints.NONE;
        panel.add(moveSelectionPanel, constr);

        // viewable cold
        constr.weightx = 0.5;
        constr.weighty = 1.0;
        constr.fill = GridBagConstraints.BOTH;
        constr.gridx = 2;
        panel.add(viewableScrollPane, constr);

        // overrule / move buttons
        constr.anchor = GridBagConstraints.SOUTHWEST;
        constr.weightx = 0.0;
        constr.fill = GridBagConstraints.NONE;
        constr.gridx = 3;

        constr.insets.right = 0;

        panel.add(showHidePanel, constr);

////// Now set and display
        setContent(panel);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // pack uses the fixed preferred size. The minimum size then prevents shrinking below it.
        pack();
        setMinimumSize(getSize());
    }

    /**
     * Gets the column that can be hidden from a monitor column selection model
     *
     * @param senderModel the monitor column selection model
     * @return array where true means that the column could be hidden
     */
    private static boolean[] getHidableColumns(BG_IColumnSelector senderModel)
    {
        // The array length follows the selector's table model, not a column count passed to the
        // constructor.
        int numberOfColumns = senderModel.getTable().getModel().getColumnCount();
        boolean hidable[] = new boolean[numberOfColumns];
        for (int i = 0; i < numberOfColumns; i++)
        {
            hidable[i] = senderModel.isColumnHidable(i);
        }
        return hidable;
    }


    // ----------------------------------------------------------------------------------------------
    // inner classes
    // ----------------------------------------------------------------------------------------------
    private class ActionHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {

            String cmd = e.getActionCommand();
            if (cmd.equals("moveup"))
            {
                int selectionIndex = iViewableList.getSelectedIndex();
                if (selectionIndex != -1)
                {
                    ListItem item = iViewableListModel.getListItemAt(iViewableList.getSelectedIndex());
                    if (item != null)
                    {
                        iViewableListModel.moveUp(item);
                    }
                }

            }
            else if (cmd.equals("movedown"))
            {
                int selectionIndex = iViewableList.getSelectedIndex();
                if (selectionIndex != -1)
                {
                    ListItem item = iViewableListModel.getListItemAt(iViewableList.getSelectedIndex());
                    if (item != null)
                    {
                        iViewableListModel.moveDown(item);
                    }
                }

            }
            else if (cmd.equals("show"))
            {

                // The indices and items that need to be changed.
                int[] indices = iHiddenList.getSelectedIndices();
                ListItem[] items = new ListItem[indices.length];

                // Retrieve the items.
                for (int i = 0; i < indices.length; i++)
                {
                    items[i] = iHiddenListModel.getListItemAt(indices[i]);
                }

                // Add and remove
                for (int i = 0; i < items.length; i++)
                {
                    iViewableListModel.addListItem(items[i], iViewableListModel.getSize());
                    iHiddenListModel.removeItem(items[i]);
                }
            }
            else if (cmd.equals("hide"))
            {

                // The indices and items that need to be changes.
                int[] indices = iViewableList.getSelectedIndices();
                ListItem[] items = new ListItem[indices.length];

                // Retrieve the items.
                for (int i = 0; i < indices.length; i++)
                {
                    items[i] = iViewableListModel.getListItemAt(indices[i]);
                }

                // Add and remove
                for (int i = 0; i < items.length; i++)
                {
                    // The hidden list keeps itself sorted by name, so hidden items do not keep
                    // their selection order.
                    iHiddenListModel.addListItem(items[i]);
                    iViewableListModel.removeItem(items[i]);
                }
            }
        }
    }

    /**
     * We need to overwrite the default list cell renderer for the viewable list, because we have to check the user wants to hide the
     * specified column. That is, not all columns can be hidden. We overwrite it here and we use it everywhere to achieve the best
     * performance.
     */
    private class DefaultRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // An empty string is passed so the superclass does not render a ListItem through
            // toString. The real text is set just below.
            super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
            if (value instanceof String)
            {
                this.setText((String) value);
            }
            else if (value instanceof ListItem)
            {
                ListItem item = (ListItem) value;
                this.setText(item.getColumnName());
                if (list == iViewableList)
                {
                    // A column that may not be hidden is drawn disabled in the shown list only. In
                    // the hidden list it always looks enabled. The renderer is shared by both
                    // lists, so the check is on the list instance.
                    if (!iHidableColumns[item.getColumnModelIndex()])
                    {
                        this.setEnabled(false);
                    }
                }
            }
            // This adds 2 pixels of left padding inside the border set by the superclass. The
            // compound border is built anew on every render.
            setBorder(BorderFactory.createCompoundBorder(super.getBorder(), BorderFactory.createEmptyBorder(0, 2, 0, 0)));
            return this;
        }
    }

    private class ViewableListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // set enabled
            int[] selectedIndices = iViewableList.getSelectedIndices();
            if (selectedIndices.length == 0)
            {
                iHideColumns.setEnabled(false);
                iMoveUp.setEnabled(false);
                iMoveDown.setEnabled(false);

            }
            else
            {
                iHideColumns.setEnabled(true);
                // Move up and move down apply only to a single selection. They are disabled at the
                // first and last position respectively.
                if (selectedIndices.length == 1)
                {
                    // index
                    int index = selectedIndices[0];
                    if (index != (iViewableList.getModel().getSize() - 1))
                    {
                        iMoveDown.setEnabled(true);
                    }
                    else
                    {
                        iMoveDown.setEnabled(false);
                    }

                    if (index != 0)
                    {
                        iMoveUp.setEnabled(true);
                    }
                    else
                    {
                        iMoveUp.setEnabled(false);
                    }
                }
                else
                {
                    iMoveUp.setEnabled(false);
                    iMoveDown.setEnabled(false);
                }

                // Hide stays enabled only if every selected column is hidable. The loop stops at
                // the first one that is not.
                for (int i = 0; (i < selectedIndices.length) && iHideColumns.isEnabled(); i++)
                {
                    ListItem item = iViewableListModel.getListItemAt(selectedIndices[i]);
                    if ((item == null) || !iHidableColumns[item.getColumnModelIndex()])
                    {
                        iHideColumns.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * to enable or disable the show button on the basis of a selection
     */
    private class HiddenListSelectionHanlder implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent arg0)
        {
            if (iHiddenList.getSelectionModel().isSelectionEmpty())
            {
                iShowColumns.setEnabled(false);
            }
            else
            {
                iShowColumns.setEnabled(true);

            }
        }
    }

    private class HiddenListModel extends AbstractListModel<String>
    {
        private List<ListItem> iListItems;

        public HiddenListModel()
        {
            iListItems = new ArrayList<ListItem>();
        }

        @Override
        public String getElementAt(int arg0)
        {
            return iListItems.get(arg0).getColumnName();
        }

        @Override
        public int getSize()
        {
            return iListItems.size();
        }

        public void addListItem(ListItem item)
        {
            iListItems.add(item);
            // The list is re-sorted case-insensitively on each add. The reported interval is the
            // item's position after sorting.
            Collections.sort(iListItems, ListItem.NAME_ORDER);
            // ListItem does not override equals, so indexOf and remove match this exact instance.
            int index = iListItems.indexOf(item);
            fireIntervalAdded(this, index, index);
        }

        public void removeItem(ListItem item)
        {
            int index = iListItems.indexOf(item);
            iListItems.remove(item);
            fireIntervalRemoved(this, index, index);
        }

        public void removeAll()
        {
            if (!iListItems.isEmpty())
            {
                int index2 = iListItems.size();
                iListItems.clear();
                fireIntervalRemoved(this, 0, index2);
            }
        }

        public ListItem getListItemAt(int index)
        {
            return iListItems.get(index);
        }
    }

    /**
     * This class is the model for the viewable list
     */
    private class ViewableListModel extends AbstractListModel<Object>
    {
        private ArrayList<ListItem> iListItems;

        /**
         * Creates an empty model.
         */
        public ViewableListModel()
        {
            iListItems = new ArrayList<ListItem>();
        }

        /**
         * Gets the given item from the list. The index should between 0 (inclusive) and the size of the array (exclusive). If the item
         * could be found it is returned otherwise the empty string will be delivered
         *
         * @param arg0 the index on which the item is located in the panel
         * @return the ListItem at the given index, or the empty string if there is none
         */
        @Override
        public Object getElementAt(int arg0)
        {
            ListItem item = iListItems.get(arg0);
            if (item != null)
            {
                return item;
            }
            else
            {
                // Null padding slots come out as an empty String, so the renderer takes its String
                // branch for them.
                return "";
            }
        }

        /**
         * returns the size of this model
         *
         * @return the size
         */
        @Override
        public int getSize()
        {
            return iListItems.size();
        }

        /**
         * Move the given item one index up. If the given item is the first in the list it remains first
         *
         * @param item the item to move up
         */
        public void moveUp(ListItem item)
        {
            // If the item is first it stays in place. The selection follows the item, and the two
            // affected rows are reported as changed.
            int index = iListItems.indexOf(item);
            if (index != 0)
            {
                iListItems.remove(item);
                iListItems.add(index - 1, item);
            }
            iViewableList.setSelectedIndex(index - 1);
            fireContentsChanged(this, index - 1, index);
        }

        /**
         * Move the given item one index down. If the given item is the last in the list it remains last.
         *
         * @param item the item to move down
         */
        public void moveDown(ListItem item)
        {
            // If the item is last it stays in place. The selection follows the item to its new
            // row.
            int index = iListItems.indexOf(item);
            if (index != (iListItems.size() - 1))
            {
                iListItems.remove(item);
                iListItems.add(index + 1, item);
            }
            iViewableList.setSelectedIndex(index + 1);
            fireContentsChanged(this, index, index + 1);
        }

        /**
         * Adds the specified item in the list at the specified index. If the index is outside the current range of the list the list
         * will be filled up with null's.
         *
         * @param arg0  the item to add
         * @param index The index on which it must be added.
         */
        public void addListItem(ListItem arg0, int index)
        {
            // The item replaces the slot at index rather than inserting before it. Missing slots
            // up to index are filled with null first. Example: on an empty list, adding at 2 gives
            // [null, null, item], and the size becomes 3.
            if (iListItems.size() <= index)
            {
                for (int i = iListItems.size(); i <= index; i++)
                {
                    iListItems.add(null);
                }
            }
            iListItems.set(index, arg0);
            fireIntervalAdded(this, index, index);
        }

        /**
         * Removes the specified element from this model.
         *
         * @param item the element to remove.
         */
        public void removeItem(ListItem item)
        {
            int index = iListItems.indexOf(item);
            iListItems.remove(item);
            fireIntervalRemoved(this, index, index);
        }

        /**
         * Removes all elements from this model.
         */
        public void removeAll()
        {
            if (!iListItems.isEmpty())
            {
                int index2 = iListItems.size();
                iListItems.clear();
                fireIntervalRemoved(this, 0, index2);
            }
        }

        /**
         * Gets the Listitem at the specified index of this model.
         *
         * @param index the index of the ListItem to get.
         * @return the ListItem at the given index
         * @throws IndexOutOfBoundsException if the index is out of range.
         */
        public ListItem getListItemAt(int index)
        {
            return iListItems.get(index);
        }
    }

    private static class ListItem
    {
        /**
         * The ordering is case-insensitive. Names that differ only in case compare as equal.
         */
        public static final ListItemNameComparator NAME_ORDER = new ListItemNameComparator();

        private int iColumnModelIndex;
        private String iColumnName;

        public ListItem(int columnModelIndex, String name)
        {
            iColumnModelIndex = columnModelIndex;
            iColumnName = name;
        }

        public int getColumnModelIndex()
        {
            return iColumnModelIndex;
        }

        public String getColumnName()
        {
            return iColumnName;
        }
    }

    private static class ListItemNameComparator implements Comparator<ListItem>
    {
        @Override
        public int compare(ListItem o1, ListItem o2)
        {
            return o1.getColumnName().compareToIgnoreCase(o2.getColumnName());
        }
    }

    /**
     * Interface for column selection. This is a subset of the {@link javax.swing.JTable} methods that are used by the {@link BG_TColumnSelectionDialog}
     */
    public static interface BG_IColumnSelectionTable
    {
        /**
         * Gets the model of this table
         *
         * @return the model of this table
         */
        public TableModel getModel();

        /**
         * Gets the column model of this table
         *
         * @return the column model of this table
         */
        public TableColumnModel getColumnModel();

        /**
         * Gets the table column for a certain model column index
         *
         * @param columnModelIndex The model index of the column
         * @return The table column
         */
        public TableColumn getTableColumn(int columnModelIndex);

        /**
         * Gets the view index of the column with the model index
         *
         * @param columnModelIndex The model index of the column
         * @return The view index of the column
         */
        public int convertColumnIndexToView(int columnModelIndex);

        /**
         * Gets if the columns may be visible
         *
         * @param columnModelIndex The model index of the column
         * @return <tt>true</tt> if the column may be visible
         */

        public boolean IsColVisible(int columnModelIndex);

        /**
         * Makes an invisible column display again
         *
         * @param columnModelIndex The model index of the column
         * @param viewIndex        The view index of the column
         */
        public void ShowColumn(int columnModelIndex, int viewIndex);

        /**
         * Hides a displayed column
         *
         * @param columnModelIndex The model index of the column
         */
        public void HideColumn(int columnModelIndex);

        /**
         * Adds the table column to the table
         *
         * @param tableColumn The table column to add to the table
         */
        public void addColumn(TableColumn tableColumn);

        /**
         * Removes the table column from the table
         *
         * @param tableColumn The table column to remove from the table
         */
        public void removeColumn(TableColumn tableColumn);
    }

    private static class ColumnSelectionTableAdapter implements BG_IColumnSelectionTable
    {

        private BG_IColumnSelector mColumnSelector;

        public ColumnSelectionTableAdapter(BG_IColumnSelector senderModel)
        {
            mColumnSelector = senderModel;
        }

        @Override
        public TableModel getModel()
        {
            return mColumnSelector.getTable().getModel();
        }

        @Override
        public TableColumnModel getColumnModel()
        {
            return mColumnSelector.getTable().getColumnModel();
        }

        @Override
        public TableColumn getTableColumn(int columnModelIndex)
        {
            return mColumnSelector.getTableColumn(columnModelIndex);
        }

        @Override
        public int convertColumnIndexToView(int columnModelIndex)
        {
            return mColumnSelector.getTable().convertColumnIndexToView(columnModelIndex);
        }

        @Override
        public boolean IsColVisible(int columnModelIndex)
        {
            // The table-side "may appear in the dialog" check maps to the selector's
            // isColumnShowable, not to current visibility.
            return mColumnSelector.isColumnShowable(columnModelIndex);
        }

        @Override
        public void ShowColumn(int columnModelIndex, int viewIndex)
        {
            // The column is fetched through the selector by model index, because a hidden column
            // is not in the table's column model.
            TableColumn column = mColumnSelector.getTableColumn(columnModelIndex);
            BG_TColumnUtilities.showColumn(mColumnSelector.getTable(), columnModelIndex, column, viewIndex);
        }

        @Override
        public void HideColumn(int columnModelIndex)
        {
            BG_TColumnUtilities.hideColumn(mColumnSelector.getTable(), columnModelIndex);
        }

        @Override
        public void addColumn(TableColumn tablecolumn)
        {
            mColumnSelector.getTable().addColumn(tablecolumn);
        }

        @Override
        public void removeColumn(TableColumn tablecolumn)
        {
            mColumnSelector.getTable().removeColumn(tablecolumn);
        }
    }
}
