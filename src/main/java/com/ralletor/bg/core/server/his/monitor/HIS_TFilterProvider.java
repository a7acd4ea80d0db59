/*
 * Default filter provider that passes the key "tasks_history" to its superclass.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

public class HIS_TFilterProvider extends PL_TDefaultFilterProvider {

    public HIS_TFilterProvider() {
        super("tasks_history");
    }
}
