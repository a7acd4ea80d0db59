package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.api.IPart;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.OrderBy;

/**
 * Implementation of the IPart interface. It implements a mapping to a
 * corresponding row in the {@code BSPart} table in the database.
 */
@Entity
@Table(name = "BSPart")
public class Part implements IPart, Serializable, Packable {
	private static final long serialVersionUID = 8L;

	private String iID;
	// name of the part
	private String iName;
	private BG_TURL iFolder;
	private String iFile;

	/**
	 * Persisted by ordinal in the entity but packed by name. Reordering or inserting constants
	 * changes the meaning of existing rows. Renaming one makes unpack of older packed data fail in
	 * valueOf.
	 */
	public static enum VDPType {
		COUNTER, DATABASE, EXPANDED
	};

	private Set<PartParameter> iParameters = new HashSet<PartParameter>();
	private List<PartInk> iInks = new ArrayList<PartInk>();

	private DefaultInkSettings iDefaultInkSettings;

	private String iCategory1;
	private String iCategory2;
	private String iCategory3;
	private P_TStatus iStatus;
	private VDPType iVDPType;

	@Embedded
	@Valid
	public DefaultInkSettings getDefaultInkSettings() {
		return iDefaultInkSettings;
	}

	public void setDefaultInkSettings(DefaultInkSettings iDefaultInkSettings) {
		this.iDefaultInkSettings = iDefaultInkSettings;
	}

	/** initializes an empty Part with no URL */
	protected Part() {
	}

	/**
	 * Creates an instance of Part initialized with a name and a BG_TURL
	 * 
	 * @param aName  name of the part
	 * @param aURL   URL where the part can be found
	 * @param aNames array with Strings giving the three category names of the Part
	 */

	@Deprecated
	public Part(String aName, BG_TURL aURL, String[] aNames) {
		if (aName == null)
			throw new NullPointerException("name");

		iName = aName;

		setURL(aURL);

		if (aNames != null) {
			// aNames needs at least three entries or this throws ArrayIndexOutOfBoundsException.
			// Extra entries are ignored, and null leaves all categories null.
			iCategory1 = aNames[0];
			iCategory2 = aNames[1];
			iCategory3 = aNames[2];
		}
	}

	/**
	 * Creates an instance of Part initialized with a name, a folder and a file
	 * 
	 * @param aName   name of the part
	 * @param aFolder URL folder
	 * @param aFile   URL file inside folder
	 * @param aNames  array with Strings giving the three category names of the Part
	 */

	public Part(String aName, BG_TURL aFolder, String aFile, String[] aNames) {
		if (aName == null)
			throw new NullPointerException("name");

		iName = aName;

		iFolder = aFolder;
		iFile = aFile;

		if (aNames != null) {
			// Same three-entry requirement as the deprecated constructor.
			iCategory1 = aNames[0];
			iCategory2 = aNames[1];
			iCategory3 = aNames[2];
		}
	}

	/**
	 * Copy constructor. The workflow id is not carried over, so getTaskID on the copy returns null
	 * until setWFID is called.
	 */
	public Part(Part that) {
		this.iCategory1 = that.iCategory1;
		this.iCategory2 = that.iCategory2;
		this.iCategory3 = that.iCategory3;
		this.iID = that.iID;
		this.iName = that.iName;
		this.iStatus = that.iStatus == null ? null : new P_TStatus(that.iStatus);
		this.iDefaultInkSettings = that.iDefaultInkSettings == null ? null
				: new DefaultInkSettings(that.iDefaultInkSettings);
		this.iFile = that.iFile;
		this.iFolder = that.iFolder;
		// Parameters, inks and public settings are shared with the source, so adding to one copy's
		// collections changes the other's. Status and ink settings above get their own instances.
		this.iParameters = that.iParameters;
		this.iInks = that.iInks;
		this.iVDPType = that.iVDPType;
		this.iPublicParameterSettings = that.iPublicParameterSettings;
	}

	private PublicParameterSettings iPublicParameterSettings;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pub_id")
	public PublicParameterSettings getPublicParameterSettings() {
		return iPublicParameterSettings;
	}

	public void setPublicParameterSettings(PublicParameterSettings aPublicParameterSettings) {
		iPublicParameterSettings = aPublicParameterSettings;
	}

	private String iWFID;

	@JdbcTypeCode(Types.VARCHAR)
	public String getWFID() {
		return iWFID;
	}

