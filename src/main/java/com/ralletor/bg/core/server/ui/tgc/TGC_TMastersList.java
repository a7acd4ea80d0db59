/*
 * Shows the master names from a TGC_TMastersModel as a single-selection list with a check box in
 * each row that marks the master for resubmission. Selecting a row stores that name as the model's
 * current master. Clicking a row's check box area flips that row's flag. The All and None buttons
 * set the flag for every name, and update() reloads the names and selects the current one again.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TGC_TMastersList extends BG_TGroup {
	/**
	 * The width of the look-and-feel check box icon marks the part of a row that toggles the flag.
	 */
	private static Icon sIcon = UIManager.getIcon("CheckBox.icon");

	/**
	 * Action commands that tell the All and None buttons apart in AllNoneListener.
	 */
	private static final String sAcA = "A";
	private static final String sAcN = "N";
	
	private TGC_TMastersModel iModel;
	private JList			iList;
	
	public TGC_TMastersList(TGC_TMastersModel pModel) {
		super("tgc.caption.resubmit");
		iModel = pModel;
		iList = new JList();
		iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iList.addListSelectionListener(new MasterListSelectionListener());
		iList.addMouseListener(new MasterMouseListener());
		iList.setCellRenderer(new MasterCellRenderer());
		AllNoneListener l = new AllNoneListener();

		JScrollPane iListScroller = new JScrollPane();
		iListScroller.getViewport().add(iList);

		JButton all = new JButton(Loc.translate("tgc.caption.RedoAll"));
		JButton none = new JButton(Loc.translate("tgc.caption.RedoNone"));
		JPanel anp = new JPanel(new GridLayout(1, 2));
		anp.add(all);
		all.addActionListener(l);
		all.setActionCommand(sAcA);
		anp.add(none);
		none.addActionListener(l);
		none.setActionCommand(sAcN);
		
		GridBagLayout gbl = new GridBagLayout(); 
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);

		gbc.gridx = 0;
		gbc.gridy = 0;
		// The list scroller takes all extra space; the button row below keeps its preferred size
		// with 5 pixels above and below.
		gbc.weighty = 5;
		gbc.weightx = 5;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(iListScroller, gbc);
		this.add(iListScroller);		
		
		gbc.insets.top += 5;
		gbc.insets.bottom += 5;
		gbc.gridy = 1;
		gbc.weighty = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(anp, gbc);
		this.add(anp);		
	}

	public void update() {
		// setListData clears the selection, and the selection listener passes that to the model,
		// so the current name is read first and selected again afterwards.
		String curr = iModel.getCurrMasterName();
		iList.setListData(iModel.getMasterNames());
		iList.setSelectedValue(curr, true);
		revalidate();
		repaint();
	}
	
	public void launch() {
		// nothing yet
	}
	
	private class MasterMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			JList list = (JList)e.getSource();
			int index = list.locationToIndex(e.getPoint());
			if (index < 0) {
				return;
			}
			Rectangle r = list.getCellBounds(index, index);
			if (r == null) {
				return;
			}
			// Only a click inside the icon width from the cell's left edge toggles, and only that
			// cell is repainted.
			if (e.getX() < r.x + sIcon.getIconWidth()) {
				iModel.ToggleResubmit(index);
				iList.repaint(r.x, r.y, r.width, r.height);
			}
		}
	}

	private class MasterListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Only the final event of a selection change reaches the model.
			if (e.getValueIsAdjusting()) {
				return;
			}
			iModel.setCurrMasterName((String)iList.getSelectedValue());
		}
	}
	
	private class AllNoneListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String txt = e.getActionCommand();
			if (sAcA.equals(txt)) {
				SelectAll(Boolean.TRUE);
			} else if (sAcN.equals(txt)) {
				SelectAll(Boolean.FALSE);
			}
			iList.repaint();
		}
		
		/**
		 * Sets the same flag for each name the model returns.
		 */
		private void SelectAll(Boolean pAll) {
			String[] names = iModel.getMasterNames();
			for (int i = 0; i < names.length; i++) {
				iModel.setResubmit(names[i], pAll);
			}
		}
	}

	private class MasterCellRenderer extends JCheckBox implements ListCellRenderer {
		public MasterCellRenderer() {
		}

		public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One check box is reused for every row: its state comes from the model's flag for the
			// row's name, and its colours follow the list selection.
			String txt = value.toString();
			setSelected(iModel.getResubmit(txt));
			setText(txt);
			setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : iList.getBackground());
			setForeground(isSelected ? UIManager.getColor("List.selectionForeground") : iList.getForeground());
			return this;
		}
	}
}
