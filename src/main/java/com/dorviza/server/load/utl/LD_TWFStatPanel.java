/*
 * Shows histograms of task durations for one workflow, or of queueing times when no workflow name
 * is given, over a chosen time window. setWorkflow sets the frame title and the period label, then
 * starts a daemon thread that builds a DB filter and pages through matching task records via
 * TM_TProxy. That thread turns date pairs into three arrays of whole seconds and wraps each in a
 * TWFStat holding mean, deviation and a HistogramDataset. Results go to one or two THistoPanel
 * tabs, chosen by the mode given to the constructor; each plot's dataset is swapped on the Swing
 * event thread.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.RangeType;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;

/**
* <p>Title: HISTOGRAM OF DURATION TIMES</p>
* <p>Description: Draws histograms of queuing/processing times for workflows </p>
*/
class LD_TWFStatPanel extends JPanel {

	private static Logger sLogger = Logger.getLogger(LD_TWFStatPanel.class);

	/**
	 * Action command tag that TAction.actionPerformed compares against to close the window.
	 */
	private static final String sAcClose = "C";
  private JLabel iPeriod;
  private THistoPanel iWaitTimesPanel;
	private THistoPanel iProcessTimesPanel;

	/**
	 * Any mode other than "QT" builds two tabs; with "QT" only iWaitTimesPanel exists and
	 * iProcessTimesPanel stays null, which TCalculation1.run uses to choose which data sets to
	 * show.
	 */
	LD_TWFStatPanel(String pMode) {
		super(new BorderLayout());
		this.setBorder(new EmptyBorder(10,10,10,10));
		iPeriod = new JLabel();

		// Period-display
		JPanel pSouth = new JPanel(new GridBagLayout());
		GridBagConstraints pGc = new GridBagConstraints();
		// Adds 15 pixels of space below the period label.
		pGc.insets.bottom += 15;
		pGc.gridx = 0;
		pSouth.add(iPeriod, pGc);
		// filler-panel with weightx = 1
		pGc.weightx = 1.0;
		pGc.fill = GridBagConstraints.HORIZONTAL;
		pGc.gridx = 1;
		pSouth.add(new JPanel(), pGc);

		// histopanels
		BG_TTabbedPane pTabs = new BG_TTabbedPane();
		if ( "QT".equals(pMode) ) {
			iWaitTimesPanel = new THistoPanel();
			pTabs.addTab("Queueing Times", iWaitTimesPanel);
		}
		else {
			iProcessTimesPanel = new THistoPanel();
			iWaitTimesPanel = new THistoPanel();
			pTabs.addTab("WaitTimes", iWaitTimesPanel);
			pTabs.addTab("ProcessTimes", iProcessTimesPanel);
		}

		this.add(BorderLayout.NORTH, pSouth);
    this.add(BorderLayout.CENTER, pTabs);
	}

	/**
	 * pFrom and pTill are formatted directly, so both must be non-null; a null pWFNam selects the
	 * queueing-time view, matching the filter choice made in calcDataSets.
	 */
	void setWorkflow(String pHost, String pWFNam, Date pFrom, Date pTill) {
	    Frame pFr = BGUtilities.FrameForComponent(iWaitTimesPanel);
	    if ( pWFNam != null ) {
				pFr.setTitle("WorkFlow Statistics for " + pWFNam);
			}
			else {
				pFr.setTitle("Queueing times");
			}
			SimpleDateFormat pDf = new SimpleDateFormat("d MMM yyyy  HH:mm");
			iPeriod.setText("From  " + pDf.format(pFrom) + "  till  " + pDf.format(pTill));
			// The fetch runs off the Swing thread, and the panels are filled when it finishes.
			new TCalculation1(pHost, pWFNam, pFrom, pTill).start();
	}

	private class TCalculation1 implements Runnable {
  	private String iHost, iWFNam;
  	private Date iFrom, iTill;

  	TCalculation1(String pHost, String pWFNam, Date pFrom, Date pTill) {
	    super();
	    iHost = pHost;
	    iWFNam = pWFNam;
	    iFrom = pFrom;
	    iTill = pTill;
	  }

	  void start() {
	  	// A daemon thread does not keep the JVM alive, so exiting need not wait for a slow query.
	  	Thread pT = new Thread(this, "TTMDataFetching");
			pT.setDaemon(true);
			pT.start();
	  }