	public void setWFID(String aWFID) {
		iWFID = aWFID;
	}

	// the task id is the part of the workflow id after its first 17 characters
	@Transient
	public String getTaskID() {
		// A WFID of exactly 17 characters yields an empty task id, and a shorter or null one
		// yields null. Example: 20 characters give the last 3.
		return (iWFID != null && iWFID.length() >= 17) ? iWFID.substring(17) : null;
	}

	@Id
	@JdbcTypeCode(Types.VARCHAR)
	@Override
	public String getId() {
		return iID;
	}

	@Override
	public void setId(String aId) {
		iID = aId;
	}

	/**
	 * Gets the name of the part
	 * 
	 * @return The name
	 */
	@Size(max = 136, message = "The maximum length of the name of a Part is {max} characters")
	@Override
	public String getName() {
		return iName;
	}

	/**
	 * Sets the name of the part
	 * 
	 * @param aName name of the part
	 */
	public void setName(String aName) {
		// unpack also goes through here, so packed data with a null name fails to unpack.
		if (aName == null)
			throw new IllegalArgumentException("Part.name cannot be null");
		iName = aName;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "part")
	@Valid
	public Set<PartParameter> getParameters() {
		return iParameters;
	}

	public void setParameters(Set<PartParameter> aParameters) {
		iParameters = aParameters;
	}

