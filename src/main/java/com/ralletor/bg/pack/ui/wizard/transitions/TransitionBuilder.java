/*
 * Collects operators through chained applyOp calls, then thenGoTo bundles them with a target page
 * into a transition that runs each operator, in insertion order, on the current and target pages
 * before returning the target.
 */
package com.ralletor.bg.pack.ui.wizard.transitions;

import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.util.ArrayList;

public class TransitionBuilder {

    private class TransitionWithOps implements WizardPage.Transition{

        private ArrayList<Operator> ops;
        private WizardPage next;

        public TransitionWithOps(ArrayList<Operator> ops, WizardPage next){
            this.ops = ops;
            this.next = next;
        }

        @Override
        public WizardPage nextPage(WizardPage page) {
            for (int i = 0; i != ops.size(); i ++){
                ops.get(i).apply(page, next);
            }
            return next;
        }
    }

    public interface Operator{
        void apply(WizardPage page, WizardPage next);
    }

    private ArrayList<Operator> ops = new ArrayList<>();

    public TransitionBuilder applyOp(Operator operator){
        ops.add(operator);
        return this;
    }

    public WizardPage.Transition thenGoTo(WizardPage page){
        TransitionWithOps ops = new TransitionWithOps(this.ops, page);
        // Starting a fresh list lets the returned transition keep the collected operators while
        // later applyOp calls begin a new, separate set.
        this.ops = new ArrayList<Operator>();
        return ops;
    }
}
