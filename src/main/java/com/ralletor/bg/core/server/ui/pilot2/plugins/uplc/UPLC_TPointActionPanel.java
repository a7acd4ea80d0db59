/*
 * Holds the action settings of a point: a destination folder panel, a rename template field and an
 * automatic action panel, stacked vertically. setPoint and the getters mostly delegate to the two
 * sub panels. setPointType adapts the layout and the allowed options to the point type. For the
 * cloud type, it swaps the folder controls for a fixed notice and turns off folder validation
 * through a shared flag that isValidAction reads.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class UPLC_TPointActionPanel extends UPLC_TAbstractPointActionPanel
{
	/**
	 * Job element handed on to the automatic action panel.
	 */
	private PL_TJobElement iJobContext;
	private SN_TModel iTemplateModel;
	private UPLC_TPointDestinationFolderPanel iDestinationFolderPanel;
	private SN_TTextField iNewFileName;
	private UPLC_TPointAutomaticActionPanel iAutomaticActionPanel;
	/**
	 * True while the folder panel and the rename field are shown. It starts true to match the
	 * layout from build, and it gates the folder check in isValidAction.
	 */
	private boolean iDestinationFolderEnabled;
	/**
	 * Kept so setPointType can create new containers in the same parameter group when it rebuilds
	 * the layout.
	 */
	private BG_TParameterGroup iGroup;
	
	public UPLC_TPointActionPanel(PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext, 
			SN_TModel aTemplateModel, BG_TParameterGroup aParameterGroup)
	{
		super(aProxyProvider);
		
		iJobContext = aJobContext;
		iTemplateModel = aTemplateModel;
		iDestinationFolderEnabled = true;
		iGroup = aParameterGroup;
		
		this.build(iGroup);
	}
	
	public void setPointType(UPLC_TPointType aPointType)
	{
		// The folder panel needs to know whether or not the point type
		// allows uploading to a customer's upload folder.
		if (aPointType.equals(UPLC_TPointType.FTP)
				|| aPointType.equals(UPLC_TPointType.SFTP)
				|| aPointType.equals(UPLC_TPointType.MAIL))
		{
			iDestinationFolderPanel.setCustomerUploadFolderEnabled(true);
		}
		else
		{
			iDestinationFolderPanel.setCustomerUploadFolderEnabled(false);
		}
		
		// Do not allow .jdf files to be automatically "processed" for these point types
		if (aPointType.equals(UPLC_TPointType.DATABASE)
				|| aPointType.equals(UPLC_TPointType.WEB_SERVICE)
				|| aPointType.equals(UPLC_TPointType.SAP)
				|| aPointType.equals(UPLC_TPointType.ESKO_CLOUD))
		{
			iAutomaticActionPanel.setProcessJDFActionEnabled(false);
		}
		else
		{
			iAutomaticActionPanel.setProcessJDFActionEnabled(true);
		}
		
		// Replaces the folder panel and rename field with a fixed job folder notice. A later call
		// with another type puts them back and enables the folder checks again.
		if (aPointType.equals(UPLC_TPointType.ESKO_CLOUD))
		{
			iDestinationFolderEnabled = false;

			this.removeAll();
			this.add(new BG_TParameterContainer(iGroup, new BG_TSoftLabel(Loc.translate("upl.point.eskocloud.jobfolder")), new JLabel(Loc.translate("upl.point.eskocloud.label.movefilesto")), 1));
			this.add(new BG_TParameterContainer(iGroup, new BG_TInfoTextArea(Loc.translate("upl.point.eskocloud.movefilesto.info")), null, 2));
			this.add(BG_TParameterSeparator.createGradientSeparator());
			this.add(iAutomaticActionPanel);
		}
		else if (!iDestinationFolderEnabled)
		{
			iDestinationFolderEnabled = true;

			this.removeAll();
			this.add(iDestinationFolderPanel);
			this.add(Box.createVerticalStrut(23));
			this.add(new BG_TParameterContainer(iGroup, iNewFileName.getScrollPane(), new JLabel(Loc.translate("upl.point.renamefilesto")), 1));
			this.add(BG_TParameterSeparator.createGradientSeparator());
			this.add(iAutomaticActionPanel);
		}
	}
	
	public void setPoint(BUC_TPoint aPoint)
	{
		// Both sub panels receive the point as given, including null. Here, null just clears the
		// rename field.
		iDestinationFolderPanel.setPoint(aPoint);
		iAutomaticActionPanel.setPoint(aPoint);
		
		if (aPoint != null)
		{
			// The rename template is stored in the point's AcDest2 field.
			iNewFileName.setText(aPoint.getAcDest2());
		}
		else
		{
			iNewFileName.setText(null);
		}
	}
	
	public void setCustomerUploadFolder(String aCustomerUploadFolder)
	{
		iDestinationFolderPanel.setCustomerUploadFolder(aCustomerUploadFolder);
	}
	
	public String getDestinationFolderType()
	{
		return iDestinationFolderPanel.getDestinationFolderType();
	}
	
	public String getDestinationFolder()
	{
		return iDestinationFolderPanel.getDestinationFolder();
	}

	public String getNewFileName()
	{
		// Returns the model string of the smart-name field rather than its shown text.
		return iNewFileName.getModelString();
	}
	
	public String getAutomaticActionType()
	{
		return iAutomaticActionPanel.getAutomaticActionType();
	}
	
	public String getAutomaticActionDestination()
	{
		return iAutomaticActionPanel.getAutomaticActionDestination();
	}
	
	public Hashtable<String, Object> getAutomaticActionOptions()
	{
		return iAutomaticActionPanel.getAutomaticActionOptions();
	}
	
	/**
	 * Fixed values: the mode is always "N" and the timeout is always 0.
	 */
	public String getSynchronousMode()
	{
		return "N";
	}
	
	public int getTimeout()
	{
		return 0;
	}
	
	public boolean isValidAction()
	{
		// When the cloud layout is active, the folder panel is not shown, so its check is skipped.
		if (iDestinationFolderEnabled && !iDestinationFolderPanel.isValidDestinationFolder())
		{
			return false;
		}
		
		if (!iAutomaticActionPanel.isValidAutomaticAction())
		{
			return false;
		}
		
		return true;
	}
	
	private void build(BG_TParameterGroup aGroup)
	{
		// Template field for renaming that uses the shared template model. It rejects characters
		// that are not allowed in URLs.
		iNewFileName = new SN_TTextField(iTemplateModel);
		iNewFileName.DefineIllegalCharacters(SN_TTextField.ILLEGAL_CHARACTERS_URL);
		
		// Both sub panels share this panel's proxy provider, template model and parameter group.
		iDestinationFolderPanel = new UPLC_TPointDestinationFolderPanel(iProxyProvider, iTemplateModel, aGroup);
		iAutomaticActionPanel = new UPLC_TPointAutomaticActionPanel(iProxyProvider, iJobContext, iTemplateModel, aGroup);
		
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		this.add(iDestinationFolderPanel);
		this.add(Box.createVerticalStrut(23));
		this.add(new BG_TParameterContainer(aGroup, iNewFileName.getScrollPane(), new JLabel(Loc.translate("upl.point.renamefilesto")), 1));
		this.add(BG_TParameterSeparator.createGradientSeparator());
		this.add(iAutomaticActionPanel);
	}

	/**
	 * Only the automatic action panel receives the agent, which it uses for browsing the JDF
	 * output folder.
	 */
	@Override
	public void setAgent(String aAgent)
	{
		iAutomaticActionPanel.setAgent(aAgent);
	}
}
