package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class implements a 'Gantt' like chart in which each milestone is plotted according to its due date.
 */
@SuppressWarnings("serial")
public class PL_TMSAlignedBeam extends JPanel implements PropertyChangeListener {
	private static final Color LIGHT_GRAY = new Color(0xf0, 0xf0, 0xf0);
	private static final Color GRAY = new Color(0xd4, 0xd4, 0xd4);

	/**Icon to show the JOB creation date*/
	public static final BG_TImageIcon sStartIcon = BG_TImageIcon.LoadImageFor("timeline_start");

	/**Height of the beam track*/
	public static final int sTrackHeight = 5; //px
	public static final int sBeginIconHalfWidth = sStartIcon.getIconWidth() / 2; //px
	public static final int sMSIconHalfWidth = 10;//px

	private Color iTrackColor;
	private PL_TMSAlignedBeamModel iModel;
	private Rectangle iContentRect;
	private JLabel[] iLabels;
	private double iUnitSize;
	private int iMinPos;
	private boolean iDirty;
	private List<int[]> iWeekendRects;
	private List<Rectangle> iRects;
	private JLabel iJobCreationDateStartIcon;

	public PL_TMSAlignedBeam() {
		super();

		iRects = new ArrayList<>();
		iWeekendRects = new ArrayList<>();
		iDirty = false;

		if (BG_TSystem.MAC_OS_X) {
			iTrackColor = BG_TFocusColor.getInactiveSelectionBackground();
		} else {
			iTrackColor = GRAY;
		}

		super.setBackground(Color.WHITE);
		iContentRect = new Rectangle();
		super.addComponentListener(new ComponentResizedHandler());
	}

	public void setModel(final PL_TMSAlignedBeamModel pModel) {
		// Unregisters from the old model so that it no longer triggers rebuilds of this beam.
		if (iModel != null) {
			iModel.removePropertyChangeListener(this);
		}
		iModel = pModel;
		if (iModel != null) {
			iModel.addPropertyChangeListener(this);
		}
		rebuild();
	}

	/**
	 * Allows changing the beam's color
	 * 
	 * @param pColor
	 *            {@link Color} The new color of the beam
	 */
	public void setTrackColor(final Color pColor) {
		iTrackColor = pColor;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent pEvent) {
		String prop = pEvent.getPropertyName();

		if (prop.equals("Model")) {
			SwingUtilities.invokeLater(new Rebuilder());
		} else if (prop.equals("Selected")) {
			repaint();
		} else if (prop.equals("SelectedIndex") && iLabels != null) {
			// The model fires this with boxed ints, and -1 means no selection.
			int oldIndex = ((Integer) pEvent.getOldValue()).intValue();
			int newIndex = ((Integer) pEvent.getNewValue()).intValue();

			if (oldIndex != -1 && oldIndex < iLabels.length && iLabels[oldIndex] != null) {
				// Only the old and new labels need new icons, because getIconFor depends on the
				// selected index.
				iLabels[oldIndex].setIcon(iModel.getIconFor(oldIndex));
			}

			if (newIndex != -1 && newIndex < iLabels.length && iLabels[newIndex] != null) {
				iLabels[newIndex].setIcon(iModel.getIconFor(newIndex));
			}

			repaint();
		}
	}

