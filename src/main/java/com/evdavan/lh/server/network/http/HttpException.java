package com.evdavan.lh.server.network.http;

/**
 * A request that failed: no answer (the cause is the I/O error) or an answer whose status is not
 * 2xx (statusCode holds it; 0 when there was no answer).
 */
public class HttpException extends Exception {

    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
