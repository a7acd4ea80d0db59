/*
 * Chooses the next wizard page by reading one named user-input value from the current page and
 * looking it up in a value-to-page table built through chained map calls.
 */
package com.ralletor.bg.pack.ui.wizard.transitions;

import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.util.HashMap;

public class BranchOnUserInputTransition implements WizardPage.Transition {

    private String key;
    private HashMap<String, WizardPage> value2Page = new HashMap<>();

    public BranchOnUserInputTransition(String key){
        this.key = key;
    }

    public BranchOnUserInputTransition map(String value, WizardPage page){
        value2Page.put(value, page);
        return this;
    }

    @Override
    public WizardPage nextPage(WizardPage page) {
        Object userInput = page.getUserInput(key);
        // These checks run only with assertions enabled; otherwise a non-String input throws
        // ClassCastException and an unmapped value yields null.
        assert userInput instanceof String;
        String input = (String) userInput;
        WizardPage target = value2Page.get(input);
        assert target != null;
        return target;
    }
}
