package com.ralletor.bg.core.server.products.bs.entity;

/**
 * This Pack Factory will allow packing objects in a lazy way. Only the objects that actually are initialised
 * will be packed into the blob and will be put on the stack. At the destination site lazy objects will be
 * created recreating the lazy hierarchy.
 */
public class LazyPacker implements PackFactory
{

	/**
	 * Created eagerly and holds no state, so one instance serves every caller.
	 */
	private static LazyPacker instance = new LazyPacker();
	
	/**
	 * @return true if the object is not instanceof Laziness. This is the main assumption on the laziness marker
	 */
	@Override
	public boolean isInitialized( Object anObject )
	{
		// Any object without the Laziness marker counts as initialized, null included. A
		// LazyCustomer gives false; a plain Customer gives true.
		return !(anObject instanceof Laziness);
	}

	
	//############################################################################
	//Singleton stuff
	//############################################################################
	
	public static LazyPacker get()
	{
		return instance;
	}

}
