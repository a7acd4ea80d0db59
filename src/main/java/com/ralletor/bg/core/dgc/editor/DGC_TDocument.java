/*
 * Provides the editing window for one DGC handle. The constructor builds density, info,
 * measurements, edits, graph, second-curve and compensation-value panels around the handle and
 * arranges them in a vertical split pane. Update then refreshes all of them from the handle. The
 * selected measurement index is shared state: panels set it, the graph repaints to highlight it,
 * and Ctrl+D deletes it. Saving first commits open panel edits through prepareToSave, then writes
 * the handle under its own name or through a static save-as dialog, optionally as a reference
 * after a confirmation. A second, passive DGC can be opened by document name and passed to the
 * graph for display.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Exposes its handle to the application through GetCurveHandle and reports sDgcDoc as its type, so
 * the parent window can treat it like other curve documents.
 */
public class DGC_TDocument extends ICPro_TAbstractDocument {
	// Main class for DGC editing
	public static Dimension sDefSize = new Dimension(760, 750);
	// Handles
	private DGC_THandle iDgc,iPassiveDgc;
	// UI components
	private DGC_TDensityPanel iDensityPanel;
	private DGC_TInfoPanel iInfoPanel;
	private DGC_TEditsPanel iEditsPanel;
	private DGC_TMeasurementsPanel iMeasurementsPanel;
	/**
	 * The graph holds both the active handle and an optional passive one for comparison.
	 */
	private DGC_TEditableGraph iGraphPanel;
	private DGC_TSecondCurvePanel iSecondCurvePanel;
	private DGC_TCompensationValuesPanel iCompValsPanel;
	// Index of selected measurement used for highlighting in graph
	private int iIndexSelectedMeas=-1;
	// Save as dialog
	private static DGC_TSaveAsWindow iSaveAsDialog;

	static {
		// Runs once when the class loads, before any document is built, so every later document
		// starts from the adjusted size; on a 1024-pixel-wide screen the default becomes 600 by
		// 750.
		Toolkit t = Toolkit.getDefaultToolkit();
		if (t.getScreenSize().width < 1280) DGC_TDocument.sDefSize.width = 600; // Make default width smaller for screen width less than 1280
	}

	/**
	 * Package-private, so documents are created from inside this package; a failure while building
	 * the panels is printed and construction still goes on to the dialog and shortcuts.
	 */
	DGC_TDocument(DGC_THandle pDgc, ICPro_TApplWindow pParent) {
		super("", true, true, true, true, pParent);
		// Set file image
		setFrameIcon(new BG_TImageIcon("bg_file_dgc"));
		iDgc = pDgc;
		// Set document title
		String docName = iDgc.GetName();
		// An empty handle name marks an unsaved document; only the title gets the generated name,
		// the handle name stays empty, and that is what later sends Save to SaveAs.
		if (docName.equals(""))
			docName = iApplParent.searchUniqueNameForNewDocument() + ICPro_TApplWindow.sDgcExtension;
		setTitle(docName);

		// Construct GUI
		iSecondCurvePanel = new DGC_TSecondCurvePanel(this, iApplParent);
		// The second-curve panel is built first because the graph and the edits panel both take it
		// as an argument.
		iGraphPanel = new DGC_TEditableGraph(iSecondCurvePanel, this, iApplParent);
		iGraphPanel.setPreferredSize(new Dimension(300, 300)); // Initial size before the document is sized

		// Construct DGC editor UI
		try {
			iDensityPanel = new DGC_TDensityPanel(iDgc, this);
			iInfoPanel = new DGC_TInfoPanel(iDgc);
			iMeasurementsPanel = new DGC_TMeasurementsPanel(iDgc, this, iApplParent);
			iEditsPanel = new DGC_TEditsPanel(iDgc, iSecondCurvePanel, this, iApplParent);
			iGraphPanel.setActiveDgc(pDgc);
			iCompValsPanel = new DGC_TCompensationValuesPanel(iApplParent, DGC_TCompensationValuesPanel.sDGCColumnNames);
			// Layout on content pane
			LayoutOnContentPane();
			// Set size accordingly
			setSize(getPreferredSize());
			// Using the preferred size as the minimum keeps the frame from shrinking below its
			// initial layout.
			setMinimumSize(getPreferredSize());
			// Fills all panels from the handle once the layout is in place.
			Update();
		} catch (Exception ex) {
			System.out.println("Error loading dgc");
			ex.printStackTrace();
		}
		// Create save as dialog
		iSaveAsDialog = new DGC_TSaveAsWindow(iApplParent, true);

		RegisterShortcuts();
	}

