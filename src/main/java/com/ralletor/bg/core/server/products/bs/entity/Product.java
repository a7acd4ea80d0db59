package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.products.api.IProduct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BSProduct")
public class Product implements Serializable, IProduct, Packable {

	/*
	 * Flags for entity graph inclusion
	 */
	public static final int fParts = 1;
    /**
     * The flags are distinct bits, so they can be OR-combined. For example, fParts | fInks = 1 |
     * 32 = 33.
     */
    public static final int fUsage = (1 << 1);
    public static final int fCustomer = (1 << 2);
    public static final int fJob = (1 << 3);
    public static final int fParameters = (1 << 4);
    public static final int fInks = (1 << 5);
    public static final int fOrderMaterial = (1 << 6);
    public static final int fExpansionParams = (1 << 7);

    private static final long serialVersionUID = 3L;
	/**
	 * the internal database identifier
	 */
	private String iID;

	/**
	 * the product ID
	 */
	private String iProductID;

	/**
	 * the product's customer
	 */
	private Customer iCustomer;
   private OrderMaterial iOrderMaterial;
	/**
	 * the product's customer reference
	 */
	private String iCusref;

	/**
	 * the product name
	 */
	private String iName;

	/**
	 * a product description
	 */
	private String iDesc;

	/**
	 * optional category of the product's location (column LocationCategory, from version 4 of
	 * the packed form)
	 */
	private String iLocationCategory;

	/**
	 * the product's parent job (can be NULL)
	 */
	private Job iParentJob;

	/**
	 * the 1st product category
	 */
	private String iCategory1;

	/**
	 * the 2nd product category
	 */
	private String iCategory2;

	/**
	 * the 3rd product category
	 */
	private String iCategory3;

	/**
	 * product parts
	 */
   private List<ProductPart> parts = new ArrayList<ProductPart>();

   /**
    * A set of the inks used by a product.
    */
   private Set<ProductUsage> productUsage = new HashSet<ProductUsage>();

   /**
    * date created
    */
	private Date iCreated;

	/**
	 * dynamic parameter collection
	 */
	private Set<ProductParameter> iParameters = new HashSet<ProductParameter>();

	/**
	 * default constructor required by ORM
	 */
	protected Product() {
		// Empty body: fields keep their initializers, so parts, productUsage and iParameters start
		// as empty collections and everything else stays null until the ORM fills it in.
		;
	}


	/**
	 * creates a new product for given customer and customer reference
	 *
	 * @param customer the product's customer
	 * @param cusref the product's customer reference
	 * @param descr a description
	 */
	public Product(String prodId, Customer customer, String cusref, String name, String descr, String[] categories, Job job) {
		setProdid(prodId);
		setCustomer(customer);
		setCusref(cusref);
		setName(name);
		setDescr(descr);
		setParentJob(job);
		// A non-null array must hold at least three entries, or this throws
		// ArrayIndexOutOfBoundsException. A null array leaves all three categories null.
		if (null != categories) {
			setCategory1(categories[0]);
			setCategory2(categories[1]);
			setCategory3(categories[2]);
		}
	}

	/**
	 * creates a new product with product ID and name
	 *
	 * @param prodId the Product ID
	 * @param name the Product Name
	 */
	public Product(String prodId, String name) {
		setProdid(prodId);
		setName(name);
	}
	/**
	 * copy constructor, used primarily to create an IProduct object for
	 * the client to access.
	 *
	 * @param product the product object to copy
	 */
	public Product(Product product) {
		iID = product.iID;
		iProductID = product.iProductID;
		iCustomer = product.iCustomer;
      iOrderMaterial = product.iOrderMaterial;
		iCusref = product.iCusref;
		iName = product.iName;
		iDesc = product.iDesc;
		if (product.iParentJob == null)
			iParentJob = null;
		else
			iParentJob = new Job(product.iParentJob);
		iCategory1 = product.iCategory1;
		iCategory2 = product.iCategory2;
		iCategory3 = product.iCategory3;
		iCreated = product.iCreated;

		// The parameter set is shared, not copied: changes through either product show in both.
		// Parts and productUsage are not copied and stay empty in the copy.
		iParameters = product.iParameters;
	}

	/**
	 * returns the internal database primary key
	 *
	 * @return primary key
	 */
      @Override
	@Id
	@Type(type="string")
	public String getId() {
		return iID;
	}

