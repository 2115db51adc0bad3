/*
 * Base for parsed request props; matchesRequestType compares against a subclass-supplied type.
 */
package com.evvera.backgroundsync;

public class RequestProps {
    public boolean matchesRequestType(String requestType) {
        return requestType != null && requestType.equals(getRequestType());
    }

    protected String getRequestType() {
        return null;
    }
}
