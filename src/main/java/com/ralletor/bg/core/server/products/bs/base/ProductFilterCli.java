/*
 * Decides in memory whether a Product satisfies a ProductFilter, and orders products by the
 * filter's sort columns. match() first defers to the filter's predicate if one is set, running it
 * through a single PredicateEvaluator built in the constructor. Otherwise it applies the filter's
 * field, job, part and part-status criteria in sequence. The evaluator resolves attribute names
 * through ProductDictionary and hands existential predicates over parts and parameters to nested
 * evaluators that call back into it, loading lazy parameter sets in pages as needed.
 * ProductComparator and binarySearch read the same filter's column order, with product id as the
 * final tiebreak.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IExistsPredicateEvaluator;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class implements the same results that a {@link ProductFilter} implements directly on the DB. I.e. it filters
 * the products that satisfy a particular {@link ProductFilter}, implemented in memory.
 */
public class ProductFilterCli {

    /**
     * Filter whose criteria both match() and ProductComparator read; it is held by reference, so
     * later changes to it affect subsequent calls.
     */
    private ProductFilter mFilter;

    // Reused across matches
    private PredicateEvaluator mEvaluator;

    /**
     * Create a new ProductFilterCli
     *
     * @param products The BSProducts object to be used in the predicate evaluation
     * @param filter The ProductFilter to be checked
     */
    public ProductFilterCli(BSProducts products, ProductFilter filter) {
        // The evaluator is built once here with the BSProducts context, which its parameter
        // evaluators use to load lazy parameters.
        mFilter = filter;
        mEvaluator = new PredicateEvaluator(products);
    }

    /**
     * Determine if product matches the current filter
     *
     * @param product Product to compare
     * @return true if product satisfies current filter
     */
    public boolean match(Product product) {
        // A predicate on the filter takes precedence: when present, its result is returned and
        // none of the field checks below run.
        BG_IPredicate predicate = (BG_IPredicate) mFilter.getPredicate();
        if (predicate != null) {
            return mEvaluator.evaluate(product, predicate);
        }

        // When the filter reports that it matches everything, every product is accepted without
        // looking at its fields.
        if (mFilter.matchesAll(false)) {
            return true;
        }

        // quick search
        String quickSearch = mFilter.getQuickSearch();
        // Quick search passes if any of the four fields contains the text, ignoring case; a null
        // or empty quick search passes at once because contains() accepts it.
        if (!contains(product.getCusref(), quickSearch) &&
            !contains(product.getProdid(), quickSearch) &&
            !contains(product.getName(), quickSearch) &&
            !contains(product.getDescr(), quickSearch)) {
            return false;
        }

        // Each remaining check is conjunctive: the first failing one rejects the product, and a
        // null or empty filter value leaves that field unconstrained.
        if (!contains(product.getName(), mFilter.getName())) {
            return false;
        }

        if (!contains(product.getProdid(), mFilter.getProdid())) {
            return false;
        }

        if (!contains(product.getDescr(), mFilter.getDescr())) {
            return false;
        }

        if (!contains(product.getCategory1(), mFilter.getCategory1())) {
            return false;
        }

        if (!contains(product.getCategory2(), mFilter.getCategory2())) {
            return false;
        }

        if (!contains(product.getCategory3(), mFilter.getCategory3())) {
            return false;
        }

        // Creation date must lie in the half-open range [from, until), with from inclusive and
        // until exclusive; either bound may be null to leave that side open.
        if(!between(product.getCreated(), mFilter.getCreatedFrom(), mFilter.getCreatedUntil())) {
            return false;
        }

        // Customer id uses exact, case-sensitive equality, unlike the substring checks around it.
        if (!equals(product.getCusid(), mFilter.getCusid())) {
            return false;
        }

        // A missing customer or name becomes an empty string, which still fails any non-empty name
        // filter.
        if (!contains(getCustomerName(product), mFilter.getCusname())) {
            return false;
        }

        if (!contains(product.getCusref(), mFilter.getCusref())) {
            return false;
        }

        // Job criteria are delegated to matchJobRestriction(Product), which applies only one of
        // several mutually exclusive modes.
        if (mFilter.hasJobRestriction()) {
            if (!matchJobRestriction(product)) {
                return false;
            }
        }

        if (mFilter.hasPartRestriction()) {
            // At least a part must match the part restriction
            boolean matchPartRestrictions = false;
            // The loop stops at the first matching part, and a product with no parts fails this
            // restriction.
            Iterator iParts = product.getParts().iterator();
            while (!matchPartRestrictions && iParts.hasNext()) {
                if (matchPartRestriction((ProductPart)iParts.next())) {
                    matchPartRestrictions = true;
                }
            }

            if (!matchPartRestrictions) {
                return false;
            }
        }

        // The status block returns its own verdict, so it has to stay the last check in match().
        if (mFilter.hasPartStatusRestriction()) {
            // This restriction has an additional treatment to validate
            if (product.getParts().isEmpty()) {
                // part status is always false
                return false;

            } else {
                // In All mode every part must satisfy the status criteria; otherwise one matching
                // part is enough. matched starts at the answer assumed when no part breaks the
                // loop. With All, parts P1 passing and P2 failing, P2 sets matched to false. In
                // any mode with P1 failing and P2 passing, P2 sets matched to true.
                boolean all = mFilter.getPartStatusSelection() == ProductFilter.PartStatusSelection.All;
                boolean matched = all;
                // The list order only decides which part ends the loop, not the outcome.
                for (ProductPart productPart : (List<ProductPart>) (List) product.getParts()) {
                    boolean matches = matchPartStatusRestriction(productPart);
                    if ((!matches && all) || (matches && !all)) {
                        matched = !all;
                        break;
                    }
                }
                if (!matched) {
                    return false;
                }
                return true;
            }

        }

        // every condition is satisfied
        return true;
    }

