/*
 * Builds a monitoring panel with summary, recording and data tabs, and a File menu whose actions
 * exit, reset the capture pipeline, or open separate live-graph, workflow-statistics and
 * pilot-statistics windows. The owner must call setSummary, setRecordingHandler and
 * setDataCapturer before the menu is used, since the reset and live actions dereference the
 * objects they store. Captured events reach the data tab through a PipedOutputStream shared by an
 * event streamer and a tail list model. Summary samples reach live windows through a forwarder
 * that subscribes to the summary only while at least one live listener is registered.
 */
package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 *Module providing a JPanel showed by the main frame.
*/

class LD_TMonitorPanel extends JPanel
{
  /**
   * Used only by the sample forwarder to log failures while dispatching a sample.
   */
  private static     Logger sLogger = Logger.getLogger(LD_TMonitorPanel.class);


  /**
   *Constructor building the summary, recording and data tabs.
   *@param prop the properties shared with the main frame.
  */
  LD_TMonitorPanel (Properties prop)
  {
    super(new BorderLayout());
    // The same Properties object is later written by the exit action (LOGOUT@IDP) and handed to
    // the pilot recording dialog, so those changes are visible to whoever passed it in.
    iProperties = prop;

    // Starts with no listeners and subscribes to the summary only when the first live listener
    // arrives, which requires setSummary to have been called by then.
    iSampleForwarder = new TSampleForwarder();

    setBorder(new EmptyBorder(10,10,10,10));

    iSummaryPanel = (new LD_TSummaryPanel());
    iRecordingPanel = new LD_TRecordingPanel();
    // Besides building the tab, this creates iEvs and iListModel1, which setDataCapturer and the
    // reset action rely on.
    iDataPanel = createDataPanel();

    final BG_TTabbedPane panel = new BG_TTabbedPane ();
    panel.addTab("summary",iSummaryPanel);
    panel.addTab("recording",iRecordingPanel);
    panel.addTab("data",iDataPanel);
    add("Center",panel);
  }


  /**
   *Returns the list of JMenu's this panel relies on.
  */
  JMenu[] getJMenus()
  {
    // Each action carries one of the command ids below; actionPerformed picks its branch by
    // comparing that id.
    final TAction AC_Reset = new TAction ("Reset",null,sAcReset);
    final TAction AC_Exit = new TAction ("Exit",null,sAcExit);
    final TAction AC_Live = new TAction ("Live graph",null,sAcLive);
    final TAction AC_WFPrepareStats = new TAction ("WF stats",null,sAcWFStat);
    final TAction AC_PilotPrepareStats = new TAction ("Pilot stats",null,sAcPStat);

    final JMenu mnuFile = new JMenu("File");
    mnuFile.add(new JMenuItem(AC_Live));
    mnuFile.add(new JMenuItem(AC_WFPrepareStats));
    mnuFile.add(new JMenuItem(AC_PilotPrepareStats));
    mnuFile.add(new JMenuItem(AC_Reset));
    mnuFile.add(new JMenuItem(AC_Exit));
    // Always a single-element array holding the File menu.
    JMenu[] lst = new JMenu[1];
    lst[0] = mnuFile;

    return lst;
  }


  /**
   *Sets the summary and registers the summary panel as its listener.
  */
  void setSummary (LD_TSummary s)
  {
    iSummary = s;
    iSummary.setListener(iSummaryPanel);
  }


  /**
   *Set an object from which to read recording level data.<BR>
   *The recording handler is also used to stop the recording on reset.
  */
  void setRecordingHandler (LD_TRecordingHandler h)
  {
    iRecordingHandler = h;
    iRecordingPanel.setRecordingHandler(h);
  }


  /**
   *Provide the data capturer for easy 'reset'.
  */
  void setDataCapturer (LD_TDataCapturer dCap)
  {
    iDataCapturer = dCap;
    // From here on, the capturer's events go to the streamer, which feeds the tail list in the
    // data tab through the shared pipe.
    iDataCapturer.addEventListener(iEvs);
  }


  /**
   *Helper function to recall the recording.
  */
  void Recall()
  {
    iRecordingPanel.Recall(true);
  }


  private class TAction  extends AbstractAction
  {
    TAction (String lbl, Icon icon, String cmd)
    {
      super (lbl);
      // Every action built in getJMenus passes a null icon, so none of them sets SMALL_ICON.
      if (icon != null) putValue (Action.SMALL_ICON, icon);
      putValue (Action.ACTION_COMMAND_KEY, cmd);
    }

