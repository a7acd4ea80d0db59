/*
 * Extends the string-rule editor for WFR_TRouteStringListRule by putting a selector combo box in
 * front of the operator and value controls. The "sel" key reads and writes the rule's selector and
 * fires a change; every other key is handled by the parent. Focus starts at the selector and moves
 * from it to the operator box, after which the parent's focus chain takes over.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.dorviza.wf.route.WFR_TRouteStringListRule;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;

class WFE_TStringListRuleWrapper extends WFE_TStringRuleWrapper
{
    /**
     * The constructor accepts only a list rule, which is what lets the casts of mRule below
     * succeed.
     */
    WFE_TStringListRuleWrapper( WFR_TRouteStringListRule oRule )
    {
        super( oRule );
    }

    public void fillContents()
    {
        add( getSelectorDropDown() );
        add( Box.createHorizontalStrut( 5 ) );
        // The resulting order is selector, gap, operator, gap, value pane.
        super.fillContents();
    }

    public Object getOption( String asName )
    {
        if ( asName.equals( "sel" ) )
            return ((WFR_TRouteStringListRule)mRule).getSelector();
        else
            return super.getOption( asName );
    }

    public Object setOption( String asName, Object aoValue )
    {
        if ( asName.equals( "sel" ) )
        {
            ((WFR_TRouteStringListRule)mRule).setSelector( (WFR_TRouteStringListRule.Selectors)aoValue );
            // Listeners are notified after the selector is stored.
            mRule.fireChange();
            return ((WFR_TRouteStringListRule)mRule).getSelector();
        }
        else
            return super.setOption( asName, aoValue );
    }

    //  Cell interaction:

    public Component moveFocusToNextComponent( Component aoComponent )
    {
        // Leaving the selector calls the parent's requestInitialFocus, which focuses the operator
        // box; from there the parent moves on to the value field.
        if ( aoComponent == mSelectorBox )
            return super.requestInitialFocus();
        else
            return super.moveFocusToNextComponent( aoComponent );
    }

    public Component requestInitialFocus()
    {
        // Overrides the parent so the first focus lands on the selector; fillContents must have
        // created it first.
        if ( mSelectorBox.requestFocusInWindow() )
            return mSelectorBox;
        else
            return null;
    }

    protected TGC_TComboBox getSelectorDropDown()
    {
        if ( sLocalizedSels == null )
        {
            // The three labels are shared by all instances, and their order follows
            // Selectors.values(), which is passed with them.
            sLocalizedSels = new String[]
            {
                Loc.translate( "wfui.route.ruleop.any" ),
                Loc.translate( "wfui.route.ruleop.all" ),
                Loc.translate( "wfui.route.ruleop.none" )
            };
        }

        if ( mSelectorBox == null )
        {
            mSelectorBox = new TGC_TComboBox( this, "sel", new Vector( Arrays.asList( WFR_TRouteStringListRule.Selectors.values() ) ), sLocalizedSels );
            // Pinned to the preferred size so the row layout does not resize it.
            mSelectorBox.setMinimumSize( mSelectorBox.getPreferredSize() );
            mSelectorBox.setMaximumSize( mSelectorBox.getPreferredSize() );
        }
        // Re-synced from the rule on every call, since the box is reused.
        mSelectorBox.setSelectedItem( ((WFR_TRouteStringListRule)mRule).getSelector() );
        return mSelectorBox;
    }

    private TGC_TComboBox mSelectorBox;

    private static String[]  sLocalizedSels;

    static private final long serialVersionUID = 1L;
}
