package com.evdavan.lh.server.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP over HttpURLConnection (so the JVM's proxy settings apply): GET with the params as
 * the query, POST as a urlencoded form, or multipart when the params hold a file. It answers the
 * body of a 2xx reply as UTF-8 text; any other reply or an I/O error is an HttpException.
 */
public class SyncHttpClient {

    static final int DEFAULT_TIMEOUT = 10 * 1000;

    private static SyncHttpClient instance;

    public static synchronized SyncHttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new SyncHttpClient();
        }
        return instance;
    }

    public String get(Context context, String url, RequestParams params) throws HttpException {
        return request("GET", url, params);
    }

    public String post(Context context, String url, RequestParams params) throws HttpException {
        return request("POST", url, params);
    }

    private String request(String method, String url, RequestParams params) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url, params, DEFAULT_TIMEOUT);
            int status = conn.getResponseCode();
            byte[] body = readBody(conn);
            if (status / 100 != 2) {
                throw new HttpException(status, "HTTP " + status + " " + new String(body, "UTF-8"));
            }
            return new String(body, "UTF-8");
        } catch (IOException e) {
            throw new HttpException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the request; the reply is read from the returned connection.
     */
    static HttpURLConnection open(String method, String url, RequestParams params, int timeout) throws IOException {
        String query = params == null ? "" : params.getParamString();
        if ("GET".equals(method) && query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            if (params != null && params.hasFiles()) {
                String boundary = "----lh" + System.currentTimeMillis();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = conn.getOutputStream();
                try {
                    params.writeMultipart(out, boundary);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }
        return conn;
    }

    /**
     * The reply body (of an error reply too); empty when there is none.
     */
    static byte[] readBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
