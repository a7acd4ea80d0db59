/*
 * Supplies the filter definition for cloud tickets: the attributes that can be filtered, no
 * relationships, and a query clause builder. Each template pairs a field key with a localized
 * label and a rule class, string or date, which decides how values are compared.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud ticket filter.
 */
public class TGFS_TCloudTicketFilter {

    /**
     * Returns a new list on every call, in the order the attributes are added here. All templates
     * pass the same empty string as their third argument.
     */
    public static List<BG_TTemplate> getTemplates() {

        ArrayList<BG_TTemplate> ret = new ArrayList<BG_TTemplate>();


        ret.add(new BG_TTemplate("ec_s@AETicket-Name", Loc.translate("tgf.attribute.TICKET_NAME"), "", BG_TStringRule.class));
        ret.add(new BG_TTemplate("ec_t@AETicket-UsrDesc", Loc.translate("tgf.attribute.DESCRIPTION"), "", BG_TStringRule.class));

        // This is the only attribute that uses a date rule; the others use string rules.
        ret.add(new BG_TTemplate("modificationDate", Loc.translate("tgf.attribute.MODIFICATION_DATE"), "", BG_TDateRule.class));
        ret.add(new BG_TTemplate("ec_s@AETicket-UserName", Loc.translate("tgf.attribute.MODIFIED_BY"), "", BG_TStringRule.class));
        ret.add(new BG_TTemplate("ec_s@AETicket-Tags", Loc.translate("tgf.attribute.TAGS"), "", BG_TStringRule.class));
        ret.add(new BG_TTemplate("ec_t@AETicket-ChangeLog", Loc.translate("tgf.attribute.CHANGELOG"), "", BG_TStringRule.class));

        ret.add(new BG_TTemplate("ec_s@AETicket-Location", Loc.translate("tgf.attribute.MASTER_LOCATION"), "", BG_TStringRule.class));
        ret.add(new BG_TTemplate("ec_s@AETicket-Operator", Loc.translate("tgf.attribute.FIRST_SUBMITTED_BY"), "", BG_TStringRule.class));

        return ret;
    }

    /**
     * Returns null rather than an empty array, so callers must check for null before iterating.
     */
    public static BG_TRelationship[] getRelationships() {
        return null;
    }

    /**
     * Creates a new builder on each call instead of sharing one instance.
     */
    public static ES_TQueryClauseBuilder getQueryClauseBuilder() {
        return new ES_TQueryClauseBuilder();
    }
}
