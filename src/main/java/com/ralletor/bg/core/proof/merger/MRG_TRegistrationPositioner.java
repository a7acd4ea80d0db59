/*
 * Lays out each incoming entry on its own proof sheet, following the registration mode of the pool
 * that the first entry belongs to. Merge reads that mode from the merger server's database and
 * hands every entry to one placement routine. "N" and "CTS" place the entry as is or crop it to a
 * centred window, "TSS" cuts an oversize entry into sheet-sized tiles, and "M" and "STF" rescale
 * it to the sheet. The proof width and height must be set before Merge is called. A height of zero
 * or less means an open-length sheet whose height is taken from the entry. Select areas are
 * four-element vectors ordered top, left, bottom, right.
 */
package com.ralletor.bg.core.proof.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.merger.MRG_IBB;
import com.ralletor.bg.core.server.merger.MRG_IMergeAlgorithme;
import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TBGMMergerServer;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TMergePosition;
import com.ralletor.bg.core.server.merger.MRG_TMergerResult;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;

import java.util.Vector;

public class MRG_TRegistrationPositioner implements MRG_IMergeAlgorithme
{
	/**
	 * Proof width, used by every placement mode as the horizontal limit and as the tile width.
	 */
	private int iWidth;
	/**
	 * Proof height; zero or less selects open-length mode, where each result's height comes from
	 * the entry instead.
	 */
	private int iHeight;
	private int iMaxHeight;
	
	/**
	 * Shared empty result returned when Merge gets no entries.
	 */
	private static final MRG_TMergerResult[] sDummyRes = new MRG_TMergerResult[0];
	/**
	 * Shared zero bound, put into select areas for an axis that needs no cropping.
	 */
	private static final BG_TUInt32 sUInt32_0 = new BG_TUInt32(0L);

	
	public void SetHeight( int iHeight )
	{
		this.iHeight = iHeight;
	}

	public void SetMaxHeight( int iHeight )
	{
		this.iMaxHeight = iHeight;
	}

	public void SetWidth( int iWidth )
	{
		this.iWidth = iWidth;
	}
	public void SetMargin( int margin ) {};
	public void SetGap( int gap ) {};
	public void SetMinimumFillPercentage( int percentage ) {};


	//returns an array with MergerResults, depending on the registration mode of the pool:
	public MRG_TMergerResult[] Merge( MRG_IBB[] ibbs ) throws Exception
	{
		// An empty array gives the shared empty result, so no database lookup happens.
		if ( ibbs.length <= 0 )
			return sDummyRes;

		// Only the first entry's pool is consulted, and its registration is applied to every entry
		// in the call; a non-MRG_TEntry element throws ClassCastException here or in the loops
		// below.
		MRG_TEntry entry = (MRG_TEntry)( ibbs[0] );

		String sReg = ((MRG_IMergeDB)MRG_TBGMMergerServer.GetDataBase()).GetPool( entry.GetPoolId() ).GetRegistration();

		if ( sReg == null )
			throw new Exception("MRG_TRegistrationPositioner:Merge: null registration ?!");

		MRG_TMergerResult[] reslts;

		// The comparison is written constant-first, so it matches on string content and never
		// dereferences sReg.
		if ( "N".equals(sReg) )
		{
			reslts = new MRG_TMergerResult[ ibbs.length ];
			for ( int iEntry=0; iEntry<ibbs.length; iEntry++ )
				reslts[iEntry] = MakeProofForRegNoneCTS( false, (MRG_TEntry)(ibbs[iEntry]) ); //cts = false
		}
		else if ( "CTS".equals(sReg) )
		{
			reslts = new MRG_TMergerResult[ ibbs.length ];
			for ( int iEntry=0; iEntry<ibbs.length; iEntry++ )
				reslts[iEntry] = MakeProofForRegNoneCTS( true, (MRG_TEntry)(ibbs[iEntry]) ); //cts = true
		}
		else if ( "TSS".equals(sReg) )
		{
			// TSS can yield several results per entry, so they are gathered in a vector and copied
			// into a typed array afterwards.
			Vector res = new Vector(ibbs.length+10);
			for ( int iEntry=0; iEntry<ibbs.length; iEntry++ )
			{
				Vector results = MakeProofForRegTSS( (MRG_TEntry)(ibbs[iEntry] ) );
				for ( int j=0; j<results.size(); j++ ) res.addElement(results.elementAt(j));
			}

			reslts = new MRG_TMergerResult[ res.size() ];
			for ( int j=0; j< reslts.length; j++ )
			{
				reslts[j] = (MRG_TMergerResult) (res.elementAt(j));
			}
		}
		else if ( "M".equals(sReg) )
		{
			reslts = new MRG_TMergerResult[ ibbs.length ];
			// j only counts down the remaining entries while i walks forward, so entries are still
			// handled in input order.
			for ( int i=0, j=ibbs.length; j-->0; i++ )
				reslts[i] = MakeProofForRegMax( (MRG_TEntry)(ibbs[i]) );
		}
		else if ( "STF".equals(sReg) )
		{
			reslts = new MRG_TMergerResult[ ibbs.length ];
			for ( int iEntry=0; iEntry<ibbs.length; iEntry++ )
				reslts[iEntry] = MakeProofForRegSTF( (MRG_TEntry)(ibbs[iEntry]) );
		}
		else
			throw new Exception("MRG_TRegistrationPositioner:Merge: unsupported registration:"+sReg);

		return reslts;
	}


