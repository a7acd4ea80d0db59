package com.ralletor.bg.print.impose.autoimp.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Model class for the options displayed in the AUTOIMP_TOptionsPanel
 */
class AUTOIMP_TOptionsModel extends TGF_TDefaultOptionsModel {
	public AUTOIMP_TOptionsModel() {
	}

	/*
	 * overriden function from the parent : we allow to edit public parameters
	 */
	public boolean getAllowPublicParameters() {
		// Lets these options be edited as public parameters.
		return true;
	}

    // a single ticket has to be launched by default, with all input selected
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputInfos,
			AT_TTicket model, TGFS_ITaskLaunchOptionsModel optionsModel) {

		// Null or empty input gives null, not an empty array.
		if (inputInfos == null || inputInfos.length < 1)
			return null;
		AT_TTicket[] tickets = new AT_TTicket[1];

		// 1 model : the given one
		tickets[0] = model;

		// 1 input : all the inputs !!
		Vector inputs = model.Inputs();
		// The given ticket's own input list is cleared and refilled in place, so the returned
		// ticket and the caller's model are the same object. Without the clear, old inputs would
		// stay.
		inputs.removeAllElements();
		int nb = inputInfos.length;
		inputs.ensureCapacity(nb);
		for (int i = 0; i < nb; i++)
			inputs.addElement(inputInfos[i].GetURL());

		return tickets;
	}

    // update the values of the options
	public void update() {
		makeValidTicket();
	}

	/* ****************************************************
	 * private functions
	 */

    // Initialize the option if there are not define
	private void makeValidTicket() {
		// A non-Boolean value stored under these keys fails the cast.
		if (((Boolean) getOption("AddBlanks")) == null)
			setOption("AddBlanks", Boolean.FALSE);
		if (((Boolean) getOption("Incremental")) == null)
			setOption("Incremental", Boolean.FALSE);
		if (getOption("Template") == null) {
			try {
				// If the URL cannot be built, the trace is printed and Template stays unset.
				setOption("Template", new BG_TURL("file:///"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This one zero instance is stored under every size option still missing.
		BG_TUInt32 def = new BG_TUInt32(0L);
		Object width = getOption("PaperWidth");
		// Read PaperWidth before it gets its zero default. The flag is TRUE only when no width was
		// ever set; defaulting the width first would always make it FALSE. The same order holds
		// for the height.
		if (((Boolean) getOption("UseTemplatePaperWidth")) == null)
			setOption("UseTemplatePaperWidth",
					width == null ? Boolean.TRUE : Boolean.FALSE);
		if (width == null)
			setOption("PaperWidth", def);
		Object height = getOption("PaperHeight");
		if (((Boolean) getOption("UseTemplatePaperHeight")) == null)
			setOption("UseTemplatePaperHeight",
					height == null ? Boolean.TRUE : Boolean.FALSE);
		if (height == null)
			setOption("PaperHeight", def);

		// The trim flags are Integers that match the combo values (2 pages, 1 template, 0 own
		// size), not Booleans. With no width set, the default is 1, the template trim.
		width = getOption("FinishedPageWidth");
		if (getOption("UseTemplateTrimWidth") == null)
			setOption("UseTemplateTrimWidth", width == null ? new Integer(1)
					: new Integer(0));
		if (width == null)
			setOption("FinishedPageWidth", def);
		height = getOption("FinishedPageHeight");
		if (getOption("UseTemplateTrimHeight") == null)
			setOption("UseTemplateTrimHeight", height == null ? new Integer(1)
					: new Integer(0));
		if (height == null)
			setOption("FinishedPageHeight", def);
	}

    // Remove the size options if the value is set to null
	public Object setOption(String key, Object value) {
		// For the four size keys, null removes the entry instead of storing null, so
		// makeValidTicket sees them as unset and stores the zero default. Other keys pass null to
		// the parent.
		if (value != null) {
			return super.setOption(key, value);
		} else {
			Hashtable options = getOptions();
			if (key.equals("FinishedPageWidth"))
				return options.remove(key);
			else if (key.equals("FinishedPageHeight"))
				return options.remove(key);
			else if (key.equals("PaperWidth"))
				return options.remove(key);
			else if (key.equals("PaperHeight"))
				return options.remove(key);
			else
				return super.setOption(key, value);
		}
	}
}
