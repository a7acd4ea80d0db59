/*
 * Maps an order material (name, description, thickness, weight, creation and modification dates)
 * to BSOrderMaterial and converts it to and from a positional list. pack always writes the current
 * layout, version 3. unpack accepts any version up to 3 and reads only the entries that version
 * carried. resolve has no references to rebuild and only checks the header entries.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * tables: BSOrderMaterial
 *
 */
@Entity
@Table(name = "BSOrderMaterial")
public class OrderMaterial implements Serializable, Packable,External {
	
	public OrderMaterial() {
		// empty
	}
	
	public OrderMaterial(String aID, String aName) {
		id = aID;
		name = aName;
	}

	@Override
	@Id
	@Column(name = "ID")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String aId) {
		id = aId;
	}


	private static final long serialVersionUID = 3L;

	private String id;
	private String name;
	private String description;
	private Double thickness;
	private Double weight;
	private Date created;
	private Date modified;

	public String getName() {
		return name;
	}

	public void setName(final String aName) {
		name = aName;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(final String aDescription) {
		description = aDescription;
	}
	
	public Double getThickness() {
		return thickness;
	}

	public void setThickness(final Double aThickness) {
		thickness = aThickness;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(final Double aWeight) {
		weight = aWeight;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(final Date aCreated) {
		created = aCreated;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(final Date aModified) {
		modified = aModified;
	}

	//////////////
	// Packable //
	//////////////

	public void pack(final List<Object> aData, final List<Packable> aNeedsToBePacked, final PackFactory aPackFactory, final IdentityProvider aIdProvider) {
		// Layout: 0 class name, 1 identity, 2 version 3, then name, description, thickness, weight
		// and the two dates at indexes 3 to 8; no related objects are queued, so aNeedsToBePacked
		// is left untouched.
		aData.add(getClass().getSimpleName());
		aData.add(aIdProvider.getIdentity(this));
		aData.add(3L);

		aData.add(getName());
		aData.add(description);
		aData.add(thickness);
		aData.add(weight);
		aData.add(Utils.plain(created));
		aData.add(Utils.plain(modified));
	}

	public void unpack(final List<Object> aData) {
		assert getClass().getSimpleName().equals(aData.get(0));
		// The index advances entry by entry so the version checks below can skip absent fields: a
		// version-2 list holds the name at 3 and the description at 4 and stops there, leaving
		// thickness, weight and both dates unchanged.
		int index = 1;
		id = (String) aData.get(index++);
		final Long version = (Long) aData.get(index++);
		if (version > 3L)
			throw new RuntimeException("Cannot unpack OrderMaterial of version " + version);
		this.name = (String) aData.get(index++);
		if (version > 1L)
			description = (String) aData.get(index++);
		if (version > 2L) {
			this.thickness = (Double) aData.get(index++);
			this.weight = (Double) aData.get(index++);
			this.created = (Date) aData.get(index++);
			// The last read does not advance the index because nothing follows it.
			this.modified = (Date) aData.get(index);
		}

	}

	public void resolve(final List<Object> aData, final Map<String, Packable> aObjectsAlreadyUnpacked) {
		assert getClass().getSimpleName().equals(aData.get(0));
		assert getId().equals(aData.get(1));
	}

}
