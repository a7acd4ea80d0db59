package com.ralletor.bg.core.server.ui.general;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * A filter functional interface which decides whether
 * a specified object should be included.
 * Use lambda expression to implement the filter
 */
@FunctionalInterface
public interface BG_IFilter<T> {

    /**
     * Should return true if the given object should be included.
     *
     * @param object the object to test
     * @return true if the object should be included, false otherwise
     */
    public boolean include(T object);

	/**
	 * Adapts a standard Predicate; the filter includes exactly what the predicate accepts.
	 */
	static <T> BG_IFilter<T> filtering(Predicate<T> predicate) {
		return predicate::test;
	}

	/**
	 * Checks both arguments and evaluability once, when the filter is created, so an unusable
	 * predicate fails here rather than on each include call.
	 */
	static <T> BG_IFilter<T> filtering(BG_TPredicateEvaluator<T> evaluator, BG_IPredicate predicate) {
		Objects.requireNonNull(evaluator);
		Objects.requireNonNull(predicate);
		if (!evaluator.canEvaluate(predicate)) {
			throw new IllegalArgumentException("The predicate cannot be evaluated");
		}
		return t -> evaluator.evaluate(t,predicate);
	}
}
