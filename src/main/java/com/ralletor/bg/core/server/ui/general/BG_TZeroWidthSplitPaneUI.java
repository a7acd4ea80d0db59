/*
 * Replaces the split pane divider with a solid bar, 1 pixel on Mac OS X and 0 elsewhere, and
 * handles dragging through a glass pane kept as the pane's first child. The glass pane covers the
 * area inside the insets, and a hit tester registered on it claims screen points within 4 pixels
 * of the divider. A mouse press builds a DragController that records the grab offset and the
 * allowed range. Drags and the release then move the divider through the inherited
 * BasicSplitPaneUI drag methods.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * This class implements a custom SplitPaneUI which allows to use a divider with
 * zero or one pixel width. To allow mouse drag action a glass pane is placed
 * over the split pane and reacts to points within 5 pixels of the divider.
 */
public class BG_TZeroWidthSplitPaneUI extends BG_TDefaultSplitPaneUI {

	/**
	 * The default color for the divider.
	 */
	public static Color DEFAULT_COLOR;

	static {
		// The default is picked from two flags, the rendering mode and whether any listed OS
		// release flag is set, which gives one of four colors.
		if (BG_TSystem.QUARTZ_RENDERING) {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
					|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
				DEFAULT_COLOR = new Color(0x96, 0x9A, 0xA0);
			else
				DEFAULT_COLOR = new Color(0xD0, 0xD0, 0xD0);
		} else {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
					|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
				DEFAULT_COLOR = new Color(0xB4, 0xB4, 0xB4);
			else
				DEFAULT_COLOR = new Color(0xD9, 0xD9, 0xD9);
		}
	}

	/**
	 * Fill color for the whole divider area in SplitPaneDivider.paint.
	 */
	private Color mColor;
	private int mDefaultDividerSize;
	/**
	 * One glass pane per UI instance, so an instance serves a single split pane at a time.
	 */
	private BG_TGlassPane mGlassPane;
	private ComponentListener mComponentHandler;
	private ContainerListener mContainerHandler;
	private MouseListener mMouseListener;
	private MouseMotionListener mMouseMotionListener;
	private BG_IHitTester mHitTester;
	/**
	 * Replaced on every mouse press; the drag and release handlers use whichever controller the
	 * last press created.
	 */
	private DragController mDragController;

