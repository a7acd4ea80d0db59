/*
 * Holds per-part settings for reading CSV data (source URL, encoding, field separator, empty-line
 * and header handling, header URL, image path and a counter) and links each set to one product
 * usage and one product part, both required by their setters and join columns. Because @Id sits on
 * a getter, JPA reads and writes every column through the getter/setter pairs, so the Size limits
 * and the Enumerated mapping placed on getters are what take effect. pack flattens the object into
 * a positional list. unpack restores the scalar fields from indexes 0 to 10, and resolve, called
 * afterwards, rebuilds the two references from indexes 11 and 12.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * tables: BSExpansionParams
 *
 */
@Entity
@Table(name = "BSExpansionParams")
public class ExpansionParams implements Serializable, Packable {
	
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
	
	/// constructors ///

	protected ExpansionParams() {
		/* empty */
	}

	/**
	 * The part goes through the null-checking setter, but the usage stays unset, so the non-null
	 * pu_id column still has to be filled before persisting.
	 */
	public ExpansionParams(final ProductPart aProductpart) {
		setProductPart(aProductpart);
	}

	/**
	 * Both references pass through null-checking setters, so a null for either argument throws
	 * IllegalArgumentException during construction.
	 */
	public ExpansionParams(final ProductUsage aProductusage, final ProductPart aProductpart) {
		setProductUsage(aProductusage);
		setProductPart(aProductpart);
	}
	
	/// copy constructor ///
	
	public ExpansionParams(final ExpansionParams aExpansionparams) {
		// The usage reference and id are taken over as they are, while the part is built anew
		// through ProductPart's copy constructor, so copy and source share the usage but hold
		// different part instances.
		iProductUsage = aExpansionparams.iProductUsage;
		iID = aExpansionparams.iID;
		iProductPart = new ProductPart(aExpansionparams.getProductPart());
	}
	
	/// permanent ///
	
	private String iID;
	private static final long serialVersionUID = 1L;
	private ProductUsage iProductUsage;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pu_id", nullable = false)
	public ProductUsage getProductUsage() {
		return iProductUsage;
	}

	/**
	 * resolve writes the field directly for a null packed id because this check would throw.
	 */
	public void setProductUsage(ProductUsage aProductUsage) {
		if (aProductUsage == null)
			throw new IllegalArgumentException("ExpansionParams.productusage cannot be null");
		iProductUsage = aProductUsage;
	}

	private ProductPart iProductPart;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pp_id", nullable = false)
	@Valid
	public ProductPart getProductPart() {
		return iProductPart;
	}

	public void setProductPart(ProductPart aProductPart) {
		if (aProductPart == null)
			throw new IllegalArgumentException("ExpansionParams.productpart cannot be null");
		iProductPart = aProductPart;
	}
	
	private String iCSVURL;

	@Size(max = 256, message = "The maximum length of the CSVURL of an ExpansionParam is {max} characters")
	public String getCSVURL() {
		return iCSVURL;
	}

	public void setCSVURL(final String aCsvUrl) {
		iCSVURL = aCsvUrl;
	}
	
	private String iCSVEncoding;
	
	@Size(max = 256, message = "The maximum length of the CSVEncoding of an ExpansionParam is {max} characters")
	public String getCSVEncoding() {
		return iCSVEncoding;
	}

	public void setCSVEncoding(final String aCsvEncoding) {
		iCSVEncoding = aCsvEncoding;
	}

	public static enum FieldSeparator {
		AUTO, COMMA, SEMICOLON, SPACE, TAB;
	}

	private FieldSeparator iFieldSeparator;

	/**
	 * Stored as the constant's name, so renaming or removing a constant leaves rows and packed
	 * data holding the old name unreadable; unpack turns the name back with valueOf.
	 */
	@Enumerated(EnumType.STRING)
	public FieldSeparator getFieldSeparator() {
		return iFieldSeparator;
	}

	public void setFieldSeparator(final FieldSeparator aFieldSeparator) {
		iFieldSeparator = aFieldSeparator;
	}
	
	private boolean iUseEmptyLines;
	
	public boolean isUseEmptyLines() {
		return iUseEmptyLines;
	}

	public void setUseEmptyLines(final boolean aUseEmptyLines) {
		iUseEmptyLines = aUseEmptyLines;
	}

	private boolean iUseHeaderFile;
	
	public boolean isUseHeaderFile() {
		return iUseHeaderFile;
	}

	public void setUseHeaderFile(boolean aUseHeaderFile) {
		iUseHeaderFile = aUseHeaderFile;
	}
	
	private String iHeaderURL;
	
	@Size(max = 256, message = "The maximum length of the HeaderURL of an ExpansionParam is {max} characters")
	public String getHeaderURL() {
		return iHeaderURL;
	}

	public void setHeaderURL(final String aHeaderUrl) {
		iHeaderURL = aHeaderUrl;
	}
	
	private String iImgPath;
	
	@Size(max = 256, message = "The maximum length of the ImgPath of an ExpansionParam is {max} characters")
	public String getImgPath() {
		return iImgPath;
	}

	public void setImgPath(final String aImgPath) {
		iImgPath = aImgPath;
	}

	private Integer iCounter;

