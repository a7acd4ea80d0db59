package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.products.api.IProduct;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * An Product represents the definition of a specific workpiece which can be manufactured by the company.<br>
 * Products can contain Jobs or other Products as parts.<br>
 * Products are not specific to customers, but can only be assigned to one Customer.
 */
@Entity
@Table(name = "BSProduct")
public class Product implements Serializable, IProduct, Packable {

    /**
     * One bit per flag, so they combine with bitwise OR: fParts | fCustomer | fInks is 1 + 4 + 32
     * = 37.
     */
    public static final int fParts = 1;
    public static final int fUsage = 2;
    public static final int fCustomer = 4; 
    public static final int fJob = 8;
    public static final int fParameters = 16;
    public static final int fInks = 32;
    public static final int fOrderMaterial = 64;
    public static final int fExpansionParams = 128;

    private static final long serialVersionUID = 4L;

    private String iID;
    private String iProductID;
    private Customer iCustomer;
    private OrderMaterial iOrderMaterial;

    private String iCusref;
    private String iName;
    private String iDesc;

    private String iCategory1;
    private String iCategory2;
    private String iCategory3;

    private Job iParentJob;

    private Date iCreated;
    private String iLocationCategory;

    /**
     * New products start with empty collections; unpack replaces them with lazy or fresh ones
     * according to the packed flags.
     */
    private List<ProductPart> parts = new ArrayList<>();
    private Set<ProductUsage> productUsage = new HashSet<>();
    private Set<ProductParameter> iParameters = new HashSet<>();
	
	/**
	 * Protected empty constructor.
	 */
	protected Product() {
	    // protected constructor for JPA only
	}
	
	/**
	 * Creates a Product.
	 * 
	 * @param prodid
	 *            the prodid for the new Product
	 * @param customer
	 * 			the Customer for the new Product
	 * @param cusref
	 *            the Customer's Product Reference for the new Product
	 * @param name
	 *            the name for the new Product
	 * @param descr
	 *            the description for the new Product
	 * @param categories
	 *            a String Array with 3 entries containing the custom categories for the Product
	 * @param parentJob
	 * 			the parent Job for the Product
	 */
    public Product(String prodid, Customer customer, String cusref, String name, String descr, String[] categories, Job parentJob) {
		// Prodid and name must be non-null because their setters throw IllegalArgumentException.
		// Categories may be null; otherwise it needs at least three entries, and any extra entries
		// are ignored.
		setProdid(prodid);
		setCustomer(customer);
		setCusref(cusref);
		setName(name);
		setDescr(descr);
		setParentJob(parentJob);
		if (categories != null) {
            setCategory1(categories[0]);
            setCategory2(categories[1]);
            setCategory3(categories[2]);
		}
	}
	
	/**
	 * Customer, parent job, categories and the other fields stay null.
	 */
	public Product(String prodid, String name) {
        setProdid(prodid);
        setName(name);
	}
	
	/**
	 * The parent job goes through the Job copy constructor; customer and order material refer to
	 * the same objects as in org. Parameters share org's set instance, while parts and usages stay
	 * the new empty collections.
	 */
	public Product(Product org) {
		this.iID = org.iID;
		this.iProductID = org.iProductID;
		this.iCustomer = org.iCustomer;
		this.iOrderMaterial = org.iOrderMaterial;
		this.iCusref = org.iCusref;
		this.iName = org.iName;
		this.iDesc = org.iDesc;
		if (org.iParentJob == null) {
	        iParentJob = null;
		} else {
            iParentJob = new Job(org.iParentJob);
		}
		this.iCategory1 = org.iCategory1;
		this.iCategory2 = org.iCategory2;
		this.iCategory3 = org.iCategory3;
		this.iCreated = org.iCreated;
		this.iLocationCategory = org.iLocationCategory;

		this.iParameters = org.iParameters;
	}

	/**
     * Returns the ID of this Product. This should be the ID that is used internally by the system
     * assigned by the application, not by the user.<br>
	 * This ID is unique, PrimaryKey and can not change.
	 * 
	 * @return The ID of this Product.
	 */
	@Override
	@Id
	@JdbcTypeCode(Types.VARCHAR)
	public String getId() {
        return iID;
	}
	
