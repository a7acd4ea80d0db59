/*
 * ProductUsage is a persisted link between one Job and one Product, carrying an optional amount,
 * the time the link was made and a set of ExpansionParams. JPA reads and writes it through the
 * annotated getters and setters. For packing, pack writes a flat list holding the class name,
 * identity, version, link time, job id, product id, amount and a Lazy/Eager marker, and queues any
 * loaded related objects in aMore. Unpacking runs in two steps: unpack restores the plain fields
 * and the id, and resolve then wires job and product from the map of unpacked objects. Calling
 * unpack first is required, because resolve compares getId with the packed id.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.Valid;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;

/** Object describing a usage of a product by a job.  */
@Entity
@Table(name = "BSProductUsage")
public class ProductUsage implements Serializable, Packable {
    /**
     * The packed format version: pack writes it, and unpack refuses anything newer. Amount was
     * added in version 2 and the expansion marker in version 3.
     */
    private static final long VERSION = 3L;
    private static final long serialVersionUID = VERSION;
    private String id;
    private Date linkTime;
    private Job job;
    private Product product;
    private Integer amount;
    /**
     * Starts as an empty HashSet so addExpansionParameter works on a new instance; unpack may
     * replace it with a LazySet or a fresh HashSet.
     */
    private Set<ExpansionParams> iExpansionParams = new HashSet<>();

    /** Empty constructor needed for Hibernate. */
    protected ProductUsage() {
    }

    /** Constructor for mandatory and most common attributes. */
    public ProductUsage(Product aProduct, Job aJob) {
        setProduct(aProduct);
        setJob(aJob);
    }

    /** Creates a copy of the given <code>ProductUsage</code>.
     * The job is copied, nothing deeper than the job.  */
    public ProductUsage(ProductUsage aPU) {
        // Product is shared by reference and the job goes through Job's copy constructor. The
        // expansion set is not copied, so the copy keeps the empty set from the field initializer.
        product = aPU.product;
        id = aPU.id;
        linkTime = aPU.linkTime;
        job = new Job(aPU.getJob());
        amount = aPU.amount;
    }

    @Override
    @Id
    @JdbcTypeCode(Types.VARCHAR)
    public String getId() {
        return id;
    }

    @Override
    public void setId(String aId) {
        id = aId;
    }

    public Date getLinkTime() {
        return linkTime;
    }

    protected void setLinkTime(Date aDate) {
        linkTime = aDate;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer aAmount) {
        amount = aAmount;
    }

