/*
 * Holds a POPClient's settings as public fields with defaults; clone() gives a shallow copy, which
 * is enough because every field is a string or a primitive, so changing one copy's field does not
 * touch the other.
 */
package com.cyrenex.android.net;

/**
 * Settings of a POPClient: the server address, timeouts, the protocol name and the keys the
 * requests are made with.
 */
public class POPClientPolicy implements Cloneable {

    /**
     * The default every client starts from; callers clone it before filling in their own fields.
     */
    public static final POPClientPolicy CLIENT_POLICY = new POPClientPolicy();

    public String deviceId;

    public String protocol = "rest";

    public String appKey;

    public String appSecret;

    public String serverHost = "localhost";

    public int port = 8080;

    public int connTimeout = 10000;

    public int readTimeout = 30000;

    /**
     * Read elsewhere; nothing here changes it from false.
     */
    public boolean refreshCache;

    @Override
    public POPClientPolicy clone() {
        try {
            return (POPClientPolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen since the class implements Cloneable; the checked exception is turned
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
