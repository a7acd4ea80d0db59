package com.ralletor.bg.core.server.fileserver;

/**
 * Lets another class (i.e. a user access rights checker) decide whether an
 * operation can be allowed or denied.
 */
public interface FS_IUARChecker {

    /**
     * A false result makes the FS_TProxy move, rename and copy methods return false without
     * contacting the server; thrown exceptions reach their callers.
     */
    boolean deleteAllowed() throws Exception;

    boolean copyAllowed() throws Exception;

    boolean moveAllowed() throws Exception;

}
