/*
 * Edits an ordered list of frame definitions, each a Hashtable keyed by the public string
 * constants below and holding a device id, a drum name, a merge-queue name, four margins in
 * millimetres and an expose-right-margin flag. The outer panel shows the list in a four-column
 * table backed by FramesTableModel and sends the add, edit, remove, move and duplicate actions to
 * that model. Add and edit open the modal FrameDialog, which fills its combo boxes from the device
 * and plate proxies through background workers and returns a new Hashtable, or null on cancel.
 * Every model change marks the panel dirty, and setFrames clears the flag after loading, so
 * callers read isDirty to learn whether the user changed anything since the last load.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormat;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class CFS_TMQFramesTable extends BG_TPageBox
{
	private FramesTable iTable ;
	private FramesTableModel iTableModel ;
	/**
	 * Set to true by every table model event. It is set back to false only by setFrames or by
	 * setDirty(false), so callers use it to decide whether the frames need saving.
	 */
	private boolean iDirty ;
	
	/**
	 * Shared with the table's popup menu and enabled by enabledisableButtons once a row is
	 * selected.
	 */
	private Action iDuplicateAction ;

	private JButton iAddButton;
	private JButton iEditButton;
	private JButton iRemoveButton;
	private JButton iMoveUpButton;
	private JButton iMoveDownButton;

    private ListSelectionHandler iListSelectionHandler = new ListSelectionHandler() ;
    
    /**
     * Cached device list, filled on the first getDevices call with CDI devices followed by TIFF
     * devices and reused for the life of the panel. Devices added on the server later do not
     * appear here.
     */
    private Vector<DEV_TDevice> iDevices;
	
    /**
     * Keys of each frame Hashtable. A missing or empty value for device, drum or merge queue means
     * "any", which the table and the dialog show as placeholder text.
     */
    public final static String DRUM_NAME    = "Drum" ;
    public final static String DEVICE_NAME  = "Device" ;
    public final static String MERGE_QUEUE_NAME  = "MQName" ;
    
    /**
     * Margin keys. The values are Doubles in millimetres and are converted to the user's distance
     * unit only for display.
     */
    public final static String TOP_MARGIN    = "Top" ;
    public final static String BOTTOM_MARGIN = "Bottom" ;
    public final static String LEFT_MARGIN   = "Left" ;
    public final static String RIGHT_MARGIN  = "Right" ;
    
    /**
     * Boolean key. While it is true, the dialog keeps the right margin at or above FrameDialog's
     * expose minimum.
     */
    public final static String EXPOSE_RIGHT_MARGIN = "ExposeRight" ;	
	
	/**
	 * Builds the table inside a scroll pane with add, remove, edit, move up and move down buttons,
	 * all wired to one ActionHandler that tells them apart by event source. The model listener is
	 * registered last, after the button fields are assigned, because its handler calls
	 * enabledisableButtons, which uses those fields.
	 */
	public CFS_TMQFramesTable()
	{
	    setOpaque(false);
		iTableModel = new FramesTableModel() ;
		iDuplicateAction = new DuplicateAction();
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(iDuplicateAction);
		iTable = new FramesTable(iTableModel, true) ;
		iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
		iTable.addMouseListener(new MouseHandler());
		iTable.setComponentPopupMenu(popupMenu);
		BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);

		BG_TAddRemovePane addRemovePane = new BG_TAddRemovePane(scrollPane);
		addRemovePane.getAddButton().setVisible(true);
		addRemovePane.getRemoveButton().setVisible(true);
		addRemovePane.getEditButton().setVisible(true);
		addRemovePane.getMoveUpButton().setVisible(true);
		addRemovePane.getMoveDownButton().setVisible(true);
		// connect buttons to actionhandler
		ActionHandler actionHandler = new ActionHandler() ;
		iAddButton = addRemovePane.getAddButton();
		iRemoveButton = addRemovePane.getRemoveButton();
		iEditButton = addRemovePane.getEditButton();
		iMoveUpButton = addRemovePane.getMoveUpButton();
		iMoveDownButton = addRemovePane.getMoveDownButton();
		iAddButton.addActionListener(actionHandler);
		iEditButton.addActionListener(actionHandler);
		iRemoveButton.addActionListener(actionHandler);
		iMoveUpButton.addActionListener(actionHandler);
		iMoveDownButton.addActionListener(actionHandler);

		BG_TTitledContainer definedFramesContainer = new BG_TTitledContainer(Loc.translate("cfsmergequeues.label.DEFINED_FRAMES"), addRemovePane) ;

		// The Delete key goes through DeleteRowsAction, which clicks the remove button, so the key
		// follows the same enabled state and the same confirmation prompt.
		iTable.getActionMap().put("deleteRows", new DeleteRowsAction());
		iTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRows");

		add(definedFramesContainer, "Vertical");
		
		iTableModel.addTableModelListener(new TableModelHandler());
	}

	/**
	 * Returns the model's own vector, so a caller sees later table edits in it, and changes the
	 * caller makes bypass the table events. Move up and move down replace that vector, so a
	 * reference taken earlier no longer shows the new order.
	 */
	public Vector<Hashtable<String,Object>> getFrames()
	{
		return iTableModel.getFrames();
	}
	
	/**
	 * The model fires a data-changed event, and TableModelHandler turns it into iDirty = true.
	 * Clearing the flag afterwards makes a freshly loaded list count as unchanged. A null argument
	 * becomes an empty list in the model.
	 */
	public void setFrames(Vector<Hashtable<String,Object>> framesVector)
	{
		iTableModel.setFrames(framesVector);
		iDirty = false;
	}

    public void setDirty(boolean b)
    {
    	iDirty = b;
    }
    
	public boolean isDirty()
    {
    	return iDirty;
    }
	
	/**
	 * Asks once for confirmation, using singular or plural wording, then removes every selected
	 * row. Nothing happens when no row is selected or the answer is not Msg.YES.
	 */
	private void deleteFrames()
	{
		int[] selectedRows = iTable.getSelectedRows() ;
		if (selectedRows.length == 0)
			return;
		String question;
		if (selectedRows.length == 1)
			question = Loc.translate("cfsmergequeues.message.DELETE_FRAME");
		else
			question = Loc.translate("cfsmergequeues.message.DELETE_FRAMES");
		
		if (Msg.yesc(this, question, null) != Msg.YES) return;

		// Rows are removed from the highest index down. JTable reports selected rows in ascending
		// order, and removing a lower row first would shift the later indices. Example: a
		// selection of {1, 3} removes row 3 and then row 1, and both still point at the intended
		// frames.
		for (int i=selectedRows.length-1; i >= 0; i--)
			iTableModel.removeFrame(selectedRows[i]) ;
	}
	
	/**
	 * Opens the dialog on the first selected row's frame and does nothing when no row is selected.
	 * Any exception from the dialog is printed, and the table is left unchanged.
	 */
	private void editFrame()
	{
		try
		{
			int selectedRow = iTable.getSelectedRow();
			if (selectedRow < 0) return;
			Hashtable frame = iTableModel.getFrame(selectedRow) ;
			Window parent = SwingUtilities.getWindowAncestor(this);
			Vector devices;
			try
			{
				// If the device list cannot be loaded, the dialog still opens with an empty list,
				// so the device can only stay as stored or be set to "any".
				devices = getDevices();
				System.out.println("CDI and TIFF Devices "+devices);
			} catch (Exception ex) 
			{
				ex.printStackTrace();
				devices = new Vector<DEV_TDevice>();
			}
			// Returns a newly built Hashtable, or null on cancel. The old frame object is replaced
			// in the model, not modified.
			frame = FrameDialog.edit(parent, frame, devices, getDevicesProxy(), getPlatesProxy()) ;
	
			if (frame != null)
				iTableModel.changedFrame(selectedRow, frame) ;
			// changedFrame fires a full data-changed event, which clears the JTable selection, so
			// the edited row is selected again. This line also runs after a cancel.
			iTable.setRowSelectionInterval(selectedRow, selectedRow);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Move up and move down are offered only for a single selected row that has a neighbour in
	 * that direction. Example: with three rows and row 2 selected, move up is enabled and move
	 * down is disabled; selecting rows 0 and 1 disables both. Edit and remove are enabled for any
	 * non-empty selection, and edit acts on the first selected row.
	 */
	private void enabledisableButtons()
	{
		int[] selectedRows = iTable.getSelectedRows() ;
		if ( selectedRows.length <= 0)
		{
			iEditButton.setEnabled(false) ;
			iRemoveButton.setEnabled(false) ;
			iMoveUpButton.setEnabled(false);
			iMoveDownButton.setEnabled(false);
		}
		else
		{
			if (selectedRows.length == 1)
			{
				if (selectedRows[0] == 0)
					iMoveUpButton.setEnabled(false);
				else
					iMoveUpButton.setEnabled(true);
				
				if (selectedRows[0] == iTableModel.getRowCount()-1)
					iMoveDownButton.setEnabled(false);
				else
					iMoveDownButton.setEnabled(true);
			}
			else
			{
				iMoveUpButton.setEnabled(false);
				iMoveDownButton.setEnabled(false);
			}
			iEditButton.setEnabled(true) ;
			iRemoveButton.setEnabled(true) ;

  	      iDuplicateAction.setEnabled(true);
		}
	}
	
    /**
     * Popup-menu action that appends, for each selected row in selection order, the result of
     * UTL_TObjectCopier.Copy applied to that frame at the end of the list. With a single selected
     * row, the new row becomes the selection.
     */
    private class DuplicateAction extends AbstractAction
    {
        public DuplicateAction()
        {
          putValue(NAME, Loc.translate("applications.menuitem.DUPLICATE"));
        }
        public void actionPerformed(ActionEvent arg0)
        {
            int[] selectedRows = iTable.getSelectedRows() ;
            if ( selectedRows == null || selectedRows.length < 0 )
                return;
            
            int addedRow = -1;
            
            for (int i = 0; i < selectedRows.length; i++)
            {
               Hashtable temp = (Hashtable)UTL_TObjectCopier.Copy(iTableModel.getFrame(selectedRows[i]));
               addedRow = iTableModel.addFrame(temp);
            }
            // addedRow stays -1 only when no row was selected, because each addFrame call returns
            // the new row's index.
            if (selectedRows.length == 1 && addedRow != -1)
                iTable.setRowSelectionInterval(addedRow, addedRow);
        }
    }
	
	private class DeleteRowsAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if ( iRemoveButton.isVisible() && iRemoveButton.isEnabled() )
				iRemoveButton.doClick();
		}
	}
	
	/**
	 * Any insert, update, delete or full refresh marks the panel dirty and re-evaluates the
	 * buttons, since row indices and the row count may have changed.
	 */
	private class TableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent arg0)
        {
        	setDirty(true);
        	enabledisableButtons();
        }
	}

	/**
	 * Keeps the button states in step with the selection, including changes made through the
	 * keyboard or the popup.
	 */
	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent arg0)
		{
			enabledisableButtons() ;
		}
	}
	
	/**
	 * Every column receives the whole frame map from the model, and a per-column formatter picks
	 * the fields to show. Sorting is switched off on all four columns, so view rows keep matching
	 * the model indices that the actions pass straight to FramesTableModel.
	 */
	private class FramesTable extends BG_TListTable<Hashtable<String,Object>>
	{
		public static final int COLUMN_DEVICE = 0 ;
		public static final int COLUMN_DRUM = 1 ;
		public static final int COLUMN_MERGE_QUEUE = 2 ;
		public static final int COLUMN_DIMENSIONS = 3 ;

		public FramesTable(FramesTableModel model, boolean multiSelect)
		{
			super(model) ;
            
            setColumnCount(4);
            
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) ;

			setRowHeight(getRowHeight() + 4) ;
			setVisibleRowCount(10) ;
			
			TableColumn column = getColumnModel().getColumn(COLUMN_DEVICE) ;
			column.setCellRenderer(new BG_TTextTableRenderer(new DeviceFormatter())) ;
			column.setPreferredWidth(300) ;
			column.setHeaderValue(Loc.translate("cfsmergequeues.column.DEVICE")) ;
 			setSortable(COLUMN_DEVICE, false) ;
			
			column = getColumnModel().getColumn(COLUMN_DRUM) ;
			column.setCellRenderer(new BG_TTextTableRenderer(new DrumFormatter())) ;
			column.setPreferredWidth(300) ;
			column.setHeaderValue(Loc.translate("cfsmergequeues.column.DRUM")) ;
 			setSortable(COLUMN_DRUM, false) ;
			
			column = getColumnModel().getColumn(COLUMN_MERGE_QUEUE) ;
			column.setCellRenderer(new BG_TTextTableRenderer(new MergeQueueFormatter())) ;
			column.setPreferredWidth(300) ;
			column.setHeaderValue(Loc.translate("cfsmergequeues.column.MERGE_QUEUE")) ;
 			setSortable(COLUMN_MERGE_QUEUE, false) ;

			column = getColumnModel().getColumn(COLUMN_DIMENSIONS) ;
			column.setCellRenderer(new BG_TTextTableRenderer(new DimensionsFormatter())) ;
			column.setPreferredWidth(300) ;
			column.setHeaderValue(Loc.translate("cfsmergequeues.column.DIMENSIONS")) ;
 			setSortable(COLUMN_DIMENSIONS, false) ;

		}
		
        /**
         * When a popup is triggered on the table, a right click on an unselected row selects just
         * that row, and a click outside any row clears the selection, so Duplicate acts on what
         * was clicked. A right click on an already selected row keeps a multi-row selection
         * intact.
         */
        public java.awt.Point getPopupLocation(java.awt.event.MouseEvent event)
        {
            if ( event != null && event.isPopupTrigger() && event.getSource() == this ) {
                
                int row = rowAtPoint(event.getPoint());
                if (row != -1)
                {    
                    if ( !getSelectionModel().isSelectedIndex(row))
                        getSelectionModel().setSelectionInterval(row, row);
                }
                else
                {
                    if (!getSelectionModel().isSelectionEmpty())
                        getSelectionModel().clearSelection();
                }
            }
            return super.getPopupLocation(event);
        }

		/**
		 * Shows the device's display name for a stored id. It falls back to the raw id when no
		 * listed device matches or the device list cannot be loaded, and to the any-device
		 * placeholder for a missing or empty id. Each render may call getDevices, which queries
		 * the proxy only until the list is cached.
		 */
		private class DeviceFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
			public String getString(Hashtable<String, Object> o)
			{
				String deviceId = (String)o.get(DEVICE_NAME) ;

				if ( deviceId != null && !deviceId.isEmpty() )
				{
					try
					{
						DEV_TDevice device = getDevice(deviceId);
						return device == null ? deviceId : device.getName();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return deviceId ;
					}
				}
				else 
					return Loc.translate("cfsmergequeues.placeholdertext.ANY_DEVICE");
			}
		}

		/**
		 * Shows the stored drum name, or the any-drum placeholder when it is missing or empty.
		 */
		private class DrumFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
			public String getString(Hashtable<String, Object> o)
			{
				String drumname = (String)o.get(DRUM_NAME);
				if ( drumname != null && !drumname.isEmpty() )
					return drumname ;
				else 
					return Loc.translate("cfsmergequeues.placeholdertext.ANY_DRUM");
			}
		}

		/**
		 * Shows the stored merge-queue name, or the any-merge-queue placeholder when it is missing
		 * or empty.
		 */
		private class MergeQueueFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
			public String getString(Hashtable<String, Object> o)
			{
				String mqname = (String)o.get(MERGE_QUEUE_NAME);
				if ( mqname != null && !mqname.isEmpty() )
					return mqname ;
				else 
					return Loc.translate("cfsmergequeues.placeholdertext.ANY_MERGE_QUEUE");
			}
		}

		/**
		 * Reads the DIST_UNIT and DIST_PREC preferences once, when the table is built. When no
		 * preference model exists it falls back to millimetres with one fraction digit. Preference
		 * changes made afterwards do not reach this column.
		 */
		private class DimensionsFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
			private Unit iUserUnit ;
			private NumberFormat iUserFormat ;
			
            public DimensionsFormatter()
            {
            	String distUnit  ; 
            	Number distPrec  ;
            	if( PL_TPreferenceModel.getInstance()!=null )
            	{
            		distUnit = (String)PL_TPreferenceModel.getInstance().GetPreference("DIST_UNIT");
            		distPrec = (Number)PL_TPreferenceModel.getInstance().GetPreference("DIST_PREC");
            	} 
            	else  
            	{
            		distUnit = new String("mm");
            		distPrec = 1; 
            	}
                iUserUnit = BG_TMeasureFormatAdapter.toUnit(distUnit);
                iUserFormat = new BG_TDecimalRangeFormat();
                iUserFormat.setMinimumFractionDigits(0);
                iUserFormat.setMaximumFractionDigits(distPrec.intValue());
            }

            /**
             * Builds the text "top, bottom, left, right" followed by a space and the unit symbol,
             * and shows missing margins as zero. Example: top 5, bottom missing, left 2 and right
             * 2 give the four values 5, 0, 2 and 2 in that order. Each value is converted and
             * formatted with at most DIST_PREC fraction digits and no forced trailing zeros.
             */
            public String getString(Hashtable<String, Object> o)
			{
				String[] keys = {TOP_MARGIN, BOTTOM_MARGIN, LEFT_MARGIN, RIGHT_MARGIN} ;
				String s = new String() ;
				BG_TUnitFormat unitFormat = new BG_TUnitFormat(BG_TUnitFormatSymbols.getInstance()) ;

				for (int i=0; i < keys.length; i++)
				{
					Double margin = (Double)o.get(keys[i]) ;
					if ( margin == null )
						margin = new Double(0.) ;
					if (i > 0)
						s += ", " ;
					
					// Get the value of the margins in the unit the user had chosen to use
		  			 final Measure userRestrictedMargin = new Measure(margin, Unit.getMillimeterUnit()).convert(iUserUnit);
		  			 s += iUserFormat.format(userRestrictedMargin.getValue());
	
				}
				// insert user defined unit that was in use
				s += " " + ((UnitFormat) (Object) unitFormat).format(iUserUnit);
				
				// add if expose right margin is checked 
				Boolean exposeRightMargin = (Boolean) o.get(EXPOSE_RIGHT_MARGIN);
				// Boolean.TRUE.equals treats a null or missing flag as not exposed. In that case
				// no suffix is added.
				if ( Boolean.TRUE.equals(exposeRightMargin) )
					s += " (" + Loc.translate("cfsmergequeues.tablevalue.EXPOSED") + ")" ;

				return s ;
			}
		}

	}

	/**
	 * Holds the frames in a Vector in display order. getColumnCount reports one column while
	 * FramesTable sets up four view columns, and getValueAt returns the whole frame for any
	 * column. The per-column formatters then read the fields they need.
	 */
	private class FramesTableModel extends AbstractTableModel
	{
		private Vector<Hashtable<String,Object>> mFrames = new Vector<Hashtable<String, Object>>() ;
		
		public FramesTableModel()
		{
		}
		
		public Vector<Hashtable<String, Object>> getFrames()
		{
			return mFrames;
		}

		/**
		 * A null argument becomes an empty vector, so getRowCount and the other methods never see
		 * null. The full refresh event also clears the table selection.
		 */
		public void setFrames(Vector<Hashtable<String, Object>> frames)
		{
			mFrames = frames;
			if ( mFrames == null ) 
				mFrames = new Vector<Hashtable<String,Object>>() ;
			fireTableDataChanged() ;
		}

		public int getRowCount()
		{
			return mFrames.size() ;
		}

		public int getColumnCount()
		{
			return 1 ;
		}
		
		public Object getValueAt(int row, int column)
		{
			return mFrames.get(row) ;
		}
		
		public Hashtable<String, Object> getFrame(int row)
		{
			return mFrames.get(row) ;
		}
		
		/**
		 * Appends the frame at the end and returns its index, which is the size before the add.
		 * Example: with 3 frames, the new one becomes row 3.
		 */
		public int addFrame(Hashtable<String, Object> frame)
		{
			int row = mFrames.size() ;
			mFrames.add(frame) ;
			fireTableRowsInserted(row, row) ;
			return row ;
		}
		
		/**
		 * Replaces the frame at row. It fires a full data-changed event rather than a row update,
		 * which also drops the table selection.
		 */
		public void changedFrame(int row, Hashtable<String, Object> frame)
		{
			mFrames.set(row, frame) ;
			fireTableDataChanged() ;
		}
		
		public void removeFrame(int row)
		{
			mFrames.remove(row) ;
			fireTableDataChanged() ;
		}

		/**
		 * Builds a new vector with row and row - 1 swapped. row must be at least 1 and less than
		 * the size. Example: [A, B, C, D] with row 2 gives [A, C, B, D]. The model's vector is
		 * then replaced, not edited in place.
		 */
		public void moveFrameUp(int row)
		{
			Vector<Hashtable<String,Object>> tempvec = new Vector<Hashtable<String,Object>>();
			for(int i =0; i < row-1; i++)
				tempvec.addElement(mFrames.elementAt(i));
			
			tempvec.addElement(mFrames.elementAt(row));
			tempvec.addElement(mFrames.elementAt(row-1));
			
			for (int i= row+1; i< mFrames.size();i++)
				tempvec.addElement(mFrames.elementAt(i));
			
			mFrames = tempvec;
			fireTableDataChanged();
		}
	
		/**
		 * Builds a new vector with row and row + 1 swapped. row + 1 must be less than the size.
		 * Example: [A, B, C, D] with row 1 gives [A, C, B, D]. As with moving up, the model's
		 * vector is replaced.
		 */
		public void moveFrameDown(int row)
		{
			Vector<Hashtable<String,Object>> tempvec = new Vector<Hashtable<String,Object>>();
			for(int i=0; i< row; i++)
				tempvec.addElement(mFrames.elementAt(i));
			
			tempvec.addElement(mFrames.elementAt(row+1));
			tempvec.addElement(mFrames.elementAt(row));
			
			for(int i = row+2; i< mFrames.size();i++)
				tempvec.addElement(mFrames.elementAt(i));
			mFrames = tempvec;
			fireTableDataChanged();
		}
		
		
	}
	
	/**
	 * Modal dialog that edits one frame. It is static, so it finds devices only in the vector
	 * passed to it and reaches the server only through the two proxies it is given.
	 */
	private static class FrameDialog extends BG_TOptionDialog
	{
	    /**
	     * Smallest right margin, in the stored millimetres, allowed while the expose-right-margin
	     * box is checked.
	     */
	    private final static Double EXPOSE_RIGHT_MIN_MARGIN = 20.0 ;
	    
		private BG_TComboBox iDeviceName ;
		private BG_TComboBox iDrumName ;
		private BG_TComboBox<String> iMergeQueueName ;
		private BG_TFormattedTextField iTopMargin ;
		private BG_TFormattedTextField iBottomMargin ;
		private BG_TFormattedTextField iLeftMargin ;
		private BG_TFormattedTextField iRightMargin ;
        private BG_TCheckBox iExposeRightMargin ;
		private Hashtable<String, Object> iOldFrame ;
		private Vector<DEV_TDevice> mDevices;
		private DEV_TProxy iDevProxy;
		private PL_TProxy  iPlatesProxy;

		/**
		 * Drum names cached per device id. GetDrumNamesTask fills it on a worker thread and the
		 * event thread reads it; Hashtable's synchronized methods cover each single get and put.
		 */
		private Hashtable<String, Set<String>> iDrumNames ;

        /**
         * Kept apart from the format shared by the other three margin fields, so that the expose
         * checkbox changes only the right margin's minimum.
         */
        private BG_TMeasureFormatAdapter iRightMarginFormat ;
        
        
		/**
		 * Blocks until the user closes the dialog, because setVisible on a modal dialog returns
		 * only then. It returns getFrame's result. A null frame opens the dialog for a new frame
		 * with empty selections and zero margins.
		 */
		public static Hashtable<String, Object> edit(Window parent, Hashtable<String, Object> frame, Vector<DEV_TDevice> devices, DEV_TProxy devProxy, PL_TProxy platesProxy) throws Exception
		{
			FrameDialog dialog = new FrameDialog(parent, frame, devices, devProxy, platesProxy) ;
			dialog.pack() ;
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			return dialog.getFrame() ;
		}

		/**
		 * Keeps the dialog at least 350 pixels wide, however narrow its packed content is.
		 */
		public Dimension getPreferredSize()
		{
			Dimension s = super.getPreferredSize();
			s.width = Math.max(s.width, 350);
			return s;
		}
		
		
		private FrameDialog(Window parent, Hashtable<String, Object> frame, Vector<DEV_TDevice> devices, DEV_TProxy devProxy, PL_TProxy platesProxy) throws Exception
		{
			super(parent) ;
			setModal(true) ;
			iOldFrame = frame ;
			mDevices = devices;
			iDevProxy = devProxy;
			iPlatesProxy = platesProxy;

			// Set the dialog title.
			if (iOldFrame == null)
				setTitle(Loc.translate("cfsmergequeues.title.DEFINE_FRAME"));
			else
				setTitle(Loc.translate("cfsmergequeues.title.EDIT_FRAME"));
						
			// Must exist before build, which may start a GetDrumNamesTask that reads and fills
			// this cache.
			iDrumNames = new Hashtable<String, Set<String>>();
			build(frame) ;
		}
		
		/**
		 * Returns null only for the cancel option; any other option reads the controls into a new
		 * map. An empty string from a combo box is stored as it is and means "any". Margins come
		 * from the formatted fields as Doubles in millimetres.
		 */
		private Hashtable<String, Object> getFrame()
		{
			if ( BG_TOptionPane.Option.CANCEL.equals(getOption()))
				return null;

			String deviceName = (String) iDeviceName.getSelectedItem();
			String drumName = (String)iDrumName.getSelectedItem() ;
			String mqName = (String)iMergeQueueName.getSelectedItem() ;
			Double topMargin = (Double) iTopMargin.getValue() ;
			Double bottomMargin = (Double) iBottomMargin.getValue() ;
			Double leftMargin = (Double) iLeftMargin.getValue() ;
			Double rightMargin = (Double) iRightMargin.getValue() ;
			Boolean exposeRightMargin = iExposeRightMargin.isSelected() ;

			Hashtable<String, Object> frame = new Hashtable<String, Object>() ;
			frame.put(DEVICE_NAME, deviceName);
			frame.put(DRUM_NAME, drumName);
			frame.put(MERGE_QUEUE_NAME, mqName);
			frame.put(TOP_MARGIN, topMargin);
			frame.put(BOTTOM_MARGIN, bottomMargin);
			frame.put(LEFT_MARGIN, leftMargin);
			frame.put(RIGHT_MARGIN, rightMargin);
			frame.put(EXPOSE_RIGHT_MARGIN, exposeRightMargin);
			
			return frame;
		}

		/**
		 * Linear search of the dialog's own device vector by id. deviceId must not be null. It
		 * returns null for "" or for an id that is no longer listed, and callers treat null as any
		 * device.
		 */
		private DEV_TDevice getDevice(String deviceId)
		{
		    for (Iterator<DEV_TDevice> iterator = mDevices.iterator(); iterator.hasNext();) 
		    {
                DEV_TDevice device = iterator.next();
                if( deviceId.equals(device.getId()) )
                    return device;
            }
            
		    return null;
		}
		
        /**
         * Items in the device combo are ids. This renderer passes on the device name instead, the
         * placeholder for "", or the id itself when no listed device matches. It delegates to the
         * combo's original renderer so the look stays the same.
         */
        private class DeviceRenderer implements ListCellRenderer
        {
            private ListCellRenderer mDelegate ;

            public DeviceRenderer(ListCellRenderer delegate)
            {
                mDelegate = delegate ;
            }

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                String deviceName = null ;
                if( "".equals(value) )
                	deviceName = Loc.translate("cfsmergequeues.placeholdertext.ANY_DEVICE");
                else if ( value instanceof String )
                {
                    DEV_TDevice device = getDevice((String)value) ;
                    if ( device != null )
                        deviceName = device.getName() ;
                    else 
                        deviceName = (String)value ;
                }
                return mDelegate.getListCellRendererComponent(list, deviceName, index, isSelected, cellHasFocus) ;
            }
        }

	    /**
	     * Maps only "" to the any-drum placeholder and passes other strings through unchanged
	     * before delegating.
	     */
	    private class DrumRenderer implements ListCellRenderer
	    {
	        private ListCellRenderer mDelegate ;
	
	        public DrumRenderer(ListCellRenderer delegate)
	        {
	            mDelegate = delegate ;
	        }
	
	        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	        {
	            String drumName = null ;
	            if( "".equals(value) )
	            	drumName = Loc.translate("cfsmergequeues.placeholdertext.ANY_DRUM");
	            else if ( value instanceof String )
	            {
	            	drumName = (String)value ;
	            }
	            return mDelegate.getListCellRendererComponent(list, drumName, index, isSelected, cellHasFocus) ;
	        }
	    }
	    
        /**
         * Typed renderer used for the merge-queue combo: "" shows the given placeholder text, and
         * every other value is shown as it is.
         */
        private class PlaceholderRenderer implements ListCellRenderer<String>
        {
            private ListCellRenderer<? super String> mDelegate ;
            private String mPlaceholderText ;

            public PlaceholderRenderer(ListCellRenderer<? super String> delegate, String placeholderText)
            {
                mDelegate = delegate ;
                mPlaceholderText = placeholderText ;
            }

			public Component getListCellRendererComponent( JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus)
            {
				String text = value;
			    if ( "".equals(text) )
			    	text = mPlaceholderText;
	            return mDelegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus) ;
			}
		}
        
		/**
		 * Creates the controls, lays them out, then loads the frame's values and starts the
		 * background lookups. The device combo's listener is added only after the stored selection
		 * is set, so setting that selection does not start a second drum lookup.
		 */
		private void build(Hashtable<String, Object> frame) throws Exception
		{
		    Vector deviceNames = new Vector();
		    Vector vectDevices = new Vector();
		    vectDevices.addAll(mDevices);
		    // Orders devices by display name using the current locale's collation. The id list
		    // below keeps that order, with "" first for any device.
		    Collections.sort(vectDevices, new Comparator<DEV_TDevice>(){
			    	public int compare(DEV_TDevice obj1, DEV_TDevice obj2)
			    	{
			    		return Collator.getInstance().compare(obj1.getName(), 
			    											   obj2.getName());
			    	}	    	
		    });
		    
		    deviceNames.add("") ;
		    for (Iterator iter = vectDevices.iterator(); iter.hasNext();)
            {
                DEV_TDevice device = (DEV_TDevice) iter.next();
                deviceNames.add(device.getId());
            } 	
		    
			iDeviceName = new BG_TComboBox(deviceNames) ;
			iDeviceName.setRenderer(new DeviceRenderer(iDeviceName.getRenderer()));
			
			iDrumName = new BG_TComboBox() ;
			iDrumName.setRenderer(new DrumRenderer(iDrumName.getRenderer()));
			
			iMergeQueueName = new BG_TComboBox<String>() ;
			iMergeQueueName.setRenderer(new PlaceholderRenderer(iMergeQueueName.getRenderer(), Loc.translate("cfsmergequeues.placeholdertext.ANY_MERGE_QUEUE")));

		    // get the measurement settings for the distance configured by the user
	        String distUnit  ; 
	        Number distPrec  ;
	        if( PL_TPreferenceModel.getInstance()!=null )
	        {
	            distUnit = (String)PL_TPreferenceModel.getInstance().GetPreference("DIST_UNIT");
	            distPrec = (Number)PL_TPreferenceModel.getInstance().GetPreference("DIST_PREC");
	        } 
	        else  
	        {
	            distUnit = new String("mm");
	            distPrec = 1; 
	        }
	          
			
			// Margins are kept in millimetres, matching the values stored in the frame, and are
			// edited in the user's distance unit. A minimum of 0 keeps margins from going
			// negative.
			BG_TMeasureFormatAdapter sizeFormat = new BG_TMeasureFormatAdapter("mm", distUnit);
			sizeFormat.setMinimumValue(0.0);
			sizeFormat.setMinimumFractionDigits(0);
			sizeFormat.setMaximumFractionDigits(distPrec.intValue());

			iRightMarginFormat = new BG_TMeasureFormatAdapter("mm", distUnit);
			iRightMarginFormat.setMinimumValue(0.0);
			iRightMarginFormat.setMinimumFractionDigits(0);
			iRightMarginFormat.setMaximumFractionDigits(distPrec.intValue());
			
			iTopMargin = new BG_TFormattedTextField() ;
			iTopMargin.setFormat(sizeFormat);
			
			iBottomMargin = new BG_TFormattedTextField() ;
			iBottomMargin.setFormat(sizeFormat);
			
			iLeftMargin = new BG_TFormattedTextField() ;
			iLeftMargin.setFormat(sizeFormat);
			
			iRightMargin = new BG_TFormattedTextField() ;
			iRightMargin.setFormat(iRightMarginFormat);
			
			iExposeRightMargin = new BG_TCheckBox(Loc.translate("cfsmergequeues.checkbox.EXPOSE_RIGHT_MARGIN"));
			
			JLabel label1 = new JLabel(Loc.translate("cfsmergequeues.label.edit.device")) ;
			JLabel label2 = new JLabel(Loc.translate("cfsmergequeues.label.edit.drum")) ;
			JLabel label3 = new JLabel(Loc.translate("cfsmergequeues.label.edit.mq")) ;
			JLabel topLabel = new JLabel(Loc.translate("cfsmergequeues.label.edit.margins"), new BG_TImageIcon("margin-top"), SwingConstants.RIGHT) ;
            topLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			JLabel bottomLabel = new JLabel(new BG_TImageIcon("margin-bottom")) ;
			JLabel leftLabel = new JLabel(new BG_TImageIcon("margin-left")) ;
			JLabel rightLabel = new JLabel(new BG_TImageIcon("margin-right")) ;
			
			JPanel grid = new JPanel() ;
			grid.setOpaque(false) ;
			grid.setLayout(new BoxLayout(grid, BoxLayout.PAGE_AXIS)) ;
			grid.setBorder(new EmptyBorder(0, 32, 13, 32)) ;
			BG_TParameterGroup group = new BG_TParameterGroup(true);
			
			grid.add(new BG_TParameterContainer(group, iDeviceName, label1, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iDrumName, label2, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iMergeQueueName, label3, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iTopMargin, topLabel, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iBottomMargin, bottomLabel, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iLeftMargin, leftLabel, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iRightMargin, rightLabel, SwingConstants.TOP));
			grid.add(new BG_TParameterContainer(group, iExposeRightMargin, null, SwingConstants.TOP));

			JPanel content = new JPanel() ;
			content.setLayout(new BG_TPageBoxLayout()) ;
			content.add(grid) ;
			
			setContent(content) ;
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			
			// Initialize from data
			
			String deviceName = null;
			String drumName = null ;
			String mqName = null ;
			Double topMargin = 0. ;
			Double bottomMargin = 0. ;
			Double leftMargin = 0. ;
			Double rightMargin = 0. ;
			Boolean exposeRightMargin = null ;

			// Without a frame, every field starts empty or at zero. With a frame, missing keys
			// give null. The strings and the flag are normalised below, while null margins are
			// passed to the fields as they are.
			if ( frame != null)
			{
				deviceName = (String) frame.get(DEVICE_NAME);
				drumName = (String)frame.get(DRUM_NAME) ;
				mqName = (String)frame.get(MERGE_QUEUE_NAME) ;
				topMargin = (Double)frame.get(TOP_MARGIN) ;
				bottomMargin = (Double)frame.get(BOTTOM_MARGIN) ;
				leftMargin = (Double)frame.get(LEFT_MARGIN) ;
				rightMargin = (Double)frame.get(RIGHT_MARGIN) ;
				exposeRightMargin = (Boolean)frame.get(EXPOSE_RIGHT_MARGIN) ;
			}
			
			if (deviceName == null)
			    deviceName = "";
			
			if ( drumName == null )
				drumName = "" ;
			
			if ( mqName == null )
				mqName = "" ;
			
			if ( exposeRightMargin == null )
			    exposeRightMargin = Boolean.FALSE ;
			
			// A stored device id that is no longer listed is added as its own item so the
			// selection keeps it, and DeviceRenderer then shows the raw id.
			if (!deviceName.isEmpty() && getDevice(deviceName) == null)
				iDeviceName.addItem(deviceName);
			iDeviceName.setSelectedItem(deviceName);
			// The drum combo starts with just "" and the stored drum, so the current value shows
			// before GetDrumNamesTask replaces the items.
			iDrumName.addItem("") ;
			if (!drumName.isEmpty())
				iDrumName.addItem(drumName) ;
			
			iDrumName.setSelectedItem(drumName);
			
			iMergeQueueName.addItem("");
			if (!mqName.isEmpty())
				iMergeQueueName.addItem(mqName);
			iMergeQueueName.setSelectedItem(mqName);
			
			// A drum lookup runs only for a listed device that is not TIFF. For "" or an unlisted
			// id getDevice returns null, so no lookup runs at opening and the drum combo keeps its
			// initial items until the device changes.
			DEV_TDevice device = getDevice(deviceName);
			if (device != null && !"TIFF".equals(device.getCategory()))
			{
    			new GetDrumNamesTask(deviceName).execute() ;
    			getThrobber().setVisible(true) ;
			}
			
			// Merge-queue names do not depend on the device, so they are loaded every time the
			// dialog opens.
			new GetMergeQueueNamesTask().execute() ;

			iTopMargin.setValue(topMargin) ;
			iBottomMargin.setValue(bottomMargin) ;
			iLeftMargin.setValue(leftMargin) ;
			iRightMargin.setValue(rightMargin) ;
			iExposeRightMargin.setSelected(exposeRightMargin) ;

			// Example: a frame with the flag set and a right margin of 12.0 opens with 20.0 in the
			// right field, and that field's minimum is raised to 20.0.
			if ( exposeRightMargin )
	        {
			    if ( rightMargin == null || rightMargin < EXPOSE_RIGHT_MIN_MARGIN )
	                iRightMargin.setValue(EXPOSE_RIGHT_MIN_MARGIN);
	            
	            iRightMarginFormat.setMinimumValue(EXPOSE_RIGHT_MIN_MARGIN) ;
	        }	
	        	 
			iDeviceName.addActionListener(new DeviceNameActionHandler()) ;
            
			iExposeRightMargin.addActionListener(new ExposeRightMarginActionHandler()) ;
			
			// Runs last, after the items exist. It disables the drum combo and resets it to "" for
			// a TIFF device.
			updateDrumNameControl(device);
		}

		/**
		 * Runs on every selection change of the device combo after build has finished.
		 */
		private class DeviceNameActionHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent arg0)
			{
				String deviceId = (String)iDeviceName.getSelectedItem() ;
    			DEV_TDevice device = getDevice(deviceId);
    			
			    updateDrumNameControl(device);
			    
			    // no device ("any device") collects the drum names of all devices
			    if (device == null || !"TIFF".equals(device.getCategory())) 
			    {
			        // For "" the task gathers the drum names of all listed devices, and for an
			        // unlisted id getDrumNames yields an empty set. The throbber is shown only
			        // when this id has no cached names, though done hides it in every case.
			        new GetDrumNamesTask(deviceId).execute() ;
			        if ( !iDrumNames.containsKey(deviceId) )
			            getThrobber().setVisible(true) ;
			    }
			}
		}
		
		/**
		 * A null device, meaning any device or an unlisted id, leaves the drum combo enabled. A
		 * TIFF device clears the selection to "" and disables the combo.
		 */
		private void updateDrumNameControl(DEV_TDevice device)
		{
		    if (device == null)
			{
				iDrumName.setEnabled(true);
				return;
			}
			
			if ("TIFF".equals(device.getCategory()))
			{
				iDrumName.setEnabled(false);
				iDrumName.setSelectedItem("");
			}
			else
				iDrumName.setEnabled(true);
			
		}
		
		/**
		 * Checking the box raises a right margin below 20.0 to 20.0 and sets 20.0 as the field's
		 * minimum. Example: 5.0 becomes 20.0. Unchecking lowers the minimum back to 0 and leaves
		 * the current value as it is.
		 */
		private class ExposeRightMarginActionHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent arg0)
			{
				if ( iExposeRightMargin.isSelected() )
			    {
					Double rightMargin = (Double)iRightMargin.getValue() ;
					if ( rightMargin == null || rightMargin < EXPOSE_RIGHT_MIN_MARGIN )
			            iRightMargin.setValue(EXPOSE_RIGHT_MIN_MARGIN) ;
	                	
					iRightMarginFormat.setMinimumValue(EXPOSE_RIGHT_MIN_MARGIN) ;
			    }
			    else
			    {
			        iRightMarginFormat.setMinimumValue(0.) ;
			    }
			    	
			}
		}
	
		/**
		 * Fetches drum names off the event thread and puts them into the drum combo in done. No
		 * intermediate results are published.
		 */
		private class GetDrumNamesTask extends SwingWorker<Set<String>, Set<String>>
		{
			private String mDeviceId;
			
			public GetDrumNamesTask(String deviceId)
			{
				mDeviceId = deviceId;
			}

			@Override
			protected Set<String> doInBackground() throws Exception
			{
				Set<String> drumNames = new HashSet<String>() ;
	            // An empty id means any device: the result is the union over all listed devices.
	            // isCancelled is checked after each device, so a cancelled task returns the
	            // partial set.
	            if ( "".equals(mDeviceId) )
	            {
	                for (Iterator iterator = mDevices.iterator(); iterator.hasNext();) 
	                {
	                    DEV_TDevice device =  (DEV_TDevice) iterator.next(); 
		    			drumNames.addAll(getDrumNames(device.getId())) ;
	                    if ( isCancelled() ) return drumNames ;
	                }
	            }
	            else
	            {
	            	drumNames.addAll(getDrumNames(mDeviceId)) ;
	            }
				
				return drumNames;
			}
			
			@Override
			protected void done()
			{
				// Runs on the event thread. If the lookup threw, the list stays empty and the
				// combo holds only "".
				Set<String> set ;
				ArrayList<String> list = new ArrayList<String>() ;
				try
				{
					set = get() ;
					list.addAll(set) ;
					Collections.sort(list, Collator.getInstance()) ;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				// The selected drum is read before removeAllItems changes the selection, then
				// applied again after the new items are added.
				Object currentDrumName = iDrumName.getSelectedItem() ;

				iDrumName.removeAllItems();
				iDrumName.addItem("") ;
				for (int i=0; i < list.size(); i++)
					iDrumName.addItem(list.get(i)) ;
				
				if (currentDrumName != null )
				    iDrumName.setSelectedItem(currentDrumName);
				
				getThrobber().setVisible(false) ;
			}
			
			/**
			 * Results are cached in iDrumNames per device id, including an empty set when the
			 * proxy call fails, so a failing device is not asked again while this dialog is open.
			 * It returns a fresh set, so callers can add to it without changing the cache. The
			 * cache key is getId, while the proxy is called with getId2.
			 */
			private Set<String> getDrumNames(String deviceId)
			{
				Set<String> drumNames = new HashSet<String>();
							
				DEV_TDevice device = getDevice(deviceId);
				if (device == null ) return drumNames;
				
				Set<String> set = iDrumNames.get(deviceId) ;
				if ( set == null )
				{
					set = new HashSet<String>() ;
					try
					{	
						Vector<Hashtable<String,String>> vectDrums = (Vector<Hashtable<String,String>>) (Vector) iDevProxy.listDrumsCDI(device.getId2());
						for (Iterator<Hashtable<String,String>> iter = vectDrums.iterator(); iter.hasNext();) 
						{
							Hashtable<String, String> drum = iter.next();
						    set.add(drum.get("NAME"));
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
						
					iDrumNames.put(deviceId, set) ;
				}
				drumNames.addAll(set);
							
				return drumNames ;
			}
		}
		
        /**
         * Loads the merge-queue names from the plates proxy. A proxy failure is printed and yields
         * an empty list.
         */
        private class GetMergeQueueNamesTask extends SwingWorker<List<String>, List<String>>
        {
            @Override
            protected List<String> doInBackground() throws Exception
            {
                return getMergeQueueNames();
            }
            
            @Override
            protected void done()
            {
                List<String> list = null ;
                try
                {
                    list = get() ;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                
                if ( list == null )
                    list = new ArrayList<String>() ;
                
                // The current name is kept even when the server does not list it, so a frame keeps
                // its stored queue. Example: a stored "Q9" with server names ["Q2", "Q1"] gives
                // the items "", "Q1", "Q2", "Q9".
                Object currentMQName = iMergeQueueName.getSelectedItem() ;
                if ( currentMQName instanceof String
                        && !"".equals(currentMQName)
                        && !list.contains(currentMQName))
                {
                	list.add((String)currentMQName) ;
                }
                Collections.sort(list, Collator.getInstance()) ;

                iMergeQueueName.removeAllItems();
                iMergeQueueName.addItem("") ;
                for (int i=0; i < list.size(); i++)
                    iMergeQueueName.addItem(list.get(i)) ;
                
                if (currentMQName instanceof String)
                	iMergeQueueName.setSelectedItem(currentMQName);
            }
            
            private List<String> getMergeQueueNames()
            {
           		try {
               		return iPlatesProxy.ListMQNames();
           		} catch (Exception ex) {
           			ex.printStackTrace();
           			return Collections.emptyList();
           		}
            }
        }

	}
	
	/**
	 * One listener for all five buttons, which picks the branch by comparing the event source with
	 * the stored button fields.
	 */
	private class ActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource() ; 
			if (source == iAddButton)
			{
			    try 
			    {
			    	Hashtable<String, Object> frame;
					// create new dialog with empty data
			    	Window parent = SwingUtilities.getWindowAncestor(CFS_TMQFramesTable.this);
			    	Vector devices;
					try{
						devices = getDevices();
					} catch (Exception ex) 
					{
						ex.printStackTrace();
						devices = new Vector<DEV_TDevice>();
					}
					// A null frame opens the dialog for a new frame. On OK, the result is appended
					// and selected; on cancel, nothing changes.
					frame = FrameDialog.edit(parent, null, devices, getDevicesProxy(), getPlatesProxy());
					if ( frame != null )
					{
						int row = iTableModel.addFrame(frame);
						iTable.setRowSelectionInterval(row, row);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
						
			}
			else if (source == iEditButton)
			{
				editFrame();
			}
			else if (source == iRemoveButton)
			{
				deleteFrames();
			}
			else if (source == iMoveUpButton)
			{
				// The move buttons are enabled only when a single row is selected, so
				// getSelectedRow is that row. The selection then follows the moved frame to its
				// new index.
				int row = iTable.getSelectedRow();
				if (row != 0)
				{
					iTableModel.moveFrameUp(row);
					iTable.setRowSelectionInterval(row-1, row-1);
				}
			}
			else if (source == iMoveDownButton)
			{
				int row = iTable.getSelectedRow();
				if (row != iTableModel.getRowCount())
				{
					iTableModel.moveFrameDown(row);
					iTable.setRowSelectionInterval(row+1, row+1);
				}
			}
		}
	}
	
	private class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent me)
		{
			// A double click with the first mouse button edits the row, just as the Edit button
			// does.
			if (me.getButton() == 1 && me.getClickCount() == 2)
			{
				editFrame();
			}
		}

	}

    /**
     * Looked up in the resource container on each call. Any failure is thrown to the caller.
     */
    private static DEV_TProxy getDevicesProxy() throws Exception
    {
        return BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
    }
    
    private static PL_TProxy getPlatesProxy() throws Exception
    {
        return BG_TResourceContainer.getInstance().getResource(PL_TProxy.class);
    }

	/**
	 * The first call lists CDI devices and then TIFF devices and caches the combined vector.
	 * Exceptions reach the callers, which print them and fall back to an empty vector or the raw
	 * id.
	 */
	private Vector<DEV_TDevice> getDevices() throws Exception
    {
		if (iDevices == null)
		{
			// get all CDI Devices
			DEV_TProxy devProxy = getDevicesProxy() ;
			iDevices = devProxy.listDevices("CDI", false);
			//get all TIFF devices 
			Vector<DEV_TDevice> tiffDevices =  devProxy.listDevices("TIFF", false);
			iDevices.addAll(tiffDevices);
		}
		return iDevices;
    }
	
	/**
	 * Linear search of the cached device list. id must not be null. DeviceFormatter calls this for
	 * every rendered device cell.
	 */
	private DEV_TDevice getDevice(String id) throws Exception
	{
		for (DEV_TDevice device : getDevices())
		{
			if (id.equals(device.getId()))
                {
					return device;
                }
		}
		return null;
	}
}
