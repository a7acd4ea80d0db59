package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

/**
 * The providerclass for the filter.
 */
public class TD_TFilterProvider extends PL_TDefaultFilterProvider {

    // The templates, created on first request
    private BG_TTemplate[] mTemplates;

    /**
     * Creates a new filter provider.
     */
    public TD_TFilterProvider() {
        super("todolist");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider#getTemplates()
     */
    public BG_TTemplate[] getTemplates() {
        // Templates are built once, on the first call, and the same array is returned after that.
        // Later changes to the flex setting or the translations are not reflected.
        if (mTemplates == null) {
            List templates = TD_TFilter.getTemplates(getFrameContext());
            BG_TTemplate[] array = new BG_TTemplate[templates.size()];
            templates.toArray(array);
            mTemplates = array;
        }
        return mTemplates;
    }

}