	//returns a MRG_TMergerResult object:
	private MRG_TMergerResult MakeProofForRegNoneCTS( boolean cts, MRG_TEntry ptrEntry )
	{
		// Decides between three cases from the fit test: 1 places the entry unrotated, 2 places it
		// turned, and anything else crops it to a centred window. Only the CTS flag makes
		// CalcCenterPos centre the entry; otherwise it sits at the origin.
		int iProofHeight;
		MRG_TMergePosition ptrPos;
		MRG_TMergerResult ptrMR;

		// Results default to the configured sheet size; open-length mode overwrites the height
		// with the entry's extent.
		iProofHeight = iHeight;
		int iProofWidth = iWidth;

		byte boxInBox;
		// Open-length mode has no height to fit, so only a one-dimensional check against the width
		// is made. Note that BoxInBox takes the vertical arguments first.
		if ( iHeight <= 0 )
			boxInBox = MRG_TUtlMethods.LineInLine( iWidth, ptrEntry.GetHSize(), ptrEntry.GetVSize(), ptrEntry.GetTurn() );
		else
			boxInBox = MRG_TUtlMethods.BoxInBox( iHeight, iWidth, ptrEntry.GetVSize(), ptrEntry.GetHSize(), ptrEntry.GetTurn() );

		if ( boxInBox != 1 && boxInBox != 2 ) //does not fit
		{
			Vector CalcSelectArea;
			double scale;

			// CTS crops at unit scale, ignoring the entry's own scale factor.
			if ( cts )
				scale = 1.0;
			else
				scale = ptrEntry.GetScale();

			if ( ptrEntry.GetTurn() == false ) //not auto rotated
			{
				// PreRotated is passed through so the crop window's coordinates come out
				// transposed for a pre-rotated entry.
				CalcSelectArea = CalcSelectAreaSize( ptrEntry.GetHSize(), ptrEntry.GetVSize(), scale, iWidth, iHeight, ptrEntry.PreRotated() );
				if ( ptrEntry.GetSelectArea() != null )
					CalcSelectArea = CalcSelectAreaRelative( ptrEntry.GetSelectArea(), CalcSelectArea );

				ptrPos = CalcCenterPos( cts, ptrEntry.GetHSize(), ptrEntry.GetVSize(), false, iWidth, iHeight );

				if ( iHeight <= 0 )
					iProofHeight = ptrEntry.GetVSize();
			}
			else
			{
				//rotate so that the long side of the entry follows the long side of the proof
				boolean rotate;

				// Turns the entry so its long side follows the sheet's long side. Example: an
				// entry 300 wide and 200 tall on a sheet 210 wide and 297 high gives rotate true.
				// In open-length mode a wider-than-tall entry always turns.
				if ( ptrEntry.GetHSize() > ptrEntry.GetVSize() )
					if ( iHeight <= 0 )
						rotate = true;
					else
						rotate = iWidth < iHeight;
				else if ( iHeight <= 0 )
					rotate = false;
				else
					rotate = iWidth >= iHeight;


				if ( rotate == false )
				{
					CalcSelectArea = CalcSelectAreaSize( ptrEntry.GetHSize(), ptrEntry.GetVSize(), scale, iWidth, iHeight, false );
					if ( ptrEntry.GetSelectArea() != null )
						CalcSelectArea = CalcSelectAreaRelative( ptrEntry.GetSelectArea(), CalcSelectArea );

					ptrPos = CalcCenterPos( cts, ptrEntry.GetHSize(), ptrEntry.GetVSize(), rotate, iWidth, iHeight );

					if ( iHeight <= 0 )
						iProofHeight = ptrEntry.GetVSize();
				}
				else //rotated!!
				{
					// Sizes are swapped so the crop is computed on the turned extents, and true
					// transposes the window's coordinates.
					CalcSelectArea = CalcSelectAreaSize( ptrEntry.GetVSize(), ptrEntry.GetHSize(), scale, iWidth, iHeight, true ); //rotate !!
					if ( ptrEntry.GetSelectArea() != null )
						CalcSelectArea = CalcSelectAreaRelative( ptrEntry.GetSelectArea(), CalcSelectArea );

					ptrPos = CalcCenterPos( cts, ptrEntry.GetVSize(), ptrEntry.GetHSize(), rotate, iWidth, iHeight );

					if ( iHeight <= 0 )
						iProofHeight = ptrEntry.GetHSize();
				}
			}
			// The computed window replaces the select area on the caller's entry object itself.
			ptrEntry.SetSelectArea( CalcSelectArea );

		}
		else if ( boxInBox == 2 )
		{
			//auto-rotate
			ptrPos = CalcCenterPos( cts, ptrEntry.GetVSize(), ptrEntry.GetHSize(), true, iWidth, iHeight );

			// In open-length mode a turned entry makes the sheet as tall as the entry is wide.
			if ( iHeight <= 0 )
				iProofHeight = ptrEntry.GetHSize();
		}
		else // fits as is
		{
			if ( iHeight <= 0 )
			{
				// In open-length mode a turnable portrait entry narrower than the roll is laid
				// across it, and the sheet shrinks to the entry. Example: an entry 100 wide and
				// 300 tall on width 500 gives a sheet 300 wide and 100 high.
				if ( ptrEntry.GetTurn() && ptrEntry.GetVSize() > ptrEntry.GetHSize() && ptrEntry.GetVSize() < iWidth )
				{
					ptrPos = CalcCenterPos( cts, ptrEntry.GetVSize(), ptrEntry.GetHSize(), true, iWidth, iHeight );
					iProofHeight = ptrEntry.GetHSize();
					iProofWidth = ptrEntry.GetVSize();
				}
				else
				{
					ptrPos = CalcCenterPos( cts, ptrEntry.GetHSize(), ptrEntry.GetVSize(), false, iWidth, iHeight );
					iProofHeight = ptrEntry.GetVSize();
					iProofWidth = ptrEntry.GetHSize();
				}
			}
			else
				ptrPos = CalcCenterPos( cts, ptrEntry.GetHSize(), ptrEntry.GetVSize(), false, iWidth, iHeight );
		}

		// Each result carries exactly this one entry and its position.
		ptrMR = new MRG_TMergerResult( 1, iProofHeight, iProofWidth );
		ptrMR.AddEntry( ptrEntry, ptrPos );

		return ptrMR;
	}



