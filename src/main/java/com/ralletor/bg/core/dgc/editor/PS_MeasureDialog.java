/*
 * Asks the user how to start a measurement for a document and reports the choice as a
 * NewMeasurementType. The constructor builds a PS_RequestMeasureTypePanel of four mutually
 * exclusive radio buttons, each with a translated caption and description, and places it as the
 * dialog content with OK and Cancel buttons. The option to continue an incomplete measurement is
 * shown and preselected only when a previous measurement is passed in. Otherwise the CGATS option
 * is preselected. Once the dialog closes, callers read the selection through
 * getNewMeasurementType.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class PS_MeasureDialog extends BG_TOptionDialog
{ 
	/**
	 * Choices the dialog can return; each one maps to one radio button of the panel.
	 */
	public enum NewMeasurementType
	{
		USE_INCOMPLETE_MEASUREMENT,
		NEW_TESTCHART_MEASUREMENT,
		NEW_CONTROLSTRIP_MEASUREMENT,
		NEW_FROMCGATS_MEASUREMENT;
	}
	/**
	 * Built in the constructor and read by getNewMeasurementType to find the selected option.
	 */
	private PS_RequestMeasureTypePanel mReqMeasTypePanel;


//just for testing  ////////////////////////////////////////////////////////////////////
static class TestWindow
{
	public TestWindow()
	{
	}
	public native void show();
}

/**
 * Standalone entry point that configures localization and the look and feel, then shows a test
 * window. Loc must get its properties and the dgceditor database before any translate call can
 * resolve keys.
 */
