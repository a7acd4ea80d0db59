/*
 * Builds a Swing options form for converting ArtPro files to PDF. The form holds a preferred ink
 * book combo box, a root-folder checkbox with a folder browser, three option checkboxes and a
 * two-column folder mapping table with add and remove buttons. Every control reads and writes
 * options on one ArtProToPDF_TOptionsModel, which the base class owns. Folder mappings are stored
 * under "PictureMappingFolders" as a BG_TList holding two parallel BG_TLists, client then server.
 * update() copies model values into the controls, and a model change to "UseRootFolder" enables or
 * disables the root folder browser.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Panel whose controls are bound to option keys of the shared model; the table, browser and
 * listeners are inner classes so they can reach this panel's fields.
 */
public class ArtProToPDF_TOptionsPanel extends TGF_TAbstractOptionsPanel {

    private JButton iBut_add;
    private JButton iBut_remove;
    private TGC_TCheckBox iCB_rootFolder;
    
    /**
     * Same object as the base class model, cast once in the constructor so typed option access
     * needs no further casts.
     */
    ArtProToPDF_TOptionsModel iModel;
    
    private ArtProToPDF_TFolderMappingTable iTable_folderMapping;
    private TGC_TCheckBox iCB_embedImages;
    private TGC_TCheckBox iCB_addNonPrintableLayers;
    private TGC_TCheckBox iCB_outputFullyTransparentObjects;
    private TGC_TComboBox iPrefCustBook;
    /**
     * Enabled only while the "UseRootFolder" option is true; see updateRootFolder.
     */
    private TRootFolderBrowser iBtn_rootFolder;
    
    /**
     * URL chooser that registers itself as its own change listener, so each pick is forwarded
     * straight into the panel's model options.
     */
    private class TRootFolderBrowser extends BG_TBG_TURL implements BG_IBG_TURLChangeListener 
    {
        /**
         * Filter that accepts every resource.
         */
        protected class TRootFolderResourceFilter extends ResourceFilter 
        {
            public TRootFolderResourceFilter()
            {
            }

            public boolean accept(IResource f) 
            {
                return true;
            }

            public String getDescription() 
            {
                // The filter description comes from the localization database, so it follows the
                // user's language.
                String s = Loc.translate("step2k.panel.caption.templateFileName");
                return s;
            }
        }
        
        /**
         * Chooser for the root folder, restricted to the server tree template.
         */
        public TRootFolderBrowser(boolean dir_only)
        {
            super(dir_only, false, true, false);

            // register as an output spec change listener
            AddOutputSpecChangeListener(this); 
                        
            AddFilter(new TRootFolderResourceFilter());

            // Template path is filled from the configuration server's tree name, lowercased, and
            // then passed to allowTemplate.
            T_TName dir = new T_TName();
            
            // On any failure, including a missing configuration server, the stack trace is printed
            // and allowTemplate is not called; construction still completes.
            try {
                CFS_TProxy cfs_proxy = Finder.getConfigServer();
                
                String mDevicePath = cfs_proxy.GetServerTreeName().toLowerCase();
                
                T_TCFS.FillTempl(dir, cfs_proxy, mDevicePath, null, null, null);
                    
                String dir_dos = null;
                
                allowTemplate(dir);
                
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }        

        /**
         * Called by the base chooser when the user picks a location; the URL and its display name
         * go to the panel's model.
         */
        public void OutputSpecChanged(BG_TURL turl, String displayName) 
        {
            fireTRootFolderBrowserOutputSpecChange(turl, displayName);
        }
    }
    
    /**
     * Stores both values under the option keys that updateRootFolder reads back, so the browser
     * redisplays the same choice after an update.
     */
    private void fireTRootFolderBrowserOutputSpecChange(BG_TURL turl, String displayName) 
    {
        iModel.setOption("RootFolderURL",turl);
        iModel.setOption("RootFolderName", displayName);
    }    
    
    /**
     * Two-column editable table (client folder, server folder) whose cells live in the model's
     * "PictureMappingFolders" option rather than in the table itself.
     */
    public class ArtProToPDF_TFolderMappingTable extends JTable
    {
        private JTextField iEdt_folderMappingFrom;
        private JTextField iEdt_folderMappingTo;
        
        /**
         * Column indexes double as indexes into the outer BG_TList: element 0 is the client list
         * and element 1 is the server list.
         */
        private final static int cColumnClient = 0;
        private final static int cColumnServer = 1;
        
