package com.evvera.backgroundsync;

import java.util.List;

/**
 * Looks up request props by their request type.
 */
public class RequestPropsHelper {
    public static boolean containsRequestType(List<RequestProps> requestProps, String requestType) {
        return getFirstProps(requestProps, requestType) != null;
    }

    /**
     * The first props whose matchesRequestType is true, or null when none matches.
     */
    public static RequestProps getFirstProps(List<RequestProps> requestProps, String requestType) {
        for (RequestProps props : requestProps) {
            if (props.matchesRequestType(requestType)) {
                return props;
            }
        }
        return null;
    }
}
