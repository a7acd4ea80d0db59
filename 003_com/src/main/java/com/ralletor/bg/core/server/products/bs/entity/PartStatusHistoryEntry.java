package com.ralletor.bg.core.server.products.bs.entity;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.Valid;

import java.io.Serializable;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * An entry representing the status of a {@link Part} at a given point in time.
 */
@Entity
@Table(name = "BSPartStatusHistory")
public class PartStatusHistoryEntry implements Serializable, Packable {

    private static final long serialVersionUID = 1L;

    private String iID;
    private Part iPart;
    private P_TStatus iStatus;
	
	protected PartStatusHistoryEntry() {
        // protected constructor for JPA only
	}
	
	/**
	 * This constructor assigns the field directly, so unlike setPart it does not reject a null
	 * part.
	 */
	public PartStatusHistoryEntry(final Part part, final P_TStatus status) {
        iPart = part;
        iStatus = status;

	}
	
	/**
	 * Returns the ID of this History Entry
	 * 
	 * @return The ID of this History Entry
	 */
	@Id
   	@JdbcTypeCode(Types.VARCHAR)
    @Override
	public String getId() {
        return iID;
	}

    @Override
    public void setId(final String id) {
     iID = id;
	}

    /**
	 * Returns the status of this History Entry
	 * 
	 * @return The status of this History Entry
	 */
	@Embedded
	@Valid
	public P_TStatus getStatus() {
        return iStatus;
	}

    public void setStatus(final P_TStatus status) {
        iStatus = status;
	}

    /**
     * Returns a {@link Part} to which this History Entry is assigned.
     * 
     * @return The Part to which this History Entry is assigned
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "part_id", nullable = false)
    @Valid
    public Part getPart() {
        return iPart;
    }

    /**
     * Null is rejected here, matching the non-nullable part_id join column.
     */
    public void setPart(final Part part) {
        if (part == null) {
            throw new IllegalArgumentException("PartStatusHistoryEntry.part cannot be null");
        }
        iPart = part;
	}

    /**
     * Packed layout, version 1: 0 class name, 1 identity, 2 version, 3 part identity or null, 4
     * status. Appending a field requires raising the version here and the limit in unpack.
     */
    @Override
    public void pack(final List<Object> args, final List<Packable> dependentPackables, final PackFactory packFactory,
            final IdentityProvider identityProvider) {
        args.add(this.getClass().getSimpleName());
        args.add(identityProvider.getIdentity(this));
        args.add(Long.valueOf(1));
        if (getPart() == null) {
            args.add(null);
        } else {
            args.add(identityProvider.getIdentity(getPart()));
            // An unloaded part is sent as its identity only and is not queued as a dependent.
            if (packFactory.isInitialized(getPart())) {
                dependentPackables.add(getPart());
            }
        }
        args.add(getStatus());
    }

    @Override
    public void unpack(final List<Object> args) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        setId((String) args.get(1));
        final Long version = (Long) args.get(2);
        // Only version 1 exists; anything higher fails fast rather than reading wrong indices.
        if (version > Long.valueOf(1L)) {
            throw new RuntimeException("Cannot unpack PartStatusHistoryEntry of future version " + version);
        }
        // Index 3, the part identity, is skipped here and linked in resolve after dependencies
        // exist.
        setStatus((P_TStatus) args.get(4));
    }

    @Override
    public void resolve(final List<Object> args, final Map<String, Packable> dependencies) {
        assert (getClass().getSimpleName().equals(args.get(0)));
        // Relies on unpack having run first; with no ID set, getId() returns null and this check
        // throws.
        assert (getId().equals(args.get(1)));
        final String partId = (String) args.get(3);
        if (partId == null) {
            setPart(null);
        } else {
            // A part unpacked in the same batch is reused; otherwise a LazyPart holding only the
            // ID stands in.
            final Part part = (Part) dependencies.get(partId);
            if (part == null) {
                setPart(new LazyPart(partId));
            } else {
                setPart(part);
            }
        }
    }
}
