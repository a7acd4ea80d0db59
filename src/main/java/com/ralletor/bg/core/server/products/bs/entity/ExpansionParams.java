/*
 * JPA entity holding the CSV expansion settings for one product usage and product part, and
 * packing itself into EntityBag rows. pack writes version 1, the scalar fields and the identities
 * of the usage and part, and passes each reference on as a dependency only when the PackFactory
 * reports it loaded. unpack restores the scalars from fixed slots; resolve then links the usage
 * and part from the bag's identity table, or substitutes lazy placeholders carrying just the id.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Type;

/**
 * This entity class represents the expansionparams information within the
 * product children within the BS table
 */
@Entity
@Table(name = "BSExpansionParams")
public class ExpansionParams implements Serializable, Packable {

	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by name through EnumType.STRING and packed as the name string.
	 */
	public enum FieldSeparator {
		AUTO, COMMA, SEMICOLON, SPACE, TAB;
	}

	private String iID;

	private ProductPart iProductPart;
	private ProductUsage iProductUsage;
	private String iCSVURL;
	private String iCSVEncoding;
	private FieldSeparator iFieldSeparator;
	private boolean iUseEmptyLines;
	private boolean iUseHeaderFile;
	private String iHeaderURL;
	private String iImgPath;
	private Integer iCounter;

	/**
	 * Standard empty constructor
	 */
	protected ExpansionParams() {
	}

	/**
	 * @param aProductPart
	 */
	public ExpansionParams(ProductPart aProductPart) {
		// Goes through the setter, so a null part throws IllegalArgumentException.
		setProductPart(aProductPart);
	}

	/**
	 * @param aProductUsage
	 * @param aProductPart
	 */
	public ExpansionParams(ProductUsage aProductUsage,
			ProductPart aProductPart) {
		setProductUsage(aProductUsage);
		setProductPart(aProductPart);
	}

	/**
	 * The cloning constructor
	 * 
	 * @param other
	 */
	public ExpansionParams(ExpansionParams other) {
		// Shares the usage with other but copies the part through ProductPart's copy constructor;
		// fields are assigned directly, bypassing the setters' null checks.
		iProductUsage = other.iProductUsage;
		iID = other.iID;
		iProductPart = new ProductPart(other.getProductPart());
		iCSVURL = other.iCSVURL;
		iCSVEncoding = other.iCSVEncoding;
		iFieldSeparator = other.iFieldSeparator;
		iUseEmptyLines = other.iUseEmptyLines;
		iUseHeaderFile = other.iUseHeaderFile;
		iHeaderURL = other.iHeaderURL;
		iImgPath = other.iImgPath;
		iCounter = other.iCounter;
	}

	@Override
	@Id
	@Type(type = "string")
	public String getId() {
		return iID;
	}

