/*
 * Represents one ink of a Part: color book data, color values kept as strings, screening settings,
 * and optional angle and frequency. Its InkNr is overwritten from its position in the owner's ink
 * list just before each insert or update. pack writes the fields into a positional Vector with the
 * owner's id and queues a loaded owner as a dependent. unpack restores the properties, and resolve
 * links the owner and appends this ink to the owner's list when that list is loaded.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BSPartInk")
public class PartInk implements Packable, Serializable {

	/**
	 * Used as the pack format version; unpack throws for anything newer.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Owning side of Part.inks, mapped to the non-null column partid.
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
	 * Index in the owner's ink list, refreshed by updateInkNr; Part loads its inks ordered by it.
	 */
	private int iInkNr;

	/**
	 * Default constructor for hibernate
	 */
	protected PartInk() {
	}

	/**
	 * Creates an ink without an owner; Part.addInk sets it.
	 */
	public PartInk(String aColorName, String aColorBookEntry, String aColorBook) {
		iColorName = aColorName;
		iColorBookEntry = aColorBookEntry;
		iColorBook = aColorBook;
	}

	@Override
	@Id
	@Type(type = "string")
	public String getId() {
		return iID;
	}

	@Override
	public void setId(String aID) {
		this.iID = aID;
	}

	public int getInkNr() {
		return this.iInkNr;
	}

	public void setInkNr(int aNumber) {
		this.iInkNr = aNumber;
	}

	/**
	 * @return the part that owns this ink
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "partid", nullable = false)
	public Part getPart() {
		return iPart;
	}

	public void setPart(Part aPart) {
		this.iPart = aPart;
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
	@Type(type = "string")
	public String getColorsRGB() {
		return iColorsRGB;
	}

	public void setColorsRGB(String aColorsRGB) {
		iColorsRGB = aColorsRGB;
	}

	@Size(max = 28, message = "The maximum length of the ColorsCMYK of a PartInk is {max} characters")
	@Type(type = "string")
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

	/**
	 * Bean Validation treats null as valid here, so only negative values are rejected; the same
	 * holds for frequency.
	 */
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
	private void updateInkNr() {
		// Example: the third ink in the list gets InkNr 2, and an ink missing from the list gets
		// -1. Without an owner, a message is printed and the previous number is kept.
		if (iPart != null) {
			iInkNr = iPart.getInks().indexOf(this);
		} else {
			System.out.println("Unknown InkNr");
		}
	}

	@Override
	public String toString() {
		return "PartInk [iID=" + iID + ", iColorBook=" + iColorBook
				+ ", iColorBookEntry=" + iColorBookEntry + ", iColorName="
				+ iColorName + ", iColorType=" + iColorType + ", iColorsRGB="
				+ iColorsRGB + ", iColorsCMYK=" + iColorsCMYK
				+ ", iScreeningType=" + iScreeningType + ", iScreeningFamily="
				+ iScreeningFamily + ", iSpotFunction=" + iSpotFunction
				+ ", iPrintingMethod=" + iPrintingMethod + ", iAngle=" + iAngle
				+ ", iFrequency=" + iFrequency + "]";
	}

	@Override
	public void pack(Vector aToBePacked, Vector<Packable> aDependendObjects,
			PackFactory aFactory, IdentityProvider aIdGenerator) {
		// Layout: 0 class, 1 id, 2 version, 3 owner id or null, 4 to 13 the string properties in
		// field order, 14 angle, 15 frequency; InkNr is not packed.
		aToBePacked.add(getClass().getSimpleName());
		aToBePacked.add(aIdGenerator.getIdentity(this));

		aToBePacked.add(new Long(serialVersionUID));

		// Immutable
		if (this.getPart() == null) {
			aToBePacked.add(null);
		} else {
			aToBePacked.add(aIdGenerator.getIdentity(this.getPart()));
			// The owner object travels only when loaded; otherwise only its id does.
			if (aFactory.isInitialized(this.getPart())) {
				aDependendObjects.add(this.getPart());
			}
		}

		// Properties
		aToBePacked.add(iColorBook);

		aToBePacked.add(iColorBookEntry);

		aToBePacked.add(iColorName);

		aToBePacked.add(iColorType);

		aToBePacked.add(iColorsRGB);

		aToBePacked.add(iColorsCMYK);

		aToBePacked.add(iScreeningType);

		aToBePacked.add(iScreeningFamily);

		aToBePacked.add(iSpotFunction);

		aToBePacked.add(iPrintingMethod);

		aToBePacked.add(iAngle);

		aToBePacked.add(iFrequency);
	}

	@Override
	public void unpack(Vector aPackResult) {
		assert this.getClass().getSimpleName().equals(aPackResult.get(0));
		this.setId((String) aPackResult.get(1));

		int i = 2;
		Long version = (Long) aPackResult.get(i++);
		// The version must be a Long; anything newer throws.
		if (version > serialVersionUID) {
			throw new RuntimeException("Cannot unpack " + "PartInk"
					+ " of version " + version);
		}

		// Immutable: part id, handled in resolve
		i++;

		// Properties
		iColorBook = (String) aPackResult.get(i++);
		iColorBookEntry = (String) aPackResult.get(i++);
		iColorName = (String) aPackResult.get(i++);
		iColorType = (String) aPackResult.get(i++);
		iColorsRGB = (String) aPackResult.get(i++);
		iColorsCMYK = (String) aPackResult.get(i++);
		iScreeningType = (String) aPackResult.get(i++);
		iScreeningFamily = (String) aPackResult.get(i++);
		iSpotFunction = (String) aPackResult.get(i++);
		iPrintingMethod = (String) aPackResult.get(i++);
		// These slots must hold a Double or null, or the cast fails.
		iAngle = (Double) aPackResult.get(i++);
		iFrequency = (Double) aPackResult.get(i++);
	}

	@Override
	public void resolve(Vector aUnpackedData,
			Hashtable<String, Packable> aIdentities) {
		assert this.getClass().getSimpleName().equals(aUnpackedData.get(0));
		assert this.getId().equals(aUnpackedData.get(1));

		// Slot 3 holds the owner id written by pack.
		String inkOwnerId = (String) aUnpackedData.get(3);
		if (inkOwnerId == null) {
			this.setPart(new LazyPart(inkOwnerId));
		} else {
			// The owner is looked up among objects from the same pack; if it is absent, a LazyPart
			// carries just its id.
			Part inkOwner = (Part) aIdentities.get(inkOwnerId);
			if (inkOwner == null) {
				this.setPart(new LazyPart(inkOwnerId));
			} else {
				this.setPart(inkOwner);

				// Appended only when the owner's list is loaded, so that list ends up in resolve
				// order.
				if (LazyPacker.get().isInitialized(inkOwner.getInks())) {
					inkOwner.getInks().add(this);
				}
			}
		}
	}
}