public static void main(String[] ipArgs)
{
	Properties lProperties = new Properties();

	lProperties.put("dev.dat.locale", "C://Development//IntelliCurve10.1//prog//dat//locale");
	Loc.SetContextProperties(lProperties);
	Loc.addDatabase("dgceditor");
	// A failing look-and-feel switch is only printed, so startup carries on with the default look.
	try
	{
		javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
	}
	catch(Throwable t)
	{
		t.printStackTrace();
	}
  	System.out.println(System.getProperty("java.library.path"));
 
	TestWindow lTestWindow = new TestWindow();
	lTestWindow.show();
}
//end just for testing ////////////////////////////////////////////////////////////////////
	
	public PS_MeasureDialog(ICPro_TAbstractDocument ipDocument, PSC_IMeasurement ipPreviousMeasurement)
	{
		// Parents the dialog to the document's application window; the title key is formatted with
		// the document title as its argument.
		super(ipDocument.iApplParent);
		setTitle(Loc.translate("dgceditor.prsync.measure.title", ipDocument.getTitle()));	
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// A non-null previous measurement is what makes the continue option visible and
		// preselected.
		mReqMeasTypePanel = new PS_RequestMeasureTypePanel(ipPreviousMeasurement != null);		
		setContent(mReqMeasTypePanel);

		getYesButton().setText(Loc.translate("dgceditor.label.OK"));	
		getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));	

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// pack must run before centering so that the dialog's final size is known; a null relative
		// component centers it on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Falls back to NEW_CONTROLSTRIP_MEASUREMENT if no button is selected, though the panel
	 * constructor always preselects one. The buttons share a ButtonGroup, so at most one test
	 * matches and the order of the tests does not change the result.
	 */
	public NewMeasurementType getNewMeasurementType()
	{
		NewMeasurementType lNewMeasurementType = NewMeasurementType.NEW_CONTROLSTRIP_MEASUREMENT;
		if (mReqMeasTypePanel.mNewTestChartMeasOption.isSelected())
			lNewMeasurementType = NewMeasurementType.NEW_TESTCHART_MEASUREMENT;
		else if (mReqMeasTypePanel.mNewControlStripMeasOption.isSelected())
			lNewMeasurementType = NewMeasurementType.NEW_CONTROLSTRIP_MEASUREMENT;
		else if (mReqMeasTypePanel.mNewFromCGATSMeasOption.isSelected())
			lNewMeasurementType = NewMeasurementType.NEW_FROMCGATS_MEASUREMENT;
		else if (mReqMeasTypePanel.mContinueIncompleteMeasOption.isSelected())
			lNewMeasurementType = NewMeasurementType.USE_INCOMPLETE_MEASUREMENT;
 
		return lNewMeasurementType;
	}

	//class PS_RequestMeasureTypePanel //////////////////////////////////////////////////
	class PS_RequestMeasureTypePanel extends JPanel 
	{
    	public JRadioButton mNewTestChartMeasOption;
    	public JRadioButton mNewControlStripMeasOption;
    	public JRadioButton mNewFromCGATSMeasOption;
    	public JRadioButton mContinueIncompleteMeasOption;
    	private JPanel mContinueIncompleteMeasurementPanel;

		public PS_RequestMeasureTypePanel(boolean ibPreviousMeasurementExists) 
		{
			// The buttons and the optional panel are null until initComponents creates them, so it
			// must run before the branch below shows, hides or selects them.
			initComponents();

	  		if (!ibPreviousMeasurementExists)	
	  		{
	  			// The hidden continue button stays in the ButtonGroup but is left unselected, and
	  			// the CGATS option becomes the default instead.
	  			mContinueIncompleteMeasurementPanel.setVisible(false);
                mNewFromCGATSMeasOption.setSelected(true);
	  		}
	  		else		
	  		{
     			mContinueIncompleteMeasurementPanel.setVisible(true);
               	mContinueIncompleteMeasOption.setSelected(true);
	  		}

		}
		
 
	    /**
	     * Builds the continue option as a two-row panel: the bold button, then its description
	     * indented by iiNewIndentOffset so that it lines up with the button's text.
	     */
	    private void createOptionalPanel(int iiNewIndentOffset)
	    {
	    	//create mContinueIncompleteMeasurementPanel
	    	mContinueIncompleteMeasurementPanel = new JPanel();
	    	mContinueIncompleteMeasurementPanel.setLayout(new GridBagLayout());

	    	mContinueIncompleteMeasOption = new JRadioButton(Loc.translate("dgceditor.prsync.measureCurveSetDiag.useopenmeasbt"));
	    	mContinueIncompleteMeasOption.setFont(mContinueIncompleteMeasOption.getFont().deriveFont(Font.BOLD, mContinueIncompleteMeasOption.getFont().getSize() + 1));	  
	    	GridBagConstraints lGridCons = new GridBagConstraints();
	    	lGridCons.gridx = 0;
	    	lGridCons.gridy = 0;
	    	lGridCons.gridwidth = GridBagConstraints.REMAINDER;
	    	lGridCons.anchor = GridBagConstraints.WEST;
	    	lGridCons.insets = new Insets(0, 0, 0, 0);
	    	mContinueIncompleteMeasurementPanel.add(mContinueIncompleteMeasOption, lGridCons);


	    	JLabel l = new JLabel(Loc.translate("dgceditor.prsync.measureCurveSetDiag.useopenmeasinfo"));
	    	lGridCons.gridy++;
	    	// Changing the shared Insets after the first add does not move the button, because
	    	// GridBagLayout stores a copy of the constraints on each add.
	    	lGridCons.insets.top = 5;
	    	lGridCons.insets.left = iiNewIndentOffset;
	    	mContinueIncompleteMeasurementPanel.add(l, lGridCons);

	    }
	
		/**
		 * Lays out a single column in which each row takes the next gridy. The heading comes
		 * first. CGATS, test chart and control strip then each get a button, an indented
		 * description and a picture, and the optional continue panel comes last.
		 */
		private void initComponents()
		{				
	    	setBorder(new EmptyBorder(20,20,20,20));
	    	setLayout(new GridBagLayout());

			// label
	    	JLabel l = new JLabel(Loc.translate("dgceditor.prsync.measureCurveSetDiag.toplabel"));
	    	// Each caption and button is made bold and one point larger than its default font.
	    	l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize() + 1));	  
	    	GridBagConstraints lGridCons = new GridBagConstraints();
	    	lGridCons.gridx = 0;
	    	lGridCons.gridy = 0;
	    	lGridCons.gridwidth = GridBagConstraints.REMAINDER;
	    	lGridCons.anchor = GridBagConstraints.NORTHWEST;
	    	lGridCons.insets = new Insets(0, 0, 0, 0);
	    	add(l, lGridCons);

	    	// CGATS button
	    	mNewFromCGATSMeasOption = new JRadioButton(Loc.translate("dgceditor.prsync.measureCurveSetDiag.fromcgatsbtn"));
	    	mNewFromCGATSMeasOption.setFont(mNewFromCGATSMeasOption.getFont().deriveFont(Font.BOLD, mNewFromCGATSMeasOption.getFont().getSize() + 1));	  

