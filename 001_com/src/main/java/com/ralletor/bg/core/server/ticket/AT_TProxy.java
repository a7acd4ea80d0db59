package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 *  This class is the client-side interface to <i>AT</i>.  
 * </p>
 */
public class AT_TProxy {
	/**
	 * All calls in this class go through this one client, set up by the constructor.
	 */
	private BGM_TClient iSrv = new BGM_TClient();

	/**
	 * Exceptions of the ticket server
	 */
	public static class AT_ETicketException extends BG_EException {
		/**
		 * Each exception level wraps its superclass's packed data in a header and trailer named
		 * after that superclass. BG_UnPack must check the same names in the same order, or the
		 * stream falls out of step.
		 */
		public void BG_Pack(BG_IOutputStream aStream) throws java.io.IOException {
			aStream.InsertClassHeader("BG_EException");
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer("BG_EException");
		}
		public void BG_UnPack(BG_IInputStream aStream) throws java.io.IOException {
			aStream.ExtractClassHeader("BG_EException");
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer("BG_EException");
		}
	}
	/**
	 * Nested inside the AT_ETicketException wrapper, which in turn holds the BG_EException one, so
	 * the packed form has two nested layers.
	 */
	public static class AT_ENoSuchTicket extends AT_ETicketException {
		public void BG_Pack(BG_IOutputStream aStream) throws java.io.IOException {
			aStream.InsertClassHeader("AT_ETicketException");
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer("AT_ETicketException");
		}
		public void BG_UnPack(BG_IInputStream aStream) throws java.io.IOException {
			aStream.ExtractClassHeader("AT_ETicketException");
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer("AT_ETicketException");
		}
	}
	/**
	 * Same layering as AT_ENoSuchTicket. The two differ only by their class.
	 */
	public static class AT_EIllegalPath extends AT_ETicketException {
		public void BG_Pack(BG_IOutputStream aStream) throws java.io.IOException {
			aStream.InsertClassHeader("AT_ETicketException");
			super.BG_Pack(aStream);
			aStream.InsertClassTrailer("AT_ETicketException");
		}
		public void BG_UnPack(BG_IInputStream aStream) throws java.io.IOException {
			aStream.ExtractClassHeader("AT_ETicketException");
			super.BG_UnPack(aStream);
			aStream.ExtractClassTrailer("AT_ETicketException");
		}
	}

	/**
	 * Constructor.
	 * It also connects to the server.
	 */
	public AT_TProxy(String aSrvAddress) throws Exception { this(aSrvAddress, true); }
	/**
	 * Constructor.
	 * It optionally connects to the server.
	 */
	public AT_TProxy(String aSrvAddress, boolean aConnect) throws Exception {
		// Only stores the address and the service name "TicketServer". When aConnect is false, no
		// Reconnect happens here.
		iSrv.SetConnectionAddress(aSrvAddress, "TicketServer");
		if (aConnect) {
			iSrv.Reconnect();
		}
	}

	/**
	 * Cancel the connection
	 */
	public void CancelConnection() {
		iSrv.CancelConnection();
	}

	/**
	 * Loads the ticket at the path <i>T</i> and
	 * returns it.
	 */
	@SuppressWarnings("unchecked")
	public AT_TTicket Load(String T) throws Exception {
		// The cast throws ClassCastException if the server answers with a type other than
		// AT_TTicket.
		return (AT_TTicket)iSrv.RPC("Load",
					   new Object[] {T});
	}

	/**
	 * Saves the ticket At at the path <i>T</i>.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy Save(String T, AT_TTicket At) throws Exception {
		iSrv.RPC("Save",
			 new Object[] {T, At});
		// Returns this so several calls can be chained.
		return this;
	}
	/**
	 * Deletes the ticket at the path <i>T</i>.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy Delete(String T) throws Exception {
		iSrv.RPC("Delete",
			 new Object[] {T});
		return this;
	}
	/**
	 * Deletes the tickets at all the paths <i>the elements of T</i>
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy Delete(Vector<String> T) throws Exception {
		// Unlike the single-path form, the vector is handed to RPC as it is, not wrapped in an
		// Object array.
		iSrv.RPC("Delete", T);
		return this;
	}
	/**
	 * Creates a branch node with the path <i>T</i>.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy CreateBranch(String T) throws Exception {
		iSrv.RPC("CreateBranch",
			 new Object[] {T});
		return this;
	}
	/**
	 * Deletes the branch with the path <i>T</i> without forcing.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy DeleteBranch(String T) throws Exception {
		// Non-forced form. The return value of the two-argument call is ignored, because both
		// return this.
		DeleteBranch(T, false);
		return this;
	}
	/**
	 * Deletes the branch with the path <i>T</i>, optionally forced.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy DeleteBranch(String T,boolean aForcedDelete) throws Exception {
		// The flag is boxed so it can travel in the Object argument array.
		iSrv.RPC("DeleteBranch",
			 new Object[] {T, new Boolean(aForcedDelete)});
		return this;
	}
	/**
	 * Moves the subtree source path <i>N</i> into the destination path <i>N_</i>.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy Move(String N, String N_) throws Exception {
		iSrv.RPC("Move",
			 new Object[] {N, N_});
		return this;
	}
	/**
	 * Copies the subtree source path <i>N</i> into the destination path <i>N_</i>.
	 */
	@SuppressWarnings("unchecked")
	public AT_TProxy Copy(String N, String N_) throws Exception {
		iSrv.RPC("Copy",
			 new Object[] {N, N_});
		return this;
	}

