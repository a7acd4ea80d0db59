/*
 * A Swing tree of server folders whose nodes are loaded page by page by an FS_TTreeModel. The tree
 * can show one root, a named placeholder, or a hidden parent that holds several root URLs, and it
 * can select folders by URL. Page-fetch events from the model drive a wait cursor and one-shot
 * listeners that select a folder or the root once its children have arrived. Move, copy, duplicate
 * and upload jobs run asynchronously against the model's host. When a job completes, an undoable
 * edit is built on the Swing event thread and passed to the listeners registered through
 * addUndoableEditListener.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFileCopier;
import com.ralletor.bg.core.server.ui.general.BG_TFileDeleter;
import com.ralletor.bg.core.server.ui.general.BG_TFileDuplicator;
import com.ralletor.bg.core.server.ui.general.BG_TFileMover;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTree;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * The tree's model is always the FS_TTreeModel built in the constructor, and every operation below
 * reaches paging, refresh, root changes and the file host through the cached iModel.
 */
public class FS_TFolderSelector extends BG_TTree 
implements BG_IFreeable
{
	
	//-----------------------------------------------------------------------
	//							Instance Attributes
	//-----------------------------------------------------------------------
    private FS_TFolderRenderer  iTreeRenderer;
    /**
     * The same object that the constructor passes to super, read back through getModel() and cast
     * so the model-specific calls need no cast each time.
     */
    private FS_TTreeModel iModel;
	
	//-----------------------------------------------------------------------
	//								Methods
	//-----------------------------------------------------------------------
	
	/********************************************************************
		FUNCTION:		FS_TFolderSelector
	********************************************************************/
	public FS_TFolderSelector(final String sTitle,
							  final BG_TURL rootURL,
							  final byte type )
	{
		// The model receives the title, the root URL and the type byte; it has to be built inline
		// because the super call must come first, so iModel can only be filled afterwards.
		super( new FS_TTreeModel( sTitle, rootURL, type ) );
		// This binds F2 to the action key "nop" in the focused input map, which replaces the
		// tree's own F2 binding (in Swing's standard look and feels the start-editing key), so F2
		// does nothing unless an action is registered under that key.
		this.getInputMap( JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0), "nop" );
		iTreeRenderer 	=  new FS_TFolderRenderer( );
        iModel        	=  (FS_TTreeModel)this.getModel();
        // Large-model mode lets the tree UI avoid caching the size of every row, which Swing
        // documents as suited to trees whose rows all have the same height.
        setLargeModel( true );
        this.setCellRenderer( iTreeRenderer );
        setShowsRootHandles( true );
        // With a null old URL this never reselects anything; for a non-null root URL it shows,
        // expands and selects the root and registers the listener that reselects it after its
        // first page loads.
        whenRootSet(null, rootURL);
        putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );

		// Registered once for the component's lifetime, so every page fetch shows the wait cursor
		// until the model reports the page as fetched.
		this.iModel.addScrollPageListener( new ScrollPageHandler() );

	}

	/********************************************************************
		FUNCTION:		addUndoableEditListener
	********************************************************************/
	void addUndoableEditListener( UndoableEditListener l )
	{
		// The listeners go into JComponent's shared EventListenerList as (class, listener) pairs,
		// and fireUndoableEditEvent picks them back out by class.
		super.listenerList.add( UndoableEditListener.class, l );
	}
	/********************************************************************
		FUNCTION:		removeUndoableEditListener
	********************************************************************/
	void removeUndoableEditListener( UndoableEditListener l )
	{
		super.listenerList.remove( UndoableEditListener.class, l );
	}
	
	/********************************************************************
		FUNCTION:		addScrollPageListener
	********************************************************************/
	void addScrollPageListener( BG_IScrollPageListener<FS_TNode> listener ) {
		// Listeners added here get the model's page events directly; the SelectAfterFetching
		// listeners use this to attach themselves and then detach once they are done.
		this.iModel.addScrollPageListener( listener );
	}
	
	/********************************************************************
		FUNCTION:		removeScrollPageListener
	********************************************************************/
	void removeScrollPageListener( BG_IScrollPageListener<FS_TNode> listener ) {
		this.iModel.removeScrollPageListener( listener );
	}
	
	/********************************************************************
		FUNCTION:		AllowJobBrowsing
	********************************************************************/
    public void AllowJobBrowsing( boolean bAllow )
    {
    	iModel.setJobBrowsingAllowed( bAllow );
    }
    
    /**
     * Selection colors cannot be changed; these setters ignore their argument.
     */
    public void setSelectionBackground( Color mode ) { }
    public void setSelectionForeground( Color mode ) { }

    
	/********************************************************************
		FUNCTION:		getRoot
	********************************************************************/
    public FS_TNode getRoot()
    {
        return( (FS_TNode)iModel.getRoot() );
    }
    
	/********************************************************************
		FUNCTION:		isFetching
	********************************************************************/
    public boolean isFetching() {
    	// selectFolderByUrl uses this flag to decide whether a fetch is already running, in which
    	// case it has to wait for a second page event.
    	return iModel.isFetching();
    }
    
	/********************************************************************
		FUNCTION:		setCustomRoot
	********************************************************************/
    public void setCustomRoot( String sName ) {
    	// The root is made visible before the replacement so the placeholder node, which is built
    	// from a name only and has no URL, shows as the single top node.
    	this.setRootVisible( true );
    	iModel.setRoot( new FS_TNode( sName ) );
    }
    
    /**
     * 
     * @param roots an array of URLs
     * @return a list of invalid URLs
     */
    public BG_TURL[] setRoots( BG_TURL[] roots ) {
    	// Returns null rather than an empty array when every URL is valid.
    	return this.setRoots( roots, false );
    }
    
    
	/********************************************************************
		FUNCTION:		setRoots
	********************************************************************/
    public BG_TURL[] setRoots( BG_TURL[] roots, boolean bExpand ) {
    	
    	// The old selection is cleared first because its paths point into the tree that is about
    	// to be replaced.
    	this.clearSelection();
    	Vector<BG_TURL> vInv = new Vector<BG_TURL>();
    	// This hidden parent holds every valid given URL; its children are only the nodes added in
    	// the loop below, so it is flagged not to update them.
    	FS_TNode aRootNode = new FS_TNode( (byte) 4 );
    	aRootNode.setNeverUpdateChildren( true );
    	
    	for ( BG_TURL url: roots ) {
    		// Each node is created with aRootNode as its parent and optionally expanded before
    		// validity is known, but it only becomes a child if the check below passes.
    		FS_TNode aNewChild = new FS_TNode( aRootNode, url );
    		if ( bExpand ) {
    			aNewChild.expand();
    		}
    		// sort out invalid url's
    		if (aNewChild.getInfo() != null) {
    			aRootNode.addChild( aNewChild );
    		} else {
    			vInv.addElement( url );
    		}
    	}
		// The model's root must be set before any path expansion, because toTreePath and
		// expandPath work on the tree the model now holds.
		iModel.setRoot( aRootNode );
		this.setRootVisible( false );
		
		// getChildren can be null when no URL was valid, so the null test keeps the loop from
		// failing on an empty root.
		if ( bExpand && aRootNode.getChildren() != null ) {
			for ( FS_TNode aNode: aRootNode.getChildren()) {
		        this.expandPath( aNode.toTreePath() );
			}
		}
	    int nNumInv = vInv.size();
	    // A count of zero gives null, not an empty array, so callers test for null.
	    return  nNumInv <= 0 ? null : vInv.toArray( new BG_TURL[nNumInv] );
    }
    
	/********************************************************************
		FUNCTION:		refresh
	********************************************************************/
    public void refresh( final List<BG_TURL> aRefresh )
    {
    	// Only the listed folders are refreshed. refresh() and hardRefresh() differ only in the
    	// boolean they pass to the model's whole-tree refresh.
    	iModel.refresh( this, aRefresh );
    }
    /********************************************************************
		FUNCTION:		refresh
	********************************************************************/
    public void refresh( )
    {
    	iModel.refresh( this, true );
    }
    /********************************************************************
		FUNCTION:		hardRefresh
	********************************************************************/
    public void hardRefresh( )
    {
    	iModel.refresh( this, false );
    }    
    
	/********************************************************************
		FUNCTION:		expandPath
	********************************************************************/
    public void expandPath( TreePath treePath ) {
    	// Only delegates to JTree; setRoots, SelectByURL, whenRootSet and UploadFiles all expand
    	// through this method.
    	super.expandPath( treePath );
    }
    
	/********************************************************************
		FUNCTION:		expandRow
	********************************************************************/
    public void expandRow( int row ) {
    	super.expandRow( row );
    }
    
    /********************************************************************
		FUNCTION:		SelectByURL
    Selects, expands and scrolls to the folder with the given URL
    @param sFolderURL [in]: URL 
    @return the found node, else null
    ********************************************************************/
    public FS_TNode SelectByURL( BG_TURL sFolderURL )
    {
    	// The model does the URL lookup; a null result leaves the current selection and expansion
    	// untouched.
    	FS_TNode found = this.iModel.selectByURL2( sFolderURL );
    	// Select and scroll it:
    	if ( found != null ) {  
    		final TreePath treePath = found.toTreePath();
    		// Expanding before selecting opens the found folder itself as well as its ancestors,
    		// so its children show and its row exists to scroll to.
    		this.expandPath( treePath );
    		this.setSelectionPath( treePath );
    		this.scrollPathToVisible( treePath, true );
    	}
    	return ( found );
    }
    
    /** like "SelectByURL" but does not deselect the current selection */
    public FS_TNode addSelection( BG_TURL sFolderURL )
    {
    	FS_TNode found = this.iModel.selectByURL2( sFolderURL );
    	// Select and scroll it:
    	if ( found != null ) {  
    		final TreePath treePath = found.toTreePath();
    		this.expandPath( treePath );
    		// Unlike SelectByURL, this adds the path to the existing selection and uses the
    		// one-argument scrollPathToVisible.
    		this.addSelectionPath( treePath );
    		this.scrollPathToVisible( treePath );
    	}
    	return ( found );
    }
    
    /**
     * Returns an empty vector, never null, when nothing is selected, because getSelectionPaths
     * returns null in that case; the order follows the selection model's path array.
     */
    public Vector<FS_TNode> getSelectedNodes() {
    	TreePath[] paths = this.getSelectionPaths();
    	Vector<FS_TNode> vNodes = new Vector<FS_TNode>();
    	if ( paths != null ) {
	    	for ( int i = 0; i < paths.length; i++ ) {
	    		vNodes.addElement( (FS_TNode)paths[i].getLastPathComponent() ); 
	    	}
    	}
    	return vNodes;
    }
    
    /**
     * 
     * @param URLs
     * @return an array of references to the nodes associated to the URLs 
     */
    public FS_TNode[] getFolderNodes( BG_TURL[] URLs ) {
    	return this.iModel.getFolderNodes( URLs );
    }
    
    /**
     * Every node's toTreePath becomes one selection path, and setSelectionPaths replaces any
     * earlier selection rather than adding to it.
     */
    public void setSelection( FS_TNode[] nodesToSelect ) {
    	Vector<TreePath> vPaths = new Vector<TreePath>( nodesToSelect.length );
    	for( FS_TNode node: nodesToSelect ) {
    		vPaths.add( node.toTreePath() );
    	}
    	TreePath[] paths = new TreePath[ vPaths.size() ];
    	vPaths.toArray( paths );
    	
    	this.setSelectionPaths( paths );
    	//scroll to the selected items
    	if ( nodesToSelect != null &&
    		 nodesToSelect.length > 0 )
    	{
    		// A single node uses the two-argument scroll. For several nodes, the code scrolls to
    		// the first, then the last, then the first again, so for rows 2 and 40 the view moves
    		// towards row 40 and ends with row 2 visible.
    		if ( nodesToSelect.length == 1 ) {
        		this.scrollPathToVisible( nodesToSelect[0].toTreePath(), true );
    		}
    		else {
    			//expand only the first and the last selected
        		this.scrollPathToVisible( nodesToSelect[0].toTreePath(), true );
        		this.scrollPathToVisible( nodesToSelect[ nodesToSelect.length-1 ].toTreePath() );
        		this.scrollPathToVisible( nodesToSelect[0].toTreePath() );
    		}
    	}
    }
    
	/********************************************************************
		FUNCTION:		BGFree
	********************************************************************/
    public void BGFree( )
    {
    }
	
	/**
	 * Moves the given items into the folder at the end of destinationPath once the items that
	 * cannot be moved are filtered out. For example, with destination /a, the item /a itself, /a/b
	 * (already in /a) and the ancestor / are all dropped. An exception while checking an item also
	 * drops that item, because the add sits inside the try.
	 */
	void MoveFiles( final BG_TURL[] files,
					final TreePath destinationPath )
	{
		FS_TNode aDestNode = (FS_TNode)destinationPath.getLastPathComponent( );
		// A path whose last component is null stops the move before any URL is read.
		if ( aDestNode == null ) {
			return;
		}
		final BG_TURL destinationFile = aDestNode.getURL( );
		//check for bad move commands and leave if necessary
		
		final List<BG_TURL> filesToMove = new ArrayList<BG_TURL>( files.length );
		for ( BG_TURL file: files ) {
			try { //check the files to move (remove bad ones)
				if ( !file.equals( destinationFile ) ) {
					//move folder into current folder
					final BG_TURL currentFolder = file.Parent( );
					if ( currentFolder != null &&  destinationFile.equals( currentFolder ) ) {
						continue;
					}
					if ( file.IsAncestorOf( destinationFile ) ) {
						continue;
					}
					
					filesToMove.add( file );
				}
			}
			catch (Exception eee) {
			}
		}
		// When every item was filtered out, no mover runs and no undo edit is recorded.
		if ( filesToMove.isEmpty( ) ) {
			return;
		}

		// The filtered array is captured by the callback, so the recorded edit lists exactly the
		// items handed to the mover, not the original argument.
		final BG_TURL[] copyFiles =  new BG_TURL[filesToMove.size( )];
		filesToMove.toArray( copyFiles );
		//move the files
		final BG_TFileMover mover = new BG_TFileMover( BGUtilities.WindowForComponent( this ), this.iModel.getHost( ) );
		// thenAcceptAsync runs the callback on the stage's default async executor, not the Swing
		// thread; filesMoved therefore hops back with invokeLater, and it records an edit whatever
		// list the mover reports.
		mover.moveFilesAsync( copyFiles, destinationFile ).thenAcceptAsync( filesMoved -> {
			this.filesMoved( copyFiles, destinationFile, filesMoved );
		} );
	}
	
	/**
	 * Copies items into the folder at the end of destinationPath, aborting with an error message
	 * for a paste into a descendant. When every item already sits in that folder, the items are
	 * duplicated instead of copied.
	 */
	void CopyFiles( final BG_TURL[] files, final TreePath destinationPath ) {
		FS_TNode aDestNode = (FS_TNode)destinationPath.getLastPathComponent( );
		if ( aDestNode == null ) {
			return;
		}
		final BG_TURL destinationFolder = aDestNode.getURL( );
		
		try {
            for ( BG_TURL file: files ) {
                // Any item that is an ancestor of the destination aborts the whole copy; an
                // exception anywhere in this loop ends only the check, and the copy still goes
                // ahead.
                if ( file.IsAncestorOf( destinationFolder ) ) {
					Msg.err( BGUtilities.WindowForComponent( this ), Loc.translate( "applications.message.pastefolderintoitself" ), Loc.translate( "applications.info.pastefolderintoitself" ) );
					return;
				}
			}
		}
		catch (Exception eee) { }
		
		try {
			// With more than one item, dropping onto one of those items aborts. A single item
			// equal to the destination passes here and is duplicated below.
			if ( files.length > 1 ) {
                for ( BG_TURL file: files ) {
					if ( file.equals(destinationFolder) ) {
						Msg.err( BGUtilities.WindowForComponent( this ), Loc.translate( "applications.message.pastefolderintoitself" ), Loc.translate( "applications.info.pastefolderintoitself" ) );
						return;
					}
				}
			}
		}
		catch (Exception eee) {
		}
		
		  // If the source and the destination folders are equals then 
		  //      call duplicate folders instead of copy files
		  boolean bDuplicateFolders = true;
		  // The loop stops at the first item that either equals the destination (duplicate) or has
		  // a different parent (copy). If neither happens, the flag stays true. For example, /x/a
		  // and /x/b into /x are duplicated, while /y/a into /x is copied. An exception forces a
		  // copy.
		  try {
			  for (BG_TURL file: files) {
	    		  if ( file.equals(destinationFolder) ) {
	    		    //Duplicate folder (sourceFolder == destinationFolder)
	    		    bDuplicateFolders = true;
	    		    break;
	    		  }
	    		  else if ( !destinationFolder.equals( file.Parent() ) ) {
	    		    //Copy folders (sourceFolder != destinationFolder)
	    		    bDuplicateFolders = false;
	    		    break;
	    		  }
			  }
		  } catch(Exception eee) {
		    //Copy folders (sourceFolder != destinationFolder)
	        bDuplicateFolders = false;
		  }
		if ( bDuplicateFolders ) {
	  	  DuplicateFolders( files );
		}
		else {
			// The copier's callback records a CopyFilesEdit for the original item array and
			// destination, whatever list of copied items it receives.
			final BG_TFileCopier copier = new BG_TFileCopier( BGUtilities.WindowForComponent( this ), this.iModel.getHost( ) );
			copier.copyFilesAsync( files, destinationFolder ).thenAcceptAsync( filesCopied -> {
				this.filesCopied( files, destinationFolder, filesCopied ); 
			} );
	  	}
	}

	/**
	 * Asks for a new name for each folder in turn and starts an asynchronous duplicate for each
	 * name given. Nothing happens without the "files.manage" right, checked once through
	 * BG_TPerm.UAR.
	 */
	void DuplicateFolders( final BG_TURL[] foldersToDuplicate ) {
        final Window parentWindow = SwingUtilities.getWindowAncestor( this );
        if ( !BG_TPerm.UAR( "files.manage" ) ) {
            BG_EUARException.Msg( parentWindow, new BG_EUARException( "files.manage" ) );
            return;
        }
        
        for ( final BG_TURL file: foldersToDuplicate ) {
        	// The dialog is modal, so setVisible blocks here until the user closes it.
        	final DuplicateFolderDialog duplicateFolderDialog = new DuplicateFolderDialog( parentWindow, file );
        	duplicateFolderDialog.setVisible( true );
            // get the new folder name
            final String newDirName = duplicateFolderDialog.getFolderName( );
            // A null name means the dialog closed without an accepted name; returning here also
            // skips every folder still left in the array.
            if ( newDirName == null ) {
                return;
            }
            final BG_TFileDuplicator duplicator = new BG_TFileDuplicator( BGUtilities.WindowForComponent( this ), this.iModel.getHost( ) );
            // The duplicate runs in the background, and the loop goes on to the next folder's
            // dialog without waiting for it.
            duplicator.duplicateFolderAsync( file, newDirName ).thenAcceptAsync( duplicated -> { 
            	this.filesDuplicated( file, newDirName, duplicated ); 
            } );
		}
	}

	/**
	 * Uploads local files into the folder at the end of destinationPath through an uploader that
	 * closes itself when done; the recorded edit ignores the list of uploaded files the callback
	 * receives.
	 */
	void UploadFiles( final File[] files, final TreePath destinationPath ) {
		FS_TNode aDestNode = (FS_TNode)destinationPath.getLastPathComponent( );
		if ( aDestNode == null ) {
			return;
		}
		
		final BG_TURL destinationFolder = aDestNode.getURL();
		final BG_TFileUploader uploader = new BG_TFileUploader( BGUtilities.WindowForComponent( this ), this.iModel.getHost( ) );
		uploader.setDestinationFolder( destinationFolder );
		uploader.setCloseWhenDone( true );
		
		uploader.uploadFilesAsync( files ).thenAcceptAsync( uploadedFiles -> {
			this.filesUploaded( files, destinationFolder );
		} );
		
		// Expansion and selection of the destination happen at once, before the upload finishes,
		// not in the callback.
		this.expandPath( destinationPath );
	    this.setSelectionPath( destinationPath );
	    this.scrollPathToVisible( destinationPath );
	}
	
	/**
	 * The public form keeps the old root URL, so if the new URL is null the old folder is
	 * reselected after the next fetch.
	 */
	public void setRoot( final BG_TURL sFolderURL ) {
		this.setRoot( sFolderURL, false );
	}
		
	void setRoot( final BG_TURL sFolderURL, boolean bResetURL ) {
		// The old root's URL must be read before the model's root is replaced; passing bResetURL
		// true discards it, so nothing is reselected.
		final BG_TURL oldURL = bResetURL ? null : ((FS_TNode)this.iModel.getRoot()).getURL();
		this.iModel.setRoot( sFolderURL );
		whenRootSet( oldURL, sFolderURL );
	}	

	/**
	 * Notifies every registered UndoableEditListener with the given event; filesCopied,
	 * filesDuplicated, filesMoved and filesUploaded call it on the Swing thread.
	 */
	protected void fireUndoableEditEvent( final UndoableEditEvent e ) {
	     Object[] listeners = listenerList.getListenerList();     // Process the listeners last to first, notifying
	     for (int i = listeners.length-2; i>=0; i-=2) { // those  that are interested in this event
	         // The list alternates class and listener entries, so only pairs whose class entry is
	         // UndoableEditListener are called and other listener types sharing the list are
	         // skipped.
	         if ( listeners[i] == UndoableEditListener.class ) {
	             ((UndoableEditListener)listeners[i+1]).undoableEditHappened( e );
	         }
	     }  // end for ()
	}
		
	/********************************************************************
		FUNCTION:		GetNodeAtLocation
	********************************************************************/
	protected FS_TNode GetNodeAtLocation(Point sLocation)
	{
		//NOTE: the location is a Point not a TreePath
		final TreePath path = this.getPathForLocation( sLocation.x, sLocation.y );
		
		// Returns null when no row lies under the point, for example below the last row.
		return ( path != null ? (FS_TNode)path.getLastPathComponent( ) : null );
	}
	
	/**
	 * Selects the folder with the given URL once the folders have been fetched.
	 * @param sURL is a URL
	 * @param handler to consume an exception
	 */
	public void selectFolderByUrl( final BG_TURL sURL, java.util.function.Consumer<Exception> handler ) {
		// While a fetch is running, the listener waits for that fetch to end, refreshes the URL
		// and selects after the second fetch. Otherwise this method refreshes the URL now and the
		// listener selects after the first fetch.
		if ( this.isFetching() ) {
			//set listener to prevent multiple fetch-hits
			this.addScrollPageListener( new SelectAfterFetchingFolders( sURL, handler, true ) );
		}
		else {			
			//set listener to prevent multiple fetch-hits
			this.addScrollPageListener( new SelectAfterFetchingFolders( sURL, handler, false ) );
			this.refresh( Collections.singletonList(sURL) );
		}
	}
	
	
	
	/**
	 * A one-shot page listener that selects mUrl after loading. mRefresh true makes it skip one
	 * fetched event and trigger a refresh of mUrl first. It reacts to any fetched event, whatever
	 * its parent node.
	 */
	private class SelectAfterFetchingFolders
			implements BG_IScrollPageListener<FS_TNode> {
		private BG_TURL mUrl;
		private java.util.function.Consumer<Exception> mExceptionHandler;
		private boolean mRefresh;
		public SelectAfterFetchingFolders( final BG_TURL sURL, 
										    java.util.function.Consumer<Exception> handler,
										    boolean doRefresh ) {
			this.mUrl = sURL;
			this.mExceptionHandler = handler;
			this.mRefresh = doRefresh;
		}

		@Override
		public void scrollPageFetching( BG_TScrollPageEvent<FS_TNode> event ) {
		}

		@Override
		public void scrollPageFetched( BG_TScrollPageEvent<FS_TNode> event ) {
			if ( this.mRefresh ) {
				this.mRefresh = false;
				// Now hit it again a second time, after everything has loaded
				FS_TFolderSelector.this.refresh( Collections.singletonList(this.mUrl) );
				return;
			}
			// The listener is removed before selecting, so later page events cannot select the URL
			// again.
			FS_TFolderSelector.this.removeScrollPageListener( this );
			try {
				FS_TFolderSelector.this.SelectByURL( this.mUrl );
			}
			catch ( final Exception e ) {
				// The trace is printed whether or not a handler exists; a null handler, as
				// whenRootSet passes, is allowed.
				e.printStackTrace();
				if ( this.mExceptionHandler != null ) {
					this.mExceptionHandler.accept( e );
				}
			}
		}		
	}
	
	/**
	 * Shows the root only when the new URL is non-null. A null URL with an old URL reselects the
	 * old folder after a refresh. A non-null URL expands and selects the root now and adds a
	 * listener that selects it again after its page loads if the selection is then empty.
	 */
	private void whenRootSet( final BG_TURL oldURL, final BG_TURL sFolderURL ) {
		this.setRootVisible( sFolderURL != null );
		
		if ( sFolderURL == null ) {
			if ( oldURL != null ) {
				this.selectFolderByUrl( oldURL, null );
			}
		}
		else {					
			final FS_TNode root = (FS_TNode)this.iModel.getRoot( );
			//enable root at first!
			if (root != null) {
				// The listener is added before expanding, so the page event from any fetch that
				// the expansion starts is not missed.
				this.addScrollPageListener( new SelectAfterFetchingRoot(root) );
				this.expandPath( root.toTreePath( ) );
				this.setSelectionPath( root.toTreePath( ) );
			    this.scrollPathToVisible( root.toTreePath( ) );
			}
		}
	}
	
	
	private class ScrollPageHandler
			implements BG_IScrollPageListener<FS_TNode> {

		@Override
		public void scrollPageFetching( BG_TScrollPageEvent<FS_TNode> anEvent ) {
			//set wait cursor
			FS_TFolderSelector.this.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
		}

		@Override
		public void scrollPageFetched( BG_TScrollPageEvent<FS_TNode> anEvent ) {
			//reset wait cursor to default
			FS_TFolderSelector.this.setCursor( null );
		}		
	}	
	
	
	
	/**
	 * A modal dialog for the new name of a duplicated folder, filled in with the folder's current
	 * file name. Yes is enabled only while the text differs from that name, and getFolderName
	 * stays null unless yes is accepted.
	 */
	private class DuplicateFolderDialog
			extends BG_TOptionDialog {
		
		private BG_TTextField mName;
		private String mFileName;
		private BG_TURL mFile;
		
		public DuplicateFolderDialog( final Window window,
									  final BG_TURL sFile ) {
			super( window );
			super.setModal( true );
			super.setTitle( Loc.translate( "applications.title.DUPLICATE" ) );
			
			
			this.mFile = sFile;
	        this.mName = new BG_TTextField( 30 );
	        // create input area
	        final BG_TParameterContainer container = new BG_TParameterContainer( new BG_TParameterGroup( true ),
	        																	this.mName,
	        																	new JLabel( Loc.translate( "applications.lab.NAME" ) ),
	        																	1 );
			this.setContent( new BG_TTitledContainer( Loc.translate( "applications.label.DUPLICATE_FOLDER", this.mFile.FileName( ) ), container ) );
			this.getYesButton().setText( Loc.translate( "applications.caption.DUPLICATE" ) );
			// Disabled at first because the field starts out holding the unchanged name.
			this.getYesButton().setEnabled( false ); //initial
			this.getYesButton().setVisible( true );
			this.getCancelButton().setVisible( true );
			
			// set default text
			final String defaultText = this.mFile.FileName( );
			this.mName.setText( defaultText );
	        this.pack( );
	        // A null argument centres the dialog on the screen.
	        this.setLocationRelativeTo( null );
	        this.setMinimumSize( this.getPreferredSize( ) );
	        
	        //set focus to name text field after the UI layout has finished
	        SwingUtilities.invokeLater( new Runnable( ) {
	        		@Override
					public void run( ) {
	                	DuplicateFolderDialog.this.mName.requestFocusInWindow( );
	                    // select text up to extension
	                    final String text = DuplicateFolderDialog.this.mName.getText( );
	                    final int lastDotIdx = text.lastIndexOf('.');
	                    if ( lastDotIdx >= 0 ) {
	                    	DuplicateFolderDialog.this.mName.select( 0, lastDotIdx );
	                    }
	                }
	            }
	        );
	        // The listener is added after setText, so filling in the default name never enables
	        // the yes button.
	        this.mName.getDocument().addDocumentListener( new DocumentHandler( ) );
		}
		
		
		@Override
		public void yes( ) {
			final String enteredText = this.mName.getText( );
			// When the duplicator's check refuses the name, the dialog stays open and mFileName
			// stays unset.
			if ( !BG_TFileDuplicator.isDuplicateAllowedByUser( this, this.mFile, enteredText ) ) {
				return;
			}
			this.mFileName = enteredText;
			super.yes( );
		}

		public String getFolderName( ) {
			return this.mFileName;
		}

		private class DocumentHandler
				implements DocumentListener {
			@Override
			public void insertUpdate( DocumentEvent e ) {
				this.update( );
			}

			@Override
			public void removeUpdate( DocumentEvent e ) {
				this.update( );
			}

			@Override
			public void changedUpdate( DocumentEvent e ) {
				this.update( );
			}
			
			private void update( ) {
				final String oldName = DuplicateFolderDialog.this.mFile.FileName( );
				final String newName = DuplicateFolderDialog.this.mName.getText( );
				// The comparison is exact and case-sensitive, so "Docs" against "docs" enables the
				// button.
				DuplicateFolderDialog.this.getYesButton().setEnabled( !(oldName.equals( newName )) );
			}
		}
	}
		
	/**
	 * CopyFilesEdit implements an UndoableEdit supporting copy selected files.
	 */
	private static class CopyFilesEdit
			extends AbstractUndoableEdit
	{
		//-------------------------------------------------------------------
		//					Instance Attributes
		//-------------------------------------------------------------------
		private BG_TURL[] mFiles;
		/**
		 * Undo builds each copy's URL as a child of this folder carrying the source item's file
		 * name.
		 */
		private BG_TURL mDestinationFolder;

		
		
		//-------------------------------------------------------------------
		//						 	Methods
		//-------------------------------------------------------------------
		/********************************************************************
			FUNCTION:		CopyFilesEdit
		********************************************************************/
		public CopyFilesEdit( final BG_TURL[] sFiles, final BG_TURL sDestFolder ) {
			super( );		
			this.mFiles  				= sFiles;
			this.mDestinationFolder  	= sDestFolder;
		}
		
		/********************************************************************
			FUNCTION:		getPresentationName
		********************************************************************/
		@Override
		public String getPresentationName( ) {
			return Loc.translate( "applications.menuitem.COPY" );
		}

		/********************************************************************
			FUNCTION:		undo
		********************************************************************/
		@Override
		public void undo() throws CannotUndoException {
			// super.undo() throws CannotUndoException when the edit cannot be undone, so nothing
			// is deleted in that case. For example, /a/r.txt copied to /b is undone by deleting
			// /b/r.txt.
			super.undo();
			try {
				final BG_TURL[] fileUrls = new BG_TURL[this.mFiles.length];
				for ( int i = 0; i < this.mFiles.length; i++ ) {
					final BG_TURL theFile = this.mFiles[ i ];
					fileUrls[i] = this.mDestinationFolder.Child( theFile.FileName() );
				}

				// Edits are static and hold no tree, so the window comes from the active file
				// selector box and the host from the shared resource container.
				final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
				final BG_TFileDeleter deleter = new BG_TFileDeleter( window, BG_TResourceContainer.getInstance().GetHost() );
				deleter.deleteItemsAsync( fileUrls );
			} 
			catch( final Exception e ) {
				e.printStackTrace();
			}
		}
		
		/********************************************************************
			FUNCTION:		redo
		********************************************************************/
		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
			final BG_TFileCopier copier = new BG_TFileCopier( window, BG_TResourceContainer.getInstance().GetHost() );
			// Redo repeats the copy and does not wait for its result or record a new edit.
			copier.copyFilesAsync(this.mFiles, this.mDestinationFolder);
		}

	}

	/**
	 * DuplicateFileEdit implements an UndoableEdit supporting the duplicate file action.
	 */
	private static class DuplicateFileEdit 
			extends AbstractUndoableEdit
	{
		//-------------------------------------------------------------------
		//					Instance Attributes
		//-------------------------------------------------------------------
		private BG_TURL mFile;
		private String mNewName;

		
		//-------------------------------------------------------------------
		//						 	Methods
		//-------------------------------------------------------------------
		
		/********************************************************************
			FUNCTION:		DuplicateFileEdit
		********************************************************************/
		public DuplicateFileEdit( final BG_TURL sFile, final String sNewName ) {
			super( );		
			this.mFile    = sFile;
			this.mNewName = sNewName;
		}
		
		/********************************************************************
			FUNCTION:		getPresentationName
		********************************************************************/
		@Override
		public String getPresentationName( ) {
			return Loc.translate( "applications.menuitem.DUPLICATE" );
		}

		/********************************************************************
			FUNCTION:		undo
		********************************************************************/
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			try {
				// The duplicate sits beside the original: /p/f duplicated as g is /p/g. A null
				// parent throws inside the try and is only printed.
				final BG_TURL duplicatedFile = this.mFile.Parent().Child( this.mNewName );
				final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
				final BG_TFileDeleter deleter = new BG_TFileDeleter( window, BG_TResourceContainer.getInstance().GetHost() );
				deleter.deleteItemsAsync( new BG_TURL[] { duplicatedFile } );
			} catch( final Exception e ) {
				e.printStackTrace();
			}
		}
		
		/********************************************************************
			FUNCTION:		redo
		********************************************************************/
		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
			final BG_TFileDuplicator duplicator = new BG_TFileDuplicator( window, BG_TResourceContainer.getInstance().GetHost() );
			// Redo repeats the duplicate under the same name without waiting for the result.
			duplicator.duplicateFolderAsync( this.mFile, this.mNewName );
		}

	}

	
	
	/**
	 * MoveFilesEdit implements an UndoableEdit supporting move selected files.
	 */
	private static class MoveFilesEdit
			extends AbstractUndoableEdit
	{
		//-------------------------------------------------------------------
		//					Instance Attributes
		//-------------------------------------------------------------------
		private BG_TURL[] mFiles;
		private BG_TURL mDestinationFolder;

		
		//-------------------------------------------------------------------
		//						 	Methods
		//-------------------------------------------------------------------

		/********************************************************************
			FUNCTION:		MoveFilesEdit
		********************************************************************/
		public MoveFilesEdit( final BG_TURL[] sFiles, final BG_TURL sDestFolder ) {
			super( );		
			this.mFiles  				= sFiles;
			this.mDestinationFolder 	= sDestFolder;
		}
		
		/********************************************************************
			FUNCTION:		getPresentationName
		********************************************************************/
		@Override
		public String getPresentationName( ) {
			return Loc.translate( "applications.menuitem.MOVE" );
		}

		/********************************************************************
			FUNCTION:		undo
		********************************************************************/
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
			final BG_TFileMover mover = new BG_TFileMover( window, BG_TResourceContainer.getInstance().GetHost() );
			// Undo calls the mover with the destination folder first and the item array second,
			// the reverse of the argument order redo uses.
			mover.moveFilesAsync( this.mDestinationFolder, this.mFiles );
		}
		
		/********************************************************************
			FUNCTION:		redo
		********************************************************************/
		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
			final BG_TFileMover mover = new BG_TFileMover( window, BG_TResourceContainer.getInstance().GetHost() );
			mover.moveFilesAsync(this.mFiles, this.mDestinationFolder);
		}
		
	}
	
	/**
	 * UploadFilesEdit implements an UndoableEdit supporting upload files.
	 */
	private static class UploadFilesEdit
			extends AbstractUndoableEdit
	{
		//-------------------------------------------------------------------
		//					Instance Attributes
		//-------------------------------------------------------------------
		private File[] mFiles;
		private BG_TURL mDestinationFolder;

		
		//-------------------------------------------------------------------
		//						 	Methods
		//-------------------------------------------------------------------
		/********************************************************************
			FUNCTION:		UploadFilesEdit
		********************************************************************/
		public UploadFilesEdit( final File[] sFiles, final BG_TURL sDestFolder ) {
			super( );		
			this.mFiles  				= sFiles;
			this.mDestinationFolder  	= sDestFolder;
		}
		
		/********************************************************************
			FUNCTION:		getPresentationName
		********************************************************************/
		@Override
		public String getPresentationName( ) {
			return Loc.translate( "applications.upload" );
		}

		/********************************************************************
			FUNCTION:		undo
		********************************************************************/
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			try {
				final BG_TURL[] fileUrls = new BG_TURL[this.mFiles.length];
				for ( int i = 0; i < this.mFiles.length; i++ ) {
					final File theFile = this.mFiles[ i ];
					// Each local file name becomes a child of the destination: /tmp/a.png uploaded
					// to /d is undone by deleting /d/a.png.
					fileUrls[i] = this.mDestinationFolder.Child( theFile.getName() );
				}

				final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
				final BG_TFileDeleter deleter = new BG_TFileDeleter( window, BG_TResourceContainer.getInstance().GetHost() );
				deleter.deleteItemsAsync( fileUrls );
			} 
			catch( final Exception e ) {
				e.printStackTrace();
			}
		}
		
		/********************************************************************
			FUNCTION:		redo
		********************************************************************/
		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			final Window window = SwingUtilities.getWindowAncestor( FS_TFileSelectorBox.getActiveFileSelectorBox() );
			final BG_TFileUploader uploader = new BG_TFileUploader( window, BG_TResourceContainer.getInstance().GetHost() );
			uploader.setDestinationFolder( this.mDestinationFolder );
			// Redo builds a new uploader with the same destination and auto-close setting as
			// UploadFiles used.
			uploader.setCloseWhenDone( true );
			
			uploader.uploadFilesAsync(this.mFiles);			
		}

	}	

	/**
	 * Selects the root after its first page arrives; it reacts only to events whose parent is this
	 * exact node object, compared with ==, and then removes itself.
	 */
	private class SelectAfterFetchingRoot
			implements BG_IScrollPageListener<FS_TNode> {
		
		private FS_TNode mRoot;

		public SelectAfterFetchingRoot( final FS_TNode sRoot ) {
			this.mRoot = sRoot;
		}

		@Override
		public void scrollPageFetching( BG_TScrollPageEvent<FS_TNode> event ) {
		}
		@Override
		public void scrollPageFetched( BG_TScrollPageEvent<FS_TNode> event ) {
			if ( event.getParent() == this.mRoot ) {
				// select the root if nothing was selected before  
				if ( FS_TFolderSelector.this.isSelectionEmpty() ) {
					FS_TFolderSelector.this.setSelectionPath( this.mRoot.toTreePath( ) );
					FS_TFolderSelector.this.scrollPathToVisible( this.mRoot.toTreePath( ) );
				}
				FS_TFolderSelector.this.removeScrollPageListener( this );
			}
		}
	}
	
	/**
	 * Called from the copier's async callback; invokeLater moves the edit creation and the
	 * listener calls onto the Swing thread. The result list is not used.
	 */
	private void filesCopied( final BG_TURL[] inFiles, 
							final BG_TURL inDestinationFolder, 
							final List<BG_TURL> result )
	{
		SwingUtilities.invokeLater( new Runnable( ) { 
			@Override
			public void run( ) {
				final CopyFilesEdit edit = new CopyFilesEdit( inFiles, inDestinationFolder );
				final UndoableEditEvent editEvent = new UndoableEditEvent( FS_TFolderSelector.this, edit );
				FS_TFolderSelector.this.fireUndoableEditEvent( editEvent );
			}
		});
	}
	
	/**
	 * Same pattern for a duplicate: the edit records the source folder and the new name on the
	 * Swing thread.
	 */
	private void filesDuplicated( final BG_TURL inFile, 
								final String inName, 
								final List<BG_TURL> result )
	{
		SwingUtilities.invokeLater( new Runnable( ) { 
			@Override
			public void run( ) {
				final DuplicateFileEdit edit = new DuplicateFileEdit( inFile, inName );
				final UndoableEditEvent editEvent = new UndoableEditEvent( FS_TFolderSelector.this, edit );
				FS_TFolderSelector.this.fireUndoableEditEvent( editEvent );
			}
		});
	}
	
	/**
	 * Same pattern for a move, recording the filtered item array and the destination folder.
	 */
	private void filesMoved( final BG_TURL[] inFiles, 
							final BG_TURL inDestinationFolder, 
							final List<BG_TURL> result )
	{
		SwingUtilities.invokeLater( new Runnable( ) { 
			@Override
			public void run( ) {
				final MoveFilesEdit edit = new MoveFilesEdit( inFiles, inDestinationFolder );
				final UndoableEditEvent editEvent = new UndoableEditEvent( FS_TFolderSelector.this, edit );
				FS_TFolderSelector.this.fireUndoableEditEvent( editEvent );
			}
		});
	}
	
	/**
	 * Same pattern for an upload, recording the local files and the destination folder.
	 */
	private void filesUploaded( final File[] inFiles, 
							   final BG_TURL inDestinationFolder )
	{
		SwingUtilities.invokeLater( new Runnable( ) { 
			@Override
			public void run( ) {
				final UploadFilesEdit edit = new UploadFilesEdit( inFiles, inDestinationFolder );
				final UndoableEditEvent editEvent = new UndoableEditEvent( FS_TFolderSelector.this, edit );
				FS_TFolderSelector.this.fireUndoableEditEvent( editEvent );
			}
		});
	}
}