    /**
     * Utility method to find the index of a product using a binary search algorithm.
     *
     * @param value The value to be found
     * @param list A sorted list of products, sorted in the standard way.
     * @return The index of the value on the provided list
     */
    public int binarySearch(Product value, List<Product> list) {
        // The list must already be sorted by this same comparator, that is by the filter's current
        // order with id as tiebreak. A product not in the list yields Collections.binarySearch's
        // negative insertion-point value.
        Comparator<Product> comparator = getComparator();
        return Collections.binarySearch(list, value, comparator);
    }

    /**
     * The matchJobRestriction is convoluted since the desired behavior changes depending on the settings of the filter
     */
    private boolean matchJobRestriction(Product product) {
        // Modes are tried in the order JobLinked, JobLocal, then job id, and only the first one
        // set is applied. Job name, order id and suborder id filters are consulted only in the
        // JobLinked-true and JobLocal-true modes.
        if (Boolean.TRUE.equals(mFilter.getJobLinked())) {

            if (product.getParent() != null) {
                // looking for products linked to a job and this is a local product
                return false;
            }

            // The product passes when at least one of its usages points to a job that meets the
            // job criteria.
            boolean matchJobRestriction = false;
            for (ProductUsage productUsage : (Set<ProductUsage>) (Set) product.getProductUsage()) {
                if (matchJobRestriction(productUsage.getJob())) {
                    matchJobRestriction = true;
                }
            }

            if (!matchJobRestriction) {
                return false;
            }
        } else if (Boolean.FALSE.equals(mFilter.getJobLinked())) {
            // This condition does not take into account combinations with the other job restrictions
            if (product.getParent() != null) {
                // looking for products NOT linked to a job and this is a local product
                return false;
            }
            // Not linked means a product with no parent and no usage entries at all.
            if (!product.getProductUsage().isEmpty()) {
                return false;
            }
        } else if (Boolean.TRUE.equals(mFilter.getJobLocal())) {
            if (product.getParent() == null) {
                // This is an external product
                return false;
            }

            // A local product is judged by its parent job alone, through the same job criteria.
            if (!matchJobRestriction(product.getParentJob())) {
                return false;
            }

        } else if (Boolean.FALSE.equals(mFilter.getJobLocal())) {
            if (product.getParent() != null) {
                // This is not a Job local product
                return false;
            }
        } else if (mFilter.getJid() != null) {
            // With only a job id set, a local product must belong to that job (its parent compared
            // with the id), and a global one must have a usage whose job id equals it.
            if (product.getParent() != null) {
                if (!mFilter.getJid().equals(product.getParent())) {
                    return false;
                }
            } else {
                // Is this product linked to a job = mFilter.getJid()
                boolean linked = false;
                for (Iterator iUsages = product.getProductUsage().iterator(); iUsages.hasNext(); ) {
                    ProductUsage usage = (ProductUsage)iUsages.next();
                    if (mFilter.getJid().equals(usage.getJid())) {
                        linked = true;
                    }
                }
                if (!linked) {
                    return false;
                }
            }

        }

        // Job restrictions satisfied
        return true;
    }

