/*
 * Swing panel for managing one curve set. It shows the set's annotation and separation table above
 * a vertical split, with a tabbed graph preview and history table below, and offers buttons that
 * run the setup, measurement and curve-selection dialogs modally. All views read from the shared
 * mCurveSet. After an accepted dialog, Update refreshes them from the set's current strategy. A
 * cancelled dialog instead restores the history record or closes the measurement. A static helper
 * turns the curve set's last warning code into a warning message.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Every listener and child view works on the one mCurveSet given at construction, and Update
 * re-reads its strategy and annotation rather than caching them.
 */
class PS_ManageCurveSets extends JPanel {

	private ICPro_TAbstractDocument mParentDoc;  	// the parent document
	private PSC_TCurveSet mCurveSet; 				// The curve set currently shown
	/**
	 * Handed on to every table, preview panel and dialog this panel creates.
	 */
	private PS_TCMSProxy cmsProxy;
	DGC_TInfoPanel iAnnotationPanel;

	
	private CurveSetInfoPanel mCurveSetInfoPanel; // annotation panel

	// setup button, add curves
	private JButton mSetupButton;
	/**
	 * Placed in the layout only when the curve set already has an active setup at layout time.
	 */
	private JButton mMeasureButton;
	private JButton mSelectCurvesButton; // opens the curve name selection dialog
	/**
	 * Refilled from the curve set's strategy on each Update and also handed to the preview panel.
	 */
	private PS_PSStrategyTable mSeparationTable;
	private PS_HistoryTable mHistoryTable;
	private JButton mSetActiveButton; // `set active` button on the history panel
	private JButton mShowInfoButton;
	private JButton mRemoveHistoryRecordButton;
	
	/**
	 * Built around the same separation table, and told the new strategy by Update.
	 */
	private PS_TPreviewPressSyncStrategyPanel mPSStrategyPreviewPanel;
	
	/**
	 * Icons are static, so each image is created once when the class loads and is shared by all
	 * instances; kAnnotationIcon sits beside the annotation field.
	 */
	public static BG_TImageIcon kAnnotationIcon = 	new BG_TImageIcon("annotation_xs");
	public static BG_TImageIcon kUserIcon = new BG_TImageIcon("user_icon.png");
	public static BG_TImageIcon kCollapseIcon = new BG_TImageIcon("collapse.png");
	public static BG_TImageIcon kExpandIcon = new BG_TImageIcon("expand.png");
	public static BG_TImageIcon kExpandIcon_UpArrow = new BG_TImageIcon("expand_uparrow.png");
	public static BG_TImageIcon kSingleCurveIcon	= new BG_TImageIcon("showcurve.png");
	public static BG_TImageIcon kUniversalTargetIcon = new BG_TImageIcon("Universal4cTarget_v21.png");
	public static BG_TImageIcon kControlStripIcon = new BG_TImageIcon("ProductionStrip.png");
	
	public static Color kSubPanelColor = new Color(217, 217, 220);
	public static Color kSubSubPanelColor = new Color(210, 210, 213);
	public static Color kBorderSubPanelColor = new Color(194, 194, 197);
	
	/**
	 * initComponents must run first because layoutPanel places the fields it creates and the
	 * listeners below attach to its buttons; the history buttons are wired inside initComponents
	 * itself.
	 */
	public PS_ManageCurveSets(ICPro_TAbstractDocument parent, PSC_TCurveSet curveSet, String title, PS_TCMSProxy _cmsProxy)
	{
		super();
		mParentDoc = parent;
		mCurveSet = curveSet;
		cmsProxy = _cmsProxy;
		initComponents();
		layoutPanel();
		
		mSetupButton.addActionListener(new SetupButtonActionListener());
		mMeasureButton.addActionListener(new MeasureButtonActionListener());
		mSelectCurvesButton.addActionListener(new SelectCurvesButtonListener());
		
	}
	

