package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * This class is responsible for duplicating a file or a folder on the server.
 */
public class BG_TFileDuplicator {

	private String iHost;
	private Window iOwner;

	/**
	 * This function checks whether a duplicate filename is already present in the directory, and if so
	 * notifies the user that duplicate filename is present and asks the user whether to continue with
	 * overwrite.
	 *
	 * @param owner         the window where this message should be shown
	 * @param url           the url of the file/folder selected to duplicate
	 * @param duplicateName the filename to be duplicated
	 * 
	 *@return true if there is no duplicate filename conflict or the user chose to overwrite.
	 *@return false if the user declined to overwrite or the check failed.
	 */
	public static boolean isDuplicateAllowedByUser(Window owner, BG_TURL url, String duplicateName) {
        boolean okToDuplicate = true;
		try {
			NTF_TProxy notifyProxy = BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);
			
			List<String> duplicateAlreadyExist = new ArrayList<String>(1);
			duplicateAlreadyExist.add(duplicateName);
			// The check runs in the parent folder of url because the duplicate is created beside
			// the original; a non-empty result means the name is already taken.
			Vector<String> existingFiles = notifyProxy.VerifyOverwrite(url.Parent(), duplicateAlreadyExist);
			if (existingFiles != null && !existingFiles.isEmpty()) {
				String msg = Loc.translate("applications.message.replacewithcopy", duplicateAlreadyExist.get(0));
				String info = Loc.translate("applications.info.replacewithcopy");
				String caption = Loc.translate("applications.caption.REPLACE");
				int res = Msg.yesc(owner, msg, info, caption);
				// Only answer 2 blocks the duplicate; every other answer proceeds to overwrite the
				// existing entry.
				if (res == 2) {
					okToDuplicate = false;
				}// any other answer continues with the overwrite
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String caption = Loc.translate("applications.message.duplicatefailed");
			Msg.err(owner, caption, ex.getLocalizedMessage());
			okToDuplicate = false;
		}
        return okToDuplicate;
	}

	/**
	 * Creates a new object that can be used for duplicating a file or a folder, possibly recursively.
	 *
	 * @param iOwner the window to which the activity window will belong.
	 * @param iHost  the host on which the file or folder should be duplicated.
	 */
	public BG_TFileDuplicator(Window iOwner, String iHost) {
		this.iOwner = iOwner;
		this.iHost = iHost;
	}

	/**
	 * Asynchronously duplicates a file on the server with the provided name.
	 *
	 * @param iItem    the URL of the file that should be duplicated.
	 * @param iNewName the name to use for the duplicated file.
	 * @return a <code>CompletableFuture</code> that eventually will contain the <code>BG_TURL</code>s of the
	 * duplicated files.
	 */
	public CompletableFuture<List<BG_TURL>> duplicateFileAsync(BG_TURL iItem, String iNewName) {
		// Type byte 1 means file and 0 means folder; DuplicateItemPanel rejects any other value.
		return duplicateItemAsync(iItem, (byte) 1, iNewName);
	}

	/**
	 * Asynchronously duplicates a folder on the server with the provided name.
	 *
	 * @param iItem    the URL of the folder that should be duplicated.
	 * @param iNewName the name to use for the duplicated folder.
	 * @return a <code>CompletableFuture</code> that eventually will contain the <code>BG_TURL</code>s of the
	 * duplicated files.
	 */
	public CompletableFuture<List<BG_TURL>> duplicateFolderAsync(BG_TURL iItem, String iNewName) {
		return duplicateItemAsync(iItem, (byte) 0, iNewName);
	}

	private CompletableFuture<List<BG_TURL>> duplicateItemAsync(BG_TURL iItem, byte iType, String iNewName) {
		// Without "files.manage" this returns null instead of a future, so callers must check for
		// null before chaining on the result.
		if (!BG_TPerm.UAR("files.manage")) {
			BG_EUARException.Msg(iOwner, new BG_EUARException("files.manage"));
			return null;
		}

		CompletableFuture<List<BG_TURL>> result = new CompletableFuture<List<BG_TURL>>();
		DuplicateItemPanel activityPanel = new DuplicateItemPanel(iType);
		DuplicateItemWorker swingWorker = new DuplicateItemWorker(activityPanel, iItem, iNewName, result);
		activityPanel.setSwingWorker(swingWorker);
		// The worker starts before the panel is shown, so progress events may arrive before the
		// panel is added to the owner.
		swingWorker.execute();
		activityPanel.requestAddActivity(iOwner);

		return result;
	}

	private class DuplicateItemPanel extends BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> {