	public Integer getCounter() {
		return iCounter;
	}

	public void setCounter(final Integer aCounter) {
		iCounter = aCounter;
	}

	@Override
	public String toString() {
		return "ExpansionParams [iID=" + iID + ", iProductPart=" + iProductPart + ", iProductUsage=" + iProductUsage
				+ ", iCSVURL=" + iCSVURL + ", iCSVEncoding=" + iCSVEncoding + ", iFieldSeparator=" + iFieldSeparator
				+ ", iUseEmptyLines=" + iUseEmptyLines + ", iUseHeaderFile=" + iUseHeaderFile + ", iHeaderURL="
				+ iHeaderURL + ", iImgPath=" + iImgPath + ", iCounter=" + iCounter + "]";
	}

	////// packable implementation /////
	
	@Override
	public void pack(List<Object> aData, List<Packable> aToPack, PackFactory aFactory, IdentityProvider aIdProvider) {
		// Positional layout: 0 class name, 1 identity, 2 format version 1, 3 CSV URL, 4 encoding,
		// 5 separator name or null, 6 empty-lines flag, 7 header flag, 8 header URL, 9 image path,
		// 10 counter, 11 usage identity, 12 part identity; unpack and resolve read exactly these
		// indexes, so any change here must be mirrored there and the version raised.
		aData.add(getClass().getSimpleName());
		// The identity comes from the provider, not from iID, and unpack installs whatever is
		// written here as the id.
		aData.add(aIdProvider.getIdentity(this));
		aData.add(1L);

		aData.add(getCSVURL());
		aData.add(getCSVEncoding());
		if (getFieldSeparator() == null)
			aData.add(null);
		else
			aData.add(getFieldSeparator().name());
		aData.add(isUseEmptyLines());
		aData.add(isUseHeaderFile());
		aData.add(getHeaderURL());
		aData.add(getImgPath());
		aData.add(getCounter());

		if (getProductUsage() == null)
			aData.add(null);
		else {
			aData.add(aIdProvider.getIdentity(getProductUsage()));
			// A referenced entity is queued for packing only when the factory reports it
			// initialized; otherwise only its identity is written.
			if (aFactory.isInitialized(getProductUsage()))
				aToPack.add(getProductUsage());
		}

		if (getProductPart() == null)
			aData.add(null);
		else {
			aData.add(aIdProvider.getIdentity(getProductPart()));
			if (aFactory.isInitialized(getProductPart()))
				aToPack.add(getProductPart());
		}
	}

	@Override
	public void unpack(List<Object> aData) {
		assert getClass().getSimpleName().equals(aData.get(0));
		setId((String) aData.get(1));
		// A version above 1 is a layout this code cannot read and throws; version 1 and anything
		// lower are read with the layout below.
		final Long version = (Long) aData.get(2);
		if (version > 1L)
			throw new RuntimeException("Cannot unpack ExpansionParams of version " + version);
		
		setCSVURL((String) aData.get(3));
		setCSVEncoding((String) aData.get(4));
		final Object fieldSeparator = aData.get(5);
		// A null entry, written when no separator was set, fails the instanceof test and leaves
		// the separator unchanged; an unknown name makes valueOf throw IllegalArgumentException.
		if (fieldSeparator instanceof String) {
			setFieldSeparator(FieldSeparator.valueOf((String) fieldSeparator));
		}
		setUseEmptyLines((Boolean) aData.get(6));
		setUseHeaderFile((Boolean) aData.get(7));
		setHeaderURL((String) aData.get(8));
		setImgPath((String) aData.get(9));
		setCounter((Integer) aData.get(10));
	}

	@Override
	public void resolve(List<Object> aData, Map<String, Packable> aObjectsAlreadyUnpacked) {
		assert getClass().getSimpleName().equals(aData.get(0));
		assert getId().equals(aData.get(1));
		
		// The eleven scalar entries at 0 to 10 were consumed by unpack, so the usage id sits at 11
		// and the part id at 12.
		int index = 11;
		
		final String productUsageId = (String) aData.get(index++);
		if (productUsageId == null)
			iProductUsage = null;
		else {
			final ProductUsage productUsage = (ProductUsage) aObjectsAlreadyUnpacked.get(productUsageId);
			if (productUsage == null) {
				// A usage not found among the unpacked objects is replaced by a LazyProductUsage
				// carrying only its id.
				setProductUsage(new LazyProductUsage(productUsageId));
			} else {
				setProductUsage(productUsage);
				// This object joins the usage's expansion-params collection only when LazyPacker
				// reports that collection initialized, so both sides of the link agree without
				// touching an uninitialized collection.
				if (LazyPacker.get().isInitialized(productUsage.getExpansionParams()))
					productUsage.getExpansionParams().add(this);
			}
		}

		final String productPartID = (String) aData.get(index++);
		if (productPartID == null)
			setProductPart(new LazyProductPart(productPartID));
		else {
			final ProductPart productPart = (ProductPart) aObjectsAlreadyUnpacked.get(productPartID);
			// A part missing from the map is replaced by a LazyProductPart holding just its id.
			if (productPart == null)
				setProductPart(new LazyProductPart(productPartID));
			else
				setProductPart(productPart);
		}
	}
}
