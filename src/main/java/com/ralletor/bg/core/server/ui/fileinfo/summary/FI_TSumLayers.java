package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Layers tab: one row per layer of every file, plus a single row for each file that has no layers.
 */
public class FI_TSumLayers extends FI_ITab
{
	static
	{
		Loc.addDatabase( "summary" );
		Loc.addDatabase( "fileinfo" );
	};
	protected static String numberFormat = "###,###,###,##0.00";
	private static final BG_TImageIcon sPrintableIcon = BG_TImageIcon.LoadImageFor( "layer_printable_1" );
	private static final BG_TImageIcon sLockedIcon = BG_TImageIcon.LoadImageFor( "layer_locked" );
	
	private static final BG_TImageIcon sNotPrintableIcon = BG_TImageIcon.LoadImageFor( "layer_printable_0" );

	/**
	 * Column indices shared by the renderers, getRealValueAt, getColumnClass and getColumnWidth.
	 * sColProcStep must stay last, because getColumnCount hides it by returning sColCount - 1.
	 */
	public static final short sColFileName = 0;
	public static final short sColPrintable = 1;
	public static final short sColLocked = 2;
	public static final short sColName = 3;
	public static final short sColProcStep = 4;
	public static final short sColCount = 5;

	JTable iTable;
	LayerTableModel iModel;

	FI_IData iData;
	JPanel iPanel;
	BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	/**
	 * Set in Fill and read by getColumnCount. It must hold its final value before the model is put
	 * on the table.
	 */
	boolean containsProcessingSteps;

	public FI_TSumLayers()
	{
		Build();
	}

	public boolean SetData( FI_IData theData )
	{
		iData = theData;
		return Fill();
	}
	
	public String getName()
	{
		return Loc.translate( "fi.name.LAYERS" );
	}
	
	public JPanel getPanel()
	{
		return iPanel;
	}

	public void SetUnit(int i)
	{
	}

