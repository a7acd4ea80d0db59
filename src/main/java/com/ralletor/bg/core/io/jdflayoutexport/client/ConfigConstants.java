/*
 * Holds the string keys under which ticket parameters are looked up: top-level sections for run
 * lists, grid and side, then the keys read inside each run list, each run list item and each grid.
 * Every field is a compile-time constant, so its value is inlined where used and changing a value
 * needs the users recompiled.
 */
package com.ralletor.bg.core.io.jdflayoutexport.client;

/** Parameter names for ticket config. String constants */
public interface ConfigConstants {

	// Ticket settings
	public static final String TICKET_PARAM_RUNLISTS 			= "RunLists";
	public static final String TICKET_PARAM_GRID 				= "Grid";
	public static final String TICKET_PARAM_SIDE 				= "Side";
	
	// Runlists
	public static final String TICKET_PARAM_RL_SEQUENCE			= "Sequence";
	public static final String TICKET_PARAM_RL_BLOCKLEN			= "BlockLen";
	public static final String TICKET_PARAM_RL_GAPLEN			= "GapLen";
	public static final String TICKET_PARAM_RL_OPTIMIZER		= "Optimizer";
	/**
	 * Items names the key holding a run list's items, whose own keys follow below.
	 */
	public static final String TICKET_PARAM_RL_ITEMS			= "Items";

	// Runlist items
	public static final String TICKET_PARAM_RL_ITEM_FILE			= "File";
	public static final String TICKET_PARAM_RL_ITEM_COUNT			= "Count";
	public static final String TICKET_PARAM_RL_ITEM_FIRST			= "First";
	public static final String TICKET_PARAM_RL_ITEM_LAST			= "Last";

	/**
	 * Back-side counterparts of File, First and Last; no back-side Count key is defined.
	 */
	public static final String TICKET_PARAM_RL_ITEM_B_FILE		= "BackFile";
	public static final String TICKET_PARAM_RL_ITEM_B_FIRST		= "BackFirst";
	public static final String TICKET_PARAM_RL_ITEM_B_LAST		= "BackLast";


	// Grids
	public static final String TICKET_PARAM_GRID_SHEETSIZEX			= "SheetSizeX";
	public static final String TICKET_PARAM_GRID_SHEETSIZEY			= "SheetSizeY";

	public static final String TICKET_PARAM_GRID_TRIMSIZEX			= "TrimSizeX";
	public static final String TICKET_PARAM_GRID_TRIMSIZEY			= "TrimSizeY";

	public static final String TICKET_PARAM_GRID_TRIMOFFSETX		= "TrimOffsetX";
	public static final String TICKET_PARAM_GRID_TRIMOFFSETY		= "TrimOffsetY";

	public static final String TICKET_PARAM_GRID_GRIDOFFSETX		= "GridOffsetX";
	public static final String TICKET_PARAM_GRID_GRIDOFFSETY		= "GridOffsetY";

	public static final String TICKET_PARAM_GRID_GRIDSIZEX			= "GridSizeX";
	public static final String TICKET_PARAM_GRID_GRIDSIZEY			= "GridSizeY";

	public static final String TICKET_PARAM_GRID_CELLSIZEX			= "CellSizeX";
	public static final String TICKET_PARAM_GRID_CELLSIZEY			= "CellSizeY";

	public static final String TICKET_PARAM_GRID_BLEED				= "Bleed";

	public static final String TICKET_PARAM_GRID_GAPSIZEX			= "GapSizeX";
	public static final String TICKET_PARAM_GRID_GAPSIZEY			= "GapSizeY";

	public static final String TICKET_PARAM_GRID_HEADTURNS			= "HeadTurns";
	public static final String TICKET_PARAM_GRID_ROTATION			= "Rotation";

	/**
	 * Stagger keys share a dotted Stagger prefix, unlike the other flat key names.
	 */
	public static final String TICKET_PARAM_GRID_STG_MODE			= "Stagger.Mode";
	public static final String TICKET_PARAM_GRID_STG_OFFSET			= "Stagger.Offset";
	public static final String TICKET_PARAM_GRID_STG_REPEAT			= "Stagger.Repeat";
	public static final String TICKET_PARAM_GRID_STG_PARTIAL		= "Stagger.Partial";

}