	/**
	 * sets the internal database primary key
	 *
	 * @param id primary key
	 */
      @Override
	public void setId(final String id) {
		iID = id;
	}

	/**
	 * returns the customer for given product
	 *
	 * @return customer
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="cusid")
	public Customer getCustomer() {
		return iCustomer;
	}

	/**
	 * sets the customer for given product
	 *
	 * @param customer customer
	 */
	public void setCustomer(final Customer customer) {
		iCustomer = customer;
	}

    @Transient
    public void setCustomerID(String id) {
      // A null ID clears the customer. Otherwise a LazyCustomer is built from the ID alone.
      iCustomer = id == null ? null : new LazyCustomer(id);
    }

   /**
    * returns the order material for given product
    * 
    * @return OrderMaterial from the BSOrderMaterial table, or null
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "OrderMaterialId")
   public OrderMaterial getOrderMaterial() {
      return iOrderMaterial;
   }
   
   /**
    * Set the OrderMaterialId field
    * @param orderMaterial The OrderMaterial object or null
    */
   public void setOrderMaterial(final OrderMaterial orderMaterial) {
      iOrderMaterial = orderMaterial;
   }
   
	/**
	 * returns the customer ID for given product
	 *
	 * @return customer ID
	 */
	@Transient
	public String getCusid() {
		return iCustomer == null ? null : iCustomer.getId();
	}

	/**
	 * returns the customer reference
	 *
	 * @return customer reference
	 */
	@Size(max=64, message="The maximum length of the Customer's Product Reference is {max} characters")
	public String getCusref() {
		return iCusref;
	}

	/**
	 * sets the customer reference
	 *
	 * @param cusref customer reference
	 */
	public void setCusref(final String cusref) {
		iCusref = cusref;
	}

	/**
	 * returns the unique product ID
	 *
	 * @return unique product ID
	 */
	@Size(max=64, message="The maximum length of the ProductID of a Product is {max} characters")
	public String getProdid() {
		return iProductID;
	}

      /**
       * returns the OrderMaterial ID.
       * 
       * @return The OrderMaterialID from the BSOrderMaterial table, or null if no OrderMaterialID is set.
       */
      @Transient
      public String getOrderMaterialID() {
         return iOrderMaterial == null ? null : iOrderMaterial.getId();
      }
      
      /**
       * Set the OrderMaterial ID
       * @param orderMaterialId the OrderMaterial ID or null
       */
      @Transient 
      public void setOrderMaterialID(String orderMaterialId) {
         // A null ID clears the order material. Otherwise a LazyOrderMaterial is built from the ID
         // alone.
         iOrderMaterial = orderMaterialId == null ? null : new LazyOrderMaterial(orderMaterialId);
      }
      
	/**
	 * sets the unique product id.  This can't be null.
	 *
	 * @param prodId unique product id
	 */
	public void setProdid(final String prodId) {
		// Also reached from unpack, so a packed record with a null product ID fails there too.
		if (prodId == null) throw new IllegalArgumentException("Product.prodid cannot be null");
		iProductID = prodId;
	}

	/**
	 * returns the product name
	 *
	 * @return product name
	 */
      @Override
	@Size(max=64, message="The maximum length of the name of a Product is {max} characters")
	public String getName() {
		return iName;
	}

	/**
	 * sets the product name
	 *
	 * @param name product name
	 */
	public void setName(final String name) {
		if (name == null) throw new IllegalArgumentException("Product.name must not be null");
		iName = name;
	}


	/**
	 * returns the product description
	 *
	 * @return product description
	 */
	@Size(max=1024, message="The maximum length of the description of a Product is {max} characters")
	public String getDescr() {
		return iDesc;
	}