        /**
         * Same model instance that the panel passes in; the table reads and writes mappings
         * through it.
         */
        private ArtProToPDF_TOptionsModel iModel;
        
        private ArtProToPDF_TTableModel iTableModel;
        
        /**
         * Holds no cell data: each read and write goes back to the model option. Only the row
         * count is cached, in iNrRows.
         */
        public class ArtProToPDF_TTableModel extends AbstractTableModel 
        {
            private JTable iTable;
            
            private String[] iColumnNames = { 
                    Loc.translate("artproconversion.caption.Client"),
                    Loc.translate("artproconversion.caption.Server")
            };
        
            /**
             * Returned by getRowCount, so it must track the list sizes. It changes only in
             * clearTable, addRow, removeRow and update, and stays 0 until one of those runs.
             */
            private int iNrRows = 0;
        
            public ArtProToPDF_TTableModel(JTable aTable)
            {
                iTable = aTable;
            }
        
            public Object getValueAt (int aRow, int aColumn)
            {
                // Delegates with a start column of 0, which the three-argument version does not
                // use.
                return getValueAt(aRow, aColumn, 0);
            }
        
            /**
             * Writes the edited text into the column's list. A row index past the list end is
             * ignored, and the cell-updated event fires even when nothing was written or an
             * exception was caught.
             */
            public void setValueAt(Object aValue, int aRow, int aColumn)
            {
                try
                {
                    BG_TList folderMappingLists = (BG_TList) iModel.getOption("PictureMappingFolders");
                
                    if (folderMappingLists == null)
                    {
                        return;
                    }
                
                    // aColumn selects the list directly: 0 gives the client list and 1 gives the
                    // server list.
                    BG_TList list = (BG_TList)folderMappingLists.elementAt(aColumn);
                
                    if (aRow < list.size())
                    {
                        list.setElementAt(aValue,aRow);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            
                fireTableCellUpdated(aRow, aColumn);
            }
        
            /**
             * Every cell accepts editing through the JTextField editors installed in the table
             * constructor.
             */
            public boolean isCellEditable(int aRow, int aColumn)
            {
                return true;
            }
        
            public String getColumnName(int aColumn)
            {
                return iColumnNames[aColumn];
            }
        
            public int getRowCount() 
            {
                return iNrRows;
            }
        
            public int getColumnCount() 
            {
                return iColumnNames.length;
            }
        
            /**
             * Any exception, such as a row past the list end or a wrong element type, is logged
             * and yields null, which the default renderer shows as an empty cell.
             */
            public Object getValueAt(int aRow, int aColumn, int aStartColumn) 
            {
                try
                {
                    BG_TList folderMappingLists = (BG_TList) iModel.getOption("PictureMappingFolders");
                
                    if (folderMappingLists == null)
                    {
                        return null;
                    }
                
                    BG_TList list = (BG_TList)folderMappingLists.elementAt(aColumn);
                
                    return list.elementAt(aRow);
                }
                catch (Exception e)
                {
                    System.out.println("ArtProToPDF_TFolderMappingTableModel - An error retrieving the dependencies.");
                    e.printStackTrace();

                    return null;
                }
            }
        
            /**
             * Fires the deletion before zeroing the count so listeners see the old range, e.g. 3
             * rows fire deletion of 0..2. The option lists themselves are not touched.
             */
            public synchronized void clearTable()
            {
                if (iNrRows > 0)
                {
                    fireTableRowsDeleted(0,iNrRows - 1);
                
                    iNrRows = 0; 
                }            
            }
            
            /**
             * Creates the two-list structure on first use and stores it in the model before
             * appending. Example: with no option, both lists are created, each gets "", iNrRows
             * goes 0 to 1, the insert of row 0 fires and row 0 is selected.
             */
            public void addRow()
            {
                BG_TList folderMappingLists = (BG_TList) iModel.getOption("PictureMappingFolders");
                
                if (folderMappingLists == null)
                {
                    folderMappingLists = new BG_TList();
                
                    folderMappingLists.addElement(new BG_TList());
                    folderMappingLists.addElement(new BG_TList());
                
                    iModel.setOption("PictureMappingFolders", folderMappingLists);                
                }
                
                BG_TList clientList = (BG_TList)folderMappingLists.elementAt(cColumnClient);
                BG_TList serverList = (BG_TList)folderMappingLists.elementAt(cColumnServer);
                                
                // Both columns get an entry together so the lists stay parallel and the same index
                // names one mapping.
                clientList.addElement("");
                serverList.addElement("");
                
                iNrRows++;
                
                fireTableRowsInserted(iNrRows - 1, iNrRows - 1);
                
                // Selecting the new row after the insert event lets the selection listener enable
                // the remove button.
                iTable.setRowSelectionInterval(iNrRows - 1, iNrRows - 1);
            }
            
            /**
             * Removes index aRow from both lists to keep them parallel. Only the client list size
             * is checked, so an index at or past its end is ignored.
             */
            public void removeRow(int aRow)
            {
                if (iNrRows > 0)
                {
                    BG_TList folderMappingLists = (BG_TList) iModel.getOption("PictureMappingFolders");
                
                    if (folderMappingLists == null)
                    {
                        return;
                    }
                
                    BG_TList clientList = (BG_TList)folderMappingLists.elementAt(cColumnClient);
                    BG_TList serverList = (BG_TList)folderMappingLists.elementAt(cColumnServer);
                                    
                    if (clientList.size() > aRow)
                    {                
                        clientList.removeElementAt(aRow);
                        serverList.removeElementAt(aRow);
                    
                        iNrRows--; 
                    
                        fireTableRowsDeleted(aRow, aRow);
                    }
                }
            }
            
            /**
             * Rebuilds the view from the model: it clears the old rows, then takes the row count
             * from the server list and announces all rows at once.
             */
            public void update() 
            {
                try
                {
                    clearTable();
                
                    BG_TList folderMappingLists = (BG_TList) iModel.getOption("PictureMappingFolders");
                
                    if (folderMappingLists == null)
                    {
                        return;
                    }
                
                    BG_TList clientList = (BG_TList)folderMappingLists.elementAt(cColumnClient);
                    BG_TList serverList = (BG_TList)folderMappingLists.elementAt(cColumnServer);
                        
                    // Each of these loops leaves its column's editor text field holding the last
                    // non-null entry of that column.
                    for (int idx = 0 ; idx < clientList.size() ; idx++)
                    {
                        Object element = clientList.elementAt(idx);
                    
                        if (element != null)
                        {
                           iEdt_folderMappingFrom.setText((String)element);
                        }
                    }
                
                    for (int idx = 0 ; idx < serverList.size() ; idx++)
                    {
                        Object element = serverList.elementAt(idx);
                    
                        if (element != null)
                        {
                           iEdt_folderMappingTo.setText((String)element);
                        }
                    }
                
                    // The count comes from the server list only; addRow and removeRow keep it
                    // equal to the client list size.
                    iNrRows = serverList.size();
                
                    if (iNrRows > 0)
                    {
                        fireTableRowsInserted(0, iNrRows - 1);
                    }
                }
                catch (Exception e)
                {
                    System.out.println("ArtProToPDF_TFolderMappingTableModel - An error retrieving the dependencies.");
                    e.printStackTrace();
                }            
            }
            

        }
        

        /**
         * Wires one text-field cell editor per column and gives the editors the table's background
         * so editing blends with the grid.
         */
        public ArtProToPDF_TFolderMappingTable(ArtProToPDF_TOptionsModel aModel)
        {
            iModel = aModel;
            
            iTableModel = new ArtProToPDF_TTableModel(this);
            setModel(iTableModel);
            
            iEdt_folderMappingFrom = new JTextField();
            iEdt_folderMappingTo = new JTextField();
        
            iEdt_folderMappingFrom.setBackground(getBackground());
            iEdt_folderMappingTo.setBackground(getBackground());
        
            iEdt_folderMappingFrom.setEditable(true);
            iEdt_folderMappingTo.setEditable(true);
        
            // Column 0 edits client paths and column 1 edits server paths, matching cColumnClient
            // and cColumnServer.
            getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(iEdt_folderMappingFrom));
            getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(iEdt_folderMappingTo));            
            
