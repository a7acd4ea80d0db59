/*
 * Reads a folder of recordings on a background thread and shows response-time statistics per
 * invocation in two charts. setPilotRecording sets the title of the enclosing frame and starts
 * TCalculation1. TCalculation1 has TPilotStatisticsCollector walk each invocation subfolder and
 * feed every invocations.csv through LD_TRecSessionParser into one TInvocFilesObserver per
 * invocation, gathering the results into a single TPStat. That TPStat goes to TSummaryPanel, which
 * shows box-and-whisker durations plus total, failure and outlier counts, and to TScatterPanel,
 * which shows each successful request's duration against its time offset. Both panels apply the
 * data on the Swing event thread.
 */
package com.dorviza.server.load.utl;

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
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.RangeType;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCalculator;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

class LD_TPilotStatPanel extends JPanel
{
   private static Logger sLogger = Logger.getLogger(LD_TPilotStatPanel.class);
   /**
    * Action command of the Close menu item; TAction matches the event's command against it, not
    * the visible label.
    */
   private static final String sAcClose = "C";
   private JLabel iDescription;
   private TSummaryPanel iSummaryPanel;
   private TScatterPanel iScatterPanel;

   LD_TPilotStatPanel()
   {
      super(new BorderLayout());
      setBorder(new EmptyBorder(10, 10, 10, 10));

      iDescription = new JLabel();
      JPanel desc = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      // The 15-pixel bottom inset is set on the shared constraints before either add, and each add
      // records the constraints as they are at that moment.
      c.insets.bottom += 15;

      c.gridx = 0;

      desc.add(iDescription, c);

      // The empty filler in column 1 takes all extra width, so the description label keeps its
      // preferred size at the left.
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 1;
      desc.add(new JPanel(), c);

      BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
      iSummaryPanel = new TSummaryPanel();
      iScatterPanel = new TScatterPanel();
      tabbedPane.addTab("Summary", iSummaryPanel);
      tabbedPane.addTab("Scatter", iScatterPanel);

      add(BorderLayout.NORTH, desc);
      add(BorderLayout.CENTER, tabbedPane);
   }

   /**
    * Only the frame title is set on the calling thread; loading runs on a separate thread, so this
    * returns before any chart is filled.
    */
   void setPilotRecording(File aRecordingsFolder, String aCallNbr)
   {
      Frame f = BGUtilities.FrameForComponent(iSummaryPanel);
      f.setTitle("Pilot Recording "+aRecordingsFolder);

      new TCalculation1(aRecordingsFolder, aCallNbr).start();
   }

   /**
    * calculate datasets
    */
   private class TCalculation1 implements Runnable
   {
      private File iRecordingsFolder;
      private String iCallNbr;

      TCalculation1(File aRecordingsFolder, String aCallNbr)
      {
         iRecordingsFolder = aRecordingsFolder;
         iCallNbr = aCallNbr;
      }
      void start()
      {
         Thread t = new Thread(this, "TPilotRecordingDataFetching");
         // As a daemon thread, an unfinished calculation does not keep the JVM from exiting.
         t.setDaemon(true);
         t.start();
      }
      public void run()
      {
         // All files are read and the whole TPStat is built before either panel is given it, so
         // the charts get finished datasets and never partly built ones.
         TPilotStatisticsCollector c = new TPilotStatisticsCollector();
         c.setPilotRecording(iRecordingsFolder, iCallNbr);

         TPStat pstat = c.calcDataSet();

         iDescription.setText(pstat.getDescription());

         iSummaryPanel.setPStat(pstat);
         iScatterPanel.setPStat(pstat);
      }
   }


   /**
    * File menu for this panel
    * @return array of menus for File menu
    */
   JMenu[] getJMenus()
   {
      Action [] actions =
      {
         new TAction("Close", null, sAcClose),
      };

      // One File menu with a single Close item is returned.
      JMenu fileMenu = new JMenu("File");
      fileMenu.add(new JMenuItem(actions[0]));

      JMenu [] menus = new JMenu [] {fileMenu};

      return menus;
   }

