package com.ralletor.bg.core.server.ui.general;

import java.util.EventObject;

/**
 * <B>Description:</B><BR>
 * The SessionEvent class defines an event used for maintaining session data.
 */

public class BG_TSessionEvent extends EventObject {
    /**
     * The constructor accepts any int, so getID returns exactly what was passed.
     */
    public final static int  SESSION_CREATED = 0; /* Session is created */
    public final static int  SESSION_EXPIRED = 1; /* Session is expired */

    private int   mID;                            /* Events ID          */

    /**
     * Constructs an BG_TSessionEvent object with the specified source object and
     * event ID.
     *
     * @param source The source object
     * @param id     Event ID
     */
    public BG_TSessionEvent(Object source, int id) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        mID = id;
    }
    public int getID(){
      return mID;
    }
}