    /**
     * Checks one job against the job criteria: the id by exact match, and name, order id and
     * suborder id as case-insensitive substrings; unset filter values pass.
     */
    private boolean matchJobRestriction(Job job) {
        if (!equals(job.getId(), mFilter.getJid())) {
            return false;
        }
        if (!contains(job.getName(), mFilter.getJobname())) {
            return false;
        }
        if (!contains(job.getOrderid(), mFilter.getJobOrderid())) {
            return false;
        }
        if (!contains(job.getSuborderid(), mFilter.getJobSuborderid())) {
            return false;
        }
        return true;
    }

    /**
     * Part checks reuse the product category filters, so a category filter has to hold for both
     * the product and the matching part.
     */
    private boolean matchPartRestriction(ProductPart pp) {
        Part part = pp.getPart();
        if (!contains(part.getName(), mFilter.getPartName())) {
            return false;
        }

        BG_TURL url = part.getURL();
        // A part without a URL yields null, which passes only when no URL filter is set.
        if (!contains(url == null ? null : url.toString2(), mFilter.getPartUrl())) {
            return false;
        }

        if (!contains(part.getCategory1(), mFilter.getCategory1())) {
            return false;
        }

        if (!contains(part.getCategory2(), mFilter.getCategory2())) {
            return false;
        }

        if (!contains(part.getCategory3(), mFilter.getCategory3())) {
            return false;
        }
        return true;
    }

    /**
     * Applied per part by the status restriction in match(); all four status criteria must hold.
     */
    private boolean matchPartStatusRestriction(ProductPart pp) {
        P_TStatus s = pp.getPart().getStatus();
        if (s == null) {
            // Part Status includes only parts where part status is available, so null always yield FALSE
            return false;
        }
        if (!contains(s.getValue(), mFilter.getPartStatusValue())) {
            return false;
        }

        if (!contains(s.getUser(), mFilter.getPartStatusUser())) {
            return false;
        }

        if (!contains(s.getNotes(), mFilter.getPartStatusNotes())) {
            return false;
        }

        // Uses the same half-open window as the product creation date.
        if (!between(s.getCreationDate(), mFilter.getPartStatusCreatedFrom(), mFilter.getPartStatusCreatedUntil())) {
            return false;
        }

        return true;
    }

    private Comparator<Product> getComparator() {
        return new ProductComparator();
    }