	//returns a vector with MRG_TMergerResult objects:
	private Vector MakeProofForRegTSS( MRG_TEntry ptrEntry )
	{
		//define variables:
		int iProofHeight;
		MRG_TMergerResult ptrMR;
		MRG_TEntry ptrSubEntry;

		Vector ptrMrgRslts=null;

		iProofHeight = iHeight;

		byte boxInBox;
		if ( iHeight <= 0 )
			boxInBox = MRG_TUtlMethods.LineInLine( iWidth, ptrEntry.GetHSize(), ptrEntry.GetVSize(), ptrEntry.GetTurn() );
		else
			boxInBox = MRG_TUtlMethods.BoxInBox( iHeight, iWidth, ptrEntry.GetVSize(), ptrEntry.GetHSize(), ptrEntry.GetTurn() );

		// An entry that does not fit is cut into a grid of tiles, each tile placed at the origin
		// on its own sheet.
		if ( boxInBox != 1 && boxInBox != 2 ) //does not fit: cut into tiles
		{
			int x_steps, y_steps, x_stepsR, y_stepsR;

			// Ceiling division: HSize 1000 with width 300 gives (1000+299)/300 = 4 columns, and
			// the last column runs past the entry.
			x_steps = ( ptrEntry.GetHSize()+iWidth-1 )/iWidth;
			double processArea;

			if ( iHeight <= 0 )
			{
				y_steps = 1;
				// Cost is the total tile area, with each side divided by 100000 so the product
				// stays small. Open-length mode uses one row as tall as the entry.
				processArea = x_steps * ( iWidth/100000.0 ) * ( ptrEntry.GetVSize()/100000.0 );
			}
			else
			{
				y_steps = ( ptrEntry.GetVSize()+iHeight-1 )/iHeight;
				processArea = x_steps * y_steps * ( iWidth/100000.0 ) * ( iHeight/100000.0 );
			}

			//// treeStepStretch for auto rotated:
			double processAreaR;
			// For a turnable entry, the same tile count and area are computed with the axes
			// swapped.
			if ( ptrEntry.GetTurn() )	//auto-rotate
			{
				x_stepsR = ( ptrEntry.GetVSize()+iWidth-1 )/iWidth;
				if ( iHeight <= 0 )
				{
					y_stepsR = 1;
					processAreaR = x_stepsR * ( iWidth/100000.0 ) * ( ptrEntry.GetHSize()/100000.0 );
				}
				else
				{
					y_stepsR = ( ptrEntry.GetHSize()+iHeight-1 )/iHeight;
					processAreaR = x_stepsR * y_stepsR * ( iWidth/100000.0 ) * ( iHeight/100000.0 );
				}
			}
			else
			{
				// Without turning, the rotated option is given inflated counts and area, so
				// processArea > processAreaR fails and no rotation is chosen.
				x_stepsR = 5*x_steps;
				y_stepsR = 5*y_steps;
				processAreaR = 1.5*processArea;
			}
			////end treeStepStretch for auto rotated

			boolean rotate = processArea > processAreaR;


			Vector SelectArea = ptrEntry.GetSelectArea();
			// A rotated or pre-rotated tile gets its window coordinates transposed below.
			boolean chkProof = rotate || ptrEntry.PreRotated();

			int x_steps2, y_steps2;
			if ( rotate )
			{
				x_steps2 = x_stepsR; //save values of calculation of cutting cost.
				y_steps2 = y_stepsR;
			}
			else
			{
				x_steps2 = x_steps;
				y_steps2 = y_steps;
			}

			// In open-length mode there is a single row, and its height is the entry's extent
			// along the chosen orientation.
			if ( iHeight <= 0 )
				iProofHeight = rotate ? ptrEntry.GetHSize() : ptrEntry.GetVSize();

			ptrMrgRslts = new Vector( x_steps2*y_steps2 );
			// Clones are stored column by column at iCols*y_steps2+iRows, so the array is fully
			// filled in grid order.
			MRG_TEntry[] entryClones = new MRG_TEntry[ x_steps2*y_steps2 ];
			BG_TUInt32 x1=null;

			for( int iCols = 0, xx_steps = x_steps2; iCols < xx_steps; iCols++ )
			{
				BG_TUInt32 y0, y1=null, x0;
				// Adjacent columns share their boundary object; y1 is reset per column, so each
				// column's rows restart at 0. Example: width 300 gives column 2 the range 600 to
				// 900.
				if ( x1 != null ) x0 = x1;
				else x0 = new BG_TUInt32( iCols*iWidth );
				x1 = new BG_TUInt32( (iCols+1)*iWidth );

				for( int iRows = 0, yy_steps = y_steps2; iRows < yy_steps; iRows++ )
				{
					if ( y1 != null ) y0 = y1;
					else y0 = new BG_TUInt32( iRows*iProofHeight );
					y1 = new BG_TUInt32( (iRows+1)*iProofHeight );

					Vector CalcSelectArea;

					if ( chkProof == false )
						CalcSelectArea = MakeSelectArea( y0, x0, y1, x1 ); //top, left, bottom, right
					else //rotated or pre-rotated: swap the directions
						CalcSelectArea = MakeSelectArea( x0, y0, x1, y1 ); //top, left, bottom, right

					if ( SelectArea != null )
						CalcSelectArea = CalcSelectAreaRelative( SelectArea, CalcSelectArea );

					// Every tile is a separate clone carrying its own window, combined with any
					// window the entry already had.
					ptrSubEntry = ptrEntry.DBClone();
					ptrSubEntry.SetSelectArea( CalcSelectArea );

					entryClones[ iCols*y_steps2 + iRows ] = ptrSubEntry;

					ptrMR = new MRG_TMergerResult( 1, iProofHeight, iWidth );
					ptrMR.AddEntry( ptrSubEntry, rotate ? MRG_TMergePosition.sPos00Rot90 : MRG_TMergePosition.sPos00Rot0 );

					ptrMrgRslts.addElement( ptrMR );
				}
			}
			// The tile clones are handed over under the original entry's id.
			MRG_TEntry.SubstituteEntry( ptrEntry.GetId(), entryClones );
		}
		else	// fits, as is or rotated
		{
			// A fitting entry sits at the origin, turned when the fit test returned 2, with no
			// centring in this mode.
			if ( iHeight <= 0 )
				iProofHeight = boxInBox == 1 ? ptrEntry.GetVSize() : ptrEntry.GetHSize();

			ptrMR = new MRG_TMergerResult( 1, iProofHeight, iWidth );
			ptrMR.AddEntry( ptrEntry, boxInBox == 1 ? MRG_TMergePosition.sPos00Rot0 : MRG_TMergePosition.sPos00Rot90 );

			ptrMrgRslts = new Vector(1);
			ptrMrgRslts.addElement( ptrMR );
		}

		return ptrMrgRslts;
	}



