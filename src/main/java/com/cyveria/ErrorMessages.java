/*
 * Turns a result code into a readable message. Any code of 500 or above becomes "Service
 * Unavailable", four 4xx statuses and the SDK's own codes get specific text, and every other code
 * keeps the generic default.
 */
package com.cyveria;

import java.net.HttpURLConnection;

final class ErrorMessages
{
    static String getErrorMessage(int code)
    {
        String message = "Some unknown error occurred.";
        // For example, 503 maps to "Service Unavailable", while 302 or 0 falls through the switch
        // to the default text.
        if (code >= HttpURLConnection.HTTP_INTERNAL_ERROR)
            message = "Service Unavailable";
        else {
            switch (code) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    message = "Bad Request.";
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    message = "Unauthorized Request.";
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    message = "Forbidden Request.";
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    message = "Request Not Found.";
                    break;
                case 103:
                    message = "SDK is disabled";
                    break;
                // The negative codes match what HttpRequestExecutor returns: -100 for an unknown
                // host, -101 for a socket error or timeout, and -102 for a missing user key.
                case -100:
                    message = "Internet connection not available.";
                    break;
                case -101:
                    message = "Http Connection timed out.";
                    break;
                case -102:
                    message = "SDK not initialized.";
                    break;
            }
        }
        return message;
    }
}
