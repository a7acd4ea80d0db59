package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class PSIn_TPreferredInkBookPanel extends JPanel {

    private psin_toptionsmodel iModel;
    private CMS_TProxy iCMSProxy;
    
    JComboBox iCoB_inkbook = new JComboBox();
    JLabel iL_inkbook;
    
    /**
     * Shared by every panel instance. getInkBooks only appends to it and never clears it. Each
     * combo model built in update uses its own copy of this vector as its storage.
     */
    static SortVector inkbooks = new SortVector( new StringCompare() );

    
    // create the listener for the combo box
    ComboBoxListener  iCoB_listener = new ComboBoxListener();

    /**
     * 0 means the shared list must be loaded on the next update, 1 means it has been loaded. It is
     * read and written under the lock on PSIn_TOptionsPanel.class.
     */
    private static int              init       = 0;
    /**
     * Back-end name of the default ink book. sPantoneGUI is its display name.
     */
    private static String           sPantone   = "pms1000c";
    /**
     * Static, so it is shared by all instances. The constructor overwrites it with the server's
     * display name. If that lookup fails, this initial text stays as the default.
     */
    private static String           sPantoneGUI = "PANTONE Colors Coated";            

    /**
     *  Reloads the list of available inkbooks
     */
    private class InkBookList implements ActionListener {
        
        /**
         * Update the list of inkbooks
         * @param e the actionevent
         */
        public void actionPerformed( ActionEvent e ) {

            // Resets the flag under the same lock that update uses, so the update call below
            // reloads the list.
            synchronized( PSIn_TOptionsPanel.class ){
                init = 0;
            }
            update();
        }
    }


    // public constructor
    public PSIn_TPreferredInkBookPanel( TGF_TAbstractOptionsModel model ) {

        iModel = (psin_toptionsmodel) model;


        // Get default inkbook
        try {
            iCMSProxy = Finder.getCMSServer();

            // Any failure here is swallowed. iCMSProxy may then be null, and every later proxy
            // call fails into its own catch.
            sPantoneGUI = iCMSProxy.BGNameToGUINameOfBook(sPantone);
        } catch( Exception ex ) {
            // Ignore
        }

        // create label
        iL_inkbook = new JLabel( Loc.translate("psin.other.caption.preferredinkbook"));
    
    
        // F5 reloads the list of inkbooks
        iCoB_inkbook.addActionListener( iCoB_listener );
        InkBookList xAL = new InkBookList();
        // F5 only acts while the combo box has focus.
        iCoB_inkbook.registerKeyboardAction( xAL,
                                             KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                                             JComboBox.WHEN_FOCUSED);
        // Set size of the combo box
        iCoB_inkbook.setPreferredSize( new Dimension(160, 21) );
   
        // Set size of the labels
        Dimension  d = new Dimension();
        // Takes the label height from a plain JComboBox so the label and the combo box line up in
        // one row.
        d.height = ((new JComboBox()).getPreferredSize()).height;
        d.width  = 150;    // has to be enough place for description strings!
        // All four sizes are set to the same value so GridBagLayout neither shrinks nor stretches
        // the label.
        iL_inkbook.setSize( d );
        iL_inkbook.setPreferredSize( d );
        iL_inkbook.setMaximumSize( d );
        iL_inkbook.setMinimumSize( d );

        // lay out the panel
        layoutonpanel();
    }
        


    // layoutonpanel method

    private void layoutonpanel() {
        // create the GridBag layout.
        GridBagLayout   gridbag = new GridBagLayout();

        // Create the panel with gridbag layout
        JPanel p_layoutpanel = new JPanel( gridbag );
        add( p_layoutpanel );

        // ink booknames
        GridBagConstraints  c = new GridBagConstraints();
        c.weightx   = 1.0;
        c.weighty   = 1.0;
        // Weights are non-zero but fill is NONE, so components keep their preferred size and sit
        // at the west edge of their cell.
        c.fill      = c.NONE;
        c.anchor    = c.WEST;
        c.insets    = new Insets( 0, 5, 0, 3 );
        
        // GridBagLayout clones the constraints it is given, so changing c afterwards leaves
        // earlier components unaffected.
        c.gridx = 0; c.gridy = 0;   gridbag.addLayoutComponent( iL_inkbook, c );
        p_layoutpanel.add( iL_inkbook );

        c.gridx = 1; c.gridy = 0;   gridbag.addLayoutComponent( iCoB_inkbook, c );
        p_layoutpanel.add( iCoB_inkbook );

       
        // empty panel for vertical glue
        JPanel  vglue = new JPanel( gridbag );

        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1.0;
        // Row 0 has weight 1 and this row 1000, so about 1000/1001 of any extra height goes to the
        // glue. That keeps the label and combo box at the top.
        c.weighty = 1000.0;
        gridbag.setConstraints( vglue, c );
        p_layoutpanel.add( vglue );

        
        // empty panel for horizontal glue
        JPanel  hglue = new JPanel( gridbag );
        
        c.gridx = 3;
        c.gridy = 0;
        // Columns 0 and 1 weigh 1 each against 1000 here. About 1000/1002 of any extra width goes
        // to the glue.
        c.weightx = 1000.0;
        c.weighty = 1;
        gridbag.setConstraints( hglue, c );
        p_layoutpanel.add( hglue );


    } // layoutonpanel

    
    public void getInkBooks() {


        Vector          names;
        String          gname;
        String          gguiname;
        int             i;

        try  {
            names = iCMSProxy.GetListOfBooks( );

            // A null or empty server list leaves only the default display name, and the list is
            // not sorted.
            if ( ((names == null) || (names.size() == 0)) ) {

                inkbooks.addElement( sPantoneGUI );
                return;
            }

            for (i=0; i < names.size(); i++) {

                gname = (String)names.elementAt(i);
                if (gname==null) continue;

                try {
                    // A name that cannot be converted is skipped without a message, so the list
                    // may be shorter than the server list.
                    gguiname = iCMSProxy.BGNameToGUINameOfBook( gname );

                    inkbooks.addElement( gguiname );
                } catch ( Exception ee ) {
                    // simply ignore
                }
            }

            // Sorting happens once, after all names are added.
            inkbooks.Sort();
        } catch ( Exception e ) {
            // simply ignore
        }
    }

        
    
    //  public update method
    public void update() {
        try {
            // get the new profile name

        	String    preferredinkbook = null;
    			      			
	    	if (iModel.getOption("PreferredInkbook") != null) { 

	    	    try {
	    	        preferredinkbook =  (String) iModel.getOption("PreferredInkbook");
			    	// The option holds a back-end name, and the combo box shows display names. If
			    	// the conversion fails, the back-end name is kept and will usually not match,
			    	// so the default is used.
			    	preferredinkbook  = iCMSProxy.BGNameToGUINameOfBook(preferredinkbook);	    	    
	    	    } catch( Exception e ) {
	    	        // simply ignore    		
	    	    }
	    	}

            // get list of inkbooks
            if ( init == 0 ) { 
                // The second test catches a load already done by another thread while this one
                // waited for the lock.
                synchronized( PSIn_TOptionsPanel.class ) {
                    if ( init == 0 )  {
                        init = 1;
                        inkbooks.removeAllElements();
                        getInkBooks();
                    }
                }
            }
                
            iCoB_inkbook.removeAllItems();

            // The new model selects the first entry when the list is not empty.
            iCoB_inkbook.setModel(new DefaultComboBoxModel(new Vector(inkbooks)));

            
            // set profile name in combo box, or the default if not found

            String  inkbookname;                    // chosen inkbook calls "inkbookname"

            inkbookname = null;
            // A null or unlisted preferred book falls back to the default. If the default is not
            // listed either, a non-editable combo box keeps the first entry selected.
            if ( ((DefaultComboBoxModel) (iCoB_inkbook.getModel())).getIndexOf( preferredinkbook ) < 0 ) {

                // use default
                inkbookname = sPantoneGUI;
            } else {
                inkbookname = preferredinkbook;
            }

            // This fires an action event, and the listener then stores the selected book in the
            // model. Just showing the panel therefore writes the option.
            iCoB_inkbook.setSelectedItem( inkbookname );
        } catch( Exception ex ) {
            // Ignore
        }
    }


    
    public void launch() {

    }


    public void print() {

    }


    /**
     *  Combo box listener
     */
    class ComboBoxListener implements ActionListener {

        /**
         *  Handles the events
         *  @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            try {

                // Check if model exists
                if ( iModel.getOptions() == null ) {
                    return;
                }

                if ( e.getSource() == iCoB_inkbook )  {

                    String  guiinkbookname = (String) iCoB_inkbook.getSelectedItem();
                    String  inkbookname;
                    
                    
                    // removeAllItems in update fires an event with no selection, and that event
                    // stops here.
                    if ( guiinkbookname != null ) {
            	        try {
        	        	    // The model always stores back-end names, so the display name is
        	        	    // converted back first.
        	        	    inkbookname =  iCMSProxy.GUINameToBGNameOfBook(guiinkbookname);
        	        	    
        	        	    iModel.setOption( "PreferredInkbook", inkbookname );
            	        } catch( Exception excp ) {
                            // simply ignore    		
            	        }
                    }
                }
            } catch ( Exception rtdex ) {
                return;
            }
        }
    }
}
