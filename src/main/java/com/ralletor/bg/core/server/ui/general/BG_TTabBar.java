package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Defines a tab strip (tab folder like).
 * 
 */
public class BG_TTabBar extends JPanel {

    /** The data flavour for tabs transference (drag and drop). */
    private final static DataFlavor TAB_FLAVOR = new DataFlavor(Tab.class, null);

    /** Defines the tab cap shape total width. */
    private final static int CAP_WIDTH = 11;

    /** The fill color of the tabs. */
    private final Color FILL_COLOR = new Color(0, 0, 0, 18);

    /** The color of the upper line in the tabs. */
    private final Color BRIGHT_LINE_COLOR = new Color(255, 255, 255, 28);

    /** The color of the lower line in the active tab. */
    private Color DARK_LINE_COLOR = new Color(0, 0, 0, 108);

    /** The color of the tab bar bottom line for non-active tabs. */
    private final Color BOTTOM_LINE_COLOR = new Color(0xdddddd);

    /** The tab fill color when the application is active. */
    private final Color ACTIVE_FILL_COLOR;

    /** Indicates whether the icons should be drawn in tabs. */
    private boolean mIconsVisible = false;

    /**
     * Indicates if the tab widths should be calculated so that they stretch to
     * fill the entire tab bar.
     */
    private boolean mStretchTabs = false;

    /** The tab bar height. */
    private int mHeight = 24;

    /** The minimum possible tab width. */
    private int mMinimutabWidth = 130;

    /** The maximum possible tab width. */
    private int mMaximutabWidth = Integer.MAX_VALUE; // unlimited

    /** The position of the close buttons in each tab. */
    private int mCloseButtonPosition;

    /** The tabs. */
    private ArrayList<Tab> mTabs = new ArrayList<Tab>();

    /** The label for the overflow menu button. */
    private JLabel mOverflowMenuLabel;

    /** The index of the selected tab. */
    private int mSelectedIndex = -1;

    /** Indicates which tab the mouse cursor is hovering over. */
    private int mHoveredTab = -1;

    /** Indicates which tab has a button pressed on. */
    private int mPressedCloseButtonIndex = -1;

    /** Indicates if the mouse pointer is drawn over the pressed close button. */
    private boolean mIsCloseButtonPressed = false;

    /**
     * Indicates if the mouse pointer is drawn over the hovered close button.
     */
    private boolean mIsCloseButtonHovered = false;

    /** The active tab image */
    private BufferedImage mActiveLeftCap;

    /**
     * An image based on {@link #mActiveLeftCap} but mirrored on the y axis.
     */
    private BufferedImage mActiveRightCap;

    /**
     * The active tab body fill image. This is a 1-pixel wide stretchable
     * portion of the tab.
     */
    private BufferedImage mActiveFill;

    /** The active tab left cap image */
    private BufferedImage mActiveLeftCapOnly;

    /**
     * An image based on {@link #mActiveLeftCapOnly} but mirrored on the y axis.
     */
    private BufferedImage mActiveRightCapOnly;

    /** The left cap of an inactive tab. */
    private BufferedImage mInactiveLeftCapOnly;

    /** The right cap of an inactive tab. */
    private BufferedImage mInactiveRightCapOnly;

    /** The left part of an inactive tab. */
    private BufferedImage mInactiveLeftCap;

    /** The right part of an inactive tab. */
    private BufferedImage mInactiveRightCap;

    /** The tab fill image. */
    private BufferedImage mInactiveFill;

    /**
     * The whitespace image. Used for the empty area after the tabs and for the
     * placeholder of a dragged tab.
     */
    private BufferedImage mWhiteSpace;

    /** The close buttons image. */
    private BufferedImage mCloseButton;

    /** The close buttons image. */
    private BufferedImage mCloseButtonHovered;

    /** The close buttons image. */
    private BufferedImage mCloseButtonPressed;

    /** The close buttons image. */
    private BufferedImage mCloseButtonArmed;

    /** The renderer for the tab titles. */
    private JLabel mTitleRenderer;

    /** The attached buttons. */
    private ArrayList<Component> mButtons = new ArrayList<Component>();

    /** The attached listeners. */
    private EventListenerList mListenerList = new EventListenerList();

    /** The current popup location (used for the tab context menu). */
    private Point mPopupLocation;

    // ////////////////////////////////
    // DRAG AND DROP ATTRIBUTES
    // ////////////////////////////////

    /** The tab being dragged now. */
    private Tab mDraggedTab;

    /** The current location of the dragged tab. */
    private Point mDraggedTabLocation;

    /** The index at which the dragged tab is currently inserted, or -1. */
    private int mInsertionIndex = -1;

    /**
     * The visual representation for a tab displayed when a drag is
     * successfully activated.
     */
    private ImageIcon mVisualRepresentation;

    /**
     * The tab drag location relative to the mouse location. Useful to paint
     * dragged tabs.
     */
    private Point mVisualLocation;

    /** Indicates if the dnd operation should start. */
    private boolean mDragEnabled = false;

    /** Indicates which part of a tab has been hit. */
    private enum Part {
        OUTSIDE, CLOSE_BUTTON, TAB, BESSEL_BUTTON
    }

