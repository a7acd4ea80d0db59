/*
 * Holds a named link between a parent and a child column reference; the constructor always sets
 * the type to ONE_TO_MANY, and no getter exposes the type.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

public class BG_TRelationship {
	private String mParent; // table.column Topology.id
	private String mChild; // table.column Packet.topology_id

	enum Type {ONE_TO_ONE,ONE_TO_MANY,MANY_TO_ONE,MANY_TO_MANY };
	private Type mType; // many, one, ...
	private String mName;
	
	public BG_TRelationship(String parent, String child,String name) {
		mParent = parent;
		mChild = child;
		mType = Type.ONE_TO_MANY;
		mName = name;
	}

	public String getParent() {
		return this.mParent;
	}
	
	public String getChild() {
		return this.mChild;
	}
	public String getName() {
		return this.mName;
	}
}