	/**
	 * Runs the setup dialog on a fresh setup derived from the current strategy and the active
	 * history record.
	 */
	class SetupButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) {

			// create a copy of the history record, for restoring in case of cancel 
			PSC_IHistory_Element activeBackup = (PSC_IHistory_Element) mCurveSet.getHistory().getActiveHistoryRecord().clone();
			// The clone and the dirty flag are saved together so a cancel puts back both the prior
			// active record and the modification state.
			boolean dirtyBackup = mCurveSet.isDirty();
			
			// Get the setup to work with
			PSC_ISetup newSetup = mCurveSet.startNewSetup(mCurveSet.getPressyncStrategy(), mCurveSet.getHistory().getActiveHistoryRecord());
			
			String dialogTitle = Loc.translate("dgceditor.prsync.setup.title",mParentDoc.getTitle());
			
			// Application-modal, so setVisible blocks until the dialog closes and getOption can be
			// read right after.
			PS_SetupDialog setupDiag = new PS_SetupDialog(mParentDoc, Dialog.ModalityType.APPLICATION_MODAL,dialogTitle, mCurveSet, newSetup, false, cmsProxy);
			setupDiag.setLocationRelativeTo(null);
			setupDiag.setVisible(true);
			
			// Only CANCEL undoes the work; any other option counts as accepted.
			if (setupDiag.getOption() == BG_TOptionPane.Option.CANCEL)
			{
				// The dialog is disposed before the curve set is restored from the backup.
				setupDiag.dispose();
				// if Cancel: restore the old history
				mCurveSet.restoreCurveSetFromHistory(activeBackup, dirtyBackup);
			}
			else
			{
				setupDiag.dispose();
				// Passing true also reloads the history table data, not just the table, annotation
				// and preview.
				Update(true);
			}
		}
	}
	
	// Measure Button: open measurement diag, then measurement frame
	class MeasureButtonActionListener implements ActionListener
	{
		/**
		 * Opens the measure dialog on any incomplete measurement, then either continues that one
		 * or starts a new test-chart or control-strip measurement, and finally shows the
		 * measurement frame.
		 */
		public void actionPerformed(ActionEvent e) {
			
			// Starting value only; it may be replaced by a new measurement below and can end up
			// null.
			PSC_IMeasurement newMeasurement = mCurveSet.getIncompleteMeasurement();

			// This may either update the existing measurement or start creating a new one, depending on the user's choice
			PS_MeasureDialog measureDiag = new PS_MeasureDialog (mParentDoc, newMeasurement);
			// Modal, so the option and chosen measurement type are read only after the user closes
			// it.
			measureDiag.setModal(true);
			measureDiag.setLocationRelativeTo(null);
			measureDiag.setVisible(true);
			
			if (measureDiag.getOption() == BG_TOptionPane.Option.CANCEL)
			{
				// cancel measurement, remove components
				mCurveSet.closeMeasurement(false, false);
				return;
			}
			else
			{
				// If the dialog picked neither new type, newMeasurement keeps the incomplete one,
				// so the user continues it.
				if (measureDiag.getNewMeasurementType() == PS_MeasureDialog.NewMeasurementType.NEW_TESTCHART_MEASUREMENT)
					newMeasurement = mCurveSet.startNewMeasurement(PSC_IMeasurement.Type.TEST_CHART, mCurveSet.getPressyncStrategy());
				else if (measureDiag.getNewMeasurementType() == PS_MeasureDialog.NewMeasurementType.NEW_CONTROLSTRIP_MEASUREMENT)
					newMeasurement = mCurveSet.startNewMeasurement(PSC_IMeasurement.Type.CONTROL_STRIP, mCurveSet.getPressyncStrategy());
			}
			
			// Open the measurement frame
			if (newMeasurement == null)
			{
				// Reached when there was no incomplete measurement and none was started; the frame
				// is not opened.
				mCurveSet.closeMeasurement(false, false);
				return;
			}
			
			PS_MeasurementFrame measureFrame = null;
			// Both handlers print the stack trace and return the same way, without calling
			// closeMeasurement.
			try 
			{
				measureFrame = new PS_MeasurementFrame(mParentDoc, mParentDoc.getTitle(), mCurveSet, 
											false, newMeasurement, cmsProxy);
			} 
			catch (HeadlessException e1) 
			{
				e1.printStackTrace();
				return;
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
				return;
			}

			measureFrame.setLocationRelativeTo(null);
			measureFrame.setVisible(true);
		
			// Cancel in the frame closes the measurement the same way as cancel in the dialog.
			if (measureFrame.getOption() == BG_TOptionPane.Option.CANCEL)
			{
				// cancel measurement, remove components
				mCurveSet.closeMeasurement(false, false);
			}
			else
			{
				// Update the separation table, the history table with the new measurement record, and the preview panel
				Update(true); 
			}
		}
	}

	// Select Curves Button on Manage Curve Set: let the user select the curves
	class SelectCurvesButtonListener implements ActionListener
	{
		/**
		 * Delegates so the same flow can also be started through the public method.
		 */
		public void actionPerformed(ActionEvent arg0) {
			manuallyChangeCurves();
		}
	}
	
	/**
	 * Returns true only when the user confirms with YES and the change is applied; any other
	 * option leaves the curve set untouched and returns false.
	 */
	public boolean manuallyChangeCurves()
	{
		PS_SelectCurveNamesDialog diag = new PS_SelectCurveNamesDialog (mParentDoc, mCurveSet, cmsProxy);
		diag.setModal(true);
		diag.setLocationRelativeTo(null);
		diag.setVisible(true);
		
		if (diag.getOption() != BG_TOptionPane.Option.YES) return false;

		// Applies the edited strategy together with the user name and info the dialog collected.
		mCurveSet.changePressSyncStrategyCurves(diag.getChangedStrategy(), diag.getUserName(), diag.getUserInfo());
		Update(true);
		
		return true;
	}
	
	
	// Shows the annotation of the curve set next to an icon
	class CurveSetInfoPanel extends  JPanel {
		/**
		 * Read-only view; the text changes only through update, from the curve set's annotation.
		 */
		private JTextArea iInfoField;
		private PSC_TCurveSet iCurveSet;
		
		/**
		 * Icon in the first cell anchored top-left with a 5 px right gap; the scroll pane takes
		 * all spare width and height through its weights and BOTH fill.
		 */
		CurveSetInfoPanel(PSC_TCurveSet curveSet)
		{
			super(new GridBagLayout());
			iCurveSet = curveSet;
			
			JLabel infoIcon = new JLabel(kAnnotationIcon);
			
			iInfoField = new JTextArea("");
			iInfoField.setRows(3);
			iInfoField.setBackground(Color.white);
			iInfoField.setMargin(new Insets(0, 2, 0, 0)); // small left margin only
			iInfoField.setLineWrap(true);
			// Disabled so the user cannot edit the annotation here.
			iInfoField.setEnabled(false);
			
			JScrollPane annotationScrollPane = new JScrollPane();
			annotationScrollPane.getViewport().add(iInfoField);
			
			GridBagConstraints g = new GridBagConstraints();
			g.insets = new Insets(0, 0, 0, 5);
			g.anchor = GridBagConstraints.NORTHWEST;

			GridBagConstraints ga = new GridBagConstraints();
			ga.weightx=100;
			ga.weighty=100;
			ga.fill = GridBagConstraints.BOTH;
			this.add(infoIcon, g);
			this.add(annotationScrollPane, ga); 
			
			// Filled before the minimum size is taken, so that size includes the three-row text
			// area.
			this.update();
			// Stops the GridBag layout of the top pane from squeezing the annotation below its
			// preferred size.
			setMinimumSize(getPreferredSize());
		}
		
		public void update()
		{
			String annotation = iCurveSet.GetAnnotation();

			iInfoField.setText(annotation);
			// Without this the caret would sit at the end of the text, and a long annotation would
			// show its end rather than its start.
			iInfoField.setCaretPosition(0); // scroll to beginning
		}
	}
	
	
	/**
	 * Creates every child component; mCurveSet and cmsProxy must already be set because the info
	 * panel, tables and preview read them here.
	 */
	private void initComponents()
	{
		mCurveSetInfoPanel = new CurveSetInfoPanel(mCurveSet);

		// This panel is passed in as the table's owner, along with three true flags.
		mSeparationTable = new PS_PSStrategyTable(this, cmsProxy, true, true, true);
		mSeparationTable.setRowSelectionAllowed(true);
		mSeparationTable.setSeparationTable(mCurveSet.getPressyncStrategy());
		
		mSetupButton = new JButton();
		mSetupButton.setText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.setup"));

		mMeasureButton = new JButton();
		mMeasureButton.setText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.measure"));
		// Text is left empty here and set later in createCurveSetButtonsPanel.
		mSelectCurvesButton = new JButton();
		
		mHistoryTable = new PS_HistoryTable(mParentDoc, mCurveSet, cmsProxy);
	

		// Gets null as its second argument and shares mSeparationTable with this panel.
		mPSStrategyPreviewPanel = 
				new PS_TPreviewPressSyncStrategyPanel(mCurveSet.getPressyncStrategy(), null, cmsProxy,
				mSeparationTable, true, true, true);
		
		mPSStrategyPreviewPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		mShowInfoButton = new JButton(Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.showInfo"));
		mShowInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// actual work done in the history table
				mHistoryTable.showInfoButtonSelected();
			}
		});

		// The history table changes the active record itself; Update(false) then refreshes
		// annotation, separation table and preview without reloading the history data.
		mSetActiveButton = new JButton(Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.setActive"));
		mSetActiveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// actual work done in the history table
				mHistoryTable.setActiveButtonSelected();
				Update(false);
			}
		});

		// Same pattern as set-active: the history table does the removal, then the other views are
		// refreshed.
		mRemoveHistoryRecordButton = new JButton(Loc.translate("dgceditor.prsync.manageCurveSetDiag.historytable.removeHistoryRecord"));
		mRemoveHistoryRecordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mHistoryTable.removeHistoryRecordButton();
				Update(false);
			}
		});
	}
	
	/**
	 * Built once from layoutPanel and not rebuilt by Update, so whether the measure button appears
	 * depends on the setup existing at construction.
	 */
	private JPanel createCurveSetButtonsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 0;
		g.anchor = GridBagConstraints.WEST;
		panel.add(mSetupButton, g);

		// Both branches give the select button the same text; they differ only in whether the
		// measure button is added.
		if (mCurveSet.getActiveSetup() == null)
		{
			// no setup to measure yet: no measure button
			mSelectCurvesButton.setText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.selectcurvenames"));
		}
		else
		{
			// if there is a setup: show the measure button as well
			
			g.gridx++;
			g.insets.left = 10;
			g.anchor = GridBagConstraints.WEST;
			panel.add(mMeasureButton, g);
			
			mSelectCurvesButton.setText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.selectcurvenames"));
		}

		// The select button lands at gridx 1 without a setup, or 2 with one (setup 0, measure 1);
		// weightx 1 plus EAST anchor push it to the right edge.
		g.gridx++;
		// Reset because the shared insets object was set to 10 in the measure branch.
		g.insets.left = 0;
		g.weightx = 1;
		g.anchor = GridBagConstraints.EAST;
		panel.add(mSelectCurvesButton, g);

		return panel;
	}
	
	private JPanel createHistoryButtonsPanel() 
	{
		// One row of three equal-width cells with 10 px gaps, in the order set-active, show-info,
		// remove.
		JPanel panel = new JPanel(new GridLayout(1, 3, 10, 10));
		panel.setBackground(Color.WHITE);
		panel.add(mSetActiveButton);
		panel.add(mShowInfoButton);
		panel.add(mRemoveHistoryRecordButton);
		
		return panel;
	}
	
	/**
	 * History table fills all spare space in row 0, and the centred button row in row 1 keeps its
	 * natural size.
	 */
	private JPanel createHistoryPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints g = new GridBagConstraints();

		// history list
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(mHistoryTable); 
		scrollPane.addNotify();
		
		g.gridx = 0;
		g.gridy = 0;
		g.fill = GridBagConstraints.BOTH;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.weightx = 1.;
		g.weighty = 1.;
		g.insets = new Insets(0, 0, 0, 0);
		panel.add(scrollPane, g);

		// buttons below it, centered
		g.gridx = 0;
		// Row 1, directly below the table.
		g.gridy++;
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.CENTER;
		g.insets = new Insets(10, 0, 10, 0);
		g.weightx = 0.;
		g.weighty = 0.;
		panel.add(this.createHistoryButtonsPanel(), g);

		return panel;
	}
	
	/**
	 * Builds the top pane, then puts it and a tabbed graph/history pane into a vertical split, the
	 * only child of this panel.
	 */
	private void layoutPanel() {
		GridBagConstraints g = new GridBagConstraints();

		JPanel upEverythingPane = new JPanel();
		upEverythingPane.setLayout(new GridBagLayout()); 
		{
			// Top pane rows in order: 0 annotation, 1 label, 2 separation table, 3 hint, 4
			// buttons.
			g.gridx = 0;
			g.gridy = 0;
			g.anchor = GridBagConstraints.NORTHWEST;
			g.fill = GridBagConstraints.BOTH;
			g.insets = new Insets(0, 0, 0, 0);
			upEverythingPane.add(mCurveSetInfoPanel, g);
			
			JLabel everythingLabel =  new JLabel(Loc.translate("dgceditor.prsync.manageCurveSetDiag.curveset"));
			g.gridx = 0;
			g.gridy++;
			g.fill = GridBagConstraints.NONE;
			g.insets = new Insets(10, 0, 0, 0);
			upEverythingPane.add(everythingLabel, g);

			// show about five rows of the table
			int width = mSeparationTable.getPreferredSize().width;
			// Five rows tall, e.g. a 16 px row height gives an 80 px viewport.
			int height = mSeparationTable.getRowHeight()*5;
			mSeparationTable.setPreferredScrollableViewportSize(new Dimension(width,height));
			JScrollPane scrollPane = new JScrollPane(mSeparationTable);
			
			// do not let the table shrink below its preferred size
			scrollPane.setMinimumSize(scrollPane.getPreferredSize());

			g.gridx = 0;
			g.gridy++;
			g.fill = GridBagConstraints.BOTH;
			g.weightx = 1.;
			g.weighty = 1.;
			g.insets = new Insets(5, 0, 0, 0);
			// The only row with weighty, so extra height in the top pane goes to the table.
			upEverythingPane.add(scrollPane, g);
			
			JLabel clickHintLabel = new JLabel();
			clickHintLabel.setText(Loc.translate("dgceditor.prsync.manageCurveSetDiag.clicksepcolor"));
			g.gridx = 0;
			g.gridy++;
			g.insets = new Insets(5, 0, 0, 0); // extra top space
			g.fill = GridBagConstraints.HORIZONTAL;
			// Weights reset so the hint and button rows do not share the spare space with the
			// table.
			g.weightx = 0;
			g.weighty = 0;
			upEverythingPane.add(clickHintLabel, g);
			
			// bottom row: curve set buttons
			g.gridx = 0;
			g.gridy++;
			g.fill = GridBagConstraints.HORIZONTAL;
			g.insets = new Insets(10, 0, 10, 0);
			upEverythingPane.add(createCurveSetButtonsPanel(), g);
		}
		
		JPanel historyPanel = createHistoryPanel();

		// The history panel should initially have the same height as the preview panel
		Dimension d = historyPanel.getPreferredSize();
		// Width keeps the history panel's own preferred value; only the height is copied from the
		// preview.
		d.height = mPSStrategyPreviewPanel.getPreferredSize().height;
		historyPanel.setPreferredSize(d);

		JTabbedPane tabbedPane = new JTabbedPane();
		// Graph is added first, so it is the tab shown at start.
		tabbedPane.addTab(Loc.translate("Graph"), mPSStrategyPreviewPanel);
		tabbedPane.addTab(Loc.translate("History"), historyPanel);
		
		tabbedPane.setBorder(new EmptyBorder(10, 0, 0, 0));

		historyPanel.setBackground(Color.WHITE);
		
		mPSStrategyPreviewPanel.setBackground(Color.WHITE);
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, upEverythingPane, tabbedPane); 
		// thin divider with a light gray border
	    splitPane.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                 return new BasicSplitPaneDivider(this) {

                    @Override
                    public void setBorder(Border b)
                    {
                         // The border b passed in is ignored; the divider always gets a 1 px empty
                         // margin around a 1 px light gray line.
                         super.setBorder(new CompoundBorder(new EmptyBorder(1,1,1,1), new MatteBorder(1,1,1,1, Color.LIGHT_GRAY)));
                    }
                 };
            }
        });
		splitPane.setDividerSize(3);
		splitPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		splitPane.setContinuousLayout(true);

		// Weight 0 gives all extra space from resizing to the bottom component.
		splitPane.setResizeWeight(0); // keep the top constant, only resize the bottom panel

		setLayout(new BorderLayout(0, 0));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(splitPane, BorderLayout.CENTER);
	}
	
	/** Update the dialog, e.g., if the setup has been created or some curves have been added*/
	public void Update(boolean updateHistory)
	{
		// Refresh order: annotation, separation table, optional history reload, then preview, each
		// reading the curve set's current state.
		mCurveSetInfoPanel.update();
		mSeparationTable.setSeparationTable(mCurveSet.getPressyncStrategy());
		if (updateHistory) mHistoryTable.UpdateData();
		mPSStrategyPreviewPanel.setPressSyncStrategy(mCurveSet.getPressyncStrategy());
	}
	
	/** Check the most recent warning, if any, and show a warning message
	 * this assumes that the last thing that has happened is the reading of the curve set.
	 * @param curveSet the curve set to check
	 * @param parent the parent component of the message
	 * @param title the title used in the message
	 * @return the warning code, 0 if there is none
	 */
	static public long showWarningMessage(PSC_TCurveSet curveSet, Component parent, String title)
	{
		// A code of 0 means no warning and returns at once without any message.
		long warning = curveSet.getLastWarning(false);	
		if ( warning == 0L) return 0L;
		// Codes 3, 1 and 2 get localized title and message lines joined by a newline; the argument
		// counts are checked only when assertions are enabled.
		if (warning == 3L)
		{
			String [] args = curveSet.getLastWarningArguments(true);
			assert(args.length==2);
			Msg.warning(parent, 
					Loc.translate("dgceditor.prsync.WARNING_PROFILENOTFOUND.WarnTitle", title, args[1]) + 
					"\n" +
					Loc.translate("dgceditor.prsync.WARNING_PROFILENOTFOUND.WarnMsg", args[0])
					);
		}
		else if (warning == 1L)
		{
			// Code 1 expects three arguments: args[2] goes into the title line, args[0] and
			// args[1] into the message line.
			String [] args = curveSet.getLastWarningArguments(true);
			assert(args.length==3);
			Msg.warning(parent, 
					Loc.translate("dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND.WarnTitle", title, args[2]) + 
					"\n" +
					Loc.translate("dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND.WarnMsg", args[0], args[1])
					); 
		}			
		else if (warning == 2L)
		{
			String [] args = curveSet.getLastWarningArguments(true);
			assert(args.length==2);
			Msg.warning(parent, 
					Loc.translate("dgceditor.prsync.WARNING_GRAYTARGETNOTFOUND.WarnTitle", title, args[1]) + 
					"\n" +
					Loc.translate("dgceditor.prsync.WARNING_GRAYTARGETNOTFOUND.WarnMsg", args[0])
					); 
		}
		else
		{
			// any other warning code: show a generic message
			JOptionPane.showMessageDialog(parent, 
					String.format("Warning %d in loading file %s", warning, title), 
					"Warning",JOptionPane.WARNING_MESSAGE);
		
		}
		// The code is returned so the caller can react to it after the message.
		return warning;
	}

}
