/*
 * Generates a P-256 key pair and holds one published build in memory: index.html, app.<id>.js,
 * en.js and a signed ver.js. It serves that build either directly through get, which records every
 * URL asked for, or through a local HTTP server. publish replaces all files, hashes them, signs a
 * newline-joined payload and writes ver.js with the hashes and byte sizes. Tests read keys, files
 * and asked directly.
 */
package com.obdanex.shanhe;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a P-256 key and one build signed as the stand-in host signs it, served as a Net
 * under URL or over HTTP on 127.0.0.1.
 */
final class SignedHost implements Updater.Net {
    /**
     * get answers only URLs with this prefix; any other host throws IOException, as an unreachable
     * host would.
     */
    static final String URL = "http://host/";

    final KeyPair keys;
    /**
     * Keyed by bare file name; publish clears it, so only the latest build is served.
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every URL passed to get, in order, failures included, so tests can count fetches.
     */
    final List<String> asked = new ArrayList<>();

    SignedHost() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        keys = g.generateKeyPair();
    }

    /**
     * Base64 of the X.509 SubjectPublicKeyInfo encoding, the form Updater's constructor is given.
     */
    String pub() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Publishes build id with an index.html that loads app.<id>.js. */
    SignedHost publish(String id) throws Exception {
        return publish(id, "<script src=\"app." + id + ".js\"></script>");
    }

    SignedHost publish(String id, String index) throws Exception {
        String app = "app." + id + ".js";
        // Clearing drops the previous build's app.<id>.js, so an older app file cannot be fetched
        // after a newer publish.
        files.clear();
        files.put("index.html", index.getBytes(Updater.UTF8));
        files.put(app, ("start(" + id + ");").getBytes(Updater.UTF8));
        files.put("en.js", "var en = {};".getBytes(Updater.UTF8));
        String hApp = hash(app), hIdx = hash("index.html"), hEn = hash("en.js");
        // The pc hash covers fixed content with no file behind it, so it is signed but never
        // served or listed in n.
        String hPc = Updater.sha256Hex("<html></html>".getBytes(Updater.UTF8));
        // Payload is id, app name and the app, index, en and pc hashes joined by "\n", the same
        // fields and order UpdateServer signs.
        byte[] sig = sign(keys.getPrivate(),
            (id + "\n" + app + "\n" + hApp + "\n" + hIdx + "\n" + hEn + "\n" + hPc).getBytes(Updater.UTF8));
        String ver = "{\"b\":\"" + id + "\",\"v\":\"" + id + "\",\"app\":\"" + app + "\""
            + ",\"sig\":\"" + Base64.getEncoder().encodeToString(sig) + "\""
            + ",\"h\":{\"app\":\"" + hApp + "\",\"index\":\"" + hIdx + "\",\"en\":\"" + hEn + "\",\"pc\":\"" + hPc + "\"}"
            + ",\"n\":{\"index.html\":" + size("index.html") + ",\"" + app + "\":" + size(app) + ",\"en.js\":" + size("en.js") + "}}";
        // Added after signing, so ver.js itself is neither hashed nor listed in n.
        files.put("ver.js", ver.getBytes(Updater.UTF8));
        return this;
    }

    int size(String name) {
        return files.get(name).length;
    }

    private String hash(String name) {
        return Updater.sha256Hex(files.get(name));
    }

    /** Raw r||s, the form that ver.js carries. */
    static byte[] sign(PrivateKey key, byte[] message) throws Exception {
        // For P-256 this yields 64 bytes: r in bytes 0 to 31 and s in bytes 32 to 63.
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(key);
        s.update(message);
        return s.sign();
    }

    @Override
    public byte[] get(String url, int timeoutMs) throws IOException {
        asked.add(url);
        byte[] body = url.startsWith(URL) ? files.get(url.substring(URL.length()).replaceFirst("\\?.*", "")) : null;
        if (body == null) throw new IOException("no " + url);
        return body;
    }

    /** Serves the same files over HTTP; the caller stops the server. */
    HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = files.get(x.getRequestURI().getPath().substring(1));
            // Length -1 sends a 404 with no body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }
}
