/*
 * Models a parameter path as a singly linked chain: each node holds one non-null Step and an
 * optional successor node, and toString joins the step texts with '/'. Steps are either named
 * (plain, vector-indexed, map, ticket) or absolute (ticket chain, sequence tickets, SWFT ticket,
 * task info). setNext enforces the chaining rule: a successor whose head step is absolute may only
 * follow a step that resolves to a ticket. Equality and hash codes walk the whole chain, so two
 * paths are equal only if every step matches in class and value.
 */
package com.ralletor.bg.core.server.ticket;

public class AT_TParameterPath {
    /**
     * These are the characters toString itself uses, '/' between steps and brackets around
     * indexes, so a name containing one would make the printed path ambiguous.
     */
    public static final char ReservedChars [] = { '/', '[', ']' } ;

    abstract static class Step {
    }

    static class NamedStep extends Step {
        private String iName ;

        /**
         * Each reserved character is checked in turn; for example "items[2]" is rejected with a
         * message naming '['. A null name throws NullPointerException from indexOf.
         */
        public NamedStep (String name) {
            for (int i=0; i < AT_TParameterPath.ReservedChars.length; ++i) {
                if (name.indexOf(AT_TParameterPath.ReservedChars[i]) >= 0){
                    throw new IllegalArgumentException (name + " must not contain reserved keyword " + AT_TParameterPath.ReservedChars[i]) ;
                }
            }
            iName = name ;
        }

        public String toString() {
            return iName ;
        }

        public String getName() {
            return iName ;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((iName == null) ? 0 : iName.hashCode());
            return result;
        }

