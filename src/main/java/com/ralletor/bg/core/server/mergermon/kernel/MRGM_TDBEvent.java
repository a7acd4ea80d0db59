package com.ralletor.bg.core.server.mergermon.kernel;

import java.util.EventObject;

/**
 * Carries a type code and up to two parameters whose meaning depends on the type.
 */
class MRGM_TDBEvent extends java.util. EventObject {
    // param1: Hashtable pool id -> Vector (0 == new entries, 1 == deleted ids, 2 == modified entries)
    public static final byte sEntriesChanged = 1;

    // param1: Hashtable device id -> new pool info, param2: Hashtable device id -> deleted pool ids
    public static final byte sPoolsChanged = 2;

    public static final byte sDevicesChanged = 3;

    // there are also some more general events because the whole database might
    // change drastically
    public static final byte sDBReset = 4;

    /**
     * iType is one of the s* constants above; iObj1 and iObj2 are read according to it.
     */
    private byte iType;
    private Object iObj1;
    private Object iObj2;

    public MRGM_TDBEvent(Object pSource, byte pType, Object pParam1, Object pParam2) { // parameter types depend on the event type
        super(pSource);
        iType = pType;
        iObj1 = pParam1;
        iObj2 = pParam2;

    }

    public byte GetType() {
        return iType;
    }

    public Object GetParam1() {
        return iObj1;
    }

    public Object GetParam2() {
        return iObj2;
    }
}
