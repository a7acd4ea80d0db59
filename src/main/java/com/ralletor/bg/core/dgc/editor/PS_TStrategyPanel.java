/*
 * Shows one curve row per ink of a press-sync strategy under a header row, and keeps the strategy
 * object in step with edits made in those rows. createPanel builds the rows and a map from ink to
 * row. Row change events arrive in PressSyncCurveChangedHandler, which writes the edited curve
 * back into mStrategy, re-checks its validity and notifies this panel's listeners.
 * setSeparationTable rebuilds everything for a new strategy, while updateChangedCurves only swaps
 * new curves into the existing rows. Row selection is read and set through the
 * PS_ICurveGraphSelector methods.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Displays Curves of Strategy.
 *
 */
class PS_TStrategyPanel extends JPanel implements PS_ICurveGraphSelector {
	
    /**
     * Source of the process-ink flag used when selecting rows; it is also passed to every curve
     * row.
     */
    private PS_TCMSProxy				mCMS;
    
    /**
     * Object returned by clone() on the strategy last given; handler edits and getStrategy both
     * use this object.
     */
    private PSC_TPressSyncStrategy		mStrategy;
    
    /**
     * One curve row per ink of mStrategy, filled by createPanel; copyAndSetStrategy,
     * CheckValidCurves and isInkChecked expect an entry for every ink they look up.
     */
    private HashMap<PSC_TInk,PS_TPressSyncCurvePanel> mCurvePanels;
    /**
     * ChangeListeners notified by fireChange after the strategy changes.
     */
    private EventListenerList			mListeners	= new EventListenerList();
    
    /**
     * Red status label placed below the rows; createPanel creates it with empty text.
     */
    private JLabel 						mErrorStatusInfo;
    private boolean 					mHasCheckbox;
    private Color						mBackColor;

    /**
     * Passed to each curve row as its flexible-slope setting.
     */
    private boolean						mFlexiblePressSyncEnabled;

    /**
     * Create curves panel.
     *
     * @param strategy - strategy whose curves are displayed
     * @param backcolor - color of component background
     */
    public PS_TStrategyPanel(PS_TCMSProxy cms, PSC_TPressSyncStrategy strategy, boolean _allowFlexibleSlope, boolean hasCheckbox, Color backcolor)
    {
        this.mCMS				= cms;
        this.mFlexiblePressSyncEnabled	= _allowFlexibleSlope;
        this.mHasCheckbox		= hasCheckbox;
        this.mBackColor			= backcolor;

        this.setBackground(mBackColor);

        // All fields the rows need must be set before this call, since createPanel hands them to
        // each PS_TPressSyncCurvePanel.
        createPanel(strategy);
    }

