package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

/**
 * This formatter returns the scope of a filter as string to display in cells.
 * <br>
 * The scope of a filter is either to indicate a user has its own set of filters or
 * to indicate all users have access to the filter.
 * <p>
 * This class implements {@link BG_IFormatter} to format {@link PL_TFilter} in the second column.
 * </p>
 */
public class PL_TFilterScopeFormatter implements BG_IFormatter<PL_TFilter>
{
    private String mGlobal;
    private String mUser;

    public PL_TFilterScopeFormatter()
    {
        mGlobal = Loc.translate("p.scope.GLOBAL");
        mUser = Loc.translate("p.scope.USER");
    }

    @Override
    public String getString(PL_TFilter object)
    {
        String userID = object.getUserID();

        // Null and empty user IDs both count as global. Any other ID shows as user scope,
        // whichever user owns it. The two labels are translated once, in the constructor.
        if (userID == null || userID.isEmpty())
        {
            return mGlobal;
        }
        else
        {
            return mUser;
        }
    }
}