            iModel.addPropertyChangeListener(new ModelListener());
        }
        
        public void removeRow(int aRow)
        {
            iTableModel.removeRow(aRow);
        }
        
        public void addRow()
        {
            iTableModel.addRow();
        }        
        
        public void launch()
        {
        }

        public void update() 
        {
            iTableModel.update();
        }    
        
        class CellRenderer extends DefaultTableCellRenderer 
        {
            public Component getTableCellRendererComponent(JTable aTable, Object aObject, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn) 
            {
                super.getTableCellRendererComponent(aTable, aObject, aIsSelected, aHasFocus, aRow, aColumn);

                return this;
            }
        }
        
        public class ModelListener implements PropertyChangeListener 
        {
            public void propertyChange(PropertyChangeEvent evt)
            {           
                String optID = evt.getPropertyName();
            }
        }        
    }
    
    /**
     * Adds the "artproconversion" localization database before any caption lookup. If that fails,
     * the stack trace is printed and construction continues.
     */
    public ArtProToPDF_TOptionsPanel() throws Exception 
	{
        super(new ArtProToPDF_TOptionsModel());
		try {
			Loc.addDatabase("artproconversion");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		setBorder(new BevelBorder(BevelBorder.RAISED));
        
        // The base class was given a new ArtProToPDF_TOptionsModel in the super call, so this cast
        // holds.
        iModel = (ArtProToPDF_TOptionsModel)getModel();
        
        iModel.addPropertyChangeListener(new ModelListener());
        
        iTable_folderMapping = new ArtProToPDF_TFolderMappingTable(iModel);
        
        // Multiple selection lets the remove button delete several mappings in one click.
        iTable_folderMapping.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        iBut_add          = new JButton(Loc.translate("artproconversion.caption.add"));
        iBut_remove       = new JButton(Loc.translate("artproconversion.caption.remove"));
        
        iBut_add.addActionListener(new ButtonListener());
        // Stays disabled until the selection listener sees a non-empty selection.
        iBut_remove.setEnabled(false);
        iBut_remove.addActionListener(new ButtonListener());
        
        iTable_folderMapping.getSelectionModel().addListSelectionListener
        (       
                new ListSelectionListener() 
                {

                    public void valueChanged(ListSelectionEvent e) 
                    {
                        // Skips intermediate events while the user is still dragging the
                        // selection, so the button state is updated once per finished change.
                        if (e.getValueIsAdjusting()) {
                            return;
                        }
                
                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        iBut_remove.setEnabled(! lsm.isSelectionEmpty());                
                    }
                }
        );
        
        setLayout( new GridBagLayout()); 
        
        GridBagConstraints c = new GridBagConstraints();        
		c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;		
		c.insets = new Insets(2, 2,2,2);		//top left bottom right

        // Keys are book names and values are their GUI names. Because LinkedHashMap keeps
        // insertion order, index i of cbItems and of bgCustBookNames refers to the same book.
        LinkedHashMap listOfCustBookNames = getListOfCustBooks();
        
        Vector<String> cbItems = new Vector<String>();

        cbItems.addAll(listOfCustBookNames.keySet());
        
        String[] bgCustBookNames = new String[listOfCustBookNames.size()];
        
        listOfCustBookNames.values().toArray(bgCustBookNames);
        
        // Bound to the "PreferredInkBook" option, with the key list and the display-name array
        // passed as parallel sequences.
        iPrefCustBook = new TGC_TComboBox(iModel, "PreferredInkBook", cbItems, bgCustBookNames);
        
        iPrefCustBook.addActionListener(new CustBookListener());
        
        // -----------------------------------------------------------------------
        // Row 0
        
		GridBagLayout panel_GridBagLayout = new GridBagLayout();
        // This layout object is also given to subPanel further down.
        JPanel panel = new JPanel( panel_GridBagLayout );	

		GridBagConstraints c_panel = new GridBagConstraints();

		c_panel.weightx = 1.0; 
		c_panel.weighty = 1.0;
		c_panel.fill = GridBagConstraints.NONE;
		c_panel.anchor = GridBagConstraints.WEST;
		c_panel.insets = new Insets(0,5,0,3);

		// first row        
        c_panel.gridx = 0;
        c_panel.gridy = 0;
		panel.add(new JLabel(Loc.translate("artproconversion.caption.PreferredInkBook")+":"), c_panel);	
		c_panel.gridx = 1;
        c_panel.gridy = 0;
		panel.add(iPrefCustBook, c_panel);	

		// The ink book row occupies outer grid row 0 at its preferred size.
		c.gridwidth = 1;  
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0; 
		c.gridy = 0;
		c.weighty = 0;
		add(panel, c);

        // ---------------------------------------
        // Separator after the preferred ink book
        
        c.gridy = c.gridy + 1; 
        c.fill = GridBagConstraints.BOTH;

        add(new JSeparator(), c);          
        
    	        
        // These constraints are reused for subPanel and again for butsPanel, so values set here
        // carry over.
        GridBagConstraints cl = new GridBagConstraints();
        
        cl.weightx = 0.0; 
        cl.weighty = 0.0;
        cl.fill = GridBagConstraints.NONE;
        cl.anchor = GridBagConstraints.WEST;
        cl.insets = new Insets(0,0,0,0);
        
        // Row 0
        cl.gridx = 0; 
        cl.gridy = 0;        
        
        // Bound to "UseRootFolder" with default false; changing it reaches updateRootFolder
        // through the panel's ModelListener.
        iCB_rootFolder = new TGC_TCheckBox(iModel, Loc.translate("artproconversion.caption.RootFolder") + ":", "UseRootFolder",false);
        
        JPanel subPanel = new JPanel( panel_GridBagLayout );  
        
        subPanel.add(iCB_rootFolder,cl); 
                
		// The argument goes to the browser's dir_only parameter.
		iBtn_rootFolder = new TRootFolderBrowser(false);        

		cl.weightx = 1.0;
        cl.weighty = 0.0;
        cl.anchor = GridBagConstraints.WEST;
		cl.fill = GridBagConstraints.BOTH;		         
        cl.gridx++;
                
        // Lets the browser span two grid rows beside the single-row checkbox.
        cl.gridheight = 2;
        
		subPanel.add(iBtn_rootFolder,cl); 

		c.gridwidth = 1;  
        c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0; 
        c.gridy = c.gridy + 1;
        c.weighty = 0;
        
        add(subPanel, c);                        
        
        // ---------------------------------------
        // Embed Images
        iCB_embedImages = new TGC_TCheckBox(iModel, Loc.translate("artproconversion.caption.EmbedImages"), "EmbedImages",false);
        
        c.gridwidth = 1;  
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0; 
        c.gridy = c.gridy + 1;
        c.weighty = 0;
        
        add(iCB_embedImages, c);        
        
        // ---------------------------------------
        // Add nonprintable layers
        c.gridy = c.gridy + 1;
        
        iCB_addNonPrintableLayers = new TGC_TCheckBox(iModel, Loc.translate("artproconversion.caption.AddNonPrintableLayers"), "AddNonPrintableLayers",false);       
        
        c.gridwidth = 1;  
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0; 
        c.gridy = c.gridy + 1;
        c.weighty = 0;
        
        add(iCB_addNonPrintableLayers, c);        
        
        // ---------------------------------------
        // Output fully transparent objects
        c.gridy = c.gridy + 1;
        
        iCB_outputFullyTransparentObjects = new TGC_TCheckBox(iModel, Loc.translate("artproconversion.caption.OutputFullyTransparentObjects"), "OutputFullyTransparentObjects",false);       
        
        c.gridwidth = 1;  
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0; 
        c.gridy = c.gridy + 1;
        c.weighty = 0;
        
        add(iCB_outputFullyTransparentObjects, c);        
        
        // ---------------------------------------
        // Separator before the folder mapping
        
        c.gridy = c.gridy + 1; 
        c.fill = GridBagConstraints.BOTH;
        
        add(new JSeparator(), c);        
        
        // ---------------------------------------
        c.gridx = 0;
        c.gridy = c.gridy + 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        
        add(new JLabel(Loc.translate("artproconversion.caption.FolderMapping") + ":"), c);
        
        // ---------------------------------------
        // Picture Mapping Folders
        
        c.gridy = c.gridy + 1;; 
        c.gridwidth = 1;  
        c.weightx = 1.0;
        c.weighty = 0.6;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        
        JScrollPane scrollablePictureMappingTable = new JScrollPane(iTable_folderMapping);        
        // Gives the empty viewport area below the last row the table's own background.
        scrollablePictureMappingTable.getViewport().setBackground(iTable_folderMapping.getBackground());

        add(scrollablePictureMappingTable, c);
        
        JPanel butsPanel = new JPanel(new GridBagLayout());        

        // cl still carries weightx 1.0 and gridheight 2 from the root folder row when the buttons
        // are added.
        cl.fill = GridBagConstraints.NONE;
        cl.anchor = GridBagConstraints.WEST;
        
        // Row 0
        cl.gridx = 0; 
        cl.gridy = 0;
        
        butsPanel.add(iBut_add,cl);
        
        cl.gridx = 1; 
        
        butsPanel.add(iBut_remove,cl);   
        
		c.weighty = 0;
		c.weightx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
                
        add(butsPanel,c);
    }
    
    /**
     * Asks the colour server for its book names, adds "designer", sorts them with StringCompare
     * and maps each to its GUI name. If the server also lists "designer", the map key is
     * overwritten, so it appears once. On any exception the entries gathered so far are returned,
     * possibly none.
     */
    public static LinkedHashMap<String, String> getListOfCustBooks() 
    {
        LinkedHashMap bookList = new LinkedHashMap();

        try {
            CMS_TProxy cmsServer = Finder.getCMSServer();
            
            // Collect the book names in a sorted vector
            Vector notSorted = cmsServer.GetListOfCustBooks();
            SortVector booksUnsorted = new SortVector(new StringCompare());
            // Add "designer" also.
            booksUnsorted.addElement("designer");
            
            // The server's Vector is treated as holding only Strings; any other element type
            // throws a ClassCastException, which is caught below.
            for (String bookID : (Vector<String>)notSorted)
            {
                    booksUnsorted.addElement(bookID);
            }
            
            booksUnsorted.Sort();
            // map each BG book name to its GUI name
            for (int idx = 0 ; idx < booksUnsorted.size() ; idx++) {
                String bgBookName = (String)booksUnsorted.elementAt(idx);
                bookList.put(bgBookName, cmsServer.BGNameToGUINameOfBook(bgBookName));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookList;
    }

    /**
     * Expects "UseRootFolder" to hold a Boolean. It enables the browser to match, then shows the
     * stored URL and name.
     */
    private void updateRootFolder()
    {
        Boolean active = (Boolean) iModel.getOption("UseRootFolder");
        BG_TURL rootFolderURL = null;
        String rootFolderName = "";
        
        iBtn_rootFolder.setEnabled(active.booleanValue());
        
        // If reading either option fails, the browser shows a null URL and an empty name.
        try
        {
            rootFolderName = (String) iModel.getOption("RootFolderName");
            rootFolderURL = (BG_TURL) iModel.getOption("RootFolderURL");            
        }
        catch (Exception e)
        {
        }        
        
        iBtn_rootFolder.update(rootFolderURL, rootFolderName);
    }    
    
    /**
     * Refreshes each bound control from the model in turn. The catch ignores errors, so one
     * failing control stops the ones after it from refreshing.
     */
    public void update() 
    {
        try
        {
            iTable_folderMapping.update();
            
            iCB_addNonPrintableLayers.update();
            
            iCB_outputFullyTransparentObjects.update();
            
            iCB_embedImages.update();
            
            iPrefCustBook.update();
            
            iCB_rootFolder.update();
            
            // When the stored option matches no item, "designer" is selected as the default; it is
            // in the list whenever getListOfCustBooks reached the colour server.
            if (iPrefCustBook.getSelectedIndex() < 0 &&
                iPrefCustBook.getItemCount() > 0) {
                
                // Set default - Designer
                iPrefCustBook.setSelectedItem("designer");
            }            
            
            updateRootFolder();
        }
        catch (Exception e)
        {          
        }
    }
    
    public void launch() 
    {
        iTable_folderMapping.launch();
    }
    
    /**
     * One listener class serves both buttons and tells them apart by event source.
     */
    public class ButtonListener implements ActionListener 
    {
        public void actionPerformed(ActionEvent evt) {
            try {
                if (evt.getSource() == ArtProToPDF_TOptionsPanel.this.iBut_add)
                {
                    iTable_folderMapping.addRow();
                }
                else if (evt.getSource() == ArtProToPDF_TOptionsPanel.this.iBut_remove)
                {
                   // Example: with rows 1 and 3 selected, row 3 is removed first and then row 1,
                   // so row 1 still names the intended mapping.
                   int[] selected = iTable_folderMapping.getSelectedRows();
                
                   int nrItems = selected.length;
                
                   // remove from the last selected row backwards so indices stay valid
                   for (int idx = 0 ; idx < nrItems ; idx++)
                   {                
                        iTable_folderMapping.removeRow(selected[nrItems - idx - 1]);
                   }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Reacts only to "UseRootFolder", so toggling that checkbox enables or disables the browser at
     * once.
     */
    public class ModelListener implements PropertyChangeListener 
    {
        public void propertyChange(PropertyChangeEvent evt)
        {           
            String optID = evt.getPropertyName();
            
            if (optID.equals("UseRootFolder"))
            {
                updateRootFolder();
            }
        }
    }
    
    private class CustBookListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            String guiName = (String)iPrefCustBook.getSelectedItem();
          
        }
    }    
}
