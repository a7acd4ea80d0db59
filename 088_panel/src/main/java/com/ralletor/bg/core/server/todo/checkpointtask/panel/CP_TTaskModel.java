/*
 * Holds the options of a checkpoint task panel and the table model for its outputs. update() reads
 * each option from the TGF option store, applies a fallback where the option is absent, and caches
 * the result in fields that the package-level getters and setters expose; until it runs, those
 * getters return null. update() ends by calling the output model's update(), which rebuilds the
 * output list from the output context definitions of the AT_TTicket cast from M1(), or seeds three
 * default outputs when that ticket has none. The picker helpers fill a caller-supplied Vector in
 * step with the returned caption array, so when the caller passes an empty Vector, index i of both
 * refers to the same choice. Every edit in the output table is written back to the ticket at once,
 * and the last output in the list is kept as the error output: the table hides it, and the add and
 * move methods keep it at the end.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

// ===============================================================================

class CP_TTaskModel extends TGF_TDefaultOptionsModel {

	/**
	 * Only setOkToLaunch changes this; while it is false, OKToLaunch throws instead of returning.
	 */
	private boolean mOkToLaunch = true;
	/**
	 * Cache for getCurrentUser, filled lazily from UserInfo.whoAmI and left null if that call
	 * fails.
	 */
	private BG_TUserInfo mCurrentUser = null;
	private BG_TUserInfo mTo;
	private BG_TUserInfo mFrom;
	private String mBody;
	private String mSubject;
	/**
	 * Numeric due code set by update() or setDueDescription; update() maps the DUE option's text
	 * to codes 0 to 14, and getDueOptions offers the same codes to the panel.
	 */
	private Short mDueDescription;
	private java.util.Date mDueTime;
	private Boolean mAutoRelease;
	/**
	 * Created with the task model and refreshed at the end of every update() call.
	 */
	private CP_TOutputModel mOutputModel = new CP_TOutputModel();

	static {
		try{
			// Runs once when the class loads so the cp localization entries are registered before
			// the Loc.translate calls below; a failure is only printed and class loading
			// continues.
			Loc.addDatabase("cp");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------------
	/**
	 * Gets a value indicating that the output section of the TGF should be
	 * disabled.
	 *
	 * @return True if the output section should be disabled; otherwise false.
	 */
	public boolean IsOutputSectionDisabled() {

		return true;
	}

	//-----------------------------------------------------------------------------
	/**
	 * Check if it is ok to launch the GUI.
	 *
	 * @return True if it is ok to launch;False otherwise.
	 * @exception Exception If execution cannot proceed
	 */
	public boolean OKToLaunch() throws Exception {

		if (mOkToLaunch == true) {

			return true;
		}
		else {

			throw new Exception(Loc.translate("todo.message.errorTime"));
		}
	}

	//-----------------------------------------------------------------------------
	/**
	 * Gets a value that indicates whether the input section is needed.
	 *
	 * @return True if the input section is needed; otherwise false.
	 */
	public boolean NeedInputSection() {

		return false;
	}

	//-----------------------------------------------------------------------------
	public void update() {

		// Each option falls back to a default when absent: the task owner for TO, the current user
		// for FROM, the current time for DUETIME, empty strings for SUBJECT and Message, and false
		// for AUTORELEASE.
		System.out.println("CP_TTaskModel - update()");

		// Update Parameters
		mTo = (BG_TUserInfo)getOption("TO");
		if (mTo == null) {
			mTo = TD_IIF.sTaskOwner;
		}

		mFrom = (BG_TUserInfo)getOption("FROM");
		if (mFrom == null) {
			mFrom = getCurrentUser();
		}

		// DUE may arrive as a name or as an already converted Short. Names are matched ignoring
		// case, so "nextFriday" becomes 12, and any unknown name falls back to 6, the same code
		// given for WhenIdle and for a missing option.
		Object x = getOption("DUE");
		if (x == null) {
			// default to when idle
			mDueDescription = new Short((short)6);
		}
		else if (x instanceof String) {
			String sDue = (String)x;
			if (sDue.equalsIgnoreCase("Immediate")) {
				mDueDescription = new Short((short)0);
			}
			else if (sDue.equalsIgnoreCase("Inhalfanhour")) {
				mDueDescription = new Short((short)1);
			}
			else if (sDue.equalsIgnoreCase("Inonehour")) {
				mDueDescription = new Short((short)2);
			}
			else if (sDue.equalsIgnoreCase("Intwohours")) {
				mDueDescription = new Short((short)3);
			}
			else if (sDue.equalsIgnoreCase("Today")) {
				mDueDescription = new Short((short)4);
			}
			else if (sDue.equalsIgnoreCase("Tomorrow")) {
				mDueDescription = new Short((short)5);
			}
			else if (sDue.equalsIgnoreCase("Nextmonday")) {
				mDueDescription = new Short((short)8);
			}
			else if (sDue.equalsIgnoreCase("Nexttuesday")) {
				mDueDescription = new Short((short)9);
			}
			else if (sDue.equalsIgnoreCase("Nextwednesday")) {
				mDueDescription = new Short((short)10);
			}
			else if (sDue.equalsIgnoreCase("Nextthursday")) {
				mDueDescription = new Short((short)11);
			}
			else if (sDue.equalsIgnoreCase("Nextfriday")) {
				mDueDescription = new Short((short)12);
			}
			else if (sDue.equalsIgnoreCase("Nextsaturday")) {
				mDueDescription = new Short((short)13);
			}
			else if (sDue.equalsIgnoreCase("Nextsunday")) {
				mDueDescription = new Short((short)14);
			}
			else if (sDue.equalsIgnoreCase("WhenIdle")) {
				mDueDescription = new Short((short)6);
			}
			else if (sDue.equalsIgnoreCase("Other")) {
				mDueDescription = new Short((short)7);
			}
			else {
				// default is when idle
				mDueDescription = new Short((short)6);
			}
			// Writes the converted Short back, so the next update() takes the Short branch instead
			// of parsing the text again.
			setOption("DUE", mDueDescription);
		}
		else {
			// Assume its a short
			mDueDescription = ((Short)x);
		}

		// A missing DUETIME becomes the time at which update() runs; it is not derived from the
		// due code.
		mDueTime = ((java.util.Date)getOption("DUETIME"));
		if (mDueTime == null) {

			mDueTime = Calendar.getInstance().getTime();
		}

		mSubject = ((String)getOption("SUBJECT"));
		if (mSubject == null) {

			mSubject = "";
		}

		mBody = ((String)getOption("Message"));
		if (mBody == null) {

			mBody = "";
		}

		// An AUTORELEASE value of another type is caught and treated like a missing option, giving
		// false, whereas the DUE and DUETIME casts let a ClassCastException leave update().
		try {
			mAutoRelease = (Boolean)getOption("AUTORELEASE");
			if (mAutoRelease == null) {

				mAutoRelease = Boolean.FALSE;
			}
		}
		catch(ClassCastException e){

			mAutoRelease = Boolean.FALSE;
		}

		// Reads the ticket, not the fields set above, and fires a full table refresh.
		mOutputModel.update();
	}

	//	-----------------------------------------------------------------------------
	/**
	 * Gets a value indicating that panel parameters are allowed.
	 *
	 * <p>
	 * If false, a warning should be sent to the user.
	 * </p>
	 *
	 * @return True if panel parameters are allowed; otherwise false.
	 */
	public boolean getAllowPublicParameters() {

		return true;
	}

	//-----------------------------------------------------------------------------
	// Helper functions
	//-----------------------------------------------------------------------------
	BG_TUserInfo getCurrentUser() {

		try {
			// Calls UserInfo.whoAmI only when the cache is null, so setCurrentUser can preset the
			// value and skip the lookup.
			if (mCurrentUser == null) {
				mCurrentUser = UserInfo.whoAmI(null);
			}

			return mCurrentUser;
		}
		catch (Exception ex) {
			// On failure the caller gets null, so update() leaves mFrom null when no FROM option
			// is set either.
			ex.printStackTrace();

			return null;
		}
	}

	void setCurrentUser(BG_TUserInfo currentUser) {

		mCurrentUser = currentUser;
	}

	BG_TUserInfo getTo() {

		return mTo;
	}

	void setTo(BG_TUserInfo to) {

		mTo = to;
	}

	BG_TUserInfo getFrom() {

		return mFrom;
	}

	void setFrom(BG_TUserInfo from) {

		mFrom = from;
	}

	String getBody() {

		return mBody;
	}

	void setBody(String body) {

		mBody = body;
	}

	String getSubject() {

		return mSubject;
	}

	void setSubject(String subject) {

		mSubject = subject;
	}

	Short getDueDescription() {

		return mDueDescription;
	}

	void setDueDescription(Short due) {

		mDueDescription = due;
		// Unlike the other setters, this also writes the option store, so a later update() reads
		// the same code back instead of overwriting it.
		setOption("DUE", due);
	}

	java.util.Date getDueTime() {

		return mDueTime;
	}

	void setDueTime(Date dueTime) {

		mDueTime = dueTime;
	}

	Boolean getOkToLaunch() {

		return mOkToLaunch;
	}

	void setOkToLaunch(Boolean okToLaunch) {

		// Unboxes the argument, so passing null throws NullPointerException.
		mOkToLaunch = (boolean)okToLaunch;
	}

	Boolean getAutoRelease() {

		return mAutoRelease;
	}

	void setAutoRelease(Boolean autoRelease) {

		mAutoRelease = autoRelease;
	}
	
	//-----------------------------------------------------------------------------
	CP_TOutputModel getOutputModel() {

		return mOutputModel;
	}

	//-----------------------------------------------------------------------------
	synchronized String[] getUsers(Vector<BG_TUserInfo> entityInfos) {

		// Two fixed entries, AnyUser and the task owner, come first, followed by the logon
		// server's users sorted by lowercase user id and domain. Each caption's BG_TUserInfo is
		// appended to entityInfos in the same order. Any exception apart from the lookup failure
		// handled below returns null.
		try {
			BG_TList entityList;
			try {
				entityList = UserInfo.GetLogonServer().users();
			}
			catch (Exception ex) {
				// If the logon server lookup fails, the list holds just the current user, which is
				// null when that lookup has failed as well.
				ex.printStackTrace();
				entityList = new BG_TList();
				entityList.addElement(getCurrentUser());
			}
			// Sort the entity list.
			SortVector sortVector = new SortVector(new CP_TUserCompare());	
			for (int k = 0; k < entityList.size(); k++) {
				sortVector.addElement((BG_TUserInfo)entityList.elementAt(k));
			}
			sortVector.Sort();

			// add the 2 specials "AnyUser" and "Owner" into the list of users
			String users[] = new String[entityList.size()+2];
			int index = 0;
			users[index++] = Loc.translate("todo.caption.anyuser");
			entityInfos.addElement(TD_IIF.sAnyUser);
			users[index++] = Loc.translate("todo.cap.owner");
			entityInfos.addElement(TD_IIF.sTaskOwner);
			for (Enumeration<?> e = sortVector.elements(); e.hasMoreElements();) {
				BG_TUserInfo entityInfo = (BG_TUserInfo)e.nextElement();
				// The caption comes from toUIString for the Finder host; the order was already
				// fixed by the sort key, not by this caption.
				String userName = entityInfo.toUIString(Finder.getHost());
				entityInfos.addElement(entityInfo);
				users[index++] = userName; 
			}

			return users;
		}
		catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}

	//-----------------------------------------------------------------------------
	synchronized String[] getDueOptions(Vector<Object> dues) {

		dues.addElement(new Short((short)0));
		dues.addElement(new Character('\uf001'));
		dues.addElement(new Short((short)1));
		dues.addElement(new Short((short)2));
		dues.addElement(new Short((short)3));
		dues.addElement(new Character('\uf001'));
		dues.addElement(new Short((short)4));
		dues.addElement(new Short((short)5));
		dues.addElement(new Character('\uf001'));
		dues.addElement(new Short((short)8));
		dues.addElement(new Short((short)9));
		dues.addElement(new Short((short)10));
		dues.addElement(new Short((short)11));
		dues.addElement(new Short((short)12));
		dues.addElement(new Short((short)13));
		dues.addElement(new Short((short)14));
		dues.addElement(new Character('\uf001'));
		dues.addElement(new Short((short)7));

		String[] arrDueOpts = new String[]{Loc.translate("todo.caption.Immediate"),
										   null,
							   			   Loc.translate("todo.caption.Inhalfanhour"),
										   Loc.translate("todo.caption.Inonehour"),
										   Loc.translate("todo.caption.Intwohours"),
										   null,
										   Loc.translate("todo.caption.Today"),
										   Loc.translate("todo.caption.Tomorrow"),
										   null,
										   Loc.translate("todo.caption.Nextmonday"),
										   Loc.translate("todo.caption.Nexttuesday"),
										   Loc.translate("todo.caption.Nextwednesday"),
										   Loc.translate("todo.caption.Nextthursday"),
										   Loc.translate("todo.caption.Nextfriday"),
										   Loc.translate("todo.caption.Nextsaturday"),
										   Loc.translate("todo.caption.Nextsunday"),
										   null,
										   Loc.translate("todo.caption.Other")};

		return arrDueOpts;
	}

	//-----------------------------------------------------------------------------
	synchronized String[] getAutoOutputOptions(Vector<Object> enabledFlags) {

		// Lists every output, the last one included, for the auto-output picker, and puts each
		// output's ID into enabledFlags at the index of its name.
		ListIterator<?> outputIterator = mOutputModel.mOutputs.listIterator();
		// One spare slot allows for the null caption inserted before an output whose ID is Error;
		// if no output has that ID, the last slot stays null.
		String[] availableOutputs = new String[mOutputModel.mOutputs.size()+1];

		int index = 0;
		while (outputIterator.hasNext()) {

			CP_TOutputModel.CP_TOutput nextOutput = (CP_TOutputModel.CP_TOutput)outputIterator.next();

			// Add a separator before the error output
			if (nextOutput.mID.equals("Error")) {

				// The marker and the null caption are added together, so enabledFlags and the
				// returned array stay at the same indices.
				enabledFlags.add(new Character('\uf001'));
				availableOutputs[index++] = null;
			}

			enabledFlags.add(nextOutput.mID);
			availableOutputs[index++] = nextOutput.mName;
		}

		return availableOutputs;
	}

// =============================================================================
	private class CP_TUserCompare implements Compare {

		/**
		 * Users are compared by lowercase userId@domain, so case is ignored: "alice@y" sorts
		 * before "Bob@X" because "alice@y" is less than "bob@x".
		 */
		public boolean lessThan(Object record1, Object record2) {

			BG_TUserInfo user1 = (BG_TUserInfo)record1;
			BG_TUserInfo user2 = (BG_TUserInfo)record2;

			String list1 = user1.GetUserId().toLowerCase() + "@" + user1.GetDomain().toLowerCase();
			String list2 = user2.GetUserId().toLowerCase() + "@" + user2.GetDomain().toLowerCase();

			return (list1.compareTo(list2) < 0);
		}

		/**
		 * Uses the same key as lessThan, but users whose keys match ignoring case count as equal
		 * and return true.
		 */
		public boolean lessThanOrEqual(Object record1, Object record2) {

			BG_TUserInfo user1 = (BG_TUserInfo)record1;
			BG_TUserInfo user2 = (BG_TUserInfo)record2;

			String list1 = user1.GetUserId().toLowerCase() + "@" + user1.GetDomain().toLowerCase();
			String list2 = user2.GetUserId().toLowerCase() + "@" + user2.GetDomain().toLowerCase();

			return (list1.compareTo(list2) <= 0);
		}
	}

	/**
	 * @brief Table model for Ouput table
	 */
	public class CP_TOutputModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * Ordered outputs. The last entry is treated as the error output: getRowCount hides it
		 * from the table, and addValueAt and the move methods keep it at the end.
		 */
		private Vector<CP_TOutput> mOutputs = new Vector<CP_TOutput>();

		/**
		 * If needed, update the OutputContext order manually when changes are made.
		 */
		//-----------------------------------------------------------------------------
		public void updateOutputContextOrder() {

			// Get the ticket
			AT_TTicket tempTicket = ((AT_TTicket)M1());

			// Set order
			String[] OutputOrder = new String[mOutputs.size()];
			// Rewrites the ticket's order from the list, including the hidden error output, so
			// every change to the list's order or membership must be followed by this call.
			for(int i = 0; i < mOutputs.size(); i++) {

				OutputOrder[i] = mOutputs.get(i).mID;
			}

			tempTicket.SetOutputContextDefinitions(OutputOrder);
		}

		/**
		 * Update the table based on the output context
		 */
		public void update() {

			// First time check initialization and then update
			String[] OutputOrder;
			// A ticket counts as configured only when it lists at least one output ID and the
			// first ID has definition info.
			AT_TTicket tempTicket = ((AT_TTicket)M1());
			OutputOrder = tempTicket.GetOutputContextDefinitions();

			// Make sure ticket has some contexts
			if ((OutputOrder.length == 0) || (tempTicket.GetOutputContextDefinitionInfo(OutputOrder[0]) == null)) {

				// If outputs are empty, insert some default outputs.
				if (mOutputs.isEmpty()) {

					mOutputs.add(new CP_TOutput(Loc.translate("todo.output.acceptname"),
												Loc.translate("todo.output.acceptdesc"),
												"OK",
												mOutputs));

					mOutputs.add(new CP_TOutput(Loc.translate("todo.output.rejectname"),
												Loc.translate("todo.output.rejectdesc"),
												"OK",
												mOutputs));

					mOutputs.add(new CP_TOutput(Loc.translate("todo.output.errorname"),
												Loc.translate("todo.output.errordesc"),
												"Error",
												mOutputs));
				}

				// Writes the three entries and their order to the ticket so its definitions match
				// the list.
				mOutputs.get(0).updateOutputContext();
				mOutputs.get(1).updateOutputContext();
				mOutputs.get(2).updateOutputContext();

				updateOutputContextOrder();
			}
			else {

				// A configured ticket replaces the whole list, and each entry is built from the
				// Name, Description and Type that the ticket stores for that ID.
				mOutputs.clear();
				for (int i = 0; i < OutputOrder.length; i++) {

					mOutputs.add(new CP_TOutput(OutputOrder[i]));
				}
			}

			// The table redraws every row from the new list.
			fireTableDataChanged();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		//-----------------------------------------------------------------------------
		public int getColumnCount() {

			return 2;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		//-----------------------------------------------------------------------------
		public int getRowCount() {

			return mOutputs.size()-1; //Don't include the error context
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		//-----------------------------------------------------------------------------
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (columnIndex == 0) {

				// Column 0 shows the name; every other column shows the description.
				return mOutputs.get(rowIndex).mName;
			}

			return mOutputs.get(rowIndex).mDescription;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		//-----------------------------------------------------------------------------
		public String getColumnName(int columnIndex) {

			if (columnIndex == 0) {

				return Loc.translate("todo.output.name");
			}

			return Loc.translate("todo.output.desc");
		}

		//-----------------------------------------------------------------------------
		public int getOutputIDIndex(String OutputID) {

			// Linear search by ID over all outputs, the hidden error output included; returns -1
			// when no output has that ID.
			for (int i = 0; i < mOutputs.size(); i++) {

				if (OutputID.equals(mOutputs.get(i).mID)) {

					return i;
				}
			}

			return -1;
		}

		//-----------------------------------------------------------------------------
		public String getOutputIDName(String ID) {

			// Same search, returning the name, or an empty string when no output has that ID.
			for (int i = 0; i < mOutputs.size(); i++) {

				if (ID.equals(mOutputs.get(i).mID)) {

					return mOutputs.get(i).mName;
				}
			}

			return "";
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#isCellEditable(int, int)
		 */
		//-----------------------------------------------------------------------------
		public boolean isCellEditable(int row, int col){

			return true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
		 */
		//-----------------------------------------------------------------------------
		public void setValueAt(Object value, int row, int columnIndex) {

			if (columnIndex == 0) {

				// Only the name or description changes. mID stays as it was even when the name
				// changes, so the ticket keeps the entry under its old ID.
				mOutputs.get(row).mName = (String)value;
			}
			else {

				mOutputs.get(row).mDescription = (String)value;
			}

			mOutputs.get(row).updateOutputContext();
			fireTableCellUpdated(row, columnIndex);
		}

		//-----------------------------------------------------------------------------
		public void deleteValueAt(int[] rowList) {

			// Refuses any deletion that would leave no visible row: with four outputs, three of
			// them visible, deleting three rows is refused and deleting two is allowed.
			if (rowList.length >= mOutputs.size()-1) {

				JOptionPane.showMessageDialog(null, "At least one output must remain!", "Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}

			//Sort, then remove from high to low
			Arrays.sort(rowList);

			// Arrays.sort reorders the caller's array in place, and the loop then removes the
			// highest index first so that earlier removals never shift the indices still to be
			// removed; rows {0, 2} are removed as 2, then 0. Each output's ticket definition is
			// cleared before the entry leaves the list.
			for (int i = rowList.length - 1; i >= 0; i--) {

				// get rid of the output
				mOutputs.get(rowList[i]).removeOutputContext();
				mOutputs.remove(rowList[i]);
				fireTableRowsDeleted(rowList[i], rowList[i]);
			}

			// The order is written once, after all removals, not once per row.
			updateOutputContextOrder();
		}

		/**
		 * @return The new outputs position
		 */
		//-----------------------------------------------------------------------------
		public int addValueAt(int position) {

			// The new entry takes the default name caption, an empty description and type OK; its
			// constructor adds a random suffix to the ID when another output already has that
			// name.
			CP_TOutput newOutput = new CP_TOutput(Loc.translate("todo.output.name"), "", "OK", mOutputs);

			// Make sure position is valid.
			if ((position >= mOutputs.size()-1) || (position < 0)) {

				// Out-of-range positions, and the last index itself, become size-1, which inserts
				// just before the error output: with three outputs, position 5 becomes 2 and the
				// error output moves to index 3.
				position = mOutputs.size()-1; 
			}

			mOutputs.add(position, newOutput);
			// The definition is written before the order, so the ID already has info when the new
			// order lists it.
			newOutput.updateOutputContext();
			updateOutputContextOrder();
			fireTableRowsInserted(position, position);

			return position;
		}

		/**
		 * @return True if the row was successfully moved.
		 */
		//-----------------------------------------------------------------------------
		public boolean moveRowUp(int row) {

			// Allowed rows are 1 to size-2: row 0 has nothing above it, and the last entry, the
			// error output, is never moved.
			if ((row <= 0) || (row >= mOutputs.size()-1)) return false;

			CP_TOutput temp = mOutputs.remove(row);

			mOutputs.add(row-1, temp);
			updateOutputContextOrder();
			// Both swapped rows are reported as updated rather than as a move.
			fireTableRowsUpdated(row-1, row);

			return true;
		}

		//-----------------------------------------------------------------------------
		public boolean moveRowDown(int row) {

			// Allowed rows are 0 to size-3, so no row swaps with the error output: with four
			// outputs, rows 0 and 1 can move down and row 2 cannot.
			if ((row < 0) || (row >= mOutputs.size()-2)) return false;

			CP_TOutput temp = mOutputs.remove(row);

			mOutputs.add(row+1, temp);
			updateOutputContextOrder();
			fireTableRowsUpdated(row, row+1);

			return true;
		}

		// -------------------------------------------------------------------------
		public class CP_TOutput {

			/**
			 * Name and description are shown in the table; mID keys the ticket's definition and is
			 * set only in the constructors; mType is stored alongside them in the ticket.
			 */
			public String mName;
			public String mDescription;
			public String mID;
			public String mType;

			//-----------------------------------------------------------------------------
			public CP_TOutput(String name, String description, String type, Vector<CP_TOutput> allOutputs) {

				mName = name;
				mDescription = description;
				mType = type;

				// The ID starts as the name and gains a suffix from 0 to 99 on each clash, and the
				// scan then restarts from the first output. If "Accept" exists, a new "Accept"
				// might become "Accept42", which is checked again against every output. The new
				// entry is not yet in allOutputs, so it never clashes with itself.
				mID = mName;

				Random r = new Random();

				for (Iterator<?> i = allOutputs.iterator(); i.hasNext(); ) {

					CP_TOutput nextOutput = (CP_TOutput)i.next();

					// Make sure ID's are unique
					if (nextOutput.mID.compareTo(mID) == 0) {

						mID = mID.concat(Integer.toString(r.nextInt(100)));
						i = allOutputs.iterator();
					}
				}
			}

			//-----------------------------------------------------------------------------
			public CP_TOutput(String ID) {

				// Loads name, description and type from the ticket's definition for this ID; when
				// there is no definition they stay null and only mID is set.
				Hashtable<?,?> tempOutDef = (Hashtable<?,?>) ((AT_TTicket)M1()).GetOutputContextDefinitionInfo(ID);

				mID = ID;

				if (tempOutDef != null) {

					mName = (String) tempOutDef.get("Name");
					mDescription = (String) tempOutDef.get("Description");
					mType = (String) tempOutDef.get("Type");
				}
			}

			//-----------------------------------------------------------------------------
			public void updateOutputContext() {

				// Replaces the ticket's definition for mID with the current fields. Hashtable
				// rejects null values, so a null name, description or type throws
				// NullPointerException here.
				Hashtable<Object,Object> context = new Hashtable<Object,Object>();
				context.put("Name", mName);
				context.put("Description", mDescription);
				context.put("Type", mType);
				((AT_TTicket)M1()).SetOutputContextDefinitionInfo(mID, context);
			}
			//-----------------------------------------------------------------------------
			public void removeOutputContext() {

				((AT_TTicket)M1()).SetOutputContextDefinitionInfo(mID, null);
			}
		}
	}// End of model class.
}