	// Test method only.
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JSplitPane splitPane = new JSplitPane();
		splitPane.setContinuousLayout(true);
		splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		splitPane.setLeftComponent(new JTable());
		splitPane.setRightComponent(new JTable());
		splitPane.setBorder(new EmptyBorder(20, 20, 20, 20));
		frame.add(splitPane);
		frame.setSize(500, 500);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// Sets the size to 0 and then to 1 after the frame is shown, overriding the size installUI
		// applied.
		splitPane.setDividerSize(0);
		splitPane.setDividerSize(1);
	}

	public BG_TZeroWidthSplitPaneUI() {
		this(DEFAULT_COLOR);
	}

	public BG_TZeroWidthSplitPaneUI(Color color) {
		mColor = color;
		if (BG_TSystem.MAC_OS_X) {
			mDefaultDividerSize = 1;
		} else {
			mDefaultDividerSize = 0;
		}
		mGlassPane = new BG_TGlassPane();
		mContainerHandler = new ContainerHandler();
		mComponentHandler = new ComponentHandler();
		mMouseListener = new MouseHandler();
		mMouseMotionListener = new MouseMotionHandler();
		mHitTester = new HitTester();
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		return new SplitPaneDivider(this);
	}

	/**
	 * super.installUI runs first because it sets the inherited splitPane field that
	 * updateGlassPane and the handlers read. The cursor is chosen once, from the orientation at
	 * install time.
	 */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		JSplitPane splitPane = (JSplitPane) c;
		splitPane.setDividerSize(mDefaultDividerSize);
		if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
			mGlassPane.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		} else {
			mGlassPane.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
		}
		mGlassPane.setVisible(true);
		updateGlassPane();
		splitPane.addComponentListener(mComponentHandler);
		splitPane.addContainerListener(mContainerHandler);
		mGlassPane.addHitTester(mHitTester);
		mGlassPane.addMouseListener(mMouseListener);
		mGlassPane.addMouseMotionListener(mMouseMotionListener);
	}

	/**
	 * Listeners are removed while splitPane still refers to the pane, which is why this comes
	 * before super.uninstallUI.
	 */
	public void uninstallUI(JComponent x) {
		mGlassPane.removeMouseListener(mMouseListener);
		mGlassPane.removeMouseMotionListener(mMouseMotionListener);
		splitPane.removeContainerListener(mContainerHandler);
		splitPane.removeComponentListener(mComponentHandler);
		splitPane.remove(mGlassPane);
		super.uninstallUI(x);
	}

	/**
	 * The glass pane is present only while both sides are set, and it is kept at child index 0 so
	 * it is topmost for painting and mouse events.
	 */
	private void updateGlassPane() {
		if (splitPane.getLeftComponent() == null || splitPane.getRightComponent() == null) {
			if (mGlassPane != null) {
				splitPane.remove(mGlassPane);
			}
		} else {
			// This check also stops repeated adds, because the add below fires componentAdded,
			// which calls this method again with the glass pane already at index 0.
			if (mGlassPane != null && (mGlassPane.getParent() != splitPane || splitPane.getComponent(0) != mGlassPane)) {
				LayoutManager manager = splitPane.getLayout();
				// The layout is detached during the add so that the split pane's layout manager is
				// not told about a child with no left, right or divider constraint.
				// ComponentHandler sizes the glass pane instead.
				splitPane.setLayout(null);
				splitPane.add(mGlassPane, null, 0);
				splitPane.setLayout(manager);
			}
		}
	}

	private class SplitPaneDivider extends BasicSplitPaneDivider {

		private static final long serialVersionUID = 1L;

		public SplitPaneDivider(BasicSplitPaneUI ui) {
			super(ui);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.plaf.basic.BasicSplitPaneDivider#paint(java.awt.Graphics)
		 */
		public void paint(Graphics g) {
			// Only a flat fill is drawn, with no border or grip, so a 0 or 1 pixel divider shows
			// as a plain line.
			g.setColor(mColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	private class ContainerHandler extends ContainerAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ContainerAdapter#componentAdded(java.awt.event.
		 * ContainerEvent)
		 */
		public void componentAdded(ContainerEvent e) {
			// Keeps the glass pane in place when the left or right component is set, replaced or
			// removed.
			updateGlassPane();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ContainerAdapter#componentRemoved(java.awt.event.
		 * ContainerEvent)
		 */
		public void componentRemoved(ContainerEvent e) {
			updateGlassPane();
		}
	}

	private class ComponentHandler extends ComponentAdapter {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.
		 * ComponentEvent)
		 */
		public void componentResized(ComponentEvent e) {
			if (mGlassPane != null) {
				// The glass pane covers the pane minus its insets; with 500x500 bounds and 20
				// pixel insets on every side it gets (20, 20, 460, 460).
				Rectangle rect = splitPane.getBounds();
				Insets insets = splitPane.getInsets();
				int width = rect.width - insets.right - insets.left;
				int height = rect.height - insets.top - insets.bottom;
				mGlassPane.setBounds(insets.left, insets.top, width, height);
			}
		}
	}

	private class MouseHandler extends MouseAdapter {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.
		 * MouseEvent)
		 */
		public void mousePressed(MouseEvent anEvent) {
			mDragController = new DragController(anEvent);
			mDragController.startDrag();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.
		 * MouseEvent)
		 */
		public void mouseReleased(MouseEvent anEvent) {
			mDragController.finishDrag(anEvent);
		}
	}

	private class MouseMotionHandler extends MouseMotionAdapter {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseMotionAdapter#mouseDragged(java.awt.event.
		 * MouseEvent)
		 */
		public void mouseDragged(MouseEvent anEvent) {
			mDragController.continueDrag(anEvent);
		}
	}

	private class HitTester implements BG_IHitTester {
		// Hits when the screen point lies within 5 pixels of the divider.
		public boolean contains(Point aPoint) {
			// The point is copied before conversion so the caller's screen point is not altered.
			Point point = new Point(aPoint);
			SwingUtilities.convertPointFromScreen(point, splitPane);
			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				// With the divider at 200 the hit band is x = 196 to 204, because the test is
				// strictly less than 5; y may be anywhere from 0 to the pane height inclusive.
				return Math.abs((point.x - splitPane.getDividerLocation())) < 5 && (point.y >= 0)
						&& (point.y <= splitPane.getHeight());
			} else {
				return Math.abs((point.y - splitPane.getDividerLocation())) < 5 && (point.x >= 0)
						&& (point.x <= splitPane.getWidth());
			}
		}
	}

	private class DragController {
		private int mOffset;
		private int mMaximumLocation;
		private int mMinimumLocation;

		/**
		 * Locations are converted from glass pane coordinates to split pane coordinates, matching
		 * getDividerLocation.
		 */
		protected DragController(MouseEvent anEvent) {
			Point aPoint = new Point(anEvent.getPoint());
			SwingUtilities.convertPoint(mGlassPane, aPoint, splitPane);

			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				// The offset keeps the divider from jumping to the cursor: a press at x = 203 with
				// the divider at 200 gives 3, so a drag to 250 puts the divider at 247.
				mOffset = aPoint.x - splitPane.getDividerLocation();
			} else {
				mOffset = aPoint.y - splitPane.getDividerLocation();
			}

			Insets insets = splitPane.getInsets();

			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				// The range runs from the left minimum width plus the left inset to the width
				// minus the divider size, the right minimum width and the right inset. Width 500,
				// insets 20, divider 0 and minimum widths 50 give 70 to 430.
				mMinimumLocation = 0;

				if (splitPane.getLeftComponent() != null && splitPane.getLeftComponent().isVisible()) {
					mMinimumLocation += splitPane.getLeftComponent().getMinimumSize().width;
				}

				if (insets != null) {
					mMinimumLocation += insets.left;
				}

				mMaximumLocation = splitPane.getSize().width - splitPane.getDividerSize();

				if (splitPane.getRightComponent() != null && splitPane.getRightComponent().isVisible()) {
					mMaximumLocation -= splitPane.getRightComponent().getMinimumSize().width;
				}

				if (insets != null) {
					mMaximumLocation -= insets.right;
				}
				// When the minimum sizes cannot both fit, the range collapses to 0, so every drag
				// location clamps to 0.
				if (mMaximumLocation < mMinimumLocation) {
					mMinimumLocation = 0;
					mMaximumLocation = 0;
				}
			} else {
				mMinimumLocation = 0;

				if (splitPane.getLeftComponent() != null && splitPane.getLeftComponent().isVisible()) {
					mMinimumLocation += splitPane.getLeftComponent().getMinimumSize().height;
				}

				if (insets != null) {
					mMinimumLocation += insets.top;
				}

				mMaximumLocation = splitPane.getSize().height - splitPane.getDividerSize();

				if (splitPane.getRightComponent() != null && splitPane.getRightComponent().isVisible()) {
					mMaximumLocation -= splitPane.getRightComponent().getMinimumSize().height;
				}

				if (insets != null) {
					mMaximumLocation -= insets.bottom;
				}
				if (mMaximumLocation < mMinimumLocation) {
					mMinimumLocation = 0;
					mMaximumLocation = 0;
				}
			}
		}

		protected void startDrag() {
			// startDragging, dragDividerTo and finishDraggingTo are inherited from
			// BasicSplitPaneUI.
			startDragging();
		}

		protected void continueDrag(MouseEvent anEvent) {
			int location = locationForMouseEvent(anEvent);
			dragDividerTo(location);
		}

		protected void finishDrag(MouseEvent anEvent) {
			finishDraggingTo(locationForMouseEvent(anEvent));
		}

		protected int locationForMouseEvent(MouseEvent anEvent) {
			Point aPoint = new Point(anEvent.getPoint());
			SwingUtilities.convertPoint(mGlassPane, aPoint, splitPane);

			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				// The mouse position minus the grab offset is clamped to the range computed at
				// press time, so changes in size during a drag are not reflected.
				return Math.min(mMaximumLocation, Math.max(mMinimumLocation, (aPoint.x - mOffset)));
			} else {
				return Math.min(mMaximumLocation, Math.max(mMinimumLocation, (aPoint.y - mOffset)));
			}
		}
	}
}
