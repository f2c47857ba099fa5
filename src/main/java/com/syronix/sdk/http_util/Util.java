package com.syronix.sdk.http_util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Util {
    /**
     * Posts a JSON body and returns the status code with the reply's text; an error reply's text is
     * its error body, or empty when it has none.
     */
    public static HttpResponse HttpPost(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            // Closing the stream here completes the body before getResponseCode asks for the
            // reply.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }

            HttpResponse resp = new HttpResponse();
            resp.response_code = conn.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null.
            InputStream in = resp.response_code < 400 ? conn.getInputStream() : conn.getErrorStream();
            resp.response_string = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return resp;
        } finally {
            // Runs on success and on throw, so the connection is released either way.
            conn.disconnect();
        }
    }
}
