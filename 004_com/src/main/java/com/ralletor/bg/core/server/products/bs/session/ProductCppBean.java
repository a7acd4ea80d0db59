/*
 * Turns product and part entities into string-keyed Hashtable and Map records for callers. It
 * reads through a JPA EntityManager for HQL lookups and through a ProductManager for loads by id
 * or URL. Each lookup resolves an entity first. Shared helpers then copy its fields under prefixed
 * keys such as "p.", "pp.", "c." and "omat.". The includeNullValues flag decides whether missing
 * values are left out or stored as BG_TAnyNull.sInstance. The EntityManager and ProductManager
 * come in through setters and must be set before any lookup runs.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.hibernate.Hibernate;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class ProductCppBean implements ProductCpp {

    /**
     * Number of distinct products GetLinkedProductPartsOfJob gathers when it is called without a
     * usable job id.
     */
    public static final int sRecentyUsedCount = 10;

    /**
     * Used for the HQL lookups, and its delegate is cast to a Hibernate Session in
     * getRecentProductsAndParts.
     */
    EntityManager em;
    JobManager jm;
    ProductManager pm;

    /**
     * Returns one flat Hashtable per product part. A null, empty or "?" jid lists the parts of up
     * to sRecentyUsedCount recently linked products, without amounts.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Hashtable> GetLinkedProductPartsOfJob(String jid) {
        List<Product> products;
        Vector<Hashtable> result = new Vector<Hashtable>();
        boolean allRecentUsed = (jid == null || jid.length() == 0 || "?".equals(jid));
        if (!allRecentUsed) {
        products = getLinkedProducts(jid);
        } else {
            products = getRecentProductsAndParts(sRecentyUsedCount);
        }
        for (Product product : products) {
            Integer amount = null;
            if (!allRecentUsed) {
                // The amount comes from the product's usage for this job; with no matching usage,
                // the "p.amount" key is left out.
                ProductUsage pu = findProductUsage(product, jid);
                amount = (pu == null) ? null : pu.getAmount();
            }
            // Every entry repeats its product's name and id, so two products with 3 and 2 parts
            // give 5 entries. A product with no parts adds none. Here "pp.id" is the product part
            // id, not the part id.
            for (ProductPart pp : product.getParts()) {
                Part p = pp.getPart();
                Hashtable entry = new Hashtable();
                entry.put("p.name", product.getName());
                entry.put("p.id", product.getId());
                if (amount != null) {
                    entry.put("p.amount", amount);
                }
                entry.put("pp.name", p.getName());
                entry.put("pp.id", pp.getId());
                BG_TURL url = p.getURL();
                if (url != null)
                    entry.put("pp.url", url);
                
                BG_TURL folder = p.getFolder();
                if (folder != null)
                    entry.put("pp.folder", folder);
                
                String file = p.getFile();
                if (file != null)
                    entry.put("pp.file", file);
                
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Linear scan in which the first usage with an equal jid wins. It is only reached with a
     * non-empty jid, so jid.equals cannot meet null.
     */
    private ProductUsage findProductUsage(Product product, String jid) {
        for (ProductUsage pu : product.getProductUsage()) {
            if (jid.equals(pu.getJid())) {
                return pu;
            }
        }
        return null;
    }

    @Override
    public Hashtable GetProductPartFromURL(BG_TURL partURL) {
        return GetProductPartFromURL(partURL, false);
    }

    @Override
    public Hashtable GetProductPartFromURL(BG_TURL partURL,
            boolean includeNullValues) {
        // A URL that matches no product part gives null, and GetProductPartInfo passes that null
        // straight back.
        ProductPart pp = getProductManager().getProductPartFromURL(partURL);
        return GetProductPartInfo(pp, includeNullValues);
    }

    /**
     * Builds the full record for a product part: product fields under "p.", customer under "c.",
     * order material under "omat.", part fields under "pp.", and usages under "p.productusage".
     */
    private Hashtable GetProductPartInfo(ProductPart pp,
            boolean includeNullValues) {
        if (pp == null) return null;
        Part part = pp.getPart();
        Hashtable result = new Hashtable();
        result.put("p.id", pp.getProduct().getId());
        result.put("p.prodid", pp.getProduct().getProdid());
        result.put("p.name", pp.getProduct().getName());
        put(result, "p.desc", pp.getProduct().getDescr(), includeNullValues);
        put(result, "p.cusref", pp.getProduct().getCusref(), includeNullValues);
        put(result, "p.category1", pp.getProduct().getCategory1(), includeNullValues);
        put(result, "p.category2", pp.getProduct().getCategory2(), includeNullValues);
        put(result, "p.category3", pp.getProduct().getCategory3(), includeNullValues);
        // Without a customer, the "c." keys are absent, or they are all set to
        // BG_TAnyNull.sInstance when includeNullValues is set. Missing order material is handled
        // the same way.
        if (pp.getProduct().getCustomer() != null) {
            result.put("c.id", pp.getProduct().getCustomer().getId());
            put (result, "c.name", pp.getProduct().getCustomer().getName(), includeNullValues);
            put (result, "c.contact1", pp.getProduct().getCustomer().getContact1(), includeNullValues);
            put (result, "c.email1", pp.getProduct().getCustomer().getEmail1(), includeNullValues);
            put (result, "c.desc", pp.getProduct().getCustomer().getDescr(), includeNullValues);
        } else if (includeNullValues) {
            result.put("c.id", BG_TAnyNull.sInstance);
            result.put("c.name", BG_TAnyNull.sInstance);
            result.put("c.desc", BG_TAnyNull.sInstance);
            result.put("c.contact1", BG_TAnyNull.sInstance);
            result.put("c.email1", BG_TAnyNull.sInstance);
        }
        if (pp.getProduct().getOrderMaterial() != null) {
            put(result, "omat.name", pp.getProduct().getOrderMaterial().getName(),
                    includeNullValues);
            put(result, "omat.descr", pp.getProduct().getOrderMaterial().getDescription(),
                    includeNullValues);
        } else if (includeNullValues) {
            result.put("omat.name", BG_TAnyNull.sInstance);
            result.put("omat.descr", BG_TAnyNull.sInstance);
        }
        // "ppid" carries the product part id because getPartInfo fills "pp.id" with the id of the
        // Part itself.
        result.put("ppid", pp.getId());
        getPartInfo(part, result, "pp", includeNullValues);
        addProductUsage(pp.getProduct(), result, includeNullValues);
        return result;
    }

	/**
	 * Any Date subclass, such as java.sql.Timestamp, is copied into a plain java.util.Date with
	 * the same millisecond value. Null and plain Dates come back unchanged.
	 */
	private static Date plain(Date date) {
		if (date != null && !(date.getClass().equals(Date.class))) {
			return new Date(date.getTime());
		} else {
			return date;
		}
	}




	/**
	 * Adds no "p.productusage" key when the product has no usages. Otherwise it adds a Vector with
	 * one table per usage, holding jid, amount and linktime.
	 */
	private void addProductUsage(Product product, Hashtable result, boolean includeNullValues) {
        if (product.getProductUsage().isEmpty()) {
            return;
        }
        Vector<Hashtable> usages = new Vector<Hashtable>();
        // The Vector is stored before it is filled, so the entries added below land in the same
        // list the result already refers to.
        result.put("p.productusage", usages);
        for (ProductUsage pu : product.getProductUsage()) {
            Hashtable h = new Hashtable();
            h.put("jid", pu.getJid());
            if (pu.getAmount() != null) {
                h.put("amount", pu.getAmount());
            } else if (includeNullValues) {
                h.put("amount", BG_TAnyNull.sInstance);
            }
            Date linkTime = pu.getLinkTime();
            if (linkTime != null) {
                h.put("linktime", plain(linkTime));
            } else if (includeNullValues) {
                h.put("linktime", BG_TAnyNull.sInstance);
            }
            usages.add(h);
        }
    }

    @Override
    public Hashtable GetPartFromURL(BG_TURL partURL) {
        return GetPartFromURL(partURL, false);
    }

    @Override
    public Hashtable GetPartFromURL(BG_TURL partURL, boolean includeNullValues) {
        // Same part fields as the product part record, but under the "p." prefix. An unknown URL
        // gives null rather than an empty table.
        Part p = getProductManager().getPartFromURL(partURL);
        if (p == null)
            return null;
        Hashtable result = new Hashtable();
        getPartInfo(p, result, "p", includeNullValues);
        return result;
    }

    @Override
    public Hashtable GetProductFromName(String name) {
        return GetProductFromAttribute("name", name);
    }

    @Override
    public Hashtable GetProductFromName(String name, String jid) {
        return GetProductFromAttribute("name", name, jid);
    }

    @Override
    public Hashtable GetProductFromProdId(String prodid) {
        return GetProductFromAttribute("prodid", prodid);
    }

    @Override
    public Hashtable GetProductFromProdId(String prodid, String jid) {
        return GetProductFromAttribute("prodid", prodid, jid);
    }

    @Override
    public Hashtable GetPartFromName(String name) {
        return GetPartFromAttribute("name", name);
    }

    /**
     * Maps each parameter name to its value, and a later duplicate name replaces an earlier one.
     * An unknown part gives null, while a part with no parameters gives an empty map.
     */
    @Override
    public Map<String, String> LoadPartParameters(String partId) {
        Map<String, String> result = null;
        try {
            Collection<PartParameter> parameters = pm.loadPartParameters(partId);
            result = new HashMap<String, String>(parameters.size());
            for (PartParameter parameter : parameters) {
                result.put(parameter.getName(), parameter.getValue());
            }
        } catch (ProductException.PartNotFound e) {
            // NOP: Return null
        }
        return result;
    }

    @Override
    public Map<String, String> LoadProductParameters(String productId) {
        Map<String, String> result = null;
        try {
            Collection<ProductParameter> parameters = pm.loadProductParameters(productId);
            result = new HashMap<String, String>(parameters.size());
            for (ProductParameter parameter : parameters) {
                result.put(parameter.getName(), parameter.getValue());
            }
        } catch (ProductException.ProductNotFound e) {
            // NOP: Return null
        }
        return result;
    }

    @Override
    public Hashtable LoadProductPart(String ppid) {
        Hashtable result = null;
        try {
            ProductPart pp = pm.loadProductPart(ppid);
            result = GetProductPartInfo(pp, false);
        } catch (ProductException.ProductPartNotFound e) {
            // NOP: Return null
        }
        return result;
    }

    /**
     * Matches products on the attribute whatever their parent job. No match gives an empty table,
     * and more than one match makes getSingleResult throw NonUniqueResultException, which is not
     * caught.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    private Hashtable GetProductFromAttribute(String attributeName, String attributeValue) {
        Product p = findProduct(attributeName, attributeValue);
        Hashtable result = new Hashtable();
        if (p != null) {
            // The product's own keys use the "p." prefix. Each part becomes its own table with
            // "pp." keys inside a list under "p.parts", and that key is left out when the product
            // has no parts.
            getProductInfo(p, result, "p");
            Vector parts = new Vector(p.getParts().size());
            for (ProductPart pp : p.getParts()) {
                Hashtable ht = new Hashtable();
                getPartInfo(pp.getPart(), ht, "pp", false);
                parts.add(ht);
            }
            if (!parts.isEmpty())
                result.put("p.parts", parts);
        }
        return result;
    }

    /**
     * Same output as the two-argument form, but the lookup is limited to one job, or to products
     * without a parent job when jid is null.
     */
    @SuppressWarnings("unchecked")
    private Hashtable GetProductFromAttribute(String attributeName,
            String attributeValue, String jid) {
        Product p = findProduct(attributeName, attributeValue, jid);
        Hashtable result = new Hashtable();
        if (p != null) {
            getProductInfo(p, result, "p");
            Vector parts = new Vector(p.getParts().size());
            for (ProductPart pp : p.getParts()) {
                Hashtable ht = new Hashtable();
                getPartInfo(pp.getPart(), ht, "pp", false);
                parts.add(ht);
            }
            if (!parts.isEmpty())
                result.put("p.parts", parts);
        }
        return result;
    }

    private Hashtable GetPartFromAttribute(String attributeName, String attributeValue) {
        Part p = findPart(attributeName, attributeValue);
        Hashtable result = new Hashtable();
        if (p != null) {
            getPartInfo(p, result, "pp", false);
        }
        return result;
    }

    private Product findProduct(String attributeName, String attributeValue) {
        Product result = null;
        try {
            // attributeName is joined into the HQL text, so it must name a Product property; the
            // callers above pass "name" or "prodid".
            result = (Product) em.createQuery("from Product p where p." + attributeName + " = :value")
            .setParameter("value", attributeValue).getSingleResult();
        } catch (NoResultException e) {
            // NOP: return null
        }
        return result;
    }

    private Product findProduct(String attributeName, String attributeValue, String jid) {
        Product result = null;
        try {
            // A null jid matches only products with no parent job. A non-null jid matches only
            // products whose parent job has that id.
            if (jid == null) {
                result = (Product) em.createQuery("from Product p where p." +
                        attributeName + " = :value and p.parentJob is null")
                        .setParameter("value", attributeValue).getSingleResult();
            } else {
                result = (Product) em.createQuery("from Product p where p." + attributeName + " = :value" +
                        " and p.parentJob.id = :jid").setParameter("value", attributeValue)
                        .setParameter("jid", jid).getSingleResult();
            }
        } catch (NoResultException e) {
            // NOP: return null;
        }
        return result;
    }

    private Part findPart(String attributeName, String attributeValue) {
        Part result = null;
        try {
            // As in findProduct, the attribute is joined into the query text; GetPartFromName
            // passes "name".
            result = (Part)em.createQuery("from Part p where p." + attributeName + " = :value")
                    .setParameter("value", attributeValue).getSingleResult();
        } catch (NoResultException e) {
            // NOP: return null;
        }
        return result;
    }

    @Override
    public void ModifyPartStatus(String partId, String value, String user,
            String notes) throws ProductException.PartNotFound {
        // Builds a new status from the three values and hands it to the manager, which throws
        // PartNotFound for an unknown id.
        P_TStatus status = new P_TStatus(value, user, notes);
        getProductManager().modifyPartStatus(partId, status);
    }

    @Override
    public List<Map<String,Object>> LoadPartInks(String partId)
            throws ProductException.PartNotFound {
    	// One table per ink, with attributes that are null left out, so the key sets can differ
    	// between inks. PartNotFound from the manager propagates to the caller.
    	List<Map<String,Object>> result = new Vector<Map<String,Object>>();
        
        Collection<PartInk> partInks = this.pm.loadPartInks(partId);
        
        for (PartInk partInk : partInks) {
			Hashtable h = new Hashtable();
			if (partInk.getAngle() != null) h.put("Angle", partInk.getAngle());
			if (partInk.getColorBook() != null) h.put("ColorBook", partInk.getColorBook());
			if (partInk.getColorBookEntry() != null) h.put("ColorBookEntry", partInk.getColorBookEntry());
			if (partInk.getColorName() != null) h.put("ColorName", partInk.getColorName());
			if (partInk.getColorsCMYK() != null) h.put("ColorsCMYK", partInk.getColorsCMYK());
			if (partInk.getColorsRGB() != null) h.put("ColorsRGB", partInk.getColorsRGB());
			if (partInk.getColorType() != null) h.put("ColorType", partInk.getColorType());
			if (partInk.getFrequency() != null) h.put("Frequency", partInk.getFrequency());
			if (partInk.getId() != null) h.put("ID", partInk.getId());
			if (partInk.getPrintingMethod() != null) h.put("PrintingMethod", partInk.getPrintingMethod());
			if (partInk.getScreeningFamily() != null) h.put("ScreeningFamily", partInk.getScreeningFamily());
			if (partInk.getScreeningType() != null) h.put("ScreeningType", partInk.getScreeningType());
			if (partInk.getSpotFunction() != null) h.put("SpotFunction", partInk.getSpotFunction());
			
			result.add(h);
		}
        
        return result;
    }

    /**
     * Writes id, name and prodid directly and categories only when present. It never adds null
     * markers, whatever the caller's setting.
     */
    private void getProductInfo(Product p, Hashtable result, String prefix) {
        boolean includeNullValues = false;
        result.put(prefix + ".id", p.getId());
        result.put(prefix + ".name", p.getName());
        result.put(prefix + ".prodid", p.getProdid());
        put(result, prefix + ".category1", p.getCategory1(), includeNullValues);
        put(result, prefix + ".category2", p.getCategory2(), includeNullValues);
        put(result, prefix + ".category3", p.getCategory3(), includeNullValues);
    }

    /**
     * Fills prefix+".id", ".name", categories, location, four status keys and four default-ink
     * keys into result. Values that are absent are skipped, or set to the null marker when
     * includeNullValues is set.
     */
    private void getPartInfo(Part p, Hashtable result, String prefix, boolean includeNullValues) {
        result.put(prefix + ".id", p.getId());
        result.put(prefix + ".name", p.getName());
        put(result, prefix + ".category1", p.getCategory1(), includeNullValues);
        put(result, prefix + ".category2", p.getCategory2(), includeNullValues);
        put(result, prefix + ".category3", p.getCategory3(), includeNullValues);
        put(result, prefix + ".url", p.getURL(), includeNullValues);
        put(result, prefix + ".folder", p.getFolder(), includeNullValues);
        put(result, prefix + ".file", p.getFile(), includeNullValues);
        // A missing status object is handled like a status whose value, user, notes and date are
        // all null.
        P_TStatus status = p.getStatus();
        if (status != null && status.getValue() != null) {
            result.put(prefix + ".status", status.getValue());
        } else if (includeNullValues) {
            result.put(prefix + ".status", BG_TAnyNull.sInstance);
        }
        if (status != null && status.getUser() != null) {
            result.put(prefix + ".status_user", status.getUser());
        } else if (includeNullValues) {
            result.put(prefix + ".status_user", BG_TAnyNull.sInstance);
        }
        if (status != null && status.getNotes() != null) {
            result.put(prefix + ".status_notes", status.getNotes());
        } else if (includeNullValues) {
            result.put(prefix + ".status_notes", BG_TAnyNull.sInstance);
        }
        if (status != null && status.getCreationDate() != null) {
            result.put(prefix + ".status_date", status.getCreationDate());
        } else if (includeNullValues) {
            result.put(prefix + ".status_date", BG_TAnyNull.sInstance);
        }
        // Missing default ink settings give null for all four keys, which put then skips or marks.
        // The keys are "preferredinkbook", "defaultangle", "defaultruling" and "defaultdotshape".
        DefaultInkSettings s = p.getDefaultInkSettings();

        put(result, prefix + ".preferredinkbook", s == null ? null : s.getColorBook(), includeNullValues);
        put(result, prefix + ".defaultangle", s == null ? null : s.getAngle(), includeNullValues);
        put(result, prefix + ".defaultruling", s == null ? null : s.getFrequency(), includeNullValues);
        put(result, prefix + ".defaultdotshape", s == null ? null : s.getSpotFunction(), includeNullValues);
    }

    /**
     * Hashtable rejects null values with NullPointerException, so this helper either skips a null
     * or stores BG_TAnyNull.sInstance. For example, a null category1 with includeNullValues false
     * adds no key.
     */
    @SuppressWarnings("unchecked")
    private void put(Hashtable result, String key, Object value, boolean includeNullValues) {
        if (value != null) {
            result.put(key, value);
        } else if (includeNullValues) {
            result.put(key, BG_TAnyNull.sInstance);
        }
    }

    /**
     * The fetch joins load usages and parts with the products in one query. distinct drops the
     * repeated product rows those joins produce.
     */
    private List<Product> getLinkedProducts(String jid) {
        return em
                .createQuery(
                        "select distinct p from Product p left join fetch p.productUsage left join fetch p.parts pp " +
                        "left join pp.part where exists (select pu.id from ProductUsage pu " +
                        "where pu.job.id = :jid and " +
                        "pu.product.id = p.id)").setParameter("jid", jid)
                .getResultList();
    }

    /**
     * Walks usages newest first, skipping products that belong to a job. The LinkedHashSet keeps
     * the first-seen order and ignores repeats, and count grows only for new products. For
     * example, usages for A, A, B with productCount 2 give [A, B].
     */
    @SuppressWarnings("unchecked")
    private List<Product> getRecentProductsAndParts(int productCount) {
        LinkedHashSet<Product> products = new LinkedHashSet<Product>();
        Session session = (Session)em.getDelegate();
        ScrollableResults pus = session.createQuery("from ProductUsage pu " +
                "where pu.product.parentJob is null order by pu.linkTime desc").scroll();
        int count = 0;
        while (count < productCount && pus.next()) {
            ProductUsage pu = (ProductUsage) pus.get()[0];
            Product product = pu.getProduct();
            if (products.add(product)) {
                // Forces the lazy parts collection and each Part to load, so callers can read them
                // without further lazy loading.
                Hibernate.initialize(product.getParts());
                for (ProductPart pp : product.getParts()) {
                    Hibernate.initialize(pp.getPart());
                }
                count++;
            }
        }
        return new Vector<Product>(products);
    }

    public EntityManager getEntityManager() {
        return em;
    }

    /**
     * Must be set before any query method runs.
     */
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }

    public JobManager getJobManager() {
        return jm;
    }

    public void setJobManager(JobManager jm) {
        this.jm = jm;
    }

    public ProductManager getProductManager() {
        return pm;
    }

    /**
     * Must be set before the URL, load, status and ink methods run.
     */
    public void setProductManager(ProductManager pm) {
        this.pm = pm;
    }


}
