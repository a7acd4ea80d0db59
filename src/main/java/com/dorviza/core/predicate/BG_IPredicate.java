package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

/**
 * A condition over the attributes of an object: a comparison of one attribute with a rule
 * (BG_TComparisonPredicate), a combination of predicates (BG_TCompoundPredicate) or a condition on
 * the elements of a collection (BG_TExistsPredicate). Predicates are stored in tickets and sent to
 * servers, so they are packable and have a text form; BG_TPredicateEvaluator evaluates them.
 */
public interface BG_IPredicate extends BG_IPackable, BG_IHumanReadable
{
}
