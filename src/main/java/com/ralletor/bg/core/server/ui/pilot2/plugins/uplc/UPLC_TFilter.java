/*
 * Builds the search filter for the upload point list: the attribute templates a user can filter
 * on, the renderers that present their choices, and the SQL conversion of those rules against the
 * "UploadPoints" table. getTemplates and getQueryBuilder are built to match: the type and action
 * templates carry custom renderers, and the query builder sets custom converters on the same two
 * columns. The type choices offered depend on the licensed features reported by BG_TPerm.FlexInfo.
 * A token converter also turns free text typed by the user into type predicates by matching it
 * against translated type names.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.sql.SQL_TStringRuleConverter;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.predicate.BG_ITokenConverter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UPLC_TFilter {

    /**
     * Each template pairs a column name from BUC_TProxy.PColumnName with a translated label and
     * the rule class that edits it. Only the type, active and action templates get a renderer; the
     * others use their rule class's default editor.
     */
    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> templates = new ArrayList<>();
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 1), Loc.translate("upl.filter.attribute.name"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 16), Loc.translate("upl.filter.attribute.description"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 4), Loc.translate("upl.filter.attribute.type"), "", BG_TChoiceRule.class, createTypeRenderer()));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 10), Loc.translate("upl.filter.attribute.customer"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 2), Loc.translate("upl.filter.attribute.active"), "", BG_TChoiceRule.class, createActiveRenderer()));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 17), Loc.translate("upl.filter.attribute.action"), "", BG_TStringRule.class, createActionRenderer()));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 12), Loc.translate("upl.filter.attribute.destinationfolder"), "", BG_TStringRule.class));
        templates.add(new BG_TTemplate(BUC_TProxy.PColumnName((short) 3), Loc.translate("upl.filter.attribute.creationdate"), "", BG_TDateRule.class));
        return templates;
    }

    /**
     * Only the action and type columns get custom converters; every other template column falls
     * back to the builder's default conversion. The column numbers must stay equal to those used
     * for the matching templates in getTemplates.
     */
    public static SQL_TQueryBuilder getQueryBuilder() {
        SQL_TQueryBuilder queryBuilder = new SQL_TQueryBuilder("UploadPoints");
        queryBuilder.setConverter(BUC_TProxy.PColumnName((short) 17), new ActionRuleConverter());
        queryBuilder.setConverter(BUC_TProxy.PColumnName((short) 4), new TypeRuleConverter());
        return queryBuilder;
    }

    public static BG_ITokenConverter createTypeTokenConverter() {
        return new TypeTokenConverter();
    }

    /**
     * The "any" entry always comes first and has a null value. Each other entry is added only when
     * BG_TPerm.FlexInfo reports its flag, so an installation with no flags set offers only "any".
     */
    private static BG_TChoiceRuleRenderer createTypeRenderer() {
        List<AccessPointType> lTypes = new ArrayList<>();
        lTypes.add(new AccessPointType(null, Loc.translate("upl.filter.type.any")));
        if (BG_TPerm.FlexInfo("AutomationEngine_Version")  || BG_TPerm.FlexInfo("aesaas")  ) {
            lTypes.add(new AccessPointType("FTP", Loc.translate("upl.filter.type.ftp")));
            lTypes.add(new AccessPointType("SFTP", Loc.translate("upl.filter.type.sftp")));
            lTypes.add(new AccessPointType("MAIL", Loc.translate("upl.filter.type.mail")));
            lTypes.add(new AccessPointType("GMAIL", Loc.translate("upl.filter.type.googlemail")));
            lTypes.add(new AccessPointType("M365", Loc.translate("upl.filter.type.officemail")));
            lTypes.add(new AccessPointType("SCHED", Loc.translate("upl.filter.type.scheduled")));
        }
        if (BG_TPerm.FlexInfo("aedbaseupp")) {
            lTypes.add(new AccessPointType("POLLDB", Loc.translate("upl.filter.type.database")));
        }
        if (BG_TPerm.FlexInfo("AutomationEngine_Version")  || BG_TPerm.FlexInfo("aesaas")  ) {
            lTypes.add(new AccessPointType("FOLDER", Loc.translate("upl.filter.type.folder")));
        }
        if (BG_TPerm.FlexInfo("aecloudenable")) {
            lTypes.add(new AccessPointType("ECLOUD", Loc.translate("upl.filter.type.eskocloud")));
        }
        if (BG_TPerm.FlexInfo("aewebserviceupp")) {
            lTypes.add(new AccessPointType("H_POST", Loc.translate("upl.filter.type.webservice")));
            lTypes.add(new AccessPointType("GDv3", Loc.translate("upl.filter.type.googledrive")));
            lTypes.add(new AccessPointType("ODRIVE", Loc.translate("upl.filter.type.onedrive")));
            lTypes.add(new AccessPointType("BOX", Loc.translate("upl.filter.type.box")));
            lTypes.add(new AccessPointType("S3", Loc.translate("upl.filter.type.s3")));
        }
        if (BG_TPerm.FlexInfo("aesapupp")) {
            lTypes.add(new AccessPointType("SAP", Loc.translate("upl.filter.type.sap")));
        }

        if (BG_TPerm.FlexInfo("aesaas")  ) {
            lTypes.add(new AccessPointType("AGTFOL", Loc.translate("upl.filter.type.agentfolder")));
        }

        // After sorting, the list is split into two parallel arrays, so values[i] is the code
        // stored for the entry whose label is names[i].
        Collections.sort(lTypes, new AccessPointComparator());

        List<Object> values = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (AccessPointType lType : lTypes) {
            values.add( lType.getType() );
            names.add( lType.getName() );
        }

        // Translate the list into arrays:
        Object[] lValues = new Object[values.size()];
        values.toArray(lValues);
        String[] lNames = new String[names.size()];
        names.toArray(lNames);

        return new BG_TChoiceRuleRenderer(lValues, lNames);
    }

    private static BG_TChoiceRuleRenderer createActiveRenderer() {
        // A null value stands for "any", so TypeRuleConverter-style handling of a null choice
        // applies here too, while "Y" and "N" match the stored active flag.
        return new BG_TChoiceRuleRenderer(new Object[]{null, "Y", "N"},
                new String[]{Loc.translate("upl.filter.active.any"), Loc.translate("upl.filter.active.true"), Loc.translate("upl.filter.active.false")});
    }

    /**
     * The three option texts must stay in the same order as the options array in
     * ActionRuleConverter, because that converter maps a matching text to a database code by its
     * index.
     */
    private static BG_TStringRuleRenderer createActionRenderer() {
        return new BG_TStringRuleRenderer(new BG_TDefaultStringProvider(
                Loc.translate("upl.filter.action.selectoneormoreactions"),
                Loc.translate("upl.filter.action"),
                new String[]{
                        Loc.translate("upl.filter.action.none"),
                        Loc.translate("upl.filter.action.launchworkflow"),
                        Loc.translate("upl.filter.action.processjdf")
                }));
    }

    //-------------------
    // Custom converters
    //-------------------

    private UPLC_TFilter() {}

    /**
     * Turns the type choice into a single DB_TFilter on the given table. A null choice (the "any"
     * entry) returns null, so no filter is added for this column.
     */
    private static class TypeRuleConverter implements SQL_IRuleConverter {
        public Object createFilter(String tableName, String columnName, BG_IRule rule) {
            BG_TChoiceRule r = (BG_TChoiceRule) rule;
            Object choice = r.getChoice();
            if (choice == null) {
                return null;
            } else {
                DB_TFilter ret;
                // in case of ODRIVE, use the group ODrive [ODrive, ODrive4Business]
                if ("ODRIVE".equals(choice)) {
                    // For example, choosing "ODRIVE" yields the condition "column in (ODRIVE,
                    // O4B)", so points stored with either code are found.
                    ret = new DB_TFilter(columnName, " in ", new String[] { "ODRIVE", "O4B" });
                }else {
                    ret = new DB_TFilter(columnName, " = ", choice);
                }
                ret.SetTableName(tableName);
                return ret;
            }
        }
    }


    /**
     * Filters on the stored action code while letting the user type against the translated action
     * names. A rule that cannot be evaluated adds no filter, and the EMPTY operator goes straight
     * to the plain string converter, because there are no texts to match.
     */
    private static class ActionRuleConverter implements SQL_IRuleConverter {
        public Object createFilter(String tableName, String columnName, BG_IRule rule) {
            BG_TStringRule r = (BG_TStringRule) rule;
            if (!r.canEvaluate()) {
                return null;
            }

            if (BG_TStringRule.Operator.EMPTY.equals(r.getOperator())) {
                return new SQL_TStringRuleConverter().createFilter(tableName, columnName, rule);

            } else {
                // the rule is applied on the displayed choice texts,
                // then the matches are converted into the codes used in the db
                final String[] codes = new String[]{"Non", "LWF", "JDF"};
                final String[] options = new String[]{Loc.translate("upl.filter.action.none"), Loc.translate("upl.filter.action.launchworkflow"), Loc.translate("upl.filter.action.processjdf")};

                // get the matching options to then get the code from their index in the options list
                Vector<String> iMatchingAccessPoints = new Vector<>();
                // For example, if only the second option text passes the rule, the list becomes
                // {"LWF"} and the filter is "action in (LWF)".
                for (int i=0; i < options.length; ++i) {
                    if (r.evaluate(options[i])) {
                        iMatchingAccessPoints.add(codes[i]);
                    }
                }
                // keep the "in" list non-empty if no option matches
                if (iMatchingAccessPoints.isEmpty()) {
                    iMatchingAccessPoints.add("workaround");
                }
                String[] val1 = new String[iMatchingAccessPoints.size()];
                iMatchingAccessPoints.toArray(val1);
                // This filter always uses the action column from PColumnName, whatever columnName
                // was passed in.
                DB_TFilter f = new DB_TFilter(BUC_TProxy.PColumnName((short) 17), " in ", val1);
                DB_TFilterSet fs = null;

                final BG_TStringRule.Operator op = r.getOperator();
                // For CONTAINS, the same rule is also applied to a second column, but only
                // together with the action code "LWF". The result is (action in matches) OR
                // (action = LWF AND rule on column 18). The nested filter may be a single filter
                // or a set, so both cases are added.
                if (BG_TStringRule.Operator.CONTAINS.equals(op)) {
                    Object NestedFilter = new SQL_TStringRuleConverter().createFilter(tableName, BUC_TProxy.PColumnName((short) 18), rule);
                    fs =  new DB_TFilterSet();
                    fs.Add( new DB_TFilter( BUC_TProxy.PColumnName((short) 17), " = " , "LWF") );
                    if ( NestedFilter instanceof DB_TFilter)
                        fs.Add(  (DB_TFilter) NestedFilter  );
                    else if ( NestedFilter instanceof DB_TFilterSet)
                        fs.Add(  (DB_TFilterSet) NestedFilter  );
                    fs.AddAnd();
                }

                if (null != fs) {
                    DB_TFilterSet filterSet  = new DB_TFilterSet();
                    filterSet.Add( f );
                    filterSet.Add( fs );
                    filterSet.AddOr();

                    return filterSet;

                } else {
                    return f;
                }
            }
        }
    }

    /**
     * Maps the translated type names to the stored type codes. The OneDrive name maps to two
     * codes, "ODRIVE" and "O4B", so a match on it selects both.
     */
    private static class TypeTokenConverter implements BG_ITokenConverter {

        private Map<String, List<String>> mNameToType = new HashMap<>();

        public TypeTokenConverter() {
            mNameToType.put(Loc.translate("upl.point.types.ftp"), Collections.singletonList("FTP"));
            mNameToType.put(Loc.translate("upl.point.types.sftp"), Collections.singletonList("SFTP"));
            mNameToType.put(Loc.translate("upl.point.types.mail"), Collections.singletonList("MAIL"));
            mNameToType.put(Loc.translate("upl.point.types.database"), Collections.singletonList("POLLDB"));
            mNameToType.put(Loc.translate("upl.point.types.folder"), Collections.singletonList("FOLDER"));
            mNameToType.put(Loc.translate("upl.point.types.webservice"), Collections.singletonList("H_POST"));
            mNameToType.put(Loc.translate("upl.point.types.googledrive"), Collections.singletonList("GDv3"));
            mNameToType.put(Loc.translate("upl.point.types.onedrive"), Arrays.asList("ODRIVE", "O4B"));
            mNameToType.put(Loc.translate("upl.point.types.box"), Collections.singletonList("BOX"));
            mNameToType.put(Loc.translate("upl.point.types.amazons3"), Collections.singletonList("S3"));
            mNameToType.put(Loc.translate("upl.point.types.sap"), Collections.singletonList("SAP"));
            mNameToType.put(Loc.translate("upl.point.types.eskocloud"), Collections.singletonList("ECLOUD"));
            mNameToType.put(Loc.translate("upl.point.types.agentfolder"), Collections.singletonList("AGTFOL"));
            mNameToType.put(Loc.translate("upl.point.types.scheduled"), Collections.singletonList("SCHED"));
            mNameToType.put(Loc.translate("upl.point.types.googlemail"), Collections.singletonList("GMAIL"));
            mNameToType.put(Loc.translate("upl.point.types.officemail"), Collections.singletonList("M365"));
        }

        /**
         * Every name that passes a CONTAINS rule built from the quoted user text adds its codes.
         * The number of collected codes then decides the result: zero gives a comparison with an
         * empty choice rule, one gives a single comparison, and more give an OR of one comparison
         * per code.
         */
        @Override
        public BG_IPredicate createPredicate(String propertyName, String userText) {
            // see if the search term is contained in one of our mappings
            BG_TStringRule nameRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, "\"" + userText + "\"");

            List<String> toBeSelected = new ArrayList<>();

            // HashMap iteration order is not fixed, so the order of codes in a compound predicate
            // can differ between runs. The OR result does not depend on that order.
            for (Map.Entry<String, List<String>> entry : mNameToType.entrySet()) {
                String type = entry.getKey();
                List<String> types = entry.getValue();

                if (nameRule.evaluate(type)) {
                    // collect the types mapped to the matching name
                    toBeSelected.addAll(types);
                }
            }

            if (toBeSelected.isEmpty()) {
                // no types match the name search
                BG_TChoiceRule choiceRule = new BG_TChoiceRule();
                return new BG_TComparisonPredicate(propertyName, choiceRule);
            } else if (toBeSelected.size() == 1) {
                // 1 type matches the name search
                String type = toBeSelected.get(0);
                BG_TChoiceRule choiceRule = new BG_TChoiceRule(type);
                return new BG_TComparisonPredicate(propertyName, choiceRule);
            } else {
                // multiple types match the search, create a compound predicate
                BG_IPredicate[] predicates = new BG_IPredicate[toBeSelected.size()];
                for (int i=0; i<toBeSelected.size(); ++i) {
                    String type = toBeSelected.get(i);
                    BG_TChoiceRule choiceRule = new BG_TChoiceRule(type);
                    predicates[i] = new BG_TComparisonPredicate(propertyName, choiceRule);
                }
                // For example, text matching only the OneDrive name collects {"ODRIVE", "O4B"} and
                // returns an OR of two type comparisons.
                return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, predicates);
            }
        }
    }

    /**
     * Holds one type choice: the stored code, which is null for the "any" entry, and its
     * translated display label.
     */
    private static class AccessPointType {
        private String iType;
        private String iName;

        public AccessPointType(String iType, String iName) {
            this.iType = iType;
            this.iName = iName;
        }

        public String getType() {
            return iType;
        }

        public String getName() {
            return iName;
        }

    }

    /**
     * Puts an entry with a null type before the others and orders the rest by display label.
     */
    private static class AccessPointComparator implements Comparator<AccessPointType> {
        @Override
        public int compare(AccessPointType o1, AccessPointType o2) {
            if (o1.getType() == null) {
                return -1;
            } else {
                if (o2.getType() == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        }
    }

}
