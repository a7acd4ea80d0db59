/*
 * Persists one recorded status of a part as a JPA entity mapped to the history table, with the
 * status embedded and the part joined lazily through part_id. It also converts itself to and from
 * a flat Vector. pack writes the class name, identity, format version 1, the part's identity and
 * the status, and adds the part to the cached list when the factory reports it initialized.
 * Rebuilding takes two calls in order: unpack restores id and status, then resolve links the part
 * by identity from the cache, or builds a new LazyPart from that identity when the cache lacks it.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.Valid;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BSPartStatusHistory")
public class PartStatusHistoryEntry implements Serializable, Packable
{
	private static final long serialVersionUID = 1L;
	private String iID;
	private Part iPart;
	private P_TStatus iStatus;

	protected PartStatusHistoryEntry()
	{
	}

	public PartStatusHistoryEntry(Part part, P_TStatus status)
	{
		this.iPart = part;
		this.iStatus = status;
	}

	@Override
	@Id
	@Type(type = "string")
	public String getId()
	{
		return iID;
	}

	@Override
	public void setId(String id)
	{
		this.iID = id;
	}

	@Valid
	@Embedded
	public P_TStatus getStatus()
	{
		return iStatus;
	}

	public void setStatus(P_TStatus status)
	{
		this.iStatus = status;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "part_id", nullable = false)
	@Valid
	public Part getPart()
	{
		return iPart;
	}

	public void setPart(Part part)
	{
		if(part == null)
			throw new IllegalArgumentException("PartStatusHistoryEntry.part cannot be null");
		this.iPart = part;
	}

	@Override
	public void pack(Vector vector, Vector<Packable> cached, PackFactory factory, IdentityProvider iPrvdr)
	{
		vector.add(this.getClass().getSimpleName());
		vector.add(iPrvdr.getIdentity(this));
		// Format version written here; unpack rejects any value above 1.
		vector.add(Long.valueOf(1L));
		if(getPart() == null)
			vector.add(null);
		else
		{
			vector.add(iPrvdr.getIdentity(getPart()));
			if(factory.isInitialized(getPart()))
				cached.add(getPart());
		}
		vector.add(getStatus());
	}

	@Override
	public void unpack(Vector v)
	{
		assert this.getClass().getSimpleName().equals(v.get(0));
		setId((String) v.get(1));
		Long version = (Long) v.get(2);
		if(version > 1)
			throw new RuntimeException("Cannot unpack PartStatusHistoryEntry of future version " + version);
		// Index 3, the part identity, is skipped here and read only by resolve, once the cache of
		// unpacked objects is available.
		setStatus((P_TStatus) v.get(4));
	}

	@Override
	public void resolve(Vector v, Hashtable<String, Packable> cached)
	{
		assert this.getClass().getSimpleName().equals(v.get(0));
		assert this.getId().equals(v.get(1));
		String pid = (String) v.get(3);
		// Assigns the field directly because setPart throws on null.
		if(pid == null)
			this.iPart = null;
		else
		{
			Part part = (Part) cached.get(pid);
			if(part == null)
				setPart(new LazyPart(pid));
			else
				setPart(part);
		}
	}
}
