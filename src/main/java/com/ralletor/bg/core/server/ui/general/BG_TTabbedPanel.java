/*
 * Shows a set of titled components one at a time and lets the user pick which one is visible. Each
 * tab is kept as a Tab record in mTabs. For LEFT or RIGHT placement, a one-column list table built
 * on TabListTableModel chooses which card of a CardLayout panel is shown, and each card is named
 * by its tab's index as a string. Any other placement hands the records to a BG_TTabbedPane, and a
 * non-null mTabbedPane marks that mode. Changing placement tears the view down and rebuilds it
 * from mTabs, keeping the selected index.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class BG_TTabbedPanel
  extends JPanel
{
  /**
   * Defaults to tabs on top, so the BG_TTabbedPane mode is built.
   */
  public BG_TTabbedPanel()
  {
    this(JTabbedPane.TOP);
  }
  
  /**
   * tabPlacement takes the JTabbedPane constants: LEFT and RIGHT build the list mode, and any
   * other value builds the tabbed-pane mode. The two title labels are created and styled once here
   * and are reused by every rebuild in setTabPlacement, so text set through the title setters is
   * kept across placement changes.
   */
  public BG_TTabbedPanel(int tabPlacement)
  {
    super(new BorderLayout());
    this.mTabPlacement = tabPlacement;
    this.mTabs = new ArrayList<Tab>();
    this.mTabListTableModel = new TabListTableModel();
    this.mTabListTitle = new JLabel();
    this.mComponentPanelTitle = new JLabel();
    if (BG_TSystem.MAC_OS_X)
    {
      this.mTabListTitle.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
      this.mTabListTitle.setFont(UIManager.getFont("Label.font").deriveFont(11.0F));
      this.mTabListTitle.setForeground(new Color(121, 121, 121));
      this.mComponentPanelTitle.setFont(UIManager.getFont("Label.font").deriveFont(11.0F));
      this.mComponentPanelTitle.setForeground(new Color(121, 121, 121));
    }
    else
    {
      this.mTabListTitle.setBorder(BorderFactory.createEmptyBorder(0, 5, 2, 0));
      this.mTabListTitle.setFont(UIManager.getFont("TitledBorder.font"));
      this.mTabListTitle.setForeground(UIManager.getColor("TitledBorder.titleColor"));
      this.mComponentPanelTitle.setBorder(BorderFactory.createEmptyBorder(0, 5, 2, 0));
      this.mComponentPanelTitle.setFont(UIManager.getFont("TitledBorder.font"));
      this.mComponentPanelTitle.setForeground(UIManager.getColor("TitledBorder.titleColor"));
    }
    // Not opaque, so the parent's background shows around the list and the card area.
    setOpaque(false);
    // Runs last because the list mode binds the new table to mTabListTableModel and reuses the
    // title labels, so both must already exist.
    initialize();
  }
  
  /**
   * The tab goes into mTabs first so the model's row count already includes it. In list mode its
   * component is added as card size-1, which is the new row's index.
   */
  public void addTab(String title, Component component)
  {
    Tab tab = new Tab(title, component);
    this.mTabs.add(tab);
    if (this.mTabbedPane != null)
    {
      this.mTabbedPane.addTab(title, component);
    }
    else
    {
      // fireTableDataChanged makes JTable drop its selection, so the current row is saved here and
      // reselected afterwards. With no selection, row 0 is chosen, so the first tab added shows
      // its card at once.
      int selectedRow = this.mTabListTable.getSelectedRow();
      if (selectedRow < 0) {
        selectedRow = 0;
      }
      this.mComponentPanel.add(component, String.valueOf(this.mTabs.size() - 1));
      this.mTabListTableModel.fireTableDataChanged();
      
      // Sizing is redone after the model change so that the height counts the new row.
      recalculatePreferredScrollableViewportSize();
      this.mTabListTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
    }
  }
  
  /**
   * The width is the column's preferred width plus 10, with a floor of 100, and the height fits
   * every row without scrolling. For example, 7 tabs with a row height of 20 ask for 140 pixels of
   * height, and a 60-pixel column is widened to 100.
   */
  private void recalculatePreferredScrollableViewportSize()
  {
    this.mTabListTable.setPreferredScrollableViewportSize(new Dimension(Math.max(this.mTabListTable.getPreferredColumnWidth(0)+10, 100), this.mTabListTable.getRowHeight() * this.mTabListTableModel.getRowCount()));
    
  }
  
  /**
   * The selected index is read from whichever mode is live. Then removeAll and the cleared view
   * fields let initialize build the new mode from scratch, and mTabs is replayed into it.
   */
  public void setTabPlacement(int tabPlacement)
  {
    this.mTabPlacement = tabPlacement;
    
    int selectedIndex;
    if (this.mTabbedPane != null) {
      selectedIndex = this.mTabbedPane.getSelectedIndex();
    } else {
      selectedIndex = this.mTabListTable.getSelectedRow();
    }
    // No selection (-1) becomes 0, so the rebuilt view shows the first tab.
    if (selectedIndex < 0) {
      selectedIndex = 0;
    }
    removeAll();
    // initialize sets only the fields of the new mode, so without this reset a stale mTabbedPane
    // would still mark the tabbed-pane mode after switching to LEFT or RIGHT.
    this.mTabbedPane = null;
    this.mTabListTable = null;
    this.mComponentPanel = null;
    this.mScrollableTabListTable = null;
    initialize();
    if (this.mTabbedPane != null)
    {
      for (Tab tab : this.mTabs) {
        this.mTabbedPane.addTab(tab.getTitle(), tab.getComponent());
      }
      this.mTabbedPane.setSelectedIndex(selectedIndex);
    }
    else
    {
      // Card names must equal row indexes, because TabListSelectionHandler shows the card named by
      // the selected row.
      int index = 0;
      for (Tab tab : this.mTabs)
      {
        this.mComponentPanel.add(tab.getComponent(), String.valueOf(index));
        index++;
      }
      // The selection is set after all cards exist, so the listener finds the matching card.
      recalculatePreferredScrollableViewportSize();
      this.mTabListTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
    }
  }
  
  /**
   * The label is placed only in list mode. In tabbed-pane mode the text is kept and appears once
   * placement becomes LEFT or RIGHT.
   */
  public void setTabListTitle(String title)
  {
    this.mTabListTitle.setText(title);
  }
  
  /**
   * Like the list title, this label is shown only in list mode, above the card panel.
   */
  public void setComponentPanelTitle(String title)
  {
    this.mComponentPanelTitle.setText(title);
  }
  
  /**
   * In list mode the selection listener switches the visible card, so selecting the row is enough.
   */
  public void setSelectedIndex(int index)
  {
    if (this.mTabbedPane != null) {
      this.mTabbedPane.setSelectedIndex(index);
    } else {
      this.mTabListTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }
  
  /**
   * The indent is stored on the Tab in both modes but drawn only by the list renderer, so in
   * tabbed-pane mode it takes effect after a switch to LEFT or RIGHT. The refresh repeats addTab's
   * save-and-restore of the selection, and resizing lets the wider row fit.
   */
  public void setTabTitleIndent(int index, int indent)
  {
    this.mTabs.get(index).setIndent(indent);
    if (this.mTabbedPane == null)
    {
      int selectedRow = this.mTabListTable.getSelectedRow();
      if (selectedRow < 0) {
        selectedRow = 0;
      }
      this.mTabListTableModel.fireTableDataChanged();
      
      recalculatePreferredScrollableViewportSize();
      this.mTabListTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
    }
  }
  
  /**
   * A badge value above 0 is drawn beside the title in list mode, while 0 or a negative value,
   * such as the initial -1, hides it. The refresh keeps the selection the same way addTab does.
   */
  public void setTabBadgeContent(int index, int badgeContent)
  {
    this.mTabs.get(index).setBadgeContent(badgeContent);
    if (this.mTabbedPane == null)
    {
      int selectedRow = this.mTabListTable.getSelectedRow();
      if (selectedRow < 0) {
        selectedRow = 0;
      }
      this.mTabListTableModel.fireTableDataChanged();
      
      recalculatePreferredScrollableViewportSize();
      this.mTabListTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
    }
  }
  
  /**
   * Builds the view for mTabPlacement. The caller must have emptied the panel and cleared the old
   * view fields first, as setTabPlacement does.
   */
  private void initialize()
  {
    if ((this.mTabPlacement == JTabbedPane.LEFT) || (this.mTabPlacement == JTabbedPane.RIGHT))
    {
      this.mTabListTable = new BG_TListTable<Tab>(this.mTabListTableModel);
      this.mTabListTable.setTableHeader(null);
      this.mTabListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // The renderer formats each Tab by its title and adds its indent and badge.
      this.mTabListTable.getColumnModel().getColumn(0).setCellRenderer(new TabRenderer(new BG_TTabbedPanel.TabFormatter()));
      this.mTabListTable.setRowHeight(this.mTabListTable.getRowHeight() + 4);
      this.mTabListTable.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
      // Not filling the viewport keeps the table only as tall as its rows.
      this.mTabListTable.setFillsViewportHeight(false);
      
      BG_TSwingUtilities.setManageFocusTraversalKeys(this.mTabListTable, false);
      BG_TRepainter.repaintComponentOnWindowFocusChanges(this.mTabListTable);
      
      this.mScrollableTabListTable = new BG_TScrollPane(this.mTabListTable);
      this.mScrollableTabListTable.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      this.mScrollableTabListTable.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      
      this.mComponentPanel = new JPanel(new CardLayout());
      if (BG_TSystem.MAC_OS_X)
      {
        // On Mac the card panel gets an untitled titled border, and its title label is indented to
        // the border's inner left edge plus 8.
        this.mComponentPanel.setBorder(BG_TBorderFactory.createTitledBorder((String)null));
        this.mComponentPanel.setOpaque(false);
        this.mComponentPanelTitle.setBorder(BorderFactory.createEmptyBorder(0, this.mComponentPanel.getInsets().left+8, 0, 0));
      }
      else
      {
        this.mComponentPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
        this.mComponentPanel.setOpaque(true);
        this.mComponentPanel.setBackground(UIManager.getColor("Table.background"));
      }
      // Empty card shown while no tab is selected
      JPanel emptyPanel = new JPanel();
      emptyPanel.setOpaque(false);
      // The card named -1 matches getSelectedRow() when nothing is selected, so clearing the
      // selection shows this blank panel.
      this.mComponentPanel.add(emptyPanel, String.valueOf(-1));
      
      int topStrut = 0;
      int bottomStrut = 0;
      if (BG_TSystem.MAC_OS_X)
      {
        // Struts offset the list by the card panel's top and bottom insets minus 3, clamped at 0,
        // so the list and the card area line up vertically; for example, an inset of 10 gives a
        // 7-pixel strut.
        topStrut = Math.max(this.mComponentPanel.getInsets().top-3, 0);
        bottomStrut = Math.max(this.mComponentPanel.getInsets().bottom-3, 0);
      }
      JPanel tabListPanel = new JPanel();
      tabListPanel.setLayout(new BoxLayout(tabListPanel, BoxLayout.PAGE_AXIS));
      tabListPanel.setOpaque(false);
      // Both children get X alignment 0.0 so BoxLayout lines up their left edges.
      this.mTabListTitle.setAlignmentX(0.0F);
      this.mScrollableTabListTable.setAlignmentX(0.0F);
      tabListPanel.add(this.mTabListTitle);
      tabListPanel.add(Box.createVerticalStrut(topStrut));
      tabListPanel.add(this.mScrollableTabListTable);
      tabListPanel.add(Box.createVerticalStrut(bottomStrut));
      
      int gap = 5;
      if (BG_TSystem.MAC_OS_X) {
        gap = 10;
      }
      // "Before" and "After" are BorderLayout's line-start and line-end names, so LEFT puts the
      // list before the cards and RIGHT puts it after them. The gap border sits on the side facing
      // the cards.
      if (this.mTabPlacement == JTabbedPane.LEFT)
      {
        add(tabListPanel, "Before");
        tabListPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, gap));
      }
      else
      {
        add(tabListPanel, "After");
        tabListPanel.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, 0));
      }
      JPanel componentPanel = new JPanel();
      componentPanel.setLayout(new BoxLayout(componentPanel, BoxLayout.PAGE_AXIS));
      componentPanel.setOpaque(false);
      
      this.mComponentPanelTitle.setAlignmentX(0.0F);
      this.mComponentPanel.setAlignmentX(0.0F);
      componentPanel.add(this.mComponentPanelTitle);
      componentPanel.add(this.mComponentPanel);
      
      add(componentPanel, "Center");
      
      // Each rebuild creates a new table, so the selection listener is attached here every time
      // rather than once in the constructor.
      this.mTabListTable.getSelectionModel().addListSelectionListener(new TabListSelectionHandler());
    }
    else
    {
      // Tabs are not added here; setTabPlacement or addTab fills the pane afterwards.
      this.mTabbedPane = new BG_TTabbedPane(this.mTabPlacement);
      add(this.mTabbedPane, "Center");
    }
  }
  
  /**
   * Non-null only in tabbed-pane mode, and every public method checks it to pick a mode.
   */
  private BG_TTabbedPane mTabbedPane;
  /**
   * List-mode table whose rows are the Tab records served by mTabListTableModel.
   */
  private BG_TListTable<BG_TTabbedPanel.Tab> mTabListTable;
  /**
   * CardLayout panel holding one card per tab, named by index, plus the blank card -1.
   */
  private JPanel mComponentPanel;
  private BG_TScrollPane mScrollableTabListTable;
  private JLabel mTabListTitle;
  private JLabel mComponentPanelTitle;
  private int mTabPlacement;
  /**
   * Holds the tabs in both modes, and its order gives the row indexes and card names.
   */
  private List<Tab> mTabs;
  /**
   * Created once and reused across rebuilds. It reads mTabs directly, so any change must be
   * followed by fireTableDataChanged.
   */
  private TabListTableModel mTabListTableModel;
  
  /**
   * One tab's data, kept apart from the view so that indent and badge survive a placement change.
   */
  private static class Tab
  {
    public Tab(String title, Component component)
    {
      this.mTitle = title;
      this.mComponent = component;
      
      this.mIndent = 0;
      // -1 means no badge, since the renderer draws one only for values above 0.
      this.mBadgeContent = -1;
    }
    
    public String getTitle()
    {
      return this.mTitle;
    }
    
    public Component getComponent()
    {
      return this.mComponent;
    }
    
    public void setIndent(int indent)
    {
      this.mIndent = indent;
    }
    
    public int getIndent()
    {
      return this.mIndent;
    }
    
    public void setBadgeContent(int badgeContent)
    {
      this.mBadgeContent = badgeContent;
    }
    
    public int getBadgeContent()
    {
      return this.mBadgeContent;
    }
    
    private String mTitle;
    private Component mComponent;
    private int mIndent;
    private int mBadgeContent;
  }
  
  /**
   * Supplies the plain title text for the source-list renderer, and a null tab becomes an empty
   * string.
   */
  private static class TabFormatter
    implements BG_IFormatter<Tab>
  {
    public String getString(Tab tab)
    {
      if (tab == null) {
        return "";
      }
      return tab.getTitle();
    }
  }
  
  /**
   * Wraps the base renderer's component in mTabCell, with an indent border on the left and an
   * optional badge on the right. The same panels are reused for every cell.
   */
  private class TabRenderer
    extends BG_TSourceListTableCellRenderer<Tab>
  {
    public TabRenderer(BG_IFormatter<? super Tab> formatter)
    {
      super(formatter);
      
      this.mBadgeContainer.setOpaque(false);
      this.mBadgeContainer.setLayout(new BoxLayout(this.mBadgeContainer, BoxLayout.LINE_AXIS));
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // A non-tab value is rendered as the widest tab with a sample badge, for measuring
      if (!(value instanceof Tab))
      {
        // Each tab is copied with a badge of 99 so the measured width leaves room for a two-digit
        // badge. The copy is rendered through this same method, where it takes the Tab branch and
        // does not recurse further. For example, if three tabs render 80, 130 and 95 pixels wide,
        // the second becomes widestTab.
        Tab widestTab = null;
        int maxWidth = 0;
        for (int index = 0; index < BG_TTabbedPanel.this.mTabs.size(); index++)
        {
          Tab source = BG_TTabbedPanel.this.mTabs.get(index);
          Tab candidate = new Tab(source.getTitle(), source.getComponent());
          candidate.setIndent(source.getIndent());
          candidate.setBadgeContent(99);
          int width = getTableCellRendererComponent(table, candidate, isSelected, hasFocus, row, column).getPreferredSize().width;
          if (width > maxWidth)
          {
            maxWidth = width;
            widestTab = candidate;
          }
        }
        // With no tabs, or none wider than 0, the base renderer handles the value unchanged.
        if (widestTab == null) {
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        // The widest copy is rendered again below, because the loop left mTabCell showing the last
        // tab tried, not the widest.
        value = widestTab;
      }
      Component rendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      Tab tab = (Tab)value;
      
      // mTabCell is shared between calls, so its old contents are removed and its opacity,
      // background and border are copied from the fresh renderer component to keep the selection
      // look.
      this.mTabCell.removeAll();
      this.mTabCell.setOpaque(rendererComponent.isOpaque());
      this.mTabCell.setBackground(rendererComponent.getBackground());
      if ((rendererComponent instanceof JComponent)) {
        this.mTabCell.setBorder(((JComponent)rendererComponent).getBorder());
      }
      // The indent adds left padding inside the copied border; for example, an indent of 20 shifts
      // the title 20 pixels right.
      if (tab.getIndent() > 0) {
        this.mTabCell.setBorder(BorderFactory.createCompoundBorder(this.mTabCell.getBorder(), BorderFactory.createEmptyBorder(0, tab.getIndent(), 0, 0)));
      }
      this.mTabCell.add(rendererComponent, "Center");
      // When there is no badge the container is not added, and because mTabCell was emptied above,
      // no badge from an earlier cell remains.
      if (tab.getBadgeContent() > 0)
      {
        this.mBadgeContainer.removeAll();
        // Mac draws a pill through BadgeRenderer, while other systems show a text label such as
        // (3).
        if (BG_TSystem.MAC_OS_X)
        {
          if (this.mBadgeRenderer == null) {
            this.mBadgeRenderer = new BadgeRenderer();
          }
          Component badgeComponent = this.mBadgeRenderer.getTableCellRendererComponent(table, tab.getBadgeContent(), isSelected, hasFocus, row, column);
          this.mBadgeContainer.add(badgeComponent);
          this.mBadgeContainer.add(Box.createHorizontalStrut(5));
        }
        else
        {
          if (this.mBadgeLabel == null) {
            this.mBadgeLabel = new JLabel();
          }
          this.mBadgeLabel.setText("(" + tab.getBadgeContent() + ")");
          Color badgeForeground;
          // The label takes the selection foreground only for a selected row that BG_TFocusColor
          // reports as active; otherwise it uses the inactive selection foreground.
          if ((isSelected) && (BG_TFocusColor.isActive(table))) {
            badgeForeground = UIManager.getColor("Table.selectionForeground");
          } else {
            badgeForeground = BG_TFocusColor.getInactiveSelectionForeground();
          }
          this.mBadgeLabel.setForeground(badgeForeground);
          
          this.mBadgeContainer.add(Box.createHorizontalStrut(2));
          this.mBadgeContainer.add(this.mBadgeLabel);
          this.mBadgeContainer.add(Box.createHorizontalStrut(7));
        }
        this.mTabCell.add(this.mBadgeContainer, "After");
      }
      return this.mTabCell;
    }
    
    private JPanel mTabCell = new JPanel(new BorderLayout());
    private JPanel mBadgeContainer = new JPanel();
    private BadgeRenderer mBadgeRenderer;
    private JLabel mBadgeLabel;
    
    /**
     * Draws a number as a rounded pill, choosing colors on each call from the selection state and
     * the table's Frame.active client property.
     */
    private class BadgeRenderer
      extends JLabel
      implements TableCellRenderer
    {
      public BadgeRenderer()
      {
        // The listed OS X flags pick a bluish badge with a white selected fill, and other systems
        // use grey shades.
        if ((BG_TSystem.TIGER) || (BG_TSystem.LEOPARD) || (BG_TSystem.SNOW_LEOPARD) || (BG_TSystem.LION) || (BG_TSystem.MOUNTAIN_LION) || (BG_TSystem.MAVERICKS))
        {
          this.ACTIVE_BADGE_COLOR = new Color(134, 151, 187);
          this.INACTIVE_BADGE_COLOR = new Color(154, 154, 154);
          this.SELECTED_BADGE_COLOR = Color.WHITE;
        }
        else
        {
          this.ACTIVE_BADGE_COLOR = new Color(109, 109, 109);
          this.INACTIVE_BADGE_COLOR = new Color(109, 109, 109);
          this.SELECTED_BADGE_COLOR = new Color(57, 57, 57);
        }
        this.mBadgeColor = this.INACTIVE_BADGE_COLOR;
        this.mTextColor = Color.WHITE;
        
        setOpaque(false);
        setFont(new Font("Helvetica", Font.BOLD, 11));
        setBorder(new EmptyBorder(1, 6, 2, 6));
      }
      
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        if (isSelected)
        {
          this.mBadgeColor = this.SELECTED_BADGE_COLOR;
          
          // DstOut makes the text erase the fill, so the digits show whatever is behind the badge.
          this.mTextComposite = AlphaComposite.DstOut;
        }
        else
        {
          // Only an explicit FALSE marks the frame inactive, so a missing property counts as
          // active.
          if (Boolean.FALSE.equals(table.getClientProperty("Frame.active"))) {
            this.mBadgeColor = this.INACTIVE_BADGE_COLOR;
          } else {
            this.mBadgeColor = this.ACTIVE_BADGE_COLOR;
          }
          if ((BG_TSystem.TIGER) || (BG_TSystem.LEOPARD) || (BG_TSystem.SNOW_LEOPARD) || (BG_TSystem.LION) || (BG_TSystem.MOUNTAIN_LION) || (BG_TSystem.MAVERICKS)) {
            this.mTextComposite = AlphaComposite.SrcOver;
          } else {
            this.mTextComposite = AlphaComposite.DstOut;
          }
        }
        // value is the badge count that TabRenderer passes in.
        setText(value.toString());
        
        return this;
      }
      
      /**
       * Minimum and maximum both equal the preferred size, so the BoxLayout container neither
       * squeezes nor stretches the badge.
       */
      public Dimension getMinimumSize()
      {
        return getPreferredSize();
      }
      
      public Dimension getPreferredSize()
      {
        Dimension preferredSize = super.getPreferredSize();
        // A floor of 22 widens short counts; for example, a one-digit text whose padded width is
        // 16 becomes 22 wide.
        preferredSize.width = Math.max(22, preferredSize.width);
        return preferredSize;
      }
      
      public Dimension getMaximumSize()
      {
        return getPreferredSize();
      }
      
      protected void paintComponent(Graphics graphics)
      {
        int width = getWidth();
        int height = getHeight();
        // Drawing goes to an ARGB image first, so a DstOut text
        // composite cuts the digits out of the badge fill alone; the finished image is then drawn
        // onto the cell.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = image.createGraphics();
        g2.setFont(getFont());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(this.mBadgeColor);
        
        RoundRectangle2D.Float badgeShape;
        // The arc equals the height minus 1, which rounds the ends fully. The origin is 0.5 under
        // QUARTZ_RENDERING and 1.0 otherwise.
        if (BG_TSystem.QUARTZ_RENDERING) {
          badgeShape = new RoundRectangle2D.Float(0.5F, 0.5F, width - 1, height - 1, height - 1, height - 1);
        } else {
          badgeShape = new RoundRectangle2D.Float(1.0F, 1.0F, width - 1, height - 1, height - 1, height - 1);
        }
        g2.fill(badgeShape);
        
        g2.setColor(this.mTextColor);
        g2.setComposite(this.mTextComposite);
        
        Rectangle textBounds = g2.getFont().createGlyphVector(g2.getFontRenderContext(), getText()).getVisualBounds().getBounds();
        // X centers the string's advance width. Y uses the glyphs' visual bounds, whose y is
        // negative above the baseline. For example, a height of 16 with bounds of height 8 at y -8
        // gives a baseline of 0.5 + 8 - 4 + 8 = 12.5.
        float textX = 0.5F + (width / 2.0F - g2.getFontMetrics().stringWidth(getText()) / 2.0F);
        float textY = 0.5F + (height / 2.0F - textBounds.height / 2.0F - textBounds.y);
        g2.drawString(getText(), textX, textY);
        
        graphics.drawImage(image, 0, 0, null);
        g2.dispose();
      }
      
      private final Color ACTIVE_BADGE_COLOR;
      private final Color INACTIVE_BADGE_COLOR;
      private final Color SELECTED_BADGE_COLOR;
      private Color mBadgeColor;
      private Color mTextColor;
      private Composite mTextComposite;
    }
  }
  
  /**
   * Single-column view of mTabs in which each cell value is the Tab record itself, which
   * TabRenderer unpacks.
   */
  private class TabListTableModel
    extends AbstractTableModel
  {
    public int getColumnCount()
    {
      return 1;
    }
    
    public int getRowCount()
    {
      return BG_TTabbedPanel.this.mTabs.size();
    }
    
    public Object getValueAt(int row, int column)
    {
      return BG_TTabbedPanel.this.mTabs.get(row);
    }
  }
  
  private class TabListSelectionHandler
    implements ListSelectionListener
  {
    /**
     * Skips intermediate events while the selection is still changing. A row of -1 shows the blank
     * card named -1.
     */
    public void valueChanged(ListSelectionEvent event)
    {
      if (!event.getValueIsAdjusting())
      {
        int selectedRow = BG_TTabbedPanel.this.mTabListTable.getSelectedRow();
        
        ((CardLayout)BG_TTabbedPanel.this.mComponentPanel.getLayout()).show(BG_TTabbedPanel.this.mComponentPanel, String.valueOf(selectedRow));
      }
    }
  }
  
  /**
   * Demo window with seven tabs that starts at placement 1, which is JTabbedPane.TOP. Toggle
   * buttons switch the placement, and a button raises tab 4's badge.
   */
  public static void main(String[] args)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        try
        {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          
          final BG_TTabbedPanel tabbedPanel = new BG_TTabbedPanel(1);
          
          JPanel panel1 = new JPanel();
          panel1.setOpaque(false);
          panel1.add(new JLabel("First"));
          tabbedPanel.addTab("First", panel1);
          
          JPanel panel2 = new JPanel();
          panel2.setOpaque(false);
          panel2.add(new JLabel("The second options tab"));
          tabbedPanel.addTab("The second options tab", panel2);
          
          JPanel panel3 = new JPanel();
          panel3.setOpaque(false);
          panel3.add(new JLabel("Third"));
          tabbedPanel.addTab("Third", panel3);
          
          JPanel panel4 = new JPanel();
          panel4.setOpaque(false);
          panel4.add(new JLabel("Separations"));
          tabbedPanel.addTab("Separations", panel4);
          
          JPanel panel5 = new JPanel();
          panel5.setOpaque(false);
          panel5.add(new JLabel("Corrections"));
          tabbedPanel.addTab("Corrections is the widest", panel5);
          
          JPanel panel6 = new JPanel();
          panel6.setOpaque(false);
          panel6.add(new JLabel("Exceptions"));
          tabbedPanel.addTab("Exceptions", panel6);
          
          JPanel panel7 = new JPanel();
          panel7.setOpaque(false);
          panel7.add(new JLabel("Summary"));
          tabbedPanel.addTab("Summary", panel7);
          
          // Indents tabs 4 and 5 by 20 pixels, which shows once placement is LEFT or RIGHT.
          tabbedPanel.setTabTitleIndent(4, 20);
          tabbedPanel.setTabTitleIndent(5, 20);
          
          tabbedPanel.setTabListTitle("Category");
          tabbedPanel.setComponentPanelTitle("Options");
          
          JPanel buttonPanel = new JPanel();
          buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
          buttonPanel.setOpaque(false);
          buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
          buttonPanel.add(Box.createGlue());
          
          JToggleButton topButton = new JToggleButton(new BG_TTabbedPanel.TabPlacementAction(tabbedPanel, JTabbedPane.TOP));
          topButton.setText("Top");
          buttonPanel.add(topButton);
          buttonPanel.add(Box.createHorizontalStrut(5));
          
          JToggleButton leftButton = new JToggleButton(new BG_TTabbedPanel.TabPlacementAction(tabbedPanel, JTabbedPane.LEFT));
          leftButton.setText("Left");
          buttonPanel.add(leftButton);
          buttonPanel.add(Box.createHorizontalStrut(5));
          
          JToggleButton bottomButton = new JToggleButton(new BG_TTabbedPanel.TabPlacementAction(tabbedPanel, JTabbedPane.BOTTOM));
          bottomButton.setText("Bottom");
          buttonPanel.add(bottomButton);
          buttonPanel.add(Box.createHorizontalStrut(5));
          
          JToggleButton rightButton = new JToggleButton(new BG_TTabbedPanel.TabPlacementAction(tabbedPanel, JTabbedPane.RIGHT));
          rightButton.setText("Right");
          buttonPanel.add(rightButton);
          buttonPanel.add(Box.createHorizontalStrut(5));
          
          JButton addCorrectionButton = new JButton("Add Correction");
          addCorrectionButton.addActionListener(new ActionListener()
          {
            // Starts at 0 and rises by one per click, so the first click shows a badge of 1 on tab
            // 4.
            private int mCorrectionCount = 0;
            
            public void actionPerformed(ActionEvent event)
            {
              this.mCorrectionCount += 1;
              tabbedPanel.setTabBadgeContent(4, this.mCorrectionCount);
            }
          });
          buttonPanel.add(addCorrectionButton);
          buttonPanel.add(Box.createGlue());
          
          // Grouping makes the placement toggles mutually exclusive, and Top starts selected to
          // match the initial placement.
          ButtonGroup group = new ButtonGroup();
          group.add(topButton);
          group.add(leftButton);
          group.add(bottomButton);
          group.add(rightButton);
          topButton.setSelected(true);
          
          JPanel contentPanel = new JPanel(new BorderLayout());
          contentPanel.add(tabbedPanel, "Center");
          contentPanel.add(buttonPanel, "Last");
          contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          
          JFrame frame = new JFrame("BG_TTabbedPanel Test Application");
          frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
          frame.setContentPane(contentPanel);
          frame.setMinimumSize(new Dimension(640, 480));
          frame.pack();
          frame.setVisible(true);
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Button action that applies a fixed placement. Every click calls setTabPlacement, which
   * rebuilds the view even when the placement is unchanged.
   */
  private static class TabPlacementAction
    extends AbstractAction
  {
    public TabPlacementAction(BG_TTabbedPanel tabbedPanel, int tabPlacement)
    {
      this.mTabbedPanel = tabbedPanel;
      this.mTabPlacement = tabPlacement;
    }
    
    public void actionPerformed(ActionEvent event)
    {
      this.mTabbedPanel.setTabPlacement(this.mTabPlacement);
    }
    
    private BG_TTabbedPanel mTabbedPanel;
    private int mTabPlacement;
  }
}
