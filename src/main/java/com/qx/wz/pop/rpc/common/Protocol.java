/*
 * Maps each transport protocol to the name that PopApiServiceFactory writes into the client
 * policy.
 */
package com.qx.wz.pop.rpc.common;

public enum  Protocol {
    REST("rest"),
    ORIGINAL("original");

    private String type;

    Protocol(String type) {
        this.type = type;
    }

    /**
     * Case-sensitive linear lookup by name; "REST" or null matches nothing and returns null.
     */
    public static Protocol getProtocol(String type) {
        for (Protocol protocol : Protocol.values()) {
            if (protocol.type.equals(type)) {
                return protocol;
            }
        }
        return null;
    }

    public String getProtocolName(){
        return type;
    }
}
