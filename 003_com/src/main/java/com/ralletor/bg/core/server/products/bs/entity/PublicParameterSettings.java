package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

/** Entity holding the settings of the Public Parameters of a product, together
 * with the name and last modification date of the ticket. */
@Entity
@Table(name = "BSPPSettings")
public class PublicParameterSettings implements Serializable, Packable {

    /**
     * Packed layout: 0 class name, 1 identity, 2 VERSION, 3 ticket name, 4 modification date, 5
     * data block or null.
     */
    private static final long VERSION = 1L;

    private static final long serialVersionUID = 1L;

    private String iID; // unique ID
    private String iTicketName; // Name of ticket
    private Date iTicketModificationDate; // Date of ticket's last modification
    private byte[] iPPData;     // Public Parameter data

    /** Empty constructor needed for Hibernate. */
    protected PublicParameterSettings() {
    }

    /** Constructor for mandatory and most common attributes. */
    public PublicParameterSettings(String aName, Date aModificationDate, byte[] aData) {
        // The id is not set here, so getId returns null until setId is called. The byte array is
        // stored as given, not copied.
        iTicketName = aName;
        iTicketModificationDate = aModificationDate;
        iPPData = aData;
    }

    @Override
    @Id
    @JdbcTypeCode(Types.VARCHAR)
    public String getId() {
        return iID;
    }

    /** Sets the ID of this <code>PublicParameterSettings</code> instance.
     * @param aId Unique ID of this object. */
    @Override
    public void setId(String aId) {
        iID = aId;
    }

    /** Gets the name of the ticket. */
    @Size(max = 1024, message = "The maximum length of the name of a ticket is {max} characters")
    public String getTicketName() {
        return iTicketName;
    }

    /** Sets the name of the ticket.
     * @param aName the name of the ticket. */
    public void setTicketName(String aName) {
        iTicketName = aName;
    }

    /** Gets the timestamp of the last modification of the ticket. */
    @Column(name = "TicketModDate")
    public Date getTicketModificationDate() {
        return iTicketModificationDate;
    }

    /** Sets the timestamp of the last modification of the ticket.
     * @param aDate the timestamp of ticket's last modification  */
    public void setTicketModificationDate(Date aDate) {
        iTicketModificationDate = aDate;
    }

    /** Gets PublicParameter Data of this object. */
    @Lob
    public byte[] getPPData() {
        return iPPData;
    }

    /** Sets PublicParameter Data of this object.
     * @param aPPData PublicParameter Data of this object. */
    public void setPPData(byte[] aPPData) {
        iPPData = aPPData;
    }

    @Override
    public void pack(List<Object> aData, List<Packable> aMore, PackFactory aGen, IdentityProvider aIDProvider) {
        aData.add(this.getClass().getSimpleName());
        aData.add(aIDProvider.getIdentity(this));
        aData.add(VERSION);
        aData.add(getTicketName());
        aData.add(getTicketModificationDate());
        // The raw bytes are wrapped in a BG_TDataBlock so they travel as one packed value. A null
        // array is packed as null.
        aData.add((iPPData == null) ? null : new BG_TDataBlock(iPPData));
    }

    @Override
    public void unpack(List<Object> aData) {
        assert this.getClass().getSimpleName().equals(aData.get(0));
        this.setId((String) aData.get(1));
        Long theVersion = (Long) aData.get(2);
        if (theVersion > VERSION) {
            throw new RuntimeException("Cannot unpack PublicParameterSettings of version " + theVersion);
        }
        setTicketName((String) aData.get(3));
        setTicketModificationDate((Date) aData.get(4));
        Object theData = aData.get(5);
        // Anything at index 5 other than a BG_TDataBlock, null included, leaves the data null.
        setPPData((theData instanceof BG_TDataBlock) ? ((BG_TDataBlock) theData).GetData() : null);
    }

    /**
     * There is nothing to resolve because this entity references no other packed objects.
     */
    @Override
    public void resolve(List<Object> aData, Map<String, Packable> aMap) {
        // no dependencies known here
    }

}
