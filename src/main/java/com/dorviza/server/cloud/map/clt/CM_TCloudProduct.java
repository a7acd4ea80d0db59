package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.products.bs.entity.IdentityProvider;
import com.ralletor.bg.core.server.products.bs.entity.PackFactory;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.Set;

/**
 * A Product that also carries its cloud node ids, cloud path, location, customer node id and cloud
 * modification date.
 */
public class CM_TCloudProduct extends Product {
	private static final long serialVersionUID = 1L;

	private String iNodeID;
	private String iCADNodeID;
	private String iCloudPath;
	private String iLocation;
	private String iCustomerNodeID;
	private Date iCloudModificationDate;

	/**
	 * Constructor.
	 */
	public CM_TCloudProduct() {
		super();
	}

	/**
	 * Constructor.
	 * @param aProdId
	 * @param aProdName
	 */
	public CM_TCloudProduct(String aProdId, String aProdName) {
		super(aProdId, aProdName);
	}

	/**
	 * Get node id for this product in the cloud
	 * @return node id
	 */
	public String getNodeID() {
		return iNodeID;
	}

	/**
	 * Set node id for this product in the cloud
	 * @param aNodeID
	 */
	public void setNodeID(String aNodeID) {
		iNodeID = aNodeID;
	}

	/**
	 * Get CAD node-id for this product in the cloud
	 * @return CAD node id
	 */
	public String getCADNodeID() {
		return iCADNodeID;
	}

	/**
	 * Set CAD node-id for this product in the cloud
	 * @param aCADNodeID
	 */
	public void setCADNodeID(String aCADNodeID) {
		iCADNodeID = aCADNodeID;
	}

	/**
	 * Get cloud path
	 * @return path
	 */
	public String getCloudPath() {
		return iCloudPath;
	}

	/**
	 * Set cloud path
	 * @param aCloudPath
	 */
	public void setCloudPath(String aCloudPath) {
		iCloudPath = aCloudPath;
	}

	/**
	 * Get location
	 * @return location
	 */
	public String getLocation() {
		return iLocation;
	}

	/**
	 * Set location
	 * @param aLocation
	 */
	public void setLocation(String aLocation) {
		iLocation = aLocation;
	}

	/**
	 * Get customer node-id
	 * @return customer node id
	 */
	public String getCustomerNodeID() {
		return iCustomerNodeID;
	}

	/**
	 * Set customer node id
	 * @param aCustomerNodeID
	 */
	public void setCustomerNodeID(String aCustomerNodeID) {
		iCustomerNodeID = aCustomerNodeID;
	}

	/**
	 * Get cloud modification date
	 * @return modification date
	 */
	public Date getCloudModificationDate() {
		return iCloudModificationDate;
	}

	/**
	 * Set cloud modification date
	 * @param aCloudModificationDate
	 */
	public void setCloudModificationDate(Date aCloudModificationDate) {
		iCloudModificationDate = aCloudModificationDate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("Product: ");
		sb.append("id=").append(getId());
		sb.append("; cusid=").append(getCusid());
		sb.append("; prodid=").append(getProdid());
		sb.append("; name=").append(getName());
		sb.append("; cusref=").append(getCusref());
		sb.append("; descr=").append(getDescr());
		sb.append("; location=").append(getLocation());
		sb.append("; locationcategory=").append(getLocationCategory());
		sb.append("; customField1=").append(getCategory1());
		Set<ProductParameter> iParams = getParameters();
		// getParameters and getParts must return non-null collections; an empty one just omits the
		// label.
		if (iParams.size() > 0) {
			sb.append("; parameters=");
		}
		for (ProductParameter parm: iParams) {
			sb.append(" ").append(parm.getName()).append("=").append(parm.getValue());
		}

		List<ProductPart> iPParts = getParts();
		// The part count is written before the parts, e.g. "; number of parts: 2" followed by two
		// "; part=" sections.
		sb.append("; number of parts: " + iPParts.size());
		
		for (ProductPart pp: iPParts) {
			// Every part of this product must be a CM_TCloudPart, or this cast throws
			// ClassCastException while building the string.
			CM_TCloudPart part = (CM_TCloudPart) pp.getPart();
			sb.append("; part=").append(part.toString());
			Set<PartParameter> iParts = pp.getPart().getParameters();
			if (iParts.size() > 0) {
				sb.append("; part parameters=");
			}
			for (PartParameter parp: iParts) {
				sb.append(" ").append(parp.getName()).append("=").append(parp.getValue());
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/*
	 * Packs as the base class does, but with the plain Product type name.
	 */
	@Override
	public void pack(@SuppressWarnings("rawtypes") Vector addTo, Vector<Packable> aFinalStage, PackFactory aFactory, IdentityProvider aIdPvdr) {
		super.pack(addTo, aFinalStage, aFactory, aIdPvdr);
		// Overwrites element 0 with "Product", so the packed form reads as a plain Product.
		// super.pack must have added at least one element.
		addTo.set(0, Product.class.getSimpleName());
	}

}
