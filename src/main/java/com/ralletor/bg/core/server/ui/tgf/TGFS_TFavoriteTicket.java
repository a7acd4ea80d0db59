package com.ralletor.bg.core.server.ui.tgf;

/**
 * This class encapsulates a favorite ticket.
 */
public class TGFS_TFavoriteTicket {
    private String mTicket;

    private String mGroupName;

    /**
     * Fields are set only here; the with* methods return new objects instead of changing this one.
     */
    public TGFS_TFavoriteTicket(String pTicket, String pGroupName) {
        mTicket = pTicket;
        mGroupName = pGroupName;
    }

    /** Returns the name of the ticket. */
    public String getTicket() {
        return mTicket;
    }

    /** Returns the group name of the ticket. */
    public String getGroupName() {
        return mGroupName;
    }

    /** Returns a copy of this object with a different ticket name. */
    public TGFS_TFavoriteTicket withTicket(String pTicket) {
        return new TGFS_TFavoriteTicket(pTicket, mGroupName);
    }

    /** Returns a copy of this object with a different group name. */
    public TGFS_TFavoriteTicket withGroupName(String pGroupName) {
        return new TGFS_TFavoriteTicket(mTicket, pGroupName);
    }

    /**
     * Two favorite ticket objects are considered equal if they contain the same ticket
     * name.
     */
    @Override
    public boolean equals(Object pArg) {
        // The group name is ignored, so favorites that differ only in group are equal. A null
        // ticket name makes equals and hashCode throw.
        if (pArg instanceof TGFS_TFavoriteTicket)
            return mTicket.equals(((TGFS_TFavoriteTicket)pArg).mTicket);
        return false;
    }

    /** Returns the hashcode based on the tickets name. */
    @Override
    public int hashCode() {
        return mTicket.hashCode();
    }

    /** All that the toString does is returning the ticket name. */
    @Override public String toString() {
        return mTicket;
    }
}