	/**
	 * Top part holds density panel, separator and info panel in one row; bottom part holds a
	 * separator row, a label row, then measurements, graph and compensation values side by side,
	 * then the edits and curves groups on a last row spanning the full width.
	 */
	private void LayoutOnContentPane() {
		// Construct panel with density and info panels
		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setBorder(new EmptyBorder(5, 7, 5, 7));
		JSeparator topSepup = new JSeparator(SwingConstants.VERTICAL);
		// Pinning the minimum to the preferred size stops GridBagLayout from collapsing the
		// separator to zero width.
		topSepup.setMinimumSize(topSepup.getPreferredSize());
		GridBagConstraints gbc_left = new GridBagConstraints();
		gbc_left.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints gbc_sep = new GridBagConstraints();
		gbc_sep.fill = GridBagConstraints.VERTICAL;
		gbc_sep.insets = new Insets(0, 5, 0, 5);
		GridBagConstraints gbc_right = new GridBagConstraints();
		gbc_right.fill = GridBagConstraints.BOTH;
		// REMAINDER ends the row and the weights make the info panel take all spare width and
		// height.
		gbc_right.gridwidth = GridBagConstraints.REMAINDER;
		gbc_right.weightx = 100;
		gbc_right.weighty = 100;
		topPanel.add(iDensityPanel, gbc_left);
		topPanel.add(topSepup, gbc_sep);
		topPanel.add(iInfoPanel, gbc_right);

		// Construct centered part with edits and curves panels
		JPanel graphAndCurves = new JPanel(new GridBagLayout());
		graphAndCurves.setBorder(new EmptyBorder(5, 0, 0, 0));
		BG_TGroup edits = new BG_TGroup(" " + Loc.translate("dgceditor.label.FINE_TUNE_COMP_CURVE") + " ");
		edits.setLayout(new GridBagLayout());
		BG_TGroup curves = new BG_TGroup(" " + Loc.translate("dgceditor.label.SHOW_CURVES") + " ");
		curves.setLayout(new GridBagLayout());
		// Add edits panel in edits group with both filling
		GridBagConstraints gbc_editPanel = new GridBagConstraints();
		gbc_editPanel.gridwidth = GridBagConstraints.REMAINDER;
		gbc_editPanel.weightx = 1.0;
		gbc_editPanel.weighty = 1.0;
		gbc_editPanel.fill = GridBagConstraints.BOTH;
		// Add curve panel in curves group with both filling
		edits.add(iEditsPanel, gbc_editPanel);
		curves.add(iSecondCurvePanel, gbc_editPanel);
		// Add edits group on the left
		GridBagConstraints gbc_editsLeft = new GridBagConstraints();
		gbc_editsLeft.anchor = GridBagConstraints.NORTHWEST;
		// With weights 50 and 150, spare width splits one to three; 200 extra pixels give about 50
		// to edits and 150 to curves.
		gbc_editsLeft.weightx = 50;
		gbc_editsLeft.fill = GridBagConstraints.BOTH;
		// Add curves group on the right
		GridBagConstraints gbc_compensationRight = new GridBagConstraints();
		gbc_compensationRight.gridwidth = GridBagConstraints.REMAINDER;
		gbc_compensationRight.anchor = GridBagConstraints.NORTHWEST; // anchor top
		gbc_compensationRight.weightx = 150;
		gbc_compensationRight.insets = new Insets(0, 5, 0, 0);
		gbc_compensationRight.fill = GridBagConstraints.BOTH;
		graphAndCurves.add(edits, gbc_editsLeft);
		graphAndCurves.add(curves, gbc_compensationRight);

		// Construct main graph panel
		JPanel graph = new JPanel(new GridBagLayout());
		graph.setBorder(new BevelBorder(BevelBorder.LOWERED));
		// Matching the graph background makes the beveled area and the hint row look like one
		// surface.
		graph.setBackground(iGraphPanel.getBackground());
		// Add graph
		GridBagConstraints gbc_graph = new GridBagConstraints();
		gbc_graph.fill = GridBagConstraints.BOTH;
		gbc_graph.weightx = 100;
		gbc_graph.weighty = 100;
		gbc_graph.gridwidth = GridBagConstraints.REMAINDER;
		// Add hint
		GridBagConstraints gbc_hint = new GridBagConstraints();
		gbc_hint.weightx = 100;
		JLabel hint = new JLabel(Loc.translate("dgceditor.label.GRAPH_INFO"));
		hint.setForeground(Color.gray);
		graph.add(iGraphPanel, gbc_graph);
		graph.add(hint, gbc_hint);

		// Construct centered panel with measurements and graph
		JPanel pnl = new JPanel(new GridBagLayout());
		pnl.setBorder(new EmptyBorder(0, 5, 5, 5));
		iMeasurementsPanel.setBorder(new EmptyBorder(0, 2, 0, 5));
		iCompValsPanel.setBorder(new EmptyBorder(0, 5, 0, 2));
		// Add separator
		GridBagConstraints gbc_pnlSep = new GridBagConstraints();
		gbc_pnlSep.fill = GridBagConstraints.HORIZONTAL;
		gbc_pnlSep.gridwidth = GridBagConstraints.REMAINDER;
		gbc_pnlSep.insets = new Insets(0, 2, 0, 2);
		// Add measurements label
		GridBagConstraints gbc_measurementsLbl = new GridBagConstraints();
		gbc_measurementsLbl.insets = new Insets(5, 2, 0, 0);
		gbc_measurementsLbl.anchor = GridBagConstraints.WEST;
		// Add graph label
		GridBagConstraints gbc_graphLbl = new GridBagConstraints();
		gbc_graphLbl.insets = new Insets(5, 0, 0, 2);
		gbc_graphLbl.anchor = GridBagConstraints.WEST;
		// Add comp vals label
		GridBagConstraints gbc_compValsLbl = (GridBagConstraints) gbc_measurementsLbl.clone();
		gbc_compValsLbl.gridwidth = GridBagConstraints.REMAINDER;
		gbc_compValsLbl.insets = new Insets(5, 5, 0, 0);
		// Add measurements panel with both filling
		GridBagConstraints gbc_measurements = new GridBagConstraints();
		gbc_measurements.fill = GridBagConstraints.BOTH;
		// Add graph panel with both filling
		GridBagConstraints gbc_graphPanel = new GridBagConstraints();
		gbc_graphPanel.weightx = 100;
		gbc_graphPanel.weighty = 100;
		gbc_graphPanel.fill = GridBagConstraints.BOTH;
		// Add comp vals table with both filling
		GridBagConstraints gbc_compValsPnl = new GridBagConstraints();
		gbc_compValsPnl.fill = GridBagConstraints.BOTH;
		gbc_compValsPnl.gridwidth = GridBagConstraints.REMAINDER;
		// Add graph and curves panel spanning all remaining width
		GridBagConstraints gbc_graphAndCurves = new GridBagConstraints();
		gbc_graphAndCurves.fill = GridBagConstraints.BOTH;
		gbc_graphAndCurves.gridwidth = GridBagConstraints.REMAINDER;
		// Add a horizontal separator on top of the panel
		JSeparator pnlSep = new JSeparator(SwingConstants.HORIZONTAL);
		pnlSep.setMinimumSize(pnlSep.getPreferredSize());
		pnl.add(pnlSep, gbc_pnlSep);
		// Add labels
		pnl.add(new JLabel(Loc.translate("dgceditor.label.MEAS_POINTS")), gbc_measurementsLbl);
		pnl.add(new JLabel(Loc.translate("dgceditor.label.CURVE")), gbc_graphLbl);
		pnl.add(new JLabel(Loc.translate("dgceditor.label.COMP_VALS")), gbc_compValsLbl);
		// Add panels
		pnl.add(iMeasurementsPanel, gbc_measurements);
		pnl.add(graph, gbc_graphPanel);
		pnl.add(iCompValsPanel, gbc_compValsPnl);		
		// REMAINDER on a fresh row lets this group row span all three columns above it.
		pnl.add(graphAndCurves, gbc_graphAndCurves);

		// Vertical split lets the user trade height between the header panels and the working
		// area.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, pnl);
		splitPane.setBorder(null);
		getContentPane().add(splitPane);
	}

