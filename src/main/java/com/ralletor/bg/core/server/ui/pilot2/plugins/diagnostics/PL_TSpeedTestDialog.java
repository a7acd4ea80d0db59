/*
 * Measures download and upload throughput to one host in a modal dialog and shows the results per
 * transfer size. `show` builds the dialog, starts a background `TransferWorker` and then blocks in
 * `setVisible`. The worker runs a download phase and then an upload phase, each of at most 15
 * seconds. During each phase a `TransferObserver` appends (elapsed ms, transferred bytes) samples
 * to a shared list, which `process` reads on the event thread to drive the live speed label and
 * the progress bar. When both phases end, `done` turns the two sample lists into speeds for each
 * listed size, swaps the progress panel for the results panel, and enables copying and rerunning.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TProgressBar;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSizeFormatter;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PL_TSpeedTestDialog extends BG_TOptionDialog
{
  private BG_TPageBox mProgressPanel;
  private BG_TPageBox mResultsPanel;
  private String mHost;
  private BG_TLabel mDownloadSpeed;
  private BG_TLabel mUploadSpeed;
  private BG_TLabel mSpeed;
  private BG_TLabel mIcon;
  private BG_TProgressBar mProgressBar;
  private BG_TLabel mInfo;
  private BG_TButton mCopyButton;
  private BG_TButton mExecuteButton;
  /**
   * Transfer sizes in bytes: 500 KiB, 1 MiB, 5 MiB, 50 MiB and 1 GiB. The two label lists below
   * are filled in this same order, and `done` and `createReport` pair them by index.
   */
  private List<Integer> mIntermediateSizes;
  private List<BG_TLabel> mIntermediateDownloadValues;
  private List<BG_TLabel> mIntermediateUploadValues;
  /**
   * The worker of the current run. `dispose` and `ExecuteAction` cancel it, and each call to
   * `execute` replaces it.
   */
  private TransferWorker mWorker;
  /**
   * Set only at the end of a successful `done`, and cleared before each run. `CopyAction` reads
   * it, and the Copy button is enabled only while it is set.
   */
  private TransferResults mResults;

  /**
   * Loads the "diagnostics" translation database when the class loads, before the constructor
   * looks up any `diagnostics.*` keys.
   */
  static
  {
    Loc.addDatabase("diagnostics");
  }

  public static void show (Window iParent, String iHost)
  {
    PL_TSpeedTestDialog dlg = new PL_TSpeedTestDialog(iParent);
    dlg.setHost(iHost);
    // The worker must start before `setVisible`, because `setVisible(true)` on a modal dialog
    // blocks this thread until the dialog closes.
    dlg.execute();
    dlg.pack();
    dlg.setLocationRelativeTo(null);
    dlg.setVisible(true);
  }

  public PL_TSpeedTestDialog (Window iParent)
  {
    super(iParent);
    setModal(true);
    setTitle(Loc.translate("diagnostics.title.SPEED_TEST"));

    mSpeed = new BG_TLabel(" ");
    Font font = mSpeed.getFont();
    mSpeed.setFont(font.deriveFont(30f));

    mIcon = new BG_TLabel(BG_TImageIcon.LoadImageFor("speedtest_download"));
    // The range is in milliseconds and matches the 15-second cutoff in `TransferObserver`;
    // `process` sets the bar to a sample's elapsed time.
    mProgressBar = new BG_TProgressBar(0, 15000);
    mInfo = new BG_TLabel(" ");

    //
    // Sizes for which download/upload results are shown.
    //
    mIntermediateSizes = Arrays.asList(512000, 1048576, 5242880, 52428800, 1073741824);

    //
    // Label that will hold result value for a specific chunk.
    //
    mIntermediateDownloadValues = new ArrayList<BG_TLabel>();
    mIntermediateUploadValues = new ArrayList<BG_TLabel>();

    BG_TSizeFormatter formatter = new BG_TSizeFormatter();
    BG_TParameterGroup group = new BG_TParameterGroup();

    //
    // Progress panel (content visible when running speed-test).
    //
    mProgressPanel = new BG_TPageBox();
    mProgressPanel.add(mSpeed);
    mProgressPanel.add(new JLabel(Loc.translate("diagnostics.unit.plural.MBPS")));
    mProgressPanel.add(Box.createVerticalStrut(13));
    mProgressPanel.add(mIcon);
    mProgressPanel.add(Box.createVerticalStrut(13));
    mProgressPanel.add(mProgressBar);
    mProgressPanel.add(Box.createVerticalStrut(5));
    mProgressPanel.add(mInfo);
    mProgressPanel.add(Box.createVerticalStrut(23));

    //
    // Result panel (content visible when speed-test is executed).
    //
    String colon = Loc.translate("applications.colon");
    mResultsPanel = new BG_TPageBox();

    //
    // Download speeds.
    //
    mResultsPanel.setVisible(false);
    // Hidden at first; the overlay layout stacks this panel on the progress panel, and the code
    // toggles their visibility so that one of them shows at a time.
    mResultsPanel.add(new BG_TLabel(Loc.translate("diagnostics.label.DOWNLOAD_SPEED_PER_SIZE")));
    for (Integer inSize : mIntermediateSizes)
    {
      BG_TLabel value = new BG_TLabel(" ");
      BG_TLabel name = new BG_TLabel(formatter.getString(inSize) +colon);
      // One `group` object is passed to every container in both the download and upload lists.
      BG_TParameterContainer container = new BG_TParameterContainer(group, value, name);
      mIntermediateDownloadValues.add(value);
      mResultsPanel.add(container);
    }

    //
    // Upload speeds.
    //
    mResultsPanel.add(Box.createVerticalStrut(23));
    mResultsPanel.add(new BG_TLabel(Loc.translate("diagnostics.label.UPLOAD_SPEED_PER_SIZE")));
    for (Integer inSize : mIntermediateSizes)
    {
      BG_TLabel value = new BG_TLabel(" ");
      BG_TLabel name = new BG_TLabel(formatter.getString(inSize) +colon);
      BG_TParameterContainer container = new BG_TParameterContainer(group, value, name);
      mIntermediateUploadValues.add(value);
      mResultsPanel.add(container);
    }

    //
    // Buttons
    //
    mCopyButton = new BG_TButton(new CopyAction());
    // Both buttons stay disabled until `done` has finished a run.
    mCopyButton.setEnabled(false);
    mExecuteButton = new BG_TButton(new ExecuteAction());
    mExecuteButton.setEnabled(false);

    //
    // Add the 2 panels (progress & result) with an overlayed layout.
    //
    BG_TInsetablePanel panel = new BG_TInsetablePanel();
    panel.setLayout(new BG_TOverlayLayout());
    panel.add(mProgressPanel);
    panel.add(mResultsPanel);

    //
    // Download speed
    //
    BG_TLabel downloadLabel = new BG_TLabel(Loc.translate("diagnostics.info.DOWNLOAD"));
    downloadLabel.setMinimumWidth(150);
    mDownloadSpeed = new BG_TLabel("-");
    mDownloadSpeed.setFont(mDownloadSpeed.getFont().deriveFont(15f));
    BG_TPageBox downloadContainer = new BG_TPageBox(5);
    downloadContainer.add(downloadLabel);
    downloadContainer.add(mDownloadSpeed);

    //
    // Upload speed
    //
    BG_TLabel uploadLabel = new BG_TLabel(Loc.translate("diagnostics.info.UPLOAD"));
    uploadLabel.setMinimumWidth(150);
    mUploadSpeed = new BG_TLabel("-");
    // Derived from `mDownloadSpeed`'s font, so both summary labels use the same 15-point size.
    mUploadSpeed.setFont(mDownloadSpeed.getFont().deriveFont(15f));
    BG_TPageBox uploadContainer = new BG_TPageBox(5);
    uploadContainer.add(uploadLabel);
    uploadContainer.add(mUploadSpeed);

    //
    // Container for previous 2 speed panels
    // 
    BG_TLineBox speedLineBox = new BG_TLineBox();
    speedLineBox.add(downloadContainer, "Horizontal");
    speedLineBox.add(uploadContainer, "Horizontal");

    //
    // Separator
    //
    BG_TSeparator separator = BG_TSeparator.createGradientSeparator();

    //
    // Assemble all elements
    //
    BG_TPageBox speedPageBox = new BG_TPageBox();
    speedPageBox.add(speedLineBox);
    speedPageBox.add(Box.createVerticalStrut(23));
    speedPageBox.add(separator);
    speedPageBox.add(Box.createVerticalStrut(23));
    speedPageBox.add(panel);
    setContent(speedPageBox);

    //
    // Set-up buttons
    //
    getHelpButton().addActionListener(new HelpAction());
    getHelpButton().setVisible(true);
    getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
    getYesButton().setVisible(true);
    // Copy and Test Again sit beside the Close and Help buttons of the base dialog.
    this.addActionButton(mCopyButton);
    this.addActionButton(mExecuteButton);
  }

  public void setHost (String iHost)
  {
    mHost = iHost;
  }

  @Override
  public Dimension getPreferredSize ()
  {
    Dimension pref = super.getPreferredSize();
    // Adds a 23-pixel margin and enforces a floor of 400 by 450. For example, a base size of
    // 350x500 becomes 400x523.
    pref.width = Math.max(pref.width + 23, 400);
    pref.height = Math.max(pref.height + 23, 450);
    return pref;
  }

  /**
   * Resets only the summary labels and the live display, then starts a fresh worker. Swapping the
   * panels back and disabling the buttons is left to `ExecuteAction`.
   */
  public void execute ()
  {
    mDownloadSpeed.setText("-");
    mUploadSpeed.setText("-");
    mSpeed.setText(" ");
    mIcon.setIcon(BG_TImageIcon.LoadImageFor("speedtest_download"));
    mProgressBar.setValue(0);
    mWorker = new TransferWorker();
    mWorker.execute();
  }

  @Override
  public void dispose ()
  {
    super.dispose();
    // Cancelling with interruption makes the observer call `Cancel` on an open link at its next
    // update, and `done` then ends quietly through its `CancellationException` branch.
    mWorker.cancel(true);
  }

  /**
   * Get throughput speed from recent transfer data.
   *
   * @param iData List of transfer data (size size for a given time).
   * @return Speed in Bytes/millisec.
   */
  private static double getSpeed (List<TransferData> iData)
  {
    // Speeds here are in bytes per millisecond; multiplying by 8 and dividing by 1000 gives
    // Mbit/s.
    if (iData.isEmpty())
    {
      return 0d;
    }

    //
    // Take two refs values:
    // - the last transfer data recorded (that will be the latest data)
    // - the most recent one having more than 2sec of difference with the last one.
    //
    TransferData latest = iData.get(iData.size() - 1);
    // If no sample is more than 2 seconds older than the latest, this zero origin makes the result
    // the average since the phase started.
    TransferData previous = new TransferData(0, 0);
    // Scans backwards, so the first match is the newest sample that is strictly more than 2000 ms
    // older than the latest.
    for (int index = iData.size() - 2; index >= 0; --index)
    {
      TransferData data = iData.get(index);
      if (latest.getTimestamp() - data.getTimestamp() > 2000)
      {
        previous = data;
        break;
      }
    }

    //
    // Compute speed for the time period.
    //
    long time = latest.getTimestamp() - previous.getTimestamp();
    // The operands are longs, so the quotient is a whole number of bytes per ms before widening.
    // Example: latest (5000 ms, 10,000,000 B) and previous (2900 ms, 6,000,000 B) give 4,000,000 /
    // 2100 = 1904.
    double speed = (latest.getSize() - previous.getSize()) / time;

    return speed;
  }

  /**
   * Get throughput speed for a given download/upload size
   *
   * @param iTransferData recent download/upload data (size taken and time scale)
   * @param iSize Transfer size
   * @return Speed in Bytes/millisec.
   */
  private static double getSpeedForSize (List<TransferData> iTransferData, long iSize)
  {
    // Returns the average speed from the start of the phase up to the first sample whose size is
    // strictly greater than `iSize`. The start is always (0, 0), because timestamps count from the
    // observer's creation.
    if (iTransferData.isEmpty())
    {
      return 0d;
    }

    TransferData start = new TransferData(0, 0);
    TransferData end = new TransferData(0, 0);

    // Samples are appended in arrival order, so the first match is the earliest point at which the
    // transfer passed `iSize`.
    for (TransferData data : iTransferData)
    {
      if (data.getSize() > iSize)
      {
        end = data;
        break;
      }
    }

    //
    // Size was not reached: predict the end time from the current speed.
    //
    if (end.getSize() == 0)
    {
      // Example: the last sample is (15000 ms, 30,000,000 B) and the recent speed is 2000 B/ms.
      // For 52,428,800 B the remaining 22,428,800 B take 11214 ms, so the end is at 26214 ms.
      double speed = getSpeed(iTransferData);
      TransferData last = iTransferData.get(iTransferData.size() - 1);

      // Predict end time
      long sizeLeft = iSize - last.getSize();
      long duration = (long) (sizeLeft / speed);
      long endTime = last.getTimestamp() + duration;

      // Continuing the example, 52,428,800 / 26214 gives 2000 B/ms, computed in long arithmetic
      // and then widened to double.
      return iSize / endTime;
    }

    // `start.getTimestamp()` is always zero here, so `time` is simply the timestamp of the sample
    // that passed the size.
    long time = end.getTimestamp() - start.getTimestamp();
    double speed = (end.getSize() - start.getSize()) / time;
    return speed;
  }

  /**
   * Opens the context help topic "pilot.speedtest" when the dialog's Help button is pressed.
   */
  private class HelpAction extends AbstractAction
  {
    @Override
    public void actionPerformed (ActionEvent e)
    {
      BG_THelpManager.getInstance().openContextHelp("pilot.speedtest");
    }

  }

  private class CopyAction extends AbstractAction
  {
    public CopyAction ()
    {
      putValue(NAME, Loc.translate("diagnostics.button.COPY_RESULTS"));
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
      // Recreate the report
      String report = createReport();

      // Put the report into the clipboard
      StringSelection text = new StringSelection(report);
      // The `StringSelection` also serves as its own clipboard owner.
      getToolkit().getSystemClipboard().setContents(text, text);
    }

    /**
     * Builds a plain-text report with unlocalized headings and sizes in raw bytes. It uses the
     * same speed and time formulas as `done`, so the copied values match the labels. It needs
     * `mResults` to be set, which the Copy button's enabled state ensures.
     */
    private String createReport ()
    {
      StringBuilder report = new StringBuilder();
      DecimalFormat mbitFormat = new DecimalFormat("0.0");

      List<TransferData> resultDownload = mResults.getDownloadData();
      report.append("Download Speeds:\n");
      for (int index=0; index<mIntermediateSizes.size(); ++index)
      {
        long size = mIntermediateSizes.get(index);
        double speed = getSpeedForSize(resultDownload, size);
        // The bracketed value is the size divided by the speed in bytes per second. For example,
        // 512,000 B at 600 B/ms gives 512000 / 600000 = 0.9 s after rounding.
        report.append(size +" bytes: "
                + mbitFormat.format(8.0*speed/1000.0) +"Mbps "
                + "(" + mbitFormat.format(size/(speed * 1000.0)) +"s) \n");
      }

      List<TransferData> resultUpload = mResults.getUploadData();
      report.append("\nUpload Speeds:\n");
      for (int index=0; index<mIntermediateSizes.size(); ++index)
      {
        long size = mIntermediateSizes.get(index);
        double speed = getSpeedForSize(resultUpload, size);
        report.append(size +" bytes: "
                + mbitFormat.format(8.0*speed/1000.0) +"Mbps "
                + "(" + mbitFormat.format(size/(speed * 1000.0)) +"s) \n");
      }
      return report.toString();
    }

  }

  /**
   * Re-arms the dialog for another run from the results view.
   */
  private class ExecuteAction extends AbstractAction
  {
    public ExecuteAction ()
    {
      putValue(NAME, Loc.translate("diagnostics.button.TEST_AGAIN"));
    }

    @Override
    public void actionPerformed (ActionEvent ev)
    {
      if (mWorker != null)
      {
        // The button is only enabled after a run has ended, but any worker still present is
        // cancelled before a new one replaces it.
        mWorker.cancel(true);
        mWorker = null;
      }

      //
      // Reset panels before executing.
      //
      mResults = null;
      // Shows the progress panel again before the new worker starts publishing, and disables both
      // buttons until its `done` runs.
      mProgressPanel.setVisible(true);
      mResultsPanel.setVisible(false);
      mCopyButton.setEnabled(false);
      mExecuteButton.setEnabled(false);

      execute();
    }
  }

  /**
   * Worker that runs the download and upload tests in background.
   */
  private class TransferWorker extends SwingWorker<TransferResults, TransferData>
  {
    /**
     * The link of the phase in progress, or null between phases. The observer reads it on the
     * notifying thread to cancel the transfer.
     */
    private NTF_IUploadLink mLink;

    //
    // Transfer data accumulated by the observer and painted in "process".
    //
    private List<TransferData> mTransferdata = new Vector<TransferData>();

    /**
     * Copies of the sample list taken when each phase ends, so that clearing `mTransferdata` for
     * the next phase leaves them intact.
     */
    private List<TransferData> mDownloadTransferdata;
    private List<TransferData> mUploadTransferdata;

    /**
     * The two phases run one after the other and share the same pattern: a cancellation check, a
     * status update, a fresh sample list, a proxy and link with a new observer, the transfer,
     * closing the link, a snapshot of the samples, and a summary speed. Any exception thrown here
     * reaches `done` through `get()`.
     */
    @Override
    protected TransferResults doInBackground () throws Exception
    {

      ////////// Do download Test //////////
      if (isCancelled()) throw new CancellationException();

      updateInfo(Loc.translate("diagnostics.info.TESTING_DOWNLOAD_SPEED"));
      updateIcon(BG_TImageIcon.LoadImageFor("speedtest_download"));

      // Replaced before each phase, because the observer and `process` both reach the list through
      // this field.
      mTransferdata = new Vector<TransferData>();
      try (NTF_TProxy p = new NTF_TProxy(mHost))
      {
        // A new observer per phase restarts its clock, so each phase gets its own 15-second limit
        // and timestamps that start from zero.
        mLink = p.GetUploadLink(new TransferObserver());

        try
        {
          // Asks for 1 GiB; the observer's 15-second cancel normally ends the transfer first, and
          // `getSpeedForSize` extrapolates for sizes that were not reached.
          executeDownloadTest(mLink, 1073741824);
        }
        finally
        {
          if (mLink != null)
          {
            mLink.Close();
            mLink = null;
          }
        }
      }
      finally
      {
        // Runs even when the phase throws, so the samples gathered so far are kept before the
        // exception moves on.
        mDownloadTransferdata = new Vector<TransferData>(mTransferdata);
      }

      //
      // Compute total download speed
      //
      if (isCancelled()) throw new CancellationException();
      // The summary figure uses the 1 GiB size, so it is either the measured average up to the
      // point of passing 1 GiB or the extrapolated value.
      double downloadSpeed = getSpeedForSize(mDownloadTransferdata, 1073741824);
      updateDownloadSpeed(downloadSpeed);

      ////////// Do upload Test //////////
      if (isCancelled()) throw new CancellationException();

      updateInfo(Loc.translate("diagnostics.info.TESTING_UPLOAD_SPEED"));
      updateIcon(BG_TImageIcon.LoadImageFor("speedtest_upload"));

      mTransferdata = new Vector<TransferData>();
      try (NTF_TProxy p = new NTF_TProxy(mHost))
      {
        mLink = p.GetUploadLink(new TransferObserver());
        try
        {
          executeUploadTest(mLink, 1073741824);
        }
        finally
        {
          if (mLink != null)
          {
            mLink.Close();
            mLink = null;
          }
        }
      }
      finally
      {
        mUploadTransferdata = new Vector<TransferData>(mTransferdata);
      }

      //
      // Compute total upload speed
      //
      if (isCancelled()) throw new CancellationException();
      double uploadSpeed = getSpeedForSize(mUploadTransferdata, 1073741824);
      updateUploadSpeed(uploadSpeed);

      // Delivered to `done` through `get()`.
      return new TransferResults(mDownloadTransferdata, mUploadTransferdata);
    }

    @Override
    protected void process (List<TransferData> iValues)
    {
      // `iValues` is not used; the live display is always taken from the latest sample in the
      // shared list.
      if (mTransferdata.isEmpty())
      {
        return;
      }
      // Vector methods lock on the list itself, so holding its monitor stops the observer's `add`
      // from changing the list between reading the last entry and computing the speed.
      synchronized (mTransferdata)
      {
        TransferData data = mTransferdata.get(mTransferdata.size()-1);
        double speed = getSpeed(mTransferdata);
        DecimalFormat mbitFormat = new DecimalFormat("0.0");
        String mbit = mbitFormat.format(8.0*speed/1000.0);
        mSpeed.setText(mbit);
        // The elapsed time since the phase began, within the bar's 0 to 15000 range.
        mProgressBar.setValue((int) data.getTimestamp());
      }
    }

    /**
     * Runs on the event thread.
     */
    @Override
    protected void done ()
    {
      try
      {
        mResults = null;
        // Throws `CancellationException` if the worker was cancelled. It throws
        // `ExecutionException` wrapping anything `doInBackground` threw, which is why the generic
        // branch below unwraps the cause.
        TransferResults results = get();

        DecimalFormat mbitFormat = new DecimalFormat("0.0");
        String mBps = Loc.translate("diagnostics.unit.symbol.MBPS");
        String seconds = Loc.translate("measure.symbol.s");

        //
        // Update all download values
        //
        List<TransferData> resultDownload = results.getDownloadData();
        for (int index=0; index<mIntermediateSizes.size(); ++index)
        {
          long size = mIntermediateSizes.get(index);
          double speed = getSpeedForSize(resultDownload, size);
          String mbit = mbitFormat.format(8.0*speed/1000.0);
          // Seconds to move `size` bytes at this speed.
          String time = mbitFormat.format(size/(speed * 1000.0));
          System.out.println("download speed: " +mbit +"Mbps for " +size +" bytes");
          mIntermediateDownloadValues.get(index).setText(mbit +mBps +" (" +time +seconds +")");
        }

        //
        // Update all upload values
        //
        List<TransferData> resultUpload = results.getUploadData();
        for (int index=0; index<mIntermediateSizes.size(); ++index)
        {
          long size = mIntermediateSizes.get(index);
          double speed = getSpeedForSize(resultUpload, size);
          String mbit = mbitFormat.format((8.0*speed)/1000.0);
          String time = mbitFormat.format(size/(speed * 1000.0));
          System.out.println("upload speed: " +mbit +"Mbps for " +size +" bytes");
          mIntermediateUploadValues.get(index).setText(mbit +mBps +" (" +time +seconds +")");
        }

        //
        // Make result panel visible and signal that 'Copy' feature is usable.
        //
        mProgressPanel.setVisible(false);
        // Setting `mResults` last means Copy reads results only after every label has been filled.
        mResultsPanel.setVisible(true);
        mCopyButton.setEnabled(true);
        mExecuteButton.setEnabled(true);
        mResults = results;
      }
      catch (CancellationException ce)
      {
        // Nothing to do
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        // Shows the underlying message in the info label and re-enables only Test Again, so the
        // progress panel stays up and Copy stays disabled.
        Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
        mInfo.setText((cause.getMessage() != null) ? cause.getMessage() : cause.toString());
        mExecuteButton.setEnabled(true);
      }
    }

    /**
     * Called from the background thread, so each of these helpers posts its Swing change to the
     * event thread with `invokeLater`.
     */
    private void updateInfo (final String inInfo)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run ()
        {
          mInfo.setText(inInfo);
        }
      });
    }

    private void updateIcon (final BG_TImageIcon inIcon)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run ()
        {
          mIcon.setIcon(inIcon);
        }
      });
    }

    private void updateDownloadSpeed (final double inSpeed)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run ()
        {
          DecimalFormat mbitFormat = new DecimalFormat("0.0");
          // The same bytes-per-ms to Mbit/s conversion as in `process`, for example 1904 B/ms
          // gives "15.2".
          String mbit = mbitFormat.format(8.0*inSpeed/1000.0);
          mDownloadSpeed.setText(mbit);
        }
      });
    }

    private void updateUploadSpeed (final double inSpeed)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run ()
        {
          DecimalFormat mbitFormat = new DecimalFormat("0.0");
          String mbit = mbitFormat.format(8.0*inSpeed/1000.0);
          mUploadSpeed.setText(mbit);
        }
      });
    }

    private void executeDownloadTest (NTF_IUploadLink iLink, int iByteSize) throws Exception
    {
      // The requested byte count is sent as a size parameter with a "b" suffix, for example
      // "size=1073741824b".
      String realAddress = "aeresource://" + mHost +"/speedtest?size=" + iByteSize +"b";
      BG_TURL target = new BG_TURL(realAddress);
      // Received bytes go to a stream that only counts them, so nothing is stored.
      iLink.PullFile(target, new NullOutputStream());
    }

    private void executeUploadTest (NTF_IUploadLink iLink, int iByteSize) throws Exception
    {
      String realAddress = "aeresource://" + mHost + "/speedtest";
      BG_TURL target = new BG_TURL(realAddress);
      // Sends `iByteSize` bytes generated on the fly by `RandomInputStream`, together with the
      // declared length.
      iLink.PushFile(new RandomInputStream(iByteSize), iByteSize, target);
    }

    /**
     * Receives link notifications on whatever thread the link notifies from. It records progress
     * samples, enforces cancellation and the 15-second limit, and turns link errors into
     * exceptions.
     */
    private class TransferObserver implements java.util.Observer
    {
      private long mStart;
      public TransferObserver ()
      {
        // Timestamps in the samples are relative to this moment, which is taken when the phase's
        // link is requested.
        mStart = System.currentTimeMillis();
      }

      @Override
      public void update (Observable o, Object value)
      {
        //
        // Stop transfer on cancel or on timeout after 15 secs.
        //
        if (isCancelled())
        {
          if (mLink != null)
          {
            mLink.Cancel();
          }
        }
        // This check runs on every notification, including recursive ones. It also runs when the
        // update carries no data, so a cancel or timeout takes effect at the next notification of
        // any kind.
        long time = System.currentTimeMillis()-mStart;
        if (time > 15000)
        {
          if (mLink != null)
          {
            mLink.Cancel();
          }
        }

        //
        // Process values
        //
        if (value == null)
        {
          // Nothing to process.
          return;
        }

        else if (value instanceof Object[])
        {
          // The array layout used here is: the state code at index 0, and the size or the error at
          // index 2.
          Object[] aData = (Object[]) value;
          Integer state = (Integer) aData[0];

          // Download/Upload chunk completed (one or more files).
          if (NTF_IUploadLink.sStateDownloading.equals(state) ||
               NTF_IUploadLink.sStateUploading.equals(state))
          {
            // A missing size is recorded as 0. The value is treated as the running total for the
            // phase, since `getSpeed` subtracts sizes.
            Long transferedSize = 0L;
            if (aData[2] != null)
            {
              transferedSize = (Long) aData[2];
            }
            // Example: a report of 6,000,000 bytes arriving 2900 ms after the observer was created
            // becomes the sample (2900, 6000000).
            TransferData data = new TransferData(time, transferedSize);

            // Added to the list before publishing, so `process` finds the sample when it runs.
            mTransferdata.add(data);
            TransferWorker.this.publish(data);
          }

          // Error piece downloading or uploading.
          else if (NTF_IUploadLink.sErrDownloading.equals(state) ||
                  NTF_IUploadLink.sErrUploading.equals(state))
          {
            // Interrupt and cancellation errors are expected after `cancel(true)` or the timeout,
            // so they are absorbed; any other error is rethrown to the code that notified the
            // observer.
            Throwable th = (Throwable) aData[2];
            if (th instanceof ClosedByInterruptException ||
                    th instanceof CancellationException)
            {
              // Connection was interrupted on user cancel request.
            }
            else
            {
              throw new RuntimeException(th);
            }
          }

          // Error when closing link.
          else if (NTF_IUploadLink.sErrClosing.equals(state))
          {
            System.out.println("Closing transfer link failed.");
          }

          // Link had an error.
          else if (NTF_IUploadLink.sErrUnConnectable.equals(state))
          {
            String message = "Transfer failed. No connection could be established.";
            Throwable th = null;
            if (aData.length > 2 && aData[2] instanceof Throwable)
            {
              th = (Throwable) aData[2];
            }
            if (th != null)
            {
              message += "\n" + th.getMessage();
            }
            System.out.println(message);
            // The exception carries the localized no-connection text as its message and, when one
            // was supplied, the link's error as its cause.
            throw new RuntimeException(Loc.translate("applications.download.downloadfailed.noconnection.info2"), th);
          }

          //
          // Data (size and/or error) can be returned via 'aData[2]' parameter.
          //
          if (aData.length > 2 && aData[2] != null)
          {
            // Re-entry with the payload alone does nothing more for a `Long` size or a
            // `Throwable`, since neither matches a branch that acts. It only repeats the cancel
            // and timeout check.
            update(o, aData[2]);
          }
        }

        //
        // Throwables sent by the observed object are ignored.
        //
        else if (value instanceof Throwable)
        {
        }

        //
        // Notify state to tracers when it is not an item state change.
        //
        else if (value instanceof Integer)
        {
          // These traces read "Download" in both phases. An unlisted state prints an empty line.
          Integer state = (Integer) value;
          String trace = "";
          if (NTF_IUploadLink.sStateConnected.equals(state))
          {
            trace = "Download link established.";
          }
          else if (NTF_IUploadLink.sStateClosing.equals(state))
          {
            trace = "Closing the download link...";
          }
          else if (NTF_IUploadLink.sStateClosed.equals(state))
          {
            trace = "Download link closed.";
          }
          else if (NTF_IUploadLink.sStateCompleted.equals(state))
          {
            trace = "Downloading files completed.";
          }
          else if (NTF_IUploadLink.sErrIsClosed.equals(state))
          {
            trace = "Download link is already closed.";
          }
          System.out.println(trace);
        }
      }
    }
  }

  /**
   * Supplies the upload body: the same filler value for each byte until the requested count is
   * used up, then end of stream.
   */
  private static class RandomInputStream extends InputStream
  {
    private int mContentLength;
    private int mAvailableLenth;

    public RandomInputStream (int iNumberOfBytes)
    {
      mContentLength = iNumberOfBytes;
      mAvailableLenth = iNumberOfBytes;
    }

    @Override
    public int read () throws IOException
    {
      if (mAvailableLenth == 0)
      {
        return -1;
      }
      mAvailableLenth--;
      // Only single-byte `read` is overridden, so bulk reads go through the `InputStream`
      // defaults, which call this method once per byte.
      return '\u0018'; // constant filler byte
    }

    /**
     * Bytes already read, that is, the requested count minus the bytes still available.
     */
    public int getContentLength ()
    {
      return mContentLength - mAvailableLenth;
    }
  }

  /**
   * Counts the bytes written and discards them.
   */
  private static class NullOutputStream extends OutputStream
  {
    private int mContentLength = 0;

    @Override
    public void write (int b) throws IOException
    {
      mContentLength++;
    }

    public int getContentLength ()
    {
      return mContentLength;
    }
  }

  /**
   * One progress sample: milliseconds since the phase's observer was created, and bytes
   * transferred so far in that phase.
   */
  private static class TransferData
  {
    private long mTimestamp;
    private long mSize;

    public TransferData (final long iTimestamp, final long iSize)
    {
      mTimestamp = iTimestamp;
      mSize = iSize;
    }

    public long getTimestamp ()
    {
      return mTimestamp;
    }

    public long getSize ()
    {
      return mSize;
    }
  }

  /**
   * Holds the sample snapshots of both phases for `done` and `CopyAction`; the lists are stored as
   * given.
   */
  private static class TransferResults
  {
    private List<TransferData> mDownloadData;
    private List<TransferData> mUploadData;

    public TransferResults (List<TransferData> iDownload, List<TransferData> iUpload)
    {
      mDownloadData = iDownload;
      mUploadData = iUpload;
    }

    public List<TransferData> getDownloadData ()
    {
      return mDownloadData;
    }

    public List<TransferData> getUploadData ()
    {
      return mUploadData;
    }

  }
}
