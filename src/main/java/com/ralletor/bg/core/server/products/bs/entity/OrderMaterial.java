/*
 * Order-material record mapped to table BSOrderMaterial. It can pack itself into a flat Vector and
 * unpack from one. pack writes the class simple name, an identity, the version and then the fields
 * in a fixed order. unpack reads them back in that same order, reading later fields only when the
 * stored version is high enough, so older layouts still load. resolve only checks the header.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "BSOrderMaterial")
public class OrderMaterial implements Serializable, Packable, External {

	/**
	 * Written by pack as the layout version and compared in unpack. A new field needs this raised,
	 * appended after the last field in pack, and read in unpack under a matching version check.
	 */
	private static final long serialVersionUID = 3L;

	private String id;
	private String name;
	private String description;
	private Double thickness;
	private Double weight;
	private Date created;
	private Date modified;

	public OrderMaterial() {
	}

	public OrderMaterial(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Id
	@Column(name = "ID")
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(final String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Double getThickness() {
		return thickness;
	}

	public void setThickness(Double thickness) {
		this.thickness = thickness;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	@Override
	public void pack(Vector data, Vector<Packable> objects, PackFactory factory, IdentityProvider idProvider) {
		// The order of these adds must match the reads in unpack. Index 0 holds the class name and
		// index 1 the identity, which unpack stores as the id.
		data.add( this.getClass().getSimpleName() );
		data.add( idProvider.getIdentity(this) );
		data.add( serialVersionUID );
		data.add( getName() );
		data.add( description );
		data.add(thickness);
		data.add(weight);
		data.add(Utils.plain(created));
		data.add(Utils.plain(modified));
	}

	@Override
	public void unpack(Vector data) {
		assert getClass().getSimpleName().equals( data.get(0) );
		int p = 1;
		this.id = (String)data.get(p++);
		// pack stores serialVersionUID boxed as a Long, so this cast matches what it wrote.
		Long version = (Long)data.get(p++);
		// Data written with this serialVersionUID or an older layout is accepted. A newer
		// version throws.
		if (version > serialVersionUID)
			throw new RuntimeException("Cannot unpack OrderMaterial of version "+version);
		this.name = (String)data.get(p++);
		// Version 1 data has only the name after the header, version 2 adds the description, and
		// version 3 adds four more values. Fields absent from older data keep their current
		// values.
		if (version > 1) {
			this.description = (String)data.get(p++);
		}
		if (version > 2) {
			this.thickness = (Double) data.get(p++);
			this.weight = (Double)data.get(p++);
			this.created = (Date)data.get(p++);
			this.modified = (Date)data.get(p++);
		}
	}

	@Override
	public void resolve(Vector data, Hashtable<String, Packable> packables) {
		// Nothing to resolve; only sanity checks.
		assert getClass().getSimpleName().equals( data.get(0) );
		// These checks run only when assertions are enabled.
		assert this.getId().equals(data.get(1));
	}
}