		/**
		 * Creates a new activity panel for duplicating an item.
		 *
		 * @param iType 1 for a file, 0 for a folder
		 */
		public DuplicateItemPanel(byte iType) {
			String stage = null;
			if (iType == 1) {
				stage = Loc.translate("applications.stage.preparingduplicatefile");
			} else if (iType == 0) {
				stage = Loc.translate("applications.stage.preparingduplicatefolder");
			} else {
				throw new IllegalArgumentException("Unknown type: " + iType);
			}
			setMessage(Loc.translate("applications.message.preparing"));
			setStage(stage);
			getProgressBar().setIndeterminate(true);
		}

		/**
		 * Cancelling only raises a flag; the copy in progress finishes and the loop stops before
		 * the next file.
		 */
		@Override
		public void cancel() {
			((DuplicateItemWorker) getSwingWorker()).stop();
		}
	}

	/**
	 * Builds the list of files to copy, creating destination folders on the way, then copies them
	 * one at a time while reporting progress to the panel.
	 */
	private class DuplicateItemWorker extends SwingWorker<List<BG_TURL>, Void> {
		private boolean iStopped = false;
		private BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> iActivityPanel;
		private BG_TURL iItem;
		private String iNewName;
		private CompletableFuture<List<BG_TURL>> iResult;

		/**
		 * Creates a new Swing worker for duplicating an item.
		 *
		 * @param iActivityPanel the swing worker activity that the <code>DuplicateItemWorker</code> should
		 *                       update with progress information.
		 * @param iItem          the URL of the item that should be duplicated.
		 * @param iNewName       the name to use for the duplicated item.
		 * @param iResult        the <code>CompletableFuture</code> that should be completed with the <code>URL
		 *                       </code>s of the duplicated files.
		 */
		public DuplicateItemWorker(BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> iActivityPanel,
				BG_TURL iItem, String iNewName, CompletableFuture<List<BG_TURL>> iResult) {
			this.iActivityPanel = iActivityPanel;
			this.iItem = iItem;
			this.iNewName = iNewName;
			this.iResult = iResult;
		}

		public void stop() {
			iStopped = true;
		}

