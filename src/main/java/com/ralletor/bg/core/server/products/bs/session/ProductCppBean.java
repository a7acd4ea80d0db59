/*
 * Implements the ProductCpp lookups by reading Product, Part and ProductPart entities through a
 * JPA EntityManager or the ProductManager. Each entity is flattened into a Hashtable whose keys
 * carry a prefix such as "p.", "pp." or "c.". getProductInfo, getPartInfo and addProductUsage fill
 * these tables, and put either omits a missing value or stores the BG_TAnyNull placeholder, the
 * latter only when detailed output is asked for. Lookups that find nothing return null or an empty
 * result instead of a not-found exception, except ModifyPartStatus and LoadPartInks, which declare
 * PartNotFound. The em and pm fields must be set through their setters before use.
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
import javax.persistence.Query;

import org.hibernate.Hibernate;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**Implementation of {@link ProductCpp}*/
public class ProductCppBean implements ProductCpp {
	
	/**
	 * Maximum number of distinct products listed when GetLinkedProductPartsOfJob gets no job id.
	 */
	public static final int sRecentyUsedCount = 10;

	/**
	 * Used for the HQL queries in findProduct, findPart and getLinkedProducts, and as the
	 * Hibernate Session delegate in getRecentProductsAndParts.
	 */
	EntityManager em;
	
	JobManager jm;

	/**
	 * Some methods read this field directly and others go through getProductManager, which returns
	 * the same value.
	 */
	ProductManager pm;
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Hashtable> GetLinkedProductPartsOfJob(String jid) {
		Vector vecStructs = new Vector();

		// A null, empty or "?" job id switches to the recently used listing, where no per-job
		// amount exists.
		final boolean listRecentlyUsed = jid == null || jid.length() == 0 || "?".equals(jid); //NOI18N
		
		final List<Product> products =
				listRecentlyUsed ?
					getRecentProductsAndParts(sRecentyUsedCount) :
					getLinkedProducts(jid);
		
		// Yields one table per product part, not per product: a product with three parts gives
		// three tables that repeat its name, id and amount.
		for (Product p : products){
			final Integer amount;
			if (listRecentlyUsed) 
				amount = null;
			else {
				// The amount comes from this product's usage for the job; with no match, or no
				// amount, the p.amount key is left out.
				ProductUsage usage = findProductUsage(p, jid);
				amount = usage == null ? null : usage.getAmount();
			}
			
			for (ProductPart pp : p.getParts()) { 
				Hashtable ps = new Hashtable();
				ps.put("p.name", p.getName()); //NOI18N
				ps.put("p.id", p.getId()); //NOI18N
				if (amount != null) 
					ps.put("p.amount", amount); //NOI18N
				
				Part part = pp.getPart();
				ps.put("pp.name", part.getName()); //NOI18N
				ps.put("pp.id", pp.getId()); //NOI18N
				// Optional part fields are added only when present, because a Hashtable rejects
				// null values.
				BG_TURL partURL = part.getURL();
				if (partURL != null) ps.put("pp.url", partURL); //NOI18N
				BG_TURL folder = part.getFolder();
				if (folder != null) ps.put("pp.folder", folder); //NOI18N
				String file = part.getFile();				
				if (file != null) ps.put("pp.file", file); //NOI18N
				
				vecStructs.add(ps);
			}
		}
		
		return vecStructs;
	}
	
	/**
	 * Linear scan that returns the first usage whose jid equals the given one, or null.
	 */
	private ProductUsage findProductUsage(Product product, String jid) {
		for (ProductUsage usage : product.getProductUsage())
			if (jid.equals(usage.getJid()))
				return usage;
		return null;
	}

	@Override
	public Hashtable GetProductPartFromURL(BG_TURL jobURL) {
		return GetProductPartFromURL(jobURL, false);
	}
	
	@Override
	public Hashtable GetProductPartFromURL(BG_TURL jobURL, boolean detailed) {
		final ProductPart pp = getProductManager().getProductPartFromURL(jobURL);
		return GetProductPartInfo(pp, detailed);
	}
	
