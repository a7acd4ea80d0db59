/*
 * Lets the user pick where a box sits relative to a frame. A mouse press or drag picks a moorage
 * line on each axis (left, center or right; top, center or bottom) and an anchor giving which side
 * of the box touches that line, and the choice is drawn as a small square on a grid. The choice
 * lives in a named option of a TGF_IOptions model as a 4-character string: update reads it in, and
 * a mouse release writes it back. The mouse handler, the painting code and setPosition all share
 * mPosition, and only setPosition replaces it.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class TGC_TPositionSelector extends JPanel
{

	/**
	 * Size of the square marker, and also the width of the margin band on each side; hit zones,
	 * preferred size and painting are all derived from it.
	 */
	private Dimension mSize;

	private Position mPosition;

	private TGF_IOptions mModel;

	private String mOptionName;

	private OutsideBorder mOutsideBorder;

	/**
	 * -1 means not yet computed; getBaseline fills it in once and reuses it.
	 */
	private int mBaseline;

	/**
	 * When true, every mouse update forces the anchor to equal the moorage.
	 */
	private boolean mRestricted;

	/**
	 * A moorage/anchor pair, stored as a 4 character string: moorage vertical,
	 * moorage horizontal, anchor vertical, anchor horizontal (T/C/B and L/C/R).
	 */
	private static class Position
	{
		private Point mMoorage;

		private Point mAnchor;

		/**
		 * Example: "BRCC" gives moorage (x=1, y=1) and anchor (0, 0), which is the constructor
		 * default. toOrdinate does not check which axis a character belongs to, so toString writes
		 * back the letters that match each axis.
		 */
		public static Position valueOf(String normalform) {
			if (normalform == null) throw new IllegalArgumentException(
			        "The position must not be null");
			if (normalform.length() != 4) throw new IllegalArgumentException(
			        "The position must be a string containing exactly 4 characters");
			char yclient = normalform.charAt(0);
			char xclient = normalform.charAt(1);
			Point client = new Point();
			client.x = toOrdinate(xclient);
			client.y = toOrdinate(yclient);
			char yserver = normalform.charAt(2);
			char xserver = normalform.charAt(3);
			Point server = new Point();
			server.x = toOrdinate(xserver);
			server.y = toOrdinate(yserver);
			Position pos = new Position(client, server);
			return pos;
		}

		public Position(Point pMoorage, Point pAnchor) {
			mMoorage = pMoorage;
			mAnchor = pAnchor;
		}

		public Point getMoorage() {
			return mMoorage;
		}

		public Point getAnchor() {
			return mAnchor;
		}

		/**
		 * Only the two points are compared; setPosition uses this to skip repaints when nothing
		 * changed.
		 */
		public boolean equals(Object other) {
			if (!(other instanceof Position)) return false;
			Position otherpos = (Position) other;
			return (mMoorage.equals(otherpos.mMoorage) && mAnchor.equals(otherpos.mAnchor));
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(toVerticalChar(mMoorage.y));
			sb.append(toHorizontalChar(mMoorage.x));
			sb.append(toVerticalChar(mAnchor.y));
			sb.append(toHorizontalChar(mAnchor.x));
			return sb.toString();
		}

		private static char toHorizontalChar(int ordinate) {
			if (ordinate == -1) return 'L';
			if (ordinate == 0) return 'C';
			if (ordinate == 1) return 'R';
			throw new IllegalArgumentException("The horizontal ordinate number " + ordinate
			        + " must be one of: [-1,0,1]");
		}

		private static char toVerticalChar(int ordinate) {
			if (ordinate == -1) return 'T';
			if (ordinate == 0) return 'C';
			if (ordinate == 1) return 'B';
			throw new IllegalArgumentException("The vertical ordinate number " + ordinate
			        + " must be one of: [-1,0,1]");
		}

		/**
		 * Any other character, including lowercase letters, throws; update catches and logs it.
		 */
		private static int toOrdinate(char ord) {
			if (ord == 'T' || ord == 'L') return -1;
			if (ord == 'C') return 0;
			if (ord == 'B' || ord == 'R') return +1;
			throw new IllegalArgumentException("The ordinate character " + ord + " must be one of: [T,L,B,R,C]");
		}
	}

	private static class OutsideBorder implements Border
	{

		private Color mOuterColor;

		private Color mInnerColor;

		public OutsideBorder() {
			mOuterColor = new java.awt.Color(132, 132, 132);
			mInnerColor = new java.awt.Color(128, 128, 128, 128);
		}

		/**
		 * When disabled, both rings get half their alpha so the frame fades along with the
		 * content.
		 */
		public void setEnabled(boolean enabled) {
			if (enabled)
			{
				mOuterColor = new java.awt.Color(132, 132, 132);
				mInnerColor = new java.awt.Color(128, 128, 128, 128);
			}
			else
			{
				mOuterColor = new java.awt.Color(132, 132, 132, 128);
				mInnerColor = new java.awt.Color(128, 128, 128, 64);
			}
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color oldc = g
			        .getColor();
			g.translate(x, y);
			g.setColor(mOuterColor);
			drawRect(g, 0, 0, width, height);
			g.setColor(mInnerColor);
			drawRect(g, 1, 1, width - 2, height - 2);
			g.translate(-x, -y);
			g.setColor(oldc);
		}

		public Insets getBorderInsets(Component c) {
			// Two pixels on each side, one for each ring that paintBorder draws.
			return new Insets(2, 2, 2, 2);
		}

		public boolean isBorderOpaque() {
			return false;
		}

		/**
		 * Builds the outline from four 1-pixel strips that cover exactly width by height and touch
		 * each edge pixel once, so translucent colors are not blended twice at the corners;
		 * Graphics.drawRect would cover one extra pixel in each direction.
		 */
		private static void drawRect(Graphics g, int x, int y, int width, int height) {
			g.fillRect(x, y, width - 1, 1);
			g.fillRect(x, y + 1, 1, height - 1);
			g.fillRect(x + 1, y + height - 1, width - 1, 1);
			g.fillRect(x + width - 1, y, 1, height - 1);
		}
	}

	private class MouseHandler implements MouseListener, MouseMotionListener
	{

		public void mouseDragged(MouseEvent e) {
			updatePosition(e);
		}

		public void mouseMoved(MouseEvent e) {}

		public void mouseClicked(MouseEvent e) {}

		/**
		 * Press and drag both recompute the position, so the marker follows the pointer.
		 */
		public void mousePressed(MouseEvent e) {
			updatePosition(e);
		}

		public void mouseReleased(MouseEvent e) {
			// The model is written only on release, so it receives just the final position of a
			// drag.
			TGC_TPositionSelector.this.commit();
		}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}

		private void updatePosition(MouseEvent e) {
			// A disabled selector ignores the mouse; the release still commits, but mPosition is
			// unchanged.
			if (!isEnabled()) return;
			Insets insets = TGC_TPositionSelector.this
			        .getInsets();
			Point moorage = new Point(0, 0);
			Point anchor = new Point(0, 0);
			int x, y;
			int width, height;
			int leftBorder, rightBorder;
			int topBorder, bottomBorder;
			x = e
			        .getPoint().x
			        - insets.left;
			y = e
			        .getPoint().y
			        - insets.top;
			width = TGC_TPositionSelector.this
			        .getSize().width
			        - insets.left - insets.right;
			// Three zones per axis. At the preferred size the content is 81 wide, so leftBorder =
			// 19 + (81 - 38) / 4 = 29 and rightBorder = 52: x below 29 is left, 29 to 51 is
			// center, and 52 or more is right.
			leftBorder = TGC_TPositionSelector.this.mSize.width
			        + (width - 2
			                * TGC_TPositionSelector.this.mSize.width) / 4;
			rightBorder = width - leftBorder;
			if (x < leftBorder)
			{
				moorage.x = -1;
				// The offset from the left guide line at x = 19 picks the anchor. For example, x =
				// 10 gives offset -9, which yields anchor 1, so the box ends at the line.
				anchor.x = toOrdinate(
				        x
				                - TGC_TPositionSelector.this.mSize.width,TGC_TPositionSelector.this.mSize.width);
			} else if (x < rightBorder)
			{
				moorage.x = 0;
				// The center guide line is at width / 2, which is 40 for a content width of 81.
				anchor.x = toOrdinate(x
				        - width
				        / 2,TGC_TPositionSelector.this.mSize.width);
			} else
			{
				moorage.x = 1;
				anchor.x = toOrdinate(
				        x
				                - (width - TGC_TPositionSelector.this.mSize.width),TGC_TPositionSelector.this.mSize.width);
			}
			height = TGC_TPositionSelector.this
			        .getSize().height
			        - insets.top - insets.bottom;
			topBorder = TGC_TPositionSelector.this.mSize.height
			        + (height - 2
			                * TGC_TPositionSelector.this.mSize.height) / 4;
			bottomBorder = height - topBorder;
			if (y < topBorder)
			{
				moorage.y = -1;
				anchor.y = toOrdinate(
				        y
				                - TGC_TPositionSelector.this.mSize.height,TGC_TPositionSelector.this.mSize.height);
			} else if (y < bottomBorder)
			{
				moorage.y = 0;
				anchor.y = toOrdinate(y
				        - height
				        / 2,TGC_TPositionSelector.this.mSize.height);
			} else
			{
				moorage.y = 1;
				anchor.y = toOrdinate(
				        y
				                - (height - TGC_TPositionSelector.this.mSize.height),TGC_TPositionSelector.this.mSize.height);
			}
			// Anchor equal to moorage keeps the marker on the inner side of its guide lines.
			if (TGC_TPositionSelector.this.mRestricted)
			{
				anchor.x = moorage.x;
				anchor.y = moorage.y;
			}
			Position position = new Position(moorage, anchor);
			// Fresh points are built on every event; setPosition repaints only when the cell
			// actually changes.
			TGC_TPositionSelector.this.setPosition(position);
		}

		// Maps the offset from the moorage line to an anchor ordinate.
		private int toOrdinate(int value, int band) {
			// With band 19, integer division gives 4 and -4. An offset below -4 returns 1 (box
			// before the line), -4 to 3 returns 0 (box centered), and anything else returns -1
			// (box after the line).
			if (value < -band / 4) return 1;
			if (value < band / 4) return 0;
			return -1;
		}
	}

	public TGC_TPositionSelector(TGF_IOptions model, String optionName) {
		mSize = new Dimension(19, 19);
		// Moorage bottom-right, anchor centered: the string form "BRCC".
		mPosition = new Position(new Point(1, 1), new Point(0, 0));
		mOutsideBorder = new OutsideBorder();
		mBaseline = -1;
		mModel = model;
		mOptionName = optionName;
		mRestricted = false;
		setOpaque(false);
		setBorder(mOutsideBorder);
		MouseHandler handler = new MouseHandler();
		addMouseListener(handler);
		addMouseMotionListener(handler);
	}

	public void setRestricted(boolean restricted) {
		mRestricted = restricted;
		// Only the view changes here; the model keeps its old string until the next mouse release
		// commits.
		if (mRestricted && !mPosition.getAnchor().equals(mPosition.getMoorage()))
		        setPosition(new Position(mPosition.getMoorage(), mPosition.getMoorage()));
	}

	public void update() {
		Object value = mModel.getOption(mOptionName);
		// A null or non-string option leaves the current position alone. A malformed string is
		// logged and the position is kept.
		if (!(value instanceof String)) return;
		String str = (String) value;
		try
		{
			Position p = Position.valueOf(str);
			setPosition(p);
		} catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		// Four marker widths plus five pixels: 4 * 19 + 5 = 81 content pixels, or 85 with the
		// 2-pixel OutsideBorder insets. The minimum and maximum sizes return the same value, so
		// layouts cannot stretch it.
		int width = insets.left + insets.right + 4 * mSize.width + 5;
		int height = insets.top + insets.bottom + 4 * mSize.height + 5;
		return new Dimension(width, height);
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	public void setEnabled(boolean enabled) {
		mOutsideBorder.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public int getBaseline(int width, int height) {
		int baseline = 0;
		Border border = getBorder();
		// The border's top inset is added each time, so a different border is still accounted for.
		if (border != null) baseline += border.getBorderInsets(this).top;
		if (mBaseline == -1)
		{
			// Text baseline of a one-space label, so the selector lines up with neighbouring
			// labels in baseline layouts.
			JLabel label = new JLabel(" ");
			mBaseline = label.getBaseline(label.getPreferredSize().width,label
			        .getPreferredSize().height);
		}
		baseline += mBaseline;
		return baseline;
	}

	public java.awt.Component.BaselineResizeBehavior getBaselineResizeBehavior() {
		return java.awt.Component.BaselineResizeBehavior.CONSTANT_ASCENT;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		int width = getSize().width - insets.left - insets.right;
		int height = getSize().height - insets.top - insets.bottom;
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(insets.left, insets.top, width, height);
		if (isEnabled()) g.setColor(new java.awt.Color(128, 128, 128));
		else
		    g.setColor(new java.awt.Color(128, 128, 128, 128));
		// Inner frame, inset by mSize - 1 on each side; its edges sit on the left/top and
		// right/bottom guide positions used below.
		g.drawRect(insets.left + mSize.width - 1, insets.top + mSize.height - 1, width - 2
		        * (mSize.width - 1) - 1, height - 2
		        * (mSize.height - 1) - 1);
		g.setColor(new java.awt.Color(128, 128, 128, 64));
		int line_h = 0;
		// Faint horizontal guide line through the moorage row: top, middle or bottom frame edge.
		switch (mPosition.getMoorage().y)
		{
		case -1:
			line_h = insets.top + (mSize.height - 1);
			break;

		case 0:
			line_h = insets.top + height / 2;
			break;

		case 1:
			line_h = getSize().height - 1 - insets.bottom - (mSize.height - 1);
			break;
		}
		g.drawLine(insets.left, line_h, getSize().width - insets.right - 1,line_h);
		int line_v = 0;
		switch (mPosition.getMoorage().x)
		{
		case -1:
			line_v = insets.left + mSize.width - 1;
			break;

		case 0:
			line_v = insets.left + width / 2;
			break;

		case 1:
			line_v = getSize().width - 1 - insets.right - (mSize.width - 1);
			break;
		}
		g.drawLine(line_v, insets.top, line_v, getSize().height - insets.bottom - 1);
		if (isEnabled()) g.setColor(UIManager.getColor("Table.selectionBackground"));
		else
		    g.setColor(new java.awt.Color(128, 128, 128, 128));
		// Shifts the marker from the guide line: anchor -1 starts the box at the line, 0 centers
		// it (9 pixels back for size 19), and 1 ends it at the line (18 back).
		switch (mPosition.getAnchor().x)
		{
		case -1:
			break;

		case 0:
			line_v -= mSize.width / 2;
			break;

		case 1:
			line_v -= mSize.width - 1;
			break;
		}
		switch (mPosition.getAnchor().y)
		{
		case -1:
			break;

		case 0:
			line_h -= mSize.height / 2;
			break;

		case 1:
			line_h -= mSize.height - 1;
			break;
		}
		// Two nested rectangles give a 2-pixel marker outline, 19 by 19 in total.
		g.drawRect(line_v, line_h, mSize.width - 1, mSize.height - 1);
		g.drawRect(line_v + 1, line_h + 1, mSize.width - 2 - 1, mSize.height - 2 - 1);
	}

	private void setPosition(Position position) {
		if (position == null) throw new IllegalArgumentException("Position must not be null");
		// Skipping equal positions avoids repainting on every drag event inside the same cell.
		if (mPosition.equals(position)) return;
		mPosition = position;
		repaint();
	}

	private void commit() {
		// Writes the canonical 4-character form, such as "BRCC", which update can parse back.
		mModel.setOption(mOptionName, mPosition.toString());
	}
}
