/*
 * Stand-in for the update server https://downloads.luckyday.example (not the real server). It
 * listens on loopback as an HTTPS proxy: it answers CONNECT, takes the tunnel's TLS with a
 * certificate for downloads.luckyday.example, and serves the files that stubs/make-release.sh put
 * in target/stub/www, honouring Range. The app reaches it through JVM settings alone
 * (https.proxyHost/https.proxyPort and javax.net.ssl.trustStore, set in the pom).
 */
package com.fenroro.luckyday.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer implements AutoCloseable {
    /**
     * HTTP's Range syntax also allows bytes=N-M and suffix ranges, but only the open-ended
     * bytes=N- form matches here. Any other form leaves from at 0, and the whole file goes out
     * with 200.
     */
    private static final Pattern RANGE = Pattern.compile("(?i)range: bytes=(\\d+)-");
    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    private final File root;

    public UpdateServer(File stub, int port) throws Exception {
        root = new File(stub, "www");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(stub, "tls.jks"))) {
            keys.load(input, "stubpass".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "update-stub");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread serve = new Thread(() -> serve(client), "update-stub-client");
                serve.setDaemon(true);
                serve.start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private static String line(InputStream input) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int b; (b = input.read()) != -1 && b != '\n';) if (b != '\r') text.append((char) b);
        return text.toString();
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            InputStream in = plain.getInputStream();
            String connect = line(in);
            while (!line(in).isEmpty()) { }
            OutputStream out = plain.getOutputStream();
            if (!connect.startsWith("CONNECT downloads.luckyday.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (Socket secure = tls.createSocket(plain, "downloads.luckyday.example", 443, true)) {
                ((javax.net.ssl.SSLSocket) secure).setUseClientMode(false);
                respond(secure.getInputStream(), secure.getOutputStream());
            }
        } catch (Exception dropped) {
            // The client went away or cancelled; nothing more to send.
        }
    }

    private void respond(InputStream in, OutputStream out) throws Exception {
        String[] request = line(in).split(" ");
        long from = 0;
        for (String header; !(header = line(in)).isEmpty();) {
            Matcher range = RANGE.matcher(header);
            if (range.matches()) from = Long.parseLong(range.group(1));
        }
        String path = request.length > 1 ? request[1] : "/";
        File file = new File(root, path).getCanonicalFile();
        int status = !"GET".equals(request[0]) || !file.toPath().startsWith(root.getCanonicalFile().toPath())
                || !file.isFile() ? 404 : from > 0 ? 206 : 200;
        byte[] body = status / 100 == 2 ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (from >= body.length && status == 206) {
            status = 416;
            body = new byte[0];
        }
        int start = status == 206 ? (int) from : 0;
        String head = "HTTP/1.1 " + status + " Stub\r\nConnection: close\r\nContent-Length: " + (body.length - start)
                + (status == 206 ? "\r\nContent-Range: bytes " + start + "-" + (body.length - 1) + "/" + body.length : "")
                + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body, start, body.length - start);
        out.flush();
    }

    @Override
    public void close() throws Exception {
        listener.close();
    }
}
