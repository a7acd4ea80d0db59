/*
 * Swing panel for the hotfolder filter tab. It pairs a checkbox that turns filtering on and off
 * with a table of hotfolders, each with a check column, plus select-all and deselect-all buttons.
 * The inner table model takes its rows from the filter model's GetSelectionData and reads and
 * writes each row's check state through TM_THFModel. A single listener, AL, handles all three
 * controls. Build must run before Refresh, SetFiltering or SetEditable, because those methods use
 * the components it creates. Turning filtering off clears the model's whole selection.
 */
package com.ralletor.bg.core.server.monitor.application.tmfilters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class TM_THF
	extends FE_IFilterPanel
{
	/**
	 * Column indexes shared by the table model, the column setup in Build and the renderer.
	 */
	private static final short sColCheck = 0;
	private static final short sColName = 1;

	private JCheckBox iCBFilter;
	private JButton iBSelectAll;
	private JButton iBDeSelectAll;
	private HFTableModel iTableModel;
	private JLabel iLHotfolder;
	private JTable iTable;
	/**
	 * One listener serves both buttons and the checkbox; actionPerformed tells them apart by
	 * reference identity.
	 */
	private AL iAL = null;

public TM_THF( FE_TFilterModel iModel , String iName )
{
	super( iModel , iName );
}

/**
 * The listener is created first because the checkbox and the buttons register it. The table model
 * is created here, so the hotfolder list is first fetched during Build. The final
 * SetFiltering(false) starts the panel disabled with the selection cleared.
 */
public void Build()
{
	setOpaque(false);
	iAL = new AL();
	// Label keys pass through the inherited iLocFormat before translation; the button keys are
	// translated directly.
	iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(new String[] {"checkbox.allhf"})));
	iCBFilter.setOpaque(false);
	iLHotfolder = new JLabel(Loc.translate(iLocFormat.format(new String[] {"label.onlytasksin"})));
	iCBFilter.addActionListener(iAL);
	iCBFilter.setSelected( false );
	
	// the buttons "select all" / "deselect all"
	iBSelectAll = new JButton( Loc.translate( "filter.button.selectall" ) );
 	iBDeSelectAll = new JButton(Loc.translate( "filter.button.deselectall" ) );
	
	JPanel lPanelButtons = new JPanel();
	lPanelButtons.setOpaque(false);
	lPanelButtons.setLayout( new GridBagLayout() );
	// Select-all sits in row 0 with a 5px bottom gap and deselect-all in row 1. The glue in row 2
	// has weighty 1, takes all extra height and keeps the buttons at the top.
	GridBagConstraints lConstraints = new GridBagConstraints();
	lConstraints.gridx = 0;
	lConstraints.gridy = 0;
	lConstraints.weightx = 1.0f;
	lConstraints.fill = GridBagConstraints.HORIZONTAL;
	lConstraints.insets.bottom = 5;
	lPanelButtons.add( iBSelectAll , lConstraints );
	lConstraints.gridy++;
	lConstraints.insets.bottom = 0;
	lPanelButtons.add( iBDeSelectAll , lConstraints );
	lConstraints.gridy++;
	lConstraints.weighty = 1.0f;
	lPanelButtons.add( Box.createVerticalGlue() , lConstraints );
	
	//add the button actionlisteners
	iBSelectAll.addActionListener( iAL );
	iBDeSelectAll.addActionListener( iAL );
	
	
	iTableModel = new HFTableModel();
	iTable = new BG_TTable( iTableModel );
	// With no header and selection disabled, a click on a row only toggles its check cell.
	iTable.setTableHeader(null);
	iTable.setRowHeight(21);
	iTable.setRowSelectionAllowed( false );
	iTable.setColumnSelectionAllowed( false );
	iTable.setCellSelectionEnabled( false );
	
	// The check column is fixed at 25px, so the name column takes the remaining width.
	TableColumn lColumn = iTable.getColumnModel().getColumn( sColCheck );
	lColumn.setMinWidth( 25 );
	lColumn.setMaxWidth( 25 );
	
	lColumn = iTable.getColumnModel().getColumn( sColName );
	lColumn.setCellRenderer( new CellRenderer() );
	
	JScrollPane lPanel = new BG_TScrollPane( iTable );
	// The viewport is painted in the table's colour so the area below the last row matches the
	// rows.
	lPanel.getViewport().setBackground(iTable.getBackground());

    JPanel lmainPanel = new JPanel(new BorderLayout());
   	lmainPanel.setOpaque(false);
    lmainPanel.add( iCBFilter, BorderLayout.NORTH);
    lmainPanel.add( new JSeparator(), BorderLayout.CENTER);

    JPanel lTablePanel = new JPanel(new BorderLayout(2, 2));
    lTablePanel.setOpaque(false);
    lTablePanel.add( iLHotfolder, BorderLayout.NORTH );
    lTablePanel.add( lPanel, BorderLayout.CENTER );
    lTablePanel.add( lPanelButtons, BorderLayout.EAST );
	
	add( lmainPanel, BorderLayout.NORTH );
	add( lTablePanel, BorderLayout.CENTER );
	
	SetFiltering( false );
}

/**
 * Greys out hotfolder names whenever the checkbox is unchecked, reading its state on every paint.
 * This is why checkbox changes need a table repaint to show.
 */
