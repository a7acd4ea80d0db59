/*
 * Edits a web service point's automatic action: which workflow to launch, its options, and whether
 * the call is synchronous with a timeout. setPoint loads these values into the widgets from a
 * point, or resets them to defaults when the point is null, and the getters read them back. The
 * timeout is held as total seconds but shown as separate minutes and seconds fields. The
 * synchronous checkbox turns the timeout widgets on or off through an action listener. Validation
 * needs a non-empty workflow name that the registered ticket monitor can resolve.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Panel editing automatic actions for web service point.
 *
 */
public class UPLC_TWebServicePointAutomaticActionPanel extends UPLC_TAbstractPointAutomaticActionPanel
{
    /**
     * Default timeout in seconds, two minutes, shown as 2 and 0 when no point is set.
     */
    private static final int DEFAULT_TIMEOUT = 2 * 60;

    private BG_TCheckBox iSynchronousMode;
    private JLabel iTimeoutLabel;
    private BG_TParameterBox iTimeoutPanel;
    private BG_TInfoTextArea iTimeoutInfo;
    private BG_TNumericTextField iTimeoutMinutes;
    private BG_TNumericTextField iTimeoutSeconds;

    public UPLC_TWebServicePointAutomaticActionPanel(PL_TProxyProvider proxyProvider, PL_TJobElement jobContext, BG_TParameterGroup actionParameterGroup)
    {
        super(proxyProvider, jobContext);
        build(actionParameterGroup);
    }

    public void setPoint(BUC_TPoint point)
    {
        if (point != null)
        {
            // The point's ac2Dest value is the workflow name that getAutomaticActionDestination
            // later returns.
            getWorkflowSelector().setSelectedWorkflow(point.getAc2Dest());

            setAutomaticActionOptions(getAutomaticActionOptions(point));

            // Only the exact string "Y" counts as synchronous; null or any other value means
            // asynchronous.
            boolean isSynchronous = "Y".equals(point.getSync());

            // Swing's setSelected does not fire action events, so the timeout widgets are enabled
            // or disabled here by hand, matching SynchronousModeActionHandler.
            iSynchronousMode.setSelected(isSynchronous);
            iTimeoutLabel.setEnabled(isSynchronous);
            iTimeoutPanel.setEnabled(isSynchronous);
            iTimeoutInfo.setEnabled(isSynchronous);

            // Splits total seconds into the two fields, e.g. 135 gives "2" and "15". They are
            // filled even when asynchronous, so the values are still there if the user turns
            // synchronous mode on.
            iTimeoutMinutes.setText(Integer.toString(point.getSyncTimeout() / 60));
            iTimeoutSeconds.setText(Integer.toString(point.getSyncTimeout() % 60));

        }
        else
        {
            iSynchronousMode.setSelected(false);
            iTimeoutLabel.setEnabled(false);
            iTimeoutPanel.setEnabled(false);
            iTimeoutInfo.setEnabled(false);

            iTimeoutMinutes.setText(Integer.toString(DEFAULT_TIMEOUT / 60));
            iTimeoutSeconds.setText(Integer.toString(DEFAULT_TIMEOUT % 60));
        }
    }

    @Override
    public String getAutomaticActionType()
    {
        // Fixed action type code; the destination getter supplies the workflow it applies to.
        return "LWF";
    }

    @Override
    public String getAutomaticActionDestination()
    {
        return getWorkflowSelector().getSelectedWorkflow();
    }

    public String getSynchronousMode()
    {
        return iSynchronousMode.isSelected() ? "Y" : "N";
    }

    public int getTimeout()
    {
        // Rejoins the two fields into seconds, e.g. "2" and "15" give 135. Both fields must hold
        // integer text, because Integer.parseInt throws NumberFormatException on empty or
        // non-numeric input.
        return (Integer.parseInt(iTimeoutMinutes.getText()) * 60) + Integer.parseInt(iTimeoutSeconds.getText());
    }

    @Override
    public boolean isValidAutomaticAction()
    {
        String workflowName = getWorkflowSelector().getSelectedWorkflow();
        // The empty-name check comes first, so no lookup runs for a blank selection.
        if (workflowName == null || workflowName.isEmpty())
        {
            Msg.warning(this, "upl.point.workflow.notfilledin.message", new Object[0]);

            return false;
        }

        // The ticket monitor registered for this proxy provider resolves workflow names; a null
        // proxy means no workflow by that name exists.
        TGFS_TTicketMonitor ticketMonitor = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider);

