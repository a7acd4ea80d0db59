/*
 * Builds a vertical strip of action buttons from a model, grouped under clickable titles that
 * collapse or expand each group. Every model change, preference load or title click runs update,
 * which discards all children and rebuilds them: a title wherever the group name changes, then one
 * factory-made button per object unless its group is collapsed. Collapsed groups are kept by name
 * and can be saved and restored through getPreferences and setPreferences. Each button carries its
 * object under the "abObject" client property, which getButtonAt and getObjectAt read back for a
 * point.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AB_TActionBar extends JPanel {
  private AB_IModel mModel;
  private AB_IButtonFactory mButtonFactory;
  /**
   * Raw group names of collapsed groups; null stands for the ungrouped objects shown under the
   * favorites title.
   */
  private List<String> mCollapsedGroups;
  /**
   * One handler instance, so dispose can unregister the same listener that setModel added.
   */
  private ModelChangeHandler mModelChangeHandler = new ModelChangeHandler();

  /**
   * Creates a new instance of AB_TActionBar
   */
  
  public AB_TActionBar() {
    this.mCollapsedGroups = new ArrayList<>();

    this.setLayout(new AB_TScrollLayout());
    this.setBackground(UIManager.getColor("Panel.background"));
  }

  public void setButtonFactory(AB_IButtonFactory factory) {
    this.mButtonFactory = factory;
  }

  /**
   * The button factory must be set first whenever the model has items, since update calls it right
   * away. The bar is built once before listening and is rebuilt on each later change.
   */
  public void setModel(AB_IModel model) {
    this.mModel = model;
    this.update();
    this.mModel.addChangeListener(this.mModelChangeHandler);
  }

  /**
   * Returns the direct child under the point when it carries an "abObject" property, otherwise
   * null; group titles never carry one.
   */
  public JComponent getButtonAt(int x, int y) {
    Component componentAt = this.getComponentAt(x, y);

    if (componentAt == null) {
      return null;
    }

    // getComponentAt returns a direct child or this panel itself. Walking up from a child's parent
    // stops at once, while a hit on the bare panel climbs past it to null and returns null.
    Component child = componentAt;
    componentAt = componentAt.getParent();

    while (componentAt != this && componentAt != null) {
      child = componentAt;
      componentAt = child.getParent();
    }

    if (componentAt != this || !(child instanceof JComponent)) {
      return null;
    }

    JComponent button = (JComponent) child;
    AB_IObject object = (AB_IObject) button.getClientProperty("abObject");

    if (object == null) {
      return null;
    }

    return button;
  }

  public AB_IObject getObjectAt(int x, int y) {
    JComponent button = this.getButtonAt(x, y);

    if (button != null) {
      AB_IObject object = (AB_IObject) button.getClientProperty("abObject");

      if (object != null) {
        return object;
      }
    }

    return null;
  }

  /**
   * Returns a map with the single key "CollapsedGroups" holding a copy of the collapsed names, so
   * later toggles don't alter what was handed out.
   */
  public Object getPreferences() {
    Map<String, List<String>> prefs = new HashMap<>();
    prefs.put("CollapsedGroups", new ArrayList<>(this.mCollapsedGroups));

    return prefs;
  }

  /**
   * Anything but a map is ignored. A map without the key keeps the current list but still
   * rebuilds. The value is cast unchecked to a list of group names.
   */
  public void setPreferences(Object data) {
    if (data instanceof Map<?, ?>) {
      Map<?, ?> prefs = (Map<?, ?>) data;
      List<String> collapsedGroups = (List<String>) prefs.get("CollapsedGroups");

      if (collapsedGroups != null) {
        this.mCollapsedGroups.clear();
        this.mCollapsedGroups.addAll(collapsedGroups);
      }

      this.update();
    }
  }

  /**
   * Needs a model set beforehand; afterwards the bar holds no children and update must not run
   * again.
   */
  public void dispose() {
    this.mModel.removeChangeListener(this.mModelChangeHandler);
    this.removeAll();
    this.mModel = null;
  }

  /**
   * Rebuilds every child from the model in order. Example: groups A, A, null, B, A give titles A,
   * favorites, B, A, because a title is added on each change of name, so the same group split
   * across the list gets two titles.
   */
  private void update() {
    String currentGroupName;
    String lastGroupName = null;
    boolean built = false;
    String favoritesIdentifier = Loc.translate("tgf.groupname.favorites");

    this.removeAll();

    for (int i = 0, n = this.mModel.getSize(); i < n; ++i) {
      AB_IObject action = this.mModel.getValueAt(i);
      currentGroupName = action.getGroupName();
      String groupName = currentGroupName;

      if (groupName == null) {
        groupName = favoritesIdentifier;
      }

      boolean groupIsCollapsed = this.mCollapsedGroups.contains(currentGroupName);

      // The built flag forces a title for the first object even when its group is null, which
      // would otherwise equal the initial lastGroupName.
      if ((!built) || (!Objects.equals(currentGroupName, lastGroupName))) {
        this.add(new GroupButton(currentGroupName, groupName, groupIsCollapsed));
        lastGroupName = currentGroupName;
        built = true;
      }

      // A collapsed group keeps only its title.
      if (!groupIsCollapsed) {
        JComponent button = this.mButtonFactory.createButton(action);
        // Read back by getButtonAt and getObjectAt.
        button.putClientProperty("abObject", action);
        button.setBackground(this.getBackground());
        this.add(button);
      }
    }

    this.validate();

    // Scrolls by one row per unit, measured after validate so that preferred sizes are current.
    int rowHeight = this.getRowHeight();
    JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);

    if (scrollPane != null) {
      scrollPane.getVerticalScrollBar().setUnitIncrement(rowHeight);
      scrollPane.validate();
    }

    this.repaint();
  }

  /**
   * Preferred height of the second child, or 0 with fewer than two children; when the first group
   * is collapsed, that child is the next title.
   */
  private int getRowHeight() {
    int height = 0;
    Component[] buttons = this.getComponents();

    if (buttons.length > 1) {
      // index 0 is the first group title
      height = buttons[1].getPreferredSize().height;
    }

    return height;
  }
  
    /**
     * Title label for a group; mGroupName holds the raw name, possibly null, while the label text
     * is the display name.
     */
    private class GroupButton extends JLabel {
    private String mGroupName;

    public GroupButton(String groupName, String text, boolean collapsed) {
      super(text);
      this.mGroupName = groupName;
      this.putClientProperty("abType", "title");

      // Mac styling only; other systems keep the default look.
      if (BG_TSystem.MAC_OS_X) {
        if (BG_TSystem.TIGER  || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
          setUI(new BG_TEmphasizedLabelUI(
                  new Color(0x606E80), new Color(0x606E80), BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR));
        }
        else if (BG_TSystem.QUARTZ_RENDERING) {
          this.setForeground(new Color(0x6D6D6D));
        }
        else {
          this.setForeground(Color.GRAY);
        }

        this.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11f));
        this.setOpaque(false);
      }

      if (BG_TSystem.MAC_OS_X) {
        this.setIconTextGap(0);
      }

      // The tree icons show whether the group is collapsed or expanded.
      if (collapsed) {
        this.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
      }
      else {
        this.setIcon(UIManager.getIcon("Tree.expandedIcon"));
      }

      this.addMouseListener(new MouseHandler());
    }

    private class MouseHandler extends MouseAdapter {
      @Override
      public void mousePressed(MouseEvent e) {
        // Toggles the group's membership in the collapsed list and rebuilds the whole bar, which
        // replaces this label too.
        int index = AB_TActionBar.this.mCollapsedGroups.indexOf(GroupButton.this.mGroupName);

        if (index == -1) {
          AB_TActionBar.this.mCollapsedGroups.add(GroupButton.this.mGroupName);
        }
        else {
          AB_TActionBar.this.mCollapsedGroups.remove(index);
        }

        AB_TActionBar.this.update();
      }
    }
  }

  /**
   * Rebuilds the bar fully on every model change.
   */
  private class ModelChangeHandler implements AB_IModelChangeListener {
    @Override
    public void modelChanged() {
      AB_TActionBar.this.update();
    }
  }
}
