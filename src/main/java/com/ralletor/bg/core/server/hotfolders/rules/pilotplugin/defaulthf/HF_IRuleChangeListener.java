package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

/**
 * Told by HF_TRulesTable when a rule of the hot folder being edited changes.
 */
public interface HF_IRuleChangeListener {

    public void RuleChanged(HF_TRuleWrapper wr);
}