	@Override
	public Insets getInsets() {
		// Always zero, so the content starts at x=0 and any border's insets are ignored.
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Positions are recomputed when marked dirty, or when the clip misses the content rectangle.
	 * The rectangle starts as 0x0 and intersects nothing, so the first paint always computes.
	 */
	@Override
	public void paint(final Graphics pGraphics) {
		if (!pGraphics.getClipBounds().intersects(iContentRect) || iDirty) {
			recalculatePositions();
		}

		// This check comes after recalculatePositions, which returns early by itself when the
		// model has no values.
		if (iModel == null || iModel.getMinimum() == null || iModel.getMaximum() == null) {
			return;
		}

		final Graphics2D g2 = (Graphics2D) pGraphics;

		// super.paint is never called, so the labels added in rebuild are not painted by Swing.
		// They appear only where they are painted below, translated to their timeline position.
		pGraphics.setColor(Color.WHITE);
		pGraphics.fillRect(iContentRect.x, iContentRect.y, iContentRect.width, iContentRect.height);

		// Later fills cover earlier ones: background, today line, weekend shading, beam, then
		// icons.
		Date today = iModel.getToday();

		// in case the 'today' bar is on 'drawable position'
		if (!today.before(iModel.getMinimum()) && !today.after(iModel.getMaximum())) {
			int todayPos = getHorizontalPositionForValue(iModel.getToday().getTime());
			if (todayPos >= 0) {
				pGraphics.setColor(GRAY);
				pGraphics.drawLine(todayPos, 0, todayPos, getHeight());
			}
		}

		pGraphics.setColor(LIGHT_GRAY);
		for (int[] r : iWeekendRects) {
			// Each entry is [x, width] as built by calculateWeekendRectangles.
			pGraphics.fillRect(r[0], 0, r[1], getWidth());
		}

		pGraphics.setColor(iTrackColor);

		for (Rectangle r : iRects) {
			pGraphics.fillRect(r.x, r.y, r.width, r.height);
		}

		// This puts the icons just above the track. For example, a height of 40, a track of 5 and
		// a 16 px icon give 40 - 5 - 16 - 1 = 18.
		int msLabelTop = getHeight() - getInsets().bottom - sTrackHeight - PL_TMSAlignedBeamModel.sMSPending.getIconHeight() - 1;
		MS_TWrapper[] milestones = iModel.getMilestones();

		// Labels are drawn only while iLabels still matches the milestone array it was built from.
		// Otherwise nothing is drawn until the queued rebuild runs.
		if (iLabels != null && milestones != null && iLabels.length == milestones.length) {
			int labelPos;

			for (int i = 0; i < iLabels.length; i++) {
				if (iLabels[i] == null || milestones[i] == null) {
					continue;
				}

				// The icon is centred on the due date. A date before the minimum, or within 10 px
				// of the left edge, gives a negative x and is skipped.
				labelPos = getHorizontalPositionForValue(milestones[i].getDueDate().getTime()) - sMSIconHalfWidth;

				if (labelPos >= 0) {
					g2.translate(labelPos, msLabelTop);
					iLabels[i].paint(g2);
					g2.translate(-labelPos, -msLabelTop);
				}
			}
		}

		Date creationDate = iModel.getJobCreationDate();

		if (iJobCreationDateStartIcon != null) {
			// rebuild creates this icon only for a creation date inside [minimum, maximum].
			int startIconPosX = getHorizontalPositionForValue(creationDate.getTime()) - sBeginIconHalfWidth;

			if (startIconPosX >= 0) {
				g2.translate(startIconPosX, msLabelTop);
				iJobCreationDateStartIcon.paint(g2);
				g2.translate(-startIconPosX, -msLabelTop);
			}
		}
	}

	/**
	 * Looks up the MS whose icon lies at the supplied point
	 * 
	 * @param pPoint
	 *            {@link Point} The clicked point
	 * @return {@link MS_TWrapper} The MS in case one was clicked
	 */
	public MS_TWrapper getMilestoneAtPoint(final Point pPoint) {
		// The hit test uses only x, with the pending icon's width for every state. The bounds are
		// strict, and on overlap the lowest index wins. This requires a model with non-null
		// milestones.
		for (int i = 0; i < iModel.getNumberOfMilestones(); i++) {
			final int left = getHorizontalPositionForValue(iModel.getDateAtIndex(i).getTime()) - PL_TMSAlignedBeamModel.sMSPending.getIconWidth()
					/ 2;

			if (pPoint.x > left && pPoint.x < left + PL_TMSAlignedBeamModel.sMSPending.getIconWidth()) {
				return iModel.getMilestoneAtIndex(i);
			}
		}

		return null;
	}

	/**
	 * Before getting the MS at the supplies point, it's size if forced to match the supplied size
	 * 
	 * @param pDimension
	 *            {@link Dimension} THe size
	 * @param pPoint
	 *            {@link Point} The point
	 * @return {@link MS_TWrapper} The MS or null if not found
	 */
	public MS_TWrapper getMilestoneAtPoint(final Dimension pDimension, final Point pPoint) {
		// The size is forced first so that positions match the given dimension, even if the
		// component was never laid out.
		recalculate(pDimension);
		return getMilestoneAtPoint(pPoint);
	}

	/**
	 * Before getting the MS at the supplies point, it's size if forced to match the supplied size.
	 * 
	 * The MS found, is set as the 'selected' one
	 * 
	 * @param pDimension
	 *            {@link Dimension} THe size
	 * @param pPoint
	 *            {@link Point} The point
	 * @return {@link MS_TWrapper} The MS or null if not found
	 */
	public MS_TWrapper selectMilestoneAtPoint(final Dimension pDimension, final Point pPoint) {
		recalculate(pDimension);
		return selectMilestoneAtPoint(pPoint);
	}

	/**
	 * The MS found at the supplied point is marked as selected
	 * 
	 * @param pPoint
	 *            {@link Point} The point to test
	 * @return {@link MS_TWrapper} The selected milestone, or null if none found
	 */
	public MS_TWrapper selectMilestoneAtPoint(final Point pPoint) {
		// Same hit test as getMilestoneAtPoint. A miss clears the selection to -1.
		for (int i = 0; i < iModel.getNumberOfMilestones(); i++) {
			final int left = getHorizontalPositionForValue(iModel.getDateAtIndex(i).getTime()) - PL_TMSAlignedBeamModel.sMSPending.getIconWidth()
					/ 2;

			if (pPoint.x > left && pPoint.x < left + PL_TMSAlignedBeamModel.sMSPending.getIconWidth()) {
				iModel.setSelectedIndex(i);
				return iModel.getMilestoneAtIndex(i);
			}
		}

		// when not found a MS at the provided point
		iModel.setSelectedIndex(-1);
		return null;
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension dim = new Dimension();
		dim.width = 50;
		dim.height = 40;
		return dim;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.height = 40;
		return dim;
	}

	/*======================================================= PRIVATE METHODS =======================================================*/

	/*
	 * rebuilds the aligned beam with a new model
	 */
	private void rebuild() {
		// Old labels are dropped. iLabels keeps the model's indices, with null for milestones that
		// have no due date or fall outside [minimum, maximum].
		super.removeAll();

		if (iModel == null || iModel.getValues() == null) {
			iLabels = null;
		} else {
			Date creationDate = iModel.getJobCreationDate();

			if (creationDate == null || creationDate.before(iModel.getMinimum()) || creationDate.after(iModel.getMaximum())) {
				iJobCreationDateStartIcon = null;
			} else {
				// instantiate the icon if creation date is in visible timeline range 
				iJobCreationDateStartIcon = new JLabel();
				iJobCreationDateStartIcon.setText(null);
				iJobCreationDateStartIcon.setIcon(sStartIcon);
				iJobCreationDateStartIcon.setToolTipText(DateFormat.getDateTimeInstance().format(iModel.getJobCreationDate()));
				super.add(iJobCreationDateStartIcon);
			}

			if (iModel.getMilestones() != null) {
				iLabels = new JLabel[iModel.getMilestones().length];

				// re-instantiate needed icons (with respect to visible time range)
				for (int i = 0; i < iModel.getMilestones().length; i++) {
					final MS_TWrapper milestone = iModel.getMilestoneAtIndex(i);
					final Date dueDate = milestone.getDueDate();

					if (dueDate == null || dueDate.before(iModel.getMinimum()) || dueDate.after(iModel.getMaximum())) {
						iLabels[i] = null;
					} else {
						final JLabel l = new JLabel();
						l.setIcon(iModel.getIconFor(i));
						l.setText(null);
						l.setToolTipText(Loc.translate(milestone.getName()));

						iLabels[i] = l;
						super.add(l);
					}
				}
			}
		}

		// Positions are computed lazily on the next paint.
		iDirty = true;
		revalidate();
		repaint();
	}

	/*
	 * recalculate all positions with a new, given size
	 */
	private void recalculate(final Dimension pDim) {
		super.setSize(pDim);
		recalculatePositions();
	}

	/*
	 * recalculate all positions (with respect to old state)
	 */
	private void recalculatePositions() {
		final Insets insets = getInsets();
		iContentRect.x = insets.left;
		iContentRect.y = insets.top;
		iContentRect.width = getSize().width - (insets.left + insets.right);
		iContentRect.height = getSize().height - (insets.top + insets.top);

		if (iModel == null || iModel.getValues() == null) {
			return;
		} else {
			int width = getSize().width - insets.left - insets.right;

			Date min = iModel.getMinimum();
			Date max = iModel.getMaximum();

			if (min != null && max != null) {
				// Pixels per millisecond. For example, 700 px over 7 days (604,800,000 ms) gives
				// 100 px per day.
				iUnitSize = ((double) width) / (max.getTime() - min.getTime());
				iMinPos = insets.left;
			}

			calculateRects();
			// The dirty flag is cleared only when there are values, so a model without values is
			// retried on every paint.
			iDirty = false;
		}
	}

	protected void calculateRects() {
		iWeekendRects = calculateWeekendRectangles();
		iRects = calculateBeamRectangles();
	}

	/**
	 * This walks from minimum to maximum in interval steps and shades each step that starts on a
	 * Saturday or Sunday. Segments lose 1 px to leave a gap, except the one clipped at maximum.
	 * For example, at 100 px/day a Saturday at x=200 gives [200, 99].
	 */
	private List<int[]> calculateWeekendRectangles() {
		// result.[x pos, width]
		List<int[]> ret = new ArrayList<>();

		int left = getInsets().left;

		GregorianCalendar start = new GregorianCalendar();
		start.setTime(iModel.getMinimum());
		GregorianCalendar endd = new GregorianCalendar();
		endd.setTime(iModel.getMaximum());

		boolean first = true;
		int weekend = 1;

		// These values are only set if the start date is on a weekend
		boolean left_partial = (start.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || start.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

		if (!left_partial) {
			weekend = 0;
		}

		// first left-over piece
		int old_pos = getHorizontalPositionForValue(iModel.getMinimum().getTime());

		// The first piece runs from minimum to the next interval boundary. It is kept only if
		// minimum falls on a weekend.
		start.setTimeInMillis(PL_TMSUtilities.calculateNextBegin(iModel.getInterval(), iModel.getMinimum()));

		// Clamping to the end with first=false keeps the last piece at full width and ends the
		// loop.
		if (start.after(endd)) {
			start = endd;
			first = false;
		}

		int pos = getHorizontalPositionForValue(start.getTimeInMillis());
		int w = pos - old_pos;

		if (weekend != 0) {
			int[] r = new int[] { old_pos, w - (first ? 1 : 0) };
			ret.add(r);
		}

		old_pos = pos;

		while (start.before(endd)) {
			weekend = 0;

			if (start.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || start.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				weekend = 1;
			}

			// advance by one interval unit
			switch (iModel.getInterval()) {
			case 1:
				start.add(Calendar.DATE, 1);
				break;
			case 2:
				start.add(Calendar.HOUR_OF_DAY, 1);
				break;
			case 0:
				start.add(Calendar.MONTH, 1);
				break;
			}

			first = true;

			if (start.after(endd)) {
				start = endd;
				first = false;
			}

			pos = getHorizontalPositionForValue(start.getTimeInMillis());
			w = pos - old_pos;

			if (weekend != 0) {
				int[] r = new int[] { old_pos, w - (first ? 1 : 0) };
				ret.add(r);
			}

			old_pos = pos;
		}

		return ret;
	}

	/**
	 * calculates the rectangles which are used to paint the beam, limited to the visible range
	 * 
	 * @return a list of all bar rectangles which are used to paint the beam
	 */
	private List<Rectangle> calculateBeamRectangles() {
		// The beam spans from job creation to job end (the last milestone's due date), clipped to
		// the visible range. It is split per interval the same way as the weekend pieces.
		List<Rectangle> ret = new ArrayList<>();

		if (iModel.getJobCreationDate() == null || iModel.getJobEndDate() == null) {
			return ret;
		}

		if (iModel.getJobCreationDate().after(iModel.getMaximum())) {
			// Job starts after the visible range
			return ret;
		}

		if (iModel.getJobEndDate().before(iModel.getMinimum())) {
			// Job ends before the visible range
			return ret;
		}

		Date begin = iModel.getJobCreationDate();

		// in case the creation date is older than the begin date of the view, we
		// must limit the view range
		if (iModel.getJobCreationDate().before(iModel.getMinimum())) {
			begin = iModel.getMinimum();
		}

		Date endd = iModel.getJobEndDate();

		if (iModel.getJobEndDate().after(iModel.getMaximum())) {
			endd = iModel.getMaximum();
		}

		int left = getInsets().left;
		// The track sits on the bottom edge. A height of 40 gives rows 34 to 38.
		int top = (int) getSize().getHeight() - getInsets().bottom - sTrackHeight - 1;
		int height = sTrackHeight;

		GregorianCalendar start = new GregorianCalendar();
		start.setTime(begin);
		GregorianCalendar end = new GregorianCalendar();
		end.setTime(endd);

		boolean first = true;

		int old_pos = getHorizontalPositionForValue(begin.getTime());

		start.setTimeInMillis(PL_TMSUtilities.calculateNextBegin(iModel.getInterval(), begin));

		if (start.after(end)) {
			start = end;
			first = false;
		}

		int pos = getHorizontalPositionForValue(start.getTimeInMillis());
		Rectangle r = new Rectangle(old_pos, top, pos - old_pos - (first ? 1 : 0), height);
		ret.add(r);

		old_pos = pos;

		while (start.before(end)) {
			// advance by one interval unit
			switch (iModel.getInterval()) {
			case 1:
				start.add(Calendar.DATE, 1);
				break;
			case 2:
				start.add(Calendar.HOUR_OF_DAY, 1);
				break;
			case 0:
				start.add(Calendar.MONTH, 1);
				break;
			}

			first = true;

			if (start.after(end)) {
				start = end;
				first = false;
			}

			pos = getHorizontalPositionForValue(start.getTimeInMillis());
			r = new Rectangle(old_pos, top, pos - old_pos - (first ? 1 : 0), height);
			ret.add(r);

			old_pos = pos;
		}

		return ret;
	}

	/**
	 * If the supplied value is before minimum, -1 will be returned.
	 * 
	 * @param pValue
	 *            a time value
	 * @return calculates the proper position for the given value and returns it
	 */
	protected int getHorizontalPositionForValue(final long pValue) {
		// This returns -1 before the minimum. Dates after the maximum are not clamped. It requires
		// iUnitSize and iMinPos from recalculatePositions. For example, with x=0 at the minimum
		// and 100 px/day, noon on day two gives 150.
		final Date min = iModel.getMinimum();

		if (pValue < min.getTime()) {
			return -1;
		}

		return (int) (iMinPos + Math.round(iUnitSize * ((double) pValue - min.getTime())));
	}

	/* ========================================= HELPER CLASSES ======================================= */

	/*
	 * runnable rebuilding the beam from scratch
	 */
	private class Rebuilder implements Runnable {
		/**
		 * This is queued with invokeLater so that adding and removing components happens on the
		 * event thread.
		 */
		@Override
		public void run() {
			rebuild();
		}
	}

	/*
	 * listener that repaints the beam when it's resized
	 */
	private class ComponentResizedHandler extends ComponentAdapter {
		@Override
		public void componentResized(final ComponentEvent pEvent) {
			// Only marks the positions stale. The next paint recomputes them.
			iDirty = true;
			repaint();
		}
	}
}
