/*
 * Fills a combo box with the device types from the options model, in the group order winnt,
 * bgprog, bgdat, and keeps its selection in step with the model. Each item is a four-element
 * Vector of icon, name, type and URL; the renderer shows the icon and name. Picking an item sends
 * its name and type to the model through setPrinter. update() finds the item matching the ticket's
 * ppdname/ppdtype or printer options and selects it. While it does so, iIsUpdating is set, so the
 * listener does not reset the device specific options.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Combo box that contains the all the available device types.
 *
 */

class PSOut_TDeviceTypeComboBox extends JComboBox{
    private PSOut_TOptionsModel iModel;
    private Hashtable iDeviceTypes;
	private Hashtable iDeviceTypeUrls;
	private Hashtable<String, BG_TImageIcon> iDeviceTypeIcons;
    /**
     * True only while update() changes the selection, so the listener fired by setSelectedIndex
     * keeps the device specific options instead of resetting them.
     */
    private boolean iIsUpdating = false;

	PSOut_TDeviceTypeComboBox( PSOut_TOptionsModel iModel ) {
		// Icons keyed by device type; every item of one type shares the same icon instance.
		iDeviceTypeIcons = new Hashtable<String, BG_TImageIcon> (3);
		iDeviceTypeIcons.put("winnt", new BG_TImageIcon("pr_driver_windows"));
		iDeviceTypeIcons.put("bgprog", new BG_TImageIcon("pr_driver_barco"));
		iDeviceTypeIcons.put("bgdat", new BG_TImageIcon("pr_driver_other_ppd"));
        this.iModel = iModel;
        if ( this.iModel != null ) {
            iDeviceTypes = this.iModel.getDeviceTypes();
		    iDeviceTypeUrls = this.iModel.getDeviceTypeUrls();
            // With a null model or null device type table the box stays empty; otherwise both
            // tables need a Vector for each of the three keys.
            if (iDeviceTypes != null) {
                AddDeviceTypes("winnt");
                AddDeviceTypes("bgprog");
                AddDeviceTypes("bgdat");
            }
        }
		setRenderer( new CR1() );
		addActionListener( new CBL1() );	
		updateSizeDeviceTypeComboBox();
		
	}
	/**
	 * Keeps the current preferred height but fixes the width at 150, so long names do not widen
	 * the box.
	 */
	private void updateSizeDeviceTypeComboBox() {
		int lNewHeight = (int)getPreferredSize().getHeight();
		Dimension dim = new Dimension(150, lNewHeight);
		setPreferredSize(dim);
	}
	private void AddDeviceTypes( String pType ) {
		Vector 	lVec = (Vector)iDeviceTypes.get(pType);
		Vector 	lUrl = (Vector)iDeviceTypeUrls.get(pType);
		// Names and URLs are paired by index, so the URL Vector must be at least as long as the
		// name Vector.
		for ( int lI = 0; lI < lVec.size() ; lI++ ) {
			// item layout: icon, name, type, url
			Vector lElement = new Vector();
			lElement.addElement ( iDeviceTypeIcons.get(pType) );
			lElement.addElement ( lVec.elementAt(lI) );
			lElement.addElement ( pType );
			lElement.addElement ( lUrl.elementAt(lI) );

			addItem( lElement );
		}
	}
	void update() {
		int lIndex = 0;
		boolean lFound = false;
		Object lPPDName = iModel.getOption("ppdname");
		Object lPPDType = iModel.getOption("ppdtype");
		Object lPrinterType = iModel.getOption("printer");
			// && binds tighter than ||, so this reads (ppdname and ppdtype set) or printer set.
			if((lPPDName != null) && (lPPDType != null) || (lPrinterType != null)) {	
				if((lPPDName != null) && (lPPDType != null)) { 
					for( lIndex = 0 ; lIndex < getItemCount() ; lIndex++ ) {
						Vector lV = (Vector)getItemAt( lIndex );
						if ( lPPDName.equals(lV.elementAt(1)) && lPPDType.equals(lV.elementAt(2)) ) {
                  lFound = true;
							break;
						}
					}
				}
				// Fallback: match the printer option against the URL's file name or file part,
				// ignoring case, and also require the item type to equal ppdtype; with ppdtype
				// null no item can match here.
				if ( (lFound == false) && (lPrinterType != null)) {
					for( lIndex = 0 ; lIndex < getItemCount() ; lIndex++ ) {
						Vector lV = (Vector)getItemAt( lIndex );
						BG_TURL lUrl = (BG_TURL)lV.elementAt(3);
						String lFileName = lUrl.FileName(); 
						String lFilePart = lUrl.FilePart(); 
	
						if(((lFileName.equalsIgnoreCase((String)lPrinterType)) || (lFilePart.equalsIgnoreCase((String)lPrinterType))) &&
								lV.elementAt(2).equals(lPPDType) ) {
							lFound = true;
							break;
						}
					}
				}
				// When nothing matched, lIndex has run up to getItemCount() and the current
				// selection is left unchanged.
				if ( lFound == false ) {
					JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(JFrame.class,this),
								"Unknown ppd specified in ticket.", "Error",JOptionPane.ERROR_MESSAGE);
				} else {	
					iIsUpdating = true;
					// Selecting the already selected index is skipped, so no action event reaches
					// the listener in that case.
					if ( lIndex != getSelectedIndex() ) {
						setSelectedIndex( lIndex );
					}
					iIsUpdating = false;
				}
			} else {
				System.out.println("PSOut: PSOut_TGeneral - printer was not defined in ticket");
				// Runs with iIsUpdating false, so the listener resets the device specific options
				// and sets the printer from the first item.
				setSelectedIndex( 0 );
			}
		updateSizeDeviceTypeComboBox();
	}


/**
 * Listener for the combo box.
 *
 */
	private class CBL1 implements ActionListener {
		public void actionPerformed( ActionEvent pAE ) {
			Object lValue = getSelectedItem();
			// With nothing selected the first element is used, but the index check below still
			// skips the update when the index is -1.
			if( lValue == null )
				lValue = getModel().getElementAt( 0 );
			if ( getSelectedIndex() != -1 ) {
				if ( iIsUpdating == false ) {
					iModel.resetDeviceSpecificOptions();

				}
				String lName = (String) ((Vector)lValue).elementAt(1);
				String lType = (String) ((Vector)lValue).elementAt(2);
				iModel.setPrinter( lName , lType );			
			}
		}
	}

/**
 * Cell renderer for the combo box.
 *
 */
	private static class CR1 extends JLabel implements ListCellRenderer {
		private CR1() {
			setOpaque( true );
			setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
		}

		/**
		 * Draws an item as its icon (element 0) with its name (element 1); a null value gives an
		 * empty cell.
		 */
		public Component getListCellRendererComponent( JList pList, Object pValue, int pIndex,
			boolean pIsSelected, boolean pCellHasFocus
		) {
			if ( pValue == null ) {
				setText( "" );
				setIcon(null);
			} else {
				Vector lElement = (Vector)pValue;
				setIcon( (BG_TImageIcon)lElement.elementAt(0) );
				setText( (String)lElement.elementAt(1) );
			}
			if ( pIsSelected ) {
				setBackground( UIManager.getColor( "ComboBox.selectionBackground" ) );
				setForeground( UIManager.getColor( "ComboBox.selectionForeground" ) );
			} else {
				setBackground( UIManager.getColor( "ComboBox.background" ) );
				setForeground( UIManager.getColor( "ComboBox.foreground" ) );
			}
			return this;
		}
	}
}
