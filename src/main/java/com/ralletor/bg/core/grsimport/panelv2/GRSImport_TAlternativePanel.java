/*
 * Panel that lists alternative search paths in a two-column From/To table and lets the user add,
 * edit and delete them. The list lives in the model's "VMSFolders" option as a Vector of row
 * Vectors [from text, BG_TURL], and update() reloads the table from it. New and Edit open
 * GRSImport_TAltPathDialog, which publishes its pair under "changed_curselection". propList
 * listens under that name, merges the pair into the rows by From value, stores the rows back as
 * "VMSFolders" and refreshes. Delete removes the row last picked with the mouse straight from the
 * option. The cell renderer reads iCurrentrows, so that field must mirror the table's data.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class GRSImport_TAlternativePanel extends JPanel
{
  GRSImport_TModel iModel;
  JButton iNew, iEdit,iDelete;
  JScrollPane iScroller;
  GRSImport_TTable iTable;
  GRSImport_TTableModel iTableModel;
  /**
   * iNames holds the column captions. iCurrentrows holds the rows last loaded or merged, which
   * CellRenderer reads. iCurrentSelection holds the row last clicked or the pair last received
   * from the dialog.
   */
  Vector iNames,iCurrentSelection,iCurrentrows;
  /**
   * Index of the row last picked with the mouse; -1 means none, and Delete then does nothing.
   */
  int iCurrentrow = -1;
  
  public GRSImport_TAlternativePanel( GRSImport_TModel model )
  {
    iModel = model;
    iNames = new Vector();
    iNames.addElement(Loc.translate("grsimport.advanced.caption.From"));
    iNames.addElement(Loc.translate("grsimport.advanced.caption.To"));
    iNew = new JButton("New" );
    iEdit = new JButton("Edit");
    iDelete = new JButton("Delete");
    // Starts with zero rows; update() supplies the data.
    iTableModel = new GRSImport_TTableModel( iNames, 0 );
    iTable = new GRSImport_TTable( iTableModel );
    iTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    iTableModel.addTableModelListener(new alttableListener());
    // Pairs published by GRSImport_TAltPathDialog on OK arrive through this listener.
    iModel.addPropertyChangeListener("changed_curselection",new propList());
    iScroller = new JScrollPane( iTable );
        
    buttonlistener buttons = new buttonlistener();
    iNew.addActionListener( buttons );
    iEdit.addActionListener( buttons );
    iDelete.addActionListener( buttons);
    iTable.addMouseListener(new selectionlist());
    
    DefaultTableColumnModel columnModel = (DefaultTableColumnModel)iTable.getColumnModel();
    int colcount = iTable.getColumnCount();
    TableColumn column;
    for( int i = 0; i < colcount; i++ )
    {
        column = columnModel.getColumn( i );
        column.setCellRenderer( new CellRenderer() );
    }
    
    iScroller.setPreferredSize(new Dimension(484,260));
    layoutpanel();
  }
  
  private void layoutpanel()
  {
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout( gb );
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(5,5,5,5);
    gb.addLayoutComponent( iNew,gbc );
    add( iNew );
        
    gbc.gridx = 1;
    gb.addLayoutComponent( iEdit,gbc );
    add( iEdit );
    
    gbc.gridx = 2;
    gb.addLayoutComponent( iDelete,gbc );
    add( iDelete );
    
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 3;
    gbc.weighty = 10;
    gbc.weightx = 10;
    gbc.fill = GridBagConstraints.BOTH;
    gb.addLayoutComponent( iScroller,gbc);
    add( iScroller );
  }

  /**
   * Reloads rows from "VMSFolders". A missing option, or one that fails to load, gives an empty
   * table, and Edit is enabled only when at least one row exists.
   */
  public void update()
  { 
    try
    {
      iCurrentrows = (Vector)iModel.getOption("VMSFolders");
      if( iCurrentrows == null )
      {
        iCurrentrows = new Vector();
        iCurrentrows.removeAllElements();
      }
      if( iCurrentrows.size() > 0)
       iEdit.setEnabled(true);
      else
       iEdit.setEnabled(false);
    }
    catch( Exception iEx )
    {
      iCurrentrows = new Vector();
      //No Alternative path are available
      iEx.printStackTrace();
    }
    iTableModel.setDataVector( iCurrentrows,iNames );
    
    // Renderers are set again on the columns the table holds after the data vector is replaced,
    // rather than relying on the constructor's earlier settings.
    DefaultTableColumnModel columnModel = (DefaultTableColumnModel)iTable.getColumnModel();
    int colcount = iTable.getColumnCount();
    TableColumn column;
    for( int i = 0; i < colcount; i++ )
    {
        column = columnModel.getColumn( i );
	    column.setHeaderRenderer(new TableHeaderRenderer());
        column.setCellRenderer( new CellRenderer() );
    }
    
    iTableModel.fireTableDataChanged();
  }
  
  /**
   * Merges iCurrentSelection into the table by From value: the first row whose element 0 matches
   * gets its To replaced, and otherwise the pair is appended. E.g. with rows [["A",u1],["B",u2]],
   * selection ["B",u3] stops at i=1 and sets row 1's To to u3, while ["C",u4] runs i to 2 and
   * appends a row.
   */
  private void add_curselection()
  {
      //check if from field is already filled
      if(iCurrentrows !=null && iCurrentrows.size() > 0)
          //check the combination of alternativ path keys
      {
          int i = 0;
          while(i < iCurrentrows.size() && !((Vector)iCurrentrows.elementAt(i)).elementAt(0).toString().equals(iCurrentSelection.elementAt(0).toString()) )
          {
              i++;
          }
          if (i < iCurrentrows.size())
              iTableModel.setValueAt(iCurrentSelection.elementAt(1),i,1);
          else
              iTableModel.addRow(iCurrentSelection);
      }
      else
      {
	  	if(iCurrentrows == null)
	  	  iCurrentrows = new Vector();
	      iTableModel.addRow( iCurrentSelection );
      }
      // Read again after the change so iCurrentrows matches what the table and its renderer now
      // show.
      iCurrentrows = iTableModel.getDataVector();
  }
  
  class buttonlistener implements ActionListener
  {
    public void actionPerformed( ActionEvent evt )
    {
      if(evt.getSource() == iNew)
      {
       Vector N_selection = new Vector();
		final GRSImport_TAltPathDialog dial = new GRSImport_TAltPathDialog(iModel,N_selection);
		dial.addWindowListener(new WindowAdapter()
			{
			  public void windowClosing(WindowEvent e)
			  {
			    dial.dispose();
			  }
			}
		);
		// The dialog is modal, so this returns only after it closes; N_selection then holds the
		// entered pair if OK was pressed, while the model receives a separate vector.
		dial.setVisible(true);
        System.out.println(N_selection);
      }
      else 
      if(evt.getSource() == iEdit)
      {
		// Passes the clicked row's vector; the dialog's OK writes its edits into this same object
		// before publishing the pair.
		final GRSImport_TAltPathDialog dialog = new GRSImport_TAltPathDialog(iModel,iCurrentSelection);
		dialog.addWindowListener(new WindowAdapter()
		{
		  public void windowClosing(WindowEvent e)
		  {
		    dialog.dispose();
		  }
		}
		);
		dialog.setVisible(true);
      }
      else
      if(evt.getSource() == iDelete)
      {
       Vector iVMSaus = (Vector)iModel.getOption("VMSFolders");
       // Nothing happens when the option is missing or no valid row is remembered, e.g. right
       // after a delete has reset iCurrentrow to -1.
       if( iVMSaus == null || iCurrentrow < 0 || iCurrentrow >= iVMSaus.size() )
         return;
       iVMSaus.removeElementAt(iCurrentrow);	
       iModel.setOption("VMSFolders",iVMSaus);
       // Cleared so that a second Delete cannot remove whichever row has moved into this index.
       iCurrentrow = -1;
       update();
      }
    }
  }
  
  class selectionlist implements MouseListener
  {   
    public void mouseClicked(java.awt.event.MouseEvent e)
    {
    }
    public void mouseEntered(java.awt.event.MouseEvent e)
    {
    }
    public void mouseExited(java.awt.event.MouseEvent e)
    {
    }
    public void mousePressed(java.awt.event.MouseEvent e)
    {
    }
    public void mouseReleased(java.awt.event.MouseEvent e)
    {
      // The selection is recorded on mouse release; Edit and Delete act on what is stored here.
      iCurrentrow = iTable.getSelectedRow();
      iCurrentSelection = iTableModel.getDataVector().elementAt( iCurrentrow );
    }
  }
    
  class CellRenderer extends DefaultTableCellRenderer
  {
    /**
     * Text comes from iCurrentrows by row index, not from value. Column 1 shows the BG_TURL's
     * LocalName(), or toString2() if that throws, and column 0 shows the From value's toString().
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean selected, boolean hasFocus, int row, int col )
    {
      super.getTableCellRendererComponent( table, value, selected, hasFocus, row, col );
      if( col == 1 )
      {
        try
        {
          setText(((BG_TURL)((Vector)iCurrentrows.elementAt( row ) ).elementAt( col ) ).LocalName());
        }
        catch (Exception iEX )
        {
            setText(((BG_TURL)((Vector)iCurrentrows.elementAt( row ) ).elementAt( col ) ).toString2());
        }
      }
      else
      if( col == 0 )
        setText(((Vector)iCurrentrows.elementAt( row ) ).elementAt( col ).toString() );
  
      return this;
    }
 }
   
  class propList implements PropertyChangeListener
  {
    
    /**
     * update() runs even when the merge or the store fails, so the table is always reloaded from
     * "VMSFolders".
     */
    public void propertyChange( PropertyChangeEvent evt )
    {
     try
     {
	  	iCurrentSelection = (Vector)evt.getNewValue();
        add_curselection();
    	// The merged rows become the stored option, so the following update() reads them back.
    	iModel.setOption("VMSFolders",iCurrentrows);
     }
     catch( Exception iex )
     {
       System.out.println("error in proplistener");
       iex.printStackTrace();
     }
    update();
    }
  }
  
  class alttableListener implements TableModelListener
  {
    public void tableChanged( TableModelEvent evt)
    {
      iTable.setModel( iTableModel );
    }
  }
  
  class TableHeaderRenderer extends DefaultTableCellRenderer
  {
  	/**
  	 * Headers are centred, get a tooltip per column and a raised bevel, and take the background of
  	 * a fresh JLabel instead of the one set by the superclass call.
  	 */
  	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
  	{
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
      setHorizontalAlignment( SwingConstants.CENTER );
      if(col == 0)
      	setToolTipText("VMS Logical");
      else if (col==1)
      	setToolTipText("Alternative Searchpath");
 
      JLabel temp_lab = new JLabel();
      setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());
      setBackground( temp_lab.getBackground());
      	return this;
   	}
  }
}
