/*
 * Builds the task list's search bar from a scope editor, a predicate editor and a default
 * predicate holding one date comparison, and makes the save button visible. The scope editor
 * offers two attributes, paired by position with two translated button labels. setSearchField also
 * hands the new field to the scope editor.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.tasks;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

/**
 * The task plugin's search area.
 * Uses the file name and task type columns as search scopes.
 *
 */
public class PL_TTasksScopeBar extends PL_TScopeBar
{
   public PL_TTasksScopeBar()
   {
      BG_TPredicateEditor theEditor = new BG_TPredicateEditor();
      BG_TScopeEditor theScopeEditor = new BG_TScopeEditor(new String[] {
            TM_TProxy.ColumnName((short) 7),
            TM_TProxy.ColumnName((short) 4)
      },
      new String[] {
            Loc.translate("tasksplugin.scopebutton.FILE_NAME"),
            Loc.translate("tasksplugin.scopebutton.TASK_TYPE")});
      // The default predicate is an AND compound holding a single comparison on the ColumnName(9)
      // attribute, using BG_TDateRule's default rule.
      BG_TCompoundPredicate thePredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
            new BG_IPredicate[] {
                    new BG_TComparisonPredicate(TM_TProxy.ColumnName((short) 9), BG_IRule.createDefaultRule(BG_TDateRule.class))
            });

      setScopeEditor(theScopeEditor);
      setPredicateEditor(theEditor);
      setDefaultPredicate(thePredicate);
      
      getSaveButton().setVisible(true);
   }
   
   @Override
   public void setSearchField(BG_TSearchField theField)
   {
      // The null check keeps the override working when no scope editor is set yet, for example if
      // it runs before this constructor's setScopeEditor call.
      super.setSearchField(theField);

      // connect the scope editor also to the new field
      if (getScopeEditor() != null)
      {
         getScopeEditor().setSearchField(theField);
      }
   }
}
