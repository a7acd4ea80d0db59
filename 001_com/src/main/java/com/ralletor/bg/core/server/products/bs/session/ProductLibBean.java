/*
 * Deletes products, product usages, product parts and unreferenced parts, and finds which jobs and
 * products use a file URL. Each removal first bulk-deletes dependent parameter rows through JPQL,
 * then removes the entity and posts a matching event to the event manager. The file lookup first
 * asks the job manager whether the URL lies inside a job, and otherwise searches product usages by
 * part URL, walking up parent folders. The entity, event and job managers come in through setters
 * and must be set before any other method is called.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.PartRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductPartRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductUnlinked;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Session bean for doing products lib debug
 */

public class ProductLibBean implements ProductLib {


	/**
	 * Serves both the bulk JPQL deletes and the entity removals.
	 */
	EntityManager em;

    private static Logger logger = Logger.getLogger(ProductLibBean.class);

	/**
	 * Receives one removal event per removed product, product part and part, and an unlink event
	 * for usages of products without a parent job.
	 */
	EventManager ev;

	/**
	 * Used for deleting job parameters of removed parts and for the inside-job check in
	 * debugInsideJob.
	 */
	JobManager jm;
	
	/**
	 * Removes the product parameters, unlinks all usages of the product,
	 * removes its product parts and finally the product itself.
	 *  
	 * @param product the product
	 */
	public void removeProduct(Product product) {
		String id = product.getId();
		// The bulk delete goes straight to the database and runs before em.remove(product), so no
		// product parameter row still refers to the product when it is removed.
		int num = em.createQuery(
				"delete ProductParameter pp where pp.product.id = :id"
			).setParameter("id", id).executeUpdate();
		logger.debug("Deleted " + num + " Product Parameters");

		for (ProductUsage usage: product.getProductUsage()) {
			// unlinkProduct also deletes the usage's expansion parameters; its unlink event is
			// posted only when the product has no parent job.
			unlinkProduct(usage);
		}

		for (ProductPart part: product.getParts()) {
			// Only the link entry is removed here; the Part itself stays until removeOrphanPart
			// finds no ProductPart refers to it.
			removeProductPart(part,product.getId());
		}

		em.remove(product);
		// The id is still readable on the removed instance, so the event can carry it.
		ev.addEvent(new ProductRemoved(product.getId()));
	}

	/**
	 * Removes the usage and its expansion parameters. If the product
	 * has no parent job, an unlink event is sent.
	 * 
	 * @param usage the usage
	 */
	public void unlinkProduct(ProductUsage usage) {
		int num = em.createQuery(
				"delete ExpansionParams pp where pp.productUsage.id = :id"
			).setParameter("id", usage.getId()).executeUpdate();
		logger.debug("Deleted " + num + " Expansion Parameters");
		em.remove(usage);
        // Products with a parent job get no ProductUnlinked event.
        if (usage.getProduct().getParentJob() == null) {
            ev.addEvent(new ProductUnlinked(usage.getProduct().getId(), usage.getJid()));
        }
	}

	/**
	 * The product id is passed in because the event records it beside the product part id.
	 */
	public void removeProductPart(ProductPart part,String productId) {
		em.remove(part);
		ev.addEvent(new ProductPartRemoved(productId, part.getId()));
	}

	/**
	 * Returns true only when no ProductPart refers to the part; the part and its parameters and
	 * inks are removed first, then the job manager deletes the job parameters stored under the
	 * same id. Checked exceptions from the job manager become RuntimeExceptions.
	 */
	public boolean removeOrphanPart(Part part) {
		boolean removed = false;
		if(isOrphanPart(part.getId())){
			String partId = part.getId();
			removePart(part);
			removed = true;
			try {
				List parameters= jm.GetJobParameters(partId);
				jm.DelJobParameters(parameters);
			} catch (Exception e) {
				throw wrap(e);
			}
		}
		return removed;
	}
	
	/**
	 * Returns at most 10 usages, newest link first. The lowercased URL is matched against
	 * urlHelper; if nothing matches, each parent folder plus "/" is matched against baseUrlHelper.
	 * Example: "a/b/c.pdf" with no exact hit skips the folder query on the first pass (no trailing
	 * slash), moves to "a/b/", queries that, then "a/", and so on.
	 */
	public List<ProductUsage> getProductUsages(BG_TURL dzFileUrl) {
		String lowerCase = dzFileUrl.toString2().toLowerCase();
		logger.debug("getProductUsages " + lowerCase);

		
		long tid = System.currentTimeMillis();
		BG_TURL lastURL = dzFileUrl;
		// Tells the loop whether lowerCase is already in folder form; a URL ending in "/" is also
		// queried as a folder on the first pass.
		boolean lastSlash = lowerCase.endsWith("/");
		List list = em.createQuery(
			"select pu from ProductUsage pu, ProductPart pp where pu.product.id = pp.product.id and pp.part.urlHelper = :url order by pu.linkTime desc"
		).setParameter("url", lowerCase).setMaxResults(10).getResultList();
		
		// walk up the parent folders until usages are found
		while (list.isEmpty() && lowerCase != null) {
			if (lastSlash) {
				list = em.createQuery(
					"select distinct pu from ProductUsage pu, ProductPart pp where pu.product.id = pp.product.id and pp.part.baseUrlHelper = :url order by pu.linkTime desc"
				).setParameter("url", lowerCase).setMaxResults(10).getResultList();				
			}
			try {
				lastURL = lastURL.Parent();
				lowerCase = lastURL.toString2().toLowerCase() + "/";
				lastSlash = true;
			} catch (Exception ex) {
				lastURL = null;
				lowerCase = null;
			}
		}
		logger.debug("getProductUsages took:" + (System.currentTimeMillis() - tid));
		return list;
	}

