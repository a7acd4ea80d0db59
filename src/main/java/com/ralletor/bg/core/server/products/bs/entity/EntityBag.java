/*
 * Flattens a graph of Packable entities into rows for the BG binary form and rebuilds it later.
 * Constructors pack root entities through add, which records root identities and appends one row
 * per distinct entity, recursing into the dependencies each entity reports. list() instantiates
 * and unpacks every row, then lets each entity resolve its references by identity, then clears
 * temporary ids.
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

public class EntityBag<E extends Packable> implements BG_IPackable,
		BG_IHumanReadable, Serializable {

	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;
	private static final Short sVersion1 = Short.valueOf((short) 1);

	public static final String Lazy = "Lazy";
	public static final String Eager = "Eager";
	public static final String Temporary = "TmpID:";

	/**
	 * Identities of the root entities, without duplicates.
	 */
	private Vector<String> ids;
	/**
	 * One row per packed entity; slot 0 holds its simple class name and slot 1 its identity.
	 */
	private Vector<Vector> packed;

	public EntityBag() {
		ids = new Vector<String>();
		packed = new Vector<Vector>();
	}

	public EntityBag(PackFactory factory, Packable entity) {
		this(factory, entity, false);
	}

	/**
	 * With windshield set, only External entities keep their own ids; others get temporary ones,
	 * which list() later resets to null.
	 */
	public EntityBag(PackFactory factory, Packable entity, boolean windshield) {
		ids = new Vector<String>();
		packed = new Vector<Vector>();
		add(factory, entity, true, new TemporaryProvider(windshield));
	}

	public EntityBag(PackFactory factory, Collection<? extends Packable> list) {
		this(factory, list, false);
	}

	public EntityBag(PackFactory factory, Collection<? extends Packable> list,
			boolean windshield) {
		Collection<? extends Packable> roots = list;
		ids = new Vector<String>();
		packed = new Vector<Vector>();
		// One provider for all roots, so an entity reached from several roots gets one identity
		// and one row.
		TemporaryProvider identities = new TemporaryProvider(windshield);
		for (Packable p : roots) {
			add(factory, p, true, identities);
		}
	}

	public List<E> list() {
		List<E> result = new ArrayList<E>();
		Hashtable<String, Packable> nodes = new Hashtable<String, Packable>();
		try {
			for (Vector item : packed) {
				String name = (String) item.get(0);
				// The row's class is looked up by simple name in this package and built with its
				// no-argument constructor.
				Packable entity = (Packable) Class.forName(
						Product.class.getPackage().getName() + "." + name)
						.newInstance();
				entity.unpack(item);
				nodes.put(entity.getId(), entity);
				// Roots are returned in row order, not in the order of ids.
				if (ids.contains(entity.getId())) {
					@SuppressWarnings("unchecked")
					E root = (E) entity;
					result.add(root);
				}
			}
			// References are resolved only after every row is unpacked, so a row can point at an
			// entity whose row comes later.
			for (Vector item : packed) {
				String id = (String) item.get(1);
				Packable entity = nodes.get(id);
				entity.resolve(item, nodes);
			}
			// Temporary ids are cleared last because resolve still needs them as keys in nodes.
			for (Packable entity : nodes.values()) {
				if (entity.getId().startsWith(Temporary))
					entity.setId(null);
			}
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
		return result;
	}

	/**
	 * Rebuilds the whole list on each call; returns null for an empty bag and throws when more
	 * than one root is present.
	 */
	public E getUnique() {
		List<E> l = list();
		if (l.size() > 1)
			throw new RuntimeException("Non-unique entity bag");
		if (l.isEmpty())
			return null;
		else
			return l.get(0);
	}

	@Override
	public void BG_Pack(BG_IOutputStream os) throws IOException {
		os.WriteObject(sVersion1);
		os.WriteObject(ids);
		os.WriteObject(packed);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void BG_UnPack(BG_IInputStream is) throws IOException {
		// The version marker is read and ignored.
		is.ReadObject();
		ids = (Vector<String>) is.ReadObject();
		packed = (Vector<Vector>) is.ReadObject();

	}

	@Override
	public void BG_ReadFrom(StreamTokenizer st) throws IOException,
			BG_EHRSyntaxError {
		throw new UnsupportedOperationException();
	}

	@Override
	public void BG_WriteTo(PrintWriter pw) throws IOException {
		BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(pw);
		String indent = os.IndentString();
		os.WriteRawln("");

		os.WriteRaw(indent);
		os.WriteRaw("[ Version ] = ");
		os.WriteObject(sVersion1);

		os.WriteRaw(indent);
		os.WriteRaw("[ Ids ] = ");
		os.WriteObject(ids);

		os.WriteRaw(indent);
		os.WriteRaw("[ Packed ] = ");
		os.WriteObject(packed);
	}

	@Override
	public String toString() {
		return "{ids: " + ids.toString() + "; packed: " + packed.toString()
				+ "}";
	}

	private void add(PackFactory factory, Packable target, boolean unique,
			IdentityProvider identities) {
		String id = identities.getIdentity(target);
		// Three cases: an existing root does nothing; an unpacked entity is packed along with its
		// dependencies; an entity packed only as a dependency is just marked as a root.
		if (ids.contains(id)) {
			// already there
		} else if (!hasId(id)) {
			Vector packed_v = new Vector();
			Vector<Packable> deps = new Vector<Packable>();
			target.pack(packed_v, deps, factory, identities);
			if (unique)
				ids.add(id);
			// The row is appended before recursing into deps, so a cycle back to this entity finds
			// it through hasId and stops.
			packed.add(packed_v);
			for (Packable d : deps) {
				add(factory, d, false, identities);
			}
		} else {
			if (unique)
				ids.add(id);
		}
	}

	private boolean hasId(String id) {
		for (Vector list : packed) {
			if (list.get(1).equals(id))
				return true;
		}
		return false;
	}

	private static class TemporaryProvider implements IdentityProvider {
		private boolean windshield;
		private Hashtable<Object, String> data = new Hashtable<Object, String>();

		private TemporaryProvider(boolean windshield) {
			this.windshield = windshield;
		}

		@Override
		public String getIdentity(Packable entity) {
			// Without windshield, any entity with an id keeps it; with windshield, only an
			// External entity with an id does.
			if (entity.getId() != null
					&& (!windshield || (entity instanceof External)))
				return entity.getId();
			String n = data.get(entity);
			if (n == null) {
				// Names count up from the table size: the first entity without a usable id gets
				// TmpID:0, the second TmpID:1.
				n = Temporary + data.size();
				data.put(entity, n);
			}
			return n;
		}
	}
}
