/*
 * Shows the ink rows of a TGC_InkTableModel in a Swing table and asks that model for column
 * widths, alignment, editability, tooltips and whether a value is custom or comes from a file. The
 * constructor installs renderers per value class, default editors, and key and mouse handlers,
 * then calls updateHeaderAndColumns. That method swaps in an EditableHeader, whose constructor
 * replaces every TableColumn, and then attaches editors by fixed column numbers. A model listener
 * and an item listener keep the column-0 header checkbox and the model's row selection in step,
 * with a flag that stops each update from echoing back. A preference listener clears cached number
 * formats, a Publishable wrapper exposes the table as a basic or advanced public parameter, and
 * BGFree undoes the registrations.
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

/**
 * JTable showing ink values order in a specific way. All rendering, editing and behavior is controlled by the model.
 */
public class TGC_InkTable extends BG_TTable implements BG_IFreeable {

	/**
	 * Icon the renderer shows beside a custom value when the table is not an imaging engine and
	 * iMarkChanged is set.
	 */
	public static final Icon	HIGHLIGHT_ASTERISK		= new BG_TImageIcon("asterisk_blue");
	/**
	 * Icon the renderer shows on editable imaging-engine cells whose value the model reports as
	 * coming from a file.
	 */
	public static final Icon	TICKETVALUE_ICON		= new BG_TImageIcon("info_outline_small");

	/**
	 * Static singletons created lazily by getReplacedByRenderer and getDotShapeRenderer, so every
	 * table instance shares the same two list renderers.
	 */
	private static ListCellRenderer<Object> sReplacedByRenderer;
	private static ListCellRenderer<Object> sDotShapeRenderer;

	// variables
	private boolean 								iMarkChanged = false;		// when cell does not default, we show with a star
	/**
	 * Set only while TableModelChanged pushes the model's selection state into the header
	 * checkbox, so SelectItemHeaderHandler can ignore that change instead of writing it back to
	 * the model.
	 */
	private boolean									iCheckBoxHeaderModified = false;
	/**
	 * The three cell renderers are created on first use and then reused for every cell.
	 * resetRendererNumberFormat clears the format of only those that already exist.
	 */
	private AbstractInkTableRenderer	iLabelRenderer;
	private AbstractInkTableRenderer	iNumberRenderer;
	private AbstractInkTableRenderer 	iStringRenderer;
	private CheckBoxHeaderRenderer		iCheckBoxHeaderRenderer;
	/**
	 * Registered with the global preference model in the constructor and removed in BGFree.
	 * Without that removal the preference model keeps a reference to this table.
	 */
	protected PreferenceHandler			iPreferenceListener;
	/**
	 * Created lazily so setModel can register it whenever it runs. setModel moves it from the old
	 * model to the new one.
	 */
	private TableModelChanged			iTableModelChanged;
	/**
	 * Set to null by BGFree after it is deactivated. The public-parameter accessors below are
	 * meant to be called only before that.
	 */
	private Publishable					iPublishable;

	/**
	 * Constructor.
	 */
	public TGC_InkTable(TGC_InkTableModel aTableModel) {
		// The model must be a TGC_InkTableModel, because nearly every method here casts getModel()
		// to that type.
		super(aTableModel);

		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		setDragEnabled(false);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);

		// Delete removes the selected rows. A right click on a screening cell of an imaging engine
		// clears that cell.
		addKeyListener(new TableKeyHandler());
		addMouseListener(new TableMouseHandler());

		// Renderers are chosen by the class the model returns for a column. Columns with their own
		// renderer, such as 0 and 8, override these defaults.
		setDefaultRenderer(String.class, getStringRenderer());
		setDefaultRenderer(JLabel.class, getLabelRenderer());
		setDefaultRenderer(Number.class, getNumberRenderer());

		setDefaultEditor(JLabel.class, AbstractInkTableEditor.getLabelEditor());
		// An empty field is accepted only for imaging engines. There it commits null; elsewhere an
		// empty field fails to parse and editing stays open.
		setDefaultEditor(Number.class, AbstractInkTableEditor.getNumberEditor(aTableModel.isImagingEngine()));

		// Must run after the renderers and editors are registered. It rebuilds the header and
		// columns and attaches column-specific editors on top of those defaults.
		updateHeaderAndColumns();

