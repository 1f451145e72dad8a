package com.caldalix.cas.client.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * Listener for ending HttpSessions.  This listener handles the HttpSession created and destroyed events
 * and removes the session from the session mapping storage when it is destroyed.
 * <p>
 * This listener is only necessary for single-logout functionality.
 */
public final class SingleSignOutHttpSessionListener implements HttpSessionListener {
    /**
     * Fetched from the filter's static storage on the first destroyed session and then kept. A
     * later setSessionMappingStorage call is not seen here.
     */
    private SessionMappingStorage SESSION_MAPPING_STORAGE;

    public void sessionCreated(final HttpSessionEvent event) {
        // nothing to do at the moment
    }

    public void sessionDestroyed(final HttpSessionEvent event) {
        if (this.SESSION_MAPPING_STORAGE == null) {
            this.SESSION_MAPPING_STORAGE = getSessionMappingStorage();
        }

        final HttpSession session = event.getSession();

        // Drops the mapping so the storage does not keep destroyed sessions.
        this.SESSION_MAPPING_STORAGE.removeBySessionById(session.getId());
    }

    protected static SessionMappingStorage getSessionMappingStorage() {
        return SingleSignOutFilter.getSessionMappingStorage();
    }
}
