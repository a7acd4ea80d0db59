/*
 * Wizard step that lists the shares on the computer chosen in the previous step and lets the user
 * pick one. When the info map is set, the "ComputerName" value is passed to a CW_TSharesTable,
 * which loads the shares on its own thread. The first time this step is shown it appends an
 * execute step to the wizard, and Remove takes it out again. valid() stores the chosen share's
 * name and network ID under "ContainerName" and "SelectedNetwork".
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JTextArea;

/**
 Panel that shows the shares that are available on a network computer
 */
@SuppressWarnings("serial")
public class CW_TRem2Step extends CW_TContainerWizardComponent
{

    /**
     * Next wizard step, added when this step is shown
     */

    CW_TExecute iExecutePanel;

    /**
     * The table owns the background retrieval; this step only reads its retrieving, empty and
     * selection state.
     */
    private CW_TSharesTable iTable = new CW_TSharesTable();


    private JTextArea iLSelect;

    /**
     * Constructor for the remote share panel
     */
    CW_TRem2Step()
    {
        // The scroll pane lets long share lists scroll inside the row that stretches vertically.
        BG_TScrollPane scrollPane = new BG_TScrollPane(iTable);
        // Help text above the table
        iLSelect = new JTextArea();
        iLSelect.setWrapStyleWord(true);
        iLSelect.setLineWrap(true);
        // Help text uses the table's font so both read alike.
        iLSelect.setFont(iTable.getFont());
        iLSelect.setText(Loc.translate("cw.rem2.lab1"));
        iLSelect.setBackground(getBackground());
        iLSelect.setEditable(false);

        // Row 0 holds the help text, stretched horizontally only; row 1 holds the table and takes
        // all extra width and height.
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(iLSelect, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(scrollPane, gridBagConstraints);
    }

    @Override
    public void SetInfo(Map<String, Object> value)
    {
        super.SetInfo(value);
        // Every call starts a new retrieval: SetHost runs initialize, which interrupts any earlier
        // retrieval thread.
        iTable.SetHost((String) iInfo.get("ComputerName"));
    }

    /**
     * Adds the execute step to the wizard the first time this step is shown.
     */
    @Override
    public void showWizardComponent()
    {
        // The null check stops the execute step from being added twice when the user returns to
        // this step; Remove sets it back to null so it is added again later.
        if (iExecutePanel == null)
        {
            iExecutePanel = new CW_TExecute();
            getWizard().addComponent(iExecutePanel);
        }
    }

    @Override
    public boolean valid()
    {
        // The retrieving check must come first, because the table also marks itself empty while a
        // retrieval runs and would otherwise show the no-shares error.
        if (iTable.isRetrieving())
        {
            Msg.error(this, Loc.translate("cw.err.stillretrieving"));
            return false;
        } else if (iTable.getEmpty())
        {
            Msg.error(this, Loc.translate("cw.err.NOSHARES"));
            return false;
        }

        // Element 0 is the share name and element 1 its network ID; null means no row is selected.
        String[] selecteditem = iTable.getSelectedShare();
        if (selecteditem == null)
        {
            Msg.warning(this, Loc.translate("cw.err.SELECTSHARE"));
            return false;
        }
        // iInfo: Key: ContainerName, SelectedNetwork || Value: string  
        iInfo.put("ContainerName", selecteditem[0]);
        iInfo.put("SelectedNetwork", selecteditem[1]);
        return true;
    }

    @Override
    public String getDescription()
    {
        // Once an info map has been set, the job description text is shown instead of the general
        // one.
        if (iInfo != null) return Loc.translate("cw.rem2.jobdesc");
        return Loc.translate("cw.rem2.desc");
    }

    @Override
    public Component getInitialFocus()
    {
        return iTable;
    }

    @Override
    public String getIconName()
    {
        return "conf_wizard_banner_logo";
    }

    @Override
    public String getTitle()
    {
        return Loc.translate("cw.rem2.title");
    }

    @Override
    protected void Remove()
    {
        // The execute step is first told to remove its own follow-up steps, then removed from the
        // wizard and forgotten.
        if (iExecutePanel != null)
        {
            iExecutePanel.Remove();
            getWizard().removeComponent(iExecutePanel);
            iExecutePanel = null;
        }
    }

}
