/*
 * Presents the ink rows of a TGC_InkTableModel in a Swing table and edits them, with one renderer
 * and one editor per column kind. The model supplies every value, alignment and flag. The
 * InkTableRenderer family formats cells with a locale NumberFormat whose precision comes from the
 * DIST_PREC preference. Cell editors write back through the table. A replaced header lets the user
 * edit default screening values (ruling, angle, dot shape) that go straight to the model, and a
 * check box drawn in the header of column 0 selects or deselects all rows. A Publishable companion
 * exposes the table as a public parameter. BGFree undoes the registrations the constructor makes.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TInkSelectionType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TMultiLineToolTip;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TGC_InkTable extends BG_TTable implements BG_IFreeable
{
	/**
	 * Drawn next to a value the model reports as custom, but only when the model is not an imaging
	 * engine and change marking is switched on through setMarkChanged.
	 */
	public static final Icon HIGHLIGHT_ASTERISK = new BG_TImageIcon( "asterisk_blue" );
	/**
	 * Drawn in imaging-engine mode next to editable cells whose value the model reports as coming
	 * from a file, with the text placed to the right of the icon.
	 */
	public static final Icon TICKETVALUE_ICON = new BG_TImageIcon( "info_outline_small" );

	/**
	 * Read by every InkTableRenderer. When true, non-engine custom values get the asterisk icon,
	 * and unselected custom cells get the changed background.
	 */
	private boolean iMarkChanged = false;

	/**
	 * Re-entrancy guard. It is true only while TableModelChanged copies the model's selection
	 * state into the header check box. During that window the resulting ItemEvent is ignored by
	 * SelectItemHeaderListener instead of being written back to the model as a select-all or
	 * deselect-all.
	 */
	private boolean iCheckBoxHeaderModified = false;

	// Renderers.
	private InkTableRenderer iLabelRenderer;
	/**
	 * Renderers are created lazily by their getters and kept in fields, so
	 * resetRendererNumberFormat can reach them later. A null field only means that renderer has
	 * not been requested yet.
	 */
	private InkTableRenderer iNumberRenderer;
	private InkTableRenderer iStringRenderer;
	/**
	 * Created only when updateHeaderAndColumns finds column 0 visible. TableModelChanged treats
	 * null as "there is no header check box to keep in sync".
	 */
	private CheckBoxHeaderRenderer iCheckBoxHeaderRenderer;

	// Listeners.
	protected PreferenceListener iPreferenceListener;
	/**
	 * Listener objects are created lazily and kept, so the same instance that was added can later
	 * be removed, as setModel does with the model listener.
	 */
	private TableModelChanged iTableModelChanged;
	private TableKeyListener iTableKeyListener;
	private TableMouseListener iTableMouseListener;

	// Public parameter.
	private Publishable iPublishable;

	/**
	 * Configures selection and the key and mouse handlers, installs the class-keyed default
	 * renderers and editors, builds the editable header and per-column settings, registers for
	 * preference changes, and attaches the public-parameter companion. The model must be a
	 * TGC_InkTableModel, because every method casts getModel() to that type.
	 */
	public TGC_InkTable( TGC_InkTableModel InModel )
	{
		super( InModel );

		putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
		// DnD
		setDragEnabled( false );
		// Whole-row selection is what the Delete key handler and moveRowUp and moveRowDown operate
		// on.
		setRowSelectionAllowed( true );
		setColumnSelectionAllowed( false );

		// The key listener deletes the selected rows on Delete. The mouse listener clears
		// screening values on right click in imaging-engine mode.
		addKeyListener( getTableKeyListener() );
		addMouseListener( getTableMouseListener() );

		// These apply to any column without its own renderer, chosen by the column class the model
		// reports. Columns 0 and 8 get explicit renderers in updateHeaderAndColumns.
		setDefaultRenderer( String.class, getStringRenderer() );
		setDefaultRenderer( JLabel.class, getLabelRenderer() );
		setDefaultRenderer( Number.class, getNumberRenderer() );

		setDefaultEditor( JLabel.class, InkTableEditor.getLabelEditor() );
		// Empty input is accepted only for an imaging engine. Clearing a number cell there makes
		// the editor return null instead of showing the red error border.
		setDefaultEditor( Number.class, InkTableEditor.getNumberEditor( InModel.isImagingEngine() ) );

		// EditableHeader swaps every TableColumn for an EditableHeaderTableColumn copy, so
		// per-column editors, widths and listeners must be set after the swap. That is why the
		// method does both in one pass.
		updateHeaderAndColumns();

		iPreferenceListener = new PreferenceListener();
		// BGFree removes this listener again. Any preference change then rebuilds the renderers'
		// number format and the model's ruling unit.
		PL_TPreferenceModel.getInstance().addPreferenceListener( iPreferenceListener );

		// The companion wraps this table for the public-parameter framework. The delegating
		// getters and setters below depend on it, and BGFree sets it to null.
		iPublishable = new Publishable( this );
		iPublishable.setDisplayName( Loc.translate( "tgc.pubparam.InkSelection" ) );
	}

	/**
	 * Collapses the ruling, angle and dot shape columns. Their data stays in the model and in the
	 * column model.
	 */
	public void hideScreeningColumns()
	{
		hideColumn( 3 );
		hideColumn( 4 );
		hideColumn( 5 );
	}

	/**
	 * getColumn with an int autoboxes it to an Integer and looks the column up by identifier.
	 * updateHeaderAndColumns sets that identifier to model.getColumnIdx, and JTable throws
	 * IllegalArgumentException if no column has it.
	 */
	private void hideColumn( int InIndex )
	{
		TableColumn column = getColumn( InIndex );

		// The minimum is lowered first because TableColumn.setMaxWidth never goes below the
		// current minimum. In the reverse order, a column with minimum 15 would keep a maximum of
		// 15 and stay visible.
		column.setMinWidth( 0 );
		column.setMaxWidth( 0 );
		column.setWidth( 0 );
	}

	/**
	 * Replaces the header and reapplies each column's width, identifier, resizability, renderers
	 * and editors from the model. The per-column editors and the header check box depend on which
	 * columns the model reports as visible.
	 */
	public void updateHeaderAndColumns()
	{
		// Stores resized column widths back into the model.
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent evt )
			{
				// Only width changes are persisted. Dragging a resizable column from 80 to 120
				// pixels calls setColumnSize with the model index and 120.
				if ( "width".equals( evt.getPropertyName() ) )
				{
					TGC_InkTableModel model = ( TGC_InkTableModel )getModel();
					TableColumn column = ( TableColumn )evt.getSource();
					// Using the model index keeps the stored size attached to the data column
					// rather than to a screen position.
					int columnIdx = column.getModelIndex();
					int columnWidth = ( ( Number )evt.getNewValue() ).intValue();
					model.setColumnSize( columnIdx, columnWidth );
				}
			}
		};

		TableColumnModel tableColumnModel = getColumnModel();

		// Create the header in editable mode.
		EditableHeader editableHeader = new EditableHeader( tableColumnModel );
		// Must happen before the loop below. The EditableHeader constructor replaces the column
		// objects, so the loop configures the new ones and the width listeners land on columns
		// that stay in the model.
		setTableHeader( editableHeader );

		// Iterate all columns and set them correspondindly in width, custom editor, ...
		TGC_InkTableModel model = ( TGC_InkTableModel )getModel();
		// Uses the model column count as view indices. This relies on the view holding the same
		// columns in the same order, which holds because reordering is switched off.
		for ( int columnIdx = 0; columnIdx < model.getColumnCount(); columnIdx++ )
		{
			TableColumn column = getColumnModel().getColumn( columnIdx );
			// The stored size becomes the preferred width. The identifier set on the next line is
			// what hideColumn and setInkTypeComboBoxItems later look columns up by.
			column.setPreferredWidth(model.getColumnSize( columnIdx ));
			column.setIdentifier( model.getColumnIdx( columnIdx ) );

			// Only resizable columns report width changes back. Fixed columns are capped at their
			// stored size, so the layout cannot widen them past it.
			if (model.isResizable( columnIdx ))
			{
				column.addPropertyChangeListener( propertyChangeListener );
			}
			else
			{
				// Fixed column with.
				column.setMaxWidth( model.getColumnSize( columnIdx ) );
			}
			column.setResizable( model.isResizable( columnIdx ) );
		}

        JTableHeader tableHeader = getTableHeader();
        // Besides blocking drag reordering, this is needed for header editing:
        // EditableHeader.isCellEditable returns false whenever reordering is allowed.
        tableHeader.setReorderingAllowed(false);
        // The default header renderer aligns each header title the way the model aligns that
        // column's cells.
        tableHeader.setDefaultRenderer(new HeaderRenderer());


        // book name
        getColumn(2).setCellEditor(TGC_InkTable.InkTableEditor.getInkBookEditor(model.getBookList()));

        // selected/enabled
        if (model.isColumnVisible(0))
        {
            // A header renderer is only painted and never receives events. The same check box
            // object is therefore also registered as a mouse listener on the header, where it maps
            // clicks back to column 0 itself.
            TableColumn column = getColumn(0);
            TableCellRenderer headerRenderer = getCheckBoxHeaderRenderer();
            column.setHeaderRenderer(headerRenderer);
            tableHeader.addMouseListener((MouseListener) headerRenderer);

            // Column 0 gets a renderer that disables the check box on rows the model reports as
            // not editable.
            column.setCellRenderer(new BooleanRenderer());
        }
        // replaced by.
        if (model.isColumnVisible(6))
        {
            // The replaced-by editor draws its choices from the model's replaced-by combo model,
            // which is told the row being edited.
            getColumn(6).setCellEditor(new InkReplaceByEditor());
        }
        // inktype
        if (model.isColumnVisible(7))
        {
            // Starts with the full list of ink types from the model. setInkTypeComboBoxItems can
            // later narrow it.
            getColumn(7).setCellEditor(InkTableEditor.getInkTypeEditor());
        }
        // dotshape
        if (model.isColumnVisible(5)
                && (model.isDevice() || model.isImagingEngine()))
        {
            // The dot shape editor is installed only for device or imaging-engine models.
            // Otherwise column 5 keeps the default editor for its class.
            getColumn(5).setCellEditor(new DotShapeEditor());
        }
        // Printing method.
        if(model.isColumnVisible(8))
        {
            // Any exception from building the printing-method renderer is printed, and the column
            // keeps whatever renderer it already had.
            TableColumn printMethodColumn = this.getColumn(8);
            try
            {
                printMethodColumn.setCellRenderer(new PrintingMethodRenderer());
                // getPrintingMethodEditor returns null if construction fails. A null column editor
                // makes JTable fall back to the default editor for the column class.
                printMethodColumn.setCellEditor(InkTableEditor.getPrintingMethodEditor());
            }
            catch( Exception e )
            {
                //todo handle exception
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the items in ink types column editor (combo box).
     *
     * @param InTypes Array of types.
     */
    public void setInkTypeComboBoxItems(TGC_InkTableModel.EInkType... InTypes)
    {
        // Has no effect unless column 7 is visible. Passing null installs a fresh editor with
        // every ink type from the model; an array limits the combo box to those types, in that
        // order.
        if (((TGC_InkTableModel)getModel()).isColumnVisible(7))
        {
            final TableColumn typeColumn = getColumn(7);
            if (InTypes == null)
            {
                typeColumn.setCellEditor(InkTableEditor.getInkTypeEditor());
            }
            else
            {
                typeColumn.setCellEditor(InkTableEditor.getInkTypeEditor(InTypes));
            }
        }
    }

    /**
     * These four accessors delegate to the Publishable companion and need it to be non-null, so
     * they must not be used after BGFree.
     */
    public boolean getAllowPublicParameterSupport()
    {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName()
    {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport( boolean aInSupport )
    {
        iPublishable.setAllowPublicParameterSupport( aInSupport );
    }

    public void setDisplayName( String aInDisplayName )
    {
        iPublishable.setDisplayName( aInDisplayName );
    }

    /**
     * Detaches the table from long-lived objects. It deactivates and drops the public-parameter
     * companion, clears the class-keyed renderers and editors, and unregisters the preference
     * listener. It should be the last call made on the table.
     */
    @Override
    public void BGFree()
    {
        if ( iPublishable != null )
        {
            iPublishable.deactivate( false );
            iPublishable = null;
        }

        // Clearing these defaults makes any later lookup for those classes fall through to the
        // default JTable renderers and editors.
        setDefaultRenderer(String.class, null);
        setDefaultRenderer(JLabel.class, null);
        setDefaultRenderer(Number.class, null);
        setDefaultEditor(JLabel.class, null);
        setDefaultEditor(Number.class, null);
        if ( null != iPreferenceListener )
        {
            PL_TPreferenceModel.getInstance().removePreferenceListener( iPreferenceListener );
        }
    }

    // LABEL RENDERER /////////////////////////////////////////////////////////

    protected InkTableRenderer getLabelRenderer()
    {
        // Every renderer getter follows the same pattern: it creates the object on first use and
        // returns the cached instance afterwards.
        if (iLabelRenderer == null)
        {
            iLabelRenderer = new LabelRenderer();
        }
        return iLabelRenderer;
    }

    // NUMBER RENDERER ////////////////////////////////////////////////////////

    protected InkTableRenderer getNumberRenderer()
    {
        if (iNumberRenderer == null)
        {
            iNumberRenderer = new NumberRenderer();
        }
        return iNumberRenderer;
    }

    // STRING RENDERER ////////////////////////////////////////////////////////

    protected InkTableRenderer getStringRenderer()
    {
        if (iStringRenderer == null)
        {
            iStringRenderer = new StringRenderer();
        }
        return iStringRenderer;
    }

    // CHECKBOX HEADER RENDERER ///////////////////////////////////////////////

    protected CheckBoxHeaderRenderer getCheckBoxHeaderRenderer() {
        // The item listener is attached once, when the renderer is created, so clicks on the
        // header check box reach the model through SelectItemHeaderListener exactly once each.
        if (iCheckBoxHeaderRenderer == null) {
            iCheckBoxHeaderRenderer = new CheckBoxHeaderRenderer();
            iCheckBoxHeaderRenderer.addItemListener(new SelectItemHeaderListener());
        }

        return iCheckBoxHeaderRenderer;
    }

    // TABLE LISTENERS ////////////////////////////////////////////////////////

    protected TableModelChanged getTableModelChanged() {
        // The cached listener is the one setModel adds and removes. Creating a second instance
        // would leave the old one registered.
        if (iTableModelChanged == null) {
            iTableModelChanged = new TableModelChanged();
        }
        return iTableModelChanged;
    }

    protected TableKeyListener getTableKeyListener() {
        if (iTableKeyListener == null) {
            iTableKeyListener = new TableKeyListener();
        }
        return iTableKeyListener;
    }

    protected TableMouseListener getTableMouseListener() {
        if (iTableMouseListener == null) {
            iTableMouseListener = new TableMouseListener();
        }
        return iTableMouseListener;
    }

    // OVERIDDES //////////////////////////////////////////////////////////////


    // Overridden to install listener on model change.
    @Override
    public void setModel( TableModel dataModel )
    {
        // This override also runs from the JTable constructor, before this class's constructor
        // body. At that point the old model is null and the lazy getter creates the listener.
        // iTableModelChanged has no field initializer, so that instance survives construction.
        TableModel oldModel = getModel();
        super.setModel( dataModel );

        // Any model that is not a TGC_InkTableModel fails here with a ClassCastException.
        TGC_InkTableModel newModel = ( TGC_InkTableModel )dataModel;
        // Setting the same model again leaves its listener registration untouched, so the listener
        // is never added twice.
        if ( oldModel != newModel )
        {
            // Remove old.
            if ( null != oldModel )
            {
                oldModel.removeTableModelListener( getTableModelChanged() );
            }

            // Add new.
            newModel.addTableModelListener( getTableModelChanged() );
        }
    }

    /**
     * Returns false to indicate that the height of the viewport does not
     * determine the height of the table, unless the preferred height of
     * the table is smaller than the viewport's height. In other words:
     * ensures that the table can be smaller than the enclosing viewport.
     *
     * @return  true if the enclosing viewport is taller than the table's preferred height
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Outside a viewport the table keeps its preferred height.
        if (!(getParent() instanceof JViewport)) {
            return false;
        }
        JViewport parent = (JViewport) getParent();
        // For example, with a 300-pixel viewport and 5 rows preferring 100 pixels, this returns
        // true and the table stretches to fill the viewport. With 40 rows it returns false and the
        // table scrolls.
        return (parent.getHeight() > getPreferredSize().height);
    }

    // ROW UP/DOWN MOVE ///////////////////////////////////////////////////////

    public void moveRowUp(int InRowIndex) {
        // The model reports whether the row actually moved. Only then does the selection follow
        // it: moving row 3 up selects row 2, while a refused move at row 0 leaves the selection
        // alone.
        if (((TGC_InkTableModel) getModel()).moveRowUp(InRowIndex)) {
            getSelectionModel().setSelectionInterval(
                    InRowIndex - 1,
                    InRowIndex - 1
            );
        }
    }

    public void moveRowDown(int InRowIndex) {
        if (((TGC_InkTableModel) getModel()).moveRowDown(InRowIndex)) {
            getSelectionModel().setSelectionInterval(
                    InRowIndex + 1,
                    InRowIndex + 1
            );
        }
    }


    // COMBO BOX RENDERER /////////////////////////////////////////////////////

    private static ListCellRenderer sReplacedByRenderer;
    /**
     * Both list renderers are static and shared by every ink table and every combo box that asks
     * for them. They are created lazily on first request.
     */
    public static ListCellRenderer getReplacedByRenderer() {
        if (sReplacedByRenderer == null) {
            sReplacedByRenderer = new ReplacedByRenderer();
        }
        return sReplacedByRenderer;
    }

    private static ListCellRenderer sDotShapeRenderer;
    public static ListCellRenderer getDotShapeRenderer() {
        if (sDotShapeRenderer == null) {
            sDotShapeRenderer = new DotShapeRenderer();
        }
        return sDotShapeRenderer;
    }

    // UTILITIES //////////////////////////////////////////////////////////////

    public void setMarkChanged( boolean aInMark )
    {
        // Renderers read this flag on their next paint. The setter itself does not trigger a
        // repaint.
        iMarkChanged = aInMark;
    }

    public boolean isMarkChanged()
    {
        return iMarkChanged;
    }

    /**
     * Called on every preference change. Each existing renderer drops its cached format and builds
     * a new one with the current DIST_PREC on its next paint.
     */
    protected void resetRendererNumberFormat()
    {
        if ( null != iLabelRenderer )
        {
            iLabelRenderer.resetNumberFormat();
        }
        if ( null != iStringRenderer )
        {
            iStringRenderer.resetNumberFormat();
        }
        if ( null != iNumberRenderer )
        {
            iNumberRenderer.resetNumberFormat();
        }
    }

    // TOOLTIPS ///////////////////////////////////////////////////////////////

    @Override
    public JToolTip createToolTip()
    {
        // getToolTipText joins its lines with a newline character, which is the separator this
        // multi-line tool tip is given.
        BG_TMultiLineToolTip toolTip = new BG_TMultiLineToolTip( "\n" );
        toolTip.setComponent( this );
        return toolTip;
    }

    @Override
    public String getToolTipText( MouseEvent InEvent )
    {
        Point point = InEvent.getPoint();
        // A point left or right of all columns yields -1, and then no tool tip is shown.
        int viewColumn = getColumnModel().getColumnIndexAtX( point.x );
        if ( viewColumn < 0 )
        {
            return null;
        }

        TGC_InkTableModel model = ( TGC_InkTableModel )getModel();
        // The base text is the column's own tool tip. Further lines are added only for the
        // screening columns, and only when the model allows screening edits.
        String toolTip = model.getColumnToolTip( viewColumn );
        if ( model.isScreeningEditable() )
        {
            // The view index is mapped to the column id, so the tests below work on ids 3, 4 and
            // 5.
            int columnIdx = model.getColumnIdx( viewColumn );
            // Screening columns: ruling, angle and dot shape.
            if ( columnIdx == 3 || columnIdx == 4 || columnIdx == 5 )
            {
                if ( model.isImagingEngine() )
                {
                    // In imaging-engine mode the note depends on the cell's value. A custom value
                    // adds the set-ticket note. A value from file adds the ticket note and, when
                    // the model has a non-empty cell tool tip, replaces the column text with the
                    // from-file line plus that text. An empty cell adds the custom note.
                    int row = rowAtPoint( point );
                    Object value = model.getValueAt( row, columnIdx );
                    if ( value != null )
                    {
                        if ( model.isCustomValue( row, columnIdx, value ) )
                        {
                            toolTip = toolTip + "\n" + Loc.translate( "tgc.inkpanel.table.tooltip.setticket" );
                        }
                        else if ( model.isValueFromFile( row, columnIdx, value ) )
                        {
                            String cellToolTip = model.getToolTipAt( row, columnIdx );
                            if ( !cellToolTip.isEmpty() )
                            {
                                toolTip = Loc.translate( "tgc.inkpanel.table.tooltip.fromfile" ) + "\n" + cellToolTip;
                            }
                            toolTip = toolTip + "\n" + Loc.translate( "tgc.inkpanel.table.tooltip.ticket" );
                        }
                    }
                    else
                    {
                        toolTip = toolTip + "\n" + Loc.translate( "tgc.inkpanel.table.tooltip.custom" );
                    }
                }
                else
                {
                    // Models that are not imaging engines always get the same screening note on
                    // the three screening columns.
                    toolTip = toolTip + "\n" + Loc.translate( "tgc.inkpanel.table.tooltip.screening" );
                }
            }
        }
        return toolTip;
    }

    // CLASSES ///////////////////////////////////////////////////////////////////////


    // TABLE MODEL CHANGED ////////////////////////////////////////////////////

    private class TableModelChanged implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent InEvent) {
            // Only UPDATE events refresh the header check box. Row inserts and deletes leave it as
            // it was until the next update.
            if (InEvent.getType() == TableModelEvent.UPDATE) {

                // The checkbox header renderer only exists if the
                //   selection column is visible
                if (iCheckBoxHeaderRenderer == null)
                    return;

                // getSelected is read three ways. A negative result leaves the header unchanged, 1
                // checks the box, and any other non-negative value clears it; for example, 0
                // clears it. The guard flag is raised around setSelected so the resulting item
                // event does not push the state back into the model, and the header is repainted
                // because the renderer is not a live component.
                int all = ((TGC_InkTableModel) getModel()).getSelected();

                // Update the checkbox in the header renderer if something
                //   has changed
                if (all >= 0) {

                    // Enable suspension of SelectItemHeaderListener
                    iCheckBoxHeaderModified = true;

                    // Update CheckBox in renderer
                    iCheckBoxHeaderRenderer.setSelected(
                            all == 1
                    );

                    // Re-enable SelectItemHeaderListener
                    iCheckBoxHeaderModified = false;

                    // Request re-paint
                    getTableHeader().repaint();
                }
            }
        }
    }


    // SELECT ITEM HEADER LISTENER ////////////////////////////////////////////

    private class SelectItemHeaderListener implements ItemListener {

        /**
         * Runs for every item state change of the header check box, including those caused by
         * setSelected in TableModelChanged. The guard separates user clicks from model-driven
         * updates. A user click writes the new state to every row through model.setSelected.
         */
        public void itemStateChanged(ItemEvent InEvent) {

            // Skip update if in renderer triggered by actual model change
            if (iCheckBoxHeaderModified)
                return;

            // Get the checkbox state
            boolean selected = getCheckBoxHeaderRenderer().isSelected();

            // Update the model selection
            ((TGC_InkTableModel) getModel()).setSelected(selected);
        }
    }


    // CHECKBOX HEADER RENDERER ///////////////////////////////////////////////

    private class CheckBoxHeaderRenderer
            extends JCheckBox
            implements TableCellRenderer, MouseListener {

        /**
         * iTableColumn is the view column this check box was last painted for. iMousePressed is
         * set by a press on the header and consumed by the next click.
         */
        protected int iTableColumn;
        protected boolean iMousePressed = false;

        public CheckBoxHeaderRenderer() {
            setHorizontalAlignment(JLabel.CENTER);
        }

        /**
         * The header calls this renderer only for column 0, where it is installed. Each call
         * copies the header's colours and font so the check box blends in, and records the column
         * so clicks can be matched to it.
         */
        public Component getTableCellRendererComponent(
                JTable InTable,
                Object InValue,
                boolean InIsSelected,
                boolean InHasFocus,
                int InRow,
                int InColumn
        ){

            JTableHeader header = InTable.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }

            iTableColumn = InColumn;
            // A null header value shows no text beside the box.
            setText((InValue == null) ? "" : InValue.toString());

            return this;
        }

        /**
         * A click toggles the box only if a press came first, the click lands on the column this
         * box was painted for, it is a single click, and it maps to a real model column. doClick
         * then fires the ItemEvent that SelectItemHeaderListener turns into a model update.
         */
        protected void handleClickEvent(MouseEvent InEvent) {

            // The press flag is cleared first, so one press can produce at most one toggle.
            if (iMousePressed) {
                iMousePressed = false;
                JTableHeader header =
                        (JTableHeader) (InEvent.getSource());
                JTable tableView = header.getTable();
                TableColumnModel columnModel = tableView.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(InEvent.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);

                if (viewColumn == iTableColumn
                        && InEvent.getClickCount() == 1
                        && column != -1) {
                    doClick();
                }
            }
        }

        public void mouseClicked(MouseEvent InEvent) {
            // The header must be repainted by hand, because the check box is drawn as a stamp and
            // does not repaint itself when toggled.
            handleClickEvent(InEvent);
            ((JTableHeader)InEvent.getSource()).repaint();
        }

        public void mousePressed(MouseEvent InEvent) {
            // A press anywhere on the header arms the flag. handleClickEvent still checks the
            // column before toggling.
            iMousePressed = true;
            MouseListener[] listeners = ((JTableHeader)InEvent.getSource()).getListeners(MouseListener.class);
            System.out.printf("TableHeader has %d MouseListeners added to it%n", listeners.length);
        }

        //unused
        public void mouseReleased(MouseEvent InEvent) { }
        public void mouseEntered(MouseEvent InEvent) { }
        public void mouseExited(MouseEvent InEvent) { }
    }


    // TABLE KEY LISTENER /////////////////////////////////////////////////////

    private class TableKeyListener implements KeyListener {

        /**
         * Delete removes every selected row in one call. The rows are passed as view indices. The
         * event is consumed so no other key handling acts on it.
         */
        public void keyPressed(KeyEvent InEvent) {
            if (InEvent.getKeyCode() == KeyEvent.VK_DELETE) {
                ((TGC_InkTableModel) getModel()).removeRows(getSelectedRows());
                InEvent.consume();
            }
        }

        // unused
        public void keyReleased(KeyEvent InEvent) {  }
        public void keyTyped(KeyEvent InEvent) { }
    }


    // TABLE MOUSE LISTENER ///////////////////////////////////////////////////

    private class TableMouseListener implements MouseListener {

        public void mouseClicked(MouseEvent InEvent) {
            // Only the right button is handled. Other clicks go on to normal selection and
            // editing.
            if (InEvent.getButton() == MouseEvent.BUTTON3) {
                final Point p = InEvent.getPoint();
                // The view column is compared with 3, 4 and 5 and passed to setValueAt. This
                // relies on view and model columns matching, which holds while reordering is
                // disabled.
                final int column = columnAtPoint(p);
                // Right click clears a screening value.
                if (column == 3
                        || column == 4
                        || column == 5) {
                    int row = rowAtPoint(p);
                    TGC_InkTableModel model = (TGC_InkTableModel)getModel();
                    if (model.isImagingEngine())
                    {
                        // An empty string clears the cell's screening value in the model. Other
                        // models ignore the right click.
                        model.setValueAt("", row, column);
                    }
                }
            }
        }

        // unused
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
    }


    // PREFERENCE LISTENER ////////////////////////////////////////////////////

    private class PreferenceListener
            implements PL_IPreferenceListener {

        public void preferenceChanged(
                String InName,
                Object InOldValue,
                Object InNewValue
        )
        {
            // Every preference change is treated the same, whatever its name. Number formats are
            // rebuilt lazily, and the model recomputes its ruling unit.
            resetRendererNumberFormat();
            ((TGC_InkTableModel)getModel()).resetRulingUnit();
        }
    }


    // HEADER RENDERER ////////////////////////////////////////////////////////

    private class HeaderRenderer
            extends BG_TSortTableHeaderRenderer {

        /**
         * Lets the sorting header renderer draw the title, then aligns it with the model's
         * alignment for that column, so header and cells line up.
         */
        public Component getTableCellRendererComponent(
                JTable InTable,
                Object InValue,
                boolean InIsSelected,
                boolean InHasFocus,
                int InRow,
                int InColumn
        ) {
            super.getTableCellRendererComponent(
                    InTable,
                    InValue,
                    InIsSelected,
                    InHasFocus,
                    InRow,
                    InColumn
            );
            setHorizontalAlignment(((TGC_InkTableModel)InTable.getModel()).getColumnAlignment(InColumn));
            return this;
        }
    }


    // DOTSHAPE EDITOR ////////////////////////////////////////////////////////

    protected class DotShapeEditor extends InkTableEditor {

        /**
         * The combo box shares the model's dot shape combo model, so its items follow the model.
         * The shared static DotShapeRenderer shows each item with its description.
         */
        protected DotShapeEditor()
        {
            super(new BG_TComboBox());
            JComboBox cb = (JComboBox)getComponent();
            cb.setModel(((TGC_InkTableModel)getModel()).getDotShapeModel());
            cb.setRenderer(TGC_InkTable.getDotShapeRenderer());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            JComboBox cb = (JComboBox)getComponent();
            TGC_InkTableModel.DotShapeComboModel model = (TGC_InkTableModel.DotShapeComboModel)cb.getModel();
          // A cell holds either one dot shape name or a Vector of names. For a Vector the first
          // entry is preselected, so a cell holding two shapes opens on the first one.
          if (value instanceof String)
          {
            model.setSelectedItem(value);
          }
          else if(value instanceof Vector)
          {
            Object selectedItem = ((Vector)value).get(0);
            model.setSelectedItem(selectedItem);
          }
            // DefaultCellEditor then sets the combo box value from the same cell value and returns
            // the combo box.
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }


    // REPLACED BY EDITOR /////////////////////////////////////////////////////

    protected class InkReplaceByEditor extends InkTableEditor {

        /**
         * The combo box is built on the model's replaced-by model, and its items are drawn by the
         * shared ReplacedByRenderer.
         */
        protected InkReplaceByEditor() {
            super(new JComboBox(((TGC_InkTableModel)getModel()).getReplacedByModel()));
            JComboBox cb = (JComboBox)getComponent();
            cb.setRenderer(TGC_InkTable.getReplacedByRenderer());

        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column
        ) {
            // The edited row is passed to the combo model before the combo box is shown, so the
            // model can offer choices for that row.
            JComboBox cb = (JComboBox)getComponent();
            ((TGC_InkTableModel.ReplacedByComboModel)cb.getModel()).setEditingRow(row);
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

// PRIVATE CLASSES ////////////////////////////////////////////////////////////


// RENDERERS //////////////////////////////////////////////////////////////////
//
// NOTE: InkTableRenderer is the base class for all renderers!


    // HEADER EDITOR //////////////////////////////////////////////////////////


    private class EditableHeader
            extends JTableHeader
            implements CellEditorListener, FocusListener {

        /**
         * Passed as the row number when an editor is prepared for the header. It cannot collide
         * with a real row index or with -1.
         */
        public final int HEADER_ROW = -10;

        /**
         * These three fields hold the state of an active header edit: which column, which editor,
         * and which component sits inside the header. When no edit is running the editor and
         * component are null.
         */
        protected transient int iEditingColumn;
        protected transient TableCellEditor iCellEditor;
        protected transient Component iEditorComp;

        /**
         * Reordering is disabled here as well, because isCellEditable refuses to edit while it is
         * allowed.
         */
        public EditableHeader(TableColumnModel InCM) {
            super(InCM);

            setReorderingAllowed(false);
            iCellEditor = null;
            recreateTableColumn(InCM);
        }

        /**
         * Called by the JTableHeader constructor too. Installing EditableHeaderUI gives the header
         * the mouse handler that starts cell edits on press.
         */
        public void updateUI() {
            setUI(new EditableHeaderUI());
            resizeAndRepaint();
            invalidate();
        }

        /**
         * Works in three separate passes: copy every column, then remove the originals, then add
         * the copies. Removing inside the copy loop would shift indices; with three columns,
         * removing index 0 moves the old index 1 to 0, and the loop would skip it.
         */
        protected void recreateTableColumn(TableColumnModel newModel) {
            int columnCount = newModel.getColumnCount();
            EditableHeaderTableColumn[] arr = new EditableHeaderTableColumn[columnCount];
            TableColumn[] old = new TableColumn[columnCount];
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
                old[columnIdx] = newModel.getColumn(columnIdx);
                arr[columnIdx] = new EditableHeaderTableColumn();
                arr[columnIdx].copyValues(old[columnIdx]);
            }
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
                newModel.removeColumn(old[columnIdx]);
            }
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
                newModel.addColumn(arr[columnIdx]);
            }
        }

        /**
         * Cancels any edit already in progress before starting a new one. Returns true only when
         * an editor component was placed into the header.
         */
        public boolean editCellAt(int InColumnIdx, EventObject InEvent) {
            if (iCellEditor != null) {
                iCellEditor.cancelCellEditing();
            }

            if (!isCellEditable(InColumnIdx)) {
                return false;
            }

            TableCellEditor editor = getCellEditor(InColumnIdx);

            // The default header editors are DefaultCellEditor instances with a text field, which
            // start on a mouse event only at two or more clicks. So a single press does nothing
            // here and a double click starts the edit.
            if (editor != null && editor.isCellEditable(InEvent)) {
                // The editor component is placed over the header cell's rectangle as a child of
                // the header. Losing focus removes it again, and this header listens for the
                // editor's stop and cancel events.
                iEditorComp = prepareEditor(editor, InColumnIdx);
                iEditorComp.addFocusListener(this);
                iEditorComp.setBounds(getHeaderRect(InColumnIdx));
                add(iEditorComp);
                iEditorComp.validate();
                setCellEditor(editor);
                setEditingColumn(InColumnIdx);
                editor.addCellEditorListener(this);

                return true;
            }
            return false;
        }

        /**
         * Only ruling, angle and dot shape headers are editable, and only when the model is
         * licensed and allows screening edits. Dot shape additionally needs the model's dot shape
         * flag.
         */
        public boolean isCellEditable(int InColumnIdx) {

            if (getReorderingAllowed()) {
                return false;
            }

            TGC_InkTableModel model = (TGC_InkTableModel)getModel();

            if (model.isScreeningEditable() && model.isLicensed())
            {
                int columnIdx = model.getColumnIdx(InColumnIdx);
                if (columnIdx == 5 && !model.isDotShapeEditable())
                {
                    return false;
                }
                // Only allow editing of the screening columns.
                return ( columnIdx == 3 ||
                        columnIdx == 4 ||
                        columnIdx == 5);
            }
            return false;
        }

        /**
         * Returns the header editor stored on the EditableHeaderTableColumn. Every column is of
         * that type after recreateTableColumn.
         */
        public TableCellEditor getCellEditor(int InColumnIdx) {
            int modelColumn = columnModel.getColumn(InColumnIdx).getModelIndex();
            return ((EditableHeaderTableColumn) columnModel.getColumn(modelColumn)).getHeaderEditor();
        }

        public void setCellEditor(TableCellEditor InCellEditor) {
            TableCellEditor old = iCellEditor;
            iCellEditor = InCellEditor;

            if (old != null) {
                old.removeCellEditorListener(this);
            }
            if (InCellEditor != null) {
                InCellEditor.addCellEditorListener(this);
            }
        }

        /**
         * Prefills the editor with the model's current default. Ruling and angle are formatted in
         * the default locale, and dot shape is turned into a string.
         */
        public Component prepareEditor(TableCellEditor InEditor, int InColumnIdx) {
            TGC_InkTableModel model = (TGC_InkTableModel)getModel();

            String text = null;
            int columnIdx = model.getColumnIdx( InColumnIdx );
            switch ( columnIdx )
            {
                case 3:
                    text = NumberFormat.getInstance().format(model.getDefaultRuling());
                    break;
                case 4:
                    text = NumberFormat.getInstance().format(model.getDefaultAngle());
                    break;
                case 5:
                    text = String.valueOf(model.getDefaultDotshape());
                    break;
            }
            // An empty default is passed on as one space. Columns other than 3 to 5 leave the text
            // null.
            if (text != null && "".equals( text ))
            {
                text = " ";
            }

            // HEADER_ROW stands in for a real row, so the editor knows it is editing the header.
            Component comp = InEditor.getTableCellEditorComponent(getTable(), text, true, HEADER_ROW, InColumnIdx);

            if (comp instanceof JComponent) {
                JComponent jComp = (JComponent) comp;
                // Moving focus forward from the editor returns it to the header.
                jComp.setNextFocusableComponent(this);
            }
            return comp;
        }

        public TableCellEditor getCellEditor() {
            return iCellEditor;
        }

        public Component getEditorComponent() {
            return iEditorComp;
        }

        public void setEditingColumn(int InColumnIdx) {
            iEditingColumn = InColumnIdx;
        }

        public int getEditingColumn() {
            return iEditingColumn;
        }

        /**
         * Undoes editCellAt. The header takes focus before the component is removed. The cell
         * rectangle is captured before the editing column is reset to -1, so only that header cell
         * is repainted.
         */
        public void removeEditor() {
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                editor.removeCellEditorListener(this);
                requestFocus();
                remove(iEditorComp);
                int columnIdx = getEditingColumn();
                Rectangle cellRect = getHeaderRect(columnIdx);
                setCellEditor(null);
                setEditingColumn(-1);
                iEditorComp.removeFocusListener(this);
                iEditorComp = null;
                repaint(cellRect);
            }
        }

        /**
         * Commits a finished header edit to the model by column id and then tears the editor down.
         * Ruling and angle are parsed in the default locale: in a locale with a comma decimal
         * separator, "150,5" becomes 150.5, and parsing stops at the first character that is not
         * part of a number, so "150 lpi" gives 150. A value that fails to parse leaves the model
         * unchanged.
         */
        public void editingStopped(ChangeEvent InEvent) {
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                Object value = editor.getCellEditorValue();

                TGC_InkTableModel model = (TGC_InkTableModel)getModel();

                // The editing column is a view index and is mapped to the column id, the same way
                // isCellEditable and prepareEditor do.
                int columnIdx = model.getColumnIdx(getEditingColumn());
                switch (columnIdx)
                {
                    case 3:
                        try
                        {
                            model.setRuling(NumberFormat.getInstance().parse((String) value).doubleValue());
                        }
                        catch (Exception e)
                        {
                            // todo: do something with message
                        }
                        break;
                    case 4:
                        try
                        {
                            model.setAngle(NumberFormat.getInstance().parse((String) value).doubleValue());
                        }
                        catch (Exception e)
                        {
                            // todo: do something with message
                        }
                        break;
                    case 5:
                        try
                        {
                            // The dot shape is trimmed, so a blank text such as the single space
                            // prefilled by prepareEditor reaches the model as an empty string.
                            model.setDotshape(((String)value).trim());
                        }
                        catch (Exception e)
                        {
                            // todo: do something with message
                        }
                        break;
                }
                removeEditor();
            }
        }

        /**
         * Cancelling discards the typed text and only removes the editor.
         */
        public void editingCanceled(ChangeEvent InEvent) {

            removeEditor();
        }

        public void focusGained(FocusEvent InEvent) {  }

        /**
         * Clicking away closes the editor without committing. Only stopping the edit, for example
         * with Enter in the text field, reaches editingStopped and the model.
         */
        public void focusLost(FocusEvent InEvent) {

            try {
                removeEditor();
            } catch (Exception InException) {
                InException.printStackTrace();
            }
        }
    }

    /**
     * A TableColumn that also carries its own header editor. EditableHeader installs these in
     * place of ordinary columns.
     */
    private class EditableHeaderTableColumn extends TableColumn {

        protected TableCellEditor iHeaderEditor;

        public EditableHeaderTableColumn() {
            setHeaderEditor(createDefaultHeaderEditor());
        }

        public void setHeaderEditor(TableCellEditor InHeaderEditor) {
            iHeaderEditor = InHeaderEditor;
        }

        public TableCellEditor getHeaderEditor() {
            return iHeaderEditor;
        }

        /**
         * Copies the column's state from the original when the header is built. The property
         * change listeners for width are not copied; updateHeaderAndColumns adds them afterwards
         * on the new columns.
         */
        public void copyValues(TableColumn InTableColumn) {
            modelIndex = InTableColumn.getModelIndex();
            identifier = InTableColumn.getIdentifier();
            width = InTableColumn.getWidth();
            minWidth = InTableColumn.getMinWidth();
            setPreferredWidth(InTableColumn.getPreferredWidth());
            maxWidth = InTableColumn.getMaxWidth();
            headerRenderer = InTableColumn.getHeaderRenderer();
            headerValue = InTableColumn.getHeaderValue();
            cellRenderer = InTableColumn.getCellRenderer();
            cellEditor = InTableColumn.getCellEditor();
            isResizable = InTableColumn.getResizable();
        }

        /**
         * Each column starts with a text field editor, which is why header edits need a double
         * click.
         */
        protected TableCellEditor createDefaultHeaderEditor() {
            return new DefaultCellEditor(new JTextField());
        }
    }

    private class EditableHeaderUI
            extends BasicTableHeaderUI {

        /**
         * The UI's header field is the component this UI is installed on. Here that is always an
         * EditableHeader, since only EditableHeader.updateUI installs this UI.
         */
        protected MouseInputListener createMouseInputListener()
        {
            return new MouseInputHandler((EditableHeader) header);
        }

        /**
         * Extends the standard header mouse handling. A left press that is not a resize tries to
         * start a header edit, and the press and the following release are forwarded into the
         * editor so the text field gets the caret where the user clicked.
         */
        public class MouseInputHandler extends BasicTableHeaderUI.MouseInputHandler
        {
            private Component iDispatchComponent;
            protected EditableHeader iHeader;

            public MouseInputHandler(EditableHeader InHeader)
            {
                iHeader = InHeader;
            }

            /**
             * Finds the deepest child of the editor component under the mouse, converting the
             * point from header to editor coordinates first.
             */
            private void setDispatchComponent(MouseEvent InEvent)
            {
                Component editorComp = iHeader.getEditorComponent();
                Point p = InEvent.getPoint();
                Point p2 = SwingUtilities.convertPoint(iHeader, p, editorComp);
                iDispatchComponent = SwingUtilities.getDeepestComponentAt(editorComp, p2.x, p2.y);
            }

            /**
             * Forwards the event converted into the target's coordinates. Returns false when no
             * target was found, so no edit is in progress.
             */
            private boolean repostEvent(MouseEvent InEvent) {

                if (iDispatchComponent == null) {
                    return false;
                }
                MouseEvent e = SwingUtilities.convertMouseEvent(iHeader, InEvent, iDispatchComponent);
                iDispatchComponent.dispatchEvent(e);
                return true;
            }

            public void mousePressed(MouseEvent InEvent) {

                // Right and middle presses are ignored entirely, so they neither resize nor start
                // an edit.
                if (!SwingUtilities.isLeftMouseButton(InEvent)) {
                    return;
                }

                super.mousePressed(InEvent);

                // A press on a column border starts a resize in super.mousePressed. Editing is
                // attempted only when no resize began.
                if (iHeader.getResizingColumn() == null) {
                    Point p = InEvent.getPoint();
                    TableColumnModel columnModel = iHeader.getColumnModel();
                    int index = columnModel.getColumnIndexAtX(p.x);
                    if (index != -1) {
                        if (iHeader.editCellAt(index, InEvent)) {
                            setDispatchComponent(InEvent);
                            repostEvent(InEvent);
                        }
                    }
                }
            }

            public void mouseReleased(MouseEvent InEvent) {

                // Super runs first to finish any resize. Then the release follows the press to the
                // same editor child, and the target is cleared.
                super.mouseReleased(InEvent);

                if (!SwingUtilities.isLeftMouseButton(InEvent)) {
                    return;
                }

                repostEvent(InEvent);
                iDispatchComponent = null;
            }
        }
    }

    /**
     * Abstract ink table renderer class that works as the super class for all the
     * other ink table renderers.
     */
    public abstract class InkTableRenderer extends BG_TDefaultTableCellRenderer
    {
        public static final String sBorder = "Border";
        public static final String sOuterBorder = "OuterBorder";
        public static final String sFgColor = "FgColor";
        public static final String sBgColor = "BgColor";

        /**
         * Cached per renderer instance. resetNumberFormat clears it, and getNumberFormat rebuilds
         * it from the preference.
         */
        private NumberFormat iNumberFormat;

        protected JComponent getBorderComponent()
        {
            return this;
        }

        protected JComponent getBackgroundComponent()
        {
            return this;
        }

        /**
         * Background used by getTableCellRendererComponent for unselected custom cells while
         * change marking is on.
         */
        protected Color getChangedBackground()
        {
            return new Color(215, 236, 255);
        }

        /**
         * Shared base logic for all table renderers. In imaging-engine mode text is grey; editable
         * cells from file get the info icon, and editable custom values are shown in black.
         * Otherwise custom values get the asterisk only while marking is on. Marked custom cells
         * that are unselected get the changed background, and rows the model disables are drawn
         * disabled.
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

            TGC_InkTableModel model = ( TGC_InkTableModel )TGC_InkTable.this.getModel();


            boolean valueFromTicket = false;
            if ( model.isImagingEngine() )
            {
                // Might need icon
                setForeground( Color.gray );
                // The icon is cleared first because one renderer component is reused for every
                // cell. Without this, an icon would carry over to the next cell painted.
                setIcon( null );
                // Only show for editable columns.
                if ( TGC_InkTable.this.isCellEditable( row, column ) )
                {
                    if ( model.isValueFromFile( row, column, value ) )
                    {
                        setHorizontalTextPosition( SwingConstants.RIGHT );
                        setIcon( TICKETVALUE_ICON );
                    }
                    else
                    {
                        // Text goes left of the icon for left-aligned columns and right of it
                        // otherwise, so the icon stays at the cell's outer edge.
                        setHorizontalTextPosition( getHorizontalAlignment() == SwingConstants.LEFT ? SwingConstants.LEFT : SwingConstants.RIGHT );
                        valueFromTicket = model.isCustomValue( row, column, value );
                        if ( valueFromTicket )
                        {
                            // Need to emphasize this.
                            setForeground( Color.black );
                        }
                    }
                }
            }
            else
            {
                // Outside engine mode a value counts as custom only while marking is on, so both
                // the icon and the background below depend on the flag.
                valueFromTicket = iMarkChanged && model.isCustomValue( row, column, value );
                setHorizontalTextPosition( getHorizontalAlignment() == SwingConstants.LEFT ? SwingConstants.LEFT : SwingConstants.RIGHT );
                setIcon( valueFromTicket ? HIGHLIGHT_ASTERISK : null );
            }

            if ( !isSelected && iMarkChanged && valueFromTicket )
            {
                setBackground( getChangedBackground() );
            }

            // A disabled row greys out text and icon. LabelRenderer sets a disabled icon so label
            // icons still show.
            setEnabled( model.isRowEnabled( row ) );

            return this;
        }

        /**
         * Both accessors are synchronized on the renderer, so a reset and a rebuild cannot
         * interleave.
         */
        public synchronized void resetNumberFormat()
        {
            iNumberFormat = null;
        }

        /**
         * Built lazily with the DIST_PREC preference of the current user as the maximum number of
         * fraction digits. With a value of 2, the number 1.23456 formats as 1.23.
         */
        protected synchronized NumberFormat getNumberFormat()
        {
            if ( null == iNumberFormat )
            {
                iNumberFormat = NumberFormat.getInstance();
                int dist_prec = ( Integer )PL_TPreferenceModel.getInstance().GetPreference(
                        UserInfo.Who(), "DIST_PREC"
                );
                iNumberFormat.setMaximumFractionDigits( dist_prec );
            }
            return iNumberFormat;
        }

        /**
         * Uses an offset of 50.
         */
        public Color getBrighterColor( Color aInColor )
        {
            return getBrighterColor( aInColor, 50 );
        }
        /**
         * Adds the offset to each channel, clamps at 255, then returns a grey whose level is the
         * midpoint of the smallest and largest channel, capped at 180. For example, (100, 150,
         * 200) with 50 becomes (150, 200, 250); the midpoint is 200, capped to 180, giving grey
         * (180, 180, 180). A null colour returns null.
         */
        public Color getBrighterColor( Color aInColor , int aInTransparency )
        {
            if ( null == aInColor )
            {
                return null;
            }

            int r = aInColor.getRed();
            int g = aInColor.getGreen();
            int b = aInColor.getBlue();

            r += aInTransparency;
            g += aInTransparency;
            b += aInTransparency;
            if ( r > 255 )
            {
                r = 255;
            }
            if ( g > 255 )
            {
                g = 255;
            }
            if ( b > 255 )
            {
                b = 255;
            }
            int min = Math.min( Math.min( r, g ), b );
            int max = Math.max( Math.max( r, g ), b );
            int l = min + ( ( max - min ) / 2 );
            if ( l > 180 )
            {
                l = 180;
            }

            r = g = b = l;



            return new Color( r, g, b );
        }
    }


    /**
     * Ink table renderer on renders values which are of type {@link JLabel}
     */
    public class LabelRenderer extends InkTableRenderer
    {
        /**
         * Instances are created through getLabelRenderer.
         */
        protected LabelRenderer()
        {
            super();
        }

        /**
         * Shows a JLabel value through its icon and text rather than its toString. The icon is
         * also set as the disabled icon, so it stays visible when the base class disables the row.
         * A null value clears both icons.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

            if ( value instanceof JLabel )
            {
                JLabel label = ( JLabel )value;
                setIcon( label.getIcon() );
                setDisabledIcon( label.getIcon() );
                setText( label.getText() );
            }
            else if ( value != null )
            {
                setIcon( null );
                setDisabledIcon( null );
                setText( value.toString() );
            }
            else
            {
                setIcon(null);
                setDisabledIcon( null );
            }
            return this;
        }
    }


    /**
     * Ink table renderer which renders numbers which are being displayed as string values.
     */
    public class NumberRenderer extends StringRenderer
    {
        /**
         * Instances are created through getNumberRenderer.
         */
        protected NumberRenderer()
        {
            super();
        }

        /**
         * Null becomes an empty string before delegating, so StringRenderer writes empty text.
         * Numbers are formatted with the precision-limited format and, for the ruling and angle
         * columns, given the model's unit. With two fraction digits, 150.0 in column 3 shows as
         * "150" followed by a space and the ruling unit.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            if( value == null ) value = "";
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

            if ( value instanceof Number )
            {
                Number number = ( Number )value;
                String string = getNumberFormat().format( number );

                // Units are chosen by column id, so a moved or hidden view column still gets the
                // right suffix.
                int colID = ( ( TGC_InkTableModel )table.getModel() ).getColumnIdx( column );

                if ( colID == 3 )
                {
                    string += " " + TGC_InkTableModel.getRulingUnit();
                }
                else if ( colID == 4 )
                {
                    string += " " + TGC_InkTableModel.getAngleUnit();
                }

                setText( string );
            }
            return this;
        }
    }


    /**
     * Ink table renderer which renders Strings.
     */
    public class StringRenderer extends InkTableRenderer
    {
        protected StringRenderer()
        {
            super();
        }

        /**
         * Sets the text from the value and the column alignment from the model. A Vector in the
         * angle or ruling column is shown as its numbers, each with its unit, joined by ", ". A
         * Vector in the dot shape column joins the names the same way.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            int colIdx = ((TGC_InkTableModel)table.getModel()).getColumnIdx(column);
            // A null value leaves the text the superclass set for it.
            if (value != null)
            {
                if (value instanceof Vector)
                {
                    String str = "";
                    if (colIdx == 4)
                    {
                        Vector<Double> angles = (Vector<Double>)value;
                        for (Double angle : angles)
                        {
                            if (!str.isEmpty())
                            {
                                str += ", ";
                            }
                            // Double.toString ignores the locale and DIST_PREC: two angles 45 and
                            // 75 read "45.0" and "75.0", each followed by the angle unit, joined
                            // by a comma.
                            str += Double.toString(angle) + " " + TGC_InkTableModel.getAngleUnit();
                        }
                    }
                    else if (colIdx == 3)
                    {
                        Vector<Double> rulings = (Vector<Double>)value;
                        for (Double ruling : rulings)
                        {
                            if (!str.isEmpty())
                            {
                                str += ", ";
                            }
                            str += Double.toString(ruling) + " " + TGC_InkTableModel.getRulingUnit();
                        }
                    }
                    else if (colIdx == 5)
                    {
                        Vector<String> dotshapes = (Vector<String>)value;
                        for (String dotshape : dotshapes)
                        {
                            if (!str.isEmpty())
                            {
                                str += ", ";
                            }
                            str += dotshape;
                        }
                    }
                    else
                    {
                        // Any other Vector is shown by its own string form.
                        str = String.valueOf(value);
                    }
                    setText(str);
                }
                else
                {
                    setText(String.valueOf(value));
                }
            }
            // Alignment is reset on every call because the component is shared between columns.
            setHorizontalAlignment( ( ( TGC_InkTableModel )table.getModel() ).getColumnAlignment( column ) );
            return this;
        }
    }


    /**
     * Public parameter implementation for {@link TGC_InkTable}.
     */
    private static class Publishable extends TGFS_TAbstractPublishable
    {
        /**
         * Keeps the last basic-or-advanced choice between createPublicParameter calls.
         * resetTypeInfo is called only when the choice changes, so the type info is rebuilt only
         * then.
         */
        private boolean iComplex = false;

        public Publishable( TGC_InkTable aInInkTable )
        {
            super( aInInkTable );
        }

        @Override
        public AT_TPublicParameter createPublicParameter()
        {
            // The component handed to the constructor is always the owning TGC_InkTable, so this
            // cast matches it.
            TGC_InkTableModel tableModel = ( TGC_InkTableModel )( ( TGC_InkTable )getComponent() ).getModel();

            // set advanced or base version
            if ( ( !tableModel.isLicensed() || !tableModel.isScreeningEditable() ) && !tableModel.isMergeColEditable() )
            {
                // limited version
                iComplex = false;
                resetTypeInfo();
            }
            else
            {
                // full version. ask user which version is needed
                int choice = 0;
                try
                {
                    // The two options are shown as basic then advanced, and the code treats choice
                    // 0 as basic and 1 as advanced. If the dialog throws, choice stays 0 and the
                    // basic version is used.
                    choice = Msg.yesn( getComponent(), Loc.translate( "tgc.question.inkselection.extended.message" ), Loc.translate( "tgc.question.inkselection.extended.info" ), Loc.translate( "tgc.pubparam.inkselection.basic" ), Loc.translate( "tgc.pubparam.inkselection.advanced" ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                // The type info is rebuilt only when the answer differs from the stored choice.
                // For example, with iComplex false, answering 1 sets it true and resets the type
                // info.
                if ( ( 0 == choice && iComplex ) || ( 1 == choice && !iComplex ) )
                {
                    // user selected the other version
                    iComplex = !iComplex;
                    resetTypeInfo();
                }
            }

            // The superclass may return null. The basic or advanced display name is applied only
            // to a real parameter.
            AT_TPublicParameter publicParameter = super.createPublicParameter();
            if ( null != publicParameter )
            {
                if ( iComplex )
                {
                    publicParameter.setDisplayName( Loc.translate( "tgc.pubparam.AdvancedInkSelection" ) );
                }
                else
                {
                    publicParameter.setDisplayName( Loc.translate( "tgc.pubparam.BasicInkSelection" ) );
                }
            }
            return publicParameter;
        }

        @Override
        protected AT_ITypeInfo createTypeInfo()
        {
            // The first three flags need the advanced choice plus the model capabilities they
            // expose: screening, dot shape, or merge column. The last flag only reflects whether
            // the merge type is all inks.
            TGC_InkTableModel tableModel = ( TGC_InkTableModel )( ( TGC_InkTable )getComponent() ).getModel();

            return new AT_TInkSelectionType(
                    iComplex && tableModel.isScreeningEditable() && tableModel.isLicensed(),
                    iComplex && tableModel.isScreeningEditable() && tableModel.isDotShapeEditable() && tableModel.isLicensed(),
                    iComplex && tableModel.isMergeColEditable(),
                    TGC_InkTableModel.EMergeType.ALL_INKS.equals( tableModel.getMergeType() ) );
        }


        @Override
        public String getOptionName()
        {
            TGC_InkTableModel tableModel = ( TGC_InkTableModel )( ( TGC_InkTable )getComponent() ).getModel();
            // A table without a model yields no option name instead of throwing.
            return tableModel == null ? null : tableModel.getOptionName();
        }

        @Override
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            return null;
        }

        @Override
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_InkTableModel tableModel = ( TGC_InkTableModel )( ( TGC_InkTable )getComponent() ).getModel();
            // Returns null when the model or its options model is missing.
            return tableModel == null ? null : tableModel.getOptionsModel() == null ? null : tableModel.getOptionsModel().getPublicParametersModel();
        }
    }

    /** RENDERERS **/

    /**
     * Renderer for boolean values, which sets the enableness depending on the editable state.
     *
     */
    private class BooleanRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // Draws the value with the table's Boolean default renderer, then enables or disables
            // that shared component per cell.
            TableCellRenderer renderer = table.getDefaultRenderer( Boolean.class );
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The shared component is re-enabled first, so a disabled state from the previous cell
            // does not stick.
            component.setEnabled(true);
            if ( !( ( TGC_InkTableModel )getModel() ).isCellEditable( row, column ) )
            {
                component.setEnabled( false );
            }

            return component;
        }
    }

    protected static class ReplacedByRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // An item given as an array is shown by its second element's text.
            if (value instanceof Object[]) {
                value = ((Object[])value)[1].toString();
            }
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // A small horizontal padding is applied on every call, because the superclass resets
            // the border each time.
            setBorder(new EmptyBorder(new Insets(0, 2, 0, 2)));
            return this;
        }
    }

    protected static class DotShapeRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            if (value != null)
            {
                // Any non-null item is shown as its upper-cased name followed by the model's
                // description in parentheses. The list model must be a DotShapeComboModel.
                value = getRenderedValue((TGC_InkTableModel.DotShapeComboModel)list.getModel(), (String)value);
            }
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setBorder(new EmptyBorder(new Insets(0, 2, 0, 2)));
            return this;
        }
    }

    /**
     * For an item "x" with description "d", the result is "X (d)".
     */
    private static String getRenderedValue(TGC_InkTableModel.DotShapeComboModel model, String value)
    {
        return value.toUpperCase() + " (" + model.getDescription(value) + ")";
    }

    //todo make private and use a factory inside TGC_InkTable
    public static abstract class InkTableEditor extends DefaultCellEditor
    {
        /**
         * Base for the text field editors. The combo box constructor below serves the list-based
         * editors.
         */
        public InkTableEditor()
        {
            super(new JTextField());
        }

        public InkTableEditor(JComboBox InComboBox)
        {
            super(InComboBox);
        }

        public static InkTableEditor getLabelEditor()
        {
            return new LabelEditor();
        }

        public static InkTableEditor getNumberEditor()
        {
            return new NumberEditor();
        }

        /**
         * Passing true lets an empty text commit as null instead of failing.
         */
        public static InkTableEditor getNumberEditor(boolean aInAllowEmptyValue)
        {
            return new NumberEditor(aInAllowEmptyValue);
        }

        public static InkTableEditor getInkBookEditor(LinkedHashMap<String, String> InBooks)
        {
            return new InkBookEditor(InBooks);
        }

        public static InkTableEditor getInkTypeEditor()
        {
            return new InkTypeEditor();
        }

        public static InkTableEditor getInkTypeEditor(TGC_InkTableModel.EInkType[] aInArray)
        {
            return new InkTypeEditor(aInArray);
        }

        /**
         * Construction can throw because the printing methods are loaded in the constructor.
         * Failure is printed and null is returned.
         */
        public static InkTableEditor getPrintingMethodEditor()
        {
            try
            {
                return new PrintingMethodEditor();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                return null;
            }
        }

        public static class LabelEditor extends InkTableEditor
        {
            protected LabelEditor()
            {
                super();
            }

            /**
             * Edits a JLabel value through its text rather than the label's toString.
             */
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                JTextField editor = ( JTextField )super.getTableCellEditorComponent(table, value, isSelected, row, column);
                if (value instanceof JLabel)
                {
                    editor.setText(((JLabel)value).getText());
                }
                return editor;
            }
        }

        public static class NumberEditor extends InkTableEditor
        {
            /**
             * The value parsed by the last successful stopCellEditing. It is cleared whenever a
             * new edit starts.
             */
            Double iValue;
            boolean iAllowEmptyValue = false;

            protected NumberEditor()
            {
                super();
            }

            protected NumberEditor(boolean aAllowEmptyValue)
            {
                super();
                iAllowEmptyValue = aAllowEmptyValue;
            }

            /**
             * Parses the text in the default locale. Empty text becomes null when allowed. Text
             * that fails to parse gets a red border, and returning false keeps the edit open. For
             * example, "abc" fails, while "12abc" parses as 12.
             */
            public boolean stopCellEditing()
            {
                try
                {
                    String value = ( String )super.getCellEditorValue();
                    if (value.isEmpty() && iAllowEmptyValue)
                    {
                        iValue = null;
                    }
                    else
                    {
                        iValue = NumberFormat.getInstance().parse(value).doubleValue();
                    }
                }
                catch ( Exception InException )
                {
                    ( ( JComponent )getComponent() ).setBorder( new LineBorder( Color.RED ) );
                    return false;
                }

                return super.stopCellEditing();
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                // Each edit starts with no parsed value and a black border, which clears any red
                // border left by an earlier failed attempt.
                iValue = null;
                ( ( JComponent )getComponent() ).setBorder( new LineBorder( Color.BLACK ) );

                JTextField editor = ( JTextField )super.getTableCellEditorComponent(table, value, isSelected, row, column);
                // A Number is shown in the locale format, so the user edits it as it is displayed.
                // A Vector of several values starts as an empty field.
                if (value instanceof Number)
                {
                    // number is displayed with the GUI locale
                    editor.setText( NumberFormat.getInstance().format(value));
                }
                else if (value instanceof Vector)
                {
                    editor.setText("");
                }
                return editor;
            }

            /**
             * Returns the parsed Double, not the text, so the model receives a number or, when
             * empty input is allowed, null.
             */
            public Object getCellEditorValue()
            {
                return iValue;
            }
        }

        /**
         * Lists the map's values as combo items in the map's insertion order. The keys are not
         * used.
         */
        public static class InkBookEditor extends InkTableEditor
        {
            protected InkBookEditor(LinkedHashMap<String, String> InBooks)
            {
                super(new JComboBox());
                initBooks(InBooks);
            }

            private void initBooks(LinkedHashMap<String, String> InBooks)
            {
                JComboBox cb = (JComboBox)getComponent();
                for (String bookName : InBooks.values())
                {
                    cb.addItem(bookName);
                }
            }
        }

        public static class InkTypeEditor extends InkTableEditor
        {
            protected InkTypeEditor()
            {
                this(null);
            }

            protected InkTypeEditor(TGC_InkTableModel.EInkType[] aInArray)
            {
                super(new JComboBox());
                initTypes(aInArray);
            }

            /**
             * A null array lists every ink type the model provides. Otherwise each given type is
             * listed by its toString, in array order.
             */
            private void initTypes(TGC_InkTableModel.EInkType[] aInArray)
            {
                Vector<String> types = null;
                if (aInArray == null)
                {
                    types = TGC_InkTableModel.getInkTypes();
                }
                else
                {
                    types = new Vector<String>(aInArray.length);
                    for (TGC_InkTableModel.EInkType inkType : aInArray)
                    {
                        types.add(inkType.toString());
                    }
                }

                JComboBox cb = (JComboBox)getComponent();
                for (String typeName : types)
                {
                    cb.addItem(typeName);
                }
            }
        }

        private static class PrintingMethodEditor extends InkTableEditor
        {
            /**
             * The editable combo box shows localized printing-method names but keeps raw values as
             * items. The custom renderer and editor translate between the two with a
             * PrintingMethodFormatter.
             */
            public PrintingMethodEditor() throws Exception
            {
                super( new BG_TComboBox() );
                BG_TComboBox bg_comboBox = ( BG_TComboBox )getComponent();
                bg_comboBox.setEditable( true );
                bg_comboBox.setRenderer( new MyRenderer( bg_comboBox.getRenderer() ) );
                bg_comboBox.setEditor( new MyEditor( bg_comboBox.getEditor() ) );
                final String[] printingMethods = TGC_TInkUtilities.getPrintingMethods();
                for( String method : printingMethods )
                {
                    bg_comboBox.addItem( method );
                }
            }

            /**
             * Localizes each list item before handing it to the combo box's original renderer.
             */
            private static class MyRenderer implements ListCellRenderer
            {
                private ListCellRenderer mDelegate;
                private PrintingMethodFormatter mFormatter;

                public MyRenderer( ListCellRenderer aInDelegate ) throws Exception
                {
                    mDelegate = aInDelegate;
                    mFormatter = new PrintingMethodFormatter();
                }

                @Override
                public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
                {
                    String localizedValue = mFormatter.getString( value );
                    return mDelegate.getListCellRendererComponent( list, localizedValue, index, isSelected, cellHasFocus );
                }
            }

            /**
             * Wraps the original combo editor. setItem shows the localized text, and getItem maps
             * the typed text back to the raw value.
             */
            private static class MyEditor implements ComboBoxEditor
            {
                private ComboBoxEditor mDelegate;
                private PrintingMethodFormatter mFormatter;

                public MyEditor( ComboBoxEditor aInDelegate ) throws Exception
                {
                    mDelegate = aInDelegate;
                    mFormatter = new PrintingMethodFormatter();
                }

                @Override
                public Component getEditorComponent()
                {
                    return mDelegate.getEditorComponent();
                }

                @Override
                public void setItem( Object anObject )
                {
                    String localizedValue = mFormatter.getString( anObject );
                    mDelegate.setItem( localizedValue );
                }

                @Override
                public Object getItem()
                {
                    Object item = mDelegate.getItem();
                    // Text that matches no localized name comes back unchanged, so a free-typed
                    // method is kept as it was typed.
                    if( item instanceof String )
                    {
                        return mFormatter.getValue( ( String )item );
                    }
                    else
                    {
                        return item;
                    }
                }

                @Override
                public void selectAll()
                {
                    mDelegate.selectAll();
                }

                @Override
                public void addActionListener( ActionListener l )
                {
                    mDelegate.addActionListener( l );
                }

                @Override
                public void removeActionListener( ActionListener l )
                {
                    mDelegate.removeActionListener( l );
                }
            }
        }
    }

    /**
     * Maps between raw printing-method values and their localized names, using two arrays in
     * matching order. getString goes from value to name, and getValue goes from name to value.
     */
    private static class PrintingMethodFormatter implements BG_IFormatter<Object>
    {
        private BG_TChoiceFormat mFormat;

        public PrintingMethodFormatter() throws Exception
        {
            mFormat = new BG_TChoiceFormat(
                    TGC_TInkUtilities.getPrintingMethods(),
                    TGC_TInkUtilities.getLocalizedPrintingMethods() );
        }

        @Override
        public String getString(Object InObject)
        {
            if( InObject == null )
            {
                return null;
            }

            // A value with no localized name is shown by its own string.
            String result = mFormat.format( InObject );
            if( result == null )
            {
                result = InObject.toString(); // Fall back to the raw value.
            }

            return result;
        }

        public Object getValue(String InString)
        {
            if( InString == null )
            {
                return null;
            }

            // Empty text is returned as is, without trying to parse it.
            if( InString.isEmpty() )
            {
                return InString;
            }

            Object result = null;
            try
            {
                // Unparseable text is printed and then falls back to the text itself, so getValue
                // returns null only for null input.
                result = mFormat.parseObject( InString );
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if( result == null )
            {
                result = InString; // Always return a non-null value.
            }

            return result;
        }
    }

    private class PrintingMethodRenderer extends StringRenderer
    {
        private PrintingMethodFormatter mFormatter;

        public PrintingMethodRenderer() throws Exception
        {
            super();
            mFormatter = new PrintingMethodFormatter();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {

            // The raw value is localized before the StringRenderer logic runs, so the cell shows
            // the translated name with the usual alignment and markings.
            String localizedValue = mFormatter.getString(value);
            super.getTableCellRendererComponent(table, localizedValue, isSelected, hasFocus, row, column);

            return this;
        }
    }
}
