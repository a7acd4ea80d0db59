/*
 * Receives callbacks when a session is created and when it expires.
 */
package com.ralletor.bg.core.server.ui.general;

public interface BG_ISessionListener {

    void sessionCreated(BG_TSessionEvent lEvent);

    void sessionExpired(BG_TSessionEvent lEvent);
}
