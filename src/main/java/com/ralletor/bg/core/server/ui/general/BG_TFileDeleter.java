package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class BG_TFileDeleter
{
	private Window iOwner;
	private String iHost;

	public BG_TFileDeleter(Window aOwner, String aHost)
	{
		iOwner = aOwner;
		iHost = aHost;
	}

	/**
	 * Use this method to delete an array of files or folders asynchronously.
	 * When the {@link CompletableFuture} completes normally, the files or folders that could be deleted are returned.
	 * <p>
	 * If a user does not have the <b>files.manage</b> user permission, the delete operation will not be started,
	 * but instead a {@link BG_EUARException} is shown and <code>null</code> is returned immediately.
	 *
	 * @param aItems the files or folders to be deleted
	 * @return a {@link CompletableFuture}, or <code>null</code> if the user does not have permission to delete files or folders
	 */
	public CompletableFuture<List<BG_TURL>> deleteItemsAsync(BG_TURL[] aItems)
	{
		// The permission check runs before any worker or panel is created, so without permission
		// nothing is queried and the caller gets null rather than a future.
		if (!BG_TPerm.UAR("files.manage")) {
			BG_EUARException.Msg(iOwner, new BG_EUARException("files.manage"));
			return null;
		}

		CompletableFuture<List<BG_TURL>> result = new CompletableFuture<>();

		DeleteItemsPanel activityPanel = new DeleteItemsPanel();
		DeleteItemsWorker worker = new DeleteItemsWorker(activityPanel, aItems, result);
		activityPanel.setSwingWorker(worker);

		worker.execute();

		activityPanel.requestAddActivity(iOwner);

		return result;
	}

	private class DeleteItemsPanel extends BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void>
	{
		public DeleteItemsPanel()
		{
			super();
			// Cancelling is disabled in the panel. If the worker were cancelled anyway, get() in
			// done() throws and the future completes exceptionally.
			setCancelSwingWorkerAllowed(false);
			setMessage(Loc.translate("applications.message.preparing"));
			setStage(Loc.translate("applications.stage.preparingdelete"));
			getProgressBar().setIndeterminate(true);
		}
	}

	private class DeleteItemsWorker extends SwingWorker<List<BG_TURL>, Void>
	{
		private BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> iActivityPanel;
		private BG_TURL[] iItems;
		private CompletableFuture<List<BG_TURL>> iResult;

		public DeleteItemsWorker(BG_TSwingWorkerActivityPanel<List<BG_TURL>, Void> aActivityPanel, BG_TURL[] aItems, CompletableFuture<List<BG_TURL>> aResult)
		{
			iActivityPanel = aActivityPanel;
			iItems = aItems;
			iResult = aResult;
		}

		/**
		 * Deletes the specified array of files or folders.
		 * Folders will be deleted recursively (independent of their contents).
		 * <p>
		 * Use {@link #get()} to get this method's return value.
		 *
		 * @return a list containing the selected files or folders that could be deleted
		 */
		@Override
		protected List<BG_TURL> doInBackground() throws Exception
		{
			List<BG_TURL> result = new ArrayList<BG_TURL>();
			FS_TProxy fs = new FS_TProxy(iHost);
			try {
				// sort the selected items into files and folders (type 0 is a folder, type 1 a file)
				Hashtable infoOptions = new Hashtable();
				infoOptions.put("BasicInfo", BG_TAnyNull.sInstance);
				// One query covers all items. An item with no entry in the reply, or with a type
				// other than 0 or 1, is skipped, so it never appears in the returned list.
				Hashtable queryInfo = fs.Query(new Vector<>(Arrays.asList(iItems)), infoOptions, false);
				List<BG_TURL> files = new ArrayList<BG_TURL>();
				List<BG_TURL> folders = new ArrayList<BG_TURL>();
				for (BG_TURL item : iItems) {
					Hashtable subQueryInfo = (Hashtable) queryInfo.get(item);
					if (subQueryInfo != null) {
						BG_TFileInfo basicInfo = (BG_TFileInfo) subQueryInfo.get("BasicInfo");
						if (basicInfo.GetType() == 0)
							folders.add(item);
						else if (basicInfo.GetType() == 1)
							files.add(item);
					}
				}

				// delete the files
				if (!files.isEmpty()) {
					BG_TURL[] deleteFiles = new BG_TURL[files.size()];
					files.toArray(deleteFiles);

					String message;
					if (files.size() == 1)
						message = Loc.translate("applications.delete.deleting1file");
					else
						message = Loc.translate("applications.delete.deletingxfiles", files.size());
					BG_TURL firstFile = files.get(0);
					firePropertyChange("message", "", message);
					// Because the batch is a single call, the stage can only name the first file.
					firePropertyChange("stage", "", Loc.translate("applications.delete.deletingfile", firstFile.FileName()));

					List<BG_TURL> undeleted = new ArrayList<BG_TURL>();
					try {
						boolean[] deleteResults = fs.DeleteFiles(deleteFiles);

						// sort the deleted and undeleted files
						for (int i = 0; i < deleteResults.length; ++i) {
							if (deleteResults[i])
								result.add(deleteFiles[i]);
							else {
								undeleted.add(deleteFiles[i]);
							}
						}
						// Partial failure is routed into the same catch as a thrown call. Files
						// already added to result stay there.
						if (!undeleted.isEmpty())
							throw new RuntimeException("delete of files failed (reason unknown): " + undeleted);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						if (undeleted.isEmpty())
							undeleted.addAll(files);
						// This background thread blocks until the Runnable has run on the EDT. The
						// panel is added to the activity window first so that it has a window
						// ancestor to own the error message.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							@Override
							public void run()
							{
								BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
								Window iPopupOwner = SwingUtilities.getWindowAncestor(iActivityPanel);
								if (undeleted.size() == 1)
									Msg.err(iPopupOwner, Loc.translate("applications.message.couldnotdeletefile", undeleted.get(0).FileName()), Loc.translate("applications.info.couldnotdeletefile"));
								else
									Msg.err(iPopupOwner, Loc.translate("applications.message.couldnotdeletefiles", undeleted.size()), Loc.translate("applications.info.couldnotdeletefiles"));
							}
						});
					}
				}

				// delete the folders
				if (!folders.isEmpty()) {
					for (int i = 0; i < folders.size(); ++i) {
						BG_TURL folder = folders.get(i);
						String message;
						// This counts down per folder. With 3 folders the count shows 3, then 2,
						// then 1, and the last uses the singular text.
						int remainingFolders = folders.size() - i;
						if (remainingFolders == 1)
							message = Loc.translate("applications.delete.deleting1folder");
						else
							message = Loc.translate("applications.delete.deletingxfolders", remainingFolders);
						firePropertyChange("message", "", message);
						firePropertyChange("stage", "", Loc.translate("applications.delete.deletingfolder", folder.FileName()));
						boolean recursive = true;
						try {
							// Each folder is deleted on its own and recursively. A failure is
							// reported and the loop continues with the next folder.
							boolean deleted = fs.DeleteFolder(folder, recursive);
							if (deleted) {
								result.add(folder);
							}
							else
								throw new RuntimeException("delete of folder failed (reason unknown): " + folder);
						}
						catch (Exception ex) {
							ex.printStackTrace();
							SwingUtilities.invokeAndWait(new Runnable()
							{
								@Override
								public void run()
								{
									BG_TActivityWindow.addActivity(iOwner, iActivityPanel);
									Msg.err(SwingUtilities.getWindowAncestor(iActivityPanel), Loc.translate("applications.message.couldnotdeletefolder", folder.FileName()), Loc.translate("applications.info.couldnotdeletefolder"));
								}
							});
						}
					}
				}
			}
			finally {
				// The connection is cancelled on every exit, including when Query throws.
				if (fs != null)
					fs.CancelConnection();
			}
			return result;
		}

		/**
		 * Overridden method.
		 * Called in the EDT after the SwingWorker has done its work.
		 */
		protected void done()
		{
			try {
				// Per-item failures never reach here; they are already reported and simply left
				// out of the list. Only an exception escaping doInBackground completes the future
				// exceptionally.
				List<BG_TURL> result = get();
				iResult.complete(result);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				iResult.completeExceptionally(ex);
			}
		}
	}
}