//			calculate indent offset 
	    	int liLeftIndentOffset = UIManager.getIcon("RadioButton.icon").getIconWidth() + 
	                mNewFromCGATSMeasOption.getIconTextGap() + mNewFromCGATSMeasOption.getInsets().left;

	    	lGridCons.gridx = 0; 
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(20, 20, 0, 20);
	    	add(mNewFromCGATSMeasOption, lGridCons);

	    	// label
			l = new JLabel(Loc.translate("dgceditor.prsync.measureCurveSetDiag.fromcgatsinfo"));
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(5, 20 + liLeftIndentOffset, 0, 20);
	    	add(l, lGridCons);
			// A width of 240 with a height of -1 scales the picture and keeps its aspect ratio;
			// for example, 480x300 becomes 240x150.
			java.awt.Image lImage = PS_ManageCurveSetsPanel.kFromCgatsIcon.getImage().getScaledInstance(240,-1,java.awt.Image.SCALE_SMOOTH);
			l = new JLabel(new ImageIcon(lImage));
	    	lGridCons.gridy++;
	      	add(l, lGridCons);
		
	    	// target button
	    	mNewTestChartMeasOption = new JRadioButton(Loc.translate("dgceditor.prsync.measureCurveSetDiag.testchartbt"));
	    	mNewTestChartMeasOption.setFont(mNewTestChartMeasOption.getFont().deriveFont(Font.BOLD, mNewTestChartMeasOption.getFont().getSize() + 1));	  
				
	    	lGridCons.gridx = 0; 
	    	lGridCons.gridy++;
			// From here on rows anchor WEST instead of NORTHWEST, and the setting carries on to
			// every later row.
			lGridCons.anchor = GridBagConstraints.WEST;
	    	lGridCons.insets = new Insets(20, 20, 0, 20);
	    	add(mNewTestChartMeasOption, lGridCons);

			// label
			l = new JLabel(Loc.translate("dgceditor.prsync.measureCurveSetDiag.testchartinfo"));
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(5, 20 + liLeftIndentOffset, 0, 20);
	    	add(l, lGridCons);
			lImage = PS_ManageCurveSetsPanel.kUniversalTargetIcon.getImage().getScaledInstance(240,-1,java.awt.Image.SCALE_SMOOTH);
			l = new JLabel(new ImageIcon(lImage));
	    	lGridCons.gridy++;
	    	add(l, lGridCons);

			// controll strip button
	    	mNewControlStripMeasOption = new JRadioButton(Loc.translate("dgceditor.prsync.measureCurveSetDiag.ctrlstripbt"));
	    	mNewControlStripMeasOption.setFont(mNewControlStripMeasOption.getFont().deriveFont(Font.BOLD, mNewControlStripMeasOption.getFont().getSize() + 1));	  
				
	    	lGridCons.gridx = 0; 
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(20, 20, 0, 20);
	    	add(mNewControlStripMeasOption, lGridCons);

			// label
			l = new JLabel(Loc.translate("dgceditor.prsync.measureCurveSetDiag.ctrlstripinfo"));
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(5, 20 + liLeftIndentOffset, 0, 20);
	    	add(l, lGridCons);
			java.awt.Image lImage1 = PS_ManageCurveSetsPanel.kControlStripIcon.getImage().getScaledInstance(240,-1,java.awt.Image.SCALE_SMOOTH);
			l = new JLabel(new ImageIcon(lImage1));
	    	lGridCons.gridy++;
	    	add(l, lGridCons);

			// The optional panel is always built and added; the constructor decides afterwards
			// whether it is visible.
			createOptionalPanel(liLeftIndentOffset);
	    	lGridCons.gridy++;
	    	lGridCons.insets = new Insets(20, 20, 0, 20);
	    	add(mContinueIncompleteMeasurementPanel, lGridCons);

//			add button to one explusive group 
            ButtonGroup lOptionsGroup = new ButtonGroup();
            lOptionsGroup.add(mNewFromCGATSMeasOption);
            lOptionsGroup.add(mNewTestChartMeasOption);
            lOptionsGroup.add(mNewControlStripMeasOption);
            lOptionsGroup.add(mContinueIncompleteMeasOption);

		}	
	}
	//end class PS_RequestMeasureTypePanel //////////////////////////////////////////////////
}