    public void actionPerformed (ActionEvent e)
    {
      final String cmd = e.getActionCommand();
      try
      {
        // The owning frame is used to close the window on exit and as the parent of the statistics
        // dialogs.
        final Frame frame = BGUtilities.FrameForComponent((Component)e.getSource());

        if (sAcExit.equals(cmd))
        {
          //The LOGOUT@IDP value may already be in the list of properties, so we need to remove when
          //not needed and over-write when needed.
          boolean logout = (8 & e.getModifiers()) > 0;
          if (logout)
          {
            System.out.println("setting LOGOUT@IDP to 1");
            iProperties.put("LOGOUT@IDP","1");
          }
          else iProperties.remove("LOGOUT@IDP");
          // Exit posts a closing event instead of disposing the frame, so the frame's own window
          // listeners handle the shutdown.
          frame.dispatchEvent(new WindowEvent(frame,WindowEvent.WINDOW_CLOSING));
        }
        else if (sAcReset.equals(cmd))
        {
          System.out.println("Resetting...");

          // Reset runs in a fixed order: stop recording, first capturer reset, clear the tail
          // list, reset the summary, second capturer reset, then refresh the recording panel.
          iRecordingHandler.stopRecording(false);
          iDataCapturer.Reset1();
          iListModel1.Clear();
          iSummary.Reset();
          iDataCapturer.Reset2();
          iRecordingPanel.Recall(true);
        }
        else if (sAcLive.equals(cmd))
        {
          final LD_TRecSessionPanel p = new LD_TRecSessionPanel ();
          // The live panel supplies the listener to feed; WL1 unregisters the same object when its
          // window closes, so each live window holds one subscription.
          final LD_ISummarySampleListener l = p.setLive();

          JFrame f = new JFrame();
          f.addWindowListener (new WL1(l));
          f.getContentPane().add("Center",p);

          final JMenu[] lst = p.getJMenus();
          final JMenuBar mb = new JMenuBar();
          for (int i=0; i<lst.length; i++) mb.add(lst[i]);
          f.setJMenuBar(mb);

          f.pack();
          BGUtilities.centerWindow(f);
          f.setTitle("Live "+iDataCapturer.getHost());
          f.show();

          if (l != null)
          {
            // Registered only after the window is shown, and only when setLive returned a
            // listener.
            iSampleForwarder.addSampleListener(l);
          }
        }
        else if (sAcWFStat.equals(cmd))
        {
          String hst = iDataCapturer.getHost();
          // A failure inside FetchTicketNames propagates to the catch at the end of this method,
          // so no dialog opens.
          String[] names = FetchTicketNames(hst);
          final LD_TSelectWF d = new LD_TSelectWF(frame,new DefaultComboBoxModel(names),"Generate WF statistics data");
          BGUtilities.centerWindow(d);
          d.setVisible(true);
          // The result is read once setVisible returns: index 0 and 1 are the from and to dates,
          // index 2 is a kind followed by a workflow name.
          final Object[] result = d.GetResult();
          d.dispose();
          if (result != null)
          {
            final Date timFrm = (Date)result[0];
            final Date timTo = (Date)result[1];
            final String[] pr = (String[])result[2];

            //Only do the two possibilities.
            if ("WF".equals(pr[0])||"QT".equals(pr[0]))
            {
              // For QT the workflow is null; for WF a name is required, so {"WF",""} opens nothing
              // while {"QT","x"} opens a panel with a null workflow.
              final String wf = "WF".equals(pr[0]) ? pr[1] : null;
              if ((wf != null && wf.length() > 0) || "QT".equals(pr[0]))
              {
                final LD_TWFStatPanel p = new LD_TWFStatPanel (pr[0]);
                JFrame f = new JFrame();
                f.addWindowListener (new WL2());
                f.getContentPane().add("Center",p);

                final JMenu[] lst = p.getJMenus();
                final JMenuBar mb = new JMenuBar();
                for (int i=0; i<lst.length; i++) mb.add(lst[i]);
                f.setJMenuBar(mb);

                f.pack();
                BGUtilities.centerWindow(f);
                f.show();

                // Data is requested only after the frame has been packed and shown.
                p.setWorkflow(iDataCapturer.getHost(),wf,timFrm,timTo);
              }
            }
          }
        }
        else if (sAcPStat.equals(cmd))
        {
          final LD_TSelectPilotRecording d = new LD_TSelectPilotRecording(frame,"Generate pilot statistics data",iProperties);
          BGUtilities.centerWindow(d);
          d.setVisible(true);
          final Object[] result = d.GetResult();
          d.dispose();
          if (result != null)
          {
            // The pilot dialog returns the recording file at index 0 and a data string at index 1;
            // a null result means nothing was chosen.
            final File filRec = (File)result[0];
            final String data = (String)result[1];

            final LD_TPilotStatPanel p = new LD_TPilotStatPanel ();
            JFrame f = new JFrame();
            f.addWindowListener (new WL2());
            f.getContentPane().add("Center",p);

            final JMenu[] lst = p.getJMenus();
            final JMenuBar mb = new JMenuBar();
            for (int i=0; i<lst.length; i++) mb.add(lst[i]);
            f.setJMenuBar(mb);

            f.pack();
            BGUtilities.centerWindow(f);
            f.show();

            p.setPilotRecording(filRec,data);
          }
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();        
      }
    }


    /**
     * Lists the tickets under "swft" on the given host, maps "Default" to an empty string and
     * sorts, so {"b","Default","a"} becomes {"","a","b"}.
     */
    private String[] FetchTicketNames (String hst) throws Exception
    {
      String[] names = null;
      AT_TProxy proxy = null;
      try
      {
        proxy = new AT_TProxy(hst);
        BG_TList lst = proxy.TicketsAt("swft");
        names = new String[lst.size()];
        Enumeration it = lst.elements();
        int i=0;
        while (it.hasMoreElements())
        {
          String nam = (String) it.nextElement();
          if ("Default".equals(nam)) names[i++] = "";
          else names[i++] = nam;
        }
        Arrays.sort(names);
      }
      finally
      {
        // The connection is cancelled whether or not the query succeeded; any exception still
        // propagates after this block.
        if (proxy != null) proxy.CancelConnection();
        if (names == null) names = new String[0];
      }
      return names;
    }


    /**
     * Removes a live window's listener from the forwarder when that window closes.
     */
    private class WL1 extends WindowAdapter
    {
      private LD_ISummarySampleListener iL;
      WL1 (LD_ISummarySampleListener l)
      {
        iL = l;
      }
      public void windowClosing(WindowEvent e)
      {
        iSampleForwarder.removeSampleListener(iL);
      }
    }

    private class WL2 extends WindowAdapter
    {
      /**
       * Statistics windows need no cleanup, so closing them does nothing extra.
       */
      public void windowClosing(WindowEvent e)
      {
      }
    }
  }

