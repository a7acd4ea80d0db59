/*
 * Draws a timeline header for a table: one shared renderer panel holds an inner beam that turns a
 * four-slot value array into date and day labels. The labels sit at pixel positions proportional
 * to time. setValues or refresh first computes the step dates and their x positions, then rebuilds
 * the child labels. paint moves those labels next to their positions, places a today icon, and
 * draws gray separator lines over them. A resize schedules a new refresh on the event thread, so
 * positions follow the width.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

//--- Render the header
@SuppressWarnings({"serial", "unchecked"})
public class PL_TMSBeamHeaderRenderer
    extends JPanel
    implements TableCellRenderer
{
    //--- Graphical settings
    private static final Color      GRAY = new Color(212, 212, 212);
    private static final Color      DARK_GRAY = new Color(89, 89, 89);
    // Also fixes the header height: both size methods add this icon's height below the 30 pixels
    // of label rows.
    private static final BG_TImageIcon   ICON_TODAY = BG_TImageIcon.LoadImageFor("timeline_today");

    //--- Components
    private AlignedHeaderBeam       iBeam = null;

    //--- Constructor
    public PL_TMSBeamHeaderRenderer()
    {
        super();
        setOpaque(true);

        //-- Setup ui
        setLayout(new GridBagLayout());
        //--
        GridBagConstraints jUIConstraints = new GridBagConstraints();
        jUIConstraints.insets = new Insets(0, 0, 0, 0);
        jUIConstraints.weightx = 1.0;
        // The beam fills the renderer in both directions and takes all spare width.
        jUIConstraints.fill = GridBagConstraints.BOTH;
        iBeam = new AlignedHeaderBeam();
        add(iBeam, jUIConstraints);
        super.setBackground(Color.white);
        iBeam.setBackground(Color.white);
    }

    //--- Update the cell renderer
    public Component getTableCellRendererComponent(JTable aTable,
                                                   Object aValue,
                                                   boolean aIsSelected,
                                                   boolean aHasFocus,
                                                   int aRow,
                                                   int aColumn)
    {
        // The same panel is returned for every cell, whatever the table, value or position; its
        // content comes only from setValues, so every header cell shows the same beam.
        return this;
    }

    //--- Pass in parameter
    public void setValues(Object[] aValues)
    {
        iBeam.setValues(aValues);
    }

    //--- Update the beam
    public void refresh()
    {
        iBeam.refresh();
    }

    //--- The beam
    private class AlignedHeaderBeam
        extends JPanel
    {
        //--- Internal parameters
        private Rectangle      iContentRect        = null;
        /**
         * Set by rebuild so the next paint recomputes positions once the new labels exist; cleared
         * at the end of recalculate.
         */
        private boolean        iDirty              = false;
        /**
         * Read as: [0] a Short interval code (0 month, 1 day, 2 hour), [1] today's Date, [2] the
         * first Date and [3] the last Date of the range.
         */
        private Object[]       iValues             = null;
        private int            iMinPos;
        /**
         * getHorizontalPositionForValue maps a time to iMinPos plus the elapsed milliseconds times
         * this pixels-per-millisecond factor.
         */
        private double         iUnitSize;
        /**
         * Step dates and their x positions, filled together by calculateValues so index i matches
         * in both; the label arrays use the same indexes.
         */
        private Vector<GregorianCalendar> iDates = new Vector<GregorianCalendar>();
        private Vector<Integer>     iLines = new Vector<Integer>();
        private JLabel[]       iDateLabs = null;
        private JLabel[]       iDetailLabs = null;
        private JLabel         iLToday = null;

        //-- Constructor
        public AlignedHeaderBeam()
        {
            super();
            setOpaque(true);
            iContentRect = new Rectangle();
            //--
            addComponentListener(new ComponentHandler());
        }

        //-- Pass in parameter
        public void setValues(Object[] aValues)
        {
            iValues = aValues;
            //--
            refresh();
        }

        //-- Repaint the component
        public void refresh()
        {
            //-- Recalculated and rebuild
            recalculate();
            // rebuild reads iDates, so the recalculation must run first or the labels would follow
            // the previous range.
            rebuild();
        }

        //-- Calculate the insets of this component
        @Override
        public Insets getInsets()
        {
            // Always zero, so iMinPos becomes 0 and the content rectangle covers the whole beam.
            return new Insets(0, 0, 0, 0);
        }

        //-- Paint the component
        @Override
        public void paint(Graphics aGraphics)
        {
            // Until a rebuild has created labels, nothing is drawn, not even the background.
            if (iDateLabs==null)
                return;
            //--
            if (!aGraphics.getClipBounds().intersects(iContentRect)||iDirty) {
                // Positions are recomputed after a rebuild, or when the area being repainted
                // misses the content area.
                recalculate();
            }
            //--
            for (int i=0; i<iLines.size(); i++) {
                int jXPos = iLines.get(i);
                //--
                JLabel jLab = iDateLabs[i];
                if (jLab!=null) {
                    // Labels sit 4 pixels right of their step position; date labels go on the top
                    // row and detail labels 15 pixels lower.
                    jLab.setLocation(new Point(jXPos+4, getInsets().top));
                }
                //--
                if (iDetailLabs!=null) {
                    jLab = iDetailLabs[i];
                    if (jLab!=null) {
                        jLab.setLocation(new Point(jXPos+4, getInsets().top+15));
                    }
                }
            }
            //-- Locate today
            int jXPos = getHorizontalPositionForValue(((Date) iValues[1]).getTime(), false)-ICON_TODAY.getIconWidth()/2;
            // The today icon is centred on today's x position and rests on the bottom edge; a
            // negative position, such as the -1 returned for a time before the first date, leaves
            // the icon where it was.
            if (iLToday!=null && jXPos>=0) {
                iLToday.setLocation(new Point(jXPos, (getHeight()-ICON_TODAY.getIconHeight())-getInsets().bottom));
            }
            //--
            super.paint(aGraphics);
            //--
            aGraphics.setColor(GRAY);
            // Lines are drawn after super.paint so they lie over the children, and the first step,
            // at the left edge, gets none. A step with a date label gets a line through both rows
            // (0 to 30); otherwise it gets only the lower part (15 to 30) when detail labels
            // exist. That check is on the array, so steps without their own detail label, such as
            // odd hours, still get the short line.
            for (int i=1; i<iLines.size(); i++) {
                int jXLine = iLines.get(i);
                if (iDateLabs[i]!=null) {
                    aGraphics.drawLine(jXLine, 0, jXLine, 30);
                }
                else if (iDetailLabs!=null) {
                    aGraphics.drawLine(jXLine, 15, jXLine, 30);
                }
            }
        }

        //-- Calculate the minimum size
        @Override
        public Dimension getMinimumSize()
        {
            Dimension jD = super.getMinimumSize();
            //--
            jD.width = Math.min(400, jD.width);
            jD.height = getInsets().top+getInsets().bottom;
            //--
            jD.height += ICON_TODAY.getIconHeight();
            jD.height += 30;
            //--
            return jD;
        }

        //-- Calculate the preferred size
        @Override
        public Dimension getPreferredSize()
        {
            // Keeps the parent's preferred width but uses the same height as getMinimumSize.
            Dimension jD = super.getPreferredSize();
            //--
            jD.height = getInsets().top+getInsets().bottom;
            //--
            jD.height += ICON_TODAY.getIconHeight();
            jD.height += 30;
            //--
            return jD;
        }

        //-- Calculate the internal stuff
        private void recalculate()
        {
            if (iValues==null)
                return;
            //--
            Insets jInsets = getInsets();
            iContentRect.x = jInsets.left;
            iContentRect.y = jInsets.top;
            iContentRect.width  = getSize().width - (jInsets.left + jInsets.right);
            iContentRect.height = getSize().height - (jInsets.top + jInsets.bottom);
            //-- Set the sizes
            Date jFirst = ((Date) iValues[2]);
            Date jLast  = ((Date) iValues[3]);
            // If either end is missing, the previous unit size and positions are kept.
            if (jFirst!=null&&jLast!=null) {
                // The span is in milliseconds. For example, a 700-pixel width over 7 days
                // (604,800,000 ms) gives about 0.00000116 pixels per ms, so a date 3 days in lands
                // at x 300.
                long jDays = jLast.getTime()-jFirst.getTime();
                double jPixelSize = (double) iContentRect.width;
                iUnitSize = jPixelSize/jDays;
                iMinPos = jInsets.left;
            }
            //--
            calculateValues(jInsets);
            //--
            iDirty = false;
        }

        //-- Rebuild the labels
        private void rebuild()
        {
            // All children are removed first, so a null value array leaves an empty beam.
            super.removeAll();
            if (iValues==null)
                return;
            //--
            Date jToday = (Date) iValues[1];
            Date jFirst = (Date) iValues[2];
            Date jLast  = (Date) iValues[3];
            short jInterval = ((Short) iValues[0]).shortValue();
            //-- Add the labels
            if (jFirst!=null&&jLast!=null) {
                // Interval 2 gets hour labels; every other code, month and day alike, gets
                // day-style labels, with the Monday-only form above 14 steps.
                switch (jInterval) {
                    case 2: // hour interval
                        createHourLabels();
                        break;
                    default:
                        if (iDates.size()>14) {
                            createLimitedDateLabels();
                        }
                        else {
                            createAllDateLabels();
                        }
                }
                //-- Add today
                if (jToday.before(jFirst)||jToday.after(jLast)) {
                    // When today lies outside the range there is no icon, and paint skips placing
                    // it.
                    iLToday = null;
                }
                else {
                    iLToday = new JLabel();
                    iLToday.setText(null);
                    iLToday.setIcon(ICON_TODAY);
                    add(iLToday);
                }
            }
            //--
            iDirty = true;
            revalidate();
            repaint();
        }

        //-- Create the hour label (only every second hour is labelled)
        private void createHourLabels()
        {
            //--
            iDetailLabs = new JLabel[iDates.size()];
            iDateLabs = new JLabel[iDates.size()];
            // Steps by two, so only even indexes get a time label and odd entries stay null; only
            // index 0 also gets the full date string.
            for (int i=0; i<iDates.size(); i++, i++) {
                GregorianCalendar jGreg = iDates.get(i);
                if (i==0) {
                    iDateLabs[i] = new JLabel(PL_TMSUtilities.createDateString(jGreg));
                    iDateLabs[i].setForeground(DARK_GRAY);
                    add(iDateLabs[i]);
                }
                iDetailLabs[i] = new JLabel(DateFormat.getTimeInstance(DateFormat.SHORT).format(jGreg.getTime()));
                iDetailLabs[i].setForeground(DARK_GRAY);
                add(iDetailLabs[i]);
            }
        }

        //-- Create the date labels
        private void createAllDateLabels()
        {
            //--
            iDateLabs = new JLabel[iDates.size()];
            iDetailLabs = new JLabel[iDates.size()];
            for (int i=0; i<iDates.size(); i++) {
                GregorianCalendar jGreg = iDates.get(i);
                // Fewer than 14 steps use the long date string; exactly 14 takes the short form,
                // and rebuild sends at most 14 steps here.
                if (iDates.size()<14) {
                    iDateLabs[i] = new JLabel(PL_TMSUtilities.createDateString(jGreg));
                }
                else {
                    iDateLabs[i] = new JLabel(PL_TMSUtilities.createShortDateString(jGreg));
                }
                iDateLabs[i].setForeground(DARK_GRAY);
                add(iDateLabs[i]);
                iDetailLabs[i] = new JLabel(PL_TMSUtilities.getDayLongLocalization(jGreg.get(GregorianCalendar.DAY_OF_WEEK)));
                iDetailLabs[i].setForeground(DARK_GRAY);
                add(iDetailLabs[i]);
            }
        }

        //-- Create limited label for a small interval
        private void createLimitedDateLabels()
        {
            //--
            iDetailLabs = new JLabel[iDates.size()];
            iDateLabs = new JLabel[iDates.size()];
            for (int i=0; i<iDates.size(); i++) {
                GregorianCalendar jGreg = iDates.get(i);
                //--
                if (jGreg.get(GregorianCalendar.DAY_OF_WEEK)==GregorianCalendar.MONDAY) {
                    iDateLabs[i] = new JLabel(PL_TMSUtilities.createDateString(jGreg));
                    iDateLabs[i].setForeground(DARK_GRAY);
                    add(iDateLabs[i]);
                }
                //--
                iDetailLabs[i] = new JLabel(PL_TMSUtilities.getDayShortLocalization(jGreg.get(GregorianCalendar.DAY_OF_WEEK)));
                iDetailLabs[i].setForeground(DARK_GRAY);
                add(iDetailLabs[i]);
            }
        }

        //-- Calculate the horizontal position for a certain date
        private int getHorizontalPositionForValue(long aDate, boolean aLocateTop)
        {
            Date jFirst = (Date) iValues[2];
            // A time before the first date returns -1 as an out-of-range marker.
            if (aDate<jFirst.getTime())
                return -1;
            //--
            double jPixelSize = (double) aDate-jFirst.getTime();
            // Example: with iMinPos 0, iUnitSize 0.001 and a time 250,000 ms after the first date,
            // the result is x 250.
            return (int) ((iMinPos+Math.round(iUnitSize*jPixelSize)));
        }

        //-- Calculate all the dates
        private void calculateValues(Insets aInsets)
        {
            short jInterval = ((Short) iValues[0]).shortValue();
            Date jFirst = (Date) iValues[2];
            Date jLast  = (Date) iValues[3];
            //-- Set the sizes
            if (jFirst==null||jLast==null)
                return;
            //--
            iDates.clear();
            iLines.clear();
            GregorianCalendar jGreg = new GregorianCalendar();
            jGreg.setTime(jFirst);
            int jXPos = getHorizontalPositionForValue(jFirst.getTime(), false);
            GregorianCalendar jGLast = new GregorianCalendar();
            jGLast.setTime(jLast);
            // Steps run from the first date up to, but not including, the last. For example, a day
            // interval from one midnight to the same time seven days later gives 7 steps.
            while (jGreg.before(jGLast)) {
                iLines.add(jXPos);
                iDates.add((GregorianCalendar) jGreg.clone());
                //--
                switch (jInterval) {
                    case 0: // month interval
                        jGreg.add(GregorianCalendar.MONTH, 1);
                        break;
                    case 1: // day interval
                        jGreg.add(GregorianCalendar.DATE, 1);
                        break;
                    case 2: // hour interval
                        jGreg.add(GregorianCalendar.HOUR_OF_DAY, 1);
                        break;
                    default:
                        System.out.println("No interval found");
                }
                //--
                jXPos = getHorizontalPositionForValue(jGreg.getTimeInMillis(), false);
            }
        }

        //-- Component listener
        private class ComponentHandler
            extends ComponentAdapter
        {
            public void componentResized(ComponentEvent e)
            {
                // The refresh waits on the event queue, so it runs after the resize has finished
                // and reads the new size.
                SwingUtilities.invokeLater(new Refresher());
            }
        }

        //-- Refresher
        private class Refresher
            implements Runnable
        {
            public void run()
            {
                refresh();
            }
        }
    }
}
