package com.ralletor.bg.core.server.elm.ms;

public interface MS_IIF
{
	public static final String	sElemTyp					= "ms";

	/**
	 * Usage values are bit flags tested with a bitwise AND, so each must be a distinct power of
	 * two; a third usage would be 4. MS_TNameWrapper declares the same two values and falls back
	 * to sMilestoneUsage for zero or negative input.
	 */
	public static final short sMilestoneUsage = 1;
	public static final short sProductUsage = 2;
	
	
	public static final String 	sMilestoneCreated			= "MSCreated";
	public static final String 	sMilestoneDeleted			= "MSDeleted";
	/**
	 * The milestone was updated. New keys are: MILESTONE: MSElementName,<br>
	 * OLD: MSF.oldDueDate, MSF.oldReminderDate or MSF.oldReminderState
	 */
	public static final String 	sMilestoneUpdated			= "MSUpdated";
	// Keys: MILESTONENAME, NEWMSNAMEID
	public static final String	sMSNameCreated				= "MSNameCreated";
	// Keys: MILESTONENAME, OLDMSNAMEID 
	public static final String	sMSNameDeleted				= "MSNameDeleted";
	// Keys: MILESTONENAME, NEWMSNAMEID, OLDMSNAMEID
	// It will be triggered only for a name change! Not for JDF import!
	public static final String	sMSNameUpdated				= "MSNameUpdated";

	public	static final String sDropTables				= "droptables";
	public	static final String sCreate					= "crea";
	public	static final String 	sInfo					= "info";
	public	static final String 	sDelete					= "del";
	public	static final String	sUpdate						= "upd";
	public	static final String 	sQueryStart				= "qs";
 	public	static final String 	sQueryClose				= "qc";
	public	static final String 	sQueryGet				= "qg";
	public	static final String 	sQueryAll				= "qa";
	public	static final String 	sCopy					= "copy";
 	public	static final String 	sIsSystemMSN				= "smsn";
 	public	static final String 	sGetMSNames				= "msng";

	/**
	 * Get all milestone definitions (Type, Name, Usage, Nickname, Color, Comments)<br>
	 * For Classic and BG clients<br>
	 * NO DATABLOCK AS OUTPUT<br>
	 * <ul> 
	 * <li>COL_VECTOR----------OUT     = Vector( -ProductID,-Name,-Usage, (-Nick,-Col, -Comm)*n)</li>
	 * <li>VECTOR----------OUT = ColVector</li>
	 * </ul>
	 */
	public	static final String 	sGetMSDefinitions			= "msdg";
	/**
	 * Get all milestone definitions (Type, Name, Usage, Nickname, Color, Comments)<br>
	 * For CPP clients<br>.
	 * Same as above but <b>TWO</b> VECTOR_COL------------OUT = DataBlockVector<br>
	 * <ul> 
	 * <li>COL_VECTOR----------OUT     = Vector( -ProductID,-Name,-Usage, (-Nick,-Col, -Comm )*n)</li>
	 * <li>VECTOR----------OUT = ColVector, DataBlockVector</li>
	 * </ul>
	 */
	public	static final String 	sGetMSDefinitionsCpp			= "msdgcpp";
	/**
	 * Get a milestone definition (Type, Name, Usage, Nickname, Color, Icon, Comments)<br>
	 * NO DATABLOCK AS OUTPUT<br>
	 * <ul> 
	 * <li>COL_------OUT = -Type, -Usage, -Color , -Comm</li>
	 * <li>-------IN     = -Name</li>
	 * <li>-------OUT = ColVector</li>
	 * </ul>
	 */
	public	static final String 	sGetMSDefinition			= "msdg1";
	/**
	 * Add new milestone name<br>
	 * <ul> 
	 * <li>COL_OUT = -Name</li>
	 * </ul>
	 */
	public	static final String 	sAddMSName					= "msna";
	/**
	 * Delete a milestone name (Name, Usage).<br>
	 * Do not allow to delete system milestones<br>
	 * <ul> 
	 * <li>COL_IN = -Name -Usage</li>
	 * </ul>
	 */
	public	static final String 	sDelMSName					= "msnd";
	/**
	 * Update milestone definition (Keys: Name).<br>
	 * Do not allow to update name itself and type<br>
	 * <ul> 
	 * <li>COL_IN  = -Name -Usage -Color -Comm</li>
	 * </ul>
	 */
	public	static final String 	sUpdateMSDefinition			= "msdu";