    /** Returns an arbitrary collection of <code>ExpansionParam</code> objects. */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "productUsage")
    @Valid
    public Set<ExpansionParams> getExpansionParams() {
        return iExpansionParams;
    }

    public void setExpansionParams(Set<ExpansionParams> aExpansionParams) {
        iExpansionParams = aExpansionParams;
    }

    /** Links the given expansion parameters to this product usage and adds
     * them to the expansion set. */
    public void addExpansionParameter(ExpansionParams aEP) {
        // The back-reference is set first because the one-to-many is mapped by the productUsage
        // property of ExpansionParams, so that side holds the stored link.
        aEP.setProductUsage(this);
        iExpansionParams.add(aEP);
    }

    /** Adds all the expanded parameters to the product usage and the expanded set.*/
    public void addAllExpansionParameters(Collection<ExpansionParams> aEM) {
        for (ExpansionParams theEP : aEM) {
            addExpansionParameter(theEP);
        }
    }

    /** Set the time to now as create time. */
    public void touch() {
        // Only an entity without an id may be stamped, so the link time of a stored usage is not
        // overwritten.
        if (getId() != null) {
            throw new IllegalStateException("transient entity required");
        }
        setLinkTime(new Date());
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "jid")
    public Job getJob() {
        return job;
    }

    /** Sets the job that's is linked to this <code>ProductUsage</code>.
     * @param aJob the <code>Job</code> that is linked to this ProductUsage. */
    public void setJob(Job aJob) {
        if (aJob == null) {
            throw new IllegalArgumentException("ProductUsage.job cannot be null");
        }
        job = aJob;
    }

    /**
     * @return The ID of the linked job, or null if there is no job. */
    @Transient
    public String getJid() {
        // The null check covers instances built with the no-argument constructor, where setJob has
        // never run.
        return (job == null) ? null : job.getId();
    }

    /**
     * @return Returns the Product.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    public Product getProduct() {
        return product;
    }

    /**
     * @param aProduct The product to associate.
     */
    public void setProduct(Product aProduct) {
        if (aProduct == null) {
            throw new IllegalArgumentException("ProductUsage.product cannot be null");
        }
        product = aProduct;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        builder.append("ProductUsage: id=").append(getId());
        builder.append("; linkTime=").append(getLinkTime());
        builder.append("; jid=").append(getJid());
        builder.append("; amount=").append(getAmount());
        builder.append("; product=");
        builder.append(getProduct());
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void pack(List<Object> aData, List<Packable> aMore, PackFactory aGen, IdentityProvider aIDProvider) {
        aData.add(this.getClass().getSimpleName());
        aData.add(aIDProvider.getIdentity(this));
        aData.add(VERSION);
        // Packed layout by index: 0 class name, 1 identity, 2 version, 3 link time, 4 job id, 5
        // product id, 6 amount, 7 expansion marker; unpack and resolve read these same indices.
        aData.add(Utils.plain(getLinkTime()));
        if (getJob() == null) {
            aData.add(null);
        } else {
            aData.add(aIDProvider.getIdentity(getJob()));
            if (aGen.isInitialized(getJob())) {
                aMore.add(getJob());
            }
        }
        if (getProduct() == null) {
            aData.add(null);
        } else {
            aData.add(aIDProvider.getIdentity(getProduct()));
            if (aGen.isInitialized(getProduct())) {
                aMore.add(getProduct());
            }
        }
        aData.add(getAmount());
        // The set is sent as "Lazy" when it is already a Laziness placeholder or the packer is an
        // EventPacker. It is sent "Eager" only when its contents are loaded, and then each element
        // is queued for packing too.
        if (iExpansionParams instanceof Laziness || aGen instanceof EventPacker) {
            aData.add("Lazy");
        } else if (aGen.isInitialized(getExpansionParams())) {
            aData.add("Eager");
            for (ExpansionParams theEPand : getExpansionParams()) {
                aMore.add(theEPand);
            }
        } else {
            aData.add("Lazy");
        }
    }

    @Override
    public void unpack(List<Object> aData) {
        assert this.getClass().getSimpleName().equals(aData.get(0));
        this.setId((String) aData.get(1));
        Long theVersion = (Long) aData.get(2);
        if (theVersion > VERSION) {
            throw new RuntimeException("Cannot unpack ProductUsage of future version " + theVersion);
        }
        // Index 3 holds the link time written through Utils.plain, read back here as a Date.
        setLinkTime((Date) aData.get(3));
        // aData.get(4) used in resolve
        // aData.get(5) used in resolve
        if (theVersion > 1L) {
            // Added in version 2
            setAmount((Integer) aData.get(6));
        } else {
            // Data of version 1 has no amount, so it is cleared rather than kept from earlier
            // state.
            setAmount(null);
        }
        // For data of version 2 or older the expansion set stays as it was. A "Lazy" marker yields
        // a LazySet keyed by this id, which was set from index 1 above.
        if (theVersion > 2L) {
            // Added in version 3
            if ("Lazy".equals(aData.get(7))) {
                iExpansionParams = new LazySet<ExpansionParams>(ExpansionParams.class, id);
            } else {
                iExpansionParams = new HashSet<ExpansionParams>();
            }
        }
    }

    @Override
    public void resolve(List<Object> aData, Map<String, Packable> aMap) {
        assert this.getClass().getSimpleName().equals(aData.get(0));
        assert this.getId().equals(aData.get(1));
        String theJobId = (String) aData.get(4);
        if (theJobId == null) {  // Can this happen?
            setJob(null);
        } else {
            // If the job was not unpacked in the same batch, a LazyJob holding only its id stands
            // in for it.
            Job theJob = (Job) aMap.get(theJobId);
            if (theJob == null) {
                setJob(new LazyJob(theJobId));
            } else {
                setJob(theJob);
            }
        }
        String theProductId = (String) aData.get(5);
        if (theProductId == null) { // Can this happen?
            setProduct(null);
        } else {
            Product theProduct = (Product) aMap.get(theProductId);
            if (theProduct == null) {
                setProduct(new LazyProduct(theProductId));
            } else {
                setProduct(theProduct);
                if (LazyPacker.get().isInitialized(theProduct.getProductUsage())) {
                    theProduct.getProductUsage().add(this);
                }
            }
        }
    }

}
