/*
 * Turns a smart name's definition map into display strings for lists, filters and tables. Each
 * private formatter implements BG_IFormatter and is reached only through a create... factory
 * method; several delegate to the public static formatName, formatDescription and formatType,
 * which PL_TSNFilter also calls directly. Missing data mostly falls back to a translation, the ID,
 * "" or "--" instead of null. ScopeFormatter is the one formatter whose state changes after
 * construction: it caches translated scope labels per instance.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLoc;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Smartname formatters
 */

public class PL_TSNFormatters {

    private static class NameFormatter implements BG_IFormatter<PL_TSNName> {

        public NameFormatter() {
        }

        @Override
        public String getString(PL_TSNName smartname) {
            return PL_TSNFormatters.formatName(smartname);
        }
    }

    /**
     * Caches each scope's label on first use, including the "--" fallback, so every later call for
     * that scope is a map lookup.
     */
    private static class ScopeFormatter implements BG_IFormatter<PL_TSNName> {

        private Map<String, String> mScopes;

        public ScopeFormatter() {
            mScopes = new HashMap<String, String>();
        }

        @Override
        public String getString(PL_TSNName smartname) {
            String string = mScopes.get(smartname.getScope());

            if (string == null) {
                String key = "smartnames.scope." + smartname.getScope();
                string = Loc.translate(key);

                // Loc.translate returns the key itself when no translation exists; scope "abc"
                // without an entry yields "--".
                if (key.equals(string)) { // no match
                    string = "--";
                }
                // A null scope is cached under the null key after looking up
                // "smartnames.scope.null".
                mScopes.put(smartname.getScope(), string);
            }
            return string;
        }
    }

    private static class TypeFormatter implements BG_IFormatter<PL_TSNName> {

        public TypeFormatter() {
        }

        @Override
        public String getString(PL_TSNName smartname) {
            return PL_TSNFormatters.formatType(smartname);
        }
    }

    private static class CategoryFormatter implements BG_IFormatter<PL_TSNName> {

        public CategoryFormatter() {
        }

        @Override
        public String getString(PL_TSNName smartname) {
            // A missing category falls back to the misc label; any other value is looked up as a
            // translation key with no check for a missing entry.
            String category = (String) smartname.getDefinition().get("Category");

            if (category == null) {
                return SN_TLoc.translate("templates.categories.misc");
            }

            return SN_TLoc.translate("templates.categories." + category);
        }

    }

    /**
     * Joins tags with ", ", so ["a", "b"] gives "a, b"; no tags gives "".
     */
    private static class TagsFormatter implements BG_IFormatter<PL_TSNName> {

        public TagsFormatter() {
        }

        @Override
        public String getString(PL_TSNName smartname) {
            List<String> tags = (List<String>) smartname.getDefinition().get("Tags");

            if ((tags == null) || tags.isEmpty()) {
                return "";
            }

            if (tags.size() == 1) {
                return tags.get(0);
            }

            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String tag : tags) {
                if (first) {
                    builder.append(tag);
                    first = false;
                } else {
                    builder.append(", ").append(tag);
                }
            }