    private void createPanel(PSC_TPressSyncStrategy strategy)
    {
        // Clears earlier children so that a repeated call through setSeparationTable does not
        // stack a second layout under the first.
        removeAll();

        // Set new strategy
        this.mStrategy	= (PSC_TPressSyncStrategy)strategy.clone();

        // Inks
        PSC_TInk[] inks	= mStrategy.getInks();

        // Create map for PS_TPressSyncCurvePanel
        this.mCurvePanels	= new HashMap<PSC_TInk, PS_TPressSyncCurvePanel>(inks.length);

        // Create components for all curves
        Dimension maxLabelSize	= new Dimension( 0, 0 );

        // Order matters in this loop: a row must be put into mCurvePanels before CheckValidCurves,
        // which looks that row up by ink.
        for (PSC_TInk ink : inks)
        {
            PSC_TPressSyncCurve pressSyncCurve = mStrategy.getPressSyncCurve(ink);

            PS_TPressSyncCurvePanel pressSyncCurvePanel	= new PS_TPressSyncCurvePanel(mCMS, ink, pressSyncCurve, this.mFlexiblePressSyncEnabled, mHasCheckbox, mBackColor);
            pressSyncCurvePanel.setEnabled( false );

            Dimension labelSize	= pressSyncCurvePanel.getInkLabel().getPreferredSize();
            // Keeps the whole preferred size of the widest ink label; for example, widths 60, 95
            // and 80 leave the 95-wide size.
            if( labelSize.width > maxLabelSize.width ) maxLabelSize = labelSize;

            // Each row gets its own handler bound to its ink, so an event tells the strategy which
            // curve to replace.
            pressSyncCurvePanel.addChangeListener( new PressSyncCurveChangedHandler( ink ) );

            mCurvePanels.put(ink, pressSyncCurvePanel);
            
            CheckValidCurves(ink);
        }

        // Caps the shared label width so that one long ink name cannot widen the column, e.g. 150
        // becomes 120.
        if( maxLabelSize.width > 120 ) maxLabelSize.width = 120;

        // Panel displaying texts
        JPanel headline		= new JPanel();
        headline.setOpaque( false );
        headline.setLayout(new BoxLayout(headline, BoxLayout.X_AXIS));

        if( mHasCheckbox )
        {
            // Toggle button: if any row is selected it clears all selections, otherwise it selects
            // the process-ink rows.
            JButton showInks	= new JButton( PS_ManageCurveSetsPanel.kSingleCurveIcon );
            showInks.setMargin( new Insets(2,2,2,2) );
            showInks.setToolTipText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.psstrategytable.showgraph_ttp" ) );
            showInks.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Graph is currently not created, do nothing
                    if( mCurvePanels == null )
                        return;

                    if (hasAnInkSelected())
                        clearSelectedInks();
                    else
                        setProcessInksSelected();
                }} );
            // Sizes the button to its minimum so it stays as small as the icon and margin allow.
            showInks.setPreferredSize( showInks.getMinimumSize() );
            headline.add(showInks);
            headline.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        
        JLabel labelColorSeparation	= new JLabel( Loc	.translate( "dgceditor.prsync.manageCurveSetDiag.colseparation" ) );
        // The header's separation column gets the same fixed width as the ink labels, so its text
        // lines up over them.
        labelColorSeparation.setMinimumSize( maxLabelSize );
        labelColorSeparation.setPreferredSize( maxLabelSize );
        labelColorSeparation.setMaximumSize( maxLabelSize );
        headline.add(labelColorSeparation);
        headline.add(Box.createHorizontalStrut(5));
        headline.add(new JLabel( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.colcurvename" ) ));
        headline.add(Box.createHorizontalGlue());

        // Create graphs
        JPanel content	= new JPanel();
        content.setOpaque( false );
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // Add elements to panel
        for (PSC_TInk ink : inks)
        {
            // Labels get the shared size only here, because the width is known only once the first
            // loop has seen every label.
            mCurvePanels.get(ink).getInkLabel().setMinimumSize( maxLabelSize );
            mCurvePanels.get(ink).getInkLabel().setPreferredSize( maxLabelSize );
            content.add( mCurvePanels.get( ink ) );
            content.add(Box.createRigidArea(new Dimension(0,5)));
        }

        JScrollPane scrollPane	= new JScrollPane( content );
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane .HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane	.VERTICAL_SCROLLBAR_AS_NEEDED );
        scrollPane.setBorder( BorderFactory.createEmptyBorder() );
        scrollPane.setPreferredSize(new Dimension(500, 240));

        setOpaque( false );
        setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );

        // Assemble components
        add(headline);

        add(Box.createRigidArea(new Dimension(0,5)));
        add(new PS_TEntrySeparator());
        add(Box.createRigidArea(new Dimension(0,5)));

        add(scrollPane);

        this.mErrorStatusInfo = new JLabel( "" );
        this.mErrorStatusInfo.setForeground( Color.RED );
        this.add( mErrorStatusInfo );

        this.add(Box.createVerticalGlue());

        // The finished panel starts with just the process-ink rows selected.
        setProcessInksSelected();
    }

    /**
     * True as soon as one row reports its graph selected; false when there are no rows or none is
     * selected.
     */
    public boolean hasAnInkSelected()
    {
        if (mCurvePanels == null)
            return false;

        for (PSC_TInk ink : this.mCurvePanels.keySet())
        {
            PS_TPressSyncCurvePanel curvePanel = mCurvePanels.get(ink);
            if (curvePanel.isGraphSelected())
                return true;
        }
        return false;
    }

    public void clearSelectedInks()
    {
        // Graph is currently not created, do nothing
        if( mCurvePanels == null )
            return;
        
        for (PSC_TInk ink : this.mCurvePanels.keySet())
        {        
            PS_TPressSyncCurvePanel curvePanel = mCurvePanels.get(ink);
            // Map iteration order is unspecified, so rows are updated in no fixed order.
            curvePanel.setGraphSelected(false);
            curvePanel.fireChange( false );
        }
        
    }

    public void setProcessInksSelected()
    {
        // Graph is currently not created, do nothing
        if( mCurvePanels == null )
            return;
        
        for (PSC_TInk ink : this.mCurvePanels.keySet())
        {
            // Select only process inks
            PS_TPressSyncCurvePanel curvePanel = mCurvePanels.get(ink);
            // Selection is set exactly to the process-ink flag from mCMS, so spot-ink rows are
            // deselected rather than left as they were.
            curvePanel.setGraphSelected( mCMS.getCMSInk( ink ).isProcessInk() );
            curvePanel.fireChange( false );
        }
    }


    /**
     * Reports the preferred width with the inherited minimum height, e.g. preferred 520x300 and
     * minimum 100x150 give 520x150. If the inherited minimum is null, the preferred size is
     * returned as is.
     */
    public Dimension getMinimumSize()
    {
        Dimension dminSize	= this.getPreferredSize();

        Dimension minSize	= super.getMinimumSize();
        if( minSize == null )
            return dminSize;

        dminSize.height	= minSize.height;
        return dminSize;
    }

    /**
     * Swaps curves into the existing rows without rebuilding them. Every ink of the new strategy
     * must already have a row, so a strategy with different inks needs setSeparationTable instead.
     * Listeners are told once, after all rows are updated.
     */
    public void copyAndSetStrategy(PSC_TPressSyncStrategy strategy)
    {
        // Set new strategy
        this.mStrategy	= (PSC_TPressSyncStrategy)strategy.clone();

        // Inks
        PSC_TInk[] inks	= this.mStrategy.getInks();

        // Change all already known curves
        for (PSC_TInk ink : inks)
        {
            PSC_TPressSyncCurve curve	= this.mStrategy.getPressSyncCurve(ink);

            PS_TPressSyncCurvePanel curvePanel	= this.mCurvePanels.get(ink);
            curvePanel.setPressSyncCurve( curve ,false );

            CheckValidCurves(ink);
        }

        // Fire change Event
        fireChange();
    }

    public PSC_TPressSyncStrategy getStrategy()
    {
        return this.mStrategy;
    }

    public void addChangeListener(ChangeListener listener)
    {
        this.mListeners.add( ChangeListener.class, listener );
    }

    public void removeChangeListener(ChangeListener listener)
    {
        this.mListeners.remove( ChangeListener.class, listener );
    }

    /**
     * Applies the editing flag to each row and also uses it as this panel's enabled state.
     */
    public void setAllowCurveChange( boolean allowCurveChange )
    {
        for (PSC_TInk ink : this.mCurvePanels.keySet())
        {
            PS_TPressSyncCurvePanel curvePanel = this.mCurvePanels.get(ink);
            curvePanel.setAllowCurveChange( allowCurveChange );
        }
        super.setEnabled( allowCurveChange );
    }

    protected void fireChange()
    {
        ChangeEvent changeEvent	= new ChangeEvent( this );
        Object[] listeners		= this.mListeners.getListenerList();
        // EventListenerList stores class and listener as pairs, so the loop steps by two from the
        // end and the listener added last is told first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
                ((ChangeListener) listeners[i + 1]).stateChanged( changeEvent );
        }
    }

    /**
     * Colours the ink label black when the strategy's curve for this ink is valid. Otherwise the
     * label turns red and gets a tooltip of the label text plus the error: label Cyan with error
     * text E gives "Cyan Invalid curve, E", and a null error text becomes "unknown error". The ink
     * needs an entry in both mStrategy and mCurvePanels.
     */
    public void CheckValidCurves(PSC_TInk ink)
    {

        PSC_TPressSyncCurve curve			= mStrategy.getPressSyncCurve(ink);
        PS_TPressSyncCurvePanel curvePanel	= this.mCurvePanels.get(ink);
        JLabel curveLabel					= curvePanel.getInkLabel();

        if (curve.isValid())
        {
            curveLabel.setForeground(Color.BLACK);
            curveLabel.setToolTipText("");
        }
        else
        {
            curveLabel.setForeground(Color.RED);
            String errorString	= curve.getErrorState();
            if( errorString != null )
            {
                errorString = curveLabel.getText() + " Invalid curve, " + errorString;
            }
            else
                errorString	= curveLabel.getText() + " Invalid curve, unknown error";
            
            curveLabel.setToolTipText(errorString);
        }
        this.repaint();
    }

    /**
     * Bound to one ink; receives the change events of that ink's row.
     */
    private class PressSyncCurveChangedHandler implements ChangeListener
    {
        private PSC_TInk mInk;

        public PressSyncCurveChangedHandler( PSC_TInk ink )
        {
            this.mInk	= ink;
        }

        public void stateChanged(ChangeEvent e)
        {
            // We have removed the old strategy
            if( mStrategy == null )
                return;

            // Entry for selection change
            if( e.getSource() instanceof Boolean )
            {
                // The event source is a Boolean. True means the row's curve was edited, so it is
                // copied into mStrategy. False is only reported as a selection change property.
                if( ( (Boolean)e.getSource() ) == true )
                {
                    PSC_TPressSyncCurve pressSyncCurve	= mCurvePanels.get(mInk).getPressSyncCurve();
                    mStrategy.setPressSyncCurve( mInk, pressSyncCurve);

                    // Check valid curve
                    CheckValidCurves(mInk);

                    fireChange();

                    // Property listeners get the ink as the old value and the new curve as the new
                    // value.
                    PS_TStrategyPanel.this.firePropertyChange( "PropType_CurveParametersChanged", mInk, pressSyncCurve );
                }
                else
                    PS_TStrategyPanel.this.firePropertyChange( "PropType_CurveSelectionChanged", 0, 1 );
            }
        }
    }

    @Override
    public boolean isInkChecked( PSC_TInk ink )
    {
        // The ink must have a row created by createPanel.
        return mCurvePanels.get( ink ).isGraphSelected();
    }

    @Override
    public void setSeparationTable( PSC_TPressSyncStrategy strategy )
    {
        // Rebuilds every row from the new strategy and resets the selection to the process inks.
        createPanel( strategy );
    }

    @Override
    public void updateChangedCurves(PSC_TPressSyncStrategy strategy)
    {
        copyAndSetStrategy(strategy);
    }
}
