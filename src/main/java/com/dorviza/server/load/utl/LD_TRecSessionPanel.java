package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.dorviza.server.load.utl.LD_TSummary.TAEUsrSample;
import com.dorviza.server.load.utl.LD_TSummary.TNodeSample;
import com.dorviza.server.load.utl.LD_TSummary.TQueueSample;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.RangeType;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Panel with one time chart per tab (tasks, nodes, queues, connected applications) of a summary
 * over time: either live, fed sample by sample through the listener setLive returns, or read
 * from the csv files of one recording folder (setRecording).
 */
class LD_TRecSessionPanel extends JPanel
{
	private static Logger sLogger = Logger.getLogger(LD_TRecSessionPanel.class);
	private static final String sAcClose = "C";

	/**
	 * Samples kept per series in live mode; older ones are dropped.
	 */
	private static final int sLiveMaxItems = 3600;

	private TChart iTasks;
	private TChart iNodes;
	private TChart iQueues;
	private TChart iUsers;

	LD_TRecSessionPanel()
	{
		super(new BorderLayout());
		setBorder(new EmptyBorder(10, 10, 10, 10));

		iTasks = new TChart("Tasks");
		iNodes = new TChart("CPU / Load %");
		iQueues = new TChart("Queue length");
		iUsers = new TChart("Connected");

		BG_TTabbedPane tabs = new BG_TTabbedPane();
		tabs.addTab("Tasks", iTasks.iPanel);
		tabs.addTab("Nodes", iNodes.iPanel);
		tabs.addTab("Queues", iQueues.iPanel);
		tabs.addTab("Applications", iUsers.iPanel);
		add(BorderLayout.CENTER, tabs);
	}

	/**
	 * Makes this panel show the samples given to the returned listener as they come.
	 */
	LD_ISummarySampleListener setLive()
	{
		iTasks.setMaxItems(sLiveMaxItems);
		iNodes.setMaxItems(sLiveMaxItems);
		iQueues.setMaxItems(sLiveMaxItems);
		iUsers.setMaxItems(sLiveMaxItems);
		return new TLiveListener();
	}

	/**
	 * Reads the recording in aFolder (see LD_TRecordingHandler) on a daemon thread and shows it.
	 */
	void setRecording(final File aFolder)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					readRecording(aFolder);
				}
				catch (Throwable t)
				{
					sLogger.error("Problem reading recording " + aFolder, t);
				}
			}
		}, "TRecSessionReading");
		t.setDaemon(true);
		t.start();
	}

	private void readRecording(File aFolder)
	{
		LD_TRecSessionParser parser = new LD_TRecSessionParser(aFolder);
		// the totals written by the recorder: running tasks of all nodes, entries of all queues
		parser.iterateSumQueuesSamples(new LD_TRecSessionParser.ISumQueuesSampleObserver()
		{
			public void sumQueuesSampleRead(Date aTime, int aRunning, int aQueued)
			{
				iTasks.add("Running", aTime.getTime(), aRunning);
				iTasks.add("Queued", aTime.getTime(), aQueued);
			}
		});
		for (final String node : parser.listNodes())
		{
			parser.iterateNodeSamples(node, new LD_TRecSessionParser.INodeSampleObserver()
			{
				public void nodeSampleRead(Date aTime, double aCpu, double aLoad, int aTasks, int aNest, int aView)
				{
					iNodes.add("CPU " + node, aTime.getTime(), aCpu);
					iNodes.add("Load " + node, aTime.getTime(), aLoad);
				}
			});
		}
		parser.iterateQueueSamples(new LD_TRecSessionParser.IQueueSampleObserver()
		{
			public void queueSampleRead(Date aTime, Hashtable<String, Integer> aValues)
			{
				addAll(iQueues, aTime.getTime(), aValues);
			}
		});
		parser.iterateUserSamples(new LD_TRecSessionParser.IUserSampleObserver()
		{
			public void userSampleRead(Date aTime, Hashtable<String, Integer> aValues)
			{
				addAll(iUsers, aTime.getTime(), aValues);
			}
		});
	}

	private static void addAll(TChart aChart, long aTime, Hashtable<String, Integer> aValues)
	{
		for (Enumeration<String> e = aValues.keys(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			aChart.add(key, aTime, aValues.get(key));
		}
	}

	/**
	 * Adds each live sample to the charts.
	 */
	private class TLiveListener implements LD_ISummarySampleListener
	{
		public void whenNewSample(LD_TSummary.TSample aSample)
		{
			long time = aSample.iSampledAt;
			long queued = 0;
			for (TQueueSample q : aSample.iQueues)
			{
				iQueues.add(q.iNam, time, q.iLength);
				if (!"TASKS".equals(q.iNam))
					queued += q.iLength;
			}
			iTasks.add("Running", time, aSample.iNumberOfRunningTasks);
			iTasks.add("Queued", time, queued);
			for (TNodeSample n : aSample.iNodes)
			{
				if (n.iCPU != null)
					iNodes.add("CPU " + n.iNam, time, n.iCPU);
				if (n.iLoad != null)
					iNodes.add("Load " + n.iNam, time, n.iLoad);
			}
			for (TAEUsrSample u : aSample.iAEUsrs)
				iUsers.add(u.iApp, time, u.iNbr);
		}
	}

	/**
	 * One time chart; its series are made by name as values come, and values reach the chart on
	 * the event dispatch thread.
	 */
	private static class TChart
	{
		private TimeSeriesCollection iCollection = new TimeSeriesCollection();
		private Hashtable<String, TimeSeries> iSeries = new Hashtable<String, TimeSeries>();
		private int iMaxItems = Integer.MAX_VALUE;
		private ChartPanel iPanel;

		TChart(String aRangeLabel)
		{
			NumberAxis valueAxis = new NumberAxis(aRangeLabel);
			valueAxis.setRangeType(RangeType.POSITIVE);
			valueAxis.setAutoRange(true);
			DateAxis domainAxis = new DateAxis("Time");
			XYPlot plot = new XYPlot(iCollection, domainAxis, valueAxis, new XYLineAndShapeRenderer(true, false));
			JFreeChart chart = new JFreeChart(plot);
			chart.setTitle("");
			iPanel = new ChartPanel(chart);
			iPanel.setPreferredSize(new Dimension(800, 400));
			iPanel.setMouseZoomable(true, false);
		}

		void setMaxItems(int aMax)
		{
			iMaxItems = aMax;
		}

		void add(final String aName, final long aTime, final Number aValue)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					TimeSeries s = iSeries.get(aName);
					if (s == null)
					{
						s = new TimeSeries(aName);
						s.setMaximumItemCount(iMaxItems);
						iSeries.put(aName, s);
						iCollection.addSeries(s);
					}
					// a second value in the same millisecond replaces the first
					s.addOrUpdate(new Millisecond(new Date(aTime)), aValue);
				}
			});
		}
	}

	/**
	 * File menu for this panel
	 */
	JMenu[] getJMenus()
	{
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new JMenuItem(new TAction("Close", null, sAcClose)));
		return new JMenu[] {fileMenu};
	}

	private class TAction extends AbstractAction
	{
		TAction(String aTcName, Icon aIcon, String aAcName)
		{
			super(aTcName);
			if (aIcon != null)
				putValue(Action.SMALL_ICON, aIcon);
			putValue(ACTION_COMMAND_KEY, aAcName);
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				if (sAcClose.equals(e.getActionCommand()))
				{
					Frame frame = BGUtilities.FrameForComponent((Component)e.getSource());
					// the frame's own close handling runs, as for its close button
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
