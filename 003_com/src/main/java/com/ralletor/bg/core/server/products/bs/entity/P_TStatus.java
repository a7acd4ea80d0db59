/*
 * Embeds a status record (value, user, notes and creation date) in the owning entity's table as
 * the Status_* columns, with length limits checked by validation. It has two serialized forms:
 * BG_Pack and BG_UnPack write and read a version marker followed by value, user, notes and date in
 * that order, and BG_WriteTo prints a labelled, indented text form; reading text back is not
 * supported. The setters for value, user and notes are protected, so classes outside this package
 * and its subclasses set them only through the constructors.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.validation.constraints.Size;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Date;

@Embeddable
public class P_TStatus implements BG_IPackable, BG_IHumanReadable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public P_TStatus() {
		/* empty */
	}

	/**
	 * The parameter order is value, user, notes; the creation date is not passed in but stamped
	 * with the current time.
	 */
	public P_TStatus(String aValue, String aUser, String aNotes) {
		iValue = aValue;
		iNotes = aNotes;
		iUser = aUser;
		iCreationDate = new Date();
	}

	public P_TStatus(P_TStatus aOrig) {
		// A null original yields a status with all four fields null instead of throwing.
		iCreationDate = aOrig == null ? null : aOrig.iCreationDate;
		iNotes = aOrig == null ? null : aOrig.iNotes;
		iUser = aOrig == null ? null : aOrig.iUser;
		iValue = aOrig == null ? null : aOrig.iValue;
	}

	private String iValue;
	private String iNotes;
	private String iUser;
	private Date iCreationDate;
		
	@Column(name = "Status_Created")
	public Date getCreationDate() {
		return iCreationDate;
	}

	public void setCreationDate(Date aCreationDate) {
		iCreationDate = aCreationDate;
	}

	@Column(name = "Status_Notes")
	@Size(max = 1024, message = "The maximum length of the notes of the status of a Part is {max}")
	public String getNotes() {
		return iNotes;
	}

	protected void setNotes(String aNotes) {
		this.iNotes = aNotes;
	}

	@Column(name = "Status_User")
	@Size(max = 128, message = "The maximum length of the user of the status of a Part is {max}")
	public String getUser() {
		return iUser;
	}

	protected void setUser(String aUser) {
		this.iUser = aUser;
	}

	@Column(name = "Status_Value")
	@Size(max = 128, message = "The maximum length of the status of a Part is {max}")
	public String getValue() {
		return iValue;
	}

	protected void setValue(String aValue) {
		this.iValue = aValue;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("P_TStatus: value=").append(getValue());
		sb.append("; user=").append(getUser());
		sb.append("; notes=").append(getNotes());
		sb.append("; creationdate=").append(getCreationDate());
		sb.append("}");
		return sb.toString();
	}

	////////////////
	// BG_IPackable

	private static final long cPackVersion = 1L;
	
	@Override
	public void BG_Pack(final BG_IOutputStream aOutputStream) throws IOException {
		// Written order is version, value, user, notes, date; BG_UnPack reads positionally in the
		// same order, so both must change together.
		aOutputStream.WriteObject(cPackVersion);
		aOutputStream.WriteObject(this.iValue);
		aOutputStream.WriteObject(this.iUser);
		aOutputStream.WriteObject(this.iNotes);
		aOutputStream.WriteObject(Utils.plain(iCreationDate));
	}

	@Override
	public void BG_UnPack(final BG_IInputStream aInputStream) throws IOException {
		// pack version, not checked
		aInputStream.ReadObject();
		// Because the marker is discarded, a stream from any pack version is parsed with this
		// layout.
		this.iValue = (String) aInputStream.ReadObject();
		this.iUser = (String) aInputStream.ReadObject();
		this.iNotes = (String) aInputStream.ReadObject();
		this.iCreationDate = (Date) aInputStream.ReadObject();
	}

	////////////////
	// BG_IHumanReadable
	
	@Override
	public void BG_ReadFrom(StreamTokenizer aReader) throws IOException, BG_EHRSyntaxError {
		// Text input is refused with UnsupportedOperationException; only BG_WriteTo produces the
		// text form.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		final BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aWriter);
		// Output starts with an empty line, then version, value, user, notes and creation date are
		// each written after this indent and a "[ Name ] = " label.
		final String indentString = os.IndentString();
		os.WriteRawln("");
		os.WriteRaw(indentString);
		os.WriteRaw("[ Version ] = ");
		os.WriteObject(cPackVersion);
		os.WriteRaw(indentString);
		os.WriteRaw("[ Value ] = ");
		os.WriteObject(iValue);
		os.WriteRaw(indentString);
		os.WriteRaw("[ User ] = ");
		os.WriteObject(iUser);
		os.WriteRaw(indentString);
		os.WriteRaw("[ Notes ] = ");
		os.WriteObject(iNotes);
		os.WriteRaw(indentString);
		os.WriteRaw("[ CreationDate ] = ");
		// The date is written as it is here, whereas BG_Pack passes it through Utils.plain first.
		os.WriteObject(iCreationDate);
	}
}
