/*
 * Shows a modal dialog with name and value fields for creating or editing a PartParameter.
 * editParameter opens it, waits until it closes, and returns the parameter built in yes() only
 * when the dialog closed with the Yes option, otherwise null. yes() rejects names over 64
 * characters or names refused by PL_TSNStringUtils.isAllowed, then checks the name against the
 * supplied list before letting the dialog close. The dialog builds the new parameter but does not
 * change the list it was given.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNStringUtils;

import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;

public class PartParameterEditDialog extends BG_TOptionDialog {

    /**
     * Parameters already present, read only by the duplicate-name check in yes().
     */
    private List<PartParameter> iParameters;
    /**
     * Null when creating a parameter; when editing, it fills both fields, supplies the title and
     * disables the name field.
     */
    private PartParameter iOriginalParameter;
    /**
     * Assigned in yes() once the name passes validation; editParameter returns it only when the
     * chosen option is Yes.
     */
    private PartParameter iParameter;

    private BG_TTextField iName;
    private BG_TTextField iValue;

    public static PartParameter editParameter(Window aParentWindow, List<PartParameter> aParameters, PartParameter aPartParameter) {
        PartParameterEditDialog dialog = new PartParameterEditDialog(aParentWindow, aParameters, aPartParameter);
        // The dialog is modal, so this call returns only after it has been closed.
        dialog.setVisible(true);

        final BG_TOptionPane.Option option = dialog.getOption();

        return option.equals(BG_TOptionPane.Option.YES) ? dialog.getParameter() : null ;
    }

    public PartParameter getParameter() {
        return iParameter;
    }

    @Override
    public void yes() {
        final String name = iName.getText();
        final String value = iValue.getText();

        // A 65-character name shows an error and keeps the dialog open, while 64 characters pass.
        if (name.length() > 64) {
            Msg.err(this,
                    Loc.translate("BSProducts.Dialog.Part.Parameter.NameTooLong.Msg", name),
                    Loc.translate("BSProducts.Dialog.Part.Parameter.NameTooLong.Info")
            );
            return;
        }

        if(PL_TSNStringUtils.isAllowed(name) == false) {
            Msg.err(this,
                    Loc.translate("BSProducts.Dialog.Part.Parameter.IllegalCharacters.Msg", name),
                    Loc.translate("BSProducts.Dialog.Part.Parameter.IllegalCharacters.Info")
            );
            return;
        }

        iParameter = new PartParameter(name, value);

        // The dialog closes with Yes when an edited parameter keeps its exact name, when no listed
        // parameter matches the name ignoring case, or when the reply to the replace prompt is
        // anything but 2. For example, adding size while Size is listed raises the prompt, and a
        // reply of 2 leaves the dialog open.
        if(
                (iOriginalParameter != null && iOriginalParameter.getName().equals(iParameter.getName()))
                || getPartParameterByName(name) == null
                || Msg.yesc(this,
                    Loc.translate("BSProducts.Dialog.Part.Parameter.AlreadyExists.Msg", name),
                    Loc.translate("BSProducts.Dialog.Part.Parameter.AlreadyExists.Info"),
                    Loc.translate("BSProducts.Dialog.Part.Parameter.AlreadyExists.Replace")
            ) != 2

        ) {
            super.yes();
        }

    }

    private PartParameter getPartParameterByName(String aName) {
        PartParameter partParameter = null;
        // The first case-insensitive match wins, and null means no listed parameter uses the name.
        for(PartParameter param: iParameters) {
            if (param.getName().equalsIgnoreCase(aName)) {
                partParameter = param;
                break;
            }
        }
        return partParameter;
    }


    private PartParameterEditDialog(Window aParentWindow, List<PartParameter> aParameters, PartParameter aPartParameter) {
        super(aParentWindow);

        setModal(true);

        setTitle(getTitle(aPartParameter));

        iParameters = aParameters;

        iOriginalParameter = aPartParameter;

        iName = new BG_TTextField(20);
        iValue = new BG_TTextField(20);

        if (aPartParameter != null) {
            iName.setText(aPartParameter.getName());
            iValue.setText(aPartParameter.getValue());
        }

        // Names are fixed while editing, so only the value can change.
        if (iOriginalParameter != null) {
            iName.setEnabled(false);
        }

        final BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);

        final BG_TPageBox pageBox = new BG_TPageBox();

        pageBox.add(new BG_TParameterContainer(parameterGroup, iName, new JLabel(Loc.translate("BSProducts.Dialog.Part.Parameter.Edit.Name")), 1));
        pageBox.add(new BG_TParameterContainer(parameterGroup, iValue, new JLabel(Loc.translate("BSProducts.Dialog.Part.Parameter.Edit.Value")), 1));

        setContent(pageBox);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // Packing before reading the preferred size makes the minimum size match the laid-out
        // content, and a null reference centers the dialog on the screen.
        pack();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(null);
    }

    private static String getTitle(PartParameter aPartParameter) {
        final String title = aPartParameter != null ? aPartParameter.getName() : Loc.translate("BSProducts.Dialog.Part.Parameter");
        return title;
    }
}
