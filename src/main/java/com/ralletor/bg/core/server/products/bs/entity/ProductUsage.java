/*
 * JPA entity tying one Product to one Job, with an amount, a link time and a set of
 * ExpansionParams whose back-references addExpansionParameter keeps in step. For transfer it
 * writes itself into a positional Vector with pack. The receiver first calls unpack for the scalar
 * slots. It then calls resolve, which looks the job and product up by identity among the objects
 * already unpacked and otherwise uses lazy placeholders. Slots are 0 class name, 1 identity, 2
 * format version, 3 link time, 4 job identity, 5 product identity, 6 amount and 7 the Lazy or
 * Eager marker.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.Valid;

import org.hibernate.annotations.Type;

/**
 * Links a product to a job; packable for transfer.
 */
@Entity
@Table(name = "BSProductUsage")
public class ProductUsage implements java.io.Serializable, Packable
{
    private static final long serialVersionUID = 3L;

    private String id;
    private Date linkTime;
    private Job job;
    private Product product;
    private Integer amount;

    /**
     * Starts as an empty HashSet so a new instance can take parameters at once; unpack may replace
     * it.
     */
    private Set<ExpansionParams> iExpansionParams = new HashSet<ExpansionParams>();

    // Needed for ORM
    protected ProductUsage()
    {
    }

    /**
     * Goes through the setters, so a null product or job throws IllegalArgumentException; the link
     * time stays null until touch is called.
     */
    public ProductUsage(Product aProduct, Job aJob)
    {
        setProduct(aProduct);
        setJob(aJob);
    }

    /**
     * Copy constructor: copies the job, shares the product, does not copy the expansion parameters.
     *
     * @param aProductUsage
     *            Source object
     */
    public ProductUsage(ProductUsage aProductUsage)
    {
        product = aProductUsage.product;
        id = aProductUsage.id;
        linkTime = aProductUsage.linkTime;
        job = new Job(aProductUsage.getJob());
        amount = aProductUsage.amount;
    }

    /**
     * ID of the product usage.
     */
    @Override
    @Id
    @Type(type = "string")
    public String getId()
    {
        return id;
    }

    @Override
    public void setId(String aId)
    {
        this.id = aId;
    }

    /**
     * The link time.
     *
     * @return the time when the product was linked
     */
    public Date getLinkTime()
    {
        return linkTime;
    }

    protected void setLinkTime(Date aLinkTime)
    {
        this.linkTime = aLinkTime;
    }

    public Integer getAmount()
    {
        return amount;
    }

    public void setAmount(Integer amount)
    {
        this.amount = amount;
    }

    @OneToMany(fetch=FetchType.LAZY, mappedBy = "productUsage")
    @Valid
    public Set<ExpansionParams> getExpansionParams()
    {
        return iExpansionParams;
    }

    public void setExpansionParams(Set<ExpansionParams> aExpansionParams)
    {
        iExpansionParams = aExpansionParams;
    }

