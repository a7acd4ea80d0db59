/*
 * Factory contract: given a search field and a compound predicate, returns the BG_TScopeBar built
 * for them.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

public interface FS_IScopeBarFactory {
    /**
     * Creates the ScopeBar.
     */
    public BG_TScopeBar createScopeBar(final BG_TSearchField aSearchField, final BG_TCompoundPredicate aPredicate);
}