    @Override
    public void setId(final String value) {
        iID = value;
    }
	
    /**
	 * Get the Customer of this Product.
	 * 
	 * @return the Customer of this Product
	 */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cusid")
    public Customer getCustomer() {
        return iCustomer;
	}

    public void setCustomer(Customer customer) {
        iCustomer = customer;
	}

	@Transient
	public void setCustomerID(String id) {
        // Null clears the customer; any other ID is wrapped in a LazyCustomer carrying only that
        // ID.
        iCustomer = id == null ? null : new LazyCustomer(id);
	}

    /**
	 * Get the OrderMaterial of this Product.
	 * 
	 * @return the OrderMaterial of this Product
	 */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OrderMaterialId")
    public OrderMaterial getOrderMaterial() {
        return iOrderMaterial;
	}

    public void setOrderMaterial(OrderMaterial orderMaterial) {
        iOrderMaterial = orderMaterial;
	}

    /**
     * Returns the ID of the Customer of this Product.<br>
     * Returns null if the Customer is not assigned.
     * 
     * @return The ID of the Customer. null if the Customer is not assigned
     */
	@Transient
    public String getCusid() {
        return iCustomer == null ? null : iCustomer.getId();
    }
	
    /**
     * Returns the Customer's Product Reference.<br>
     * This is an optional additional Reference the Customer has in his own system for the Product.
     * 
     * @return The Customer's Product Reference
     */
    @Size(max = 64, message = "The maximum length of the Customer's Product Reference is {max} characters")
    public String getCusref() {
        return iCusref;
    }
    
    public void setCusref(String cusref) {
        iCusref = cusref;
    }

    /**
     * Returns the ProductID of this Product. This should be the ID that is used by the user.<br>
     * This can change over the course of the lifetime of the Product.
     * 
     * @return The ProductID of this Product.
     */
    @Size(max = 136, message = "The maximum length of the ProductID of a Product is {max} characters")
    public String getProdid() {
        return iProductID;
    }

    @Transient
    public String getOrderMaterialID() {
        return iOrderMaterial == null ? null : iOrderMaterial.getId();
    }

    @Transient
	public void setOrderMaterialID(String id) {
        // Null clears the order material; any other ID is wrapped in a LazyOrderMaterial carrying
        // only that ID.
        iOrderMaterial = id == null ? null : new LazyOrderMaterial(id);
	}

    public void setProdid(String prodid) {
        // Because null throws, unpack also fails if index 3 holds null.
        if (prodid == null) {
            throw new IllegalArgumentException("Product.prodid cannot be null");
        }
        iProductID = prodid;
    }

    /**
	 * Get the name of this Product.
	 * 
	 * @return the name of this Product
	 */
	@Override
    @Size(max = 136, message = "The maximum length of the name of a Product is {max} characters")
	public String getName() {
        return iName;
	}

