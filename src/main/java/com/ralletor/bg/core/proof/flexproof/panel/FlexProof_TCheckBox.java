/*
 * A check box bound to one named option of a FRPProof_IOptionsModel. Each constructor passes its
 * display arguments on to JCheckBox and stores the model and the option key. The update method
 * writes the current selection into that option. The inner item listener calls update whenever the
 * box changes state.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class FlexProof_TCheckBox extends JCheckBox {
    /**
     * Model that update writes into; it is set only by the constructors.
     */
    protected FRPProof_IOptionsModel iModel;
    /**
     * Key under which update stores this box's value in the model.
     */
    protected String iOption;

    // Constructors

    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption) {
        // Every constructor stores the same pair, so update always has a model and a key to write
        // to.
        super();
        iOption = theOption;
        iModel = theModel;
    }

    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption, Icon theIcon) {
        super(theIcon);
        iOption = theOption;
        iModel = theModel;
    }

    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption, String theText) {
        super(theText);
        iOption = theOption;
        iModel = theModel;
    }

    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption, String theText, Icon theIcon) {
        super(theText, theIcon);
        iOption = theOption;
        iModel = theModel;
    }

    /**
     * The initial state only sets the box; the model keeps its previous value until update runs.
     */
    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption, String theText, boolean theState) {
        super(theText, theState);
        iOption = theOption;
        iModel = theModel;
    }

    public FlexProof_TCheckBox (FRPProof_IOptionsModel theModel, String theOption, String theText, Icon theIcon, boolean theState) {
        super(theText, theIcon, theState);
        iOption = theOption;
        iModel = theModel;
    }


    /**
     *	@method update()
     *	@purpose Writes the selection state of this component to its option in the model
     */
    public void update () {
        // Selected is stored as 1 and cleared as 0, both wrapped in BG_TUInt32.
        if (isSelected ()) {
            iModel.setOption(iOption, new BG_TUInt32(1L));
        } else {
            iModel.setOption(iOption, new BG_TUInt32(0L));
        }
    }

    /**
     *  Listener for checkbox changes
     */
    class CheckBoxListener implements ItemListener {
        /**
         * This fires on each item state change, so a toggle is written to the model at once.
         */
        public void itemStateChanged (ItemEvent theEvent) {
            update();
        }
    }

} // FlexProof_TCheckBox
