package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
 * The CP_TTaskModel class holds the launch options (TO, DUE) of the
 * checkpoint task.
 *
 * @see TGF_TDefaultOptionsModel
 */
class CP_TTaskModel extends TGF_TDefaultOptionsModel {

	/**
	 * Flag indicating if the task may be launched. If this flag is false
	 * {@link #OKToLaunch} throws an exception.
	 *
	 * @see #setOkToLaunch
	 */
	private boolean mOkToLaunch = true;

	static {
		// Registers the "cp" database once, at class load. A failure is only printed, and the
		// class still loads.
		try {
			Loc.addDatabase("cp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true to indicate that the Output Section is not displayed
	 *
	 * @return true to indicate that the Output Section is not displayed
	 */
	public boolean IsOutputSectionDisabled() {
		return true;
	}

	/**
	 * Returns whether the plug-in can run safely
	 *
	 * @return returns true if it's okay to run the plug-in
	 * @exception Exception if launching is not allowed
	 */
	public boolean OKToLaunch() throws Exception {
		// Refusal comes as the exception, so this method never returns false.
		if (mOkToLaunch)
			return true;
		else
			throw new Exception(Loc
					.translate("todo.message.errorTime"));
	}

	/**
	 * This sub-panel is not needed
	 */
	public boolean NeedInputSection() {
		return false;
	}

	/**
	 * Stores the TO option as a user string (the given user or the task
	 * owner) and converts the DUE option to its numeric code, defaulting to
	 * "When Idle".
	 */
	public void update() {
		Object toUser = getOption("TO");
		// Any non-String TO, null included, is replaced: a BG_TUserInfo by its toString2() form,
		// anything else by the task owner's.
		if (!(toUser instanceof String)) // could be an object?
		{
			if (toUser instanceof BG_TUserInfo)
				setOption("TO", ((BG_TUserInfo) toUser).toString2());
			else
				setOption("TO", TD_IIF.sTaskOwner.toString2());

		}
		// Map the DUE option to its numeric code
		Object du_time = getOption("DUE");
		if (du_time == null) {
			setOption("DUE", (short) 6);
		} else if (du_time instanceof String) {
			short val;
			if (((String) du_time).equalsIgnoreCase("Immediate"))
				val = 0;
			else if (((String) du_time).equalsIgnoreCase("Inhalfanhour"))
				val = 1;
			else if (((String) du_time).equalsIgnoreCase("Inonehour"))
				val = 2;
			else if (((String) du_time).equalsIgnoreCase("Intwohours"))
				val = 3;
			else if (((String) du_time).equalsIgnoreCase("Today"))
				val = 4;
			else if (((String) du_time).equalsIgnoreCase("Tomorrow"))
				val = 5;
			else if (((String) du_time).equalsIgnoreCase("Nextmonday"))
				val = 8;
			else if (((String) du_time).equalsIgnoreCase("Nexttuesday"))
				val = 9;
			else if (((String) du_time).equalsIgnoreCase("Nextwednesday"))
				val = 10;
			else if (((String) du_time).equalsIgnoreCase("Nextthursday"))
				val = 11;
			else if (((String) du_time).equalsIgnoreCase("Nextfriday"))
				val = 12;
			else if (((String) du_time).equalsIgnoreCase("Nextsaturday"))
				val = 13;
			else if (((String) du_time).equalsIgnoreCase("Nextsunday"))
				val = 14;
			else if (((String) du_time).equalsIgnoreCase("WhenIdle"))
				val = 6;
			else if (((String) du_time).equalsIgnoreCase("Other"))
				val = 7;
			else
				val = 6;
			// Codes run from 0 to 14, and unmatched strings fall back to 6, the same code as
			// "WhenIdle". Only null or String values are rewritten, so a DUE that already holds a
			// number is kept.
			setOption("DUE", val);

		}
	}

	public boolean getAllowPublicParameters() {
		return true;
	}

	/**
	 * The argument is unboxed, so it must not be null.
	 */
	void setOkToLaunch(Boolean okToLaunch) {
		mOkToLaunch = okToLaunch;
	}

}
