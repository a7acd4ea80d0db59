/*
 * Abstract JPA base for named string parameters with optional type information; with
 * table-per-class inheritance each concrete subclass gets its own table carrying these columns.
 * The type information lives in two fields kept in step: the transient AT_ITypeInfo object that
 * callers use, and its serialized bytes, which JPA persists as a LOB through the private
 * getType/setType pair. setTypeInfo encodes the object into bytes, and setType, called when JPA
 * fills the property, decodes the bytes back into the object.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class Parameter implements Serializable, Packable {

	/// constructors ///
	
	protected Parameter() {
		/* empty */
	}

	public Parameter(final String aName, final String aValue) {
		// Delegates with no type info, so iType stays null as well.
		this(aName, aValue, null);
		iName = aName;
		iValue = aValue;
	}

	public Parameter(final String aName, final String aValue, final AT_ITypeInfo aTypeInfo) {
		iName = aName;
		iValue = aValue;
		iTypeInfo = aTypeInfo;
	}

	/// permanent ///

	private static final long serialVersionUID = 2L;

	private String iId;

	@Override
	@Id
	@JdbcTypeCode(Types.VARCHAR)
	public String getId() {
		return iId;
	}

	@Override
	public void setId(String aId) {
		iId = aId;
	}

	private String iName;

	@Size(max = 64, message = "The maximum length of the name of the Parameter is {max} characters")
	@Pattern(regexp = "^[^/<>]*$", message = "The name of the Parameter must not contain '/><'")
	public String getName() {
		return iName;
	}

	public void setName(final String aName) {
		iName = aName;
	}

	private String iValue;
	
	@Size(max = 3990, message = "The maximum length of the Parameter's Value is {max} characters")	
	public String getValue() {
		return iValue;
	}

	public void setValue(String aValue) {
		iValue = aValue;
	}
	
	private byte[] iType;
	
	@Lob
	private byte[] getType() {
		return iType;
	}
	
	private void setType(byte[] aType) {
		iType = aType;
		// Decoding runs on every assignment, so malformed LOB bytes fail while the property is
		// being set, with the IOException wrapped in a RuntimeException.
		iTypeInfo = unmarshallTypeInfo(aType);
	}
	
	private byte[] marshallTypeInfo(AT_ITypeInfo aTypeInfo) {
		// Absent type info is stored as null bytes rather than an empty array; unmarshallTypeInfo
		// maps both null and empty back to null.
		if (aTypeInfo == null)
			return null;
		final BGM_TByteArrayOutputStream byteStream = new BGM_TByteArrayOutputStream(1024);
		final BG_TOutputStream stream = new BG_TOutputStream(byteStream);
		try {
			// The stream's checked IOException is rethrown wrapped in a RuntimeException, so
			// setTypeInfo declares no checked exception.
			stream.WriteObject(aTypeInfo);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return byteStream.GetBuf();
	}
	
	private AT_ITypeInfo unmarshallTypeInfo(byte[] aType) {
		if (aType == null || aType.length == 0)
			return null;
		final BG_TInputStream stream = new BG_TInputStream(new ByteArrayInputStream(aType));
		try {
			return (AT_ITypeInfo)stream.ReadObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private AT_ITypeInfo iTypeInfo;
	
	@Transient
	public AT_ITypeInfo getTypeInfo() {
		return iTypeInfo;
	}
	
	public void setTypeInfo(AT_ITypeInfo aTypeInfo) {
		iTypeInfo = aTypeInfo;
		// Re-encoding on each set keeps the persisted bytes matching the transient object;
		// assigning iTypeInfo alone would leave the LOB holding the previous value.
		iType = marshallTypeInfo(aTypeInfo);
	}
	
	@Override
	public String toString() {
		// Type information is left out of the text.
		StringBuilder sb = new StringBuilder("{");
		sb.append("Parameter: id=").append(getId());
		sb.append("; name=").append(getName());
		sb.append("; value=").append(getValue());
		sb.append("}");
		return sb.toString();
	}

	////// packable //
	
	@Override
	public void pack(List<Object> aData, List<Packable> aToPack, PackFactory aFactory, IdentityProvider aIdProvider) {
	}

	@Override
	public void unpack(List<Object> aData) {
	}

	@Override
	public void resolve(List<Object> aData, Map<String, Packable> aObjectsAlreadyUnpacked) {
	}
	
}
