package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNoneCBRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * this class extends the <i>JComboBox</i> which presents all applicable CMS profiles in a desired color space.
 *
 *
*/
public class PSIn_TProfileComboBox extends JComboBox {
    /**
     * The sorted list on show. GetContents sets it to null first and then to a sorted or empty
     * vector.
     */
    private Vector                      iProfiles  = null;
    private String                      iOptionsKey;
    private TGF_IOptions                iOptionsModel;
    /**
     * 0 means CMYK and 1 means gray. Any other value queries nothing and gives an empty list.
     */
    private int                         iColorspace;

    // CMS server
    private CMS_TProxy cmsProxy  =  Finder.getCMSServer();

    /**
     *  Constructor
     *  @param aOptionsModel  The options model holding the selected profile.
     *  @param aOptionsKey    The option key of the selected profile.
     */
    public PSIn_TProfileComboBox( TGF_IOptions aOptionsModel, String aOptionsKey ) {
        super();

        iOptionsKey = aOptionsKey;
        iOptionsModel = aOptionsModel;
        // Starts as CMYK, but nothing is loaded until update or setColorspace is called.
        iColorspace = 0;

        setRenderer( new TGC_TNoneCBRenderer() );

        updateSize();
    }


    /**
     * Replaces the whole model. A new DefaultComboBoxModel selects the first entry of a non-empty
     * list.
     */
    void Recall(){

        // create the default content
        setModel( new DefaultComboBoxModel( GetContents( iColorspace ) ) );

    }

    /**
     * Update the size of the combo box
     */
    public void updateSize() {
        double h = getPreferredSize().height;
        // Set default size of profilecombolist item
        setPreferredSize( new Dimension( 60, (int) h ) );

    }

    /**
     * set color space
     * @param aColorspace
     */
    public void setColorspace( int aColorspace ) {
        iColorspace = aColorspace;
        update();

    }

    /**
     * @return iProfiles
     */
    public Vector getProfiles() {
        return iProfiles;
    }

    /**
     *  Query content and update the ComboBox
     */
    public void update() {

    	// Query for dynamic part
    	Recall();

        Object      profilename;
        Object      s = null;

        // set customer profile name in combo box, or the default if not found
        profilename = null;
        s = iOptionsModel.getOption( iOptionsKey );
        // The default applies only when the stored value is not listed and the list is not empty.
        // With an empty list the stored value is selected as it is.
        if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( s ) < 0 && iProfiles.size() > 0 ) {

            // use default
            if ( iColorspace == 0 ) {
                // Colorspace 0 and unknown values use this default, and colorspace 1 uses its own.
                // Each falls back to the first sorted entry and is written to the options.
                profilename = "crom_offs";
                if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( profilename ) < 0 ) {
                    profilename = iProfiles.elementAt( 0 );
                }
                iOptionsModel.setOption( iOptionsKey, profilename );
            } else if ( iColorspace == 1 ) {
                profilename = "crom_offs_k";
                if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( profilename ) < 0 ) {
                    profilename = iProfiles.elementAt( 0 );
                }
                iOptionsModel.setOption( iOptionsKey, profilename );
            } else {
                profilename = "crom_offs";
                if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( profilename ) < 0 ) {
                    profilename = iProfiles.elementAt( 0 );
                }
                iOptionsModel.setOption( iOptionsKey, profilename );
            }

        } else {
            profilename = s;
        }

        getModel().setSelectedItem( profilename );

        // DefaultComboBoxModel fires no change when the same item is set again, so this call
        // ensures the option is written anyway.
        selectedItemChanged();

        updateSize();

    }


    /**
     * Every selection change stores the selected profile under iOptionsKey. A null selection is
     * not stored.
     */
    protected void selectedItemChanged() {
        if ( getModel().getSelectedItem() != null ) {

            iOptionsModel.setOption( iOptionsKey, getModel().getSelectedItem() );
        }
        super.selectedItemChanged();
    }


    /**
     * Get the CMYKProcs
     * @return the CMYK print profiles, or null on failure
     */
    public Vector getCMYKProcs() {

        Vector  rhacs = null;
        Vector  colorants, processes;
        
        colorants = new Vector(4);
        // Colorants and processes are parallel lists: entry i of each describes the same channel.
        colorants.addElement("cyan"); colorants.addElement("magenta"); colorants.addElement("yellow"); colorants.addElement("black");
        
                
        processes = new Vector(4);
        processes.addElement("process");processes.addElement("process");processes.addElement("process");processes.addElement("process");
                
        
        try {
            // The count 4 must match the size of both lists. Any failure returns null after the
            // stack trace is printed.
            rhacs = cmsProxy.GetListOfDestinationProfiles( new String("print"), new BG_TUInt32(4L), new BG_TUInt32(1L), 
                                                           new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );
        } catch(Throwable th) {
            th.printStackTrace();
        }

        return rhacs;
    }


    
    /**
     * Get the Gray Procs
     * @return the gray print profiles, or null on failure
     */
    public Vector getGrayProcs() {

        Vector  rhacs = null;
        Vector  colorants, processes;
        
        colorants = new Vector(1);
        colorants.addElement("black");
        
                
        processes = new Vector(1);
        processes.addElement("process");
                
        
        try {
            // The count 1 matches the single black colorant.
            rhacs = cmsProxy.GetListOfDestinationProfiles( new String("print"), new BG_TUInt32(1L), new BG_TUInt32(1L), 
                                                           new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );
        } catch(Throwable th) {
            th.printStackTrace();
        }
        return rhacs;
    }
    

    
    /**
     * clear the contents of the combo box
     */
    private synchronized void ClearContents() {

        iProfiles = null;
    }



    /**
     * Query the CMS profiles of the given color space
     *
     * @param  aColorspace   0 for CMYK, 1 for gray
     * @return Vector                sorted Vector of CMS profile names
     */
    private synchronized Vector GetContents( int aColorspace  ) {

        // create a new list for results
        ClearContents();
        
        
        //
        // Query
        //
        synchronized( TGC_TProcessComboBox.class ) {
            try {
                if ( aColorspace == 0 ) {
                    iProfiles = getCMYKProcs();
                } else if ( aColorspace == 1 ) {
                    iProfiles = getGrayProcs();
                }
                
                if ( iProfiles != null && !iProfiles.isEmpty() ) {

                    // Sort profiles
                    SortVector  orderedList = new SortVector( new StringCompareCaseInsensitive(), iProfiles.size() );
                    
                    for ( int i=0; i<iProfiles.size(); i++ ) {
                        orderedList.addElement( iProfiles.elementAt(i) );
                    }

                    orderedList.Sort();

                    // copy for safety
                    iProfiles = orderedList;

                } else {

                    // Empty vector
                    iProfiles = new Vector( 0 );
                }
                
                
            } catch ( Throwable th ) {

                // Print stack trace
                th.printStackTrace();
                
                // Show error message in dialog
                Msg.error( this, "tgc.message.CMS_EXCEPTION", new Object[] { th.toString() } );
            }
        }

        // Ready
        return iProfiles;
    }
}
