/*
 * An options panel whose widgets are bound by key to a model holding location, cont.time,
 * cont.time.val and errwhennoout. It lays out a location combo, a timeout checkbox beside a
 * PL_TReminder, and an error checkbox. update copies model values into the widgets, and launch
 * writes the PL_TReminder value back. A property listener on the model enables or disables the
 * timeout controls and the error checkbox whenever cont.time is set through the model.
 */
package com.ralletor.bg.core.server.workflowtasks.jrl.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WF_TJRLOptionsPanel extends TGF_TAbstractOptionsPanel {

    static {
        // Registers the workflowtasks localization database once, when the class loads, before any
        // Loc.translate call in this class runs.
        Loc.addDatabase( "workflowtasks" );
    }
    /**
     * iModel is a field initializer further down; it is assigned after super returns and before
     * this body runs, so Build and the listener already see the cast model.
     */
    public WF_TJRLOptionsPanel() {
        super(new WF_TJRLOptionsModel());
        Build();
        iModel.addPropertyChangeListener( new PL1() );
    }
    private void  Build() {
        // The TGC_TTemplateText on key dummy is created only to obtain the jrl template name
        // passed to the location combo, and the component itself is never added to the panel.
        T_TName templlate = (new TGC_TTemplateText( iModel, "dummy" )).setTemplate( "jrl", true, true );
        Vector spouts = new Vector( 2 );
        spouts.addElement( "orig" );

        // The combo offers one predefined value, orig, shown under its translated caption.
        iLocation = new TGC_TSmartCombo( iModel, "location", spouts, new String[]{ Loc.translate( "jrl.val.orig" ) }, templlate );
        TGC_TLabel LOC = new TGC_TLabel( Loc.translate( "jrl.lab.loc" ) );
        LOC.setLabelFor( iLocation );
        JLabel LWT = new JLabel( Loc.translate( "jrl.lab.stpwt" ) );
        iCBQuitWaiting = new TGC_TCheckBox( iModel, Loc.translate( "jrl.cap.timeexc" ), "cont.time", false );
        iQuitWaitingWhen = new PL_TReminder( null, 1 );
        // TWQ groups the timeout checkbox with the PL_TReminder, which spans two rows to its
        // right; RecallQuitTimePanel later finds this panel as the checkbox's nearest JPanel
        // ancestor.
        JPanel TWQ = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weighty = 1.0;
        c.gridx = c.gridy = 0;
        TWQ.add( iCBQuitWaiting, c );
        c.weightx = 1.0;
        c.gridheight = 2;
        c.gridx = 1;
        TWQ.add( iQuitWaitingWhen, c );
        iErrWhenNoSel = new TGC_TCheckBox( iModel, Loc.translate( "jrl.cap.errnosel" ), "errwhennoout" );
        setLayout( new GridBagLayout() );
        // Column 0 holds right-aligned captions and column 1 the controls; rows 0 and 2 are
        // separators across both columns, row 1 holds the location, row 3 the timeout group and
        // row 4 the indented error checkbox, and row 5 is an empty filler with weighty 1 that
        // pushes everything up.
        c = new GridBagConstraints();
        c.insets.top += 4;
        c.insets.left += 6;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.gridx = 0;
        c.gridy = 1;
        add( LOC, c );
        c.gridy = 3;
        add( LWT, c );
        c.insets.right += 4;
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Starting from top 4, left 6 and right 4, the first separator gets bottom 10 and the
        // second also gets top 14; both extras are undone before the controls are added.
        c.insets.bottom += 10;
        c.gridy = 0;
        add( new JSeparator() , c );
        c.insets.top += 10;
        c.gridy = 2;
        add( new JSeparator() , c );
        c.insets.bottom -= 10;
        c.insets.top -= 10;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 1;
        add( iLocation, c );
        c.gridy = 3;
        add( TWQ, c );
        c.insets.left += 20;
        c.gridy = 4;
        add( iErrWhenNoSel, c );
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.gridy = 5;
        add( new JPanel(), c );
    }
    public void update() {
        try {
            iLocation.update();
            iCBQuitWaiting.update();
            // The PL_TReminder load has its own try, so a bad cont.time.val does not skip the
            // enable-state refresh and the error checkbox update that follow.
            try {
                iQuitWaitingWhen.Set( iModel.getOption( "cont.time.val" ) );
            } catch ( Throwable e ){
                e.printStackTrace();
            }
            RecallQuitTimePanel();
            iErrWhenNoSel.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void launch() {
        try {
            // The PL_TReminder value is written back explicitly here; the model's setOption fires
            // a change named cont.time.val, which PL1 ignores.
            iModel.setOption( "cont.time.val", iQuitWaitingWhen.Get() );
        } catch ( Throwable e ){
            e.printStackTrace();
        }
    }

    private class PL1 implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent ev) {
            String	name = ev.getPropertyName();
            if (name.equals( "cont.time" ) ) {
                RecallQuitTimePanel();
            }
        }
    }
    private void  RecallQuitTimePanel () {
        // Disables every component inside the checkbox's enclosing panel except the checkbox
        // itself, so the user can turn the timeout back on; the error checkbox follows the same
        // flag even when no ancestor is found.
        JPanel top = (JPanel)SwingUtilities.getAncestorOfClass( JPanel.class, iCBQuitWaiting );
        boolean b = iModel.IsQuitWaitingOn();
        if (top != null)
            SetEnabled( top, iCBQuitWaiting, b );
        iErrWhenNoSel.setEnabled( b );
    }
    /**
     * Recurses depth-first into JComponent children before setting each child's state; only the
     * dontTouch component itself is skipped, its children are still visited, and the match uses
     * equals.
     */
    private static void  SetEnabled (JComponent component, JComponent dontTouch, boolean b) {
        Component[] comps = component.getComponents();
        for (int i=0; i<comps.length; i++) {
            if (comps[i] instanceof JComponent)
                SetEnabled( (JComponent)comps[i], dontTouch, b );
            if (!comps[i].equals( dontTouch ))
                comps[i].setEnabled( b );
        }
    }

    private WF_TJRLOptionsModel iModel = (WF_TJRLOptionsModel)getModel();
    private TGC_TSmartCombo iLocation;
    private TGC_TCheckBox iErrWhenNoSel, iCBQuitWaiting;
    private PL_TReminder iQuitWaitingWhen;
}
