package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

/**
 * This Entity represents the status of a Part.
 */
@Embeddable
public class P_TStatus implements BG_IPackable, BG_IHumanReadable, Serializable
{
	
	private static final long serialVersionUID = 1L;

	// Fields

	/**
	 * The value of the status of the Part
	 */
	private String iValue;

	/**
	 * The notes belonging to the status of the Part
	 */
	private String iNotes;

	/**
	 * The user who performed the status of the Part
	 */
	private String iUser;

	/**
	 * The creation date of the status
	 */
	private Date iCreationDate;

	// Constructors
	/** default constructor */
	public P_TStatus()
	{
	}

	/**
	 * Constructs a P_TStatus, initializing its creationDate on now
	 * @param aValue The value of the status
     * @param aUser the user of this status
     * @param aNotes the notes attached to this status
	 */
	public P_TStatus( String aValue, String aUser, String aNotes )
	{
		// The creation date is set to the moment of construction.
		iValue = aValue;
		iNotes = aNotes;
		iUser = aUser;
		iCreationDate = new Date();
	}

	/**
	 * A null source gives a status with all fields null.
	 */
	public P_TStatus( P_TStatus aStatus )
	{
		// The Date reference is shared with the source, not copied.
		iCreationDate = aStatus == null ? null : aStatus.iCreationDate;
		iNotes = aStatus == null ? null : aStatus.iNotes;
		iUser = aStatus == null ? null : aStatus.iUser;
		iValue = aStatus == null ? null : aStatus.iValue;
	}

    /**
     * Gets the creation date of this status.
     * @return the creationDate
     */
    @Column( name = "Status_Created" )
    public Date getCreationDate()
    {
        return iCreationDate;
    }

    /**
     * Sets the creation date of this status.
     * @param aCreationDate the creationDate to set
     */
    public void setCreationDate( Date aCreationDate )
    {
        iCreationDate = aCreationDate;
    }

    /**
     * Gets the notes attached to this status.
     * @return the notes
     */
    @Column( name = "Status_Notes" )
    @Size( max = 1024, message = "The maximum length of the notes of the status of a Part is {max}")
    public String getNotes()
    {
        // The 1024 limit is checked only by bean validation; setNotes does not enforce it.
        return iNotes;
    }

    /**
     * Sets the notes for this status.
     * @param aNotes the notes to set
     */
    protected void setNotes( String aNotes )
    {
        // Setters are protected, so callers outside the package and subclasses set fields only
        // through the constructors.
        iNotes = aNotes;
    }

    /**
     * Gets the user of this status.
     * @return the user
     */
    @Column( name = "Status_User" )
    @Size( max = 128, message = "The maximum length of the user of the status of a Part is {max}")
    public String getUser()
    {
        return iUser;
    }

    /**
     * Sets the user of this status.
     * @param aUser the user to set
     */
    protected void setUser( String aUser )
    {
        iUser = aUser;
    }

    /**
     * Gets the value of this status.
     * @return the value
     */
    @Column( name = "Status_Value" )
    @Size( max = 128, message = "The maximum length of the status of a Part is {max}")
    public String getValue()
    {
        return iValue;
    }

    /**
     * Sets the value of this status.
     * @param aValue the value to set
     */
    protected void setValue( String aValue )
    {
        iValue = aValue;
    }
	
	@Override
	public String toString()
	{
	    StringBuffer sb = new StringBuffer( "{" );
	    sb.append( "P_TStatus: value=" ).append( getValue() );
	    sb.append( "; user=" ).append( getUser() );
	    sb.append( "; notes=" ).append( getNotes() );
	    sb.append( "; creationdate=" ).append( getCreationDate() );
	    sb.append( "}" );
	    
	    return sb.toString();
	}

    //#################################################
    //+ BG-type packable and human redable interfaces +
    //#################################################
	@Override
	public void BG_Pack( BG_IOutputStream aStream ) throws IOException
	{
	    // Order: version, value, user, notes, date. BG_UnPack reads in the same order, so both
	    // must change together.
	    aStream.WriteObject( 1L );
	    aStream.WriteObject( iValue );
	    aStream.WriteObject( iUser );
	    aStream.WriteObject( iNotes );
	    // The date passes through Utils.plain before writing; BG_UnPack casts what it reads back
	    // to Date.
	    aStream.WriteObject( Utils.plain( iCreationDate ) );
	}

	@Override
	public void BG_UnPack( BG_IInputStream aStream ) throws IOException
	{
	    // ignore version
	    aStream.ReadObject();
		iValue = (String) aStream.ReadObject();
		iUser = (String) aStream.ReadObject();
		iNotes = (String) aStream.ReadObject();
		iCreationDate = (Date) aStream.ReadObject();
	}

	@Override
	public void BG_ReadFrom( StreamTokenizer aStreamT ) throws IOException, BG_EHRSyntaxError
    {
	    // The human-readable form can be written but never read back; this always throws.
	    throw new UnsupportedOperationException();
    }

	@Override
    public void BG_WriteTo( PrintWriter aWriter ) throws IOException
    {
        // Writes the same five items as BG_Pack, each on its own line after the stream's indent.
        BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream( aWriter );
        String indent = stream.IndentString();
        stream.WriteRawln( "" );
        stream.WriteRaw( indent );
        stream.WriteRaw( "[ Version ] = " );
        // Must stay equal to the version written by BG_Pack.
        stream.WriteObject( Long.valueOf( 1L ) );
        stream.WriteRaw( indent );
        stream.WriteRaw( "[ Value ] = " );
        stream.WriteObject( iValue );
        stream.WriteRaw( indent );
        stream.WriteRaw( "[ User ] = " );
        stream.WriteObject( iUser );
        stream.WriteRaw( indent );
        stream.WriteRaw( "[ Notes ] = " );
        stream.WriteObject( iNotes );
        stream.WriteRaw( indent );
        stream.WriteRaw( "[ CreationDate ] = " );
        stream.WriteObject( iCreationDate );
    }
}
