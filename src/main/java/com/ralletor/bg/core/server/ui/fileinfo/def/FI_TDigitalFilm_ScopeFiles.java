/*
 * Shows the files a digital film refers to in a sortable two-column table (URL and file type) and
 * opens property dialogs for the selected rows. The constructor builds the widgets once, and
 * SetData stores the data and calls Fill, which asks the data provider for the film's "UsedRefs"
 * list and installs a new ScopeFilesDataModel on the table. The model works out each row's file
 * type only when that cell is first asked for and caches the translated result. Selecting rows
 * enables the properties button, whose handler opens one dialog for a single row or a summary
 * dialog for several. getInfoAsElement exports the same rows as XML.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
import com.ralletor.bg.core.server.ui.general.BG_ISortTableModel;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TSortTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FI_TDigitalFilm_ScopeFiles extends FI_ITab 
{
	/**
	 * Column indexes shared by the model's switch statements; sColCount must match the number of
	 * indexes, here 2.
	 */
	private static final short sColURL   = 0;
	private static final short sColFileType = 1;
	
	private static final short sColCount = 2;
	
	public FI_TDigitalFilm_ScopeFiles()
	{
		Build();
	}

	/**
	 * Sets the data shown by the tab and fills the table.
	 * @param aData
	 */
    public boolean SetData(FI_IData aData)
    {
    	// Stored before Fill runs, because Fill and the model's lazy type lookup both read iData.
    	iData = aData;
    	
    	return Fill();
    }
    
	public String getName()
	{
		return Loc.translate("fi.name.DF_ScopeFiles");
	}
    public JPanel getPanel()
    {
      return iPanel;
    }
	public void SetUnit(int unit)
	{
	}

    /**
     * The wrapped listener attached to the properties button, built in Build from an AL instance.
     */
    ActionListener iAL            = null;

	///////////////////////////////////////////////////////////////////////////////////////
	//
	// Privates functions
	//
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Build the visual widgets of the tab. Does not fill any data.
	 */
	private void Build()
	{
		iPanel    = new JPanel();
        iTable    = new JTable();
        
        iTable.setShowVerticalLines(false);
        // This call comes before any model is set, so the widths that count are the ones Fill sets
        // per column.
        iTable.sizeColumnsToFit(2);
        iTable.setColumnSelectionAllowed(false);
		// Every column reports String.class, so this renderer draws every cell.
		iTable.setDefaultRenderer(String.class, new StringRenderer());
        
		iTable.getTableHeader().setReorderingAllowed(false);
		iHeaderRenderer = new BG_TSortTableHeaderRenderer();
		iTable.getTableHeader().setDefaultRenderer(iHeaderRenderer);

        iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent aListSelectionEvent)
			{
				// Zero selected rows disables the button, and one or more enable it, so the
				// handler only runs with at least one row chosen.
				int selectedRows[] = iTable.getSelectedRows();
				
				if (selectedRows.length > 1)
				{
					iBProperties.setEnabled(true);
				}
				else if (selectedRows.length == 1)
				{
					iBProperties.setEnabled(true);
				}
				else
				{
					iBProperties.setEnabled(false);
				}
				
			}
		});			
		
        // The button gets the listener returned by FI_ITab.CursorController, which is handed both
        // the table and AL, instead of AL directly.
        iAL = FI_ITab.CursorController.createGlobalBusyActionListener(iTable, new AL());
        
        iBProperties = new BG_TButton(Loc.translate("fs.but.info"));  
        iBProperties.addActionListener(iAL);
        iBProperties.setActionCommand("Properties");
        iBProperties.setEnabled(false); // Default if nothing selected.
        
        JScrollPane lSP = new JScrollPane(iTable);
        // Matches the viewport colour to the table so the empty space below the last row looks
        // like part of the table.
        lSP.getViewport().setBackground(iTable.getBackground());

		// Put the table and the button on the panel
        iPanel.setLayout(new GridBagLayout());
		GridBagConstraints lGBC = new GridBagConstraints();

		lGBC.anchor = GridBagConstraints.NORTHWEST;
		lGBC.insets = new Insets(0,0,0,0);
		lGBC.weightx = 1;
		lGBC.weighty = 1;
		lGBC.fill = GridBagConstraints.BOTH;
		// The scroll pane sits in the first grid row and, with both weights at 1, takes all spare
		// space.
		iPanel.add(lSP, lGBC);
		// The shared Insets object is changed in place, so the button added next gets a 5-pixel
		// gap above it.
		lGBC.insets.top = 5;

		lGBC.anchor = GridBagConstraints.EAST;
		lGBC.gridy = 1;
		lGBC.weighty = 0; 
		lGBC.fill = GridBagConstraints.NONE;
		lGBC.insets.bottom = 0;
		// With weighty 0 and fill NONE the button keeps its natural size, pinned to the right
		// under the table.
		iPanel.add(iBProperties, lGBC);
        

	}
	
	private boolean Fill()
	{
		// Returns false, leaving the table as it was, when there is no URL, when "DFVersion" is
		// missing or not a BG_TUInt32, when the query throws, or when "UsedRefs" is not a
		// BG_TList.
		Hashtable  lInfo = (Hashtable)iData.getInfo();
		BG_TURL    lURL  = (BG_TURL)  lInfo.get("URL");
	
		if (lURL == null) return false;
		
		if (!lInfo.containsKey("DFVersion")) return false;
			if (!(lInfo.get("DFVersion") instanceof BG_TUInt32)) return false;

			Hashtable lHash = new Hashtable(1);			
			// The request holds one key, "UsedRefs", paired with the null marker, so only that
			// entry is asked for.
			lHash.put("UsedRefs", BG_TAnyNull.sInstance);	
			
			
			try
			{
				// lInfo is replaced by the query's answer, so the "UsedRefs" check below reads the
				// provider's reply, not the tab's input data.
				lInfo = iDataProvider.queryFile(lURL.ToURI(), lHash);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// No Error message
				return false;	
			}

			if (!(lInfo.get("UsedRefs") instanceof BG_TList)) return false;

			BG_TList lRefs = (BG_TList) lInfo.get("UsedRefs");
			
			// A new model is built on every successful Fill, so rows from earlier data are
			// dropped.
			iModel = new ScopeFilesDataModel(lRefs);

			iTable.setModel(iModel);
			iTable.getTableHeader().addMouseListener(iModel.getSortListener(iTable, iHeaderRenderer));
			
			for(int c = 0; c < iModel.getColumnCount(); c++)
			{
				int lIndex = c;

				TableColumn column = iTable.getColumn(iTable.getColumnName(lIndex));
				// Preferred widths are 350 for the URL column and 50 for the type column, about 7
				// to 1.
				column.setPreferredWidth(iModel.getColumnWidth(c));
			}
				
			// Fixes the width of the last column, the type column, so users can only resize the
			// URL column.
			int lIndex = iTable.getColumnCount() - 1;
			TableColumn column = iTable.getColumn(iTable.getColumnName(lIndex));
			column.setResizable(false);
			
			return true;
	}

	public void BGFree()
	{
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Action listener class
    //
    /////////////////////////////////////////////////////////////////////////////////////////////
    class AL implements ActionListener 
    {
      public void actionPerformed(ActionEvent aActionEvent) 
      {
        String lCommand = aActionEvent.getActionCommand();

        if ("Properties".equals(lCommand) && iTable.getSelectedRows().length >= 0)
        {
        	int selectedRows[] = iTable.getSelectedRows();
        	if (selectedRows.length==1)
        	{
        		// getURLAt maps the view row through the model's index array, so after a sort the
        		// URL still matches the row that was clicked.
        		BG_TURL       lURL = iModel.getURLAt(selectedRows[0]);

				if (FI_IData.fileExists(lURL, iData.getDataProvider()))
				{
					Frame lParent = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, iBProperties);

					try
					{
						// A single existing file gets its own info dialog, and anything it throws
						// is shown through iDelegate with the exception message.
						FI_TDialog.ShowInfo(lParent, true, new FI_TData(lURL, iData.getDataProvider()), iDelegate, false);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						iDelegate.error(lParent,Loc.translate("fs.err.FILEINFO", e.getMessage()));
					}
				}
				else
				{
					iDelegate.error(SwingUtilities.getAncestorOfClass(Frame.class, iTable), Loc.translate("fi.err.PROP_NOTFOUND", lURL.toString2(false)));
				}        		
       		
			} 	     

    		else
    		{
    			// Collects only the selected files that still exist; for example, with 3 rows
    			// selected and 1 missing, the summary covers the other 2.
    			ArrayList URLs = new ArrayList();
        		    			
    			for (int i=0; i<selectedRows.length;i++)
    			{
    				BG_TURL lURL = iModel.getURLAt(selectedRows[i]);
    				int index = iModel.getIndexes()[selectedRows [i]];

    				if (FI_IData.fileExists(lURL, iData.getDataProvider()))
    				{
    					URLs.add(lURL);
    				}
    			}
    			
    			if (!URLs.isEmpty())
    			{
    				BG_TURL[]   lURLs = (BG_TURL[]) URLs.toArray(new BG_TURL[URLs.size()]);
    				FI_TSumData lInfo = new FI_TSumData(lURLs, iData.getDataProvider());
    				
    				FI_TDialog.ShowInfo((Frame) SwingUtilities.getAncestorOfClass(Frame.class, iBProperties), true, lInfo, iDelegate, false);
    			}
    			else
    			{
    				// Shown only when none of the selected files exist.
    				iDelegate.error(iTable, Loc.translate("fi.err.PROPS_NOTFOUND"));
    			}
    		}

			// Runs after either branch, so the table is redrawn once the dialog or error call
			// returns.
			iTable.updateUI();
        }
      }      
    }    	
    
	/////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Cell renderer class
    //
    /////////////////////////////////////////////////////////////////////////////////////////////
	class StringRenderer extends DefaultTableCellRenderer 
	{
	   Color defaultColor;	
	   Color alertColor = new Color(255,0,0);
	   
	   public StringRenderer()
	   {
	      super();	
	      // Keeps the look's normal text colour so unselected cells can be put back to it after an
	      // alert cell changes it.
	      defaultColor = getForeground();
	   }

	   public Component getTableCellRendererComponent
	      (JTable table, Object value, boolean isSelected,	boolean hasFocus, int row, int column) 
	   {
		   super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		   
		   // Adds 3 pixels of padding on the left and right inside whatever border the base
		   // renderer set for this cell.
		   setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0,3,0,3)));
		   
		   if (isSelected) 
		   {
		   	   setForeground(table.getSelectionForeground());
		   } 
		   else if (value != null && value.equals(Loc.translate("fi.lab.no")))
		   {
		   	   setForeground(alertColor);
		   }
		   else
		   {
		   	   setForeground(defaultColor);
		   }
		   
		   setHorizontalAlignment(SwingConstants.LEFT);
	        
		   return this;
	   }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
    //
    // JTable model class
    //
    /////////////////////////////////////////////////////////////////////////////////////////////
	public class ScopeFilesDataModel extends BG_ISortTableModel 
	{
		public ScopeFilesDataModel(BG_TList aRefs)
		{
			Vector data = new Vector(aRefs.size());

			for (int i = 0; i < aRefs.size(); i++)
			{
				Hashtable lHash = new Hashtable(3);
				// Each row starts with just its URL; the "Type" entry is added later by setType.
				lHash.put("URL", aRefs.elementAt(i));
				data.add(lHash);
			}

			super.setTableData(data, true);
		}

		public void setType(int aRow, String aType)
		{
			Hashtable lHash = (Hashtable)iTableData.get(aRow);
			// A null type stores nothing, so the row keeps no "Type" key and the lookup is tried
			// again on the next request.
			if (aType != null)
			{
				// Types are translated under the "applications.filetypes." prefix, whose entries
				// come from the database that the static block loads.
				lHash.put("Type", Loc.translate("applications.filetypes."+aType));
			}
		}

		public int getColumnCount()
		{
			return sColCount;
		}
		
		public String getColumnName(int aColumn)
		{
			switch (aColumn)
			{
				case sColURL         : return Loc.translate("fi.external.col.url");
				case sColFileType    : return Loc.translate("fi.external.col.type");
													
				default              : return null;
			}
		}
		
	    /////////////////////////////////////////////////////////////////////////////////////////////
	    //
	    // Interface BG_ISortTableModel
	    //
	    /////////////////////////////////////////////////////////////////////////////////////////////
		public boolean sortingAllowed(int aColumn)
		{
			return true;
		}
		
		public int getColumnWidth(int aColumn)
		{
			switch (aColumn)
			{
				case sColURL         : return 350;
				case sColFileType    : return 50;
				
				default              : return 0;
			}
		}

		public BG_TURL getURLAt(int aRow)
		{
			if (iTableData == null) return null;
			
			// The view row is turned into a data row through iIndexes before the URL is read.
			Hashtable lHash = (Hashtable) iTableData.get(iIndexes[aRow]);
			BG_TURL lURL = (BG_TURL)lHash.get("URL");

			return lURL;
		}
		
		public Object getRealValueAt(int aRow, int aColumn)
		{	
			if (iTableData == null) return null;
			
			// Reads iTableData at aRow directly, without the iIndexes mapping that getURLAt
			// applies.
			Hashtable lHash = (Hashtable) iTableData.get(aRow);
			BG_TURL lURL = (BG_TURL)lHash.get("URL");

			switch (aColumn)
			{
				case sColURL         : return lURL.toString2(false);
				case sColFileType    : 
					// The first request for a row's type calls FI_IData.fileType and caches the
					// translation, so later redraws and sorts reuse it.
					if (!lHash.containsKey("Type"))
						setType(aRow, FI_IData.fileType(lURL, iData.getDataProvider()));
					return lHash.get("Type");

				default              : return null;
			}
		}
		
		public Class getColumnClass(int aColumn) 
		{
		    return String.class;
		}
		
		public boolean isCellEditable(int aRow, int aColumn)
		{
			return false;
		}
		
		public Vector saveSelected(int[] aRows)
		{
			return null;
		}
		
		public void setSelected(Vector aVector, JTable aTable)
		{
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//
	// Private Members
	//
	///////////////////////////////////////////////////////////////////////////////////////
	JPanel iPanel;
    JTable iTable;

    BG_TButton iBProperties;
	ScopeFilesDataModel iModel;
	BG_TSortTableHeaderRenderer iHeaderRenderer;
	
	FI_IData iData;
	
	static 
	{
		// Registers the "applications" translation database once, when the class loads, for the
		// file-type keys used by setType.
		Loc.addDatabase("applications");
	}

	/**
	 * Return the content of this tab as an xml element.
	 */
	@Override
	public Element getInfoAsElement(Document aDoc)
	{
		// Builds scopefiles, then table with a title and two column entries, then one
		// table_element per row holding two col/val pairs.
		Element ele = aDoc.createElement("scopefiles");

		Element talkTab = aDoc.createElement("table");
		appendTextElement(aDoc, talkTab, "title", getName());

		appendColumnElement(aDoc, talkTab, Loc.translate("fi.external.col.url"), "proportional-column-width(4)");
		// The export widths are 4 to 1, which differs from the on-screen 350 to 50 ratio.
		appendColumnElement(aDoc, talkTab, Loc.translate("fi.external.col.type"), "proportional-column-width(1)");

		int rows = iModel.getRowCount();

		// Rows are read by index from 0 up to the row count, in the order they are stored in the
		// model's data.
		for (int i = 0; i < rows; i++)
		{
			Element tableElement = aDoc.createElement("table_element");
			appendColElement(aDoc, tableElement, iModel.getRealValueAt(i,  0));
			appendColElement(aDoc, tableElement, iModel.getRealValueAt(i,  1));

			talkTab.appendChild(tableElement);
		}

		ele.appendChild(talkTab);
		return ele;
	}

	private void appendTextElement(Document aDoc, Element aParent, String aName, String aText)
	{
		Element el = aDoc.createElement(aName);
		el.appendChild(aDoc.createTextNode(aText));
		aParent.appendChild(el);
	}

	private void appendColElement(Document aDoc, Element aParent, Object aText)
	{
		Element el = aDoc.createElement("col");
		// String.valueOf turns a null cell, such as a type that could not be found, into the text
		// "null".
		appendTextElement(aDoc, el, "val", String.valueOf(aText));
		aParent.appendChild(el);
	}

	private void appendColumnElement(Document aDoc, Element aParent, String aName, String aWidth)
	{
		Element el = aDoc.createElement("column");
		appendTextElement(aDoc, el, "name", aName);
		appendTextElement(aDoc, el, "width", aWidth);
		aParent.appendChild(el);
	}
}
