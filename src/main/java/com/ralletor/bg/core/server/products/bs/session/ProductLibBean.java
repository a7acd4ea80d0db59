/*
 * Implements ProductLib on top of a JPA EntityManager, queuing change events on an EventManager
 * and delegating job lookups to a JobManager. Removal methods clear dependent rows with bulk JPQL
 * deletes before removing the entity itself, then record an event. removeProduct calls
 * unlinkProduct and removeProductPart, and removeOrphanPart removes a part only when no
 * ProductPart references it. getProductUsages looks up usages by part URL and walks up the folder
 * tree until something matches, and debugInsideJob turns either the JobManager's answer or those
 * usages into nested Hashtables. All three collaborators must be set through the setters before
 * any method runs.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Identity;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.PartRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductPartRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductUnlinked;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsModified;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsRemoved;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class ProductLibBean implements ProductLib {
	private static Logger logger = Logger.getLogger(ProductLibBean.class);

	EntityManager em;
	EventManager ev;
	JobManager jm;

	private static String digits(long val, int digits) {
		// Setting the bit just above the kept digits forces a fixed-width hex string whose leading
		// "1" is dropped. For digits=4 and val=0xAB: hi=0x10000, so 0x100AB gives "100ab", which
		// becomes "00ab".
		long hi = 1L << (digits * 4);
		return Long.toHexString(hi | (val & (hi - 1))).substring(1);
	}

	/**
	 * Creates a new UUID string
	 * 
	 * @return uuid
	 */
	static String uuid() {
		UUID uuid = UUID.randomUUID();

		// 32 hex digits, without dashes
		long l1 = uuid.getMostSignificantBits();
		long l2 = uuid.getLeastSignificantBits();
		// The widths 8+4+4+4+12 give 32 zero-padded lowercase hex digits in the usual UUID
		// grouping, with no dashes.
		return (digits(l1 >> 32, 8) + digits(l1 >> 16, 4) + digits(l1, 4) + digits(l2 >> 48, 4) + digits(l2, 12));
	}

	static boolean eq(Object a, Object b, Object ignoreValue) {
		// When b equals the ignore value, the pair counts as equal, so
		// modifyPublicParameterSettings leaves that field of the existing object untouched.
		if (ignoreValue != null && ignoreValue.equals(b))
			return true;
		return eq(a, b);
	}

	static boolean eq(Object a, Object b) {
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}

	public void assertTransient(Identity entity, boolean allowExistingInDB) {
		// Without the flag only an entity with a null id passes. With it, an entity whose id is
		// not found by em.find also passes. Every other case throws an IllegalArgumentException
		// with no message.
		if (!allowExistingInDB) {
			if (entity.getId() == null)
				return;
		} else {
			if (entity.getId() == null)
				return;
			if (em.find(entity.getClass(), entity.getId()) == null)
				return;
		}
		throw new IllegalArgumentException();
	}

	public PublicParameterSettings findPublicParameterSettings(String id) throws ProductException.PublicParameterSettingsNotFound {
		PublicParameterSettings settings = em.find(PublicParameterSettings.class, id);
		if (settings == null)
			throw new ProductException.PublicParameterSettingsNotFound(id);
		return settings;
	}

	public void modifyPublicParameterSettings(PublicParameterSettings obj, PublicParameterSettings newObj, Object ignoreValue, boolean forceModified) {
		boolean modified = false;
		if (!eq(obj.getTicketName(), newObj.getTicketName(), ignoreValue)) {
			obj.setTicketName(newObj.getTicketName());
			modified = true;
		}
		if (!eq(obj.getTicketModificationDate(), newObj.getTicketModificationDate(), ignoreValue)) {
			obj.setTicketModificationDate(newObj.getTicketModificationDate());
			modified = true;
		}
		// The PP data is compared and copied only when no ignore value is given; array contents
		// are compared, not references.
		if (ignoreValue == null) {
			if (!Arrays.equals(obj.getPPData(), newObj.getPPData())) {
				obj.setPPData(newObj.getPPData());
				modified = true;
			}
		}
		// An event is queued only if at least one field changed; the forceModified argument is
		// never read here.
		if (modified)
			ev.addEvent(new PublicParameterSettingsModified(obj));
	}

	public void removeProduct(Product product) {
		String productID = product.getId();
		// first remove all product params
		Query q = em.createQuery("delete ProductParameter pp where pp.product.id = :id");
		q.setParameter("id", productID);
		int count = q.executeUpdate();
		logger.debug("Deleted " + count + " Product Parameters");
		// cleanup
		for (ProductUsage pu : product.getProductUsage()) {
			// Each usage goes through unlinkProduct, so its expansion parameters are deleted and a
			// ProductUnlinked event may be raised.
			unlinkProduct(pu);
		}
		// remove product parts
		for (ProductPart pp : product.getParts()) {
			removeProductPart(pp, product.getId());
		}
		// then the product
		em.remove(product);
		// ProductRemoved is queued after the removals of usages and part links, so its events
		// follow theirs.
		ev.addEvent(new ProductRemoved(product.getId()));
	}

	public void unlinkProduct(ProductUsage pu) {
		// delete expansion parameters
		Query q = em.createQuery("delete ExpansionParams pp where pp.productUsage.id = :id");
		q.setParameter("id", pu.getId());
		int count = q.executeUpdate();
		logger.debug("Deleted " + count + " Expansion Parameters");
		// delete product usage
		em.remove(pu);
		// notify only when unlinking a top-level product
		if (pu.getProduct().getParentJob() == null)
			ev.addEvent(new ProductUnlinked(pu.getProduct().getId(), pu.getJid()));
	}

	public void removeProductPart(ProductPart pp, String prodid) {
		em.remove(pp);
		// Only the ProductPart link is removed; the Part it points to stays, and removeOrphanPart
		// can clean it up later.
		ev.addEvent(new ProductPartRemoved(prodid, pp.getId()));
	}

	// remove orphan parts and returns true on success
	public boolean removeOrphanPart(Part part) {
		boolean removed = false;

		// A part counts as an orphan when no ProductPart row references it.
		if (isOrphanPart(part.getId())) {
			// The id is read before removal and then used to fetch and delete the part's job
			// parameters through the JobManager.
			String partId = part.getId();
			removePart(part);
			removed = true;

			try {
				List partJobParamArr = jm.GetJobParameters(partId);
				jm.DelJobParameters(partJobParamArr);
			} catch (Exception e) {
				// A checked failure from the JobManager is rethrown unchecked, after the part
				// itself has already been removed.
				throw wrap(e);
			}
		}

		return removed;
	}

	public List<ProductUsage> getProductUsages(BG_TURL url) {
		//string should be d:/folder/.../part.prt (or just d:/folder)
		String urlStr2 = url.toString2().toLowerCase();
		logger.debug("getProductUsages " + urlStr2);
		long start = System.currentTimeMillis();
		//part folder should end with '/'
		Query q = em.createQuery("select pu from ProductUsage pu, ProductPart pp where pu.product.id = pp.product.id and pp.part.urlHelper = :url order by pu.linkTime desc");
		// The first lookup needs an exact match on the part's urlHelper with the lower-cased URL,
		// and returns at most the 10 most recently linked usages.
		List<ProductUsage> matchingProductUsages = q.setParameter("url", urlStr2).setMaxResults(10).getResultList();
		//second go if necessary
		BG_TURL basePathURL = url;
		// A URL already ending in "/" is treated as a folder, so the first loop pass compares it
		// against the part base URLs.
		boolean firstGo = urlStr2.endsWith("/");
		// The loop climbs one folder per pass. For "d:/a/b/x.prt" with no exact hit, it tries
		// "d:/a/b/", then "d:/a/", and so on. It stops on the first non-empty result, or when
		// Parent throws.
		while (matchingProductUsages.isEmpty() && urlStr2 != null) {
			if (firstGo) {
				//now the relation is inverted: match the part base url against the folder
				Query q2 = em.createQuery("select distinct pu from ProductUsage pu, ProductPart pp where pu.product.id = pp.product.id and pp.part.baseUrlHelper = :url order by pu.linkTime desc");
				matchingProductUsages = q2.setParameter("url", urlStr2).setMaxResults(10).getResultList();
			}
			//try to go one level back
			try {
				basePathURL = basePathURL.Parent();
				// A "/" is appended to every parent, because base URL helpers are compared in
				// folder form.
				urlStr2 = basePathURL.toString2().toLowerCase() + "/";
				firstGo = true;
			} catch (Exception e) {
				basePathURL = null;
				urlStr2 = null;
			}
		}
		long interval = System.currentTimeMillis() - start;
		logger.debug("getProductUsages took:" + interval);
		return matchingProductUsages;
	}

	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Hashtable>> debugInsideJob(String productUrl) {
		// A null URL returns null, while an unparseable one is rethrown unchecked.
		if (productUrl == null)
			return null;

		BG_TURL productTUrl;
		try {
			productTUrl = new BG_TURL(productUrl);
		} catch (Exception e) {
			throw wrap(e);
		}
		String productUrl2 = productTUrl.toString2().toLowerCase();

		Vector<Hashtable<String, Hashtable>> debugInfoVec = new Vector<Hashtable<String, Hashtable>>();
		// check inside a job
		List<?> partJobInfo;
		try {
			partJobInfo = jm.InsideJob2(productTUrl, true);
		} catch (Exception e) {
			throw wrap(e);
		}
		// Element 0 of the JobManager result is a Boolean. When it is true, elements 1 to 5 hold
		// the job name, jid, order id, job URL and sub-order id, and only job info is returned.
		if (partJobInfo != null && !partJobInfo.isEmpty() && ((Boolean) partJobInfo.get(0)).booleanValue()) {
			//only adding Job info
			Hashtable<String, Hashtable> promotionDebugInfo = new Hashtable<String, Hashtable>();

			Hashtable<String, Object> jobDebugInfo = new Hashtable<String, Object>();
			jobDebugInfo.put("JobName", partJobInfo.get(1));
			jobDebugInfo.put("JID", partJobInfo.get(2));
			jobDebugInfo.put("OrderID", partJobInfo.get(3));
			jobDebugInfo.put("JobURL", partJobInfo.get(4));
			jobDebugInfo.put("SubOrderID", partJobInfo.get(5));
			promotionDebugInfo.put("JobInfo", jobDebugInfo);
			debugInfoVec.add(promotionDebugInfo);
		} else {
			// not inside a job (yet)

			List<ProductUsage> pus = getProductUsages(productTUrl);
			for (ProductUsage pu : pus) {
				Hashtable<String, Hashtable> promotionDebugInfo = new Hashtable<String, Hashtable>();
				Hashtable<String, Object> jobDebugInfo = new Hashtable<String, Object>();

				Job job = pu.getJob();
				jobDebugInfo.put("JobName", job.getName());
				jobDebugInfo.put("JID", pu.getJid());
				jobDebugInfo.put("OrderID", job.getOrderid());
				// A null job URL or sub-order id is stored as an empty string.
				jobDebugInfo.put("JobURL", job.getURL() == null ? "" : job.getURL());
				jobDebugInfo.put("SubOrderID", job.getSuborderid() == null ? "" : job.getSuborderid());
				promotionDebugInfo.put("JobInfo", jobDebugInfo);

				Hashtable<String, Object> productDebugInfo = new Hashtable<String, Object>();
				Product prod = pu.getProduct();
				productDebugInfo.put("ProductName", prod.getName());
				productDebugInfo.put("PID", prod.getId());
				productDebugInfo.put("ProductID", prod.getProdid());
				productDebugInfo.put("Linked", pu.getLinkTime().toString());

				for (ProductPart pp : prod.getParts()) {
					Part part = pp.getPart();
					BG_TURL partFolder = part.getFolder();
					// When a part has no folder, the parent of its URL is used instead; a failure
					// there is logged and the part is skipped.
					if (partFolder == null) {
						BG_TURL partURL = part.getURL();
						if (partURL != null)
							try {
								partFolder = partURL.Parent();
							} catch (Exception e) {
								logger.error("Failed to retrieve parent", e);
							}
					}
					if (partFolder != null) {
						String partFolderUrl2 = partFolder.toString2();
						// The trailing "/" keeps the prefix test on folder boundaries, so "d:/a/"
						// does not match "d:/ab/x". Both sides are compared lower-cased, but the
						// stored DataZoneURL keeps its original case.
						if (!partFolderUrl2.endsWith("/"))
							partFolderUrl2 += '/';
						if (productUrl2.startsWith(partFolderUrl2.toLowerCase())) {
							productDebugInfo.put("PartName", part.getName());
							productDebugInfo.put("DataZoneURL", partFolderUrl2);
							// Only the first part whose folder contains the product URL is
							// reported.
							break;
						}
					}
				}
				promotionDebugInfo.put("ProductInfo", productDebugInfo);
				debugInfoVec.add(promotionDebugInfo);
			}
		}

		return debugInfoVec;
	}

	private void removePart(Part part) {
		//first remove all part params
		String partID = part.getId();
		// Parameters, inks and status history of the part are bulk-deleted first, so none remain
		// referencing the removed part.
		Query q = em.createQuery("delete PartParameter pp where pp.part.id = :id");
		q.setParameter("id", partID);
		int count = q.executeUpdate();
		logger.debug("Deleted " + count + " Part Parameters");
		//now all inks
		q = em.createQuery("delete PartInk ink where ink.part.id = :id");
		q.setParameter("id", partID);
		count = q.executeUpdate();
		logger.debug("Deleted " + count + " Part Inks");
		//now the status history
		q = em.createQuery("delete PartStatusHistoryEntry entry where entry.part.id = :id");
		q.setParameter("id", partID);
		count = q.executeUpdate();
		logger.debug("Deleted " + count + " Part Status History Entries");
		//then remove the part
		em.remove(part);
		ev.addEvent(new PartRemoved(part.getId()));
		//now check if the part had associated PublicParameterSettings
		PublicParameterSettings pps = part.getPublicParameterSettings();
		// Attached public parameter settings are removed after the part, with their own removal
		// event.
		if (pps != null) {
			ev.addEvent(new PublicParameterSettingsRemoved(pps.getId()));
			em.remove(pps);
		}
	}

	private boolean isOrphanPart(String partId) {
		Query q = em.createQuery("select count(*) from ProductPart pp where pp.part.id = :partid");
		q.setParameter("partid", partId);
		int count = ((Number) q.getSingleResult()).intValue();
		return count <= 0;
	}

	/**
	 * The exception is returned rather than thrown so callers can write "throw wrap(e)"; a runtime
	 * exception comes back unchanged, and anything else is wrapped.
	 */
	private RuntimeException wrap(Exception e) {
		if (e instanceof RuntimeException)
			return (RuntimeException) e;
		return new RuntimeException(e);
	}

	// ==================== Setters & Getters
	public EntityManager getEntityManager() {
		return em;
	}

	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	public EventManager getEventManager() {
		return ev;
	}

	public void setEventManager(EventManager ev) {
		this.ev = ev;
	}

	public JobManager getJobManager() {
		return jm;
	}

	public void setJobManager(JobManager jm) {
		this.jm = jm;
	}
}