	@Override
	public void Update() {
		try {
			// Disable optimize option if not allowed by features manager
			if(!iApplParent.GetFeaturesManager().getFeature("OptimizedCurve") && iDgc.GetOptimize() && iDgc.NeedsSaving()) {
				iDgc.SetOptimize(false);
				iDgc.SetBumpLeft(false);
			}
		} catch (Exception e) {
			System.out.println("Error disabling optimize option for limited mode");
			e.printStackTrace();
		}
		// Update all screens
		try {
			iDensityPanel.update();
			iInfoPanel.update();
			iEditsPanel.Update();
			iMeasurementsPanel.Update();
			iGraphPanel.Update();
			iSecondCurvePanel.Update();
			// Get number of shown compensation values from preferences
			int noOfShownCompVals = (Integer)iApplParent.GetPreferencesManager().getPreference(ICPro_TPreferencesManager.sNoOfShownCompVals);
			iCompValsPanel.refreshValues(iDgc.GetCompensationTable(noOfShownCompVals));
		} catch (Exception ex) {
			System.out.println("Error updating dgc UI");
			ex.printStackTrace();
		}
	}

	/**
	 * Repainting the graph makes the highlight follow the new index; -1 means nothing is selected.
	 */
	public void setIndexSelectedMeasurement(int pIndexSelectedMeas) {
		iIndexSelectedMeas = pIndexSelectedMeas;
		iGraphPanel.repaint();
	}

