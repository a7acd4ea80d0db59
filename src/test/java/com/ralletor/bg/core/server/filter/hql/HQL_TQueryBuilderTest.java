/*
 * Builds HQL queries on CjmJob from comparison, compound and exists predicates and checks both the
 * query text and the named parameters bound for it. One HQL_TParameters object serves every query
 * in a test, so the names go on counting par0, par1 and so on across calls. The query context
 * fixes the current time, so a relative date yields a known value.
 */
package com.ralletor.bg.core.server.filter.hql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Turns predicates of each rule kind into HQL through the project's HQL converters.
 */
public class HQL_TQueryBuilderTest
{
  private HQL_TQueryBuilder mBuilder;
  private HQL_TParameters mParameters;
  private HQL_TQueryContext mContext;

  @Before
  public void setUp()
  {
    mBuilder = new HQL_TQueryBuilder("CjmJob");
    // Measure rules are converted to millimetres, so every measure is bound as a number of mm.
    mBuilder.setConverter(BG_TMeasureRule.class, new HQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
    mParameters = new HQL_TParameters();
    mContext = new HQL_TQueryContext();
    mContext.setNow(new GregorianCalendar(2024, Calendar.MARCH, 10, 12, 0, 0));
  }

  private String query(BG_IPredicate predicate)
  {
    return mBuilder.createQuery(predicate, mParameters, mContext);
  }

  private static BG_IPredicate cmp(String attribute, com.dorviza.core.predicate.BG_IRule rule)
  {
    return new BG_TComparisonPredicate(attribute, rule);
  }

  @Test
  public void stringRuleBecomesLikeClausesWithEscapedParameters()
  {
    // BEGINS_WITH "a; b_c" splits at the semicolon into the alternatives a and b_c, joined by or
    // in parentheses. Each gets a trailing %, and its underscore is escaped with a backslash so
    // that it matches literally.
    assertEquals("from CjmJob cjmJob where (cjmJob.name like :par0 escape '\\' or cjmJob.name like :par1 escape '\\')",
        query(cmp("name", new BG_TStringRule(BG_TStringRule.Operator.BEGINS_WITH, "a; b_c"))));
    Map<String, Object> values = mParameters.getParameters();
    assertEquals("a%", values.get("par0"));
    assertEquals("b\\_c%", values.get("par1"));
    // CONTAINS "spring 50%" splits at the space into two words joined by and, with no parentheses.
    // The literal % is escaped and the word wrapped in %, giving %50\%% as par3.
    assertEquals("from CjmJob cjmJob where cjmJob.name like :par2 escape '\\' and cjmJob.name like :par3 escape '\\'",
        query(cmp("name", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, "spring 50%"))));
    assertEquals("%50\\%%", mParameters.getParameters().get("par3"));
    // A rule without a string sets no condition, so no query is made.
    assertNull(query(cmp("name", new BG_TStringRule(BG_TStringRule.Operator.IS, ""))));
  }

  @Test
  public void dateAndMeasureRulesBindConvertedValues()
  {
    // WITHIN_LAST 2 DAY binds the fixed now minus two days and keeps rows created after it.
    assertEquals("from CjmJob cjmJob where cjmJob.created > :par0",
        query(cmp("created", new BG_TDateRule(BG_TDateRule.Operator.WITHIN_LAST, 2, BG_TDateRule.Unit.DAY))));
    assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 8, 12, 0, 0).getTime(), mParameters.getParameters().get("par0"));
    // EMPTY binds no parameter, so the next value bound takes par1.
    assertEquals("from CjmJob cjmJob where cjmJob.due is null", query(cmp("due", new BG_TDateRule(BG_TDateRule.Operator.EMPTY))));

    // BETWEEN binds both bounds in millimetres: 1 inch is 25.4 mm and 5 cm is 50 mm.
    assertEquals("from CjmJob cjmJob where cjmJob.width >= :par1 and cjmJob.width <= :par2",
        query(cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.BETWEEN,
            new Measure(1, Unit.getInchUnit()), new Measure(5, Unit.getCentimeterUnit())))));
    assertEquals(25.4, (Double) mParameters.getParameters().get("par1"), 1e-9);
    assertEquals(50.0, (Double) mParameters.getParameters().get("par2"), 1e-9);
  }

  @Test
  public void compoundAndExistsPredicatesNestTheirCriteria()
  {
    BG_IPredicate name = cmp("name", new BG_TStringRule(BG_TStringRule.Operator.IS, "x"));
    BG_IPredicate wide = cmp("width", new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN, new Measure(2, Unit.getMillimeterUnit())));
    BG_IPredicate unset = cmp("name", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, ""));
    BG_IPredicate failedPage = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.NOT_EXISTS, "Page",
        cmp("Page.state", new BG_TStringRule(BG_TStringRule.Operator.IS, "failed")));

    // The empty CONTAINS rule sets no condition and drops out, so NOT wraps only the width test.
    // NOT_EXISTS becomes a subquery over Page linked back to the job by id, and the nested rule's
    // Page.state is written with the alias page.
    String query = query(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
        name,
        new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] { wide, unset }),
        failedPage }));
    assertEquals("from CjmJob cjmJob where (cjmJob.name like :par0 escape '\\' and (not (cjmJob.width > :par1))"
        + " and not (exists (select page.id from Page page where page.cjmJob.id = cjmJob.id"
        + " and page.state like :par2 escape '\\')))", query);
    // Equal values share one parameter.
    assertEquals("from CjmJob cjmJob where (cjmJob.name like :par0 escape '\\' or cjmJob.width > :par1)",
        query(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] { name, unset, wide })));
  }
}
