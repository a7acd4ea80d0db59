/*
 * Persists a named ticket's public-parameter bytes and modification date as a JPA entity on table
 * BSPPSettings, with mapping annotations on the getters so persistence goes through the accessors.
 * pack and unpack also turn it into and back from a positional Vector, and both rely on one slot
 * order: class name, identity, version, name, date, data.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Type;

@Entity
@Table(name="BSPPSettings")
public class PublicParameterSettings implements Serializable, Packable {
	
	private static final long serialVersionUID = 1L;

	private String iID;
	private String iTicketName;
	private Date iTicketModificationDate;
	private byte[] iPPData;

	/**
	 * Protected no-argument constructor, which JPA requires for entities.
	 */
	protected PublicParameterSettings() {}

	/**
	 * Leaves the id null; it is set later through setId, as unpack does.
	 */
	public PublicParameterSettings(String aIName, Date aIModificationDate, byte[] aIPPData) {
		iTicketName = aIName;
		iTicketModificationDate = aIModificationDate;
		iPPData = aIPPData;
	}
	
	@Override
	@Id
	@Type(type="string")
	public String getId()
	{
		return iID;
	}

	@Override
	public void setId(String aIID)
	{
		iID = aIID;
	}
	
	@Size(max=1024, message="The maximum length of the name of a ticket is {max} characters")
	public String getTicketName()
	{
		return iTicketName;
	}
	
	public void setTicketName(String aIName)
	{
		iTicketName = aIName;
	}

	@Column(name="TicketModDate")
    public Date getTicketModificationDate()
	{
		return iTicketModificationDate;
	}
	
	public void setTicketModificationDate(Date aIModificationDate)
	{
		iTicketModificationDate = aIModificationDate;
	}
	
	public byte[] getPPData() {
		return iPPData;
	}

	public void setPPData(byte[] aIPPData) {
		this.iPPData = aIPPData;
	}




	/**
	 * Slot 1 holds the IdentityProvider's identity, not the iID field, and the Long version 1 is
	 * what unpack accepts.
	 */
	@Override
	public void pack(Vector aPackage, Vector<Packable> aPackables, PackFactory aFactory, IdentityProvider aProvider) {
		// 0: class name
		aPackage.add(this.getClass().getSimpleName());
		
		// 1: id
		aPackage.add(aProvider.getIdentity(this));

		// 2: version
		aPackage.add(1L);
		
		// 3-5: ticket name, modification date, data
		aPackage.add(getTicketName());
		aPackage.add(getTicketModificationDate());
		// Null data stays null; other bytes travel wrapped in a BG_TDataBlock.
		aPackage.add( (iPPData==null) ? null : new BG_TDataBlock(iPPData));
	}

	@Override
	public void unpack(Vector aPackage) {
		// Checked only when the JVM runs with assertions enabled.
		assert(this.getClass().getSimpleName().equals(aPackage.get(0)));
		setId((String)aPackage.get(1));
		Long version = (Long)aPackage.get(2);
		if (version > 1)
			throw new RuntimeException("Cannot unpack PublicParameterSettings of version " + version);
		
		setTicketName((String)aPackage.get(3));
		setTicketModificationDate((Date) aPackage.get(4));
		Object dataObj = aPackage.get(5);
		// Any slot-5 value that is not a BG_TDataBlock, null included, leaves the data null.
		setPPData(dataObj instanceof BG_TDataBlock ? ((BG_TDataBlock) dataObj).GetData() : null);
	}

	@Override
	public void resolve(Vector aPackage, Hashtable<String, Packable> aLookup) {

	}
	

}
