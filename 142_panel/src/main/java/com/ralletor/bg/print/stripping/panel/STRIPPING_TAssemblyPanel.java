package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.print.impose.tgc.IMP_TAssemblyTemplateChooser;
import com.ralletor.bg.print.impose.tgc.IMP_TSpecialResource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel with a two-column table of assemblies: the translated order, and an editable assembly
 * template. It refreshes whenever the options model reports a "StrippingNodeNumber" change.
 */
public class STRIPPING_TAssemblyPanel extends JPanel implements PropertyChangeListener
{
    protected STRIPPING_TOptionsModel iModel;

    private static final String sColOrder =  "stripping.column.AssemblyOrder";
    private static final String sColAssembly =  "stripping.column.AssemblyTemplate";

    private JTable iTable;
    private AssemblyRenderer iAssemblyRenderer;
    private AssemblyEditor iAssemblyEditor;

    public STRIPPING_TAssemblyPanel(STRIPPING_TOptionsModel pModel)
    {
        iModel = pModel;
        // Registered before the table is built. The table model reads the options model through
        // getModel(), so iModel must already be set here.
        iModel.addPropertyChangeListener(this);
        layoutOnPanel();
    }

    void layoutOnPanel()
    {
        // The Tablemodel
        iTable = new JTable(new STRIPPING_TAssembliesModel());

        TableColumn tLst;
        // Set the renderer for the Order column
        tLst = iTable.getColumnModel().getColumn(0);
        AssemblyOrderRenderer lAssemblyOrderRenderer = new AssemblyOrderRenderer();
        lAssemblyOrderRenderer.validate();
        tLst.setCellRenderer( lAssemblyOrderRenderer );

        // As well as the renderer and editor for the assembly template column
        tLst = iTable.getColumnModel().getColumn(1);
        // The Renderer
        iAssemblyRenderer = new AssemblyRenderer();
        tLst.setCellRenderer(iAssemblyRenderer);
        // The editor :

        iAssemblyEditor = new AssemblyEditor();
        tLst.setCellEditor( iAssemblyEditor );
        // Column width and row height come from the editor's chooser, so the chooser fits in a
        // cell without clipping. The row height applies to every row.
        tLst.setPreferredWidth((int)iAssemblyEditor.getComponent().getPreferredSize().getWidth());
        iTable.setRowHeight((int)iAssemblyEditor.getComponent().getPreferredSize().getHeight());

        JScrollPane lScrollPane = new JScrollPane(iTable);

        setLayout(new BorderLayout(6,6));
        add("Center",lScrollPane);
    }

    private void updateTable()
    {
        // inform the table model
        STRIPPING_TAssembliesModel lModel = (STRIPPING_TAssembliesModel) iTable.getModel();
        lModel.recall();
     }

