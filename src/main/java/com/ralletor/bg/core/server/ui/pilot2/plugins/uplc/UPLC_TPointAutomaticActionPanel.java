/*
 * Lets the user choose the automatic action for a point: none, launch a workflow, or process a JDF
 * into an output folder. A combo box selects the action, and a card layout shows the matching sub
 * panel. The codes "Non", "LWF" and "JDF" tie together the code list, the combo indexes and the
 * card names. setPoint loads the action from a point, the getters report it back, and
 * isValidAutomaticAction checks the fields of the chosen action. The combo's listener keeps the
 * card and the options button in step with the selection.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class UPLC_TPointAutomaticActionPanel extends UPLC_TAbstractPointAutomaticActionPanel
{
	private SN_TModel iTemplateModel;
	/**
	 * Action codes by combo index. They are also used as card names, so the two must stay equal.
	 */
	private Vector<String> iAutomaticActionTypes;
	private BG_TComboBox<String> iAutomaticActionType;
	private CardLayout iAutomaticActionCardLayout;
	private JPanel iAutomaticActionCardPanel;
	private BG_TBG_TURL iJDFOutputFolder;
	/**
	 * A single listener instance, kept in a field so it can be detached while the combo items are
	 * replaced.
	 */
	private AutomaticActionTypeHandler iAutomaticActionTypeHandler;
	
	public UPLC_TPointAutomaticActionPanel(PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext,
			SN_TModel aTemplateModel, BG_TParameterGroup aParameterGroup)
	{
		super(aProxyProvider, aJobContext);
		
		iTemplateModel = aTemplateModel;
		
		iAutomaticActionTypes = new Vector<String>();
		iAutomaticActionTypes.add("Non");
		iAutomaticActionTypes.add("LWF");
		iAutomaticActionTypes.add("JDF");
		
		this.build(aParameterGroup);
	}
	
	public void setPoint(BUC_TPoint aPoint)
	{
		if (aPoint != null)
		{
			String lAutomaticActionType = this.getAutomaticActionType(aPoint);
			iAutomaticActionType.setSelectedIndex(iAutomaticActionTypes.indexOf(lAutomaticActionType));
			
			// Both the workflow and the JDF output folder come from the point's Ac2Dest field.
			if ("LWF".equals(lAutomaticActionType))
			{
				this.getWorkflowSelector().setSelectedWorkflow(aPoint.getAc2Dest());
			}
			
			if ("JDF".equals(lAutomaticActionType))
			{
				if (aPoint.getAc2Dest() != null && !aPoint.getAc2Dest().isEmpty())
				{
					try
					{
						BG_TURL lURL = null;
						String lTemplate = null;
						
						// A destination that contains smart-name templates is passed as a
						// template, and the URL stays null. Any other destination is parsed as a
						// URL.
						if (SmartName.ContainsTemplates(aPoint.getAc2Dest()))
						{
							lTemplate = aPoint.getAc2Dest();
						}
						else
						{
							lURL = BG_TURL.FromString2(aPoint.getAc2Dest());
						}
						
						// Points with protocol "AGTFOL" browse through the agent named in Opt3.
						// All other points browse files on the proxy provider's host.
						if ("AGTFOL".equals(aPoint.getProtocol()))
						{
							iJDFOutputFolder.SetResourceMgr(new UPLC_TAgentResourceMgr(aPoint.getOpt3(), iProxyProvider));
						}
						else
						{
							iJDFOutputFolder.SetResourceMgr(new FileResourceMgr(iProxyProvider.GetHost()));
						}
						
						iJDFOutputFolder.SetBrowseStartPoint(lURL, lTemplate);
						iJDFOutputFolder.update(lURL, lTemplate);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
				}
			}
			
			// Options are applied for every action type, including none.
			this.setAutomaticActionOptions(this.getAutomaticActionOptions(aPoint));
		}
		else
		{
			// With no point, the choice resets to index 0, the "Non" action.
			iAutomaticActionType.setSelectedIndex(0);
		}
		
		// Brings the shown card and the options button in line with the selection made above.
		this.updateAutomaticActionPanel();
	}

	public void setAgent(String aAgent)
	{
		// Replaces whatever resource manager setPoint chose, so the JDF folder is then browsed
		// through the given agent.
		iJDFOutputFolder.SetResourceMgr(new UPLC_TAgentResourceMgr(aAgent, iProxyProvider));
	}
	
	public void setProcessJDFActionEnabled(boolean aEnabled)
	{
		if (aEnabled)
		{
			// The listener is removed while the items are cleared and refilled. This keeps the
			// handler from running on an empty list, where the selected index is -1 and the code
			// lookup would fail.
			iAutomaticActionType.removeActionListener(iAutomaticActionTypeHandler);
			iAutomaticActionType.removeAllItems();
			iAutomaticActionType.addItem(Loc.translate("upl.point.action.none"));
			iAutomaticActionType.addItem(Loc.translate("upl.point.action.launchworkflow"));
			iAutomaticActionType.addItem(Loc.translate("upl.point.action.processjdf"));
			iAutomaticActionType.addActionListener(iAutomaticActionTypeHandler);
		}
		else
		{
			// Without the JDF item, only indexes 0 and 1 exist. They still map to "Non" and "LWF"
			// in the code list.
			iAutomaticActionType.removeActionListener(iAutomaticActionTypeHandler);
			iAutomaticActionType.removeAllItems();
			iAutomaticActionType.addItem(Loc.translate("upl.point.action.none"));
			iAutomaticActionType.addItem(Loc.translate("upl.point.action.launchworkflow"));
			iAutomaticActionType.addActionListener(iAutomaticActionTypeHandler);
		}
	}
	
	public String getAutomaticActionType()
	{
		// Maps the selected index to its code; for example, index 2 gives "JDF".
		return iAutomaticActionTypes.get(iAutomaticActionType.getSelectedIndex());
	}
	
	public String getAutomaticActionDestination()
	{
		String lAutomaticActionType = this.getAutomaticActionType();
		if ("LWF".equals(lAutomaticActionType))
		{
			return this.getWorkflowSelector().getSelectedWorkflow();
		}
		else if ("JDF".equals(lAutomaticActionType))
		{
			return iJDFOutputFolder.getOutputDirectoryField().getModelString();
		}

		// The none action has no destination.
		return null;
	}
	
	public boolean isValidAutomaticAction()
	{
		String lAutomaticActionType = this.getAutomaticActionType();
		if ("LWF".equals(lAutomaticActionType))
		{
			String lWorkflow = this.getWorkflowSelector().getSelectedWorkflow();
			
			if (lWorkflow == null || lWorkflow.isEmpty())
			{
				Msg.warning(this, "upl.point.workflow.notfilledin.message", new Object[0]);
				return false;
			}
			// A named workflow must also be known to the ticket monitor. The warning shows the
			// workflow's short name.
			if (TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(lWorkflow) == null)
			{
				Msg.warning(this, "upl.point.workflow.doesnotexist.message", new Object[] { TGFS_TTicket.ShortTicketName(lWorkflow) });
				return false;
			}
		}
		else if ("JDF".equals(lAutomaticActionType))
		{
			String lOutputFolder = iJDFOutputFolder.getOutputDirectoryField().getModelString();
			
			// Only emptiness is checked here, not whether the folder exists.
			if (lOutputFolder == null || lOutputFolder.isEmpty())
			{
				Msg.warning(this, "upl.point.outputfolder.notfilledin.message", new Object[0]);
				iJDFOutputFolder.requestOutputDirFocusInWindow();
				return false;
			}
		}
		
		// The none action needs no fields, so it is always valid.
		return true;
	}
	
	private void build(BG_TParameterGroup aParameterGroup)
	{
		iAutomaticActionTypeHandler = new AutomaticActionTypeHandler();
		iAutomaticActionType = new BG_TComboBox<String>();
		iAutomaticActionType.addItem(Loc.translate("upl.point.action.none"));
		iAutomaticActionType.addItem(Loc.translate("upl.point.action.launchworkflow"));
		iAutomaticActionType.addItem(Loc.translate("upl.point.action.processjdf"));
		iAutomaticActionType.addActionListener(iAutomaticActionTypeHandler);
		
		BG_TParameterBox lParameterBox = new BG_TParameterBox();
		lParameterBox.add(iAutomaticActionType, "None");
		lParameterBox.add(Box.createGlue());
		lParameterBox.add(this.getAutomaticActionOptionsButton());
		
		// Output folder chooser limited to directories. It also accepts templates from the shared
		// template model.
		iJDFOutputFolder = new BG_TBG_TURL(false, false, true, false);
		iJDFOutputFolder.SetDirOnly(true);
		iJDFOutputFolder.allowTemplate(iTemplateModel.GetTName());
		iJDFOutputFolder.setColumns(20);
		
		BG_TInfoTextArea lOutputFolderInfo = new BG_TInfoTextArea(Loc.translate("upl.point.outputfolder.info"));
		
		JPanel lNonePanel = new JPanel();
		lNonePanel.setOpaque(false);
		lNonePanel.setLayout(new BoxLayout(lNonePanel, BoxLayout.PAGE_AXIS));
		
		JPanel lLWFPanel = new JPanel();
		lLWFPanel.setOpaque(false);
		lLWFPanel.setLayout(new BoxLayout(lLWFPanel, BoxLayout.PAGE_AXIS));
		lLWFPanel.add(new BG_TParameterContainer(aParameterGroup, this.getWorkflowSelector(), this.getWorkflowLabel(), 1));
		
		JPanel lJDFPanel = new JPanel();
		lJDFPanel.setOpaque(false);
		lJDFPanel.setLayout(new BoxLayout(lJDFPanel, BoxLayout.PAGE_AXIS));
		lJDFPanel.add(new BG_TParameterContainer(aParameterGroup, iJDFOutputFolder, new JLabel(Loc.translate("upl.point.outputfolder")), 1));
		lJDFPanel.add(new BG_TParameterContainer(aParameterGroup, lOutputFolderInfo, null, 1));
		
		iAutomaticActionCardLayout = new CardLayout();
		iAutomaticActionCardPanel = new JPanel(iAutomaticActionCardLayout);
		iAutomaticActionCardPanel.setOpaque(false);
		// Card names match the codes in iAutomaticActionTypes, which updateAutomaticActionPanel
		// passes to show.
		iAutomaticActionCardPanel.add(lNonePanel, "Non");
		iAutomaticActionCardPanel.add(lLWFPanel, "LWF");
		iAutomaticActionCardPanel.add(lJDFPanel, "JDF");
		
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.add(new BG_TParameterContainer(aParameterGroup, lParameterBox, new JLabel(Loc.translate("upl.point.action")), 1));
		this.add(iAutomaticActionCardPanel);
	}
	
	private void updateAutomaticActionPanel()
	{
		String lAction = iAutomaticActionTypes.get(iAutomaticActionType.getSelectedIndex());
		iAutomaticActionCardLayout.show(iAutomaticActionCardPanel, lAction);
		// The options button is enabled for every action except none.
		this.getAutomaticActionOptionsButton().setEnabled(!"Non".equals(lAction));
	}
	
	private class AutomaticActionTypeHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			// Runs on each combo action event, so a change of action by the user switches the card
			// immediately.
			updateAutomaticActionPanel();
		}
	}
}
