package com.ralletor.bg.core.dgc.editor;

import java.awt.geom.Point2D;

// Listener for changes of the curve data shown in an Edit Curves dialog window

@SuppressWarnings( { "rawtypes", "unchecked" } )
interface I_CurveDataChangeListener {

	// Entries are replaced by index, as points only or as full curve data, or the whole array at
	// once.
	public void setCurveData( int inCurveDataIndex,  Point2D[] inCurveData );
   public void setCurveData( int inCurveDataIndex,  CAL_CurveData inCurveData );

   public void resetCurveData( int inCurveDataIndex );
   
   public void setCurveData( CAL_CurveData[] inCurveData );
   public CAL_CurveData[] getCurveData();
   public CAL_CurveData getCurveData( int inCurveDataIndex );

   public void repaintCurveData();
   
}
