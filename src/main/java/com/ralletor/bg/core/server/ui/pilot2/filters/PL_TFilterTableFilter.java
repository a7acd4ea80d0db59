package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.dorviza.core.predicate.BG_TStringRule;

/**
 * This filter is used for the table of filters to search in the filter names.
 * <p>
 * Note that a search string that cannot be evaluated includes every row.
 * <p>
 * The search string is defined as rule that the text of a filter should contain the defined search text.
 *
 * @see BG_IFilter
 */
public class PL_TFilterTableFilter implements BG_IFilter<PL_TFilter>
{
    // La string rule permettant de filtrer les lignes de la table.
    private BG_TStringRule mStringRule;

    public PL_TFilterTableFilter(String search)
    {
        // A rule that cannot evaluate the search text is dropped, and include() then accepts every
        // row.
        mStringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, search);

        if (!mStringRule.canEvaluate())
        {
            mStringRule = null;
        }
    }

    /**
     * This method includes only filters whose name contains the search string.
     *
     * @param filter the filter of a row of the table
     * @return true if the specific filter and its row is included.
     */
    @Override
    public boolean include(PL_TFilter filter)
    {
        if (mStringRule == null)
        {
            return true;
        }
        else if (mStringRule.evaluate(filter.getName()))
        {
            return true;
        }

        return false;
    }
}
