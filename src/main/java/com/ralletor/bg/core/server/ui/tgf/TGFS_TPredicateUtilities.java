/*
 * Converts public parameter groups into predicate filter templates. getTemplates goes through each
 * parameter of each group in order and keeps the non-null results of getTemplate. A template uses
 * the parameter's first option name and its display name. Restricted values produce a choice rule
 * that lists them after an "any" entry whose value is null. Otherwise, for a parameter with one
 * option name, its first type info decides the result: text-like simple types, URL types and RPC
 * list-of-strings types give a string rule; boolean and popup types give a choice rule. Anything
 * else gives no template.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class TGFS_TPredicateUtilities {

  /**
   * Private so that the class is used only through its static method.
   */
  private TGFS_TPredicateUtilities() {
  }

  private static BG_TTemplate getTemplate(final AT_TPublicParameter aParameter) {
    final List names = aParameter.getOptionNames();
    // Zero option names skips both branches and returns null at the end.
    if (names.size() == 1 ) {
      final String optionName = aParameter.getOptionNames().get(0);
      final String displayName = aParameter.getDisplayName();
      final Vector restrictedValues = aParameter.getRestrictedValues();
      if ( (restrictedValues != null) && !restrictedValues.isEmpty() ) {
        final List values = new ArrayList();
        final List titles = new ArrayList();
        for ( Iterator i = restrictedValues.iterator(); i.hasNext(); ) {
          final AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue)i.next();
          final String name = restrictedValue.getName();
          values.add(name);
          // Each restricted value's name serves as both the stored value and the shown title.
          titles.add(name);
        }
        // The "any" entry is inserted at index 0 after the loop, so restricted values A and B give
        // values [null, A, B] and titles [ANY, A, B].
        values.add(0, null); 
        titles.add(0, Loc.translate("predicate.operator.ANY"));
        final Object[]  valuesArray = values.toArray(new Object[0]);
        final String[]  titlesArray = (String[]) titles.toArray(new String[0]);
        final BG_TChoiceRuleRenderer renderer = new BG_TChoiceRuleRenderer(valuesArray, titlesArray);
        return new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, renderer);
      }
      else {
        // Only the first type info is considered; an empty list would throw
        // IndexOutOfBoundsException from get(0).
        final AT_ITypeInfo typeInfo = aParameter.getTypeInfos().get(0);
        if ( typeInfo instanceof AT_TSimpleType) {
          final AT_TSimpleType st = (AT_TSimpleType)typeInfo;
          switch ( st.getType() ) {
            case SmartText:
            case String:
            case SeparationName:
            case LayerName:
              return new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
            case Boolean:
              {
                // The values and titles line up by index: null pairs with ANY, TRUE with the true
                // label, and FALSE with the false label.
                final Object[] values = new Object[] {
                    null,
                    Boolean.TRUE,
                    Boolean.FALSE };
                final String[] titles = new String[] {
                    Loc.translate("predicate.operator.ANY"),
                    Loc.translate("tgf.operator.TRUE"),
                    Loc.translate("tgf.operator.FALSE") };
                final BG_TChoiceRuleRenderer renderer = new BG_TChoiceRuleRenderer(values, titles);
                return new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, renderer);
              }
            default:
              return null;
          }
        }
        else if ( typeInfo instanceof AT_TPopupType ) {
          final AT_TPopupType pt = (AT_TPopupType)typeInfo;
          // Copies are made so that inserting the null "any" entry does not change the popup
          // type's own lists; values and captions are paired by position.
          final List values = new ArrayList(pt.getValues());
          final List titles = new ArrayList(pt.getCaptions());
          values.add(0, null); 
          titles.add(0, Loc.translate("predicate.operator.ANY"));
          final Object[]  valuesArray = values.toArray(new Object[0]);
          final String[]  titlesArray = (String[]) titles.toArray(new String[0]);
          final BG_TChoiceRuleRenderer renderer = new BG_TChoiceRuleRenderer(valuesArray, titlesArray);
          return new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, renderer);
        }
        else if ( typeInfo instanceof AT_TRPCType ) {
          final AT_TRPCType rt = (AT_TRPCType)typeInfo;
          // Of the RPC result types, only a list of strings is filterable as text.
          switch ( rt.getResultType() ) {
            case ListOfStrings:
              return new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
            default:
              return null;
          }
        }
        else if ( typeInfo instanceof AT_TURLType ) {
          // A type info that matches none of the four kinds falls through and returns null.
          return new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
        }
      }
    }
    else if ( names.size() > 1 ) {
      final String optionName = aParameter.getOptionNames().get(0);
      final String displayName = aParameter.getDisplayName();
      // With several option names only restricted values qualify; a typed parameter without
      // restricted values gets no template.
      final Vector restrictedValues = aParameter.getRestrictedValues();
      if ( (restrictedValues != null) && !restrictedValues.isEmpty() ) {
        final List values = new ArrayList();
        final List titles = new ArrayList();
        for ( Iterator i = restrictedValues.iterator(); i.hasNext(); ) {
          final AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue)i.next();
          final String name = restrictedValue.getName();
          values.add(name);
          titles.add(name);
        }
        values.add(0, null); 
        titles.add(0, Loc.translate("predicate.operator.ANY"));
        final Object[]  valuesArray = values.toArray(new Object[0]);
        final String[]  titlesArray = (String[]) titles.toArray(new String[0]);
        final BG_TChoiceRuleRenderer renderer = new BG_TChoiceRuleRenderer(valuesArray, titlesArray);
        return new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, renderer);
      }
    }    
    return null;
  }

  public static BG_TTemplate[] getTemplates(final List<AT_TPublicParameterGroup> aParameterGroups) {
    final List result = new ArrayList();
    for ( final Iterator g = aParameterGroups.iterator(); g.hasNext(); ) {
      final AT_TPublicParameterGroup group = (AT_TPublicParameterGroup)g.next();
      for ( final Iterator p = group.getChildren().iterator(); p.hasNext(); ) {
        // Each child must be an AT_TPublicParameter, otherwise the cast throws.
        final BG_TTemplate template = getTemplate((AT_TPublicParameter)p.next());
        if ( template != null ) {
          result.add(template);
        }
      }
    }
    // Parameters without a template are dropped, so the array can be shorter than the total
    // parameter count and is empty for no groups.
    return (BG_TTemplate[]) result.toArray(new BG_TTemplate[0]);
  }
}