	/**
	 * Builds p.* keys for the product, c.* keys for its customer, ppid for the link and pp.* keys
	 * for the part, then adds the usage list. With detailed set, missing optional values become
	 * BG_TAnyNull; id, prodid and name are put directly.
	 */
	private Hashtable GetProductPartInfo(final ProductPart pp, boolean detailed) {
		Hashtable ppht;
		boolean allowNulls = detailed;
		if (pp != null) {
			Part p = pp.getPart();
			
			ppht = new Hashtable();
			ppht.put("p.id", pp.getProduct().getId()); //NOI18N
			ppht.put("p.prodid", pp.getProduct().getProdid()); //NOI18N
			ppht.put("p.name", pp.getProduct().getName()); //NOI18N
			put(ppht, "p.desc", pp.getProduct().getDescr(), allowNulls); //NOI18N
			put(ppht, "p.cusref", pp.getProduct().getCusref(), allowNulls); //NOI18N
			put(ppht, "p.category1", pp.getProduct().getCategory1(), allowNulls); //NOI18N
			put(ppht, "p.category2", pp.getProduct().getCategory2(), allowNulls); //NOI18N
			put(ppht, "p.category3", pp.getProduct().getCategory3(), allowNulls); //NOI18N
			
			if (pp.getProduct().getCustomer() != null) {
				ppht.put("c.id", pp.getProduct().getCustomer().getId()); //NOI18N
				put(ppht, "c.name", pp.getProduct().getCustomer().getName(), allowNulls); //NOI18N
				put(ppht, "c.desc", pp.getProduct().getCustomer().getDescr(), allowNulls); //NOI18N
			} else if (allowNulls) {
				ppht.put("c.id", BG_TAnyNull.sInstance); //NOI18N
				ppht.put("c.name", BG_TAnyNull.sInstance); //NOI18N
				ppht.put("c.desc", BG_TAnyNull.sInstance); //NOI18N
			}

			ppht.put("ppid", pp.getId()); //NOI18N
			
			getPartInfo(p, ppht, "pp", allowNulls); //NOI18N
			
			addProductUsage(pp.getProduct(), ppht, allowNulls);
			
		} else {
			// A null product part yields a null record, which GetProductPartFromURL and
			// LoadProductPart return unchanged.
			ppht = null;
		}
		
		return ppht;
	}

	/** Converts Date subclasses (e.g. java.sql.Timestamp) to a plain java.util.Date. */
	private static Date plain(Date date) {
		return date == null || date.getClass().equals(Date.class) ?
				date : new Date(date.getTime());
	}

	/**
	 * Adds p.productusage only when usages exist, even in detailed mode. It holds a Vector with
	 * one table per usage: jid, plus amount and linktime when present or filled with placeholders.
	 */
	private void addProductUsage(Product product, Hashtable parent, boolean nullsIfPresent) {
		if (product.getProductUsage().isEmpty()) return;
		
		final Vector elements = new Vector();
		parent.put("p.productusage", elements); //NOI18N
		
		for (ProductUsage u : product.getProductUsage()) {
			final Hashtable element = new Hashtable();
			element.put("jid", u.getJid()); //NOI18N
			if (u.getAmount() != null) element.put("amount", u.getAmount()); //NOI18N
			else if (nullsIfPresent) element.put("amount", BG_TAnyNull.sInstance); //NOI18N
			final Date linkTime = u.getLinkTime();
			if (linkTime != null) element.put("linktime", plain(linkTime)); //NOI18N
			else if (nullsIfPresent) element.put("linktime", BG_TAnyNull.sInstance); //NOI18N
			elements.add(element);
		}
	}

	@Override
	public Hashtable GetPartFromURL(BG_TURL jobURL) {
		return GetPartFromURL(jobURL, false);
	}
	
	@Override
	public Hashtable GetPartFromURL(BG_TURL jobURL, boolean detailed) {
		// Here part keys use the p prefix, so p.id is the part's own id, not a product id.
		final Part part = getProductManager().getPartFromURL(jobURL);
		if (part == null) return null;
		
		final Hashtable ht = new Hashtable();
		getPartInfo(part, ht, "p", detailed); //NOI18N
		
		return ht;
	}
	
	@Override
	public Hashtable GetProductFromName(String pname) {
		return GetProductFromAttribute("name", pname); //NOI18N
	}
	
	@Override
	public Hashtable GetProductFromName(String pname, String jid){
		return GetProductFromAttribute("name", pname, jid); //NOI18N
	}
	
	@Override
	public Hashtable GetProductFromProdId(String prodid) {
		return GetProductFromAttribute("prodid", prodid); //NOI18N
	}
	
	@Override
	public Hashtable GetProductFromProdId(String prodid, String jid) {
		return GetProductFromAttribute("prodid", prodid, jid); //NOI18N
	}
	
	@Override
	public Hashtable GetPartFromName(String pname) {
		return GetPartFromAttribute("name", pname); //NOI18N
	}