            return builder.toString();
        }

    }

    /**
     * Looks up a value by the smart name's ID; a null resolver or a null result gives "".
     */
    private static class ValueFormatter implements BG_IFormatter<PL_TSNName> {

        private PL_TSNResolver mSNResolver;

        public ValueFormatter(PL_TSNResolver resolver) {
            mSNResolver = resolver;
        }

        @Override
        public String getString(PL_TSNName smartname) {
            if (mSNResolver == null) {
                return "";
            }

            String s = mSNResolver.getValue(smartname.getID());

            if (s != null) {
                return s;
            }

            return "";
        }

    }

    private static class DescriptionFormatter implements BG_IFormatter<PL_TSNName> {

        @Override
        public String getString(PL_TSNName smartname) {
            return PL_TSNFormatters.formatDescription(smartname);
        }
    }

    /**
     * Formats the stored date in the table format; a missing date gives "", and any exception,
     * such as a value that is not a Date, is printed and also gives "".
     */
    private static class ModificationDateFormatter implements BG_IFormatter<PL_TSNName> {

        private DateFormat mDateFormat;

        public ModificationDateFormatter() {
            mDateFormat = BG_TDateFormats.getTableInstance();
        }

        @Override
        public String getString(PL_TSNName smartname) {
            try {
                Date date = (Date) smartname.getDefinition().get("ModificationDate");

                if (date == null) {
                    return "";
                }

                return mDateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Returns the stored editor name verbatim, or "" when it is missing or any exception occurs.
     */
    private static class ModifiedByFormatter implements BG_IFormatter<PL_TSNName> {

        public ModifiedByFormatter() {
        }

        @Override
        public String getString(PL_TSNName smartname) {
            try {
                String modifiedBy = (String) smartname.getDefinition().get("ModifiedBy");

                if (modifiedBy != null) {
                    return modifiedBy;
                }

                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Tries UserInfo verbatim, then Info as a translation key, then falls back to the ID; an
     * exception while reading, such as a non-string value, is printed and also falls back to the
     * ID.
     */
    public static String formatName(PL_TSNName smartname) {
        try {
            Map<String, Object> def = smartname.getDefinition();

            {
                String name = (String) def.get("UserInfo");

                if (name != null) {
                    return name;
                }
            }

            {
                String info = (String) def.get("Info");

                if (info != null) {
                    return SN_TLoc.translate(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return smartname.getID();
    }

    /**
     * Tries UserDescription verbatim, then Description translated; user-defined names stop there
     * with "", while others look up "template.<id>.description" and give "" when that key is
     * untranslated.
     */
    public static String formatDescription(PL_TSNName smartname) {
        try {
            Map<String, Object> def = smartname.getDefinition();

            {
                String name = (String) def.get("UserDescription");

                if (name != null) {
                    return name;
                }
            }

            {
                String desc = (String) def.get("Description");

                if (desc != null) {
                    return SN_TLoc.translate(desc);
                }
            }

            if (smartname.isUserDefined()) {
                return "";
            }

            String key = "template." + smartname.getID() + ".description";
            String desc = SN_TLoc.translate(key);

            if (key.equals(desc)) { // no match
                return "";
            }

            return desc;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Names that are not user-defined are always labelled system. Otherwise Method selects the
     * label, or, without Method, the presence of Elem, Extract, RegEx or ElemServer does; an
     * unrecognized method, a null Method value or no known key gives "--".
     */
    public static String formatType(PL_TSNName smartname) {
        if (!smartname.isUserDefined()) {
            return SN_TLoc.translate("smartnames.action.system");
        }

        Map<String, Object> def = smartname.getDefinition();

        if (def.containsKey("Method")) {
            String method = (String) def.get("Method");

            if (method != null) {
                if (method.equals("query")) {
                    return SN_TLoc.translate("smartnames.action.query");
                } else if (method.equals("queryj")) {
                    return SN_TLoc.translate("sn.ac.queryj");
                } else if (method.equals("ScopeSNScript")) {
                    return SN_TLoc.translate("sn.ac.script");
                } else if (method.startsWith("ScopeSN")) {
                    return SN_TLoc.translate("sn.ac.sysval");
                } else if (method.equals("XMPXPath")) {
                    String p1 = (String) def.get("P1");

                    // When P1 is missing or contains that marker the query label is used;
                    // otherwise the plain XMP label is used.
                    if ((p1 != null) && !p1.contains("&@&1extracttext=0&@&")) {
                        return SN_TLoc.translate("sn.ac.xmp");
                    } else {
                        return SN_TLoc.translate("sn.ac.xmpquery");
                    }
                } else if (method.equals("XPath")) {
                    String p1 = (String) def.get("P1");

                    // Same rule as the XMPXPath case, choosing between the XML and XML query
                    // labels.
                    if ((p1 != null) && !p1.contains("&@&1extracttext=0&@&")) {
                        return SN_TLoc.translate("sn.ac.xml");
                    } else {
                        return SN_TLoc.translate("sn.ac.xmlquery");
                    }
                } else if (method.equals("Conditional")) {
                    return SN_TLoc.translate("sn.ac.conditional");
                } else if (method.equals("CSVPath")) {
                    return SN_TLoc.translate("smartnames.action.CSV_EXTRACT");
                }
            }
        } else {
            if (def.containsKey("Elem")) {
                return SN_TLoc.translate("smartnames.action.stringextract");
            } else if (def.containsKey("Extract")) {
                return SN_TLoc.translate("smartnames.action.stringextract");
            } else if (def.containsKey("RegEx")) {
                return SN_TLoc.translate("smartnames.action.stringextract");
            } else if (def.containsKey("ElemServer")) {
                return SN_TLoc.translate("sn.ac.sysval");
            }
        }

        return "--";
    }

    private PL_TSNFormatters() {
    }

    public static BG_IFormatter<PL_TSNName> createNameFormatter() {
        return new NameFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createScopeFormatter() {
        return new ScopeFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createTypeFormatter() {
        return new TypeFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createCategoryFormatter() {
        return new CategoryFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createTagsFormatter() {
        return new TagsFormatter();
    }

    /**
     * The resolver may be null; the formatter then always returns "".
     */
    public static BG_IFormatter<PL_TSNName> createValueFormatter(PL_TSNResolver resolver) {
        return new ValueFormatter(resolver);
    }

    public static BG_IFormatter<PL_TSNName> createDescriptionFormatter() {
        return new DescriptionFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createModificationDateFormatter() {
        return new ModificationDateFormatter();
    }

    public static BG_IFormatter<PL_TSNName> createModifiedByFormatter() {
        return new ModifiedByFormatter();
    }

}
