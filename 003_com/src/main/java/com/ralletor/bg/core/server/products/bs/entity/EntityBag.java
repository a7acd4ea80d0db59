/*
 * Turns entities and everything they depend on into plain, serializable value lists and rebuilds
 * the object graph on the other side. Each entity becomes one list of values (slot 0 the simple
 * class name, slot 1 its identity) stored in packed, while ids records which of them were added
 * directly rather than as dependencies. Entities without an id, or all non-External ones when
 * detaching, get a temporary "TmpID:n" identity so that references between them still match. list
 * rebuilds in two passes, creating and unpacking every object first and then resolving references
 * through an identity map, and finally clears temporary ids.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A bag of entities allows serializing/deserializing entities together with the entities they depend on.
 */
public class EntityBag<E extends Packable> implements BG_IPackable, BG_IHumanReadable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Written as the first value by BG_Pack and BG_WriteTo; BG_UnPack reads it without checking
	 * it.
	 */
	private static final Short sVersion1 = (short)1;

	public static final String Lazy = "Lazy";
    public static final String Eager = "Eager";

	// For non existing entity ids, where there is no mapping to an entity instance,
	// this prefix is used to generate an artificial identifier.
	public static final String Temporary = "TmpID:";

	/**
	 * ids holds identities of the top-level entities; packed holds one value list per distinct
	 * entity, so a dependency shared by several entities is packed once.
	 */
	private Vector<String> ids = new Vector<>();
	private Vector<Vector> packed = new Vector<>();

	public EntityBag() {
	}

	public EntityBag(PackFactory factory, Packable obj) {
		this(factory, obj, false);
	}

	/**
	 * With detach true, non-External entities get temporary identities even when they already have
	 * an id, so list returns them with a null id.
	 */
	public EntityBag(PackFactory factory, Packable obj, boolean detach) {
		add(factory, obj, true, new TemporaryProvider(detach));
	}

	public EntityBag(PackFactory factory, Collection<? extends Packable> list) {
		this(factory, list, false);
	}

	public EntityBag(PackFactory factory, Collection<? extends Packable> list, boolean detach) {
		// A single provider is shared by every element, so an object reached twice gets the same
		// temporary id and numbering does not restart.
		TemporaryProvider provider = new TemporaryProvider(detach);
		for (Packable obj : list) {
			add(factory, obj, true, provider);
		}
	}

	public List<E> list() {
		List entities = new ArrayList();
		Hashtable imap = new Hashtable();
		try {
			for (Vector vec : packed) {
				// Classes are looked up only in the package of Product, so an entity class outside
				// that package cannot be rebuilt.
				Class cls = Class.forName(Product.class.getPackage().getName() + '.'+ (String)vec.get(0));
				Packable obj = (Packable)cls.newInstance();
				obj.unpack(vec);
				imap.put(obj.getId(), obj);
				// Results follow the order of packed, not of ids.
				if (ids.contains(obj.getId())) {
					entities.add(obj);
				}
			}
			// Runs only after every object exists, so resolve can find any referenced entity in
			// imap, including one packed later.
			for (Vector vec : packed) {
				Packable obj = (Packable)imap.get((String)vec.get(1));
				obj.resolve(vec, imap);
			}
			// Reset temporary ids to null.
			for (Packable obj : (Collection<Packable>)imap.values()) {
				// Temporary ids are cleared only now, because the resolve pass above still looks
				// objects up by them.
				if (obj.getId().startsWith(Temporary)) {
					obj.setId(null);
				}
			}
			return entities;
		} catch (Exception e) {
			// Reflection, cast and unpack failures all surface as an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	public E getUnique() {
		// Empty returns null and more than one top-level entity throws, so callers expecting a
		// single entity detect a multi-entity bag.
		List l = list();
		if (l.size() > 1) {
			throw new RuntimeException("Non-unique entity bag");
		}
		if (l.isEmpty()) {
    		return null;
    	}
    	return (E)l.get(0);
	}

	// Begin BG_IPackable

	@Override
	public void BG_Pack(BG_IOutputStream aOS) throws IOException
	{
		aOS.WriteObject(sVersion1);
		aOS.WriteObject(ids);
		aOS.WriteObject(packed);
	}

	@Override
	public void BG_UnPack(BG_IInputStream aIS) throws IOException
	{
		aIS.ReadObject();	// Version
		ids = (Vector<String>)aIS.ReadObject();
		packed = (Vector<Vector>)aIS.ReadObject();
	}

	// End BG_IPackable

	// Begin BG_IHumanReadable

	@Override
	public void BG_ReadFrom(StreamTokenizer aReader) throws IOException, BG_EHRSyntaxError
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{
		BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aWriter);
		String spacer = os.IndentString();
		os.WriteRawln("");

		os.WriteRaw(spacer);
		os.WriteRaw("[ Version ] = ");
		os.WriteObject(sVersion1);

		os.WriteRaw(spacer);
		os.WriteRaw("[ Ids ] = ");
		os.WriteObject(ids);

		os.WriteRaw(spacer);
		os.WriteRaw("[ Packed ] = ");
		os.WriteObject(packed);
	}	

	// End BG_IHumanReadable

	@Override
	public String toString()
	{
		return "{ids: " + ids.toString() + "; packed: " + packed.toString() + "}";
	}

	/**
	 * Adds obj and, recursively, its dependencies, packing each identity once. Example: adding A,
	 * which depends on B, gives ids [A] and packed [A, B]. Adding B at top level afterwards finds
	 * B already packed, so it only appends B to ids. Skipping identities already in packed also
	 * stops recursion on cyclic references.
	 */
	private void add(PackFactory factory, Packable obj, boolean sub, IdentityProvider idp) {
		String id = idp.getIdentity(obj);
		if (!ids.contains(id)) {
			if (!hasId(id)) {
				Vector kibble = new Vector();
				Vector deps = new Vector();
				obj.pack(kibble, deps, factory, idp);
				if (sub) {
					ids.add(id);
				}
				packed.add(kibble);
				for (Packable sub_obj : (Vector<Packable>)deps) {
					add(factory, sub_obj, false, idp);
				}
			} else if (sub) {
				ids.add(id);
			}
		}
	}

	private boolean hasId(String id) {
		// A linear scan over packed, matching the identity in slot 1.
		for (Vector vec : packed) {
			if (vec.get(1).equals(id)) {
				return true;
			}
		}
		return false;
	}


	private static class TemporaryProvider implements IdentityProvider {
		private boolean detach;
		/**
		 * Keyed by the entity object through Hashtable's equals and hashCode; numbers start at the
		 * current map size, so ids run TmpID:0, TmpID:1 and so on.
		 */
		private Hashtable<Object, String> tmpIds = new Hashtable<>();

		private TemporaryProvider(boolean detach) {
			this.detach = detach;
		}

		public String getIdentity(Packable pak) {
			// Distinguish between persisted and non-persisted entities.
			if (pak.getId() == null || detach && !(pak instanceof External)) {
				String id = tmpIds.get(pak);
				if (id == null) {
					id = Temporary + tmpIds.size();
					tmpIds.put(pak, id);
				}
				return id;
			}
			return pak.getId();
		}
	}
}
