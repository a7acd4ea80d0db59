/*
 * Shows public parameters as a tree of groups under a root, and lets the user rearrange them or
 * add new ones by drag and drop. Internal drags leave through the nested TransferHandler as
 * TranferableTreePaths, and every drop arrives at this class's DropTargetListener methods. While
 * dragging, dragEnter and dragOver draw a cue line under the row that getTreePathForInsert picks.
 * drop then moves the dragged nodes or builds nodes from dropped publishables. mRectangle and
 * mCueLine keep the last painted feedback areas between events so each can be repainted away
 * before the next is drawn.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class TGFS_TPublicParametersTree extends TGFS_TDynamicTree implements DropTargetListener
{
	private TGFS_TPublishableListModel mPublishables;
	private BufferedImage mGhostImage;
	/**
	 * Pointer position inside the ghost image, subtracted from the drag location so the image
	 * stays under the pointer.
	 */
	private Point mOffset = new Point();
	/**
	 * Area where the ghost image was last drawn; it starts empty, which means nothing needs
	 * erasing.
	 */
	private Rectangle mRectangle = new Rectangle();
	/**
	 * Last cue line drawn, or null when none is shown.
	 */
	private Rectangle mCueLine;

	TGFS_TPublicParametersTree(TreeModel model, TGFS_TPublishableListModel publishables)
	{
		super(model);

		// Only contiguous runs of rows can be selected, so a dragged selection is one block of
		// rows.
		getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

		mPublishables = publishables;

		// One panel acts as both the renderer and the editor, and it shares the publishable list
		// model.
		TGFS_TPublicParameterTreePanel treePanel = new TGFS_TPublicParameterTreePanel(mPublishables);
		setCellRenderer(treePanel);
		setEditable(true);
		setCellEditor(treePanel);
		// Commits an in-place edit instead of losing it when editing is interrupted, for example
		// by starting a drag.
		setInvokesStopCellEditing(true);

		// expand the children of the root
		{
			Object root = getModel().getRoot();
			if (root != null)
			{
				TreePath rootPath = new TreePath(root);
				int nbChildren = model.getChildCount(root);
				for (int i = 0; i < nbChildren; i++)
				{
					Object child = model.getChild(root, i);
					expandPath(rootPath.pathByAddingChild(child));
				}
			}
		}

		setDragEnabled(true);

		// Routes every drop on this tree to the listener methods below; the transfer handler only
		// exports drags.
		setDropTarget(new DropTarget(this, this));

		setTransferHandler(new TGFS_TPublicParameterTreeTransferHandler());
	}

	@Override
	public void paint(Graphics g)
	{
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		// The hint shows when the root has no children, or when it has a single group that is
		// still empty.
		if (model.getChildCount(model.getRoot()) == 0 ||
			(model.getChildCount(model.getRoot()) == 1 &&
			 model.getChildCount(model.getChild(model.getRoot(), 0)) == 0))
		{
			// Draw a message in the middle of the viewport.

			String message = Loc.translate("tgf.pubparam.DragPublicParametersHere");

			g.setFont(UIManager.getFont("Viewport.font").deriveFont(Font.BOLD, 12));
			FontMetrics fm = g.getFontMetrics();
			int dx = fm.stringWidth(message);
			int ascent = fm.getMaxAscent();
			int descent = fm.getMaxDescent();
			// Centres the text. For example, a width of 400 and a text width of 200 give x = 100;
			// a height of 300 with ascent 12 and descent 4 gives a baseline of 150 - 2 + 6 = 154.
			int x = getSize().width / 2 - dx / 2;
			int y = getSize().height / 2 - descent / 2 + ascent / 2;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Grey pill 30 pixels tall, centred vertically, reaching 15 pixels past the text on
			// each side.
			RoundRectangle2D.Double rr = new RoundRectangle2D.Double(
				x - 15, getSize().height / 2 - 15, dx + 30, 30, 30, 30);
			g2.setColor(new Color(204, 204, 204));
			g2.fill(rr);
			g2.draw(rr);
			g2.dispose();

			g.setColor(Color.GRAY);
			g.drawString(message, x, y);
		}

		// Called after the hint is drawn, so any tree rows paint over it.
		super.paint(g);
	}

	/**
	 * Appends a new group as the root's last child and expands it so rows dropped into it show at
	 * once; the root must be a MutableTreeNode.
	 */
	public void addGroup(String name)
	{
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		MutableTreeNode parent = (MutableTreeNode) model.getRoot();
		TGFS_TPublicParameterNode child = new TGFS_TPublicParameterNode(new AT_TPublicParameterGroup(name));
		model.insertNodeInto(child, parent, model.getChildCount(parent));
		TreePath parentPath = new TreePath(parent);
		expandPath(parentPath.pathByAddingChild(child));
	}

	// TPublicParameterTreeTransferHandler /////////////////////////////////

	class TGFS_TPublicParameterTreeTransferHandler extends TransferHandler
	{
		@Override
		protected Transferable createTransferable(JComponent c)
		{
			TreePath[] paths = getSelectionPaths();
			// Returning null means no drag starts when nothing is selected.
			if (paths == null || paths.length == 0)
			{
				return null;
			}

			// Ends any in-place edit before the selected nodes are handed to the drag.
			stopEditing();
			cancelEditing();
			return new TranferableTreePaths(getSelectionPaths());
		}

		@Override
		public int getSourceActions(JComponent c)
		{
			return MOVE;
		}
	}

	// dragEnter/dragOver/dragExit /////////////////////////////////////////

	private TreePath getTreePathForInsert(Point location)
	{
		TreePath path = getClosestPathForLocation(location.x, location.y);
		if (path != null && !isPathSelected(path))
		{
			TGFS_TPublicParameterNode node = (TGFS_TPublicParameterNode) path.getLastPathComponent();
			if (node.isPublicParameter())
			{
				Rectangle rectangle = getPathBounds(path);
				if (rectangle.contains(location.x, location.y))
				{
					// Shrinks the row bounds to their upper-left quarter. For a row at x 20, y 40,
					// 100 wide and 16 high, that is x 20 to 70 and y 40 to 48.
					rectangle.setBounds(rectangle.x, rectangle.y, rectangle.width / 2, rectangle.height / 2);
					if (rectangle.contains(location.x, location.y))
					{
						TreePath parentPath = path.getParentPath();
						TreeModel model = getModel();
						// A pointer in that quarter means "insert before this row", so the target
						// becomes the previous sibling. If the row is the first child, the target
						// becomes the parent.
						int index = model.getIndexOfChild(parentPath.getLastPathComponent(), path.getLastPathComponent()) - 1;
						if (index >= 0)
						{
							Object nextSibling = model.getChild(parentPath.getLastPathComponent(), index);
							path = parentPath.pathByAddingChild(nextSibling);
						}
						else
						{
							path = parentPath;
						}
					}
				}
			}
		}
		return path;
	}

	private void drawGhostImage(Point location)
	{
		if (mGhostImage == null)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) getGraphics();
		// The image is drawn by hand only where the platform cannot show drag images itself.
		if (!DragSource.isDragImageSupported())
		{
			Rectangle rectangle = new Rectangle(
				location.x - mOffset.x, location.y - mOffset.y,
				mGhostImage.getWidth(), mGhostImage.getHeight());

			if (!mRectangle.equals(rectangle))
			{
				if (!mRectangle.isEmpty())
				{
					// Erases the previous ghost area before drawing at the new place.
					paintImmediately(mRectangle.getBounds());
				}

				g2.drawImage(mGhostImage,
					AffineTransform.getTranslateInstance(
						rectangle.getX(), rectangle.getY()), null);
				mRectangle.setRect(rectangle);
			}
		}
	}

	private void drawCueLine(Point location)
	{
		Graphics2D g2 = (Graphics2D) getGraphics();
		Rectangle rectangle = null;
		TreePath path = getTreePathForInsert(location);
		if (path != null)
		{
			TGFS_TPublicParameterNode parentNode = (TGFS_TPublicParameterNode) path.getLastPathComponent();
			// Preset nodes get no cue line; the null rectangle still erases any old line below.
			if (!parentNode.isPreset())
			{
				Rectangle ur = getPathBounds(path);
				// Draws a 2-pixel line across the full width just under the target row. A row at y
				// 40 that is 16 high gives a line at y 56.
				rectangle = new Rectangle(0, ur.y + (int) ur.getHeight(), getWidth(), 2);
			}

			if (rectangle == null || !rectangle.equals(mCueLine))
			{
				if (mCueLine != null && !mCueLine.isEmpty())
				{
					paintImmediately(mCueLine.getBounds());
				}
				mCueLine = rectangle;
			}

			if (mCueLine != null)
			{
				g2.setColor(Color.BLACK);
				g2.fill(mCueLine);
			}
		}
		else
		{
			if (mCueLine != null && !mCueLine.isEmpty())
			{
				paintImmediately(mCueLine.getBounds());
			}
			mCueLine = null;
		}
	}

	public void dragEnter(DropTargetDragEvent event)
	{
		Point location = event.getLocation();

		drawGhostImage(location);

		drawCueLine(location);
	}

	public void dragExit(DropTargetEvent event)
	{
		// Repaints the saved areas so no ghost image or cue line is left on screen once the
		// pointer leaves.
		if (!mRectangle.isEmpty())
		{
			paintImmediately(mRectangle.getBounds());
		}

		if (mCueLine != null && !mCueLine.isEmpty())
		{
			paintImmediately(mCueLine.getBounds());
		}
	}

	public void dragOver(DropTargetDragEvent event)
	{
		Point location = event.getLocation();

		drawGhostImage(location);

		drawCueLine(location);
	}

	public void dropActionChanged(DropTargetDragEvent event)
	{
	}

	// drop ////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent event)
	{
		mGhostImage = null;

		Transferable transferable = event.getTransferable();
		if (transferable == null)
		{
			event.rejectDrop();
			return;
		}

		DefaultTreeModel model = (DefaultTreeModel) getModel();
		TreePath parentPath = getTreePathForInsert(event.getLocation());
		MutableTreeNode parent = parentPath != null ? (MutableTreeNode) parentPath.getLastPathComponent() : null;
		int position = 0;
		// A target that cannot hold children makes the drop go into its parent, just after it. A
		// row at index 2 gives position 3.
		if (parent != null && !parent.getAllowsChildren())
		{
			MutableTreeNode child = parent;
			parentPath = parentPath.getParentPath();
			parent = (MutableTreeNode) parentPath.getLastPathComponent();
			position = model.getIndexOfChild(parent, child) + 1;
		}

		try
		{
			if (transferable.isDataFlavorSupported(TranferableTreePaths.sDataFlavor))
			{
				if (parentPath == null)
				{
					event.rejectDrop();
					return;
				}

				TreePath[] paths = (TreePath[]) transferable.getTransferData(TranferableTreePaths.sDataFlavor);
				if (paths.length == 0)
				{
					event.rejectDrop();
					return;
				}

				boolean rootHasChanged = false;
				for (int i = 0; i < paths.length; i++)
				{
					if (((TGFS_TPublicParameterNode) paths[i].getLastPathComponent()).isPublicParameterGroup())
					{
						// If any dragged node is a group, only groups move, and they go into the
						// root after the target group. If the target is the root itself,
						// getIndexOfChild returns -1 and the position becomes 0.
						rootHasChanged = true;
						position = model.getIndexOfChild(model.getRoot(), parent) + 1;
						parent = (MutableTreeNode) model.getRoot();
						parentPath = new TreePath(parent);
						break;
					}
				}

				for (int i = 0; i < paths.length; i++)
				{
					TGFS_TPublicParameterNode node = (TGFS_TPublicParameterNode) paths[i].getLastPathComponent();
					if (!rootHasChanged || node.isPublicParameterGroup())
					{
						if (node.getParent() == parent)
						{
							// A node that would stay at its own position
							// is left where it is.
							int index = parent.getIndex(node);
							// Removing the node shifts every later sibling down one place, so the
							// insert position drops with it. For A, B, C, moving A to position 3
							// gives 2 and the result B, C, A.
							if (index < position)
							{
								position--;
							}

							// Moving B of A, B, C to position 2 lowers it to 1, which equals B's
							// index, so B stays put and position goes back to 2 for the next node.
							if (position == index)
							{
								position++;
								continue;
							}
						}

						// Read before removal, because removing the node discards the expanded
						// state of its old path.
						boolean nodeWasExpanded = isExpanded(paths[i]);

						model.removeNodeFromParent(node);
						model.insertNodeInto(node, parent, position++);

						TreePath path = parentPath.pathByAddingChild(node);
						setExpandedState(path, nodeWasExpanded);
					}
				}
			}
			else if (transferable.isDataFlavorSupported(TranferablePublishables.sDataFlavor))
			{
				Vector<TGFS_IPublishable> publishables =
					(Vector<TGFS_IPublishable>) transferable.getTransferData(TranferablePublishables.sDataFlavor);
				if (publishables.isEmpty())
				{
					event.rejectDrop();
					return;
				}

				boolean needToCreatePublicParameter = true;

				// Check if the publishables can be associated to an existing
				// parameter.
				TreePath path = getClosestPathForLocation(event.getLocation().x, event.getLocation().y);
				if (path != null)
				{
					Rectangle ur = getPathBounds(path);
					if (ur.contains(event.getLocation().x, event.getLocation().y))
					{
						TGFS_TPublicParameterNode node = (TGFS_TPublicParameterNode) path.getLastPathComponent();
						if (node.isPreset())
						{
							AT_TPublicParameter param = (AT_TPublicParameter) node.getUserObject();

							// Stops editing this row before its parameter is changed underneath
							// the editor.
							if (isEditing() && getEditingPath() == path)
							{
								stopEditing();
								cancelEditing();
							}

							for (TGFS_IPublishable publishable : publishables)
							{
								if (publishable.getPublicParamEditor() == null)
								{
									// publishables without an editor are skipped
									continue;
								}
								needToCreatePublicParameter = false;

								// Adds one entry to each of the parameter's parallel lists for
								// option names, display names and type infos.
								String optionName = publishable.getPublicParametersModel().getUniqueParameterName(publishable.getOptionName());
								param.getOptionNames().add(optionName);
								param.getDisplayNames().add(publishable.getDisplayName());
								param.getTypeInfos().add(publishable.getTypeInfo());
								Object typeValue = publishable.getPublicParamEditor().getCellEditorValue();

								// complete the restricted values vector with the entered value
								for (AT_TRestrictedValue value : (Vector<AT_TRestrictedValue>) (Vector) param.getRestrictedValues())
								{
									// Gives every restricted value an entry for the new option,
									// taken from the editor's current value.
									value.getValues().add(typeValue);
								}
							}

							// If no publishable had an editor, nothing was added, and the code
							// goes on to create separate parameters instead.
							if (!needToCreatePublicParameter)
							{
								model.nodeChanged(node);
								expandPath(path);
								event.acceptDrop(event.getDropAction());
								event.dropComplete(true);
								if (mCueLine != null && !mCueLine.isEmpty())
								{
									paintImmediately(mCueLine.getBounds());
									mCueLine = null;
								}
								return;
							}
						}
					}
				}

				List<AT_TPublicParameter> publicParameters = new ArrayList<AT_TPublicParameter>();
				for (TGFS_IPublishable publishable : publishables)
				{
					AT_TPublicParameter param = publishable.createPublicParameter();
					// Publishables that return no parameter are dropped without a message.
					if (param != null)
					{
						publicParameters.add(param);
					}
				}

				if (parentPath == null)
				{
					// auto-create a public parameter group
					addGroup(publishables.get(0).getPublicParametersModel().getDefaultGroupName());
					// Uses the root's first child, which is the group just added when the root was
					// empty.
					parentPath = new TreePath(model.getRoot()).pathByAddingChild(
						model.getChild(model.getRoot(), 0));
					parent = (MutableTreeNode) parentPath.getLastPathComponent();
					position = 0;
				}

				for (AT_TPublicParameter param : publicParameters)
				{
					TGFS_TPublicParameterNode node = new TGFS_TPublicParameterNode(param);
					model.insertNodeInto(node, parent, position++);

					// expand the node and its parents
					expandPath(new TreePath(node.getPath()));
				}
			}

			expandPath(parentPath);
			event.acceptDrop(event.getDropAction());
			event.dropComplete(true);
		}
		catch (Exception e)
		{
			// Any failure while reading or inserting the data rejects the drop; the tree may
			// already hold the changes made so far.
			e.printStackTrace();
			event.rejectDrop();
		}

		if (mCueLine != null && !mCueLine.isEmpty())
		{
			paintImmediately(mCueLine.getBounds());
			mCueLine = null;
		}
	}
}
