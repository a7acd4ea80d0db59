/*
 * Shows a two-column Swing table that pairs each station found in a step-and-repeat template with
 * the input file that replaces it, and keeps the pairing in the options model. Calling update()
 * first rebuilds the combo box of choices. The inner table model then queries the dependencies of
 * the template input, sorts and filters them, and fills the rows. The option vectors SRTemplates,
 * SRSubstitutedFileName and SRSubstitutedOutputName hold the row data by row index. The combo box
 * choices are mirrored by three parallel vectors in the outer class, so a selected combo index
 * maps to a file name and an output folder.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.pack.cadx.javaproxy.CAD_TProxy;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class
  STEP2K_TStepAndRepeatTable
  extends BG_TTable
{
	/**
	 * Pseudo-column outside the visible columns; getValueAt returns the 1-based row number for it.
	 */
	private static final int            COLUMN_INDEX               = -1;
	private static final int            COLUMN_TEMPLATE_FILENAME   = 0;
	private static final int            COLUMN_SUBSTITUION_FILENAME= 1;

	private STEP2K_TOptionsModel      iModel;
  private SN_TModel                 iTemplateModel;
  private SN_TTextFormat            iTemplateFormat;

	private StepAndRepeatTableModel   iTableModel;
	/**
	 * Cell editor for the substitution column; its item at position n is the label stored at n in
	 * iChoicesLoc, since addInTemplateCombo adds to the combo and the three vectors together and
	 * update() resets them together.
	 */
	private JComboBox<String>   iSubstitutionFiles;
	/**
	 * Parallel vectors holding the display label, file name and output folder (null when none) of
	 * each combo choice at the same index.
	 */
	private Vector<String>         iChoicesLoc;
	private Vector<String>         iChoicesFileName;
	private Vector<BG_TURL>        iChoicesOutputName;

	public
		STEP2K_TStepAndRepeatTable(STEP2K_TOptionsModel aModel, SN_TModel aSmartNameModel)
	{
    this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		// Must be set before the table model is created, because the model's constructor reads the
		// proxy provider from iModel.
		iModel = aModel;

    iTemplateModel  = aSmartNameModel;
    iTemplateFormat = new SN_TTextFormat(iTemplateModel);

		iTableModel      = new StepAndRepeatTableModel(this);

		setModel(iTableModel);

		iSubstitutionFiles = new JComboBox<String>();
		// The column exists only after setModel, which builds the column model from the model's
		// two columns.
		TableColumn column = getColumnModel().getColumn(COLUMN_SUBSTITUION_FILENAME);
		column.setCellEditor(new DefaultCellEditor(iSubstitutionFiles));
		// Sorting is switched off on every column, since rows map by index to positions in the
		// option vectors.
		for (int i=0; i<iTableModel.getColumnCount(); i++)
		{
			setSortable(i, false);
		}

		setVisibleRowCount(5);
	}

  public void
    setSubstitution(BG_TURL aBG_TURL, String aURL, int aRow, boolean aForce)
  {
    iTableModel.setSubstitution(aBG_TURL, aURL, aRow, aForce);
  }

  /**
   * aMode selects the form of the substitution cell: 0 readable name, 1 output folder plus name, 2
   * output URL, 3 raw file name.
   */
  public Object
    getSubstitution(int aRow,int aMode)
  {
    return iTableModel.getValueAt(aRow, 1, aMode);
  }

	public void
		update()
	{
		// The choice vectors are recreated and the combo emptied before the model refills them
		// through setSubstitution, so indexes in both restart at 0.
		iChoicesLoc = new Vector<String>();
		iChoicesFileName = new Vector<String>();
		iChoicesOutputName = new Vector<BG_TURL>();
		iSubstitutionFiles.removeAllItems();
		addInTemplateCombo(null, "", false); // don't substitute (always available as pos 0)
		iTableModel.update();
	}

	public void launch()
	{
	}

	private String
		makeNameReadable(String aSubsititutionFile)
	{
		return iTemplateFormat.format(aSubsititutionFile);
	}

	/**
	 * Returns the combo index of the choice for an output folder and file name, adding a new
	 * choice when none matches, or -1 when the output is the template input itself; with aForce
	 * the combo selection moves to that index, which setValueAt then reads.
	 */
	private int
		addInTemplateCombo(BG_TURL aOutputName, String aTemplateFileName, boolean aForce)
	{
		int    choice = -1;

    // An output equal to the template input URL is refused before any lookup, and the combo
    // selection is left unchanged even with aForce.
    if (iTableModel.isTemplateURL(aOutputName))
    {
      System.out.println("It is not allowed to select the S&R template URL for a substituted file");
      return choice;
    }

		// A choice matches when both output folders are null or both are equal, and the file names
		// are equal; the loop stops at the first match.
		for (int i=0; (choice<0) && (i<iChoicesFileName.size()); i++)
		{
			String fileName = iChoicesFileName.elementAt(i);
			BG_TURL outputName = null;
      if ((i < iChoicesOutputName.size()) && (iChoicesOutputName.elementAt(i) != null))
        outputName = iChoicesOutputName.elementAt(i);
			if ((outputName == null) || (aOutputName == null))
			{
				if ((outputName == null) && (aOutputName == null) && fileName.equals(aTemplateFileName))
					choice = i;
			}
			else
				if (outputName.equals(aOutputName) && fileName.equals(aTemplateFileName))
					choice = i;
		}

		if (choice < 0)
		{
			String choiceLoc = "";
			// Only the pair of a null output and an empty name gets the localized
			// do-not-substitute label.
			if ((aOutputName == null) && aTemplateFileName.equals(""))
				choiceLoc = Loc.translate("step2k.panel.caption.dontSubstitute");
			else
			{
				// With an output folder the label starts with its toString2 form and a slash.
				// Without one, a leading slash is stripped from the name, and the stripped name is
				// also what gets stored, e.g. "/a.sta" is kept as "a.sta".
				if (aOutputName != null)
					choiceLoc = aOutputName.toString2()+"/";
				else
				if (aTemplateFileName.startsWith("/"))
					aTemplateFileName = aTemplateFileName.substring(1);
				choiceLoc += makeNameReadable(aTemplateFileName);
			}
			// All three vectors and the combo grow together, so one index addresses the same
			// choice in each.
			iChoicesLoc.addElement(choiceLoc);
			iChoicesFileName.addElement(aTemplateFileName);
			iChoicesOutputName.addElement(aOutputName);
			choice = iChoicesFileName.size()-1;
			iSubstitutionFiles.addItem(choiceLoc);
		}
		if (aForce)
			iSubstitutionFiles.setSelectedIndex(choice);
		return choice;
	}


	/**
	 * Serves rows from the option vectors of iModel rather than from its own storage; iNrRows only
	 * tells Swing how many rows to show.
	 */
	private class
		StepAndRepeatTableModel
    extends AbstractTableModel
	{
		private JTable          iTable;
		private String[]        iColumnNames;
		private int                iNrRows = 0;
    private FS_TProxy   iFileServerProxy;
    private String      iServer;

		public
			StepAndRepeatTableModel(JTable aTable)
		{
			iTable = aTable;
			iColumnNames = new String[2];
			iColumnNames[0] = Loc.translate("step2k.panel.caption.stationsInTemplate");
			iColumnNames[1] = Loc.translate("step2k.panel.caption.substitutedFileName");
      // Host and file server proxy both come from the proxy provider; if getting the proxy fails
      // it stays null, and a later file-server query in update() then throws and leaves the table
      // empty.
      iServer = iModel.GetProxyProvider().GetHost();
      try
      {
        iFileServerProxy = iModel.GetProxyProvider().GetFileServerProxy();
      }
      catch (Exception e)
      {
        System.out.println("STEP2K_TStepAndRepeatTableModel - An error occurred while connecting to the file-server");
        e.printStackTrace();
      }
		}

		/**
		 * Builds the list of dependent items from the template input and passes it to
		 * initializeTable. The list holds strings for smart-name, CAD and JDF inputs and URLs from
		 * the file server, which listOfStrings tells apart. An exception before the list is built
		 * leaves it null, which empties the table.
		 */
		public void
			update()
		{
      BG_TList<Object>   dependentItems = null;

      boolean        listOfStrings = false;

      try
      {
        String inputFileName = (String)iModel.getOption("_SRInputfileNameForTemplate");

        // if there're templates in the input filename, no dependents can be retrieved
        if (SmartName.ContainsTemplates(inputFileName))
        {
          // A single placeholder caption becomes the only row.
          dependentItems = new BG_TList<Object>();
          listOfStrings = true;
          dependentItems.addElement(Loc.translate("step2k.panel.caption.stationInTemplateWithSN"));
        }
        else
        {
          //--- get the dependencies
          
          BG_TURL     inputFile = null;

          try
          {
            // A name that cannot be parsed leaves inputFile null, so no branch runs and the table
            // ends up empty.
            inputFile = BG_TURL.FromString2(inputFileName);
          }
          catch (Exception e)
          {
          }
          if (inputFile!=null)
          {
            String    extension = inputFile.Extension();
            if (    extension.equalsIgnoreCase(".MFG")
                 || extension.equalsIgnoreCase(".CF2")
                 || extension.equalsIgnoreCase(".DXF")
               )
            {
              // CAD inputs are asked for their designs; the connection is cancelled in the finally
              // block whether or not the query succeeds.
              CAD_TProxy     cadServer = new CAD_TProxy(iServer);
              try
              {
                Hashtable   results = cadServer.Query(inputFile);

                if (results.containsKey("DesignType"))
                {
                  BG_TUInt32      generalType = (BG_TUInt32)results.get("DesignType");
                  // Any DesignType other than 3 only warns; the designs are still listed.
                  if (generalType.intValue() != 3)
                    Msg.warning(iTable, Loc.translate("step2k.panel.warning.nolayout"));
                }

                if (results.containsKey("Designs"))
                {
                  BG_TList<Object>    list = (BG_TList<Object>)results.get("Designs");
                  dependentItems = new BG_TList<Object>();
                  listOfStrings = true;
                  for (int j=0; j<list.size(); j++)
                  {
                    Hashtable   entry = (Hashtable)list.elementAt(j);
                    if (entry.containsKey("PrintItems"))
                    {
                      BG_TList<Object>    printItems = (BG_TList<Object>)entry.get("PrintItems");
                      for (int i=0; i<printItems.size(); i++)
                      { 
                        // Each print item adds one row: the bare design name when the item is
                        // empty or equal to the name, else "name - item", e.g. design "Box" with
                        // items "" and "Lid" gives "Box" and "Box - Lid".
                        if (((String)printItems.elementAt(i)).equals("")||((String)printItems.elementAt(i)).equals(entry.get("Name")))
                        {
                          dependentItems.addElement(entry.get("Name"));
                        }
                        else
                          dependentItems.addElement((String)entry.get("Name")+" - "+(String)printItems.elementAt(i));
                      }
                    }  
                  }
                }
              } catch (Exception e) {
                System.out.println("STEP2K_TStepAndRepeatTableModel - An error occurred while connecting to the cad-server");
                e.printStackTrace();
              } finally {
                if (cadServer != null)
                  cadServer.CancelConnection();
              }
            } else if (extension.equalsIgnoreCase(".JDF")) {
          	  // For JDF inputs each entry of Designs adds its Name as a row string.
          	  Hashtable   jdfResponse = Finder.getJDFServer().infoJDF(inputFile, "jdf.infohandler.packstripping");
          	  if (jdfResponse.containsKey("Designs"))
          	  {
          		  Object o = jdfResponse.get("Designs");
          		  if (o instanceof BG_TList)
          		  {
                  listOfStrings = true;                            
          			  BG_TList<?>   designs = (BG_TList<?>)o;
          			  dependentItems = new BG_TList<Object>();
          			  for (int j=0; j<designs.size(); j++)
          			  {
          				  Hashtable   info = (Hashtable)designs.elementAt(j);
          				  dependentItems.addElement(info.get("Name"));
          			  }
          		  }
          	  }
            	inputFile = null;
            } 
            else
            {
              //--- query the file to find its dependencies
              Hashtable       query = new Hashtable();
              // Other inputs are asked for their extended dependency list; entries whose Ext is
              // "mark" are left out and the rest add their URL, so here the items are not strings.
              query.put("DependenciesEx",BG_TAnyNull.sInstance);

              Hashtable       results = null;
              results = iFileServerProxy.Query(inputFile,query);
              if (results.containsKey("DependenciesEx"))
              {
                Object          obj = results.get("DependenciesEx");
                if (obj instanceof BG_TList)
                  {
                  BG_TList<?>     dependencyList = (BG_TList<?>)obj;
                  dependentItems = new BG_TList<Object>();
                  for (int i=0;i<dependencyList.size();i++)
                  {
                    Hashtable       entry = (Hashtable)dependencyList.elementAt(i);
                    
                    if ((entry.containsKey("Ext"))&&( ((String)entry.get("Ext")).equals("mark")))
                      {
                      System.out.println("Skipping mark " + entry.get("URL"));
                    }
                    else
                      {
                      dependentItems.addElement(entry.get("URL"));
                    }
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        System.out.println("STEP2K_TStepAndRepeatTableModel - An error retrieving the dependencies.");
        e.printStackTrace();
      }
		  initializeTable(dependentItems,listOfStrings);
		}

		/**
		 * Sorts the items, keeps those that are strings or files of a station-like type, assigns
		 * each kept row a substitution and writes the three option vectors back. Existing entries
		 * of SRSubstitutedFileName and SRSubstitutedOutputName are reused by row index, so earlier
		 * choices carry over on a refresh as long as rows keep the same order.
		 */
		private void
			initializeTable(BG_TList<Object> aDependentItems, boolean aDependentItemsAreStrings)
		{
			int			fileInfoIdx;
      BG_TFileInfo[]	fileInfo;
			String			fileName;
		  String      fileExtension;

			// The old rows are reported deleted before the option vectors are rewritten.
			clearTable();

			//--- bubble sort the pages
      if (aDependentItems == null) // something failed, e.g. the input can't be handled
      {
        // All three options are reset to empty vectors, so getValueAt finds no rows.
        iModel.setOption("SRTemplates", new Vector());
        iModel.setOption("SRSubstitutedFileName", new Vector());
        iModel.setOption("SRSubstitutedOutputName", new Vector());
        return;
      }
      int    j = aDependentItems.size();
			// Compares every pair and swaps those out of order, giving case-insensitive ascending
			// order; strings compare as they are and URLs by file name, e.g. "b.sta" and "A.grs"
			// end as "A.grs", "b.sta".
			for (int i=0; i<j-1; i++)
			{
				for (int k=i+1; k<j; k++)
				{
          if (aDependentItemsAreStrings)
          {
            String      s1 = (String)aDependentItems.elementAt(i);
            String      s2 = (String)aDependentItems.elementAt(k);
            if (s1.toLowerCase().compareTo(s2.toLowerCase()) > 0)
            {
              s1 = (String)aDependentItems.elementAt(i);
              s2 = (String)aDependentItems.elementAt(k);
              aDependentItems.setElementAt(s1, k);
              aDependentItems.setElementAt(s2, i);
            }
          }
          else
          {
            String      s1 = ((BG_TURL)aDependentItems.elementAt(i)).FileName();
            String      s2 = ((BG_TURL)aDependentItems.elementAt(k)).FileName();
            if (s1.toLowerCase().compareTo(s2.toLowerCase()) > 0)
            {
              BG_TURL    v1   = (BG_TURL)aDependentItems.elementAt(i);
              BG_TURL    v2   = (BG_TURL)aDependentItems.elementAt(k);
              aDependentItems.setElementAt(v1, k);
              aDependentItems.setElementAt(v2, i);
            }
          }
				}
			}

      Vector<Object>       finalTemplates = new Vector<Object>();
			// Both vectors are cast and then updated in place; columnSize is the row index into
			// them.
			Vector<String>       replacementFiles = (Vector<String>)iModel.getOption("SRSubstitutedFileName");
			Vector<BG_TURL>      replacementOutputs = (Vector<BG_TURL>)iModel.getOption("SRSubstitutedOutputName");

      fileInfo = iModel.getInputs();

			fileInfoIdx = 0;
			int    columnSize = 0;
			// Each item has its own try, so an item that throws is skipped and the loop goes on.
			for (int i=0; i<j; i++)
			try
			{
        fileExtension = "";

        if (!aDependentItemsAreStrings)
        {
          BG_TURL         dependent = (BG_TURL)aDependentItems.elementAt(i);
          fileExtension = dependent.Extension();
          fileName = dependent.FileName();
          // A PDF that the file server reports as type PDFSC is treated as .PDFSC; both extensions
          // qualify below.
          if (fileExtension.equalsIgnoreCase(".PDF"))
          {
            try
            {
              if (Finder.getFileServer().IsOfType(dependent, "PDFSC"))
                fileExtension = ".PDFSC";
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
        else
          fileName = (String)aDependentItems.elementAt(i);
        System.out.println("handling template " + fileName);

				// Only items that pass this test become rows; columnSize counts them and is the
				// row index, while i indexes all items.
				if (aDependentItemsAreStrings 
            || fileExtension.equalsIgnoreCase(".GRS")
            || fileExtension.equalsIgnoreCase(".STA")
            || fileExtension.equalsIgnoreCase(".PDFSTA")
            || fileExtension.equalsIgnoreCase(".PDFSC")
            || fileExtension.equalsIgnoreCase(".PDF"))
				{
          System.out.println("index = "+i+" - "+aDependentItems.elementAt(i));
          System.out.println("fileInfoIdx     = "+fileInfoIdx);
          System.out.println("columnSize      = "+columnSize);
          System.out.println("fileInfo.length = "+fileInfo.length);

					finalTemplates.addElement(aDependentItems.elementAt(i));

					String	substitutionFile = null;
          BG_TURL substitutionOutput = null;
          // With no stored substitution for this row, an input whose file name equals the template
          // name, ignoring case, is chosen; if several match, the last one wins.
          if (columnSize >= replacementFiles.size())
          {
            for (int k=0; k<fileInfo.length; k++)
            {
              BG_TURL fileURL = fileInfo[k].GetURL();
              System.out.println("comparing with "+fileURL+" "+fileURL.FileName());
              String fileInfoURL = fileURL.FileName();
              if (fileInfoURL.equals(""))
                System.out.println("empty file name");
              if (fileInfoURL.equalsIgnoreCase(fileName))
              {
                System.out.println("name match !!!");
                substitutionFile = fileURL.FileName();
                substitutionOutput = fileURL.Parent();
              }
            }

            // Otherwise inputs are handed out in turn from fileInfoIdx, wrapping around and
            // skipping inputs without a parent folder until back at the start. For example, with
            // three inputs the first unmatched rows take inputs 0, 1 and 2, and the fourth takes 0
            // again. With no inputs the row gets "< file/>" and a null output.
            if (substitutionFile == null)
            {
              BG_TURL fileURL = null;
              String fileInfoURL = "< file/>";

              int     iCurBroswePos = fileInfoIdx;
              if (fileInfoIdx < fileInfo.length)
              {
                do
                {
                  fileURL = fileInfo[fileInfoIdx].GetURL();
                  fileInfoIdx = (fileInfoIdx + 1) % fileInfo.length;
                  fileInfoURL = fileURL.FileName();
                  substitutionOutput = fileURL.Parent();
                } while ((substitutionOutput == null) && (fileInfoIdx != iCurBroswePos));
              }
              substitutionFile = fileInfoURL;
            }
          }
          else
          {
            // A stored substitution for this row is kept; its output is null if the output vector
            // is shorter or holds null there.
            substitutionFile = replacementFiles.elementAt(columnSize);
            if ((columnSize < replacementOutputs.size()) && (replacementOutputs.elementAt(columnSize) != null))
              substitutionOutput = replacementOutputs.elementAt(columnSize);
          }

          // The chosen values are written at the row index, or appended when the vectors are still
          // too short.
          if (columnSize < replacementFiles.size())
					  replacementFiles.setElementAt(substitutionFile, columnSize);
					else
					  replacementFiles.addElement(substitutionFile);

          if (columnSize < replacementOutputs.size())
            replacementOutputs.setElementAt(substitutionOutput, columnSize);
          else
            replacementOutputs.addElement(substitutionOutput);

          System.out.println(i+" - "+replacementFiles.elementAt(columnSize));
          System.out.println(i+" - "+replacementOutputs.elementAt(columnSize));

					System.out.println("Templates < model: "+replacementOutputs.elementAt(columnSize)+" - "+replacementFiles.elementAt(columnSize));
					// Forcing adds the choice to the combo and selects it, and setValueAt then
					// stores the selected combo choice, so the values finally kept for the row are
					// those of that choice.
					setSubstitution(replacementOutputs.elementAt(columnSize), replacementFiles.elementAt(columnSize), columnSize, true);

					columnSize++;
				}

				if (fileInfoIdx >= fileInfo.length)
				{
					fileInfoIdx = 0;
				}
			}
			catch(Exception e)
			{
        e.printStackTrace();
			}

			// When there is exactly one substitution per row, a trailing "< file/>" entry is
			// appended, leaving the vector one longer than the row count.
			if (replacementFiles.size() == columnSize)
 			{
        replacementFiles.addElement("< file/>");
			}

			setTooltip(COLUMN_TEMPLATE_FILENAME);
			setTooltip(COLUMN_SUBSTITUION_FILENAME);

			iModel.setOption("SRTemplates",
				finalTemplates);
			iModel.setOption("SRSubstitutedFileName",
				replacementFiles);
			iModel.setOption("SRSubstitutedOutputName",
					replacementOutputs);

			// The row count is set only after the options hold the new vectors, so getValueAt
			// reads complete data for the inserted rows.
			iNrRows = columnSize;
			fireTableRowsInserted(0, getRowCount()-1);
		}

		public boolean
			isCellEditable(int aRow, int aColumn)
		{
			if (aColumn == COLUMN_SUBSTITUION_FILENAME)
				return true;
			return false;
		}

		private void
			setTooltip(int aColumn)
		{
			((DefaultTableColumnModel)getColumnModel()).getColumn(aColumn).setCellRenderer(new BG_TDefaultTableCellRenderer());
		}

    /**
     * aForce adds and selects the combo choice first; setValueAt then copies the selected choice
     * into the option vectors.
     */
    public void
      setSubstitution(BG_TURL aBG_TURL, String aURL, int aRow, boolean aForce)
    {
      try {
        if (aForce)
          addInTemplateCombo(aBG_TURL, aURL, true);
        setValueAt(aBG_TURL, aRow, COLUMN_SUBSTITUION_FILENAME);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

		/**
		 * The value argument is not used; the row gets the file name and output of the combo's
		 * selected choice. With no selection the index is -1, the lookup throws and is printed,
		 * and the cell is still reported updated.
		 */
		public void
			setValueAt(Object aValue, int aRow, int aColumn)
		{
			if (aColumn == COLUMN_SUBSTITUION_FILENAME)
			try
			{
				int     choice = iSubstitutionFiles.getSelectedIndex();

        String stringVal = iChoicesFileName.elementAt(choice);
        BG_TURL bgTURLVal = iChoicesOutputName.elementAt(choice);

        Vector  filesPerTemplate = (Vector<String>)iModel.getOption("SRSubstitutedFileName");
        Vector  outputPerTemplate = (Vector<BG_TURL>)iModel.getOption("SRSubstitutedOutputName");

        filesPerTemplate.setElementAt(stringVal, aRow);
        outputPerTemplate.setElementAt(bgTURLVal, aRow);
			}
			catch (Exception e)
      {
        e.printStackTrace();
      }
			fireTableCellUpdated(aRow, aColumn);
		}

		/**
		 * Reports the current rows deleted and zeroes the count; with no rows it does nothing.
		 */
		public synchronized void
			clearTable()
		{
			if (iNrRows > 0)
			{
			  fireTableRowsDeleted(0, iNrRows-1);
			  iNrRows = 0;
			}
		}

    /**
     * True only when the template input option holds a BG_TURL equal to aURL; when the option
     * holds a string, as update() reads it, the result is false.
     */
    public boolean
      isTemplateURL(BG_TURL aURL)
    {
      Object templateObj = iModel.getOption("_SRInputfileNameForTemplate");
      if ((templateObj instanceof BG_TURL) && (aURL != null) && (aURL.equals(templateObj)))
        return true;
      return false;
    }


    public int
			getColumnCount()
		{
			return iColumnNames.length;
		}

		public int
			getRowCount()
		{
			return iNrRows;
		}

		public String
			getColumnName(int aColumn)
		{
			return iColumnNames[aColumn];
		}

		public Object
			getValueAt(int aRow, int aColumn)
		{
      return getValueAt(aRow, aColumn, 0);
    }

    /**
     * The template column gives the file name of a URL item in mode 0 and the URL itself
     * otherwise. For the substitution column, modes 2 and 3 return the stored output and name as
     * they are. With a null output the other modes give the readable name, or the
     * do-not-substitute label for an empty name.
     */
    public Object
      getValueAt(int aRow, int aColumn, int aMode)
    {
      try
      {
        if (aColumn == COLUMN_INDEX)
          return (aRow+1);

        if (aColumn == COLUMN_TEMPLATE_FILENAME)
        {
          Vector          filesPerTemplate = (Vector)iModel.getOption("SRTemplates");
          if (aRow < filesPerTemplate.size())
          {
            Object        string = filesPerTemplate.elementAt(aRow);
            if (string instanceof BG_TURL)
            {
              BG_TURL       fileURL = (BG_TURL)string;
              if (aMode == 0)
                return fileURL.FileName();
              else
                return fileURL;
            }
            return string;
          }
          else
            return "";
        }
        if (aColumn == COLUMN_SUBSTITUION_FILENAME)
        {
          Vector  filesPerTemplate = (Vector<String>)iModel.getOption("SRSubstitutedFileName");
          Vector  outputPerTemplate = (Vector<BG_TURL>)iModel.getOption("SRSubstitutedOutputName");

          String  substitution = "";
          BG_TURL outputfile = null;

          if (aRow < filesPerTemplate.size())
          {
            substitution = (String)filesPerTemplate.elementAt(aRow);
            outputfile   = (BG_TURL)outputPerTemplate.elementAt(aRow);
            if (aMode == 2)
              return outputfile;
            else
              if (aMode == 3)
                return substitution;

            if (outputfile == null)
            {
              return substitution.equals("") ? Loc.translate("step2k.panel.caption.dontSubstitute") : makeNameReadable(substitution);
            }
            else
              if (aMode == 1)
                return outputfile.toString2()+"/"+makeNameReadable(substitution);
              else
                if (aMode == 0)
                  return makeNameReadable(substitution);
          }
          return Loc.translate("step2k.panel.caption.dontSubstitute");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Unknown columns and any caught exception give an empty string.
      return "";
		}
	}
}
