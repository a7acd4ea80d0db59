/*
 * Edits a point's polling interval and optional daily inactive period. The constructor builds a
 * spinner and a checkbox-controlled pair of time fields. setPoint loads values from a BUC_TPoint
 * or shows defaults, and getPollInterval and getIdleTimes return the edited values in the form the
 * point stores them. Whether the interval is in seconds or minutes is read once from the config
 * server and cached in a static shared by every instance. That unit sets the spinner minimum, the
 * unit label and the sign of the returned interval.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TSpinner;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTimeTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * options panel with most common point options. Currently providing following options:
 * <ul>
 *     <li>poll interval</li>
 *     <li>inactive periode</li>
 * </ul>
 */
public class UPLC_TPointOptionsPanel extends UPLC_TAbstractPointPanel
{
    /**
     * Used as the spinner minimum in seconds mode, and as the value shown when no point is loaded,
     * in whichever unit is configured.
     */
    private final static int DEFAULT_POLL_INTERVAL = 5;
    /**
     * Fallback when the point has no positive interval: 2 in minutes mode, or 2 * 60 = 120 in
     * seconds mode.
     */
    private final static int DEFAULT_POLL_INTERVAL2 = 2;
    /**
     * Cached polling unit shared by all instances; null means not yet fetched, and only the value
     * "s" selects seconds.
     */
    private static String sPollingUnit = null;
    // 
    private boolean iPollUnitSeconds = false;
    //
    private BG_TSpinner iPollInterval = null;
    private BG_TCheckBox iInactiveBetween = null;
    private BG_TTimeTextField iInactiveBetweenBeginTime = null;
    private BG_TTimeTextField iInactiveBetweenEndTime = null;
    /**
     * Holds both time fields and the separator label between them; its enabled state follows the
     * checkbox.
     */
    private BG_TParameterBox iInactiveBetweenPanel = null;
    //
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    
    /**
     * build reads the proxy provider kept by the base class, so the super call must come first.
     */
    public UPLC_TPointOptionsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aParameterGroup)
    {
        super(aProxyProvider);
        build(aParameterGroup);
    }

    @Override
    public void setPoint(BUC_TPoint aPoint)
    {
        if (aPoint != null)
        {
            int theInterval = getPollInterval(aPoint);
            boolean theInactiveBetweenState = getInactivePeriodEnabled(aPoint);
            Date theInactiveBetweenPeriod[] = getInactivePeriod(aPoint);
            //
            iPollInterval.setValue(theInterval);
            iInactiveBetween.setSelected(theInactiveBetweenState);
            // Swing's setSelected fires no action event, so the time panel's enabled state is
            // synced here explicitly.
            iInactiveBetweenPanel.setEnabled(theInactiveBetweenState);
            // getInactivePeriod always returns two dates, falling back to the current time, so
            // both indexes exist.
            iInactiveBetweenBeginTime.setTime(theInactiveBetweenPeriod[0]);
            iInactiveBetweenEndTime.setTime(theInactiveBetweenPeriod[1]);
        }
        else
        {
            // Without a point, defaults are shown: 5 in the configured unit, no inactive period,
            // and both times set to now.
            iPollInterval.setValue(DEFAULT_POLL_INTERVAL);
            iInactiveBetween.setSelected(false);
            iInactiveBetweenBeginTime.setTime(new Date());
            iInactiveBetweenEndTime.setTime(new Date());
        }
    }


    public int getPollInterval()
    {
        // The spinner holds a SpinnerNumberModel with int bounds, so its value is an Integer.
        int result = (Integer) iPollInterval.getValue();

        // For example, a spinner value of 30 in seconds mode is returned as -30, while 30 in
        // minutes mode is returned as 30.
        if (iPollUnitSeconds)
        {
            // a negative value codes the unit as seconds for upload centre
            result = -result;
        }
        
        return result;
    }


    public String getIdleTimes()
    {
        // Returns both times as HH:mm joined by a single space, the format getInactivePeriod
        // splits; for example, 08:00 and 17:30 give "08:00 17:30". Returns null when the checkbox
        // is off.
        if (iInactiveBetween.isSelected())
        {
            String theResult = null;

            try
            {
                theResult = TIME_FORMAT.format(iInactiveBetweenBeginTime.getTime()) + " " + TIME_FORMAT.format(iInactiveBetweenEndTime.getTime());
            }
            catch (Exception e)
            {
                // If formatting throws, the trace is printed and null is returned, the same result
                // as a disabled period.
                e.printStackTrace();
            }
            
            return theResult;
        }
        else return null;
    }


    /**
     * Performs no checks; the spinner model already bounds the interval.
     */
    public boolean isValidOptions()
    {   
        return true;
    }


    /**
     * build the options panel
     */
    private void build(BG_TParameterGroup aParameterGroup)
    {
        // The unit must be known before the spinner is created, because it decides the minimum and
        // the label.
        iPollUnitSeconds = isPollingIntervalInSeconds(iProxyProvider);
        int theMinValue = iPollUnitSeconds ? DEFAULT_POLL_INTERVAL: 1;
        iPollInterval = new BG_TSpinner();
        // Range runs from theMinValue to 999 in steps of 1 and starts at the minimum: 5..999
        // seconds or 1..999 minutes.
        iPollInterval.setModel(new SpinnerNumberModel(theMinValue, theMinValue, 999, 1)); // limit to 3 digits ...
        iPollInterval.setHorizontalAlignment(SwingConstants.TRAILING);
       
        //
        iInactiveBetween = new BG_TCheckBox(Loc.translate("upl.point.inactivebetween"));
        iInactiveBetween.setOpaque(false);
        iInactiveBetween.setSelected(false);
        // Each user click on the checkbox enables or disables the time fields through
        // InactiveBetweenActionHandler.
        iInactiveBetween.addActionListener(new InactiveBetweenActionHandler());
    
        
        //
        iInactiveBetweenBeginTime = new BG_TTimeTextField();
        iInactiveBetweenEndTime = new BG_TTimeTextField();

        // poll interval
        BG_TParameterBox theIntervalBox = new BG_TParameterBox();
        theIntervalBox.add(iPollInterval);
        theIntervalBox.add(Box.createHorizontalStrut(5));
        JLabel theLabel = new JLabel(iPollUnitSeconds ? Loc.translate("upl.point.seconds"): Loc.translate("upl.point.minutes"));
        theIntervalBox.add(theLabel);

        // inactive periode
        // ---------------------
        BG_TParameterBox theInactiveBox = new BG_TParameterBox();
        iInactiveBetweenPanel = new BG_TParameterBox();
        iInactiveBetweenPanel.add(new BG_TTimeTextFieldPane(iInactiveBetweenBeginTime));
        iInactiveBetweenPanel.add(Box.createHorizontalStrut(5));
        theLabel = new JLabel(Loc.translate("upl.point.and"));
        iInactiveBetweenPanel.add(theLabel);
        iInactiveBetweenPanel.add(Box.createHorizontalStrut(5));
        iInactiveBetweenPanel.add(new BG_TTimeTextFieldPane(iInactiveBetweenEndTime));
        // Starts disabled to match the unchecked checkbox.
        iInactiveBetweenPanel.setEnabled(false);

        theInactiveBox.add(iInactiveBetween);
        theInactiveBox.add(iInactiveBetweenPanel);
        
        //
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        // Each row pairs its editor box with a caption label and joins the caller's parameter
        // group.
        this.add(new BG_TParameterContainer(aParameterGroup, theIntervalBox, new JLabel(Loc.translate("upl.point.checkevery"))));
        this.add(new BG_TParameterContainer(aParameterGroup, theInactiveBox, new JLabel(Loc.translate("upl.point.schedule"))));
    }
   

    // return the polling interval of the point in the configured unit (seconds or minutes).
    private int  getPollInterval(final BUC_TPoint aPoint)
    {
        if (iPollUnitSeconds)
        {
            // Seconds mode reads the point's seconds field and minutes mode reads its minutes
            // field. A value of zero or less falls back, so 0 seconds gives 2 * 60 = 120.
            return aPoint.getPollIntervalSeconds() > 0 ? aPoint.getPollIntervalSeconds(): DEFAULT_POLL_INTERVAL2 * 60;
        }
        else
        {
            return aPoint.getPollInterval() > 0 ? aPoint.getPollInterval(): DEFAULT_POLL_INTERVAL2;
        }
    }
    
    
    private boolean getInactivePeriodEnabled(final BUC_TPoint aPoint)
    {
        // A non-null idle times string means an inactive period is set.
        return aPoint.getIdleTimes() != null;
    }


    private Date[] getInactivePeriod(final BUC_TPoint aPoint)
    {
        // Both dates start at the current time, so callers get two entries even when nothing is
        // set or parsing fails.
        Date theResult[] = new Date[2];
        theResult[0] = new Date();
        theResult[1] = new Date();
 
        String theIdleTimes = getInactivePeriodEnabled(aPoint) ? aPoint.getIdleTimes(): null;
        if (theIdleTimes != null)
        {
            try
            {
                // Expects two HH:mm tokens separated by one space, as written by getIdleTimes.
                // With only one token, the first is parsed and the second stays at now.
                String theDefaultArray[] = theIdleTimes.split(" ");
                theResult[0] = TIME_FORMAT.parse(theDefaultArray[0]);
                theResult[1] = TIME_FORMAT.parse(theDefaultArray[1]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return theResult;
    }


    private static boolean isPollingIntervalInSeconds(final PL_TProxyProvider aProxyProvider)
    {
        if (sPollingUnit == null)
        {
            try
            {
                // Preset before the lookup so that, if Get throws, "min" stays cached and the
                // server is not asked again. A null result resets the cache, and the next call
                // retries.
                sPollingUnit = "min"; // if option is not available ... use the default (minutes)
                sPollingUnit = (String) aProxyProvider.GetConfigServerProxy().Get("/Servers/UploadCenter/Properties/buc.polling.unit");
            }
            catch (CFS_TProxy.CFS_EValueNotSet e)
            {
                // if option is not available ... use the default (minutes)
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Any value other than "s", including "min", means minutes.
        return "s".equals(sPollingUnit);
    }
    
    /**
     * Keeps the time fields' enabled state in step with the checkbox on each user click.
     */
    public class InactiveBetweenActionHandler implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            iInactiveBetweenPanel.setEnabled(iInactiveBetween.isSelected());
        }
    }
}
