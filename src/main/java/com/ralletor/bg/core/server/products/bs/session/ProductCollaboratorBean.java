/*
 * Keeps stored products, their parts and their links consistent with the lifecycle of jobs,
 * customers, order materials and folders. When a job is created or relocated, the Before methods
 * check and detach the products that overlap the job's folder and collect each part's job
 * parameters into a ProductInfoContainer. The caller hands that container back to the matching
 * After method, which re-adds the products under the new job. JobBackup writes a job's private
 * products, parameters and links into three files in the job config directory, and JobRestore
 * reads them back in the same order. Every method works through the entity manager and
 * collaborators injected by the setters at the end, so these must be set before any call.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.bs.entity.EntityBag;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.HibernatePacker;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.LazyJob;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.ProductModified;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Implements the ProductCollaborator callbacks. It holds no state of its own beyond the injected
 * collaborators, so each call works only on what the database and the given arguments hold.
 */
public class ProductCollaboratorBean implements ProductCollaborator
    {
    private static Logger sLogger = Logger.getLogger(ProductCollaboratorBean.class);

    /**
     * Name of the links file in the job config directory; JobBackup writes it and JobRestore reads
     * it.
     */
    private static final String sProductLinksFile = "prodlinks.bin";
    
    /**
     * Format marker written as the first element of the links file. Its value 3 is the newest
     * layout JobRestore accepts, and any larger value aborts the restore.
     */
    private static final Short sProductLinksVersion1 = new Short((short)3);
    private static final String sProductPrivateFile = "prodpriv.bin";
    private static final String sProductJobParamsFile = "prodjobparams.bin";
    
    /**
     * Collaborators are injected through the setters below and never created here, so a call made
     * before they are set fails with a null dereference.
     */
    EntityManager em;
    EventManager ev;
    ProductManager pm;
    ProductLib pl;
    JobManager jm;
    
    /**
     * Carries the detached products, the per-part job parameters and the expansion parameters from
     * a Before call to the matching After call. The lists are shared by reference, so
     * BeforeJobIsRelocated can append to them after BeforeJobIsCreated has built the container.
     */
    private static class ProductInfoContainer implements ProductInfo
    {
        private final List<Product> iProducts;
        /**
         * Holds one entry per product part, in product-then-part order. AfterJobIsCreated depends
         * on that order to pair each parameter list with its part, and an entry may be null.
         */
        private final List<List<J_TJobParamWrapper>> iParameters;
        private final Collection<ExpansionParams> iExpansionParams;
        /**
         * Stays null after a plain creation; only BeforeJobIsRelocated sets it, and
         * AfterJobIsCreated rewrites expansion-parameter URLs only when it is non-null.
         */
        private BG_TURL iOldJobURL = null;
        
        ProductInfoContainer(final List<Product> aProducts, List<List<J_TJobParamWrapper>> aParameters, final Collection<ExpansionParams> aExpansionParams) {
            iProducts = aProducts;
            iParameters = aParameters;
            iExpansionParams = aExpansionParams;
        }

        public List<List<J_TJobParamWrapper>> getPartParameters() {
            return iParameters;
        }

        public List<Product> getProducts() {
            return iProducts;
        }

        public Collection<ExpansionParams> getExpansionParams() {
            return iExpansionParams;
        }

        public BG_TURL getOldJobURL() {
            return iOldJobURL;
        }

        public void setOldJobURL(BG_TURL aOldJobURL) {
            iOldJobURL = aOldJobURL;
        }
        
    }
        
    /**
     * Returns the job id of each product usage that the product library reports for the given job
     * config, in the library's order, with duplicates kept.
     */
    public Vector<String> GetLinkedJIDs(final BG_TURL aJobConfig)
        {
        final List<ProductUsage> u = pl.getProductUsages(aJobConfig);
        final Vector<String> ret = new Vector<String>(u.size());
        for(final ProductUsage usage : u) {
            ret.add(usage.getJid());
        }
        return ret;
        }
    
    public void BeforeCustomerIsRemoved(final String aCustomerId) {
        // Drops the customer reference from every product of that customer and queues a
        // ProductModified event per product, so listeners see each change; if no product matches,
        // nothing happens.
        final List<Product> plist = em.createQuery("from Product p where p.customer.id = :cusid").setParameter("cusid", aCustomerId).getResultList();
        for (final Product product : plist) {
            product.setCustomer(null);
            ev.addEvent(new ProductModified(product));
        }
    }
    
    public void BeforeOrderMaterialIsRemoved(final String aOrderMaterialId) {
        // Same pattern as for customers: the order-material reference is cleared on each matching
        // product and one ProductModified event is queued per product.
        final List<Product> plist = em.createQuery("from Product p where p.orderMaterial.id = :id").setParameter("id", aOrderMaterialId).getResultList();
        for (final Product product : plist) {
            product.setOrderMaterial(null);
            ev.addEvent(new ProductModified(product));
        }
    }

    /**
     * Streams the job's private products, their part parameters and its links to global products
     * into the job config directory at aNewJobLocation. JobRestore reads these files back and
     * depends on the same product and part order to match parameters to parts.
     */
    public void JobBackup(final String aJobId, final BG_TURL aNewJobLocation) {
        final List<Product> privateProducts = getPrivateProductsAndParts(aJobId);
        Vector<List<J_TJobParamWrapper>> prodParms = new Vector(privateProducts.size());
        // Parts shared by several private products are saved only once. JobRestore walks the same
        // order and skips repeated ids the same way, so the nth entry of prodParms belongs to the
        // nth distinct part id.
        HashSet<String> jids = new HashSet<String>();
        
        for(final Product product : privateProducts) {
            for(final ProductPart part : product.getParts()) {
                final String jid = part.getPart().getId();
                if(jids.add(jid)) {
                    try {
                        final List<J_TJobParamWrapper> parms = jm.GetJobParameters(jid);
                        final Vector<J_TJobParamWrapper> parmvec;
                        // JobRestore casts each stored entry back to Vector, so any other list
                        // type is copied into one. A null result stays null and is later skipped
                        // on restore.
                        if(parms != null && !(parms instanceof Vector<?>)) {
                            parmvec = new Vector<J_TJobParamWrapper>(parms.size());
                            parmvec.addAll(parms);
                        } else {
                            parmvec = (Vector<J_TJobParamWrapper>) parms;
                        }
                        prodParms.add(parmvec);
                    } catch(Exception e) {
                        throw wrap(e);
                    }
                }
            }
        }
        ELM_TFW.Stream2JobConfigDir(aNewJobLocation, sProductJobParamsFile, prodParms);
        
        // The products are written as a packed EntityBag, and JobRestore reads the same bag back
        // with list().
        ELM_TFW.Stream2JobConfigDir(aNewJobLocation, sProductPrivateFile, new EntityBag<Product>(HibernatePacker.get(), privateProducts, true));

        final List<ProductUsage> plist = getProductUsageAndLinkedProduct(aJobId);
        // The size is one more than the usage count because the version marker takes slot 0.
        final Vector u = new Vector(plist.size()+1);
        u.add(sProductLinksVersion1);
        // Each entry is a four-element vector [prodid, amount, part positions, packed expansion
        // params]; this is the version 3 layout that JobRestore reads.
        for(final ProductUsage usage : plist) {
            final Vector uinfo = new Vector(2);
            uinfo.add(usage.getProduct().getProdid());
            uinfo.add(usage.getAmount());
            final Collection expParams = usage.getExpansionParams();
            final Product prod = usage.getProduct();
            final Vector positions = new Vector();
            for(final Object tmp : expParams) {
                final ExpansionParams elem = (ExpansionParams)tmp;
                // Stores the position of the expansion parameter's part within the product's part
                // list instead of the part itself; indexOf yields -1 when the part is not in the
                // list. JobRestore drops such entries.
                final Integer idx = new Integer(prod.getParts().indexOf(elem.getProductPart()));
                positions.add(idx);
            }
            uinfo.add(positions);
            uinfo.add(new EntityBag<ExpansionParams>(HibernatePacker.get(), usage.getExpansionParams(), true));
            u.add(uinfo);
        }
        ELM_TFW.Stream2JobConfigDir(aNewJobLocation, sProductLinksFile, u);
    }

    /**
     * Rebuilds a removed job's products from the files JobBackup wrote into aOldJobLocation. The
     * private products are re-added, the links to global products are recreated by prodid, and the
     * saved part parameters are reattached to each part id. Checked exceptions are rethrown
     * wrapped in RuntimeException.
     */
    public void JobRestore(final String aJobId, BG_TURL aOldJobLocation) {
        try {
            final J_TJobWrapper job = (J_TJobWrapper)ELM_TFW.GetStreamedInfoFromJobConfigDir(aOldJobLocation, "job.bin");
            final BG_TURL oldLocation = job.getUrl();
            final String oldJobLocation;
            if(oldLocation != null) {
                oldJobLocation = oldLocation.toString().toLowerCase();
            } else {
                oldJobLocation = "";
            }
            // When the backup sits where the job last lived, no folder rewrite is needed;
            // otherwise part folders under the recorded job URL are moved to aOldJobLocation.
            final boolean unrelocated = aOldJobLocation.equals(oldLocation);

            final List<Product> privateProducts = ((EntityBag<Product>)ELM_TFW.GetStreamedInfoFromJobConfigDir(aOldJobLocation, sProductPrivateFile)).list();
            
            for(final Product product : privateProducts) {
                // Usages in the backup are not trusted. Each private product starts with an empty
                // set, and links are rebuilt only from the links file below.
                product.setProductUsage(new HashSet());
                if(!unrelocated) {
                    for(final ProductPart part : product.getParts()) {
                        final Part prodPart = part.getPart();
                        final BG_TURL oldUrl = prodPart.getFolder();
                        if(oldUrl != null && oldUrl.toString().toLowerCase().startsWith(oldJobLocation)) {
                            final String oldUrlStr = oldUrl.toString();
                            // Swaps the recorded job prefix for the restore location and keeps the
                            // rest. For example, a recorded job URL of "/old/job" (8 chars) and
                            // the folder "/Old/Job/parts" under restore location "/restore/job"
                            // give "/restore/job/parts".
                            final String newUrlStr = aOldJobLocation.toString() + oldUrlStr.substring(oldJobLocation.length());
                            final BG_TURL newUrl = new BG_TURL(newUrlStr);
                            prodPart.setFolder(newUrl);
                        }
                    }
                }
            }
    
            final Vector u = (Vector)ELM_TFW.GetStreamedInfoFromJobConfigDir(aOldJobLocation, sProductLinksFile);
            // The marker is taken out of the vector so that the loop below sees only link entries.
            final Short fileVersion = (Short)u.remove(0);
            // The version is checked before any product is added, so a file from a newer format
            // aborts the restore without partial changes.
            if(fileVersion.shortValue() > sProductLinksVersion1.shortValue()) {
                throw new RuntimeException("cannot read future version " + fileVersion + " (our version is " + sProductLinksVersion1 +")");
            }
            
            addProducts(privateProducts);
    
            for(final Object tmp : u) {
                final String prodid;
                final Integer amount;
                final Vector expPositions;
                final EntityBag<ExpansionParams> expParamsBag;
                // Layouts by version: from 3 on, each entry is [prodid, amount, positions, bag];
                // at 2 it is [prodid, amount]; at 1 or less it is a bare prodid string with no
                // amount.
                if(fileVersion.shortValue() > 2) {
                    final Vector elem = (Vector)tmp;
                    prodid = (String)elem.elementAt(0);
                    amount = (Integer)elem.elementAt(1);
                    expPositions = (Vector)elem.elementAt(2);
                    expParamsBag = (EntityBag<ExpansionParams>)elem.elementAt(3);
                } else if(fileVersion.shortValue() > 1) {
                    final Vector elem = (Vector)tmp;
                    prodid = (String)elem.elementAt(0);
                    amount = (Integer)elem.elementAt(1);
                    expPositions = null;
                    expParamsBag = null;
                } else {
                    prodid = (String)tmp;
                    amount = null;
                    expPositions = null;
                    expParamsBag = null;
                }
                // Links point to products looked up by prodid. A link whose product no longer
                // exists is logged and skipped rather than failing the whole restore.
                final Product product = getByProdid(prodid);
                if(product != null) {
                    // LazyJob stands for the job only by its id, so the usage can be built without
                    // loading the job entity.
                    final ProductUsage usage = new ProductUsage(product, new LazyJob(aJobId));
                    usage.setAmount(amount);
                    if(expPositions != null) {
                        // we have one, rebuild
                        final List expParams = expParamsBag.list();
                        final Iterator pos = expPositions.iterator();
                        final Iterator param = expParams.iterator();
                        // Walks positions and parameters in step and stops at the shorter list.
                        // Each parameter is bound to the new usage, and its part is resolved again
                        // by index in the current product.
                        while(param.hasNext() && pos.hasNext()) {
                            final ExpansionParams expParam = (ExpansionParams)param.next();
                            final Integer expPosition = (Integer)pos.next();
                            expParam.setProductUsage(usage);
                            // An index outside the product's part list, such as the -1 stored for
                            // a missing part or a position past a now shorter list, cannot be
                            // mapped. Both the parameter and its position are removed, so the
                            // parameter is not attached.
                            if(expPosition < 0 || expPosition >= product.getParts().size()) {
                                sLogger.warn("Unable to restore ExpansionParams for index " + expPosition);
                                param.remove();
                                pos.remove();
                            } else {
                                expParam.setProductPart(product.getParts().get(expPosition));
                            }
                        }
                        usage.addAllExpansionParameters(expParams);
                    }
                    product.getProductUsage().add(usage);
                    // Each restored link saves its product through the product manager, one call
                    // per link.
                    pm.modifyProduct(product, false, true);
                } else {
                    sLogger.warn("Unable to restore product link: " + prodid + " not found for job " + aJobId + " in " + aOldJobLocation.toString2());
                }
            }
            
            // Entries are read by a running index, so the private products and their parts must
            // come out in the same order JobBackup wrote them, with repeated part ids skipped the
            // same way.
            final Vector prodParms = (Vector)ELM_TFW.GetStreamedInfoFromJobConfigDir(aOldJobLocation, sProductJobParamsFile);
            int jidBase = 0;
            HashSet<String> jids = new HashSet<String>();
            
            for(final Product product : privateProducts) {
                for(final ProductPart part : product.getParts()) {
                    final String jid = part.getPart().getId();
                    if(jids.add(jid)) {
                        // The index advances even when the entry is null, which keeps later
                        // entries aligned with their parts.
                        final Vector parms = (Vector)prodParms.elementAt(jidBase++);
                        if(parms == null) {
                            continue;
                        }
                        for(final Object tmp : parms) {
                            final J_TJobParamWrapper parm = (J_TJobParamWrapper)tmp;
                            // Parameters are re-bound to the current part id before they are
                            // stored, because that is the key AddJobParameters files them under.
                            parm.setJID(jid);
                        }
                        jm.AddJobParameters(parms);
                    }
                }
            }
        } catch(RuntimeException e) {
            // Runtime exceptions are passed on unchanged; only checked ones are wrapped below.
            throw e;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Bulk-rewrites every Part URL and ExpansionParams path that starts with the old container
     * directory so that it starts with the new one. It returns the total number of rows the update
     * statements changed. Both paths are normalised to end in "/", so "/a/b" does not also match
     * "/a/bc".
     */
    public int ContainerRelocated(final BG_TURL aOldUrl, final BG_TURL aNewUrl) {
        final String oldPath = aOldUrl.toString2();
        final String oldDirPath;
        if (oldPath.endsWith("/")) {
            oldDirPath = oldPath;
        } else {
            oldDirPath = oldPath + "/";
        }
        final String newPath = aNewUrl.toString2();
        final String newDirPath;
        if (newPath.endsWith("/")) {
            newDirPath = newPath;
        } else {
            newDirPath = newPath + "/";
        }
        int count = 0;
        
        sLogger.info("Relocating Products from " + oldDirPath + " to " + newDirPath);
        
        int pcount = 0;
        // substring is 1-based and keeps everything after the old directory. With oldDirPath
        // "/a/b/" (5 chars), start is 6, so "/a/b/c/d" becomes the new dir plus substring(url, 6,
        // 3) = "c/d".
        String query = "update Part pp set"
            +" pp.url = :newurl || substring(pp.url, :start, length(pp.url) +1 - :start)"
            ;
        // Parts without a base URL only need url and its lowercase helper rewritten. The match
        // runs on the lowercased helper, so it ignores case in the stored path.
        query += ", pp.urlHelper = :newurlHelper || substring(pp.urlHelper, :start, length(pp.urlHelper) +1 - :start)"
            + " where pp.baseUrl is null and pp.urlHelper like :oldurlHelper"
            ;
        pcount += em.createQuery(query).setParameter("newurl", newDirPath)
            .setParameter("start", oldDirPath.length()+1)
            .setParameter("oldurlHelper", oldDirPath.toLowerCase()+"%")
            .setParameter("newurlHelper", newDirPath.toLowerCase())
            .executeUpdate();
        
        // Parts with a base URL also carry baseUrl and its helper, so all four columns are shifted
        // by the same prefix length.
        query = "update Part pp set"
            +" pp.baseUrl = :newurl || substring(pp.baseUrl, :start, length(pp.baseUrl) +1 - :start)"
            ;
        query += ", pp.baseUrlHelper = :newurlHelper || substring(pp.baseUrlHelper, :start, length(pp.baseUrlHelper) +1 - :start)"
            ;
        query += ", pp.urlHelper = :newurlHelper || substring(pp.urlHelper, :start, length(pp.urlHelper) +1 - :start)"
            + " where pp.baseUrl is not null and pp.urlHelper like :oldurlHelper"
            ;
        pcount += em.createQuery(query).setParameter("newurl", newDirPath)
        .setParameter("start", new Integer(oldDirPath.length()+1))
        .setParameter("oldurlHelper", oldDirPath.toLowerCase()+"%")
        .setParameter("newurlHelper", newDirPath.toLowerCase())
        .executeUpdate();
        
        count += pcount;
        sLogger.info(pcount + " Product Parts were relocated");    
        
        sLogger.info("Relocating ExpansionParams from " + oldDirPath + " to " + newDirPath);
        int ecount = 0;
        
        // The three ExpansionParams paths are updated one column at a time. These matches use the
        // path as given rather than a lowercased helper, so they are case-sensitive.
        query = "update ExpansionParams pp set"
            +" pp.CSVURL = :newcsvurl || substring(pp.CSVURL, :start, length(pp.CSVURL) +1 - :start)" 
            + "  where pp.CSVURL like :oldcsvurl"
            ;
        ecount += em.createQuery(query).setParameter("newcsvurl", newDirPath)
        .setParameter("start", oldDirPath.length()+1)
        .setParameter("oldcsvurl", oldDirPath+"%")
        .executeUpdate();
        
        query = "update ExpansionParams pp set"
            +" pp.headerURL = :newheaderurl || substring(pp.headerURL, :start, length(pp.headerURL) +1 - :start)" 
            + "  where pp.headerURL like :oldheaderurl"
            ;
        ecount += em.createQuery(query).setParameter("newheaderurl", newDirPath)
        .setParameter("start", oldDirPath.length()+1)
        .setParameter("oldheaderurl", oldDirPath+"%")
        .executeUpdate();    
        
        query = "update ExpansionParams pp set"
            +" pp.imgPath = :newheaderurl || substring(pp.imgPath, :start, length(pp.imgPath) +1 - :start)" 
            + "  where pp.imgPath like :oldheaderurl"
            ;
        ecount += em.createQuery(query).setParameter("newheaderurl", newDirPath)
        .setParameter("start", oldDirPath.length()+1)
        .setParameter("oldheaderurl", oldDirPath+"%")
        .executeUpdate();
        
        count += ecount;
        sLogger.info(ecount + " ExpansionParams were relocated");
        
        return count;
    }
    
    /**
     * Finds the products whose parts overlap the new job's folder and refuses the creation if any
     * of them cannot be taken over. Otherwise it detaches those products from the library and
     * returns them with their part parameters. A null folder returns null, and AfterJobIsCreated
     * treats that as nothing to do.
     */
    public ProductInfo BeforeJobIsCreated(final BG_TURL aNewJobConfig) throws ProductException.InUse, ProductException.IsLocal, ProductException.IsScattered, ProductException.IsInDataZone
        {
        if (aNewJobConfig == null) {
            return null;
        }
        List<Product> privateProducts = getOverlappingProductsOfFolder(aNewJobConfig);
        // Filled with one entry per product part, not per distinct part, so AfterJobIsCreated can
        // walk parts in the same order and match them by position.
        List<List<J_TJobParamWrapper>> prodParms = new ArrayList<List<J_TJobParamWrapper>>(privateProducts.size());
        if (!privateProducts.isEmpty()) {
            // Lowercased and ending in "/", so the comparisons below are case-insensitive and stop
            // at whole path segments.
            final String jobUrl = aNewJobConfig.toString2().toLowerCase();
            final String jobUrlC;
            if (jobUrl.endsWith("/")) {
                jobUrlC = jobUrl;
            } else {
                jobUrlC = jobUrl + "/";
            }
            for (final Product product : privateProducts) {
                for (final ProductPart part : product.getParts()) {
                    final BG_TURL prodUrl = part.getPart().getFolder();
                    if (prodUrl != null) {
                        final String pUrl = prodUrl.toString2().toLowerCase();
                        final String pUrlC;
                        if (pUrl.endsWith("/")) {
                            pUrlC = pUrl;
                        } else {
                            pUrlC = pUrl + "/";
                        }
                        // A job may not be created strictly inside a part folder. For example, job
                        // "/data/p/job/" with part folder "/data/p/" throws IsInDataZone, while a
                        // job folder exactly equal to "/data/p/" passes this check.
                        if (jobUrlC.startsWith(pUrlC) && !jobUrlC.equals(pUrlC)) {
                            throw new ProductException.IsInDataZone(prodUrl, aNewJobConfig);
                        }
                    }
                }
                // The checks run in a fixed order, and the first failing product stops the whole
                // call before anything is removed.
                if (product.getParentJob() != null) {
                    throw new ProductException.IsLocal(product.getId(), product.getParent());
                }
                if (!product.getProductUsage().isEmpty()) {
                    throw new ProductException.InUse(product.getId());
                }
                // Every part URL must lie under the job folder; a product with even one part
                // elsewhere is refused as scattered.
                for (final ProductPart part : product.getParts()) {
                    final BG_TURL partUrl = part.getPart().getURL();
                    final String partUrlLC = partUrl.toString2().toLowerCase();
                    if (!partUrlLC.startsWith(jobUrlC)) {
                        throw new ProductException.IsScattered(product.getId());
                    }
                }
            }
            
            // Lazy associations are loaded while the session is still open so that the detached
            // copy made below is complete.
            try {
                for (final Product p : privateProducts) {
                    for (final ProductParameter parm : p.getParameters()) {
                        Hibernate.initialize(parm);
                    }
                    for (final ProductPart part : p.getParts()) {
                        final Part productPart = part.getPart();
                        for (final PartParameter parm : productPart.getParameters()) {
                            Hibernate.initialize(parm);
                        }
                        for (final PartInk ink : productPart.getInks()) {
                            Hibernate.initialize(ink);
                        }
                        // A null result is stored as is; AfterJobIsCreated skips null or empty
                        // lists.
                        prodParms.add(jm.GetJobParameters(productPart.getId()));
                    }
                    final Iterator<ProductUsage> pu = p.getProductUsage().iterator();
                    while (pu.hasNext()) {
                        final ProductUsage puElem = pu.next();
                        for (final ExpansionParams param : puElem.getExpansionParams()) {                        
                            Hibernate.initialize(param);
                        }
                    }
                }
            } catch (final Exception e) {
                throw wrap(e);
            }
            
            // A set, so a part shared by several products is passed to removeOrphanPart only once,
            // after all the products that use it are gone.
            final HashSet<Part> prodParts = new HashSet<Part>();
            for (final Product product : privateProducts) {
                for (final ProductPart part : product.getParts()) {
                    prodParts.add(part.getPart());
                }
                pl.removeProduct(product);
            }
            for (final Part part : prodParts) {
                pl.removeOrphanPart(part);
            }
            // create a detached copy that we can hand over to our caller
            privateProducts = new EntityBag<Product>(HibernatePacker.get(), privateProducts, true).list();
        }
        // The expansion-parameter list starts empty; only BeforeJobIsRelocated fills it.
        return new ProductInfoContainer(privateProducts, prodParms, new ArrayList<ExpansionParams>());
        }

    /**
     * Re-adds the products collected by a Before call and binds them to the new job, when an id is
     * given. It then restores each part's job parameters and, after a relocation, rewrites
     * expansion-parameter paths from the old job location to the new one.
     */
    public void AfterJobIsCreated(final ProductInfo aProductInfo, final String aNewJid)
        {
        if (aProductInfo == null) {
            return;
        }
        
        final Job job;
        if (aNewJid != null) {
            // getReference yields a reference without loading the job row; a null id leaves the
            // products without a parent job.
            job = em.getReference(Job.class, aNewJid);
        } else {
            job = null;
        }
        for (final Product product : aProductInfo.getProducts()) {
            product.setParentJob(job);
        }
        // Parameters are matched against the products returned by addProducts. These must keep the
        // same number and order of parts as when the container was filled, because entries are
        // taken by a running index.
        final List<Product> addedParts = addProducts(aProductInfo.getProducts());
        try {
            final List<List<J_TJobParamWrapper>> prodParms = aProductInfo.getPartParameters();
            int idx = -1;
            for(final Product p : addedParts) {
                for(final ProductPart part : p.getParts()) {
                    idx++;
                    final List<J_TJobParamWrapper> partParms = prodParms.get(idx);
                    if(partParms != null && !partParms.isEmpty()) {
                        final Part productPart = part.getPart();
                        final List<J_TJobParamWrapper> existingParms = jm.GetJobParameters(productPart.getId());
                        // Stored parameters are added only to a part that has none yet, so
                        // existing parameters are never duplicated or overwritten.
                        if (existingParms == null || existingParms.isEmpty()) {
                            for(final Object tmp : partParms) {
                                final J_TJobParamWrapper parm = (J_TJobParamWrapper) tmp;
                                parm.setJID(productPart.getId());
                            }
                            jm.AddJobParameters(partParms);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            throw wrap(e);
        }
        
        final BG_TURL oldJobLocation = aProductInfo.getOldJobURL();
        final BG_TURL jobLocation = job != null ? job.getURL() : null;
        // Runs only for a relocation: BeforeJobIsRelocated supplies both the old URL and the
        // expansion parameters, and the new job must have a URL.
        if(!aProductInfo.getExpansionParams().isEmpty() && oldJobLocation != null && jobLocation != null) {
            // LITERAL makes the old URL match as plain text rather than as a regex. Together with
            // the case flags, every occurrence is found whatever its case.
            final Pattern pattern = Pattern.compile(oldJobLocation.toString2(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.LITERAL);
            // Escapes "$" and "\" in the new URL so replaceAll does not read them as group
            // references.
            final String newURLStr = Matcher.quoteReplacement(jobLocation.toString2());
            try {
                final Iterator<ExpansionParams> expIt = aProductInfo.getExpansionParams().iterator();
                while (expIt.hasNext()) {
                    final ExpansionParams expParam = expIt.next();
                    if (expParam.getCSVURL() != null) expParam.setCSVURL(pattern.matcher(expParam.getCSVURL()).replaceAll(newURLStr));
                    if (expParam.getHeaderURL() != null) expParam.setHeaderURL(pattern.matcher(expParam.getHeaderURL()).replaceAll(newURLStr));
                    if (expParam.getImgPath() != null) expParam.setImgPath(pattern.matcher(expParam.getImgPath()).replaceAll(newURLStr));
                    pm.modifyExpansionParams(expParam);
                }
            } catch (final ProductException.ExpansionParamsNotFound e) {
                wrap(e);
            }
        }
        }

    /**
     * Before a job is deleted this backs up its data when it has a real id, unlinks its usages,
     * removes its private products and then any parts left without a product.
     */
    public void BeforeJobIsRemoved(final String aJobId, final boolean aTempId, final BG_TURL aJobConfig)
        {
        if (!aTempId) {
            // the job data is backuped, just in case
            JobBackup(aJobId, aJobConfig);
            // Detaches everything the backup loaded, so the queries below start from fresh
            // entities.
            em.clear();
        }
        
        // Usages are unlinked before the private products are removed.
        final List<ProductUsage> links = getProductUsage(aJobId);
        for (final ProductUsage link : links) {
            pl.unlinkProduct(link);
        }
        final List<Product> privateProducts = getPrivateProducts(aJobId);
        final HashSet<Part> prodParts = new HashSet<Part>();
        for (final Product product : privateProducts) {
            for (final ProductPart part : product.getParts()) {
                prodParts.add(part.getPart());
            }
            pl.removeProduct(product);
        product.setParentJob(null);
        }
        // Parts are removed only after every product that used them is gone, so removeOrphanPart
        // sees the final state.
        for (final Part part : prodParts) {
            pl.removeOrphanPart(part);
        }
        }

    /**
     * Collects what AfterJobIsRelocated needs: the products in the target folder via
     * BeforeJobIsCreated, plus the job's own private products with their part folders rewritten to
     * the new location. All of them are detached, together with every expansion parameter whose
     * path lies under the old job folder.
     */
    public ProductInfo BeforeJobIsRelocated(final String aJid, final BG_TURL aOldJobUrl, final BG_TURL aNewJobUrl)
        throws ProductException.InUse, ProductException.IsLocal, ProductException.IsScattered, ProductException.IsInDataZone
        {
        /* This call will remove all Products in have parts in the folder 
         * to which the job is to be relocated. This is OK because a job
         * cannot move into its location as it already occupies it, and
         * a product that is relocated will have been relocated before 
         * this call is made and thus will not be recognized as belonging
         * to the folder anymore.
         */
        final ProductInfo pi = BeforeJobIsCreated(aNewJobUrl);
        // Setting the old URL is what later makes AfterJobIsCreated rewrite expansion-parameter
        // paths.
        pi.setOldJobURL(aOldJobUrl);

        /* we also need to remove the sub jobs, because as soon as the folder is adjusted
         * the parts of the subjobs belong to the product and those parts are removed,
         * which will cause the subjob access to fail to access its parts.
         */
        final List<Product> privateProducts = getPrivateProducts(aJid);
        // Filled in the same product-then-part order as the products appended below, so
        // AfterJobIsCreated's running index still pairs each list with its part.
        List<List<J_TJobParamWrapper>> privateProdParms = new Vector<List<J_TJobParamWrapper>>(privateProducts.size());
        try {
            for (final Product p : privateProducts) {
                for (final ProductParameter parm : p.getParameters()) {
                    Hibernate.initialize(parm);
                }
                for(final ProductPart part : p.getParts()) {
                    final Part productPart = part.getPart();
                    for (final PartParameter parm : productPart.getParameters()) {
                        Hibernate.initialize(parm);
                    }
                    for (final PartInk ink : productPart.getInks()) {
                        Hibernate.initialize(ink);
                    }
                    privateProdParms.add(jm.GetJobParameters(productPart.getId()));
                }
                final Iterator<ProductUsage> pu = p.getProductUsage().iterator();
                while (pu.hasNext()) {
                    final ProductUsage puElem = pu.next();
                    for (final ExpansionParams param : puElem.getExpansionParams()) {                        
                        Hibernate.initialize(param);
                    }
                }
            }
        } catch(Exception e) {
            throw wrap(e);
        }
        
        // Case-insensitive literal match on the old job URL. Every occurrence in a folder string
        // is replaced with the new URL, with the replacement escaped.
        final Pattern pattern = Pattern.compile(aOldJobUrl.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.LITERAL);
        final String newURLStr = Matcher.quoteReplacement(aNewJobUrl.toString());

        final HashSet<Part> prodParts = new HashSet<Part>();
        for (final Product p : privateProducts) {
            pl.removeProduct(p);
            for(final ProductPart part : p.getParts()) {
                try {
                    final Part prodPart = part.getPart();
                    prodParts.add(prodPart);
                    final BG_TURL url = prodPart.getFolder();
                    if(url != null){
                        final String strURL = url.toString();
                        // For example, with old "/jobs/a" and new "/jobs/b", the folder
                        // "/JOBS/A/parts" becomes "/jobs/b/parts".
                        final String oldURL = pattern.matcher(strURL).replaceAll(newURLStr);
                        final BG_TURL urlNEW = new BG_TURL(oldURL);
                        prodPart.setFolder(urlNEW);
                    }                               
                } catch(Exception e) {
                    if(e instanceof RuntimeException) {
                        throw (RuntimeException)e;
                    }
                    throw new RuntimeException(e);
                }
            }
        }
        for (final Part part : prodParts) {
            pl.removeOrphanPart(part);
        }
        // The detached copy is made after the folders are rewritten, so the products handed to the
        // caller already carry the new locations.
        final List <Product> tempProducts = new EntityBag<Product>(
                HibernatePacker.get(), privateProducts, true).list();
        // Appended after the products from BeforeJobIsCreated, matching the order in which their
        // part parameters are appended on the next line.
        pi.getProducts().addAll(tempProducts);
        pi.getPartParameters().addAll(privateProdParms);
        // Lists the expansion parameters whose CSV, header or image path lies under the old job
        // folder; AfterJobIsCreated rewrites them.
        final List <ExpansionParams> allExpansionParams = getExpansionParamsUnderFolder(aOldJobUrl);        
        if (allExpansionParams != null) {            
            pi.getExpansionParams().addAll(allExpansionParams);
        }
        return pi;
        }
    
    /**
     * Relocation is finished exactly like a creation; the old URL stored in the container is what
     * turns on the path rewrite there.
     */
    public void AfterJobIsRelocated(ProductInfo aProdInfo, String aJid) {
        AfterJobIsCreated(aProdInfo, aJid);
    }
        
    /**
     * Returns null when no product has the prodid. If several match, getSingleResult throws
     * NonUniqueResultException, which is not caught here.
     */
    private Product getByProdid(final String prodid) {
        try {
            return (Product) em.createQuery("from Product p where p.prodid = :prodid").setParameter("prodid", prodid).getSingleResult();
        } catch (final NoResultException e) {
            return null;
        }
    }

    /**
     * Returns what the product manager returns for each product, in input order, and callers rely
     * on that order. A ProductException on any product aborts the rest and is rethrown unchecked.
     */
    private List<Product> addProducts(final List<Product> aProducts) {
        try {
            final Vector ret = new Vector(aProducts.size());
            for(final Product p : aProducts) {
                ret.add(pm.addProduct(p, true));
            }
            return ret;
        } catch(ProductException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the exception instead of throwing it, so callers write "throw wrap(e)"; runtime
     * exceptions pass through unchanged.
     */
    private RuntimeException wrap(final Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    /**
     * The fetch joins load parts and usages with the products. "distinct" removes the duplicate
     * product rows that fetching collections produces.
     */
    private List<Product> getPrivateProducts(final String aJobID)
    {
        return em.createQuery("select distinct p from Product p left join fetch p.parts pp left join fetch pp.part left join fetch p.productUsage where p.parentJob.id = :jid")
        .setParameter("jid", aJobID).getResultList();
    }

    /**
     * Fetches parameters, parts, inks and part parameters so that JobBackup can pack complete
     * products.
     */
    private List<Product> getPrivateProductsAndParts(final String aJobID)
    {
        return em.createQuery("select distinct p from Product p left join fetch p.parameters left join fetch p.parts pp left join fetch pp.part prt left join fetch prt.inks left join fetch prt.parameters where p.parentJob.id = :jid")
        .setParameter("jid", aJobID).getResultList();
    }

    private List<ProductUsage> getProductUsage(final String aJobID)
    {
        return em.createQuery("from ProductUsage pu where pu.job.id = :jid")
        .setParameter("jid", aJobID).getResultList();
    }
    
    /**
     * Only links to products not owned by a job, which are the global products JobRestore looks up
     * again by prodid.
     */
    private List<ProductUsage> getProductUsageAndLinkedProduct(final String aJobID)
    {
        return em.createQuery("from ProductUsage pu left join fetch pu.product where pu.job.id = :jid and pu.product.parentJob is null")
        .setParameter("jid", aJobID).getResultList();
    }

    /**
     * Finds products that would overlap a job placed in this folder. It first looks for a product
     * part based at the folder or at any ancestor, and then, only if none is found, for parts
     * lying under the folder.
     */
    private List<Product> getOverlappingProductsOfFolder(BG_TURL aJobFolder)
        {
        if(aJobFolder == null) {
            return new ArrayList<Product>(0);
        }
        String urlstr = aJobFolder.toString2().toLowerCase();
        if (!urlstr.endsWith("/")) {
            urlstr = urlstr + "/";
        }
        /*
         * check if the folder and all super folders is the folder of a part
         * if a super folder is part of a product, the job folder is within
         * the product, which is - of course - not allowed.
         */
        String urlhelperstr = urlstr;
        List<Product> products;
        // Climbs one level per pass and stops at the first level that yields products, or when
        // there is no parent left.
        do {
            products = em.createQuery("select distinct p "
                    + "from ProductPart pp join pp.product p join fetch p.parts prt"
                    + " left join fetch prt.part left join fetch p.productUsage"
                    + " where pp.part.baseUrlHelper = :url")
                    .setParameter("url", urlhelperstr)
                    .getResultList();
            try
                {
                // Parent() throws at the top of the hierarchy; the catch turns that into the end
                // of the loop.
                aJobFolder = aJobFolder.Parent();
                urlhelperstr = aJobFolder.toString2().toLowerCase()+"/";
            } catch(Exception e) {
                // this iterates up the hierarchy until it reaches the top
                urlhelperstr = null;
            }
        } while(products.isEmpty() && urlhelperstr != null);
        
        // The folder itself is part of the match, because the pattern is the folder with its
        // trailing "/" followed by "%".
        if(products.isEmpty()) {
            /*
             * check if any product part lies within the folder
             * if a product part lies under the job folder, the job folder will
             * intersect with the product, which is - of course - once more not
             * allowed =)
             */
            products = em.createQuery("select distinct p "
                    + "from ProductPart pp join pp.product p join fetch p.parts prt"
                    + " left join fetch prt.part left join fetch p.productUsage"
                    + " where pp.part.urlHelper like :url escape :esc")
                    .setParameter("url", escapeLike(urlstr, '|')+'%')
                    .setParameter("esc", new Character('|'))
                    .getResultList();
        }
        return products;
        }
    
    /**
     * Matches on the stored paths without lowercasing, so unlike the part lookup above this match
     * is case-sensitive.
     */
    private List<ExpansionParams> getExpansionParamsUnderFolder(BG_TURL aFolder) {
        if(aFolder == null) {
            return new ArrayList<ExpansionParams>(0);
        }
        String urlstr = aFolder.toString2();
        if (!urlstr.endsWith("/")) {
            urlstr = urlstr + "/";
        }
        
        List<ExpansionParams> expansionParams;
        expansionParams = em.createQuery("select distinct p from ExpansionParams p where " +
        		"p.CSVURL like :url escape :esc or p.headerURL like :url escape :esc or p.imgPath like :url escape :esc")
                .setParameter("url", escapeLike(urlstr, '|') + '%')
                .setParameter("esc", new Character('|'))
                .getResultList();
               
        return expansionParams;
    }
    
    /**
     * Escapes LIKE wildcards in a literal path. For example, "/jobs/a_b%/" with "|" becomes
     * "/jobs/a|_b|%/", and callers append "%" after it.
     */
    private String escapeLike(final String str, final char esc) {
        return str.replaceAll("%", esc+"%").replaceAll("_", esc+"_");
    }
    
    // Getters and setters
    
    public EntityManager getEntityManager() {
        return em;
    }

    /**
     * Setter injection; the same instance is used by every following call.
     */
    public void setEntityManager(final EntityManager aEntityManager) {
        em = aEntityManager;
    }

    public EventManager getEventManager() {
        return ev;
    }

    public void setEventManager(final EventManager aEventManager) {
        ev = aEventManager;
    }

    public ProductManager getProductManager() {
        return pm;
    }

    public void setProductManager(final ProductManager aProductManager) {
        pm = aProductManager;
    }

    public ProductLib getProductLib() {
        return pl;
    }

    public void setProductLib(final ProductLib aProductLib) {
        pl = aProductLib;
    }

    public JobManager getJobManager() {
        return jm;
    }

    public void setJobManager(final JobManager aJobManager) {
        jm = aJobManager;
    }

    }