	/**
	 * Flattens parameters into a name-to-value map, where a later duplicate name overwrites an
	 * earlier one. An unknown part yields null, while an existing part with no parameters gives an
	 * empty map.
	 */
	@Override
	public Map<String, String> LoadPartParameters(String ppid) {
		Map<String, String> result = null;
		
		try {
			final Collection<PartParameter> part_parameters =
					pm.loadPartParameters(ppid);
			
			result = new HashMap<String, String>(part_parameters.size());
			
			for (PartParameter p : part_parameters)
				result.put(p.getName(), p.getValue());

		} catch (ProductException.PartNotFound e) {
		}
		
		return result;
	}

	@Override
	public Map<String, String> LoadProductParameters(String pid) {
		// Same conversion for product parameters: null when the product is not found, an empty map
		// when it has none.
		Map<String, String> result = null;
		
		try {
			final Collection<ProductParameter> prod_parameters = 
					pm.loadProductParameters(pid);
			
			result = new HashMap<String, String>(prod_parameters.size());
			
			for (ProductParameter p : prod_parameters)
				result.put(p.getName(), p.getValue());
			
		} catch (ProductException.ProductNotFound e) {
		}
		
		return result;
	}

	@Override
	public Hashtable LoadProductPart(String ppid) {
		// Uses the non-detailed record, so missing optional fields are omitted; an unknown id
		// gives null.
		Hashtable pright = null;
		
		try {
			pright = GetProductPartInfo(pm.loadProductPart(ppid), false);
		} catch (ProductException.ProductPartNotFound e) {
		}
		
		return pright;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	private Hashtable GetProductFromAttribute(String attrib, String value) {
		final Product result = findProduct(attrib, value);
		
		final Hashtable ht = new Hashtable();
		
		if (result != null) {
			getProductInfo(result, ht, "p"); //NOI18N
			
			final Vector selectedParts =
					new Vector(result.getParts().size());
			
			for (ProductPart pp : result.getParts()) {
				Hashtable child = new Hashtable();
				getPartInfo(pp.getPart(), child, "pp", false); //NOI18N
				selectedParts.add(child);
			}
			
			if (! selectedParts.isEmpty()) ht.put("p.parts", selectedParts); //NOI18N
		}
		
		return ht;
	}
	
	@SuppressWarnings("unchecked")
	private Hashtable GetProductFromAttribute(String attrib, String value, String jid) {
		final Product result = findProduct(attrib, value, jid);
		
		final Hashtable ht = new Hashtable();
		
		if (result != null) {
			getProductInfo(result, ht, "p"); //NOI18N
			
			final Vector selectedParts =
					new Vector(result.getParts().size());
			
			for (ProductPart pp : result.getParts()) {
				Hashtable child = new Hashtable();
				getPartInfo(pp.getPart(), child, "pp", false); //NOI18N
				selectedParts.add(child);
			}
			
			if (! selectedParts.isEmpty()) ht.put("p.parts", selectedParts); //NOI18N
		}
		
		return ht;
	}
	
	/**
	 * A miss gives an empty table; a hit gives pp.* fields with missing values omitted.
	 */
	private Hashtable GetPartFromAttribute(String attrib, String value) {
		final Part result = findPart(attrib, value);
		
		final Hashtable ht = new Hashtable();
		
		if (result != null) getPartInfo(result, ht, "pp", false); //NOI18N
		
		return ht;		
	}
	
	/**
	 * The attribute name is joined into the query text and the value is bound as :value; callers
	 * here pass only name or prodid. NoResultException becomes a null return.
	 */
	private Product findProduct(String attrib, String value) {
		Product result = null;
		
		try {
			final Query qGetProduct =
					em.createQuery("from Product p where p." + attrib + " = :value"); //$NON-NLS-1$ //$NON-NLS-2$			
			
			result = (Product) qGetProduct.setParameter("value", value).getSingleResult(); //NOI18N
		} catch (NoResultException e) {
		}
		
		return result;
	}
	
	private Product findProduct(String attrib, String value, String jid) {
		Product result = null;
		
		try {
			Query qGetProduct;
			// A null jid selects products without a parent job; otherwise the product must belong
			// to that job.
			if (jid == null) {
				qGetProduct =
					em.createQuery("from Product p where p." + attrib + " = :value and p.parentJob is null"); //$NON-NLS-1$ //$NON-NLS-2$
				result = (Product) qGetProduct.setParameter("value", value).getSingleResult(); //NOI18N
			} else {
				qGetProduct =
					em.createQuery("from Product p where p." + attrib + " = :value and p.parentJob.id = :jid"); //$NON-NLS-1$ //$NON-NLS-2$
				result = (Product) qGetProduct.setParameter("value", value).setParameter("jid", jid).getSingleResult(); //NOI18N
			}						
		} catch (NoResultException e) {
		}
		
		return result;
	}
	
	private Part findPart(String attrib, String value) {
		Part result = null;
		
		try {
			final Query qGetPart =
					em.createQuery("from Part p where p." + attrib + " = :value"); //$NON-NLS-1$ //$NON-NLS-2$			
			
			result = (Part) qGetPart.setParameter("value", value)
					.getSingleResult();
			
		} catch (NoResultException e) {
		}
		
		return result;		
	}	

	@Override
	public void ModifyPartStatus(String pid, String status, String username,
			String note) throws ProductException.PartNotFound {
		
		// Wraps status, user and note in a P_TStatus; a PartNotFound from the product manager
		// reaches the caller.
		getProductManager().modifyPartStatus(pid, new P_TStatus(status, username, note));
	}
	
	@Override
	public List<Map<String, Object>> LoadPartInks(String pid) throws ProductException.PartNotFound {
		// Each ink becomes one table holding only its non-null attributes under capitalised keys
		// such as Angle or ColorName. The list follows the order that loadPartInks returns.
		final List<Map<String, Object>> result = 
				new Vector<Map<String, Object>>();
		
		for (PartInk ink : pm.loadPartInks(pid)) {
			final Map<String, Object> res = new Hashtable<String, Object>();
			if (ink.getAngle() != null) res.put("Angle", ink.getAngle()); //NOI18N
			if (ink.getColorBook() != null) res.put("ColorBook", ink.getColorBook()); //NOI18N
			if (ink.getColorBookEntry() != null) res.put("ColorBookEntry", ink.getColorBookEntry()); //NOI18N
			if (ink.getColorName() != null) res.put("ColorName", ink.getColorName()); //NOI18N
			if (ink.getColorsCMYK() != null) res.put("ColorsCMYK", ink.getColorsCMYK()); //NOI18N
			if (ink.getColorsRGB() != null) res.put("ColorsRGB", ink.getColorsRGB()); //NOI18N
			if (ink.getColorType() != null) res.put("ColorType", ink.getColorType()); //NOI18N
			if (ink.getFrequency() != null) res.put("Frequency", ink.getFrequency()); //NOI18N
			if (ink.getId() != null) res.put("ID", ink.getId()); //NOI18N
			if (ink.getPrintingMethod() != null) res.put("PrintingMethod", ink.getPrintingMethod()); //NOI18N
			if (ink.getScreeningFamily() != null) res.put("ScreeningFamily", ink.getScreeningFamily()); //NOI18N
			if (ink.getScreeningType() != null) res.put("ScreeningType", ink.getScreeningType()); //NOI18N
			if (ink.getSpotFunction() != null) res.put("SpotFunction", ink.getSpotFunction()); //NOI18N
			result.add(res);
		}
		
		return result;
	}
	
	/**
	 * Writes id, name and prodid directly and categories only when present; product records never
	 * get placeholders here.
	 */
	private void getProductInfo(Product p, Hashtable ht, String prefix) {
		final boolean nullsIfPresent = false;
		ht.put(prefix+".id", p.getId()); //NOI18N
		ht.put(prefix+".name", p.getName()); //NOI18N
		ht.put(prefix+".prodid", p.getProdid()); //NOI18N
		put(ht, prefix+".category1", p.getCategory1(), nullsIfPresent); //NOI18N
		put(ht, prefix+".category2", p.getCategory2(), nullsIfPresent); //NOI18N
		put(ht, prefix+".category3", p.getCategory3(), nullsIfPresent); //NOI18N
	}
	
	/**
	 * With detailed true, each missing value becomes the shared BG_TAnyNull placeholder; otherwise
	 * its key is omitted.
	 */
	private void getPartInfo(Part p, Hashtable ht, String prefix, boolean detailed) {
		final boolean nullsIfPresent = detailed;
		final Object BG_TNULL = BG_TAnyNull.sInstance;
		ht.put(prefix+".id", p.getId()); //NOI18N
		ht.put(prefix+".name", p.getName()); //NOI18N
		put(ht, prefix+".category1", p.getCategory1(), nullsIfPresent); //NOI18N
		put(ht, prefix+".category2", p.getCategory2(), nullsIfPresent); //NOI18N
		put(ht, prefix+".category3", p.getCategory3(), nullsIfPresent); //NOI18N
		put(ht, prefix+".url", p.getURL(), nullsIfPresent); //NOI18N
		put(ht, prefix+".folder", p.getFolder(), nullsIfPresent); //NOI18N
		put(ht, prefix+".file", p.getFile(), nullsIfPresent); //NOI18N
		
		final P_TStatus status = p.getStatus();
		
		// Each status field is checked on its own, so a status with only a user still adds
		// status_user. A null status is treated like one whose fields are all null.
		if (status != null && status.getValue() != null) 
			ht.put(prefix+".status", status.getValue()); //NOI18N
		else if (nullsIfPresent) ht.put(prefix+".status", BG_TNULL); //NOI18N
		
		if (status != null && status.getUser() != null)
			ht.put(prefix+".status_user", status.getUser()); //NOI18N
		else if (nullsIfPresent) ht.put(prefix+".status_user", BG_TNULL); //NOI18N
		
		if (status != null && status.getNotes() != null) 
			ht.put(prefix+".status_notes", status.getNotes()); //NOI18N
		else if (nullsIfPresent) ht.put(prefix+".status_notes", BG_TNULL); //NOI18N
		
		if (status != null && status.getCreationDate() != null)
			ht.put(prefix+".status_date", status.getCreationDate()); //NOI18N
		else if (nullsIfPresent) ht.put(prefix+".status_date", BG_TNULL); //NOI18N
		
		final DefaultInkSettings dis = p.getDefaultInkSettings();
		
		// A missing DefaultInkSettings is treated as all four ink defaults being null.
		put(ht, prefix+".preferredinkbook", (dis == null ? null : dis.getColorBook()), nullsIfPresent); //NOI18N
		put(ht, prefix+".defaultangle", (dis == null ? null : dis.getAngle()), nullsIfPresent); //NOI18N
		put(ht, prefix+".defaultruling", (dis == null ? null : dis.getFrequency()), nullsIfPresent); //NOI18N
		put(ht, prefix+".defaultdotshape", (dis == null ? null : dis.getSpotFunction()), nullsIfPresent); //NOI18N
	}
	
	/**
	 * Because Hashtable cannot hold null, a null value is either skipped or replaced by the shared
	 * placeholder.
	 */
	private void put(Hashtable ht, String key, Object value, boolean nullsIfPresent) {
		if (value != null)
			ht.put(key, value);
		else if (nullsIfPresent)
			ht.put(key, BG_TAnyNull.sInstance);
	}
	
	/**
	 * Returns the products used by the given job, with their
	 * usages, parts and part entities fetched.*/
	private List<Product> getLinkedProducts(String jid) {
		// The exists subquery picks products that have a usage for this job, while the fetch joins
		// load all of their usages and parts. Distinct removes the duplicate rows those joins
		// produce.
		return em.createQuery(
				"select distinct p from Product p " +
				"left join fetch p.productUsage " +
				"left join fetch p.parts pp " +
				"left join pp.part " +			
				"where exists (" +
					"select pu.id from ProductUsage pu " +
					"where pu.job.id = :jid and pu.product.id = p.id)") //NOI18N
				.setParameter("jid", jid) //NOI18N
				.getResultList();
	}
	
	/**
	 * Returns up to count distinct products without a parent job,
	 * most recently linked first, with their parts initialized. */
	private List<Product> getRecentProductsAndParts(int count) {
		// Insertion order keeps products in the order of their most recent usage, and re-added
		// products from older usages are dropped.
		final LinkedHashSet<Product> results = new LinkedHashSet<Product>();
		
		final ScrollableResults scroll = ((Session) em.getDelegate())
			.createQuery("from ProductUsage pu " 
				+ "where pu.product.parentJob is null " //NOI18N
				+ "order by pu.linkTime desc").scroll(); //NOI18N
		
		int rowsRetrieved = 0;
		// The counter grows only when a new product is added. With count 10, rows are read until
		// ten distinct products are found or rows run out; usages for A, A, B give A then B with
		// the counter at 2.
		while (rowsRetrieved < count && scroll.next()) {
			final ProductUsage u = (ProductUsage) scroll.get()[0];
			final Product p = u.getProduct();
			
			if (results.add(p)) {
				// Parts and their Part entities are initialised here while the Hibernate session
				// is open, so they can be read without lazy loading.
				Hibernate.initialize(p.getParts());
				for (ProductPart pp : p.getParts())
					Hibernate.initialize(pp.getPart());
				++rowsRetrieved;
			}
		}
		
    	// Copies the set into a Vector, keeping the recency order.
    	return new Vector<Product>(results);
	}
	
	public EntityManager getEntityManager() {
		return em;
	}

	/**
	 * The setters are the only place where this class assigns its fields.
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

	public void setProductManager(ProductManager pm) {
		this.pm = pm;
	}
}