private class CellRenderer
	extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(
		JTable pTable ,
		Object pValue ,
		boolean pSelected ,
		boolean pFocus ,
		int pRow ,
		int pCol )
	{
		JLabel lLabel = ( JLabel )super.getTableCellRendererComponent( pTable , pValue , pSelected , pFocus , pRow , pCol );
		lLabel.setBorder( new EmptyBorder( 0 , 5 , 0 , 0 ) );
		if( !iCBFilter.isSelected() )
			lLabel.setEnabled( false );
		else
			lLabel.setEnabled( true );
		return( lLabel );
	}
}

/**
 * Rows are a snapshot of the hotfolder list; check state is not stored here but asked of
 * TM_THFModel on each getValueAt.
 */
class HFTableModel
	extends AbstractTableModel
{

	private Vector iHotfolders;
	
	public HFTableModel()
	{
		super();
		// iModel is the panel's inherited filter model; its GetSelectionData result is cast to a
		// Vector.
		iHotfolders = ( Vector )iModel.GetSelectionData();
	}
	
	public void Refresh()
	{
		// Fetches the list again and repaints every row; Rebuild triggers this.
		iHotfolders = ( Vector )iModel.GetSelectionData();
		fireTableDataChanged();
	}
	
	/**
	* get the actual selectiondata
	*/
	public Vector GetHotFolders()
	{
		return( iHotfolders );
	}
	
	public boolean isCellEditable( int pRow , int pCol )
	{
		if( pCol == sColCheck )
			return( true );
		return( false );
	}
	
	public Object getValueAt( int pRow , int pCol )
	{
		// The check column reports IsSelected as a Boolean; the name column shows the BG_TURL's
		// toString2 text.
		Object lObj = iHotfolders.elementAt( pRow );
		if( pCol == sColCheck )
		{
			if( ( ( TM_THFModel )iModel ).IsSelected( lObj ) )
				return( Boolean.TRUE );
			else
				return( Boolean.FALSE );
		}
		return( ( ( BG_TURL )lObj ).toString2());
	}
	
	public Class getColumnClass( int column )
	{
		// Takes the class from row 0: Boolean for the check column, which gives a checkbox
		// renderer and editor, and String for the name column.
		return( getValueAt( 0 , column ).getClass() );
	}
	
	/**
	* method for making the checkbox work
	*/
	public void setValueAt( Object pValue , int pRow , int pCol )
	{
		// Only the check column is editable, so pValue is the toggled Boolean. Adding an already
		// selected hotfolder is ignored by the model.
		if( ( ( Boolean )pValue ).booleanValue() ) //check is checked
		{
			( ( TM_THFModel )iModel ).AddHotfolder( ( BG_TURL )iHotfolders.elementAt( pRow ) );
		}
		else
		{
			( ( TM_THFModel )iModel ).RemoveHotfolder( ( BG_TURL )iHotfolders.elementAt( pRow ) );
		}
		// A full refresh, so every check cell is redrawn from the model.
		fireTableDataChanged();
	}
	
	public int getColumnCount()
	{
		return( 2 );
	}
	
	public int getRowCount()
	{
		return( iHotfolders.size() );
	}
}

public void Rebuild()
{
	// Fetches the hotfolder list again without touching the selection.
	iTableModel.Refresh();
}

/* complete refresh using iModel */
public void Refresh()
{
	// While the checkbox is disabled, meaning the panel is not editable, the on-screen state is
	// left as it is.
	if (! iCBFilter.isEnabled())
		return;
	
	// get the filter
	try
	{
		// GetFilter returns null for both no selection and an empty selection, so the checkbox
		// ends up checked only when at least one hotfolder is selected.
		Vector hotfolders = ( Vector ) ( ( TM_THFModel )iModel ).GetFilter();
		if( hotfolders != null )
		{
			iCBFilter.setSelected( true );
			SetFiltering( true );
		}
		else
		{
			iCBFilter.setSelected( false );
			SetFiltering( false );
		}
	}
	catch( Exception e )
	{
		e.printStackTrace();
		Msg.error( iTable , Loc.translate( "filter.error.wrongtype" , GetName() ) );
		iCBFilter.setSelected( false );
		SetFiltering( false );
	}
	
}

public void Save()
	throws FE_ECouldNotSave
{

}

/**
 * Disabling clears the model's selection; enabling leaves the selection as it is.
 */
public void SetFiltering( boolean pFilter )
{
	iTable.setEnabled( pFilter );
	iBSelectAll.setEnabled( pFilter );
	iBDeSelectAll.setEnabled( pFilter );
	iLHotfolder.setEnabled(pFilter);
	if( !pFilter )
		( ( TM_THFModel )iModel ).DeselectAll();
}

public void SetEditable( boolean pEditable )
{
	// After the enabled state changes, Refresh syncs the checkbox again when editable; when not
	// editable, Refresh returns at once.
	iCBFilter.setEnabled( pEditable );
	Refresh();
}

private class AL
	implements ActionListener
{

	public void actionPerformed( ActionEvent ev )
	{
		Object lSrc = ev.getSource();
		// Select-all hands the table's current hotfolder list to the model; both branches repaint
		// so the check cells follow the model.
		if( lSrc == iBSelectAll )
		{
			( ( TM_THFModel )iModel ).SelectAll( iTableModel.GetHotFolders( ) );
			iTableModel.fireTableDataChanged();
		}
		else if( lSrc == iBDeSelectAll )
		{
			( ( TM_THFModel )iModel ).DeselectAll();
			iTableModel.fireTableDataChanged();
		}
		else if (lSrc == iCBFilter)
		{
			// Unchecking wipes the selection through SetFiltering, so checking again starts with
			// no hotfolder selected.
			boolean lSelected = iCBFilter.isSelected();
			
			SetFiltering(lSelected);
		}
	}
}

}
