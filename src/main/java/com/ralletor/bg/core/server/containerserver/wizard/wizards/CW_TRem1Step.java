/*
 * Wizard step that asks for the remote computer's name, either typed into a text field or picked
 * through a network browse dialog opened by the browse button. The constructor lays out a help
 * text, the label, the field and the button with one GridBagConstraints object that is changed in
 * place between rows. valid() checks the field, strips a leading double backslash, asks for
 * confirmation when the text looks like a dotted numeric address, and stores the result in iInfo
 * under "ComputerName", the key CW_TRem2Step reads when its info map is set.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.containerserver.wizard.networkbrowser.CW_TDialogBrowse;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Wizard step in which the user gives the name of the remote computer.
 * In a browse dialog the user can pick a computer name from the network
 * The user can also type in the name of the computer himself
 */
@SuppressWarnings("serial")
public class CW_TRem1Step extends CW_TContainerWizardComponent
{
    /**
     * Text field containing the name of the computer
     */
    private JTextField iTHostName;

    /**
     * Constructor of CW_TRem1Step
     */
    CW_TRem1Step()
    {
        // Read-only, word-wrapped text area used as a multi-line help label.
        JTextArea tTextArea_1 = new JTextArea();
        tTextArea_1.setWrapStyleWord(true);
        tTextArea_1.setLineWrap(true);
        tTextArea_1.setText(Loc.translate("cw.rem1.help"));
        // Same background as the panel so the text area reads as plain text rather than an input
        // box.
        tTextArea_1.setBackground(getBackground());
        tTextArea_1.setEditable(false);

        iTHostName = new JTextField();

        BG_TButton tBSearch = new BG_TButton(Loc.translate("cw.rem1.browse"));
        // The handler sets the busy state, opens the browse dialog and copies the chosen name into
        // iTHostName.
        tBSearch.addActionListener(new ActionHandler());
        JLabel jLabel = new JLabel(Loc.translate("cw.rem1.compname"));

        // Grid: row 0 holds the help text across all three columns, row 1 holds label, field and
        // button, and row 2 holds an empty filler panel.
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Only the help text gets 20 pixels on all sides; the later rows edit this same Insets
        // object field by field.
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 20, 20);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(tTextArea_1, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;
        // Top inset 0 keeps the row right under the help text; right inset 2 keeps the label close
        // to the field, while the left inset stays 20.
        gridBagConstraints.insets.top = 0;
        gridBagConstraints.insets.right = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(jLabel, gridBagConstraints);

        // The field gets 2 pixels on both sides and is the only cell in row 1 with weightx 1, so
        // it alone widens with the panel.
        gridBagConstraints.insets.left = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        add(iTHostName, gridBagConstraints);

        // Button keeps a 20-pixel right margin to match the help text's edge.
        gridBagConstraints.insets.right = 20;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        add(tBSearch, gridBagConstraints);

        // Filler with weighty 1 takes all spare vertical space, which keeps rows 0 and 1 at the
        // top.
        JPanel JPBottom = new JPanel();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 1;
        add(JPBottom, gridBagConstraints);
    }

    @Override
    public void showWizardComponent()
    {
        // Do nothing
    }

    @Override
    public boolean valid()
    {
        String tHost = iTHostName.getText();

        // A null or whitespace-only name shows an error, returns focus to the field and keeps the
        // wizard on this step.
        if (tHost == null || tHost.trim().equals(""))
        {
            Msg.error(getWizard(), Loc.translate("cw.err.givecompname"));
            iTHostName.requestFocusInWindow();
            return false;
        }

        // The trimmed form is the one stored, so surrounding spaces never reach "ComputerName".
        tHost = tHost.trim();
        // Removes one leading pair of backslashes, so a typed network path such as \\PC01 is
        // stored as PC01.
        if (tHost.startsWith("\\\\")) tHost = tHost.substring(2, tHost.length());

        Matcher matcher = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+").matcher(tHost);
        if (matcher.matches())
        {
            // Yes keeps the numeric address and Cancel sends the user back to type a name; Cancel
            // is the default button.
            BG_TAlertDialog alertDialog = new BG_TAlertDialog(getWizard());
            alertDialog.setMessage(Loc.translate("containerserver.computer.ipaddress.message"));
            alertDialog.setInfo(Loc.translate("containerserver.computer.ipaddress.info"));
            alertDialog.getYesButton().setVisible(true);
            alertDialog.getYesButton().setEnabled(true);
            alertDialog.getYesButton().setText(Loc.translate("containerserver.computer.ipaddress.useipaddress"));
            alertDialog.getCancelButton().setVisible(true);
            alertDialog.getCancelButton().setEnabled(true);
            alertDialog.getCancelButton().setText(Loc.translate("containerserver.computer.ipaddress.specifyname"));
            alertDialog.setDefaultButton(alertDialog.getCancelButton());
            alertDialog.pack();
            alertDialog.setLocationRelativeTo(null);
            alertDialog.setVisible(true);
            // The chosen option is read after setVisible returns; only CANCEL rejects, and any
            // other option falls through and stores the address.
            if (alertDialog.getOption().equals(BG_TOptionPane.Option.CANCEL))
            {
                iTHostName.requestFocusInWindow();
                return false;
            }
        }
        // save the computer name
        iInfo.put("ComputerName", tHost);

        return true;
    }

    @Override
    public String getDescription()
    {
        return Loc.translate("cw.rem1.desc");
    }

    @Override
    public Component getInitialFocus()
    {
        return iTHostName;
    }

    @Override
    public String getIconName()
    {
        return "conf_wizard_banner_logo";
    }

    @Override
    public String getTitle()
    {
        return Loc.translate("cw.rem1.title");
    }

    @Override
    protected void Remove()
    {
        // Nothing to do
    }

    /**
     * Show the available computers on the network and return the chosen name
     */
    private String showAvailableComputers()
    {
        // Returns whatever the browse dialog returns; on any exception the trace is printed and ""
        // is returned, which the caller writes into the field and so clears it.
        CW_TDialogBrowse iDialog = null;
        try
        {
            iDialog = CW_TDialogBrowse.GetInstance(SwingUtilities.getWindowAncestor(CW_TRem1Step.this));
            return iDialog.showDialog();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Handles action from the browse button
     */
    private class ActionHandler implements ActionListener
    {
        public ActionHandler()
        {
            super();
        }

        public void actionPerformed(ActionEvent e)
        {
            // Busy is switched on before the dialog opens and off after it closes; because every
            // Exception is caught, the off call runs even when browsing fails.
            BGUtilities.setGlobalBusyOn(CW_TRem1Step.this);
            try
            {
                String name = showAvailableComputers();
                // Only a null result leaves the field unchanged; any string, including "",
                // replaces the current text.
                if (name != null)
                {
                    iTHostName.setText(name);
                }
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            BGUtilities.setGlobalBusyOff(CW_TRem1Step.this);
        }
    }
}
