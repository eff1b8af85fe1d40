/*
 * Holds a status code plus the JSON body and message that request handlers read.
 */
package com.cyveria;

import org.json.JSONObject;

final class ServerResponse {
    protected int statusCode;
    protected JSONObject body;
    protected String message;

    ServerResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
