package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class TGFS_TDynamicTree
	extends JTree
{
	/** Creates the tree on the given model.*/
	TGFS_TDynamicTree( TreeModel dmpModel )
	{
		super( dmpModel );
		setUI( new TGFS_TDynamicTreeUI() );
		// A row height of 0 lets each row take its renderer's preferred height.
		setRowHeight( 0 );
		setRootVisible( false );
		setExpandsSelectedPaths( false );
		setOpaque( false );
		setBackground( null );
		putClientProperty( "JTree.lineStyle", "None" );

		addComponentListener( new ComponentAdapter()
		{
			public void componentResized( ComponentEvent e )
			{
				// be sure no editor is opened, if so cancel edition before
				// changing anything
				if( stopEditing() )
				{
					cancelEditing();
				}

				// With this UI, rows are stretched to the viewport width inside a scroll pane,
				// otherwise to the tree's own width.
				if( getUI() instanceof TGFS_TDynamicTreeUI )
				{
					Container parent = getParent();
					int width;
					if( parent instanceof JViewport )
					{
						width = parent.getWidth();
					}
					else
					{
						width = getWidth();
					}
					(( TGFS_TDynamicTreeUI ) getUI()).setRowWidth( width );
				}
				else
				{
					// Redraw nodes so inner elements are recalculated
					DefaultTreeModel model = ( DefaultTreeModel )getModel();
					if( model != null )
					{
						int rowCount = getVisibleRowCount();
						for( int i = 0; i < rowCount; i++ )
						{
							TreePath treePath = getPathForRow( i );
							if( treePath != null )
							{
								model.nodeChanged( ( MutableTreeNode )treePath.getLastPathComponent() );
							}
						}
					}
				}
			}
		} );

		// put delete action to remove the selected nodes
		getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), ACTION_DELETE_SELECTED_NODES );
		getActionMap().put( ACTION_DELETE_SELECTED_NODES, new DeleteAction( this ) );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.JTree#collapsePath(javax.swing.tree.TreePath)
	 */
	public void collapsePath( TreePath path )
	{
		// A null path is ignored.
		if( path == null )
		{
			return;
		}
		setExpandedState( path, false );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.JTree#expandPath(javax.swing.tree.TreePath)
	 */
	public void expandPath( TreePath path )
	{
		if( path == null )
		{
			return;
		}
		setExpandedState( path, true );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.JTree#setCellRenderer(javax.swing.tree.TreeCellRenderer)
	 */
	public void setCellRenderer( TGFS_IDynamicTreeCellRenderer cellRenderer )
	{
		// The caller's renderer is wrapped, so getCellRenderer returns the wrapper and not the
		// object passed in.
		super.setCellRenderer( new TGFS_TDynamicTreeCellRenderer( cellRenderer ) );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.JTree#setCellEditor(javax.swing.tree.TreeCellEditor)
	 */
	public void setCellEditor( TGFS_IDynamicTreeCellEditor cellEditor )
	{
		// The caller's editor is wrapped in the same way as the renderer.
		super.setCellEditor( new TGFS_TDynamicTreeCellEditor( cellEditor ) );
	}

	/** DynamicTreeModelHandler */
	class CustomTreeModelHandler extends JTree.TreeModelHandler
	{
		/**
		 * Creates a <code>TreeModelHandler</code> . This is inner class of TGFS_TDynamicTree
		 */
		CustomTreeModelHandler()
		{
			super();
		}

		/**
		 * Invoked after the tree has drastically changed structure from a given node down. Keeps the changed
		 * path expanded and drops the selection below it.
		 */
		public void treeStructureChanged( TreeModelEvent e )
		{
			if( e == null )
			{
				return;
			}

			TreePath treePath = e.getTreePath();
			if( treePath == null )
			{
				return;
			}
			// When the root changes, all remembered expansion is cleared and the root is expanded
			// again. The root is hidden, so if it stayed collapsed no rows would show.
			if( treePath.getPathCount() == 1 )
			{
				clearToggledPaths();
				setExpandedState( treePath, Boolean.TRUE );
			}
			else if( hasBeenExpanded( treePath ) )
			{
				// A node that had been expanded stays expanded, but the expansion states of its
				// descendants are forgotten.
				java.util.Vector toRemove = new java.util.Vector( 1 );
				toRemove.addElement( treePath );
				removeDescendantToggledPaths( toRemove.elements() );
				setExpandedState( treePath, Boolean.TRUE );
			}

			// Selection below the changed path is dropped. False keeps the path itself selected.
			removeDescendantSelectedPaths( treePath, false );
		}

	}

	@SuppressWarnings( "deprecation" )
	protected TreeModelListener createTreeModelListener()
	{
		return new CustomTreeModelHandler();
	}

	class TGFS_TDynamicTreeUI
		extends BasicTreeUI
	{

		/** rowWidth */
		protected int rowWidth = -1;

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.plaf.basic.BasicTreeUI#BasicTreeUI()
		 */
		TGFS_TDynamicTreeUI()
		{
			super();
			// don't show open / close icon folder/file...
			setCollapsedIcon( null );
			setExpandedIcon( null );
		}

		/**
		 * Sets the row width and causes the size to be updated. This affects the value returned by <code>
		 * getPreferredSize</code> .
		 */
		public void setRowWidth( int rowWidth )
		{
			if( rowWidth != this.rowWidth )
			{
				this.rowWidth = rowWidth;
				// Cached sizes are dropped so every row is measured again at the new width.
				treeState.invalidateSizes();
				updateSize();
			}
		}

		/** Returns the row width. */
		public int getRowWidth()
		{
			return rowWidth;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.swing.plaf.basic.BasicTreeUI#createNodeDimensions()
		 */
		@SuppressWarnings( "deprecation" )
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions()
		{
			return new NodeDimensionsHandler()
			{
				public Rectangle getNodeDimensions( Object value, int row, int depth, boolean expanded, Rectangle size )
				{
					Rectangle rec = super.getNodeDimensions( value, row, depth, expanded, size );
					if( rec != null && getRowWidth() > 0 )
					{
						// Example: a row width of 400, a row x of 20 and a right child indent of 7
						// give a node width of 373.
						rec.width = getRowWidth() - getRowX( row, depth ) - getRightChildIndent();
					}
					return rec;
				}
			};
		}

		/**
		 * No legs, lines or expand controls are painted, so expansion happens only through code.
		 */
		protected void paintVerticalPartOfLeg( Graphics g, Rectangle clipBounds, Insets insets, TreePath path )
		{
		}

		protected void paintHorizontalLine( Graphics g, JComponent c, int y, int left, int right )
		{
		}

		protected boolean shouldPaintExpandControl( TreePath path, int row, boolean depthOK, boolean hasBeenExpanded,
				boolean isExpanded )
		{
			return false;
		}

		/** Fits the editing component to the width of its row (if necessary) */
		public void updateEditor()
		{
			if( editingComponent != null )
			{
				Rectangle cBounds = getPathBounds( tree, editingPath );
				Dimension pSize = null;

				// The preferred size is cleared first so the editor reports its natural height,
				// not the size forced on it by the previous call.
				editingComponent.setPreferredSize( null );
				pSize = editingComponent.getPreferredSize();
				pSize.width = cBounds.width;
				editingComponent.setPreferredSize( pSize );

				// Width was just set to the row width, so only a height difference triggers this.
				// The editing path is then re-measured.
				if( pSize.width != cBounds.width || pSize.height != cBounds.height )
				{
					editorHasDifferentSize = true;
					treeState.invalidatePathBounds( editingPath );
					updateSize();
				}

				editingComponent.setBounds( cBounds.x, cBounds.y, pSize.width, pSize.height );
				editingComponent.validate();
			}
		}
	}

	// delete action
	static private final String ACTION_DELETE_SELECTED_NODES = "DeleteNodes";

	private static class DeleteAction
		extends AbstractAction
	{
		/** mTree */
		private TGFS_TDynamicTree mTree;

		/**
		 * delete action
		 * 
		 * @param tree Tree where the delete action will take place
		 */
		DeleteAction( TGFS_TDynamicTree tree )
		{
			super();
			putValue( Action.NAME, Loc.translate( "bswfedit.delete" ) );
			putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ) );
			putValue( Action.ACTION_COMMAND_KEY, ACTION_DELETE_SELECTED_NODES );

			this.mTree = tree;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed( ActionEvent e )
		{
			delete();
		}

		/** delete selected node from tree */
		private void delete()
		{
			// Requires a DefaultTreeModel whose root is a MutableTreeNode.
			DefaultTreeModel model = ( DefaultTreeModel )mTree.getModel();
			MutableTreeNode changeMapNode = ( MutableTreeNode )model.getRoot();
			TreePath[] nodes = mTree.getSelectionPaths();
			// With no selection, nothing is removed.
			if( nodes == null )
			{
				return;
			}
			for( int i = 0; i < nodes.length; i++ )
			{
				// never remove the first child of the root
				if( changeMapNode.getChildAt( 0 ) != nodes[i].getLastPathComponent() )
				{
					model.removeNodeFromParent( ( MutableTreeNode )nodes[i].getLastPathComponent() );
				}
			}
		}
	}
}
