/*
 * Maps a location identified only by its name to the Locations table, where that name is the
 * primary key in the Location column. Its pack, unpack and resolve methods take raw Vector and
 * Hashtable arguments and exchange nothing beyond class name, identity and version.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * tables: Locations
 *
 */
@Entity
@Table(name = "Locations")
public class Location implements Serializable, Packable,External {
	
	public Location() {
		// empty
	}
	
	public Location(String aLocation) {
		iLocation = aLocation;
	}

	@Override
	@Id
	@Column(name = "Location")
	public String getId() {
		return iLocation;
	}

	@Override
	public void setId(String aId) {
		iLocation = aId;
	}

	private static final long serialVersionUID = 1L;

	private String iLocation;

	//////////////
	// Packable //
	//////////////

	public void pack(@SuppressWarnings("rawtypes") final Vector aData, final Vector<Packable> aNeedsToBePacked, final PackFactory aPackFactory, final IdentityProvider aIdProvider) {
		// Three entries: class name, identity and version 1; unpack reads the identity back from
		// index 1 as the location name.
		aData.add(getClass().getSimpleName());
		aData.add(aIdProvider.getIdentity(this));
		aData.add(1L);
	}

	public void unpack(@SuppressWarnings("rawtypes") final Vector aData) {
		assert getClass().getSimpleName().equals(aData.get(0));
		int index = 1;
		iLocation = (String) aData.get(index++);
		final Long version = (Long) aData.get(index);
		// Only version 1 is accepted; any other value, older or newer, throws.
		if (version != 1L)
			throw new RuntimeException("Cannot unpack Location of version " + version);
	}

	public void resolve(@SuppressWarnings("rawtypes") final Vector aData, final Hashtable<String, Packable> aObjectsAlreadyUnpacked) {
		assert getClass().getSimpleName().equals(aData.get(0));
		assert getId().equals(aData.get(1));
	}
	
}
