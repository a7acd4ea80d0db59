/*
 * Holds the description of one editable attribute: its attribute key, display name, description,
 * rule class and an optional renderer. There are no setters, so a template changes only by
 * copying, and withRuleRenderer returns a copy with another renderer.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.dorviza.core.predicate.BG_IRule;

public class BG_TTemplate 
{
    private String mAttribute;
    private String mName;
    private String mDescription;
    private Class<? extends BG_IRule> mRuleClass;
    private BG_IRuleRenderer mRuleRenderer;

    public BG_TTemplate(String attribute, String name, String description, Class<? extends BG_IRule> ruleClass)
    {
        // Leaves the renderer null, so getRuleRenderer then returns null.
        this(attribute, name, description, ruleClass, null);
    }

    public BG_TTemplate(String attribute, String name, String description, Class<? extends BG_IRule> ruleClass, BG_IRuleRenderer ruleRenderer)
    {
        mAttribute = attribute;
        mName = name;
        mDescription = description;
        mRuleClass = ruleClass;
        mRuleRenderer = ruleRenderer;
    }

    public String getAttribute()
    {
        return mAttribute;
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public Class<? extends BG_IRule> getRuleClass()
    {
        return mRuleClass;
    }

    public BG_IRuleRenderer getRuleRenderer()
    {
        return mRuleRenderer;
    }

    public BG_TTemplate withRuleRenderer(BG_IRuleRenderer ruleRenderer)
    {
        // Copies every other field and leaves this template unchanged.
        return new BG_TTemplate(mAttribute, mName, mDescription, mRuleClass, ruleRenderer);
    }
}
