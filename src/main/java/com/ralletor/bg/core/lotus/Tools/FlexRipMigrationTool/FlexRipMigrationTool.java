package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Window of the FlexRip migration tool: the tasks of the migration check (FRMT_SummaryPanel) and
 * the dispatchers found (FRMT_DispatcherPanel) in two tabs, the details of the selection below
 * them and the model's status at the bottom. The model runs on its own thread once the window
 * shows; it queries the server, or only reads a migration report given with -report.
 * <p>Arguments: [-server name] [-report file]. Without -server the server is BG_SERVER, else this
 * host. Without -report the server must be the master server of this version.</p>
 */
public class FlexRipMigrationTool extends JFrame
{
	private static final long serialVersionUID = 1L;

	static final String sTitle = "FlexRip Migration Tool";

	private FlexRipMigrationToolModel iModel;
	private FRMT_SummaryPanel iSummaryPanel;
	private FRMT_DispatcherPanel iDispatcherPanel;
	private FRMT_DetailsPanel iDetailsPanel;
	private JTabbedPane iTabs;
	private JLabel iStatus;

	public FlexRipMigrationTool(FlexRipMigrationToolModel aModel)
	{
		super(sTitle + " - " + aModel.getServerName());
		iModel = aModel;
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		iSummaryPanel = new FRMT_SummaryPanel(iModel);
		iDispatcherPanel = new FRMT_DispatcherPanel(iModel);
		iDetailsPanel = new FRMT_DetailsPanel();
		iDetailsPanel.setPreferredSize(new Dimension(800, 150));
		iTabs = new JTabbedPane();
		iTabs.addTab("Summary", iSummaryPanel);
		iTabs.addTab("Dispatchers", iDispatcherPanel);
		// each tab shows the details of its own selection
		iTabs.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (iTabs.getSelectedComponent() == iDispatcherPanel)
					iDispatcherPanel.updateDetailsPanel();
				else
					iModel.showTaskDetails();
			}
		});

		iStatus = new JLabel(" ");
		iStatus.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, iTabs, iDetailsPanel);
		split.setResizeWeight(0.6);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(split, BorderLayout.CENTER);
		content.add(iStatus, BorderLayout.SOUTH);
		setContentPane(content);
		setPreferredSize(new Dimension(800, 600));

		iModel.addPropertyChangeListener(new TModelListener());
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows the model's status and details; the model reports from its own thread.
	 */
	private class TModelListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(final PropertyChangeEvent e)
		{
			final String name = e.getPropertyName();
			if (!FlexRipMigrationToolModel.sStatus.equals(name) && !FlexRipMigrationToolModel.sDetails.equals(name))
				return;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					String value = (String) e.getNewValue();
					if (FlexRipMigrationToolModel.sDetails.equals(name))
					{
						iDetailsPanel.setDetails(value);
					}
					else
					{
						iStatus.setText(value);
						if ("Done".equals(value))
						{
							iSummaryPanel.sortData();
							iDispatcherPanel.sortData();
						}
					}
				}
			});
		}
	}

	public static void main(String[] args) throws Exception
	{
		final FlexRipMigrationToolModel model = new FlexRipMigrationToolModel();
		String server = null;
		String report = null;
		for (int i = 0; i < args.length; i++)
		{
			if ("-server".equalsIgnoreCase(args[i]) && i + 1 < args.length)
				server = args[++i];
			else if ("-report".equalsIgnoreCase(args[i]) && i + 1 < args.length)
				report = args[++i];
		}
		model.setServerName(server != null ? server : model.getDefaultServerName());
		if (report != null)
		{
			model.setReportFile(report);
		}
		else
		{
			// the server is queried and its report written: only on the master of this version
			String problem = null;
			if (!model.isMasterAEServer())
				problem = model.getServerName() + " is not the master server.";
			else if (!model.hasCorrectVersionNumber())
				problem = "The server's version is not " + FRMT_MigrationReport.sVersionValue + ".";
			if (problem != null)
			{
				JOptionPane.showMessageDialog(null, problem, sTitle, JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}

		Thread worker = new Thread(model, "FlexRipMigrationToolModel");
		worker.setDaemon(true);
		worker.start();

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				new FlexRipMigrationTool(model).setVisible(true);
				model.showTaskDetails();
			}
		});
		// the model starts once the window listens
		model.setInitialized(true);
	}
}
