package com.ralletor.bg.core.server.ui.general.borders;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputListener;

/**
 * Class which paints border around anything, inlucuding a component. The easy to use example of this is to create 'labeled' separator with a TitledBorder.
 */
public class ComponentTitledBorder implements Border, MouseInputListener, SwingConstants {

	private int iOffset = 5; // How far to indent the component from the inner offset of the border

	// field
	private Component iComponent;
	private JComponent iContainer;
	private Rectangle iComponentRect;
	private Border iBorder;

	// temporary cache of the mouse position

	private int iCurrX = -1;
	private int iCurrY = -1;

	/**
	 * Constructor.
	 *
	 * @param inComponent the component to add to the label position.
	 * @param inContainer the container the border is applied to.
	 * @param inBorder    the inner border of the box. If this is a javax.swing.border.TitledBorder, the TitledBorder's title color is picked up and used as the color of the component.
	 */
	public ComponentTitledBorder(Component inComponent,
								 JComponent inContainer,
								 Border inBorder) {
		iComponent = inComponent;
		iContainer = inContainer;
		iBorder = inBorder;

		// set inner border's title color as component's forground color
		if (iBorder instanceof TitledBorder) {
			// Gives the embedded component the inner TitledBorder's title colour.
			iComponent.setForeground(((TitledBorder) iBorder).getTitleColor());
		}

		// add mouse listeners to container
		inContainer.addMouseListener(this);
		// The border listens on the container and forwards mouse events to the embedded component,
		// which is not a real child of the container.
		inContainer.addMouseMotionListener(this);
	}

	/**
	 * Tests if the border is opaque.
	 *
	 * @return whether the border is opaque
	 */
	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * Paint this border around the given component at the provided position and size.
	 *
	 * @param c the component to paint border around
	 * @param g the graphic object to use
	 * @param x the x position
	 * @param y the y position
	 * @param width the width
	 * @param height the height
	 */
	public void paintBorder(Component c,
							Graphics g,
							int x,
							int y,
							int width,
							int height) {
		// Paint inner border, taking some room for outer one
		Insets borderInsets = iBorder.getBorderInsets(c);
		// Half the difference between the outer and inner top insets, so the inner frame runs
		// through the middle of the component. Component height 20 and inner top 4 give an outer
		// top of 20 and an offset of 8.
		int offs = (getBorderInsets(c).top - borderInsets.top) / 2;
		iBorder.paintBorder(c, g, x, y + offs, width, height - offs);

		// Paint component in inner component's title position
		Dimension dim = iComponent.getPreferredSize();
		// Placed at iOffset, y 0 in the container's coordinates, regardless of x and y. The
		// rectangle is cached for dispatchEvent.
		iComponentRect = new Rectangle(iOffset, 0, dim.width, dim.height);
		// c must be a Container, since it serves as the parent for painting the component.
		SwingUtilities.paintComponent(g, iComponent, (Container) c, iComponentRect);
	}

	/**
	 * Get the outer border insets.
	 *
	 * @param c the component to get border for
	 * @return insets of this border (outer plus inner)
	 */
	public Insets getBorderInsets(Component c) {
		Dimension dim = iComponent.getPreferredSize();

		// For outer insets take either inner border's insets or
		// component's height, depending what is greater
		Insets borderInsets = iBorder.getBorderInsets(c);
		// The top inset grows to the component's preferred height. An inner top of 4 with
		// component height 20 gives 20.
		borderInsets.top = Math.max(borderInsets.top, dim.height);
		return borderInsets;
	}

	/**
	 * Dispatch one of mouse events to the component. This should be called with those MouseEvents whose coordinates lie inside border's rectangle, and in such case if even part of the component was overlapped by this rectangle, it would receive an event. Otherwise all the events go only to the container.
	 *
	 * @param e the mouse event to dispatch
	 */
	private void dispatchEvent(MouseEvent e) {
		// No events are forwarded before the first paint has set the component rectangle.
		if (iComponentRect == null) {
			return;
		}

		// Check if this is one of mouse handled by the component
		int eventID = -1;
		// Enter and exit are synthesised from the previous and current positions. The previous
		// position starts at (-1,-1), which lies outside the rectangle, so the first event inside
		// counts as an enter.
		if (iComponentRect.contains(e.getX(), e.getY())) {
			if (!iComponentRect.contains(iCurrX, iCurrY)) {
				eventID = MouseEvent.MOUSE_ENTERED;
			} else {
				eventID = e.getID();
			}
		} else if (iComponentRect.contains(iCurrX, iCurrY)) {
			eventID = MouseEvent.MOUSE_EXITED;
		}
		// The position is recorded even when nothing is forwarded, so the next transition is still
		// detected.
		iCurrX = e.getX();
		iCurrY = e.getY();
		if (eventID == -1) {
			return;
		}

		// Fire the mouse event on the component
		Point pnt = e.getPoint();
		// Convert to component coordinates. Only x shifts because the rectangle's y is 0.
		pnt.translate(-iOffset, 0);
		// Bounds are set to the painted rectangle so the component's hit testing matches what is
		// on screen.
		iComponent.setBounds(iComponentRect);
		iComponent.dispatchEvent(new MouseEvent(iComponent,
				eventID, e.getWhen(), e.getModifiers(),
				pnt.x, pnt.y, e.getClickCount(),
				e.isPopupTrigger(), e.getButton()));

		// Repaint the container if the component is invalid after processing the event
		if (!iComponent.isValid()) {
			iContainer.repaint();
		}
	}

	// Mouse listener methods

	public void mouseClicked(MouseEvent e) {
		dispatchEvent(e);
	}

	public void mouseEntered(MouseEvent e) {
		dispatchEvent(e);
	}

	public void mouseExited(MouseEvent e) {
		dispatchEvent(e);
	}

	public void mousePressed(MouseEvent e) {
		dispatchEvent(e);
	}

	public void mouseReleased(MouseEvent e) {
		dispatchEvent(e);
	}

	// Mouse motion listener methods

	public void mouseDragged(MouseEvent e) {
		dispatchEvent(e);
	}

	public void mouseMoved(MouseEvent e) {
		dispatchEvent(e);
	}

}
