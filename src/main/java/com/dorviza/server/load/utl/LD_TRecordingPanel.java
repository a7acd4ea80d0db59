/*
 * Shows a handler's recordings in a three-column table and drives that handler from five buttons.
 * Each button goes through TButtonListener, which calls the handler and then Recall, so the table
 * is reloaded from the handler's list after every action, and after Start the first row is
 * selected. updateButtons sets which buttons are enabled from the handler's recording state and
 * the selected row; it runs on each selection change and after each reload. Until
 * setRecordingHandler is called, Recall returns without loading anything, so the table stays
 * empty.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.dorviza.server.load.utl.LD_TRecordingHandler.TRecFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Swing panel of the recordings of a LD_TRecordingHandler: a table of the recording folders
 * (host, start time, state), newest first, with buttons to start and stop recording the summary,
 * to view a recording in a LD_TRecSessionPanel and to remove it.
 */
class LD_TRecordingPanel extends JPanel
{
	private static final String sAcStart = "start";
	private static final String sAcStop = "stop";
	private static final String sAcView = "view";
	private static final String sAcRemove = "remove";
	private static final String sAcRefresh = "refresh";

	private LD_TRecordingHandler iRecordingHandler;
	private TRecFilesTableModel iTableModel;
	private BG_TTable iTable;
	private JLabel iFolder;
	private JButton iStart;
	private JButton iStop;
	private JButton iView;
	private JButton iRemove;

	LD_TRecordingPanel()
	{
		super(new BorderLayout());
		// These headers go on the table's columns 0 to 2, so they must match the order getValueAt
		// uses.
		String[] cnams = new String[] {"Host", "Started", "State"};
		iTableModel = new TRecFilesTableModel();
		iTable = new BG_TTable(iTableModel);
		// the model does not name its columns, see LD_TSummaryPanel
		for (int i = 0; i < cnams.length; i++)
			iTable.getColumnModel().getColumn(i).setHeaderValue(cnams[i]);
		iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateButtons();
			}
		});
		JScrollPane scrp = new JScrollPane();
		scrp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrp.getViewport().setView(iTable);

		TButtonListener listener = new TButtonListener();
		iStart = makeButton("Start", sAcStart, listener);
		iStop = makeButton("Stop", sAcStop, listener);
		iView = makeButton("View", sAcView, listener);
		iRemove = makeButton("Remove", sAcRemove, listener);
		JButton refresh = makeButton("Refresh", sAcRefresh, listener);
		JPanel buttons = new JPanel(new GridLayout(1, 5, 5, 0));
		buttons.add(iStart);
		buttons.add(iStop);
		buttons.add(iView);
		buttons.add(iRemove);
		buttons.add(refresh);
		JPanel south = new JPanel(new BorderLayout());
		south.add(BorderLayout.EAST, buttons);

		iFolder = new JLabel("Recordings:");
		add(BorderLayout.NORTH, iFolder);
		add(BorderLayout.CENTER, scrp);
		add(BorderLayout.SOUTH, south);
		// With no handler yet, no recording and no selection, only Refresh is enabled here.
		updateButtons();
	}

	private static JButton makeButton(String aText, String aCmd, ActionListener aListener)
	{
		JButton b = new JButton(aText);
		b.setActionCommand(aCmd);
		b.addActionListener(aListener);
		return b;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(600, 800);
	}

	void setRecordingHandler(LD_TRecordingHandler aHandler)
	{
		iRecordingHandler = aHandler;
	}

	/**
	 * Reads the list of recordings again from the handler's folder.
	 * @param aSelectFirst select the newest recording afterwards
	 */
	void Recall(boolean aSelectFirst)
	{
		if (iRecordingHandler == null)
			return;
		iFolder.setText("Recordings: " + iRecordingHandler.getFolder());
		// setData replaces the row list, and fireTableDataChanged makes the table read the row
		// count and cells again; without it the table would keep showing the old rows.
		iTableModel.setData(iRecordingHandler.list());
		iTableModel.fireTableDataChanged();
		// The selection is set only after the change is fired, so it applies to the new rows.
		if (aSelectFirst && iTableModel.getRowCount() > 0)
			iTable.getSelectionModel().setSelectionInterval(0, 0);
		updateButtons();
	}

	private TRecFile getSelected()
	{
		int row = iTable.getSelectedRow();
		// The view row is mapped back to an index in the model's list, so the right recording is
		// found even when the view orders the rows differently; no selection (-1) gives null.
		return row >= 0 ? iTableModel.iData.get(iTable.convertRowIndexToModel(row)) : null;
	}

	private void updateButtons()
	{
		boolean recording = iRecordingHandler != null && iRecordingHandler.isRecording();
		TRecFile sel = getSelected();
		// Start and Stop are mutually exclusive: while the handler records, Start is off and Stop
		// on, and the reverse when it does not.
		iStart.setEnabled(iRecordingHandler != null && !recording);
		iStop.setEnabled(recording);
		iView.setEnabled(sel != null);
		// the folder being written to is not removed
		iRemove.setEnabled(sel != null && LD_TRecordingHandler.sStateFinished.equals(sel.iState));
	}

	private void view(TRecFile aRec)
	{
		LD_TRecSessionPanel p = new LD_TRecSessionPanel();
		JFrame f = new JFrame();
		f.getContentPane().add("Center", p);
		JMenu[] lst = p.getJMenus();
		JMenuBar mb = new JMenuBar();
		for (int i = 0; i < lst.length; i++)
			mb.add(lst[i]);
		f.setJMenuBar(mb);
		f.pack();
		BGUtilities.centerWindow(f);
		f.setTitle("Recording " + aRec.iNam + " " + aRec.iStarted);
		f.setVisible(true);
		// The frame is shown first and opens with empty charts; the recording is read on another
		// thread and the charts fill in as its values arrive.
		p.setRecording(aRec.iFolder);
	}

	private class TButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The command is read before the try, so Recall still runs with it when a handler call
			// throws.
			String cmd = e.getActionCommand();
			try
			{
				if (sAcStart.equals(cmd))
				{
					iRecordingHandler.startRecording();
				}
				else if (sAcStop.equals(cmd))
				{
					iRecordingHandler.stopRecording(true);
				}
				else if (sAcView.equals(cmd))
				{
					TRecFile sel = getSelected();
					if (sel != null)
						view(sel);
				}
				else if (sAcRemove.equals(cmd))
				{
					TRecFile sel = getSelected();
					if (sel != null)
						iRecordingHandler.removeRecording(sel);
				}
			}
			catch (Throwable t)
			{
				// the panel stays usable after a failure
				t.printStackTrace();
			}
			// every button shows the list as it now is
			Recall(sAcStart.equals(cmd));
		}
	}

	private static class TRecFilesTableModel extends AbstractTableModel
	{
		private ArrayList<TRecFile> iData = new ArrayList<TRecFile>();

		/**
		 * The given list is kept as it is, not copied; getSelected reads the selected recording
		 * from it by index.
		 */
		void setData(ArrayList<TRecFile> aData)
		{
			iData = aData;
		}

		@Override
		public int getColumnCount()
		{
			// Fixed at three columns, matching the three headers the panel sets on the table.
			return 3;
		}

		@Override
		public int getRowCount()
		{
			return iData.size();
		}

		@Override
		public Object getValueAt(int r, int col)
		{
			// Column 0 gives the name, 1 the start time, and any other column the state.
			TRecFile rec = iData.get(r);
			if (col == 0)
				return rec.iNam;
			else if (col == 1)
				return rec.iStarted;
			else
				return rec.iState;
		}
	}
}