	// inks are ordered by their ink number
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "part")
	@OrderBy(clause = "InkNr")
	@Valid
	public List<PartInk> getInks() {
		return iInks;
	}

	public void setInks(List<PartInk> aInks) {
		iInks = aInks;
	}

	/**
	 * The back-reference is set too. The ink's position in iInks becomes its InkNr when saved.
	 */
	public void addInk(PartInk aInk) {
		iInks.add(aInk);
		aInk.setPart(this);
	}

	public void addAllInks(Collection<PartInk> aInks) {
		for (PartInk ink : aInks) {
			addInk(ink);
		}
	}

	@Transient
	public BG_TURL getFolder() {
		return iFolder;
	}

	public void setFolder(BG_TURL aFolder) {
		iFolder = aFolder;
	}

	@Transient
	public String getFile() {
		return iFile;
	}

	public void setFile(String aFile) {
		iFile = aFile;
	}

	/**
	 * Gets the URL where the part can be found
	 * 
	 * @return The URL
	 */
	@Transient
	public BG_TURL getURL() {
		return Utils.makeurl(iFolder, iFile);
	}

	@Deprecated
	private void setURL(BG_TURL aURL) {
		iFolder = null;
		iFile = aURL == null ? null : aURL.toString2();
	}

	// base url
	@Size(max = 256, message = "The maximum length of the DataZone of a Part is {max} characters")
	protected String getBaseUrl() {
		// Folder and file are transient; this and getUrl are their persisted forms.
		if (iFolder == null)
			return null;
		String s = Utils.geturl(iFolder);
		// A trailing slash is appended so getUrlHelper can concatenate the file directly.
		if (!s.endsWith("/"))
			s = s + "/";
		return s;
	}

	@SuppressWarnings("unused")
	protected void setBaseUrl(String aUrl) {
		iFolder = Utils.makeurl(aUrl);
	}

	// actual url if Folder is set, this is the file part
	@Size(max = 256, message = "The maximum length of the URL of a Part is {max} characters")
	protected String getUrl() {
		return iFile;
	}

	@SuppressWarnings("unused")
	protected void setUrl(String aUrl) {
		iFile = aUrl;
	}

	/**
	 * Persisted lower-case copy of the base URL, derived on every save.
	 */
	protected String getBaseUrlHelper() {
		String s = getBaseUrl();
		return (s == null ? null : s.toLowerCase());
	}

	/**
	 * Empty because the column is derived: values read back from the database are discarded.
	 */
	@SuppressWarnings("unused")
	protected void setBaseUrlHelper(String aUrl) {
	}

	protected String getUrlHelper() {
		String folder = iFolder == null ? "" : getBaseUrl();
		String file = (iFile == null || (iFolder == null && !iFile.startsWith("file://"))) ? getName() : iFile;
		return (folder + file).toLowerCase();
	}

	@SuppressWarnings("unused")
	protected void setUrlHelper(String aUrl) {
	}

	@Transient
	public String getCategory(int aIndex) {
		// Valid indexes are 0, 1 and 2; anything else throws.
		if (aIndex == 0)
			return getCategory1();
		else if (aIndex == 1)
			return getCategory2();
		else if (aIndex == 2)
			return getCategory3();
		else
			throw new IllegalArgumentException("category must be larger than 2:" + aIndex);
	}

	@Transient
	public void setCategory(int aIndex, String aValue) {
		if (aIndex == 0)
			setCategory1(aValue);
		else if (aIndex == 1)
			setCategory2(aValue);
		else if (aIndex == 2)
			setCategory3(aValue);
		else
			throw new IllegalArgumentException("category must be larger than 2:" + aIndex);
	}

	/**
	 * Gets the first category (custom field 1) of the part
	 * 
	 * @return The first category
	 */
	@Size(max = 64, message = "The maximum length of Custom Field 1 of a Part is {max} characters")
	public String getCategory1() {
		return iCategory1;
	}

	public void setCategory1(String aName) {
		iCategory1 = aName;
	}

	@Size(max = 64, message = "The maximum length of Custom Field 2 of a Part is {max} characters")
	public String getCategory2() {
		return iCategory2;
	}

	public void setCategory2(String aName) {
		iCategory2 = aName;
	}

	@Size(max = 64, message = "The maximum length of Custom Field 3 of a Part is {max} characters")
	public String getCategory3() {
		return iCategory3;
	}

	public void setCategory3(String aName) {
		iCategory3 = aName;
	}

	@Embedded
	@Valid
	public P_TStatus getStatus() {
		return iStatus;
	}

	public void setStatus(P_TStatus aStatus) {
		iStatus = aStatus;
	}

	/**
	 * Only for entities that have no id yet. With no status nothing is stamped.
	 */
	public void touch() {
		if (getId() != null)
			throw new IllegalStateException("transient entity required");

		if (iStatus != null)
			iStatus.setCreationDate(new Date());
	}

	@Override
	public String toString() {
		return "Part [iID=" + iID + ", iName=" + iName + ", iFolder=" + iFolder + ", iFile=" + iFile + ", iCategory1="
				+ iCategory1 + ", iCategory2=" + iCategory2 + ", iCategory3=" + iCategory3 + ", iStatus=" + iStatus
				+ ", iDefaultInkSettings=" + iDefaultInkSettings + ", iVDPType=" + iVDPType + ", iWFID=" + iWFID + "]";
	}

	public void addParameter(PartParameter aParameter) {
		iParameters.add(aParameter);
		aParameter.setPart(this);
	}

	public void addAllParameters(Collection<PartParameter> aParameters) {
		for (PartParameter parameter : aParameters) {
			addParameter(parameter);
		}
	}

	@Enumerated(EnumType.ORDINAL)
	public VDPType getVDPType() {
		return iVDPType;
	}

	public void setVDPType(VDPType iVDPType) {
		this.iVDPType = iVDPType;
	}

	// Packable support
	@Override
	public void pack(List<Object> storage, List<Packable> cascade, PackFactory packFactory,
			IdentityProvider identityProvider) {
		// Field order is fixed because unpack and resolve read by index: 0 class, 1 id, 2 version,
		// 3 name, 4 file, 5-7 categories, 8 status, 9 folder, 10 and 11 lazy markers, 12 ink
		// settings, 13 VDP type, 14 public settings id, 15 WFID. Append new fields at the end and
		// raise the version here and in unpack.
		storage.add(getClass().getSimpleName());
		storage.add(identityProvider.getIdentity(this));
		// version
		storage.add(Long.valueOf(8));
		storage.add(getName());
		storage.add(getFile());
		storage.add(getCategory1());
		storage.add(getCategory2());
		storage.add(getCategory3());
		storage.add(getStatus());
		storage.add(getFolder()); // added in version 2

		// Only a marker is written when the set is a lazy placeholder, the packer is an
		// EventPacker, or the set was never loaded. In that case the children are neither touched
		// nor cascaded, and unpack recreates a LazySet.
		if (iParameters instanceof Laziness || packFactory instanceof EventPacker || !packFactory.isInitialized(iParameters)) { // added
																																	// in
																																	// version
																																	// 3
			// lazy
			storage.add("Lazy");
		} else {
			// eager
			storage.add("Eager");
			for (PartParameter param : iParameters) {
				param.setPart(this); // to support cascade save, unlike
										// addParameter, this does not modify
										// iParameters
				cascade.add(param);
			}
		}

		if (iInks instanceof Laziness || packFactory instanceof EventPacker || !packFactory.isInitialized(iInks)) { // added
																														// in
																														// version
																														// 4
			// lazy
			storage.add("Lazy");
		} else {
			// eager
			storage.add("Eager");
			for (PartInk ink : iInks) {
				ink.setPart(this); // to support cascade save, unlike addInk,
									// this does not modify iInks
				cascade.add(ink);
			}
		}

		storage.add(getDefaultInkSettings());

		VDPType vdpType = getVDPType();
		if (vdpType == null) // added in version 6
			storage.add(null);
		else
			storage.add(vdpType.name());

		if (getPublicParameterSettings() == null) { // added in version 7
			// no public parameter settings: add null id
			storage.add(null);
		} else {
			// there are public parameter settings: add their id
			storage.add(identityProvider.getIdentity(getPublicParameterSettings()));
			// if they're eagerly initialized, cascade them to assign them an id
			if (packFactory.isInitialized(getPublicParameterSettings()))
				cascade.add(getPublicParameterSettings());
		}
		storage.add(getWFID()); // added in version 8
	}

	@Override
	public void unpack(List<Object> storage) {
		assert (getClass().getSimpleName().equals(storage.get(0)));

		// The id must be set first, because the lazy collections created below are keyed by iID.
		setId((String) storage.get(1));
		Long version = (Long) storage.get(2);
		// Data from a newer writer is rejected rather than partly read.
		if (version > 8)
			throw new RuntimeException("Cannot unpack Part of version " + version);

		setName((String) storage.get(3));
		if (version > 1) {
			setFile((String) storage.get(4));
		} else {
			// Version 1 stored the full URL at index 4. It is split into parent folder and file
			// name, and if splitting throws, the whole URL is kept as the folder.
			BG_TURL url = (BG_TURL) storage.get(4);
			if (url == null) {
				setFolder(null);
				setFile(null);
			} else {
				BG_TURL folder = null;
				String file = null;
				try {
					folder = url.Parent();
					file = url.FileName();
				} catch (Exception ignore) {
					// url does not point to file
					folder = url;
					file = null;
				}

				setFolder(folder);
				setFile(file);
			}
		}

		setCategory1((String) storage.get(5));
		setCategory2((String) storage.get(6));
		setCategory3((String) storage.get(7));
		setStatus((P_TStatus) storage.get(8));
		if (version > 1)
			setFolder((BG_TURL) storage.get(9)); // added in version 2
		// Before version 3 the parameter set stays whatever this instance already holds.
		if (version > 2) { // added in version 3
			if ("Lazy".equals(storage.get(10)))
				iParameters = new LazySet<PartParameter>(PartParameter.class, iID);
			else
				iParameters = new HashSet<PartParameter>();
		}
		if (version > 3) { // added in version 4
			if ("Lazy".equals(storage.get(11)))
				iInks = new LazyList<PartInk>(PartInk.class, iID);
			else
				iInks = new ArrayList<PartInk>();
		}
		if (version > 4)
			setDefaultInkSettings((DefaultInkSettings) storage.get(12));
		// A null name keeps the current VDP type.
		if (version > 5) {
			String vdpTypeStr = (String) storage.get(13);
			if (vdpTypeStr != null)
				setVDPType(VDPType.valueOf(vdpTypeStr)); // added in version 6
		}

		// Index 14 is skipped here. The public settings are looked up in resolve, once the context
		// map holds every unpacked object.
		if (version > 7) {
			// version 8 added wf update
			String wfID = (String) storage.get(15);
			this.setWFID(wfID);
		}
	}

	@Override
	public void resolve(List<Object> storage, Map<String, Packable> contextMap) {
		assert (getClass().getSimpleName().equals(storage.get(0)));
		assert (getId().equals(storage.get(1)));

		// Before version 7 the current settings are left untouched.
		if ((Long) storage.get(2) > 6) { // version
			// version 7 added cascading of public parameter settings
			String pubID = (String) storage.get(14);

			if (pubID == null) {
				setPublicParameterSettings(null);
			} else {
				PublicParameterSettings publicParameterSettings = (PublicParameterSettings) contextMap.get(pubID);

				if (publicParameterSettings == null) {
					// force single-ended lazy setting of public parameter
					// settings
					publicParameterSettings = (PublicParameterSettings) new LazyPublicParameterSettings(pubID);
				}

				setPublicParameterSettings(publicParameterSettings);
			}
		}

	}

}
