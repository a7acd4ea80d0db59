/*
 * A Swing tree for browsing and editing a hierarchy of CFS_IPlugIn nodes held in a CFS_TTreeModel,
 * with single selection and a hidden root. When the selection moves, the previously selected
 * plug-in is consolidated first; if that reports a problem, the selection is put back, and either
 * way the main panel is told which plug-in to show. Delete, create, rename, save, copy and paste
 * each act on the current selection, beep when there is none, and report plug-in exceptions
 * through Msg using the plug-in's simple class name. On macOS it swaps in its own renderer,
 * editor, selection-background painting and mouse routing.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Owns no plug-in data itself; every action reads the selected path, casts its last component to
 * CFS_IPlugIn and notifies the CFS_TTreeModel after structural changes.
 */
class CFS_TJTree extends JTree
{
   /**
    * Receives showPlugin and refreshPlugin after every selection change the handler does not
    * suppress, including null when nothing is to be shown.
    */
   private CFS_IMainPanel iMainPanel;

   CFS_TJTree(CFS_IMainPanel p_MainPanel)
   {
      super();

      iMainPanel = p_MainPanel;

      // MacTreeCellRenderer reads this property back to decide whether an unfocused selected row
      // gets the inactive foreground colour.
      putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

      // The root is hidden, so top-level nodes appear at path count 2 and root handles are needed
      // to expand them.
      setRootVisible(false);
      setEditable(true);
      setShowsRootHandles(true);
      ((DefaultTreeSelectionModel) getSelectionModel()).setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
      // Combined with the single-selection mode, each selection event has at most one old and one
      // new lead path, which is all the handler inspects.
      addTreeSelectionListener(new TreeSelectionHandler());

      // The macOS branch relies on the renderer painting no background; paintComponent draws the
      // selection strip under each row instead.
      if (BG_TSystem.MAC_OS_X)
      {
         setOpaque(false);
         setRowHeight(21);
         setCellRenderer(new MacTreeCellRenderer());
         setCellEditor(new TreeCellEditor(this, new MacTreeCellRenderer()));

         // route mouse presses through MouseHandler, which forwards them to the original listeners
         MouseListener[] ml = getMouseListeners();
         // Both arrays are taken before any removal, so ml still holds the listeners the loop
         // detaches. MouseHandler overrides only mousePressed, so only press events are passed on
         // to them.
         MouseListener[] delegates = getMouseListeners();
         for (MouseListener delegate : delegates)
         {
            removeMouseListener(delegate);
         }
         addMouseListener(new MouseHandler(ml));

         addFocusListener(new FocusHandler());
         BG_TRepainter.repaintComponentOnWindowFocusChanges(this);
      }
      else
      {
         setCellRenderer(new TreeCellRenderer());
      }
   }


   /**
    * Rename rules: the path must pass JTree's own check, must lie below the top level, and a
    * plug-in node must allow renaming. For example root→A has count 2 and is refused, while
    * root→A→B has count 3 and then depends on B.CanRename(). Deeper nodes that are not plug-ins
    * stay editable whenever the superclass allows it.
    */
   public boolean isPathEditable(TreePath p_Path)
   {
      boolean superEditable = super.isPathEditable(p_Path);
      if (!superEditable)
      {
         return superEditable;
      }

      if (p_Path.getPathCount() <= 2)
      {
         return false;
      }

      Object selected = p_Path.getLastPathComponent();
      if (selected instanceof CFS_IPlugIn)
      {
         if (!((CFS_IPlugIn) selected).CanRename())
         {
            return false;
         }
      }
      return superEditable;
   }

   public void ensurePathIsVisible(TreePath p_Path)
   {
      // A path that is not showing gives row -1, for which getRowBounds returns null, so nothing
      // scrolls.
      int row = getRowForPath(p_Path);
      Rectangle r = getRowBounds(row);
      if (r != null)
      {
         r.x = getX();
         r.width = 1;
         Rectangle visRect = getVisibleRect();
         if (r.height < visRect.height)
         {
            // Moves the rectangle up by half the spare height, rounded down to whole rows, to
            // centre the row. With a 200 px viewport and 20 px rows: (200-20)/2 = 90, 90/20 = 4,
            // 4*20 = 80, so r.y moves up 80 and the scroll target is one viewport tall.
            int newY = (visRect.height - r.height) / 2 / getRowHeight() * getRowHeight();
            r.y -= newY;
            r.height = visRect.height;
         }
         scrollRectToVisible(r);
      }
   }

