/*
 * Shows one table row per sheet held by the STRIPPING_TOptionsModel and lets the user pick a plate
 * template for each row. STRIPPING_TSheetsModel reads everything live from the options model:
 * sheet properties come from getSheets as one Hashtable per row, plate choices from getTemplates
 * at the same row index, and nothing is cached between calls. Renderer panels draw the work style,
 * paper, press and plate cells. PlateEditor wraps its own PlateRenderer, so a chooser selection
 * ends editing and JTable writes the choice back into the templates vector through setValueAt.
 * When the options model reports a StrippingNodeNumber change, the panel pushes the job scope mode
 * into both plate choosers and has the table re-read every cell.
 */
package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.print.impose.tgc.IMP_TPlateTemplateChooser;
import com.ralletor.bg.print.impose.tgc.IMP_TSpecialResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class display the list of sheets and the specified paper and plate.
 * You can modify the plate field to choose an other.
 */

public
class STRIPPING_TSheetsPanel
    extends JPanel
    implements PropertyChangeListener
{
    //
    //  Fields.
    //
    protected STRIPPING_TOptionsModel   iModel;
    /**
     * Header localization keys. The table model orders them name, work style, paper, press, plate,
     * and that order fixes which renderer goes on which column index.
     */
    private   static final String sColName = "stripping.column.Name";
    private   static final String sColWorkStyle = "stripping.column.WorkStyle";
    private   static final String sColPress = "stripping.column.Press";
    private   static final String sColPlate = "stripping.column.Plate";
    private   static final String sColPaper = "stripping.column.Paper";
    
    private JTable iTable;
    private PlateRenderer iPlateRenderer;
    private PlateEditor iPlateEditor;
 
    public
    STRIPPING_TSheetsPanel
            (
            STRIPPING_TOptionsModel  aModel
            )
    {
        //
        // Initialize fields.
        //
        iModel        = aModel;
        // Property changes from the model arrive in propertyChange below.
        iModel.addPropertyChangeListener(this);

        //
        // Layout components.
        //
        layoutOnPanel();
    }

    void
    layoutOnPanel()
    {
       // The inner model reads iModel through this panel, so iModel must already be set, as the
       // constructor does before calling here.
       iTable = new JTable(new STRIPPING_TSheetsModel());
       
      // put 'work style' in a personnal cell renderer
       TableColumn c = iTable.getColumnModel().getColumn(1); 
       WorkStyleRenderer wsr = new WorkStyleRenderer();
       wsr.validate();
       c.setCellRenderer(wsr);
       
      //  put 'paper' in a personal cell renderer
       c = iTable.getColumnModel().getColumn(2);
       PaperRenderer pr = new PaperRenderer();
       pr.validate();
       c.setCellRenderer(pr);
       
       // Column 3 is press and column 2 paper, following the header order in the model rather than
       // the order of the constants above.
       c = iTable.getColumnModel().getColumn(3);
       PressRenderer er = new PressRenderer();
       er.validate();
       c.setCellRenderer(er);
       
       c = iTable.getColumnModel().getColumn(4);
       
       // Renderer and editor each hold a separate chooser, which is why update sets the mode on
       // both.
       iPlateRenderer = new PlateRenderer();
       c.setCellRenderer(iPlateRenderer);
       
       iPlateEditor = new PlateEditor();
       c.setCellEditor(iPlateEditor);
       // The plate column is as wide as the editor's chooser prefers, so the chooser fits while a
       // cell is edited.
       c.setPreferredWidth((int)iPlateEditor.getComponent().getPreferredSize().getWidth());
       
       // set default height for all rows to have a coherent display
       iTable.setRowHeight(pr.getPreferredSize().height);
        
        // wrap the table in a scroll pane
       JScrollPane scrollPane = new JScrollPane(iTable);    
       
        //
        // Layout.
        //
        setLayout(new BorderLayout());
        // The scroll pane fills the panel and carries the table header.
        add("Center", scrollPane);
    }

    //------------
    // JTable
    //------------
    private void updateTable() 
    {
        ((STRIPPING_TSheetsModel)iTable.getModel()).recall();
    }
  
    STRIPPING_TOptionsModel getModel(){
        return iModel;
    }

    //------------
    // PropertyChangeListener
    //------------
    public void
    propertyChange
            (
            PropertyChangeEvent evt
            )
    {
        String                  aChangedName = evt.getPropertyName();
        try
        {
            // Only StrippingNodeNumber triggers a refresh and other names are ignored; a null name
            // throws here and ends in the catch below.
            if (aChangedName.equals("StrippingNodeNumber"))
            {
               update();
            }
        }
        catch (Exception e)
        {
            // Failures are printed rather than passed back to whoever fired the event.
            e.printStackTrace();
        }
    }

    public void
    update
            (
            //void
            )
    {
        try 
        { 
            // The mode is set before the table is told to re-read, so cells repainted after
            // updateTable use the new mode.
            iPlateRenderer.setMode(iModel.GetJobScopeMode());
            iPlateEditor.setMode(iModel.GetJobScopeMode());
            updateTable(); 
        } 
        catch(Exception e) 
        {
            e.printStackTrace(); 
        }
    }

    public void
    launch
            (
            //void
            )
    {
    }
    
 /**
  * Holds only the column headers. Row count and every cell value are fetched from the options
  * model on each call, so firing a data-changed event is all a refresh needs.
  */
 class STRIPPING_TSheetsModel extends AbstractTableModel{
     private String [] iTableColumns;
     
     STRIPPING_TSheetsModel(){
         
        String[] columnNames = {
            Loc.translate(sColName),
            Loc.translate(sColWorkStyle),
            Loc.translate(sColPaper),
            Loc.translate(sColPress),
            Loc.translate(sColPlate)
        };
        iTableColumns = new String[columnNames.length];
        for (int i=0; i<columnNames.length; i++){
            iTableColumns[i] = columnNames[i];
        }
        // Only notifies listeners; there is no row data to clear because rows are never stored
        // here.
        reset(true);
     }

     public STRIPPING_TOptionsModel getOptionsModel(){
        return STRIPPING_TSheetsPanel.this.getModel();
     }
     
     public Vector getData(){
         return getOptionsModel().getSheets();
     }
     
     public Vector getTemplates(){
         return getOptionsModel().getTemplates();
     }
     
     void
     reset(boolean fireEvent){      
        if (fireEvent){
            fireTableDataChanged();
        }
     }
     

    public int getColumnCount() {
        return iTableColumns.length;
    }

    public String getColumnName(int aColumn){
       return iTableColumns[aColumn];
    }
    
    
    /**
     * Only the plate column is editable, so edits from the table always take setValueAt's template
     * branch.
     */
    public boolean isCellEditable(int row, int col) {
        if (col==4){
            return true;
        }
        return false;
    }

    /**
     * Paper and press cells carry whole property Hashtables for their renderers; the plate column
     * is Object because it may hold a String, a BG_TURL or null.
     */
    public Class getColumnClass(int col){
    
        if (col==0 || col==1)
            return String.class;
        else if (col==2 || col==3){
            return Hashtable.class;
        }else if (col==4){
            return Object.class;
        }
        return String.class;
    }
        
    /**
     * Returns the number of data lines (rows).
     */
    public int getRowCount() 
    {
        // Rows are counted from the sheets alone; the templates vector may be shorter or longer
        // without changing the row count.
        Vector data = getData();
        if (data==null){
            return 0;
        }
        return data.size();
    }

     public Object getValueAt(int aRow, int aCol)
     {
        System.out.println("getValueAt "+aRow+" "+aCol);
        if (aCol == 4){
            Vector templates = getTemplates();
            // A row without a template entry yields null, which PlateRenderer shows as the master
            // resource. With 3 sheets and 1 template, rows 1 and 2 show the master resource.
            if (aRow < templates.size()){
                return templates.elementAt(aRow);
            }
            return null;
        }        
        Vector data = getData();
        if (data==null) return null;
        if (aRow>=data.size()) return null;
        // Each sheet row is a Hashtable; columns 0 to 3 pick SheetName, WorkStyle, Paper and Press
        // from it.
        Hashtable  fileProperties = (Hashtable)data.elementAt(aRow);

        if (aCol == 0)
          return fileProperties.get("SheetName");
        if (aCol == 1)
          return fileProperties.get("WorkStyle");
        if (aCol == 2)
          return fileProperties.get("Paper");
        if (aCol == 3)
          return fileProperties.get("Press");
        return fileProperties;
     }
    
    
    public void setValueAt(Object value, int aRow, int aCol){
           System.out.println("setValueAt "+value+" "+aRow+" "+aCol);
          // Columns past 3 mean the plate column and write into templates; lower columns replace
          // the whole sheet row.
          if (aCol > 3){
              Vector templates = getTemplates();
              if (aRow < templates.size()){
                  templates.setElementAt(value, aRow);
              }else{
                  // Grows templates so the row exists, padding gaps with null. With 1 entry,
                  // writing row 2 sets size 3, leaves index 1 null and stores at index 2.
                  templates.setSize(aRow+1);
                  templates.setElementAt(value, aRow);
              }
          }else{
              getData().setElementAt(value, aRow);
          }
     }
     
     void
     recall(){
         // Called from the panel's update; the table then re-reads the row count and every cell.
         fireTableDataChanged();
    }
 
 }
    
        // Renderers
     class WorkStyleRenderer extends JPanel implements TableCellRenderer { 
        private JLabel iLabel;
        
        public WorkStyleRenderer(){
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(2,2,2,2));
            
           build();
        }
        
        private void build(){
            
            // The placeholder text is replaced by setValue before the panel is painted in a cell.
            iLabel = new JLabel("testtesttest");
            add("Center", iLabel);
        }
        
        public void 
        setValue(Object aValue){
           
            if(aValue == null)
                iLabel.setText("");
            else{
                // The work style string becomes the tail of a localization key, e.g. X turns into
                // stripping.workstyle.X before translation; a value that is not a String fails the
                // cast.
                String w = (String)aValue;
                StringBuffer buffer = new StringBuffer(80);
                buffer.append("stripping.workstyle.");
                buffer.append(w);
                iLabel.setText(Loc.translate(buffer.toString()));
            }

        }
        
        
        /**
         * One panel stamps every cell of the column, so setValue must reset the label even for
         * null to keep the previous cell's text out. Table colors are used whatever isSelected is,
         * so selected rows are not highlighted here.
         */
        public Component
        getTableCellRendererComponent
        (
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        )
        {
            // overrider couleur de la cellule. Default couleur de la table.
            setFont       (table.getFont())      ;
            setForeground (table.getForeground());
            setBackground (table.getBackground());
            
            setValue      (value);
            
            return this;
        }


     }
     
     /**
      * Two lines per cell, paper size on top and descriptive name below, which is why the table's
      * row height is taken from this renderer.
      */
     class PaperRenderer extends JPanel implements TableCellRenderer { 
        private JLabel iDimensions, iDescription;
        
        public PaperRenderer(){
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(2,2,2,2));
            
           build();
        }
        
        private void build(){
            
            iDimensions = new JLabel("testtesttest");
            add("North", iDimensions);
            
            iDescription = new JLabel("testtesttest");
            add("Center", iDescription);
        }
        
        /**
         * Distances are taken as millimetres: DIST_UNIT defaults to mm and only inch converts,
         * dividing by 25.4, while DIST_PREC, default 3, caps fraction digits in the default locale
         * format. With inch and precision 3, 210 becomes 8.2677… and prints as 8.268; with mm it
         * prints 210.
         */
        private String  format(double aDistance){ 
          String unit = (String) iModel.GetPreference("DIST_UNIT");
      
          if (unit == null) 
            unit = "mm";
      
          Integer pInt = (Integer) iModel.GetPreference("DIST_PREC");
          if (pInt == null)
            pInt = new Integer(3);
      
          if (unit.equals("inch"))
            aDistance = aDistance / 25.4;
      
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(pInt.intValue());
      
          return nf.format(aDistance);
      }
        
        public void 
        setValue(Object aValue){
           
            
            // Both labels are cleared on null because one panel stamps every paper cell, and text
            // from the previously drawn row would otherwise remain.
            if(aValue == null){
                iDimensions.setText("");
                 iDescription.setText("");
            }else{
                 Hashtable paperProperties = (Hashtable)aValue;
                 StringBuffer buffer = new StringBuffer(80);
                 
                 Double val = (Double)paperProperties.get("PaperWidth");
                 Double val2 = (Double)paperProperties.get("PaperHeight"); 
                 // Dimensions appear only when width and height both exist, e.g. 210 and 297 in mm
                 // give 210x297; with either missing the line is blank.
                 if (val != null && val2 != null){
                     buffer.append(format(val.doubleValue()));
                     buffer.append("x");
                     buffer.append(format(val2.doubleValue()));
                     iDimensions.setText(Loc.translate(buffer.toString()));
                }
                else
                    iDimensions.setText("");
                
                String val3 = (String)paperProperties.get("DescriptiveName");
                if (val3!=null)
                    iDescription.setText(val3);
                else
                    iDescription.setText("");
            }

        }
        
        
        public Component
        getTableCellRendererComponent
        (
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        )
        {
            // overrider couleur de la cellule. Default couleur de la table.
            setFont       (table.getFont())      ;
            setForeground (table.getForeground());
            setBackground (table.getBackground());
            
            
            setValue      (value);
             
            return this;
        }


     }
     
     class PressRenderer extends JPanel implements TableCellRenderer { 
        private JLabel iDeviceID;
        
        public PressRenderer(){
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(2,2,2,2));
            
           build();
        }
        
        private void build(){
            
            iDeviceID = new JLabel("testtesttest");
            add("Center", iDeviceID);
        }
        
        public void 
        setValue(Object aValue){
           
            if(aValue == null){
                iDeviceID.setText("");
            }else{
                Hashtable pressProperties = (Hashtable) aValue;
                String wName = (String) pressProperties.get("FriendlyName");
                // FriendlyName wins; an absent or empty one falls back to DeviceID, and if both
                // are absent the label gets null text.
                if (wName==null || wName.length()<=0)
                    wName = (String)pressProperties.get("DeviceID");
                iDeviceID.setText(wName);
            }
        }
        
        
        public Component
        getTableCellRendererComponent
        (
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        )
        {
            // overrider couleur de la cellule. Default couleur de la table.
            setFont       (table.getFont())      ;
            setForeground (table.getForeground());
            setBackground (table.getBackground());
            
            setValue      (value);
            
            return this;
        }


     }
     
         /**
          * Wraps a plate template chooser built with the special resource list; one instance draws
          * plate cells and a second one serves as the editor's component.
          */
         class PlateRenderer extends JPanel implements TableCellRenderer { 
             private IMP_TPlateTemplateChooser iChooser;
                    
              public PlateRenderer(){
                super();
               build();
              }
              
              void
                setMode(String aMode){
                  iChooser.setMode(aMode);       
              }
              
              String
                getMode(){
                  return iChooser.getMode();
              }
              
              protected void
                initializeBorder
                    (
                //void
                    )
                {
                    setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(2,2,2,2)));
                }
                        
                private void build(){
                     GridBagLayout layout = new GridBagLayout();
                     setLayout(layout);

                     GridBagConstraints gbcon = new GridBagConstraints();
                     Insets in = new Insets(2,2,2,2);
                     gbcon.insets = in;
                     gbcon.anchor = GridBagConstraints.CENTER;
                     gbcon.fill    = GridBagConstraints.HORIZONTAL;
                     gbcon.weightx = 1.0;
                     gbcon.weighty = 0;
                     gbcon.gridx   = 0;
                     gbcon.gridy   = 0;
                     
                     iChooser = new IMP_TPlateTemplateChooser(IMP_TPlateTemplateChooser.createSpecials());
                     iChooser.update();
                     layout.setConstraints(iChooser,gbcon);
                     add(iChooser);
                }

                public void 
                setValue(Object aValue){
                    // Maps a stored cell value to a chooser resource: null selects the master
                    // resource, a String names a special resource, and anything else must be a
                    // BG_TURL for a file resource or the cast fails.
                    if (aValue == null){
                        iChooser.setTemplate(IMP_TSpecialResource.getMasterResource());
                    }else if (aValue instanceof String){
                        iChooser.setTemplate(new IMP_TSpecialResource((String) aValue));
                    }else{
                        iChooser.setTemplate(new FileResource((BG_TURL) aValue));
                    }
                }
                
                /**
                 * Reverses setValue: a special resource comes back as its name String and a file
                 * resource as its BG_TURL, so the result can be fed to setValue again; no selected
                 * resource gives null.
                 */
                public Object getValue(){
                    IResource r = iChooser.getTemplate();
                    if (r == null)
                        return null;
                    
                    if (r instanceof IMP_TSpecialResource)
                        return r.getName();
                    
                    // Any resource that is not special is treated as a FileResource.
                    return ((FileResource) r).getURL();
                }
          
                public IMP_TPlateTemplateChooser
                getChooser(){
                    return iChooser;
                }

                /**
                 * Only setValue is applied; the table's colors and selection state are not used
                 * for plate cells.
                 */
                public Component
                 getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column)
                {
                    setValue      (value);
                    
                    return this;
                }


         
         
     }
         
        /**
         * Edits the plate column through its own PlateRenderer rather than the check box its
         * superclass expects.
         */
        class PlateEditor extends DefaultCellEditor{
            private PlateRenderer iPlateRenderer;
            
            public PlateEditor(){
                // DefaultCellEditor requires a component in its constructor; the check box only
                // satisfies that, since editorComponent is replaced next and both value methods
                // below work on the plate renderer.
                super(new JCheckBox());
                iPlateRenderer = new PlateRenderer();
                editorComponent = iPlateRenderer;
                // A single click on a plate cell starts editing.
                setClickCountToStart(1);
                // Any action from the chooser ends editing at once; JTable then takes
                // getCellEditorValue and hands it to the model's setValueAt, which stores it in
                // templates.
                iPlateRenderer.getChooser().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        PlateEditor.this.fireEditingStopped();
                    }
                });
            }

            void
            setMode(String aMode){
                iPlateRenderer.setMode(aMode);
            }

            String
            getMode(){
                return iPlateRenderer.getMode();
            }
            
            public Object
            getCellEditorValue
            (
                // void
            )
            {
                    // Returns the String, BG_TURL or null that getValue derives from the current
                    // chooser selection.
                    return ((PlateRenderer) editorComponent).getValue();        
            }
            
 
            public Component
            getTableCellEditorComponent
            (
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column
            )
            {
                    ((PlateRenderer)editorComponent).setValue(value);
                    // The cell's stored value has been loaded into the chooser just above, so
                    // editing starts from the current choice.
                    return editorComponent;
            }
        
        }
            
      }
