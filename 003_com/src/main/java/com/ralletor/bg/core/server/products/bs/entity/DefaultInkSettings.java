/*
 * Embedded value holding default ink settings (color book, angle, frequency, spot function) in
 * columns of the owning entity's table. BG_Pack and BG_UnPack write and read the fields in one
 * fixed binary order after a version number. BG_WriteTo prints the same values as labelled,
 * indented text lines. Text can be written but not read back, since BG_ReadFrom always throws.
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

@Embeddable
public class DefaultInkSettings implements BG_IPackable, BG_IHumanReadable, Serializable
{
	private static final long serialVersionUID = 1L;

	private String iColorBook;
	private Double iAngle;
	private Double iFrequency;
	private String iSpotFunction;

	public DefaultInkSettings()
	{
	}

	public DefaultInkSettings(String aColorBook, Double aAngle, Double aFrequency, String aSpotFunction)
	{
		iColorBook = aColorBook;
		iAngle = aAngle;
		iFrequency = aFrequency;
		iSpotFunction = aSpotFunction;
	}

	/**
	 * Copies every field from the original; the fields are Strings and Doubles, which are
	 * immutable, so later setter calls on either object do not affect the other.
	 */
	public DefaultInkSettings(DefaultInkSettings aOriginal)
	{
		iColorBook = aOriginal.iColorBook;
		iAngle = aOriginal.iAngle;
		iFrequency = aOriginal.iFrequency;
		iSpotFunction = aOriginal.iSpotFunction;
	}

	/**
	 * Bean validation rejects values longer than 48 characters before they reach the column.
	 */
	@Column(name = "DefaultColorBook")
	@Size(max = 48, message = "The maximum length of the ColorBook of a DefaultInkSettings is {max} characters")
	public String getColorBook()
	{
		return iColorBook;
	}

	public void setColorBook(String aColorBook)
	{
		iColorBook = aColorBook;
	}

	@Column(name = "DefaultAngle")
	public Double getAngle()
	{
		return iAngle;
	}

	public void setAngle(Double aAngle)
	{
		iAngle = aAngle;
	}

	@Column(name = "DefaultFrequency")
	public Double getFrequency()
	{
		return iFrequency;
	}

	public void setFrequency(Double aFrequency)
	{
		iFrequency = aFrequency;
	}

	@Column(name = "DefaultSpotFunction")
	@Size(max = 20, message = "The maximum length of the SpotFunction of a DefaultInkSettings is {max} characters")
	public String getSpotFunction()
	{
		return iSpotFunction;
	}

	public void setSpotFunction(String aSpotFunction)
	{
		iSpotFunction = aSpotFunction;
	}

	@Override
	public String toString() {
		return "DefaultInkSettings [iColorBook=" + iColorBook + ", iAngle=" + iAngle + ", iFrequency=" + iFrequency + ", iSpotFunction=" + iSpotFunction + "]";
	}

	@Override
	public void BG_Pack(BG_IOutputStream aOS) throws IOException
	{
		// The order is version, color book, angle, spot function, frequency (spot function before
		// frequency, unlike the constructor), and BG_UnPack must read exactly this order.
		aOS.WriteObject(1l);	// Version
		aOS.WriteObject(iColorBook);
		aOS.WriteObject(iAngle);
		aOS.WriteObject(iSpotFunction);
		aOS.WriteObject(iFrequency);
	}

	@Override
	public void BG_UnPack(BG_IInputStream aIS) throws IOException
	{
		// The version value is read only to advance the stream; just one layout exists, so it is
		// not checked.
		aIS.ReadObject();	// Version
		iColorBook = (String) aIS.ReadObject();
		iAngle = (Double) aIS.ReadObject();
		iSpotFunction = (String) aIS.ReadObject();
		iFrequency = (Double) aIS.ReadObject();
	}

	@Override
	public void BG_ReadFrom(StreamTokenizer aReader) throws IOException, BG_EHRSyntaxError
	{
		// Any call fails with UnsupportedOperationException, so the text form cannot be read back.
		throw new UnsupportedOperationException();
	}

	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException
	{
		BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aWriter);
		String spacer = os.IndentString();
		// Starts a new line, so each following label is printed on its own line after the stream's
		// indent string.
		os.WriteRawln("");

		os.WriteRaw(spacer);
		os.WriteRaw("[ Version ] = ");
		// Prints the same version number that BG_Pack writes, keeping the text and binary forms in
		// step.
		os.WriteObject(1l);

		os.WriteRaw(spacer);
		os.WriteRaw("[ ColorBook ] = ");
		os.WriteObject(iColorBook);

		os.WriteRaw(spacer);
		os.WriteRaw("[ Angle ] = ");
		os.WriteObject(iAngle);

		os.WriteRaw(spacer);
		os.WriteRaw("[ SpotFunction ] = ");
		os.WriteObject(iSpotFunction);

		os.WriteRaw(spacer);
		os.WriteRaw("[ Frequency ] = ");
		os.WriteObject(iFrequency);
	}
}
