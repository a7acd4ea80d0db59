/*
 * Assembles the job overview filter by joining the job, customer, milestone and job parameter
 * templates in that order. It also names the Milestones and JobParams relationships. The query
 * builder on the Jobs table registers, under those same names, converters whose subqueries tie
 * each related row to its job through JID.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.filter.sql.SQL_IExistsPredicateConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TDefaultExistsPredicateConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;

import java.util.ArrayList;
import java.util.List;

public class PL_TJobOverviewFilter
{
  public static List<BG_TTemplate> getTemplates()
  {
    List aList = new ArrayList();
    aList.addAll(PL_TJobFilter.getTemplates());
    aList.addAll(PL_TCustomerFilter.getTemplates());
    aList.addAll(PL_TMilestoneFilter.getTemplates());
    aList.addAll(PL_TJobParameterFilter.getTemplates());
    return aList;
  }

  public static BG_TRelationship[] getRelationships()
  {
    // Both relationships pass an empty string as their first argument. Their second arguments
    // match the converter keys in getQueryBuilder and the "@JobParams" suffix of the parameter
    // templates.
    BG_TRelationship[] relationships = { new BG_TRelationship("", "Milestones", Loc.translate("p.collection.a_milestone")), new BG_TRelationship("", "JobParams", Loc.translate("p.collection.a_job_parameter")) };

    return relationships;
  }

  public static SQL_TQueryBuilder getQueryBuilder()
  {
    SQL_TQueryBuilder queryBuilder = new SQL_TQueryBuilder("Jobs");
    // Milestones use the stock converter, while JobParams need the converter below, which adds a
    // fixed condition.
    queryBuilder.setExistsPredicateConverter("Milestones", new SQL_TDefaultExistsPredicateConverter("select MSID from Milestones where Milestones.JID = Jobs.JID"));

    queryBuilder.setExistsPredicateConverter("JobParams", new JobParametersExistsPredicateConverter("select ID from JobParams where JobParams.JID = Jobs.JID"));

    return queryBuilder;
  }

  private static class JobParametersExistsPredicateConverter
    implements SQL_IExistsPredicateConverter
  {
    private String mSelectClause;

    public JobParametersExistsPredicateConverter(String selectClause)
    {
      mSelectClause = selectClause;
    }

    /**
     * Puts the fixed condition (column 2 of sJobParamCols equal to "U" in JobParams) and the
     * caller's existsFilter into one filter set, appending AddAnd after both. It then wraps that
     * set with the select clause under the "EXI" operator.
     */
    public Object createFilter(String tableName, String columnName, DB_TFilterSet existsFilter)
    {
      DB_TFilter aFilter = new DB_TFilter(J_IIF.sJobParamCols[2], " = ", "U");

      aFilter.SetTableName("JobParams");
      DB_TFilterSet filterSet = new DB_TFilterSet();
      filterSet.Add(aFilter);
      filterSet.Add(existsFilter);
      filterSet.AddAnd();
      return new DB_TFilter(mSelectClause, "EXI", filterSet);
    }
  }
}