        /**
         * The getClass comparison means a MapStep and a NamedStep with the same name are not
         * equal, even though they print the same.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final NamedStep other = (NamedStep) obj;
            if (iName == null) {
                if (other.iName != null)
                    return false;
            } else if (!iName.equals(other.iName))
                return false;
            return true;
        }
    }

    static class TicketChainStep extends Step {
        private int iIndex ;

        /**
         * Absolute step that prints as, for example, "TicketChain[3]".
         */
        TicketChainStep (int index) {
            iIndex = index ;
        }
        public String toString() {
            return "TicketChain[" + iIndex + "]" ;
        }
        int getIndex() {
            return iIndex ;
        }
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + iIndex;
            return result;
        }
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final TicketChainStep other = (TicketChainStep) obj;
            if (iIndex != other.iIndex)
                return false;
            return true;
        }
    }

    static class SequenceTicketsStep extends Step {
        private int iIndex ;

        /**
         * Absolute step that prints as, for example, "SequenceTickets[1]".
         */
        SequenceTicketsStep (int index) {
            iIndex = index ;
        }
        public String toString() {
            return "SequenceTickets[" + iIndex + "]" ;
        }
        int getIndex() {
            return iIndex ;
        }
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + iIndex;
            return result;
        }
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final SequenceTicketsStep other = (SequenceTicketsStep) obj;
            if (iIndex != other.iIndex)
                return false;
            return true;
        }
    }

    static class VectorStep extends NamedStep {
        private int iIndex  ;

        /**
         * The name is checked for reserved characters by NamedStep, and the index is appended in
         * toString, so ("items", 2) prints "items[2]".
         */
        VectorStep (String name, int index) {
            super (name) ;
            iIndex = index ;
        }

        int getIndex () {
            return iIndex ;
        }

        public String toString() {
            return super.toString() + "[" + iIndex + "]" ;
        }

        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + iIndex;
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // super.equals already covers null and exact class, so the check below only repeats it
            // before the cast.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            final VectorStep other = (VectorStep) obj;
            if (iIndex != other.iIndex)
                return false;
            return true;
        }
    }

    /**
     * Adds no state or output of its own; only its class tells it apart from a plain NamedStep in
     * equals.
     */
    static class MapStep extends NamedStep {
        MapStep (String name) {
            super (name) ;
        }
    }

    /**
     * Resolves to a ticket but is not absolute, so it may be followed by an absolute step while
     * itself being allowed after any step.
     */
    static class TicketStep extends NamedStep {
        TicketStep (String name) {
            super (name) ;
        }

        public String toString() {
            return super.toString() + "[AT_TTicket]" ;
        }
    }

    /**
     * Has no fields and no equals or hashCode of its own, so two separate instances compare by
     * identity.
     */
    static class TaskInfoStep extends Step {
        public String toString() {
            return "TaskInfo" ;
        }
    }

    /**
     * Extends Step rather than NamedStep, so its name gets no reserved-character check and may be
     * null; it prints as "SWFTResource[name][AT_TTicket]".
     */
    static class SWFTTicketStep extends Step {
        private String iName ;

        SWFTTicketStep (String aName) {
            iName = aName ;
        }

        String getName () {
            return iName ;
        }

        public String toString() {
            return "SWFTResource[" + iName + "][AT_TTicket]" ;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((iName == null) ? 0 : iName.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final SWFTTicketStep other = (SWFTTicketStep) obj;
            if (iName == null) {
                if (other.iName != null)
                    return false;
            } else if (!iName.equals(other.iName))
                return false;
            return true;
        }
    }

    /**
     * Never null, because the constructor rejects a null step. iNext is the only part of a node
     * that changes after construction.
     */
    private final Step iStep ;
    private AT_TParameterPath iNext ;

    /** A parameter path that has no successor.
     * @param step the step associated with this path
     */
    AT_TParameterPath (Step step) {
        this (step, null) ;
    }

    /** A parameter path.
     * @param step the step associated with this path
     * @param next the next path component in the parameter path.
     * Specifying <tt>Null</tt> means that no more paths follow.
     * @throws NullPointerException if the step is <tt>Null</tt>
     * @throws IllegalArgumentException if the next step is absolute and
     * this step does not resolve to a AT_TTicket
     */
    AT_TParameterPath (Step step, AT_TParameterPath next) {
        // This check happens before setNext, so the rule check in setNext always sees a real step.
        if (step == null) {
            throw new NullPointerException ("Step of AT_TParameterPath must not be null") ;
        }

        iStep = step ;
        setNext (next) ;
    }

    /** Sets the successor of this path component, chained with
     * <tt>/</tt>. An absolute successor is only allowed after a
     * step which resolves to a AT_TTicket.
     * @param next the successor, may be <tt>Null</tt>
     * @throws IllegalArgumentException if the successor is absolute and
     * this step does not resolve to a AT_TTicket
     */
    void setNext (AT_TParameterPath next) {
        // Only the successor's head step is checked against this step. For example, NamedStep "a"
        // followed by TicketChainStep(0) throws, while TicketStep "t" followed by the same step is
        // accepted. Steps further down were checked when their own links were set.
        if (next != null) {
            if (isTicketBase (iStep)) {
                // ok, a ticket based step may be followed by any step
            } else {
                if (isAbsolute (next.iStep)) {
                    throw new IllegalArgumentException (next.toString() + " must occur after step which resolves to a AT_TTicket") ;
                }
            }
        }

        // This is reached only after the check passes, so a rejected successor leaves the previous
        // iNext in place.
        iNext = next ;
    }

    AT_TParameterPath getNext () {
        return iNext ;
    }

    Step getStep () {
        return iStep ;
    }

    /**
     * Recurses down the chain; TicketStep "t" followed by VectorStep ("x", 1) prints
     * "t[AT_TTicket]/x[1]".
     */
    public String toString() {
        StringBuilder ret = new StringBuilder() ;

        ret.append (iStep.toString()) ;

        if (iNext != null) {
            ret.append ('/') ;
            ret.append (iNext.toString()) ;
        }

        return ret.toString() ;
    }

    /**
     * A step resolves to a ticket if it is absolute or a TicketStep.
     */
    private boolean isTicketBase (Step step) {
        return isAbsolute (step) || (step instanceof AT_TParameterPath.TicketStep) ;
    }

    private boolean isAbsolute (Step step) {
        return (step instanceof AT_TParameterPath.TicketChainStep) ||
        (step instanceof AT_TParameterPath.SequenceTicketsStep) ||
        (step instanceof AT_TParameterPath.SWFTTicketStep)  ||
        (step instanceof AT_TParameterPath.TaskInfoStep) ;
    }

    /**
     * Recursive over iNext, so the cost grows with the length of the chain that follows.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((iNext == null) ? 0 : iNext.hashCode());
        result = prime * result + ((iStep == null) ? 0 : iStep.hashCode());
        return result;
    }

    /**
     * Compares the successors recursively first, then this node's step, so paths of different
     * lengths are never equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AT_TParameterPath other = (AT_TParameterPath) obj;
        if (iNext == null) {
            if (other.iNext != null)
                return false;
        } else if (!iNext.equals(other.iNext))
            return false;
        if (iStep == null) {
            if (other.iStep != null)
                return false;
        } else if (!iStep.equals(other.iStep))
            return false;
        return true;
    }
}
