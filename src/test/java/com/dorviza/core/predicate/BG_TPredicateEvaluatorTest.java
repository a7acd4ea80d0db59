/*
 * Builds a job as a map (a name, a creation date three days back, a width of 210 mm, two pages in
 * the states "done" and "failed") and evaluates string, date, measure, exists and compound
 * predicates on it through a dictionary that reads map entries. A fresh evaluator and job come
 * from setUp before each test. canEvaluate is checked apart from evaluate, and the tests pin how
 * blank rules behave in each.
 */
package com.dorviza.core.predicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Evaluates a predicate of each rule kind, and compounds of them, against a map-backed dictionary.
 */
public class BG_TPredicateEvaluatorTest
{
  /**
   * Milliseconds in a day, held as a long so products such as 5 * DAY are computed in long
   * arithmetic.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  private BG_TPredicateEvaluator<Map<String, Object>> mEvaluator;
  private Map<String, Object> mJob;

  @Before
  public void setUp()
  {
    mEvaluator = new BG_TPredicateEvaluator<Map<String, Object>>();
    // The dictionary is the evaluator's only way to read an attribute; a key the map lacks gives
    // null, which the EMPTY rules below count as empty.
    mEvaluator.setDictionary(new BG_IDictionary<Map<String, Object>>()
    {
      @Override
      public Object get(Map<String, Object> object, String attribute)
      {
        return object.get(attribute);
      }
    });
    mJob = new HashMap<String, Object>();
    mJob.put("jobname", "Brochure Spring 2024");
    // Three days back keeps the date outside "within 2 days" and "today" but inside "within a
    // week" and "within 7 days", at whatever time the test runs.
    mJob.put("created", new Date(System.currentTimeMillis() - 3 * DAY));
    mJob.put("width", new Measure(210, Unit.getMillimeterUnit()));
    Map<String, Object> page1 = new HashMap<String, Object>();
    page1.put("state", "done");
    Map<String, Object> page2 = new HashMap<String, Object>();
    page2.put("state", "failed");
    // The pages list is the collection the exists predicates run over; each page is itself a map
    // read through the same dictionary.
    mJob.put("pages", Arrays.asList(page1, page2));
  }

  private boolean eval(BG_IPredicate predicate)
  {
    return mEvaluator.evaluate(mJob, predicate);
  }

  /**
   * cmp pairs an attribute with a rule; name fixes that attribute to jobname.
   */
  private static BG_IPredicate cmp(String attribute, BG_IRule rule)
  {
    return new BG_TComparisonPredicate(attribute, rule);
  }

  private static BG_IPredicate name(BG_TStringRule.Operator operator, String string)
  {
    return cmp("jobname", new BG_TStringRule(operator, string));
  }

  @Test
  public void stringRules()
  {
    // Matching ignores case: "spring" matches "Spring".
    assertTrue(eval(name(BG_TStringRule.Operator.CONTAINS, "spring")));
    // Semicolons split the search text into alternatives, any one of which may match; within one,
    // the words split by spaces must all appear, in any order, so "2024 brochure" matches while
    // "spring autumn" on the next line fails on autumn.
    assertTrue(eval(name(BG_TStringRule.Operator.CONTAINS, "autumn; 2024 brochure")));
    assertFalse(eval(name(BG_TStringRule.Operator.CONTAINS, "spring autumn")));
    assertTrue(eval(name(BG_TStringRule.Operator.BEGINS_WITH, "brochure")));
    // Alternatives work with the other operators too: "2024" is the alternative that ends the
    // name.
    assertTrue(eval(name(BG_TStringRule.Operator.ENDS_WITH, "2023; 2024")));
    assertFalse(eval(name(BG_TStringRule.Operator.ENDS_WITH, "spring")));
    // IS compares the whole name with case ignored, so the single word "brochure" is not enough.
    assertTrue(eval(name(BG_TStringRule.Operator.IS, "brochure spring 2024")));
    assertFalse(eval(name(BG_TStringRule.Operator.IS, "brochure")));
    assertFalse(eval(name(BG_TStringRule.Operator.EMPTY, "")));
    // An attribute the job lacks counts as empty.
    assertTrue(eval(cmp("customer", new BG_TStringRule(BG_TStringRule.Operator.EMPTY, ""))));
    // A rule without a search string sets no condition.
    assertTrue(eval(name(BG_TStringRule.Operator.IS, "")));
  }