  /**
   * Fans each summary sample out to every registered live listener.
   */
  private class TSampleForwarder implements LD_ISummarySampleListener
  {
    ArrayList<LD_ISummarySampleListener> iLst;

    TSampleForwarder()
    {
      iLst = new ArrayList<LD_ISummarySampleListener>(15);
    }
    void addSampleListener (LD_ISummarySampleListener l)
    {
      synchronized (iLst)
      {
        // The size is checked before adding, so only the transition from empty to one listener
        // subscribes this forwarder to the summary.
        final boolean shouldAdd = iLst.size() <= 0;
        // Duplicates are kept; each remove call drops one occurrence.
        iLst.add(l);
        if (shouldAdd) iSummary.addSampleListener(this);
      }
    }

    void removeSampleListener (LD_ISummarySampleListener l)
    {
      synchronized (iLst)
      {
        iLst.remove(l);
        // When the last listener leaves, the forwarder unsubscribes from the summary until a new
        // live window opens.
        if (iLst.size() <= 0) iSummary.removeSampleListener(this);
      }
    }

    public void whenNewSample (LD_TSummary.TSample s)
    {
      try
      {
        // An exception from any listener ends the loop for this sample and is logged, so later
        // listeners miss that sample.
        Iterator it = iLst.iterator();
        while (it.hasNext())
        {
          LD_ISummarySampleListener l = (LD_ISummarySampleListener) it.next();
          l.whenNewSample(s);
        }
      }
      catch (Throwable t)
      {
        sLogger.error("Problem dispatching new sample.",t);
      }
    }
  }


  /**
   * Set once in the constructor and shared with the main frame.
   */
  private Properties             iProperties;
  private JPanel                 iDataPanel;
  private LD_TRecordingPanel iRecordingPanel;
  private LD_TSummaryPanel   iSummaryPanel;
  private LD_TTailListModel     iListModel1;
  private LD_TEventStreamer            iEvs;
  private LD_TDataCapturer   iDataCapturer;
  private LD_TSummary                iSummary;
  private LD_TRecordingHandler iRecordingHandler;
  //Samples from the summary are also forwarded to live samplers via this object.
  private TSampleForwarder    iSampleForwarder;

  //Action id's
  private static final String sAcExit = "E";
  private static final String sAcReset = "R";
  private static final String sAcLive = "L";
  private static final String sAcWFStat = "WFStat";
  private static final String sAcPStat = "PilotStat";

  /**
   *Creates the panel showing the streamed events in a tail list.
  */
  private JPanel createDataPanel ()
  {
    // Passed to the tail list model as its size argument.
    int buffsiz = 16384;
    // The same pipe end is given to both the streamer and the list model, linking what the
    // capturer reports to what the data tab displays.
    PipedOutputStream tailSource = new PipedOutputStream();

    iEvs = new LD_TEventStreamer (tailSource);
    iEvs.setReadableTime (true);

    iListModel1 = new LD_TTailListModel(buffsiz,tailSource);
    // The model is activated before the list view is built on it.
    iListModel1.Activate();
    final LD_TTailList list = new LD_TTailList (iListModel1,false);
    final JScrollPane panel1 = new JScrollPane ();
    // The vertical scroll bar stays visible even when the list is short.
    panel1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    panel1.getViewport().setView (list);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add("Center",panel1);
    // Gives pack() a starting size of 800 by 600 for the data tab.
    panel.setPreferredSize(new Dimension(800,600));

    return panel;
  }
}
