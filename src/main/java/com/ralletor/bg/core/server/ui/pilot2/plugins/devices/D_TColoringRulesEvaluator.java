/*
 * Maps a queue entry to a color using ordered coloring rules, each a hashtable with Active,
 * Predicate and Color entries, and the first active rule whose predicate matches wins.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

public class D_TColoringRulesEvaluator {

    private BG_TPredicateEvaluator< D_TQueueEntry > mPredicateEvaluator;

    public D_TColoringRulesEvaluator( BG_TPredicateEvaluator< D_TQueueEntry > pPredicateEvaluator ) {
        mPredicateEvaluator = pPredicateEvaluator;
    }

    public Color getColor( D_TQueueEntry pQueueEntry, Vector< Hashtable< String, Object > > pColoringRules ) {
        for( Hashtable< String, Object > coloringRule: pColoringRules ) {
            Boolean active = ( Boolean ) coloringRule.get( "Active" );
            // A rule without an Active entry gives null, which is not FALSE, so the rule still
            // counts as active.
            if( Boolean.FALSE.equals( active ) ) {
                continue;
            }
            BG_IPredicate predicate = ( BG_IPredicate ) coloringRule.get( "Predicate" );
            if( mPredicateEvaluator.evaluate( pQueueEntry, predicate ) ) {
                String color = ( String ) coloringRule.get( "Color" );
                return D_TColorUtilities.fromString( color );
            }
        }
        // Reached when no rule matched or the rule list is empty.
        return null;
    }
}