	/**
	 * Scales the entry to fill the sheet: the fit factor is multiplied into the entry's existing
	 * scale, changing the caller's entry. Example: an entry 100 wide and 50 tall, width 400, open
	 * length, no turn gives factor 4 and sheet height 200.
	 */
	private MRG_TMergerResult MakeProofForRegMax( MRG_TEntry ptrEntry )
	{
		//super objects:
		MRG_TMergerResult ptrMR;
		MRG_TMergePosition ptrPos;

		//variables:
		boolean rotate;
		int iProofHeight;

		iProofHeight = iHeight;

		// Uses the same long-side rule as the crop path; an entry that may not turn is never
		// rotated.
		if ( ptrEntry.GetTurn() )	//auto-rotate
			if ( ptrEntry.GetHSize() > ptrEntry.GetVSize() )
				if ( iHeight <= 0 )
					rotate = true;
				else
					rotate = iWidth < iHeight;
			else if ( iHeight <= 0 )
				rotate = false;
			else
				rotate = iWidth >= iHeight;
		else
			rotate = false;

		ptrPos = rotate ? MRG_TMergePosition.sPos00Rot90 : MRG_TMergePosition.sPos00Rot0;

		//proof height
		double fMagnifyFactor = CalcScaleFactor( ptrEntry.GetHSize(), ptrEntry.GetVSize(), rotate, iWidth, iHeight );

		double fScaleFactor = ptrEntry.GetScale();
		ptrEntry.SetScale( new Double( fMagnifyFactor * fScaleFactor ) );

		if ( iHeight <= 0 )
			iProofHeight = rotate ? (int)( fMagnifyFactor*(double)(ptrEntry.GetHSize()) ) : (int)( fMagnifyFactor*(double)(ptrEntry.GetVSize()) );

		ptrMR = new MRG_TMergerResult( 1, iProofHeight, iWidth );
		ptrMR.AddEntry( ptrEntry, ptrPos );

		return ptrMR;
	}



