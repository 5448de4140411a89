/*
 * Collects text and file parameters in insertion order and serializes them for SyncHttpClient.
 * getParamString gives the urlencoded query or form, writeMultipart streams a multipart body, and
 * hasFiles decides which of the two a POST uses. Putting an existing key again replaces its value
 * but keeps its first position.
 */
package com.evdavan.lh.server.network.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request: the query of a GET, the form of a POST, and files, which make a
 * POST multipart. A null key or value is left out.
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps the order in which parameters were first put, and that is the order in
     * which they are sent.
     */
    private final LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * For example, put("page", 3) stores "3".
     */
    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, File file) throws FileNotFoundException {
        // A missing file fails here, when it is added, rather than while the body is being
        // written. The check runs before the key test, so a null key with a missing file still
        // throws.
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        if (key != null) {
            fileParams.put(key, file);
        }
    }

    boolean hasFiles() {
        return !fileParams.isEmpty();
    }

    /**
     * The text parameters URL-encoded (UTF-8) as key=value&key=value.
     */
    String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                // The separator goes only between pairs; for example, a=1 and b="x y" give
                // "a=1&b=x+y".
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Writes every parameter as a multipart/form-data body with the given boundary.
     */
    void writeMultipart(OutputStream out, String boundary) throws IOException {
        // Text fields go first, then files. Each part opens with "--boundary", then its headers
        // and a blank line, and values are written raw, not URL-encoded.
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            File file = entry.getValue();
            // The type is guessed from the file extension, and unknown ones fall back to
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                // Copying in 8 KB chunks means the file never has to fit in memory.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // This CRLF ends the part before the next boundary line.
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter with its trailing "--" ends the body, even when there are no
        // parts.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // This is for display only: values are not encoded and files show as key=FILE, e.g.
        // "a=1&photo=FILE".
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        for (String key : fileParams.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append("=FILE");
        }
        return sb.toString();
    }
}