	public int getIndexSelectedMeasurement() {
		return iIndexSelectedMeas;
	}

	@Override
	public String getDocumentName() {
		// Returns null rather than failing when no handle is set.
		return (iDgc == null) ? null : iDgc.GetName();
	}

	@Override
	public int GetDocumentType() {
		return sDgcDoc;
	}

	@Override
	public boolean prepareToSave() {
		// Commit any open changes
		iDensityPanel.prepareToSave();
		iInfoPanel.prepareToSave();
		iMeasurementsPanel.prepareToSave();
		iEditsPanel.prepareToSave();
		return true;
	}

	@Override
	public boolean NeedsSaving() {
		return iDgc.NeedsSaving();
	}

	/**
	 * Returns true only after a successful write; any nonzero result from the handle is a failure.
	 */
	@Override
	public boolean Save() {
		// Commit any open changes
		prepareToSave();

		// Unsaved new documents have no file name yet, so the save-as dialog takes over.
		if (iDgc.GetName().equals(""))
			return SaveAs();

		// Save document
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The wait cursor is reset on both outcomes before the error message is shown.
		if (iDgc.SaveAs(iDgc.GetName()) != 0) {
			setCursor(Cursor.getDefaultCursor());
			Msg.error(this, "dgceditor.dgc.ERR_COULDNOTSAVEDGC");
			return false;
		}
		setCursor(Cursor.getDefaultCursor());

		return true;
	}