	/**
	 * Like the M mode, except that an entry which already fits, as is or turned, keeps its size
	 * and only an oversize entry is rescaled.
	 */
	private MRG_TMergerResult MakeProofForRegSTF( MRG_TEntry ptrEntry )
	{
		//super objects:
		MRG_TMergerResult ptrMR;
		MRG_TMergePosition ptrPos;

		//variables:
		boolean rotate;
		int iProofHeight;

		iProofHeight = iHeight;
		byte boxInBox;
		if ( iHeight <= 0 )
			boxInBox = MRG_TUtlMethods.LineInLine( iWidth, ptrEntry.GetHSize(), ptrEntry.GetVSize(), ptrEntry.GetTurn() );
		else
			boxInBox = MRG_TUtlMethods.BoxInBox( iHeight, iWidth, ptrEntry.GetVSize(), ptrEntry.GetHSize(), ptrEntry.GetTurn() );

		if ( boxInBox == 1 )
		{
			ptrPos = MRG_TMergePosition.sPos00Rot0;

			if ( iHeight <= 0 )
				iProofHeight = ptrEntry.GetVSize();
		}
		else if ( boxInBox == 2 )
		{
			ptrPos = MRG_TMergePosition.sPos00Rot90;

			if ( iHeight <= 0 )
				iProofHeight = ptrEntry.GetHSize();
		}
		else
		{
			//rotate ?
			if ( ptrEntry.GetTurn() ) //auto-rotate
				if ( ptrEntry.GetHSize() >= ptrEntry.GetVSize() )
					if ( iHeight <= 0 )
						rotate = true;
					else
						rotate = iWidth < iHeight;
				else if ( iHeight <= 0 )
					rotate = false;
				else
					rotate = iWidth >= iHeight;
			else
				rotate = false;

			ptrPos = rotate ? MRG_TMergePosition.sPos00Rot90 : MRG_TMergePosition.sPos00Rot0;

			//proof height
			double fMagnifyFactor = CalcScaleFactor( ptrEntry.GetHSize(), ptrEntry.GetVSize(), rotate, iWidth, iHeight );

			double fScaleFactor = ptrEntry.GetScale();
			ptrEntry.SetScale( new Double( fMagnifyFactor * fScaleFactor ) );

			if ( iHeight <= 0 )
				iProofHeight = rotate ? (int)( fMagnifyFactor*(double)(ptrEntry.GetHSize()) ) : (int)( fMagnifyFactor*(double)(ptrEntry.GetVSize()) );
		}

		ptrMR = new MRG_TMergerResult( 1, iProofHeight, iWidth );
		ptrMR.AddEntry( ptrEntry, ptrPos );

		return ptrMR;
	}