	private void Build()
	{
		iTable = new JTable();
		iTable.setShowVerticalLines(false);
		iTable.sizeColumnsToFit(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		iTable.setColumnSelectionAllowed(false);
		
		// will use the StringRenderer for String fields and the IconRenderer for all the others
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		iTable.setDefaultRenderer(Boolean.class, new IconRenderer());
		// With reordering off, the view column index equals the model index, which IconRenderer
		// compares against the column constants.
		iTable.getTableHeader().setReorderingAllowed(false);
		
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();		
		// Printable and locked headers show only these icons, because getColumnName returns null
		// for both.
		iHeaderRenderer.setIconHeader(sColPrintable, sPrintableIcon);
		iHeaderRenderer.setIconHeader(sColLocked, sLockedIcon);
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

		JScrollPane sc = new JScrollPane( iTable );
		sc.getViewport().setBackground(iTable.getBackground());
		
		iPanel = new JPanel();
		iPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints constraints = new GridBagConstraints();	
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		
		iPanel.add( sc, constraints );
	}

	private boolean Fill()
	{
		// a table is built around the file names vector of hashtables
		// since a file can contain more than 1 layer, each row in the built one will contain 1 layer + a reference to its file name
		if ( !( iData.getInfo() instanceof Vector ) )
			return false;

		Vector fileDetails = ( Vector )iData.getInfo();

		Vector tableData = new Vector();
		Hashtable details;
		Iterator fiIt, layerIt;

		// Reset before the scan so an earlier SetData cannot leave the processing-step column
		// visible.
		containsProcessingSteps = false;
		for ( fiIt = fileDetails.iterator() ; fiIt.hasNext() ; )
		{
			details = (Hashtable)fiIt.next();
			Object layersDetails = details.get( "Layers" );
			// The file gets one row holding only its name, and every other column shows "-".
			if ( layersDetails == null )
			{ // no layers at all
				Hashtable row = new Hashtable();
				row.put( "FileName", ((BG_TURL)details.get( "URL" )).FileName() );
				
				tableData.add( row );
			}
			else if ( layersDetails instanceof Vector && !((Vector)layersDetails).isEmpty() )
			{ // file having nrlayers
				for ( layerIt = ((Vector)layersDetails).iterator() ; layerIt.hasNext() ; )
				{
					Hashtable row = new Hashtable();
					row.put( "FileName", ((BG_TURL)details.get( "URL" )).FileName() );
					Hashtable layerDetails = (Hashtable) layerIt.next();
					// A single layer with a processing step is enough to show the column for all
					// rows. Layers without one get an empty cell.
					containsProcessingSteps = containsProcessingSteps || layerDetails.containsKey( "ProcStepsGroup" );
					row.put( "Layer", layerDetails );

					tableData.add( row );
				}
			}
			else
			{ // no layers
				// A Layers value that is not a Vector, or an empty Vector, is treated like a
				// missing one.
				Hashtable row = new Hashtable();
				row.put( "FileName", ((BG_TURL)details.get( "URL" )).FileName() );

				tableData.add( row );
			}
		}

		// Built only after containsProcessingSteps is settled, so the table reads the right column
		// count.
		iModel = new LayerTableModel( tableData );

		//set the model of the table
		iTable.setModel(iModel);

		// listen for mouse clicks on the header of the table
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

		// assign the width to be used for each column
		for ( int i = 0 ; i < iModel.getColumnCount() ; i++ )
		{
			// Widths are assigned by model index: 200, 20, 20, 500 and 200.
			iTable.getColumnModel().getColumn(i).setPreferredWidth( iModel.getColumnWidth(i) );
		}
		// the last column cannot be resized by the user
		iTable.getColumnModel().getColumn(iTable.getColumnCount()-1).setResizable(false);

		return true;	
	}

	/**
	 * Renderer for the columns containing Strings
	 */
	class StringRenderer extends DefaultTableCellRenderer
	{
		public StringRenderer()
		{
			super();
		}

		public Component getTableCellRendererComponent(JTable par1, Object par2, boolean par3, boolean par4, int par5, int par6)
		{
			super.getTableCellRendererComponent( par1, par2, par3, par4, par5, par6 );

			// Every value in a String column must be a String or null; anything else throws here.
			setText( (String)par2 );
			setBorder( new CompoundBorder( super.getBorder(), new EmptyBorder( 0, 3, 0, 3 ) ) );

			return this;
		}
	}

	/**
	 * Renderer for the columns when only a Boolean value is necessary
	 * If a column is printable or locked its cell is just populated with an icon
	 */
	public class IconRenderer extends DefaultTableCellRenderer
	{
		public IconRenderer()
		{
			super();
		}

		public Component getTableCellRendererComponent(JTable par1, Object par2, boolean par3, boolean par4, int par5, int par6)
		{
			super.getTableCellRendererComponent( par1, par2, par3, par4, par5, par6 );

			if ( par6 == sColPrintable )
			{ // the printable column has to show the printable icon if the layer is printable
				// A value that is not a Boolean gets no icon. This covers null from a missing key
				// and "-" from rows without layers.
				if ( par2 instanceof Boolean )
					if ( (Boolean)par2 )
						setIcon( sPrintableIcon );
					else
						setIcon( sNotPrintableIcon );
				else
					setIcon( null );
			}
			else if ( par6 == sColLocked )
			{ // the locked column has to show the locked icon if the layer is locked
				// Only true shows an icon. False and non-Boolean values leave the cell empty.
				if ( par2 instanceof Boolean && (Boolean)par2 )
					setIcon( sLockedIcon );
				else
					setIcon( null );
			}
			else
			{ // for other columns there shouldn't be any icon displayed
				setIcon( null );
			}

			setBorder( new CompoundBorder( super.getBorder(), new EmptyBorder( 0, 3, 0, 3 ) ) );
			// Text is cleared so the value's own text (true, false, "-") never appears next to the
			// icon.
			setText( null );

			return this;
		}
	}

	public void BGFree()
	{			
	}

	class LayerTableModel extends BG_ISortTableModel
	{
		LayerTableModel( Vector tableData )
		{
			super.setTableData( tableData, true );
		}

		private String getLocalizedProcessingStep( final String fullProcessingStep )
		{
			// A step with no translation falls back to its raw name. "Cut" becomes key
			// "tgc.processingstep.cut", and if translate hands that key back unchanged, "Cut" is
			// shown.
			String transKey = "tgc.processingstep." + fullProcessingStep.toLowerCase();
			String trans = Loc.translate( transKey );
			if ( trans.equals( transKey ) )
			{
				trans = fullProcessingStep;
			}
			return trans;
		}

		public Object getRealValueAt(int par1, int par2)
		{
			// overwritten BG_ISortTableModel get method
			// gets the value for a table cell
			Hashtable details = (Hashtable)iTableData.get( par1 );

			Hashtable layerDetails;
			if ( (layerDetails = (Hashtable)details.get( "Layer" )) != null )
			{ // row considered the layer is being processed
				switch ( par2 )
				{
					case sColFileName:
						return (String)details.get( "FileName" );
					case sColPrintable:
						return (Boolean)layerDetails.get( "Printable" );
					case sColLocked:
						return (Boolean)layerDetails.get( "Locked" );
					case sColName:
						return (String)layerDetails.get( "Name" );
					case sColProcStep:
					{
						// No group key gives an empty cell, and an empty group gives "-".
						// Hashtable holds no null values, so a key that is present always has a
						// non-null value.
						if ( !layerDetails.containsKey( "ProcStepsGroup" ) )
							return "";

						final String group = (String)layerDetails.get( "ProcStepsGroup" );
						if ( group.isEmpty() )
							return "-";
						
						final String groupTrans = getLocalizedProcessingStep( group );

						// Gives "Group - Type" only when the type is present and non-empty;
						// otherwise only the translated group is shown.
						if ( layerDetails.containsKey( "ProcStepsType" ) )
						{ // format: ProcessingStepsGroup - ProcessingStepsType
							final String type = (String)layerDetails.get( "ProcStepsType" );
							if ( !type.isEmpty() )
							{
								return groupTrans + " - " + getLocalizedProcessingStep( type );
							}
						}
						return groupTrans;
					}
					// Also reached for printable or locked when the layer lacks that key, which
					// the icon renderer shows as no icon.
					default:
						return null;
				}
			}
			else
			{ 
				switch ( par2 )
				{
					case sColFileName:
						return (String)details.get( "FileName" );
					// Rows without layers show "-" in every text column. The icon columns render
					// it as empty.
					default:
						// this row will be printed when we have files with no or 0 layers
						return "-";
				}
			}
		}
		
		public int getRowCount()
		{
			return iTableData.size();
		}

		public int getColumnCount() 
		{
			// Drops index 4 (sColProcStep) when no layer carries a processing-step group.
			return containsProcessingSteps ? sColCount : sColCount - 1;
		}

		public int getColumnWidth( int index )
		{
			// supplies column width for the column corresponding to index
			// the widths for each columns can set to a different value
			switch( index )
			{
				case sColFileName:
					return 200;
				case sColPrintable:
					return 20;
				case sColLocked:
					return 20;
				case sColName:
					return 500;
				case sColProcStep:
					return 200;
				default:
					return 50;
			}
		}


		// a special class for rendering is assigned to different columns depending of their value class
		public Class getColumnClass( int col )
		{
			switch ( col )
			{
				// Printable, locked and any unknown index go to IconRenderer through the Boolean
				// default renderer.
				case sColName:
				case sColFileName:
				case sColProcStep:
					return String.class;
				case sColLocked:
				case sColPrintable:
				default:
					return Boolean.class;
			}
		}

		/**
		 * Printable and locked return null, leaving their headers to the icons set in Build.
		 */
		public String getColumnName( int par1 )
		{
			switch ( par1 )
			{
				case sColFileName:
					return Loc.translate( "sum.col.filename" );
				case sColName:
					return Loc.translate( "fi.layers.name" );
				case sColProcStep:
					return Loc.translate( "fi.layers.procstep" );
			}
			return null;
		}

		public Vector saveSelected( int[] par1 )
		{
			return null;
		}

		public void setSelected( Vector par1, JTable par2 )
		{
		}

		public boolean sortingAllowed( int par1 )
		{
			return true;
		}
	}
}
