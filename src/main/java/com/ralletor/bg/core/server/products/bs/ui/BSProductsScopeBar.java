/*
 * Scope bar for product searches. The constructor sets up a predicate editor with
 * BSProductFilter's relationships and templates, and a scope editor listing five searchable
 * product properties with localized labels. It also sets a default predicate on the creation date
 * and shows the save button. A search field given later is passed to both the bar and its scope
 * editor.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.products.bs.ui.filter.BSProductFilter;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.List;

public class BSProductsScopeBar extends PL_TScopeBar
{

  public BSProductsScopeBar(ELM_TProxy aProxy)
  {
    BG_TRelationship[] lRelationships = BSProductFilter.getRelationships();
    // The templates depend on the given proxy, while the relationships are fixed.
    List<BG_TTemplate> lList = BSProductFilter.getTemplates(aProxy);

    BG_TTemplate[] lTemplates = new BG_TTemplate[lList.size()];
    lList.toArray(lTemplates);

    BG_TPredicateEditor lPredicateEditor = new BG_TPredicateEditor();
    lPredicateEditor.setRelationships(lRelationships);
    lPredicateEditor.setTemplates(lTemplates);

    // The two arrays match by position; for example, the third path, Product.descr, goes with the
    // PRODUCT_DESCRIPTION label, so both arrays must be changed together.
    BG_TScopeEditor lScopeEditor = new BG_TScopeEditor
    (
      //
      // Selection properties
      //
      new String[] {
        "Product.name", 
          "Product.prodid", 
          "Product.descr", 
          "Product.cusref", 
          "Product.orderMaterial.name" },
                    //
                    // Selection property descriptions
                    //
                    new String[] {
                      Loc.translate("bsproducts.scope.PRODUCT_NAME"),
                                Loc.translate("bsproducts.scope.PRODUCT_ID"),
                                Loc.translate("bsproducts.scope.PRODUCT_DESCRIPTION"),
                                Loc.translate("bsproducts.scope.PRODUCT_CUSTOMER_REFERENCE"),
                                Loc.translate("bsproducts.scope.PRODUCT_ORDER_MATERIAL_NAME")   
    }
    );

    // The default predicate is an AND of one comparison: Product.created with a WITHIN_LAST date
    // rule of 0 DAY units.
    BG_TCompoundPredicate lDefaultPredicate = new BG_TCompoundPredicate
      (
       BG_TCompoundPredicate.Operator.AND,
       new BG_IPredicate[] {
         new BG_TComparisonPredicate("Product.created",
                                    new BG_TDateRule(BG_TDateRule.Operator.WITHIN_LAST, 0, BG_TDateRule.Unit.DAY))
                                    }
      );

    // All three editors are set before the save button is shown.
    setScopeEditor(lScopeEditor);
    setPredicateEditor(lPredicateEditor);
    setDefaultPredicate(lDefaultPredicate);

    getSaveButton().setVisible(true);
  }


  public void setSearchField(BG_TSearchField aSearchField)
  {
    super.setSearchField(aSearchField);
    // The search field is forwarded to the scope editor as well, but only when a scope editor
    // exists.
    if (getScopeEditor() != null)
      getScopeEditor().setSearchField(aSearchField);
  }
}
