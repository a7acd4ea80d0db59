package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * This class contains the base setup for the modify desired curve frame
 */
public class PS_TModifyDesiredCurveFrame extends BG_TAlertDialog
{
	/*============================================================================
	* PRIVATE - final variables
	*============================================================================*/
	/** The base of the locaization for these components */
	private static String sLocBase = "dgceditor.prsync.setup.processcolors.modifyCurve.";
	/** The size of the tabicons */
	private static int sIconSize = 16;	
	/** The size of the border around the tab area */
	private static int sBorderSize = 10;
	
	/*============================================================================
	* PRIVATE
	*============================================================================*/
	/** This is the model that holds the logic for these panels */
	private PS_TModifyDesiredCurveFrameModel iModel;
	/** This is the tabbedpane that holds the tabs to show and modify the target curves. */
	private BG_TTabbedPane iTabs;
	/** The check box to show the TVI curves */
	private JCheckBox iShowTVI;
	/** Whether the dialog was closed with the OK button */
	private boolean iApplyIsPressed = false;

	/*============================================================================
	* CONSTRUCTOR
	*============================================================================*/
	/*******************************************************************************
	 * PS_TModifyDesiredCurveFrame()
	 *******************************************************************************/
	/**
	 * Creates a tab for each curve of the model. Each tab will get the color of
	 * the ink/separation
	 * 
	 * @param pModel
	 */
	public PS_TModifyDesiredCurveFrame(PS_TModifyDesiredCurveFrameModel pModel)
	{
		// No owner window.
		super(null);

		iModel = pModel;

		initializeComponents();
		buildOnPanel();
	}

	public void updateTab(int pIndex)
	{
		// Reset on every update so a previous OK does not carry over into the next showing.
		iApplyIsPressed = false;
		iShowTVI.setSelected(iModel.getShowTVI());
		
		// Each tab is selected in turn before its update; selection change events fire for every
		// tab.
		for(int i = 0; i < iTabs.getTabCount(); i++)
		{
			iTabs.setSelectedIndex(i);
			Component selectedTab = iTabs.getSelectedComponent();
			if (selectedTab instanceof ModifyDesiredCurveTab)
			{
				((ModifyDesiredCurveTab)selectedTab).update();
			}
		}
		// pIndex must be a valid tab index; it leaves that tab selected.
		iTabs.setSelectedIndex(pIndex);
	}
	
	public boolean ApplyIsPressed()
	{
		return iApplyIsPressed;
	}
	
	/*******************************************************************************
	 * initializeComponents()
	 *******************************************************************************/
	private void initializeComponents()
	{
		//Make sure that this is a proper modal dialog
		setModal(true);
		// Closing through the window frame disposes the dialog without setting iApplyIsPressed, so
		// ApplyIsPressed then returns false.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setIcon(null);
		setResizable(true);
		setIconImage(new BG_TImageIcon("type_prsync_20x17").getImage());
		setTitle(Loc.translate(sLocBase + "ModifyDesiredCurves"));
	
		getCancelButton().setVisible(true);
		JButton yesButton = getYesButton();
		yesButton.setText(Loc.translate("dgceditor.label.OK"));
		yesButton.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the OK button marks the dialog as applied.
				applyIsPressed();
			}
		});
		yesButton.setVisible(true);
		
		// Create the tabbedpane that will hold the different tabs to show the curves.
		iTabs = new BG_TTabbedPane();
		
		// Create a tab for each curve and initialize each tab with the correct curvemodel
		for (PS_TModifiedCurveModel curCurveModel : iModel.getAllCurves())
		{
			// Create the tab as the icon that will represent the colorant for this tab
			ICPro_TInkIcon colorTabIcon = new ICPro_TInkIcon(sIconSize, sIconSize, curCurveModel.getColor());
			// Create the tab and add it to the tabbedpane
			iTabs.addTab(curCurveModel.getSeparation(), colorTabIcon, new ModifyDesiredCurveTab(curCurveModel));
		}
		
		iShowTVI = new JCheckBox(Loc.translate(sLocBase + "ShowTVI"));
		iShowTVI.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Goes through the frame model, which passes the setting to every curve model.
				iModel.setShowTVI(iShowTVI.isSelected());
			}
		});
	}

	/*******************************************************************************
	 * buildOnPanel()
	 *******************************************************************************/
	/**
	 * Create a new panel and add the correct setup to that panel. The panel will
	 * then be forced into the frame by the parentclass
	 */
	private void buildOnPanel()
	{
		// Create the panel that will be set to the defaultPanel of the frame
		JPanel defaultPanel = new JPanel();

		defaultPanel.setOpaque(false);
		defaultPanel.setLayout(new BorderLayout());
		defaultPanel.setBorder(BorderFactory.createEmptyBorder(sBorderSize, sBorderSize, sBorderSize, sBorderSize));

		defaultPanel.add(iTabs, BorderLayout.CENTER);
		
		JPanel ShowTVIPanel = new JPanel();
		ShowTVIPanel.setOpaque(false);
		ShowTVIPanel.setLayout(new BoxLayout(ShowTVIPanel, BoxLayout.X_AXIS));
		
		ShowTVIPanel.add(iShowTVI);
		ShowTVIPanel.add(Box.createHorizontalGlue());
		
		defaultPanel.add(ShowTVIPanel, BorderLayout.SOUTH);

		setOptionalContent(defaultPanel);
	}

	private void applyIsPressed()
	{
		iApplyIsPressed = true;
		// The flag is set before dispose so the caller sees true once the modal dialog returns.
		this.dispose();
	}

	/*******************************************************************************
	 * ModifyDesiredCurveTab
	 *******************************************************************************/
	/**
	 * This tab is the container for all the different panels on a tab. It will lay
	 * them out and control that they work correct when used
	 */
	private class ModifyDesiredCurveTab extends JPanel
	{		
		/*============================================================================
		* ModifyDesiredCurveTab - CONSTRUCTOR
		*============================================================================*/
		/**
		 * @param pCurveModel
		 *            The model that will be shared among the components within this
		 *            tab
		 */
		public ModifyDesiredCurveTab(PS_TModifiedCurveModel pCurveModel)
		{
			// Create the tab
			setOpaque(false);
			 
			// Create the components and add them to this tab
			iCurveGraphPanel = new PS_TModifiedCurveGraphPanel(pCurveModel);
			// Graph and properties panel share one curve model, so a change made in one shows in
			// the other.
			iCurvePropertiesPanel = new PS_TCurvePropertiesPanel(pCurveModel);
			
			// Layout the components on the panel
			setLayout(new BorderLayout());			
			add(iCurveGraphPanel, BorderLayout.CENTER);
			add(iCurvePropertiesPanel, BorderLayout.EAST);
		}

		public void update()
		{
			// The properties panel is updated before the graph.
			iCurvePropertiesPanel.update();
			iCurveGraphPanel.update();
		}
		
		/*============================================================================
		* PRIVATE
		*============================================================================*/
		/** This component shows a graph of the curve with values on both axis */
		private PS_TModifiedCurveGraphPanel iCurveGraphPanel;
		/** This components shows a single point on the curve at a time with the ability to change the value of that point. */
		private PS_TCurvePropertiesPanel iCurvePropertiesPanel;
	}

}