	public	static final String 	sColInfo					= "ci";
	public	static final String 	sColInfo2					= "ci2";

	public	static final String 	sTable						= "Milestones";
	public	static final String 	sMSNTable					= "MSNames";

	/**
	 * Column order here defines the sCol* indices below: sCols[sColDueDate] must be "DueDate".
	 * Inserting or reordering a name means renumbering every index after it.
	 */
	public final static String[] sCols = {					"MSID", "Name", "JID", "JName", "Owner",
															"CreationDate", "DueDate", "ReminderDate",
															"ReminderState", "Description",
															"State", "ActionCount", "HandledActionCount", "ConfirmationDate"};

	public static final short		sColMSID			= 0;
	public static final short		sColName			= 1;
	public static final short		sColJID				= 2;
	public static final short		sColJName			= 3;
	public static final short		sColOwner			= 4;
	public static final short		sColCreationDate	= 5;
	public static final short		sColDueDate			= 6;
	public static final short		sColReminderDate	= 7;
	public static final short		sColReminderState	= 8;
	public static final short		sColDescription		= 9;
	public static final short		sColState			= 10;
	public static final short		sColActionCount		= 11;
	public static final short		sColHandledActionCount = 12;
	public static final short		sColConfirmationDate = 13;

	/**
	 * The same rule holds for the name table. The sMSNCol* constants index this array, and
	 * MS_TNameWrapper sizes its length limits from sMSNCols.length and reads them at the fixed
	 * positions 0, 3 and 6 (Name, Nickname, Comments).
	 */
	public final static String[] sMSNCols = {	"Name", "Type", "Usage1", "Nickname", "Color", "Icon", "Comments"};

	public static final short		sMSNColName			= 0;
	public static final short		sMSNColType			= 1;
	public static final short		sMSNColUsage		= 2;
	public static final short		sMSNColNickname		= 3;
	public static final short		sMSNColColor		= 4;
	public static final short		sMSNColIcon			= 5;
	public static final short		sMSNColComments		= 6;

	public static final String sMSNJDFImportedActive	= "ms.jdfactivated"; // fired when JDF is imported and checked as active
	public static final String sMSNEndJob				= "ms.endjob"; // fired as soon as a job is completed
	public static final String sMSNProofsReady			= "ms.proofsready"; // fired when all proofs are ready
	public static final String sMSNPlatesReady			= "ms.platesready"; // fired when all plates are ready
	public static final String sMSNPagesReady			= "PageCompleted"; 

	/**
	 * Positions 0 to 3; sCopyLength below equals their count, 4.
	 */
	public static final short sJID = 0;
	public static final short sCreated = 1;
	public static final short sDueDate = 2;
	public static final short sJobName = 3;

	public static final short sCopyLength = 4;

	/**
	 * Reminder states 0 to 2. Unlike the usage constants, these and the milestone states below are
	 * consecutive values, not bit flags.
	 */
	public static final short sRemSend = 0;
	public static final short sRemNoMore = 1;
	public static final short sRemNo = 2;

	public static final short sStUnReached = 0;
	public static final short sStReached = 1;
	public static final short sStConfirmed = 2;

	/**
	 * Milestone name types. A name whose type equals sSystem counts as a system milestone, and two
	 * name wrappers are equal only when both name and type match.
	 */
	public static final short sSystem = 0;
	public static final short sUser = 1;
	
	public static final String sMilestonesBin		= "milestones.bin";
	public static final String sMilestoneActionsBin	= "milestoneactions.bin";

}