	/**
	 * Only CTS centres; the caller passes the extents already swapped when the entry is rotated.
	 * The second constructor argument carries the horizontal offset. Example: width 500 and HSize
	 * 300 give a left offset of 100. In open-length mode no vertical centring happens.
	 */
	private static final MRG_TMergePosition CalcCenterPos( boolean cts, int iHSize, int iVSize, boolean bRotate, int iWidth, int iHeight )
	{
		MRG_TMergePosition ptrMergerPos;

		if ( cts )
		{
			if ( iHSize < iWidth )	//x centered
			{
				if ( iHeight<=0 ) //mode=1 (iHeight<=0)
					ptrMergerPos = new MRG_TMergePosition( 0, ( iWidth-iHSize )/2, bRotate ? 90 : 0 );
				else
					if ( iVSize < iHeight )	//y centered
						ptrMergerPos = new MRG_TMergePosition( ( iHeight-iVSize )/2, ( iWidth-iHSize )/2, bRotate ? 90 : 0 );
					else					//no y centered
						ptrMergerPos = new MRG_TMergePosition( 0, ( iWidth-iHSize )/2, bRotate ? 90 : 0 );
			}
			else
				if ( iVSize < iHeight )	//y centered
					ptrMergerPos = new MRG_TMergePosition( ( iHeight-iVSize )/2, 0, bRotate ? 90 : 0 );
				else					//no y centered
					ptrMergerPos = bRotate ? MRG_TMergePosition.sPos00Rot90 : MRG_TMergePosition.sPos00Rot0; //no centering necessary
		}
		else
			ptrMergerPos = bRotate ? MRG_TMergePosition.sPos00Rot90 : MRG_TMergePosition.sPos00Rot0;

		return ptrMergerPos;
	}

