package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.products.api.IProductPart;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.Valid;

import java.io.Serializable;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

/** A number of <code>ProductPart</code> objects are used to describe the
 * link between a <code>Part</code> and a <code>Product</code>. */
@Entity
@Table(name = "BSProductPart")
public class ProductPart implements Serializable, IProductPart, Packable {
    /**
     * Version of the packed layout written by pack and accepted by unpack. Version 2 added the
     * position at index 5.
     */
    private static final long VERSION = 2L;
    private static final long serialVersionUID = 2L;
    private String iID; // unique ID of this ProductPart Object.
    private Product iProduct;
    private Part iPart;
    private int iPosition;

    /** Empty constructor needed for Hibernate. */
    protected ProductPart() {
    }

    /** Constructor for mandatory and most common attributes. */
    public ProductPart(Product aProduct, Part aPart) {
        setProduct(aProduct);
        setPart(aPart);
    }

    /** Creates a copy of the given <code>ProductPart</code>.
     * The part is copied, nothing deeper than the part. */
    public ProductPart(ProductPart aPP) {
        // The copy keeps the same id and the same Product reference. Only the Part is a new
        // instance.
        iProduct = aPP.iProduct;
        iID = aPP.iID;
        iPart = new Part(aPP.getPart());
        iPosition = aPP.iPosition;
    }

    @Override
    @Id
    @JdbcTypeCode(Types.VARCHAR)
    public String getId() {
        return iID;
    }

    @Override
    public void setId(String aId) {
        iID = aId;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    public Product getProduct() {
        return iProduct;
    }

    /** Sets the given <code>Product</code> to be the parent product of this
     * <code>ProductPart</code>.
     * @param aProduct The parent product of this ProductPart. */
    public void setProduct(Product aProduct) {
        // Null is rejected, so the constructor always leaves a product set.
        if (aProduct == null) {
            throw new IllegalArgumentException("ProductPart.product cannot be null");
        }
        iProduct = aProduct;
    }

    @Override
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "part_id", nullable = false)
    @Valid
    public Part getPart() {
        return iPart;
    }

    /** Sets the <code>Part</code> that this <code>ProductPart</code> represents.
     * @param aPart The <code>Part</code> that is linked to this ProductPart. */
    public void setPart(Part aPart) {
        if (aPart == null) {
            throw new IllegalArgumentException("ProductPart.part cannot be null");
        }
        iPart = aPart;
    }

    /** Returns the position of this part in the list of all product parts. */
    public int getPosition() {
        return iPosition;
    }

    /** Set the Position of this Part in the list of all parts of a product. */
    public void setPosition(int aPosition) {
        iPosition = aPosition;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        builder.append("ProductPart: id=").append(getId());
        builder.append("; product=");
        builder.append(getProduct());
        builder.append("; part=");
        builder.append(getPart());
        builder.append("; Position=");
        builder.append(getPosition());
        builder.append("}");
        return builder.toString();
    }

    /**
     * Packed layout: 0 class name, 1 identity, 2 VERSION, 3 product identity, 4 part identity, 5
     * position. Only initialized associations go to aMore to be packed too; uninitialized ones
     * travel as identity only.
     */
    @Override
    public void pack(List<Object> aData, List<Packable> aMore, PackFactory aGen, IdentityProvider aIDProvider) {
        aData.add(this.getClass().getSimpleName());
        aData.add(aIDProvider.getIdentity(this));
        aData.add(VERSION);
        if (getProduct() == null) {
            aData.add(null);
        } else {
            aData.add(aIDProvider.getIdentity(getProduct()));
            if (aGen.isInitialized(getProduct())) {
                aMore.add(getProduct());
            }
        }
        if (getPart() == null) {
            aData.add(null);
        } else {
            aData.add(aIDProvider.getIdentity(getPart()));
            if (aGen.isInitialized(getPart())) {
                aMore.add(getPart());
            }
        }
        aData.add(getPosition());
    }

    @Override
    public void unpack(List<Object> aData) {
        assert this.getClass().getSimpleName().equals(aData.get(0));
        setId((String) aData.get(1));
        Long theVersion = (Long) aData.get(2);
        // Newer layouts are rejected. Older ones are read, skipping fields added after their
        // version.
        if (theVersion > VERSION) {
            throw new RuntimeException("Cannot unpack ProductPart of version " + theVersion);
        }
        // aData.get(3) used in resolve
        // aData.get(4) used in resolve
        if (theVersion > 1L) {
            // Added in version 2:
            setPosition((Integer) aData.get(5));
        }
    }

    @Override
    public void resolve(List<Object> aData, Map<String, Packable> aMap) {
        assert this.getClass().getSimpleName().equals(aData.get(0));
        assert this.getId().equals(aData.get(1));
        String theProductId = (String) aData.get(3);
        if (theProductId == null) {
            setProduct(null);
        } else {
            // A product missing from aMap is replaced by a LazyProduct that carries only its id.
            Product theProduct = (Product) aMap.get(theProductId);
            if (theProduct == null) {
                setProduct(new LazyProduct(theProductId));
            } else {
                setProduct(theProduct);
                // This object is added to the product's parts only when that collection is already
                // loaded, so a lazy collection is not forced to load here.
                if (LazyPacker.get().isInitialized(theProduct.getParts())) {
                    theProduct.getParts().add(this);
                }
            }
        }
        String thePartId = (String) aData.get(4);
        if (thePartId == null) { // Can this happen?
            setPart(new LazyPart(thePartId));
        } else  {
            Part thePart = (Part) aMap.get(thePartId);
            if (thePart == null) {
                setPart(new LazyPart(thePartId));
            } else {
                setPart(thePart);
            }
        }
    }
}
