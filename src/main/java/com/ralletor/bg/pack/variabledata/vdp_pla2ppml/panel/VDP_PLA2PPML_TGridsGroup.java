/*
 * Lists the model's grids as numbered entries in a single-selection list, with add and remove
 * buttons below and a fixed-size read-only area showing the file name of the model's one-up URL.
 * update takes the grid count and selected index from the model, rebuilds the list to match, and
 * refreshes the remove button and file name. The buttons change the model and then call update,
 * while a user selection in the list writes the index back to the model. The iAdjusting flag marks
 * list changes made by code so the selection listener ignores them.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VDP_PLA2PPML_TGridsGroup extends JPanel implements VDP_PLA2PPML_IOptionNames, ActionListener, ListSelectionListener {

	protected VDP_PLA2PPML_IOptionsEx iModel;
	/**
	 * True only while updateGridsList edits the list and its selection, so valueChanged does not
	 * push those changes back into the model.
	 */
	protected boolean iAdjusting;

	protected JLabel	  iGridsLbl;
	protected JList       iGridsList;
	protected JScrollPane iGridsScroller;

	protected JPanel      iButtonPanel;
	protected JButton     iAddGrid;
	protected JButton     iRemGrid;

	protected JTextArea   iFileInfo;
	protected JPanel      iFileInfoPanel;

	public VDP_PLA2PPML_TGridsGroup(VDP_PLA2PPML_IOptionsEx Model)
	{
		iModel = Model;
		iAdjusting = false;

		BuildControls();
		LayoutControls();
	}

	protected void BuildControls()
	{
		iGridsLbl = new JLabel(Loc.translate("vdp_pla2ppml.Grids"));

		iGridsList = new JList(new DefaultListModel());
		iGridsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iGridsList.setLayoutOrientation(JList.VERTICAL);
		iGridsList.setVisibleRowCount(-1);
		iGridsList.addListSelectionListener(this);
		// The vertical scrollbar is always shown and the horizontal one never, so long lists
		// scroll only up and down.
		iGridsScroller = new JScrollPane(iGridsList,
				                         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		iButtonPanel = new JPanel();
		iAddGrid = new JButton(new BG_TImageIcon("vdp_plus"));
		iAddGrid.setMargin(new Insets(2,2,2,2));
		iAddGrid.addActionListener(this);

		iRemGrid = new JButton(new BG_TImageIcon("vdp_minus"));
		iRemGrid.setMargin(new Insets(2,2,2,2));
		iRemGrid.addActionListener(this);

		iFileInfo = new JTextArea();
		// With a null background the area takes its parent's background and looks like part of the
		// panel.
		iFileInfo.setBackground(null);
		iFileInfo.setEditable(false);

		// Size the text area for three lines of sample text, then clear it.
		String FNameExample = "-"+Loc.translate("vdp_pla2ppml.OneUpFName")+"-";
		iFileInfo.setText(FNameExample+"\n"+FNameExample+"\n"+FNameExample);
		// Minimum, preferred and maximum sizes are all pinned to the three sample lines, so the
		// layout never resizes the area to fit the real file name; wrapping then keeps long names
		// inside that width.
		Dimension Size = iFileInfo.getPreferredSize();
		iFileInfo.setMinimumSize(Size);
		iFileInfo.setPreferredSize(Size);
		iFileInfo.setMaximumSize(Size);
		iFileInfo.setText("");
		iFileInfo.setLineWrap(true);

		iFileInfoPanel = new JPanel(new BorderLayout());
		// The etched titled border goes outside the panel's existing border, which is kept inside
		// it.
		iFileInfoPanel.setBorder(BorderFactory.createCompoundBorder(
				                     BorderFactory.createTitledBorder(
				                     	BorderFactory.createEtchedBorder(),
				                     	Loc.translate("vdp_pla2ppml.OneUpFName"),
				                     	TitledBorder.DEFAULT_JUSTIFICATION,
				                     	TitledBorder.DEFAULT_POSITION,
				                     	iFileInfo.getFont()),
				                     iFileInfoPanel.getBorder()));
		iFileInfoPanel.add(iFileInfo);

	}

	protected void LayoutControls()
	{
		removeAll();

		setLayout(new GridBagLayout());

		GridBagConstraints LC = new GridBagConstraints();

		LC.gridy = 0;  LC.gridx = 0;
		LC.insets = new Insets(2,2,2,2);

		LC.anchor = GridBagConstraints.NORTHWEST;
		LC.fill = GridBagConstraints.NONE;
		LC.weightx = 0.0f;

		LC.weightx = 1.0f; LC.weighty = 1.0f;
		LC.fill = GridBagConstraints.BOTH;

		add(iGridsScroller,LC);

		LC.gridy++;
		// Zero rows and two columns put the two buttons side by side with a 4-pixel gap.
		iButtonPanel.setLayout(new GridLayout(0,2,4,0));
		iButtonPanel.add(iAddGrid);
		iButtonPanel.add(iRemGrid);

		// Weights and fill are reset so the button row keeps its natural size at the top-left of
		// its cell while the list above takes the extra space.
		LC.weightx = 0.0f;
		LC.weighty = 0.0f;
		LC.fill = GridBagConstraints.NONE;
		add(iButtonPanel,LC);

		LC.gridy++;
		LC.insets = new Insets(0,0,0,0);
		// weighty stays 0 from the button row, so the file panel widens with the group but extra
		// height still goes to the list.
		LC.weightx = 1.0f;
		LC.fill = GridBagConstraints.BOTH;
		add(iFileInfoPanel,LC);
	}

	protected void updateGridsList(int NrGrids)
	{
		iAdjusting = true;

		DefaultListModel List = (DefaultListModel) iGridsList.getModel();
		int Len = List.size();
		// Entries are the translated grid label plus a 1-based number: with 1 entry and 3 grids,
		// entries for grid 2 and grid 3 are added; with 5 entries and 2 grids, removeRange(2,4),
		// inclusive at both ends, drops the last three.
		if (Len < NrGrids)
		{// Add or remove grid entries so the list matches the grid count.
			for (int i=Len; i < NrGrids; i++)
				List.add(i,Loc.translate("vdp_pla2ppml.list.Grid")+" "+String.valueOf(i+1));
		}
		else
		if (Len > NrGrids)
			List.removeRange(NrGrids,Len-1);

		// The selection follows the model's index; iAdjusting is still true, so the resulting
		// selection event is ignored.
		iGridsList.setSelectedIndex(iModel.getGridIdx());

		iAdjusting = false;
	}

	public void update()
	{
		int    NrGrids = iModel.getNrGrids();
		iModel.getGridIdx();
		updateGridsList(NrGrids);

		// Removing is allowed only while at least one grid exists; adding is always enabled.
		iRemGrid.setEnabled(NrGrids > 0);

		updateOneUpName();
	}

	protected void updateOneUpName()
	{
		String Text = "";
		BG_TURL URL = iModel.getOneUpURL();

		// With no URL the area is cleared to an empty string.
		if (URL != null)
			Text = URL.FileName();

		iFileInfo.setText(Text);
	}

	public void actionPerformed(ActionEvent event) {

		if (event.getSource() == iAddGrid)
		{
			iModel.AddGrid();
			// update rebuilds the list from the new grid count and takes the selection from the
			// model's index.
			update();
		}
		else
		if (event.getSource() == iRemGrid)
		{
			iModel.RemoveGrid();
			update();
		}
	}

	public void valueChanged(ListSelectionEvent event) {

		// Acts only on selections not made by updateGridsList; if the selection is cleared,
		// getSelectedIndex returns -1 and that value is passed to the model as is.
		if ( (event.getSource() == iGridsList) && !iAdjusting)
		{
			iModel.setGridIdx(iGridsList.getSelectedIndex());
			updateOneUpName();
		}
	}
}