    public void run() {
    	TWFStatisticsCollector pC = new TWFStatisticsCollector();
	    pC.setWorkflow(iHost, iWFNam, iFrom, iTill);
	    // -1 lets each TWFStat pick its own bin count; index 0 holds index-12 minus index-11
	    // times, 1 holds index-12 minus index-10 times, and 2 holds index-11 minus index-10 times
	    // of each record row, as computed in FetchProcessTimes.
	    TWFStat[] pTimes = pC.calcDataSets(-1);
	    if ( iProcessTimesPanel != null ) {
	      iWaitTimesPanel.setXYDataset(pTimes[1]);
	      iProcessTimesPanel.setXYDataset(pTimes[0]);
			}
			else {
	      iWaitTimesPanel.setXYDataset(pTimes[2]);
			}
		}
  }

  JMenu[] getJMenus() {
		// No icon is set; the tag sAcClose is what actionPerformed checks.
		TAction pAc = new TAction("Close", null, sAcClose);
		JMenu pMenu = new JMenu("File");
		pMenu.add(new JMenuItem(pAc));
		return(new JMenu[] {pMenu});
	}

	private class TAction extends AbstractAction {

		TAction(String pNam, Icon pIc, String pTag) {
			super(pNam);
			if ( pIc != null ) {
				this.putValue(Action.SMALL_ICON,pIc);
			}
			this.putValue(Action.ACTION_COMMAND_KEY, pTag);
		}

		public void actionPerformed(ActionEvent pE) {
			String pTag = pE.getActionCommand();
			Frame pFr = BGUtilities.FrameForComponent((Component)pE.getSource());
			try {
				if ( sAcClose.equals(pTag) ) {
					// Sending WINDOW_CLOSING lets the frame's own close handling run, as if the
					// window's close button were pressed.
					pFr.dispatchEvent(new WindowEvent(pFr, WindowEvent.WINDOW_CLOSING));
				}
			}
			catch ( Throwable Ex ) {
				Ex.printStackTrace();
			}
	  }
	}

	/**
	 * Applies a new dataset to a plot; it is a Runnable so it can be queued with
	 * SwingUtilities.invokeLater and run on the event thread.
	 */
	private static class TDataSetting implements Runnable {
		private XYPlot iPlot;
        private XYDataset iDataset;
        private boolean iRfr;

        TDataSetting(XYPlot pPlot, XYDataset pDataset, boolean pRfr) {
			super();
			iPlot = pPlot;
			iDataset = pDataset;
			iRfr = pRfr;
	    }

      public void run() {
        iPlot.setDataset(iDataset);
        if ( iRfr ) {
          // When iRfr is true the plot's current range axis is set on it again; setXYDataset
          // always passes true.
          iPlot.setRangeAxis(iPlot.getRangeAxis());
        }
      }
    }

	private static class THistoPanel extends JPanel {
		private XYPlot iPlot;

		private JLabel iAverage;
		private JLabel iDeviation;
		private JLabel iTotal;

		THistoPanel() {
			super(new BorderLayout());
			Build();
		}