	/**
	 * Returns the branches that are direct children of the branch <i>Drop</i>.
	 */
	@SuppressWarnings("unchecked")
	public BG_TList BranchesAt(String Drop) throws Exception {
		return (BG_TList)iSrv.RPC("BranchesAt",
					     new Object[] {Drop});
	}
	/**
	 * TicketsAt(<i>Drop</i>) is short for TicketsAt(<i>Drop</i>,*,*).
	 */
	@SuppressWarnings("unchecked")
	public BG_TList TicketsAt(String Drop) throws Exception {
		// "*" for both the ticket pattern and the predicate, as the method comment says.
		return TicketsAt(Drop, "*", "*");
	}

	/**
	 * Retrieve all tickets with the file names matching pattern <i>TicketPtr</i> in the folder 
	 * described by <i>Drop</i>. This is short for TicketsAt(<i>Drop</i>,<i>TicketPtr</i>,*)
	 */
	@SuppressWarnings("unchecked")
	public BG_TList TicketsAt(String Drop, String TicketPtr) throws Exception {
		return TicketsAt(Drop, TicketPtr, "*");
	}

	/**
	 * Retrieve all tickets with the file names matching pattern <i>TicketPtr</i> in the folder
	 * described by <i>Drop</i>, filtered by <i>Pred</i>.
	 */
	@SuppressWarnings("unchecked")
	public BG_TList TicketsAt(String Drop, String TicketPtr, String Pred) throws Exception {
		return (BG_TList)iSrv.RPC("TicketsAt",
					     new Object[] {Drop, TicketPtr, Pred});
	}
	/**
	 * Same as TicketDescriptions(<i>Drop</i>,*,*).
	 */
	@SuppressWarnings("unchecked")
	public Hashtable TicketDescriptions(String Drop) throws Exception {
		return TicketDescriptions(Drop, "*", "*");
	}
	/**
	 * Same as TicketDescriptions(<i>Drop</i>,<i>TicketPtr</i>,*).
	 */
	@SuppressWarnings("unchecked")
	public Hashtable TicketDescriptions(String Drop, String TicketPtr) throws Exception {
		return TicketDescriptions(Drop, TicketPtr, "*");
	}
	/**
	 * Retrieve the ticket descriptions of the tickets matching <i>TicketPtr</i>
	 * in the folder <i>Drop</i>, filtered by <i>NamePtr</i>.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable TicketDescriptions(String Drop, String TicketPtr, String NamePtr) throws Exception {
		// The result is returned as a raw Hashtable. Its key and value types are set by the server
		// reply.
		return (Hashtable)iSrv.RPC("TicketDescriptions",
							   new Object[] {Drop, TicketPtr, NamePtr});
	}
	/**
	 * Retrieve the ticket attributes of all the tickets in the branch <i>Drop</i>.
	 * Same as TicketAttributes(<i>Drop</i>,*,*).
	 */
	@SuppressWarnings("unchecked")
	public BG_TList TicketAttributes(String Drop) throws Exception {
		return TicketAttributes(Drop, "*", "*");
	}
	/**
	 * Same as TicketAttributes(<i>Drop</i>,<i>TicketPtr</i>,*).
	 */
	@SuppressWarnings("unchecked")
	public BG_TList<Hashtable<String, Object>> TicketAttributes(String Drop, String TicketPtr) throws Exception {
		return TicketAttributes(Drop, TicketPtr, "*");
	}
	/**
	 * Retrieve the ticket attributes of the tickets at the given <i>Paths</i>.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Hashtable<String, Object>> TicketAttributes(Vector<String> Paths) throws Exception {
		// Unchecked cast: a wrong element type only shows up when the elements are read.
		return (Vector<Hashtable<String, Object>>)(iSrv.RPC("TicketAttributes",
							   Paths));
	}
	/**
	 * List of the selected ticket attributes.
	 * <i>TicketPtr</i> and <i>NamePtr</i> are wildcard sets of the ticket names to
	 * search in and the attribute names to filter on respectively.
	 */
	@SuppressWarnings("unchecked")
	public BG_TList<Hashtable<String, Object>> TicketAttributes(String Drop, String TicketPtr, String NamePtr) throws Exception {
		return (BG_TList<Hashtable<String, Object>>)iSrv.RPC("TicketAttributes",
					     new Object[] {Drop, TicketPtr, NamePtr});
	}
	/**
	 * Sets the <i>public attributes</i> of the tickets <i>Name</i> to the matching
	 * entries of <i>aAttributeSet</i>.
	 */
	@SuppressWarnings("unchecked")
	public void SetTicketAttributes(Vector<String> Name, Vector<Hashtable<String, Object>> aAttributeSet) throws Exception {
		// Name and aAttributeSet are passed as two separate arguments. The method comment pairs
		// them by matching entries.
		iSrv.RPC("SetTicketAttributes", Name, aAttributeSet);
	}
	/**
	 * Sets the <i>public attributes</i> of the tickets <i>TicketPaths</i>
	 * to NewAttributes.
	 */
	@SuppressWarnings("unchecked")
	public void SetTicketAttributes(Vector<String> TicketPaths, Hashtable<String, Object> NewAttributes) throws Exception {
		// One attribute table is applied to every path in TicketPaths.
		iSrv.RPC("SetTicketAttributes", TicketPaths, NewAttributes);
	}
	/**
	 * Retrieve the attributes of the ticket at the global ticket name <i>aName</i>
	 * (drop/ticket).
	 * @return the attributes, or null when the ticket server knows no such path
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getTicketAttributes(String aName) throws Exception {
		Object ret = null;
		try {
			ret = iSrv.RPC("TicketAttrs", new Object[] {aName});
		}
		catch (AT_EIllegalPath ie) {
			// an unknown path is an expected answer: no attributes
		}
		return (ret instanceof Hashtable) ? (Hashtable<String, Object>) ret : null;
	}
}
