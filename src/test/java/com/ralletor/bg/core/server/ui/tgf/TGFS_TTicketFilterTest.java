/*
 * Builds a ticket as a dynamic proxy and checks that the filter's predicate evaluator accepts it
 * under a comparison predicate on "Locked" that holds a TRUE choice rule.
 */
package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertTrue;

import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A locked ticket passes the filter rule "Locked is true".
 */
public class TGFS_TTicketFilterTest
{
	@Test
	public void lockedTicketPassesTheLockedRule()
	{
		// Only isLocked answers true; other boolean getters answer false and every other method
		// answers null.
		TGFS_ITicketProxy ticket = (TGFS_ITicketProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TGFS_ITicketProxy.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? "isLocked".equals(method.getName()) : null);
		BG_TComparisonPredicate locked = new BG_TComparisonPredicate("Locked", new BG_TChoiceRule(Boolean.TRUE));
		assertTrue(TGFS_TTicketFilter.getPredicateEvaluator().evaluate(ticket, locked));
	}
}