	/**
	 * Returns null for a null URL, otherwise a vector of tables each holding "JobInfo" and, for
	 * usage matches, "ProductInfo". If InsideJob2 flags the URL as inside a job, one entry is
	 * built from its answer; else one entry per usage found by getProductUsages.
	 */
	public Vector<Hashtable<String, Hashtable>> debugInsideJob(String dzFileUrl) {
		
		if (dzFileUrl == null) return null;
		BG_TURL lastURL;
		try {
			lastURL = new BG_TURL(dzFileUrl);
		} catch (Exception e) {
			throw wrap(e);
		}
		String lowerCase = lastURL.toString2().toLowerCase();
		
		Vector result = new Vector();
		Vector info;
		try {
			info = jm.InsideJob2(lastURL, true);
		} catch (Exception e) {
			throw wrap(e);
		}
		// Element 0 must be a Boolean; elements 1 to 5 are read by position as name, JID, order
		// id, URL and sub-order id.
		if (info != null && !info.isEmpty() && ((Boolean)info.elementAt(0)).booleanValue()) {
			Hashtable sub = new Hashtable();
			Hashtable usageInfo = new Hashtable();
			usageInfo.put("JobName", info.elementAt(1));
			usageInfo.put("JID", info.elementAt(2));
			usageInfo.put("OrderID", info.elementAt(3));
			usageInfo.put("JobURL", info.elementAt(4));
			usageInfo.put("SubOrderID", info.elementAt(5));
			sub.put("JobInfo", usageInfo);
			result.add(sub);
		} else {
			List usages = getProductUsages(lastURL);
			for (int pindex = 0; pindex < usages.size(); pindex++) {
				Hashtable sub = new Hashtable();
				Hashtable usageInfo = new Hashtable();
				ProductUsage nextElement = (ProductUsage) usages.get(pindex);
				Job job = nextElement.getJob();
				usageInfo.put("JobName", job.getName());
				usageInfo.put("JID", nextElement.getJid());
				usageInfo.put("OrderID", job.getOrderid());
				// Hashtable rejects null values, so missing URL and sub-order id are stored as
				// empty strings.
				usageInfo.put("JobURL", job.getURL() == null ? "" : job.getURL());
				usageInfo.put("SubOrderID", job.getSuborderid() == null ? "" : job.getSuborderid());
				sub.put("JobInfo", usageInfo);
				Hashtable info2 = new Hashtable();
				Product product = nextElement.getProduct();
				info2.put("ProductName", product.getName());
				info2.put("PID", product.getId());
				info2.put("ProductID", product.getProdid());
				info2.put("Linked", nextElement.getLinkTime().toString());
				// Picks the first part whose folder, or the parent of its URL when the folder is
				// null, is a case-insensitive prefix of the requested URL. Example: folder
				// "X/Jobs" becomes "X/Jobs/" and matches "x/jobs/p1.pdf"; DataZoneURL keeps the
				// original case.
				for (ProductPart part: product.getParts()) {
					Part testp = part.getPart();
					BG_TURL pdir = testp.getFolder();
					if (pdir == null) {
						BG_TURL purl = testp.getURL();
						if (purl != null) {
							try {
								pdir = purl.Parent();
							} catch (Exception e) {
								logger.error("Failed to retrieve parent", e);
							}
						}
					}
					if (pdir != null) {
						String parentURL = pdir.toString2();
						// The trailing slash keeps a folder such as "a/jo" from matching
						// "a/jobs/p1.pdf".
						if (!parentURL.endsWith("/")) parentURL += "/";
						if (lowerCase.startsWith(parentURL.toLowerCase())) {
							info2.put("PartName", testp.getName());
							info2.put("DataZoneURL", parentURL);
							break;
						}
					}
				}
				sub.put("ProductInfo", info2);
				result.add(sub);
			}
		}
		return result;
	}
	
	/**
	 * Parameters and inks are bulk-deleted before the part so none is left pointing at it.
	 */
	private void removePart(Part part) {
		String id = part.getId();		
		int num = em.createQuery(
				"delete PartParameter pp where pp.part.id = :id"
			).setParameter("id", id).executeUpdate();
		logger.debug("Deleted " + num + " Part Parameters");
		num = em.createQuery(
			"delete PartInk ink where ink.part.id = :id"
		).setParameter("id", id).executeUpdate();
		logger.debug("Deleted " + num + " Part Inks");
		em.remove(part);
		ev.addEvent(new PartRemoved(part.getId()));
	}

	private boolean isOrphanPart(String partId) {
		Number num = (Number)em.createQuery(
			"select count(*) from ProductPart pp where pp.part.id = :partid"
		).setParameter("partid", partId).getSingleResult();
		// A count of zero means no product uses the part.
		return num.intValue() <= 0;
	}

	/**
	 * Runtime exceptions pass through unchanged; checked ones are wrapped.
	 */
	private RuntimeException wrap(Exception e) {
		if (e instanceof RuntimeException) return (RuntimeException)e;
		return new RuntimeException(e);
	}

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