    /**
     * The plot starts with an empty HistogramDataset, so the chart shows nothing until
     * setXYDataset supplies data.
     */
    private void Build() {
      // draw the histogram
			NumberAxis pDomainA = new NumberAxis("Duration(seconds)");
			pDomainA.setLowerBound(0.0);
			pDomainA.setRangeType(RangeType.POSITIVE);
			pDomainA.setAutoRange(true);
			// Turning off includes-zero lets auto ranging start the duration axis near the
			// smallest value instead of at zero.
			pDomainA.setAutoRangeIncludesZero(false);

			NumberAxis pRangeA = new NumberAxis("Frequency");
			// Integer tick units, since frequencies are whole counts.
			pRangeA.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			pRangeA.setLowerBound(0.0);
			pRangeA.setRangeType(RangeType.POSITIVE);
			pRangeA.setAutoRange(true);
			XYBarRenderer pRenderer = new XYBarRenderer();
			// Flat bars: no outline, no shadow and no gradient.
			pRenderer.setDrawBarOutline(false);
			pRenderer.setShadowVisible(false);
			pRenderer.setGradientPaintTransformer(null);
			pRenderer.setBarPainter(new StandardXYBarPainter());

			iPlot = new XYPlot(new HistogramDataset(), pDomainA, pRangeA, pRenderer);
			iPlot.setDomainZeroBaselineVisible(true);
			iPlot.setRangeZeroBaselineVisible(true);

			JFreeChart pChart = new JFreeChart(iPlot);
			pChart.setTitle("");

			// Create Panel
			ChartPanel pChartPanel = new ChartPanel(pChart);
			pChartPanel.setPreferredSize(new Dimension(800, 400));
			// Enables mouse zooming; the second argument false draws the zoom rectangle unfilled.
			pChartPanel.setMouseZoomable(true, false);
			this.add(BorderLayout.CENTER, pChartPanel);

			// info labels
			iTotal = new JLabel();
			iAverage = new JLabel();
			iDeviation = new JLabel();
			JPanel pSouth = new JPanel(new GridBagLayout());
			GridBagConstraints pGc = new GridBagConstraints();
			pGc.insets.left += 10;
			pGc.anchor = GridBagConstraints.EAST;

			pGc.gridx = 0;
			pGc.gridy = 0;
			pSouth.add(new JLabel("Average:",SwingConstants.RIGHT), pGc);
			pGc.gridy = 1;
			pSouth.add(new JLabel("Deviation:",SwingConstants.RIGHT), pGc);
			pGc.gridy = 2;
			pSouth.add(new JLabel("Total:",SwingConstants.RIGHT), pGc);

			pGc.gridx = 1;
			pGc.gridy = 0;
			pSouth.add(iAverage, pGc);
			pGc.gridy = 1;
			pSouth.add(iDeviation, pGc);
			pGc.gridy = 2;
			pSouth.add(iTotal, pGc);

			// filler-panel with weightx = 2
			pGc.weightx = 2.0;
			pGc.fill = GridBagConstraints.HORIZONTAL;
			pGc.gridx = 2;
			pSouth.add(new JPanel(), pGc);

			this.add(BorderLayout.SOUTH, pSouth);
    }

    void setXYDataset(TWFStat pData) {
      // Example: 250 values in 16 bins show Total as "250     (16 bins)"; average and deviation
      // print with two decimals in the default locale.
      SwingUtilities.invokeLater(new TDataSetting(iPlot,pData.iDataset,true));
      iTotal.setText("" + pData.getTotal() + "     (" + pData.getBins() + " bins)");
      iAverage.setText(String.format("%.2f", Double.valueOf(pData.getAverage())) + " seconds");
      iDeviation.setText(String.format("%.2f", Double.valueOf(pData.getDeviation())) + " seconds");
    }
  }

  /**
   * Holds one array of durations in seconds with its mean, population deviation, bin count and the
   * HistogramDataset built from it; setValues must run before setBins, since setBins reads
   * iValues.
   */
  private static class TWFStat {
		private String iHost, iWFNam;
		private double[] iValues;
		private double iAverage, iDeviation;
		private int iBins;
		private HistogramDataset iDataset;

		TWFStat(String pHost, String pWFNam) {
			super();
			iHost = pHost;
			iWFNam = pWFNam;
		}

		/**
		 * A negative count picks 1 + floor(sqrt(n + 1)): 99 values give 1 + 10 = 11 bins, an empty
		 * array gives 2 and a null array gives 3. A fresh dataset is made on every call, and a
		 * series is added only when there is at least one value.
		 */
		void setBins(int pBins) {
			if ( pBins < 0 ) {
				if ( iValues != null ) {
	        pBins = 1 + (int) Math.floor(Math.sqrt(iValues.length + 1));
				}
				else {
					pBins = 3;
				}
			}
			iBins = pBins;
      iDataset = new HistogramDataset();
			if ( (iValues != null) && (iValues.length > 0) ) {
				iDataset.addSeries(iWFNam, iValues, iBins);
	    }
		}

		int getTotal() {
	    return(iValues != null ? iValues.length : 0);
	  }

	  double getAverage() {
	    return(iAverage);
	  }

	  double getDeviation() {
	    return(iDeviation);
	  }

	  int getBins() {
	  return(iBins);
	  }