		iPreferenceListener = new PreferenceHandler();
		PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceListener);

		iPublishable = new Publishable(this);
		// The name is set right after construction, so getDisplayName returns the localized
		// ink-selection label until a caller replaces it.
		iPublishable.setDisplayName(Loc.translate("tgc.pubparam.InkSelection"));

	}


	/**
	 * Hide the screening columns (ruling, angle, dot shape)
	 */
	public void hideScreeningColumns() {
		// The columns are squeezed to zero width rather than removed, so column numbers used
		// elsewhere stay valid. If a column is resizable, its width listener records the new width
		// 0 in the model.
		hideColumn(3);
		hideColumn(4);
		hideColumn(5);
	}


	/**
	 * Hide a column
	 * @param aViewColumn the column to be hidden
	 */
	private void hideColumn(final int aViewColumn) {

		TableColumn column = getColumn(aViewColumn);
		// The minimum must be lowered first, because TableColumn.setMaxWidth never sets the
		// maximum below the current minimum. With the old minimum still in place, the column would
		// not shrink to zero.
		column.setMinWidth(0);
		column.setMaxWidth(0);
		column.setWidth(0);
	}

	/**
	 * Update the header and the columns according their position in the view
	 */
	public void updateHeaderAndColumns() {

		// Writes every user resize back to the model by model index, so the widths survive a
		// rebuild and can be read back by getColumnSize.
		PropertyChangeListener columnWidthListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent aEvent) {
				if ("width".equals(aEvent.getPropertyName())) {
					// convert the viewIdx to modelIdx
					((TGC_InkTableModel)getModel()).setColumnSize(((TableColumn)aEvent.getSource()).getModelIndex() , ((Number)aEvent.getNewValue() ).intValue());
				}
			}
		};

		final TableColumnModel model = getColumnModel();
		// The header must be installed before the loop below. EditableHeader's constructor
		// replaces every TableColumn with an EditableHeaderTableColumn copy, and that copy does
		// not carry listeners that were already added.
		setTableHeader(new EditableHeader(model));
		TGC_InkTableModel inkModel = (TGC_InkTableModel) getModel();
		// use idx to get correct order in the view
		for(int i=0; i < inkModel.getColumnCount(); i++) {
			final TableColumn tableColumn = getColumnModel().getColumn(i);
			tableColumn.setPreferredWidth(inkModel.getColumnSize(i));
			// The identifier becomes the model's getColumnIdx value. Lookups by identifier, such
			// as getColumn(Object), then find a column by that index rather than by its position.
			tableColumn.setIdentifier(inkModel.getColumnIdx(i));
			if(inkModel.isResizable(i)) {
				tableColumn.addPropertyChangeListener(columnWidthListener);
			} else {
				// A column that cannot be resized is capped at its stored size. Resizable columns
				// instead report their width changes through columnWidthListener.
				tableColumn.setMaxWidth(inkModel.getColumnSize(i));
			}
			tableColumn.setResizable(inkModel.isResizable(i));
		}

		// set header renderer for all columns
		final JTableHeader header = getTableHeader();
		header.setReorderingAllowed(false);
		header.setDefaultRenderer(new HeaderRenderer());

		// The ink book combo lists the values of the model's book map in the map's insertion
		// order. The keys are not shown.
		getColumn(2).setCellEditor(AbstractInkTableEditor.getInkBookEditor(inkModel.getBookList()));

		if(inkModel.isColumnVisible(0)) {
			// The checkbox header needs two hooks: it is the header renderer, and it listens to
			// header clicks. A single click on column 0 goes through doClick to
			// SelectItemHeaderHandler, which selects or clears every row in the model.
			final TableColumn cbColumn = getColumn(0);
			final CheckBoxHeaderRenderer chbxHeaderRend = getCheckBoxHeaderRenderer();
			cbColumn.setHeaderRenderer(chbxHeaderRend);
			header.addMouseListener(chbxHeaderRend);
			cbColumn.setCellRenderer(new BooleanRenderer());
		}

		// set replaced by combo
		if (inkModel.isColumnVisible(6)) {
			getColumn(6).setCellEditor(new InkReplaceByEditor());
		}

		if (inkModel.isColumnVisible(7)) {
			getColumn(7).setCellEditor(AbstractInkTableEditor.getInkTypeEditor());
		}

		// The dot-shape combo is installed only for devices and imaging engines. Otherwise the
		// column keeps the default String editor, or none.
		if (inkModel.isColumnVisible(5) && (inkModel.isDevice() || inkModel.isImagingEngine())) {
			getColumn(5).setCellEditor(new DotShapeEditor());
		}

		if(inkModel.isColumnVisible(8)) {
			final TableColumn mthodCol = getColumn(8);
			// If the printing-method renderer cannot be built, the stack trace is printed and the
			// column keeps its default renderer and editor. Building the renderer and the
			// formatter can throw while printing methods are loaded.
			try {
				mthodCol.setCellRenderer(new PrintingMethodRenderer());
				mthodCol.setCellEditor(AbstractInkTableEditor.getPrintingMethodEditor());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the ink types offered by the ink type combo box, null for the default list
	 * @param aOrderList
	 */
	public void setInkTypeComboBoxItems(TGC_InkTableModel.EInkType ... aOrderList) {
		// Has no effect unless the model shows column 7. Calling it with no arguments passes an
		// empty array, not null, so the combo ends up with no items.
		if (((TGC_InkTableModel) getModel()).isColumnVisible(7)) {
			final TableColumn inkTypeCol = getColumn(7);
			if (aOrderList == null) {
				inkTypeCol.setCellEditor(AbstractInkTableEditor.getInkTypeEditor());
			} else {
				inkTypeCol.setCellEditor(AbstractInkTableEditor.getInkTypeEditor(aOrderList));
			}
		}
	}

	/**
	 * Whether public parameter support is allowed
	 *
	 * @return boolean
	 */
	public boolean getAllowPublicParameterSupport() {
		// The four public-parameter accessors below forward to iPublishable, which BGFree sets to
		// null.
		return iPublishable.getAllowPublicParameterSupport();
	}

	/**
	 * get the display name
	 *
	 * @return String
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	/**
	 * Set whether public parameter support is allowed
	 *
	 * @param aAllowPublicParameterSupport
	 */
	public void setAllowPublicParameterSupport(final boolean aAllowPublicParameterSupport) {
		iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
	}

	/**
	 * set the optional display name
	 *
	 * @param aDisplayName
	 */
	public void setDisplayName(final String aDisplayName) {
		iPublishable.setDisplayName(aDisplayName);
	}

	/**
	 * Cleanup
	 *
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	@Override
	public void BGFree() {

		// Deactivates the publishable and drops it, so a second call skips this step.
		if (null != iPublishable) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}

		// Clearing the class defaults releases the shared renderer and editor instances.
		// Column-specific editors and renderers stay on their columns.
		setDefaultRenderer(String.class, null);
		setDefaultRenderer(JLabel.class, null);
		setDefaultRenderer(Number.class, null);

		setDefaultEditor(JLabel.class, null);
		setDefaultEditor(Number.class, null);


		if (iPreferenceListener != null) {
			final PL_TPreferenceModel prefs = PL_TPreferenceModel.getInstance();

			prefs.removePreferenceListener(iPreferenceListener);
		}


	}

	/**
	 * The lazy getters below create each renderer once. The table instance owns it, and
	 * resetRendererNumberFormat reaches it through the field.
	 */
	protected AbstractInkTableRenderer getLabelRenderer() {

		if (null == iLabelRenderer) {
			iLabelRenderer = new LabelRenderer();
		}

		return iLabelRenderer;
	}


	protected AbstractInkTableRenderer getNumberRenderer() {

		if (null == iNumberRenderer) {
			iNumberRenderer = new NumberRenderer();
		}

		return iNumberRenderer;
	}


	protected AbstractInkTableRenderer getStringRenderer() {

		if (null == iStringRenderer) {
			iStringRenderer = new StringRenderer();
		}

		return iStringRenderer;
	}


	protected CheckBoxHeaderRenderer getCheckBoxHeaderRenderer() {

		// The item listener is attached only when the renderer is first created, so repeated
		// header rebuilds reuse one checkbox with one listener.
		if (null == iCheckBoxHeaderRenderer) {
			iCheckBoxHeaderRenderer = new CheckBoxHeaderRenderer();
			iCheckBoxHeaderRenderer.addItemListener(new SelectItemHeaderHandler());
		}

		return iCheckBoxHeaderRenderer;

	}


	protected TableModelChanged getTableModelChanged() {
		if (null == iTableModelChanged) {
			iTableModelChanged = new TableModelChanged();
		}
		return iTableModelChanged;
	}

	/**
	 * Set the table model
	 *	@param aTableModel
	 * @see javax.swing.JTable#setModel(javax.swing.table.TableModel)
	 */
	@Override
	public void setModel(final TableModel aTableModel) {
		TableModel oldModel = getModel();
		// The old model is read before super.setModel replaces it, so the listener can be moved
		// from the old model to the new one.
		super.setModel(aTableModel);
		TGC_InkTableModel newModel = (TGC_InkTableModel) aTableModel;
		// Setting the same model again skips re-registration, so the listener is never added twice
		// to one model.
		if (oldModel != newModel) {
			if (oldModel != null) {
				oldModel.removeTableModelListener(getTableModelChanged());
			}
			newModel.addTableModelListener(getTableModelChanged());
		}
	}

	/**
	 * Track the viewport height when the viewport is higher than the table.
	 *
	 * @see javax.swing.JTable#getScrollableTracksViewportHeight()
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {

		// check if parent is a ViewPort
		if (!(getParent() instanceof JViewport)) {
			// Outside a scroll pane the table keeps its preferred height.
			return false;
		}

		JViewport viewport = (JViewport) getParent();

		// A taller viewport makes the table stretch to fill it. Example: with a viewport 300 high
		// and a preferred height of 200 this returns true; at 150 it returns false and the
		// viewport scrolls.
		return viewport.getHeight() > getPreferredSize().height;
	}

	/**
	 * @param aRow
	 */
	public void moveRowUp(final int aRow) {
		// The selection moves only when the model reports a move. Example: row 3 moved up leaves
		// row 2 selected. A refused move, such as the top row, keeps the selection.
		if (( (TGC_InkTableModel)getModel()).moveRowUp(aRow)) {
			getSelectionModel().setSelectionInterval(aRow-1, aRow-1);
		}
	}


	/**
	 * @param aRow
	 */
	public void moveRowDown(final int aRow) {
		if (( (TGC_InkTableModel)getModel()).moveRowDown(aRow)) {
			getSelectionModel().setSelectionInterval(aRow+1, aRow+1);
		}
	}


	/**
	 * One renderer shared by all tables. It shows the second element of array items, so it fits
	 * only combos whose items are laid out that way.
	 */
	public static ListCellRenderer<Object> getReplacedByRenderer() {
		if (null == sReplacedByRenderer) {
			sReplacedByRenderer = new ReplacedByRenderer();
		}
		return sReplacedByRenderer;
	}


	/**
	 * One renderer shared by all tables. It casts the list model to DotShapeComboModel, so it fits
	 * only lists backed by that model.
	 */
	public static ListCellRenderer<Object> getDotShapeRenderer() {
		if (null == sDotShapeRenderer) {
			sDotShapeRenderer = new DotShapeRenderer();
		}
		return sDotShapeRenderer;
	}

	/**
	 * @param aMarkChanged the markChanged to set
	 */
	public void setMarkChanged(boolean aMarkChanged) {
		this.iMarkChanged = aMarkChanged;
	}


	/**
	 * @return the markChanged
	 */
	public boolean isMarkChanged() {
		return iMarkChanged;
	}


	/**
	 * Reset the number renderers to tell that they are in a new form. This
	 * calls the rendered to reset their numberformat
	 */
	protected void resetRendererNumberFormat() {
		// Only existing renderers are reset. Each rebuilds its format from the current DIST_PREC
		// preference the next time it draws a number.
		if (null != iLabelRenderer) {
			iLabelRenderer.resetNumberFormat();
		}
		if (null != iStringRenderer) {
			iStringRenderer.resetNumberFormat();
		}
		if (null != iNumberRenderer) {
			iNumberRenderer.resetNumberFormat();
		}
	}


	/* (non-Javadoc)
	 * @see javax.swing.JComponent#createToolTip()
	 */
	@Override
	public JToolTip createToolTip() {
		// Returns a multi-line tooltip. getToolTipText below joins its sections with newline
		// characters, which this tooltip shows as separate lines.
		final BG_TMultiLineToolTip tip = new BG_TMultiLineToolTip("\n");
		tip.setComponent(this);
		return tip;
	}


	/* (non-Javadoc)
	 * @see javax.swing.JTable#getToolTipText(java.awt.event.MouseEvent)
	 */
	@Override
	public String getToolTipText(final MouseEvent aEvent) {
		final Point p = aEvent.getPoint();
		// getColumnIndexAtX returns a position in the column model. It is then passed to the model
		// both for the base text and for the getColumnIdx mapping.
		final int modelCol = getColumnModel().getColumnIndexAtX(p.x);
		if (modelCol < 0) {
			return null;
		}

		final TGC_InkTableModel tableModel = (TGC_InkTableModel) getModel();
		String tipText = tableModel.getColumnToolTip(modelCol);
		// add additional info for screening if editable
		if (tableModel.isScreeningEditable()) {
			// Extra text is added only for columns mapped to 3, 4 or 5, the ruling, angle and dot
			// shape columns, and only when the model allows screening to be edited.
			final int viewIdx = tableModel.getColumnIdx(modelCol);
			// ruling, angle or dot shape column
			if ((3 == viewIdx)
						|| (4 == viewIdx)
						|| (5 == viewIdx)) {
				// add image specific texts
				if (tableModel.isImagingEngine()) {
					final int row = rowAtPoint(p);

					// For imaging engines there are three cases. A null value gets the custom
					// note. A custom value gets the set-ticket note. A value from a file replaces
					// the base text with the from-file note plus the model's cell tooltip, if that
					// is not empty, and then adds the ticket note.
					Object value = tableModel.getValueAt(row, viewIdx);

					if (value != null) {
						if (tableModel.isCustomValue(row, viewIdx, value)) {
							tipText += ("\n" + Loc.translate("tgc.inkpanel.table.tooltip.setticket"));
						} else if (tableModel.isValueFromFile(row, viewIdx, value)) {
							String tip = tableModel.getToolTipAt(row, viewIdx);
							if (!tip.isEmpty()) {
								tipText = Loc.translate("tgc.inkpanel.table.tooltip.fromfile") + "\n" + tip;
							}
							tipText += ("\n" + Loc.translate("tgc.inkpanel.table.tooltip.ticket"));
						}
					} else {
						tipText += ("\n" + Loc.translate("tgc.inkpanel.table.tooltip.custom"));
					}
				} else {
					// add screening info text
					tipText += ("\n" + Loc.translate("tgc.inkpanel.table.tooltip.screening"));
				}
			}
		}

		return tipText;
	}


	/**
	 * @param model
	 * @param value
	 * @return
	 */
	private static String getRenderedValue(final TGC_InkTableModel.DotShapeComboModel model, final String value) {
		// Example: "round" becomes "ROUND (" followed by the model's description of "round" and
		// ")". Callers must pass a non-null value, because toUpperCase is called on it.
		return value.toUpperCase() + " (" + model.getDescription(value) + ")";
	}


	/**
	 * Base renderer with the shared rules. Subclasses call it first and then set their own text.
	 * It also caches a NumberFormat that follows the DIST_PREC preference.
	 */
	private abstract class AbstractInkTableRenderer extends BG_TDefaultTableCellRenderer {

		private NumberFormat iNumberFormat;

		public AbstractInkTableRenderer() {
			// nothing
		}


		protected Color getChangedBackground() {
			// The light blue background marks custom values that are not selected, and only when
			// iMarkChanged is set.
			return new Color(215, 236, 255);
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@SuppressWarnings({ "deprecation", "cast" })
		@Override
		public Component getTableCellRendererComponent(final JTable  aTable,
																									 final Object  aValue,
																									 final boolean  aIsSelected,
																									 final boolean  aHasFocus,
																									 final int     aRow,
																									 final int     aColumn) {
			// This component is reused for every cell, so each branch below sets the icon and text
			// position again. Otherwise an icon from one cell would show on the next.
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus, aRow,	aColumn);

			final TGC_InkTableModel tableModel = (TGC_InkTableModel)TGC_InkTable.this.getModel();

			boolean isCustomValue = false;
			if (tableModel.isImagingEngine()) {
				// imaging devices special treatment
				setForeground(Color.gray);

				// In imaging-engine mode text is grey by default. Editable cells either show the
				// ticket icon for values from a file, or switch to black text for custom values.
				setIcon(null);
				if (TGC_InkTable.this.isCellEditable(aRow, aColumn)) {
					if (tableModel.isValueFromFile(aRow, aColumn, aValue)) {
						setHorizontalTextPosition(SwingConstants.RIGHT);
						setIcon(TICKETVALUE_ICON);
					} else {
						// Left-aligned cells put the text before the icon, and any other alignment
						// puts it after. getHorizontalAlignment reads the value this reused
						// component holds at this moment.
						setHorizontalTextPosition(getHorizontalAlignment() == SwingConstants.LEFT ? SwingConstants.LEFT : SwingConstants.RIGHT);
						isCustomValue = tableModel.isCustomValue(aRow, aColumn, aValue);
						if (isCustomValue) {
							setForeground(Color.black);
						}
					}
				}
			} else {
				// standard behavior, show Asterisk as icon for custom values
				isCustomValue = (iMarkChanged && tableModel.isCustomValue(aRow, aColumn, aValue));
				setHorizontalTextPosition(getHorizontalAlignment() == SwingConstants.LEFT ? SwingConstants.LEFT : SwingConstants.RIGHT);
				setIcon(isCustomValue ? HIGHLIGHT_ASTERISK : null);
			}

			// The highlight is skipped for selected rows so the selection colour stays visible. In
			// imaging mode a custom value still needs iMarkChanged to get this background.
			if ((!aIsSelected) && iMarkChanged && isCustomValue) {
				setBackground(getChangedBackground());
			}

			// Disabled rows are drawn in the disabled look. LabelRenderer also sets a disabled
			// icon so label icons still show there.
			setEnabled(tableModel.isRowEnabled(aRow));

			return this;
		}

		/**
		 * Reset the cached format
		 */
		public synchronized void resetNumberFormat() {
			// synchronized together with getNumberFormat, so a reset from a preference change
			// cannot clear the format while it is being built.
			iNumberFormat = null;
		}

		/**
		 * @return the cached number format, using the distance precision preference
		 */
		protected synchronized NumberFormat getNumberFormat() {

			if (null == iNumberFormat) {
				// Uses the default locale's NumberFormat and caps the fraction digits at
				// DIST_PREC. Example: with DIST_PREC 2, 1.23456 is shown as 1.23, and with 0 it is
				// shown as 1.
				iNumberFormat = NumberFormat.getInstance();
				final PL_TPreferenceModel plModel = PL_TPreferenceModel.getInstance();
				final int decimals = (Integer)plModel.GetPreference(UserInfo.Who(), "DIST_PREC");

				iNumberFormat.setMaximumFractionDigits(decimals);
			}

			return iNumberFormat;
		}
	}


	/**
	 * Shared base for the table's cell editors, based on DefaultCellEditor with either a text
	 * field or a combo box. The static factories create a new editor on every call, so no two
	 * columns share one.
	 */
	private static abstract class AbstractInkTableEditor extends DefaultCellEditor {

		public AbstractInkTableEditor() {
			super(new JTextField());
		}


		/**
		 * @param aComboBox
		 */
		public AbstractInkTableEditor(final JComboBox<?> aComboBox) {
			super(aComboBox);
		}


		public static AbstractInkTableEditor getLabelEditor() {
			return new LabelEditor();
		}


		/**
		 * aAllowEmptyValue decides whether empty text commits null or fails to parse; see
		 * NumberEditor.stopCellEditing.
		 */
		public static AbstractInkTableEditor getNumberEditor(final boolean aAllowEmptyValue) {
			return new NumberEditor(aAllowEmptyValue);
		}

		public static AbstractInkTableEditor getInkBookEditor(final LinkedHashMap<String, String> aInkBookMap) {
			return new InkBookEditor(aInkBookMap);
		}

		public static AbstractInkTableEditor getInkTypeEditor() {
			return new InkTypeEditor();
		}

		public static AbstractInkTableEditor getInkTypeEditor(final TGC_InkTableModel.EInkType [] aEInkTypeOrderList) {
			return new InkTypeEditor(aEInkTypeOrderList);
		}


		/**
		 * Prints the exception and returns null when printing methods cannot be loaded. The column
		 * then has no editor of its own and falls back to the table's default editor for its
		 * class.
		 */
		public static AbstractInkTableEditor getPrintingMethodEditor() {
			try {
				return new PrintingMethodEditor();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


		public static class InkTypeEditor extends AbstractInkTableEditor {

			protected InkTypeEditor() {
				this(null);
			}


			protected InkTypeEditor(final TGC_InkTableModel.EInkType [] aEInkTypeOrderList) {
				// Builds a combo of plain strings. The model receives the selected string, not the
				// enum constant.
				super(new JComboBox(getInkTypes(aEInkTypeOrderList)));
			}


			private static Vector<String> getInkTypes(final TGC_InkTableModel.EInkType [] aEInkTypeOrderList) {
				final Vector<String> inkTypes;
				// With no list given, the model's full ink-type list is used. Otherwise only the
				// given types appear, in the given order, each by its toString.
				if(aEInkTypeOrderList == null) {
					inkTypes = TGC_InkTableModel.getInkTypes();
				} else {
					// reduce the list with the unused items
					inkTypes = new Vector<String>(aEInkTypeOrderList.length);
					for (TGC_InkTableModel.EInkType ink : aEInkTypeOrderList) {
						inkTypes.add(ink.toString());
					}
				}
				return inkTypes;
			}

		}

		public static class InkBookEditor extends AbstractInkTableEditor {

			/**
			 * @param aInkBookMap
			 */
			protected InkBookEditor(final LinkedHashMap<String, String> aInkBookMap) {
				super(new JComboBox(getInkBooks(aInkBookMap)));
			}


			/**
			 * Return a vector with the books found in the map
			 *
			 * @param aInkBookMap
			 * @return The books in the map
			 */
			private static Vector<String> getInkBooks(final LinkedHashMap<String, String> aInkBookMap) {
				// Only the map's values become combo items, in insertion order. The keys are
				// discarded.
				return new Vector<String>(aInkBookMap.values());
			}
		}


		public static class LabelEditor extends AbstractInkTableEditor {

			protected LabelEditor() {
				// nothing
			}

			/* (non-Javadoc)
			 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
			 */
			@Override
			public Component getTableCellEditorComponent(final JTable aTable,
																									 final Object aValue,
																									 final boolean aIsSelected,
																									 final int aRow,
																									 final int aColumn) {
				// DefaultCellEditor fills the field with the value's toString. For a JLabel value
				// that is replaced with the label's text, so the user edits the text that was
				// displayed.
				final JTextField textField = (JTextField) super.getTableCellEditorComponent(aTable, aValue, aIsSelected,	aRow, aColumn);
				if (aValue instanceof JLabel) {
					textField.setText(((JLabel) aValue).getText());
				}
				return textField;
			}

		}



		public static class NumberEditor extends AbstractInkTableEditor {

			/**
			 * Holds the last parsed number. getCellEditorValue returns it, so the table receives a
			 * Double, or null, instead of the raw text.
			 */
			Double	iValue;
			boolean iAllowEmptyValue = false;

			protected NumberEditor(final boolean aAllowEmptyValue) {
				super();
				iAllowEmptyValue  = aAllowEmptyValue;
			}


			/* (non-Javadoc)
			 * @see javax.swing.DefaultCellEditor#stopCellEditing()
			 */
			@Override
			public boolean stopCellEditing() {
				// get value from textfield for the double
				try {
					// Parses the text with the default-locale NumberFormat. Parsing stops at the
					// first character it cannot read: "12abc" gives 12.0, while "abc" throws.
					// Empty text gives null only when empty values are allowed.
					String s = (String)super.getCellEditorValue();
					if(s.isEmpty() && iAllowEmptyValue) {
						iValue = null;
					} else {
						iValue = NumberFormat.getInstance().parse(s).doubleValue();
					}
				} catch(Exception xE) {
					// show border as error marker
					((JComponent)getComponent()).setBorder(new LineBorder(Color.RED));
					return false;
				}
				return super.stopCellEditing();
			}


			/**
			 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
			 */
			@Override
			public Component getTableCellEditorComponent(final JTable   aTable,
																									 final Object  aValue,
																									 final boolean  aIsSelected,
																									 final int     aRow,
																									 final int     aColumn) {

				// reset error border
				iValue = null;
				((JComponent)getComponent()).setBorder(new LineBorder(Color.BLACK));

				// set text from aValue if it is a number
				final JTextField textField = (JTextField)super.getTableCellEditorComponent(aTable, aValue, aIsSelected, aRow, aColumn);
				if(aValue instanceof Number) {
					// The default NumberFormat shows at most three fraction digits. Example:
					// 1.23456 is edited as 1.235, which is more precise than the DIST_PREC
					// rounding the renderer shows.
					textField.setText(NumberFormat.getInstance().format(aValue));
				} else if(aValue instanceof Vector) {
					// multiple values, start with an empty field
					textField.setText("");
				}

				return textField;
			}



			/**
			 * @see javax.swing.DefaultCellEditor#getCellEditorValue()
			 */
			@Override
			public Object getCellEditorValue() {
				// Returns the number parsed in stopCellEditing, so the value is only valid after a
				// successful stop.
				return iValue;
			}

		}


		/**
		 * Editable combo that holds the raw printing-method strings. The wrapped renderer and
		 * editor show the localized names and turn typed names back into raw values.
		 */
		private static class PrintingMethodEditor extends AbstractInkTableEditor {

			public PrintingMethodEditor() throws Exception {
				super(new BG_TComboBox());

				final BG_TComboBox comboBox = (BG_TComboBox) getComponent();
				comboBox.setEditable(true);
				// Both wrappers delegate to the combo's own renderer and editor, and only
				// translate the values that pass through them.
				comboBox.setRenderer(new MyRenderer(comboBox.getRenderer()));
				comboBox.setEditor(new MyEditor(comboBox.getEditor()));

				for(String method : TGC_TInkUtilities.getPrintingMethods()) {
					comboBox.addItem(method);
				}
			}


			private static class MyRenderer implements ListCellRenderer<Object> {

				private ListCellRenderer<Object> mDelegate;
				private PrintingMethodFormatter mFormatter;

				public MyRenderer(final ListCellRenderer<Object> aDelegate) throws Exception {
					mDelegate  = aDelegate;
					mFormatter = new PrintingMethodFormatter();
				}


				/**
				 * Render the localized printing method through the delegate.
				 *
				 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
				 */
				@Override
				public Component getListCellRendererComponent(final JList<?> aList,
																											final Object aValue,
																											final int aIndex,
																											final boolean aIsSelected,
																											final boolean aCellHasFocus) {
					// Turns the raw method into its localized label before the original renderer
					// draws it. Unknown values are drawn with their toString.
					final String result = mFormatter.getString(aValue);
					return mDelegate.getListCellRendererComponent(aList, result, aIndex, aIsSelected, aCellHasFocus);
				}
			}


			private static class MyEditor implements ComboBoxEditor {

				private ComboBoxEditor mDelegate;
				private PrintingMethodFormatter mFormatter;

				public MyEditor(final ComboBoxEditor aDelegate) throws Exception {
					mDelegate  = aDelegate;
					mFormatter = new PrintingMethodFormatter();
				}


				@Override
				public Component getEditorComponent() {
					return mDelegate.getEditorComponent();
				}


				@Override
				public void setItem(final Object aObject) {
					// Shows the localized name in the edit field for the raw value the combo
					// selects.
					final String result = mFormatter.getString(aObject);
					mDelegate.setItem(result);
				}


				@Override
				public Object getItem() {
					// Maps the text in the field back to the raw method. Text that does not match
					// a localized name is returned as typed.
					final Object method = mDelegate.getItem();
					if ((method instanceof String)) {
						return mFormatter.getValue((String)method);
					}
					return method;
				}


				@Override
				public void selectAll() {
					mDelegate.selectAll();
				}


				@Override
				public void addActionListener(final ActionListener l) {
					mDelegate.addActionListener(l);
				}


				@Override
				public void removeActionListener(final ActionListener l) {
					mDelegate.removeActionListener(l);
				}
			}
		}
	}


	/**
	 * Renderer for all strings in the table
	 */
	private class StringRenderer extends AbstractInkTableRenderer {

		protected StringRenderer() {
			super();
		}


		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable   aTable,
                                                   final Object   aValue,
                                                   final boolean  aIsSelected,
                                                   final boolean  aHasFocus,
                                                   final int      aRow,
                                                   final int      aColumn) {
			// The superclass sets the shared colours, icons and enabled state. The text set below
			// overrides the plain toString text.
			super.getTableCellRendererComponent(aTable, aValue, aIsSelected,
																					aHasFocus, aRow, aColumn);

			if (null != aValue) {
				// A Vector holds several values for one cell. They are joined with ", ", and
				// ruling and angle values get their unit. Example: ruling values 60.0 and 70.0
				// become "60.0 u, 70.0 u", where u is getRulingUnit().
				if (aValue instanceof Vector) {
					String txt = "";
					final int viewIdx = ((TGC_InkTableModel)aTable.getModel()).getColumnIdx(aColumn);
					if (3 == viewIdx) {
						// ruling
						for (final Double lpcm : (Vector<Double>)aValue) {
							if (!txt.isEmpty()) {
								txt += ", ";
							}
							txt += (Double.toString(lpcm) + " " + TGC_InkTableModel.getRulingUnit());
						}
					} else if (4 == viewIdx) {
						// angle
						for (final Double angle : (Vector<Double>)aValue) {
							if (!txt.isEmpty()) {
								txt += ", ";
							}
							txt += (Double.toString(angle) + " " + TGC_InkTableModel.getAngleUnit());
						}
					} else if (5 == viewIdx) {
						// dot shape
						for (final String dotshape : (Vector<String>)aValue) {
							if (!txt.isEmpty()) {
								txt += ", ";
							}
							txt += dotshape;
						}
					} else {
						txt = String.valueOf(aValue);
					}

					setText(txt);
				} else {
					// If the value is null, the text is left as the superclass set it.
					setText(String.valueOf(aValue));
				}
			}

			// Alignment comes from the model for this column, which HeaderRenderer uses too, so
			// the header and its cells line up.
			setHorizontalAlignment(((TGC_InkTableModel)aTable.getModel()).getColumnAlignment(aColumn));

			return this;
		}
	}


	/**
	 * Renderer for all numbers in the table
	 */
	private class NumberRenderer extends StringRenderer {

		protected NumberRenderer() {
			super();
		}


		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable   aTable,
                                                   Object         aValue,
                                                   final boolean  aIsSelected,
                                                   final boolean  aHasFocus,
                                                   final int      aRow,
                                                   final int      aColumn) {

			// Null becomes "" before the superclass call, so StringRenderer shows an empty cell
			// instead of keeping its previous text.
			if (null == aValue) {
				aValue = "";
			}

			super.getTableCellRendererComponent(aTable, aValue, aIsSelected,
																					aHasFocus, aRow, aColumn);

			if (aValue instanceof Number) {
				// Single numbers use the DIST_PREC format rather than the Double.toString form
				// that StringRenderer uses for vectors. Example: ruling 60.456 with DIST_PREC 1
				// shows as "60.5" followed by the ruling unit.
				String textVal = getNumberFormat().format(aValue);
				final int viewIdx = ((TGC_InkTableModel)aTable.getModel()).getColumnIdx(aColumn);
				if (3 == viewIdx) {
					textVal += (" " + TGC_InkTableModel.getRulingUnit());
				} else if (4 == viewIdx) {
					textVal += (" " + TGC_InkTableModel.getAngleUnit());
				}

				setText(textVal);
			}
			return this;
		}

	}


	/**
	 * Renderer order label/icons
	 */
	private class LabelRenderer extends AbstractInkTableRenderer {

		protected LabelRenderer() {
			super();
		}


		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable   aTable,
                                                   final Object   aValue,
                                                   final boolean  aIsSelected,
                                                   final boolean  aHasFocus,
                                                   final int      aRow,
                                                   final int      aColumn) {

			super.getTableCellRendererComponent(aTable, aValue, aIsSelected,
																					aHasFocus, aRow, aColumn);

			// A JLabel value supplies both icon and text. Setting the same icon as the disabled
			// icon keeps it fully visible in disabled rows. Any other value drops the icon and
			// shows its toString.
			if (aValue instanceof JLabel) {
				setIcon(((JLabel)aValue).getIcon());
				setDisabledIcon(((JLabel)aValue).getIcon());
				setText(((JLabel)aValue).getText());
			} else if (null != aValue) {
				setIcon(null);
				setDisabledIcon(null);
				setText(aValue.toString());
			} else {
				setIcon(null);
				setDisabledIcon(null);
			}

			return this;
		}

	}


	private class PrintingMethodRenderer extends StringRenderer {

		private PrintingMethodFormatter mFormatter;

		public PrintingMethodRenderer() throws Exception {
			mFormatter = new PrintingMethodFormatter();
		}


		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable aTable,
			                                             final Object aValue,
				                                           final boolean aIsSelected,
				                                           final boolean aHasFocus,
				                                           final int aRow,
				                                           final int aColumn) {

			// The raw printing method is translated before StringRenderer draws it. Null stays
			// null.
			final Object value = mFormatter.getString(aValue);
			super.getTableCellRendererComponent(aTable, value, aIsSelected, aHasFocus, aRow, aColumn);
			return this;
		}


	}


	/**
	 * Two-way mapping between raw printing methods and their localized names, built from matching
	 * positions in two arrays.
	 */
	private static class PrintingMethodFormatter implements BG_IFormatter<Object> {

		private BG_TChoiceFormat mFormat;


		public PrintingMethodFormatter() throws Exception {
			final String[] methods = TGC_TInkUtilities.getPrintingMethods();
			final String[] localizedMethods = TGC_TInkUtilities.getLocalizedPrintingMethods();
			mFormat = new BG_TChoiceFormat(methods, localizedMethods);
		}


		@Override
		public String getString(final Object aObject) {

			if(aObject == null) {
				return null;
			}
			// A value with no localized name falls back to its own toString, so unknown methods
			// still show up.
			String result = mFormat.format(aObject);
			if(result == null) {
				result = aObject.toString();
			}
			return result;
		}


		/**
		 * Returns the value, which is also a String, or null therefore
		 * the return type is Object.
		 */
		public Object getValue(String aString) {

			if (aString == null) {
				return null;
		  }
			// Empty text goes back unchanged without a parse attempt.
			if (aString.isEmpty()) {
		     return aString;
			}

			Object result = null;
			try {
				result = mFormat.parseObject(aString);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Text that does not match a localized name, whether parsing fails or returns nothing,
			// is kept as typed, so free-form methods survive editing.
			if (result == null) {
				result = aString;
			}
			return result;
		}
	}


	/**
	 * List cell renderer for the replaced by comboboxes
	 *
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel.ReplacedByComboModel
	 */
	private static class ReplacedByRenderer extends DefaultListCellRenderer {

		protected ReplacedByRenderer() {
			// nothing
		}


		/* (non-Javadoc)
		 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(final JList<?> aList,
																									Object aValue,
																									final int aIndex,
																									final boolean  aIsSelected,
																									final boolean  aCellHasFocus) {
			if (aValue instanceof Object[]) {
				// Array items show their second element. Other items go to the default renderer as
				// they are.
				aValue = ((Object[])aValue)[1].toString();
			}
			super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);

			// A new 2-pixel left and right padding is set on every call, because the superclass
			// sets the border again each time it renders.
			setBorder(new EmptyBorder(new Insets(0, 2, 0, 2)));

			return this;
		}
	}


	/**
	 * Cell editor for replacedBy Column
	 */
	private class InkReplaceByEditor extends AbstractInkTableEditor {


		protected InkReplaceByEditor() {
			// Uses the combo model from getReplacedByModel and shows its items through the shared
			// ReplacedByRenderer.
			super(new JComboBox(((TGC_InkTableModel)TGC_InkTable.this.getModel()).getReplacedByModel()));
			((JComboBox)getComponent()).setRenderer(getReplacedByRenderer());

		}


		/**
		 * Set the editing row in the model
		 *
		 * @param aTable
		 * @param aValue
		 * @param aIsSelected
		 * @param aRow
		 * @param aColumn
		 * @return
		 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(final JTable aTable,
                                                 final Object aValue,
                                                 final boolean aIsSelected,
                                                 final int aRow,
                                                 final int aColumn) {


			((TGC_InkTableModel.ReplacedByComboModel)((JComboBox)getComponent()).getModel()).setEditingRow(aRow);
			return super.getTableCellEditorComponent(aTable, aValue, aIsSelected, aRow, aColumn);
		}
	}


	private static class DotShapeRenderer extends DefaultListCellRenderer {

		protected DotShapeRenderer() {
			// nothing
		}


		/* (non-Javadoc)
		 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(final JList<?> aList,
						                                      Object  aValue,
				                                          final int     aIndex,
				                                          final boolean aIsSelected,
				                                          final boolean aCellHasFocus)
		{
			if (aValue != null) {
				// Shows each shape as its uppercase name plus the description from the list's
				// DotShapeComboModel.
				aValue = getRenderedValue((TGC_InkTableModel.DotShapeComboModel)aList.getModel(), (String)aValue);
			}

			super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);

			setBorder(new EmptyBorder(new Insets(0, 2, 0, 2)));

			return this;
		}

	}


	/**
	 * Cell editor for dot shape
	 */
	private class DotShapeEditor extends AbstractInkTableEditor {

		protected DotShapeEditor() {
			super(new BG_TComboBox());
			JComboBox comboBox = (JComboBox)getComponent();

			// The combo model is the model's dot-shape model, which pairs with DotShapeRenderer's
			// cast.
			comboBox.setModel(((TGC_InkTableModel)getModel()).getDotShapeModel());
			comboBox.setRenderer(getDotShapeRenderer());
		}


		/**
		 * Select the current dot shape in the combo model
		 *
		 * @param aTable
		 * @param aValue
		 * @param aIsSelected
		 * @param aRow
		 * @param aColumn
		 * @return
		 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(final JTable aTable,
		                                             final Object aValue,
		                                             final boolean aIsSelected,
		                                             final int aRow,
		                                             final int aColumn) {


			TGC_InkTableModel.DotShapeComboModel comboModel = (TGC_InkTableModel.DotShapeComboModel)((JComboBox)getComponent()).getModel();
			// For a cell holding several shapes, the first shape is preselected. The vector must
			// not be empty.
			Object selItem = aValue;
			if(selItem instanceof String) {
				comboModel.setSelectedItem(selItem);
			} else if (selItem instanceof Vector<?>) {
				comboModel.setSelectedItem(((Vector<?>)selItem).get(0));
			}
			return super.getTableCellEditorComponent(aTable, aValue, aIsSelected, aRow, aColumn);
		}
	}


	private class HeaderRenderer extends BG_TSortTableHeaderRenderer {

		public HeaderRenderer() {
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable aTable,
																									 final Object aValue,
																									 final boolean aIsSelected,
																									 final boolean  aHasFocus,
																									 final int      aRow,
																									 final int      aColumn) {

			super.getTableCellRendererComponent(aTable, aValue, aIsSelected, aHasFocus,	aRow, aColumn);

			// Aligns each header like its cells, using the same model query.
			setHorizontalAlignment(((TGC_InkTableModel)(aTable.getModel())).getColumnAlignment(aColumn));

			return this;
		}
	}


	private class PreferenceHandler implements PL_IPreferenceListener {

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener#preferenceChanged(java.lang.String, java.lang.Object, java.lang.Object)
		 */
		public void preferenceChanged(final String aName, final Object aOldValue, final Object aNewValue) {
			// Install a new number format
			resetRendererNumberFormat();
			((TGC_InkTableModel)getModel()).resetRulingUnit();
		}
	}




	private class TableKeyHandler implements KeyListener {

		/**
		 * key pressed action
		 * @param aEvent
		 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyPressed(final KeyEvent aEvent) {

			// Delete removes every selected row through the model. The event is consumed so the
			// table's own key handling does not also process it.
			if (aEvent.getKeyCode() == KeyEvent.VK_DELETE) {
				// remove selected rows form model
				((TGC_InkTableModel)getModel()).removeRows(getSelectedRows());
				aEvent.consume();
			}
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyReleased(final KeyEvent aEvent) {
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyTyped(final KeyEvent aEvent) {
		}

	}



	private class TableMouseHandler implements MouseListener {

		/**
		 * @param aEvent
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		@SuppressWarnings("cast")
		public void mouseClicked(final MouseEvent aEvent) {
			// Only right clicks are handled, and only on view columns 3, 4 or 5 of an imaging
			// engine.
			if (aEvent.getButton() == MouseEvent.BUTTON3) {
				final Point clickPoint = aEvent.getPoint();
				final int viewCol = columnAtPoint(clickPoint);

				// ruling, angle or dot shape column
				if ((3 == viewCol)
								|| (4 == viewCol)
								|| (5 == viewCol)) {
					// get row
					final int row = rowAtPoint(clickPoint);
					final TGC_InkTableModel tableModel = (TGC_InkTableModel)TGC_InkTable.this.getModel();
					if ((tableModel.isImagingEngine())) {
						// set cell to 'Default'
						tableModel.setValueAt("", row, viewCol);
					}
				}
			}
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseEntered(final MouseEvent aEvent) {
			// nothing
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseExited(final MouseEvent aEvent) {
			// nothing
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		@Override
		public void mousePressed(final MouseEvent aEvent) {
			// nothing
		}


		/**
		 * @param aEvent
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseReleased(final MouseEvent aEvent) {
			// nothing
		}

	}


	/**
	 * One JCheckBox serves as the header renderer of the checkbox column and as a mouse listener
	 * on the header. It turns a click into a checkbox toggle.
	 */
	private class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer, MouseListener {

		/**
		 * Column index of this column in table
		 */
		protected int iTableColumn;

		/**
		 * Set on mouse press and cleared on the next click, so a toggle needs a press followed by
		 * a click.
		 */
		protected boolean iMousePressed = false;


		public CheckBoxHeaderRenderer() {
	    super();
	    setHorizontalAlignment(CENTER);
		}


		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable aTable,
																									 final Object aValue,
																									 final boolean aIsSelected,
																									 final boolean aHasFocus,
																									 final int row,
																									 final int aColumn) {
			// Takes its colours and font from the header so the checkbox looks like the other
			// header cells.
			final JTableHeader tableHeader = aTable.getTableHeader();
			if (tableHeader != null) {
				setForeground(tableHeader.getForeground());
				setBackground(tableHeader.getBackground());
				setFont(tableHeader.getFont());
			}
			iTableColumn = aColumn;
			setText((aValue == null) ? "" : aValue.toString());

			return this;
		}


		/**
		 * Use this event for all clicks on the header, to be sure that we get the mouse up
		 *
		 * @param aEvent The reason for the event to occur.
		 */
		protected void handleClickEvent(final MouseEvent aEvent) {
			if (iMousePressed) {
				iMousePressed = false;
				final JTableHeader header = (JTableHeader) (aEvent.getSource());
				final JTable tableView = header.getTable();
				final TableColumnModel columnModel = tableView.getColumnModel();
				final int viewColumn = columnModel.getColumnIndexAtX(aEvent.getX());
				final int column = tableView.convertColumnIndexToModel(viewColumn);

				// The checkbox toggles only on a single click on its own column after a press.
				// doClick fires the item event that SelectItemHeaderHandler reacts to.
				if ((viewColumn == iTableColumn) && (aEvent.getClickCount() == 1) && (column != -1)) {
					doClick();
				}
			}
		}


		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(final MouseEvent aEvent) {
			// The header is repainted because it only shows the checkbox by painting this
			// renderer.
			handleClickEvent(aEvent);
			((JTableHeader)aEvent.getSource()).repaint();
		}


		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		@Override
		public void mousePressed(final MouseEvent aEvent) {
			// Arms handleClickEvent for the click that follows.
			iMousePressed = true;

			final MouseListener[] listeners = ((JTableHeader)aEvent.getSource()).getListeners(MouseListener.class);
			System.out.printf("TableHeader has %d MouseListeners added to it%n", listeners.length);
		}


		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseReleased(final MouseEvent aEvent) {
			// nothing
		}


		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseEntered(final MouseEvent aEvent) {
			// nothing
		}


		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseExited(final MouseEvent aEvent) {
			// nothing
		}
	}


	/**
	 * Select or deselect all rows when the header checkbox changes
	 */
	private class SelectItemHeaderHandler implements ItemListener {

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
		@Override
		public void itemStateChanged(final ItemEvent aEvent) {

			// Item changes made by TableModelChanged are ignored, so syncing from the model does
			// not write back into it.
			if (iCheckBoxHeaderModified) {
				return;
			}

			// Pushes the checkbox state to the model, which selects or clears every row.
			final boolean selected = getCheckBoxHeaderRenderer().isSelected();
			((TGC_InkTableModel)getModel()).setSelected(selected);
		}
	}



	/**
	 * Listen on model changes and change header checkbox if necessary
	 */
	private class TableModelChanged implements TableModelListener {

		/**
		 * @param e
		 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
		 */
		@Override
		public void tableChanged(final TableModelEvent e) {
			// Only UPDATE events are handled; inserts and deletes leave the header checkbox as it
			// is. The checkbox renderer may not exist yet, because column 0 can be hidden.
			if (e.getType() == TableModelEvent.UPDATE) {

				if (iCheckBoxHeaderRenderer == null) {
					return;
				}

				final int state = ((TGC_InkTableModel)TGC_InkTable.this.getModel()).getSelected();
				// Example: state 1 checks the box, state 0 clears it, and a negative state leaves
				// it unchanged. The flag around setSelected stops SelectItemHeaderHandler from
				// applying the state back to every row.
				if (state >= 0) {

					iCheckBoxHeaderModified = true;
					iCheckBoxHeaderRenderer.setSelected(state == 1);
					iCheckBoxHeaderModified = false;

					getTableHeader().repaint();
				}
			}
		}
	}


	/**
	 * Custom header that supports editing of the screening columns (ruling, angle, dot shape)
	 */
	private class EditableHeader extends JTableHeader implements CellEditorListener, FocusListener {

		/**
		 * Passed as the row when the header editor is prepared. No data row has this index.
		 */
		public final int HEADER_ROW = -10;

		// When the cell is being edited, get the header column and editor
		// component. When the editing is finished, make sure to remove
		// the component from the layout.
		protected transient int					iEditingColumn;
		protected transient TableCellEditor		iCellEditor;
		protected transient Component			iEditorComp;

		/**
		 * Constructor
		 *
		 * @param aColumnModel
		 */
		public EditableHeader(final TableColumnModel aColumnModel) {
			super(aColumnModel);

			// Reordering must stay off, because isCellEditable refuses every header edit while
			// reordering is allowed.
			setReorderingAllowed(false);

			iCellEditor = null;
			// Every column is replaced with an EditableHeaderTableColumn. getCellEditor casts to
			// that type and relies on this.
			recreateTableColumn(aColumnModel);
		}


		/*
		 * (non-Javadoc)
		 * @see javax.swing.JComponent#updateUI()
		 */
		@Override
		public void updateUI() {

			// Installs the UI whose mouse handler starts header edits on a left press.
			setUI(new EditableHeaderUI());
			resizeAndRepaint();
			invalidate();
		}


		/**
		 * @param aColumnModel
		 */
		protected void recreateTableColumn(final TableColumnModel aColumnModel) {
			// All columns are collected before any is removed, because removing shifts the
			// positions that getColumn(i) would read. Copies are added back in the same order, so
			// the column order does not change.
			final int n = aColumnModel.getColumnCount();
			final EditableHeaderTableColumn[] vecA = new EditableHeaderTableColumn[n];
			final TableColumn[] tc = new TableColumn[n];
			for (int i = 0; i < n; i++) {
				tc[i] = aColumnModel.getColumn(i);
				vecA[i] = new EditableHeaderTableColumn();
				vecA[i].copyValues(tc[i]);
			}

			for (int i = 0; i < n; i++) {
				aColumnModel.removeColumn(tc[i]);
			}
			for (int i = 0; i < n; i++) {
				aColumnModel.addColumn(vecA[i]);
			}
		}


		/**
		 * @param aColumnIdx
		 * @param aoEvent
		 * @return
		 */
		public boolean editCellAt(final int aColumnIdx, final EventObject aoEvent) {

			// Any running edit is cancelled first. The cancel reaches editingCanceled, which
			// removes the old editor component.
			if (iCellEditor != null) {
				iCellEditor.cancelCellEditing();
			}

			if (isCellEditable(aColumnIdx) == false) {
				return false;
			}

			final TableCellEditor cellEditor = getCellEditor(aColumnIdx);

			if ((cellEditor != null) && cellEditor.isCellEditable(aoEvent)) {
				// The editor component is laid over the header cell, added as a child of the
				// header and validated. The header listens to it for focus loss and for stop and
				// cancel events.
				iEditorComp = prepareEditor(cellEditor, aColumnIdx);
				iEditorComp.addFocusListener(this);
				iEditorComp.setBounds(getHeaderRect(aColumnIdx));
				add(iEditorComp);
				iEditorComp.validate();
				setCellEditor(cellEditor);
				setEditingColumn(aColumnIdx);
				cellEditor.addCellEditorListener(this);

				return true;
			}

			return false;
		}

		/**
		 * Is cell editable?
		 *
		 * @param aColumnIdx
		 * @return
		 */
		public boolean isCellEditable(final int aColumnIdx) {

			// Editing needs all of the following: reordering off, screening editable, licensed,
			// and a column mapped to 3, 4 or 5. The dot shape column (5) also needs
			// isDotShapeEditable.
			if (getReorderingAllowed()) {
				return false;
			}

			// get model
			final TGC_InkTableModel tableModel = (TGC_InkTableModel) TGC_InkTable.this.getModel();


			if (!tableModel.isScreeningEditable() || !tableModel.isLicensed()) {
				return false;
			}

			final int modelIndex = tableModel.getColumnIdx(aColumnIdx);

			if ((5 == modelIndex) && !tableModel.isDotShapeEditable()) {
				return false;
			}

			// ruling, angle or dot shape column
			return (   (3 == modelIndex)
					   || (4 == modelIndex)
					   || (5 == modelIndex));
		}


		/**
		 * @param aColumnIdx
		 * @return
		 */
		public TableCellEditor getCellEditor(final int aColumnIdx) {
			// Reads the model index of the column and returns the header editor of the column at
			// that position. By default that editor is a DefaultCellEditor with a text field.
			final int modelIndex = columnModel.getColumn(aColumnIdx).getModelIndex();
			final EditableHeaderTableColumn col = (EditableHeaderTableColumn) columnModel.getColumn(modelIndex);

			return(col.getHeaderEditor());
		}


		/**
		 * @param aCellEditor
		 */
		public void setCellEditor(final TableCellEditor aCellEditor) {

			// Listening moves from the old editor to the new one, so only the current editor's
			// events reach this header.
			final TableCellEditor tmp = iCellEditor;
			iCellEditor = aCellEditor;
			// Stop listening
			if (tmp != null) {
				tmp.removeCellEditorListener(this);
			}
			// Listen for changes
			if (iCellEditor != null) {
				iCellEditor.addCellEditorListener(this);
			}
		}


		/**
		 * @param aCellEditor
		 * @param aColumnIdx
		 * @return
		 */
		public Component prepareEditor(final TableCellEditor aCellEditor, final int aColumnIdx) {

			Object value = null;
			final TGC_InkTableModel tableModel = (TGC_InkTableModel) TGC_InkTable.this.getModel();
			final int viewIdx = tableModel.getColumnIdx(aColumnIdx);

			// prepare editor for the correct values
			switch (viewIdx) {
			// The editor starts with the model's current default. Example: a default ruling of
			// 60.0 is shown as "60" by the default-locale format.
			case 3:
				// ruling
				value = NumberFormat.getInstance().format(tableModel.getDefaultRuling());
				break;
			case 4:
				// angle
				value = NumberFormat.getInstance().format(tableModel.getDefaultAngle());
				break;
			case 5:
				// dot shape
				value = String.valueOf(tableModel.getDefaultDotshape());
				break;
			default:
				value = null;
				break;
			}
			// empty string has to be not empty to get setCellEditorValue() to be called
			if ((value != null) && (("").equals(value))) {
				value = " ";
			}
			
			Component result = aCellEditor.getTableCellEditorComponent(getTable(), value, true, HEADER_ROW, aColumnIdx);
			if (result instanceof JComponent) {
				JComponent jc = (JComponent) result;

				// Moves focus back to the header when the user tabs out of the editor component.
				jc.setNextFocusableComponent(this);

			}
			return result;
		}


		public TableCellEditor getCellEditor() {
			return iCellEditor;
		}


		public Component getEditorComponent() {
			return iEditorComp;
		}


		/**
		 * @param aIndex
		 */
		public void setEditingColumn(final int aIndex) {
			iEditingColumn = aIndex;
		}


		public int getEditingColumn() {
			return iEditingColumn;
		}


		/**
		 * Remove editor
		 */
		public void removeEditor() {

			final TableCellEditor cellEditor = getCellEditor();

			if (cellEditor != null) {
				cellEditor.removeCellEditorListener(this);

				// Focus goes to the header before the editor component is removed from it.
				requestFocus();
				remove(iEditorComp);

				final int editingColumn = getEditingColumn();
				// The cell rectangle is read before the editing column is reset to -1, so the
				// repaint covers the column that was being edited.
				final Rectangle cellRect = getHeaderRect(editingColumn);

				setCellEditor(null);
				setEditingColumn(-1);
				iEditorComp.removeFocusListener(this);
				iEditorComp = null;
				repaint(cellRect);
			}
		}


		/**
		 * @param aEvent
		 */
		@Override
		public void editingStopped(final ChangeEvent aEvent) {
			// Take in the new value

			final TableCellEditor cellEditor = getCellEditor();

			if (cellEditor != null) {
				// The default header editor is a text field, so the value is a String. Ruling and
				// angle are parsed with the default-locale NumberFormat. Example: "65" calls
				// setRuling(65.0). Text that cannot be parsed leaves the model unchanged, and the
				// editor still closes.
				final Object value = cellEditor.getCellEditorValue();

				// apply or check value
				final TGC_InkTableModel tableModel = (TGC_InkTableModel) TGC_InkTable.this.getModel();
				final int viewIdx = tableModel.getColumnIdx(getEditingColumn());

				switch (viewIdx) {
				case 3:
					try {
						tableModel.setRuling(((NumberFormat.getInstance()).parse((String) value)).doubleValue());
					} catch (Exception xE) {
					}
					break;
				case 4:
					try {
						tableModel.setAngle(((NumberFormat.getInstance()).parse((String) value)).doubleValue());
					} catch (Exception xE) {
					}
					break;
				case 5:
					try {
						// Trimming turns the " " placeholder from prepareEditor back into "", so a
						// default dot shape that was empty stays empty.
						tableModel.setDotshape(((String) value).trim());
					} catch (Exception xE) {
					}
					break;
				default:
					break;
				}

				removeEditor();
			}
		}


		/**
		 * @param aEvent
		 */
		@Override
		public void editingCanceled(final ChangeEvent aEvent) {
			// Cancelling discards the text and only removes the editor.
			removeEditor();
		}


		@Override
		public void focusGained(final FocusEvent e) {
		}


		@Override
		public void focusLost(final FocusEvent e) {
			try {
				// When the editor loses focus it is removed without reading its text. Clicking
				// elsewhere therefore drops the value that was typed.
				removeEditor();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Subclass overriding createMouseInputListener
	 */
	private class EditableHeaderUI extends BasicTableHeaderUI {

		@Override
		protected MouseInputListener createMouseInputListener() {
			// The header field of BasicTableHeaderUI is cast to EditableHeader, so this UI works
			// only on that header class.
			return new MouseInputHandler((EditableHeader)header);
		}


		public class MouseInputHandler extends BasicTableHeaderUI.MouseInputHandler {

			private Component iDispatchComponent;
			protected EditableHeader iHeader;


			public MouseInputHandler(final EditableHeader h) {
				super();
				iHeader = h;
			}


			private void setDispatchComponent(final MouseEvent e) {

				// The event point is converted from header coordinates into the editor component.
				// The dispatch target is the deepest child at that point.
				final Component editorComponent = iHeader.getEditorComponent();
				final Point p = e.getPoint();
				final Point p2 = SwingUtilities.convertPoint(iHeader, p, editorComponent);
				iDispatchComponent = SwingUtilities.getDeepestComponentAt(editorComponent, p2.x, p2.y);
			}


			private boolean repostEvent(final MouseEvent e) {

				if (iDispatchComponent == null) {
					return false;
				}

				// The event is re-sent to that child in its own coordinates, so the press that
				// opened the editor also places the caret.
				final MouseEvent e2 = SwingUtilities.convertMouseEvent(iHeader, e, iDispatchComponent);
				iDispatchComponent.dispatchEvent(e2);

				return true;
			}


			@Override
			public void mousePressed(final MouseEvent e) {

				// Non-left presses return before the superclass handler runs, so they neither edit
				// nor start header actions.
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}

				super.mousePressed(e);

				// No edit starts while a column is being resized. A press on an editable header
				// opens the editor and forwards the press to it.
				if (iHeader.getResizingColumn() == null) {
					final Point p = e.getPoint();
					final TableColumnModel columnModel = iHeader.getColumnModel();
					final int index = columnModel.getColumnIndexAtX(p.x);
					if (index != -1) {
						if (iHeader.editCellAt(index, e)) {
							setDispatchComponent(e);
							repostEvent(e);
						}
					}
				}
			}


			@Override
			public void mouseReleased(final MouseEvent e) {

				super.mouseReleased(e);

				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}

				// Forwards the release to the same child, so the press and release reach one
				// component, then clears the target.
				repostEvent(e);
				iDispatchComponent = null;
			}
		}
	}


	/**
	 * provide the correct cell editor
	 */
	private class EditableHeaderTableColumn extends TableColumn {

		// Extended to allow arbitrary header editors
		protected TableCellEditor iHeaderEditor;


		public EditableHeaderTableColumn() {
			// Every column starts with a fresh text-field header editor.
			// EditableHeader.getCellEditor returns it.
			setHeaderEditor(createDefaultHeaderEditor());
		}


		public void setHeaderEditor(final TableCellEditor headerEditor) {
			iHeaderEditor = headerEditor;
		}


		public TableCellEditor getHeaderEditor() {
			return iHeaderEditor;
		}


		public void copyValues(final TableColumn base) {

			// Most TableColumn fields are copied directly rather than through setters, so no
			// property change events fire during the copy. Listeners on the source column are not
			// copied.
			modelIndex         = base.getModelIndex();
			identifier         = base.getIdentifier();
			width              = base.getWidth();
			minWidth           = base.getMinWidth();
			setPreferredWidth(base.getPreferredWidth());
			maxWidth           = base.getMaxWidth();
			headerRenderer     = base.getHeaderRenderer();
			headerValue        = base.getHeaderValue();
			cellRenderer       = base.getCellRenderer();
			cellEditor         = base.getCellEditor();
			isResizable        = base.getResizable();
		}


		protected TableCellEditor createDefaultHeaderEditor() {
			return new DefaultCellEditor(new JTextField());
		}

	}


	/**
	 * Boolean renderer that is disabled for cells that are not editable
	 */
	private class BooleanRenderer implements TableCellRenderer {

		public BooleanRenderer() {
      super();
		}


		@Override
		public Component getTableCellRendererComponent(final JTable aTable,
                                                   final Object aValue,
                                                   final boolean aIsSelected,
                                                   final boolean aHasFocus,
                                                   final int aRow,
                                                   final int aColumn) {
			// Delegates to the table's shared Boolean renderer. Because that component is shared,
			// its enabled state is reset to true first, so a disabled cell does not leave the next
			// one disabled.
			final Component returnValue = aTable.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(aTable,
                                                                                                           aValue,
                                                                                                           aIsSelected,
                                                                                                           aHasFocus,
                                                                                                           aRow,
                                                                                                           aColumn);

			returnValue.setEnabled(true);
			// The checkbox is greyed out wherever the model refuses edits.
			if(!((TGC_InkTableModel)getModel()).isCellEditable(aRow, aColumn)) {
				returnValue.setEnabled(false);
			}

			return returnValue;
		}
	}


	/**
	 * Wraps the table as a publishable. The public parameter is either basic or advanced, and
	 * iComplex holds the mode chosen last.
	 */
	private static class Publishable extends TGFS_TAbstractPublishable {
		/**
		 * true means the advanced mode. createTypeInfo and the parameter display name both read
		 * it.
		 */
		private boolean iComplex = false;

		/**
		 * @param aObject
		 */
		public Publishable(final TGC_InkTable aObject) {
			super(aObject);
		}


		/**
		 * @return
		 */
		@Override
		public AT_TPublicParameter createPublicParameter() {
			TGC_InkTableModel tableModel = (TGC_InkTableModel) ((TGC_InkTable) getComponent()).getModel();
			// The user is asked only when advanced options exist: licensed editable screening, or
			// an editable merge column. Otherwise the mode falls back to basic.
			if ((tableModel.isLicensed() && tableModel.isScreeningEditable()) || tableModel.isMergeColEditable()) {
				int result = 0;

				try {
					result = Msg.yesn (getComponent(), Loc.translate("tgc.question.inkselection.extended.message"),
																	   Loc.translate("tgc.question.inkselection.extended.info"),
																	   Loc.translate("tgc.pubparam.inkselection.basic"),
																	   Loc.translate("tgc.pubparam.inkselection.advanced"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 0 chooses basic and 1 chooses advanced, matching the button labels. The type
				// info is reset only when the mode changes. If the dialog throws, result stays 0,
				// so the basic mode is used.
				if (((0 == result) && iComplex) || ((1 == result) && !iComplex)) {
					iComplex = !iComplex;
					resetTypeInfo();
				}
			} else {
				iComplex = false;
				resetTypeInfo();
			}
			// The display name is set after the superclass builds the parameter, and follows the
			// mode now in effect.
			final AT_TPublicParameter result = super.createPublicParameter();
			if (result != null) {
				if (iComplex) {
					result.setDisplayName(Loc.translate("tgc.pubparam.AdvancedInkSelection"));
				} else {
					result.setDisplayName(Loc.translate("tgc.pubparam.BasicInkSelection"));
				}
			}
			return result;
		}


		 /**
		 * @return the ink selection type info
     */
		@Override
		protected AT_ITypeInfo createTypeInfo() {
			TGC_InkTableModel tableModel = (TGC_InkTableModel) ((TGC_InkTable)getComponent()).getModel();
			// The first three flags can be true only in advanced mode, and each also needs the
			// matching model permission. The last flag is true when the model's merge type is
			// ALL_INKS.
			return new AT_TInkSelectionType(iComplex && tableModel.isScreeningEditable() && tableModel.isLicensed(),
					                            iComplex && tableModel.isScreeningEditable() && tableModel.isDotShapeEditable() && tableModel.isLicensed(),
					                            iComplex && tableModel.isMergeColEditable(),
			                                TGC_InkTableModel.EMergeType.ALL_INKS.equals(tableModel.getMergeType()));
		}

		/**
		 *
		 * @return null if there's no such option attached.
		 */
		@Override
		public String getOptionName() {
			final TGC_InkTableModel inkTableModel = (TGC_InkTableModel)((TGC_InkTable)getComponent()).getModel();
			// Returns the model's option name, or null when the table has no model.
			return null == inkTableModel ? null : inkTableModel.getOptionName();
		}


		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable#getPublicParametersModel()
		 */
		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			final TGC_InkTableModel tableModel = (TGC_InkTableModel)((TGC_InkTable)getComponent()).getModel();
			if (null == tableModel) {
				return null;
			}

			// Returns the public parameters model held by the model's options model. It is null
			// when there is no table model or no options model.
			return null == tableModel.getOptionsModel() ? null : tableModel.getOptionsModel().getPublicParametersModel();
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable#getPublishableEditor()
		 */
		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			// No publishable editor is provided for this component.
			return null;
		}
	}
}
