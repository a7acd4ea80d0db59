/*
 * Shows the model's JobFolders list as a two-column From/To table and keeps the model's
 * CurrentSelection and button-state properties in step with it. update refills the table from a
 * deep copy whenever the JobFolders property changes and once at construction. It shows each value
 * by its BG_TURL local name when it parses, selects the first row and fires DisableRemove and
 * CTDIR. A mouse release looks up the clicked row in a fresh copy of JobFolders, stores it as
 * CurrentSelection and fires the edit and remove events. Cell and header renderers add tooltips
 * with the full text and the column meaning.
 */
package com.ralletor.bg.core.grsimport.panelv2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Advanced instellingen paneel met de vertaaltabel van de jobfolders.
 *
 */

public class GRSImport_TTranslatPanel extends JPanel{

    protected GRSImport_TModel iModel;
    protected JScrollPane iScroller;
    protected GRSImport_TTable iTable;
    protected DefaultTableModel iTableModel;
    /**
     * Column headers, passed again on every setDataVector so the table keeps its two columns.
     */
    protected Vector iNames;
    private DefaultTableColumnModel iColumnModel;
	public GRSImport_TTranslatPanel(GRSImport_TModel pModel){
		super();
		iModel = pModel;
		iNames = new Vector();
		iNames.addElement(Loc.translate("grsimport.advanced.caption.From"));
		iNames.addElement(Loc.translate("grsimport.advanced.caption.To"));
      iTableModel = new GRSImport_TTableModel(iNames, 0);
      // GRSImport_TTable places the cell tooltips set by CellRenderer.
      iTable = new GRSImport_TTable(iTableModel);
      //automatische aanpassing van kolommen aan grootte tabel
      // Tekst in kolommen wegvouwbaar
      iTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      iScroller = new JScrollPane(iTable);
      this.setLayout( new java.awt.GridLayout(1,1));
      this.add(iScroller);
      iScroller.setPreferredSize(new Dimension(474, 270));
      //Selectie slechts van 1 rij mogelijk
      iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      //LISTENERS
      tableInputListener tableInputListener = new tableInputListener();
      transtableListener transtableListener = new transtableListener();
      selectionListener selectionListener = new selectionListener();
      // Later JobFolders changes refill the table through update.
      iModel.addPropertyChangeListener("JobFolders", tableInputListener);
      iTableModel.addTableModelListener(transtableListener);
      iTable.addMouseListener(selectionListener);

      // Fills the table from JobFolders already in the model, which the listener would not report.
      update();
	}

