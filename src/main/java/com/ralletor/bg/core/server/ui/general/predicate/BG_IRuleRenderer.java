package com.ralletor.bg.core.server.ui.general.predicate;

import com.dorviza.core.predicate.BG_IRule;

import java.awt.Component;

/**
 * Interface to be implemented by all rule renderers. A rule renderer is
 * responsible for rendering and editing a rule. In order to change the rule,
 * the renderer component has to support the addPropertyChangeListener()
 * method, which needs to pass new rules to the listeners with the change event
 * being called "rule". That means the component turns into a Bean in the sense
 * that changed properties have listeners that can be notified if they change.
 * 
 */
public interface BG_IRuleRenderer {
    /**
     * Create a rule renderer component for the specified rule.
     * 
     * @param editor
     *            Back link to the BG_TPredicateEditor that this renderer component is added to
     * @param rule
     *            Rule to render
     * @return Swing Component (or null if this renderer is not
     *         responsible for rendering/editing the specified component).
     */
    public Component createRuleRendererComponent(BG_TPredicateEditor editor,
            BG_IRule rule);

    /**
     * Return the up to date rule for this renderer. The component needs to be
     * of the type returned by createRuleRendererComponent(), since this is the
     * same renderer object.
     * 
     * @param component
     *            Renderer given through createRuleRendererComponent
     * @return Up to date rule
     */
    public BG_IRule getRule(Component component);
}
