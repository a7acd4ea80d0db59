/*
 * Maps one ink of a Part to a database row, holding its colour and screening properties with size
 * and minimum limits checked by bean validation. Its ink number is not set by callers but
 * recomputed before each insert or update from the ink's position in the owning Part's ink list.
 * For packing, pack writes a flat positional list, unpack restores the plain values, and resolve
 * then links the owning Part by id. resolve reads the id that unpack set, so unpack has to run
 * first.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * Ink of a Part, mapped to a row in the {@code BSPartInk} table.
 */
@Entity
@Table(name = "BSPartInk")
public class PartInk implements Packable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Owning side of the relation to Part, stored in the non-nullable partid column; Part.addInk
	 * and Part.pack set it.
	 */
	private Part iPart = null;

	private String iID;
	private String iColorBook;
	private String iColorBookEntry;
	private String iColorName;
	private String iColorType;
	private String iColorsRGB;
	private String iColorsCMYK;
	private String iScreeningType;
	private String iScreeningFamily;
	private String iSpotFunction;
	private String iPrintingMethod;
	private Double iAngle = null;
	private Double iFrequency = null;

	/**
	 * Kept in step with the Part's list by updateInkNr, so it matches the InkNr column that Part
	 * orders its inks by; it stays 0 until that runs.
	 */
	private int iInkNr;

	@SuppressWarnings("unused")
	protected PartInk() {
	}

	/**
	 * ID, owning part and ink number are left unset here and must be filled before the ink is
	 * persisted.
	 */
	public PartInk(String aColorName, String aColorBookEntry, String aColorBook) {
		iColorName = aColorName;
		iColorBookEntry = aColorBookEntry;
		iColorBook = aColorBook;
	}

	@Override
	@Id
	@JdbcTypeCode(Types.VARCHAR)
	public String getId() {
		return iID;
	}

	@Override
	public void setId(String aID) {
		iID = aID;
	}

	public int getInkNr() {
		return iInkNr;
	}

	public void setInkNr(int aInkNr) {
		iInkNr = aInkNr;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "partid", nullable = false)
	public Part getPart() {
		return iPart;
	}

	public void setPart(Part aPart) {
		iPart = aPart;
	}

	@Size(max = 48, message = "The maximum length of the ColorBook of a PartInk is {max} characters")
	public String getColorBook() {
		return iColorBook;
	}

	public void setColorBook(String aColorBook) {
		iColorBook = aColorBook;
	}

	@Size(max = 64, message = "The maximum length of the ColorBookEntry of a PartInk is {max} characters")
	public String getColorBookEntry() {
		return iColorBookEntry;
	}

	public void setColorBookEntry(String aColorBookEntry) {
		iColorBookEntry = aColorBookEntry;
	}

	@Size(max = 64, message = "The maximum length of the ColorName of a PartInk is {max} characters")
	public String getColorName() {
		return iColorName;
	}

	public void setColorName(String aColorName) {
		iColorName = aColorName;
	}

	@Size(max = 32, message = "The maximum length of the ColorType of a PartInk is {max} characters")
	public String getColorType() {
		return iColorType;
	}

	public void setColorType(String aColorType) {
		iColorType = aColorType;
	}

	@Size(max = 20, message = "The maximum length of the ColorsRGB of a PartInk is {max} characters")
	@JdbcTypeCode(Types.VARCHAR)
	public String getColorsRGB() {
		return iColorsRGB;
	}

	public void setColorsRGB(String aColorsRGB) {
		iColorsRGB = aColorsRGB;
	}

	@Size(max = 28, message = "The maximum length of the ColorsCMYK of a PartInk is {max} characters")
	@JdbcTypeCode(Types.VARCHAR)
	public String getColorsCMYK() {
		return iColorsCMYK;
	}

	public void setColorsCMYK(String aColorsCMYK) {
		iColorsCMYK = aColorsCMYK;
	}

	@Size(max = 20, message = "The maximum length of the ScreeningType of a PartInk is {max} characters")
	public String getScreeningType() {
		return iScreeningType;
	}

	public void setScreeningType(String aScreeningType) {
		iScreeningType = aScreeningType;
	}

	@Size(max = 20, message = "The maximum length of the ScreeningFamily of a PartInk is {max} characters")
	public String getScreeningFamily() {
		return iScreeningFamily;
	}

	public void setScreeningFamily(String aScreeningFamily) {
		iScreeningFamily = aScreeningFamily;
	}

	@Size(max = 20, message = "The maximum length of the SpotFunction of a PartInk is {max} characters")
	public String getSpotFunction() {
		return iSpotFunction;
	}

	public void setSpotFunction(String aSpotFunction) {
		iSpotFunction = aSpotFunction;
	}

	@Size(max = 40, message = "The maximum length of the PrintingMethod of a PartInk is {max} characters")
	public String getPrintingMethod() {
		return iPrintingMethod;
	}

	public void setPrintingMethod(String aPrintingMethod) {
		iPrintingMethod = aPrintingMethod;
	}

	@Min(value = 0, message = "The angle must be larger or equal to 0")
	public Double getAngle() {
		return iAngle;
	}

	public void setAngle(Double aAngle) {
		iAngle = aAngle;
	}

	@Min(value = 0, message = "The frequency must be larger or equal to 0")
	public Double getFrequency() {
		return iFrequency;
	}

	public void setFrequency(Double aFrequency) {
		iFrequency = aFrequency;
	}

	@PrePersist
	@PreUpdate
	@SuppressWarnings("unused")
	private void updateInkNr() {
		// With no owning part the previous number is kept. indexOf finds this ink by equals, which
		// this class does not override, so it matches by identity. For example, in a list [a, b,
		// c], ink c gets 2, and an ink missing from its part's list gets -1.
		if (iPart != null) {
			List<PartInk> inks = iPart.getInks();
			iInkNr = inks.indexOf(this);
		}
	}

	@Override
	public String toString() {
		return "PartInk [iID=" + iID + ", iColorBook=" + iColorBook + ", iColorBookEntry=" + iColorBookEntry
				+ ", iColorName=" + iColorName + ", iColorType=" + iColorType + ", iColorsRGB=" + iColorsRGB
				+ ", iColorsCMYK=" + iColorsCMYK + ", iScreeningType=" + iScreeningType + ", iScreeningFamily="
				+ iScreeningFamily + ", iSpotFunction=" + iSpotFunction + ", iPrintingMethod=" + iPrintingMethod
				+ ", iAngle=" + iAngle + ", iFrequency=" + iFrequency + "]";
	}

	// Packable support
	@Override
	public void pack(List<Object> aStorage, List<Packable> aCascade, PackFactory aPackFactory,
			IdentityProvider aIdentityProvider)
	{
		// Entries 0 to 2 are the class name, identity and version; unpack and resolve assert the
		// class name and read the version from entry 2.
		aStorage.add(getClass().getSimpleName());
		aStorage.add(aIdentityProvider.getIdentity(this));
		// version
		aStorage.add(Long.valueOf(1));

		// Entry 3 is the part's identity or null. Only resolve reads it, because the Part object
		// may not exist until every packed object has been unpacked.
		if (getPart() == null)
			aStorage.add(null);
		else {
			aStorage.add(aIdentityProvider.getIdentity(getPart()));
			// item relation, cascade if initialized
			if (aPackFactory.isInitialized(getPart()))
				aCascade.add(getPart());
		}

		// These twelve values fill indexes 4 to 15, and unpack reads them back in exactly this
		// order, so adding or reordering a value here changes where unpack finds each field.
		aStorage.add(iColorBook);
		aStorage.add(iColorBookEntry);
		aStorage.add(iColorName);
		aStorage.add(iColorType);
		aStorage.add(iColorsRGB);
		aStorage.add(iColorsCMYK);
		aStorage.add(iScreeningType);
		aStorage.add(iScreeningFamily);
		aStorage.add(iSpotFunction);
		aStorage.add(iPrintingMethod);
		aStorage.add(iAngle);
		aStorage.add(iFrequency);
	}

	@Override
	public void unpack(List<Object> aStorage) {
		assert (getClass().getSimpleName().equals(aStorage.get(0)));

		setId((String) aStorage.get(1));
		Long version = (Long) aStorage.get(2);
		// Only version 1 can be read; any higher version throws instead of guessing at a layout.
		if (version > 1)
			throw new RuntimeException("Cannot unpack PartInk of version " + version);
		// Starts at 4 to skip the part identity at index 3, which resolve handles.
		int i = 4;
		iColorBook = (String) aStorage.get(i++);
		iColorBookEntry = (String) aStorage.get(i++);
		iColorName = (String) aStorage.get(i++);
		iColorType = (String) aStorage.get(i++);
		iColorsRGB = (String) aStorage.get(i++);
		iColorsCMYK = (String) aStorage.get(i++);
		iScreeningType = (String) aStorage.get(i++);
		iScreeningFamily = (String) aStorage.get(i++);
		iSpotFunction = (String) aStorage.get(i++);
		iPrintingMethod = (String) aStorage.get(i++);
		iAngle = (Double) aStorage.get(i++);
		iFrequency = (Double) aStorage.get(i);
	}

	@Override
	public void resolve(List<Object> aStorage, Map<String, Packable> aContextMap) {
		assert (getClass().getSimpleName().equals(aStorage.get(0)));
		assert (getId().equals(aStorage.get(1)));

		String partId = (String) aStorage.get(3);
		if (partId == null) {
			// PartInk should have a non-null Part
			setPart(new LazyPart(partId));
		} else {
			Part part = (Part) aContextMap.get(partId);
			// A part missing from the context map, whether because it was not unpacked in this
			// batch or because no id was stored, is replaced by a LazyPart placeholder carrying
			// the stored id.
			if (part == null) {
				setPart(new LazyPart(partId));
			} else {
				setPart(part);
				// A Part unpacked with the Eager marker starts with an empty ArrayList. When the
				// packer treats that list as initialized, each resolved ink appends itself here,
				// so the list is rebuilt in the order resolve is called.
				if (LazyPacker.get().isInitialized(part.getInks())) {
					// so we want to keep the entire object graph if this
					// PartInk is part of an initialized collection
					part.getInks().add(this);
				}
			}
		}
		// item relation, see Part cascading
	}

}
