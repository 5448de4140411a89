/*
 * Sends GET and POST requests on background threads and reports each result to an
 * AsyncHttpResponseHandler on the main thread. send records a Request in the shared list and
 * submits it to one executor used by every client. The Request opens the connection through
 * SyncHttpClient and collects the status, headers and body. It then posts a callback to the main
 * looper, which removes the request from the list unless cancelRequests flagged it first. The list
 * therefore holds the requests whose callback has not run yet, and every access to it is
 * synchronized on the list.
 */
package com.evdavan.lh.server.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on background threads, as SyncHttpClient sends them, and calls the handler on the
 * main thread. cancelRequests drops every request of this client that has not answered yet.
 */
public class AsyncHttpClient {

    /**
     * One pool serves all clients: a cached pool starts a thread for each concurrent request and
     * reuses idle ones, and daemon threads do not block JVM exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncHttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request> requests = new ArrayList<Request>();
    private int timeout = SyncHttpClient.DEFAULT_TIMEOUT;

    /**
     * Only requests sent after this call see the new value, because each Request copies the
     * timeout when it is created.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        send("GET", url, params, handler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        send("POST", url, params, handler);
    }

    /**
     * Cancels all of this client's open requests: their handlers are not called. The requests carry
     * no context, so the context does not select among them.
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        synchronized (requests) {
            for (Request request : requests) {
                // The flag is what stops the handler from being called, even when the work has
                // finished and its callback is already queued on the main thread; cancelling the
                // future alone could not do that.
                request.cancelled = true;
                request.future.cancel(mayInterruptIfRunning);
            }
            requests.clear();
        }
    }

    private void send(String method, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        Request request = new Request(method, url, params, timeout, handler);
        synchronized (requests) {
            requests.add(request);
            // Submitting inside the lock sets future before cancelRequests can reach this request,
            // so cancel is never called on null.
            request.future = EXECUTOR.submit(request);
        }
    }

    private class Request implements Runnable {
        final String method;
        final String url;
        final RequestParams params;
        final int timeout;
        final AsyncHttpResponseHandler handler;
        volatile boolean cancelled;
        Future<?> future;

        Request(String method, String url, RequestParams params, int timeout, AsyncHttpResponseHandler handler) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.timeout = timeout;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Whatever was read before an IOException is kept. For example, a failed open leaves
            // status 0 and null headers and body for onFailure.
            int status = 0;
            Header[] headers = null;
            byte[] body = null;
            Throwable error = null;
            HttpURLConnection conn = null;
            try {
                conn = SyncHttpClient.open(method, url, params, timeout);
                status = conn.getResponseCode();
                List<Header> list = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection files the status line under a null key, so skipping that
                    // key keeps only named headers.
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            list.add(new BasicHeader(field.getKey(), value));
                        }
                    }
                }
                headers = list.toArray(new Header[list.size()]);
                body = SyncHttpClient.readBody(conn);
                // A non-2xx reply still carries its headers and body, but it goes to onFailure
                // with an HttpException; for example, 404 / 100 is 4.
                if (status / 100 != 2) {
                    error = new HttpException(status, "HTTP " + status);
                }
            } catch (IOException e) {
                error = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // These are final copies so the anonymous Runnable can capture them.
            final int statusCode = status;
            final Header[] responseHeaders = headers;
            final byte[] responseBody = body;
            final Throwable failure = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (requests) {
                        // A cancelled request was already removed by cancelRequests, and returning
                        // here skips both callbacks.
                        if (cancelled) {
                            return;
                        }
                        requests.remove(Request.this);
                    }
                    if (failure == null) {
                        // responseBody is non-null here, because failure is null only when
                        // readBody returned normally.
                        handler.onSuccess(statusCode, new String(responseBody, Charset.forName("UTF-8")));
                    } else {
                        handler.onFailure(statusCode, responseHeaders, responseBody, failure);
                    }
                }
            });
        }
    }
}
