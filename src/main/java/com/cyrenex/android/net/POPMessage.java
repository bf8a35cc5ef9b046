/*
 * Carries one request from POPClient to the connector: api name, protocol, named parameters, and
 * the policy and client it came from, plus optional cache settings.
 */
package com.cyrenex.android.net;

import java.util.Map;

/**
 * One POP request: the api name "{Interface}.{method}" and its parameters by name.
 */
public class POPMessage {

    public String name;

    public String protocol;

    /**
     * Null when the method takes no arguments.
     */
    public Map<String, Object> params;

    public POPClientPolicy policy;

    public POPClient client;

    /**
     * Greater than 0 (with a cacheKey) lets the answer be cached.
     */
    public int cacheType;

    public String cacheKey;

    /**
     * The message policy's device id, else the client's.
     */
    public String deviceId() {
        // With no id in the message's policy, client must be set, or this throws a
        // NullPointerException.
        if (policy != null && policy.deviceId != null) {
            return policy.deviceId;
        }
        return client.policy.deviceId;
    }
}
