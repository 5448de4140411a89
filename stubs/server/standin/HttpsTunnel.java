/*
 * Part of the stand-in server (see StandInServer): its https proxy. It answers CONNECT, ends the tunnel's TLS with
 * a key and certificate for HOST (made at run time with the JDK's keytool; nothing binary is kept) and pipes the
 * decrypted bytes to the stand-in's HTTP server, which takes the host from the Host header.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

class HttpsTunnel {
    static final String HOST = "test.api.example";
    /** Made once for the JVM: a key of its own for the tunnel, and trust in its certificate for the app's calls. */
    private static SSLContext context;

    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final int target;
    private final ExecutorService executor;

    /** Listens on a free port of 127.0.0.1 and carries each tunnel to the HTTP server at target. */
    HttpsTunnel(int target, ExecutorService executor) throws IOException {
        this.target = target;
        this.executor = executor;
        executor.execute(this::accept);
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File dir = Files.createTempDirectory("standin-tls").toFile();
            File store = new File(dir, "standin.p12");
            String password = "standin";
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", password,
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST).redirectErrorStream(true).start();
            String output = new String(Request.readAll(keytool.getInputStream()), Request.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            store.delete();
            dir.delete();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            context = c;
        }
        return context;
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** "CONNECT host:port", then TLS on the same socket, piped both ways to the HTTP server. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            OutputStream reply = c.getOutputStream();
            if (!head(c.getInputStream()).startsWith("CONNECT ")) {
                reply.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(Request.LATIN_1));
                return;
            }
            reply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(Request.LATIN_1));
            reply.flush();
            try (SSLSocket tls = (SSLSocket) context().getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
                 Socket http = new Socket("127.0.0.1", target)) {
                tls.setUseClientMode(false);
                executor.execute(() -> {
                    pipe(tls, http);
                    try {
                        http.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other way has closed both already
                    }
                });
                pipe(http, tls);
            }
        } catch (Exception e) {
            // the client gave up or the server stopped; the tunnel just ends
        }
    }

    /** The request head, read a byte at a time so that nothing after it is taken from the socket. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b, last4 = 0;
        while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) { // until "\r\n\r\n"
            out.write(b);
            last4 = last4 << 8 | b;
        }
        return new String(out.toByteArray(), Request.LATIN_1);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either end closed
        }
    }
}
