/*
 * Models a persisted part: a name, a location split into a folder URL and a file string, three
 * free-text categories, an embedded status and default ink settings, an optional VDP type and
 * workflow id, and owned parameters and inks that point back to it. Hibernate maps it through its
 * getters, so protected getter/setter pairs such as the base URL and the lower-cased helpers also
 * become columns, while @Transient accessors do not. pack writes the fields into a positional
 * Vector and queues loaded children as dependents. unpack reads the slots back by version. resolve
 * then links the public parameter settings, while each child attaches itself to the part in its
 * own resolve.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.api.IPart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;

@Entity
@Table(name="BSPart")
public class Part implements IPart, Serializable, Packable
{
    /**
     * pack writes this as the format version and unpack refuses any greater one, so it must be
     * raised whenever a slot is added to the layout.
     */
    private static final long serialVersionUID = 8L; // also used as pack format version

    public enum VDPType{COUNTER,DATABASE,EXPANDED};

    private String iID;
    private String iName;
    /**
     * The location is held as a folder plus a file string; getURL joins them, and the deprecated
     * URL setter clears the folder and keeps the whole URL as the file.
     */
    private BG_TURL iFolder;
    private String  iFile;

    private String iCategory1;
    private String iCategory2;
    private String iCategory3;


    private P_TStatus iStatus;

    private DefaultInkSettings iDefaultInkSettings;

    /**
     * Both collections start empty for new parts; unpack swaps in lazy variants when the pack
     * marked them as not loaded.
     */
    private Set<PartParameter> iParameters = new HashSet<PartParameter>();
    private List<PartInk> iInks = new ArrayList<PartInk>();

    private VDPType iVDPType;

    protected Part()
    {
        // For Hibernate
    }

    @Deprecated
    public Part(String aName, BG_TURL aURL, String[] aCategories)
    {
        if (aName == null)
            throw new NullPointerException("name");
        iName = aName;
        setURL(aURL);
        // A non-null categories array must hold at least three entries, mapped in order to
        // categories 1 to 3; extra entries are ignored.
        if (aCategories != null)
        {
            iCategory1 = aCategories[0];
            iCategory2 = aCategories[1];
            iCategory3 = aCategories[2];
        }
    }

    public Part(String aName, BG_TURL aFolder, String aFile, String[] aCategories)
    {
        if (aName == null)
            throw new NullPointerException("name");
        iName = aName;
        iFolder = aFolder;
        iFile = aFile;
        if (aCategories != null)
        {
            iCategory1 = aCategories[0];
            iCategory2 = aCategories[1];
            iCategory3 = aCategories[2];
        }
    }

    /**
     * Copies the scalar fields and gives the status and default ink settings their own copies, but
     * keeps the same folder and public parameter settings references.
     */
    public Part(Part aOther)
    {
        iCategory1 = aOther.iCategory1;
        iCategory2 = aOther.iCategory2;
        iCategory3 = aOther.iCategory3;
        iID = aOther.iID;
        iName = aOther.iName;

        iStatus = aOther.iStatus == null ? null : new P_TStatus(aOther.iStatus);
        iDefaultInkSettings = aOther.iDefaultInkSettings == null ? null : new DefaultInkSettings(aOther.iDefaultInkSettings);

        iFile = aOther.iFile;
        iFolder = aOther.iFolder;

        // parameters and inks are shared, not copied
        iParameters = aOther.iParameters;
        iInks = aOther.iInks;
        
        iVDPType = aOther.iVDPType;
        iPublicParameterSettings = aOther.iPublicParameterSettings;
    }

    private PublicParameterSettings iPublicParameterSettings;

    /**
     * Lazily loaded through column pub_id; pack writes only its id plus the object when loaded,
     * and resolve reconnects it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pub_id")
    public PublicParameterSettings getPublicParameterSettings()
    {
        return iPublicParameterSettings;
    }

    public void setPublicParameterSettings(PublicParameterSettings aPublicParameterSettings)
    {
        iPublicParameterSettings = aPublicParameterSettings;
    }

    private String iWFID;

    @Type(type = "string")
    public String getWFID()
    {
        return iWFID;
    }

    public void setWFID(String aWFID)
    {
        iWFID = aWFID;
    }

    /**
     * The task id is the part of the workflow id after its first 17 characters; null when the
     * workflow id is shorter.
     */
    @Transient
    public String getTaskID()
    {
        // Example: a 20-character workflow id yields its last 3 characters, a 17-character one an
        // empty string, and a 16-character one null.
        return (iWFID != null && iWFID.length() >= 17) ? iWFID.substring(17) : null;
    }

    /**
     * Only for entities that have no id yet: stamps the creation date of the status.
     */
    public void touch()
    {
        // Throws on a part that already has an id; with a null status nothing is stamped.
        if (getId() != null)
            throw new IllegalStateException("transient entity required");

        if (iStatus != null)
            iStatus.setCreationDate(new Date());
    }

    @Override
    @Id
    @Type(type = "string")
    public String getId()
    {
        return iID;
    }

    @Override
    public void setId(String aID)
    {
        iID = aID;
    }


    @Override
    @Size(max=64,message="The maximum length of the name of a Part is {max} characters")
    public String getName()
    {
        return iName;
    }

    public void setName(String aName)
    {
        // Unlike the constructors, which throw NullPointerException, a null name here throws
        // IllegalArgumentException.
        if (aName == null)
            throw new IllegalArgumentException("Part.name cannot be null");

        iName = aName;
    }

    /**
     * The owning side is PartParameter.part, so adding to this set alone does not store the link;
     * addParameter sets both sides.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy="part")
    @Valid
    public Set<PartParameter> getParameters()
    {
        return iParameters;
    }

    public void setParameters(Set<PartParameter> aParameterSet)
    {
        iParameters = aParameterSet;
    }

    /**
     * Loaded in ascending InkNr, and PartInk recomputes InkNr from its index in this list before
     * each persist or update, so list order is what gets stored.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy="part")
    @OrderBy(clause="InkNr")
    @Valid
    public List<PartInk> getInks()
    {
        return iInks;
    }

    public void setInks(List<PartInk> aInks)
    {
        iInks = aInks;
    }

    public void addInk(PartInk aInk)
    {
        // The ink's position in this list becomes its InkNr when it is saved.
        iInks.add(aInk);
        aInk.setPart(this);
    }

    public void addAllInks(Collection<PartInk> aInks)
    {
        for(PartInk each : aInks)
            addInk(each);
    }
    
    @Transient
    public BG_TURL getFolder()
    {
        return iFolder;
    }

    public void setFolder(BG_TURL aFolder)
    {
        iFolder = aFolder;
    }

    @Transient
    public String getFile()
    {
        return iFile;
    }

    public void setFile(String aFile)
    {
        iFile = aFile;
    }


    @Transient
    public BG_TURL getURL()
    {
        // Not a column itself; it is stored through the baseUrl and url properties.
        return Utils.makeurl(iFolder, iFile);
    }

    @Deprecated
    private void setURL(BG_TURL aURL)
    {
        iFolder = null;
        iFile = (aURL == null) ? null : aURL.toString2();
    }

    @Size(max=256,message="The maximum length of the DataZone of a Part is {max} characters")
    protected String getBaseUrl()
    {
        // Mapped column holding the folder as a string, with a trailing slash appended when
        // missing, e.g. "x/jobs" becomes "x/jobs/".
        if(iFolder == null)
            return null;
        String url = Utils.geturl(iFolder);
        if(!url.endsWith("/"))
            url += "/";
        return url;
    }

    protected void setBaseUrl(String aBaseUrl)
    {
        iFolder = Utils.makeurl(aBaseUrl);
    }

    @Size(max=256,message="The maximum length of the URL of a Part is {max} characters")
    protected String getUrl()
    {
        return iFile;
    }

    protected void setUrl(String aUrl)
    {
        iFile = aUrl;
    }

    protected String getBaseUrlHelper()
    {
        String b = getBaseUrl();
        if(b == null)
            return null;
        // Stored lower-cased; the setter below ignores its argument because the value is always
        // recomputed from the folder.
        return b.toLowerCase();
    }

    protected void setBaseUrlHelper(String aBaseUrl)
    {
        //do nothing, will be derived
    }

    protected String getUrlHelper()
    {
        String b = iFolder == null ? "" : getBaseUrl();
        String f = (iFile != null) && (iFolder != null || iFile.startsWith("file://")) ? iFile : getName();
        return (b + f).toLowerCase();
    }

    protected void setUrlHelper(String aUrl)
    {
        // do nothing, will be derived
    }

    @Transient
    public String getCategory(int aCategoryNr)
    {
        // Indexes 0, 1 and 2 select categories 1, 2 and 3; any other index throws
        // IllegalArgumentException, and setCategory uses the same mapping.
        if(aCategoryNr==0) return getCategory1();
        if(aCategoryNr==1) return getCategory2();
        if(aCategoryNr==2) return getCategory3();
        throw new IllegalArgumentException("category must be larger than 2:" + aCategoryNr);
    }

    @Transient
    public void setCategory(int aCategoryNr, String aValue)
    {
        if(aCategoryNr==0) setCategory1(aValue);
        else if(aCategoryNr==1) setCategory2(aValue);
        else if(aCategoryNr==2) setCategory3(aValue);
        else throw new IllegalArgumentException("category must be larger than 2:" + aCategoryNr);
    }

    @Size(max=64,message="The maximum length of Custom Field 1 of a Part is {max} characters")
    public String getCategory1()
    {
        return iCategory1;
    }

    public void setCategory1(String aCategory1)
    {
        iCategory1 = aCategory1;
    }

    @Size(max=64,message="The maximum length of Custom Field 2 of a Part is {max} characters")
    public String getCategory2()
    {
        return iCategory2;
    }

    public void setCategory2(String aCategory2)
    {
        iCategory2 = aCategory2;
    }

    @Size(max=64,message="The maximum length of Custom Field 3 of a Part is {max} characters")
    public String getCategory3()
    {
        return iCategory3;
    }

    public void setCategory3(String aCategory3)
    {
        iCategory3 = aCategory3;
    }

    @Embedded
    @Valid
    public P_TStatus getStatus()
    {
        return iStatus;
    }

    public void setStatus(P_TStatus aStatus)
    {
        iStatus = aStatus;
    }

    @Embedded
    @Valid
    public DefaultInkSettings getDefaultInkSettings()
    {
        return iDefaultInkSettings;
    }

    public void setDefaultInkSettings(DefaultInkSettings aDefaultInkSettings)
    {
        iDefaultInkSettings = aDefaultInkSettings;
    }

    public void addParameter(PartParameter aParameter)
    {
        // If the set already holds an equal element the add does nothing, but setPart still runs.
        iParameters.add(aParameter);
        aParameter.setPart(this);
    }

    public void addAllParameters(Collection<PartParameter> aParameters)
    {
        for(PartParameter each : aParameters)
            addParameter(each);
    }
    
    /**
     * Stored by ordinal, so reordering or inserting constants changes what existing rows mean;
     * pack uses the constant name instead.
     */
    @Enumerated(EnumType.ORDINAL)
    public VDPType getVDPType()
    {
        return iVDPType;
    }

    public void setVDPType(VDPType aVDPType)
    {
        iVDPType = aVDPType;
    }


    @Override
    public String toString()
    {
        return "Part [iID=" + iID + ", iName=" + iName + ", iFolder=" + iFolder + ", iFile="
                + iFile + ", iCategory1=" + iCategory1 + ", iCategory2=" + iCategory2 + ", iCategory3="
                + iCategory3 + ", iStatus=" + iStatus + ", iDefaultInkSettings=" + iDefaultInkSettings + ", iVDPType=" + iVDPType + ", iWFID=" + iWFID + "]";
    }

    /**
     * Layout: 0 class, 1 id, 2 version, 3 name, 4 file, 5-7 categories, 8 status, 9 folder, 10
     * parameter flag, 11 ink flag, 12 default ink settings, 13 VDP name, 14 public parameter settings id, 15 WFID. unpack reads these
     * positions in this order.
     */
    @Override
    public void pack(Vector aToBePacked, Vector<Packable> aDependendObjects, PackFactory aFactory, IdentityProvider aIdGenerator)
    {
        aToBePacked.add(getClass().getSimpleName());
        aToBePacked.add(aIdGenerator.getIdentity(this));
        aToBePacked.add(serialVersionUID);

        // properties
        aToBePacked.add(getName());
        aToBePacked.add(getFile());
        aToBePacked.add(getCategory1());
        aToBePacked.add(getCategory2());
        aToBePacked.add(getCategory3());
        aToBePacked.add(getStatus());
        aToBePacked.add(getFolder());

        // parameters
        if (!(iParameters instanceof Laziness) && !(aFactory instanceof EventPacker) && aFactory.isInitialized(iParameters))
        {
            // Eager only for a real, loaded collection when the factory is not an EventPacker.
            // Each parameter then gets this part as owner and is queued to pack separately;
            // otherwise only the Lazy marker travels.
            aToBePacked.add("Eager");
            Iterator iter = iParameters.iterator();
            while (iter.hasNext())
            {
                PartParameter partParam = (PartParameter) iter.next();
                partParam.setPart(this);
                aDependendObjects.add(partParam);
            }
        }
        else
        {
            aToBePacked.add("Lazy");
        }

        // inks
        if (!(iInks instanceof Laziness) && !(aFactory instanceof EventPacker) && aFactory.isInitialized(iInks))
        {
            aToBePacked.add("Eager");
            Iterator iter = iInks.iterator();
            while (iter.hasNext())
            {
                PartInk partInk = (PartInk) iter.next();
                partInk.setPart(this);
                aDependendObjects.add(partInk);
            }
        }
        else
        {
            aToBePacked.add("Lazy");
        }

        // default ink settings
        aToBePacked.add(getDefaultInkSettings());
        
        // Written by name, or null, so unpack can use VDPType.valueOf.
        VDPType vdpType = getVDPType();
        if (vdpType == null)
        {
            aToBePacked.add(null);
        }
        else
        {
            aToBePacked.add(vdpType.name());
        }

        // public parameter settings (version 7): their id, cascaded when eagerly loaded
        if (getPublicParameterSettings() == null)
        {
            aToBePacked.add(null);
        }
        else
        {
            aToBePacked.add(aIdGenerator.getIdentity(getPublicParameterSettings()));
            if (aFactory.isInitialized(getPublicParameterSettings()))
                aDependendObjects.add(getPublicParameterSettings());
        }
        aToBePacked.add(getWFID()); // version 8
    }

    @Override
    public void unpack(Vector aPackResult)
    {
        assert getClass().getSimpleName().equals(aPackResult.get(0));
        this.setId((String)aPackResult.get(1));

        int i = 2;
        // A running index is needed because older versions lack some slots; the version must be a
        // Long, and anything newer than this class throws.
        Long version = (Long) aPackResult.get(i++);
        if (version > serialVersionUID)
            throw new RuntimeException("Cannot unpack " + "Part" + " of version " + version);

        this.setName((String)aPackResult.get(i++));
        
        if (version > 1) {
        	this.setFile((String) aPackResult.get(i++));
        } else {
        	// Version 1 stored one URL in slot 4 and had no folder slot, so it is split here into
        	// the parent folder and the file name.
        	BG_TURL url = (BG_TURL)aPackResult.get(i++);
        	if (url == null) {
        		this.setFolder(null);
            	this.setFile(null);
        	} else {
        		BG_TURL folder = null;
        		String file = null;
        		try {
        			folder = url.Parent();
        			file = url.FileName();
        		} catch (Exception ex) {
        			// unusable url: keep it whole as the folder
        			folder = url;
        			file = null;
        		}
        		this.setFolder(folder);
            	this.setFile(file);
        	}
        }
        
        this.setCategory1((String)aPackResult.get(i++));
        this.setCategory2((String)aPackResult.get(i++));
        this.setCategory3((String)aPackResult.get(i++));

        this.setStatus((P_TStatus)aPackResult.get(i++));
        
        if (version > 1) {
        	// From version 2 the folder has its own slot after the status.
        	this.setFolder((BG_TURL)aPackResult.get(i++));
        }
        
        // parameters
        if (version > 2)
        {
            // Lazy gives a LazySet keyed by the id set above; Eager gives an empty set that each
            // PartParameter fills in its own resolve. Versions before 3 keep the constructor's
            // set.
            if ("Lazy".equals(aPackResult.get(i++)))
                iParameters = new LazySet<PartParameter>(PartParameter.class, iID);
            else
                iParameters = new HashSet<PartParameter>();
        }

        // inks
        if (version > 3) {
            // Same scheme as parameters; each PartInk appends itself in resolve, so the ink order
            // follows resolve order.
            if ("Lazy".equals(aPackResult.get(i++)))
                iInks = new LazyList<PartInk>(PartInk.class, iID);
            else
                iInks = new ArrayList<PartInk>();
        }
        
        // default ink settings
        if (version > 4) {
        	this.setDefaultInkSettings((DefaultInkSettings)aPackResult.get(i++));
        }
        
        // vdp type
        if (version > 5) {
        	String name = (String) aPackResult.get(i++);
        	if (name != null) {
        		// valueOf throws IllegalArgumentException for a name this enum lacks.
        		this.setVDPType(VDPType.valueOf(name));
        	}
        }

        // slot 14, the public parameter settings id, is read in resolve
        if (version > 7) {
        	// Slot 14 is not consumed here, so i is not advanced and the WFID is read at its fixed
        	// slot.
        	this.setWFID((String) aPackResult.get(15));
        }
    }

    /**
     * Children attach themselves to this Part in their own resolve; here only the public parameter
     * settings are linked.
     */
    @Override
    public void resolve(Vector aUnpackedData, Hashtable<String, Packable> aIdentities) {
        // Slot 2 is the version; packs older than version 7 have no slot 14, and the settings are
        // left unchanged.
        if ((Long) aUnpackedData.get(2) > 6) {
            // version 7 added the public parameter settings
            String pubID = (String) aUnpackedData.get(14);
            if (pubID == null) {
                setPublicParameterSettings(null);
            } else {
                // Looked up by identity among the objects unpacked from the same pack.
                PublicParameterSettings settings = (PublicParameterSettings) aIdentities.get(pubID);
                if (settings == null) {
                    // not in the pack: a lazy stand-in that carries the id only
                    settings = new LazyPublicParameterSettings(pubID);
                }
                setPublicParameterSettings(settings);
            }
        }
    }
}