	/**
	 * Returns the largest factor that still fits the entry: width over the extent lying along it,
	 * and in open-length mode only that. Example: 200 by 100 on 400 by 300 gives min(2, 3) = 2.
	 */
	private static final double CalcScaleFactor( int iHSize, int iVSize, boolean bRotate, int iWidth, int iHeight )
	{
		double fScale_x, fScale_y;

		if ( bRotate == false )
		{
			fScale_x = (double)iWidth/(double)iHSize;
			if ( iHeight <= 0 ) return fScale_x; //mode=1

			fScale_y = (double)iHeight/(double)iVSize;
		}
		else
		{
			fScale_x = (double)iWidth/(double)iVSize;
			if ( iHeight <= 0 ) return fScale_x; //mode=1

			fScale_y = (double)iHeight/(double)iHSize;
		}

		return fScale_x < fScale_y ? fScale_x : fScale_y;
	}

	/**
	 * Builds a centred crop window in the entry's own units. The start is half the overflow
	 * divided by the scale, and the end adds the sheet extent divided by the scale. Example: HSize
	 * 1000, width 600, scale 1 gives 200 to 800. An axis that fits gets zero bounds.
	 */
	private static Vector CalcSelectAreaSize( int iHSize, int iVSize, double fScale, int iWidth, int iHeight, boolean preRotated )
	{
		BG_TUInt32 x1, xd;
		BG_TUInt32 y1, yd;

		if ( iHSize > iWidth )
		{
			x1 = new BG_TUInt32((int)( (iHSize-iWidth) / (2.0*fScale) ) );
			xd = new BG_TUInt32((int)( x1.intValue() + iWidth/fScale ) );
		}
		else
			xd = x1 = sUInt32_0;

		if ( iHeight <= 0 ) //mode=1 (iHeight<=0)
			yd = y1 = sUInt32_0;
		else
			if ( iVSize > iHeight )
			{
				y1 = new BG_TUInt32((int)( (iVSize-iHeight) / (2.0*fScale) ) );
				yd = new BG_TUInt32((int)( y1.intValue() + iHeight/fScale ) );
			}
			else
				yd = y1 = sUInt32_0;

		Vector retSelVect = null;

		// Pre-rotated entries get the horizontal values in the top and bottom slots, transposing
		// the window.
		if ( preRotated == false )
			retSelVect = MakeSelectArea( y1, x1, yd, xd ); //top, left, bottom, right
		else
			retSelVect = MakeSelectArea( x1, y1, xd, yd ); //top, left, bottom, right

		return retSelVect;
	}