    //listener op het feit dat de tabel opgevuld mag worden
	class tableInputListener implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent pEvent){
			update();
		    }
	} //InputTableListener

    //indien tabel model grof toegewzen wordt dan resultaat inprenten in UI vb. Tabel
    	class transtableListener implements TableModelListener {
        	public void tableChanged(TableModelEvent event){
            	iTable.setModel(iTableModel);
        		} //tableChanged
		}//transtableListener


    	class selectionListener implements MouseListener{

    		public void mouseClicked(MouseEvent e) {}

    		public void mouseEntered(MouseEvent e) {}

    		public void mouseExited(MouseEvent e) {}

    		public void mousePressed(MouseEvent e) {}

    	/**
    	 * Finds the JobFolders row whose first element matches the selected cell's text. Strings
    	 * and BG_TURL values are compared as update shows them (LocalName when the value parses as
    	 * a BG_TURL). The search stops at the first match.
    	 */
    	public void mouseReleased(MouseEvent e) {

		          try {
		            // Only column 0 (From) is matched against JobFolders. If no row is selected,
		            // getValueAt throws and the catch below prints the exception.
		            Object selected = iTable.getValueAt(iTable.getSelectedRow(),0);
		            UTL_TObjectCopier copier = new UTL_TObjectCopier();
		    		Vector internal_vector = (Vector)copier.Copy((Vector)iModel.getOption("JobFolders"));
		    		int itemfound = 0;
		    		//default: waarde 0
		    		int number = 0;
		    		for(int i = 0 ; ((i < internal_vector.size())&&itemfound==0) ; ++i){
		    			System.out.println(((Vector)internal_vector.elementAt(i)).elementAt(0).getClass().toString());
		    			System.out.println(((Vector)internal_vector.elementAt(i)).elementAt(0).toString());
		    			System.out.println(selected.toString());
		    			//true indien type OS strings zijn en werkelijk gelijk
		    			if((((Vector)internal_vector.elementAt(i)).elementAt(0).getClass().toString())
		    	         .equals("class java.lang.String")){
		    			  	if(displayName(((Vector)internal_vector.elementAt(i)).elementAt(0)).equals(selected.toString())){
		    			  		itemfound = 1;
		    			  		number = i;
		    			  	}
		    			}
		    	          else{
		    	        	 // Classes are compared by exact name, so a first element that is
		    	        	 // neither String nor exactly BG_TURL never matches.
		    	        	 String stuff="class com.ralletor.bg.core.server.bgtypes.BG_TURL";
		    	      //true indien BG strings zijn en werkelijk gelijk
		    	          if((((Vector)internal_vector.elementAt(i)).elementAt(0).getClass().toString()).equals(stuff)){
		    	        	  	if(((BG_TURL)((Vector)internal_vector.elementAt(i)).elementAt(0)).LocalName().equals(selected.toString())){
		    	        	  		itemfound = 1;
		    	        	  		number = i;

		    	        	  	}
		    	          }
		    		}
		    		}

		    	          //Hier komt commando voor editeerknop ook
		    	        if (itemfound != 0){
		    	        	// Unlike update, this stores the row with its original values, not the
		    	        	// display names.
		    	        	iModel.setOption("CurrentSelection", internal_vector.elementAt(number));
		    	        	iModel.firePropertyChange("EnableEdit", false, true);
		    	        	iModel.firePropertyChange("EnableRemove", true, false);
		    	      //disable CTDIR bij selectie van vakje
    	        	iModel.firePropertyChange("disCTDIR", false, true);
		    	        	}
		    	        // This check runs whether or not a row matched.
		    	        if(selected.toString().equals("CTDIR:")){
		    	        	iModel.firePropertyChange("CTDIR", false, true);
		    	        	iModel.firePropertyChange("DisableRemove", true, false);
		    	        }
		    			System.out.println("inhoud Selectioned row: "+selected);
		    			System.out.println("inhoud Optie CurrentSelection: "+iModel.getOption("CurrentSelection").toString());
		          } catch(Exception ex){ex.printStackTrace();}
		  }

    	}//selectionListener

    	public void update(){
    		  try{
    	          if((Vector)iModel.getOption("JobFolders") != null){
    	              //copier object om variabele geen vorige werk te laten afbreken
    	        	  UTL_TObjectCopier copier = new UTL_TObjectCopier();
    	                // Rows are rewritten in place below, so working on a copy keeps JobFolders
    	                // in the model unchanged.
    	                Vector internal_vector = (Vector)copier.Copy((Vector)iModel.getOption("JobFolders"));
    	          for(int x= 0; x < internal_vector.size(); x++){
    	          	String string; String stuff; String string2;
    	              try{
    	      			string = new String();
    	      			stuff = new String();
    	      			try{
    	      			// A value whose string parses as a BG_TURL is shown by its local name;
    	      			// otherwise by its own string form.
    	      			string = ((Vector) internal_vector.elementAt(x)).elementAt(0).toString();
    	      			BG_TURL stuffing = new BG_TURL(string);
    	      			((Vector) internal_vector.elementAt(x)).setElementAt(stuffing.LocalName(), 0);
    	      			}catch(Exception ex){
    	      				((Vector) internal_vector.elementAt(x)).setElementAt(string, 0);
    	      			}


    	      		try{
    		            // The second column gets the same treatment. An error here, or any row
    		            // that is not a Vector of two entries, is printed by the row's catch and
    		            // the loop goes on.
    		            string2 = ((Vector) internal_vector.elementAt(x)).elementAt(1).toString();
    		            BG_TURL stuffstuff = new BG_TURL(string2);
    		            ((Vector) internal_vector.elementAt(x)).setElementAt(stuffstuff.LocalName(), 1);
    		      		}catch(Exception ex){
    		      			string2 = ((Vector) internal_vector.elementAt(x)).elementAt(1).toString();
    			      		((Vector) internal_vector.elementAt(x)).setElementAt(string2, 1);
    		      		}
    	              }catch(Exception ex){ex.printStackTrace();}
    	          }

    	            // setDataVector lets JTable rebuild its columns, which is why widths and
    	            // renderers are set again below on every call.
    	            iTableModel.setDataVector(internal_vector, iNames);
    	            //standaard eerste regel aanduiden
    	          	if(!internal_vector.isEmpty()){
    	          	// CurrentSelection gets the first row as shown in the table, with local names
    	          	// in place of URLs.
    	          	iModel.setOption("CurrentSelection",internal_vector.elementAt(0));
    	          	}
    	          	iModel.firePropertyChange("DisableRemove", false, true);
    				iModel.firePropertyChange("CTDIR", false, true);
    	          }
    	              //autoamtische breedte van kolommen in tabel wan tijd volledig wegzetten tekst
    	          iColumnModel = (DefaultTableColumnModel) iTable.getColumnModel();
    	          // Each column gets half the table's current width; this runs even when
    	          // JobFolders is null.
    	          int number = iColumnModel.getColumnCount();
    	          for (int x = 0; x < number; x++){
    		            iColumnModel.getColumn(x).setWidth(((iTable.getWidth())/2));
    		      } //for

    	          iColumnModel = (DefaultTableColumnModel) iTable.getColumnModel();
    	          
    			for(int column = 0; column < iTable.getColumnCount(); column++) {
    				TableColumn tc = iColumnModel.getColumn(column);
    				tc.setHeaderRenderer(new TableHeaderRenderer());
    				tc.setCellRenderer(new CellRenderer());
    	            }

    		  } catch(Exception ex){System.out.println("in update voor invullen ticket");}
    	  }	

    	// Text shown in the table for a stored value: its LocalName if it parses as a BG_TURL.
    	private String displayName(Object pValue){
    		// Same parsing rule as update, so mouseReleased compares strings against the text the
    		// table shows.
    		String string = pValue.toString();
    		try{
    			return new BG_TURL(string).LocalName();
    		}catch(Exception ex){
    			return string;
    		}
    	}

    	class CellRenderer extends DefaultTableCellRenderer {

    	    public Component getTableCellRendererComponent(
	
    	            JTable table, Object value, boolean isSelected,
	
    	            boolean hasFocus, int row, int column) {

    	        super.getTableCellRendererComponent(table, value, 
	
    	            isSelected, hasFocus, row, column);

    	        
    	        String temp = new String();
    			// The tooltip carries the cell's full text, so values cut off by narrow columns
    			// can still be read.
    			temp = table.getModel().getValueAt(row,column).toString();

    			setToolTipText(temp);

    	        return this;

    	    }

    	}
    	
 		
 		class TableHeaderRenderer extends DefaultTableCellRenderer {
 			
 			public Component getTableCellRendererComponent(JTable table, Object value, 
		boolean isSelected, boolean hasFocus, int row, int column) {
 			super.getTableCellRendererComponent(table, value, isSelected,
			    hasFocus, row, column);
 			// Column 0 explains the original path and column 1 the destination path.
 			if(column == 0){
 				setToolTipText(Loc.translate("grsimport.advanced.caption.OrigPath"));
 			} else if (column == 1){
 				setToolTipText(Loc.translate("grsimport.advanced.caption.DestPath"));
 			}
		    // darstellung anpassen
 			setBorder(BorderFactory.createRaisedBevelBorder());
 			// The background comes from a new JLabel, so headers use the look and feel's label
 			// colour.
 			setBackground((new JLabel()).getBackground());
		    return this;
		  }
		}



}//class GRSImport_TTranslatPanel
