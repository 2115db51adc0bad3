/*
 * Request properties that carry a name and report the shared static type "saveRecording" through
 * getRequestType.
 */
package com.evvera.backgroundsync;

public class RecordingRequestProps extends RequestProps {
    public static String requestType = "saveRecording";
    public String name;

    RecordingRequestProps(String name){
        this.name = name;

    }

    @Override
    protected String getRequestType() {
        return requestType;
    }

}
