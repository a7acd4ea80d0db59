/*
 * Modal dialog that creates a new workflow parameter or changes the value of an existing one, and
 * hands the result back to the caller. editParameter builds the dialog and shows it, which waits
 * for the user because the dialog is modal, then returns the parameter built in yes() only when
 * the chosen option is YES, otherwise null. With an existing parameter the name is shown read-only
 * and only the value changes, via deriveParameter; without one, the typed name is first checked
 * against AT_TParameterPath.ReservedChars. Before accepting, yes() asks for confirmation when the
 * parameter equals one already held by the model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TParameterPath;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TGFS_TSWFTParameterEditDialog extends BG_TOptionDialog {

    // ------------------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------------------

    public static TGFS_TSWFTParameter editParameter(Window parent, TGFS_TSWFTParametersModel parametersModel, String workflowPath, String workflowName, TGFS_TSWFTParameter parameter) {
        TGFS_TSWFTParameterEditDialog dialog = new TGFS_TSWFTParameterEditDialog(parent, parametersModel, workflowPath, workflowName, parameter);
        // The constructor calls setModal(true), so this call returns only after the dialog closes
        // and getOption() reflects the user's choice.
        dialog.setVisible(true);
        // Any option other than YES, such as cancelling, gives null, so callers must treat null as
        // "nothing changed".
        if (dialog.getOption().equals(BG_TOptionPane.Option.YES))
            return dialog.getParameter();
        else
            return null;
    }

    public TGFS_TSWFTParameter getParameter() {
        return iParameter;
    }

    // ------------------------------------------------------------------------
    // PUBLIC OVERRIDDEN METHODS
    // ------------------------------------------------------------------------

    @Override
    public void yes() {
        // Edit mode: the name field is disabled, so only the typed value is taken over, and
        // workflow path, workflow name, name, referenced value, XML flag and token parameter are
        // copied from the original.
        if (iOriginalParameter != null)
            iParameter = iOriginalParameter.deriveParameter(iValue.getText());
        else {
            // Create mode: a name holding any reserved char is rejected; an empty name passes
            // because it holds no char at all.
            boolean success = TGFS_TSWFTParameterEditDialog.isAllowedWorkflowParameterName(iName.getText());
            // A new parameter gets a null referenced value, so isReferenced() and isEdited() are
            // false for it.
            if (success == true)
                iParameter = new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName.getText(), iValue.getText(), null);
            else
            {
                // name contains a reserved char - => error
                String reservedString;
                String commaString = "";
                StringBuilder stringbuff = new StringBuilder(10);
                
                // Joins the reserved chars for the message; commaString is empty on the first
                // pass, so chars x and y give "x, y" with no leading separator.
                for ( char ch : AT_TParameterPath.ReservedChars )
                {
                    stringbuff.append(commaString);
                    stringbuff.append(ch);
                    commaString = ", ";
                }
                
                reservedString = new String (stringbuff);
                Msg.err(this,                
                        Loc.translate( "tgf.wfp.wfparam.illegalcharacters.message", iName.getText()),
                        Loc.translate( "tgf.wfp.wfparam.illegalcharacters.info", reservedString));
                // Returning without super.yes() keeps the dialog open so the user can correct the
                // name.
                return;
            }
        }
        
        // equals compares only workflow path and name, and deriveParameter keeps both, so an
        // edited existing parameter always equals its original and skips this check; only new
        // parameters reach the duplicate test.
        if (iOriginalParameter == null || !iOriginalParameter.equals(iParameter)) {
            // Check if wf parameter already exists
            if (iParametersModel.getParameters().contains(iParameter)) {                
                int result = Msg.yesc(this,                
                                Loc.translate( "tgf.wfp.wfparam.alreadyexists.message", iName.getText()),
                                Loc.translate( "tgf.wfp.wfparam.alreadyexists.info"),
                                Loc.translate( "tgf.wfp.wfparam.alreadyexists.replace"));
                
                // Only CANCEL_OPTION stops here; any other answer goes on to super.yes().
                if (result == JOptionPane.CANCEL_OPTION)
                {
                    return;
                }
            }
        }
        
        // Reached only after the name check and any replace confirmation have passed, with
        // iParameter already set.
        super.yes();
    }

    // ------------------------------------------------------------------------
    // PRIVATE CONSTRUCTORS
    // ------------------------------------------------------------------------

    private TGFS_TSWFTParameterEditDialog(Window parent, TGFS_TSWFTParametersModel parametersModel, String workflowPath, String workflowName, TGFS_TSWFTParameter workflowParam) {
        super(parent);

        // Modality is what lets editParameter read the result straight after setVisible(true).
        setModal(true);

        // Attributes
        iParametersModel = parametersModel;
        iWorkflowPath = workflowPath;
        iWorkflowName = workflowName;
        iOriginalParameter = workflowParam;

        // Title
        if (workflowParam != null)
            setTitle(workflowParam.getName());
        else
            setTitle(Loc.translate("tgf.wfp.wfparam"));

        // Text fields
        iName = new BG_TTextField(25);
        iValue = new BG_TTextField(25);
        if (workflowParam != null) {
            iName.setText(workflowParam.getName());
            iValue.setText(workflowParam.getValue());
        }
        // In edit mode the name is shown as a value label instead of the disabled field, while
        // iName still holds the name text.
        BG_TLabel nameLabel = null;
        if (workflowParam != null) {
            iName.setEnabled(false);
            nameLabel = BG_TLabel.createValueLabel();
        }

        // Panel
        BG_TParameterGroup panelContainer = new BG_TParameterGroup(true);
        BG_TPageBox content = new BG_TPageBox();
        if (nameLabel != null)
            content.add(new BG_TParameterContainer(panelContainer, nameLabel, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.name"))));
        else
            content.add(new BG_TParameterContainer(panelContainer, iName, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.name")), 1));
        content.add(new BG_TParameterContainer(panelContainer, iValue, new JLabel(Loc.translate("tgf.wfp.wfparam.edit.value")), 1));

        // Layout
        setContent(content);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        pack();
        setMinimumSize(getPreferredSize());
        // The label text is set after pack() and setMinimumSize, so the packed size was computed
        // without it.
        if (nameLabel != null)
            nameLabel.setText(workflowParam.getName());
        
        // Position at center
        setLocationRelativeTo(null);
    }

    /**
     * Returns false at the first reserved char found in name, true when none occurs.
     */
    private static boolean isAllowedWorkflowParameterName(String name)
    {
        for( char ch : AT_TParameterPath.ReservedChars )
        {
            if ( name.indexOf(ch) != -1 )
            {
                // name contains a reserved char - => error
                return false;
            }
        }
        
        return true;
    }
    
    // ------------------------------------------------------------------------
    // ATTRIBUTES
    // ------------------------------------------------------------------------

    private String iWorkflowPath;
    private String iWorkflowName;
    private TGFS_TSWFTParametersModel iParametersModel;
    /**
     * Null means create mode; yes() and the title both branch on it.
     */
    private TGFS_TSWFTParameter iOriginalParameter;
    /**
     * Stays null until yes() builds it, so getParameter() returns null if the user cancelled.
     */
    private TGFS_TSWFTParameter iParameter;
    private BG_TTextField iName;
    private BG_TTextField iValue;
}
