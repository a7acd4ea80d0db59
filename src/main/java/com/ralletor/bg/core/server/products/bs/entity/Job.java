package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

/**
 * This class maps the Job business entity on the underlying
 * database "Jobs" table. The job entity links an order, its suborder
 * and an optional customer.
 */
@Entity
@Table(name = "Jobs")
@BatchSize(size = 16)
public class Job implements Serializable, Packable, External
{
	//This is an explicit declaration, not to be confused with the implicit
	//schema version that is part of the packing
	private static final long serialVersionUID = 1L;

	/**
	 * The id is the JID primary key, so it must be set, through the constructor or setId, before
	 * the entity is persisted.
	 */
	private String id;

	private String name;

	/**
	 * Java-level URL attribute; it is persisted as a plain string through
	 * getUrl / setUrl.
	 */
	private BG_TURL url;

	/**
	 * The order id.
	 */
	private String orderid;

	/**
	 * The suborder id.
	 */
	private String suborderid;

	/**
	 * This reference is optional
	 */
	private Customer customer;

	// Constructors

	/**
	 * Default constructor
	 */
	protected Job()
	{
		super();
	}

	public Job( String aJID, String aName )
	{
		super();

		id = aJID;
		name = aName;
	}

	/**
	 * The url reference is shared with the source job, not copied.
	 */
	public Job( Job job )
	{
		super();

		id = job.id;
		name = job.name;
		url = job.url;
		orderid = job.orderid;
		suborderid = job.suborderid;
	}

	// Property accessors

	@Override
	@Id
	@Column( name = "JID" )
	@Type( type = "string" )
	public String getId()
	{
		return id;
	}

	@Override
	public void setId( String aJID )
	{
		this.id = aJID;
	}

	@Column( name = "OrderId" )
	public String getOrderid()
	{
		return orderid;
	}

	public void setOrderid( String orderid )
	{
		this.orderid = orderid;
	}

	@Column( name = "SubOrderId" )
	public String getSuborderid()
	{
		return suborderid;
	}

	public void setSuborderid( String suborderid )
	{
		this.suborderid = suborderid;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String aName )
	{
		this.name = aName;
	}

	protected String getUrl()
	{
		return Utils.geturl( this.url );
	}

	protected void setUrl( String aURLString )
	{
		this.url = Utils.makeurl( aURLString );
	}

	@Transient
	public BG_TURL getURL()
	{
		return url;
	}

	public void setURL( BG_TURL anURL )
	{
		this.url = anURL;
	}


	/**
	 * The customer is loaded only on first access.
	 */
	@ManyToOne( fetch = FetchType.LAZY )
	@JoinColumn( name = "Customer" )
	public Customer getCustomer()
	{
		return customer;
	}
	
	/**
	 * Returns the id of the customer, or null when there is no customer.
	 */
	@Transient
	public String getCusid()
	{
		// This also works on a LazyCustomer, since its getId is the one getter that does not
		// throw.
		return this.customer == null? null : this.customer.getId();
	}

	public void setCustomer( Customer customer )
	{
		this.customer = customer;
	}

	@Override
	public void pack( @SuppressWarnings( "rawtypes" ) Vector aBuf,
					  Vector<Packable> aPendingChilds, PackFactory aFactory, IdentityProvider provider )
	{
		// The order of the items added here is the packed layout: name, identity, version, order
		// id, suborder id, name, URL, customer identity. unpack and resolve read the same
		// positions, so any change must be made in all three.
		aBuf.add( this.getClass().getSimpleName() );
		aBuf.add( provider.getIdentity( this ) );
		// unpack rejects any version above 1.
		aBuf.add( 1L );
		//Version = 1L
		aBuf.add( this.getOrderid() );
		aBuf.add( this.getSuborderid() );
		aBuf.add( this.getName() );
		aBuf.add( this.getURL() );

		// A missing customer is still packed, as a null entry, so the positions stay fixed;
		// resolve reads it back as no customer.
		if( this.getCustomer() == null )
			aBuf.add( null );
		else
		{
			aBuf.add( provider.getIdentity( this.getCustomer() ) );
			// Only an initialized customer is queued for packing; a lazy one travels as its
			// identity alone.
			if( aFactory.isInitialized( this.getCustomer() ) )
				aPendingChilds.add( this.getCustomer() );
		}
	}

	@Override
	public void unpack( @SuppressWarnings( "rawtypes" ) Vector aBuf )
	{
		// The customer identity at index 7 is not read here; resolve handles it.
		assert this.getClass().getSimpleName().equals( aBuf.get( 0 ) );

		int idx = 1;
		id = ( String ) aBuf.get( idx++ );

		Long version = ( Long ) aBuf.get( idx++ );
		if( version > 1 )
			throw new RuntimeException( "Cannot unpack Job of version "
					+ version );

		orderid = ( String ) aBuf.get( idx++ );
		suborderid = ( String ) aBuf.get( idx++ );
		name = ( String ) aBuf.get( idx++ );
		url = ( BG_TURL ) aBuf.get( idx++ );
	}

	@Override
	public void resolve( @SuppressWarnings( "rawtypes" ) Vector aBuf,
						 Hashtable<String, Packable> aParents )
	{
		assert this.getClass().getSimpleName().equals( aBuf.get( 0 ) );

		assert this.getId().equals( aBuf.get( 1 ) );

		// Skips the version and the four plain fields at indices 2 to 6 to reach the customer
		// identity at index 7.
		int idx = 2;
		//not used in normal resolve
		++idx;
		//not used in normal resolve
		++idx;
		//not used in normal resolve
		++idx;
		//not used in normal resolve
		++idx;
		//not used in normal resolve
		++idx;

		/*
		 * The customer is taken from the parents, or made lazy when absent
		 */
		String customerId = ( String ) aBuf.get( idx++ );
		if( customerId == null )
			this.setCustomer( null );
		else
		{
			// aParents is keyed by identity. A customer not unpacked in the same batch is replaced
			// by a LazyCustomer that holds only the id.
			Customer customer = ( Customer ) aParents.get( customerId );
			if( customer == null )
			{
				customer = new LazyCustomer( customerId );
			}
			this.setCustomer( customer );

		}
	}

}
