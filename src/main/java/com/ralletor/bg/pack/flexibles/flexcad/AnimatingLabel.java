/*
 * Label that cycles through an array of icons on a Swing timer, moving one icon per tick and
 * wrapping from the last icon to the first.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

public class AnimatingLabel extends JLabel implements ActionListener {
    private Timer iTimer;
    private Icon[] iIcons;
    private int iCurrent;
    private int iDelay;

    public AnimatingLabel(Icon[] iIcons, int iDelay) {
        super();
        this.iIcons = iIcons;
        this.iDelay = iDelay;
        iCurrent = 0;

        // The array must not be empty; the first icon appears at once.
        setIcon(this.iIcons[iCurrent]);
        iTimer = new Timer(this.iDelay, this);
    }

    public void reset() {
        // Only the index is reset; the next tick shows the second icon, not the first.
        iCurrent = 0;
    }

    public void setAnimating( boolean aStart )
    {
        if ( aStart )
            iTimer.start();
        else
            iTimer.stop();
    }


    public void actionPerformed( ActionEvent e )
    {
        iCurrent = (iCurrent + 1) % iIcons.length;
        setIcon(iIcons[iCurrent]);
        // Restarting makes the timer wait a full delay again before the next tick.
        iTimer.restart();
    }
}
