/*
 * Keeps a pending predicate apart from the active one and promotes it either when updatePredicate
 * is called or, with live updating on, after a one-shot 500 ms Swing timer that each setPredicate
 * restarts. On promotion, both old and new predicates go through a converter that maps rules which
 * cannot evaluate to null and rebuilds the search string of string rules. Listeners of the
 * "predicate" property hear only when those normalized forms differ. The timer is created on the
 * first live setPredicate and reused afterwards.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateUtilities;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.Timer;

public class BG_TPredicateDebouncer {

	private BG_IPredicate mActivePredicate;
	private BG_IPredicate mPendingPredicate;
	private PropertyChangeSupport mPropertyChangeSupport;

	private Timer mUpdatePredicateTimer;
	/**
	 * When false, setPredicate only stores the pending value, and nothing is applied until
	 * updatePredicate is called directly.
	 */
	private boolean mLiveUpdating = true;
	private BG_TPredicateConverter mPredicateNormalizer;

	public BG_TPredicateDebouncer() {
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		mPredicateNormalizer = new BG_TPredicateConverter();
		mPredicateNormalizer.setConverter(BG_IRule.class, new DefaultRuleNormalizer());
		mPredicateNormalizer.setConverter(BG_TStringRule.class, new StringRuleNormalizer());
	}

	public void setLiveUpdatingEnabled(boolean value) {
		mLiveUpdating = value;
	}

	public boolean isLiveUpdatingEnabled() {
		return mLiveUpdating;
	}

	public void setPredicate(BG_IPredicate predicate) {
		mPendingPredicate = predicate;
		if (mLiveUpdating) {
			// restart the one-shot timer so rapid changes are applied only after 500 ms of quiet
			if (mUpdatePredicateTimer == null) {
				mUpdatePredicateTimer = new Timer(500, new UpdatePredicateHandler());
				mUpdatePredicateTimer.setRepeats(false);
			} else {
				mUpdatePredicateTimer.stop();
			}
			mUpdatePredicateTimer.start();
		}
	}

	public BG_IPredicate getPredicate() {
		return mActivePredicate;
	}

	/**
	 * Returns true only when an event was fired, so direct callers can tell whether the active
	 * predicate really changed.
	 */
	public boolean updatePredicate() {
		// promote the pending predicate to active
		final BG_IPredicate oldValue = mActivePredicate;
		mActivePredicate = mPendingPredicate;
		// only notify when the normalized forms actually differ
		BG_IPredicate oldNormalizedPredicate = normalize(oldValue);
		BG_IPredicate newNormalizedPredicate = normalize(mActivePredicate);
		if (oldNormalizedPredicate == null && newNormalizedPredicate == null) {
			return false;
		}
		// If exactly one side is null, such as a first predicate after none, the change is always
		// reported.
		if (oldNormalizedPredicate != null && newNormalizedPredicate != null) {
			if (BG_TPredicateUtilities.equals(oldNormalizedPredicate, newNormalizedPredicate)) {
				return false;
			}
		}
		// Listeners get the raw predicates, not the normalized copies.
		firePropertyChange("predicate", oldValue, mActivePredicate);
		return true;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	// fired by the debounce timer; applies the pending predicate
	private class UpdatePredicateHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updatePredicate();
		}
	}

	/**
	 * Null maps to null here so the comparison in updatePredicate can treat a missing predicate
	 * separately.
	 */
	private BG_IPredicate normalize(BG_IPredicate predicate) {
		if (predicate == null) {
			return null;
		}
		return mPredicateNormalizer.convert(predicate);
	}

	/**
	 * Registered for BG_IRule: drops rules that cannot evaluate and keeps the rest as they are.
	 */
	private static class DefaultRuleNormalizer implements BG_IRuleConverter {
		@Override
		public BG_IRule convert(BG_IRule rule, String tableRef) {
			if (!rule.canEvaluate()) {
				return null;
			}
			return rule;
		}
	}

	private static class StringRuleNormalizer implements BG_IRuleConverter {
		@Override
		public BG_IRule convert(BG_IRule rule, String tableRef) {
			if (!rule.canEvaluate()) {
				return null;
			}
			// The cast relies on this converter being registered only for BG_TStringRule.
			BG_TStringRule stringRule = (BG_TStringRule) rule;
			switch (stringRule.getOperator()) {
				case IS:
				case BEGINS_WITH:
				case ENDS_WITH:
					// The string is split into words and re-joined with toSearchString, so the
					// compared form is the rebuilt string rather than the typed one.
					ArrayList<String> words = BG_TStringRule.split(stringRule.getString());
					String[] patterns = new String[words.size()];
					words.toArray(patterns);
					return stringRule.withString(BG_TStringRule.toSearchString(patterns));
				case CONTAINS:
					// CONTAINS splits into nested word lists, which are copied into a jagged array
					// for toSearchString2.
					ArrayList<ArrayList<String>> wordWords = BG_TStringRule.split2(stringRule.getString());
					String[][] patterns2 = new String[wordWords.size()][];
					for (int i = 0; i < wordWords.size(); i++) {
						String[] array = new String[wordWords.get(i).size()];
						wordWords.get(i).toArray(array);
						patterns2[i] = array;
					}
					return stringRule.withString(BG_TStringRule.toSearchString2(patterns2));
				default:
					break;
			}
			// Other operators return the rule unchanged.
			return rule;
		}
	}

}
