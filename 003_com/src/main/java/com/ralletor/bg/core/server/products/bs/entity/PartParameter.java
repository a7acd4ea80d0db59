/*
 * Stores a named string parameter with optional type info that belongs to one Part, and converts
 * it to and from a flat positional argument list. pack writes slots 0 to 6, unpack restores the
 * scalar fields from them, and resolve links the owning Part by looking up its identity in a
 * dependency map. All three methods must agree on the slot layout that pack writes.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Map;

/**
 * part parameter
 */
@Entity
@Table(name="BSParameter")
public class PartParameter extends Parameter {

	private static final long serialVersionUID = 2L;

    /**
     * The owning Part, set through setPart or by resolve. Its JPA mapping is declared on the
     * getter.
     */
    private Part iPart = null;
	
	protected PartParameter() {
	    // protected constructor for JPA only
	}

    public PartParameter(final String name, final String value) {
        super(name, value);
    }

    public PartParameter(final String name, final String value, final AT_ITypeInfo typeInfo) {
        super(name, value, typeInfo);
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Pid", nullable = false)
    public Part getPart() {
        return iPart;
    }

    public void setPart(final Part part) {
        iPart = part;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("PartParameter: id=").append(getId());
        sb.append("; name=").append(getName());
        sb.append("; value=").append(getValue());
        sb.append("; part=");
        sb.append(getPart());

        sb.append("}");
        return sb.toString();
    }

    @Override
    public void pack(final List<Object> args, final List<Packable> dependentPackables, final PackFactory packFactory,
            final IdentityProvider identityProvider) {
            args.add(this.getClass().getSimpleName());
            args.add(identityProvider.getIdentity(this));
            // This is the format version. unpack rejects anything above 2 and reads type info only
            // above 1, so adding a slot means raising this number and both checks.
            args.add(Long.valueOf(2));
            args.add(getName());
            args.add(getValue());
            // Slot 5 holds the part's identity, or null. The part itself is queued as a dependent
            // only when the pack factory reports it initialized, so an unloaded part is written as
            // its identity alone.
            if (iPart == null) {
                args.add(null);
            } else {
                args.add(identityProvider.getIdentity(iPart));
                if (packFactory.isInitialized(iPart)) {
                    dependentPackables.add(iPart);
                }
            }
            // Slot 6 exists only in version 2 records.
            args.add(getTypeInfo()); // version 2
    }

    @Override
    public void unpack(final List<Object> args) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        setId((String) args.get(1));
        final Long version = (Long) args.get(2);
        // For example, a version 3 record fails here, while a version 1 record passes and keeps
        // its current type info.
        if (version > Long.valueOf(2)) {
            throw new RuntimeException("Cannot unpack PartParameter of version " + version);
        }
        setName((String) args.get(3));
        setValue((String) args.get(4));
        if (version > Long.valueOf(1)) {
            setTypeInfo((AT_ITypeInfo) args.get(6));
        }
    }

    @Override
    public void resolve(final List<Object> args, final Map<String, Packable> dependencies) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        // unpack skips slot 5 and only resolve reads it, so the part link is set only after
        // resolve runs.
        final String partID = (String) args.get(5);
        if (partID == null) {
            setPart(null);
        } else {
            Part part = (Part) dependencies.get(partID);
            // An identity missing from the map becomes a LazyPart placeholder that carries just
            // that identity.
            if (part == null) {
                part = new LazyPart(partID);
                setPart(part);
            } else {
                setPart(part);
                // The back-link into the part's parameters is added only when LazyPacker reports
                // that collection initialized. Otherwise the collection is left untouched.
                if (LazyPacker.get().isInitialized(part.getParameters())) {
                    part.getParameters().add(this);
                }
            }
        }
    }
}
