/*
 * Holds one HTTP reply's status code and body text, as HttpPost fills them.
 */
package com.syronix.sdk.http_util;

public class HttpResponse {
    public int response_code;
    public String response_string;
}