    /**
     * Set the link time to the current time. Only allowed on a transient entity.
     */
    public void touch()
    {
        if (getId() != null)
            throw new IllegalStateException("transient entity required");

        setLinkTime(new Date());
    }

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name = "jid")
    public Job getJob()
    {
        return job;
    }

    public void setJob(Job aJob)
    {
        if (aJob == null)
            throw new IllegalArgumentException("ProductUsage.job cannot be null");
        this.job = aJob;
    }

    /**
     * Get JID from the job.
     */
    @Transient
    public String getJid()
    {
        // Null-safe because the ORM constructor leaves job null.
        return (job == null) ? null : job.getId();
    }

    @ManyToOne(fetch=FetchType.LAZY)
    public Product getProduct()
    {
        return product;
    }

    public void setProduct(Product aProduct)
    {
        if (aProduct == null)
            throw new IllegalArgumentException("ProductUsage.product cannot be null");
        this.product = aProduct;
    }

    public void addExpansionParameter(ExpansionParams aExpansionParam)
    {
        // Sets the owning side named by mappedBy before adding, so the relation is held on the
        // parameter's side as well as in this set.
        aExpansionParam.setProductUsage(this);
        iExpansionParams.add(aExpansionParam);
    }

    public void addAllExpansionParameters(Collection<ExpansionParams> aExpansionParams)
    {
        for ( ExpansionParams lExpansionParam : aExpansionParams )
            addExpansionParameter(lExpansionParam);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("{");
        sb.append("ProductUsage: id=").append(getId());
        sb.append("; linkTime=").append(getLinkTime());
        sb.append("; jid=").append(getJid());
        sb.append("; amount=").append(getAmount());
        sb.append("; product=");
        sb.append(getProduct());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void pack(
        Vector aBuf,
        Vector<Packable> aDependencies,
        PackFactory aFactory,
        IdentityProvider aIdProvider)
    {
        // Format version written to slot 2; unpack rejects anything above 3 and reads slots 6 and
        // 7 only for versions that carry them.
        long lVersionNumber = 3L;
        aBuf.add(getClass().getSimpleName());
        aBuf.add(aIdProvider.getIdentity(this));
        aBuf.add(lVersionNumber);

        // Stored as a plain Date so a Timestamp subclass is not written into the buffer.
        aBuf.add(Utils.plain(getLinkTime()));
        if (getJob() == null)
        {
            aBuf.add(null);
        }
        else
        {
            aBuf.add(aIdProvider.getIdentity(getJob()));
            // Only initialized references become dependencies, so an uninitialized job is written
            // as its identity alone.
            if (aFactory.isInitialized(getJob()))
                aDependencies.add(getJob());
        }
        if (getProduct() == null)
        {
            aBuf.add(null);
        }
        else
        {
            aBuf.add(aIdProvider.getIdentity(getProduct()));
            if (aFactory.isInitialized(getProduct()))
                aDependencies.add(getProduct());
        }
        aBuf.add(getAmount());
        // Lazy is written when the set is a lazy wrapper, the packer is an EventPacker or the set
        // is not initialized; only the Eager case adds each parameter as a dependency.
        if ( iExpansionParams instanceof Laziness
                || aFactory instanceof EventPacker
                || aFactory.isInitialized(getExpansionParams()) == false )
            aBuf.add("Lazy");
        else
        {
            aBuf.add("Eager");
            for ( ExpansionParams iExpansion : getExpansionParams() )
                aDependencies.add(iExpansion);
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public void unpack(Vector aBuf)
    {
        assert getClass().getSimpleName().equals(aBuf.get(0));
        // Set first because the lazy expansion set built below is keyed by this id.
        setId((String) aBuf.get(1));
        Long lVersionNumber = (Long) aBuf.get(2);
        // Example: a version 4 buffer throws here; version 3 reads every slot, version 2 reads the
        // amount but keeps the current expansion set, and version 1 sets the amount to null.
        if (lVersionNumber > 3)
        {
            throw new RuntimeException("Cannot unpack ProductUsage of future version " + lVersionNumber);
        }
        setLinkTime((Date) aBuf.get(3));
        if (lVersionNumber > 1)
        {
            setAmount((Integer) aBuf.get(6));
        }
        else
        {
            setAmount(null);
        }
        if (lVersionNumber > 2)
        {
            if ("Lazy".equals(aBuf.get(7)))
            {
                iExpansionParams = new LazySet(ExpansionParams.class, id ) ;
            }
            else
            {
                // The Eager marker starts an empty set; the parameters themselves were packed as
                // separate dependencies.
                iExpansionParams = new HashSet();
            }
        }

    }

    @SuppressWarnings("boxing")
    @Override
    public void resolve(Vector aBuf, Hashtable<String, Packable> aResolved)
    {
        assert getClass().getSimpleName().equals(aBuf.get(0));
        // Requires unpack to have run on the same buffer first, since it set the id this assert
        // compares.
        assert getId().equals(aBuf.get(1));
        String lJobId = (String) aBuf.get(4);
        if (lJobId == null)
        {
            setJob(null);
        }
        else
        {
            // aResolved is keyed by the identities written in pack; a job not among them becomes a
            // LazyJob holding only its identity.
            Job lJob = (Job) aResolved.get(lJobId);
            if (lJob == null)
            {
                setJob(new LazyJob(lJobId));
            }
            else
            {
                setJob(lJob);
            }
        }
        String lProductId = (String) aBuf.get(5);
        if (lProductId == null)
        {
            setProduct(null);
        }
        else
        {
            Product lProduct = (Product) aResolved.get(lProductId);
            if (lProduct == null)
            {
                setProduct(new LazyProduct(lProductId));
            }
            else
            {
                // The product's usage collection gets this usage only when it is already
                // initialized, so an uninitialized collection is left as it is.
                setProduct(lProduct);
                //Hack to add back-reference (cyclic dependencies are resolved)
                if ( LazyPacker.get().isInitialized(lProduct.getProductUsage()) )
                    lProduct.getProductUsage().add(this);
            }
        }
    }
}
