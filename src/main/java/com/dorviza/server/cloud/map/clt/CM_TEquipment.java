/*
 * Holds the equipment fields read from a repository entry. The getters are public, but the setters
 * are package-private, so only code in this package, such as CM_TEquipmentParser, fills them.
 */
package com.dorviza.server.cloud.map.clt;

public final class CM_TEquipment extends CM_TRepoEntry {

	private String iLocation; 
	private String iDescription;
	private String iEquipmentType;
	private String iEquipmentEmail; 
	private String iEquipmentId; 
	private String iEquipmentName;

	public String getLocation() {
		return iLocation;
	}

	public String getDescription() {
		return iDescription;
	}

	public String getEquipmentType() {
		return iEquipmentType;
	}

	public String getEquipmentEmail() {
		return iEquipmentEmail;
	}

	public String getEquipmentId() {
		return iEquipmentId;
	}

	public String getEquipmentName() {
		return iEquipmentName;
	}

	void setLocation(String aLocation) {
		iLocation = aLocation;
	}

	void setDescription(String aDescription) {
		iDescription = aDescription;
	}

	void setEquipmentType(String aEquipmentType) {
		iEquipmentType = aEquipmentType;
	}

	void setEquipmentEmail(String aEquipmentEmail) {
		iEquipmentEmail = aEquipmentEmail;
	}

	void setEquipmentId(String aEquipmentId) {
		iEquipmentId = aEquipmentId;
	}

	void setEquipmentName(String aEquipmentName) {
		iEquipmentName = aEquipmentName;
	}

	/**
	 * Prints the inherited name, the location, the equipment id and the equipment name, separated
	 * by " / "; a null field prints as "null", so a bare entry gives "null / null / null / null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(80);
		sb.append(iName);
		sb.append(" / ");
		sb.append(iLocation);
		sb.append(" / ");
		sb.append(iEquipmentId);
		sb.append(" / ");
		sb.append(iEquipmentName);
		return sb.toString();
	}

}
