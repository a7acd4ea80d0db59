/*
 * Builds the filter bar for job lists by wiring two editors and a default filter into the
 * inherited scope bar. The predicate editor gets its templates and relationships from
 * PL_TJobOverviewFilter and a fixed list of favorite job columns. The scope editor gets four job
 * columns paired with localized labels. setSearchField passes the search field to both the
 * superclass and the scope editor.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.List;

/**
 * Scope bar for jobs.
 */
public class PL_TJobScopeBar extends PL_TScopeBar {

	
	/**
	 * Constructor.
	 */
	public PL_TJobScopeBar(PL_IFrameContext aFrameCxt) {
		super();
		
		// Init the editor using the filter templates and their relationships.
		final List lTemplates = PL_TJobOverviewFilter.getTemplates();
		// setTemplates takes an array, so the template list is copied into an array sized to
		// match.
		final BG_TTemplate[] lTemplatesArray = new BG_TTemplate[lTemplates.size()];
		lTemplates.toArray(lTemplatesArray);		
		final BG_TRelationship[] lRelationships = PL_TJobOverviewFilter.getRelationships();
		
		// Creates predicate editor.
		final BG_TPredicateEditor lEditor = new BG_TPredicateEditor();
		lEditor.setTemplates(lTemplatesArray);
		// Favorites are named through J_TProxy.JobColumnName, in the order given here.
		lEditor.setFavorites( 
			new String[] {	J_TProxy.JobColumnName((short) 1), 
							J_TProxy.JobColumnName((short) 3),
							J_TProxy.JobColumnName((short) 20),					
							J_TProxy.JobColumnName((short) 13),					
							J_TProxy.JobColumnName((short) 6),
							J_TProxy.JobColumnName((short) 5),
							J_TProxy.JobColumnName((short) 7),
							J_TProxy.JobColumnName((short) 11),
							J_TProxy.JobColumnName((short) 0),
							J_TProxy.JobColumnName((short) 2)
						 } );			
		lEditor.setRelationships( lRelationships);

		// The two arrays are matched by position, so each column name takes the label at the same
		// index; adding a column means adding a label at the same place.
		final BG_TScopeEditor lScopeEditor = new BG_TScopeEditor(
			new String[] { J_TProxy.JobColumnName((short) 1), 
							J_TProxy.JobColumnName((short) 3),
							J_TProxy.JobColumnName((short) 20),
							J_TProxy.JobColumnName((short) 13)
			 },

			new String[] { Loc.translate("p.col.ordernr"), 
							Loc.translate("p.col.jobname"),
							Loc.translate("p.col.projectid"),
							Loc.translate("p.col.customerjobref")
						}
		);
		
		// The default filter is an AND of a single comparison that applies a WITHIN_NEXT date rule
		// of 0 days to job column 6.
		BG_TCompoundPredicate lDefault = new BG_TCompoundPredicate(
			BG_TCompoundPredicate.Operator.AND, 
			new BG_IPredicate[] { new BG_TComparisonPredicate(J_TProxy.JobColumnName((short) 6), 
				new BG_TDateRule(BG_TDateRule.Operator.WITHIN_NEXT, 0, BG_TDateRule.Unit.DAY))
			}
		);  

		setScopeEditor(lScopeEditor);
		setPredicateEditor(lEditor);
		setDefaultPredicate(lDefault);
		// The save button is shown for this bar.
		getSaveButton().setVisible(true);
	}

	
	/**
	 * Sets the search field.
	 * @param aSearchField the search field to be used.
	 */                
	public void setSearchField( BG_TSearchField aSearchField) {
		super.setSearchField(aSearchField);
		// This check skips the forwarding step when no scope editor is set.
		if ( getScopeEditor() != null ) {
			getScopeEditor().setSearchField(aSearchField);
		}
	}
}
