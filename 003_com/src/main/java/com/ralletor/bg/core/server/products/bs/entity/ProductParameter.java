/*
 * Stores a named string parameter with optional type info that belongs to one Product, and
 * converts it to and from a positional argument list for packing. pack fills the list, unpack
 * restores id, name, value and type info, and resolve sets the owning Product from a dependency
 * map keyed by identity. Because the slot numbers are shared, any change to pack's order must be
 * mirrored in unpack and resolve.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Map;

/**
 * product parameter
 */
@Entity
@Table(name="BSProductParameter")
public class ProductParameter extends Parameter {

	private static final long serialVersionUID = 2L;

    /**
     * The owning Product. It is assigned through setProduct, by resolve, or by
     * Product.addParameter and Product.pack, which both call setProduct with the product itself.
     */
    private Product iProduct = null;
	
	protected ProductParameter() {
	    // protected constructor for JPA only
	}

    public ProductParameter(final String name, final String value) {
        super(name, value);
    }

    public ProductParameter(final String name, final String value, final AT_ITypeInfo typeInfo) {
        super(name, value, typeInfo);
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Pid", nullable = false)
    public Product getProduct() {
        return iProduct;
    }

    public void setProduct(final Product product) {
        iProduct = product;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("ProductParameter: id=").append(getId());
        sb.append("; name=").append(getName());
        sb.append("; value=").append(getValue());
        sb.append("; product=");
        sb.append(getProduct());

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void pack(final List<Object> args, final List<Packable> dependentPackables, final PackFactory packFactory,
            final IdentityProvider identityProvider) {
            args.add(this.getClass().getSimpleName());
            args.add(identityProvider.getIdentity(this));
            // This version number gates reading. unpack throws above 2 and reads slot 6 only when
            // the version is at least 2.
            args.add(Long.valueOf(2));
            args.add(getName());
            args.add(getValue());
            // Slot 5 carries only the product's identity. The product object is added to the
            // dependents only when the pack factory says it is initialized.
            if (iProduct == null) {
                args.add(null);
            } else {
                args.add(identityProvider.getIdentity(iProduct));
                if (packFactory.isInitialized(iProduct)) {
                    dependentPackables.add(iProduct);
                }
            }
            // Type info goes last, in slot 6, which was added with version 2.
            args.add(getTypeInfo()); // version 2
    }

    @Override
    public void unpack(final List<Object> args) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        setId((String) args.get(1));
        final Long version = (Long) args.get(2);
        // For example, a version 1 record skips the type info read, and a version 5 record is
        // rejected here.
        if (version > Long.valueOf(2)) {
            throw new RuntimeException("Cannot unpack ProductParameter of version " + version);
        }
        setName((String) args.get(3));
        setValue((String) args.get(4));
        if (version > Long.valueOf(1)) {
            setTypeInfo((AT_ITypeInfo) args.get(6));
        }
    }

    @Override
    public void resolve(final List<Object> args, final Map<String, Packable> dependencies) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        // The product link lives in slot 5, which unpack never reads, so it is restored only in
        // this method.
        final String prodId = (String) args.get(5);
        if (prodId == null) {
            setProduct(null);
        } else {
            Product product = (Product) dependencies.get(prodId);
            // An identity absent from the map yields a LazyProduct placeholder built from that
            // identity.
            if (product == null) {
                product = new LazyProduct(prodId);
                setProduct(product);
            } else {
                setProduct(product);
                // The parameter is added to the product's set only when LazyPacker reports that
                // set initialized, so a set that is not initialized is left unchanged.
                if (LazyPacker.get().isInitialized( (product).getParameters())) {
                    (product).getParameters().add(this);
                }
            }
        }
    }
}
