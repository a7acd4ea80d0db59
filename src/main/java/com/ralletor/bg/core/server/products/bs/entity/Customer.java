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
	/** first contact person and e-mail address (from version 3 of the packed form) */
	private String contact1;
	private String email1;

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

	@Column(name = "Contact1")
	public String getContact1() {
		return contact1;
	}

	public void setContact1(String contact1) {
		this.contact1 = contact1;
	}

	@Column(name = "Email1")
	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	@Transient
	public BG_TURL getPrdURL() {
		return Utils.makeurl(prodloc);
	}

	public void setPrdURL(BG_TURL url) {
		this.prodloc = Utils.geturl(url);
	}

	/**
	 * Packed row: simple class name, identity, version 3, name, description, production location
	 * as a string, contact, e-mail. No dependencies are added.
	 */
	public void pack(Vector v, Vector<Packable> deps, PackFactory factory,
			IdentityProvider identities) {
		v.add(this.getClass().getSimpleName());
		v.add(identities.getIdentity(this));
		v.add(3L);
		v.add(getName());
		v.add(getDescr());
		v.add(getPrdloc());
		v.add(getContact1());
		v.add(getEmail1());
	}

	public void unpack(Vector v) {
		assert getClass().getSimpleName().equals(v.get(0));
		int offset = 1;
		id = (String) v.get(offset++);
		// Version 1 rows held a BG_TURL in the production location slot, later versions the string.
		// Any other version throws.
		Long version = (Long) v.get(offset++);
		if (version != 3L && version != 2L && version != 1L)
			throw new RuntimeException("Cannot unpack Customer of version "
					+ version);
		name = (String) v.get(offset++);
		descr = (String) v.get(offset++);
		if (version == 1L)
			prodloc = Utils.geturl((BG_TURL) v.get(offset++));
		else
			prodloc = (String) v.get(offset++);
		// contact and e-mail, present from version 3 on
		if (version >= 3L) {
			contact1 = (String) v.get(offset++);
			email1 = (String) v.get(offset++);
		}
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
