// Stand-in for the encyclopedia API (https://en.wikipedia.org/w/api.php), the product lookup
// (http://www.searchupc.com/handlers/upcsearch.ashx) and its images: an HTTP proxy on loopback that
// answers https CONNECTs under the stand-in certificate stubs/wiki.p12, from stubs/services.properties.
package services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public final class ServicesProxy implements Closeable {
    private final Properties data = new Properties();
    private final SSLContext tls = SSLContext.getInstance("TLS");
    private final ServerSocket server;

    public ServicesProxy(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/wiki.p12"); InputStream text = new FileInputStream("stubs/services.properties")) {
            keys.load(in, password);
            data.load(text);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    // a client hung up, or the server closed
                }
            }
        }).start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws IOException, JSONException {
        // the request line, then the headers up to an empty line
        String request = readLine(socket.getInputStream());
        while (!readLine(socket.getInputStream()).isEmpty()) {
        }
        OutputStream out = socket.getOutputStream();
        if (request.startsWith("CONNECT ")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            try (SSLSocket inner = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                inner.setUseClientMode(false);
                answer(inner);
            }
            return;
        }
        // the target runs from the first space to the last
        String target = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
        Map<String, String> query = new HashMap<>();
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            int equals = pair.indexOf('=');
            query.put(pair.substring(0, Math.max(equals, 0)), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String head = "200 OK\r\nContent-Type: application/json; charset=utf-8";
        byte[] body = new byte[0];
        if (target.contains(" ")) {
            head = "400 Bad Request";
        } else if (target.contains("/w/api.php")) {
            // Only the titles parameter is read. The real MediaWiki API also needs action=query,
            // prop=extracts and format=json to return this shape, while here every other parameter
            // is ignored.
            body = article(query.get("titles")).getBytes(StandardCharsets.UTF_8);
        } else if (target.contains("/upcsearch.ashx")) {
            body = product(query.get("upc")).getBytes(StandardCharsets.UTF_8);
        } else if (target.endsWith(".png")) {
            head = "200 OK\r\nContent-Type: image/png";
            // Every .png path gets the same placeholder image, whatever file the URL names.
            body = Files.readAllBytes(Paths.get("stubs/placeholder.png"));
        } else {
            head = "404 Not Found";
        }
        out.write(("HTTP/1.1 " + head + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; line.append((char) c)) {
            if (c < 0) {
                throw new EOFException();
            }
        }
        return line.toString().trim();
    }

    // upc.<code>=<name>|<price>|<product URL>|<image URL>; an unknown code gets upc.unknown
    private String product(String upc) throws JSONException {
        String[] fields = data.getProperty("upc." + upc, data.getProperty("upc.unknown")).split("\\|", -1);
        JSONObject first = new JSONObject().put("productname", fields[0]).put("imageurl", fields[3])
                .put("producturl", fields[2]).put("price", fields[1]);
        return new JSONObject().put("0", first).toString();
    }

    // wiki.<title>=<page id>|<extract>; an unknown title is a missing page
    private String article(String title) throws JSONException {
        // The title is matched exactly as given. The real API normalizes titles, for example by
        // capitalising the first letter, and reports the change under "normalized", which this
        // lookup never does.
        String[] fields = data.getProperty("wiki." + title, "-1").split("\\|", 2);
        boolean known = fields.length > 1;
        JSONObject page = known ? new JSONObject().put("pageid", Integer.parseInt(fields[0])) : new JSONObject();
        page.put("ns", 0).put("title", title).put(known ? "extract" : "missing", known ? fields[1] : "");
        return new JSONObject().put("batchcomplete", "")
                .put("query", new JSONObject().put("pages", new JSONObject().put(fields[0], page))).toString();
    }
}
