package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.IdentityProvider;
import com.ralletor.bg.core.server.products.bs.entity.PackFactory;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartStatusHistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class CM_TCloudPart extends Part {
	private String iCloudDataZone;
	private String iCloudFile;
	private String iCloudNodeId;
	private List<CM_TBarcode> iBarcodes;
	private Collection<PartStatusHistoryEntry> iPartStatusHistory;
	private boolean iIsDuplicateURL = false;

	/**
	 * Constructor.
	 */
	public CM_TCloudPart() {
		super();
	}

	/**
	 * Constructor.
	 * @param aPartId, aPartUrl, aPartName, aContentNames
	 */
	public CM_TCloudPart(String aPartId, BG_TURL aPartUrl, String aPartName, String[] aContentNames) {
		super(aPartId, aPartUrl, aPartName, aContentNames);
	}

	public String getCloudDataZone() {
		return iCloudDataZone;
	}

	public void setCloudDataZone(String aCloudDataZone) {
		iCloudDataZone = aCloudDataZone;
	}

	public String getCloudFile() {
		return iCloudFile;
	}

	public void setCloudFile(String aCloudFile) {
		iCloudFile = aCloudFile;
	}

	public String getCloudNodeId() {
		return iCloudNodeId;
	}

	public void setCloudNodeId(String aCloudNodeId) {
		iCloudNodeId = aCloudNodeId;
	}

	/**
	 * With a null or empty data zone the path is the cloud file alone. Otherwise the two are
	 * joined with "/", e.g. zone "dz1" and file "a.pdf" give "dz1/a.pdf".
	 */
	public String getPath() {
		String dz = getCloudDataZone();
		if (dz == null || dz.isEmpty()) {
			return getCloudFile();
		} else {
			return dz + "/" + getCloudFile();
		}
	}

	/**
	 * Get barcodes for this part
	 * @return barcodes list of all barcodes
	 */
	public List<CM_TBarcode> getBarcodes() {
		// Null until the first addBarcode call; the list returned is the one the part holds.
		return iBarcodes;
	}

	/**
	 * Add barcode information to this part
	 * @param aBarcode the barcodes
	 */
	public synchronized void addBarcode(CM_TBarcode aBarcode) {
		// Created on the first add, so a part with no barcodes keeps a null list.
		if (iBarcodes == null) {
			iBarcodes = new ArrayList<>(4);
		}
		iBarcodes.add(aBarcode);
	}

	/**
	 * @return the part status history collection
	 */
	public Collection<PartStatusHistoryEntry> getPartStatusHistory() {
		return iPartStatusHistory;
	}

	/**
	 * Set the part status history.
	 * @param aPartStatusHistory
	 */
	public void setPartStatusHistory(Collection<PartStatusHistoryEntry> aPartStatusHistory) {
		iPartStatusHistory = aPartStatusHistory;
	}

	/*
	 * Packs as the base class does, but with the plain Part type name.
	 */
	@Override
	public void pack(@SuppressWarnings("rawtypes") Vector addTo, Vector<Packable> aFinalStage, PackFactory aFactory, IdentityProvider aIdPvdr) {
		super.pack(addTo, aFinalStage, aFactory, aIdPvdr);
		// Overwrites element 0 with "Part", so the packed form reads as a plain Part. super.pack
		// must have added at least one element, or set throws.
		addTo.set(0, Part.class.getSimpleName());
	}

	public boolean isDuplicateURL() {
		return iIsDuplicateURL;
	}

	/**
	 * One-way flag: once set, the part stays marked as a duplicate URL.
	 */
	public void setIsDuplicateURL() {
		this.iIsDuplicateURL = true;
	}
}
