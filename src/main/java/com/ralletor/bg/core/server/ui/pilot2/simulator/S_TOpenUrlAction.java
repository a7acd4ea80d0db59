/*
 * Looks for a BG_TURL literal in a text component's document around the selection, downloads the
 * file it names and shows the result as text in a new edit dialog. The action parses the literal
 * with BG_THumanReadableInputStream and starts a DownloadWorker while a progress dialog shows. It
 * then blocks on the worker's result, gunzips it when possible and decodes it as UTF-8. While the
 * download runs, the worker's inner observer turns transfer notifications into progress and into
 * "stage" and "progressInfo" property changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

public class S_TOpenUrlAction extends AbstractAction {

	private Window mOwner;
	private JTextComponent mTextComponent;

	public S_TOpenUrlAction(Window inOwner, JTextComponent inTextComponent) {
		super("Open URL");
		mOwner = inOwner;
		mTextComponent = inTextComponent;
	}

	@Override
	public void actionPerformed(ActionEvent inEvent) {
		try {
			String documentText = mTextComponent.getDocument().getText(0, mTextComponent.getDocument().getLength());
			int selectionStart = mTextComponent.getSelectionStart();
			int selectionEnd = mTextComponent.getSelectionEnd();
			// Stepping back one character lets the '}' search start at the last selected
			// character, so a selection ending right after the closing brace still finds it.
			if (selectionEnd > 0) {
				selectionEnd--;
			}
			// Searches backward from the selection start for '{', then backward from that brace
			// for "BG_TURL". If no brace exists the inner call returns -1, the outer search also
			// yields -1, and the action does nothing.
			int beginIndex = documentText.lastIndexOf("BG_TURL",
					documentText.lastIndexOf('{', selectionStart - 1));
			int endIndex = documentText.indexOf('}', selectionEnd);
			if (endIndex == -1 || beginIndex == -1) {
				return;
			}

			String urlString = documentText.substring(beginIndex, endIndex + 1);
			// A literal spanning lines is rejected, which also stops a BG_TURL on one line from
			// pairing with a '}' on a later line.
			if (urlString.contains("\n")) {
				return;
			}

			BG_TURL url = null;
			try {
				// A parse failure leaves url null, so nothing is downloaded.
				url = (BG_TURL) new BG_THumanReadableInputStream(new StringReader(urlString)).ReadObject();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (url != null) {
				DownloadWorker worker = new DownloadWorker(url);
				BG_TSwingWorkerProgressDialog dialog = new BG_TSwingWorkerProgressDialog(mOwner);
				dialog.setTitle("Downloading");
				dialog.setMessage("Downloading 1 File...");
				dialog.setStage("Preparing");
				dialog.setProgressInfo(" ");
				dialog.getProgressBar().setIndeterminate(true);
				dialog.getCancelButton().setVisible(true);
				dialog.setSwingWorker(worker);
				dialog.pack();
				dialog.setLocationRelativeTo(null);

				worker.execute();
				dialog.requestVisible();

				// get() blocks the calling thread until doInBackground ends; if the worker was
				// cancelled it throws CancellationException, which the outer catch handles, so no
				// text dialog opens.
				byte[] bytes = worker.get();
				try {
					// GZIPInputStream rejects data without a gzip header, and the raw bytes are
					// then kept unchanged.
					bytes = unzip(bytes);
				}
				catch (Exception e) {
					// assume not zipped
				}
				S_TEditTextDialog textDialog = new S_TEditTextDialog(mOwner);
				textDialog.setText(new String(bytes, StandardCharsets.UTF_8));
				textDialog.setVisible(true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the decompressed stream in 1024-byte chunks until read returns -1 at end of data.
	 */
	private static byte[] unzip(byte[] inBytes) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(inBytes);
		GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = gzipStream.read(buf, 0, buf.length)) > 0) {
				outputStream.write(buf, 0, n);
			}
		}
		finally {
			gzipStream.close();
		}
		return outputStream.toByteArray();
	}

	/**
	 * Runs the transfer on a background thread and returns the whole file as a byte array.
	 */
	private class DownloadWorker extends SwingWorker<byte[], Void> {

		private BG_TURL mUrl;
		private NTF_IUploadLink mLink;
		private long mTotalFileSize;

		public DownloadWorker(BG_TURL inUrl) {
			mUrl = inUrl;
		}

		@Override
		protected byte[] doInBackground() throws Exception {
			NTF_TProxy bgNotify = BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);
			// The link is opened with an observer so progress reaches this worker, and it is
			// closed in the finally block even when PullFile fails.
			mLink = bgNotify.GetUploadLink(new DownloadFileObserver());
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				mLink.PullFile(mUrl, outputStream);
				return outputStream.toByteArray();
			}
			finally {
				if (mLink != null) {
					mLink.Close();
				}
			}
		}

		/**
		 * Converts byte counts to a percentage and to megabytes with one decimal, e.g. 5,242,880
		 * of 10,485,760 bytes gives progress 50 and "5.0" and "10.0". A total of zero or less
		 * returns early and avoids dividing by zero.
		 */
		private void downloading(BG_TURL inUrl, long inCurrentFileWritten, long inTotalFileSize) {
			if (inTotalFileSize <= 0) {
				return;
			}

			long inProgress = 100 * inCurrentFileWritten / inTotalFileSize;
			DecimalFormat formater = new DecimalFormat("0.0");
			String currentProgressInfo = Loc.translate("applications.download.downloadprogress",
					formater.format(inCurrentFileWritten / Math.pow(1024, 2)),
					formater.format(inTotalFileSize / Math.pow(1024, 2)));

			String currentStage = Loc.translate("applications.download.downloadingfile", inUrl.FileName());

			setProgress((int) inProgress);
			// The old value "" makes each call fire whenever the new text differs from "".
			firePropertyChange("stage", "", currentStage);
			firePropertyChange("progressInfo", "", currentProgressInfo);
		}

		private class DownloadFileObserver implements Observer {

			@Override
			public void update(Observable inUploadLink, Object inTarget) {
				// When the notifying thread is interrupted, as SwingWorker.cancel(true) does to
				// the thread running doInBackground, the transfer is cancelled. Thread.interrupted
				// also clears the flag.
				if (Thread.interrupted() && mLink != null) {
					mLink.Cancel();
				}

				if (inTarget == null) {
					return;
				}

				if (inTarget instanceof Object[]) {
					Object[] array = (Object[]) inTarget;
					// Expected layout: state at index 0, BG_TURL at 1, bytes written at 2 and
					// total bytes at 3. A null count becomes 0, and a zero total makes downloading
					// skip the update.
					Integer state = (Integer) array[0];

					if (NTF_IUploadLink.sStateDownloading.equals(state)) {
						BG_TURL url = (BG_TURL) array[1];
						long totalFileWritten = 0;
						if (array[2] != null) {
							totalFileWritten = (Long) array[2];
						}
						long totalBytesToWrite = 0;
						if (array[3] != null) {
							totalBytesToWrite = (Long) array[3];
						}
						mTotalFileSize = totalBytesToWrite;

						downloading(url, totalFileWritten, mTotalFileSize);
					}
				}
			}
		}
	}
}
