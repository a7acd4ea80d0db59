/*
 * Builds the Pages tab: a sortable two-column table that shows each file's name and page count.
 * SetData stores the data and calls Fill, which turns each file's hashtable into a row. When an
 * earlier object search for the GRX flags answered TRUE, Fill queries the file again and doubles
 * the count if the F_RSP bit is set. PagesModel serves those rows to the table. PageNrRenderer
 * writes counts as localized text, or "-" when a row has no count. Build runs in the constructor
 * because Fill relies on the table and header renderer it creates.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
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
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

// --------------------------------------------------------------------------------------
// This class is used to draw the Pages tab of the Summary object.
//
public class FI_TSumPages extends FI_ITab
{
	static
	{
		Loc.addDatabase( "summary" );
		Loc.addDatabase( "fileinfo" );
	};
	
	/**
	 * Column indexes used by every switch in PagesModel; sColCount is the number of columns the
	 * model reports.
	 */
	public static final short sColFileName = 0;
	public static final short sColNrOfPages = 1;
	public static final short sColCount = 2;

	JTable iTable;
	PagesModel iModel;

	FI_IData iData;
	JPanel iPanel;

	// to draw the arrows in the table header
	BG_TSortTableHeaderRenderer iHeaderRenderer;

	// Constructor
	public FI_TSumPages()
	{
		Build();
	}

	/**
	 * Returns false and leaves the table unchanged when the data's info is not a Vector.
	 */
	public boolean SetData(FI_IData aData)
	{
	    iData = aData;
	    return Fill();
	}

	public String getName()
	{	    
	    return Loc.translate("sum.name.PAGES");	    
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
		iTable.setDefaultRenderer(Integer.class, new PageNrRenderer());	
		iTable.setDefaultRenderer(String.class, new StringRenderer());
		
		iTable.getTableHeader().setReorderingAllowed(false);
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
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
		if (!(iData.getInfo() instanceof Vector))
			return false;

		Vector vTableData = ( Vector )iData.getInfo();

		Vector vecContent = new Vector( vTableData.size() );

		// One request hashtable is shared by every re-query in the loop below.
		Hashtable htUserContent = new Hashtable();

		// request the GRX flags through the object search (IOB)
		htUserContent.put( "IOB:GRX.Flags", BG_TAnyNull.sInstance );

		for ( Iterator iterator = vTableData.iterator() ; iterator.hasNext() ; ) 
		{
			Hashtable htData = (Hashtable)iterator.next();

			Hashtable rowData = new Hashtable( 2 );
			// The URL entry must be a BG_TURL: a missing entry throws NullPointerException and
			// another type throws ClassCastException.
			rowData.put("FileName", ((BG_TURL)htData.get("URL")).FileName());

			// Stays false unless the re-query succeeds and the flag bit is set; any exception from
			// the query leaves it false.
			boolean bChecked = false;
			if ( htData.get( "IOB?GRX.Flags" ) instanceof Boolean )
			{ // there was a request for the Flags from GRX when initializing the tab fields and the corresponding answer exists
				if ( ((Boolean)htData.get( "IOB?GRX.Flags" )) == Boolean.TRUE )
				{ // the object was found and we need to search it again to be able to read the flags
					BG_TURL url = (BG_TURL)htData.get("URL");

					try
					{ // the record has to be queried again to read the flags
						// Only the keys asked for in htUserContent are expected back, so the flags
						// come from this answer and not from htData.
						Hashtable htFullInfo = iDataProvider.queryFile( url.ToURI(), htUserContent );

						// The flag word is masked with F_RSP; a missing or non-numeric flag value
						// counts as 0, which gives false.
						bChecked = (getInt( htFullInfo, "IOB:GRX.Flags", 0 ) & FI_TSumData.F_RSP)
								== FI_TSumData.F_RSP ;
					}
					catch ( Exception ex )
					{ // it shouldn't happen
						ex.printStackTrace();
					}
				}
			}

			// if no Pages information is available a single page is assumed
			int nrPages = htData.get( "Pages" ) instanceof Vector ? ((Vector)htData.get("Pages")).size() - 1 : 1;

			// A row gets a count only if a Pages vector exists or NrPages is at least 1; otherwise
			// the key is absent and the cell shows "-". The Pages vector counts one less than its
			// size, so 5 entries give 4 pages.
			if ( htData.get( "Pages" ) instanceof Vector || getInt( htData, "NrPages", -1 ) >= 1 )
			{
				// Takes the larger of the two sources. Example: a Pages vector of 5 entries gives
				// 4, NrPages 6 gives 6, so the count is 6, or 12 when F_RSP is set. An empty Pages
				// vector gives -1, and with NrPages absent the default 1 wins.
				int maxPages = max2( nrPages, getInt(htData, "NrPages", 1 ) );
				
				rowData.put("NrOfPages", Integer.valueOf( bChecked ? 2 * maxPages : maxPages ));
			}
			
			vecContent.add( rowData );
		}
	
		iModel = new PagesModel(vecContent);


		// listen for mouse clicks on the header of the table
		iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));

		//set the model of the table
		iTable.setModel(iModel);

		// assign the width to be used for each column
		for ( int i = 0 ; i < iModel.getColumnCount() ; i++ )
		{
			// Columns are looked up by their translated header text, which the model returns from
			// getColumnName.
			iTable.getColumn(iTable.getColumnName(i)).setPreferredWidth(iModel.getColumnWidth(i));
		}
		
		return true;
	}

	public void BGFree()
	{
	}

	/**
	 * Sortable model over the row hashtables built by Fill; sorting is allowed on both columns.
	 */
	class PagesModel extends BG_ISortTableModel
	{
	    PagesModel( Vector data )
	    {
	        super.setTableData( data, true );
	    }

	    /**
	     * Returns null for the page column when Fill stored no count for that row.
	     */
	    public Object getRealValueAt(int row, int col)
		{
		    // get value for a table cell

			Hashtable rowData = (Hashtable)super.iTableData.get(row);
		    switch (col)
			{
				case sColFileName :
					return (String)rowData.get("FileName");
				case sColNrOfPages :
					return (Integer)rowData.get("NrOfPages");
			}
		    return null;
		}

	    public int getRowCount()
		{
			return super.iTableData.size();
	    }

	    public int getColumnCount()
		{
			return sColCount;
	    }

	    public Class getColumnClass(int col)
		{
		    // a special class for rendering is assigned to different columns depending of their value class
		    switch (col)
			{
				case sColFileName :
					return String.class;
				case sColNrOfPages :
					return Integer.class;
				default :
					return String.class;
		    }
		}
	    
	    /**
	     * Any index other than the two columns gets width 0.
	     */
	    public int getColumnWidth(int col)
		{
		    // supplies column width for the next column

		    switch(col)
			{
				case sColFileName :
					return 100;
				case sColNrOfPages :
					return 100;
			}
		    return 0;
		}

	    /**
	     * Unknown indexes get an empty header text.
	     */
	    public String getColumnName(int columnNr)
		{
		    switch ( columnNr )
			{
				case sColFileName :
					return Loc.translate("sum.col.filename");
				case sColNrOfPages :
					return Loc.translate("sum.col.nrofpages"); 
			}
			return "";
	    }

	    public Vector saveSelected( int[] pars1 )
		{
		    return null;
	    }

	    public void setSelected( Vector pars1, JTable pars2 )
		{
	    }

	    public boolean sortingAllowed( int pars1 )
		{
			return true;
	    }
	}

	class PageNrRenderer extends DefaultTableCellRenderer
	{
	    public PageNrRenderer()
		{
			super();
	    }

	    /**
	     * A count of 1 uses the singular label; any other count is passed as an argument to the
	     * plural label. Alignment and padding are set only when a count is present.
	     */
	    public Component getTableCellRendererComponent(JTable par1, Object par2, boolean par3, boolean par4, int par5, int par6)
		{
			super.getTableCellRendererComponent(par1, par2, par3, par4, par5, par6);
	    	
	    	if (par2 != null)
	    	{
				if (((Integer)par2).intValue() == 1)
					setText(Loc.translate("sum.lab.1page"));
				else
					setText(Loc.translate("sum.lab.pages", par2));
					
				setHorizontalAlignment(SwingConstants.LEFT);
				setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
	    	}
	    	else 
	    		setText("-");
	    		
			return this;
	    }
	}


	class StringRenderer extends DefaultTableCellRenderer
	{
	    public StringRenderer()
		{
			super();
	    }

	    public Component getTableCellRendererComponent(JTable par1, Object par2, boolean par3, boolean par4, int par5, int par6)
		{
			super.getTableCellRendererComponent(par1, par2, par3, par4, par5, par6);
	    	
			setText((String)par2);
			setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0, 3, 0, 3)));
	    		
			return this;
	    }
	}


	/**
	 * Any Number is cut down to int, so a Long 7 gives 7 and a Double 2.9 gives 2. A missing key
	 * or a value of another type returns aDefault.
	 */
	private static int getInt( final Hashtable params, final String key, final int aDefault)
	{
		final Object obj = params.get( key );

		if ( obj instanceof Number )
		{
			return ((Number)obj).intValue();
		}
		else
		{
			return aDefault;
		}
	}

	
	/**
	 * Returns b when the two are equal; used to pick the larger page count.
	 */
	public static int max2(final int a, final int b)
	{
		return a > b ? a : b;
	}
}
