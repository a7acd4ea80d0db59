/*
 * Shows a modal warning about compensating outlines, with the translated message and details text
 * and a check box. After the dialog closes, the caller reads the check box through dontShowAgain.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.Window;

import javax.swing.UIManager;

/**
 * warning dialog about "compensate outlines",
 * with an "ask again" check box.
 *
 */
public class IE_CompensateOutlinesInfoDialog extends BG_TAlertDialog
{
	private static final long serialVersionUID = 1L;

	private String iMessage = Loc.translate("ie.rendering.warning.compensateOutlines");
	private String iDetailsMessage = Loc.translate("ie.rendering.details.compensateOutlines"); 

    private BG_TCheckBox iCheckBox;
    
    public IE_CompensateOutlinesInfoDialog(Window owner) {
        super(owner);

        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);   
        setTitle(Loc.translate("ie.rendering.label.compensateOutlines")); 
        setIcon(UIManager.getIcon("OptionPane.warningIcon"));
        
        // A blank line separates the warning from its details.
        setMessage(iMessage + "\n\n" + iDetailsMessage);
        
        // Starts unchecked, so dontShowAgain returns false unless the user ticks it.
        iCheckBox = new BG_TCheckBox(Loc.translate("ie.rendering.label.askAgain"), false);
        BG_TParameterBox pBox = new BG_TParameterBox();
        pBox.add(iCheckBox);
        setOptionalContent(pBox);
        getYesButton().setVisible(true);
          
        pack();
    }
    
    public boolean dontShowAgain() {
        // Meant to be read after the modal dialog has closed; it returns the check box state at
        // that moment.
        return iCheckBox.isSelected();
    }
}
