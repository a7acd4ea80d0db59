/*
 * Keeps one process-wide authenticator in a static field, set by setInstance and returned by
 * getInstance, which is null until it is set; subclasses supply the authorization header for a
 * realm.
 */
package com.ralletor.bg.core.server.bgmware;

public abstract class BGM_TAuthenticator {
    private static BGM_TAuthenticator sInstance;

    public static void setInstance(BGM_TAuthenticator instance) {
        sInstance = instance;
    }

    /**
     * 
     * @return authenticator
     */
    public static BGM_TAuthenticator getInstance() {
        return sInstance;
    }

    public abstract BGM_TBasicHeader getAuthorizationHeader(String realm);
}
