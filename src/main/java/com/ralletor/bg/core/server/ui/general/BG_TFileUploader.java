package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Helper class that allows uploading files to defined locations. It takes care of the following upload related tasks:
 * 
 *     <ol>
 *     <li>prompt user to select file(s)/folder(s)
 *     <li>check whether the files already exist at the destination (this check is done on the remote end) and prompt user 
 *         whether they should be replaced or not
 *     <li>show progress of uploading while it occurs
 *     <li>show notice once upload is completed or failed
 *     </ol>
 *     
 * Note that no actual upload is done if user cancels by pressing the Cancel button of the file dialog!
 */
public class BG_TFileUploader 
{
	// attributes
	private String iHost;
	/**
	 * Required before selectFiles or any upload. Without it, no dialog is shown and the upload
	 * methods return null.
	 */
	private BG_TURL iDestinationFolder;
	private int iFileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
	private Window iParent;
	/**
	 * Applies only to the progress dialog of the synchronous path.
	 */
	private boolean iCloseWhenDone = false;
	
	// last selected source folder is always kept to reuse on next open of file dialog using this class
	private static File sSelectedSourceFolder;

	// upload progress indication mode
	private static final int CLASSIC_MODE = 0;
	private static final int LIST_MODE = 1;
	
	/**
	 * Class constructor. 
	 */
	public BG_TFileUploader(Window aParent, String aHost)
	{
		iParent = aParent;
		iHost = aHost;
	}
	
	/**
	 * Sets the destination location for the upload.
	 */
	public void setDestinationFolder(BG_TURL aDestinationFolder)
	{
		iDestinationFolder = aDestinationFolder;
	}
	
	/**
	 * Sets the selection mode for the displayed file dialog. Should be JFileChooser.FILES_ONLY or FILES_AND_DIRECTORIES
	 */
	public void setFileSelectionMode(int aFileSelectionMode)
	{
		iFileSelectionMode = aFileSelectionMode;
	}
	
	/**
	 * Sets flag for whether the progress dialog should be automatically removed/cancelled once upload is completed
	 */
	public void setCloseWhenDone( boolean aCloseWhenDone )
	{
		iCloseWhenDone = aCloseWhenDone;
	}
	
