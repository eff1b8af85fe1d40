package com.cyveria;

final class ErrorMessages
{
    /**
     * Any code >= 500 maps to "Service Unavailable". Negative codes are those produced by
     * HttpRequestExecutor. Unlisted codes, including 0 from generic exceptions, get the default
     * text.
     */
    static String getErrorMessage(int code)
    {
        String message = "Some unknown error occurred.";
        if (code >= 500)
            message = "Service Unavailable";
        else {
            switch (code) {
                case 400:
                    message = "Bad Request.";
                    break;
                case 401:
                    message = "Unauthorized Request.";
                    break;
                case 403:
                    message = "Forbidden Request.";
                    break;
                case 404:
                    message = "Request Not Found.";
                    break;
                case 103:
                    message = "SDK is disabled";
                    break;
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