    public static void main(String[] args) {

        // Activate quartz 2d.
        System.setProperty("apple.awt.graphics.UseQuartz", "true");

        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        BG_TToolbarItemContainer btoolbarItemContainer = new BG_TToolbarItemContainer(new BG_TSearchField());
        btoolbarItemContainer.setText("Search");

        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        toolbar.setFocusable(false);

        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(btoolbarItemContainer);

        JButton button = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
        button.setBorderPainted(false);
        button.setOpaque(false);

        // Create a tab bar.
        final BG_TTabBar tabBar = new BG_TTabBar();
        tabBar.addButton(button);
        tabBar.addTab("Files in file://fileserver.example/ExampleContainer/Job Folder", null, "Files View");
        tabBar.addTab("Tickets", null, "Tickets View");
        tabBar.addTab("sizevariant small - Google zoeken", null, "Containers View");
        tabBar.addTab("Pages", null, "Pages View");
        tabBar.addTab("Tasks", null, "Tasks View");

        // Create the tool bar container that embeds the tab bar.
        BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(frame, toolbar);
        toolbarContainer.add(tabBar);

        // Layout the frame.
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(toolbarContainer, BorderLayout.NORTH);
        frame.getContentPane().add(new JTextArea(), BorderLayout.CENTER);

        // Configure the frame.
        frame.setTitle(tabBar.getTitleAt(tabBar.getSelectedIndex()));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // /////////////////// Listen to events such as tab selection changes
        // in the tab bar.
        tabBar.addTabListener(new TabListener() {

            public void tabRemoved(TabEvent e) {
                // Hides the bar once only one tab remains.
                if (tabBar.getTabCount() == 1) {
                    tabBar.setVisible(false);
                }
            }

            public void tabMoved(TabEvent e) {
            }

            public void tabAdded(TabEvent e) {
            }

            public void tabSelected(TabEvent e) {
                if (tabBar.getSelectedIndex() >= 0) {
                    frame.setTitle(tabBar.getTitleAt(tabBar.getSelectedIndex()));
                }
            }
        });

        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Appends at the end and then selects the new tab.
                tabBar.insertTab("Untitled", null, "", (tabBar.getTabCount() + 0));

                tabBar.selectTab(tabBar.getTabCount() - 1);

            }
        });

    }

    public BG_TTabBar() {
        setOpaque(false);

        if (BG_TTheme.WINDOWS_7) {
            ACTIVE_FILL_COLOR = new Color(255, 255, 255, 230);
        } else {
            ACTIVE_FILL_COLOR = new Color(233, 231, 227);
        }

        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS) {
                DARK_LINE_COLOR = new Color(0, 0, 0, 108);
            } else {
                DARK_LINE_COLOR = new Color(0, 0, 0, 60);
            }
            mStretchTabs = true;
            mIconsVisible = false;
            mMaximutabWidth = Integer.MAX_VALUE;
        } else {
            if (BG_TTheme.WINDOWS_7) {
                setBorder(new MatteBorder(0, 0, 2, 0, ACTIVE_FILL_COLOR));
            } else {
                setBorder(new EmptyBorder(0, 0, 2, 0));
            }
            mStretchTabs = false;
            mIconsVisible = true;
            mMaximutabWidth = 180;
        }

        if (BG_TSystem.MAC_OS_X) {
            mCloseButtonPosition = SwingConstants.LEFT;
        } else {
            mCloseButtonPosition = SwingConstants.RIGHT;
        }

        mTitleRenderer = new DefaultTableCellRenderer();
        if (BG_TSystem.MAC_OS_X) {
            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS) {
                mTitleRenderer.setUI(new BG_TEmphasizedLabelUI());
                mTitleRenderer.setFont(getFont().deriveFont(Font.BOLD, 11.f));
                mTitleRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                mTitleRenderer.setUI(new BG_TEmphasizedLabelUI(new Color(0x12, 18, 18), new Color(0x12, 0x12, 18), new Color(0, 0, 0, 0)));
                mTitleRenderer.setFont(getFont().deriveFont(11.f));
                mTitleRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            }
        } else {
            Color textColor = new Color(0, 0, 0);
            mTitleRenderer.setUI(new BG_TEmphasizedLabelUI(textColor, textColor, new Color(0, 0, 0, 0)));
            mTitleRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        }

        mOverflowMenuLabel = new JLabel(BG_TImageIcon.LoadImageFor("overflow_menu_button"));
        mOverflowMenuLabel.addMouseListener(new OverflowMenuButtonClickedHandler());
        if (BG_TSystem.MAC_OS_X) {
            mOverflowMenuLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        } else {
            mOverflowMenuLabel.setBorder(new EmptyBorder(2, 0, 0, 4));
        }

        add(mOverflowMenuLabel);

        // The preferred and minimum height is the tab height plus the border's vertical insets.
        // Example: 24 + 2 for the non-Mac bottom border gives 26. The border must be set before
        // this point.
        int height = mHeight;
        Border border = getBorder();
        if (border != null) {
            height += border.getBorderInsets(this).top + border.getBorderInsets(this).bottom;
        }

        setPreferredSize(new Dimension(300, height));
        setMinimumSize(new Dimension(300, height));

        initializeImages();

        // Register with the tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(this);

        // Register action keys.
        getActionMap().put("selectNextTab", new SelectNextTabAction());
        getActionMap().put("selectPreviousTab", new SelectPreviousTabAction());

        // Attach the mouse handler.
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Listen to active state property changes.
        addPropertyChangeListener("Frame.active", new ActiveStateChangedHandler());

        // Listen to tab events.
        addTabListener(new TabHandler());

        // Initialize drag and drop.
        setTransferHandler(new DragSourceHandler());
        new DropTarget(this, new DropTargetHandler());
        DragStartHandler dragStartHandler = new DragStartHandler();
        addMouseMotionListener(dragStartHandler);
        addMouseListener(dragStartHandler);
    }

    // ///////////////////////////////
    // PUBLIC METHODS
    // ///////////////////////////////

    /**
     * Specifies whether the tabs icons should be visible.
     * 
     * @param visible a boolean
     */
    public void setIconsVisible(boolean visible) {
        mIconsVisible = visible;
        repaint();
    }

    /**
     * The last used popup location for tab menu. This information is useful to
     * identify which tab was right-clicked when building the context menu.
     * 
     * @see #getCloseTabAction()
     * @see #getCloseOtherTabsAction()
     */
    public Point getPopupLocation(MouseEvent event) {
        // Records where a popup was requested, in screen coordinates, so the close actions can
        // later find which tab was under it.
        mPopupLocation = event.getLocationOnScreen();
        return super.getPopupLocation(event);
    }

    /**
     * Inserts a tab at the provided index.
     * 
     * @param title The tab title.
     * @param userObject An object defined by the client to be associated to
     *            this tab.
     */
    public void insertTab(String title, Object userObject, String toolTipText, int index) {
        // Valid indexes run from 0 to the tab count, as ArrayList.add requires. The new tab starts
        // hidden with width 0 until layout() gives it room.
        mTabs.add(index, new Tab(title, userObject, toolTipText));
        if (mSelectedIndex >= index) {
            mSelectedIndex++;
        }
        layout();
        repaint();
        fireTabEvent(new TabEvent(this, TabEvent.TAB_ADDED, index, userObject, -1));

        // If this was the first tab inserted, select it.
        if (mSelectedIndex < 0) {
            tabSelected(0);
        }
    }

    /**
     * Adds a tab at the end of the bar.
     * 
     * @param title The tab title.
     * @param userObject An object defined by the client to be associated to
     *            this tab.
     */
    public void addTab(String title, Object userObject, String toolTipText) {
        insertTab(title, userObject, toolTipText, mTabs.size());
    }

    /**
     * Removes the tab at the given index.
     * 
     * @param index The tab index.
     */
    public void removeTabAt(int index) {
        checkIndex(index);
        Object userObject = getUserObjectAt(index);
        mTabs.remove(index);

        // Adjust the selected index. If the current selected tab has been
        // removed then select another one.
        if (mSelectedIndex > index) {
            mSelectedIndex--;
        } else if (mSelectedIndex == index) {
            // The selected index is reset to -1 before reselecting. This makes the selection event
            // report -1 as the old index. It also stops fireTabEvent from swallowing the event
            // when the next tab slides into the removed tab's index. Example: with 4 tabs and
            // index 1 selected and removed, the tab that was at 2 becomes 1 and is still reported
            // as a new selection.
            int selectedIndex = mSelectedIndex;
            mSelectedIndex = -1;
            // When the removed tab was the last one, its left neighbour is selected instead. When
            // no tabs remain, this selects -1, which leaves the bar with no selection.
            if (selectedIndex >= mTabs.size()) {
                tabSelected(selectedIndex - 1);
            } else {
                tabSelected(selectedIndex);
            }
        }

        layout();
        repaint();

        // Listeners get the selection change before TAB_REMOVED, and by then the tab list no
        // longer contains the removed tab. The user object is read before removal for this event.
        fireTabEvent(new TabEvent(this, TabEvent.TAB_REMOVED, index, userObject, -1));
    }

    /**
     * Adds a button component that will be placed at the right side of all
     * tabs.
     * 
     * @param component The component to add.
     */
    public void addButton(Component component) {
        if (mButtons.contains(component)) {
            return;
        }
        mButtons.add(component);

        // Add the component and trigger a layout update.
        LayoutManager layout = getLayout();
        setLayout(null);
        add(component);
        setLayout(layout);
        layout();
    }

    /**
     * Removes the button component.
     * 
     * @param component The component to remove.
     */
    public void removeButton(Component component) {
        if (mButtons.remove(component)) {
            remove(component);
            layout();
        }
    }

    /**
     * Adds a listener to events such as tab selection, removal, insertion, etc.
     * 
     * @param listener The listener to add.
     */
    public void addTabListener(TabListener listener) {
        mListenerList.add(TabListener.class, listener);
    }

    /**
     * Removes a previously added listener.
     * 
     * @param listener The listener to be removed.
     */
    public void removeTabListener(TabListener listener) {
        mListenerList.remove(TabListener.class, listener);
    }

    /**
     * Returns the number of tabs held by the receiver.
     * 
     * @return An int.
     */
    public int getTabCount() {
        return mTabs.size();
    }

    /**
     * Returns the selected tab index.
     * 
     * @return An int.
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** Selects the tab at the given index. */
    public void selectTab(int tabVariant) {
        tabSelected(tabVariant);
    }

    /**
     * Sets the tool tip text for a particular tab.
     * 
     * @param index The tab index.
     * @param toolTipText The tool tip text.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public void setToolTipTextAt(int index, String toolTipText) {
        mTabs.get(index).setToolTipText(toolTipText);
    }

    /**
     * Returns the tool tip text for the tab at the provided coordinates.
     */
    public String getToolTipText(MouseEvent event) {
        // An explicit tooltip wins. Otherwise the title is shown only when the tab is narrower
        // than its preferred width, meaning the title is truncated. Points outside any tab fall
        // back to the panel's own tooltip.
        final int tabVariant = tabForCoordinate(event.getPoint());
        if (tabVariant != -1) {
            Tab tab = mTabs.get(tabVariant);
            String toolTipText = tab.getToolTipText();
            if (toolTipText != null) {
                return toolTipText;
            }

            // If the tooltip is not explicitly set, check if the text has
            // been truncated and then return it if so, since truncated text
            // may need a tooltip. Otherwise return null for no tooltip.
            if (tab.getWidth() < tab.getPreferredWidth()) {
                return mTabs.get(tabVariant).getTitle();
            }

            // No tooltip needed.
            return null;
        }
        return super.getToolTipText(event);
    }

    /**
     * Sets the title for a particular tab.
     * 
     * @param index The tab index.
     * @param title The new tab title.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public void setTitleAt(int index, String title) {
        mTabs.get(index).setTitle(title);
        repaint();
    }

    /**
     * Returns the title for a particular tab.
     * 
     * @param index The tab index.
     * @return String The tab title.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public String getTitleAt(int index) {
        return mTabs.get(index).getTitle();
    }

    /**
     * Returns the user object associated to a particular tab.
     * 
     * @param index The tab index.
     * @return Object The user object.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public Object getUserObjectAt(int index) {
        return mTabs.get(index).getUserObject();
    }

    /**
     * Sets the icon associated with the tab at the specified index.
     * 
     * @param index The tab index.
     * @param icon The icon of the tab.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public void setIconAt(int index, Icon icon) {
        mTabs.get(index).setIcon(icon);
        repaint();
    }

    /**
     * Returns the icon associated with the specified index.
     * 
     * @param index The tab index.
     * @return Icon The icon of the tab.
     * @exception IndexOutOfBoundsException if the index is out of range.
     */
    public Icon getIconAt(int index) {
        return mTabs.get(index).getIcon();
    }

    /**
     * Do the layout and correctly position the visible components in the bar.
     */
    public void layout() {
        // Order matters here. super.layout() lets the panel's layout manager place every child
        // first. The two updates then override the overflow label and button bounds by hand.
        // Running them before super.layout() would let the layout manager overwrite those bounds.
        super.layout();
        updateVisibleTabs();
        updateLayout();
    }

    /**
     * Returns the close tab action. The action must be used when building the
     * context menu and the menu should be shown only when the event follows a
     * mouse press.
     * 
     * @return The action used to close a tab.
     */
    public Action getCloseTabAction() {
        return new CloseTabAction();
    }

    /**
     * Returns the close other tabs action. The action must be used when
     * building the context menu and the menu should be shown only when the
     * event follows a mouse press.
     * 
     * @return The action used to close other tabs except for the right clicked
     *         one.
     */
    public Action getCloseOtherTabsAction() {
        return new CloseOtherTabsAction();
    }

    // ///////////////////////////////
    // PROTECTED/PRIVATE METHODS
    // ///////////////////////////////

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d;
        BufferedImage buffer = null;
        // Without a drag, painting goes straight to a copy of the screen graphics. During a drag
        // it goes to an ARGB buffer, because the DstOut step below clears pixels to transparency.
        // That is only meaningful in an image that is later drawn over the panel background.
        if (mDraggedTab == null) {
            g2d = (Graphics2D) g.create();
        } else {
            // Double buffer to make sure drawing of the dragged tab works
            // correctly.
            buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            g2d = buffer.createGraphics();
            g2d.setRenderingHints(((Graphics2D) g).getRenderingHints());
        }

        // With no tabs, nothing is painted beyond what super.paintComponent already drew.
        if (mTabs.isEmpty()) {
            return;
        }

        int visibleTabs = 0;
        for (Tab tab : mTabs) {
            if (tab.isVisible()) {
                visibleTabs++;
            }
        }

        // First pass: paint every visible tab except the selected one. Each tab is painted
        // CAP_WIDTH wider than its slot, but x only advances by the slot width, so neighbouring
        // tabs overlap by one cap.
        int x = 0;
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            if (tab.isVisible()) {
                int leftCapType = 0; // 0 none, 1 left cap, 2 left and right
                // cap, 3 right cap
                int rightCapType = 0; // 0 none, 1 left cap, 2 left and right
                // cap, 3 right cap
                if (i < mSelectedIndex) {
                    leftCapType = (i == 0) ? 2 : 1;
                } else {
                    rightCapType = (i == (visibleTabs - 1)) && mButtons.isEmpty() ? 2 : 1;
                }

                // The close button is shown on the hovered tab and on the tab
                // whose close button is pressed, but not while dragging.
                boolean armed = ((i == mHoveredTab) || (i == mPressedCloseButtonIndex));
                if (mDraggedTab != null) {
                    armed = false;
                }

                // The selected tab is skipped here but still advances x, so the tabs after it keep
                // their positions.
                if (i != mSelectedIndex) {
                    paintTab(g2d, x, tab.getWidth() + CAP_WIDTH, tab, false, leftCapType, rightCapType, armed, true);
                }
                x += tab.getWidth();
            }
        }

        // Paint buttons.
        for (int i = 0; i < mButtons.size(); i++) {
            Component component = mButtons.get(i);
            int leftCapType = 0; // 0 none, 1 left cap, 2 left and right cap, 3
            // right cap
            int rightCapType = 0; // 0 none, 1 left cap, 2 left and right cap,
            // 3 right cap
            rightCapType = (i == mButtons.size() - 1) ? 2 : 1;
            // Buttons sit on tab-like backgrounds painted two caps wider than the button. x
            // advances by the button width plus one cap, the same spacing updateLayout uses.
            paintTab(g2d, x, component.getPreferredSize().width + 2 * CAP_WIDTH, null, false, leftCapType, rightCapType, false, true);
            x += component.getPreferredSize().width + CAP_WIDTH;
        }

        // Paint white space at the end if the display tabs are not stretched.
        if (!mStretchTabs) {
            paintWhitespace(g2d, x, getSize().width - x);
        }

        // Always draw the active tab as last because it must overlap all other
        // tabs.
        x = 0;
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            int gap = 0;

            // The close button is shown on the hovered tab and on the tab
            // whose close button is pressed.
            boolean armed = ((i == mHoveredTab) || (i == mPressedCloseButtonIndex));
            int leftCapType = 1; // 0 none, 1 left cap, 2 left and right cap,
            // 3 right cap
            int rightCapType = 1; // 0 none, 1 left cap, 2 left and right cap,
            // 3 right cap
            if (i == 0) {
                leftCapType = 2;
            }
            if (i == (visibleTabs - 1) && mButtons.isEmpty()) {
                leftCapType = 2;
            }
            x += gap;

            if (i == mSelectedIndex) {
                if (mDraggedTab == null) {
                    paintTab(g2d, x, tab.getWidth() + CAP_WIDTH, tab, true, leftCapType, rightCapType, armed, true);
                } else {
                    paintTabPlaceholder(g2d, x, tab.getWidth() + CAP_WIDTH, tab);
                    if (mDraggedTabLocation != null) {
                        // Keep the point where the tab was grabbed under the
                        // mouse, clamped to the tabs area.
                        int dx;
                        // Keeps the grab point under the mouse, minus a 6 px offset, and clamps
                        // the tab inside the tab strip. Example: mouse at 300, grabbed 40 px into
                        // the tab: 300 - 40 - 6 = 254. With 900 px of tabs and a 180 px tab, the
                        // allowed range is 0 to 720.
                        dx = mDraggedTabLocation.x - mVisualLocation.x - 6;
                        dx = Math.max(0, Math.min(getTabsWidth() - tab.getWidth(), dx));
                        int dy = 0;

                        Shape shape = createTabShape(tab);
                        g2d.translate(dx, dy);

                        // Hole shape of the dragged tab because the same shape
                        // was painted earlier as a placeholder.
                        Composite composite = g2d.getComposite();
                        // DstOut clears whatever lies under the tab shape, including the
                        // placeholder painted just before, so the dragged tab is not blended over
                        // it.
                        g2d.setComposite(AlphaComposite.DstOut);
                        g2d.setColor(new Color(0, 0, 0));
                        g2d.fill(shape);
                        g2d.setComposite(composite);

                        // The dragged tab is painted at x = 0 into its own image, one cap wider
                        // than the tab. The texture is anchored at the image's own size, so inside
                        // the translated space it lines up with the shape from createTabShape.
                        BufferedImage image = new BufferedImage(tab.getWidth() + CAP_WIDTH, getHeight(),
                                BufferedImage.TYPE_INT_ARGB);
                        // Always painted armed, so the dragged tab keeps showing its close button.
                        paintTab(image.getGraphics(), 0, tab.getWidth() + CAP_WIDTH, tab, true, leftCapType, rightCapType, true, true);
                        Rectangle2D.Double anchor = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
                        TexturePaint texturePaint = new TexturePaint(image, anchor);
                        g2d.setPaint(texturePaint);
                        g2d.fill(shape);
                        // The translation is undone so later painting on g2d uses bar coordinates
                        // again.
                        g2d.translate(-dx, -dy);
                    }
                }
                break;
            }
            if (tab.isVisible()) {
                x += tab.getWidth();
            }
        }

        g2d.dispose();

        // If double buffering was used then draw the image.
        if (buffer != null) {
            // The buffer is drawn only after g2d is disposed, so all drawing to it is finished.
            g.drawImage(buffer, 0, 0, null);
        }
    }

    /**
     * Paints one tab background of total width w starting at x, plus its label and close button.
     * For a 180 px tab, w is 191: the left cap takes x..x+11, the 1 px fill is stretched across
     * x+11..x+180, and the right cap takes x+180..x+191. Cap type 3 uses the opposite side's
     * image, so a cap can face inward. A null tab paints only the background, which is how the
     * buttons use it.
     */
    private void paintTab(Graphics g, int x, int w, Tab tab, boolean selected, int leftCapType, int rightCapType,
            boolean armed, boolean paintLabel) {
        if (!selected) {
            if (leftCapType == 1) {
                g.drawImage(mInactiveLeftCap, x, 0, null);
            } else if (leftCapType == 2) {
                g.drawImage(mInactiveLeftCapOnly, x, 0, CAP_WIDTH, mHeight, null);
            } else if (leftCapType == 3) {
                g.drawImage(mInactiveRightCap, x, 0, null);
            }

            // Paint fill.
            g.drawImage(mInactiveFill, x + CAP_WIDTH, 0, w - 2 * CAP_WIDTH, mHeight, null);

            if (rightCapType == 1) {
                g.drawImage(mInactiveRightCap, x + w - CAP_WIDTH, 0, null);
            } else if (rightCapType == 2) {
                g.drawImage(mInactiveRightCapOnly, x + w - CAP_WIDTH, 0, CAP_WIDTH, mHeight, null);
            } else if (rightCapType == 3) {
                g.drawImage(mInactiveLeftCap, x + w - CAP_WIDTH, 0, null);
            }

            if ((tab != null) && (paintLabel)) {
                paintLabel(g, x, w, tab);
            }
        } else {

            if (leftCapType == 1) {
                g.drawImage(mActiveLeftCap, x, 0, null);
            }

            else if (leftCapType == 2) {
                g.drawImage(mActiveLeftCapOnly, x, 0, CAP_WIDTH, mHeight, null);
            }

            // Paint fill.
            g.drawImage(mActiveFill, x + CAP_WIDTH, 0, w - 2 * CAP_WIDTH, mHeight, null);

            if (rightCapType == 1) {
                g.drawImage(mActiveRightCap, x + w - CAP_WIDTH, 0, null);
            }

            else if (rightCapType == 2) {
                g.drawImage(mActiveRightCapOnly, w - CAP_WIDTH, 0, CAP_WIDTH, mHeight, null);
            }

            if ((tab != null) && (paintLabel)) {
                paintLabel(g, x, w, tab);
            }
        }

        // The close button is drawn in both branches, but paintButton draws nothing unless the tab
        // is armed.
        if (tab != null) {
            paintButton(g, x, w, tab, selected, armed);
        }
    }

    /**
     * Paints the empty slot a dragged tab leaves behind. On Mac it is an inactive tab with inward
     * caps and no label. Elsewhere it uses the whitespace image, which exists only on non-Mac
     * systems.
     */
    private void paintTabPlaceholder(Graphics g, int x, int w, Tab tab) {
        if (BG_TSystem.MAC_OS_X) {
            int leftCapType = 3; // 0 none, 1 left cap, 2 left and right cap, 3
            // right cap
            int rightCapType = 3; // 0 none, 1 left cap, 2 left and right cap,
            // 3 right cap
            if (mTabs.indexOf(tab) == 0) {
                leftCapType = 2;
            }
            paintTab(g, x, w, tab, false, leftCapType, rightCapType, false, false);
        } else {
            // The first tab's slot has no left neighbour, so its left edge is covered with
            // whitespace instead of a cap.
            if (mTabs.indexOf(tab) > 0) {
                // Draw a right cap for non-first tabs.
                g.drawImage(mInactiveRightCapOnly, x, 0, null);
            } else {
                // Draw a white tab cap that will cover in-active border of the
                // first tab.
                g.drawImage(mWhiteSpace, x, 0, CAP_WIDTH, mHeight, null);
            }

            // Paint fill.
            g.drawImage(mWhiteSpace, x + CAP_WIDTH, 0, w - CAP_WIDTH * 2, mHeight, null);

            // Draw a left cap.
            g.drawImage(mInactiveLeftCapOnly, x + w - CAP_WIDTH, 0, null);
        }
    }

    /**
     * Relies on mWhiteSpace, which is null on Mac. It is only called when tabs are not stretched,
     * which is never the case on Mac.
     */
    private void paintWhitespace(Graphics g, int x, int w) {
        g.drawImage(mWhiteSpace, x, 0, w, mHeight, null);
    }

    private void paintButton(Graphics g, int x, int w, Tab tab, boolean selected, boolean armed) {
        if (armed) {
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int dx = 0;
            // The close button's x follows mCloseButtonPosition, and its y offset depends on the
            // platform.
            if (mCloseButtonPosition == SwingConstants.LEFT) {
                dx = x + CAP_WIDTH;
            } else {
                dx = x + tab.getWidth() - CAP_WIDTH;
            }
            int dy = 0;
            if (BG_TSystem.MAC_OS_X) {
                if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                        || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                    dy = 7;
                } else {
                    dy = 5;
                }
            } else {
                dy = 6;
            }

            // While any close button is held, armed tabs show the pressed image if the pointer is
            // over it and the armed image if it has moved off. Hover styling is suppressed during
            // a drag.
            if (mPressedCloseButtonIndex >= 0) {
                if (mIsCloseButtonPressed) {
                    g2d.drawImage(mCloseButtonPressed, dx, dy, null);
                } else {
                    g2d.drawImage(mCloseButtonArmed, dx, dy, null);
                }
            } else if (mIsCloseButtonHovered && (mDraggedTab == null)) {
                g2d.drawImage(mCloseButtonHovered, dx, dy, null);
            } else {
                g2d.drawImage(mCloseButton, dx, dy, null);
            }
            g2d.dispose();
        }
    }

    /**
     * The renderer is never added to the component tree. It is sized, filled with this tab's title
     * and icon, and painted directly at a translated origin. The title width is the tab width
     * minus 56.
     */
    private void paintLabel(Graphics g, int x, int w, Tab tab) {
        if (mCloseButtonPosition == SwingConstants.LEFT) {
            g.translate(x + 28, 1);
        } else {
            g.translate(x + 11, 0);
        }

        mTitleRenderer.setBounds(0, 0, w - 56, mHeight);
        mTitleRenderer.setText(tab.getTitle());
        if (mIconsVisible) {
            mTitleRenderer.setIcon(tab.getIcon());
        }
        // On Mac a title that does not fit is left-aligned rather than centred, so the start of
        // the text stays visible.
        if (BG_TSystem.MAC_OS_X) {
            if (mTitleRenderer.getPreferredSize().width > mTitleRenderer.getBounds().width) {
                mTitleRenderer.setHorizontalAlignment(SwingConstants.LEFT);
            } else {
                mTitleRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
        mTitleRenderer.paint(g);

        // The translation must be reversed exactly, because g is shared with the rest of the tab
        // painting.
        if (mCloseButtonPosition == SwingConstants.LEFT) {
            g.translate(-x - 28, -1);
        } else {
            g.translate(-x - 11, 0);
        }
    }

    /**
     * The right-hand images are mirrors of the left ones, so each left image must be created
     * first. The colours used here are set in the constructor, which is why this runs after them.
     * getPart and updateVisibleTabs read mCloseButton, so this must run before the first layout or
     * mouse event.
     */
    private void initializeImages() {
        mActiveLeftCap = createActiveLeftCap(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR);
        mActiveRightCap = createMirroredImage(mActiveLeftCap);
        mActiveLeftCapOnly = createActiveLeftCapOnly(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR);
        mActiveRightCapOnly = createMirroredImage(mActiveLeftCapOnly);
        mInactiveLeftCapOnly = createInactiveLeftCapOnly(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR, BOTTOM_LINE_COLOR);
        mInactiveRightCapOnly = createMirroredImage(mInactiveLeftCapOnly);
        mInactiveLeftCap = createInactiveLeftCap(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR, BOTTOM_LINE_COLOR);
        mInactiveRightCap = createMirroredImage(mInactiveLeftCap);
        mActiveFill = createActiveFill(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR, BOTTOM_LINE_COLOR);
        mInactiveFill = createInactiveFill(FILL_COLOR, BRIGHT_LINE_COLOR, DARK_LINE_COLOR, BOTTOM_LINE_COLOR);
        mWhiteSpace = createWhiteSpace();
        mCloseButton = createCloseButton("normal");
        mCloseButtonHovered = createCloseButton("hovered");
        mCloseButtonPressed = createCloseButton("pressed");
        mCloseButtonArmed = createCloseButton("armed");
    }

    private BufferedImage createActiveLeftCapOnly(Color fillColor, Color brightLineColor, Color darkLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            return createActiveLeftCap(fillColor, brightLineColor, darkLineColor);
        }
        // Cap images are CAP_WIDTH by mHeight. Paths that run to x = -2 or x = 13 extend past the
        // 11 px image, so their ends are clipped off and only the edge inside the cap shows.
        BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (!BG_TTheme.WINDOWS_7) {
            // Draw fill.
            GeneralPath fill = new GeneralPath();
            fill.moveTo(13, 1);
            fill.lineTo(6, 1);
            fill.lineTo(6, mHeight);
            fill.lineTo(-2, mHeight);
            fill.lineTo(13, mHeight);
            fill.closePath();

            // Draw left cap.
            GeneralPath path = new GeneralPath();
            path.moveTo(13, 0); // Right top corner - side 1.
            path.lineTo(5, 0); // Right top corner - side 2.
            path.lineTo(5, mHeight - 1); // Right bottom corner - side 1.
            path.lineTo(-2, mHeight - 1); // Right bottom corner - side 2.

            GeneralPath highlightPath = new GeneralPath();
            highlightPath.moveTo(13, 1); // Right top corner - side 1.
            highlightPath.lineTo(6, 1); // Right top corner - side 2.
            highlightPath.lineTo(6, mHeight - 2); // Right bottom corner - side
            // 1.

            // Paint right cap.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.draw(path);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.draw(highlightPath);
        } else {
            // Draw fill.
            GeneralPath fill = new GeneralPath();
            fill.moveTo(13, 1);
            fill.lineTo(11, 1);
            fill.quadTo(6, 1, 6, 6);
            fill.lineTo(6, mHeight - 4);
            fill.quadTo(6, mHeight, 0, mHeight);
            fill.lineTo(-2, mHeight);
            fill.lineTo(13, mHeight);
            fill.closePath();

            // Draw left cap.
            GeneralPath path = new GeneralPath();
            path.moveTo(13, 0); // Right top corner - side 1.
            path.lineTo(11, 0); // Right top corner - side 2.
            path.quadTo(5, 0, 5, 5); // Right top corner - connection.
            path.lineTo(5, mHeight - 5); // Right bottom corner - side 1.
            path.quadTo(5, mHeight - 1, 0, mHeight - 1); // Right bottom corner
            // - connection.
            path.lineTo(-2, mHeight - 1); // Right bottom corner - side 2.

            GeneralPath highlightPath = new GeneralPath();
            highlightPath.moveTo(13, 1); // Right top corner - side 1.
            highlightPath.lineTo(11, 1); // Right top corner - side 2.
            highlightPath.quadTo(6, 1, 6, 6); // Right top corner - connection.
            highlightPath.lineTo(6, mHeight - 6); // Right bottom corner - side
            // 1.

            // Paint right cap.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.draw(path);
            g2d.setColor(ACTIVE_FILL_COLOR);
            g2d.fill(fill);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.draw(highlightPath);
        }

        g2d.dispose();

        return image;
    }

    private BufferedImage createActiveLeftCap(Color fillColor, Color brightLineColor, Color darkLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS) {
                // Draw drop shadow cap.
                GeneralPath mask = new GeneralPath();
                mask.moveTo(-2, 1); // Left corner - side 1.
                mask.lineTo(0, 1); // Left corner - side 2.
                mask.quadTo(5, 1, 5, 5); // Left top corner - connection.
                mask.lineTo(5, mHeight - 6); // Left bottom corner - side 1.
                mask.quadTo(5, mHeight, 11, mHeight); // Left bottom corner -
                // connection.
                mask.lineTo(13, mHeight); // Right bottom corner - side 1.
                mask.lineTo(-2, mHeight); // Right bottom corner - side 2.
                mask.closePath();

                // Fill inside.
                g2d.setColor(fillColor);
                g2d.fill(mask);
                // The vertical gradient darkens the top 5 rows below the lines. The horizontal one
                // darkens toward the cap's inner edge over 5 px.
                g2d.setPaint(new GradientPaint(0, 2, new Color(0x00, 0x00, 0x00, 0x18), 0, 7, new Color(0x00, 0x00, 0x00, 0x00)));
                g2d.fill(mask);
                g2d.setPaint(new GradientPaint(0, 0, new Color(0x00, 0x00, 0x00, 0x00), 5, 0, new Color(0x00, 0x00, 0x00, 0x18)));
                g2d.fill(mask);
                g2d.setColor(brightLineColor);
                g2d.draw(mask.createTransformedShape(AffineTransform.getTranslateInstance(0, -1)));
                g2d.setColor(darkLineColor);
                g2d.draw(mask);
            } else {
                // Square cap outline.
                GeneralPath path = new GeneralPath();
                path.moveTo(-2, 0); // Right corner a - side 1.
                path.lineTo(5, 0); // Right corner a, part 2.
                path.lineTo(5, mHeight); // Right corner b.
                path.lineTo(13, mHeight); // Right corner c.
                path.lineTo(-2, mHeight); // Right corner d.
                path.closePath();

                g2d.setColor(fillColor);
                g2d.fill(path);
                g2d.setColor(darkLineColor);
                g2d.draw(path);
            }

            g2d.dispose();

            return image;
        } else {
            BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (!BG_TTheme.WINDOWS_7) {
                // Draw drop shadow.
                GeneralPath dropShadow = new GeneralPath();
                dropShadow.moveTo(-2, 0); // Top left corner - side 1.
                dropShadow.lineTo(5, 0); // Top left corner - side 2.
                dropShadow.lineTo(5, mHeight - 1); // Bottom left corner - side
                // 1.
                dropShadow.lineTo(-2, mHeight - 1); // Bottom left corner -
                // side 2.
                dropShadow.closePath();

                // Draw highlight.
                GeneralPath highlightPath = new GeneralPath();
                highlightPath.moveTo(-2, 1); // Top left corner - side 1.
                highlightPath.lineTo(4, 1); // Top left corner - side 2.
                highlightPath.lineTo(4, mHeight - 2); // Bottom left corner -
                // side 1.

                // Draw left cap.
                GeneralPath leftCapTop = new GeneralPath();
                leftCapTop.moveTo(-2, 0); // Top left corner - side 1.
                leftCapTop.lineTo(5, 0); // Top left corner - side 2.
                leftCapTop.lineTo(5, mHeight - 1); // Bottom left corner - side
                // 1.
                leftCapTop.lineTo(-2, mHeight - 1); // Bottom left corner -
                // side 2.

                GeneralPath leftCapTop2 = new GeneralPath();
                leftCapTop2.moveTo(13, 0); // Top right corner - side 1.
                leftCapTop2.lineTo(5, 0); // Top right corner - side 2.
                leftCapTop2.lineTo(5, mHeight); // Bottom right corner - side
                // 1.

                GeneralPath leftCapBottom = new GeneralPath();
                leftCapBottom.moveTo(13, 1); // Top right corner - side 1.
                leftCapBottom.lineTo(6, 1); // Top right corner - side 2.
                leftCapBottom.lineTo(6, mHeight - 2); // Bottom right corner -
                // side 1.

                // Paint drop shadow.
                g2d.setColor(new Color(0x00, 0x00, 0x00, 0x20));
                g2d.fill(dropShadow);

                // Paint outside top.
                g2d.setColor(UIManager.getColor("Button.shadow"));
                g2d.draw(leftCapTop2);
                g2d.draw(leftCapTop);

                // Paint top and bottom lines.
                g2d.setColor(new Color(0xff, 0xff, 0xff));
                g2d.draw(highlightPath);
                g2d.draw(leftCapBottom);
            } else {
                // Draw drop shadow.
                GeneralPath dropShadow = new GeneralPath();
                dropShadow.moveTo(-2, 0); // Top left corner - side 1.
                dropShadow.lineTo(0, 0); // Top left corner - side 2.
                dropShadow.quadTo(5, 0, 5, 5); // Top left corner - connection.
                dropShadow.lineTo(5, mHeight - 5); // Bottom left corner - side
                // 1.
                dropShadow.quadTo(5, mHeight - 1, 0, mHeight - 1); // Bottom
                // left corner
                // - connection.
                dropShadow.lineTo(-2, mHeight - 1); // Bottom left corner - side
                // 2.

                // Draw highlight.
                GeneralPath highlightPath = new GeneralPath();
                highlightPath.moveTo(-2, 1); // Top left corner - side 1.
                highlightPath.lineTo(0, 1); // Top left corner - side 2.
                highlightPath.quadTo(4, 1, 4, 4); // Top left corner -
                // connection.
                highlightPath.lineTo(4, mHeight - 6); // Bottom left corner -
                // side 1.

                // Draw left cap.
                GeneralPath leftCapTop = new GeneralPath();
                leftCapTop.moveTo(13, 1); // Top right corner - side 1.
                leftCapTop.lineTo(11, 1); // Top right corner - side 2.
                leftCapTop.quadTo(6, 1, 6, 6); // Top right corner - connection.
                leftCapTop.lineTo(6, mHeight - 4); // Bottom right corner - side
                // 1.
                leftCapTop.quadTo(6, mHeight, 0, mHeight); // Bottom right
                // corner -
                // connection.
                leftCapTop.lineTo(-2, mHeight); // Bottom right corner - side 2.
                leftCapTop.lineTo(13, mHeight); // Bottom right corner - side 3.
                leftCapTop.closePath();

                GeneralPath leftCapTop2 = new GeneralPath();
                leftCapTop2.moveTo(13, 0); // Top right corner - side 1.
                leftCapTop2.lineTo(11, 0); // Top right corner - side 2.
                leftCapTop2.quadTo(5, 0, 5, 5); // Top right corner - connection.
                leftCapTop2.lineTo(5, mHeight - 5); // Bottom right corner - side
                // 1.

                GeneralPath leftCapBottom = new GeneralPath();
                leftCapBottom.moveTo(13, 1); // Top right corner - side 1.
                leftCapBottom.lineTo(11, 1); // Top right corner - side 2.
                leftCapBottom.quadTo(6, 1, 6, 6); // Top right corner - connection.
                leftCapBottom.lineTo(6, mHeight - 6); // Bottom right corner -
                // side 1.

                // Paint drop shadow.
                g2d.setColor(UIManager.getColor("Button.shadow"));
                g2d.draw(dropShadow);
                g2d.draw(leftCapTop2);

                // Paint the background of selected tabs with the fill color of
                // the application
                if (BG_TTheme.WINDOWS_7) {
                    g2d.setColor(ACTIVE_FILL_COLOR);
                    g2d.fill(leftCapTop);
                }

                // Paint top and bottom lines.
                g2d.setColor(new Color(0xff, 0xff, 0xff));
                g2d.draw(highlightPath);
                g2d.draw(leftCapBottom);

            }

            g2d.dispose();

            return image;
        }
    }

    private BufferedImage createActiveFill(Color fillColor, Color brightLineColor, Color darkLineColor, Color bottomLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            // Fill images are 1 px wide and stretched horizontally by drawImage to the tab's inner
            // width.
            BufferedImage image = new BufferedImage(1, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setColor(brightLineColor);
            g2d.drawLine(0, mHeight - 1, 1, mHeight - 1);

            g2d.dispose();

            return image;
        } else {
            BufferedImage image = new BufferedImage(1, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw top lines.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, 0, 1, 0);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.drawLine(0, 1, 1, 1);

            if (BG_TTheme.WINDOWS_7) {
                g2d.setColor(ACTIVE_FILL_COLOR);
                g2d.fillRect(0, 2, 1, mHeight - 2);
            }

            g2d.dispose();

            return image;
        }
    }

    private BufferedImage createInactiveLeftCapOnly(Color fillColor, Color brightLineColor, Color darkLineColor,
            Color bottomLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            return createInactiveFill(fillColor, brightLineColor, darkLineColor, bottomLineColor);
        }
        BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (!BG_TTheme.WINDOWS_7) {
            // Draw left caps.
            GeneralPath leftCapTop = new GeneralPath();
            leftCapTop.moveTo(13, 0); // Top left corner - side 1.
            leftCapTop.lineTo(5, 0); // Top left corner - side 2.
            leftCapTop.lineTo(5, mHeight - 1); // Bottom left corner - side 1.

            GeneralPath highlightPath = new GeneralPath();
            highlightPath.moveTo(13, 1); // Top left corner - side 1.
            highlightPath.lineTo(6, 1); // Top left corner - side 2.
            highlightPath.lineTo(6, mHeight - 1); // Bottom left corner - side
            // 1.

            // Draw shadow.
            GeneralPath shadowPath = new GeneralPath();
            shadowPath.moveTo(13, 1); // Top left corner - side 1.
            shadowPath.lineTo(6, 1); // Top left corner - side 2.
            shadowPath.lineTo(6, mHeight); // Bottom left corner - side 1.
            shadowPath.lineTo(-2, mHeight); // Bottom left corner - side 2.
            shadowPath.lineTo(13, mHeight); // Bottom right corner - side 1.
            shadowPath.closePath();

            // Paint left shadow.
            g2d.setColor(new Color(0x00, 0x00, 0x00, 0x20));
            g2d.fill(shadowPath);

            // Paint top and bottom lines.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.draw(leftCapTop);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.draw(highlightPath);
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, mHeight - 1, CAP_WIDTH, mHeight - 1);
        } else {
            // Draw left caps.
            GeneralPath leftCapTop = new GeneralPath();
            leftCapTop.moveTo(13, 0); // Top left corner - side 1.
            leftCapTop.lineTo(11, 0); // Top left corner - side 2.
            leftCapTop.quadTo(5, 0, 5, 5); // Top left corner - connection.
            leftCapTop.lineTo(5, mHeight - 1); // Bottom left corner - side 1.

            GeneralPath highlightPath = new GeneralPath();
            highlightPath.moveTo(13, 1); // Top left corner - side 1.
            highlightPath.lineTo(11, 1); // Top left corner - side 2.
            highlightPath.quadTo(6, 1, 6, 6); // Top left corner - connection.
            highlightPath.lineTo(6, mHeight - 1); // Bottom left corner - side 1.

            // Paint top and bottom lines.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.draw(leftCapTop);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.draw(highlightPath);
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, mHeight - 1, CAP_WIDTH, mHeight - 1);
        }

        g2d.dispose();

        return image;
    }

    private BufferedImage createInactiveLeftCap(Color fillColor, Color brightLineColor, Color darkLineColor, Color bottomLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS) {
                // Round the corners of the cap.
                GeneralPath path = new GeneralPath();
                path.moveTo(-2, 1); // Left corner a, part 1.
                path.lineTo(0, 1); // Left corner a, part 2.
                path.quadTo(5, 1, 5, 5); // Left corner a - connection.
                path.lineTo(5, mHeight - 6); // Left corner b - part 1.
                path.quadTo(5, mHeight, 11, mHeight); // Left corner b -
                // connection.
                path.lineTo(13, mHeight); // Left corner c.
                path.lineTo(-2, mHeight); // Left corner d.
                path.closePath();

                g2d.setColor(brightLineColor);
                g2d.drawLine(0, 0, CAP_WIDTH, 0);
                g2d.setColor(darkLineColor);
                g2d.drawLine(0, 1, CAP_WIDTH, 1);
                // The clip keeps the fill and gradients below the two top lines drawn just above.
                g2d.setClip(0, 2, CAP_WIDTH, mHeight - 1);
                g2d.setColor(fillColor);
                g2d.fillRect(0, 2, CAP_WIDTH, mHeight - 2);
                g2d.setColor(brightLineColor);
                g2d.drawLine(0, mHeight - 1, CAP_WIDTH, mHeight - 1);
                g2d.setPaint(new GradientPaint(0, 2, new Color(0x00, 0x00, 0x00, 0x18), 0, 7, new Color(0x00, 0x00, 0x00, 0x00)));
                g2d.fillRect(0, 2, CAP_WIDTH, 5);
                g2d.setPaint(new GradientPaint(0, 0, new Color(0x00, 0x00, 0x00, 0x00), 5, 0, new Color(0x00, 0x00, 0x00, 0x18)));
                g2d.fill(path);
                g2d.setColor(darkLineColor);
                g2d.draw(path);
            } else {
                // Square cap outline.
                GeneralPath mask = new GeneralPath();
                mask.moveTo(-2, 0); // Left corner - side 1.
                mask.lineTo(5, 0); // Left corner - side 2.
                mask.lineTo(5, mHeight); // Left bottom corner.
                mask.lineTo(13, mHeight); // Right bottom corner - side 1.
                mask.lineTo(-2, mHeight); // Right bottom corner - side 2.
                mask.closePath();

                // Fill inside.
                g2d.setColor(darkLineColor);
                g2d.drawLine(0, 0, CAP_WIDTH, 0);
                g2d.setClip(0, 1, CAP_WIDTH, mHeight);
                g2d.setColor(fillColor);
                g2d.fillRect(0, 1, CAP_WIDTH, mHeight - 1);

                g2d.setColor(darkLineColor);
                g2d.draw(mask);
            }

            g2d.dispose();

            return image;
        } else {
            BufferedImage image = new BufferedImage(CAP_WIDTH, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (!BG_TTheme.WINDOWS_7) {
                // Draw drop shadow.
                GeneralPath dropShadow = new GeneralPath();
                dropShadow.moveTo(-2, 0); // Top left corner - side 1.
                dropShadow.lineTo(5, 0); // Top left corner - side 2.
                dropShadow.lineTo(5, mHeight - 1); // Bottom left corner - side
                // 1.
                dropShadow.lineTo(-2, mHeight - 1); // Bottom left corner -
                // side 2.
                dropShadow.closePath();

                // Draw right shadow.
                GeneralPath shadowPath = new GeneralPath();
                shadowPath.moveTo(13, 1); // Top right corner - side 1.
                shadowPath.lineTo(6, 1); // Top right corner - side 2.
                shadowPath.lineTo(6, mHeight); // Bottom right corner - side 1.
                shadowPath.lineTo(-2, mHeight); // Bottom left corner.
                shadowPath.lineTo(13, mHeight); // Bottom right corner - side 2.
                shadowPath.closePath();

                // Draw highlight.
                GeneralPath highlightPath = new GeneralPath();
                highlightPath.moveTo(-2, 1); // Top left corner - side 1.
                highlightPath.lineTo(4, 1); // Top left corner - side 2.
                highlightPath.lineTo(4, mHeight - 2); // Bottom left corner -
                // side 1.

                // Draw left cap.
                GeneralPath leftCapTop = new GeneralPath();
                leftCapTop.moveTo(-2, 0); // Top left corner - side 1.
                leftCapTop.lineTo(5, 0); // Top left corner - side 2.
                leftCapTop.lineTo(5, mHeight - 1); // Bottom left corner - side
                // 1.
                leftCapTop.lineTo(-2, mHeight - 1); // Bottom left corner -
                // side 2.

                GeneralPath leftCapTop2 = new GeneralPath();
                leftCapTop2.moveTo(13, 0); // Top right corner - side 1.
                leftCapTop2.lineTo(5, 0); // Top right corner - side 2.
                leftCapTop2.lineTo(5, mHeight - 1); // Bottom right corner -
                // side 1.
                leftCapTop2.lineTo(13, mHeight - 1); // Bottom right corner -
                // side 2.

                GeneralPath leftCapBottom = new GeneralPath();
                leftCapBottom.moveTo(13, 1); // Top right corner - side 1.
                leftCapBottom.lineTo(6, 1); // Top right corner - side 2.
                leftCapBottom.lineTo(6, mHeight - 2); // Bottom right corner -
                // side 1.

                // Paint drop shadow.
                g2d.setColor(new Color(0x00, 0x00, 0x00, 0x20));
                g2d.fill(dropShadow);
                g2d.fill(shadowPath);

                // Paint outside top.
                g2d.setColor(UIManager.getColor("Button.shadow"));
                g2d.draw(leftCapTop2);
                g2d.draw(leftCapTop);

                g2d.setColor(new Color(0xff, 0xff, 0xff));
                g2d.draw(highlightPath);
                g2d.draw(leftCapBottom);
            } else {
                // Draw drop shadow.
                GeneralPath dropShadow = new GeneralPath();
                dropShadow.moveTo(-2, 0); // Top left corner - side 1.
                dropShadow.lineTo(0, 0); // Top left corner - side 2.
                dropShadow.quadTo(5, 0, 5, 5); // Top left corner - connection.
                dropShadow.lineTo(5, mHeight - 1); // Bottom left corner - side
                // 1.

                // Draw highlight.
                GeneralPath highlightPath = new GeneralPath();
                highlightPath.moveTo(-2, 1); // Top left corner - side 1.
                highlightPath.lineTo(0, 1); // Top left corner - side 2.
                highlightPath.quadTo(4, 1, 4, 4); // Top left corner -
                // connection.
                highlightPath.lineTo(4, mHeight - 1); // Bottom left corner -
                // side 1.

                // Draw left cap.
                GeneralPath leftCapTop = new GeneralPath();
                leftCapTop.moveTo(13, 0); // Top right corner - side 1.
                leftCapTop.lineTo(11, 0); // Top right corner - side 2.
                leftCapTop.quadTo(5, 0, 5, 5); // Top right corner - connection.
                leftCapTop.lineTo(5, mHeight - 1); // Bottom right corner - side
                // 1.

                GeneralPath leftCapTop2 = new GeneralPath();
                leftCapTop2.moveTo(13, 1); // Top right corner - side 1.
                leftCapTop2.lineTo(11, 1); // Top right corner - side 2.
                leftCapTop2.quadTo(6, 1, 6, 6); // Top right corner - connection.
                leftCapTop2.lineTo(6, mHeight - 1); // Bottom right corner -
                // side 1.

                // Paint drop shadow.
                g2d.setColor(UIManager.getColor("Button.shadow"));
                g2d.draw(dropShadow);
                g2d.draw(leftCapTop);

                g2d.setColor(new Color(0xff, 0xff, 0xff));
                g2d.draw(highlightPath);
                g2d.draw(leftCapTop2);
                g2d.setColor(UIManager.getColor("Button.shadow"));
                g2d.drawLine(0, mHeight - 1, CAP_WIDTH, mHeight - 1);
            }

            g2d.dispose();

            return image;
        }
    }

    private BufferedImage createInactiveFill(Color fillColor, Color brightLineColor, Color darkLineColor, Color bottomLineColor) {
        if (BG_TSystem.MAC_OS_X) {
            BufferedImage image = new BufferedImage(1, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS)) {
                g2d.setColor(darkLineColor);
                g2d.drawLine(0, 0, 1, 0);
                g2d.setColor(fillColor);
                g2d.fillRect(0, 1, 1, mHeight - 1);
            } else {
                g2d.setColor(brightLineColor);
                g2d.drawLine(0, 0, 1, 0);
                g2d.setColor(darkLineColor);
                g2d.drawLine(0, 1, 1, 1);
                g2d.setColor(fillColor);
                g2d.fillRect(0, 2, 1, mHeight - 2);
                g2d.setPaint(new GradientPaint(0, 2, new Color(0x00, 0x00, 0x00, 0x18), 0, 7, new Color(0x00, 0x00, 0x00, 0x00)));
                g2d.fillRect(0, 2, 1, 5);
                g2d.setColor(brightLineColor);
                g2d.drawLine(0, mHeight - 1, 1, mHeight - 1);
            }

            g2d.dispose();

            return image;
        } else {
            BufferedImage image = new BufferedImage(1, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw top lines.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, 0, 1, 0);
            g2d.setColor(new Color(0xff, 0xff, 0xff));
            g2d.drawLine(0, 1, 1, 1);

            // Draw bottom line.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, mHeight - 1, 1, mHeight - 1);

            if (!BG_TTheme.WINDOWS_7) {
                // Draw drop shadow.
                g2d.setColor(new Color(0x00, 0x00, 0x00, 0x20));
                g2d.fillRect(0, 2, 1, mHeight - 2);
            }

            g2d.dispose();

            return image;
        }
    }

    /**
     * Returns null on Mac. Callers only reach mWhiteSpace on non-Mac paths.
     */
    private BufferedImage createWhiteSpace() {
        if (BG_TSystem.MAC_OS_X) {
            return null;
        } else {
            BufferedImage image = new BufferedImage(1, mHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw bottom line.
            g2d.setColor(UIManager.getColor("Button.shadow"));
            g2d.drawLine(0, mHeight - 1, 1, mHeight - 1);

            g2d.dispose();

            return image;
        }
    }

    /**
     * Builds the close button image for one style: normal, hovered, pressed or armed. On newer Mac
     * versions it draws an 18 px cross, with a translucent rounded square behind it when hovered,
     * armed or pressed. On older Mac versions it draws a 13 px rounded badge with an "x".
     * Elsewhere it loads an icon, where every style but pressed shares the same one.
     */
    private BufferedImage createCloseButton(String style) {
        if (BG_TSystem.MAC_OS_X) {
            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS)) {
                int size = 18;
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int x = 0;
                int y = 0;
                int width = image.getWidth();
                int height = image.getHeight();
                int arc = 6;

                if ("pressed".equals(style)) {
                    // The half-pixel shift only applies under Quartz rendering and is undone
                    // before the cross is drawn, so the lines use whole-pixel coordinates.
                    if (BG_TSystem.QUARTZ_RENDERING) {
                        g2d.translate(-.5, -.5);
                    }
                    g2d.setColor(new Color(0x00, 0x00, 0x00, 0x2d));
                    g2d.fillRoundRect(x, y, width - 2, height - 2, arc, arc);
                    if (BG_TSystem.QUARTZ_RENDERING) {
                        g2d.translate(.5, .5);
                    }
                    g2d.setColor(new Color(0, 0, 0, 120));
                    g2d.drawLine(x + 4, y + 4, x + width - 7, y + height - 7);
                    g2d.drawLine(x + 4, y + height - 7, x + width - 7, y + 4);
                } else if ("hovered".equals(style) || "armed".equals(style)) {
                    if (BG_TSystem.QUARTZ_RENDERING) {
                        g2d.translate(-.5, -.5);
                    }
                    g2d.setColor(new Color(0x00, 0x00, 0x00, 0x1a));
                    g2d.fillRoundRect(x, y, width - 2, height - 2, arc, arc);
                    if (BG_TSystem.QUARTZ_RENDERING) {
                        g2d.translate(.5, .5);
                    }
                    g2d.setColor(new Color(0, 0, 0, 120));
                    g2d.drawLine(x + 4, y + 4, x + width - 7, y + height - 7);
                    g2d.drawLine(x + 4, y + height - 7, x + width - 7, y + 4);
                } else {
                    g2d.setColor(new Color(0, 0, 0, 120));
                    g2d.drawLine(x + 4, y + 4, x + width - 7, y + height - 7);
                    g2d.drawLine(x + 4, y + height - 7, x + width - 7, y + 4);
                }

                g2d.dispose();

                return image;
            } else {
                int size = 13;
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (BG_TSystem.QUARTZ_RENDERING) {
                    g2d.translate(-.5, -.5);
                }

                int x = 0;
                int y = 1;
                int w = 12;
                int h = 12;
                int arc = 6;

                // Draw reflection.
                g2d.setColor(new Color(0xff, 0xff, 0xff, 0x40));
                g2d.fillRoundRect(x, y, w, h, arc, arc);

                // Draw outline.
                if ("pressed".equals(style)) {
                    g2d.setColor(new Color(0x00, 0x00, 0x00, 0xa0));
                } else if ("armed".equals(style)) {
                    g2d.setColor(new Color(0x00, 0x00, 0x00, 0x96));
                } else {
                    g2d.setColor(new Color(0x00, 0x00, 0x00, 0x82));
                }
                y -= 1;
                g2d.fillRoundRect(x, y, w, h, arc, arc);

                // Draw inside reflection.
                g2d.setColor(new Color(0xff, 0xff, 0xff, 0x37));
                x += 1;
                y += 1;
                w -= 2;
                h -= 2;
                arc -= 1;
                g2d.fillRoundRect(x, y, w, h, arc, arc);

                // Draw drop shadow.
                Font font = g2d.getFont();
                // The earlier half-pixel shift is undone before the text is drawn.
                if (BG_TSystem.QUARTZ_RENDERING) {
                    g2d.translate(.5, .5);
                }
                // The "x" is drawn twice, 1 px apart, in a font squashed to 80 % height: a dark
                // copy as a shadow and a light copy on top.
                g2d.setFont(getFont().deriveFont(AffineTransform.getScaleInstance(1, 0.8)));
                g2d.setColor(new Color(0x00, 0x00, 0x00, 0x24));
                g2d.drawString("x", 2, 10);

                // Draw text.
                g2d.setColor(new Color(0xff, 0xff, 0xff, 0x5a));
                g2d.drawString("x", 2, 9);
                g2d.setFont(font);

                g2d.dispose();

                return image;
            }
        }

        else {
            BG_TImageIcon closeButtonIcon = null;
            if ("pressed".equals(style)) {
                closeButtonIcon = BG_TImageIcon.LoadImageFor("close_tab_pressed");
            } else {
                closeButtonIcon = BG_TImageIcon.LoadImageFor("close_tab");
            }

            BufferedImage image = new BufferedImage(closeButtonIcon.getIconWidth(), closeButtonIcon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.drawImage(closeButtonIcon.getImage(), 0, 0, null);
            g2d.dispose();

            return image;
        }
    }

    /** Returns the total width of all visible tabs. */
    private int getTabsWidth() {
        int width = 0;
        for (Tab tab : mTabs) {
            if (tab.isVisible()) {
                width += tab.getWidth();
            }
        }
        return width;
    }

    /** Computes the width available for all tabs. */
    private int getAvailableTabsWidth() {
        // Take into account the whole width.
        int width = getWidth();

        // Subtract the width of the buttons.
        for (Component component : mButtons) {
            width -= component.getPreferredSize().width;
        }

        // Subtract the gaps between the buttons.
        if (mButtons.size() > 1) {
            width -= (mButtons.size() - 1) * CAP_WIDTH;
        }
        // Subtract the gap between the tabs and the first button.
        width -= CAP_WIDTH;

        // If the tabs are not stretched, remove one tab cap from the total
        // width.
        if (!mStretchTabs) {
            width -= CAP_WIDTH;
        }

        return width;
    }

    /**
     * Update the list of visible tabs and update their width. If there is not
     * enough room for all tabs, the right-most tabs (but not the selected tab)
     * are hidden and listed in the overflow menu. The available width is then
     * divided between the visible tabs.
     */
    private void updateVisibleTabs() {

        // Nothing to do if there are no tabs.
        if (mTabs.isEmpty()) {
            return;
        }

        // Compute the width available for the tabs so that they have a width
        // between the minimum and maximum allowed.
        int availableTabsWidth = getAvailableTabsWidth();
        // Derives how many tabs fit. The per-tab width is the even share, capped at the maximum
        // and raised to the minimum. Example without stretching: 948 px available, 5 tabs, maximum
        // 180 gives 948 / max(130, min(180, 189)) = 948 / 180 = 5 visible. With 10 tabs stretched,
        // the share is 94, raised to 130, so 948 / 130 = 7 are visible. The max with the minimum
        // width also keeps the divisor above zero.
        int maxVisibleTabs = availableTabsWidth / Math.max(mMinimutabWidth, Math.min(mMaximutabWidth, availableTabsWidth / mTabs.size()));
        // A bar too narrow for even one minimum-width tab still shows one tab, so the later
        // division by maxVisibleTabs never divides by zero.
        if (maxVisibleTabs <= 0) {
            maxVisibleTabs = 1;
        }

        // If there are more tabs than what can be visible, add the overflow
        // button.
        if (maxVisibleTabs < mTabs.size()) {
            // The overflow label sits at the right end of the tab area, inset 5 px. On the
            // close-button-on-right layout it moves further left by the close button width plus 5,
            // so it doesn't cover the last tab's close button.
            int dx = availableTabsWidth + CAP_WIDTH - mOverflowMenuLabel.getPreferredSize().width - 5;
            if (mCloseButtonPosition == SwingConstants.RIGHT) {
                dx -= mCloseButton.getWidth() + 5;
            }
            int dy = 9;
            int w = mOverflowMenuLabel.getPreferredSize().width;
            int h = mOverflowMenuLabel.getPreferredSize().height;
            mOverflowMenuLabel.setBounds(dx, dy, w, h);
            mOverflowMenuLabel.setVisible(true);

            // Take out the width of the overflow button from the total
            // available for tabs.
            availableTabsWidth -= mOverflowMenuLabel.getPreferredSize().width;
        } else {
            mOverflowMenuLabel.setVisible(false);
        }

        // Show/hide tabs to make sure the max number of visible tabs is not
        // exceeded.
        int visibleTabCount = 0;
        for (Tab tab : mTabs) {
            if (tab.isVisible()) {
                visibleTabCount++;
            }
        }
        // Hidden tabs are revealed in list order, leftmost first, until the visible count reaches
        // the maximum. The count only grows here, never past maxVisibleTabs.
        if (visibleTabCount < maxVisibleTabs) {

            // Make any hidden tab visible until the number of visible tabs
            // matches the maximum allowed.
            int visibleNeeded = maxVisibleTabs - visibleTabCount;
            for (Tab tab : mTabs) {
                if (!tab.isVisible()) {
                    tab.setVisible(true);
                    visibleNeeded--;
                }
                if (visibleNeeded == 0) {
                    break;
                }
            }
        } else if (visibleTabCount > maxVisibleTabs) {

            // Hide the right-most tabs.
            int hiddenNeeded = visibleTabCount - maxVisibleTabs;
            // Tabs are hidden from the right end. The selected tab is skipped, so if only the
            // selected tab is left to hide, the loop ends by running out of indices and the
            // visible count stays one over.
            for (int i = mTabs.size() - 1; i >= 0; i--) {
                Tab tab = mTabs.get(i);
                if (tab.isVisible()) {

                    // Do not hide the selected tab.
                    if (i != mSelectedIndex) {
                        tab.setVisible(false);
                        hiddenNeeded--;
                    }
                }
                if (hiddenNeeded == 0) {
                    break;
                }
            }
        }

        // Divide the available width by the number of displayed tabs.
        int tabWidth = Math.min(availableTabsWidth / maxVisibleTabs, mMaximutabWidth);
        int modulo = availableTabsWidth % tabWidth;
        // At the maximum width the tabs do not fill the bar, so there is no remainder to spread.
        // Example: 948 % 180 = 48 is dropped.
        if (tabWidth == mMaximutabWidth) {
            modulo = 0;
        }

        // Set the same width for all tabs, spreading the remainder.
        for (Tab tab : mTabs) {
            if (tab.isVisible()) {
                if (modulo > 0) {
                    tab.setWidth(tabWidth + 1);
                    modulo--;
                } else {
                    tab.setWidth(tabWidth);
                }
            }
        }

        if (mOverflowMenuLabel.isVisible()) {

            // Add a little bit of extra space at the end when the overflow
            // button is shown.
            for (int i = mTabs.size() - 1; i >= 0; i--) {
                Tab tab = mTabs.get(i);
                if (tab.isVisible()) {
                    tab.setWidth(tab.getWidth() + mOverflowMenuLabel.getPreferredSize().width);
                    break;
                }
            }
        }
    }

    /** Layout tab buttons. */
    private void updateLayout() {
        // When stretched, buttons are right-aligned from the panel's right edge with 11 px between
        // them. Otherwise they follow directly after the last visible tab, starting one cap in.
        // Both sit 2 px down, and off Mac they are another 2 px shorter to clear the bottom
        // border.
        if (mStretchTabs) {
            int width = getWidth();
            for (int i = mButtons.size() - 1; i >= 0; i--) {
                Component component = mButtons.get(i);
                Dimension preferredSize = component.getPreferredSize();
                width -= preferredSize.width;
                if (BG_TSystem.MAC_OS_X) {
                    component.setBounds(width, 2, preferredSize.width, getHeight() - 2);
                } else {
                    component.setBounds(width, 2, preferredSize.width, getHeight() - 2 - 2);
                }
                width -= 11;
            }
        } else {
            int x = CAP_WIDTH;
            for (Tab tab : mTabs) {
                if (tab.isVisible()) {
                    x += tab.getWidth();
                }
            }
            for (Component component : mButtons) {
                Dimension preferredSize = component.getPreferredSize();
                if (BG_TSystem.MAC_OS_X) {
                    component.setBounds(x, 2, preferredSize.width, getHeight() - 2);
                } else {
                    component.setBounds(x, 2, preferredSize.width, getHeight() - 2 - 2);
                }
                x += preferredSize.width;
                x += CAP_WIDTH;
            }
        }
    }

    /**
     * Returns the tab located at the provided coordinates or -1 if not found.
     * The point is in tab bar coordinates.
     * 
     * @param p The point.
     */
    private int tabForCoordinate(Point p) {
        if (mTabs.isEmpty()) {
            return -1;
        }

        // Points in the top or bottom border insets belong to no tab. On non-Mac systems this
        // excludes the 2 px bottom border.
        if (p.y < getInsets().top) {
            return -1;
        }

        if (p.y >= getHeight() - getInsets().bottom) {
            return -1;
        }

        if (p.x < getInsets().left) {
            return -1;
        }

        // Hit testing starts at half a cap (11 / 2 = 5 in integer arithmetic), matching
        // toTabCoordinate. The first tab therefore covers x from the left inset to 5 + its width.
        // Hidden tabs take no space, and points past the last visible tab, such as over the
        // buttons, return -1.
        int x = CAP_WIDTH / 2;
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            if (tab.isVisible()) {
                if (p.x < x + tab.getWidth()) {
                    return i;
                }
                x += tab.getWidth();
            }
        }

        return -1;
    }

    /**
     * Convert an event location from tab bar local coordinate to tab local
     * coordinate.
     */
    private Point toTabCoordinate(int tabIndex, Point p) {
        // This must mirror tabForCoordinate: subtract the half-cap start and the widths of the
        // visible tabs before tabIndex. Example: with 180 px tabs, x = 400 in tab 2 becomes 400 -
        // 5 - 180 - 180 = 35.
        int x = p.x - CAP_WIDTH / 2;
        for (int i = 0; i < tabIndex; i++) {
            Tab tab = mTabs.get(i);
            if (tab.isVisible()) {
                x -= tab.getWidth();
            }
        }
        return new Point(x, p.y);
    }

    /**
     * Flips an image horizontally. After scale(-1, 1) and translate(-w, 0), a source x lands at w
     * - x, so for an 11 px cap, column 0 becomes column 10.
     */
    private static BufferedImage createMirroredImage(BufferedImage image) {
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) dest.getGraphics();
        g2d.scale(-1, 1);
        g2d.translate(-image.getWidth(), 0);
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();

        return dest;
    }

    /**
     * Selects the tab at the provided index. Also make the selected tab visible
     * and update the tab bar layout if necessary.
     * 
     * @param index An int.
     */
    private void tabSelected(int index) {
        // Selects the tab at index, or clears the selection when index is -1. The tab is marked
        // visible before updateVisibleTabs runs, so the hiding pass keeps it and pushes other tabs
        // into the overflow menu instead. The event carries the previous index, and fireTabEvent
        // drops it when the index did not change.
        int oldIndex = mSelectedIndex;
        mSelectedIndex = index;
        Object userObject = null;
        if (index >= 0) {
            Tab tab = mTabs.get(index);
            tab.setVisible(true);
            userObject = getUserObjectAt(index);
        }
        updateVisibleTabs();
        repaint();

        fireTabEvent(new TabEvent(this, TabEvent.TAB_SELECTED, index, userObject, oldIndex));
    }

    /**
     * Returns the part of the tab at the given index triggered by the provided
     * location.
     */
    private Part getPart(int tabIndex, Point location) {
        Tab tab = mTabs.get(tabIndex);
        int tabWidth = tab.getWidth();
        // The location must already be in tab-local coordinates from toTabCoordinate. Anything
        // outside the tab's width or the bar height is OUTSIDE.
        if ((location.x < 0) || (location.x >= tabWidth) || (location.y < 0) || (location.y >= mHeight)) {
            return Part.OUTSIDE;
        }

        Rectangle closeButtonBounds;
        if (mCloseButtonPosition == SwingConstants.LEFT) {
            // The close button hit box is the size of the close button image, 8 px from the top.
            // It sits 5 px from the tab's left edge, or 5 px from its right edge when buttons are
            // on the right.
            closeButtonBounds = new Rectangle(5, 8, mCloseButton.getWidth(), mCloseButton.getHeight());
        } else {
            closeButtonBounds = new Rectangle(tabWidth - mCloseButton.getWidth() - 5, 8, mCloseButton.getWidth(),
                    mCloseButton.getHeight());
        }
        if (closeButtonBounds.contains(location)) {
            return Part.CLOSE_BUTTON;
        }

        return Part.TAB;
    }

    /** Makes sure the given index is valid, otherwise exception is thrown. */
    private void checkIndex(int index) {
        if ((index < 0) || (index >= mTabs.size())) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Tab count: " + mTabs.size());
        }
    }

    /**
     * Outline of a tab in tab-local coordinates. It spans the painted width, the tab width plus
     * CAP_WIDTH, shifted by one pixel. paintComponent uses it both to clear and to refill the
     * dragged tab, so it must match the cap geometry of the current platform.
     */
    private Shape createTabShape(Tab tab) {
        GeneralPath path = new GeneralPath();
        if (BG_TSystem.MAC_OS_X) {
            if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                    || BG_TSystem.MAVERICKS)) {
                int x = -1;
                int y = mHeight + 1;

                path.moveTo(x - 2, -2);
                path.lineTo(x - 2, 1);
                path.lineTo(x + 5, 1); // Left top corner.
                path.lineTo(x + 5, y); // Left bottom corner.
                path.lineTo(x + 13, y); // Right bottom corner.
                x = tab.getWidth() + CAP_WIDTH + 1;
                path.lineTo(x - 5, y); // Right bottom corner.
                path.lineTo(x - 5, 1); // Right top corner.
                path.lineTo(x + 2, 1);
                path.lineTo(x + 2, -2);
                path.closePath();
            } else {
                int x = -1;
                int y = mHeight + 1;

                path.moveTo(x - 2, -2);
                path.lineTo(x - 2, 1);
                path.lineTo(x, 1); // Start of left corner.
                path.quadTo(x + 5, 1, x + 5, 5); // Left corner - connection.
                path.lineTo(x + 5, y - 6); // Left bottom corner - side 1.
                path.quadTo(x + 5, y, x + 11, y); // Left bottom corner -
                // connection.
                path.lineTo(x + 13, y); // Left bottom corner - side 2.
                x = tab.getWidth() + CAP_WIDTH + 1;
                path.lineTo(x - 11, y); // Right bottom corner - side 1.
                path.quadTo(x - 5, y, x - 5, y - 6); // Right bottom corner -
                // connection.
                path.lineTo(x - 5, 6); // Right top corner - side 1.
                path.quadTo(x - 5, 1, x + 1, 1); // Right top corner -
                // connection.
                path.lineTo(x + 2, 1); // Start of right corner.
                path.lineTo(x + 2, -2);
                path.closePath();
            }
        } else {
            if (!BG_TTheme.WINDOWS_7) {
                int x = -1;
                int y = mHeight + 1;

                path.moveTo(x + 5, 0); // Left top corner.
                path.lineTo(x + 5, y - 1); // Left bottom corner.
                x = tab.getWidth() + CAP_WIDTH + 1;
                path.lineTo(x - 5, y - 1); // Right bottom corner.
                path.lineTo(x - 5, 0); // Right top corner.
                path.closePath();
            } else {
                int x = -1;
                int y = -1;
                int h = mHeight + 1;

                path.moveTo(x + CAP_WIDTH + 2, y);
                path.lineTo(x + CAP_WIDTH, y);
                path.quadTo(x + 5, y, x + 5, y + 6);
                path.lineTo(x + 5, h - 1); // Left bottom corner.
                x = tab.getWidth() + CAP_WIDTH + 1;
                path.lineTo(x - 5, h - 1); // Right bottom corner.
                path.lineTo(x - 5, y + 6); // Right top corner.
                path.quadTo(x - 5, y, x - CAP_WIDTH, y);
                path.closePath();
            }
        }

        return path;
    }

    /** Called as the dragged tab is moved. */
    private void updateDraggedTab(Point location) {
        // mInsertionIndex starts at the tab's current position if no drag has set it yet.
        mDraggedTabLocation = location;

        // Track the position at which the dragged tab is currently inserted.
        if (mInsertionIndex == -1) {
            mInsertionIndex = mTabs.indexOf(mDraggedTab);
        }

        // Position the tab at the coordinates passed but on the y axis,
        // set the position at the top so that only the x location matters.
        Point p = new Point(location);
        // Only x matters for insertion. y is pinned just inside the top inset so
        // tabForCoordinate's vertical checks always pass.
        p.y = getInsets().top + 1;

        // Offset the mouse location by the constant mouse offset so that
        // the dragged tab is displayed while preserving this cursor position
        // in the tab.
        p.x -= mVisualLocation.x;

        // Use the center of the dragged tab to find the insertion index.
        p.x += mDraggedTab.getWidth() / 2;

        int index = tabForCoordinate(p);
        // The dragged tab is moved to the index under its centre, and the selection follows it.
        // The repeated index check keeps a stationary pointer from reordering again.
        if ((index >= 0) && (index != mInsertionIndex)) {
            mInsertionIndex = index;
            mTabs.remove(mDraggedTab);
            mTabs.add(mInsertionIndex, mDraggedTab);
            mSelectedIndex = mInsertionIndex;
        }

        repaint();
    }

    /**
     * Tracks hover and press feedback for the close buttons and updates the hovered tab.
     */
    private void updateHoveredTab(Point p) {
        int tab = tabForCoordinate(p);
        // While a close button is held, only whether the pointer is still over that same button is
        // tracked. The early return leaves the hovered tab unchanged until release.
        if (mPressedCloseButtonIndex >= 0) {
            if (mPressedCloseButtonIndex == tab) {
                Part part = getPart(mPressedCloseButtonIndex, toTabCoordinate(mPressedCloseButtonIndex, p));
                switch (part) {
                case CLOSE_BUTTON:
                    if (!mIsCloseButtonPressed) {
                        mIsCloseButtonPressed = true;
                        repaint();
                    }
                    break;
                default:
                    if (mIsCloseButtonPressed) {
                        mIsCloseButtonPressed = false;
                        repaint();
                    }
                    break;
                }
            } else if (mIsCloseButtonPressed) {
                mIsCloseButtonPressed = false;
                repaint();
            }
            return;
        } else if (tab >= 0) {
            Part part = getPart(tab, toTabCoordinate(tab, p));
            switch (part) {
            case CLOSE_BUTTON:
                if (!mIsCloseButtonHovered) {
                    mIsCloseButtonHovered = true;
                    repaint();
                }
                break;
            default:
                if (mIsCloseButtonHovered) {
                    mIsCloseButtonHovered = false;
                    repaint();
                }
                break;
            }
        } else {
            if (mIsCloseButtonHovered) {
                mIsCloseButtonHovered = false;
                repaint();
            }
        }

        // Listeners are only notified when the hovered index actually changes, including to -1
        // when the pointer leaves all tabs.
        if (tab != mHoveredTab) {
            int oldIndex = mHoveredTab;
            mHoveredTab = tab;
            fireHoveredTabChanged(oldIndex, tab);
        }
    }

    /** Called when the tab hovered by the cursor has changed; repaints the bar. */
    protected void fireHoveredTabChanged(int oldIndex, int newIndex) {

        this.repaint();
    }

    /** Notify listeners that a tab event has been generated. */
    protected void fireTabEvent(TabEvent e) {

        // Reselecting the tab that is already selected notifies no one.
        if (TabEvent.TAB_SELECTED == e.getOperation() && e.getOldIndex() == e.getIndex()) {
            return;
        }

        // Guaranteed to return a non-null array.
        Object[] listeners = mListenerList.getListenerList();

        // Process the listeners last to first, notifying those that are
        // interested in this event.
        for (int i = listeners.length - 2; i>= 0; i -= 2) {
            if (listeners[i] == TabListener.class) {
                switch (e.getOperation()) {
                case TabEvent.TAB_ADDED:
                    ((TabListener) listeners[i + 1]).tabAdded(e);
                    break;
                case TabEvent.TAB_REMOVED:
                    ((TabListener) listeners[i + 1]).tabRemoved(e);
                    break;
                case TabEvent.TAB_MOVED:
                    ((TabListener) listeners[i + 1]).tabMoved(e);
                    break;
                case TabEvent.TAB_SELECTED:
                    ((TabListener) listeners[i + 1]).tabSelected(e);
                    break;
                default:
                    // Only the four TabEvent operations are valid. Any other value throws after
                    // earlier listeners in the list have already been notified.
                    throw new IllegalArgumentException("Invalid operation " + e.getOperation());
                }
            }
        }
    }

    private class Tab {

        private String mTitle;
        private Icon mIcon;
        private Object mUserObject;
        private String mToolTipText;
        private boolean mVisible;
        private int mWidth;

        /** Creates a tab with the given title. */
        public Tab(String title, Object userObject, String toolTipText) {
            mTitle = title;
            mIcon = null;
            mUserObject = userObject;
            mToolTipText = toolTipText;
            mVisible = false;
            // A new tab is hidden with zero width until updateVisibleTabs makes it visible and
            // sizes it.
            mWidth = 0;
        }

        /** Returns the tab title. */
        public String getTitle() {
            return mTitle;
        }

        /** Sets the tab title. */
        public void setTitle(String title) {
            mTitle = title;
        }

        /** Returns the user object associated with the tab. */
        public Object getUserObject() {
            return mUserObject;
        }

        /** Returns the tab tooltip text. */
        public String getToolTipText() {
            return mToolTipText;
        }

        /** Sets the tab tool tip text. */
        public void setToolTipText(String toolTipText) {
            mToolTipText = toolTipText;
        }

        /** Returns the tab icon. */
        public Icon getIcon() {
            return mIcon;
        }

        /** Sets the tab icon. */
        public void setIcon(Icon icon) {
            mIcon = icon;
        }

        /** Indicates if the tab is visible. */
        public boolean isVisible() {
            return mVisible;
        }

        /** Sets the tab visibility. */
        public void setVisible(boolean visible) {
            mVisible = visible;
        }

        /** Returns the width of the tab. */
        public int getWidth() {
            return mWidth;
        }

        /** Sets the width of the tab. */
        public void setWidth(int width) {
            mWidth = width;
        }

        /**
         * Returns the preferred width of the tab, i.e the width at which the
         * title is not truncated.
         */
        public int getPreferredWidth() {
            // Uses the shared title renderer to measure. This overwrites its text and icon, which
            // paintLabel sets again before every paint. The 45 px covers the caps, the close
            // button and padding.
            mTitleRenderer.setText(getTitle());
            if (mIconsVisible) {
                mTitleRenderer.setIcon(getIcon());
            }
            return 45 + mTitleRenderer.getPreferredSize().width;
        }

        /** Returns the tab title. */
        public String toString() {
            return getTitle();
        }
    }

    /**
     * This is the transferable that gets created when a tab is dragged outside
     * of the tab bar.
     */
    private class TabTransferable implements Transferable {

        private int mTabIndex;
        private ArrayList<DataFlavor> mFlavors = new ArrayList<DataFlavor>();

        public TabTransferable(int tabIndex) {

            mTabIndex = tabIndex;
            mFlavors.add(TAB_FLAVOR);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

            if (flavor.equals(TAB_FLAVOR)) {
                return mTabIndex;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        public DataFlavor[] getTransferDataFlavors() {

            DataFlavor[] flavors = new DataFlavor[mFlavors.size()];
            return mFlavors.toArray(flavors);
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {

            return mFlavors.contains(flavor);
        }
    }

    private class TabHandler implements TabListener {

        public void tabAdded(TabEvent e) {

            updateActions();
        }

        public void tabRemoved(TabEvent e) {

            updateActions();
        }

        public void tabMoved(TabEvent e) {

        }

        public void tabSelected(TabEvent e) {

        }

        private void updateActions() {

            // Enable next tab action only when we have at least two tabs.
            getActionMap().get("selectNextTab").setEnabled(mTabs.size() > 1);

            // Enable previous tab action only when we have at least two tabs.
            getActionMap().get("selectPreviousTab").setEnabled(mTabs.size() > 1);
        }
    }

    private class MouseHandler extends MouseAdapter {

        public void mousePressed(MouseEvent e) {

            // Only a single left click acts. A press on a close button arms it without closing
            // anything, and a press elsewhere on a tab selects that tab.
            if ((e.getClickCount() == 1) && (e.getButton() == MouseEvent.BUTTON1)) {
                int tab = tabForCoordinate(e.getPoint());
                if (tab >= 0) {
                    Point p = toTabCoordinate(tab, e.getPoint());
                    Part part = getPart(tab, p);
                    switch (part) {
                    case CLOSE_BUTTON:
                        mPressedCloseButtonIndex = tab;
                        mIsCloseButtonPressed = true;
                        repaint();
                        break;
                    case TAB:
                        tabSelected(tab);
                        break;
                    default:
                        break;
                    }
                }
            }

            super.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {

            // A tab is closed only if the button is released over the same close button that was
            // pressed. Releasing anywhere else cancels the press and clears the pressed and hover
            // states.
            if ((e.getButton() == MouseEvent.BUTTON1) && (mPressedCloseButtonIndex >= 0)) {
                Point p = toTabCoordinate(mPressedCloseButtonIndex, e.getPoint());
                Part part = getPart(mPressedCloseButtonIndex, p);
                switch (part) {
                case CLOSE_BUTTON:
                    int index = mPressedCloseButtonIndex;
                    removeTabAt(index);
                    // The pressed index is cleared before updateHoveredTab runs, so hover is
                    // recomputed against the new layout instead of the removed tab.
                    mPressedCloseButtonIndex = -1;
                    updateHoveredTab(e.getPoint());
                    break;
                default:
                    mPressedCloseButtonIndex = -1;
                    mIsCloseButtonPressed = false;
                    mIsCloseButtonHovered = false;
                    repaint();
                    break;
                }
            }

            super.mouseReleased(e);
        }

        public void mouseEntered(MouseEvent e) {

            updateHoveredTab(e.getPoint());
            super.mouseEntered(e);
        }

        public void mouseMoved(MouseEvent e) {

            updateHoveredTab(e.getPoint());
            super.mouseMoved(e);
        }

        public void mouseDragged(MouseEvent e) {

            updateHoveredTab(e.getPoint());
            super.mouseDragged(e);
        }

        public void mouseExited(MouseEvent e) {

            updateHoveredTab(e.getPoint());
            super.mouseExited(e);
        }
    }

    private class DragStartHandler extends MouseAdapter {

        private Point mMousePressedLocation;

        /**
         * The press point is kept so the drag can be attributed to the tab that was pressed, not
         * to wherever the pointer has moved.
         */
        public void mousePressed(MouseEvent e) {
            mMousePressedLocation = e.getPoint();
        }

        public void mouseDragged(MouseEvent e) {

            // Tab dragging is prohibited while a close button is pressed.
            if (mPressedCloseButtonIndex >= 0) {
                return;
            }

            if (mDraggedTab != null) {
                // Once the pointer is more than 60 px down and dragging out is enabled, the in-bar
                // drag is handed to the TransferHandler. The event is rebuilt with coordinates
                // converted from screen into this bar.
                if (mDragEnabled && (e.getPoint().y > 60)) {
                    Point p = new Point(e.getLocationOnScreen());
                    SwingUtilities.convertPointFromScreen(p, BG_TTabBar.this);
                    MouseEvent event = new MouseEvent(BG_TTabBar.this, e.getID(), e.getWhen(), e.getModifiers()
                            | e.getModifiersEx(), p.x, p.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());

                    TransferHandler handler = getTransferHandler();
                    mHoveredTab = -1;
                    mDraggedTabLocation = null;
                    repaint();

                    handler.exportAsDrag(BG_TTabBar.this, event, TransferHandler.MOVE);
                    return;
                }
                updateDraggedTab(e.getPoint());
                return;
            }

            int tabIndex = tabForCoordinate(mMousePressedLocation);
            if (tabIndex == -1) {
                return;
            }

            Point p = toTabCoordinate(tabIndex, mMousePressedLocation);
            Part part = getPart(tabIndex, p);
            // A drag that starts on a close button never moves the tab.
            if (Part.CLOSE_BUTTON.equals(part)) {
                return;
            }

            // Starting a drag selects the tab. mVisualLocation records where in the tab it was
            // grabbed, in tab-local coordinates, and paintComponent and updateDraggedTab use it to
            // keep that point under the pointer.
            selectTab(tabIndex);
            mDraggedTab = mTabs.get(tabIndex);
            mInsertionIndex = tabIndex;

            Point location = new Point(mMousePressedLocation);
            location = toTabCoordinate(tabIndex, location);
            mVisualLocation = location;
            updateDraggedTab(e.getPoint());

            repaint();
        }

        public void mouseReleased(MouseEvent e) {
            mMousePressedLocation = null;

            if (mDraggedTab == null) {
                return;
            }
            // Ends an in-bar drag. mInsertionIndex is left as is here, while exportDone resets it
            // after a drag-out.
            if (mDraggedTabLocation != null) {
                updateHoveredTab(e.getPoint());
                mDraggedTabLocation = null;
                mDraggedTab = null;
                repaint();
            }

            super.mouseReleased(e);
        }
    }

    private class ActiveStateChangedHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            if ("Frame.active".equals(e.getPropertyName())) {
                // The new value must be a non-null Boolean, since unboxing null would throw.
                // Active and inactive frames switch the title renderer's colours and font, then
                // repaint.
                if ((Boolean) e.getNewValue()) {
                    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
                            || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
                        mTitleRenderer.setUI(new BG_TEmphasizedLabelUI());
                        mTitleRenderer.setFont(getFont().deriveFont(Font.BOLD, 11.f));
                    } else {
                        mTitleRenderer.setUI(new BG_TEmphasizedLabelUI(new Color(0x12, 18, 18), new Color(0x12, 0x12, 18), new Color(0, 0, 0, 0)));
                        mTitleRenderer.setFont(getFont().deriveFont(11.f));
                    }
                } else {

                    mTitleRenderer.setUI(new BG_TEmphasizedLabelUI(BG_TEmphasizedLabelUI.DEFAULT_UNFOCUSED_FONT_COLOR,
                            BG_TEmphasizedLabelUI.DEFAULT_UNFOCUSED_FONT_COLOR, BG_TEmphasizedLabelUI.DEFAULT_EMPHASIS_COLOR));
                    if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION
                            || BG_TSystem.MAVERICKS) {
                        mTitleRenderer.setFont(getFont().deriveFont(Font.BOLD, 11.f));
                    } else {
                        mTitleRenderer.setFont(getFont().deriveFont(11.f));
                    }
                }

                repaint();
            }

        }

    }

    /**
     * Event object sent when an operation related to tabs occurs (such as the
     * removal of a tab, etc).
     */
    public static class TabEvent extends EventObject {

        /** Indicates that a tab has been added to the tab bar. */
        public final static int TAB_ADDED = 1;

        /** Indicates that a tab has been removed from the tab bar. */
        public final static int TAB_REMOVED = 2;

        /** Indicates that a tab has been moved (index changed). */
        public final static int TAB_MOVED = 3;

        /** Indicates that a tab has been selected. */
        public final static int TAB_SELECTED = 4;

        private int mOperation;
        private int mIndex;
        private Object mUserObject;
        private int mOldIndex;

        /**
         * Constructs a TabEvent.
         * 
         * @param source The object which is the source of that event.
         * @param operation The operation performed on the tab bar.
         * @param index The index of the tab concerned by the operation.
         * @param userObject The user object that had been registered with the
         *            tab concerned by the operation.
         */
        public TabEvent(JComponent source, int operation, int index, Object userObject, int oldIndex) {
            super(source);
            mOperation = operation;
            mIndex = index;
            mUserObject = userObject;
            mOldIndex = oldIndex;
        }

        /** Returns the operation performed on the tab bar. */
        public int getOperation() {
            return mOperation;
        }

        /** Returns the index of the tab related to the operation. */
        public int getIndex() {
            return mIndex;
        }

        /** Returns the user object associated to the tab related to the operation. */
        public Object getUserObject() {
            return mUserObject;
        }

        /**
         * Returns the index of the tab that was previously selected, or -1 if
         * the operation is not related to tab selection.
         */
        public int getOldIndex() {
            return mOldIndex;
        }
    }

    /**
     * Interface implemented by objects that want to listen to tab events such
     * as tab selection, removal, etc.
     */
    public static interface TabListener extends EventListener {

        /** Called after a tab has been added. */
        public void tabAdded(TabEvent event);

        /** Called after a tab has been removed. */
        public void tabRemoved(TabEvent event);

        /** Called after a tab has been moved. */
        public void tabMoved(TabEvent event);

        /** Called after a tab has been selected. */
        public void tabSelected(TabEvent event);

    }

    // ///////////////////////////////
    // DRAG AND DROP
    // ///////////////////////////////
    private class DropTargetHandler extends DropTargetAdapter {

        public void dragOver(DropTargetDragEvent e) {
            if (!e.isDataFlavorSupported(TAB_FLAVOR)) {
                e.rejectDrag();
                return;
            }

            // During a transfer, reordering follows the raw pointer position, with no centre
            // offset as in updateDraggedTab.
            if (mInsertionIndex == -1) {
                mInsertionIndex = mTabs.indexOf(mDraggedTab);
            }

            Point p = e.getLocation();
            int index = tabForCoordinate(p);
            if ((index >= 0) && (index != mInsertionIndex)) {
                mInsertionIndex = index;
                mTabs.remove(mDraggedTab);
                mTabs.add(mInsertionIndex, mDraggedTab);
                mSelectedIndex = mInsertionIndex;
                repaint();
            }

            e.acceptDrag(DnDConstants.ACTION_MOVE);
        }

        public void dragExit(DropTargetEvent e) {
        }

        public void drop(DropTargetDropEvent e) {
            if (!e.isDataFlavorSupported(TAB_FLAVOR)) {
                e.rejectDrop();
                return;
            }

            e.acceptDrop(DnDConstants.ACTION_MOVE);
            updateHoveredTab(e.getLocation());

            e.dropComplete(true);
        }
    }

    private class DragSourceHandler extends BG_TTransferHandler {

        /** Generated serial. */
        private static final long serialVersionUID = 1L;

        public int getSourceActions(JComponent c) {
            return TransferHandler.MOVE;
        }

        protected Transferable createTransferable(JComponent c) {
            // The transfer carries the selected index. Starting a drag always selects the dragged
            // tab, so this is the dragged tab's index at export time.
            return new TabTransferable(BG_TTabBar.this.getSelectedIndex());
        }

        public Point getVisualLocation() {

            Point p = new Point(mVisualLocation);

            if (BG_TSystem.MAC_OS_X) {
                // On Mac the visual offset is given negated.
                p.x = -p.x;
                p.y = -p.y;
            }

            return p;
        }

        public Icon getVisualRepresentation(Transferable t) {
            return mVisualRepresentation;
        }

        protected void exportDone(JComponent source, Transferable data, int action) {

            // Clears drag state after a drag-out finishes, whether or not it succeeded.
            mDraggedTab = null;
            mInsertionIndex = -1;
            repaint();
        }
    }

    // /////////////////////////////
    // ACTIONS
    // /////////////////////////////

    private class SelectNextTabAction extends AbstractAction {

        public SelectNextTabAction() {

            putValue(NAME, Loc.translate("applications.action.SELECT_NEXT_TAB"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, KeyEvent.SHIFT_DOWN_MASK
                    | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

            // Created disabled. TabHandler enables it once there are at least two tabs.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {

            if (mTabs.size() < 2) {
                return;
            }

            int index = getSelectedIndex();
            if (index == -1) {
                return;
            }

            // Wraps around. Example: with 3 tabs, index 2 goes to 0.
            if (++index >= mTabs.size()) {
                index = 0;
            }
            selectTab(index);
        }
    }

    private class SelectPreviousTabAction extends AbstractAction {

        public SelectPreviousTabAction() {

            putValue(NAME, Loc.translate("applications.action.SELECT_PREVIOUS_TAB"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, KeyEvent.SHIFT_DOWN_MASK
                    | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {

            if (mTabs.size() < 2) {
                return;
            }

            int index = getSelectedIndex();
            if (index == -1) {
                return;
            }

            // Wraps around. Example: index 0 goes to the last tab.
            if (--index < 0) {
                index = mTabs.size() - 1;
            }
            selectTab(index);
        }
    }

    private class CloseTabAction extends AbstractAction {

        public CloseTabAction() {
            putValue(NAME, Loc.translate("applications.menuitem.CLOSE_TAB"));
        }

        public void actionPerformed(ActionEvent e) {

            // The target tab comes from the location captured in getPopupLocation. It is stored in
            // screen coordinates and converted back to bar coordinates now. Without a recorded
            // location, nothing happens.
            if (mPopupLocation != null) {
                Point location = new Point(mPopupLocation);
                SwingUtilities.convertPointFromScreen(location, BG_TTabBar.this);
                int index = tabForCoordinate(location);
                if (index >= 0) {
                    removeTabAt(index);
                }
            }
        }

    }

    private class CloseOtherTabsAction extends AbstractAction {

        public CloseOtherTabsAction() {
            putValue(NAME, Loc.translate("applications.menuitem.CLOSE_OTHER_TABS"));
        }

        public void actionPerformed(ActionEvent e) {

            if (mPopupLocation != null) {
                Point location = new Point(mPopupLocation);
                SwingUtilities.convertPointFromScreen(location, BG_TTabBar.this);
                int index = tabForCoordinate(location);
                if (index >= 0) {
                    // The kept tab is selected first, so the removals below never remove the
                    // selection and trigger a reselection.
                    selectTab(index);
                    // Tabs to the right are removed from the highest index down, so the kept tab's
                    // index does not change. The left side is then removed downward, each removal
                    // shifting the kept tab left. Example: 5 tabs, keep index 2: remove 4 and 3,
                    // then 1 and 0, and the kept tab ends at index 0.
                    for (int i = getTabCount() - 1; i > index; i--) {
                        removeTabAt(i);
                    }
                    for (int i = index - 1; i >= 0; i--) {
                        removeTabAt(i);
                    }
                }
            }
        }

    }

    private class OverflowMenuButtonClickedHandler extends MouseAdapter {

        public void mousePressed(MouseEvent e) {

            OverflowMenu overflowMenu = new OverflowMenu();
            int width = mOverflowMenuLabel.getWidth();
            overflowMenu.show(mOverflowMenuLabel, width, 0);
        }
    }

    private class OverflowMenu extends JPopupMenu {

        public void show(Component invoker, int x, int y) {

            // The menu is rebuilt on every show, so the indexes held by each TabAction match the
            // current tab order.
            removeAll();

            int visibleTabIndex = -1;
            for (int i = mTabs.size() - 1; i >= 0; i--) {
                Tab tab = mTabs.get(i);
                if (tab.isVisible()) {
                    visibleTabIndex = i;
                    break;
                }
            }
            // Lists every hidden tab plus the last visible one, which is shown checked.
            for (int i = 0; i < mTabs.size(); i++) {
                Tab tab = mTabs.get(i);
                if (!tab.isVisible() || (i == visibleTabIndex)) {
                    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(tab.getTitle());
                    menuItem.setAction(new TabAction(i));
                    if (i == visibleTabIndex) {
                        menuItem.setSelected(true);
                    }
                    add(menuItem);
                }
            }

            super.show(invoker, x, y);
        }
    }

    private class TabAction extends AbstractAction {

        private int mIndex;

        public TabAction(int index) {
            super(mTabs.get(index).getTitle());
            mIndex = index;
        }

        public void actionPerformed(ActionEvent e) {

            tabSelected(mIndex);
        }

    }
}