    public void setName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("Product.name must not be null");
        }
        iName = name;
	}
	
    /**
     * Get the description of this Product.
     * 
     * @return The description of this Product
     */
    @Size(max = 1024, message = "The maximum length of the description of a Product is {max} characters")
    public String getDescr() {
        return iDesc;
    }
    
    public void setDescr(String descr) {
        iDesc = descr;
    }
    
    @Transient
    public String getCategory(final int i) {
        // Valid indices are 0 to 2, mapping to categories 1 to 3; any other index throws
        // IllegalArgumentException.
        switch (i) {
            case 0:
                return getCategory1();
            case 1:
                return getCategory2();
            case 2:
                return getCategory3();
            default:
                throw new IllegalArgumentException("category must be larger than 2:" + i);
        }
    }
    
    @Transient
    public void setCategory(final int i, final String s) {
        // Same index mapping as getCategory: 0 to 2 only.
        switch (i) {
            case 0:
                setCategory1(s);
                break;
            case 1:
                setCategory2(s);
                break;
            case 2:
                setCategory3(s);
                break;
            default:
                throw new IllegalArgumentException("category must be larger than 2:" + i);
        }
    }

    /**
     * Returns the CustomField1 of this Product.<br>
     * This is an optional additional category-like String that is assigned to this Product.
     * 
     * @return The CustomField1 of this Product
     */
    @Size(max = 64, message = "The maximum length of Custom Field 1 of a Product is {max} characters")
    public String getCategory1() {
        return iCategory1;
    }
    
    public void setCategory1(String category1) {
        iCategory1 = category1;
    }
    
    /**
     * Returns the CustomField2 of this Product.<br>
     * This is an optional additional category-like String that is assigned to this Product.
     * 
     * @return The CustomField2 of this Product
     */
    @Size(max = 64, message = "The maximum length of Custom Field 2 of a Product is {max} characters")
    public String getCategory2() {
        return iCategory2;
    }
    
    public void setCategory2(String category2) {
        iCategory2 = category2;
    }

    /**
     * Returns the CustomField3 of this Product.<br>
     * This is an optional additional category-like String that is assigned to this Product.
     * 
     * @return The CustomField3 of this Product
     */
    @Size(max = 64, message = "The maximum length of Custom Field 3 of a Product is {max} characters")
    public String getCategory3() {
        return iCategory3;
    }
    
    public void setCategory3(String category3) {
        iCategory3 = category3;
    }
    
    public Date getCreated() {
        return iCreated;
    }

    public void setCreated(final Date created) {
        iCreated = created;
    }

    /**
     * Returns the LocationCategory of this Product.<br>
     * This String can contain an optional category.
     *
     * @return The LocationCategory of this Product
     */
    @Size(max = 128, message = "The maximum length of LocationCategory of a Product is {max} characters")
    public String getLocationCategory() {
        return iLocationCategory;
    }

    public void setLocationCategory(final String locationCategory) {
        iLocationCategory = locationCategory;
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "product")
    @Valid
    public Set<ProductParameter> getParameters() {
        return iParameters;
    }

    public void setParameters(Set<ProductParameter> parameters) {
        iParameters = parameters;
    }

    public void touch() {
        // Only for entities without an ID; on an entity that already has an ID it throws
        // IllegalStateException instead of overwriting the creation time.
        if (getId() != null) {
            throw new IllegalStateException("transient entity required");
        }
        setCreated(new Date());
    }

    /**
     * Returns the parent Job of this Product.<br>
     * This can be null, if this is a standalone Product. It can also be assigned to any Job assigned to the
     * system. 
     * 
     * @return The parent Job
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent")
    public Job getParentJob() {
        return iParentJob;
    }

    public void setParentJob(Job parentJob) {
        iParentJob = parentJob;
    }

    /**
     * Returns the ID of the parent {@link Job} of the Product.
     * 
     * @return The ID of the parent Job
     */
    @Transient
    public String getParent() {
        return iParentJob == null ? null : iParentJob.getId();
    }
    
    /**
     * Returns a list of {@link ProductPart} assigned to this Product.
     * 
     * @return A list of ProductParts assigned to this Product
     */
    @Override
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "product")
    @OrderBy("Position")
    @Valid
    public List<ProductPart> getParts() {
        return parts;
    }

    public void setParts(final List<ProductPart> parts) {
        this.parts = parts;
    }

    @OneToMany(mappedBy = "product")
    public Set<ProductUsage> getProductUsage() {
        return productUsage;
    }

    public void setProductUsage(final Set<ProductUsage> usage) {
        productUsage = usage;
    }

    public void addParameter(final ProductParameter parameter) {
        iParameters.add(parameter);
        // Sets the back-reference so the parameter points to this product.
        parameter.setProduct(this);
    }

    public void addProductPart(final ProductPart productPart) {

        // The position equals the new index: adding to a product with two parts gives position 2.
        // The parts mapping is ordered by Position.
        parts.add(productPart);
        productPart.setProduct(this);
        productPart.setPosition(parts.size() - 1);
    }

    public void addProductUsage(final ProductUsage usage) {
        productUsage.add(usage);
        usage.setProduct(this);
    }


    /**
     * Renumbering happens only on successful removal: removing the part at position 1 of 0, 1, 2
     * leaves two parts at 0 and 1. The removed part keeps its old position and product.
     */
    public boolean removeProductPart(final ProductPart productPart) {
        final boolean isRemoved = parts.remove(productPart);
        if (isRemoved) {
            fillPositions();
        }
        return isRemoved;
    }

    private void fillPositions() {
        // Rewrites each position as its list index so positions stay gapless.
        for (int i = 0; i < parts.size(); i++) {
            ProductPart part = parts.get(i);
            part.setPosition(i);
        }
    }

    public void addAllParameters(final Collection<ProductParameter> params) {
        for (ProductParameter param : params) {
            addParameter(param);
        }
    }

    @Transient
    private Set<ProductPart> getInvalidParts(final PackFactory packFactory) {
        // Collects parts whose product is not this exact instance. A null or uninitialized list
        // yields an empty set, so unloaded parts are never checked.
        Set<ProductPart> invalidParts = new HashSet<>();
        final List<ProductPart> iparts = this.parts;
        if ((iparts != null) && packFactory.isInitialized(iparts)) {
            for (final ProductPart part : iparts) {
                if (this != part.getProduct()) {
                    invalidParts.add(part);
                }
            }
        }
        return invalidParts;
    }
    
    @Transient
    private Set<ProductUsage> getInvalidProductUsages(final PackFactory packFactory) {
        // Same identity check as getInvalidParts, applied to usages.
        Set<ProductUsage> invalidPartUsage = new HashSet<>();
        final Set<ProductUsage> iparts = this.productUsage;
        if ((iparts != null) && packFactory.isInitialized(iparts)) {
            for (final ProductUsage part : iparts) {
                if (this != part.getProduct()) {
                    invalidPartUsage.add(part);
                }
            }
        }
        return invalidPartUsage;
    }
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		sb.append("Product: id=").append(getId());
		sb.append("; cusid=").append(getCusid());
		sb.append("; prodid=").append(getProdid());
		sb.append("; name=").append(getName());
		sb.append("; cusref=").append(getCusref());
		sb.append("; descr=").append(getDescr());
        sb.append("; parent=").append(getParent());
		sb.append("}");
		return sb.toString();
	}

    /**
     * Packed layout, version 4: 0 class name, 1 identity, 2 version, 3 prodid, 4 name, 5 cusref, 6
     * descr, 7–9 categories, 10 created, 11 parent job identity, 12 customer identity, 13 parts
     * flag, 14 usage flag, 15 parameters flag, 16 order material identity, 17 location category.
     * Unpack and resolve read these fixed indices.
     */
    @Override
    public void pack(final List<Object> args, final List<Packable> dependentPackables, final PackFactory packFactory,
            final IdentityProvider identityProvider) {
        // Active only with assertions enabled; checks that every loaded part and usage points back
        // to this object.
        assert (getInvalidParts(packFactory).isEmpty()) : getInvalidParts(packFactory);

        assert (getInvalidProductUsages(packFactory).isEmpty()) : getInvalidProductUsages(packFactory);

        args.add(this.getClass().getSimpleName());
        args.add(identityProvider.getIdentity(this));
        args.add(Long.valueOf(4));
        args.add(getProdid());
        args.add(getName());
        args.add(getCusref());
        args.add(getDescr());
        args.add(getCategory1());
        args.add(getCategory2());
        args.add(getCategory3());
        args.add(Utils.plain(getCreated()));
        if (getParentJob() == null) {
            args.add(null);
        } else {
            args.add(identityProvider.getIdentity(getParentJob()));
            // Unloaded references are sent as identity only and are not queued as dependents.
            if (packFactory.isInitialized(getParentJob())) {
                dependentPackables.add(getParentJob());
            }
        }
        if (getCustomer() == null) {
            args.add(null);
		} else {
            args.add(identityProvider.getIdentity(getCustomer()));
            if (packFactory.isInitialized(getCustomer())) {
                dependentPackables.add(getCustomer());
            }
        }
        // The "Lazy"/"Eager" flag tells unpack whether to build a LazyList or an empty list; in
        // the eager case each part is packed as a dependent.
        if (!packFactory.isInitialized(getParts())) {
            args.add("Lazy");
        } else {
            args.add("Eager");
            for (final ProductPart part : getParts()) {
                dependentPackables.add(part);
            }
        }
        if (!packFactory.isInitialized(getProductUsage())) {
            args.add("Lazy");
        } else {
            args.add("Eager");
            for (final ProductUsage part : getProductUsage()) {
                dependentPackables.add(part);
            }
        }
        // Parameters are always flagged "Lazy" for an EventPacker, and also when the set is a
        // Laziness or not initialized.
        if (iParameters instanceof Laziness || packFactory instanceof EventPacker
                || !packFactory.isInitialized(iParameters)) {
            args.add("Lazy");
        } else {
            args.add("Eager");
            for (final ProductParameter param : iParameters) {
                // Re-links each parameter before it is packed so its packed product identity is
                // this product.
                param.setProduct(this);
                dependentPackables.add(param);
            }
        }
        if (getOrderMaterial() == null) {
            args.add(null);
        } else {
            args.add(identityProvider.getIdentity(getOrderMaterial()));
            if (packFactory.isInitialized(getOrderMaterial())) {
                dependentPackables.add(getOrderMaterial());
            }
        }
        // ADD FIELDS here and update version!!!
        args.add(getLocationCategory()); // version 4
    }

    @Override
    public void unpack(final List<Object> args) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        // The ID is set first because the lazy collections below are keyed by iID.
        setId((String) args.get(1));
        final Long version = (Long) args.get(2);
        // Versions up to 4 are accepted; fields added in later versions are read only when the
        // version includes them.
        if (version > Long.valueOf(4)) {
            throw new RuntimeException("Cannot unpack Product of version " + version);
        }
        // Indices 11, 12 and 16 hold references and are linked in resolve.
        setProdid((String) args.get(3));
        setName((String) args.get(4));
        setCusref((String) args.get(5));
        setDescr((String) args.get(6));
        setCategory1((String) args.get(7));
        setCategory2((String) args.get(8));
        setCategory3((String) args.get(9));
        setCreated((Date) args.get(10));
        // getParentJob
        // getCustomer
        if ("Lazy".equals(args.get(13))) {
            // With "Eager" the list starts empty; no entries are restored here.
            this.parts = new LazyList<>(ProductPart.class, iID);
        } else {
            this.parts = new ArrayList<>();
        }
        if ("Lazy".equals(args.get(14))) {
            productUsage = new LazySet<>(ProductUsage.class, iID);
        } else {
            productUsage = new HashSet<>();
        }
        // Version 1 has no parameters flag, so the existing set is kept.
        if (version > Long.valueOf(1)) {
            if ("Lazy".equals(args.get(15))) {
                iParameters = new LazySet<>(ProductParameter.class, iID);
            } else {
                iParameters = new HashSet<>();
            }
        }
        // The location category exists only from version 4, at index 17.
        if (version > Long.valueOf(3)) {
            setLocationCategory((String) args.get(17));
        }
    }

    @Override
    public void resolve(final List<Object> args, final Map<String, Packable> dependencies) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        assert (getId().equals(args.get(1)));
        final Long version = (Long) args.get(2);

        // parentJobID
        final String jobID = (String) args.get(11);
        if (jobID == null) {
            setParentJob(null);
        } else {
            // A job unpacked in the same batch is reused; otherwise a LazyJob holding only the ID
            // stands in.
            Job parentJob = (Job) dependencies.get(jobID);
            if (parentJob == null) {
                parentJob = new LazyJob(jobID);
            }
            setParentJob(parentJob);
        }
        // customerID
        final String customerID = (String) args.get(12);
        if (customerID == null) {
            setCustomer(null);
        } else {
            Customer customer = (Customer) dependencies.get(customerID);
            if (customer == null) {
                customer = new LazyCustomer(customerID);
            }
            setCustomer(customer);
        }

        // The order material identity exists only from version 3; older data leaves the current
        // reference unchanged.
        if (version > Long.valueOf(2)) {
            final String ordermaterialID = (String) args.get(16);
            if (ordermaterialID == null) {
                setOrderMaterial(null);
            } else {
                OrderMaterial ordermaterial = (OrderMaterial) dependencies.get(ordermaterialID);
                if (ordermaterial == null) {
                    ordermaterial = new LazyOrderMaterial(ordermaterialID);
                }
                setOrderMaterial(ordermaterial);
            }
        }
    }
}
