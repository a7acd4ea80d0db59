/*
 * Holds a merge queue's name along with its queue wrapper and its size wrappers. The with-methods
 * return a new instance that shares the other fields, so a caller must use the returned instance.
 * Equality and hash use the name alone, so two instances of the same queue with different wrappers
 * count as equal.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQSizeWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;

import java.util.Vector;

public class PL_TMQQueue {
    private final String iName;
    private MQ_TMQWrapper iQueueWrapper;
    private Vector<MQ_TMQSizeWrapper> iSizeWrapper;

    public PL_TMQQueue(String aName, MQ_TMQWrapper aQueueWrapper, Vector<MQ_TMQSizeWrapper> aSizeWrapper) {
        super();
        iName = aName;
        iQueueWrapper = aQueueWrapper;
        iSizeWrapper = aSizeWrapper;
    }

    public String getName() {
        return iName;
    }

    public MQ_TMQWrapper getQueueWrapper() {
        return iQueueWrapper;
    }

    public Vector<MQ_TMQSizeWrapper> getSizeWrappers() {
        return iSizeWrapper;
    }
    
    public PL_TMQQueue withQueueWrapper(MQ_TMQWrapper aQueueWrapper) {
        // The size vector is shared, not copied, between the old and the new instance.
        return new PL_TMQQueue(iName, aQueueWrapper, iSizeWrapper);
    }
    public PL_TMQQueue withSizeWrappers(Vector<MQ_TMQSizeWrapper> aSizeWrappers) {
        return new PL_TMQQueue(iName, iQueueWrapper, aSizeWrappers);
    }
    
    @Override
    public boolean equals(Object aObject) { 
        // Only the names are compared; as a result, a set already holding a queue will not take an
        // updated instance of it by add alone.
        if (aObject instanceof PL_TMQQueue) {
            PL_TMQQueue lQueue = (PL_TMQQueue) aObject;
            return this.getName().equals(lQueue.getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return iName.hashCode();
    }

    @Override
    public String toString() {
        return "Merge Queue {Name=" + iName + "}";
    }
    
    
}