	/**
	 * sets the product description
	 *
	 * @param descr product description
	 */
	public void setDescr(final String descr) {
		iDesc = descr;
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

	/**
	 * returns the n-th category. For n=0 the first catgory gets returned,
	 * for n=1 the 2nd category is returned, aso
	 *
	 * @param n category index where 0 is the 1st category.
	 *
	 * @return category
	 */
	@Transient
	public String getCategory(int n) {
		// Valid indexes are 0 to 2. Any other value throws IllegalArgumentException.
		if (n==0) return getCategory1();
		else if (n==1) return getCategory2();
		else if (n==2) return getCategory3();
		else throw new IllegalArgumentException("category must be larger than 2:"+n);
	}

	/**
	 * sets the n-th category. For n=0 the first category gets set,
	 * for n=1 the 2nd category is set, aso
	 *
	 * @param n category index where 0 is the 1st category.
	 *
	 * @param e category
	 */
	@Transient
	public void setCategory(int n, String e) {
		if (n==0) setCategory1(e);
		else if (n==1) setCategory2(e);
		else if (n==2) setCategory3(e);
		else throw new IllegalArgumentException("category must be larger than 2:"+n);
	}

	/**
	 * returns the category 1.
	 *
	 * @return category 1
	 */
	@Size(max=64, message="The maximum length of Custom Field 1 of a Product is {max} characters")
	public String getCategory1() {
		return iCategory1;
	}

	/**
	 * sets (or resets) the category 1
	 *
	 * @param cat category 1
	 */
	public void setCategory1(final String cat) {
		iCategory1 = cat;
	}

	/**
	 * returns the category 2.
	 *
	 * @return category 2
	 */
	@Size(max=64, message="The maximum length of Custom Field 2 of a Product is {max} characters")
	public String getCategory2() {
		return iCategory2;
	}

	/**
	 * sets (or resets) the category 2
	 *
	 * @param cat category 2
	 */
	public void setCategory2(final String cat) {
		iCategory2 = cat;
	}

	/**
	 * returns the category 3.
	 *
	 * @return category 3
	 */
	@Size(max=64, message="The maximum length of Custom Field 3 of a Product is {max} characters")
	public String getCategory3() {
		return iCategory3;
	}

	/**
	 * sets (or resets) the category 3
	 *
	 * @param cat category 3
	 */
	public void setCategory3(final String cat) {
		iCategory3 = cat;
	}

	/**
	 * returns the product create date
	 *
	 * @return product create date
	 */
	public Date getCreated() {
		return iCreated;
	}

	/**
	 * sets the product creatre date
	 *
	 * @param date product create date
	 */
	public void setCreated(final Date date) {
		iCreated = date;
	}

	/**
	 * returns the dynamic property collection
	 *
	 * @return dynamic property collection
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="product")
	@Valid
	public Set<ProductParameter> getParameters() {
		return iParameters;
	}

	/**
	 * sets the dynamic prooperty collection
	 * @param parameters dynamic property collection
	 */
	public void setParameters(Set<ProductParameter> parameters) {
		iParameters = parameters;
	}

    public void touch() {
        // Only a not-yet-persisted entity (null ID) may be stamped. The created date is set to the
        // current time.
        if (getId() != null)
            throw new IllegalStateException("transient entity required");

        setCreated(new Date());
    }

    /**
     * retrieves the parent job.
     * 
     * @return parent job or null if no parent job exists
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="parent")
    public Job getParentJob() {
       return iParentJob;
    }
    
    /**
     * sets (or resets) the parent job.
     * 
     * @param job parent job (or null)
     */
    public void setParentJob (final Job job) {
       iParentJob = job;
    }

    /**
     * retrieves the parent job ID.
     * 
     * @return parent job ID or null if no parent job is defined
     */
    @Transient
    public String getParent() {
       return iParentJob == null ? null : iParentJob.getId();
    }

	/**
	 * returns list of parts referenced by this product.
	 *
	 * @return list of parts
	 */
    @Override
	@OneToMany
	@JoinColumn(name = "product_id", nullable = false)
    @OrderColumn(name = "Position")
    @Valid
	public List<ProductPart> getParts() {
		return parts;
	}

	/**
	 * Sets the list of parts referenced by this product.
	 *
	 * @param parts list of parts
	 */
	public void setParts(final List<ProductPart> parts) {
		this.parts = parts;
	}

   /**
    * Gets a set containing the ink usage for the product.
    * 
    * @return set of product usages
    */
   @OneToMany(mappedBy="product")
   public Set<ProductUsage> getProductUsage() {
      return productUsage;
   }

   /**
    * Replaces the product usage for the product with the supplied set
    * of product usage.
    * 
    * @param productUsage
    */
   public void setProductUsage(Set<ProductUsage> productUsage) {
      this.productUsage = productUsage;
   }

	/**
	 * adds a new parameter to this product
	 *
	 * @param parameter parameter to add
	 */
	public void addParameter(final ProductParameter parameter) {
		// Sets the back-reference as well, so the parameter's product always points to this
		// product once it is added.
		iParameters.add(parameter);
		parameter.setProduct(this);
	}

	/**
	 * adds all elements in a collection to this product
	 *
	 * @param parameters parameters to add
	 */
	public void addAllParameters(final Collection<ProductParameter> parameters) {
		for (ProductParameter p : parameters) {
			addParameter(p);
		}
	}

    /**
    * entity consistency check: returns the loaded parts which do not refer
    * back to this product. Used by the assertions in the pack method.
    *
    * @param factory pack factory
    */
   @SuppressWarnings("unused")
   @Transient
   private Set<ProductPart> getInvalidParts(PackFactory factory) {
      Set<ProductPart> result = new HashSet<ProductPart>();

      if (parts != null && factory.isInitialized(parts)) {
         for (ProductPart part : parts) {
            if (this != part.getProduct())
               result.add(part);
         }
      }

      return result;
   }

   /**
    * entity consistency check: returns the loaded product usages which do not
    * refer back to this product. Used by the assertions in the pack method.
    *
    * @param factory pack factory
    */

   @SuppressWarnings("unused")
   @Transient
   private Set<ProductUsage> getInvalidProductUsages(PackFactory factory) {
      Set<ProductUsage> result = new HashSet<ProductUsage>();

      if (productUsage != null && factory.isInitialized(productUsage)) {
         for (ProductUsage usage : productUsage) {
            if (this != usage.getProduct()) {
               result.add(usage);
            }
         }
      }

      return result;
   }

    /**
	 * filters string representation of given object
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("{");
		buffer.append("Product: id=").append(getId());
		buffer.append("; cusid=").append(getCusid());
		buffer.append("; prodid=").append(getProdid());
		buffer.append("; name=").append(getName());
		buffer.append("; cusref=").append(getCusref());
		buffer.append("; descr=").append(getDescr());
        buffer.append("; parent=").append(getParent());
		return buffer.append("}").toString();
	}

	@Override
	public void pack(Vector values, Vector<Packable> dependencies,
			PackFactory factory, IdentityProvider id) {

		/*
		 * assert that all loaded parts and usages refer back to this product
		 */
      assert getInvalidParts(factory).isEmpty() : getInvalidParts(factory);
      assert getInvalidProductUsages(factory).isEmpty() : getInvalidProductUsages(factory);

		values.add(getClass().getSimpleName());
      values.add(id.getIdentity(this));

      /* Version */
      values.add(4l);

		// Field order is the wire layout read by unpack and resolve: 0 class, 1 identity, 2
		// version, 3-9 strings, 10 created, 11 parent, 12 customer, 13 parts flag, 14 usage flag,
		// 15 parameters flag, 16 order material, 17 location category. Keep all three methods in step.
		values.add(getProdid());
		values.add(getName());
		values.add(getCusref());
		values.add(getDescr());
		values.add(getCategory1());
		values.add(getCategory2());
		values.add(getCategory3());
		values.add(Utils.plain(getCreated()));

		/* 11 - parent ID */
		if (getParentJob() == null)
			values.add(null);
		else {
			// The reference is always written as an identity. The parent job is added as a
			// dependency only if it is loaded, so an uninitialized proxy is not packed.
			values.add(id.getIdentity(getParentJob()));
			if (factory.isInitialized(getParentJob()))
				dependencies.add(getParentJob());
		}

		/* 12 - Customer ID */
		if (getCustomer() == null)
			values.add(null);
		else {
			values.add(id.getIdentity(getCustomer()));
			if (factory.isInitialized(getCustomer()))
				dependencies.add(getCustomer());
		}

      /*
       * pack the PDM parts
       */
      if (!factory.isInitialized(getParts()))
         values.add("Lazy");
      else {
         values.add("Eager");

         for (ProductPart e : getParts()) {
            dependencies.add(e);
         }
      }

      /*
       * pack the direct part usages
       */
      if (!factory.isInitialized(getProductUsage()))
         values.add("Lazy");
      else {
         values.add("Eager");

         for (ProductUsage u : getProductUsage()) {
            dependencies.add(u);
         }
      }

		/*
		 * pack the parameters - we don't want parameters within the events packet
		 */
		if (this.iParameters instanceof Laziness || factory instanceof EventPacker || !factory.isInitialized(iParameters))
		    values.add("Lazy");
		else {
		    values.add("Eager");

		    for (ProductParameter p : iParameters) {
		        // Re-links each parameter to this instance before packing, so that the parameter's
		        // packed product identity is the identity of this product.
		        p.setProduct(this);
		        dependencies.add(p);
		    }
		}

      /* 16 - OrderMaterialId */
      if (getOrderMaterial() == null)
         values.add(null);
      else {
         values.add(id.getIdentity(getOrderMaterial()));
         if (factory.isInitialized(getOrderMaterial()))
            dependencies.add(getOrderMaterial());
      }

      /* 17 - location category (version 4) */
      values.add(getLocationCategory());
	}