    private void setValues(double[] pValues) {
		  iValues = pValues;
		  // Both results reset to 0.0, so a null or empty array reports zero.
		  iAverage = iDeviation = 0.0;
		  if ( (iValues != null) && (iValues.length > 0) ) {
		    double pSum = 0.0;
		    for ( int i = 0; i < iValues.length; i++ ) {
		      pSum = pSum + iValues[i];
				}
				iAverage = pSum / iValues.length;
				pSum = 0.0;
				for ( int i = 0; i < iValues.length; i++ ) {
		      double pDevi = iAverage - iValues[i];
		      pSum += pDevi * pDevi;
		    }
				// Divides by n, not n - 1, giving the population deviation: values 2 and 4 give
				// mean 3 and deviation sqrt((1 + 1) / 2) = 1.
				iDeviation = Math.sqrt(pSum / iValues.length);
		  }
	  }
	}

	/**
	 * Caches the TWFStat array built by the first calcDataSets call; setWorkflow clears the cache
	 * so the next call queries again.
	 */
	private static class TWFStatisticsCollector {

		private String iHost, iWFNam;
		private Date iFrom, iTill;

		private TWFStat[] iStat;

		TWFStatisticsCollector() {
		}

		void setWorkflow(String pHost, String pWFNam, Date pFrom, Date pTill) {
			iHost = pHost;
			iWFNam = pWFNam;
			iFrom = pFrom;
			iTill = pTill;
			iStat = null;
	  }

		/**
		 * Only the first call after setWorkflow fetches, so a different pBins is ignored until
		 * setWorkflow runs again. With a workflow name ConstructFilter1 is used and the series is
		 * named after the workflow; otherwise ConstructFilter2 is used with the series name
		 * "QueueingTimes".
		 */
		TWFStat[] calcDataSets(int pBins) {
			if ( iStat == null ) {
				DB_TFilterSet pFilter = null;
				String pWFNam = null;
				if ( iWFNam != null ) {
					pFilter = ConstructFilter1(iWFNam, iFrom, iTill);
					pWFNam = iWFNam;
				}
				else {
					pFilter = ConstructFilter2(iFrom, iTill);
	        pWFNam = "QueueingTimes";
				}
				double[][] pProcessTimes = FetchProcessTimes(iHost, pWFNam, pFilter);
				// FetchProcessTimes always returns three arrays, any of which may be null when
				// nothing matched; setValues and setBins accept null.
				iStat = new TWFStat[pProcessTimes.length];
	      for ( int i = 0; i < pProcessTimes.length; i++ ) {
	        iStat[i] = new TWFStat(iHost, pWFNam);
				  iStat[i].setValues(pProcessTimes[i]);
				  iStat[i].setBins(pBins);
				}
	    }
	    return(iStat);
	  }

