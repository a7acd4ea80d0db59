/*
 * Stands in for a Part known only by its id: the id set at construction is the only data it
 * carries, and each overridden accessor shown throws LazyAccessException with Part and that id, so
 * any read of real Part data through this object fails at once.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.List;
import java.util.Set;

@SuppressWarnings("serial")
public class LazyPart extends Part implements Laziness {
	
	private String iID;

	public LazyPart(final String aId) {
		iID = aId;
	}
	
	/**
	 * The only accessor here that returns a value instead of throwing.
	 */
	public String getId() {
		return iID;
	}
	
	public String getCategory1() {
		// Each getter below fails the same way, reporting Part.class rather than this subclass,
		// together with the id.
		throw new LazyAccessException(Part.class, getId());
	}

	public String getCategory2() {
		throw new LazyAccessException(Part.class, getId());
	}

	public String getCategory3() {
		throw new LazyAccessException(Part.class, getId());
	}

	public String getName() {
		throw new LazyAccessException(Part.class, getId());
	}

	public P_TStatus getStatus() {
		throw new LazyAccessException(Part.class, getId());
	}

	public BG_TURL getURL() {
		throw new LazyAccessException(Part.class, getId());
	}

	public PublicParameterSettings getPublicParameterSettings() {
		throw new LazyAccessException(Part.class, getId());
	}

	public String getTaskID() {
		throw new LazyAccessException(Part.class, getId());
	}

	public Set<PartParameter> getParameters() {
		throw new LazyAccessException(Part.class, getId());
	}

	public List<PartInk> getInks() {
		throw new LazyAccessException(Part.class, getId());
	}

	public DefaultInkSettings getDefaultInkSettings() {
		throw new LazyAccessException(Part.class, getId());
	}

	public VDPType getVDPType() {
		throw new LazyAccessException(Part.class, getId());
	}

}
