/*
 * Uploads local products to the cloud through the CM_TProxy resource, as a product-menu operation.
 * update enables it only while the product table is focused and the first selected element is an
 * IProduct. actionPerformedImpl checks storage, focus and selection, then picks a path by
 * comparing the selected row count with getBunchLimit(). A whole-table selection above the limit
 * uploads by the scope-bar filter. A partial selection above the limit only shows a message. A
 * selection within the limit uploads by an OR of the selected product names gathered by
 * ProductNamesCollector. The checkbox state travels as the "lprod.del" parameter.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.bs.base.ProductStorageMonitor;
import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class Upload2EC extends BaseOperation {

    /**
     * Constructor
     */
    public Upload2EC(BSOperationManager manager){
        super(manager);
        setName(Loc.translate("BSProducts.Operation.Upload2EC")); // $NON-NLS-1$
        setActionCommand("Upload2ECProduct"); // $NON-NLS-1$
    }
     
    @Override
    public ProductOperation.EMenuType getMenuType() {
        return ProductOperation.EMenuType.PRODUCT;
    }
    
    @Override
    public int getMenuPosition() {
        return 10;
    }
    
    /**
     * Updates the state of the Operation.
     */
    @Override
    public void update(){
        BSMainPanel panel = ((BSMainPanel)getManager().getParentPanel());
        boolean isEnabled = false;
        if (panel.isTableFocused()){
            Vector elems = getSelectedElems();
            // Only the first selected element is tested, so a mixed selection that starts with a
            // product still enables the operation.
            isEnabled = elems != null && !elems.isEmpty() && elems.elementAt(0) instanceof IProduct;
        }
        setEnabled(isEnabled);
    }
    
    /**
     * Uploads the selected products (or all products matching the current filter) to the cloud.
     */
    @Override
    public void actionPerformedImpl(ActionEvent theE){
        BSMainPanel panel = ((BSMainPanel)getManager().getParentPanel());
        ProductStorageMonitor productStorage = ProductStorageMonitor.getInstance();
        if (!productStorage.isProductStorageEnabled())
        {
            Msg.err(getFrame(), Loc.translate("BSProducts.Operation.Upload2EC.ProductStorageNotEnabled.Message"), Loc.translate("BSProducts.Operation.Upload2EC.ProductStorageNotEnabled.Info"));
            return;
        }
        
        // With the data zone focused the action ends silently; with no table focus it shows the
        // "Empty" error.
        if (panel.isDataZoneFocused()){
            return;
        }else if (!panel.isTableFocused()){
            Msg.error(getFrame(), Loc.translate("BSProducts.Operation.Upload2EC.Empty")); // $NON-NLS-1$
            return;
        }
        
        Vector elems = getSelectedElems();
        if (elems == null){
            Msg.error(getFrame(), Loc.translate("BSProducts.Operation.Upload2EC.Empty")); // $NON-NLS-1$
            return;
        }
        // A selection that does not start with an IProduct ends the action without a message.
        if(!(elems.elementAt(0) instanceof IProduct)){
            return;
        }
        
        int nrAll = panel.getTableRowCount();
        int nrSel = panel.getTableSelectedRowCount();
        int bunchLimit = getBunchLimit();
        // The same checkbox is shown in whichever confirmation dialog runs, and its state is read
        // after the dialog closes.
        BG_TCheckBox cookyBox = new BG_TCheckBox(Loc.translate("bsproducts.checkbox.deleteafterupload")); 
     
        // Upload all products
        if (nrSel > bunchLimit && nrSel == nrAll) {
            BG_IPredicate predicate = panel.getScopeBar().getPredicate();
            String jid = getJobId();
            // When a job id is present, it is ANDed with the scope-bar filter so only products
            // whose ProductUsage.job.id equals it are matched.
            if (jid != null){
                // The job id is escaped for the IS operator before it becomes a rule value.
                jid = BG_TStringRule.escape(jid, BG_TStringRule.Operator.IS);
                BG_TStringRule jIdRule = new BG_TStringRule(BG_TStringRule.Operator.IS, jid);
                BG_IPredicate jIdUsage = new BG_TComparisonPredicate("ProductUsage.job.id", jIdRule);
                if (predicate == null){
                    predicate = jIdUsage;
                } else {
                    BG_IPredicate[] predicates = {jIdUsage, predicate};
                    predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predicates);
                }
            }
            // The predicate is built before confirmation; any answer other than Msg.YES cancels
            // without uploading.
            if (Msg.yesc(panel, Loc.translate("bsproducts.message.uploadproductsbyfilter"), Loc.translate("bsproducts.info.uploadproductsbyfilter"), null, cookyBox) != Msg.YES)
            {
                return;
            }

            // Upload the product to the EC
            try {
                // With neither filter nor job id, NOT(Product.created is EMPTY) is used, which
                // matches every product that has a creation date.
                if (predicate == null)
                {
                    BG_TDateRule rule = new BG_TDateRule(BG_TDateRule.Operator.EMPTY);
                    BG_TComparisonPredicate predicate2 = new BG_TComparisonPredicate("Product.created", rule);
                    predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.NOT, new BG_IPredicate[] {predicate2});
                }

                Map params = new HashMap();
                params.put("lprod.del", Boolean.valueOf(cookyBox.isSelected()));
                // The filter and user identity go to the proxy; any exception is only printed to
                // the stack trace, and the user sees no dialog.
                BG_TResourceContainer.getInstance().getResource(CM_TProxy.class).QuickStartLocal2CloudProducts(predicate, UserInfo.Who().toString2(), params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // More products selected than allowed
        else if (nrSel > bunchLimit) {
            // The bunch limit is passed into the localized text so the user sees the allowed
            // maximum.
            Msg.inf(panel, Loc.translate("bsproducts.message.uploadproductslimit", bunchLimit), //$NON-NLS-1$
                      Loc.translate("bsproducts.info.uploadproductslimit")); //$NON-NLS-1$
        }
        // A few files selected
        else {
            if (nrSel == 1) {
                IProduct product = (IProduct) elems.get(0);
                // The single-product dialog names the product; any non-zero answer cancels.
                if (Msg.yesc(panel, Loc.translate("bsproducts.message.uploadproduct",
                		product.getName()), //$NON-NLS-1$
                		Loc.translate("bsproducts.info.uploadproduct"), null, cookyBox) != 0) //$NON-NLS-1$
                	return; 
            }
            else {
            	
                if (Msg.yesc(panel, Loc.translate("bsproducts.message.uploadproducts"), //$NON-NLS-1$
                    Loc.translate("bsproducts.info.uploadproducts"), null, cookyBox) != 0)  //$NON-NLS-1$
                    return;
            }
            

            ProductNamesCollector namesCollector = new ProductNamesCollector();
            // Each selected element is pushed into the collector's update. Names are gathered
            // before clearSelection, which would otherwise leave nothing to collect.
            getSelectionSource().processSelection(namesCollector);
            getSelectionSource().clearSelection();
            List names = namesCollector.getProductNames();
            // Becomes Product.name IS n1 OR Product.name IS n2 and so on, one term per selected
            // product.
            BG_IPredicate predicate = getPredicate(names);

            try {
                Map params = new HashMap();
                params.put("lprod.del", Boolean.valueOf(cookyBox.isSelected()));
                BG_TResourceContainer.getInstance().getResource(CM_TProxy.class).QuickStartLocal2CloudProducts(predicate, UserInfo.Who().toString2(), params);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns a combined predicate of all the product names
     * 
     * @param someProductNames List of product names
     * 
     * @return Combined predicate
     */
    private static BG_IPredicate getPredicate(List<String> someProductNames)
    {
        // One escaped IS comparison on Product.name is made per name, in list order, and all are
        // joined under a single OR.
        List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>();
        for (String productFilter : someProductNames)
        {
            productFilter = BG_TStringRule.escape(productFilter, BG_TStringRule.Operator.IS);
            BG_TStringRule rule = new BG_TStringRule(BG_TStringRule.Operator.IS, productFilter);
            BG_TComparisonPredicate predicate2 = new BG_TComparisonPredicate("Product.name", rule);
            predicates.add(predicate2);
        }
        BG_TCompoundPredicate compoundPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, predicates.toArray(new BG_IPredicate[predicates.size()]));
        return compoundPredicate;
    }
    
    /**
     * Observer implementation that collects the selected product names
     */
    private static class ProductNamesCollector implements Observer {

        /**
         * Names are kept in the order update receives them; duplicates are not removed.
         */
        private List<String> iProductNames;

        /**
         * Constructor
         */
        public ProductNamesCollector()
        {
            iProductNames = new ArrayList<String>();
        }

        /**
         * @see java.util.Observer#update(java.util.Observable,
         *      java.lang.Object)
         */
        @Override
        public void update(Observable theO, Object theArg)
        {
            if (!(theArg instanceof IProduct))
            {
                // A non-product argument stops the collection with an exception, so the caller
                // uploads nothing.
                throw new IllegalArgumentException("Object should be an IProduct");
            }
            IProduct product = (IProduct) theArg;
            iProductNames.add(product.getName());
        }

        /**
         * Gets the product names
         * 
         * @return List of product names
         */
        public List<String> getProductNames()
        {
            return iProductNames;
        }
    }
    
}