    /**
     * Case-insensitive substring test: filter "ab" matches value "xABy". A null or empty filter
     * matches anything, including a null value, while a non-empty filter rejects a null value.
     */
    private boolean contains(String value, String filter) {
        return filter == null || filter.equals("") || value != null && value.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * Exact, case-sensitive match; a null or empty filter accepts any value.
     */
    private boolean equals(String value, String filter) {
        return filter == null || filter.equals("") || filter.equals(value);
    }

    /**
     * Half-open range check: a value equal to from passes and a value equal to until fails; null
     * bounds are ignored.
     */
    private boolean between(Date value, Date from, Date until) {
        if (from != null && value.compareTo(from) < 0) {
            return false;
        }
        if (until != null && value.compareTo(until) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns product's customer name, avoid nulls
     *
     * @param p the Product object
     *
     * @return a not null string
     */
    private String getCustomerName(Product p) {
        // Used both for the customer name filter and for sorting, where an empty name compares
        // before any non-empty one.
        if (p.getCustomer() == null) {
            return "";
        }
        if (p.getCustomer().getName() == null) {
            return "";
        }
        return p.getCustomer().getName();
    }

    /**
     * Returns product's order material, avoid nulls
     *
     * @param p the Product object
     *
     * @return a not null string
     */
    private String getOrderMaterialName(Product p) {
        // Only the comparator uses this, for the order material column.
        if (p.getOrderMaterial() == null) {
            return "";
        }
        if (p.getOrderMaterial().getName() == null) {
            return "";
        }
        return p.getOrderMaterial().getName();
    }

    /**
     * Utility method to materialize lazy parameters, loaded in pages of 200
     *
     * @param bsproducts BSProducts object
     * @param p Product to materialize
     */
    private static void materializeParameters(BSProducts bsproducts, Product p) {
        try {
            // Only parameter sets marked Laziness are replaced, and only for products with an id,
            // since pages are fetched by id.
            if (p.getParameters() instanceof Laziness && p.getId() != null) {
                ProductManager pm = bsproducts.getProductManager();
                Set parameters = new HashSet();
                int processed = 0;
                Collection sub;
                do {
                    // Pages are requested from offset processed, and a full page of 200 means more
                    // may follow. With 450 parameters the calls return 200, 200 and 50 and the
                    // loop stops; with exactly 400, a third, empty page ends it.
                    sub = pm.listProductParameters(p.getId(), processed, 200);
                    parameters.addAll(sub);
                    processed += sub.size();
                } while (sub.size() == 200);
                // The loaded set replaces the lazy collection, so later calls see no Laziness and
                // skip loading.
                p.setParameters(parameters);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed; since setParameters is not reached, the product
            // keeps its lazy parameters and evaluation continues with them.
            e.printStackTrace();
        }
    }

    /**
     * Utility method to materialize lazy parameters, loaded in pages of 200
     *
     * @param bsproducts BSProducts object
     * @param p Part to materialize
     */

    private static void materializeParameters(BSProducts bsproducts, Part p) {
        // Same paging as the product version but through listPartParameters; here the try sits
        // inside the Laziness check.
        if (p.getParameters() instanceof Laziness && p.getId() != null) {
            try {
                ProductManager pm = bsproducts.getProductManager();
                Set parameters = new HashSet();
                int processed = 0;
                Collection sub;
                do {
                    sub = pm.listPartParameters(p.getId(), processed, 200);
                    parameters.addAll(sub);
                    processed += sub.size();
                } while (sub.size() == 200);
                p.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***************************************************************************************************************/
    /**                          EVALUATORS                                                                       **/
    /***************************************************************************************************************/
    // Predicate Evaluation is tricky because depending on the existential scope, the Entity being evaluated is
    // Part, ProductPart, etc. The Dictionary is the one in charge of solving the entity traversal graph in order
    // to get to the current Product.

    /**
     * An IRuleEvaluator which has access to the product Scope used to determine if a particular product should or
     * should not be included.
     */
    private static class ScopeEvaluator implements BG_IRuleEvaluator<Object> {
        /**
         * Resolves the owning product from whichever entity the evaluator is positioned on, then
         * feeds the rule "job" for products with a parent job and "global" otherwise.
         */
        public boolean evaluate(Object entity, BG_IRule rule, String propertyName, BG_IDictionary<Object> dictionary) {
            // getting a product from the entity
            Product p = null;
            if (entity instanceof Product) {
                p =  (Product) entity;
            } else if (entity instanceof ProductPart) {
                p =  ((ProductPart) entity).getProduct();
            } else if (entity instanceof ProductParameter) {
                p =  ((ProductParameter) entity).getProduct();
            } else if (entity instanceof ProductPartParameter) {
                ProductPartParameter pair = (ProductPartParameter) entity;
                p =  pair.getProductPart().getProduct();
            }
            String scope = p.getParentJob() != null? "job" : "global";
            return rule.evaluate(scope);
        }
    }

    /**
     * An IRuleEvaluator which has access to the job, so that its attributes can be properly checked
     */
    private static class JobAttributeRuleEvaluator implements BG_IRuleEvaluator<Object> {

        public boolean evaluate(Object entity, BG_IRule rule, String propertyName, BG_IDictionary<Object> dictionary) {
            // First retrieve product
            Product p = null;
            if (entity instanceof Product) {
                p =  (Product) entity;
            } else if (entity instanceof ProductPart) {
                p =  ((ProductPart) entity).getProduct();
            } else if (entity instanceof ProductParameter) {
                p =  ((ProductParameter) entity).getProduct();
            } else if (entity instanceof ProductPartParameter) {
                ProductPartParameter pair = (ProductPartParameter) entity;
                p =  pair.getProductPart().getProduct();
            }

            // A product with no parent passes if any job it is used in satisfies the rule; a local
            // product is tested only against its parent job.
            if (p.getParent() == null) {
                // Retrieve from product usage
                for (Iterator iUsages = p.getProductUsage().iterator(); iUsages.hasNext(); ) {
                    ProductUsage pu = (ProductUsage) iUsages.next();
                    if (include(propertyName, pu.getJob(), rule)) {
                        return true;
                    }
                }
                return false;
            } else {
                // Retrieve from parent
                return include(propertyName, p.getParentJob(), rule);
            }
        }

        private boolean include(String propertyName, Job job, BG_IRule rule) {
            // Properties without a mapping, or jobs whose value is null, do not satisfy the rule.
            Object v = get(job, propertyName);
            if (v == null) {
                return false;
            }
            return rule.evaluate(v);
        }

        /**
         * Maps the four property names registered in PredicateEvaluator to job fields; anything
         * else gives null.
         */
        private Object get(Job job, String propertyName) {
            // Evidently very slow and inefficient, but at the moment good enough
            if (propertyName.equals("ProductUsage.job.id")) {
                return job.getId();
            } else if (propertyName.equals("ProductUsage.job.name")) {
                return job.getName();
            } else if (propertyName.equals("ProductUsage.job.orderid")) {
                return job.getOrderid();
            } else if (propertyName.equals("ProductUsage.job.suborderid")) {
                return job.getSuborderid();
            }
            return null;
        }
    }

    /**
     * An IExistsPredicateEvaluator which evaluates ProductPart predicates
     */
    private static class ProductPartExitsPredicateEvaluator implements BG_IExistsPredicateEvaluator<Object> {
        private PredicateEvaluator mDelegate;

        public ProductPartExitsPredicateEvaluator(PredicateEvaluator evaluator) {
            this.mDelegate = evaluator;
        }

        /**
         * The parts to test depend on the entity: all parts of a product (directly or via one of
         * its parameters), or just the single part in scope for a part or part-parameter entity.
         */
        public boolean evaluate(Object entity, String name, BG_IPredicate predicate, BG_IDictionary<Object> dictionary) {
            List parts = null;
            if (entity instanceof Product) {
                Product p = (Product) entity;
                parts = p.getParts();
            } else if (entity instanceof ProductPart) {
                parts = Collections.singletonList((ProductPart)entity);
            } else if (entity instanceof ProductParameter) {
                ProductParameter pp= (ProductParameter) entity;
                parts = pp.getProduct().getParts();
            } else if (entity instanceof ProductPartParameter) {
                ProductPartParameter pp= (ProductPartParameter) entity;
                parts = Collections.singletonList(pp.getProductPart());
            }

            if (parts != null) {
                // with no parts this will return false
                for (ProductPart part : (List<ProductPart>) parts) {
                    // Each part is evaluated by the shared outer evaluator, so the nested
                    // predicate sees the part through the same dictionary and registrations.
                    if (mDelegate.evaluate(part, predicate)) {
                        // if one evaluates to true, return true of course ;-)
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * An IExistsPredicateEvaluator which evaluates ProductParameter (or ProductPartParameter) predicates delegating
     * the actual evaluation to the predicate evaluator to avoid code duplicates.
     */
    private static class ProductParameterExitsPredicateEvaluator implements BG_IExistsPredicateEvaluator<Object> {
        private PredicateEvaluator mDelegate;
        private BSProducts mContext;

        public ProductParameterExitsPredicateEvaluator(BSProducts context, PredicateEvaluator evaluator) {
            mContext = context;
            mDelegate = evaluator;
        }

        /**
         * Product parameters are loaded lazily before iteration; when already positioned on a
         * ProductParameter, only that parameter is tested.
         */
        public boolean evaluate(Object entity, String name, BG_IPredicate predicate, BG_IDictionary<Object> dictionary) {
            Collection parameters = null;
            if (entity instanceof Product) {
                Product p = (Product) entity;
                materializeParameters(mContext, p);
                parameters = p.getParameters();
            } else if (entity instanceof ProductPart) {
                Product p = ((ProductPart)entity).getProduct();
                materializeParameters(mContext, p);
                parameters = p.getParameters();
            } else if (entity instanceof ProductParameter) {
                parameters = Collections.singletonList((ProductParameter)entity);
            } else if (entity instanceof ProductPartParameter) {
                ProductPartParameter ppp = (ProductPartParameter) entity;
                Product p = ppp.getProductPart().getProduct();
                materializeParameters(mContext, p);
                parameters = p.getParameters();
            }

            if (parameters != null) {
                // with no parameters this will return false
                for (ProductParameter parameter : (Collection<ProductParameter>) parameters) {
                    if (mDelegate.evaluate(parameter, predicate)) {
                        // if one evaluates to true, return true of course ;-)
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static class ProductPartParameterExitsPredicateEvaluator implements BG_IExistsPredicateEvaluator<Object> {
        private PredicateEvaluator mDelegate;
        private BSProducts mContext;

        public ProductPartParameterExitsPredicateEvaluator(BSProducts context, PredicateEvaluator evaluator) {
            mContext = context;
            mDelegate = evaluator;
        }

        /**
         * Each PartParameter is paired with its ProductPart in a new ProductPartParameter so the
         * dictionary can resolve both part-parameter fields and the owning product; other entity
         * types give false.
         */
        public boolean evaluate(Object entity, String name, BG_IPredicate predicate, BG_IDictionary<Object> dictionary) {
            Collection           parameters = null;
            ProductPart part = null;
            if (entity instanceof ProductPart) {
                part = (ProductPart)entity;
                // Only the ProductPart path loads lazy part parameters, because a
                // ProductPartParameter entity already carries its single parameter.
                materializeParameters(mContext, part.getPart());
                parameters = part.getPart().getParameters();
            } else if (entity instanceof ProductPartParameter) {
                part = ((ProductPartParameter)entity).getProductPart();
                parameters = Collections.singletonList(((ProductPartParameter)entity).getPartParameter());
            }

            if (parameters != null) {
                // with no parameters this will return false
                for (PartParameter parameter : (Collection<PartParameter>) parameters) {
                    ProductPartParameter ppp = new ProductPartParameter(part, parameter);
                    if (mDelegate.evaluate(ppp, predicate)) {
                        // if one evaluates to true, return true of course ;-)
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static class ProductDictionary implements BG_IDictionary<Object> {
        /**
         * Derives the product, and where available the product part, product parameter or part
         * parameter, from the object; each attribute name then reads from the one it refers to.
         */
        public Object get(Object object, String attributeName) {
            // getting a product from the object
            Product p = null;
            ProductPart pp = null;
            ProductParameter param = null;
            PartParameter ppparam = null;
            if (object instanceof Product) {
                p =  (Product) object;
            } else if (object instanceof ProductPart) {
                pp = (ProductPart) object;
                p =  pp.getProduct();
            }
            else if (object instanceof ProductParameter) {
                param = (ProductParameter) object; 
                p =  param.getProduct();
            }
            else if (object instanceof ProductPartParameter) {
                ProductPartParameter pair = (ProductPartParameter) object;
                pp = pair.getProductPart();
                p =  pp.getProduct();
                ppparam = pair.getPartParameter();

            }

            // Names not listed below fall through to null.
            if (attributeName.equals("Product.name")) {
                return p.getName();
            }  else if (attributeName.equals("Product.prodid")) {
                return p.getProdid();
            }  else if (attributeName.equals("Product.descr")) {
                return p.getDescr();
            }  else if (attributeName.equals("Product.category1")) {
                return p.getCategory1();
            }  else if (attributeName.equals("Product.category2")) {
                return p.getCategory2();
            }  else if (attributeName.equals("Product.category3")) {
                return p.getCategory3();
            }  else if (attributeName.equals("Product.created")) {
                return p.getCreated();
            }  else if (attributeName.equals("Product.cusref")) {
                return p.getCusref();
            }  else if (attributeName.equals("Product.customer.id")) {
                return p.getCusid();
            }  else if (attributeName.equals("Product.customer.name")) {
                Customer c = p.getCustomer();
                if (c == null) {
                    return null;
                }
                return c.getName();
            }  else if (attributeName.equals("JobsLinked")) {
                // Counts are wrapped in unitless Measure values; a local product (one with a
                // parent) reports zero linked jobs whatever its usage entries.
                if (p.getParent() != null) {
                    return new Measure(0.0, new Unit());
                } else {
                    return new Measure(p.getProductUsage().size(), new Unit());
                }
            }  else if (attributeName.equals("Parts")) {
                return new Measure(p.getParts().size(), new Unit());
            }  else if (attributeName.equals("UnspecifiedParts")) {
                // Counts parts whose status is null, the same parts that the status restriction in
                // match() rejects.
                int unspecifiedParts = 0;
                for (ProductPart part : (List<ProductPart>) (List) p.getParts()) {
                    if (part.getPart().getStatus() == null) {
                        unspecifiedParts++;
                    }
                }
                return new Measure(unspecifiedParts, new Unit());
            }  else if (attributeName.equals("ProductPart.part.name")) {
                return pp.getPart().getName();
            }  else if (attributeName.equals("ProductPart.part.urlHelper")) {
                // Returns the URL object itself, not the string form that matchPartRestriction
                // compares.
                return pp.getPart().getURL();
            }  else if (attributeName.equals("ProductPart.part.category1")) {
                return pp.getPart().getCategory1();
            }  else if (attributeName.equals("ProductPart.part.category2")) {
                return pp.getPart().getCategory2();
            }  else if (attributeName.equals("ProductPart.part.category3")) {
                return pp.getPart().getCategory3();
            }  else if (attributeName.equals("ProductPart.part.status.value")) {
                P_TStatus status = pp.getPart().getStatus();
                return status == null ? null : status.getValue();
            }  else if (attributeName.equals("ProductPart.part.status.user")) {
                P_TStatus status = pp.getPart().getStatus();
                return status == null ? null : status.getUser();
            }  else if (attributeName.equals("ProductPart.part.status.notes")) {
                P_TStatus status = pp.getPart().getStatus();
                return status == null ? null : status.getNotes();
            }  else if (attributeName.equals("ProductPart.part.status.creationDate")) {
                P_TStatus status = pp.getPart().getStatus();
                return status == null ? null : status.getCreationDate();
            }  else if (attributeName.equals("ProductParameter.name")) {
                return param.getName();
            }  else if (attributeName.equals("ProductParameter.value")) {
                return param.getValue();
            }  else if (attributeName.equals("PartParameter.name")) {
                return ppparam.getName();
            }  else if (attributeName.equals("PartParameter.value")) {
                return ppparam.getValue();
            }


            return null;
        }
    }

    /**
     * One evaluator instance is shared: the exists evaluators receive a reference to it, so nested
     * predicates are evaluated with the same dictionary and registrations.
     */
    private static class PredicateEvaluator extends BG_TPredicateEvaluator<Object> {
        public PredicateEvaluator(BSProducts context) {
            setDictionary(new ProductDictionary());
            // Keys name the scope an exists predicate ranges over; the ProductParameter and
            // PartParameter evaluators also need the context to load lazy parameters.
            setExistsPredicateEvaluator("ProductPart", new ProductPartExitsPredicateEvaluator(this));
            setExistsPredicateEvaluator("ProductParameter", new ProductParameterExitsPredicateEvaluator(context, this));
            setExistsPredicateEvaluator("PartParameter", new ProductPartParameterExitsPredicateEvaluator(context, this));

            JobAttributeRuleEvaluator jre = new JobAttributeRuleEvaluator();
            // One job evaluator serves all four job properties, since it switches on the property
            // name it is given.
            setRuleEvaluator("ProductUsage.job.id", jre);
            setRuleEvaluator("ProductUsage.job.name", jre);
            setRuleEvaluator("ProductUsage.job.orderid", jre);
            setRuleEvaluator("ProductUsage.job.suborderid", jre);
            // Scope rules receive the string "job" or "global" from ScopeEvaluator.
            setRuleEvaluator("Scope", new ScopeEvaluator()); // TODO: REFACTOR THIS NAME TO ProductScopeEvaluator
        }
    }

    /**
     * Non-static so it can read mFilter's order and use the outer name helpers.
     */
    private class ProductComparator implements Comparator<Product> {
        private ProductFilter.ProductColumn[] mColumns;

        public ProductComparator () {
            // Column indexes in the filter's order are positions in this enum's declaration order.
            mColumns = ProductFilter.ProductColumn.values();
        }

        public int compare(Product product1, Product product2) {
            // Columns are compared in the filter's order until one differs. A value of 2 sorts
            // ascending by column 2, while -3 gives -(-3)-1 = 2, the same column descending,
            // because its result is negated below.
            for (Integer column : mFilter.getOrder()) {
                // negative values encode a descending order on column -(value + 1)
                int idx = column < 0? -column-1 : column;
                if (idx < 0) {
                    // out of range column index
                    continue;
                }

                int cmp = 0;
                switch(mColumns[idx]) {
                    case PRODUCT_NAME:
                        cmp = product1.getName().compareToIgnoreCase(product2.getName());
                        break;
                    case PRODUCT_CUSTOMER_NAME:
                        cmp = getCustomerName(product1).compareToIgnoreCase(getCustomerName(product2));
                        break;
                    case PRODUCT_CUSTOMER_ID:
                        cmp = compareStrings(product1.getCusid(), product2.getCusid());
                        break;
                    case PRODUCT_PRODID:
                        cmp = compareStrings(product1.getProdid(), product2.getProdid());
                        break;
                    case PRODUCT_ORDERMATERIAL_NAME:
                        cmp = getOrderMaterialName(product1).compareToIgnoreCase(getOrderMaterialName(product2));
                        break;
                    case PRODUCT_CUSREF:
                        cmp = compareStrings(product1.getCusref(), product2.getCusref());
                        break;
                    case PRODUCT_DESC:
                        cmp = compareStrings(product1.getDescr(), product2.getDescr());
                        break;
                    case PRODUCT_CATEGORY1:
                        cmp = compareStrings(product1.getCategory1(), product2.getCategory1());
                        break;
                    case PRODUCT_CATEGORY2:
                        cmp = compareStrings(product1.getCategory2(), product2.getCategory2());
                        break;
                    case PRODUCT_CATEGORY3:
                        cmp = compareStrings(product1.getCategory3(), product2.getCategory3());
                        break;
                    case PRODUCT_CREATED:
                        cmp = compareDates(product1.getCreated(), product2.getCreated());
                        break;

                }
                if (cmp != 0) {
                    return column < 0? -cmp : cmp;
                }
            }
            // When every ordered column ties, ids decide, giving the total order that binarySearch
            // depends on.
            return product1.getId().compareTo(product2.getId());
        }

        /**
         * A null is compared as the empty string, so it sorts before any non-empty string; two
         * non-null strings compare case-sensitively.
         */
        private int compareStrings(String s1, String s2) {
            if (s1 == s2) {
                return 0;
            } else if (s1 == null) {
                // null is before any string
                return "".compareToIgnoreCase(s2);
            } else if (s2 == null) {
                return s1.compareTo("");
            } else {
                return s1.compareTo(s2);
            }
        }

        /**
         * A null first date sorts before any non-null date.
         */
        private int compareDates(Date d1, Date d2) {
            if (d1 == d2) {
                return 0;
            } else if (d1 == null) {
                // null before Dates
                return -1;
            } else {
                return d1.compareTo(d2);
            }
        }
    }

    /**
     * Pairs a part parameter with the product part it was reached through, so the dictionary and
     * evaluators can reach the part, its product and the parameter together.
     */
    private static class ProductPartParameter {
        private ProductPart mProductPart;
        private PartParameter mPartParameter;

        public ProductPartParameter(ProductPart productPart, PartParameter param) {
            mProductPart = productPart;
            mPartParameter = param;
        }

        public ProductPart getProductPart() {
            return mProductPart;
        }

        public PartParameter getPartParameter() {
            return mPartParameter;
        }
    }
}
