/*
 * Filters publishables for a searchable list by two optional criteria. Every whitespace-separated
 * word of the search text must match the whole display name, or the option name when that is
 * empty. If group IDs are given, the publishable's model must report one of them as its default
 * group. A criterion given as null is skipped.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TPatterns;

import java.util.regex.Pattern;

class TGFS_TPublishableFilter implements BG_IFilter<TGFS_IPublishable> {

    /**
     * Stays null when the search text is null or empty, which turns text filtering off.
     */
    private Pattern[] mSearchPatterns;
    private String[] mGroupIDs;

    public TGFS_TPublishableFilter(String aSearchText, String[] aGroupIDs) {
        mGroupIDs = aGroupIDs;
        
        // compile a set of patterns for the search words, ignoring case
        if (aSearchText != null && aSearchText.length() > 0) {
            // Leading whitespace in the search text produces an empty first word here, which is
            // compiled like any other word.
            String[] words = aSearchText.split("\\s+"); //$NON-NLS-1$
            mSearchPatterns = new Pattern[words.length];
            for (int i = 0; i < words.length; i++) {
                mSearchPatterns[i] = Pattern.compile(BG_TPatterns.toPattern(words[i]),
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            }
        }
    }

    // @formatter:off
    // ----------------------------------------------------------------------------
    // override BG_IFilter
    // ----------------------------------------------------------------------------
    // @formatter:on

    @Override
    public boolean include(TGFS_IPublishable aPublishableTerm) {
        if (aPublishableTerm == null) {
            return false;
        }

        // get the display text of the term
        String name = aPublishableTerm.getDisplayName();
        if (name == null || name.length() == 0) {
            name = aPublishableTerm.getOptionName();
            if(name == null || name.length() == 0) {
                return false;
            }
        }

        /* 
         * apply local filters for additional search text and term group
         */
        if(mSearchPatterns != null) {
            for (Pattern pattern : mSearchPatterns) {
                // matches() requires the pattern to cover the entire name, not just part of it,
                // and every word must pass.
                if (!pattern.matcher(name).matches()) {
                    return false;
                }
            }
        }
        if(mGroupIDs != null) {
            String defaultGroupID = aPublishableTerm.getPublicParametersModel().getDefaultGroupID();
            boolean isInGroup = false;
            for (String groupID : mGroupIDs) {
                if(defaultGroupID != null && defaultGroupID.equals(groupID)) {
                    isInGroup = true;
                    break;
                }
            }
            // An empty group array excludes everything, and so does a model whose default group ID
            // is null.
            return isInGroup;
        }
        

        return true;
    }

}