	/**
	 * Nests window SelectArea2 inside the existing window SelectArea1, where a value of zero or
	 * less counts as unset. Both vectors must hold four BG_TUInt32 elements. Top and left offsets
	 * add up. Bottom and right are inner ends shifted by the outer top and left. Example: outer
	 * top 50 with inner 20 to 120 gives 70 to 170.
	 */
	private static Vector CalcSelectAreaRelative( Vector SelectArea1, Vector SelectArea2 )
	{
		Vector retSelVect = new Vector(4);

		BG_TUInt32 sa1_1 = (BG_TUInt32)( SelectArea1.elementAt(0) );
		BG_TUInt32 sa1_2 = (BG_TUInt32)( SelectArea1.elementAt(1) );
		BG_TUInt32 sa1_3 = (BG_TUInt32)( SelectArea1.elementAt(2) );
		BG_TUInt32 sa1_4 = (BG_TUInt32)( SelectArea1.elementAt(3) );

		BG_TUInt32 sa2_1 = (BG_TUInt32)( SelectArea2.elementAt(0) );
		if ( sa1_1.intValue() <= 0 )
			retSelVect.addElement( sa2_1 );
		else if ( sa2_1.intValue() <= 0 )
			retSelVect.addElement( sa1_1 );
		else
			retSelVect.addElement( new BG_TUInt32( sa1_1.intValue() + sa2_1.intValue() )); //abs distance away from top !!
		

		BG_TUInt32 sa2_2 = (BG_TUInt32)( SelectArea2.elementAt(1) );
		if ( sa1_2.intValue() <= 0 )
			retSelVect.addElement( sa2_2 );
		else if ( sa2_2.intValue() <= 0 )
			retSelVect.addElement( sa1_2 );
		else
			retSelVect.addElement( new BG_TUInt32( sa1_2.intValue() + sa2_2.intValue() ) ); //abs distance away from left

		BG_TUInt32 sa2_3 = (BG_TUInt32)( SelectArea2.elementAt(2) );
		// If the outer window has no top offset, the inner bottom is used unshifted, falling back
		// to the outer bottom when the inner one is unset.
		if ( sa1_1.intValue() <= 0 )//(from top)
			if ( sa2_3.intValue() <= 0 )
				retSelVect.addElement( sa1_3 ); //other is SelectAllIn
			else
				retSelVect.addElement( sa2_3 );
		else if ( sa2_3.intValue() <= 0 )
			retSelVect.addElement( sa1_3 );
		else
			retSelVect.addElement( new BG_TUInt32( sa1_1.intValue() + sa2_3.intValue() ) ); //abs distance away from top !!

		BG_TUInt32 sa2_4 = (BG_TUInt32)( SelectArea2.elementAt(3) );
		if ( sa1_2.intValue() <= 0 )//(from left)
			if ( sa2_4.intValue() <= 0 )
				retSelVect.addElement( sa1_4 ); //other is SelectAllIn
			else
				retSelVect.addElement( sa2_4 );
		else if ( sa2_4.intValue() <= 0 )
			retSelVect.addElement( sa1_4 );
		else
			retSelVect.addElement( new BG_TUInt32( sa1_2.intValue() + sa2_4.intValue() ) ); //abs distance away from left !!

		return retSelVect;
	}


	/**
	 * Packs the bounds in top, left, bottom, right order; callers transpose a window by passing
	 * the horizontal values first.
	 */
	private static Vector MakeSelectArea( BG_TUInt32 uiValue_1, BG_TUInt32 uiValue_2, BG_TUInt32 uiValue_3, BG_TUInt32 uiValue_4 )
	{
		Vector retSelVect = new Vector(4);
		retSelVect.addElement( uiValue_1 );
		retSelVect.addElement( uiValue_2 );
		retSelVect.addElement( uiValue_3 );
		retSelVect.addElement( uiValue_4 );

		return retSelVect;
	}

}
