/*
 * Decides whether a Product passes a ProductFilter, and orders products so one can be found by
 * binary search. match first hands the product to a predicate evaluator when the filter carries a
 * predicate. In that case ProductDictionary resolves product-level symbols, and three rule
 * evaluators resolve job, part and scope properties. Without a predicate, match applies the
 * filter's separate criteria in sequence, and any one of them can reject the product. Text
 * criteria are case-insensitive substring tests that pass when the criterion is null or empty, and
 * date criteria are half-open ranges. binarySearch uses the comparator built from the same
 * filter's column order, so the list must already be sorted with it.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProductFilterCli 
{
    
    /**
     * The filter is read again on every match and compare call, so changes to its criteria or
     * order take effect without building a new instance.
     */
    private ProductFilter filter;
    
    /**
     * Built once per instance; its constructor registers the job, part and scope property
     * evaluators.
     */
    private PredicateEvaluator mEvaluator = new PredicateEvaluator();
    
    /**
     * Stateless symbol resolver handed to the evaluator on every predicate match.
     */
    private ProductDictionary mDictionary = new ProductDictionary();
    
    public ProductFilterCli(ProductFilter filter)
    {
        this.filter = filter;
    }
    
    /**
     * When the filter has a predicate, only the predicate decides, and every field criterion below
     * is ignored.
     */
    public boolean match(Product product)
    {
        BG_IPredicate predicate = (BG_IPredicate) filter.getPredicate();
        if (predicate != null)
        {
            return mEvaluator.evaluate(product, predicate, mDictionary);
        }
        
        // When the filter's matchesAll(false) reports true, every product passes without any field
        // being tested.
        if (filter.matchesAll(false)) return true;
        
        // The quick search is an OR over four fields: for example "ab" passes a product named
        // "Tabletop" even if its id, reference and description lack it; a null or empty quick
        // search passes all four.
        String prefix = filter.getQuickSearch();
        if (!contains(product.getCusref(), prefix) &&
            !contains(product.getProdid(), prefix) &&
            !contains(product.getName(), prefix) &&
            !contains(product.getDescr(), prefix))
        {
            return false;
        }
        
        // From here on each criterion is an AND, and the first one that fails rejects the product.
        if (!contains(product.getName(), filter.getName())) return false;
        if (!contains(product.getProdid(), filter.getProdid())) return false;

        if (!contains(product.getDescr(), filter.getDescr())) return false;

        if (!contains(product.getCategory1(), filter.getCategory1())) return false;
        if (!contains(product.getCategory2(), filter.getCategory2())) return false;
        if (!contains(product.getCategory3(), filter.getCategory3())) return false;

        // The creation date must lie in [from, until), so a product created exactly at the until
        // date is rejected.
        if (!between(product.getCreated(), filter.getCreatedFrom(), filter.getCreatedUntil())) return false;
        
        // Unlike the other text fields, the customer id is an exact, case-sensitive comparison.
        if (!equals(product.getCusid(), filter.getCusid())) return false;
        // custname turns a missing customer or name into "", so such a product fails any nonempty
        // customer-name criterion rather than throwing.
        if (!contains(custname(product), filter.getCusname())) return false;
        if (!contains(product.getCusref(), filter.getCusref())) return false;
        
        if (filter.hasJobRestriction())
        {
            if (!matchJobRestriction(product)) return false;
        }
        
        // At least one part link must satisfy every part criterion; the loop stops at the first
        // such link, and a product with no parts fails.
        if (filter.hasPartRestriction())
        {
            boolean found = false;
            Iterator itr = product.getParts().iterator();
            while (!found && itr.hasNext())
            {
                ProductPart link = (ProductPart) itr.next();
                if (!matchPartRestriction(link)) continue;
                
                found = true;
            }
            if (!found) return false;
        }

        // This block returns in every branch, so it must stay the last check; a product with no
        // parts fails whichever selection is set.
        if (filter.hasPartStatusRestriction())
        {
            if (!product.getParts().isEmpty())
            {
                // "All": every part must match; otherwise one matching part suffices
                boolean all = (filter.getPartStatusSelection() == ProductFilter.PartStatusSelection.All);
                // Starts as the answer when no deciding part is found: true for All, false
                // otherwise. The loop breaks on the first part that decides, a non-matching part
                // under All or a matching one otherwise. Example: All with [match, miss] breaks at
                // the miss and rejects; any-mode with [miss, match] breaks at the match and
                // accepts.
                boolean matchedAll = all;
                Iterator itr = product.getParts().iterator();
                while (itr.hasNext())
                {
                    ProductPart link = (ProductPart) itr.next();
                    boolean matched = matchPartStatusRestriction(link);
                    if ((matched && all) || (!matched && !all)) continue;
                    
                    matchedAll = !all;
                    break;
                }
                
                if (matchedAll) return true;
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Only the first job setting present applies, in this order: jobLinked, jobLocal, then jid;
     * with none set the product passes. A product with a parent counts as job-local, and one
     * without as global.
     */
    private boolean matchJobRestriction(Product product)
    {
        // A global product whose usages include at least one job passing the job criteria; the
        // loop does not stop early, but the result is the same.
        if (Boolean.TRUE.equals(filter.getJobLinked()))
        {
            if (product.getParent() != null) return false;
            
            boolean found = false;
            Iterator itr = product.getProductUsage().iterator();
            while (itr.hasNext())
            {
                ProductUsage productUsage = (ProductUsage) itr.next();
                if (!matchJobRestriction(productUsage.getJob())) continue;
                
                found = true;
            }
            if (!found) return false;
        }
        else if (Boolean.FALSE.equals(filter.getJobLinked()))
        {
            // Only global products with no usage entries pass.
            if (product.getParent() != null) return false;
            if (!product.getProductUsage().isEmpty()) return false;
        }
        else if (Boolean.TRUE.equals(filter.getJobLocal()))
        {
            // Only job-local products pass, and their parent job must pass the job criteria.
            if (product.getParent() == null) return false;
            if (!matchJobRestriction(product.getParentJob())) return false;
        }
        else if (Boolean.FALSE.equals(filter.getJobLocal()))
        {
            // Only global products pass; no job criteria are applied.
            if (product.getParent() != null) return false;
        }
        else if (filter.getJid() != null)
        {
            // With just a job id, a local product's parent must equal it, while a global product
            // needs a usage carrying that id.
            if (product.getParent() != null)
            {
                if (!filter.getJid().equals(product.getParent())) return false;
            }
            else
            {
                boolean found = false;
                Iterator itr = product.getProductUsage().iterator();
                while (itr.hasNext())
                {
                    ProductUsage productUsage = (ProductUsage) itr.next();
                    if (!filter.getJid().equals(productUsage.getJid())) continue;
                    
                    found = true;
                }
                
                if (!found) return false;
            }
        }
        
        return true;
    }

    /**
     * Checks one job against the filter: the id is an exact match and the other fields are
     * substring tests, so empty criteria pass.
     */
    private boolean matchJobRestriction(Job job)
    {
        if (!equals(job.getId(), filter.getJid())) return false;
        if (!contains(job.getName(), filter.getJobname())) return false;
        if (!contains(job.getOrderid(), filter.getJobOrderid())) return false;
        if (!contains(job.getSuborderid(), filter.getJobSuborderid())) return false;
        
        return true;
    }

    /**
     * The part's own name, URL text and categories are checked; the categories are the same filter
     * values tested against the product, so a category criterion must hold for both. A null URL
     * fails any nonempty URL criterion.
     */
    private boolean matchPartRestriction(ProductPart link)
    {
        Part part = link.getPart();
        if (!contains(part.getName(), filter.getPartName())) return false;

        BG_TURL url = part.getURL();
        if (!contains(url == null ? null : url.toString2(), filter.getPartUrl())) return false;

        if (!contains(part.getCategory1(), filter.getCategory1())) return false;
        if (!contains(part.getCategory2(), filter.getCategory2())) return false;
        if (!contains(part.getCategory3(), filter.getCategory3())) return false;

        return true;
    }
    
    /**
     * A part without a status never matches; its status creation date uses the same half-open
     * range as the product date.
     */
    private boolean matchPartStatusRestriction(ProductPart link)
    {
        Part part = link.getPart();
        P_TStatus status = part.getStatus();
        if (status == null) return false; 

        if (!contains(status.getValue(), filter.getPartStatusValue())) return false;
        if (!contains(status.getUser(), filter.getPartStatusUser())) return false;
        if (!contains(status.getNotes(), filter.getPartStatusNotes())) return false;

        if (!between(status.getCreationDate(), filter.getPartStatusCreatedFrom(), filter.getPartStatusCreatedUntil())) return false;

        return true;
    }
    
    /**
     * Returns the index, or -(insertion point) - 1 when absent, as Collections.binarySearch
     * defines it; the list must be sorted by this filter's current order.
     */
    public int binarySearch(Product product, List<Product> productlist)
    {
        return Collections.binarySearch(productlist, product, getComparator());
    }

    private Comparator<Product> getComparator()
    {
        return new Comparator<Product>()
        {
            public int compare(Product p1, Product p2)
            {
                Integer[] order = filter.getOrder();
                for (int i : order)
                {
                    // negative entries encode descending order as -(column + 1)
                    int n = i >= 0 ? i : -(i+1);
                    
                    // Decodes the column: 0 means name ascending, -1 means name descending, and -2
                    // means customer name descending. Columns other than 0 and 1 leave res at 0,
                    // so the next order entry decides.
                    int res = 0;
                    switch (n)
                    {
                    case 0: res = p1.getName().compareTo(p2.getName());
                    break;
                    
                    case 1: res = custname(p1).compareTo(custname(p2));
                    break;
                    }

                    // A negative entry reverses the sign, which gives descending order for that
                    // column.
                    if (res != 0) return i < 0 ? -res : res; 
                }
                
                // Ties on every ordered column fall back to the product id, so products with
                // distinct ids never compare as equal.
                return p1.getId().compareTo(p2.getId());
            }
        };
    }
    
    /**
     * A null or empty criterion always passes, and a null field fails any nonempty one; both sides
     * are lower-cased in the default locale before the substring test.
     */
    private boolean contains(String source, String prefix)
    {
        if (prefix == null) return true;
        if (prefix.equals("")) return true;
        return source != null
               && source.toLowerCase().contains(prefix.toLowerCase());
    }
    
    /**
     * An empty criterion passes; otherwise the value must equal the source exactly, so a null
     * source fails.
     */
    private boolean equals(String source, String value)
    {
        if (value == null) return true;
        if (value.equals("")) return true;
        return value.equals(source);
    }
    
    /**
     * Null bounds are open. With lower 1 Jan and upper 1 Feb, 1 Jan passes and 1 Feb fails.
     */
    private boolean between(Date value, Date lower, Date upper)
    {
        if (lower != null && value.compareTo(lower) < 0) return false;
        if (upper != null && value.compareTo(upper) >= 0) return false;
        
        return true;
    }
    
    /**
     * Never returns null, so the comparator and the substring test can use the result directly.
     */
    private String custname(Product product)
    {
        if (product.getCustomer() == null) return "";
        if (product.getCustomer().getName() == null) return "";
        
        return product.getCustomer().getName();
    }
    
    /**
     * The property name is passed on to the evaluator, whose get method matches on the same
     * string, so names here and there must agree exactly.
     */
    private static class PredicateEvaluator extends BG_TPredicateEvaluator
    {
        public PredicateEvaluator()
        {
            BG_IRuleEvaluator jobAttributeEvaluator = new JobAttributeRuleEvaluator();
            BG_IRuleEvaluator partAttributeEvaluator = new ProductPartAttributeRuleEvaluator();

            // A single job evaluator instance serves all four job properties.
            addRuleEvaluator("ProductUsage.job.id", jobAttributeEvaluator);
            addRuleEvaluator("ProductUsage.job.name", jobAttributeEvaluator);
            addRuleEvaluator("ProductUsage.job.orderid", jobAttributeEvaluator);
            addRuleEvaluator("ProductUsage.job.suborderid", jobAttributeEvaluator);
            
            addRuleEvaluator("ProductPart.part.name", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.urlHelper", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.category1", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.category2", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.category3", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.status.value", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.status.user", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.status.notes", partAttributeEvaluator);
            addRuleEvaluator("ProductPart.part.status.creationDate", partAttributeEvaluator);
            
            addRuleEvaluator("Scope", new ScopeEvaluator());
        }
    }
    
    /**
     * Gives the rule "job" when the product has a parent job and "global" otherwise.
     */
    private static class ScopeEvaluator implements BG_IRuleEvaluator
    {
        public boolean evaluate(Object element, BG_IRule rule, String propertyName, BG_IDictionary dictionary)
        {
            Product product = (Product) element;
            boolean job = product.getParentJob() != null;
            String scope = job ? "job" : "global";
            
            return rule.evaluate(scope);
        }
    }
    
    /**
     * A local product is tested only against its parent job. A global product passes when any
     * usage job satisfies the rule, and fails when it has no usages.
     */
    private static class JobAttributeRuleEvaluator implements BG_IRuleEvaluator
    {
        public boolean evaluate(Object element, BG_IRule rule, String propertyName, BG_IDictionary dictionary)
        {
            Product product = (Product) element;
            if (product.getParent() != null)
            {
                return include(propertyName, product.getParentJob(), rule);
            }

            Iterator itr = product.getProductUsage().iterator();
            while (itr.hasNext())
            {
                ProductUsage productUsage = (ProductUsage) itr.next();
                if (include(propertyName, productUsage.getJob(), rule)) return true;
            }
            
            return false;
        }

        /**
         * A null property value fails without the rule ever seeing it.
         */
        private boolean include(String propertyName, Job job, BG_IRule rule)
        {
            Object value = get(job, propertyName);
            if (value == null) return false;
            
            return rule.evaluate(value);
        }

        /**
         * An unknown property name yields null, which include turns into a failure.
         */
        private Object get(Job job, String propertyName)
        {
            if (propertyName.equals("ProductUsage.job.id")) return job.getId();
            if (propertyName.equals("ProductUsage.job.name")) return job.getName();
            if (propertyName.equals("ProductUsage.job.orderid")) return job.getOrderid();
            if (propertyName.equals("ProductUsage.job.suborderid")) return job.getSuborderid();
            
            return null;
        }
    }

    /**
     * Passes when any part's value satisfies the rule; parts with a null value are skipped, and a
     * product without parts fails.
     */
    private static class ProductPartAttributeRuleEvaluator implements BG_IRuleEvaluator
    {
        public boolean evaluate(Object element, BG_IRule rule, String propertyName, BG_IDictionary dictionary)
        {
            Iterator itr = ((Product) element).getParts().iterator();
            while (itr.hasNext())
            {
                ProductPart link = (ProductPart) itr.next();
                Object value = get(link, propertyName);
                if (value == null) continue;
                
                if (rule.evaluate(value)) return true;
            }
            
            return false;
        }

        private Object get(ProductPart link, String propertyName)
        {
            if (propertyName.equals("ProductPart.part.name")) return link.getPart().getName();
            // Returns the URL object itself, not its text, so the rule receives a BG_TURL.
            if (propertyName.equals("ProductPart.part.urlHelper")) return link.getPart().getURL();
            if (propertyName.equals("ProductPart.part.category1")) return link.getPart().getCategory1();
            if (propertyName.equals("ProductPart.part.category2")) return link.getPart().getCategory2();
            if (propertyName.equals("ProductPart.part.category3")) return link.getPart().getCategory3();

            if (propertyName.equals("ProductPart.part.status.value"))
            {
                // Each status property yields null for parts without a status, so those parts are
                // skipped.
                P_TStatus status = link.getPart().getStatus();
                if (status == null) return null;
                
                return status.getValue();
            }

            if (propertyName.equals("ProductPart.part.status.user"))
            {
                P_TStatus status = link.getPart().getStatus();
                if (status == null) return null;
                
                return status.getUser();
            }

            if (propertyName.equals("ProductPart.part.status.notes"))
            {
                P_TStatus status = link.getPart().getStatus();
                if (status == null) return null;
                
                return status.getNotes();
            }

            if (propertyName.equals("ProductPart.part.status.creationDate"))
            {
                P_TStatus status = link.getPart().getStatus();
                if (status == null) return null;
                
                return status.getCreationDate();
            }

            return null;
        }
    }
    
    /**
     * Maps product symbols to field values; the count symbols are wrapped in a Measure with a
     * default Unit.
     */
    private static class ProductDictionary implements BG_IDictionary
    {
        public Object get(Object context, String symbol)
        {
            Product product = (Product) context;
            if (symbol.equals("Product.name")) return product.getName();
            if (symbol.equals("Product.prodid")) return product.getProdid();
            if (symbol.equals("Product.descr")) return product.getDescr();
            if (symbol.equals("Product.category1")) return product.getCategory1();
            if (symbol.equals("Product.category2")) return product.getCategory2();
            if (symbol.equals("Product.category3")) return product.getCategory3();
            if (symbol.equals("Product.created")) return product.getCreated();
            if (symbol.equals("Product.cusref")) return product.getCusref();
            if (symbol.equals("Product.customer.id")) return product.getCusid();
            // A missing customer gives "", but a customer with a null name still gives null.
            if (symbol.equals("Product.customer.name")) return product.getCustomer() == null ? "" : product.getCustomer().getName();

            if (symbol.equals("JobsLinked"))
            {
                // A job-local product always reports zero linked jobs, whatever its usage list
                // holds.
                if (product.getParent() != null) return new Measure(0.0, new Unit());
                return new Measure(product.getProductUsage().size(), new Unit());
            }
            
            if (symbol.equals("Parts"))
            {
                return new Measure(product.getParts().size(), new Unit());
            }
            
            if (symbol.equals("UnspecifiedParts"))
            {
                // Counts the parts that have no status object.
                int count = 0;
                Iterator itr = product.getParts().iterator();
                while (itr.hasNext())
                {
                    ProductPart link = (ProductPart) itr.next();
                    if (link.getPart().getStatus() == null) count++;
                }
                return new Measure(count, new Unit());
            }
            
            // Unknown symbols resolve to the product itself.
            return product;
        }
    }
}
