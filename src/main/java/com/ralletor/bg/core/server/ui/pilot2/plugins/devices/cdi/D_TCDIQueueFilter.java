/*
 * Builds a predicate evaluator that filters device queue entries by their own properties and by
 * the strip lines and plate lines nested inside them. The dictionary turns an attribute name into
 * a value, and it turns some numeric strings into Measure objects with units. The two exists
 * evaluators handle the SILINES and AILINES relationships. Each one expands an entry into
 * wrappers, one per strip line or per strip and plate pair, and runs the shared evaluator on every
 * wrapper. A wrapper that comes from an enclosing exists clause keeps its strip or plate, so a
 * nested clause stays on that line. getTemplates and getRelationships list the attributes and
 * collections that a rule can use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IExistsPredicateEvaluator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class D_TCDIQueueFilter {
    /**
     * Answers an AILINES exists clause. It returns true as soon as one plate line, paired with its
     * strip line, satisfies the predicate.
     */
    private static class AiLinesExistsPredicateEvaluator implements BG_IExistsPredicateEvaluator<Object> {
        private BG_TPredicateEvaluator<Object> mDelegate;

        public AiLinesExistsPredicateEvaluator(BG_TPredicateEvaluator<Object> delegate) {
            mDelegate = delegate;
        }

        @Override
        public boolean evaluate(Object item, String relation, BG_IPredicate predicate, BG_IDictionary<Object> parent) {
            D_TQueueEntry queueEntry = null;
            Hashtable silines = null;
            Hashtable ailines = null;

            // A wrapper passed in from an enclosing clause brings its own strip and plate, and
            // these narrow the search below.
            if (item instanceof D_TQueueEntry) {
                queueEntry = (D_TQueueEntry) item;
            } else if (item instanceof QueueEntryWrapper) {
                queueEntry = ((QueueEntryWrapper) item).getQueueEntry();
                silines = ((QueueEntryWrapper) item).getSiLine();
                ailines = ((QueueEntryWrapper) item).getAiLine();
            }

            // If the wrapper has already fixed a strip line, only that strip is searched.
            // Otherwise the search covers every strip in the entry's "SILines" vector. For
            // example, two strips with three plate lines each give up to six wrappers, and the
            // search stops at the first match.
            Vector<Hashtable> siLines = null;
            if (silines != null) {
                siLines = new Vector<Hashtable>(1);
                siLines.add(silines);
            } else {
                siLines = (Vector<Hashtable>) queueEntry.getProperties().get("SILines");
            }

            if (siLines != null) {
                for (Hashtable siLine : siLines) {
                    Vector<Hashtable> aiLines = null;
                    // A plate fixed by an enclosing clause replaces each strip's own "AILines", so
                    // that one plate is tried against each strip in turn.
                    if (ailines != null) {
                        aiLines = new Vector<Hashtable>(1);
                        aiLines.add(ailines);
                    } else {
                        aiLines = (Vector<Hashtable>) siLine.get("AILines");
                    }
                    if (aiLines != null) {
                        for (Hashtable aiLine : aiLines) {
                            // The wrapper goes back through the shared evaluator, so the
                            // dictionary can read the SILINES and AILINES attributes of this
                            // particular pair.
                            QueueEntryWrapper wrapper = new QueueEntryWrapper(queueEntry, siLine, aiLine);
                            if (mDelegate.evaluate(wrapper, predicate)) {
                                return true;
                            }
                        }
                    }
                }
            }

            // Reached when there are no strip lines, no plate lines, or no match, so an entry
            // without lines never satisfies an AILINES clause.
            return false;
        }
    }

    /**
     * Answers a SILINES exists clause by testing each strip line in turn. Unlike the plate
     * evaluator, it does not fail on an entry that has no strips.
     */
    private static class SiLinesExistsPredicateEvaluator implements BG_IExistsPredicateEvaluator<Object> {
        private BG_TPredicateEvaluator<Object> mDelegate;

        public SiLinesExistsPredicateEvaluator(BG_TPredicateEvaluator<Object> delegate) {
            mDelegate = delegate;
        }

        @Override
        public boolean evaluate(Object item, String relation, BG_IPredicate predicate, BG_IDictionary<Object> parent) {
            D_TQueueEntry queueEntry = null;
            Hashtable silines = null;
            Hashtable ailines = null;
            if (item instanceof D_TQueueEntry) {
                queueEntry = (D_TQueueEntry) item;
            } else if (item instanceof QueueEntryWrapper) {
                queueEntry = ((QueueEntryWrapper) item).getQueueEntry();
                silines = ((QueueEntryWrapper) item).getSiLine();
                ailines = ((QueueEntryWrapper) item).getAiLine();
            }

            Vector<Hashtable> siLines = null;
            if (silines != null) {
                siLines = new Vector<Hashtable>(1);
                siLines.add(silines);
            } else {
                siLines = (Vector<Hashtable>) queueEntry.getProperties().get("SILines");
            }

            if ((siLines != null) && (siLines.size() != 0)) {
                for (Hashtable siLine : siLines) {
                    // Any plate fixed by an enclosing clause is carried into each strip wrapper
                    // unchanged.
                    QueueEntryWrapper wrapper = new QueueEntryWrapper(queueEntry, siLine, ailines);

                    if (mDelegate.evaluate(wrapper, predicate)) {
                        return true;
                    }
                }
            } else {
                // With no strip lines the predicate is still tested once, with a null strip.
                // Entry-level attributes can then match, and so can the global ADV fallback used
                // for the resolution.
                QueueEntryWrapper wrapper = new QueueEntryWrapper(queueEntry, null, ailines);

                if (mDelegate.evaluate(wrapper, predicate)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Resolves attribute names for the evaluator. It accepts either a bare queue entry or a
     * wrapper, and reads line-level names from the wrapper's strip or plate.
     */
    private static class QueueDictionary implements BG_IDictionary<Object> {
        private abstract class Converter {
            public abstract Object parse(Object value);
        }

        private class MeasureConverter extends Converter {
            private Unit mUnit;

            public MeasureConverter(Unit unit) {
                mUnit = unit;
            }

            @Override
            public Object parse(Object value) {
                // The raw value must be a String that Double.valueOf can parse. A non-numeric
                // string throws NumberFormatException, and any other type fails the cast.
                Double d = Double.valueOf((String) value);

                return new Measure(d, mUnit);
            }
        }

        private Hashtable<String, Converter> mConverters;

        /**
         * Names that are not registered here come back as raw property values. POWER and RPM get a
         * unitless Measure so they can still be compared as measures.
         */
        public QueueDictionary() {
            Converter millimeterConverter = new MeasureConverter(Unit.getMillimeterUnit());
            Converter noUnitConverter = new MeasureConverter(new Unit());
            Converter secondConverter = new MeasureConverter(Unit.getSecondUnit());
            Converter pixelPerInchConverter = new MeasureConverter(Unit.getPixelsPerInchUnit());

            mConverters = new java.util.Hashtable<String, Converter>();
            mConverters.put("JOBSIZE", millimeterConverter);
            mConverters.put("CIRCUM", millimeterConverter);
            mConverters.put("ESTTIME", secondConverter);
            mConverters.put("HEIGHT", millimeterConverter);
            mConverters.put("POWER", noUnitConverter);
            mConverters.put("RPM", noUnitConverter);
            mConverters.put("SILINES.RESOLUTION", pixelPerInchConverter);
        }

        @Override
        public Object get(Object item, String name) {
            D_TQueueEntry queueEntry = null;
            Hashtable siLine = null;
            Hashtable aiLine = null;

            if (item instanceof D_TQueueEntry) {
                queueEntry = (D_TQueueEntry) item;
            } else if (item instanceof QueueEntryWrapper) {
                QueueEntryWrapper wrapper = (QueueEntryWrapper) item;

                queueEntry = wrapper.getQueueEntry();
                siLine = wrapper.getSiLine();
                aiLine = wrapper.getAiLine();
            }

            // URL_NAME is not read from a single property. It is built from the whole property
            // table by the CDI utility.
            if ("URL_NAME".equals(name)) {
                return D_TCDIUtilities.formatMergedPlateName(queueEntry.getProperties());

            } else if ("AILINES.PAR_SOURCE_NAME".equals(name)) {
                // The plate line is only set when the item is a wrapper that carries a plate, as
                // it is inside an AILINES clause.
                return aiLine.get("PAR_SOURCE_NAME");

            } else if ("SILINES.RESOLUTION".equals(name)) {
                // The resolution is derived from the strip's ADV string as 25.4 divided by ADV.
                // For example, an ADV of "0.0254" gives 1000, which is wrapped as a
                // pixels-per-inch Measure.
                String adv = null;
                if (siLine != null) {
                    adv = (String) siLine.get("ADV");
                } else if (item instanceof QueueEntryWrapper) { //not found in SILines, maybe global
                    D_TQueueEntry entry = ((QueueEntryWrapper) item).getQueueEntry();

                    adv = (String) entry.getProperties().get("ADV");
                }
                // When no ADV is found at any level, the attribute has no value, and the result is
                // null instead of a Measure.
                if (adv != null) {
                    return mConverters.get(name).parse(String.valueOf(25.4d / Double.valueOf(adv)));
                }
                return null;

            } else {
                // Every other name is a plain entry property. A missing property returns null
                // before any conversion is tried.
                Object result = queueEntry.getProperties().get(name);

                if (result == null) {
                    return null;
                }

                Converter converter = mConverters.get(name);

                if (converter == null) {
                    return result;
                }

                return converter.parse(result);
            }
        }
    }

    /**
     * Pairs one queue entry with at most one strip line and one plate line, either of which may be
     * null. The exists evaluators create it and the dictionary reads it.
     */
    private static class QueueEntryWrapper {
        private D_TQueueEntry mQueueEntry;
        private Hashtable     mStrip;
        private Hashtable     mPlate;

        public QueueEntryWrapper(D_TQueueEntry queueEntry, Hashtable strip, Hashtable plate) {
            mQueueEntry = queueEntry;
            mStrip = strip;
            mPlate = plate;
        }

        public D_TQueueEntry getQueueEntry() {
            return mQueueEntry;
        }

        public Hashtable getSiLine() {
            return mStrip;
        }

        public Hashtable getAiLine() {
            return mPlate;
        }
    }

    /**
     * The relationship names match the keys under which getPredicateEvaluator registers the two
     * exists evaluators.
     */
    public static BG_TRelationship[] getRelationships() {
        return new BG_TRelationship[] { new BG_TRelationship("", "AILINES", Loc.translate("devices.collection.A_PLATE")),
                new BG_TRelationship("", "SILINES", Loc.translate("devices.collection.A_STRIP")) };
    }

    /**
     * Each template links an attribute name that the dictionary resolves to a translated label and
     * a rule type. The measure templates use a renderer with the same unit that the dictionary's
     * converter applies.
     */
    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> result = new ArrayList<BG_TTemplate>();

        result.add(new BG_TTemplate("URL_NAME", Loc.translate("devices.attribute.URL_NAME"), "", BG_TStringRule.class));
        result.add(new BG_TTemplate("PLATE", Loc.translate("devices.attribute.PLATE_TYPE"), "", BG_TStringRule.class));
        result.add(new BG_TTemplate("DUE_DATE", Loc.translate("devices.attribute.DUE_DATE"), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance()));
        result.add(new BG_TTemplate("JOBSIZE", Loc.translate("devices.attribute.JOBSIZE"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
        result.add(new BG_TTemplate("CIRCUM", Loc.translate("devices.attribute.CIRCUM"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
        result.add(new BG_TTemplate("ESTTIME", Loc.translate("devices.attribute.ESTTIME"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getSecondUnit())));
        result.add(new BG_TTemplate("HEIGHT", Loc.translate("devices.attribute.HEIGHT"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
        result.add(new BG_TTemplate("IP", Loc.translate("devices.attribute.IP"), "", BG_TStringRule.class));
        result.add(new BG_TTemplate("OWNER", Loc.translate("devices.attribute.OWNER"), "", BG_TStringRule.class));
        // POWER and RPM have no unit renderer, which matches the unitless converter in the
        // dictionary.
        result.add(new BG_TTemplate("POWER", Loc.translate("devices.attribute.POWER"), "", BG_TMeasureRule.class));
        result.add(new BG_TTemplate("RPM", Loc.translate("devices.attribute.RPM"), "", BG_TMeasureRule.class));
        result.add(new BG_TTemplate("URL", Loc.translate("devices.attribute.URL"), "", BG_TStringRule.class));
        result.add(new BG_TTemplate("WEAVE", Loc.translate("devices.attribute.WEAVE"), "", BG_TStringRule.class));
        result.add(new BG_TTemplate("ID", Loc.translate("devices.attribute.FLEXO_ID"), "", BG_TStringRule.class));
        // The dotted names are resolved by the dictionary from the strip or plate line of a
        // wrapper, not from the entry itself.
        result.add(new BG_TTemplate("SILINES.RESOLUTION", Loc.translate("devices.attribute.SILINES.RESOLUTION"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPixelsPerInchUnit())));
        result.add(new BG_TTemplate("AILINES.PAR_SOURCE_NAME", Loc.translate("devices.attribute.AILINES.PAR_SOURCE_NAME"), "", BG_TStringRule.class));

        return result;
    }

    /**
     * A single evaluator is created and shared. Both exists evaluators hold it as their delegate,
     * so nested clauses pass through the same dictionary and the same exists handlers.
     */
    public static BG_TPredicateEvaluator<D_TQueueEntry> getPredicateEvaluator() {
        BG_TPredicateEvaluator<Object> result = new BG_TPredicateEvaluator<Object>();

        result.setDictionary(new QueueDictionary());
        result.setExistsPredicateEvaluator("SILINES", new SiLinesExistsPredicateEvaluator(result));
        result.setExistsPredicateEvaluator("AILINES", new AiLinesExistsPredicateEvaluator(result));

        // Inside, the evaluator is typed on Object because it also receives wrappers. The cast
        // through a wildcard is what lets it be returned under the queue-entry type.
        return (BG_TPredicateEvaluator<D_TQueueEntry>) (BG_TPredicateEvaluator<?>) result;
    }
}