		@Override
		protected List<BG_TURL> doInBackground() throws Exception {
			List<BG_TURL> filesToMove = new ArrayList<BG_TURL>();

			// Each run opens its own connection to iHost, and the finally block cancels it.
			FS_TProxy proxy = new FS_TProxy(iHost);
			try {
				final List<DuplicateItemInfo> filesToDuplicate = getFilesToDuplicate(iItem,
						iNewName, proxy);

				// Determine total number of bytes we need to copy.
				long totalBytesToCopy = 0;
				for (DuplicateItemInfo duplicateItemInfo : filesToDuplicate) {
					// Only plain files are in the list, so folders add nothing to the total.
					totalBytesToCopy += duplicateItemInfo.getFileInfo().GetSize();
				}

				// Copy files
				DecimalFormat format = new DecimalFormat("0.0");
				long bytesCopiedSoFar = 0;
				for (int i = 0; i < filesToDuplicate.size(); i++) {
					final DuplicateItemInfo duplicateItemInfo = filesToDuplicate.get(i);
					BG_TFileInfo fileInfo = duplicateItemInfo.getFileInfo();
					final long numBytes = (long) fileInfo.GetSize();
					final BG_TURL tempFileName = fileInfo.GetURL();
					BG_TURL targetFileName = duplicateItemInfo.getDestination();
					// The count includes the file about to be copied, so the last file shows the
					// single-file message.
					int remaining = filesToDuplicate.size() - i;
					// Bytes shown in MB with one decimal, e.g. 1572864 / 1024² = 1.5 → "1.5".
					String numCopiedMBs = format.format(bytesCopiedSoFar / Math.pow(1024, 2));
					String numberOfMBs = format.format(totalBytesToCopy / Math.pow(1024, 2));
					String message;
					if (remaining == 1) {
						message = Loc.translate("applications.duplicate.duplicating1file");
					} else {
						message = Loc.translate("applications.duplicate.duplicatingxfiles", remaining);
					}
					firePropertyChange("message", "", message);
					firePropertyChange("stage", "",
							Loc.translate("applications.duplicate.duplicatingfile", tempFileName.FileName()));
					firePropertyChange("progressInfo", "", Loc
							.translate("applications.duplicate.duplicateprogress", numCopiedMBs, numberOfMBs));

					// Check if we should stop.
					if (iStopped) {
						break;
					}

					// A failed file is reported and left out of the result, but the loop continues
					// with the next file.
					try {
						if (proxy.CopyTheFileEx(fileInfo.GetURL(),
								targetFileName, false)) {
							filesToMove.add(targetFileName);
						} else {
							throw new RuntimeException("Duplicate failed");
						}
					} catch (Exception e) {
						// Handle the duplicate for the individual file that fails
						e.printStackTrace();
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								final String fileName = tempFileName.FileName();
								// The panel is added to the activity window first so that
								// getWindowAncestor finds a parent window for the error dialog;
								// invokeAndWait keeps the worker waiting until this has run.
								BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
								Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),
										Loc.translate(
												"applications.message.couldnotduplicateitem",
												fileName),
										Loc.translate("applications.info.couldnotduplicateitem"));
							}
						});
					}
					// Failed files still count as processed, so the progress total is reached even
					// when some copies fail.
					bytesCopiedSoFar += numBytes;
				}

			} finally {
				if (proxy != null) {
					proxy.CancelConnection();
				}
			}
			return filesToMove;
		}

		@Override
		protected void done() {
			try {
				// get() rethrows a failure from doInBackground, and the future is then completed
				// exceptionally with it.
				List<BG_TURL> moveDestinations = get();
				iResult.complete(moveDestinations);
			} catch (Exception e) {
				e.printStackTrace();
				iResult.completeExceptionally(e);
			}
		}

		// Helper function to retrieve the
		// DuplicateItemInfo for each file
		private List<DuplicateItemInfo> getFilesToDuplicate(BG_TURL fileName, String iDuplicateName,
				FS_TProxy proxy) throws Exception {

			BG_TFileInfo fileInfo = getFileInfo(fileName, proxy);

			List<DuplicateItemInfo> filesToDuplicate = new ArrayList<DuplicateItemInfo>(1);
			// The destination is a sibling of the source in the same parent folder, under the new
			// name.
			addFilesToDuplicate(filesToDuplicate, fileInfo, fileName.Parent()
					.Child(iDuplicateName), proxy);
			return filesToDuplicate;
		}

		private BG_TFileInfo getFileInfo(final BG_TURL fileName, FS_TProxy proxy) throws Exception {
			BG_TFileInfo fileInfo = null;

			Hashtable<Object, Object> list = new Hashtable<Object, Object>();
			// Only "BasicInfo" is requested; the null marker is a placeholder value for the key.
			list.put("BasicInfo", BG_TAnyNull.sInstance);

			Hashtable result = proxy.Query(fileName, list, false);
			// A null reply is reported to the user and yields a null file info.
			if (result != null) {
				fileInfo = (BG_TFileInfo) result.get("BasicInfo");
			} else {
				System.out.println(
						"Duplicating " + fileName + " failed. Could not get BasicInfo.");
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
						Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel),
								Loc.translate(
										"applications.message.couldnotduplicateitem",
										fileName.FileName()),
								Loc.translate("applications.info.fileismissing"));
					}
				});
			}
			return fileInfo;
		}

		private void addFilesToDuplicate(List<DuplicateItemInfo> duplicateItemInfoList,
				BG_TFileInfo fileInfo, BG_TURL duplicateFilename, FS_TProxy proxy) throws Exception {
			// Type 0 is a folder. The folder is created while the list is being built, before any
			// file copy, so nested destinations exist by the time files are copied.
			if (fileInfo.GetType() == 0) { // folder
				try {
					proxy.CreateFolder(duplicateFilename.Parent(), duplicateFilename.FileName(),
							fileInfo.GetURL());
				} catch (BG_EException e) {
					boolean ignoreException = false;
					// Only the "already exists" failure is silenced; other BG_EExceptions are
					// printed but the walk still descends into the children.
					if ("FS_ECouldNotCreateFolder".equals(e.GetSubClassName())) {
						String message = e.GetMessage();
						if (message != null && message.contains(
								"Cannot create a file when that file already exists")) {
							// Ignore this one error: the destination folder already exists.
							ignoreException = true;
						}
					}

					if (!ignoreException) {
						e.printStackTrace();
					}
				}

				Vector queryResults = proxy.Children(fileInfo.GetURL(), "*", "*", false,
						0, false, true).toVector();
				for (Object queryResult : queryResults) {
					BG_TFileInfo subFile = (BG_TFileInfo) queryResult;
					addFilesToDuplicate(duplicateItemInfoList, subFile,
							duplicateFilename.Child(subFile.GetURL().FileName()),
							proxy);
				}
			} else {
				// Only files are queued; empty folders are recreated but add no entry.
				duplicateItemInfoList.add(new DuplicateItemInfo(fileInfo, duplicateFilename));
			}
		}
	}

	/**
	 * Represents a source / destination mapping that defines which source file should
	 * be duplicated to which destination, the size of the source file (for progress info)
	 */
	private static class DuplicateItemInfo {
		private BG_TFileInfo iFileInfo;
		private BG_TURL iDestination;

		/**
		 * Creates an object that represents a Duplicate task for a file.
		 *
		 * @param iFileInfo    the file which should be Duplicated
		 * @param iDestination the URL where the file should be Duplicated.
		 */
		public DuplicateItemInfo(BG_TFileInfo iFileInfo, BG_TURL iDestination) {
			this.iFileInfo = iFileInfo;
			this.iDestination = iDestination;
		}

		public BG_TFileInfo getFileInfo() {
			return iFileInfo;
		}

		public BG_TURL getDestination() {
			return iDestination;
		}
	}

}
