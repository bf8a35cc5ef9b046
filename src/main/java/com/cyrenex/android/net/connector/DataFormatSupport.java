/*
 * Defines the three steps of one wire format: write a message into an output stream, turn answer
 * bytes into an object of the requested type, and read the error text of an answer using its HTTP
 * status.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.net.POPMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body and reads an answer in one wire format.
 */
public interface DataFormatSupport {

    void serialize(POPMessage msg, OutputStream out) throws IOException;

    Object deserialize(Class<?> resultType, byte[] rbuffer) throws Exception;

    /**
     * The error text of an answer with the given HTTP status.
     */
    String deserializeErrorMsg(int responseCode, byte[] rbuffer) throws Exception;
}
