/*
 * A Swing panel shows a load summary: a top row with the running-task count and a text of
 * concurrent-task limits, then three tables (nodes, queues, connected applications) stacked in
 * nested vertical split panes. As an LD_ISummaryListener, each whenXChanged callback copies one
 * list or value from the LD_TSummary it receives into a table model or label. For tables it also
 * fires a full data change so the table redraws. Each table model only holds a reference to the
 * list last given to setData, so until the first callback its table shows no rows.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.dorviza.server.load.utl.LD_TSummary.TAEUsr;
import com.dorviza.server.load.utl.LD_TSummary.TNode;
import com.dorviza.server.load.utl.LD_TSummary.TQueue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

class LD_TSummaryPanel extends JPanel implements LD_ISummaryListener {
	private JLabel iNumberOfRunningTasks;
	/**
	 * Filled by whenConcurrentTasksChanged with four limit values on one line.
	 */
	private JLabel iConcurrentTasks;
	private TNodesTableModel iTMNodes;
	private TQueuesTableModel iTMQueues;
	private TAEUsrsTableModel iAEUsrs;

	LD_TSummaryPanel() {
		super(new BorderLayout());
		add(BorderLayout.CENTER, Build());
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixed 600 by 800 preferred size, whatever the content, so the enclosing layout gets the
		// same starting size every time.
		return new Dimension(600, 800);
	}

	private JPanel Build() {
		JPanel p = new JPanel(new GridBagLayout());
		JLabel lbl0 = new JLabel("Number of Running Tasks:");
		JLabel lbl1 = new JLabel("Queues:");
		JLabel lbl2 = new JLabel("Nodes:");
		JLabel lbl3 = new JLabel("Connected Applications:");
		iNumberOfRunningTasks = new JLabel();
		iConcurrentTasks = new JLabel();
		iConcurrentTasks.setHorizontalTextPosition(SwingConstants.RIGHT);
		// These names give the model its column count, and the loop below also writes them into
		// the headers. The models do not override getColumnName, so without the loop
		// AbstractTableModel would label the columns A, B, C and so on.
		String[] cnams = new String[] {"Name", "CPU%", "Load%", "BaseLoad%", "Max Tasks (Dynamic)"
			, "Tasks", "Tasks done", "Nest Sessions", "Nest Sessions done", "View Sessions", "View Sessions done"};
		iTMNodes = new TNodesTableModel(cnams);
		BG_TTable tab2 = new BG_TTable(iTMNodes);
		for (int i=0; i < cnams.length; i++)
			tab2.getColumnModel().getColumn(i).setHeaderValue(cnams[i]);
		cnams = new String[] {"Name", "Tasks", "Max length", "RunLimit"};
		iTMQueues = new TQueuesTableModel(cnams);
		BG_TTable tab1 = new BG_TTable(iTMQueues);
		for (int i=0; i < cnams.length; i++)
			tab1.getColumnModel().getColumn(i).setHeaderValue(cnams[i]);
		cnams = new String[] {"Application", "Connected", "Maximum"};
		iAEUsrs = new TAEUsrsTableModel(cnams);
		BG_TTable tab3 = new BG_TTable(iAEUsrs);
		for (int i=0; i < cnams.length; i++)
			tab3.getColumnModel().getColumn(i).setHeaderValue(cnams[i]);
		JScrollPane scrp2 = new JScrollPane();
		scrp2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrp2.getViewport().setView(tab2);
		JScrollPane scrp1 = new JScrollPane();
		scrp1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrp1.getViewport().setView(tab1);
		JScrollPane scrp3 = new JScrollPane();
		scrp3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrp3.getViewport().setView(tab3);
		JPanel pnl2 = new JPanel(new BorderLayout());
		pnl2.add(BorderLayout.NORTH, lbl2);
		pnl2.add(BorderLayout.CENTER, scrp2);
		JPanel pnl1 = new JPanel(new BorderLayout());
		pnl1.add(BorderLayout.NORTH, lbl1);
		pnl1.add(BorderLayout.CENTER, scrp1);
		JPanel pnl3 = new JPanel(new BorderLayout());
		pnl3.add(BorderLayout.NORTH, lbl3);
		pnl3.add(BorderLayout.CENTER, scrp3);
		// Queues sit above applications here, and the outer split puts nodes above both. With
		// weights 0.67 and 0.33, extra height goes about 33% to nodes, 45% to queues (0.67 of the
		// remaining 0.67) and 22% to applications.
		JSplitPane scrp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnl1, pnl3);
		scrp.setResizeWeight(0.67);
		JSplitPane scr = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnl2, scrp);
		scr.setResizeWeight(0.33);
		GridBagConstraints lc = new GridBagConstraints();
		lc.anchor = GridBagConstraints.WEST;
		lc.gridy = 0;
		lc.gridx = 0;
		p.add(lbl0, lc);
		// The 10-pixel left gap separates the value labels from the caption. It is undone below so
		// the tables row starts flush at the left edge.
		lc.insets.left += 10;
		lc.gridx = 1;
		p.add(iNumberOfRunningTasks, lc);
		lc.gridx = 3;
		p.add(iConcurrentTasks, lc);
		// stretching filler between the running tasks count and the concurrent tasks label
		lc.weightx = 1;
		lc.fill = GridBagConstraints.HORIZONTAL;
		lc.gridx = 2;
		p.add(new JPanel(), lc);
		lc.insets.left -= 10;
		// The split pane spans all four columns of the top row. It is the only cell with weighty,
		// so it takes all extra vertical space. Placing it at gridy 2 leaves row 1 empty, and an
		// empty row takes no height.
		lc.gridwidth = 4;
		lc.gridx = 0;
		lc.insets.top += 10;
		lc.weighty = 1;
		lc.fill = GridBagConstraints.BOTH;
		lc.gridy = 2;
		p.add(scr, lc);
		return p;
	}

	@Override
	public void whenNodesChanged(LD_TSummary aSummary) {
		// The summary's list is kept by reference. fireTableDataChanged makes the table query the
		// row count and every cell again.
		iTMNodes.setData(aSummary.iNodes);
		iTMNodes.fireTableDataChanged();
	}

	@Override
	public void whenQueuesChanged(LD_TSummary aSummary) {
		iTMQueues.setData(aSummary.iQueues);
		iTMQueues.fireTableDataChanged();
	}

	@Override
	public void whenUsersChanged(LD_TSummary aSummary) {
		iAEUsrs.setData(aSummary.iAEUsrs);
		iAEUsrs.fireTableDataChanged();
	}

	@Override
	public void whenRunningTasksChanged(LD_TSummary aSummary) {
		iNumberOfRunningTasks.setText(aSummary.iNumberOfRunningTasks.toString());
	}

	@Override
	public void whenConcurrentTasksChanged(LD_TSummary aSummary) {
		// With values 10, 8, 5 and 3 the label reads "Concurrent tasks: License: 10
		// Overall-Limited(TM): 8  Per Queue-Limited(TM): 5  Per Assistant/Per DQueue-Limited: 3".
		// The capacity of 80 is only a starting size.
		StringBuilder sb = new StringBuilder(80);
		sb.append("Concurrent tasks: License: ").append(aSummary.iLicFlconctasks);
		sb.append("  Overall-Limited(TM): ").append(aSummary.iTMFlconctasks);
		sb.append("  Per Queue-Limited(TM): ").append(aSummary.iQFlconctasks);
		sb.append("  Per Assistant/Per DQueue-Limited: ").append(aSummary.iSDQFlconctasks);
		iConcurrentTasks.setText(sb.toString());
	}

	private static class TNodesTableModel extends AbstractTableModel {
		private String[] iColumnNames;
		private ArrayList<TNode> iData;

		TNodesTableModel(String[] aColumnNames) {
			super();
			iColumnNames = aColumnNames;
		}

		@Override
		public int getColumnCount() {
			return iColumnNames.length;
		}

		void setData(ArrayList<TNode> aData) {
			iData = aData;
		}

		@Override
		public int getRowCount() {
			// Before the first setData there is no list, so zero rows are reported and getValueAt
			// is never asked for a row.
			return iData != null ? iData.size() : 0;
		}

		@Override
		public Object getValueAt(int r, int col) {
			// Column indexes follow the order of the names array built in Build. CPU, load and
			// base load show only their intValue, so a value such as 73.9 appears as 73; a missing
			// value appears as "?".
			TNode rec = iData.get(r);
			if (col == 0)
				return rec.iNam;
			else if (col == 1)
				return rec.iCPU != null ? rec.iCPU.intValue() : "?";
			else if (col == 2)
				return rec.iLoad != null ? rec.iLoad.intValue() : "?";
			else if (col == 3)
				return rec.iBaseLoad != null ? rec.iBaseLoad.intValue() : "?";
			else if (col == 4)
				return rec.iDQTasksMax;
			else if (col == 5)
				return rec.iTasks;
			else if (col == 6)
				return rec.iTotalTasks;
			else if (col == 7)
				return rec.iNestSessions;
			else if (col == 8)
				return rec.iTotalNestSessions;
			else if (col == 9)
				return rec.iViewSessions;
			else if (col == 10)
				return rec.iTotalViewSessions;
			else
				return "?";
		}

	}

	/**
	 * Queue rows have four columns; any index from 3 up returns the run limit.
	 */
	private final static class TQueuesTableModel extends AbstractTableModel {
		private String[] iColumnNames;
		private ArrayList<TQueue> iData;

		TQueuesTableModel(String[] aColumnNames) {
			super();
			iColumnNames = aColumnNames;
		}

		@Override
		public int getColumnCount() {
			return iColumnNames.length;
		}

		void setData(ArrayList<TQueue> aData) {
			iData = aData;
		}

		@Override
		public int getRowCount() {
			return iData != null ? iData.size() : 0;
		}

		@Override
		public Object getValueAt(int r, int col) {
			TQueue rec = iData.get(r);
			if (col == 0)
				return rec.iNam;
			else if (col == 1)
				return rec.iLength;
			else if (col == 2)
				return rec.iMaxLength;
			else
				return rec.iRunLimitS;
		}

	}

	/**
	 * Application rows have three columns; any index from 2 up returns the maximum.
	 */
	private static class TAEUsrsTableModel extends AbstractTableModel {
		private String[] iColumnNames;
		private ArrayList<TAEUsr> iData;

		TAEUsrsTableModel(String[] aColumnNames) {
			super();
			iColumnNames = aColumnNames;
		}

		@Override
		public int getColumnCount() {
			return iColumnNames.length;
		}

		void setData(ArrayList<TAEUsr> aData) {
			iData = aData;
		}

		@Override
		public int getRowCount() {
			return iData != null ? iData.size() : 0;
		}

		@Override
		public Object getValueAt(int r, int col) {
			TAEUsr rec = iData.get(r);
			if (col == 0)
				return rec.iApp;
			else if (col == 1)
				return rec.iNbr;
			else
				return rec.iMax;
		}

	}

}
