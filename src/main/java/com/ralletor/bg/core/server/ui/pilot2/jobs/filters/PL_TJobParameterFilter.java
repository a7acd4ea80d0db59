/*
 * Lists the filter templates for job parameters: name and value as string rules, and created date
 * as a date rule. Each is keyed by a sJobParamCols column with the "@JobParams" suffix, the name
 * the overview filter gives its job parameter relationship.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

public class PL_TJobParameterFilter
{
  /**
   * Returns a new list on each call, in the order name, value, created date.
   */
  public static List<BG_TTemplate> getTemplates()
  {
    ArrayList aList = new ArrayList();
    aList.add(new BG_TTemplate(J_IIF.sJobParamCols[1] + "@JobParams", Loc.translate("pilot2.attribute.JOB_PARAMETER_NAME"), Loc.translate("pilot2.description.JOB_PARAMETER_NAME"), BG_TStringRule.class));

    aList.add(new BG_TTemplate(J_IIF.sJobParamCols[4] + "@JobParams", Loc.translate("pilot2.attribute.JOB_PARAMETER_VALUE"), Loc.translate("pilot2.description.JOB_PARAMETER_VALUE"), BG_TStringRule.class));

    aList.add(new BG_TTemplate(J_IIF.sJobParamCols[5] + "@JobParams", Loc.translate("pilot2.attribute.JOB_PARAMETER_CREATED_DATE"), Loc.translate("pilot2.description.JOB_PARAMETER_CREATED_DATE"), BG_TDateRule.class));

    return aList;
  }
}