   /**
    * Action performed on this panel
    */
   private class TAction extends AbstractAction
   {
      TAction(String aTcName, Icon aIcon, String aAcName)
      {
         super(aTcName);
         if (aIcon != null)
            putValue(Action.SMALL_ICON, aIcon);
         // actionPerformed dispatches on this command rather than on the display name.
         putValue(ACTION_COMMAND_KEY, aAcName);
      }

      public void actionPerformed(ActionEvent e)
      {
         String acName = e.getActionCommand();
         Component parent = (Component)e.getSource();
         Frame frame = BGUtilities.FrameForComponent(parent);
         try
         {
            if (sAcClose.equals(acName))
            {
               // Dispatching WINDOW_CLOSING runs the frame's normal close handling, the same path
               // as the window's close button, instead of disposing the frame directly.
               frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
   }

   /**
    * Feed the chart
    */
   private static class TDataSetting implements Runnable
   {
      private CategoryPlot iPlot;
      private CategoryDataset iDataset1;
      private CategoryDataset iDataset2;
      private boolean iRfr;
      TDataSetting(CategoryPlot aPlot, CategoryDataset aDataset1, CategoryDataset aDataset2, boolean aRfr)
      {
         iPlot = aPlot;
         iDataset1 = aDataset1;
         iDataset2 = aDataset2;
         iRfr = aRfr;
      }
      /**
       * Runs on the Swing event thread through invokeLater, so the plot changes only where the
       * chart is painted. Dataset 0 is the box-and-whisker data and dataset 1 the counts, matching
       * the renderers and axes set up in TSummaryPanel.Build.
       */
      public void run()
      {
         iPlot.setDataset(0, iDataset1);
         iPlot.setDataset(1, iDataset2);

         // Setting each range axis to itself makes the plot configure it again, so the auto-ranged
         // duration and count axes fit the new datasets.
         if (iRfr)
            iPlot.setRangeAxis(0, iPlot.getRangeAxis(0));
         if (iRfr)
            iPlot.setRangeAxis(1, iPlot.getRangeAxis(1));
      }
   }
   private static class TDataSetting2 implements Runnable
   {
      private XYPlot iPlot;
      private XYDataset iDataset;
      private boolean iRfr;
      TDataSetting2(XYPlot aPlot, XYDataset aDataset, boolean aRfr)
      {
         iPlot = aPlot;
         iDataset = aDataset;
         iRfr = aRfr;
      }
      public void run()
      {
         // The whole scatter collection is replaced; series from an earlier call are no longer
         // shown.
         iPlot.setDataset(iDataset);
         if (iRfr)
            iPlot.setRangeAxis(iPlot.getRangeAxis());
      }
   }


   /**
    * Shows some summary data into a chart
    */
   private static class TSummaryPanel extends JPanel
   {
      private CategoryPlot iPlot1;

      TSummaryPanel()
      {
         super(new BorderLayout());
         Build();
      }

      private void Build()
      {
         //range data axis
         NumberAxis valueAxis2 = new NumberAxis("Duration(milliseconds)");
         valueAxis2.setLowerBound(0d);
         // POSITIVE keeps the auto range above zero, and with zero not forced in the axis fits the
         // spread of the durations.
         valueAxis2.setRangeType(RangeType.POSITIVE);
         valueAxis2.setAutoRange(true);
         valueAxis2.setAutoRangeIncludesZero(false);

         NumberAxis countAxis = new NumberAxis("Count");
         // Integer tick units keep the count axis from showing fractional ticks, since counts are
         // whole numbers.
         countAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
         countAxis.setLowerBound(0d);
         countAxis.setRangeType(RangeType.POSITIVE);
         countAxis.setAutoRange(true);

         //category axis
         CategoryAxis axis = new CategoryAxis("Number of Pilot Simulators");

         //render
         BoxAndWhiskerRenderer boxAndWhiskerRenderer = new BoxAndWhiskerRenderer();
         // Only box, median and whiskers are drawn; the mean marker is hidden.
         boxAndWhiskerRenderer.setMeanVisible(false);

         LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();

         //create plot first dataset
         iPlot1 = new CategoryPlot(new DefaultBoxAndWhiskerCategoryDataset(), axis, valueAxis2, boxAndWhiskerRenderer);

         //second data set
         DefaultCategoryDataset dataset2 = new DefaultCategoryDataset();
         // Dataset 1 holds the Total, Failures and Outliers counts per invocation; mapping it to
         // range axis 1 with the line renderer gives counts and durations separate scales on one
         // category axis.
         iPlot1.setDataset(1, dataset2);

         //second rendering
         iPlot1.setRangeAxis(1, countAxis);
         iPlot1.mapDatasetToRangeAxis(1, 1);
         iPlot1.setRenderer(1, renderer2);

         // FORWARD draws datasets in index order, so the count lines are painted over the boxes.
         iPlot1.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

         JFreeChart chart = new JFreeChart(iPlot1);
         chart.setTitle("");
         ChartPanel chartPanel = new ChartPanel(chart);
         chartPanel.setPreferredSize(new Dimension(800, 400));
         // Drag-zoom is enabled; the second argument only draws the zoom rectangle as an outline
         // instead of filling it.
         chartPanel.setMouseZoomable(true, false);
         add(BorderLayout.CENTER, chartPanel);
      }

      void setPStat(TPStat aStat)
      {
         // Called from the calculation thread, so the plot change is queued onto the event thread
         // instead of applied here.
         SwingUtilities.invokeLater(new TDataSetting(iPlot1, aStat.iDataset1, aStat.iDataset2, true));
      }
   }


   /**
    * Shows some detail data in a scatter plot
    */
   private static class TScatterPanel extends JPanel
   {
      private XYPlot iPlot1;
      TScatterPanel()
      {
         super(new BorderLayout());
         Build();
      }

      private void Build()
      {
         NumberAxis valueAxis1 = new NumberAxis("Duration(milliseconds)");
         valueAxis1.setLowerBound(0d);
         valueAxis1.setRangeType(RangeType.POSITIVE);
         valueAxis1.setAutoRange(true);
         valueAxis1.setAutoRangeIncludesZero(false);

         //domain axis
         DateAxis domainAxis = new DateAxis("Time");

         // Lines off and shapes on, so each successful request is an unconnected point.
         XYLineAndShapeRenderer renderer1 = new XYLineAndShapeRenderer(false, true);

         //the very plot
         iPlot1 = new XYPlot(new TimeSeriesCollection(), domainAxis, valueAxis1, renderer1);

         JFreeChart chart = new JFreeChart(iPlot1);
         chart.setTitle("");
         ChartPanel chartPanel = new ChartPanel(chart);
         chartPanel.setPreferredSize(new Dimension(800, 400));
         chartPanel.setMouseZoomable(true, false);
         add(BorderLayout.CENTER, chartPanel);
      }

      void setPStat(TPStat aStat)
      {
         SwingUtilities.invokeLater(new TDataSetting2(iPlot1, aStat.iTimeSeriesCollection, true));
      }
   }

   /**
    * Information collected at the request level
    */
   private static class TPStat
   {
      private static final String sTotal = "Total";
      private static final String sFailures = "Failures";
      private static final String sOutliers = "Outliers";

      private String iDescription;
      private String iLegendTxt;

      /**
       * Row key is the call number given to setLegendTxt and column key the invocation id, so each
       * invocation is one category with one box.
       */
      private DefaultBoxAndWhiskerCategoryDataset iDataset1 = new DefaultBoxAndWhiskerCategoryDataset();
      private DefaultCategoryDataset iDataset2 = new DefaultCategoryDataset();

      private TimeSeriesCollection iTimeSeriesCollection = new TimeSeriesCollection();

      String getDescription()
      {
         return iDescription;
      }

      void setDescription(String aDescription)
      {
         iDescription = aDescription;
      }

      void setLegendTxt(String aLegendTxt)
      {
         iLegendTxt = aLegendTxt;
      }

      /**
       * setLegendTxt must be called first, since its text is the row key of the box item. aTotal
       * includes failures while aValues holds only successful durations. Example: durations 10, 12
       * and 15 with total 4 and failed 1 give one box plus count points 4, 1 and 0 outliers.
       */
      void addSummary(String aRowTxt, ArrayList<Number> aValues, int aTotal, int aFailed)
      {
         BoxAndWhiskerItem item = BoxAndWhiskerCalculator.calculateBoxAndWhiskerStatistics(aValues);
         iDataset1.add(item, iLegendTxt, aRowTxt);

         List outliers = item.getOutliers();

         iDataset2.addValue(new Integer(aTotal), sTotal, aRowTxt);
         iDataset2.addValue(new Integer(aFailed), sFailures, aRowTxt);
         iDataset2.addValue(new Integer(outliers == null ? 0 : outliers.size()), sOutliers, aRowTxt);
      }

      /**
       * An invocation read from several files contributes one series per file, all named by its
       * invocation id.
       */
      void addScatter(TimeSeriesCollection aTimeSeriesCollection)
      {
         for (int i=0; i<aTimeSeriesCollection.getSeriesCount(); i++)
         {
            iTimeSeriesCollection.addSeries(aTimeSeriesCollection.getSeries(i));
         }
      }
   }

   /**
    * Collects the statistics of one recordings folder
    */
   private static class TPilotStatisticsCollector
   {
      private File iRecordingsFolder;
      private String iCallNbr;
      private TPStat iStat;

      void setPilotRecording(File aRecordingsFolder, String aCallNbr)
      {
         iRecordingsFolder = aRecordingsFolder;
         iCallNbr = aCallNbr;
      }

      TPStat calcDataSet()
      {
         // A fresh TPStat is built on every call, so repeated calls do not add to earlier results.
         iStat = new TPStat();
         iStat.setLegendTxt(iCallNbr);

         //<recordings>/<invocation id>_<timestamp>/PSRec__*VirtualPilot*/invocations.csv
         File[] invocF = iRecordingsFolder.listFiles(new TRegExFilter("[0-9]+_[0-9]{14}+")); //invocation id
         sLogger.info("Found "+invocF.length+" subfolders in "+iRecordingsFolder);
         // Same shape as the filter pattern but with group 1 capturing the invocation id, 42 in
         // that example, so the matches() check below holds for every listed folder.
         Matcher matInvocF = Pattern.compile("([0-9]+)_[0-9]{14}+").matcher("");
         for (int i=0; i<invocF.length; i++)
         {
            matInvocF.reset(invocF[i].getName());
            if (matInvocF.matches())
            {
               String invocId = matInvocF.group(1);

               // One observer per invocation folder: counts, values and start time accumulate
               // across all its PSRec subfolders, so offsets in later files are measured from the
               // first matching row of the first file read.
               TInvocFilesObserver invObserver = new TInvocFilesObserver(invocId, iCallNbr); //create a new scatter and a list of values

               File[] psrecF = invocF[i].listFiles(new TRegExFilter("PSRec__.*VirtualPilot.*"));

               sLogger.info("Found "+psrecF.length+" subfolders in "+invocF[i]);
               for (int j=0; j<psrecF.length; j++)
               {
                  File csv = new File(psrecF[j], "invocations.csv");
                  ProcessInvocationFile(csv, invObserver);
               }

               // The first invocation that saw any matching row provides the description; later
               // ones are ignored even if they differ.
               if ((iStat.getDescription() == null) && (invObserver.getDescription() != null)) //only once
               {
                  iStat.setDescription(invObserver.getDescription());
               }

               // An invocation with no row for this call number adds no box, no counts and no
               // scatter series.
               if (invObserver.getTotalCount() > 0)
               {
                  iStat.addSummary(invObserver.getCategory(), invObserver.getValues(), invObserver.getTotalCount(), invObserver.getExcCount());
                  iStat.addScatter(invObserver.getScatter());
               }
            }
         }
         return iStat;
      }
   }

   /**
    * START and STOP bracket each file so the observer builds one TimeSeries per file. A missing
    * file is only logged and gets neither marker, so no series is added for it.
    */
   private static void ProcessInvocationFile(File aCsv, Observer aInvObserver)
   {
      if (aCsv.exists())
      {
         aInvObserver.update(null, "START");
         LD_TRecSessionParser.iterateCsvFile(aCsv, aInvObserver, true);
         aInvObserver.update(null, "STOP");
      }
      else
      {
         sLogger.warn("File not found: "+aCsv);
      }
   }

   /**
    * break down of one invocation_id
    */
   private static class TInvocFilesObserver implements Observer
   {
      private String iCategory, iDescription;
      private String iCallNbr;
      private int iTotalCount, iExcCount;
      private ArrayList<Number> iValues;
      private TimeSeries iTimeSeries;
      private TimeSeriesCollection iTimeSeriesCollection;

      /**
       * Timestamp of the first matching row, 0 until one is seen; every offset is computed from
       * it.
       */
      private long iStartTime;
      private Millisecond iMillisecond;

      /**
       * aCategory is the invocation id and names every series built here; aCallNbr selects which
       * rows count.
       */
      TInvocFilesObserver(String aCategory, String aCallNbr)
      {
         iCallNbr = aCallNbr;
         iCategory = aCategory;
         iValues = new ArrayList<Number>(10000);
         iTotalCount = 0;
         iExcCount = 0;
         iTimeSeriesCollection = new TimeSeriesCollection();
      }

      ArrayList<Number> getValues()
      {
         return iValues;
      }

      TimeSeriesCollection getScatter()
      {
         return iTimeSeriesCollection;
      }

      int getTotalCount()
      {
         return iTotalCount;
      }

      int getExcCount()
      {
         return iExcCount;
      }

      String getDescription()
      {
         return iDescription;
      }

      String getCategory()
      {
         return iCategory;
      }

      /**
       * Between the START and STOP markers each argument is one CSV row already split into fields:
       * 0 timestamp in milliseconds, 1 call number, 2, 5 and 6 the description parts, 3 duration,
       * 7 result status.
       */
      public void update(Observable o, Object arg)
      {
         if ("START".equals(arg))
         {
            iTimeSeries = new TimeSeries(iCategory);
         }
         else if ("STOP".equals(arg))
         {
            iTimeSeriesCollection.addSeries(iTimeSeries);
            iTimeSeries = null;
         }
         else
         {
            String[] tokens = (String[])arg;
            // Rows for other call numbers are dropped before anything is counted.
            if (!iCallNbr.equals(tokens[1]))
               return; //not what we want
            iTotalCount++;
            if (iDescription == null)
               iDescription = tokens[2]+" - "+tokens[5]+" - "+tokens[6];
            if (iStartTime <= 0)
               iStartTime = Long.parseLong(tokens[0]);
            // Example: a first matching row at 1000500 and a later one at 1002750 give offsets 0
            // and 2250 ms.
            long time = Long.parseLong(tokens[0])-iStartTime;
            String resultStatus = tokens[7];
            // Any status other than exactly success, including another letter case, counts as a
            // failure and adds no point.
            if ("success".equals(resultStatus))
            {
               int duration = Integer.parseInt(tokens[3]);
               // Durations of 0 or below are stored as 1 ms in both the box data and the scatter.
               Integer newdur = duration > 0 ? new Integer(duration) : new Integer(1);
               iValues.add(newdur);
               // Rows must arrive between START and STOP, otherwise iTimeSeries is null. Two
               // successful rows with the same offset in one file share one point, the later
               // value replacing the earlier.
               iTimeSeries.addOrUpdate(new Millisecond(new Date(time)), newdur);
            }
            else
            {
               iExcCount++;
            }
         }
      }
   }

   private static class TRegExFilter implements FileFilter
   {
      private Matcher iMat;
      TRegExFilter(String aNamePattern)
      {
         iMat = Pattern.compile(aNamePattern).matcher("");
      }
      /**
       * Accepts only files whose whole name matches; the single Matcher is reset to each name, so
       * one instance serves one listing at a time.
       */
      public boolean accept(File aF)
      {
         iMat.reset(aF.getName());
         return iMat.matches();
      }
   }
}
