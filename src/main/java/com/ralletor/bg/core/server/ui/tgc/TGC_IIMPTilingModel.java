/*
 * Options model for tiling: an on/off flag, whether mark-only tiles are allowed, and the tile
 * width, height and overlap as BG_TUInt32 values. Each setter takes and returns the same type as
 * its getter.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public interface TGC_IIMPTilingModel extends TGF_IOptions {
	public Boolean getTilingActive();
	public Boolean setTilingActive( Boolean aPattern );
   
	public Boolean getAllowMarkOnlyTiles();
	public Boolean setAllowMarkOnlyTiles( Boolean aAllowOnlyMarkTiles );

	public BG_TUInt32 getTileWidth();
	public BG_TUInt32 setTileWidth( BG_TUInt32 aWidth );
	
	public BG_TUInt32 getTileHeight(); 
	public BG_TUInt32 setTileHeight( BG_TUInt32 aHeight );
	
	public BG_TUInt32 getTileOverlap();
	public BG_TUInt32 setTileOverlap( BG_TUInt32 aOverlap );

}
