/*
 * Maps a customer to the Customers table and converts it to and from a flat list of values for
 * EntityBag. pack writes a fixed order (simple class name, identity, format version, then the
 * fields) and unpack reads that same order back by index. The product location is stored as a
 * string, while getPrdURL and setPrdURL convert it to and from a BG_TURL.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Entity
@Table(name = "Customers")
public class Customer implements Serializable, Packable, External {
	
    /**
     * Also written by pack as the format version; unpack rejects anything newer and branches on
     * older values, so raising it requires a matching branch in unpack.
     */
    private static final long serialVersionUID = 3L;

    private String id = null;
	
    private String name = null;
    
    private String descr = null;
    
    private String prodloc = null;
	
	private String contact1;
	
	private String email1;

	public Customer() {}

	public Customer(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	@Override
	@Id
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	
	@Column(name = "Description")	
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	@Column(name = "PrdLocation")	
	public String getPrdloc() {
		return prodloc;
	}
	public void setPrdloc(String prodloc) {
		this.prodloc = prodloc;
	}

	public String getContact1() {
		return contact1;
	}
	public void setContact1(String contact1) {
		this.contact1 = contact1;
	}
	
	public String getEmail1() {
		return email1;
	}
	public void setEmail1(String email1) {
		this.email1 = email1;
	}
	
	/**
	 * Derived from prodloc on each call and marked Transient, so it maps to no column of its own.
	 */
	@Transient
	public BG_TURL getPrdURL() {
		return Utils.makeurl(prodloc);
	}
	public void setPrdURL(BG_TURL prdURL) {
		prodloc = Utils.geturl(prdURL);
	}
	
	// Packable implementation
	public void pack(List<Object> kibble, List<Packable> deps, PackFactory factory, IdentityProvider idp) {
    	// Slot 0 must be the simple class name, because EntityBag.list loads the class by that
    	// name, and slot 1 must be the identity, which EntityBag matches on.
    	kibble.add(getClass().getSimpleName());
    	kibble.add(idp.getIdentity(this));	// This ensures that 'id' will never be null
    	kibble.add(serialVersionUID);
    	kibble.add(getName());
    	kibble.add(getDescr());
    	kibble.add(getPrdloc());
    	kibble.add(getContact1());
    	kibble.add(getEmail1());
	}
	public void unpack(List<Object> kibble) {
    	assert getClass().getSimpleName().equals(kibble.get(0));
    	int i = 1;
    	// This may be an EntityBag temporary identifier, which EntityBag.list later resets to
    	// null.
    	id = (String)kibble.get(i++);
    	Long version = (Long)kibble.get(i++);
    	if (version > serialVersionUID) {
    		throw new RuntimeException("Cannot unpack Customer of version " + version);
    	}
    	name = (String)kibble.get(i++);
    	descr = (String)kibble.get(i++);
    	// In version 1 the location was packed as a BG_TURL object, so it is converted back to a
    	// string here.
    	if (version == 1) {
    		prodloc = Utils.geturl((BG_TURL)kibble.get(i++));
    	} else {
    		prodloc = (String)kibble.get(i++);
    	}
    	// Versions 1 and 2 carry no contact or email, so those fields keep whatever they held
    	// before, which is null on a new instance.
    	if (version > 2) {
    		contact1 = (String)kibble.get(i++);
    		email1 = (String)kibble.get(i);
    	}
	}
	public void resolve(List<Object> kibble, Map<String, Packable> pmap) {
    	assert getClass().getSimpleName().equals(kibble.get(0));
    	// A customer holds no references to other entities, so resolving only checks that the list
    	// belongs to this object.
    	assert getId().equals(kibble.get(1));
	}
}