    public void update()
    {
        try
        {
            // The renderer and the editor each own a separate chooser, so both must get the new
            // mode. Otherwise displayed and edited cells would disagree.
            iAssemblyRenderer.setMode(iModel.GetJobScopeMode());
            iAssemblyEditor.setMode(iModel.GetJobScopeMode());
            // Runs after the mode change so the re-rendered rows pick up the new mode.
            updateTable();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void launch(){}

    STRIPPING_TOptionsModel getModel()
    {
        return iModel;
    }

    /*********************************************************************************
     * For updating the panels in case certain model-slots get updated
     ********************************************************************************/
    public void propertyChange(PropertyChangeEvent evt)
    {
        String lType = evt.getPropertyName();
        try
        {
            // Only node changes refresh the table. Other model properties are ignored here.
            if (lType.equals("StrippingNodeNumber"))
            {
                update();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * One instance draws every cell, so setValue must fully reset the chooser for each cell,
     * including for null.
     */
    class AssemblyRenderer extends JPanel implements TableCellRenderer
    {
        private IMP_TAssemblyTemplateChooser iChooser;

        public AssemblyRenderer()
        {
            initializeBorder();
            setLayout(new BorderLayout());
            build();
        }
        void setMode(String pMode)
        {
            iChooser.setMode(pMode);
        }
        String getMode()
        {
            return iChooser.getMode();
        }
        protected void initializeBorder()
        {
            setBorder(BorderFactory.createCompoundBorder(
            getBorder(),
            BorderFactory.createEmptyBorder(2,2,2,2)));
        }

        private void build()
        {
            IMP_TSpecialResource lSpecials[] = new IMP_TSpecialResource[1];
            lSpecials[0] = IMP_TSpecialResource.getAutoResource();
            iChooser =  new IMP_TAssemblyTemplateChooser( lSpecials );
            iChooser.update();
            add("North",iChooser);
        }

        /**
         * Maps a cell value onto the chooser. Null clears the template, a String names a special
         * resource, and anything else must be a BG_TURL or the cast fails.
         */
        public void setValue(Object pValue)
        {
            System.out.println("AssemblyRenderer:setValue=" + pValue);
            if (pValue == null)
            {
                iChooser.setTemplate((IResource) null);
            }
            else if (pValue instanceof String)
            {
                // This will be the case for the special 'Auto' assemblies
                iChooser.setTemplate(new IMP_TSpecialResource( (String)pValue));
            }
            else
            {
                iChooser.setTemplate(new FileResource((BG_TURL) pValue));
            }
        }
        /**
         * Inverse of setValue. A special resource comes back as its name, a file resource as its
         * URL, so values round-trip between the model and the chooser.
         */
        public Object getValue()
        {
            IResource lRes = iChooser.getTemplate();
            if (lRes == null) return null;
            if (lRes instanceof IMP_TSpecialResource)
            {
                return lRes.getName();
            }
            else
            {
                return ((FileResource)lRes).getURL();
            }
        }
        public IMP_TAssemblyTemplateChooser getChooser()
        {
            return iChooser;
        }
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
        {
            setValue(pValue);
            return this;
        }
    }
    /**
     * DefaultCellEditor needs a component in its constructor. The JCheckBox is then replaced by a
     * private AssemblyRenderer, kept apart from the table's renderer so editing one cell does not
     * change how the others are drawn.
     */
    class AssemblyEditor extends DefaultCellEditor
    {
        private AssemblyRenderer iAssemblyRenderer;

        public AssemblyEditor()
        {
            super(new JCheckBox());
            iAssemblyRenderer = new AssemblyRenderer();
            editorComponent = iAssemblyRenderer;
            // Editing starts on a single click.
            setClickCountToStart(1);
            // Picking a template ends the edit at once, so getCellEditorValue is read and the
            // table model's setValueAt is called.
            iAssemblyRenderer.getChooser().addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fireEditingStopped();
                }
            });
        }
        void setMode(String pMode)
        {
            iAssemblyRenderer.setMode(pMode);
        }
        String getMode()
        {
            return iAssemblyRenderer.getMode();
        }
        public Object getCellEditorValue()
        {
            return ((AssemblyRenderer)editorComponent).getValue();
        }

        public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
        {
            ((AssemblyRenderer)editorComponent).setValue(pValue);
            return editorComponent;
        }
    }


    /**
     * Shows the order value as translated text.
     */
    class AssemblyOrderRenderer extends JPanel implements TableCellRenderer
    {
        private JLabel iLabel;

        public AssemblyOrderRenderer()
        {
            setLayout(new BorderLayout());
            build();
        }

        private void build()
        {
            iLabel = new JLabel("testtesttest");
            add("Center",iLabel);
        }

        public void setValue(Object pValue)
        {
            if (pValue == null)
            {
                iLabel.setText("");
            }
            else
            {
                // The value must be a String. A value X is looked up under the key
                // "stripping.assembly.order.X".
                String lValue = (String) pValue;
                StringBuffer lBuf = new StringBuffer(80);
                lBuf.append("stripping.assembly.order.");
                lBuf.append(lValue);

                iLabel.setText(Loc.translate(lBuf.toString()));
            }
        }
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
        {
            // Copies the table's font and colours on every call. Selection and focus are not
            // reflected.
            setFont(pTable.getFont());
            setForeground(pTable.getForeground());
            setBackground(pTable.getBackground());
            setValue(pValue);
            return this;
        }
    }


    /**
     * Holds no copy of the data. Every call reads the options model, so a refresh only needs a
     * data-changed event.
     */
    class STRIPPING_TAssembliesModel extends AbstractTableModel
    {
        private String[] iTableColumns;

        STRIPPING_TAssembliesModel()
        {
            // build an array with the translated column names
            String _colNames[] = { Loc.translate(sColOrder), // "Order"
                                    Loc.translate(sColAssembly) // "Assembly"
                                 };

            iTableColumns = new String[_colNames.length];
            for ( int i=0; i<_colNames.length; i++)
            {
                iTableColumns[i] = _colNames[i];
            }

            reset(true);
        }
        public STRIPPING_TOptionsModel getOptionsModel()
        {
            return STRIPPING_TAssemblyPanel.this.getModel();
        }
        public Vector getData()
        {
            return getOptionsModel().getAssemblies();
        }
        public Vector getAssemblyTemplates()
        {
            return getOptionsModel().getAssemblyTemplates();
        }

        void reset(boolean pBroadcast)
        {
            if (pBroadcast)
            {
                fireTableDataChanged();
            }
        }

        /**
         * Return the number of columns in the model.
         * @return an <code>int</code> containing the number
         * of columns in the model
         */
        public int getColumnCount()
        {
            return iTableColumns.length;
        }
        /**
         * Returns the name of the column at <code>pColumn</code>.  This is used
         * to initialize the table's column header name.  Note: this name does
         * not need to be unique; two columns in a table can have the same name.
         *
         * @param   pColumn     the index of the column
         * @return  the name of the column
         */
        public String getColumnName(int pColumn)
        {
            return iTableColumns[pColumn];
        }

        /**
         * Return <code>true</code> if the cell at <code>pRow</code>
         * and <code>pColumn</code>
         * is editable.  Otherwise, <code>setValueAt</code> on the cell will not
         * change the value of that cell.
         *
         * @param   pRow        the row whose value to be looked up
         * @param   pColumn     the column whose value to be looked up
         * @return  true if the cell is editable
         * @see #setValueAt
         */
        public boolean isCellEditable(int pRow, int pColumn)
        {
            // Only the template column is editable, so setValueAt is reached only for column 1
            // through the editor.
            return (pColumn == 1);
        }
        /**
         * Returns the type of value in the cell that will be displayed at the
         * specified row and column.
         *
         * @param   pColumn     the column whose type is to be determined
         * @return  the type of the cells in the specified column
         */
        public Class getColumnClass(int pColumn)
        {
            if (pColumn == 0) return String.class;
            if (pColumn == 1) return Object.class;
            return String.class;
        }
        /**
         * Returns the number of rows in the model.
         * @return the number of rows in the model
         */
         public int getRowCount()
         {
             // A null assembly list gives zero rows.
             Vector<Hashtable> lSheets = getData();
             if (lSheets == null) return 0;
             return lSheets.size();
         }
        /**
         * Return the value at <code>pRow</code> and <code>pColumn</code>.
         *
         * @param   pRow        the row whose value to be looked up
         * @param   pColumn     the column whose value to be looked up
         * @return  the value Object at the specified cell
         */
        public Object getValueAt(int pRow, int pColumn)
        {
            System.out.println("getValueAt " + pRow + " " + pColumn);
            // Templates are indexed by row in a separate list. Rows past its end return null,
            // which shows as no template.
            if (pColumn == 1)
            {
                Vector lTemplates = getAssemblyTemplates();
                if (pRow < lTemplates.size())
                {
                    return lTemplates.elementAt(pRow);
                }
                return null;
            }
            else
            {
                Vector<Hashtable> lSheets = getData();
                if (lSheets == null) return null;
                if (pRow >= lSheets.size()) return null;
                Hashtable lAssembly = (Hashtable) getData().elementAt(pRow);
                if (pColumn == 0)
                {
                    return lAssembly.get("Order");
                }
                else
                {
                    return lAssembly;
                }
            }
        }
        /**
         * The template list grows to fit the row. For the assembly list the row must already
         * exist, or setElementAt throws.
         */
        public void setValueAt(Object pValue, int pRow, int pColumn)
        {
            if (pColumn >  0 )
            {
                Vector lTemplates = getAssemblyTemplates();
                if (pRow >= lTemplates.size()) lTemplates.setSize(pRow + 1);
                lTemplates.setElementAt(pValue, pRow);
            }
            else
            {
                getData().setElementAt(pValue,pRow);
            }
        }
       void recall()
       {
            // Makes the JTable re-query the row count and every cell value.
            fireTableDataChanged();
       }
    }
}
