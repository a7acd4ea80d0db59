/*
 * Builds a Swing form bound to a new PDFToArtPro_TOptionsModel: a Version combo box and an Archive
 * check box in a two-column GridBagLayout, with a stretching filler below. Each control is created
 * with the model and an option name, and update() asks both controls to refresh from the model.
 */
package com.ralletor.bg.core.artpro.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

public class PDFToArtPro_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Field initializers run after the super constructor returns, so this cast picks up the model
     * passed to super below, and it is set before the listener is added.
     */
    PDFToArtPro_TOptionsModel iModel = (PDFToArtPro_TOptionsModel)getModel();

    static
    {
        Loc.addDatabase("pdftoartpro");
    }

    //objects in panel
    private TGC_TComboBox iCoB_version;
    private TGC_TCheckBox iCB_archive;

    /** Creates a new instance of PDFToArtPro_TOptionsPanel */
    public PDFToArtPro_TOptionsPanel() throws Exception
    {

        super( new PDFToArtPro_TOptionsModel() );

        //We listen for model changes
        iModel.addPropertyChangeListener(new ModelListener());


        try
        {
        	Loc.addDatabase("artproconversion");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        setLayout( new GridBagLayout() ) ;
        setBorder( new BevelBorder( BevelBorder.RAISED ));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor    = GridBagConstraints.WEST;
        c.fill      = GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(2, 2, 2, 2);

        c.gridx     = 0;
        c.gridy     = 0;
		// From here fill stays NONE until the filler row, so the label and the controls keep their
		// natural size.
		c.anchor= GridBagConstraints.WEST;
		c.fill  = GridBagConstraints.NONE;
		add( new JLabel( Loc.translate("artproconversion.caption.Version")+":" ), c );
        c.gridx++;
        // Column 1 receives all extra width.
        c.weightx = 1.0;
        Vector v1 = new Vector(2); //2 strings used in combo box
        String s1[] = new String[2];
        s1[0] = Loc.translate("artproconversion.caption.ArtPro8x");
        s1[1] = Loc.translate("artproconversion.caption.ArtPro7x");
        // Values pair with captions by index: BG_TUInt32 0 shows the ArtPro8x caption and 7 shows
        // the ArtPro7x caption.
        v1.addElement(new BG_TUInt32(0L));
        v1.addElement(new BG_TUInt32(7L));
		iCoB_version    = new TGC_TComboBox(iModel, "Version", v1, s1);
        add( iCoB_version, c );

        c.gridx = 0;
        c.gridy++;
        // The check box spans both columns.
        c.gridwidth = 2;
	
	iCB_archive = new TGC_TCheckBox(iModel, Loc.translate("artproconversion.caption.Archive"),"Archive", false);
	add( iCB_archive, c );
	  
        // create filler when ever there is space left
        c.gridx = 0;
        c.gridy++;
        // The empty filler row takes all extra height, so the controls stay at the top.
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 2;

        add( new JLabel(), c );  // final item -> enlarged label

    }
    


    
    /** Refreshes the controls from the model */
    public void update()
    {
        // Exceptions are discarded; if the combo box throws, the check box is not refreshed.
        try
        {
        	iCoB_version.update();
          	iCB_archive.update();
       }
        catch (Exception e)
        {
        }
    }

    public void launch() // launch the panel
    {
    }
    

    /**
     * Receives the model's change events, which fire only for names flagged through setFireEvent,
     * and this panel flags none; the handler reads the property name and takes no other action.
     */
    public class ModelListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Find reason for property change
            String eventName = e.getPropertyName();


        }
    }
}
