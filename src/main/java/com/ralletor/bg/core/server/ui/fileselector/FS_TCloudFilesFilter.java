/*
 * Static holder of the searchable attributes for cloud file searches and the builder for their
 * query clauses. getTemplates lists six attributes, each with a key, translated label and rule
 * class, some with a custom renderer; getQueryClauseBuilder registers a byte-based converter for
 * the size key, while the size template's renderer works in kilobytes. The nested string provider
 * fills the modified-from choices with the cloud proxy's location names.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.util.ArrayList;
import java.util.List;

public class FS_TCloudFilesFilter {

    /**
     * Private so the class is used only through its static methods.
     */
    private FS_TCloudFilesFilter() {
    }

    /**
     * Each call builds a new list; its order is the order attributes are added below.
     */
    public static List<BG_TTemplate> getTemplates() {
        List<BG_TTemplate> templates = new ArrayList<>();
        templates.add(new BG_TTemplate("name", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.NAME"), null, //$NON-NLS-1$
                BG_TStringRule.class));
        templates.add(new BG_TTemplate("modificationDate", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.MODIFICATION_DATE"), null, //$NON-NLS-1$
                BG_TDateRule.class));
        templates.add(new BG_TTemplate("ec_s@Operator", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.MODIFIED_BY"), null, //$NON-NLS-1$
                BG_TStringRule.class, //
                new FV_TOperatorStringRuleRenderer()));
        templates.add(new BG_TTemplate("ec_s@Location", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.MODIFIED_FROM"), null, //$NON-NLS-1$
                BG_TStringRule.class, //
                new BG_TStringRuleRenderer(new EskoCloudConnectionStringProvider())));
        // This key matches the one given to setConverter in getQueryClauseBuilder; renaming one
        // without the other stops the size rule from getting the byte converter.
        templates.add(new BG_TTemplate("contentLength-S3-content", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.SIZE"), null, //$NON-NLS-1$
                BG_TMeasureRule.class, //
                new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));
        templates.add(new BG_TTemplate("ec_da@latestContentModificationDate", //$NON-NLS-1$
                Loc.translate("fileselector.attribute.DATE"), null, //$NON-NLS-1$
                BG_TDateRule.class));
        return templates;
    }

    /**
     * No relationships are defined; callers receive null, not an empty array.
     */
    public static BG_TRelationship[] getRelationships() {
        return null;
    }

    public static ES_TQueryClauseBuilder getQueryClauseBuilder() {
        ES_TQueryClauseBuilder clauseBuilder = new ES_TQueryClauseBuilder();
        // Only the size key gets a custom converter; other attributes use the builder's own
        // handling.
        clauseBuilder.setConverter("contentLength-S3-content", new ES_TMeasureRuleConverter(Unit.getByteUnit())); //$NON-NLS-1$
        return clauseBuilder;
    }

    /**
     * Supplies the choices offered for the modified-from attribute.
     */
    private static class EskoCloudConnectionStringProvider extends BG_TDefaultStringProvider {

        public EskoCloudConnectionStringProvider() {
            super(Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_ESKO_CLOUD_CONNECTION"), //$NON-NLS-1$
                    Loc.translate("pilot2.column.ESKO_CLOUD_CONNECTION"), null); //$NON-NLS-1$
        }

        /**
         * Queries the cloud proxy on every call; on any exception it prints the trace and returns
         * an empty array, so the renderer gets no choices instead of an error.
         */
        @Override
        public String[] getStrings() {
            String[] array = null;
            try {
                CM_TProxy cloudProxy = getCloudProxy();
                List<String> locationNames = cloudProxy.getLocationNames();
                array = new String[locationNames.size()];
                // The array is sized exactly, so toArray fills it in place.
                locationNames.toArray(array);
            } catch (Exception e) {
                e.printStackTrace();
                array = new String[0];
            }
            return array;
        }

        /**
         * Looks the proxy up by class in the shared resource container; a lookup failure reaches
         * the catch in getStrings.
         */
        private CM_TProxy getCloudProxy() throws Exception {
            return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
        }
    }
}