   void deleteSelected()
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();

      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         CFS_IPlugIn selected = null;
         try
         {
            // A non-plug-in node throws ClassCastException here, and a node without a parent fails
            // at getIndex; both land in the RuntimeException branch, which prints the trace and
            // shows no message.
            selected = (CFS_IPlugIn) selection.getLastPathComponent();
            TreeNode parent = selected.getParent();

            int[] childIndices = new int[1];
            // The index must be read before RemoveFromParent, because once detached the node can
            // no longer be found among the parent's children for the model event.
            childIndices[0] = parent.getIndex(selected);
            Object[] children = new Object[1];
            children[0] = selected;

            // A false result means the plug-in refused removal; the model is not notified, so the
            // tree stays unchanged.
            if (!selected.RemoveFromParent())
            {
               kit.beep();
            }
            else
            {
               ((CFS_TTreeModel) getModel()).nodesWereRemoved(parent, childIndices, children);
            }
         }
         catch (RuntimeException e)
         {
            e.printStackTrace();
         }
         catch (Exception e)
         {
            e.printStackTrace();
            // selected may still be null if the failure came before the cast finished, in which
            // case the message carries an empty name.
            String pluginName = getPluginName(selected);
            Msg.error(this, "cfsedt.message.EXC_DELETEFAILED", new Object[] { pluginName, e.getMessage() });
         }
      }
   }

   void createChild()
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();
      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         CFS_IPlugIn selected = null;
         try
         {
            selected = (CFS_IPlugIn) selection.getLastPathComponent();
            // CreateChild must already have attached the result under selected, since its index is
            // looked up there right after.
            CFS_IPlugIn result = selected.CreateChild();

            if (result == null)
            {
               kit.beep();
            }
            else
            {
               CFS_TTreeModel model = (CFS_TTreeModel) getModel();
               int[] childIndices = new int[1];
               childIndices[0] = selected.getIndex(result);
               model.nodesWereInserted(selected, childIndices);
               // Selecting the new child fires TreeSelectionHandler, which first consolidates the
               // parent that was selected; if that fails the selection returns to the parent.
               setSelectionPath(selection.pathByAddingChild(result));
            }
         }
         catch (RuntimeException e)
         {
            e.printStackTrace();
         }
         catch (Exception e)
         {
            e.printStackTrace();
            String pluginName = getPluginName(selected);
            Msg.error(this, "cfsedt.message.EXC_CREATEFAILED", new Object[] { pluginName, e.getMessage() });
         }
      }
   }

   void renameSelected()
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();
      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         // Editing starts only if isPathEditable allows it; unlike the other actions there is no
         // beep when the path is refused.
         startEditingAtPath(selection);
      }
   }

   void saveSelected(boolean p_MenuAction)
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();
      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         CFS_TTreeModel model = (CFS_TTreeModel) getModel();
         CFS_IPlugIn selected = (CFS_IPlugIn) selection.getLastPathComponent();
         if (p_MenuAction)
         {
            // The flag is set only for the length of this save and cleared afterwards; saveChild
            // catches whatever Consolidate throws, so the reset is reached in those cases.
            model.setMenuActionSave(true);
         }
         saveChild(selected);
         if (p_MenuAction)
         {
            model.setMenuActionSave(false);
         }
      }
   }


   /**
    * Returns p_Child when Consolidate reported a message or threw an unchecked exception; returns
    * null after a successful save and also when Consolidate threw a checked exception.
    */
   protected CFS_IPlugIn saveChild(CFS_IPlugIn p_Child)
   {
      CFS_IPlugIn rc = null;
      try
      {
         String resultMsg = p_Child.Consolidate();

         if (resultMsg != null)
         {
            String pluginName = getPluginName(p_Child);
            Msg.warning(this, "cfsedt.message.EXC_SAVEFAILED", new Object[] { pluginName, resultMsg });
            rc = p_Child;
         }
      }
      catch (RuntimeException e)
      {
         e.printStackTrace();
         String pluginName = getPluginName(p_Child);
         Msg.error(this, "cfsedt.message.EXC_SAVEFAILED", new Object[] { pluginName, e.getMessage() });
         rc = p_Child;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         String pluginName = getPluginName(p_Child);
         Msg.error(this, "cfsedt.message.EXC_SAVEFAILED", new Object[] { pluginName, e.getMessage() });
      }

      return rc;
   }

   Object copySelected()
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();
      Object result = null;

      // Starts empty so a failure before the name is resolved, such as a failed cast, still
      // produces a message.
      String pluginName = "";
      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         try
         {
            CFS_IPlugIn selected = (CFS_IPlugIn) selection.getLastPathComponent();
            pluginName = getPluginName(selected);
            result = selected.CopyTo();
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Msg.error(this, "cfsedt.message.EXC_COPYFAILED", new Object[] { pluginName, e.getMessage() });
         }
      }
      // Null when nothing was selected or the copy failed; otherwise whatever CopyTo produced,
      // which the caller later hands to pasteIntoSelected.
      return result;
   }

   void pasteIntoSelected(Object p_ToPaste)
   {
      TreePath selection = getSelectionPath();
      Toolkit kit = Toolkit.getDefaultToolkit();
      String pluginName = "";

      if (selection == null)
      {
         kit.beep();
      }
      else
      {
         try
         {
            CFS_IPlugIn selected = (CFS_IPlugIn) selection.getLastPathComponent();
            pluginName = getPluginName(selected);
            // Failures are reported under the paste message key with the target's name; the tree
            // model is not notified from here.
            selected.PasteFrom(p_ToPaste);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            Msg.error(this, "cfsedt.message.EXC_PASTEFAILED", new Object[] { pluginName, e.getMessage() });
         }
      }
   }


   @Override
   protected void paintComponent(Graphics g)
   {
      // Paints the selection background before the rows, because MacTreeCellRenderer leaves its
      // background transparent.
      if (BG_TSystem.MAC_OS_X)
      {
         // The lead row is -1 with no selection; isVisible also skips a selected node whose
         // ancestors are collapsed.
         int row = getSelectionModel().getLeadSelectionRow();
         if (row >= 0 && isVisible(getPathForRow(row)))
         {
            Rectangle bounds = getRowBounds(row);
            // Works on a copy of the graphics so the translate does not shift the rows
            // super.paintComponent draws afterwards.
            Graphics2D g2 = (Graphics2D) g.create();

            final Border selectionBorder;
            // Chooses the focused or unfocused source-list painter from UIManager; if the look and
            // feel supplies none, no background is drawn.
            if (BG_TFocusColor.isActive(this))
            {
               selectionBorder = UIManager.getBorder("List.sourceListFocusedSelectionBackgroundPainter");
            }
            else
            {
               selectionBorder = UIManager.getBorder("List.sourceListSelectionBackgroundPainter");
            }
            g2.translate(0, bounds.y);
            if (selectionBorder != null)
            {
               // Spans the full component width rather than the row bounds, so the highlight runs
               // edge to edge beneath the indented label.
               selectionBorder.paintBorder(this, g2, 0, 0, getWidth(), bounds.height);
            }
            g2.dispose();
         }
      }
      super.paintComponent(g);
   }

   /**
    * Looks up a key bound to the named action, trying the focused, ancestor and window input maps
    * in that order, and returns the first match or null.
    */
   KeyStroke getKeyStroke(String p_Name)
   {
      KeyStroke stroke = getKeyStroke(getInputMap(WHEN_FOCUSED), p_Name);
      if (stroke == null)
      {
         stroke = getKeyStroke(getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT), p_Name);
      }
      if (stroke == null)
      {
         stroke = getKeyStroke(getInputMap(WHEN_IN_FOCUSED_WINDOW), p_Name);
      }
      return stroke;
   }

   private KeyStroke getKeyStroke(InputMap p_Map, String p_Name)
   {
      KeyStroke rc = null;
      // allKeys includes bindings inherited from parent input maps, so inherited keys are found as
      // well.
      KeyStroke[] strokes = p_Map.allKeys();
      for (int counter = 0; strokes != null && rc == null && counter < strokes.length; counter++)
      {
         Object name = p_Map.get(strokes[counter]);
         if (p_Name.equals(name))
         {
            rc = strokes[counter];
         }
      }
      return rc;
   }

   /**
    * Reduces the plug-in's class name to the part after the last dot for user messages:
    * a.b.FooPlugIn gives FooPlugIn, a class in the default package is returned whole, and null
    * gives an empty string.
    */
   private static String getPluginName(CFS_IPlugIn p_Plugin)
   {
      if (p_Plugin == null)
      {
         return "";
      }

      String pluginName = p_Plugin.getClass().getName();
      int lastDot = pluginName.lastIndexOf('.');
      if (lastDot < 0)
      {
         return pluginName;
      }

      return pluginName.substring(lastDot + 1);
   }


   private class TreeSelectionHandler implements TreeSelectionListener
   {
      /**
       * Set while a change is handled so the event fired by setSelectionPath(oldPath) below
       * returns at once instead of saving again.
       */
      private boolean iRecurs = false;

      public void valueChanged(TreeSelectionEvent p_Event)
      {
         if (iRecurs)
         {
            return;
         }
         iRecurs = true;

         CFS_IPlugIn oldPlugin = null;
         CFS_IPlugIn newPlugin = null;
         CFS_IPlugIn activePlugin = null;

         TreePath oldPath = p_Event.getOldLeadSelectionPath();
         TreePath newPath = p_Event.getNewLeadSelectionPath();

         if (oldPath != null)
         {
            Object oldChild = oldPath.getLastPathComponent();
            if (oldChild instanceof CFS_IPlugIn)
            {
               oldPlugin = (CFS_IPlugIn) oldChild;
            }
         }
         if (newPath != null)
         {
            Object newChild = newPath.getLastPathComponent();
            if (newChild instanceof CFS_IPlugIn)
            {
               newPlugin = (CFS_IPlugIn) newChild;
            }
         }

         // save modifications made for old selection...
         if (oldPlugin != null && oldPlugin.getParent() != null)
         {
            // Non-null only when consolidation reported a message or threw an unchecked exception;
            // that plug-in then stays active.
            activePlugin = saveChild(oldPlugin);
            if (activePlugin != null) // if saving failed, don't change selection...
            {
               // Reverting re-enters valueChanged, which the guard turns into a no-op, so the user
               // stays on the plug-in whose changes could not be saved.
               setSelectionPath(oldPath);
            }
            iRecurs = false;
         }

         // ...and activate GUI for new selection
         if (activePlugin == null && newPlugin != null && p_Event.isAddedPath())
         {
            activePlugin = newPlugin;
         }
         iRecurs = false;

         // Runs for every handled change, so after a failed save the panel shows and refreshes the
         // old plug-in again.
         iMainPanel.showPlugin(activePlugin);
         iMainPanel.refreshPlugin(activePlugin);
      } // valueChanged()

   } // TreeSelectionHandler


   /**
    * Used only on macOS; the editor text uses the label font at 11 points to match the renderer.
    */
   private class TreeCellEditor extends DefaultTreeCellEditor
   {
      public TreeCellEditor(JTree p_Tree, DefaultTreeCellRenderer p_Renderer)
      {
         super(p_Tree, p_Renderer);
         Font font = new Font(UIManager.getFont("Label.font").getAttributes());
         font = font.deriveFont((float) 11);
         setFont(font);
      }

   } // TreeCellEditor


   /**
    * Non-macOS renderer: standard label painting, with the plug-in's own icon or a shared default
    * icon when the node gives none.
    */
   private class TreeCellRenderer extends DefaultTreeCellRenderer
   {
      private Icon mDefaultIcon;

      public TreeCellRenderer()
      {
         super();
         mDefaultIcon = BG_TImageIcon.LoadImageFor("Config_Default");
      }

      public Component getTreeCellRendererComponent(JTree p_Tree, Object p_Value, boolean p_Selected, boolean p_Expanded, boolean p_Leaf, int p_Row, boolean p_HasFocus)
      {
         JLabel cellComp = (JLabel) super.getTreeCellRendererComponent(p_Tree, p_Value, p_Selected, p_Expanded, p_Leaf, p_Row, p_HasFocus);

         Icon icon = null;
         if (p_Value instanceof CFS_IPlugIn)
         {
            icon = ((CFS_IPlugIn) p_Value).GetIcon();
         }
         if (icon == null)
         {
            icon = mDefaultIcon;
         }
         cellComp.setIcon(icon);

         return cellComp;
      }

   } // TreeCellRenderer


   private class MacTreeCellRenderer extends DefaultTreeCellRenderer
   {
      private Icon mDefaultIcon;
      private Font mSelectedFont;
      private Font mUnselectedFont;

      public MacTreeCellRenderer()
      {
         super();

         // On these older macOS versions a selected row is bold; on others both fonts are the same
         // plain 11-point label font.
         if (BG_TSystem.TIGER ||
             BG_TSystem.LEOPARD ||
             BG_TSystem.SNOW_LEOPARD ||
             BG_TSystem.LION ||
             BG_TSystem.MOUNTAIN_LION ||
             BG_TSystem.MAVERICKS)
         {
            mSelectedFont = new Font(UIManager.getFont("Label.font").getAttributes());
            mSelectedFont = mSelectedFont.deriveFont(Font.BOLD, (float) 11);
            mUnselectedFont = new Font(UIManager.getFont("Label.font").getAttributes());
            mUnselectedFont = mUnselectedFont.deriveFont((float) 11);
         }
         else
         {
            mSelectedFont = new Font(UIManager.getFont("Label.font").getAttributes());
            mSelectedFont = mSelectedFont.deriveFont((float) 11);
            mUnselectedFont = new Font(UIManager.getFont("Label.font").getAttributes());
            mUnselectedFont = mUnselectedFont.deriveFont((float) 11);
         }
         mDefaultIcon = BG_TImageIcon.LoadImageFor("Config_Default");

         // Prevent superclass from setting its own colors
         setBackgroundSelectionColor(null);
         // Don't paint background
         setBackgroundNonSelectionColor(new Color(0, 0, 0, 0));
      }

      public Component getTreeCellRendererComponent(JTree p_Tree, Object p_Value, boolean p_Selected, boolean p_Expanded, boolean p_Leaf, int p_Row, boolean p_HasFocus)
      {
         // Passes false for selection and focus so the superclass applies neither selection
         // colours nor a focus border; selection styling is handled below.
         JLabel cellComp = (JLabel) super.getTreeCellRendererComponent(p_Tree, p_Value, false, p_Expanded, p_Leaf, p_Row, false);

         cellComp.setBorder(new EmptyBorder(2, 0, 2, 2));
         // The renderer is one shared label, so a preferred size fixed for an earlier unselected
         // row must be cleared before this row is measured.
         cellComp.setPreferredSize(null);

         if (p_Selected)
         {
            if (BG_TSystem.TIGER ||
                BG_TSystem.LEOPARD ||
                BG_TSystem.SNOW_LEOPARD ||
                BG_TSystem.LION ||
                BG_TSystem.MOUNTAIN_LION ||
                BG_TSystem.MAVERICKS)
            {
               // Draw emphasized label
               BG_TEmphasizedLabelUI emphLabel = new BG_TEmphasizedLabelUI(Color.WHITE, Color.WHITE, new Color(0, 0, 0, 110));
               // White text with a translucent dark shadow, drawn over the source-list highlight
               // that paintComponent has painted.
               cellComp.setUI(emphLabel);
            }
            else
            {
               Boolean paintInactive = (Boolean) p_Tree.getClientProperty("paintInactiveSelectionBackground");
               // When the tree is not active and the client property is set, a dimmer inactive
               // foreground is used instead of white.
               if (paintInactive != null && paintInactive.booleanValue() && !BG_TFocusColor.isActive(p_Tree))
               {
                  setForeground(BG_TFocusColor.getInactiveSelectionForeground());
               }
               else
               {
                  setForeground(Color.WHITE);
               }
            }
            cellComp.setFont(mSelectedFont);
         }
         else
         {
            if (BG_TSystem.TIGER ||
                BG_TSystem.LEOPARD ||
                BG_TSystem.SNOW_LEOPARD ||
                BG_TSystem.LION ||
                BG_TSystem.MOUNTAIN_LION ||
                BG_TSystem.MAVERICKS)
            {
               // Draw emphasized label
               BG_TEmphasizedLabelUI emphLabel = new BG_TEmphasizedLabelUI(Color.BLACK, Color.BLACK, new Color(0, 0, 0, 0));
               cellComp.setUI(emphLabel);
            }
            else
            {
               cellComp.setForeground(Color.BLACK);
            }
            // Measures the label in the selected font, pins that size, then switches to the
            // unselected font, so a row keeps the same width when selection makes it bold.
            cellComp.setFont(mSelectedFont);
            cellComp.setPreferredSize(cellComp.getPreferredSize());
            cellComp.setFont(mUnselectedFont);
         }

         Icon icon = null;
         if (p_Value instanceof CFS_IPlugIn)
         {
            icon = ((CFS_IPlugIn) p_Value).GetIcon();
         }
         if (icon == null)
         {
            // The same fallback icon as the non-macOS renderer, loaded once per renderer.
            icon = mDefaultIcon;
         }
         cellComp.setIcon(icon);
         return cellComp;
      }

   } // MacTreeCellRenderer


   /**
    * Repaints the whole tree on focus changes, since the selection painter chosen in
    * paintComponent and the renderer's inactive colour both depend on focus state.
    */
   private class FocusHandler implements FocusListener
   {
      public FocusHandler()
      {
         super();
      }

      public void focusGained(FocusEvent p_Evt)
      {
         repaintSelectedRows();
      }

      public void focusLost(FocusEvent p_Evt)
      {
         repaintSelectedRows();
      }

      private void repaintSelectedRows()
      {
         CFS_TJTree.this.repaint();
      }

   } // FocusHandler


   /**
    * Replaces the look-and-feel mouse handling on macOS: presses on a row's label reach the
    * original listeners, while presses in the indent area are handled here.
    */
   private class MouseHandler extends MouseAdapter
   {
      private MouseListener[] mDelegates;

      public MouseHandler(MouseListener[] p_Delegates)
      {
         mDelegates = p_Delegates;
      }

      public void mousePressed(MouseEvent p_Evt)
      {
         // The closest path is used, so a press below the last row still acts on the nearest row.
         TreePath path = getClosestPathForLocation(p_Evt.getPoint().x, p_Evt.getPoint().y);
         if (path != null)
         {
            Rectangle bounds = CFS_TJTree.this.getPathBounds(path);
            // At or right of the label's left edge the original listeners get the press, and the
            // row is then selected explicitly.
            if (p_Evt.getPoint().x >= bounds.x)
            {
               // Notify delegates
               MouseListener[] delegates = mDelegates;
               for (MouseListener delegate : delegates)
               {
                  delegate.mousePressed(p_Evt);
               }
               int row = CFS_TJTree.this.getRowForPath(path);
               if (row >= 0)
               {
                  CFS_TJTree.this.setSelectionInterval(row, row);
               }
            }
            else
            {
               // A non-leaf pressed up to 20 px left of its label is treated as a hit on the
               // expand handle; presses further left, or on a leaf, just select the row.
               if (!CFS_TJTree.this.getModel().isLeaf(path.getLastPathComponent()) && bounds.x - p_Evt.getPoint().x < 20)
               {
                  if (CFS_TJTree.this.isExpanded(path))
                  {
                     CFS_TJTree.this.collapsePath(path);
                  }
                  else
                  {
                     CFS_TJTree.this.expandPath(path);
                     Object parent = path.getLastPathComponent();
                     int childCount = CFS_TJTree.this.getModel().getChildCount(parent);
                     if (childCount > 0)
                     {
                        Object lastChild = CFS_TJTree.this.getModel().getChild(parent, childCount - 1);
                        // Scrolling to the last child and then back to the node shows as many new
                        // children as fit while keeping the expanded node on screen.
                        CFS_TJTree.this.scrollPathToVisible(path.pathByAddingChild(lastChild));
                        CFS_TJTree.this.scrollPathToVisible(path);
                     }
                  }
               }
               else
               {
                  int row = CFS_TJTree.this.getRowForPath(path);
                  if (row >= 0)
                  {
                     CFS_TJTree.this.setSelectionInterval(row, row);
                  }
               }
            }
         }
      }

   } // MouseHandler

}
