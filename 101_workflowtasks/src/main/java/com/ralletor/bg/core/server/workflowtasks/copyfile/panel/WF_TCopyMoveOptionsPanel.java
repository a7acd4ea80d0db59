package com.ralletor.bg.core.server.workflowtasks.copyfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * This panel asks how to handle the files contained in a ticket so it may be
 * copied or moved.
 */



public class WF_TCopyMoveOptionsPanel extends TGF_TAbstractOptionsPanel {



	// load the localized strings used by this panel
	static {
        Loc.addDatabase("workflowtasks");
	}


    /**
     * Field initializers run after super(...) returns, so getModel() already returns the model
     * passed at construction, and iModel is set before the constructor body uses it.
     */
    private WF_TCopyMoveOptionsModel iModel = (WF_TCopyMoveOptionsModel) getModel();;
	private TGC_TRadioGroup iCMToggle;
    private TGC_TCheckBox iFailIfExists;
    private TGC_TCheckBox iOmitExtension;



    public WF_TCopyMoveOptionsPanel() {
        super(new WF_TCopyMoveOptionsModel());

        // create the 2 radio-buttons
        Boolean[] options = new Boolean[2];
        options[0] = Boolean.TRUE;
        options[1] = Boolean.FALSE;
        String[] captions = new String[2];
        captions[0] = Loc.translate("copyfiletask.move");
        captions[1] = Loc.translate("copyfiletask.copy");
        iCMToggle = new TGC_TRadioGroup(iModel, "MoveFlag", options, captions, Loc.translate("copyfiletask.caption"));
        // The group's display name is taken from the "move" caption.
        iCMToggle.setDisplayName(captions[0]);
        
        // fail if file exists check
        iFailIfExists = new TGC_TCheckBox(iModel, Loc.translate("wf.failifexists"), "FAILIFEXISTS", false);

        // omit file extension check
        iOmitExtension = new TGC_TCheckBox(iModel, Loc.translate("wf.omitext"), "OmitExtension", false);

        // main panel
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 0;
        add(iCMToggle, c);
        c.gridy = 1;
        add(iFailIfExists, c);
        c.gridy = 2;
        add(iOmitExtension, c);
        // An empty filler panel takes the remaining height, so the three controls stay at the top.
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.gridy = 3;
        add(new JPanel(), c);
	}


	
    /**
     * Load the previously set parameters.
     */
    public void update() {
    	// Any Throwable is only printed, never shown to the user. The updates after the one that
    	// failed are skipped.
    	try {
	        // transfer the data from the options map to the dialog
	        iCMToggle.update();
	        iFailIfExists.update();
	        iOmitExtension.update();
    	}
        catch (Throwable e) {
			e.printStackTrace();
        }
    }
}