		/**
		 * Tests column 5 against pWFNam, column 2 against "tsk", column 15 against sTESOK or
		 * sTESWarning with AddOr joining those two, column 11 for not null through the negated IS
		 * NULL, column 3 against "swft", and column 9 between pFrom and pUntil inclusive.
		 */
		private DB_TFilterSet ConstructFilter1(String pWFNam, Date pFrom, Date pUntil) {
			DB_TFilterSet pSet = new DB_TFilterSet();

			DB_TFilter pClause1 = new DB_TFilter(TM_IIF.sWIPCols[11], " IS NULL ", null);
			pClause1.SetNegation(true);

			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[5], " = ", pWFNam));
			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[2], " = ", "tsk"));
			pSet.AddAnd();
			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[15], " = ", TM_IIF.sTESOK));
			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[15], " = ", TM_IIF.sTESWarning));
			pSet.AddOr();
			pSet.AddAnd();
			pSet.Add(pClause1);
			pSet.AddAnd();
			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[3], " = ", "swft"));
			pSet.AddAnd();
	    pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[9], " >= ", pFrom));
			pSet.AddAnd();
	    pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[9], " <= ", pUntil));
			pSet.AddAnd();
			return(pSet);
		}

		/**
		 * Like ConstructFilter1 but without the workflow-name and column-15 tests, and with the
		 * not-null test on column 10 instead of 11.
		 */
		private DB_TFilterSet ConstructFilter2(Date pFrom, Date pUntil) {
			DB_TFilterSet pSet = new DB_TFilterSet();

			DB_TFilter pClause1 = new DB_TFilter(TM_IIF.sWIPCols[10], " IS NULL ", null);
			pClause1.SetNegation(true);

			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[2], " = ", "tsk"));
			pSet.Add(pClause1);
			pSet.AddAnd();
			pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[3], " = ", "swft"));
			pSet.AddAnd();
	    pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[9], " >= ", pFrom));
			pSet.AddAnd();
	    pSet.Add(new DB_TFilter(TM_IIF.sWIPCols[9], " <= ", pUntil));
			pSet.AddAnd();
			return(pSet);
		}
	}

  /**
   * Returns three arrays of durations in whole seconds, first sized to the number of matching
   * records and then trimmed to the entries filled.
   */
  private static double[][] FetchProcessTimes(String pHost, String pWFNam, DB_TFilterSet pFilter) {
		// extract process times
		double[][] pTimes = new double[3][];
		TM_TProxy pJPro = null;
		int[] pN = new int[pTimes.length];
		for ( int i = 0; i < pN.length; i++ ) {
			pN[i] = 0;
		}
		try {
			pJPro = new TM_TProxy(pHost);
			short[] pSortArr = new short[0];
			// Records are read in pages of pIStep = 100 from position 1: with 250 matches the
			// pages are 1-100, 101-200 and 201-250.
			int pIPos = 1, pIStep = 100;

			int pNumRec = pJPro.QueryTasksOpen(pFilter, pSortArr);
			sLogger.info("Found tasks matching filter: " + pNumRec);
			// With no matches the arrays stay null and the loop below is skipped.
			if ( pNumRec > 0 ) {
				for ( int i = 0; i < pTimes.length; i++ ) {
					pTimes[i] = new double[pNumRec];
				}
		  }
			while ( pNumRec > 0 ) {
				int pIPo2 = pIPos + pIStep - 1;
			  if ( pIPo2 > pNumRec ) {
					pIPo2 = pNumRec;
				}
				Object[][] pVals = pJPro.Query(pIPos, pIPo2);
				// Row 0 of each page is skipped; a null or single-row page ends the loop early.
				if ( (pVals != null) && (pVals.length > 1) ) {
					for ( int i = 1; i < pVals.length; i++ ) {
						Date pSchedD = (Date) pVals[i][11];
						Date pExecD = (Date) pVals[i][12];
						Date pOrTim = (Date) pVals[i][10];
						// Arrays 0 and 1 get a value only when index 12 is set, array 0 also needs
						// index 11, and array 2 needs index 11 alone, so the three counts can
						// differ.
						if ( pExecD != null ) {
					    if ( pSchedD != null ) {
							  // Long division by 1000 drops the milliseconds before conversion to
							  // double: a 2500 ms gap yields 2.0.
							  double pDTim = (pExecD.getTime() - pSchedD.getTime()) / 1000L;
							  pTimes[0][pN[0]] = pDTim;
							  pN[0]++;
							}
							double pDTim = (pExecD.getTime() - pOrTim.getTime()) / 1000L;
							pTimes[1][pN[1]] = pDTim;
							pN[1]++;
						}
						if ( pSchedD != null ) {
							double pDTim = (pSchedD.getTime() - pOrTim.getTime()) / 1000L;
							pTimes[2][pN[2]] = pDTim;
							pN[2]++;
					  }
					}
				}
				else {
					break;
				}
				pIPos = pIPo2 + 1;
				if ( pIPos > pNumRec ) {
					break;
				}
			}
			// Any Throwable during fetching is logged, and whatever was collected so far is still
			// trimmed and returned.
			pJPro.QueryTasksClose();
		}
		catch ( Throwable Ex ) {
			sLogger.error("Problem fetching info about tasks " + pWFNam, Ex);
		}
		finally {
	    if ( pJPro != null ) {
				// The connection is cancelled whether or not the fetch succeeded.
				pJPro.CancelConnection();
		  }
		}
		// shrink
		for ( int i = 0; i < pTimes.length; i++ ) {
			// Trims each array to its fill count pN[i]; for example 250 slots with 180 filled
			// become a 180-element copy.
			if ( (pTimes[i] != null) && (pN[i] < pTimes[i].length) ) {
				double[] pD = new double[pN[i]];
				System.arraycopy(pTimes[i],0,pD,0,pN[i]);
				pTimes[i] = pD;
			}
		}
		sLogger.info("Collected tasks-data (F - S): " + (pTimes[0] != null ? pTimes[0].length : 0));
		sLogger.info("Collected tasks-data (F - C): " + (pTimes[1] != null ? pTimes[1].length : 0));
		sLogger.info("Collected tasks-data (S - C): " + (pTimes[2] != null ? pTimes[2].length : 0));
		return(pTimes);
    }
}
