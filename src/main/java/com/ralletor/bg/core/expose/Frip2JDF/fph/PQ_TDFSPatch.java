/*
 * Describes a patch: the bounds of the patch image and of the whole image, a job label, and a list
 * of register marks, each with its own label. The outer class and each of the three nested classes
 * write a version int first and then their fields in a fixed order. Their BG_UnPack reads in the
 * same order and throws IOException when the version is not 1. Nested objects go through
 * WriteObject and ReadObject, so the stream packs them as whole objects.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;
import java.util.Vector;

public class PQ_TDFSPatch implements BG_IPackable {
	/**
	 * Must equal the int read back, or BG_UnPack refuses the data.
	 */
	final static int mDBVersion = 1;

	public static class PQ_TDFSPosBounds implements BG_IPackable {
		final static int mDBVersion = 1;
		public int mX = 0;
		public int mY = 0;
		public int mWidth = 0;
		public int mHeight = 0;
		
		int getWidth() {
			return mWidth;
		}
		
		int getHeight() {
			return mHeight;
		}

		public final void BG_Pack(final BG_IOutputStream aStream)
				throws IOException {
			// Autoboxed to Integer; BG_UnPack casts it back the same way.
			aStream.WriteObject(mDBVersion);            // int
			aStream.WriteObject(mX);                    // X int
			aStream.WriteObject(mY);                    // Y int
			aStream.WriteObject(mWidth);                // width int
			aStream.WriteObject(mHeight);               // height int
		}

		public final void BG_UnPack(final BG_IInputStream aStream)
				throws IOException {
			// The cast and unboxing mean a non-Integer value raises ClassCastException and a null
			// raises NullPointerException, before the version check itself.
			if ((Integer)aStream.ReadObject() != mDBVersion) {
				throw new IOException("Invalid PQ_TDFSPosBounds version in database. Submit to Plate Platcher again");
			}
			mX = (Integer)aStream.ReadObject();
			mY = (Integer)aStream.ReadObject();
			mWidth = (Integer)aStream.ReadObject();
			mHeight = (Integer)aStream.ReadObject();
		}
	}
	
	public static class PQ_TDFSLabel implements BG_IPackable {
		final static int mDBVersion = 1;
		PQ_TDFSPosBounds mLocation = new PQ_TDFSPosBounds();
		/**
		 * mLetter and mNumber are not packed, so after BG_UnPack they keep their defaults: an
		 * empty string and 0.
		 */
		String mLetter = new String();
		String mText = new String();
		int mNumber = 0;
		boolean mLeftSide = true;
		
		public final void BG_Pack(final BG_IOutputStream aStream)
				throws IOException {
			aStream.WriteObject(mDBVersion);            // int
			aStream.WriteObject(mLocation);             // PQ_TDFSPosBounds
			aStream.WriteObject(mText);                 // Text string
			aStream.WriteObject(mLeftSide);             // LeftSide boolean
		}

		public final void BG_UnPack(final BG_IInputStream aStream)
				throws IOException {
			if ((Integer)aStream.ReadObject() != mDBVersion) {
				throw new IOException("Invalid PQ_TDFSLabel version in database. Submit to Plate Platcher again");
			}
			mLocation = (PQ_TDFSPosBounds)aStream.ReadObject();
			mText = (String)aStream.ReadObject();
			mLeftSide = (Boolean)aStream.ReadObject();
		}
	}
	
	public static class PQ_TDFSRegisterMark implements BG_IPackable {
		final static int mDBVersion = 1;
		PQ_TDFSPosBounds mLocation = new PQ_TDFSPosBounds();
		PQ_TDFSLabel mLabel = new PQ_TDFSLabel();
		boolean mFrontReg = false;  // true:=Front,  false=Back

		public final void BG_Pack(final BG_IOutputStream aStream)
				throws IOException {
			aStream.WriteObject(mDBVersion);            // int
			aStream.WriteObject(mLocation);             // PQ_TDFSPosBounds
			aStream.WriteObject(mLabel);                // PQ_TDFSLabel
			aStream.WriteObject(mFrontReg);             // boolean
		}

		public final void BG_UnPack(final BG_IInputStream aStream)
				throws IOException {
			if ((Integer)aStream.ReadObject() != mDBVersion) {
				throw new IOException("Invalid PQ_TDFSRegisterMark version in database. Submit to Plate Platcher again");
			}
			mLocation = (PQ_TDFSPosBounds)aStream.ReadObject();
			mLabel = (PQ_TDFSLabel)aStream.ReadObject();
			mFrontReg = (Boolean)aStream.ReadObject();
		}
	}
	
	PQ_TDFSPosBounds mPatchImage;
	PQ_TDFSPosBounds mWholeImage;
	PQ_TDFSLabel mJobLabel;
	/**
	 * Starts empty; BG_UnPack replaces it with the vector read from the stream.
	 */
	Vector<PQ_TDFSRegisterMark> mRegisterMarks = new Vector<PQ_TDFSRegisterMark>();

	public void setWholeImage(PQ_TDFSPosBounds wholeImage) {
		mWholeImage = wholeImage;
	}
	
	public void setPatchImage(PQ_TDFSPosBounds patchImage) {
		mPatchImage = patchImage;
	}
	
	public PQ_TDFSPosBounds getWholeImage() {
		return mWholeImage;
	}
	
	/**
	 * Replaces any earlier label; the location object is stored by reference.
	 */
	public void setJobLabel(PQ_TDFSPosBounds location, String letter, String text, int jobNumber, boolean leftSide) {
		mJobLabel = new PQ_TDFSLabel();
		mJobLabel.mLocation = location;
		mJobLabel.mLetter = letter;
		mJobLabel.mText = text;
		mJobLabel.mNumber = jobNumber;
		mJobLabel.mLeftSide = leftSide;
	}
	
	/**
	 * Each call appends one mark and fills in the label that was created with that mark.
	 */
	public void addMark(PQ_TDFSPosBounds location, boolean frontReg, PQ_TDFSPosBounds labelLocation, String letter, String text, int jobNumber, boolean leftSide) {
		PQ_TDFSRegisterMark mark = new PQ_TDFSRegisterMark();
		mark.mLocation = location;
		mark.mLabel.mLocation = labelLocation;
		mark.mLabel.mLetter = letter;
		mark.mLabel.mText = text;
		mark.mLabel.mNumber = jobNumber;
		mark.mLabel.mLeftSide = leftSide;
		mark.mFrontReg = frontReg;
		
		mRegisterMarks.add(mark);
	}
	
	/**
	 * Fields never set are written as null.
	 */
	public final void BG_Pack(final BG_IOutputStream aStream) throws IOException {
		aStream.WriteObject(mDBVersion);                // int
		aStream.WriteObject(mPatchImage);               // PQ_TDFSPosBounds
		aStream.WriteObject(mWholeImage);               // PQ_TDFSPosBounds
		aStream.WriteObject(mJobLabel);                 // PQ_TDFSLabel
		aStream.WriteObject(mRegisterMarks);            // Vector <PQ_TDFSRegisterMark>
	}

	public final void BG_UnPack(final BG_IInputStream aStream) throws IOException {
		if ((Integer)aStream.ReadObject() != mDBVersion) {
			throw new IOException("Invalid PQ_TDFSPatch version in database. Submit to Plate Platcher again");
		}
		mPatchImage = (PQ_TDFSPosBounds)aStream.ReadObject();
		mWholeImage = (PQ_TDFSPosBounds)aStream.ReadObject();
		mJobLabel = (PQ_TDFSLabel)aStream.ReadObject();
		// The cast is unchecked, so the element types are not verified here.
		mRegisterMarks = (Vector<PQ_TDFSRegisterMark>)aStream.ReadObject();
	}
}