	@Override
	public void setId(String aValue) {
		iID = aValue;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pu_id", nullable = false)
	public ProductUsage getProductUsage() {
		return iProductUsage;
	}

	public void setProductUsage(ProductUsage aProductUsage) {
		// Matches the non-nullable pu_id join column by rejecting null.
		if (aProductUsage == null)
			throw new IllegalArgumentException(
					"ExpansionParams.productusage cannot be null");
		iProductUsage = aProductUsage;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pp_id", nullable = false)
	@Valid
	public ProductPart getProductPart() {
		return iProductPart;
	}

	public void setProductPart(ProductPart aProductPart) {
		if (aProductPart == null)
			throw new IllegalArgumentException(
					"ExpansionParams.productpart cannot be null");
		iProductPart = aProductPart;
	}

	@Size(max = 256, message = "The maximum length of the CSVURL of an ExpansionParam is {max} characters")
	public String getCSVURL() {
		return iCSVURL;
	}

	public void setCSVURL(String aCSVURL) {
		iCSVURL = aCSVURL;
	}

	@Size(max = 256, message = "The maximum length of the CSVEncoding of an ExpansionParam is {max} characters")
	public String getCSVEncoding() {
		return iCSVEncoding;
	}

	public void setCSVEncoding(String aCSVEncoding) {
		iCSVEncoding = aCSVEncoding;
	}

	@Enumerated(EnumType.STRING)
	public FieldSeparator getFieldSeparator() {
		return iFieldSeparator;
	}

	public void setFieldSeparator(FieldSeparator aFieldSeparator) {
		this.iFieldSeparator = aFieldSeparator;
	}

	public boolean isUseEmptyLines() {
		return iUseEmptyLines;
	}

	public void setUseEmptyLines(boolean aUseEmptyLines) {
		iUseEmptyLines = aUseEmptyLines;
	}

	public boolean isUseHeaderFile() {
		return iUseHeaderFile;
	}

	public void setUseHeaderFile(boolean aUseHeaderFile) {
		iUseHeaderFile = aUseHeaderFile;
	}

	@Size(max = 256, message = "The maximum length of the HeaderURL of an ExpansionParam is {max} characters")
	public String getHeaderURL() {
		return iHeaderURL;
	}

	public void setHeaderURL(String aHeaderURL) {
		iHeaderURL = aHeaderURL;
	}

	@Size(max = 256, message = "The maximum length of the ImgPath of an ExpansionParam is {max} characters")
	public String getImgPath() {
		return iImgPath;
	}

	public void setImgPath(String aImgPath) {
		iImgPath = aImgPath;
	}

	public Integer getCounter() {
		return iCounter;
	}

	public void setCounter(Integer aCounter) {
		iCounter = aCounter;
	}

	@Override
	public String toString() {
		return "ExpansionParams [iID=" + iID + ", iProductPart="
				+ iProductPart + ", iProductUsage=" + iProductUsage
				+ ", iCSVURL=" + iCSVURL + ", iCSVEncoding=" + iCSVEncoding
				+ ", iFieldSeparator=" + iFieldSeparator + ", iUseEmptyLines="
				+ iUseEmptyLines + ", iUseHeaderFile=" + iUseHeaderFile
				+ ", iHeaderURL=" + iHeaderURL + ", iImgPath=" + iImgPath
				+ ", iCounter=" + iCounter + "]";
	}

	/**
	 * Row layout: 0 class name, 1 identity, 2 version, 3 CSVURL, 4 encoding, 5 separator name or
	 * null, 6 and 7 the two flags, 8 header URL, 9 image path, 10 counter, 11 usage identity, 12
	 * part identity; unpack and resolve read these same slots.
	 */
	public void pack(Vector v, Vector<Packable> deps, PackFactory factory,
			IdentityProvider identities) {
		v.add(this.getClass().getSimpleName());
		v.add(identities.getIdentity(this));
		v.add(1L);
		v.add(getCSVURL());
		v.add(getCSVEncoding());
		if (getFieldSeparator() == null)
			v.add(null);
		else
			v.add(getFieldSeparator().name());
		v.add(isUseEmptyLines());
		v.add(isUseHeaderFile());
		v.add(getHeaderURL());
		v.add(getImgPath());
		v.add(getCounter());
		if (getProductUsage() == null)
			v.add(null);
		else {
			v.add(identities.getIdentity(getProductUsage()));
			// An unloaded reference is written by identity only and not added to deps; unless the
			// bag packs it from elsewhere, resolve finds no entry for it and builds a placeholder.
			if (factory.isInitialized(getProductUsage()))
				deps.add(getProductUsage());
		}
		if (getProductPart() == null)
			v.add(null);
		else {
			v.add(identities.getIdentity(getProductPart()));
			if (factory.isInitialized(getProductPart()))
				deps.add(getProductPart());
		}
	}

	public void unpack(Vector v) {
		assert getClass().getSimpleName().equals(v.get(0));
		setId((String) v.get(1));
		Long version = (Long) v.get(2);
		// Versions above 1 are rejected; slots 11 and 12 are left for resolve.
		if (version > 1)
			throw new RuntimeException(
					"Cannot unpack ExpansionParams of version " + version);
		setCSVURL((String) v.get(3));
		setCSVEncoding((String) v.get(4));
		// A null slot leaves the separator unset; a name that is not a constant makes valueOf
		// throw.
		Object o = v.get(5);
		if (o instanceof String)
			setFieldSeparator(FieldSeparator.valueOf((String) o));
		// pack always boxes these flags, so rows it wrote hold a Boolean here.
		setUseEmptyLines((Boolean) v.get(6));
		setUseHeaderFile((Boolean) v.get(7));
		setHeaderURL((String) v.get(8));
		setImgPath((String) v.get(9));
		setCounter((Integer) v.get(10));
	}

	/**
	 * Runs after every row in the bag is unpacked, when the identity table is complete.
	 */
	public void resolve(Vector v, Hashtable<String, Packable> identities) {
		assert getClass().getSimpleName().equals(v.get(0));
		assert getId().equals(v.get(1));
		String id = (String) v.get(11);
		// A null usage id sets the field directly, since setProductUsage rejects null.
		if (id == null)
			this.iProductUsage = null;
		else {
			ProductUsage usage = (ProductUsage) identities.get(id);
			if (usage == null) {
				setProductUsage(new LazyProductUsage(id));
			} else {
				setProductUsage(usage);
				// The usage's expansion-params collection gains this object only when LazyPacker
				// reports that collection initialized; otherwise it is left untouched.
				if (LazyPacker.get().isInitialized(usage.getExpansionParams())) {
					usage.getExpansionParams().add(this);
				}
			}
		}
		id = (String) v.get(12);
		// A null part id still yields a LazyProductPart built with that null id, so the part is
		// never left null.
		if (id == null)
			setProductPart(new LazyProductPart(id));
		else {
			ProductPart part = (ProductPart) identities.get(id);
			if (part == null)
				setProductPart(new LazyProductPart(id));
			else
				setProductPart(part);
		}
	}
}
