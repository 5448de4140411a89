package com.evdavan.lh.server.network.http;

import org.apache.http.Header;

import java.nio.charset.Charset;

/**
 * The answer of an AsyncHttpClient request, called on the main thread. A 2xx reply calls
 * onSuccess(int, String) with the body; anything else calls onFailure(int, Header[], byte[],
 * Throwable), which by default hands on to onFailure(int, Throwable, String) with the body as text.
 * Override the ones you need.
 */
public class AsyncHttpResponseHandler {

    public void onSuccess(int statusCode, String content) {
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, error, responseBody == null ? null : new String(responseBody, Charset.forName("UTF-8")));
    }

    public void onFailure(int statusCode, Throwable error, String content) {
    }
}