	@Override
	public void unpack(Vector values) {
		assert(this.getClass().getSimpleName().equals(values.get(0)));

      /* 1 - ID */
      setId((String) values.get(1));

      /*
       * 2 - Version
       */
      Long version = (Long) values.get(2);
      // Records of version 1 to 3 are accepted, and anything newer is rejected. Version 1 has no
      // parameter flag at index 15, and only version 3 carries the order material at index 16.
      if (version > 4)
         throw new RuntimeException("Cannot unpack Product of version " + version);

		/* 3 - Product Identifier */
		setProdid((String) values.get(3));

		/* 4 - Product Name */
		setName((String) values.get(4));

		/* 5 - Customers reference */
		setCusref((String) values.get(5));

		/* 6 - Product Description */
		setDescr((String) values.get(6));

		/* 7 - Category #1 */
		setCategory1((String) values.get(7));

		/* 8 - Category #2 */
		setCategory2((String) values.get(8));

		/* 9 - Category #3 */
		setCategory3((String) values.get(9));

		/* 10 - Created Date/Time */
		setCreated((Date) values.get(10));

		/* hook up the parts */
		int partsflag = 13;
		// The ID must be set before this point, because the lazy collections are keyed by iID. An
		// "Eager" flag leaves an empty collection, which each ProductPart fills by adding itself
		// in its own resolve.
		if ("Lazy".equals(values.get(partsflag)))
			parts = new LazyList<ProductPart>(ProductPart.class, iID);
		else
			parts = new ArrayList<ProductPart>();

		/* hook up the product usages */
		int usageflag = 14;
		if ("Lazy".equals(values.get(usageflag)))
		    productUsage = new LazySet<ProductUsage>(ProductUsage.class, iID);
		else
		    productUsage = new HashSet<ProductUsage>();


		// parameter collection, present from version 2 on
		if (version > 1) {
			int parflag = usageflag+1;
			if ("Lazy".equals(values.get(parflag)))
				iParameters = new LazySet<ProductParameter>(ProductParameter.class, iID);
			else
				iParameters = new HashSet<ProductParameter>();
		}

		// location category, present from version 4 on
		if (version > 3)
			setLocationCategory((String) values.get(17));
	}