  @Test
  public void dateRules()
  {
    Date now = new Date();
    // The three-day-old date is within a week and older than two days, but not within two days.
    assertTrue(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.WITHIN_LAST, 1, BG_TDateRule.Unit.WEEK))));
    assertFalse(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.WITHIN_LAST, 2, BG_TDateRule.Unit.DAY))));
    assertTrue(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.OLDER_THAN, 2, BG_TDateRule.Unit.DAY))));
    assertTrue(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.BEFORE_TODAY))));
    assertFalse(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.TODAY))));
    // The range from five days back to now holds the three-day-old date.
    assertTrue(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.BEFORE, now))));
    assertTrue(eval(cmp("created",
        new BG_TDateRule(BG_TDateRule.Operator.BETWEEN, new Date(now.getTime() - 5 * DAY), now))));
    assertFalse(eval(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.EMPTY))));
    // A missing date satisfies EMPTY and no other date rule, for example TODAY on the next line.
    assertTrue(eval(cmp("due", new BG_TDateRule(BG_TDateRule.Operator.EMPTY))));
    assertFalse(eval(cmp("due", new BG_TDateRule(BG_TDateRule.Operator.TODAY))));
  }

  @Test
  public void measureRulesCompareAcrossUnits()
  {
    // The width of 210 mm equals 21 cm and lies between 8 in and 9 in (228.6 mm), so every
    // comparison here is made after converting to a common unit.
    Measure inches8 = new Measure(8, Unit.getInchUnit()); // 203.2 mm
    Measure cm21 = new Measure(21, Unit.getCentimeterUnit());
    assertTrue(eval(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.EQUALS, cm21))));
    assertTrue(eval(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN, inches8))));
    assertFalse(eval(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.LESS_THAN, inches8))));
    // BETWEEN still matches with the larger bound given first, so the bounds are accepted in
    // either order.
    assertTrue(eval(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.BETWEEN,
        new Measure(9, Unit.getInchUnit()), inches8))));
    // A value in a unit of another dimension never matches.
    assertFalse(eval(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN,
        new Measure(1, Unit.getSecondUnit())))));
  }

  @Test
  public void existsRulesRunOverTheCollection()
  {
    BG_IPredicate failed = cmp("state", new BG_TStringRule(BG_TStringRule.Operator.IS, "failed"));
    BG_IPredicate waiting = cmp("state", new BG_TStringRule(BG_TStringRule.Operator.IS, "waiting"));
    // EXISTS holds when at least one page satisfies the inner predicate, whose "state" is read
    // from each page map rather than from the job; NOT_EXISTS gives the opposite result.
    assertTrue(eval(new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "pages", failed)));
    assertFalse(eval(new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "pages", waiting)));
    assertTrue(eval(new BG_TExistsPredicate(BG_TExistsPredicate.Operator.NOT_EXISTS, "pages", waiting)));
    assertFalse(eval(new BG_TExistsPredicate(BG_TExistsPredicate.Operator.NOT_EXISTS, "pages", failed)));
  }

  @Test
  public void compoundPredicatesCombineTheRuleKinds()
  {
    BG_IPredicate nameOk = name(BG_TStringRule.Operator.CONTAINS, "brochure");
    BG_IPredicate nameBad = name(BG_TStringRule.Operator.IS, "flyer");
    BG_IPredicate recent = cmp("created", new BG_TDateRule(BG_TDateRule.Operator.WITHIN_LAST, 7, BG_TDateRule.Unit.DAY));
    // wide is false, since 210 mm is not above 30 cm; recent and anyFailed are true, the latter
    // through the "failed" page.
    BG_IPredicate wide = cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN,
        new Measure(30, Unit.getCentimeterUnit())));
    BG_IPredicate anyFailed = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "pages",
        cmp("state", new BG_TStringRule(BG_TStringRule.Operator.BEGINS_WITH, "fail")));
    BG_IPredicate unset = name(BG_TStringRule.Operator.CONTAINS, "");

    assertTrue(eval(and(nameOk, recent, anyFailed)));
    assertFalse(eval(and(nameOk, recent, wide)));
    assertTrue(eval(or(nameBad, wide, anyFailed)));
    assertFalse(eval(or(nameBad, wide)));
    // NOT is true only when none of its predicates holds: nameBad and wide are both false, while
    // adding the true recent makes the next line false.
    assertTrue(eval(not(nameBad, wide)));
    assertFalse(eval(not(nameBad, recent)));
    assertTrue(eval(and(nameOk, not(wide), or(nameBad, anyFailed))));
    // A rule that cannot be evaluated is left out of its compound.
    assertFalse(eval(and(unset, wide)));
    // With unset dropped, NOT over wide alone is true, and an AND left with nothing to check is
    // true.
    assertTrue(eval(not(unset, wide)));
    assertTrue(eval(and(unset)));
  }

  @Test
  public void canEvaluateNeedsEveryRuleFilledIn()
  {
    // canEvaluate is false as soon as any rule in the tree is unfilled: a measure rule with no
    // value, a date rule with a null date, or a search string of only a space, even nested inside
    // an exists predicate.
    BG_IPredicate filled = name(BG_TStringRule.Operator.IS, "x");
    assertTrue(mEvaluator.canEvaluate(and(filled, cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.EQUALS,
        new Measure(1, Unit.getMillimeterUnit()))))));
    assertFalse(mEvaluator.canEvaluate(and(filled, cmp("width", new BG_TMeasureRule()))));
    assertFalse(mEvaluator.canEvaluate(or(filled, cmp("created", new BG_TDateRule(BG_TDateRule.Operator.BEFORE, (Date) null)))));
    assertFalse(mEvaluator.canEvaluate(new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "pages",
        name(BG_TStringRule.Operator.CONTAINS, " "))));
  }

  /**
   * Each helper wraps its operator and the given predicates in one compound predicate.
   */
  private static BG_IPredicate and(BG_IPredicate... predicates)
  {
    return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predicates);
  }

  private static BG_IPredicate or(BG_IPredicate... predicates)
  {
    return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, predicates);
  }

  private static BG_IPredicate not(BG_IPredicate... predicates)
  {
    return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, predicates);
  }
}