        if (ticketMonitor.getTicketProxy(workflowName) == null)
        {
            Msg.warning(this, "upl.point.workflow.doesnotexist.message", new Object[]{TGFS_TTicket.ShortTicketName(workflowName)});

            return false;
        } 

        return true;
    }
    
    private void build(BG_TParameterGroup actionParameterGroup)
    {
        getWorkflowLabel().setText(Loc.translate("upl.point.launchworkflow"));
        
        // The gap between children is 0 on macOS and 5 on other systems.
        BG_TParameterBox wparam = new BG_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 5);
        wparam.add(getWorkflowSelector());
        wparam.add(getAutomaticActionOptionsButton());

        iSynchronousMode = new BG_TCheckBox(Loc.translate("upl.point.synchronous"));
        iSynchronousMode.addActionListener(new SynchronousModeActionHandler());

        iTimeoutLabel = new JLabel(Loc.translate("upl.point.timeout"));

        iTimeoutMinutes = new BG_TNumericTextField(4);
        // Integer-only input with a lower bound of 0; the minimum size is fixed at the preferred
        // size so the layout cannot shrink the field below its four columns.
        iTimeoutMinutes.SetParseIntegerOnly(true);
        iTimeoutMinutes.SetMin(0);
        iTimeoutMinutes.SetMax(Integer.MAX_VALUE);
        iTimeoutMinutes.setMinimumSize(iTimeoutMinutes.getPreferredSize());

        iTimeoutSeconds = new BG_TNumericTextField(4);
        iTimeoutSeconds.SetParseIntegerOnly(true);
        iTimeoutSeconds.SetMin(0);
        iTimeoutSeconds.SetMax(Integer.MAX_VALUE);
        iTimeoutSeconds.setMinimumSize(iTimeoutSeconds.getPreferredSize());

        iTimeoutPanel = new BG_TParameterBox();
        iTimeoutPanel.add(iTimeoutMinutes);
        // The strut adds 4 pixels before the unit label only on Windows.
        iTimeoutPanel.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        iTimeoutPanel.add(new JLabel(Loc.translate("upl.point.timeout.minutes")));
        iTimeoutPanel.add(Box.createHorizontalStrut(4));
        iTimeoutPanel.add(iTimeoutSeconds);
        iTimeoutPanel.add(Box.createHorizontalStrut(BG_TSystem.WINDOWS ? 4 : 0));
        iTimeoutPanel.add(new JLabel(Loc.translate("upl.point.timeout.seconds")));
        
        // Kept as a local because, unlike the timeout info, it is never enabled or disabled later.
        BG_TInfoTextArea iSynchronousInfo = new BG_TInfoTextArea(Loc.translate("upl.point.synchronous.info"));
        iTimeoutInfo = new BG_TInfoTextArea(Loc.translate("upl.point.timeout.info"));

        setLayout(new BG_TPageBoxLayout());

        setBorder(new EmptyBorder(0, 0, 0, 0));
        
        add(new BG_TParameterContainer(actionParameterGroup, wparam, getWorkflowLabel(), 1));

        add(Box.createVerticalStrut(10));
        add(BG_TSeparator.createGradientSeparator());
        add(Box.createVerticalStrut(6));

        add(new BG_TParameterContainer(actionParameterGroup, iSynchronousMode, new JLabel(Loc.translate("upl.point.communication"))));
        add(new BG_TParameterContainer(actionParameterGroup, iSynchronousInfo, null, 1));

        add(Box.createVerticalStrut(3));

        add(new BG_TParameterContainer(actionParameterGroup, iTimeoutPanel, iTimeoutLabel));
        add(new BG_TParameterContainer(actionParameterGroup, iTimeoutInfo, null, 1));
    }    

    /**
     * Keeps the timeout label, fields and info enabled exactly while the checkbox is selected.
     */
    public class SynchronousModeActionHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            iTimeoutLabel.setEnabled(iSynchronousMode.isSelected());
            iTimeoutPanel.setEnabled(iSynchronousMode.isSelected());
            iTimeoutInfo.setEnabled(iSynchronousMode.isSelected());
        }
    }    
}
