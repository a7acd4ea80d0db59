package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "Customers")
public class Customer implements Serializable, Packable, External {

	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 2L;

	private String id;
	private String name;
	private String descr;
	private String prodloc;

	/**
	 * Standard empty constructor
	 */
	public Customer() {
	}

	/**
	 * Create a new instance
	 * @param id the customer-ID
	 * @param name the customer name
	 */
	public Customer(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Get the customer id
	 * @return the customer id
	 */
	@Id
	public String getId() {
		return id;
	}

	/**
	 * Set the customer id
	 * @param id the customer id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get the customer name
	 * @return the customer name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the customer name
	 * @param name the customer name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the description of this customer
	 * @return the description
	 */
	@Column(name = "Description")
	public String getDescr() {
		return descr;
	}

	/**
	 * Set the description of this customer
	 * @param descr the description
	 */
	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Column(name = "PrdLocation")
	public String getPrdloc() {
		return prodloc;
	}

	public void setPrdloc(String prdloc) {
		this.prodloc = prdloc;
	}

	@Transient
	public BG_TURL getPrdURL() {
		return Utils.makeurl(prodloc);
	}

	public void setPrdURL(BG_TURL url) {
		this.prodloc = Utils.geturl(url);
	}

	/**
	 * Packed row: simple class name, identity, version 2, name, description, production location
	 * as a string. No dependencies are added.
	 */
	public void pack(Vector v, Vector<Packable> deps, PackFactory factory,
			IdentityProvider identities) {
		v.add(this.getClass().getSimpleName());
		v.add(identities.getIdentity(this));
		v.add(2L);
		v.add(getName());
		v.add(getDescr());
		v.add(getPrdloc());
	}

	public void unpack(Vector v) {
		assert getClass().getSimpleName().equals(v.get(0));
		int offset = 1;
		id = (String) v.get(offset++);
		// Version 1 rows held a BG_TURL in the last slot, while version 2 rows hold the string.
		// Any other version throws.
		Long version = (Long) v.get(offset++);
		if (version != 2L && version != 1L)
			throw new RuntimeException("Cannot unpack Customer of version "
					+ version);
		name = (String) v.get(offset++);
		descr = (String) v.get(offset++);
		if (version == 1L)
			prodloc = Utils.geturl((BG_TURL) v.get(offset++));
		else
			prodloc = (String) v.get(offset++);
	}

	/**
	 * Customer holds no references, so resolving only checks that the row belongs to this
	 * instance.
	 */
	public void resolve(Vector v, Hashtable<String, Packable> identities) {
		assert getClass().getSimpleName().equals(v.get(0));
		assert getId().equals(v.get(1));
	}
}