	/**
	 * Displays file dialog to allow user to select files/folders for upload and returns selected files
	 */
	public File[] selectFiles()
	{
		File[] files = null;

		// verify destination location is set as we do not want a selection to be done if not 
		if( iDestinationFolder != null )
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setApproveButtonText( Loc.translate( "applications.upload" ) );
			chooser.setFileSelectionMode( iFileSelectionMode );
			chooser.setMultiSelectionEnabled( true );
			chooser.setDialogTitle( Loc.translate( "applications.upload.selectfiles") );
			// The folder is static, so it is shared by every uploader instance.
			if ( sSelectedSourceFolder != null )
			{
				chooser.setCurrentDirectory( sSelectedSourceFolder );
			}
			
			// add F10 as a hidden key to pull up the 'Edit Chunk Size Dialog'
			chooser.getInputMap(JFileChooser.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "editChunkSize");
			chooser.getInputMap(JFileChooser.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "editChunkSize");
			chooser.getInputMap(JFileChooser.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "editChunkSize");
			chooser.getActionMap().put("editChunkSize", new EditChunkSizeAction());
			if ( chooser.showOpenDialog( iParent ) == JFileChooser.APPROVE_OPTION )
			{
				files = chooser.getSelectedFiles();
				if ( files != null && files.length > 0 )
				{
					// keep parent of first file as source folder for future invocations
					sSelectedSourceFolder = files[0].getParentFile(); 
				}
			}
		}
		return files;
	}
	
	/**
	 * Starts uploading files in the background once user has selected/approved the file dialog
	 */
	public File[] uploadFiles()
	{
		File[] files = selectFiles();
		
		// Null means no destination was set or the file dialog was cancelled.
		if ( files == null )
		{
			// nothing was uploaded so return null
			return null;
		}
		
		return uploadFiles( files );
	}
	
	/**
	 * Asynchronously starts uploading files in the background once user has selected/approved the file dialog
	 * @return a CompletableFuture which can be used in the asynchronous pass to tag on additional processing.
	 * The result of the upload can be retrieved using CompletableFuture.get() or CompletableFuture.join()
	 */
	public CompletableFuture<List<File>> uploadFilesAsync()
	{
		File[] files = selectFiles();
		
		if ( files == null )
		{
			// nothing was uploaded so return null
			return null;
		}
		
		return uploadFilesAsync( files );
	}

	/**
	 * Starts uploading files in the background immediately.
	 */
	public File[] uploadFiles(File[] aFiles)
	{
		// perform some checks that make upload possible
		boolean isUploaderConfigured = isUploaderConfigured();
		
		if ( isUploaderConfigured == false )
		{
			return null;
		}
		
		FileUploader fileUploader = null;
		try 
		{
			// Passing null means close() has no future to complete on this path.
			fileUploader = new FileUploader(iHost,null);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			return null;
		}
		
		try
		{
			// prompt for confirmation of replacing files
			if ( fileUploader.isFileUploadAllowedByUser(iParent,iDestinationFolder,aFiles) == false )
			{
				fileUploader.close();
				return null;
			}
			
			FileUploadDialog fileUploadDialog = new FileUploadDialog(iParent);
			fileUploadDialog.setFileUploader(fileUploader);
			fileUploadDialog.setTotalFileSize(getTotalFileSize(aFiles));
			fileUploadDialog.setCloseDialogWhenDone(iCloseWhenDone);
			
			// start uploading files in background and display progress dialog
			fileUploader.uploadFiles(aFiles,iDestinationFolder,fileUploadDialog.getObserver());
			
			// give a short upload the chance to complete before showing progress
			postponeProgressIndication(fileUploadDialog.getObserver());
			
			// False here means the end marker or a connection failure already arrived, so the
			// dialog is never shown.
			if ( fileUploadDialog.getObserver().isUploading() == true )
			{
				fileUploadDialog.setVisible(true);
			}
			else
			{
				// remove without making visible as upload has already finished
				fileUploadDialog.dispose();
			}
			
			// Contains only the files whose sStateUploaded notification arrived before this line
			// runs.
			return fileUploader.getUploadedFiles();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}	
	}
	
	/**
	 * Asynchronously starts uploading files in the background immediately.
	 * @return a CompletableFuture which can be used in the asynchronous pass to tag on additional processing.
	 * The result of the upload can be retrieved using CompletableFuture.get() or CompletableFuture.join()
	 * Or null if an error occurred starting the upload.
	 */
	public CompletableFuture<List<File>> uploadFilesAsync(File[] aFiles)
	{
        CompletableFuture<List<File>> result;
		// perform some checks that make upload possible
		boolean isUploaderConfigured = isUploaderConfigured();
		
		if ( isUploaderConfigured == false )
		{
			return null;
		}
		
		FileUploader fileUploader = null;
		try 
		{
			result = new CompletableFuture<>();
			fileUploader = new FileUploader(iHost, result);
			
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			return null;
		}
		
		try
		{
			// prompt for confirmation of replacing files
			if ( fileUploader.isFileUploadAllowedByUser(iParent,iDestinationFolder,aFiles) == false )
			{
				// close() releases the link and the proxy and also completes the future, even
				// though null is returned to the caller.
				fileUploader.close();
				return null;
			}
			
			FileUploadPanel fileUploadPanel = new FileUploadPanel(iParent);
			fileUploadPanel.setFileUploader(fileUploader);
			fileUploadPanel.setTotalFileSize(getTotalFileSize(aFiles));
			
			// start uploading files in background and show progress as an activity
			fileUploader.uploadFiles(aFiles,iDestinationFolder,fileUploadPanel.getObserver());
			
			// give a short upload the chance to complete before showing progress
			postponeProgressIndication(fileUploadPanel.getObserver());
			
			if ( fileUploadPanel.getObserver().isUploading() == true )
			{
				// The panel is added only while the upload is still running. Its observer's
				// uploadDone() removes it again, and iCloseWhenDone has no effect on this path.
				BG_TActivityWindow.addActivity( iParent, fileUploadPanel );
			}
			
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}	
	}
	
	private boolean isUploaderConfigured()
	{
		boolean isConfigured = false;
		// A missing host shows an error. A missing destination returns false without a message.
		if ( iHost == null )
		{
			String errTitle = "Problem performing upload: host not set (definder)";
			Msg.error( iParent, errTitle );
		}
		else
		{
			if (iDestinationFolder == null)
			{
				return false;
			}
			isConfigured = true;
		} 
		
		return isConfigured;
	}
	
	/**
	 * Calculate uploaded file size so progress can be determined properly
	 */
	private long getTotalFileSize(File[] aFiles)
	{
		long result = 0;
		// Entries that do not exist add 0, and folders are summed recursively. The result is the
		// denominator of getUploadProgress.
		for ( File file:aFiles )
		{
			if ( file.exists() == true )
			{
				if ( file.isDirectory() == true )
				{
					result += getTotalFileSize(file.listFiles());
				}
				else
				{
					result += file.length();
				}
			}
		}
		return result;
	}
	
	/**
	 * Blocks the current thread while the upload is going on, for at most 1 s (or 1.5 s once more than two thirds
	 * has been uploaded), so that progress is only shown for uploads that do not complete quickly.
	 */
	private void postponeProgressIndication(AbstractFileUploadObserver aObserver)
	{
		long startTime = System.currentTimeMillis();
		long duration = 0;
		double uploadProgress = 0;

		// keep looping while still uploading and delay not yet satisfied
		while ( aObserver.isUploading() == true && (duration < 1000 || (uploadProgress > 0.66f && duration < 1500 )) )
		{
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				// set the interrupted flag
				Thread.currentThread().interrupt();
			}
			
			duration = System.currentTimeMillis() - startTime;
			uploadProgress = aObserver.getUploadProgress();
		}
	}
	
	/**
	 * Activity panel used to show upload progress
	 */
	private static class FileUploadPanel extends BG_TActivityPanel
	{
		// attributes
		private FileUploadObserver iFileUploadObserver;
		private FileUploader iFileUploader;
		
		public FileUploadPanel(Window aParent)
		{
			// A maximum of 1000 gives the bar steps of a tenth of a percent.
			getProgressBar().setMaximum(1000);

			// observer used for displaying progress based on activity
			iFileUploadObserver = new FileUploadObserver(aParent,CLASSIC_MODE);
			setIcon(new BG_TImageIcon("Upload_busy"));
		}
		
		public void setFileUploader(FileUploader aFileUploader)
		{
			iFileUploader = aFileUploader;
			iFileUploadObserver.setFileUploader(aFileUploader);
		}
		
		public void setTotalFileSize(long aTotalFileSize)
		{
			iFileUploadObserver.setTotalFileSize(aTotalFileSize);
		}
		
		public AbstractFileUploadObserver getObserver()
		{
			return iFileUploadObserver;
		}
		
		/**
		 * Handles pressing the 'Cancel' button during progress by cancelling the upload.
		 */
		@Override
		public void cancel()
		{
			if ( iFileUploader != null )
			{
				iFileUploader.cancel(true);
			}
		}
		
		/**
		 * Subclass of AbstractFileUploadObserver to show upload progress on the activity panel
		 */
		private class FileUploadObserver extends AbstractFileUploadObserver
		{
			
			public FileUploadObserver(Window aParent, int aMode)
			{
				super(aParent,aMode);
			}
			
			@Override
			protected void setMessage(String aMessage)
			{
				FileUploadPanel.this.setMessage(aMessage);
			}
			
			@Override
			protected void setStage(String aStage)
			{
				FileUploadPanel.this.setStage(aStage);
			}
			
			@Override
			protected void setProgress(double aProgress)
			{
				// Progress is a fraction from 0 to 1, scaled to the bar maximum of 1000. For
				// example, 0.5 becomes 500.
				FileUploadPanel.this.getProgressBar().setValue((int) (aProgress*1000));
			}
			
			@Override
			protected void setProgressInfo(String aProgressInfo)
			{
				FileUploadPanel.this.setProgressInfo(aProgressInfo);
			}
			
			@Override
			protected void addProgressDetails(String aProgressDetails)
			{
				// nothing
			}
			
			@Override
			protected void uploadDone()
			{
				BG_TActivityWindow.removeActivity(FileUploadPanel.this);
			}
		}
	}
	
	/**
	 * Dialog window used to show upload progress
	 */
	private static class FileUploadDialog extends BG_TProgressDialog
	{
		// attributes
		private FileUploadObserver iFileUploadObserver;
		private FileUploader iFileUploader;
		private boolean iCloseWhenDone = false;
		private JList<String> iProgressDetails;
		private int iMode;
		
		public FileUploadDialog(Window aParent)
		{
			super(aParent);
			getProgressBar().setMaximum(1000);
			// The mode comes from the "upload.dlg" setting and defaults to CLASSIC_MODE.
			iMode = BGUtilities.GetInteger("upload.dlg", CLASSIC_MODE);
			initialize();
		}
		
		public void setCloseDialogWhenDone(boolean aCloseWhenDone)
		{
			iCloseWhenDone = aCloseWhenDone;
		}
		
		public void setFileUploader(FileUploader aFileUploader)
		{
			iFileUploader = aFileUploader;
			iFileUploadObserver.setFileUploader(aFileUploader);
		}
		
		public void setTotalFileSize(long aTotalFileSize)
		{
			iFileUploadObserver.setTotalFileSize(aTotalFileSize);
		}
		
		public AbstractFileUploadObserver getObserver()
		{
			return iFileUploadObserver;
		}
		
		/**
		 * Handles pressing the 'Cancel' button during progress
		 */
		@Override
		public void cancel()
		{
			if ( iFileUploader != null )
			{
				iFileUploader.cancel(true);
			}
			
			super.cancel();
		}
		
		private void initialize()
		{
			// upload classic progress-mode, adapt upload dialog to handle list-shaped-mode
			iFileUploadObserver = new FileUploadObserver(this,iMode);
			setTitle(Loc.translate( "applications.upload.title"));
			setResizable(iMode == LIST_MODE);
			build();
			getYesButton().setVisible(false);
			getCancelButton().setVisible(true);
			pack();
			// The packed size becomes the minimum, so a resizable LIST_MODE dialog cannot shrink
			// below its initial layout.
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}
	
		
		private void build()
		{
			// build upload progress ui based on iMode
			setMessage(Loc.translate("applications.upload.uploadingfiles"));
			if( iMode == CLASSIC_MODE )
			{
				setStage(" ");
				setProgressInfo(" ");
			}
			else if( iMode == LIST_MODE )
			{
				getProgressBar().setVisible(false);
				// The list exists only in LIST_MODE. addProgressDetails is reached only through
				// calls guarded by LIST_MODE.
				iProgressDetails = new JList<String>(new DefaultListModel());
				setOptionalProgressContent(new BG_TScrollPane(iProgressDetails));
			}
		}
		
		/**
		 * Subclass of AbstractFileUploadObserver to show upload progress in the dialog
		 */
		private class FileUploadObserver extends AbstractFileUploadObserver
		{
			
			public FileUploadObserver(Window aParent, int aMode)
			{
				super(aParent,aMode);
			}
			
			@Override
			protected void setMessage(String aMessage)
			{
				FileUploadDialog.this.setMessage(aMessage);
			}
			
			@Override
			protected void setStage(String aStage)
			{
				FileUploadDialog.this.setStage(aStage);
			}
			
			@Override
			protected void setProgress(double aProgress)
			{
				FileUploadDialog.this.getProgressBar().setValue((int) (aProgress*1000));
			}
			
			@Override
			protected void setProgressInfo(String aProgressInfo)
			{
				FileUploadDialog.this.setProgressInfo(aProgressInfo);
			}
			
			@Override
			protected void addProgressDetails(String aProgressDetails)
			{
				((DefaultListModel<String>)iProgressDetails.getModel()).addElement(aProgressDetails);
				iProgressDetails.ensureIndexIsVisible(iProgressDetails.getModel().getSize()-1);
			}
			
			@Override
			protected void uploadDone()
			{
				setMessage(Loc.translate("applications.upload.uploadcompleted"));
		    	getCancelButton().setVisible(false);
		    	getYesButton().setVisible(true);
		    	if( iMode == CLASSIC_MODE )
				{
					// hide optional progress content if used
		    		if( iCloseWhenDone == false )
		    		{
		    			getProgressBar().setVisible(false);
		    			setStage(" ");
		    			setProgressInfo(" ");
		    		}
				}
		    	
		    	// briefly pause before possibly closing the dialog
				try 
				{
					// uploadDone runs on the event thread through invokeLater, so this pause also
					// holds up the UI for 100 ms.
					Thread.sleep(100);
				} 
				catch (InterruptedException e) 
				{
					// set the interrupted flag
					Thread.currentThread().interrupt();
				}
				
		    	if ( iCloseWhenDone == true )
		    	{
		    		// remove progress dialog if stated to do so
		    		FileUploadDialog.this.cancel();
		    	}
			}
		}
	}
	
	/**
	 * Abstract subclass of Observer interface used to show progress information received from FileUploader (coming from UploadLink)
	 */
	private static abstract class AbstractFileUploadObserver implements Observer
	{
		private int iMode = CLASSIC_MODE;
		private Window iOwner;
		private long iUploadedFileSize;
		private long iTotalUploadedFileSize;
		private long iTotalFileSize;
		private boolean iUploading = true;
		private FileUploader iFileUploader;
		private long iStartTime;
		
		public AbstractFileUploadObserver(Window aOwner, int aMode)
		{
			iOwner = aOwner;
			iMode = aMode;
		}
		
		public void setFileUploader(FileUploader aFileUploader)
		{
			iFileUploader = aFileUploader;
		}
		
		public void setTotalFileSize(long aTotalFileSize)
		{
			iTotalFileSize = aTotalFileSize;
		}
		
		public boolean isUploading()
		{
			return iUploading;
		}
		
		public double getUploadProgress()
		{
			// The fraction is finished files plus the bytes of the current file, over the total.
			// For example, 4 MB finished plus 1 MB of the current file out of 10 MB gives 0.5.
			return (double)(iTotalUploadedFileSize + iUploadedFileSize)/iTotalFileSize;
		}
		
		@Override
		public void update(Observable aSource, Object aObject)
		{
			// A null notification is ignored.
			if ( aObject == null )
			{
				return;
			}
			else if ( aObject instanceof Object[] )
			{
				final Object[] values = (Object[])aObject;
				// Array notifications carry the state Integer at [0], the File at [1] and an
				// optional payload at [2].
				final Integer state = (Integer)values[0];
				final File file = (File)values[1];

				if ( NTF_IUploadLink.sStateUploading.equals(state) == true )
				{
					// values[2] holds the bytes sent so far for the current file. Null counts as
					// 0.
					iUploadedFileSize = values[2] != null ? (Long)values[2] : 0;
					updateMessageLater();
					if( iMode == CLASSIC_MODE )
					{
						updateProgressLater();
					}
					if( iMode == CLASSIC_MODE )
					{
						// only update stage if single file upload operation is displayed so it does not get overwritten by other values
						updateStageLater(Loc.translate("applications.upload.uploadingfile",file.getName()));
					}
					// In LIST_MODE only the first notification of a file, at 0 bytes, adds a line.
					// Later byte counts add nothing.
					if( iMode == LIST_MODE && iUploadedFileSize == 0 )
					{
						updateProgressDetailsLater("Uploading file " + file.getName() + "...");
					}
				}
				else if ( NTF_IUploadLink.sStateUploaded.equals(state) == true )
				{
					System.out.println("Uploading file " + file.getName() + values[2] + " completed.");
					if ( iFileUploader != null )
					{
						iFileUploader.addUploadedFile(file);
					}
					
					// The current file's bytes move into the running total so the next file starts
					// at 0.
					iTotalUploadedFileSize += iUploadedFileSize;
					iUploadedFileSize = 0;
					updateMessageLater();
					if( iMode == CLASSIC_MODE )
					{
						updateProgressLater();
					}
					// iUploadedFileSize was just set to 0, so only the mode decides here.
					if( iMode == LIST_MODE && iUploadedFileSize == 0 )
					{
						updateProgressDetailsLater("Uploading file " + file.getName() + " completed.");
					}
					values[2] = null;
				}
				else if (  NTF_IUploadLink.sStateDirUploading.equals(state) == true )
				{
					String message = "Uploading folder " + file.getName() + "...";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					values[2] = null;
				}
				else if ( NTF_IUploadLink.sStateDirUploaded.equals(state) == true )
				{
					String message = "Uploading folder " + file.getName() + " completed.";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					values[2] = null;
				}
				else if ( NTF_IUploadLink.sStateMkdired.equals(state) == true )
				{
					String message = "Mirrored empty folder " + file.getName() + ".";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					values[2] = null;
				}
				else if ( NTF_IUploadLink.sErrUplSrvExc.equals(state) == true )
				{
					String message = "";
					String loggingMessage = "";
					if ( values.length >= 2 && values[2] instanceof BG_EException )
					{
						loggingMessage = "Uploading files failed. One or more files or folders could not be uploaded because an error occurred.\n" +
								((BG_EException)values[2]).getMessage();
					}
					else
					{
						loggingMessage = "Uploading files failed. One or more files or folders could not be uploaded because an error occurred. Check the log file for more information.";
					}
					System.out.println(loggingMessage);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(loggingMessage);
					}
					showWarningDialogLater(Loc.translate("applications.upload.uploadfailed.message"),
							Loc.translate("applications.upload.uploadfailed.info", file.getName()));
				}
				else if ( NTF_IUploadLink.sErrUplNoLock.equals(state) == true )
				{
					String message = "Uploading files failed. The file " + file.getName() + " could not be uploaded because no lock could be obtained on the file.";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					showWarningDialogLater(Loc.translate("applications.upload.uploadfailed.couldnotobtainlock.message"),
							Loc.translate("applications.upload.uploadfailed.couldnotobtainlock.info", file.getName()));
				}
				else if ( NTF_IUploadLink.sErrSourceUnAccessible.equals(state) == true )
				{
					String message = "Uploading files failed. The file " + file.getName() + " could not be uploaded because it could not be accessed.";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					showWarningDialogLater(Loc.translate("applications.upload.uploadfailed.couldnotbeaccessed.message"),
							Loc.translate("applications.upload.uploadfailed.couldnotbeaccessed.info", file.getName()));
				}
				else if ( NTF_IUploadLink.sErrUploading.equals(state) == true )
				{
					String message = "Uploading files failed. The file " + file.getName() + " could not be uploaded.";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					Object cause = values[2];
					// Interrupt and cancellation causes come from a user cancel, so only a log
					// line is written and no warning dialog is shown.
					if ( ( cause instanceof ClosedByInterruptException ) == false
							&& ( cause instanceof CancellationException ) == false )
					{
						showWarningDialogLater(Loc.translate("applications.upload.uploadfailed.message"), Loc.translate("applications.upload.uploadfailed.info", file.getName()));
					}
				}
				else if ( NTF_IUploadLink.sErrClosing.equals(state) == true )
				{
					String message = "Closing the upload link failed.";
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
				}
				else if ( NTF_IUploadLink.sErrUnConnectable.equals(state) == true )
				{
					String message = "Uploading files failed. One or more files or folders could not be uploaded because no connection could be established.";
					if ( values.length >= 2 && values[2] instanceof Exception )
					{
						message += "\n" + ((Exception)values[2]).getMessage();
					}
					System.out.println(message);
					if( iMode == LIST_MODE )
					{
						updateProgressDetailsLater(message);
					}
					// A connection failure ends the upload right away, without waiting for the end
					// marker.
					iUploading = false;
					uploadDoneLater();
					showWarningDialogLater(Loc.translate("applications.upload.uploadfailed.noconnection.message"),
							Loc.translate("applications.upload.uploadfailed.noconnection.info2"));
				}

				// Re-dispatches the payload in values[2]. Branches that cleared values[2] are
				// skipped. A Long byte count matches no branch and is ignored. An Exception
				// payload lands in the Exception branch, which adds its message in LIST_MODE.
				if ( values.length >= 2 && values[2] != null )
				{
					update(aSource, values[2]); 
				}
			}
			else if ( aObject instanceof Exception )
			{
				if( iMode == LIST_MODE )
				{
					updateProgressDetailsLater(((Exception)aObject).getMessage());
				}
			}
			else if ( aObject instanceof Integer )
			{
				String message = "";
				Integer state = (Integer)aObject;
				// States not listed here log an empty message.
				if ( NTF_IUploadLink.sStateConnected.equals(state) == true )
				{
					message = "Upload link created.";
					
					iStartTime = System.currentTimeMillis();
				}
				else if ( NTF_IUploadLink.sStateClosing.equals(state) == true )
				{
					message = "Closing the upload link...";
				}
				else if ( NTF_IUploadLink.sStateClosed.equals(state) == true )
				{
					message = "Upload link closed.";
				}
				else if ( NTF_IUploadLink.sStateCompleted.equals(state) == true )
				{
					message = "Uploading files completed.";
				}
				else if ( NTF_IUploadLink.sErrIsClosed.equals(state) == true )
				{
					message = "Upload link is already closed.";
				}
				System.out.println(message);
				if( iMode == LIST_MODE )
				{
					updateProgressDetailsLater(message);
				}
			}
			else if ( aObject instanceof Short )
			{
				// -1 is sent by the FileUploader once all files have been pushed
				if ( ((Short)aObject).intValue() == -1 )
				{
					try
					{
						// At least 1 ms, so the division cannot be by zero. Bytes per millisecond
						// equal thousands of bytes per second. For example, 5,000,000 bytes in
						// 2,000 ms gives 2500.
						long time = Math.max(System.currentTimeMillis() - iStartTime, 1) ;
						long speed = iTotalUploadedFileSize/time;
						String message = "Uploading files completed.";
						String messageSpeed = "Uploading files took " + time + " ms (" + speed + "kB/s)";
						System.out.println(message);
						System.out.println(messageSpeed);
						if( iMode == LIST_MODE )
						{
							updateProgressDetailsLater(message);
						}
					}
					finally
					{
						// Marks the upload done even if building the log messages throws.
						iUploading = false;
						uploadDoneLater();
					}
				}
			}
		}
		
		protected abstract void setMessage(String aMessage);
		
		protected abstract void setStage(String aStage);
		
		protected abstract void setProgress(double aProgress);
		
		protected abstract void setProgressInfo(String aProgressInfo);
		
		protected abstract void addProgressDetails(String aProgressDetails);
		
		protected abstract void uploadDone();
		
		private void updateProgressInfo(long aProcessedFileSize)
		{
			// Converts bytes to MiB with one decimal. For example, 1572864 bytes shows as "1.5".
			DecimalFormat formatter = new DecimalFormat("0.0");
			setProgressInfo(Loc.translate("applications.upload.uploadprogress", 
					formatter.format(aProcessedFileSize/Math.pow(1024, 2)),
					formatter.format(iTotalFileSize/Math.pow(1024, 2))));
		}
		
		private void updateMessageLater()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Remaining is the counted total minus those reported uploaded. Exactly 1
					// picks the singular text.
					int nrFiles = iFileUploader.getNumberOfFiles() - iFileUploader.getNumberOfUploadedFiles(); 
					setMessage(Loc.translate(nrFiles == 1 ? "applications.upload.uploadingxfile" : "applications.upload.uploadingxfiles", nrFiles));
				}
			});
		}
		
		private void updateProgressLater()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					double progress = getUploadProgress();
					setProgress(progress);
					updateProgressInfo(iTotalUploadedFileSize+iUploadedFileSize);
				}
			});
		}
		
		private void updateStageLater(final String aStage)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setStage(aStage);
				}
			});
		}
		
		private void updateProgressDetailsLater(final String aProgressDetails)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					addProgressDetails(aProgressDetails);
				}
			});
		}
		
		private void uploadDoneLater()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					uploadDone();
				}
			});
		}
		
		private void showWarningDialogLater(final String aTitle, final String aMessage)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Msg.err(iOwner, aTitle, aMessage);
				}
			});
		}
	}

	private static class EditChunkSizeAction extends AbstractAction
	{
		public EditChunkSizeAction()
		{
		}
		
		@Override
		public void actionPerformed(ActionEvent anEvent)
		{
			JComponent component = (JComponent)anEvent.getSource();
			// show the current upload chunk size for editing
			ChunkSizeEditDialog chunkSizeDialog = new ChunkSizeEditDialog(BGUtilities.FrameForComponent(component));
			// The field is pre-filled with the proxy's current chunk size.
			chunkSizeDialog.setChunkSize(NTF_TProxy.GetUploadChunkSize());
			chunkSizeDialog.setVisible(true);
			// The new size is applied only when the user confirms with YES.
			if(chunkSizeDialog.getOption().equals( BG_TOptionPane.Option.YES ) )
			{
				NTF_TProxy.SetUploadChunkSize(chunkSizeDialog.getChunkSize());
			}
		}
	}
	
	private static class ChunkSizeEditDialog extends BG_TOptionDialog
	{
		private BG_TNumericTextField iChunkSize;
		
		public ChunkSizeEditDialog(Window aParent)
		{
			super(aParent);
			setTitle("Edit Upload Chunk Size");
			setModal(true);
			
			iChunkSize = new BG_TNumericTextField(10);
			JPanel contentHolder = new JPanel();
			contentHolder.setOpaque(false);
			contentHolder.add(new JLabel("Chunk Size (in MB):"));
			contentHolder.add(iChunkSize);
			
			setContent(contentHolder);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setLocationRelativeTo(null);
		}

		public int getChunkSize()
		{
			return ((Number)iChunkSize.getValue()).intValue();
		}

		public void setChunkSize(int chunkSize)
		{
			iChunkSize.setValue(chunkSize);
		}
	}

	/**
	 * FileUploader is responsible for uploading files. It is separated out to be able to do some GUI 
	 * stuff in parallel to the actual upload.
	 */
	private static class FileUploader implements Future<File[]>
	{
		private NTF_TProxy iProxy;
		private FutureTask<File[]> iFutureTask;
		private NTF_IUploadLink iUploadLink;
		private File[] iFiles;
		private int iNumberOfFiles;
		private BG_TURL iDestinationFolder;
		private List<File> iFilesUploaded = new ArrayList<File>();
		private CompletableFuture<List<File>> iResult;
		
		public FileUploader(String aHost, CompletableFuture<List<File>> aUploadResult) throws Exception
		{
			iProxy = new NTF_TProxy(aHost);
			// Each FileUploader owns one FutureTask, created here so that cancel() and isDone()
			// work before the upload starts.
			iFutureTask = new FutureTask<>(new FileUploadHandler());
			// WARNING, if the supplied CompletableFuture is not completed properly any future get() will hang
			iResult = aUploadResult;
		}
		
		/**
		 * Prompts for confirmation of replacing files if any of them already exist at the target.
		 */
		public boolean isFileUploadAllowedByUser(Window aParent, BG_TURL aTarget, File[] aFiles)
		{
			try 
			{
				// The overwrite check runs on the remote end. A null or empty result means nothing
				// would be replaced.
				List<?> filesToReplace = iProxy.VerifyUploadOverwrite(aTarget, aFiles);
				if ( filesToReplace != null && filesToReplace.isEmpty() == false )
				{
					int result = 0;
					// The file name appears only when a single item was selected. With several
					// items the generic question is asked, even if only one of them conflicts.
					if ( aFiles.length == 1 )
					{
						result = Msg.yesc( aParent, 
								Loc.translate("applications.upload.replaceone.message", aFiles[0].getName()), 
								Loc.translate( "applications.upload.replaceone.info"), 
								Loc.translate( "applications.caption.REPLACE" ) );
					}
					else
					{
						result = Msg.yesc( aParent, 
								Loc.translate("applications.upload.replacemultiple.message"), 
								Loc.translate( "applications.upload.replacemultiple.info"), 
								Loc.translate( "applications.caption.REPLACE" )
								);
					}

					// 2 means the user cancelled
					if ( result != 2 )
					{
						// replace unless the user cancelled
						return true;
					}
				}
				else
				{
					return true;
				}
			} 
			catch (Exception e) 
			{
				// Any failure of the check is reported as a connection problem and blocks the
				// upload.
				e.printStackTrace();
				Msg.err(aParent, Loc.translate("applications.upload.uploadfailed.noconnection.message"), Loc.translate("applications.upload.uploadfailed.noconnection.info"));
				return false;
			}
			return false;
		}
		
		
		public void uploadFiles( File[] aFiles, BG_TURL aDestinationFolder, Observer aObserver ) throws Exception
		{
			// The observer is registered with the link before the thread starts. The files are
			// counted first, so updateMessageLater sees the full total.
			iUploadLink = iProxy.GetUploadLink(aObserver);
			iFiles = aFiles;
			iDestinationFolder = aDestinationFolder;
			iNumberOfFiles = 0;
			for ( int cntFiles = 0; cntFiles < iFiles.length; cntFiles++ )
			{
				iNumberOfFiles += countFiles(iFiles[cntFiles]);
			}


			// The FutureTask runs only once, so a FileUploader performs at most one upload. As a
			// daemon, the thread does not keep the JVM alive.
			Thread thread = new Thread(iFutureTask, "BG_TFileUploader");   
			thread.setDaemon(true);

			thread.start();
		}

		public void addUploadedFile(File aFile)
		{
			iFilesUploaded.add(aFile);
		}
		
		public int getNumberOfFiles()
		{
			return iNumberOfFiles;
		}
		
		public int getNumberOfUploadedFiles()
		{
			return iFilesUploaded.size();
		}
		
		public File[] getUploadedFiles()
		{
			File[] result = new File[iFilesUploaded.size()];
			for ( int cntFiles = 0; cntFiles < result.length; cntFiles++ )
			{
				result[cntFiles] = iFilesUploaded.get(cntFiles);
			}
			return result;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			try
			{
				if ( isCancelled() == false )
				{
					// Same monitor as close(), so Cancel() is not called on a link that close() is
					// closing and clearing.
					synchronized (this)
					{
						if ( iUploadLink != null )
						{
							iUploadLink.Cancel();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The link is cancelled first so an in-flight push stops. Cancelling the FutureTask
			// with true then interrupts the upload thread. The resulting
			// ClosedByInterruptException or CancellationException suppresses the warning dialog in
			// update().
			return iFutureTask.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled()
		{
			return iFutureTask.isCancelled();
		}

		@Override
		public boolean isDone()
		{
			return iFutureTask.isDone();
		}

		@Override
		public File[] get() throws InterruptedException, ExecutionException
		{
			return iFutureTask.get();
		}

		@Override
		public File[] get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
		{
			return iFutureTask.get(timeout, unit);
		}


		/**
		 * Handles the actual upload of files via a Callable.
		 */
		protected File[] doInBackground() throws Exception 
		{
			NTF_IUploadLink uploadLink = iUploadLink; // local copy, as close() clears the field
			try 
			{
				// push all files until cancelled or all files are pushed
				for ( int cntFiles = 0; !isCancelled() && cntFiles < iFiles.length; cntFiles++ )
				{
					uploadLink.PushFile(iFiles[cntFiles], iDestinationFolder);
				}
				return getUploadedFiles();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			// Ensure that we close our link in order to cleanly complete the request of getting the files
			finally
			{
				try
				{
					// signal the monitoring that notifications are completed
					uploadLink.GetMonitor().update( null, (short)-1);
				} finally {
					// close and release our upload link and the NTF_TProxy
					close();
				}
			}
		}

		/**
		 * Closing our created connections and completing our returning CompletableFuture if any
		 */
		protected void close()
		{
			try
			{
				if ( iUploadLink != null )
				{
					synchronized (this)
					{
						iUploadLink.Close();
						iUploadLink = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				if ( iProxy != null )
				{
					iProxy.CancelConnection();
					iProxy = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try 
			{
				if(iResult != null)
				{
					// The future gets a copy of the list, so later changes to iFilesUploaded do
					// not reach callers. iResult is null on the synchronous path, where
					// FileUploader is built with null.
					iResult.complete(new ArrayList<>(iFilesUploaded));
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns number of files to be uploaded (directories do not influence the count)
		 */
		private static int countFiles(File aFile)
		{
			// A plain file counts 1 and a directory counts the files inside it, so an empty folder
			// counts 0. For example, a folder with 2 files and a subfolder holding 1 file counts
			// 3.
			int result = 1;
			if ( aFile.isDirectory() == true )
			{
				File[] files = aFile.listFiles();
				result = 0;
				for ( int cntFiles = 0; cntFiles < files.length; cntFiles++ )
				{
					result += countFiles(files[cntFiles]);
				}
			}
			return result;
		}
		
		
		/**
		 * Wraps our upload as a callable.
		 */
		private class FileUploadHandler implements Callable<File[]>
		{
			public FileUploadHandler()
			{
			}
			
			/**
			 * Performs the upload and returns the uploaded files.
			 */
			@Override
			public File[] call() throws Exception
			{
				return doInBackground();
			}
		}
	}
}
