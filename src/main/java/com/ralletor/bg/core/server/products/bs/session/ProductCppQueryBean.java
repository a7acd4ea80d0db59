/*
 * Turns ProductQuery results into plain Hashtable and Vector structures keyed by strings.
 * startQuickSearch executes a ProductFilter on the query, list reads a page of products from it
 * and flattens each one, size reports the query's size, and stopQuickSearch removes the query. A
 * ProductQuery must be set through setProductQuery before any of these are called.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;

import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of {@link ProductCppQuery} query for the C++-Client
 */
public class ProductCppQueryBean implements ProductCppQuery {
    /**
     * Set only through setProductQuery and null until then, so calling any query method first
     * throws NullPointerException.
     */
    ProductQuery iProductQuery;

    public List<Hashtable> list(int startIndex, int numberOfObjects) {
        java.util.Vector vec = new java.util.Vector();
        java.util.List l = iProductQuery.list(startIndex, numberOfObjects, 11);

        for (java.util.Iterator it = l.iterator(); it.hasNext(); ) {
            Product p = (Product) it.next();
            // Each product map holds "p.name" and "p.id", plus "p.parts" and "p.jobs" only when
            // they are non-empty, so readers must treat those two keys as optional.
            java.util.Hashtable h = new java.util.Hashtable(3);

            h.put("p.name", p.getName());
            h.put("p.id", p.getId());

            java.util.Vector pvec = new java.util.Vector();

            for (java.util.Iterator pit = p.getParts().iterator(); pit.hasNext(); ) {
                ProductPart pp = (ProductPart) pit.next();
                java.util.Hashtable ph = new java.util.Hashtable();

                ph.put("pp.name", pp.getPart().getName());
                ph.put("pp.id", pp.getId());
                // "pp.url" is left out when the part has no URL, since Hashtable rejects null
                // values.
                if (pp.getPart().getURL() != null) ph.put("pp.url", pp.getPart().getURL());

                pvec.add(ph);
            }

            if (!pvec.isEmpty()) h.put("p.parts", pvec);

            java.util.Vector uvec = new java.util.Vector();

            for (java.util.Iterator uit = p.getProductUsage().iterator(); uit.hasNext(); ) {
                ProductUsage pu = (ProductUsage) uit.next();
                // Each usage becomes a positional Vector of job ID, job name, job URL and amount;
                // a Vector accepts null elements, so no null checks are made here.
                java.util.Vector uv = new java.util.Vector();
                Job j = pu.getJob();

                uv.add(j.getId());
                uv.add(j.getName());
                uv.add(j.getURL());
                uv.add(pu.getAmount());

                uvec.add(uv);
            }

            if (!uvec.isEmpty()) h.put("p.jobs", uvec);

            vec.add(h);

        }

        return vec;
    }

    public int size() {
        return iProductQuery.size();
    }

    public void startQuickSearch(String filter) {
        ProductFilter filterEntity = new ProductFilter();
        // With a null filter, quick search is left unset while the ordering is still added.
        if (filter != null) filterEntity.setQuickSearch(filter);
        filterEntity.addOrder(0, true);
        iProductQuery.execute(filterEntity);
    }

    public void stopQuickSearch() {
        iProductQuery.remove();
    }

    public ProductQuery getProductQuery() {
        return iProductQuery;
    }

    public void setProductQuery(ProductQuery pq) {
        this.iProductQuery = pq;
    }
}