	@Override
	public boolean SaveAs() {
		// Commit any open changes
		prepareToSave();

		// Save as logic
		if (iSaveAsDialog.showDialog(ICPro_TApplWindow.StripExtension(getTitle()))) {
			// Reference saving needs an explicit yes in a three-line warning; anything else aborts
			// with false.
			if (iSaveAsDialog.getSaveAsRef()) {
				JPanel p = new JPanel();
				p.setLayout(new GridLayout(3, 1));
				p.add(new JLabel(Loc.translate("dgceditor.dgc.WARNING_SAVEASREF.Line01")));
				p.add(new JLabel(Loc.translate("dgceditor.dgc.WARNING_SAVEASREF.Line02")));
				p.add(new JLabel(Loc.translate("dgceditor.dgc.WARNING_SAVEASREF.Line03")));
				// A fresh frame serves only as the dialog parent so the dialog shows the DGC icon.
				JFrame frame = new JFrame();
				frame.setIconImage(new BG_TImageIcon("dgc_small").getImage());
				int ok = JOptionPane.showConfirmDialog(frame, p, Loc.translate("dgceditor.dgc.WARNING_SAVEASREF.Line03"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (ok != JOptionPane.YES_OPTION)
					return false;

				// Save as Reference
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The title is not updated on this path, unlike a normal save-as.
				if (iDgc.SaveAsRef(iSaveAsDialog.getFileName()) != 0) {
					setCursor(Cursor.getDefaultCursor());
					Msg.error(this, "dgceditor.dgc.ERR_COULDNOTSAVEASREFDGC");
					return false;
				}
				setCursor(Cursor.getDefaultCursor());
				return true;
			}
			// Save as normal dgc
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (iDgc.SaveAs(iSaveAsDialog.getFileName()) != 0) {
				setCursor(Cursor.getDefaultCursor());
				Msg.error(this, "dgceditor.dgc.ERR_COULDNOTSAVEASDGC");
				return false;
			}
			setCursor(Cursor.getDefaultCursor());
			// After a normal save-as the handle carries the new name, and the title follows it.
			setTitle(iDgc.GetName());
			return true;
		}

		return false;
	}

	@Override
	public ICPro_TGeneralCurveHandle GetCurveHandle() {
		return iDgc;
	}

	@Override
	public void UpdateDgc(String pDocName) {
		// Check if update of second dgc is necessary
		if (iPassiveDgc != null && iPassiveDgc.GetName().equals(pDocName))
			setPassiveDgc(pDocName);
	}

	@Override
	public void UpdateDgcCombos() {
		// Notify second curve panel and edits panel
		iSecondCurvePanel.UpdateDgcCombo();
		iEditsPanel.UpdateRefDgcCombo();
	}

	/**
	 * Null, empty or the none name clears the passive curve; a resource ID of 0 counts as failure
	 * to open, shows an error and also clears it.
	 */
	void setPassiveDgc(String pDocName) {
		// Get passive DGC handle by document name
		iPassiveDgc = null;
		if (pDocName != null && !pDocName.equals("") && !pDocName.equals(ICPro_TApplWindow.sNoneDgcName)) {
			// Get passive data handle
			iPassiveDgc = new DGC_THandle(iApplParent.GetLibraryHandle(), pDocName);
			if (iPassiveDgc == null || iPassiveDgc.GetResourceID() == 0) {
				Msg.error(this, "dgceditor.dgc.ERR_COULDNOTOPEN", new Object[] { pDocName });
				iPassiveDgc = null;
			}
		}

		// The graph is always told the result, including null, so a cleared selection removes the
		// second curve.
		iGraphPanel.setPassiveDgc(iPassiveDgc);
	}

	// Delete selected measurement from dgc
	public void DeleteSelectedMeasurement() {
		// Does nothing with no selection; after deleting, the index is reset to -1 because later
		// measurements shift down and the old index would select a different point.
		if (iIndexSelectedMeas >= 0) {
			iDgc.DeleteMeasuredValue(iIndexSelectedMeas);
			iIndexSelectedMeas = -1;
			Update();
		}
	}

	// Swap measured values
	public void SwapMeasuredValues() {
		// Update afterwards shows the swapped values in every panel.
		iDgc.SwapMeasuredValues();
		Update();
	};

	private void RegisterShortcuts() {
		// Shortcut Ctrl+D for deleting the selected measurement
		registerKeyboardAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				DeleteSelectedMeasurement();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

}
