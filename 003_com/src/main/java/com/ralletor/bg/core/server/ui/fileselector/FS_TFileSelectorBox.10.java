package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFileDeleter;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * <P>{@link FS_TFileSelectorBox} is a {@link JPanel} that contains a {@link FS_TFileSelector} and a {@link FS_TFolderSelector}.</P>
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable
{
	private class FileSelectorPopupMenu extends BG_TPopupMenu
	{
		public FileSelectorPopupMenu()
	    {
	        setAutoSelect(true);
	    }
	    
	    @Override
	    protected void preShow(Component aInvoker, int aX, int aY)
	    {
	        iFileSelector.requestFocusInWindow();
	        // The menu is rebuilt on each show so it matches the current selection.
	        removeAll();
	        createPopupMenuForFileSelector(this, iFileSelector.getSelectedNodes());
	    }
	}

	private class FolderSelectorPopupMenu extends BG_TPopupMenu
	{
	    public FolderSelectorPopupMenu()
	    {
	        setAutoSelect(true);
	        setRequiresSelections(true);
	    }
	    
	    @Override
	    protected void preShow(Component aInvoker, int aX, int aY)
	    {
	    	iFolderSelector.requestFocusInWindow();
	        // Clearing the file selection makes the menu act only on the selected folders.
	        iFileSelector.clearSelection();
	        removeAll();
	        createPopupMenuForFolderSelector(this, iFolderSelector.getSelectedNodes());
	    }
	}

	private class OpenContainerFolderHandler implements BG_TPathBar.LevelListener 
	{

		@Override
		public void levelClicked(BG_TPathBar.LevelEvent aLevelEvent) 
		{
			// The last level is the folder already shown. With 3 levels, a click on index 2 is
			// ignored.
			if(aLevelEvent.getLevelIndex() == iPathBar.getLevelCount() - 1)
			{
				// The last path bar level is active and we can't select it again!
				return;
			}
			
			BG_TURL url	= iPathBar.getURL(aLevelEvent.getLevelIndex());
			if(url == null)
			{
				return;
			}
			
			selectFileByUrl(url);
		}
	}
	
	/**
	 * Both checks return false, so an undo manager never undoes or redoes a delete.
	 */
	private static class DeleteItemEdit extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}
		
		@Override
		public boolean canRedo() 
		{
			return false;
		}
	}
	
	private static class RenameItemEdit extends AbstractUndoableEdit
	{
		private byte mType;
		private BG_TURL mParent;	
		private String mOldName;
		private String mNewName;
		
		public RenameItemEdit(byte aType, BG_TURL aParent, String aOldName, String aNewName)
		{
			mType	= aType;
			mParent	= aParent;
			mOldName= aOldName;
			mNewName= aNewName;
		}
		
		@Override
		public String getPresentationName()
		{
			return Loc.translate("applications.caption.RENAME");
		}
		
		@Override
		public void undo() throws CannotUndoException 
		{
			// The base call throws if the edit cannot be undone, so it runs before any side
			// effect.
			super.undo();
			// Undo renames from the new name back to the old one, and redo does the reverse, so
			// the argument order is swapped between the two.
			rename(mType, mParent, mNewName, mOldName);
		}
		
		@Override
		public void redo() throws CannotRedoException 
		{
			super.redo();
			rename(mType, mParent, mOldName, mNewName);
		}
		
		private void rename(byte aType, BG_TURL aParent, String aOldName, String aNewName)
		{
			// The box is looked up when the edit is undone or redone, so it can differ from the
			// box where the rename was made.
			FS_TFileSelectorBox selectorBox	= FS_TFileSelectorBox.getActiveFileSelectorBox();
			FS_TFileSelectorBox.renameItem(selectorBox, aType, aParent, aOldName, aNewName);
		}
	}

	private static class UploadFilesEdit extends AbstractUndoableEdit 
	{
		private BG_TURL mDestinationFolder;
		private File[] mFiles;
		
		public UploadFilesEdit(File[] aFiles, BG_TURL aDestinationFolder)
		{
			mFiles					= aFiles;
			mDestinationFolder		= aDestinationFolder;
		}
		
		@Override
		public String getPresentationName()
		{
			return Loc.translate("applications.upload");
		}
		
		@Override
		public void undo() throws CannotUndoException 
		{
			super.undo();
			// An upload is undone by deleting, in the destination folder, a child named like each
			// uploaded file. For example, uploading a.txt and b.txt into folder F deletes F/a.txt
			// and F/b.txt.
			try
			{
				BG_TURL[] files		= new BG_TURL[mFiles.length];
				for(int i = 0; i < mFiles.length; i++)
				{
					File file		= mFiles[i];
					files[i]		= mDestinationFolder.Child(file.getName());
				}
				Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
				BG_TFileDeleter deleter = new BG_TFileDeleter(window, BG_TResourceContainer.getInstance().GetHost());
				deleter.deleteItemsAsync(files);
			}
			catch(Exception aE)
			{
				aE.printStackTrace();
			}
		}
		
		@Override
		public void redo() throws CannotRedoException 
		{
			super.redo();
			Window window = SwingUtilities.getWindowAncestor(FS_TFileSelectorBox.getActiveFileSelectorBox());
			BG_TFileUploader uploader = new BG_TFileUploader(window, BG_TResourceContainer.getInstance().GetHost());
			uploader.setDestinationFolder(mDestinationFolder);
			uploader.setCloseWhenDone(true);
			
			uploader.uploadFilesAsync(mFiles);
		}
	}

	private FS_TFolderSelector iFolderSelector;
	private FS_TFileSelector iFileSelector;
	private FS_TPathBar iPathBar;

}
