/*
 * Downloads a list of remote files into a local destination folder on a SwingWorker thread and
 * shows progress in an activity panel that listens to the worker's property-change events
 * ("message", "stage", "progressInfo", "progressDouble"). There are two transfer paths: a plain
 * stream copy from a local file path computed for each URL, or a pull through an upload link whose
 * observer callbacks drive the progress. The choice between them is computed once and cached for
 * the whole process. setDestinationFolder must be called before downloadFilesAsync. Failures are
 * reported to the user in done(), while cancellation and interruption end the download quietly.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class BG_TFileDownloader
{
	/** If set, then use mount instead of pulling files from the server via BG protocol. */
	private static Boolean iDownloadFilesUsingMount;

	private Window iOwner;
	/**
	 * Every download request copies this into the worker it creates, so changing it later does not
	 * affect downloads already running.
	 */
	private File iDestinationFolder;

	public BG_TFileDownloader(Window aOwner, String aHost)
	{
		iOwner = aOwner;
	}

	public void setDestinationFolder(File aDestinationFolder)
	{
		iDestinationFolder = aDestinationFolder;
	}

	/**
	 * Downloads one file (a {@link BG_TURL}) asynchronously.
	 * <p>
	 * When the returned {@link Future} completes normally, the downloaded file is returned.
	 *
	 * @param aFile the file to download
	 * @return a {@link Future} for the download task
	 */
	public Future<List<BG_TURL>> downloadFileAsync(BG_TURL aFile)
	{
		// Passing -1 means the total size is unknown. The link-based worker can learn it later
		// from a downloading message. The mount-based worker keeps -1, so its downloading()
		// returns early and no byte progress is shown.
		return downloadFilesAsync(Collections.singletonList(aFile), -1l);
	}

	/**
	 * Downloads a list of files (a list of {@link BG_TURL}s) asynchronously.
	 * <p>
	 * When the returned {@link Future} completes normally, the downloaded files are returned.
	 *
	 * @param aFiles the files to download
	 * @param aTotalFileSize the total size of files or -1
	 * @return a {@link Future} for the download task
	 */
	public Future<List<BG_TURL>> downloadFilesAsync(List<BG_TURL> aFiles, long aTotalFileSize)
	{
		// Fails fast with a NullPointerException when no destination folder has been set, before
		// any worker or panel is created.
		Objects.requireNonNull(iDestinationFolder);

		SwingWorker<List<BG_TURL>, Void> downloader = null;
		// An empty list gets past this line, but the stage text below reads aFiles.get(0) and
		// throws IndexOutOfBoundsException. At least one file is therefore required.
		int nrOfFiles = aFiles.size();
		String message;
		if (nrOfFiles == 1)
			message = Loc.translate("applications.download.downloadingxfile", nrOfFiles);
		else
			message = Loc.translate("applications.download.downloadingxfiles", nrOfFiles);

		// Only the worker class differs between the two paths; the panel setup and the returned
		// Future are the same for both.
		if (shouldDownloadFilesUsingMount())
			downloader = new DownloadFilesUsingMountWorker(iOwner, aFiles, iDestinationFolder, aTotalFileSize);
		else
			downloader = new DownloadFilesWorker(iOwner, aFiles, iDestinationFolder, aTotalFileSize);

		BG_TSwingWorkerActivityPanel<List<BG_TURL>,Void> dlActivity = new BG_TSwingWorkerActivityPanel<List<BG_TURL>,Void>();
		dlActivity.setProgressDoubleSupported(true);
		dlActivity.getProgressBar().setMaximum(1000);
		dlActivity.setMessage(message);
		dlActivity.setStage(Loc.translate("applications.download.downloadingfile", aFiles.get(0).FileName()));
		dlActivity.setProgressInfo(" ");
		// The panel is bound to the worker before execute(), so it is already listening when the
		// first property change is fired.
		dlActivity.setSwingWorker(downloader);

		downloader.execute();

		dlActivity.requestAddActivity(iOwner);

		// The worker itself is returned as the Future, so cancel(true) on it interrupts the
		// background thread and get() yields the list of downloaded files.
		return downloader;
	}

	private static class DownloadFilesWorker extends SwingWorker<List<BG_TURL>, Void>
	{
		private Window iOwner;
		private List<BG_TURL> iFiles;
		private File iDestinationFolder;
		private long iTotalFileSize;

		/**
		 * Assigned in doInBackground and also read from DownloadObserver.update, which uses it to
		 * cancel the link when the thread has been interrupted.
		 */
		private NTF_IUploadLink iLink;

		private List<BG_TURL> iFilesDownloaded;
		/**
		 * Bytes received so far for the file in transfer. iTotalDownloadedFileSize holds the sum
		 * for files already completed, and the shown progress is the sum of the two.
		 */
		private long iLastDownloadedFileSize;
		private long iTotalDownloadedFileSize;

		public DownloadFilesWorker(Window aOwner, List<BG_TURL> aFiles, File aDestinationFolder, long aTotalFileSize)
		{
			iOwner = aOwner;
			iFiles = aFiles;
			iDestinationFolder = aDestinationFolder;
			iTotalFileSize = aTotalFileSize;

			iFilesDownloaded = new ArrayList<BG_TURL>();
		}

		/**
		 * Overridden method.
		 * Downloads the files in {@link #iFiles} to the folder at {@link #iDestinationFolder}.
		 * <p>
		 * Use {@link #get()} to get this method's return value.
		 *
		 * @return the downloaded files
		 */
		@Override
		protected List<BG_TURL> doInBackground() throws Exception
		{
			NTF_TProxy proxy = BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);
			DownloadObserver dlObserver = new DownloadObserver();
			// The observer passed here is the only route by which progress, completion and errors
			// come back from the link. It fills iFilesDownloaded and the size counters.
			iLink = proxy.GetUploadLink(dlObserver);

			try {
				long start = System.currentTimeMillis();
				// Cancellation is checked only between files, so a cancel during PullFile is
				// handled by the observer's interrupt check and not by this loop.
				for (int i=0; !isCancelled() && (i<iFiles.size()); ++i) {
					BG_TURL url = iFiles.get(i);
					Path tDest = new java.io.File(iDestinationFolder, url.FileName()).toPath();
					// Any existing file of the same name in the destination is removed first, so
					// an old copy cannot remain if the new transfer fails.
					Files.deleteIfExists(tDest);
					iLink.PullFile(url, iDestinationFolder);
				}
				System.out.println("Downloading files completed.");
				long duration = System.currentTimeMillis() - start;
				long kBps = duration > 0 ? iTotalDownloadedFileSize / duration : 0;
				System.out.println("Downloading files took " + duration + " ms ("+kBps+"kB/s)");

				return iFilesDownloaded;
			}
			finally {
				if (iLink != null) {
					// The link is closed on success, failure and cancellation alike.
					iLink.Close();
				}
			}
		}

		/**
		 * Overridden method.
		 * Called in the EDT after the SwingWorker has done its work.
		 */
		@Override
		protected void done()
		{
			// get() rethrows the outcome of doInBackground. Only an ExecutionException whose cause
			// is an Exception leads to an error dialog; a cause that is an Error is just printed.
			try {
				get();
			}
			catch (CancellationException ce) {
				// the swingworker was cancelled
			}
			catch (InterruptedException ie) {
				// the thread was interrupted
			}
			catch (ExecutionException ee) {
				ee.printStackTrace();
				Throwable t = ee.getCause();
				if (t instanceof Exception)
					Msg.err(iOwner, Loc.translate("applications.download.downloadfailed.message"), t.getLocalizedMessage());
			}
		}

		private void downloading(BG_TURL aURL, long aDownloadedFileSize, long aTotalFileSize)
		{
			if (aTotalFileSize <= 0)
				return;

			try {
				// Example: 3 MiB done out of 12 MiB gives progress 0.25, setProgress(25), and a
				// progress text built from "3.0" and "12.0" (MiB with one decimal).
				double progress = (double) aDownloadedFileSize / (double) aTotalFileSize;
				DecimalFormat twoDForm = new DecimalFormat("0.0");
				String progressInfo = Loc.translate("applications.download.downloadprogress", twoDForm.format(aDownloadedFileSize / Math.pow(1024.0, 2.0)), twoDForm.format(aTotalFileSize / Math.pow(1024.0, 2.0)));
				String stage = Loc.translate("applications.download.downloadingfile", aURL.FileName());
				setProgress((int) (100d * progress));
				firePropertyChange("progressDouble", 0.0, progress);
				firePropertyChange("stage", "", stage);
				firePropertyChange("progressInfo", "", progressInfo);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void downloaded(BG_TURL aURL, long aFileSize)
		{
			iFilesDownloaded.add(aURL);
			iTotalDownloadedFileSize += aFileSize;
			// Counts the files still to go, for example 5 files with 2 done gives 3 and the plural
			// message.
			int nrOfFiles = iFiles.size() - iFilesDownloaded.size();
			String message;
			if (nrOfFiles == 1)
				message = Loc.translate("applications.download.downloadingxfile", nrOfFiles);
			else
				message = Loc.translate("applications.download.downloadingxfiles", nrOfFiles);
			firePropertyChange("message", "", message);
		}

		private class DownloadObserver implements Observer
		{
			/**
			 * Receives state messages from the upload link
			 * to update the progress bar information.
			 */
			public void update(Observable aObserver, Object aArg)
			{
				// Thread.interrupted() also clears the interrupt flag, so the link is cancelled at
				// most once per interrupt. This only takes effect when update runs on the
				// interrupted thread.
				if (Thread.interrupted() && iLink != null) {
					// cancel the link when the worker thread was interrupted
					iLink.Cancel();
				}

				if (aArg == null)
					return;

				if (aArg instanceof Object[]) {
					Object[] messageParts = (Object[]) aArg;
					Integer state = (Integer) messageParts[0];
					if (NTF_IUploadLink.sStateDownloading.equals(state)) {
						BG_TURL url = (BG_TURL) messageParts[1];
						// A missing size counts as zero bytes for the current file.
						iLastDownloadedFileSize = messageParts[2] != null ? (Long)messageParts[2] : 0;
						// Only an unknown total (-1) is replaced, by the first non-null total
						// carried in slot 3; a total supplied by the caller is kept.
						if (iTotalFileSize == -1l) {
							// then the total size of files was not provided
							Long newTotalFileSize = (Long)messageParts[3];
							if (newTotalFileSize != null) {
								iTotalFileSize = newTotalFileSize;
							}
						}

						downloading(url, iTotalDownloadedFileSize + iLastDownloadedFileSize, iTotalFileSize);
					}
					else if (NTF_IUploadLink.sStateDownloaded.equals(state)) {
						BG_TURL url = (BG_TURL) messageParts[1];
						System.out.println("Downloading file " + url.FileName() + messageParts[2] + " completed.");
						// Moves the current file's bytes into the completed total and resets the
						// per-file counter, so the next file's progress starts from the new sum.
						long size = iLastDownloadedFileSize;
						iLastDownloadedFileSize = 0l;
						downloaded(url, size);
					}
					else if (NTF_IUploadLink.sErrDownloading.equals(state)) {
						BG_TURL url = (BG_TURL) messageParts[1];
						System.out.println("Downloading files failed. The file " + url.FileName() + " could not be downloaded.");
						Throwable t = (Throwable) messageParts[2];
						// Errors caused by interruption or cancellation are swallowed. Any other
						// error is rethrown as a RuntimeException from update, wrapping the
						// original cause.
						if (!(t instanceof ClosedByInterruptException || t instanceof CancellationException))
							throw new RuntimeException(Loc.translate("applications.download.downloadfailed.info", url.FileName()), t);
					}
					else if (NTF_IUploadLink.sErrClosing.equals(state)) {
						System.out.println("Closing the download link failed.");
					}
					else if (NTF_IUploadLink.sErrUnConnectable.equals(state)) {
						String msg = "Downloading files failed. One or more files or folders could not be downloaded because no connection could be established.";
						Throwable t = null;
						if (messageParts.length >= 2 && messageParts[2] instanceof Throwable) {
							t = (Throwable) messageParts[2];
						}

						if (t != null) {
							msg = msg + "\n" + t.getMessage();
						}
						System.out.println(msg);
						throw new RuntimeException(Loc.translate("applications.download.downloadfailed.noconnection.info2"), t);
					}

					// A non-null payload in slot 2 is fed back through update. A Throwable there
					// hits the ignore branch, an Integer is logged as a link state, and other
					// types such as Long fall through with no effect.
					if (messageParts.length >= 2 && messageParts[2] != null)
						update(aObserver, messageParts[2]);
				}
				else if (aArg instanceof Throwable) {
					// throwables are ignored here
				}
				else if (aArg instanceof Integer) {
					Integer state = (Integer) aArg;
					String msg = "";
					if (NTF_IUploadLink.sStateConnected.equals(state)) {
						msg = "Download link established.";
					}
					else if (NTF_IUploadLink.sStateClosing.equals(state)) {
						msg = "Closing the download link...";
					}
					else if (NTF_IUploadLink.sStateClosed.equals(state)) {
						msg = "Download link closed.";
					}
					else if (NTF_IUploadLink.sStateCompleted.equals(state)) {
						msg = "Downloading files completed.";
					}
					else if (NTF_IUploadLink.sErrIsClosed.equals(state)) {
						msg = "Download link is already closed.";
					}
					// An Integer state not matched above prints an empty line.
					System.out.println(msg);
				}
			}
		}
	}

	/**
	 * Copies each file directly from the local path that BGUtilities.CalcLocalFileSpec derives
	 * from its URL, with no link or observer involved. Progress is fired from the copy loop
	 * itself.
	 */
	private static class DownloadFilesUsingMountWorker extends SwingWorker<List<BG_TURL>, Void>
	{
		private Window iOwner;
		private List<BG_TURL> iFiles;
		private File iDestinationFolder;
		private long iTotalFileSize;

		private List<BG_TURL> iFilesDownloaded;
		private long iTotalDownloadedFileSize;

		public DownloadFilesUsingMountWorker(Window aOwner, List<BG_TURL> aFiles, File aDestinationFolder, long aTotalFileSize)
		{
			iOwner = aOwner;
			iFiles = aFiles;
			iDestinationFolder = aDestinationFolder;
			iTotalFileSize = aTotalFileSize;

			iFilesDownloaded = new ArrayList<BG_TURL>();
		}

		/**
		 * Overridden method.
		 * Downloads the files in {@link #iFiles} to the folder at {@link #iDestinationFolder}.
		 * <p>
		 * Use {@link #get()} to get this method's return value.
		 *
		 * @return the downloaded files
		 */
		@Override
		protected List<BG_TURL> doInBackground() throws Exception
		{
			long start = System.currentTimeMillis();
			for (int i=0; !isCancelled() && (i<iFiles.size()); ++i) {
				BG_TURL url = iFiles.get(i);
				String source = BGUtilities.CalcLocalFileSpec(url);
				File sourceFile = new File(source);
				File targetFile = new File(iDestinationFolder, url.FileName());
				Files.deleteIfExists(targetFile.toPath());
				// The source size is read before copying. After the copy it is added to the
				// running total, which then sets the base for the next file's progress.
				long size = java.nio.file.Files.size(sourceFile.toPath());

				download(sourceFile, targetFile, url);
				downloaded(url, size);
			}
			System.out.println("Downloading files completed.");
			long duration = System.currentTimeMillis() - start;
			// Bytes per millisecond is roughly kB/s. For example, 5,000,000 bytes in 2,000 ms
			// gives 2500, and a duration of 0 gives 0 instead of dividing by zero.
			long kBps = duration > 0 ? iTotalDownloadedFileSize / duration : 0;
			System.out.println("Downloading files took " + duration + " ms ("+kBps+"kB/s)");

			return iFilesDownloaded;
		}

		/**
		 * Overridden method.
		 * Called in the EDT after the SwingWorker has done its work.
		 */
		@Override
		protected void done()
		{
			try {
				get();
			}
			catch (CancellationException ce) {
				// the swingworker was cancelled
			}
			catch (InterruptedException ie) {
				// the thread was interrupted
			}
			catch (ExecutionException ee) {
				ee.printStackTrace();
				Throwable t = ee.getCause();
				if (t instanceof Exception)
					Msg.err(iOwner, Loc.translate("applications.download.downloadfailed.message"), t.getLocalizedMessage());
			}
		}

		private void download(File aSourceFile, File aTargetFile, BG_TURL aURL) throws Exception
		{
			// Both streams close even if a read or write fails. A failure propagates to
			// doInBackground and stops the remaining files.
			try (FileInputStream fis = new FileInputStream(aSourceFile); FileOutputStream fos = new FileOutputStream(aTargetFile)) {
				long fileSize = 0;
				byte[] byteArray = new byte[8192];
				int bytes = 0;
				// read returns -1 at end of file. Progress is fired after every chunk of at most
				// 8192 bytes, using the completed total plus the bytes of this file so far.
				while ((bytes = fis.read(byteArray)) > 0) {
					fos.write(byteArray, 0, bytes);
					fileSize += bytes;
					downloading(aURL, iTotalDownloadedFileSize + fileSize, iTotalFileSize);
				}
				System.out.println("Downloading file " + aURL.FileName() + " completed.");
			}

			// Copying the timestamps is best effort: any failure is printed and the copied file is
			// kept. Because all three setters share one try, a failure in an earlier setter skips
			// the later ones.
			try {
				// try to set the creation time, last modified time and last access time to the source-file's time
				Path targetPath = aTargetFile.toPath();
				BasicFileAttributes attributes = Files.readAttributes(aSourceFile.toPath(), BasicFileAttributes.class);
				Files.setAttribute(targetPath, "creationTime", attributes.creationTime());
				Files.setLastModifiedTime(targetPath, attributes.lastModifiedTime());
				Files.setAttribute(targetPath, "lastAccessTime", attributes.lastAccessTime());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void downloading(BG_TURL aURL, long aDownloadedFileSize, long aTotalFileSize)
		{
			if (aTotalFileSize <= 0)
				return;

			try {
				double progress = (double) aDownloadedFileSize / (double) aTotalFileSize;
				DecimalFormat twoDForm = new DecimalFormat("0.0");
				String progressInfo = Loc.translate("applications.download.downloadprogress", twoDForm.format(aDownloadedFileSize / Math.pow(1024.0, 2.0)), twoDForm.format(aTotalFileSize / Math.pow(1024.0, 2.0)));
				String stage = Loc.translate("applications.download.downloadingfile", aURL.FileName());
				setProgress((int) (100d * progress));
				firePropertyChange("progressDouble", 0.0, progress);
				firePropertyChange("stage", "", stage);
				firePropertyChange("progressInfo", "", progressInfo);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void downloaded(BG_TURL aURL, long aFileSize)
		{
			iFilesDownloaded.add(aURL);
			iTotalDownloadedFileSize += aFileSize;
			int nrOfFiles = iFiles.size() - iFilesDownloaded.size();
			String message;
			if (nrOfFiles == 1)
				message = Loc.translate("applications.download.downloadingxfile", nrOfFiles);
			else
				message = Loc.translate("applications.download.downloadingxfiles", nrOfFiles);
			firePropertyChange("message", "", message);
		}
	}

	/**
	 * Should files be downloaded using mount or BG protocol?
	 * Mount is the default unless otherwise specified.
	 *
	 * @return TRUE to use mount (DEFAULT), FALSE to use bg protocol
	 */
	private static synchronized boolean shouldDownloadFilesUsingMount()
	{
		// The result is computed on the first call and then reused for the life of the process;
		// synchronized keeps concurrent first calls from computing it twice.
		if (iDownloadFilesUsingMount == null) {
			// The system property set to "1" forces the link path without consulting the
			// configuration.
			if ("1".equals(System.getProperty("bgm.usetunnel")))
				iDownloadFilesUsingMount = Boolean.FALSE;
			else {
				try {
					// A missing value or an illegal path leaves the field null without logging. A
					// value that is not a Boolean fails the cast, which is printed and also leaves
					// it null.
					iDownloadFilesUsingMount = (Boolean)BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class).Get("Resources/PilotPlus/FileSelector/DownloadFilesUsingMount");
				}
				catch (CFS_TProxy.CFS_EValueNotSet ns) {
				}
				catch (CFS_TProxy.CFS_EIllegalPath ip) {
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Every case that left no value, including a null returned by Get, falls back to
				// the mount path.
				if (iDownloadFilesUsingMount == null)
					iDownloadFilesUsingMount = true;
			}
		}
		return iDownloadFilesUsingMount;
	}

}
