/*
 * Turns public parameters into filter templates. getTemplates walks each group's children and
 * keeps one template for each parameter that can yield a rule. getTemplate chooses a choice rule
 * or a string rule from the parameter's restricted values or from its first type info, and returns
 * null when neither applies.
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

class TGFS_TPredicateUtilities
{
    private TGFS_TPredicateUtilities()
    {
    }


    /**
     * Returns null for parameters that have no options, or whose type gives no usable rule; the
     * caller drops those.
     */
    private static BG_TTemplate getTemplate(final AT_TPublicParameter pPublicParameter)
    {
        // translate public parameter to template
        final List optionNames = pPublicParameter.getOptionNames();
        final BG_TTemplate predicateTemplate;
        // With exactly one option, restricted values take priority over the type info.
        if (optionNames.size() == 1)                    // single option
        {
            final String optionName = (String) pPublicParameter.getOptionNames().get(0);
            final String displayName = pPublicParameter.getDisplayName();
            final Vector restrictedValues = pPublicParameter.getRestrictedValues();

            // Each restricted value's name serves as both its value and its caption.
            if (restrictedValues != null && !restrictedValues.isEmpty()) // use a choice rule based on the restricted values
            {
                final List values = new ArrayList();
                final List captions = new ArrayList();
                for (Iterator iter = restrictedValues.iterator(); iter.hasNext();)
                {
                    final AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue) iter.next();
                    final String name = restrictedValue.getName();
                    values.add(name);
                    captions.add(name);
                }
                // A null value is put at index 0 with the localized ANY caption, so the first
                // choice matches everything. For example, restricted values A and B give values
                // [null, A, B] and captions [ANY, A, B].
                values.add(0, null);
                captions.add(0, Loc.translate("predicate.operator.ANY"));

                final BG_TChoiceRuleRenderer ruleRenderer = new BG_TChoiceRuleRenderer(
                        values.toArray(new Object[0]),
                        (String[]) captions.toArray(new String[0])
                );
                predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, ruleRenderer);
            }
            else                                                                   // use the typeinfo to generate the rule
            {
                // Only the first type info is consulted, even when the parameter has several.
                final AT_ITypeInfo typeInfo = (AT_ITypeInfo) pPublicParameter.getTypeInfos().get(0);

                if (typeInfo instanceof AT_TSimpleType)
                {
                    final AT_TSimpleType simpleType = (AT_TSimpleType) typeInfo;
                    // All four text-like kinds map to a free-text string rule.
                    switch (simpleType.getType())
                    {
                        case SmartText:
                        case String:
                        case SeparationName:
                        case LayerName:
                            predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
                            break;
                        case Boolean:
                            // A three-way choice: ANY (null), true and false, each with a
                            // localized caption.
                            final Object[] values = new Object[]{null, Boolean.TRUE, Boolean.FALSE};
                            final String[] captions = new String[]{
                                    Loc.translate("predicate.operator.ANY"),
                                    Loc.translate("tgf.operator.TRUE"),
                                    Loc.translate("tgf.operator.FALSE")
                            };
                            final BG_TChoiceRuleRenderer ruleRenderer = new BG_TChoiceRuleRenderer(values, captions);
                            predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, ruleRenderer);
                            break;
                        // Any other simple type yields no template.
                        default:
                            predicateTemplate = null;
                    }
                }
                else if (typeInfo instanceof AT_TPopupType)
                {
                    final AT_TPopupType popupType = (AT_TPopupType) typeInfo;
                    // The popup's values and captions are copied before ANY is inserted at index
                    // 0, so the popup type's own lists stay unchanged.
                    final List values = new ArrayList(popupType.getValues());
                    final List captions = new ArrayList(popupType.getCaptions());
                    values.add(0, null);
                    captions.add(0, Loc.translate("predicate.operator.ANY"));

                    final BG_TChoiceRuleRenderer ruleRenderer = new BG_TChoiceRuleRenderer(
                            values.toArray(new Object[0]), (String[]) captions.toArray(new String[0]));
                    predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, ruleRenderer);
                }
                else if (typeInfo instanceof AT_TRPCType)
                {
                    final AT_TRPCType rpcType = (AT_TRPCType) typeInfo;
                    // Only an RPC that returns a list of strings becomes a string rule; other
                    // result types give null.
                    switch (rpcType.getResultType())
                    {
                        case ListOfStrings:
                            predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
                            break;
                        default:
                            predicateTemplate = null;
                    }
                }
                else if (typeInfo instanceof AT_TURLType)
                {
                    // A URL is filtered as free text.
                    predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TStringRule.class);
                }
                else
                {
                    predicateTemplate = null;
                }
            }
        }
        else if (optionNames.size() > 1)                // multiple options
        {
            final String optionName = (String) pPublicParameter.getOptionNames().get(0);
            final String displayName = pPublicParameter.getDisplayName();
            final Vector restrictedValues = pPublicParameter.getRestrictedValues();

            if (restrictedValues != null && !restrictedValues.isEmpty()) // use a choice rule based on the restricted values
            {
                final List values = new ArrayList();
                final List captions = new ArrayList();
                for (Iterator iter = restrictedValues.iterator(); iter.hasNext();)
                {
                    final AT_TRestrictedValue restrictedValue = (AT_TRestrictedValue) iter.next();
                    final String name = restrictedValue.getName();
                    values.add(name);
                    captions.add(name);
                }
                values.add(0, null);
                captions.add(0, Loc.translate("predicate.operator.ANY"));

                final BG_TChoiceRuleRenderer ruleRenderer = new BG_TChoiceRuleRenderer(
                        values.toArray(new Object[0]),
                        (String[]) captions.toArray(new String[0])
                );
                predicateTemplate = new BG_TTemplate(optionName, displayName, "", BG_TChoiceRule.class, ruleRenderer);
            }
            else
            {
                predicateTemplate = null;
            }
        }
        else
        {
            // A parameter with no option names gives no template.
            predicateTemplate = null;
        }

        return predicateTemplate;
    }


    /**
     * Keeps group order and then child order; null templates are skipped. An empty tree gives an
     * empty array, not null.
     */
    public static BG_TTemplate[] getTemplates(final List<AT_TPublicParameterGroup> pPublicParameterTree)
    {
        final List templates = new ArrayList();

        for (Iterator iter1 = pPublicParameterTree.iterator(); iter1.hasNext();)
        {
            final AT_TPublicParameterGroup publicParameterGroup = (AT_TPublicParameterGroup) iter1.next();
            // Each child is cast to a public parameter, so every child of a group must be one.
            for (Iterator iter2 = publicParameterGroup.getChildren().iterator(); iter2.hasNext();)
            {
                final AT_TPublicParameter publicParameter = (AT_TPublicParameter) iter2.next();
                final BG_TTemplate template = getTemplate(publicParameter);
                if (template != null)
                {
                    templates.add(template);
                }
            }
        }

        return (BG_TTemplate[]) templates.toArray(new BG_TTemplate[0]);
    }
}
