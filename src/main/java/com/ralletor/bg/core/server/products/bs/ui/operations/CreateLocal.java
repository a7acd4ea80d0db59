/*
 * Creates a product from local files and uploads those files to a destination before the product
 * is stored. The file dialog builds a Product, and the properties dialog collects a destination.
 * On confirm, a FileUploader thread pushes each part's file over an upload link from the shared
 * static proxy and repoints the part to its uploaded location. Once every part is pushed, the
 * inherited addProduct stores the product with a null job id, so it is linked to the current job
 * if there is one, and then hides the properties dialog.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.bs.ui.BSSelection;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.PartPropertiesPanel;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.ProductPropertiesDlg;
import com.ralletor.bg.core.server.products.bs.ui.dialogs.SelectFilesDlg;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JFrame;

public class CreateLocal extends CreateProduct
{

	/**
	 * Shared by all instances and created once when the class loads. It stays null if creation
	 * fails, and that error is only logged.
	 */
	private static NTF_TProxy sNTFProxy;

	static
	{
		try
		{
			sNTFProxy = new NTF_TProxy(Finder.getHost());
		}
		catch (Exception ex)
		{
			ProductLog.error(ex.getMessage(), ex);
		}
	}

	public CreateLocal(BSOperationManager iMgr)
	{
		super(iMgr);

		setName(Loc.translate("BSProducts.Operation.CreateLocal"));
		setIcon(null);
		setActionCommand("CreateLocal");
	}

	public int getMenuPosition()
	{
		return 1;
	}

	public void actionPerformedImpl(ActionEvent e)
	{
		J_TJobWrapper jw = null;
		// Without a job id the file dialog gets a null job. A lookup failure is logged and also
		// leaves it null.
		if (getJobId() != null)
			try
			{
				jw = Finder.getJobServer().GetJob(getJobId());
			}
			catch (Exception ex)
			{
				ProductLog.error(ex);
			}

		SelectFilesDlg t1 = new SelectFilesDlg(getFrame(), Loc.translate("BSProducts.Dialog.CreateProduct"), jw, true);
		t1.setVisible(true);
		if (BG_TOptionPane.Option.YES.equals(t1.getOption()))
		{
			Product p = null;
			try
			{
				// A failure to build the product is only logged, and the properties dialog is then
				// not shown.
				p = t1.getProduct(((BSProducts) getProducts()).getProductManager());
			}
			catch (Exception pe)
			{
				ProductLog.error(pe);
			}
			if (p != null)
			{
				CreateLocalDlg dlg = new CreateLocalDlg(getFrame(), p, (BSProducts) getProducts(), jw, true);
				dlg.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				dlg.setVisible(true);
				// Runs after the modal dialog closes. The upload thread may still be running and
				// holds its own reference to the dialog.
				dlg.dispose();
			}
		}
	}

	private class CreateLocalDlg extends ProductPropertiesDlg
	{

		private Product iProduct;

		public CreateLocalDlg(Frame iParent, Product iProduct, BSProducts iProducts, J_TJobWrapper iJob, boolean iModal)
		{
			super(iParent, iProduct, iProducts, iJob, iModal);
			this.iProduct = iProduct;
		}

		/**
		 * Starts the upload in the background and returns false. The dialog is hidden by
		 * addProduct only after all files are pushed. Errors while creating the uploader,
		 * including getting the upload link, are only logged.
		 */
		protected boolean yesSelf()
		{
			try
			{
				new FileUploader(CreateLocal.this.getFrame(), iProduct, this).pushFiles(getDestinationFile());
			}
			catch (Exception ex)
			{
				ProductLog.error(ex);
			}
			return false;
		}
	}

	/**
	 * Uploads the files of a product's parts on a daemon thread and, as an Observer of the upload
	 * link, logs the link's notifications. iCurrPart and iTemplates change for each part as run
	 * advances, and whenFilePushed writes back into iCurrPart.
	 */
	private class FileUploader implements Runnable, Observer
	{

		private NTF_IUploadLink iLnk;
		private String iDestinationFile;
		private List<ProductPart> iProductParts;
		private Part iCurrPart;
		private Thread iThread;
		private Product iProduct;
		private T_TName iTemplates;
		private ProductPropertiesDlg iPropertiesDialog;

		public FileUploader(Component iErrRep, Product iProduct, ProductPropertiesDlg iPropertiesDialog) throws Exception
		{
			this.iLnk = sNTFProxy.GetUploadLink(this);
			this.iLnk.SetUserId("ProductView");
			this.iProduct = iProduct;
			this.iProductParts = iProduct.getParts();
			// Template names start from the product alone, and run refines them for each part.
			this.iTemplates = BSSelection.getSmartNames(null, getJobId(), iProduct);
			this.iPropertiesDialog = iPropertiesDialog;
		}

		public void pushFiles(String iDestFolder)
		{
			this.iDestinationFile = iDestFolder;
			this.iThread = new Thread(this, "FilePusher");
			iThread.setDaemon(true);
			iThread.start();
		}

		public void update(Observable iSource, Object iUpdate)
		{
			if (iUpdate == null)
				return;
			String message = null;
			// Array notifications carry the state in slot 0 and the File in slot 1. For
			// sStateUploaded, slot 2 holds extra text that is appended to the message. A state not
			// matched below is logged as "UP:null".
			if (iUpdate instanceof Object[])
			{
				Object[] t = (Object[]) iUpdate;
				Integer state = (Integer) t[0];
				File file = (File) t[1];
				if (NTF_IUploadLink.sStateUploading.equals(state))
				{
					message = "Uploading file " + file.getName();
				}
				else if (NTF_IUploadLink.sStateUploaded.equals(state))
				{
					message = "Uploaded file " + file.getName() + ((String) t[2]);
				}
				else if (NTF_IUploadLink.sErrUplSrvExc.equals(state))
				{
					message = "Upload failed for file " + file.getName();
				}
				else if (NTF_IUploadLink.sErrUplNoLock.equals(state))
				{
					message = "Upload failed for file " + file.getName() + " : cannot obtain lock on file.";
				}
				else if (NTF_IUploadLink.sErrSourceUnAccessible.equals(state))
				{
					String lol = "Upload ignored for file " + file.getName();
					message = lol + " : not accessible.";
				}
				else if (NTF_IUploadLink.sErrUploading.equals(state))
				{
					message = "Upload failed ";
					if (file != null)
						message += file.getName();
				}
				else if (NTF_IUploadLink.sErrClosing.equals(state))
				{
					message = "Closing upload link failed.";
				}
				ProductLog.debug("UP:" + message);
			}
			else if (iUpdate instanceof Throwable)
			{
				ProductLog.error((Throwable) iUpdate);
			}
			else if (iUpdate instanceof Integer)
			{
				Integer state = (Integer) iUpdate;
				if (NTF_IUploadLink.sStateConnected.equals(state))
				{
					message = "Link for uploading established.";
				}
				else if (NTF_IUploadLink.sStateClosing.equals(state))
				{
					message = "Closing link for uploading ...";
				}
				else if (NTF_IUploadLink.sStateClosed.equals(state))
				{
					message = "Link for uploading closed.";
				}
				else if (NTF_IUploadLink.sStateCompleted.equals(state))
				{
					message = "Uploading completed.";
				}
				else if (NTF_IUploadLink.sErrIsClosed.equals(state))
				{
					message = "Upload link is already closed.";
				}
				ProductLog.debug("UP:" + message);
			}
			else if (iUpdate instanceof Short)
			{
				// progress notifications are not logged
			}
			else
			{
				ProductLog.debug("UP:" + iUpdate.toString());
			}
		}

		@Override
		public void run()
		{
			try
			{
				for (Iterator it = iProductParts.iterator(); it.hasNext();)
				{
					iCurrPart = ((ProductPart) it.next()).getPart();
					// The previous template names are passed back in and refined for the current
					// part. The destination pattern is then resolved separately for each part.
					iTemplates = BSSelection.getSmartNames(iTemplates, getJobId(), iCurrPart);
					String destination = iTemplates.Resolve(iDestinationFile);
					BG_TURL n = BG_TURL.FromString2(destination);
					BG_TURL url = iCurrPart.getURL();
					int res = 0;
					File found = null;
					try
					{
						// The part's URL must convert to a local file URI. If it cannot, the error
						// is shown and the whole upload stops without storing the product, though
						// the finally block still closes the link.
						found = new File(url.ToURI());
					}
					catch (Exception ex)
					{
						Exception uriEx = new Exception("URL \"" + url.toString() + "\" cannot be transformed to URI.", ex);
						PD_ExceptionHandler.handleException(getFrame(), uriEx);
						ProductLog.error(uriEx);
						return;
					}
					// A file with the same size and modification time that already exists under
					// the destination is reused instead of being uploaded again.
					BG_TURL existing = fileAlreadyExistsInJobFolder(found, n);
					if (existing != null)
						whenFilePushed(existing);
					else
					{
						String ext = n.Extension();
						// A destination with an extension is treated as a file name, so the file
						// goes into the parent folder under that name. Otherwise the whole
						// destination is passed to PushFile.
						if (ext != null && ext.length() > 0)
							res = this.iLnk.Push1File(found, n.Parent(), n.FileName());
						else
							res = this.iLnk.PushFile(found, n);
						// A result of 0 means the push failed. The user is told, and the remaining
						// parts and the product save are skipped.
						if (res == 0)
						{
							Msg.error(getFrame(), Loc.translate("BSProducts.Operation.CreateLocal.NotUpload"), new Object[] { found.getName() });
							return;
						}
						else
							whenFilePushed(n);
					}
					this.iLnk.GetMonitor().update(null, (short) 1);
					this.iLnk.GetMonitor().update(null, "Uploaded file: " + found.getName());
				}
				whenFilesPushed();
			}
			catch (Exception iAny)
			{
				// Any other failure in the loop, including an unparsable destination, is reported
				// as a wrongly specified destination.
				Exception ex = new Exception("The destination \"" + iDestinationFile + "\" is wrong specified.", iAny);
				PD_ExceptionHandler.handleException(getFrame(), ex);
				ProductLog.error(ex);
				return;
			}
			finally
			{
				// Runs on every exit, including the early returns, so the upload link is closed
				// each time.
				this.iLnk.Close();
				this.iThread = null;
			}
		}

		private void whenFilePushed(BG_TURL iNewFileUrl)
		{
			if (iNewFileUrl == null)
				return;
			// splitUrl yields the folder URL and the file name, and the part then points at the
			// pushed copy instead of the local original.
			Object[] r = PartPropertiesPanel.splitUrl(iNewFileUrl);
			if (r == null)
				return;
			BG_TURL url = (BG_TURL) r[0];
			String file = (String) r[1];
			iCurrPart.setFolder(url);
			iCurrPart.setFile(file);
		}

		private void whenFilesPushed()
		{
			addProduct(iProduct, null, iPropertiesDialog);
		}

		private BG_TURL fileAlreadyExistsInJobFolder(File iOriginalFile, BG_TURL iJobFolder)
		{
			// Parent folder names are collected from the nearest one upward, stopping at a root
			// whose name is empty.
			Vector<String> path = new Vector<String>(16);
			File parent = iOriginalFile.getParentFile();
			while (parent != null && !"".equals(parent.getName()))
			{
				path.add(parent.getName());
				parent = parent.getParentFile();
			}
			int i;
			BG_TURL url, folder;
			BG_TFileInfo fi;
			double size;
			long time;
			// Tries the deepest relative path first. For /a/b/c.txt, path is [b, a], so the
			// candidates are dest/a/b/c.txt, then dest/b/c.txt, then dest/c.txt. The first
			// candidate with the same size and modification time wins, and null means none
			// matched.
			for (int k = path.size(); k >= 0; k--)
			{
				folder = iJobFolder;
				for (i = k - 1; i >= 0; i--)
					folder = folder.Child(path.get(i));
				url = folder.Child(iOriginalFile.getName());
				fi = BSSelection.getFileInfo(url);
				if (fi != null)
				{
					size = fi.GetSize();
					time = fi.GetModificationTime().getTime();
					if (size == iOriginalFile.length() && time == iOriginalFile.lastModified())
						return url;
				}
			}
			return null;
		}

	}

}
