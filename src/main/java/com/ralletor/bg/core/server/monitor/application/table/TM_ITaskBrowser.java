/*
 * Declares one call that returns a TM_TTask for a given compound predicate, using aOwner as the
 * owning window.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.Window;

public interface TM_ITaskBrowser
{
   public TM_TTask pick(Window aOwner, BG_TCompoundPredicate aPredicate);
}