	@Override
	public void resolve(Vector values, Hashtable<String, Packable> map) {
		assert(this.getClass().getSimpleName().equals(values.get(0)));
		/* ID */
		assert(getId().equals(values.get(1)));

		/*
		 * 2 - Version
		 */
		Long version = (Long) values.get(2);

		// resolve runs after unpack: it needs the ID already set and links the references that
		// unpack skipped.
		String parentID = (String) values.get(11);
        if (parentID == null)
            setParentJob(null);
        else {
            // A parent missing from the map is replaced by a LazyJob built from its ID alone. The
            // same pattern is used for the customer and the order material below.
            Job parent = (Job) map.get(parentID);

            if (parent == null) {
                parent = new LazyJob(parentID);
            }

            setParentJob(parent);
        }

		String cusid = (String) values.get(12);
		if (cusid == null) {
			setCustomer(null);
		} else {
			Customer customer = (Customer) map.get(cusid);
			if (customer == null)
				customer = new LazyCustomer(cusid);
			setCustomer(customer);
		}

      // OrderMaterial ID, present from version 3 on
      if (version > 2) {
         String orderMaterialId = (String)values.get(16);
         if (orderMaterialId == null)
            setOrderMaterial(null);
         else {
            OrderMaterial orderMaterial = (OrderMaterial)map.get(orderMaterialId);
            if (orderMaterial == null)
               orderMaterial = new LazyOrderMaterial(orderMaterialId);
            setOrderMaterial(orderMaterial);
         }
      }
	}
}
