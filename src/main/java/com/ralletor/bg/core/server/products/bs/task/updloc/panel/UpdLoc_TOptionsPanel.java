/*
 * Builds the options panel for a task that filters products by a predicate and picks a location
 * category, constructing its widgets lazily on the first update. Each update first makes sure the
 * stored filter option holds a predicate or null, then builds the widgets once, and then refreshes
 * every widget from the model. The predicate editor and the location field both bind to the shared
 * options model by key, and they share one template name model. The nested model hides the input
 * section, disables the output section, allows public parameters and launches tickets grouped.
 */
package com.ralletor.bg.core.server.products.bs.task.updloc.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.products.bs.ui.filter.BSProductFilter;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TJobLocationSelectProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPredicateEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.util.List;

import javax.swing.Box;

public class UpdLoc_TOptionsPanel extends TGF_TAbstractOptionsPanel {
    /**
     * Set only after initialize succeeds, so widgets are built once; update needs this because it
     * dereferences the widget fields.
     */
    private boolean mInitialized = false;

    private TGC_TPredicateEditor mPredicate;
    private TGC_TTemplateTextField mLocationCategory;

    private SN_TModel mTemplateModel;

    private TGC_TParameterManager mParameterManager;

    /**
     * Model key under which the predicate editor stores the product filter.
     */
    private static final String LPROD_FILTER = "lprod.filter";

    /**
     * Registers the translation databases once per class load, before initialize calls
     * Loc.translate.
     */
    static
    {
        Loc.addDatabase("updlocprod_panel"); //$NON-NLS-1$
        Loc.addDatabase("bsproducts"); //$NON-NLS-1$
    }


    public UpdLoc_TOptionsPanel()
    {
        super(new OptionsModel());
    }

    public void update() {

        if (!mInitialized) {

            // Any value of another type left under the filter key is cleared to null before the
            // editor binds to it; a null value also takes this branch and stays null.
            if (!(getModel().getOption(LPROD_FILTER) instanceof BG_IPredicate)) {
                getModel().setOption(LPROD_FILTER, null);
            }

            initialize();

            mInitialized = true;
        }

        // Runs on every call, after the one-time build, so each widget reloads its value from the
        // model.
        mPredicate.update();
        mLocationCategory.update();
        mParameterManager.update();
    }

    public boolean isPackable() {
        return true;
    }

    private void initialize() {
        setOpaque(false);
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // Created before getTemplates is called below, because the editor templates are bound to
        // this model, and it is also handed to the location category field.
        mTemplateModel = new SN_TModel(getModel().getTemplateNames());

        mParameterManager = new TGC_TParameterManager();

        mPredicate = new TGC_TPredicateEditor(getModel(), LPROD_FILTER);
        mPredicate.setRootVisible(true);
        mPredicate.setRelationships(getRelationships());
        mPredicate.setTemplates(getTemplates());
        // The default is an AND with a single condition on the product creation date.
        mPredicate.setDefaultPredicate(getDefaultPredicate());

        BG_TTitledContainer predicate = new BG_TTitledContainer(Loc.translate("updlocprod_panel.title.predicate"), mPredicate.getScrollPane()); //$NON-NLS-1$

        mLocationCategory = new TGC_TTemplateTextField(getModel(), "LocationCategory", mTemplateModel);
        mLocationCategory.setSelectProvider(new TGC_TJobLocationSelectProvider(getModel().GetProxyProvider().GetJobProxy()));
        mLocationCategory.setDisplayName(Loc.translate("updlocprod_panel.publishable.locationcategory")); //$NON-NLS-1$
        mLocationCategory.setColumns(20);

        // Each group is passed to one parameter container below.
        TGC_TParameterGroup group1 = new TGC_TParameterGroup(true);
        TGC_TParameterGroup group2 = new TGC_TParameterGroup(true);


        // Components stack in insertion order: filter container, a 10 pixel strut, vertical glue,
        // then the location category container.
        setLayout(new BG_TPageBoxLayout());

        add(new TGC_TParameterContainer(group1, predicate, null, true));

        add(Box.createVerticalStrut(10));
        add(Box.createVerticalGlue());

        add(new TGC_TParameterContainer(group2, mLocationCategory.getScrollPane(), Loc.translate("updlocprod_panel.label.locationcategory"), true)); //$NON-NLS-1$
    }

    private BG_TCompoundPredicate getDefaultPredicate()
    {
        // The compound holds exactly one comparison on Product.created, using the default rule
        // created for BG_TDateRule.
        return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[]{new BG_TComparisonPredicate("Product.created",
                        BG_IRule.createDefaultRule(BG_TDateRule.class))});
    }

    private BG_TRelationship[] getRelationships() {
        return BSProductFilter.getRelationships();
    }

    /**
     * Any exception from the proxy lookup or template loading is rethrown unchecked, so it
     * surfaces from the first update call.
     */
    private BG_TTemplate[] getTemplates() {
        try {
            List<BG_TTemplate> templates =
                    BSProductFilter.getTemplates(getModel().GetProxyProvider().getResource(ELM_TProxy.class));

            // The array is sized to the list, so toArray fills it in place rather than allocating
            // a new one.
            BG_TTemplate t[] = new BG_TTemplate[templates.size()];
            templates.toArray(t);

            return TGC_TPredicateEditor.withTemplateModel(t, mTemplateModel);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Options model for this panel, built in the constructor and reached through getModel.
     */
    private static class OptionsModel extends TGF_TDefaultOptionsModel {
        public OptionsModel() {
            super();
            setAllowPublicParameters(true);
        }

        public boolean NeedInputSection() {
            return false;
        }

        public boolean IsOutputSectionDisabled() {
            return true;
        }

        /**
         * Passes all arguments unchanged to the grouped launch path of the base model.
         */
        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo []inputfiles, AT_TTicket outputticket, TGFS_ITaskLaunchOptionsModel launchOptionsModel) {
            return GroupedLaunching(inputfiles, outputticket, launchOptionsModel);
        }
    }
}
