/*
 * A Parameter that belongs to one Part through the non-null column Pid, with its own positional
 * pack format. pack writes the name, the value, the owner's id and the type info. unpack restores
 * the name, value and type info. resolve links the owner and adds this parameter to the owner's
 * set when that set is loaded.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="BSParameter")
public class PartParameter extends Parameter
{
    private static final long serialVersionUID = 1L;

    private Part iPart = null;

    protected PartParameter()
    {
        // Hibernate
    }

    public PartParameter(String aName, String aValue)
    {
        super(aName, aValue);
    }

    public PartParameter(String aName, String aValue, AT_ITypeInfo aTypeInfo)
    {
        super(aName, aValue, aTypeInfo);
    }

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="Pid", nullable=false)
    public Part getPart()
    {
        return iPart;
    }

    public void setPart(Part aPart)
    {
        iPart = aPart;
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer("{");
        s.append("PartParameter: id=");
        s.append(this.getId());
        s.append("; name=");
        s.append(this.getName());
        s.append("; value=");
        s.append(this.getValue());
        s.append("; part=");
        s.append(this.getPart());
        s.append("}");

        return s.toString();
    }

    @Override
    public void pack(Vector aToBePacked, Vector<Packable> aDependentObjects, PackFactory aFactory, IdentityProvider aIdGenerator) {
		aToBePacked.add(this.getClass().getSimpleName());
		aToBePacked.add(aIdGenerator.getIdentity(this));

		// The pack version is this local 2, not the class's static serialVersionUID, and unpack
		// repeats the same value, so both must change together. Layout: 0 class, 1 id, 2 version,
		// 3 name, 4 value, 5 owner id, 6 type info.
		int serialVersionUID = 2;
		aToBePacked.add(new Long(serialVersionUID));

		aToBePacked.add(this.getName());
		aToBePacked.add(this.getValue());

		if (iPart == null) {
			aToBePacked.add(null);
		} else {
			aToBePacked.add(aIdGenerator.getIdentity(iPart));
			// The owner is queued as a dependent only when loaded.
			if (aFactory.isInitialized(iPart)) {
				aDependentObjects.add(iPart);
			}
		}
		aToBePacked.add(getTypeInfo()); // version 2
    }

    @Override
    public void unpack(Vector aPackResult) {
		assert this.getClass().getSimpleName().equals(aPackResult.get(0));
		this.setId((String) aPackResult.get(1));

		int i = 2;
		Long version = (Long) aPackResult.get(i++);
		int serialVersionUID = 2;
		if (version > serialVersionUID) {
			throw new RuntimeException("Cannot unpack " + "PartParameter"
					+ " of version " + version);
		}

		this.setName((String) aPackResult.get(i++));
		this.setValue((String) aPackResult.get(i++));
		// index 5, the part id, is read in resolve
		if (version > 1) {
			// Read at fixed slot 6 because slot 5, the owner id, is left for resolve; version 1
			// packs have no slot 6.
			this.setTypeInfo((AT_ITypeInfo) aPackResult.get(6));
		}
    }

    @Override
    public void resolve(Vector aUnpackedData, Hashtable<String, Packable> aIdentities) {
    	assert this.getClass().getSimpleName().equals(aUnpackedData.get(0));

		int i = 5;
		String partId = (String) aUnpackedData.get(i++);
		if (partId == null) {
			this.setPart(null);
		} else {
			// A found owner is linked, and this parameter joins its set if that set is loaded;
			// otherwise a LazyPart holds just the id.
			Part part = (Part) aIdentities.get(partId);
			if (part == null) {
				this.setPart(new LazyPart(partId));
			} else {
				this.setPart(part);

				if (LazyPacker.get().isInitialized(part.getParameters())) {
					part.getParameters().add(this);
				}
			}
		}
    }
}
