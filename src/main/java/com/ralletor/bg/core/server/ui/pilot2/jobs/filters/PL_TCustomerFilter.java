/*
 * Builds the filter templates for customer fields. Each template pairs a customer column name from
 * J_IIF.sCusCols, tagged with the "@Customers" suffix, with a translated label and description.
 * Every template uses BG_TStringRule as its rule type, so each customer attribute is matched as
 * text. PL_TJobOverviewFilter appends this list after the job templates when it assembles its full
 * template set.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

public class PL_TCustomerFilter
{
  /**
   * Returns a new list on each call, with labels and descriptions looked up through Loc.translate
   * at that moment. The list is raw-typed inside the method, so each element added must be a
   * BG_TTemplate for callers that read it as List<BG_TTemplate>.
   */
  public static List<BG_TTemplate> getTemplates()
  {
    List aList = new ArrayList();
    // Each key is the column name plus "@Customers", and the array index picks the column. The
    // label and description share one suffix such as CUSTOMER_NAME, so a new field needs both a
    // "pilot2.attribute." and a "pilot2.description." translation entry.
    aList.add(new BG_TTemplate(J_IIF.sCusCols[1] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_NAME"), Loc.translate("pilot2.description.CUSTOMER_NAME"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[8] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_CONTACT_1"), Loc.translate("pilot2.description.CUSTOMER_CONTACT_1"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[9] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_CONTACT_2"), Loc.translate("pilot2.description.CUSTOMER_CONTACT_2"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[10] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_CONTACT_3"), Loc.translate("pilot2.description.CUSTOMER_CONTACT_3"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[11] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_EMAIL_1"), Loc.translate("pilot2.description.CUSTOMER_EMAIL_1"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[12] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_EMAIL_2"), Loc.translate("pilot2.description.CUSTOMER_EMAIL_2"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[13] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_EMAIL_3"), Loc.translate("pilot2.description.CUSTOMER_EMAIL_3"), BG_TStringRule.class));
    // The list order does not follow the column indices: the ID at index 0 comes after the three
    // e-mails at 11 to 13. Reordering entries changes the order of the returned templates but not
    // which column each one filters.
    aList.add(new BG_TTemplate(J_IIF.sCusCols[0] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_ID"), Loc.translate("pilot2.description.CUSTOMER_ID"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[14] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_STREET_1"), Loc.translate("pilot2.description.CUSTOMER_STREET_1"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[15] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_STREET_2"), Loc.translate("pilot2.description.CUSTOMER_STREET_2"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[17] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_CITY"), Loc.translate("pilot2.description.CUSTOMER_CITY"), BG_TStringRule.class));
    // City (index 17) is added before the zip code (index 16), so the index and the translation
    // key must be kept together when entries are moved.
    aList.add(new BG_TTemplate(J_IIF.sCusCols[16] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_ZIP_CODE"), Loc.translate("pilot2.description.CUSTOMER_ZIP_CODE"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[18] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_COUNTRY"), Loc.translate("pilot2.description.CUSTOMER_COUNTRY"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[2] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_DESCRIPTION"), Loc.translate("pilot2.description.CUSTOMER_DESCRIPTION"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[3] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_INFO_1"), Loc.translate("pilot2.description.CUSTOMER_INFO_1"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[4] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_INFO_2"), Loc.translate("pilot2.description.CUSTOMER_INFO_2"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[5] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_INFO_3"), Loc.translate("pilot2.description.CUSTOMER_INFO_3"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[6] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_INFO_4"), Loc.translate("pilot2.description.CUSTOMER_INFO_4"), BG_TStringRule.class));
    aList.add(new BG_TTemplate(J_IIF.sCusCols[7] + "@Customers", Loc.translate("pilot2.attribute.CUSTOMER_INFO_5"), Loc.translate("pilot2.description.CUSTOMER_INFO_5"), BG_TStringRule.class));
    return aList;
  }
}
