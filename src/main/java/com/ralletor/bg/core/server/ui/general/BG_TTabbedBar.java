/*
 * Draws a horizontal strip of closable tabs from pre-rendered cap and fill images, and handles
 * selecting, hovering and closing tabs with the mouse. Tabs live in an ordered list, and integer
 * indices into it record the selected tab, the hovered tab and the tab whose close button is
 * pressed, with -1 meaning none. Painting, hit testing and coordinate conversion all derive the
 * same clamped tab width from the component width and tab count. Each tab starts one cap width
 * before the previous tab's right edge, so neighbours overlap. A property listener swaps between
 * two prebuilt image sets and label styles when the window's active state changes, and the mouse
 * handler updates the indices and requests repaints.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;

public class BG_TTabbedBar extends JPanel {

	/**
	 * Height of the bar in pixels. Every cap and fill image is built from it once in the
	 * constructor, so the images keep this height even if the value changes later.
	 */
	private int mHeight = 24;
	/**
	 * Lower and upper bounds for a tab's width. The actual width is the component width divided by
	 * the tab count, clamped into this range, so many tabs can run past the right edge: width 300
	 * with 5 tabs gives 60, which is raised to 130, for a total span of 130 + 4 * 119 = 606.
	 */
	private int mMinimutabWidth = 130;
	private int mMaximutabWidth = 260;
	/**
	 * Tabs in display order. The selection, hover and armed fields all refer to positions in this
	 * list.
	 */
	private ArrayList<Tab> mTabs;
	/**
	 * Index of the selected tab, or -1 for none. It is set to 0 when the first tab is added.
	 */
	private int mSelectedTab;
	/**
	 * Index of the tab under the pointer, or -1. It only changes while no close button is armed.
	 */
	private int mHoveredTab;
	/**
	 * Index of the tab whose close button was pressed and not yet released, or -1.
	 */
	private int mArmedCloseButton;
	/**
	 * While a close button is armed, tells whether the pointer is still over it. This chooses the
	 * darker shading of the button.
	 */
	private boolean mHoveredCloseButton;
	/**
	 * The six images used when painting. Each one points at either the focused or the unfocused
	 * image of the same role declared below.
	 */
	private BufferedImage mActiveLeftCap;
	private BufferedImage mActiveRightCap;
	private BufferedImage mActiveFill;
	private BufferedImage mInactiveLeftCap;
	private BufferedImage mInactiveRightCap;
	private BufferedImage mInactiveFill;
	/**
	 * Image set used while the window is active.
	 */
	private BufferedImage mActiveLeftCapFocused;
	private BufferedImage mActiveRightCapFocused;
	private BufferedImage mActiveFillFocused;
	private BufferedImage mInactiveLeftCapFocused;
	private BufferedImage mInactiveRightCapFocused;
	private BufferedImage mInactiveFillFocused;
	/**
	 * Image set used while the window is inactive.
	 */
	private BufferedImage mActiveLeftCapUnfocused;
	private BufferedImage mActiveRightCapUnfocused;
	private BufferedImage mActiveFillUnfocused;
	private BufferedImage mInactiveLeftCapUnfocused;
	private BufferedImage mInactiveRightCapUnfocused;
	private BufferedImage mInactiveFillUnfocused;
	/**
	 * Width of a cap image and the overlap between neighbouring tabs. Much of the drawing code
	 * writes the literal 11 for the same value.
	 */
	private static final int CAP_WIDTH = 11;
	private static final int CLOSE_BUTTON_WIDTH = 11;
	/**
	 * One shared label used as a stamp. paintLabel sets its bounds and text for each tab and
	 * paints it straight onto the bar's graphics, without adding it to the component tree.
	 */
	private JLabel mLabelRenderer;

	/**
	 * Demo entry point. It shows a frame with a toolbar holding a search field, this bar with five
	 * tabs below it, and a text area filling the rest.
	 */
	public static void main(String[] args) {
		System.setProperty("apple.awt.graphics.UseQuartz", "true");
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		BG_TToolbarItemContainer searchFieldHolder = new BG_TToolbarItemContainer(new BG_TSearchField());
		searchFieldHolder.setText("Search");
		JToolBar toolbar = new JToolBar();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		toolbar.setFocusable(false);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(searchFieldHolder);
		BG_TTabbedBar tabbedBar = new BG_TTabbedBar();
		tabbedBar.addTab("Files in file://fileserver.example/ExampleContainer/Job Folder", null, "Files View");
		tabbedBar.addTab("Tickets", null, "Tickets View");
		tabbedBar.addTab("sizevariant small - Google zoeken", null, "Containers View");
		tabbedBar.addTab("Pages", null, "Pages View");
		tabbedBar.addTab("Tasks", null, "Tasks View");
		BG_TToolbarContainer tabbedBarContainer = new BG_TToolbarContainer(f, toolbar);
		tabbedBarContainer.add(tabbedBar);
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(tabbedBarContainer, "North");
		f.getContentPane().add(new JTextArea(), "Center");
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	/**
	 * Starts with no tabs and every index at -1, and builds all images before the first paint. It
	 * registers with the tooltip manager so that getToolTipText(MouseEvent) is asked for each
	 * tab's tooltip.
	 */
	public BG_TTabbedBar() {
		this.mTabs = new ArrayList<>();
		this.mSelectedTab = -1;
		this.mHoveredTab = -1;
		this.mArmedCloseButton = -1;
		this.mHoveredCloseButton = false;
		// DefaultTableCellRenderer is a JLabel, so it can serve as the label stamp.
		this.mLabelRenderer = new DefaultTableCellRenderer();
		this.mLabelRenderer
				.setUI(new BG_TEmphasizedLabelUI(new Color(30, 30, 30), new Color(30, 30, 30), new Color(195, 195, 195)));
		this.mLabelRenderer.setHorizontalAlignment(JLabel.CENTER);
		this.mLabelRenderer.setFont(this.getFont().deriveFont(Font.BOLD, 11.0f));
		this.setPreferredSize(new Dimension(300, this.mHeight));
		this.setMinimumSize(new Dimension(300, this.mHeight));
		this.setOpaque(false);
		this.initializeImages();
		ToolTipManager.sharedInstance().registerComponent(this);
		MouseHandler mouseHandler = new MouseHandler();
		this.addMouseListener(mouseHandler);
		this.addMouseMotionListener(mouseHandler);
		// Listens only for the Frame.active property, which swaps between the focused and
		// unfocused looks.
		this.addPropertyChangeListener("Frame.active", new ActiveStateChangedHandler());
	}

	/**
	 * Appends a tab; the component and tooltip may be null, as in the demo. The first tab added
	 * becomes selected, and later ones leave the selection alone.
	 */
	public void addTab(String title, Component component, String tooltip) {
		this.mTabs.add(new Tab(title, component, tooltip));
		if (this.mSelectedTab < 0) {
			this.mSelectedTab = 0;
		}
		this.repaint();
	}

	/**
	 * Stores the index unchecked. A value outside 0..size-1, such as -1, leaves every tab drawn as
	 * unselected, because neither paint pass then finds a match.
	 */
	public void selectTab(int index) {
		this.mSelectedTab = index;
		this.repaint();
	}

	/**
	 * Returns the tooltip of the tab under the pointer, so each tab has its own text. Outside any
	 * tab it falls back to the component's own tooltip.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		int tab = this.tabForCoordinate(event.getPoint());
		if (tab != -1) {
			return this.mTabs.get(tab).getToolTipText();
		}
		return super.getToolTipText(event);
	}

	/**
	 * Paints the whole bar in two passes over the same layout: unselected tabs first, then the
	 * selected tab alone, so it covers the overlapping edges of its neighbours.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Works on a copy of the graphics so that settings made while painting stay off the
		// caller's context.
		Graphics2D g2 = (Graphics2D) g.create();
		// The inactive fill is first stretched across the full width, so the area to the right of
		// the last tab looks like empty bar.
		g2.drawImage(this.mInactiveFill, 0, 0, this.getWidth(), this.mHeight, null);
		// Returning here also keeps the division by the tab count below from seeing zero.
		if (this.mTabs.isEmpty()) {
			return;
		}
		// For example, width 1000 with 3 tabs gives 333, which is clamped to 260; width 600 with 5
		// tabs gives 120, which is raised to 130.
		int tabWidth = Math.max(this.mMinimutabWidth,
				Math.min(this.mMaximutabWidth, this.getWidth() / this.mTabs.size()));
		int offset = 0;
		int i = 0;
		// neighbouring tabs overlap by one cap width; the selected tab is painted last, on top
		for (Tab tab : this.mTabs) {
			int totalWidth = 0;
			boolean isLeftCap = true;
			// The first tab, and the tab just right of the selected one, get a plain fill slice
			// instead of a left cap. For the latter, the selected tab's right cap is painted over
			// exactly that spot in the second pass.
			if (i == 0 || i == this.mSelectedTab + 1) {
				isLeftCap = false;
			}
			boolean isRightCap = false;
			// Only the last tab ends in a right cap. Every other tab's right end is covered by the
			// start of the next tab.
			if (i == this.mTabs.size() - 1) {
				isRightCap = true;
			}
			// A tab shows its close button while it is hovered or while its close button is armed.
			boolean isTabHovered = i == this.mHoveredTab || i == this.mArmedCloseButton;
			boolean isTabSelected = false;
			int x = offset += totalWidth;
			if (i != this.mSelectedTab) {
				this.paintTab(g2, x, tabWidth, tab, isTabSelected, isLeftCap, isRightCap, isTabHovered);
			}
			x = tabWidth;
			offset += x;
			// Each tab starts tabWidth - 11 after the previous one: 0, 119, 238 for width 130.
			// This matches the stepping in tabForCoordinate.
			offset -= 11;
			++i;
		}
		i = 0;
		offset = 0;
		// The second pass walks the same offsets to find the selected tab's x, paints it with both
		// caps and stops.
		for (Tab tab : this.mTabs) {
			int totalWidth = 0;
			boolean isTabHovered = i == this.mHoveredTab || i == this.mArmedCloseButton;
			int x = offset += totalWidth;
			if (i == this.mSelectedTab) {
				this.paintTab(g2, x, tabWidth, tab, true, true, true, isTabHovered);
				break;
			}
			x = tabWidth;
			offset += x;
			offset -= 11;
			++i;
		}
		g2.dispose();
	}

	/**
	 * Called when the hovered index changes. Here it only repaints, so the close button follows
	 * the hover.
	 */
	protected void fireHoveredTabChanged(int oldIndex, int newIndex) {
		this.repaint();
	}

	/**
	 * Draws one tab as an 11 px left part, a stretched middle and an 11 px right part, using the
	 * active or inactive images, then the title and, when hovered, the close button. A part
	 * without a cap is filled with the fill image, so that edge shows plain fill instead of a
	 * rounded end.
	 */
	private void paintTab(Graphics g, int x, int width, Tab tab, boolean selected, boolean leftCap, boolean rightCap,
			boolean hovered) {
		if (!selected) {
			if (leftCap) {
				g.drawImage(this.mInactiveLeftCap, x, 0, null);
			} else {
				g.drawImage(this.mInactiveFill, x, 0, 11, this.mHeight, null);
			}
			// The middle spans width - 22, the room left after two caps; for a 130 px tab that is
			// 108 px.
			g.drawImage(this.mInactiveFill, x + 11, 0, width - 22, this.mHeight, null);
			if (rightCap) {
				g.drawImage(this.mInactiveRightCap, x + width - 11, 0, null);
			} else {
				g.drawImage(this.mInactiveFill, x + width - 11, 0, 11, this.mHeight, null);
			}
			this.paintLabel(g, x, width, tab);
		} else {
			if (leftCap) {
				g.drawImage(this.mActiveLeftCap, x, 0, null);
			} else {
				g.drawImage(this.mActiveFill, x, 0, 11, this.mHeight, null);
			}
			g.drawImage(this.mActiveFill, x + 11, 0, width - 22, this.mHeight, null);
			if (rightCap) {
				g.drawImage(this.mActiveRightCap, x + width - 11, 0, null);
			} else {
				g.drawImage(this.mActiveFill, width - 11, 0, 11, this.mHeight, null);
			}
			this.paintLabel(g, x, width, tab);
		}
		this.paintButton(g, x, width, tab, selected, hovered);
	}

	/**
	 * Draws the close button near the tab's left edge, and only while the tab is hovered. It is a
	 * faint white rounded highlight, then a darker rounded square whose alpha depends on the press
	 * state, then an x glyph.
	 */
	private void paintButton(Graphics g, int x, int width, Tab tab, boolean selected, boolean hovered) {
		if (hovered) {
			g.setColor(new Color(255, 255, 255, 64));
			g.fillRoundRect(x + 11, 8, this.mHeight - 13, this.mHeight - 13, CLOSE_BUTTON_WIDTH - 5, CLOSE_BUTTON_WIDTH - 5);
			// Alpha of the square: 70 when armed with the pointer over it, 58 when armed with the
			// pointer elsewhere, and 42 when nothing is armed.
			if (this.mArmedCloseButton >= 0) {
				if (this.mHoveredCloseButton) {
					g.setColor(new Color(0, 0, 0, 70));
				} else {
					g.setColor(new Color(0, 0, 0, 58));
				}
			} else {
				g.setColor(new Color(0, 0, 0, 42));
			}
			g.fillRoundRect(x + 11, 7, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_WIDTH - 5, CLOSE_BUTTON_WIDTH - 5);
			g.drawRoundRect(x + 11, 7, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_WIDTH - 5, CLOSE_BUTTON_WIDTH - 5);
			Font oldFont = g.getFont();
			// The font is squashed to 80% of its height so the x fits the 11 px square.
			g.setFont(this.getFont().deriveFont(AffineTransform.getScaleInstance(1.0, 0.8)));
			g.setColor(new Color(0, 0, 0, 36));
			// The x is drawn twice, a dark copy one pixel lower under a light one, which gives an
			// embossed look.
			g.drawString("x", x + 11 + 2, this.mHeight - 7);
			g.setColor(new Color(255, 255, 255, 115));
			g.drawString("x", x + 11 + 2, this.mHeight - 8);
			g.setFont(oldFont);
		}
	}

	/**
	 * Moves the origin past the left cap and a 17 px margin, sizes the shared label to the
	 * remaining width and paints the title centred there. For example, a 130 px tab leaves 130 -
	 * 22 - 34 = 74 px, starting 28 px in.
	 */
	private void paintLabel(Graphics g, int x, int width, Tab tab) {
		g.translate(x + 11 + 17, 1);
		this.mLabelRenderer.setBounds(0, 0, width - 22 - 17 - 17, this.mHeight);
		this.mLabelRenderer.setText(tab.getTitle());
		this.mLabelRenderer.paint(g);
		// Undoes the translation, because the same graphics object is reused for the next tab.
		g.translate(-x - 11 - 17, -1);
	}

	/**
	 * Builds the focused and unfocused sets once, then starts with the focused set current. The
	 * property handler later swaps the six current fields between the two sets.
	 */
	private void initializeImages() {
		this.mActiveLeftCapFocused = this.createActiveLeftCapFocused();
		this.mActiveRightCapFocused = this.createActiveRightCapFocused();
		this.mActiveFillFocused = this.createActiveFillFocused();
		this.mInactiveLeftCapFocused = this.createInactiveLeftCapFocused();
		this.mInactiveRightCapFocused = this.createInactiveRightCapFocused();
		this.mInactiveFillFocused = this.createInactiveFillFocused();
		this.mActiveLeftCapUnfocused = this.createActiveLeftCapUnfocused();
		this.mActiveRightCapUnfocused = this.createActiveRightCapUnfocused();
		this.mActiveFillUnfocused = this.createActiveFillUnfocused();
		this.mInactiveLeftCapUnfocused = this.createInactiveLeftCapUnfocused();
		this.mInactiveRightCapUnfocused = this.createInactiveRightCapUnfocused();
		this.mInactiveFillUnfocused = this.createInactiveFillUnfocused();
		this.mActiveLeftCap = this.mActiveLeftCapFocused;
		this.mActiveRightCap = this.mActiveRightCapFocused;
		this.mActiveFill = this.mActiveFillFocused;
		this.mInactiveLeftCap = this.mInactiveLeftCapFocused;
		this.mInactiveRightCap = this.mInactiveRightCapFocused;
		this.mInactiveFill = this.mInactiveFillFocused;
	}

	private BufferedImage createActiveLeftCapFocused() {
		return this.createActiveLeftCap(new GradientPaint(0.0f, 0.0f, new Color(154, 154, 154), 0.0f,
				this.mHeight, new Color(170, 170, 170)), new Color(175, 175, 175), new Color(60, 60, 60));
	}

	private BufferedImage createActiveLeftCapUnfocused() {
		return this.createActiveLeftCap(new GradientPaint(0.0f, 0.0f, new Color(207, 207, 207), 0.0f,
				this.mHeight, new Color(211, 211, 211)), new Color(221, 221, 221), new Color(135, 135, 135));
	}

	/**
	 * Renders an 11 px wide left edge. It has a faint horizontal shadow at the far left, then a
	 * shape filled with the gradient whose only visible outline is a rounded vertical edge at x 5.
	 * A lighter line runs one pixel above the dark outline.
	 */
	private BufferedImage createActiveLeftCap(GradientPaint background, Color topBorder, Color borderColor) {
		// Type 2 is BufferedImage.TYPE_INT_ARGB, so pixels left untouched stay transparent.
		BufferedImage mActiveLeftCap = new BufferedImage(11, this.mHeight, 2);
		Graphics2D g2 = mActiveLeftCap.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(0.0f, 0.0f, new Color(0, 0, 0, 0), 5.0f, 0.0f, new Color(0, 0, 0, 24)));
		g2.fillRect(0, 2, 6, this.mHeight - 2);
		GeneralPath cap = new GeneralPath();
		// The closing sides at x -2, x 13 and y -2 lie outside the 11 px image, so their strokes
		// fall off the image and only the rounded edge is seen.
		cap.moveTo(-2.0f, 1.0f);
		cap.lineTo(0.0f, 1.0f);
		cap.quadTo(5.0f, 1.0f, 5.0f, 5.0f);
		cap.lineTo(5.0f, this.mHeight - 6);
		cap.quadTo(5.0f, this.mHeight, 11.0f, this.mHeight);
		cap.lineTo(13.0f, this.mHeight);
		cap.lineTo(13.0f, -2.0f);
		cap.lineTo(-2.0f, -2.0f);
		cap.closePath();
		g2.setPaint(background);
		g2.fill(cap);
		g2.setColor(topBorder);
		// The same outline, drawn one pixel higher in the lighter colour, sits just above the dark
		// border.
		g2.draw(cap.createTransformedShape(AffineTransform.getTranslateInstance(0.0, -1.0)));
		g2.setColor(borderColor);
		g2.draw(cap);
		return mActiveLeftCap;
	}

	private BufferedImage createActiveRightCapFocused() {
		return this.createActiveRightCap(new GradientPaint(0.0f, 0.0f, new Color(154, 154, 154), 0.0f,
				this.mHeight, new Color(170, 170, 170)), new Color(175, 175, 175), new Color(60, 60, 60));
	}

	private BufferedImage createActiveRightCapUnfocused() {
		return this.createActiveRightCap(new GradientPaint(0.0f, 0.0f, new Color(207, 207, 207), 0.0f,
				this.mHeight, new Color(211, 211, 211)), new Color(221, 221, 221), new Color(135, 135, 135));
	}

	/**
	 * Mirror of the active left cap. The curve opens to the left, the outline's other sides again
	 * lie off the image, and the shadow fades out between x 5 and x 10.
	 */
	private BufferedImage createActiveRightCap(GradientPaint background, Color topBorder, Color borderColor) {
		BufferedImage mActiveRightCap = new BufferedImage(11, this.mHeight, 2);
		Graphics2D g2 = mActiveRightCap.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(5.0f, 0.0f, new Color(0, 0, 0, 24), 10.0f, 0.0f, new Color(0, 0, 0, 0)));
		g2.fillRect(4, 2, 10, this.mHeight - 2);
		GeneralPath cap = new GeneralPath();
		cap.moveTo(12.0f, 1.0f);
		cap.lineTo(10.0f, 1.0f);
		cap.quadTo(5.0f, 1.0f, 5.0f, 5.0f);
		cap.lineTo(5.0f, this.mHeight - 6);
		cap.quadTo(5.0f, this.mHeight, 0.0f, this.mHeight);
		cap.lineTo(-2.0f, this.mHeight);
		cap.lineTo(-2.0f, -2.0f);
		cap.lineTo(12.0f, -2.0f);
		cap.closePath();
		g2.setPaint(background);
		g2.fill(cap);
		g2.setColor(topBorder);
		g2.draw(cap.createTransformedShape(AffineTransform.getTranslateInstance(0.0, -1.0)));
		g2.setColor(borderColor);
		g2.draw(cap);
		g2.dispose();
		return mActiveRightCap;
	}

	private BufferedImage createActiveFillFocused() {
		return this.createActiveFill(new GradientPaint(0.0f, 0.0f, new Color(154, 154, 154), 0.0f, this.mHeight,
				new Color(170, 170, 170)), new Color(198, 198, 198));
	}

	private BufferedImage createActiveFillUnfocused() {
		return this.createActiveFill(new GradientPaint(0.0f, 0.0f, new Color(207, 207, 207), 0.0f, this.mHeight,
				new Color(211, 211, 211)), new Color(224, 224, 224));
	}

	/**
	 * Builds a one pixel wide column that drawImage stretches to any width: the vertical gradient,
	 * with a separate colour in the bottom row.
	 */
	private BufferedImage createActiveFill(GradientPaint background, Color bottomLine) {
		BufferedImage mActiveFill = new BufferedImage(1, this.mHeight, 2);
		Graphics2D g2 = mActiveFill.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(background);
		g2.fillRect(0, 0, 1, this.mHeight);
		g2.setColor(bottomLine);
		g2.drawLine(0, this.mHeight - 1, 1, this.mHeight - 1);
		g2.dispose();
		return mActiveFill;
	}

	private BufferedImage createInactiveLeftCapFocused() {
		return this.createInactiveLeftCap(new Color(142, 142, 142), new Color(221, 221, 221), new Color(60, 60, 60),
				new Color(221, 221, 221));
	}

	private BufferedImage createInactiveLeftCapUnfocused() {
		return this.createInactiveLeftCap(new Color(205, 205, 205), new Color(221, 221, 221), new Color(135, 135, 135),
				new Color(221, 221, 221));
	}

	/**
	 * Like the active left cap, but with a flat fill and no lighter top line. A short shadow fades
	 * down from row 2 to row 7 to the right of the curve.
	 */
	private BufferedImage createInactiveLeftCap(Color background, Color shadow, Color borderColor, Color border2Color) {
		BufferedImage mInactiveLeftCap = new BufferedImage(11, this.mHeight, 2);
		Graphics2D g2 = mInactiveLeftCap.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The clip excludes rows 0 and 1, so nothing drawn below reaches them.
		g2.setClip(0, 2, 11, this.mHeight - 2);
		g2.setPaint(new GradientPaint(0.0f, 0.0f, new Color(0, 0, 0, 0), 6.0f, 0.0f, new Color(0, 0, 0, 24)));
		g2.fillRect(0, 2, 6, this.mHeight - 2);
		GeneralPath cap = new GeneralPath();
		cap.moveTo(-2.0f, 1.0f);
		cap.lineTo(0.0f, 1.0f);
		cap.quadTo(5.0f, 1.0f, 5.0f, 5.0f);
		cap.lineTo(5.0f, this.mHeight - 6);
		cap.quadTo(5.0f, this.mHeight, 11.0f, this.mHeight);
		cap.lineTo(13.0f, this.mHeight);
		cap.lineTo(13.0f, -2.0f);
		cap.lineTo(-2.0f, -2.0f);
		cap.closePath();
		g2.setColor(background);
		g2.fill(cap);
		// Shadow at the top of the tab body, matching the one createInactiveFill draws over rows 2
		// to 6.
		g2.setPaint(new GradientPaint(0.0f, 2.0f, new Color(0, 0, 0, 24), 0.0f, 7.0f, new Color(0, 0, 0, 0)));
		g2.fillRect(5, 2, 6, 5);
		g2.setColor(borderColor);
		g2.draw(cap);
		g2.dispose();
		return mInactiveLeftCap;
	}

	private BufferedImage createInactiveRightCapFocused() {
		return this.createInactiveRightCap(new Color(142, 142, 142), new Color(221, 221, 221), new Color(60, 60, 60),
				new Color(221, 221, 221));
	}

	private BufferedImage createInactiveRightCapUnfocused() {
		return this.createInactiveRightCap(new Color(205, 205, 205), new Color(221, 221, 221), new Color(135, 135, 135),
				new Color(221, 221, 221));
	}

	/**
	 * Mirror of the inactive left cap. The curve ends at x -1, and the top shadow covers the left
	 * six columns.
	 */
	private BufferedImage createInactiveRightCap(Color background, Color shadow, Color borderColor, Color border2Color) {
		BufferedImage mInactiveRightCap = new BufferedImage(11, this.mHeight, 2);
		Graphics2D g2 = mInactiveRightCap.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setClip(0, 2, 11, this.mHeight - 2);
		g2.setPaint(new GradientPaint(5.0f, 0.0f, new Color(0, 0, 0, 24), 11.0f, 0.0f, new Color(0, 0, 0, 0)));
		g2.fillRect(4, 2, 6, this.mHeight - 2);
		GeneralPath cap = new GeneralPath();
		cap.moveTo(12.0f, 1.0f);
		cap.lineTo(10.0f, 1.0f);
		cap.quadTo(5.0f, 1.0f, 5.0f, 5.0f);
		cap.lineTo(5.0f, this.mHeight - 6);
		cap.quadTo(5.0f, this.mHeight, -1.0f, this.mHeight);
		cap.lineTo(-2.0f, this.mHeight);
		cap.lineTo(-2.0f, -2.0f);
		cap.lineTo(12.0f, -2.0f);
		cap.closePath();
		g2.setColor(background);
		g2.fill(cap);
		g2.setPaint(new GradientPaint(0.0f, 2.0f, new Color(0, 0, 0, 24), 0.0f, 7.0f, new Color(0, 0, 0, 0)));
		g2.fillRect(0, 2, 6, 5);
		g2.setColor(borderColor);
		g2.draw(cap);
		g2.dispose();
		return mInactiveRightCap;
	}

	private BufferedImage createInactiveFillFocused() {
		return this.createInactiveFill(new Color(142, 142, 142), new Color(175, 175, 175), new Color(64, 64, 64),
				new Color(180, 180, 180));
	}

	private BufferedImage createInactiveFillUnfocused() {
		return this.createInactiveFill(new Color(205, 205, 205), new Color(221, 221, 221), new Color(135, 135, 135),
				new Color(219, 219, 219));
	}

	/**
	 * Builds one pixel column from top to bottom: a top row, a second row, the background, a
	 * shadow fading over rows 2 to 6, and a bottom row. With mHeight 24, the background covers
	 * rows 2 to 22 and row 23 is the bottom line.
	 */
	private BufferedImage createInactiveFill(Color background, Color top, Color secondTop, Color bottom) {
		BufferedImage mInactiveFill = new BufferedImage(1, this.mHeight, 2);
		Graphics2D g2 = mInactiveFill.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(top);
		g2.drawLine(0, 0, 1, 0);
		g2.setColor(secondTop);
		g2.drawLine(0, 1, 1, 1);
		g2.setColor(background);
		g2.fillRect(0, 2, 1, this.mHeight - 3);
		g2.setPaint(new GradientPaint(0.0f, 2.0f, new Color(0, 0, 0, 24), 0.0f, 7.0f, new Color(0, 0, 0, 0)));
		g2.fillRect(0, 2, 1, 5);
		g2.setColor(bottom);
		g2.drawLine(0, this.mHeight - 1, 1, this.mHeight - 1);
		g2.dispose();
		return mInactiveFill;
	}

	/**
	 * Maps a bar point to a tab index. It returns -1 when there are no tabs, when the point is
	 * above, below or left of the insets, or when it is right of the last tab. Scanning left to
	 * right returns the first tab whose right edge lies past the point, so the 11 px overlap
	 * belongs to the left tab. With width 130, x 125 gives tab 0 and x 135 gives tab 1.
	 */
	private int tabForCoordinate(Point p) {
		if (this.mTabs.isEmpty()) {
			return -1;
		}
		if (p.y < this.getInsets().top) {
			return -1;
		}
		if (p.y >= this.getHeight() - this.getInsets().bottom) {
			return -1;
		}
		if (p.x < this.getInsets().left) {
			return -1;
		}
		int tabWidth = Math.max(this.mMinimutabWidth,
				Math.min(this.mMaximutabWidth, this.getWidth() / this.mTabs.size()));
		int offset = this.getInsets().left;
		for (int i = 0; i < this.mTabs.size(); ++i) {
			if (p.x < offset + tabWidth) {
				return i;
			}
			offset += tabWidth - 11;
		}
		return -1;
	}

	/**
	 * Shifts a bar point into the given tab's own coordinates by subtracting the tab's start, tab
	 * * (tabWidth - 11); tab 2 at width 130 subtracts 238. Every caller uses it while at least one
	 * tab exists, which keeps the division nonzero.
	 */
	private Point toTabCoordinate(int tab, Point p) {
		int tabWidth = Math.max(this.mMinimutabWidth,
				Math.min(this.mMaximutabWidth, this.getWidth() / this.mTabs.size()));
		return new Point(p.x - tab * (tabWidth - 11), p.y);
	}

	/**
	 * Classifies a tab-relative point as one of three parts: outside the tab's box, inside the 11
	 * px square whose top-left corner is (13, 9), or elsewhere on the tab.
	 */
	private Part getPart(Point p) {
		int tabWidth = Math.max(this.mMinimutabWidth,
				Math.min(this.mMaximutabWidth, this.getWidth() / this.mTabs.size()));
		if (p.x < 0 || p.x >= tabWidth || p.y < 0 || p.y >= this.mHeight) {
			return Part.OUTSIDE;
		}
		Rectangle closeButton = new Rectangle(2 + CAP_WIDTH, 9, CLOSE_BUTTON_WIDTH, CLOSE_BUTTON_WIDTH);
		if (closeButton.contains(p)) {
			return Part.CLOSE_BUTTON;
		}
		return Part.TAB;
	}

	/**
	 * Regions getPart can report. The mouse handler's switches name only CLOSE_BUTTON and TAB.
	 */
	private static enum Part {
		OUTSIDE, CLOSE_BUTTON, TAB, BESSEL_BUTTON;

		private Part() {
		}
	}

	/**
	 * Swaps the six current image fields and the label's colours between the focused and unfocused
	 * sets, then repaints. The new value is unboxed, so it must be a non-null Boolean.
	 */
	private class ActiveStateChangedHandler implements PropertyChangeListener {
		private ActiveStateChangedHandler() {
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("Frame.active".equals(evt.getPropertyName())) {
				if ((Boolean) evt.getNewValue()) {
					BG_TTabbedBar.this.mActiveLeftCap = BG_TTabbedBar.this.mActiveLeftCapFocused;
					BG_TTabbedBar.this.mActiveRightCap = BG_TTabbedBar.this.mActiveRightCapFocused;
					BG_TTabbedBar.this.mActiveFill = BG_TTabbedBar.this.mActiveFillFocused;
					BG_TTabbedBar.this.mInactiveLeftCap = BG_TTabbedBar.this.mInactiveLeftCapFocused;
					BG_TTabbedBar.this.mInactiveRightCap = BG_TTabbedBar.this.mInactiveRightCapFocused;
					BG_TTabbedBar.this.mInactiveFill = BG_TTabbedBar.this.mInactiveFillFocused;
					BG_TTabbedBar.this.mLabelRenderer.setUI(new BG_TEmphasizedLabelUI(new Color(30, 30, 30),
							new Color(30, 30, 30), new Color(195, 195, 195)));
					BG_TTabbedBar.this.mLabelRenderer
							.setFont(BG_TTabbedBar.this.getFont().deriveFont(Font.BOLD, 11.0f));
				} else {
					BG_TTabbedBar.this.mActiveLeftCap = BG_TTabbedBar.this.mActiveLeftCapUnfocused;
					BG_TTabbedBar.this.mActiveRightCap = BG_TTabbedBar.this.mActiveRightCapUnfocused;
					BG_TTabbedBar.this.mActiveFill = BG_TTabbedBar.this.mActiveFillUnfocused;
					BG_TTabbedBar.this.mInactiveLeftCap = BG_TTabbedBar.this.mInactiveLeftCapUnfocused;
					BG_TTabbedBar.this.mInactiveRightCap = BG_TTabbedBar.this.mInactiveRightCapUnfocused;
					BG_TTabbedBar.this.mInactiveFill = BG_TTabbedBar.this.mInactiveFillUnfocused;
					BG_TTabbedBar.this.mLabelRenderer.setUI(new BG_TEmphasizedLabelUI(new Color(70, 70, 70),
							new Color(70, 70, 70), new Color(219, 219, 219)));
					BG_TTabbedBar.this.mLabelRenderer
							.setFont(BG_TTabbedBar.this.getFont().deriveFont(Font.BOLD, 11.0f));
				}
				BG_TTabbedBar.this.repaint();
			}
		}
	}

	/**
	 * Turns presses, releases and motion into changes of the selected, hovered and armed indices.
	 * A press on a close button only arms it; the tab closes on release only if the pointer is
	 * still over that same button.
	 */
	private class MouseHandler extends MouseAdapter {
		private MouseHandler() {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			int tab = BG_TTabbedBar.this.tabForCoordinate(e.getPoint());
			if (tab >= 0) {
				Part part = BG_TTabbedBar.this
						.getPart(BG_TTabbedBar.this.toTabCoordinate(tab, e.getPoint()));
				switch (part) {
				case CLOSE_BUTTON: {
					// Arming freezes the hovered index, because updateHoveredTab only tracks the
					// close button while something is armed.
					BG_TTabbedBar.this.mArmedCloseButton = tab;
					BG_TTabbedBar.this.mHoveredCloseButton = true;
					BG_TTabbedBar.this.repaint();
					break;
				}
				case TAB: {
					// Any other part of the tab body selects the tab at once, on press rather than
					// on release.
					BG_TTabbedBar.this.mSelectedTab = tab;
					BG_TTabbedBar.this.repaint();
				}
				}
			}
			super.mousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (BG_TTabbedBar.this.mArmedCloseButton >= 0) {
				Part part = BG_TTabbedBar.this.getPart(
						BG_TTabbedBar.this.toTabCoordinate(BG_TTabbedBar.this.mArmedCloseButton, e.getPoint()));
				switch (part) {
				case CLOSE_BUTTON: {
					BG_TTabbedBar.this.mTabs.remove(BG_TTabbedBar.this.mArmedCloseButton);
					// Keeps mSelectedTab on the same tab where it can: with 5 tabs, selected 3 and
					// tab 1 closed, the selection becomes 2. Closing the selected last tab moves
					// the selection left, from 4 to 3, and closing the only tab leaves -1. Closing
					// a selected tab in the middle keeps the index, so the next tab becomes
					// selected.
					if (BG_TTabbedBar.this.mSelectedTab > BG_TTabbedBar.this.mArmedCloseButton) {
						BG_TTabbedBar.this.mSelectedTab--;
					} else if (BG_TTabbedBar.this.mSelectedTab == BG_TTabbedBar.this.mArmedCloseButton
							&& BG_TTabbedBar.this.mSelectedTab >= BG_TTabbedBar.this.mTabs.size()) {
						BG_TTabbedBar.this.selectTab(BG_TTabbedBar.this.mSelectedTab - 1);
					}
					// Disarm before recomputing the hover, so updateHoveredTab takes its hover
					// branch instead of the armed one.
					BG_TTabbedBar.this.mArmedCloseButton = -1;
					this.updateHoveredTab(e.getPoint());
					BG_TTabbedBar.this.repaint();
					break;
				}
				default: {
					// Released away from the button: nothing closes and the press is just
					// cancelled.
					BG_TTabbedBar.this.mArmedCloseButton = -1;
					BG_TTabbedBar.this.mHoveredCloseButton = false;
					BG_TTabbedBar.this.repaint();
				}
				}
			}
			super.mouseReleased(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			this.updateHoveredTab(e.getPoint());
			super.mouseEntered(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			this.updateHoveredTab(e.getPoint());
			super.mouseMoved(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			this.updateHoveredTab(e.getPoint());
			super.mouseDragged(e);
		}

		/**
		 * The exit point still goes through tabForCoordinate. A point above, below or left of the
		 * bar maps to -1, which clears the hover.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			this.updateHoveredTab(e.getPoint());
			super.mouseExited(e);
		}

		/**
		 * While a close button is armed, only tracks whether the pointer is over that button,
		 * repainting just when the flag flips; the hovered index stays put. Otherwise it records
		 * the tab under the point and calls fireHoveredTabChanged only when the index changed.
		 */
		private void updateHoveredTab(Point p) {
			int tab = BG_TTabbedBar.this.tabForCoordinate(p);
			if (BG_TTabbedBar.this.mArmedCloseButton >= 0) {
				if (BG_TTabbedBar.this.mArmedCloseButton == tab) {
					Part part = BG_TTabbedBar.this
							.getPart(BG_TTabbedBar.this.toTabCoordinate(BG_TTabbedBar.this.mArmedCloseButton, p));
					switch (part) {
					case CLOSE_BUTTON: {
						if (!BG_TTabbedBar.this.mHoveredCloseButton) {
							BG_TTabbedBar.this.mHoveredCloseButton = true;
							BG_TTabbedBar.this.repaint();
						}
						break;
					}
					default: {
						if (BG_TTabbedBar.this.mHoveredCloseButton) {
							BG_TTabbedBar.this.mHoveredCloseButton = false;
							BG_TTabbedBar.this.repaint();
						}
					}
					}
				} else if (BG_TTabbedBar.this.mHoveredCloseButton) {
					BG_TTabbedBar.this.mHoveredCloseButton = false;
					BG_TTabbedBar.this.repaint();
				}
			} else if (tab != BG_TTabbedBar.this.mHoveredTab) {
				int old = BG_TTabbedBar.this.mHoveredTab;
				BG_TTabbedBar.this.mHoveredTab = tab;
				BG_TTabbedBar.this.fireHoveredTabChanged(old, tab);
			}
		}
	}

	/**
	 * Holds the title, component and tooltip passed to addTab; the fields are set only in the
	 * constructor.
	 */
	private class Tab {
		private String mTitle;
		private Component mComponent;
		private String mToolTipText;

		public Tab(String title, Component component, String toolTipText) {
			this.mTitle = title;
			this.mComponent = component;
			this.mToolTipText = toolTipText;
		}

		public String getTitle() {
			return this.mTitle;
		}

		public Component getComponent() {
			return this.mComponent;
		}

		public String getToolTipText() {
			return this.mToolTipText;
		}
	}

}
