package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel showing the sheets of a single input as a checkbox tree. The root stands for the file, the
 * optional second level for groups and the leaves for sheets. Each node's user object is a
 * Hashtable holding "name" (String) and "toggle" (Boolean); the renderer, the mouse listener and
 * launch() cast these without checks, so every node must carry both keys.
 */
public class TGC_TSheetsList extends BG_TGroup
  {

  // Selection modes for the sheets list
  protected static final byte sNone = 1,  // no sheet is selected
          sAll = 2;     // all sheets are selected

  /**
   * Sheet and group entries from the plug-in share the same "Name" key.
   */
  private static final String sSheetNameKey = "Name",  // the sheet name key
          sGroupNameKey = "Name",  // the group name key
          sSheetsKey = "sheets";    // name of the key into the group hashtable

  private TGC_ISheetsOptionsModel iModel;

  private JTree iTree;

  /**
   * Constructs a new sheets list.
   * 
   * @param options   the model delivering all sheets-related options
   */
  public TGC_TSheetsList(TGC_ISheetsOptionsModel options)
    {
    super("tgc.sheets.caption.sheets");

    iModel = options;

    // Placeholder root; update() renames it and replaces its children.
    Hashtable root = new Hashtable(2);
    root.put("name", "root");
    root.put("toggle", Boolean.TRUE);
    iTree = new JTree(new DefaultMutableTreeNode(root));
    iTree.setVisibleRowCount(10);
    iTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    iTree.setRootVisible(true);
    iTree.setShowsRootHandles(true);
    iTree.addMouseListener(new SheetMouseListener());
    // Selecting a row is undone at once, so clicks only change the check state.
    iTree.addTreeSelectionListener(new SheetSelectionListener());

    SheetCellRenderer renderer = new SheetCellRenderer();
    iTree.setCellRenderer(renderer);

    JScrollPane iScroller = new JScrollPane();
    iScroller.getViewport().add(iTree);

    setLayout(new BorderLayout());
    add(BorderLayout.CENTER, iScroller);
    }

  /**
   * Update the view so it is aligned with the selection options.
   */
  public void update() throws Exception
    {
    BG_TFileInfo[] inputs = iModel.getInputs();
    // The tree is only rebuilt for exactly one input; otherwise it is left as it was.
    if (inputs.length == 1)
      {
      try
        {
        BG_TURL url = inputs[0].GetURL();
        TGC_ISheetsPlugIn plugin = iModel.getSheetsPlugIn();

        Vector groups = plugin.getGroups(url);
        Vector sheets = plugin.getSheets(url);
        // Groups are shown only when their count differs from the sheet count; equal counts fall
        // through to a flat list.
        boolean hasGroups = groups != null && groups.size() != sheets.size();

        // Set the root name
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)iTree.getModel().getRoot();
        Hashtable hash = (Hashtable)root.getUserObject();
        hash.put("name", url.FilePart());
        hash.put("toggle", Boolean.TRUE);
        // All nodes are recreated with toggle on, so any earlier check state is discarded before
        // the stored selection is applied.
        root.removeAllChildren();

        // Add nodes for each parent category.
        DefaultMutableTreeNode parent;
        if (hasGroups)
          {
          for (int i = 0; i < groups.size(); i++)
            {
            Hashtable group = (Hashtable)groups.elementAt(i);
            Vector gSheets = (Vector)group.get(sSheetsKey);

            // Create node.
            Hashtable name = new Hashtable(2);
            name.put("name", group.get(sGroupNameKey));
            name.put("toggle", Boolean.TRUE);
            parent = new DefaultMutableTreeNode(name);
            root.add(parent);

            // Create child nodes.
            DefaultMutableTreeNode child;

            for (int j = 0; j < gSheets.size(); j++)
              {
              // Group entries list sheets by index (BG_TUInt32) into the sheets vector.
              Hashtable sheetInfo = (Hashtable)sheets.elementAt(((BG_TUInt32)gSheets.elementAt(j)).intValue());
              Hashtable property = new Hashtable(2);
              property.put("name", sheetInfo.get(sSheetNameKey));
              property.put("toggle", Boolean.TRUE);
              child = new DefaultMutableTreeNode(property);
              parent.add(child);
              }
            }
          }
        else
          {

          // Create child nodes.
          DefaultMutableTreeNode child;
          for (int j = 0; j < sheets.size(); j++)
            {
            Hashtable sheetInfo = (Hashtable)sheets.elementAt(j);
            Hashtable property = new Hashtable(2);
            property.put("name", sheetInfo.get(sSheetNameKey));
            property.put("toggle", Boolean.TRUE);
            child = new DefaultMutableTreeNode(property);
            root.add(child);
            }
          }

        // Now we deselect all sheets that are not selected according to the ticket options
        Object result = iModel.getSheetsOption("SheetSelection");
        Vector sheetSelection = null;

        // Only a Vector restricts the selection; a String or any other value leaves every sheet
        // checked.
        if (!(result instanceof String))
          {
          if (result instanceof Vector)
            sheetSelection = (Vector)result;
          }

        if (sheetSelection != null)
          {
          DefaultTreeModel tm = (DefaultTreeModel)iTree.getModel();

          // Walk over all sheets (the leaves)
          DefaultMutableTreeNode n = root.getFirstLeaf();
          int sheetCount = 0;
          BG_TUInt32 index = new BG_TUInt32(0L);

          while (n != null)
            {

            // set the toggle flag to off. 
            if (!sheetSelection.contains(index))
              {

              Hashtable data = (Hashtable)n.getUserObject();
              data.put("toggle", Boolean.FALSE);

              // a deselected sheet turns all its ancestors off.
              Object[] path = tm.getPathToRoot(n);

              // getPathToRoot ends with the node itself, so the walk starts at length - 2, its
              // parent.
              for (int i = path.length - 2; i >= 0; i--)
                {

                DefaultMutableTreeNode parent1 = (DefaultMutableTreeNode)path[i];
                Hashtable data1 = (Hashtable)parent1.getUserObject();
                data1.put("toggle", Boolean.FALSE);
                }
              }
            // Advance to the next node.
            n = n.getNextLeaf();
            // The same index object is reused and advanced after each leaf.
            index.setValue(++sheetCount);
            }

          }
        }
      catch (Exception e)
        {
        throw e;
        }

      // Inform the tree model that the view has changed.
      DefaultTreeModel tm = (DefaultTreeModel)iTree.getModel();
      // reload() makes the tree redraw the replaced children and changed flags.
      tm.reload();
      }
    }

  /**
   * Stores the sheet selection in the model.
   */
  public void launch()
    {
    Vector sheetSelection = new Vector();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)((DefaultTreeModel)iTree.getModel()).getRoot();
    DefaultMutableTreeNode n = root.getFirstLeaf();
    int sheetCount = 0;

    // Uses the same leaf order as update(). For example, with leaves A, B, C and only B unchecked,
    // the result is [0, 2].
    while (n != null)
      {
      Hashtable h = (Hashtable)n.getUserObject();
      Boolean rc = (Boolean)h.get("toggle");

      if (rc.booleanValue())
        {
        sheetSelection.addElement(new BG_TUInt32(sheetCount));
        System.out.println("adding " + sheetCount + " to sheet selection");
        }

      // Advance to the next node.
      n = n.getNextLeaf();
      sheetCount++;
      }

    iModel.setSheetsOption("SheetSelection", sheetSelection);
    }

  private class SheetCellRenderer extends JCheckBox implements TreeCellRenderer
    {

    /**
     * One checkbox is reused for every row and only reconfigured for the node being painted.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
      {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      Hashtable h = (Hashtable)node.getUserObject();
      Boolean toggle = (Boolean)h.get("toggle");
      setSelected(toggle.booleanValue());
      String name = (String)h.get("name");
      setText(name);

      // Selected rows are never highlighted; the tree colours are always used.
      boolean highlighted = false;
      setBackground(highlighted ? UIManager.getColor("Tree.selectionBackground") : iTree.getBackground());
      setForeground(highlighted ? UIManager.getColor("Tree.selectionForeground") : iTree.getForeground());

      return this;
      }
    }

  private class SheetSelectionListener implements TreeSelectionListener
    {

    /**
     * Selection is cleared at once, so rows are never shown as selected.
     */
    public void valueChanged(TreeSelectionEvent e)
      {
      JTree tree = (JTree)e.getSource();
      if (!tree.isSelectionEmpty())
        tree.clearSelection();
      }
    }

  private class SheetMouseListener extends MouseAdapter
    {

    public void mouseClicked(MouseEvent e)
      {
      // Path of the clicked row.
      TreePath path = iTree.getPathForLocation(e.getX(), e.getY());

      if (path != null)
        {
        // Get the model.
        DefaultTreeModel tm = (DefaultTreeModel)iTree.getModel();

        // Toggle clicked node.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        Hashtable h = (Hashtable)node.getUserObject();

        // Set its toggle flag to the negation of the current state.
        h.put("toggle", ((Boolean)h.get("toggle")).booleanValue() ? Boolean.FALSE : Boolean.TRUE);

        Boolean flag = (Boolean)h.get("toggle");

        // Assign same flag to all children.
        DefaultMutableTreeNode child;
        // depthFirstEnumeration also returns the clicked node, so it is skipped; every descendant
        // copies its new flag.
        for (Enumeration children = node.depthFirstEnumeration(); children.hasMoreElements();)
          {
          child = (DefaultMutableTreeNode)children.nextElement();

          // Skip the clicked node itself.
          if (child == node)
            continue;

          // Assign flag.
          h = (Hashtable)child.getUserObject();
          h.put("toggle", flag);
          }

        // Now we invalidate the parents of the node.
        Object[] p = tm.getPathToRoot(node);

        // A parent is on only when all of its children are on. For example, unchecking one of
        // three sheets in a group turns the group and the root off.
        for (int i = p.length - 2; i >= 0; i--)
          {
          // The parent node.
          DefaultMutableTreeNode parent = (DefaultMutableTreeNode)p[i];
          Hashtable parentHash = (Hashtable)parent.getUserObject();
          boolean parentStatus = ((Boolean)parentHash.get("toggle")).booleanValue();

          // Check if all children are ON.
          boolean allOn = true;
          for (Enumeration childEnum = parent.children(); childEnum.hasMoreElements();)
            {
            // Get child.
            child = (DefaultMutableTreeNode)childEnum.nextElement();

            // Child ON?
            h = (Hashtable)child.getUserObject();
            boolean childStatus = ((Boolean)h.get("toggle")).booleanValue();
            allOn = allOn && childStatus;
            }

          // Parent already consistent: stop backtracking - no parents invalidated.
          if (allOn && !parentStatus)
            {
            // All children ON, but parent OFF.
            // Turn parent ON.
            parentHash.put("toggle", Boolean.TRUE);
            }
          else if (!allOn && parentStatus)
            {
            // Not all children ON, but parent ON.
            // Turn parent OFF.
            parentHash.put("toggle", Boolean.FALSE);
            }
          else
            break;
          }

        // Inform the tree model that the view has changed.
        tm.nodesChanged((DefaultMutableTreeNode)tm.getRoot(), null);
        }
      else
        // User clicked outside the tree.
        iTree.clearSelection();

      }  // end of mouseClicked method
    }
  }
