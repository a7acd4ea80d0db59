package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table (name = "BSProductParameter")
public class ProductParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    /**
     * the product this parameter is assigned to
     */
    private Product iProduct = null;

    /**
     * Required for Hibernate
     */
    protected ProductParameter() {
    }

    /**
     * a new param with given key and value
     *
     * @param key  key
     * @param value value
     */
    public ProductParameter(String key, String value) {
        super(key, value);
    }

    public ProductParameter(String key, String value, AT_ITypeInfo typeInfo) {
        super(key, value, typeInfo);
    }

    /**
     * returns the product
     *
     * @return product
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="Pid",nullable=false)
    public Product getProduct() {
        return iProduct;
    }

    /**
     * sets the product
     *
     * @param product product
     */
    public void setProduct(Product product) {
        iProduct = product;
    }

    /**
     * filters string representation
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        buf.append("ProductParameter: id=").append(getId());
        buf.append("; name=").append(getName());
        buf.append("; value=").append(getValue());
        buf.append("; product=");
        buf.append(getProduct());
        return buf.append("}").toString();
    }

	@Override
	public void pack(Vector values, Vector<Packable> dependencies,
		PackFactory factory, IdentityProvider id) {

		values.add(getClass().getSimpleName());
		values.add(id.getIdentity(this));

		/* Version */
		values.add(2l);

		/* Name */
		values.add(getName());

		/* Value */
		values.add(getValue());

		/* attached product */
		if (iProduct == null)
			values.add(null);
		else {
			values.add(id.getIdentity(iProduct));
			if (factory.isInitialized(iProduct))
				dependencies.add(iProduct);
		}

		/* type info (version 2) */
		values.add(getTypeInfo());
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
      // Versions up to 2 are accepted. The product link is restored later in resolve.
      if (version > 2)
         throw new RuntimeException("Cannot unpack ProductParameter of version " + version);

		/* 3 - Name */
		setName((String) values.get(3));

		/* 4 - Value */
		setValue((String) values.get(4));

		/* 6 - type info, from version 2 (5, the product, is read in resolve) */
		if (version > 1)
			setTypeInfo((AT_ITypeInfo) values.get(6));

	}

	@Override
	public void resolve(Vector values, Hashtable<String, Packable> map) {
		assert(this.getClass().getSimpleName().equals(values.get(0)));

       /*
        * parameter's entity graph:
        * 0- class name
        * 1- id
        * 2- version
        * 3- name
        * 4- value
        * 5- product ID
        * 
        */
		String productID = (String) values.get(5);
		if (productID == null){
		  setProduct(null);
		}else {
			// A product not found in the map is replaced by a LazyProduct built from its ID alone.
			Product product = (Product) map.get(productID);
			if (product == null) {
			    /*
			     * we don't need to pull in the whole product be hibernate
			     */
				setProduct(new LazyProduct(productID));
			}
			else {
				setProduct(product);

				/*
				 * if the product's parameter collection is loaded, add this
				 * parameter to it
				 */
				if (LazyPacker.get().isInitialized(product.getParameters()))
					product.getParameters().add(this);
			}
		}
	}

}
