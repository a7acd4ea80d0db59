/*
 * Embeddable value holding default ink settings (color book, angle, frequency and spot function)
 * that an owning entity stores in its own columns. It converts to the BG binary form through
 * BG_Pack and BG_UnPack, which must agree on the field order, and writes a labelled human-readable
 * dump through BG_WriteTo; reading that dump back is not supported.
 */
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

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

@Embeddable
public class DefaultInkSettings implements BG_IPackable, BG_IHumanReadable,
		Serializable {

	private static final long serialVersionUID = 1L;

	private String iColorBook;
	private Double iAngle;
	private Double iFrequency;
	private String iSpotFunction;

	public DefaultInkSettings() {
	}

	public DefaultInkSettings(String aColorBook, Double aAngle,
			Double aFrequency, String aSpotFunction) {
		super();
		this.iColorBook = aColorBook;
		this.iAngle = aAngle;
		this.iFrequency = aFrequency;
		this.iSpotFunction = aSpotFunction;
	}

	/**
	 * Copies every field; the values are immutable String and Double objects, so the copy shares
	 * no mutable state with other.
	 */
	public DefaultInkSettings(DefaultInkSettings other) {
		iColorBook = other.iColorBook;
		iAngle = other.iAngle;
		iFrequency = other.iFrequency;
		iSpotFunction = other.iSpotFunction;
	}

	@Column(name = "DefaultColorBook")
	@Size(max = 48, message = "The maximum length of the ColorBook of a DefaultInkSettings is {max} characters")
	public String getColorBook() {
		return iColorBook;
	}

	public void setColorBook(String aColorBook) {
		this.iColorBook = aColorBook;
	}

	@Column(name = "DefaultAngle")
	public Double getAngle() {
		return iAngle;
	}

	public void setAngle(Double aAngle) {
		this.iAngle = aAngle;
	}

	@Column(name = "DefaultFrequency")
	public Double getFrequency() {
		return iFrequency;
	}

	public void setFrequency(Double aFrequency) {
		this.iFrequency = aFrequency;
	}

	@Column(name = "DefaultSpotFunction")
	@Size(max = 20, message = "The maximum length of the SpotFunction of a DefaultInkSettings is {max} characters")
	public String getSpotFunction() {
		return iSpotFunction;
	}

	public void setSpotFunction(String aSpotFunction) {
		this.iSpotFunction = aSpotFunction;
	}

	@Override
	public String toString() {
		return "DefaultInkSettings [iColorBook=" + iColorBook + ", iAngle="
				+ iAngle + ", iFrequency=" + iFrequency + ", iSpotFunction="
				+ iSpotFunction + "]";
	}

	// ============================================================
	// The BG_IPackable interface
	// ============================================================

	@Override
	public void BG_Pack(BG_IOutputStream aoBG_OutputStream) throws IOException {
		// Version marker first, then the fields in the order ColorBook, Angle, SpotFunction,
		// Frequency, which differs from the declaration order; BG_UnPack reads them back in this
		// same order, so both must change together.
		aoBG_OutputStream.WriteObject(1L);
		aoBG_OutputStream.WriteObject(iColorBook);
		aoBG_OutputStream.WriteObject(iAngle);
		aoBG_OutputStream.WriteObject(iSpotFunction);
		aoBG_OutputStream.WriteObject(iFrequency);
	}

	@Override
	public void BG_UnPack(BG_IInputStream aoBG_InputStream) throws IOException {
		// Reads and discards the version marker without checking it.
		aoBG_InputStream.ReadObject();
		iColorBook = (String) aoBG_InputStream.ReadObject();
		iAngle = (Double) aoBG_InputStream.ReadObject();
		iSpotFunction = (String) aoBG_InputStream.ReadObject();
		iFrequency = (Double) aoBG_InputStream.ReadObject();
	}

	// ============================================================
	// The BG_IHumanReadable interface
	// ============================================================

	@Override
	public void BG_ReadFrom(StreamTokenizer aoBG_StreamTokenizer)
			throws IOException, BG_EHRSyntaxError {
		// Always throws, so this object can be written in human-readable form but not parsed back.
		throw new UnsupportedOperationException();
	}

	@Override
	public void BG_WriteTo(PrintWriter aoPrintWriter) throws IOException {
		BG_THumanReadableOutputStream aoBG_OutputStream = new BG_THumanReadableOutputStream(
				aoPrintWriter);
		// Indent string from the stream, prefixed to each labelled line below.
		String iindent = aoBG_OutputStream.IndentString();

		// Starts the dump on a fresh line; the labels and values follow in the same order as
		// BG_Pack.
		aoBG_OutputStream.WriteRawln("");
		aoBG_OutputStream.WriteRaw(iindent);
		aoBG_OutputStream.WriteRaw("[ Version ] = ");
		aoBG_OutputStream.WriteObject(1L);

		aoBG_OutputStream.WriteRaw(iindent);
		aoBG_OutputStream.WriteRaw("[ ColorBook ] = ");
		aoBG_OutputStream.WriteObject(iColorBook);

		aoBG_OutputStream.WriteRaw(iindent);
		aoBG_OutputStream.WriteRaw("[ Angle ] = ");
		aoBG_OutputStream.WriteObject(iAngle);

		aoBG_OutputStream.WriteRaw(iindent);
		aoBG_OutputStream.WriteRaw("[ SpotFunction ] = ");
		aoBG_OutputStream.WriteObject(iSpotFunction);

		aoBG_OutputStream.WriteRaw(iindent);
		aoBG_OutputStream.WriteRaw("[ Frequency ] = ");
		aoBG_OutputStream.WriteObject(iFrequency);
	}
}
