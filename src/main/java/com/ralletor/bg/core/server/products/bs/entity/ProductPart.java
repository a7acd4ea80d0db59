/*
 * Maps the link between a product and one part as a JPA entity, and converts that link to and from
 * a flat value vector. The pack method writes five slots in this order: class name, own identity,
 * version 1, product identity and part identity. It adds the product and the part as dependencies
 * only when the factory reports them initialized. The unpack method restores only the id and
 * checks the version. The resolve method must run after it, reading slots 3 and 4 to rebuild both
 * links from the identity map.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.products.api.IProductPart;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.Valid;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BSProductPart")
public class ProductPart implements Serializable, IProductPart, Packable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * the part's id
	 */
	private String iID;

	/**
	 * the product that contains the part
	 */
	private Product iProduct;

	/**
	 * the product part
	 */
	private Part iPart;

	/**
	 * default constructor required by ORM
	 */
	protected ProductPart() {
		;
	}

	/**
	 * creates a new product part for the given product
	 * 
	 * @param product
	 *            the parent product the part belongs to
	 * @param part
	 *            the product part
	 */
	public ProductPart(Product product, Part part) {
		// Both setters reject null, so a part built this way always has a product and a part.
		setProduct(product);
		setPart(part);
	}

	/**
	 * The product reference is shared with the source, but the part is a new Part built from the
	 * source's part.
	 */
	public ProductPart(ProductPart part) {
		this.iProduct = part.iProduct;
		this.iID = part.iID;
		this.iPart = new Part(part.getPart());
	}
	
	/**
	 * @return the id
	 */
	@Override
	@Id
	@Type(type="string")
	public String getId() {
		return this.iID;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(final String id) {
		this.iID = id;
	}

	/**
	 * 
	 * @return product for this part
	 */
	@Override
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="product_id", nullable=false, updatable=false, insertable=false)
	public Product getProduct() {
		// The column is neither inserted nor updated from this side. The product_id value comes
		// from the join column on Product.getParts.
		return this.iProduct;
	}

	/**
	 * sets product for part
	 * 
	 * @param p
	 *            product
	 */
	public void setProduct(final Product p) {
		if (p == null)
			throw new IllegalArgumentException(
					"ProductPart.product cannot be null");
		this.iProduct = p;
	}

	/**
	 * returns product part
	 * 
	 * @return product part
	 */
	@Override
	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="part_id", nullable=false)
	@Valid
	public Part getPart() {
		return this.iPart;
	}

	/**
	 * sets product part
	 * 
	 * @param p
	 *            product part
	 */
	public void setPart(final Part p) {
		if (p == null)
			throw new IllegalArgumentException(
					"ProductPart.part cannot be null");
		this.iPart = p;
	}

	/**
	 * filters string representation of object
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer("{");
		buf.append("ProductPart: id=").append(this.getId());
		buf.append("; product=");
		buf.append(this.getProduct());
		buf.append("; part=");
		buf.append(this.getPart());
		return buf.append("}").toString();
	}

	@Override
	public void pack(Vector values, Vector<Packable> dependencies,
			PackFactory factory, IdentityProvider id) {
		
        // Keep this slot order in step with the indexes read in unpack and resolve.
        values.add(this.getClass().getSimpleName());
		values.add(id.getIdentity(this));
		
		/* Version */
		values.add( 1l );
		
		if (this.getProduct() == null)
			values.add( null );
		else {
			values.add(id.getIdentity(getProduct()));
			if (factory.isInitialized(getProduct()))
				dependencies.add(getProduct());
		}
		
		if (this.getPart() == null)
			values.add(null);
		else {
            values.add(id.getIdentity(getPart()));
            if (factory.isInitialized(getPart()))
            	dependencies.add(getPart());
		}
	}

	@Override
	public void unpack(Vector values) {
		assert(this.getClass().getSimpleName().equals(values.get(0)));
		/* 1 - unique id */
		this.setId((String) values.get(1));
		
		/* Version */
		Long version = (Long) values.get(2);
		// Only version 1 is accepted. A vector carrying 2 throws before any link is touched.
		if ( version > 1 )
			throw new RuntimeException( "Cannot unpack ProductPart of version " + version );
	}

	@Override
	public void resolve(Vector values, Hashtable<String, Packable> idMap) {
		assert(this.getClass().getSimpleName().equals(values.get(0)));
		// This assertion needs the id that unpack set. Calling resolve first makes getId() return
		// null, which fails here when assertions are on.
		assert (this.getId().equals(values.get(1)));
		
		String productID = (String) values.get(3);
		if (productID == null) {
			this.setProduct(null);
        } else {
        	Product product = (Product)idMap.get(productID);
        	// When the product is not in the map, a LazyProduct holding only the identity is
        	// linked instead.
        	if (product == null) {
                this.setProduct(new LazyProduct(productID));
        	} else {
        		this.setProduct(product);
        		// Adding the part to a loaded parts list gives the product the back-reference that
        		// Product.pack asserts.
        		if (LazyPacker.get().isInitialized(product.getParts()))
        			product.getParts().add(this);
        	}
        }
		String partID = (String) values.get(4);
		if (partID == null)
			this.setPart(new LazyPart(partID));
		else {
			// The part is looked up the same way, with a LazyPart used when the map lacks it.
			Part part = (Part) idMap.get(partID);
			if (part == null)
				this.setPart(new LazyPart(partID));
			else
				this.setPart(part);
		}
	}
	
}
