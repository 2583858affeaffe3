/*
 * Stand-in for the update hosts, which cannot be reached from here. It makes a fresh P-256 key,
 * prints its public key (SPKI DER, base64) alone on the first line, signs a ver.js for the files
 * in DIR (index.html, one app.<digits>.js, en.js, pc.html) and serves them on 127.0.0.1:PORT.
 * Run as: java stubs/UpdateServer.java DIR BUILD PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        String build = args[1];
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = g.generateKeyPair();
        System.out.println(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));

        // Served from memory, so the files stay the ones that were signed.
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        String app = null;
        for (File f : dir.listFiles()) {
            files.put(f.getName(), Files.readAllBytes(f.toPath()));
            if (f.getName().matches("app\\.\\d+\\.js")) app = f.getName();
        }
        if (app == null) throw new IOException("no app.<digits>.js in " + dir);
        String hApp = sha256Hex(files.get(app)), hIdx = sha256Hex(files.get("index.html"));
        String hEn = sha256Hex(files.get("en.js")), hPc = sha256Hex(files.get("pc.html"));

        // The payload Updater.verifyManifest builds; P1363 gives the raw r||s it expects.
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(keys.getPrivate());
        s.update((build + "\n" + app + "\n" + hApp + "\n" + hIdx + "\n" + hEn + "\n" + hPc).getBytes("UTF-8"));
        String sig = Base64.getEncoder().encodeToString(s.sign());

        // "app" comes before "h", since parse takes the first "app" it finds; pc.html is signed
        // but not listed in n, as Updater never fetches it.
        String ver = "{\"b\":\"" + build + "\",\"v\":\"" + build + "\",\"app\":\"" + app + "\""
            + ",\"sig\":\"" + sig + "\""
            + ",\"h\":{\"app\":\"" + hApp + "\",\"index\":\"" + hIdx + "\",\"en\":\"" + hEn + "\",\"pc\":\"" + hPc + "\"}"
            + ",\"n\":{\"index.html\":" + files.get("index.html").length + ",\"" + app + "\":" + files.get(app).length
            + ",\"en.js\":" + files.get("en.js").length + "}}";
        files.put("ver.js", ver.getBytes("UTF-8"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                // getPath leaves out the query string, so ver.js?t=... is ver.js.
                byte[] body = files.get(x.getRequestURI().getPath().substring(1));
                x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = x.getResponseBody();
                if (body != null) out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("serving build " + build + " from " + dir + " on http://127.0.0.1:" + args[2] + "/");
    }

    static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
