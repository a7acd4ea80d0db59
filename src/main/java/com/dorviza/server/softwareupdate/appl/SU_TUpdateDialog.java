/*
 * Drives a client-application update through three SwingWorker phases, each started by the DONE
 * state event of the one before. First it gathers the list of changed files from the server, then
 * downloads them into a temporary folder, and, after the user confirms, installs them into the
 * client application folder. The file list and its total size, set when gathering ends, are shared
 * by the downloader, the progress display and the installer. A failed phase, a cancelled download
 * and a finished install all end by deleting the temporary folder and relaunching the client
 * application.
 */
package com.dorviza.server.softwareupdate.appl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.server.softwareupdate.utl.SU_TUpdateRecord;
import com.dorviza.server.softwareupdate.utl.SU_TUpdateUtils;
import com.dorviza.server.softwareupdate.utl.SU_TWindowsUtils;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class SU_TUpdateDialog extends BG_TProgressDialog {

	private String iClientAppName;

	private String iServerHost;

	/**
	 * When true, every server URL is built as HTTPS on port 443, and iPort and iUseHttps are
	 * ignored.
	 */
	private boolean iTunneling;

	private int iPort;

	private boolean iUseHttps;

	/**
	 * Set by createTempFolder once gathering succeeds; null before that.
	 */
	private File iTempFolder;

	private File iClientAppFolder;

	private File iClassesFolder;

	private File iBinFolder;

	private String[] iLocalFolders;

	private String[] iServerFolders;

	/**
	 * Command run by relaunchClientApp, with iBinFolder as its working directory.
	 */
	private String[] iLaunchClientAppCommand;

	/**
	 * Replaced by the gatherer's list; the same list object is then handed to both the downloader
	 * and the installer.
	 */
	private List<SU_TUpdatedFileInfo> iUpdatedFiles = new ArrayList<>();

	/**
	 * Sum of the declared sizes of iUpdatedFiles, in bytes; null until gathering succeeds, and
	 * used as the divisor for download progress.
	 */
	private Long iTotalFileSizeOfUpdatedFiles;

	/**
	 * Each worker is created only when its phase starts, so a null iInstaller in cancel means
	 * installation has not begun.
	 */
	private SU_TUpdateInfoGatherer iInfoGatherer;

	private SU_TUpdateDownloader iDownloader;

	private SU_TUpdateInstaller iInstaller;

	public SU_TUpdateDialog(String aClientAppName, String aServerHost, boolean aDoTunneling, int aPort,
			boolean aUseHttps, File aClientAppFolder, File aClassesFolder, File aBinFolder,
			String[] aLaunchClientAppCommand) {
		super(null);
		if (BG_TSystem.WINDOWS) {
			setIconImages(getDefaultIconImages());
		}
		iClientAppName = aClientAppName;
		iServerHost = aServerHost;
		iTunneling = aDoTunneling;
		iPort = aPort;
		iUseHttps = aUseHttps;
		iClientAppFolder = aClientAppFolder;
		iClassesFolder = aClassesFolder;
		iBinFolder = aBinFolder;
		// The local folder list depends on whether the classes folder name ends in "dbg".
		iLocalFolders = SU_TUpdateUtils.getLocalFolders(iClassesFolder.getName().endsWith("dbg"));
		iServerFolders = SU_TUpdateUtils.getServerFolders();
		iLaunchClientAppCommand = aLaunchClientAppCommand;
		// Runs last because the title reads iClientAppName.
		initialize();
	}

	/**
	 * Starts only the first phase; the others chain from worker completion events, so this returns
	 * at once.
	 */
	public void startUpdate() {
		gatherInformation();
	}

	@Override
	public void yes() {
		// installUpdates only starts the installer worker; installingUpdatesDone later relaunches
		// the client and disposes the dialog.
		installUpdates();
		// to close the dialog
		super.yes();
	}

	@Override
	public void cancel() {
		// Cancelling with interruption still moves the downloader to DONE, so
		// downloadingUpdatesDone then runs with isCancelled true. It skips the error message but
		// still deletes the temporary folder, relaunches the client and disposes the dialog.
		if (iDownloader != null && !iDownloader.isDone()) {
			// download updates
			iDownloader.cancel(true);
			super.cancel();
		} else if (iDownloader != null && iDownloader.isDone() && !iDownloader.isCancelled() && iInstaller == null) {
			// download updates done, waiting for user to start installation
			deleteTempFolder();
			relaunchClientApp();
			dispose();
		} else {
			// gather information
			super.cancel();
		}
	}

	private void initialize() {
		setTitle(Loc.translate("su.update.title", iClientAppName));
		setModal(false);
		// Closing the window does nothing, so closing happens only through the dialog's own
		// buttons and handlers.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setMessage(Loc.translate("su.update.gatheringinformation"));
		// A 0 to 1000 range lets download progress show tenths of a percent; the bar stays
		// indeterminate while gathering.
		getProgressBar().setMaximum(1000);
		getProgressBar().setIndeterminate(true);
		setProgressInfo(" ");
		// The install button stays hidden until a download succeeds, and cancel stays disabled
		// until downloading starts.
		getYesButton().setVisible(false);
		getYesButton().setEnabled(false);
		getYesButton().setText(Loc.translate("su.update.installandrelaunch"));
		getCancelButton().setVisible(true);
		getCancelButton().setEnabled(false);
		pack();
		setLocationRelativeTo(null);
	}

	private void gatherInformation() {
		SU_TUtils.logInfo("Gathering information...");
		iInfoGatherer = new SU_TUpdateInfoGatherer(iServerHost, iTunneling, iPort, iUseHttps, iServerFolders);
		// SwingWorker delivers property changes on the event dispatch thread, so the handlers may
		// update Swing components directly.
		iInfoGatherer.addPropertyChangeListener(new InfoGathererPropertyChangeHandler());
		iInfoGatherer.execute();
	}

	private void gatheringInformationDone() {
		SU_TUpdateInfo updateInfo = null;
		try {
			// get is called only on a completed, uncancelled worker, so it does not block;
			// failures inside doInBackground arrive as ExecutionException and leave updateInfo
			// null.
			if (iInfoGatherer.isDone() && !iInfoGatherer.isCancelled()) {
				updateInfo = iInfoGatherer.get();
			}
		} catch (InterruptedException e) {
			SU_TUtils.logError(e.getMessage(), e);
		} catch (ExecutionException e) {
			SU_TUtils.logError(e.getMessage(), e);
		}
		// A non-null result may still hold an empty list, in which case the downloader reports
		// failure.
		if (updateInfo != null) {
			iUpdatedFiles = updateInfo.getUpdatedFiles();
			iTotalFileSizeOfUpdatedFiles = updateInfo.getTotalFileSizeOfUpdatedFiles();
			createTempFolder();
			downloadUpdates();
		} else {
			deleteTempFolder();
			Msg.err(this,
					Loc.translate("su.update.downloadfailed.couldnotbereached.message",
							iClientAppName),
					Loc.translate("su.update.downloadfailed.couldnotbereached.info", iServerHost),
					Loc.translate("su.update.relaunch"));
			// Relaunches the current client and then ends this whole process.
			relaunchClientApp();
			System.exit(0);
		}
	}

	private void downloadUpdates() {
		URL serverClientFolder = getServerClientFolderURL();
		SU_TUtils.logInfo("Download updates from: " + serverClientFolder);
		SU_TUtils.logInfo("Download updates to: " + iTempFolder);
		setMessage(Loc.translate("su.update.downloading"));
		getProgressBar().setIndeterminate(false);
		// Cancel becomes usable from here on, and cancel() then interrupts the downloader.
		getCancelButton().setEnabled(true);
		// The progress handler divides by iTotalFileSizeOfUpdatedFiles, which
		// gatheringInformationDone set just before this call.
		iDownloader = new SU_TUpdateDownloader(serverClientFolder, iTempFolder, iUpdatedFiles);
		iDownloader.addPropertyChangeListener(new DownloaderPropertyChangeHandler());
		iDownloader.execute();
	}

	private void downloadingUpdatesDone() {
		boolean downloadingSucceeded = false;
		try {
			if (iDownloader.isDone() && !iDownloader.isCancelled()) {
				downloadingSucceeded = iDownloader.get();
			}
		} catch (InterruptedException e) {
			SU_TUtils.logError(e.getMessage(), e);
		} catch (ExecutionException e) {
			SU_TUtils.logError(e.getMessage(), e);
		}
		// Success only puts the dialog into a waiting state; installation starts when the user
		// presses the yes button.
		if (downloadingSucceeded) {
			setMessage(Loc.translate("su.update.readytoinstall"));
			getProgressBar().setVisible(false);
			setProgressInfo(" ");
			getYesButton().setVisible(true);
			getYesButton().setEnabled(true);
		} else {
			deleteTempFolder();
			// A user cancellation ends silently, without an error message.
			if (!iDownloader.isCancelled()) {
				Msg.err(this, Loc.translate("su.update.downloadfailed.message", iClientAppName),
						Loc.translate("su.update.downloadfailed.info"), Loc.translate("su.update.relaunch"));
			}
			relaunchClientApp();
			dispose();
		}
	}

	private void installUpdates() {
		SU_TUtils.logInfo("Install updates from: " + iTempFolder);
		SU_TUtils.logInfo("Install updated files to: " + iClientAppFolder);
		setMessage(Loc.translate("su.update.installing"));
		getProgressBar().setVisible(true);
		getProgressBar().setIndeterminate(true);
		getYesButton().setEnabled(false);
		// Cancel is hidden for the rest of the run, so installation cannot be interrupted from the
		// dialog.
		getCancelButton().setVisible(false);
		getCancelButton().setEnabled(false);
		iInstaller = new SU_TUpdateInstaller(iTempFolder, iClientAppFolder, iLocalFolders, iServerFolders,
				iUpdatedFiles);
		iInstaller.addPropertyChangeListener(new InstallerPropertyChangeHandler());
		iInstaller.execute();
	}

	private void installingUpdatesDone() {
		boolean installingSucceeded = false;
		try {
			if (iInstaller.isDone() && !iInstaller.isCancelled()) {
				installingSucceeded = iInstaller.get();
			}
		} catch (InterruptedException e) {
			SU_TUtils.logError(e.getMessage(), e);
		} catch (ExecutionException e) {
			SU_TUtils.logError(e.getMessage(), e);
		}
		// The version update and relaunch below run whether installation succeeded or not.
		deleteTempFolder();
		if (!installingSucceeded && !iDownloader.isCancelled()) {
			Msg.err(this, Loc.translate("su.update.installfailed.message", iClientAppName),
					Loc.translate("su.update.installfailed.info"), Loc.translate("su.update.relaunch"));
		}
		updateClientAppVersion();
		relaunchClientApp();
		dispose();
	}

	private void updateClientAppVersion() {
		SU_TUtils.logInfo("Updating the version of the " + iClientAppName + " application...");
		try {
			SU_TUpdateRecord updateRecord = SU_TUpdateRecord.get(iClassesFolder);
			String buildNumber = updateRecord.getBuildNumber();
			String buildDate = updateRecord.getBuildDate();
			String kitInstalled = updateRecord.getInstallDate();
			String majorVersion = updateRecord.getMajorVersion();
			String name = updateRecord.getProductTreeName();
			// Takes everything from the last lowercase "v" to the end, e.g. "Product v21" gives
			// "v21". A name without "v" makes substring throw, and the catch below logs it and
			// skips the registry writes.
			String minorVersion = name.substring(name.lastIndexOf("v"), name.length());
			// Registry values are written only on Windows; other platforms only log the version.
			if (!BG_TSystem.MAC_OS_X && BG_TSystem.WINDOWS) {
				String keyName = getClientAppRegistryKey(minorVersion);
				// -2147483646 is HKEY_LOCAL_MACHINE
				SU_TWindowsUtils.writeStringValueToRegistry(-2147483646, keyName, "Build", buildNumber);
				SU_TWindowsUtils.writeStringValueToRegistry(-2147483646, keyName, "KitDate", buildDate);
				SU_TWindowsUtils.writeStringValueToRegistry(-2147483646, keyName, "KitInstalled",
						kitInstalled);
			}
			SU_TUtils.logInfo("Updating the version of the " + iClientAppName + " application done.");
			SU_TUtils.logInfo(
					"Current version of the " + iClientAppName + ": " + majorVersion + " (" + minorVersion + ") "
							+ "build " + buildNumber + " (" + buildDate + ")");
		} catch (Exception e) {
			// Any failure here is only logged and does not stop the relaunch that follows.
			SU_TUtils.logError("Updating the version of the " + iClientAppName + " application failed.", e);
		}
	}

	private void relaunchClientApp() {
		SU_TUtils.logInfo("Relaunching the " + iClientAppName + " application...");
		SU_TUtils.logInfo(Arrays.toString(iLaunchClientAppCommand));
		try {
			// A null environment makes the new process inherit this one's environment; the child
			// process is not waited on.
			Runtime.getRuntime().exec(iLaunchClientAppCommand, null, iBinFolder);
		} catch (Exception e) {
			SU_TUtils.logError("Failed to relaunch the " + iClientAppName + " application", e);
		}
	}

	private void createTempFolder() {
		try {
			SU_TUtils.logInfo("Creating temporary folder...");
			iTempFolder = SU_TUtils.createTempFolder();
			SU_TUtils.logInfo("Creating temporary folder done.");
		} catch (IOException e) {
			SU_TUtils.logError("Creating temporary folder failed.", e);
		}
	}

	private void deleteTempFolder() {
		// The null check lets failure paths call this before any folder exists.
		if (iTempFolder != null) {
			SU_TUtils.deleteFolder(iTempFolder);
		}
	}

	private void updateProgressBar(int aProgress) {
		getProgressBar().setValue(aProgress);
	}

	private void updateProgressInfo(long aDownloadedBytes) {
		DecimalFormat df = new DecimalFormat("0.0");
		// Shows megabytes with one decimal by dividing by 1024²: 5,242,880 of 20,971,520 bytes
		// display as "5.0" and "20.0".
		setProgressInfo(Loc.translate("su.update.downloadprogress",
				df.format(aDownloadedBytes / Math.pow(1024, 2)),
				df.format(iTotalFileSizeOfUpdatedFiles / Math.pow(1024, 2))));
	}

	private URL getServerClientFolderURL() {
		URL url = null;
		try {
			if (iTunneling) {
				url = URI.create("https://" + iServerHost + ":443" + "/client/").toURL();
			} else {
				url = URI.create((iUseHttps ? "https://" : "http://") + iServerHost + ":" + iPort + "/client/")
						.toURL();
			}
		} catch (MalformedURLException e) {
			SU_TUtils.logError(e.getMessage(), e);
		}
		// Null when the URL cannot be formed; the error is only logged.
		return url;
	}

	private String getClientAppRegistryKey(String aMinorVersion) {
		// On 64-bit systems the key sits under Wow6432Node, the registry view Windows keeps for
		// 32-bit programs; the minor version string, such as "v21", selects the subkey.
		if (BG_TSystem.ARCH_64) {
			return "SOFTWARE\\Wow6432Node\\Barco Graphics\\fastservercltnt\\" + aMinorVersion + "\\BP";
		}
		return "SOFTWARE\\Barco Graphics\\fastservercltnt\\" + aMinorVersion + "\\BP";
	}

	private static List<Image> getDefaultIconImages() {
		return Arrays.asList(BG_TImageIcon.LoadImageFor("f_automationengine_16").getImage(),
				BG_TImageIcon.LoadImageFor("f_automationengine_32").getImage(),
				BG_TImageIcon.LoadImageFor("f_automationengine_64").getImage(),
				BG_TImageIcon.LoadImageFor("f_automationengine_128").getImage());
	}

	private class InfoGathererPropertyChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// SwingWorker signals DONE on success, failure and cancellation alike, so the
			// completion method must tell these apart itself.
			if ("state".equals(evt.getPropertyName()) && (evt.getNewValue() == SwingWorker.StateValue.DONE)) {
				gatheringInformationDone();
			}
		}

	}

	private class DownloaderPropertyChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("downloaded".equals(evt.getPropertyName())) {
				long downloadedBytes = (Long) evt.getNewValue();
				// Scales the cumulative bytes to the bar's 0 to 1000 range: 5,242,880 of
				// 20,971,520 bytes gives 0.25 × 1000 = 250. The double cast keeps the division
				// from truncating to zero.
				int progress = (int) ((double) downloadedBytes / iTotalFileSizeOfUpdatedFiles * 1000);
				updateProgressBar(progress);
				updateProgressInfo(downloadedBytes);
			} else if ("state".equals(evt.getPropertyName()) && (evt.getNewValue() == SwingWorker.StateValue.DONE)) {
				downloadingUpdatesDone();
			}
		}

	}

	private class InstallerPropertyChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("progress".equals(evt.getPropertyName())) {
				// The installer's standard SwingWorker progress value is applied to the bar as is.
				getProgressBar().setValue((Integer) evt.getNewValue());
			} else if ("state".equals(evt.getPropertyName()) && (evt.getNewValue() == SwingWorker.StateValue.DONE)) {
				installingUpdatesDone();
			}
		}

	}

	/**
	 * Defines a class from bytes read from a URL instead of from the class path; classes it refers
	 * to are resolved through the parent loader.
	 */
	public class ExternalClassLoader extends ClassLoader {

		public ExternalClassLoader(ClassLoader parent) {
			super(parent);
		}

		public Class<?> loadClass(URL aClassURL, String aClassName) {
			try {
				InputStream bytecodeInputStream = aClassURL.openConnection().getInputStream();
				ByteArrayOutputStream bytecodeArrayOutputStream = new ByteArrayOutputStream();
				// Copies the stream one byte at a time until read returns -1 at the end of the
				// stream.
				int next = bytecodeInputStream.read();
				while (next != -1) {
					bytecodeArrayOutputStream.write(next);
					next = bytecodeInputStream.read();
				}
				bytecodeInputStream.close();
				byte[] jb = bytecodeArrayOutputStream.toByteArray();
				// aClassName must match the name inside the bytes, or defineClass throws
				// NoClassDefFoundError, which is not caught here.
				return defineClass(aClassName, jb, 0, jb.length);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null means reading failed, after the stack trace was printed to standard error.
			return null;
		}
	}

}
