/*
 * Keeps a downloaded page bundle under root and decides at each start whether to load it or the
 * built-in one. checkAndDownload asks each host for ver.js, parses it, checks its ECDSA signature,
 * and fetches the listed files with size and SHA-256 checks. It builds them in a .part directory
 * and renames that to the build id before writing pending.txt. The next launch promotes pending
 * into current.txt, keeps the old id in prev.txt and marks the new one in trial.txt. If markOk is
 * not called before the following launch, the build goes into bad.txt and current falls back to
 * prev. All state lives in small text files under root, reached through read and write.
 */
package com.obdanex.shanhe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * All fields are final; the mutable state is the text files, so synchronized only orders callers
 * of one instance.
 */
public final class Updater {

    /** 公钥（SPKI DER → base64）。 */
    public static final String PUBKEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKewgMsdw8Ph57EBVl/ipvIlqj6AyIJQ2Gf5spy+Pulr3tigLynwQiXOtayVhgiZkIxawA9Gr2rsQFHeqASwxyg==";

    /** 各端点轮着试 */
    public static final String[] HOSTS = {
        "https://updates.example/",
        "https://www.updates.example/",
        "https://mirror-a.example/",
        "https://mirror-b.example/",
    };

    /** 单文件大小上限 */
    private static final long MAX_FILE = 64L * 1024 * 1024;
    static final Charset UTF8 = Charset.forName("UTF-8");

    /** 最小网络接口 */
    public interface Net {
        /**
         * Returns the whole body or throws; checkAndDownload treats any exception as a reason to
         * move to the next host.
         */
        byte[] get(String url, int timeoutMs) throws IOException;
    }

    /**
     * 阻塞式 HTTP 客户端实现。
     */
    public static final Net HTTP = new Net() {
        @Override
        public byte[] get(String url, int timeoutMs) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Cache-Control", "no-cache");
            try {
                // Only a 200 response yields a body, read through readStream, so a body larger
                // than MAX_FILE throws.
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                InputStream in = c.getInputStream();
                try { return readStream(in); } finally { in.close(); }
            } finally {
                // Runs on success and on error, so the connection is always released.
                c.disconnect();
            }
        }
    };

// 字段

    private final File root;          // 更新存放目录
    /**
     * valid rejects any id whose number is not above this, so a downloaded build never replaces a
     * newer built-in one.
     */
    private final long bundled;       // 机内基线版本号
    private final String[] hosts;
    private final Net net;
    private final String pubKeyB64;

// 构造

    /** 可注入公钥、端点、网络实现 */
    public Updater(File root, long bundled, String[] hosts, Net net, String pubKeyB64) {
        this.root = root;
        this.bundled = bundled;
        this.hosts = hosts;
        this.net = net;
        this.pubKeyB64 = pubKeyB64;
        // Result ignored; if root cannot be created, reads return empty and writes fail silently,
        // so launch returns null.
        root.mkdirs();
    }

    /** 默认内置公钥 */
    public Updater(File root, long bundled, String[] hosts, Net net) {
        this(root, bundled, hosts, net, PUBKEY_SPKI_B64);
    }
// ============ 启动时调用：决定用外部版本还是内置版本 ============

    /**
     * 显示页面之前调用一次。
     * 完成上次待办的提升、处理上次启动失败，返回应加载的目录（没有就 null，用内置）。
     */
    public synchronized File launch() {
        // 上次更新后的待定版本（trial.txt）：本次没被 markOk() 清掉 ⇒ 它坏了
        String trial = read("trial.txt");
        // Example: last start promoted 120 (current=120, prev=110, trial=120) and markOk never
        // ran; here 120 goes into bad.txt and current becomes 110.
        if (!trial.isEmpty()) {
            markBad(trial);                                    // 列入黑名单，永不再试
            if (trial.equals(read("current.txt"))) {
                // prev may itself be empty or invalid; the check further down then falls through
                // to the built-in bundle.
                write("current.txt", read("prev.txt"));        // 一代一代回退：用上一个好版本
            }
            del("trial.txt");
        }

        // 待下载完成的新版本（pending.txt）：提升为 current
        String pending = read("pending.txt");
        // Deleted before the check, so a pending id that fails validation is dropped instead of
        // retried on every start.
        del("pending.txt");
        // Needs an intact directory and a higher build than the active one, e.g. pending 130 over
        // current 120 with bundled 100.
        if (!pending.isEmpty() && !valid(pending).isEmpty() && num(pending) > activeBuild()) {
            write("prev.txt", read("current.txt"));
            write("current.txt", pending);
            write("trial.txt", pending);                       // 标记为试用，markOk() 前再坏就回退
        }

        // 选最终 current：须有效且 build 高于机内基线
        String cur = valid(read("current.txt"));
        // current.txt names a build that no longer validates, so prev is tried and the result,
        // possibly empty, is saved.
        if (cur.isEmpty() && !read("current.txt").isEmpty()) {
            cur = valid(read("prev.txt"));
            write("current.txt", cur);
        }
        // Deletes every other directory under root, including leftover .part directories;
        // pending.txt is already gone here, so only cur and prev survive.
        cleanup(cur, read("prev.txt"));
        return cur.isEmpty() ? null : dir(cur);
    }

    /** 页面成功加载后调用：清掉试用标记，此版本转正 */
    public synchronized void markOk() {
        // Must follow every launch that loaded a downloaded build, otherwise the next launch
        // blacklists it.
        del("trial.txt");
    }

    /**
     * 把外部版本全部丢掉、永久改用机内离线包。
     * 这一版记入黑名单，下次 launch() 时由 cleanup 删掉它的文件。
     */
    public synchronized void useBundled() {
        String cur = read("current.txt");
        if (!cur.isEmpty()) markBad(cur);
        write("current.txt", "");
        // With prev and trial gone, launch has nothing to fall back to or roll back, so the
        // built-in bundle stays until a new download is promoted.
        del("prev.txt");
        del("trial.txt");
    }

    /** 当前生效版本号：外部版本（若有）与机内基线取大者 */
    public synchronized long activeBuild() {
        // An unusable current gives an empty id, and num("") is 0, so the result is never below
        // bundled.
        return Math.max(num(valid(read("current.txt"))), bundled);
    }

    /** 运行时状态：当前是否加载外部版本。 */
    public synchronized boolean usingDownloaded() {
        return valid(read("current.txt")).length() > 0;
    }

// ============ 检查并下载（后台线程调用，纯阻塞）============

    /**
     * 连端点下 ver.js，有更新就下到 <root>/<build>.part 并校验通过后改名为目录。
     *   - 只认 build 严格大于当前生效版本（及已下好的待定版本）的
     *   - 全部通过才改名；中途失败删 .part（不留半制品）
     *   - 下好记 pending.txt，下次启动 launch() 才提升
     */
    public String checkAndDownload(boolean downloadEn) {
        long baseline;
        synchronized (this) {
            // Also counts an already downloaded pending build, so it is not fetched again before
            // the next launch.
            baseline = Math.max(activeBuild(), num(valid(read("pending.txt"))));
        }
        for (String host : hosts) {
            Latest L;
            try {
                byte[] bytes = net.get(host + "ver.js?t=" + System.currentTimeMillis(), 15000);
                L = parse(new String(bytes, UTF8));
            } catch (Exception e) {
                continue;   // 这个端点连不上，试下一个
            }
            if (L == null) continue;                   // 解析失败 = 不可信
            // A reachable host with nothing newer ends the whole check; later hosts are not asked.
            if (L.build <= baseline) return null;      // 连得上但没新的，静默结束
            if (bad().contains(L.id)) return null;     // 已知坏版本，永不再试
            try {
                download(host, L, downloadEn);
                // Written only after download has renamed the directory, so pending.txt never
                // names a partial build.
                synchronized (this) { write("pending.txt", L.id); }
                return L.id;
            } catch (Exception e) {
                deleteTree(new File(root, L.id + ".part"));   // 删半制品
                continue;                              // 换下一端点再试
            }
        }
        return null;
    }

    // ============ 清单解析 ============

    static final class Latest {
        /**
         * id is the digit string from "b" and build its value; app names the script file that gets
         * the "app" hash.
         */
        long build; String id; String ver;
        String app = ""; String sig = "";
        /**
         * Insertion order follows the manifest, which sets the download order and the line order
         * of files.txt.
         */
        final LinkedHashMap<String, Long> files = new LinkedHashMap<String, Long>();
        final LinkedHashMap<String, String> hashes = new LinkedHashMap<String, String>();
    }

    /** 宽松解析 ver.js。失败返回 null。 */
    static Latest parse(String t) {
        // At most 18 digits, so num cannot overflow; the first match anywhere in the text is used.
        java.util.regex.Matcher bM = Pattern.compile("\"b\"\\s*:\\s*\"(\\d{1,18})\"").matcher(t);
        // The n object cannot contain a closing brace, so it ends at the first }.
        java.util.regex.Matcher nM = Pattern.compile("\"n\"\\s*:\\s*\\{([^}]*)\\}").matcher(t);
        if (!bM.find() || !nM.find()) return null;
        Latest L = new Latest();
        L.id = bM.group(1);
        L.build = num(L.id);
        java.util.regex.Matcher vM = Pattern.compile("\"v\"\\s*:\\s*\"([^\"]*)\"").matcher(t);
        L.ver = vM.find() ? vM.group(1) : "";
        java.util.regex.Matcher aM = Pattern.compile("\"app\"\\s*:\\s*\"([^\"]*)\"").matcher(t);
        L.app = aM.find() ? aM.group(1) : "";
        java.util.regex.Matcher sM = Pattern.compile("\"sig\"\\s*:\\s*\"([^\"]*)\"").matcher(t);
        L.sig = sM.find() ? sM.group(1) : "";
        java.util.regex.Matcher hM = Pattern.compile("\"h\"\\s*:\\s*\\{([^}]*)\\}").matcher(t);
        if (hM.find()) {
            // Only the keys app, index, en and pc with 64 lowercase hex digits are kept.
            java.util.regex.Matcher e = Pattern.compile("\"(app|index|en|pc)\"\\s*:\\s*\"([0-9a-f]{64})\"").matcher(hM.group(1));
            while (e.find()) L.hashes.put(e.group(1), e.group(2));
        }
        java.util.regex.Matcher f = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\\d+)").matcher(nM.group(1));
        while (f.find()) {
            // A digit run too long for a long throws here; the catch in checkAndDownload then
            // moves on to the next host.
            long sz = Long.parseLong(f.group(2));
            // One unsafe name or a size outside 1..MAX_FILE rejects the whole manifest.
            if (!safeName(f.group(1)) || sz <= 0 || sz > MAX_FILE) return null;
            L.files.put(f.group(1), sz);
        }
        if (!L.files.containsKey("index.html") || L.files.size() < 2 || L.files.size() > 20) return null;
        return L;
    }

    // ============ 下载 + 校验 + 落盘 ============

    private void download(String host, Latest L, boolean downloadEn) throws IOException {
        // Checked before anything is written, so a manifest that fails leaves no .part directory.
        if (!verifyManifest(L)) throw new IOException("清单签名验不过，不更新");
        File tmp = new File(root, L.id + ".part");
        deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("建不了目录");
        StringBuilder inv = new StringBuilder();
        for (java.util.Map.Entry<String, Long> e : L.files.entrySet()) {
            String name = e.getKey();
            // When skipped, en.js is also left out of files.txt, so valid does not expect it.
            if (name.equals("en.js") && !downloadEn) continue;
            byte[] data = net.get(host + name, 180000);
            if (data.length != e.getValue()) {
                throw new IOException(name + " 大小不对：" + data.length + " ≠ " + e.getValue());
            }
            // sha256 校验
            String hk = name.equals("index.html") ? "index"
                      : name.equals("en.js")  ? "en"
                      : name.equals(L.app)    ? "app" : "?";
            // index.html maps to index, en.js to en and the manifest's app file to app; any other
            // name maps to "?", has no hash and fails the download.
            String want = L.hashes.get(hk);
            if (want == null || !want.equals(sha256Hex(data))) {
                throw new IOException(name + " 哈希不对，不更新");
            }
            writeFile(new File(tmp, name), data);
            inv.append(name).append(' ').append(data.length).append('\n');
        }
        // 必含 app + index 自洽原则
        String html = new String(readFile(new File(tmp, "index.html")), UTF8);
        java.util.regex.Matcher m = Pattern.compile("app\\.\\d+\\.js").matcher(html);
        // index.html must name an app.<digits>.js that was saved in the same directory, so a page
        // and a script from different builds are not accepted together.
        if (!m.find() || !new File(tmp, m.group()).isFile()) throw new IOException("页面和本体对不上");
        writeFile(new File(tmp, "files.txt"), inv.toString().getBytes(UTF8));
        // 全部通过才改名：崩在哪一步都不留半目录
        File dst = dir(L.id);
        deleteTree(dst);
        // Removing dst first lets the rename succeed; the rename is the single step that makes the
        // build visible.
        if (!tmp.renameTo(dst)) throw new IOException("改名失败");
    }

    // ---------------------------------------------------------------
    // 校验门：ver.js 的 ECDSA（P-256/SHA-256）签名覆盖（build + app 名 + 文件哈希）。
    // ---------------------------------------------------------------
    boolean verifyManifest(Latest L) {
        if (L.sig == null || L.sig.isEmpty() || L.app.isEmpty()) return false;
        String hApp = L.hashes.get("app"), hIdx = L.hashes.get("index");
        String hEn  = L.hashes.get("en"), hPc  = L.hashes.get("pc");
        // The en and pc hashes are required even when en.js is skipped and no file uses pc.
        if (hApp == null || hIdx == null || hEn == null || hPc == null) return false;
        // Fields are joined with newlines in a fixed order (id, app, then the app, index, en and
        // pc hashes); the signer must build exactly this string.
        String payload = L.id + "\n" + L.app + "\n" + hApp + "\n" + hIdx + "\n" + hEn + "\n" + hPc;
        return verifyEcdsa(pubKeyB64, payload.getBytes(UTF8), L.sig);
    }

    /**
     * EC 验证：把 raw r||s 转成 DER，用 SHA256withECDSA。
     */
    static boolean verifyEcdsa(String pubSpkiB64, byte[] message, String sigRawB64) {
        try {
            byte[] raw = b64decode(sigRawB64);
            // r and s are 32 bytes each.
            if (raw.length != 64) return false;
            // 转 DER：SEQUENCE { INTEGER r, INTEGER s }
            byte[] der = rawToDer(raw);
            java.security.spec.X509EncodedKeySpec keySpec =
                new java.security.spec.X509EncodedKeySpec(b64decode(pubSpkiB64));
            java.security.PublicKey pub =
                java.security.KeyFactory.getInstance("EC").generatePublic(keySpec);
            java.security.Signature sig =
                java.security.Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(message);
            return sig.verify(der);
        } catch (Exception e) {
            // Any decode, key or format error counts as a failed check.
            return false;
        }
    }

    /** raw r||s (32字节各) → DER SEQUENCE{INTEGER r, INTEGER s} */
    static byte[] rawToDer(byte[] raw) {
        byte[] r = derInt(raw, 0);
        byte[] s = derInt(raw, 32);
        // Each INTEGER is at most 35 bytes, so the total is at most 70 and fits the one-byte
        // length form.
        int totalLen = r.length + s.length;
        byte[] out = new byte[2 + totalLen];
        out[0] = 0x30;
        out[1] = (byte) totalLen;
        System.arraycopy(r, 0, out, 2, r.length);
        System.arraycopy(s, 0, out, 2 + r.length, s.length);
        return out;
    }

    /** 单个 INTEGER：去前导零、负数补零字节 */
    private static byte[] derInt(byte[] raw, int off) {
        int start = off, end = off + 32;
        while (start < end - 1 && raw[start] == 0) start++;
        boolean neg = (raw[start] & 0x80) != 0;
        int len = (end - start) + (neg ? 1 : 0);
        byte[] v = new byte[2 + len];
        v[0] = 0x02;
        v[1] = (byte) len;
        int pos = 2;
        if (neg) v[pos++] = 0;
        System.arraycopy(raw, start, v, pos, end - start);
        return v;
    }

    static String sha256Hex(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(64);
            for (byte b : h) {
                int v = b & 0xff;
                // Character.forDigit gives lowercase hex, matching the [0-9a-f] form that parse
                // accepts for hashes.
                sb.append(Character.forDigit(v >> 4, 16));
                sb.append(Character.forDigit(v & 15, 16));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** 标准 base64 解码（容忍空白/= ） */
    static byte[] b64decode(String s) {
        final int[] T = new int[128];
        for (int i = 0; i < 128; i++) T[i] = -1;
        String A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 64; i++) T[A.charAt(i)] = i;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tabs and the URL-safe characters - and _ are not skipped and throw below.
            if (c == '=' || c == '\n' || c == '\r' || c == ' ') continue;
            if (c >= 128 || T[c] < 0) throw new IllegalArgumentException("base64");
            buf = (buf << 6) | T[c]; bits += 6;
            // Example "TQ==": T gives 19, then Q makes buf 1232 with 12 bits; (1232>>4)&0xff = 77
            // is written and the last 4 bits are dropped at the end.
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xff); }
        }
        return out.toByteArray();
    }

    // ============ 加载路径与维护 ============

    public File dir(String id) { return new File(root, id); }

    /** 严格版本目录校验：files.txt 自洽 + index.html 必在 */
    String valid(String id) {
        // Every unusable id comes back as empty, which launch, activeBuild and usingDownloaded all
        // treat alike.
        if (id.isEmpty() || num(id) <= bundled || bad().contains(id)) return "";
        File d = dir(id);
        String inv;
        // Without files.txt the directory was never finished by download.
        try { inv = new String(readFile(new File(d, "files.txt")), UTF8); }
        catch (IOException e) { return ""; }
        String[] lines = inv.split("\n");
        boolean sawIndex = false;
        for (String ln : lines) {
            ln = ln.trim();
            if (ln.isEmpty()) continue;
            // Splits at the last space, so the size is the last field.
            int sp = ln.lastIndexOf(' ');
            if (sp < 0) return "";
            String name = ln.substring(0, sp);
            File f = new File(d, name);
            // A size that is not a number becomes 0, which never equals a downloaded file's
            // length, since parse requires sizes of at least 1.
            if (!safeName(name) || !f.isFile() || f.length() != num(ln.substring(sp + 1))) return "";
            if (name.equals("index.html")) sawIndex = true;
        }
        return sawIndex ? id : "";
    }

    public static boolean safeName(String n) {
        // Allows only letters, digits, dot, underscore and hyphen, with no leading dot; there are
        // no separators, so names stay inside the version directory.
        return n != null && n.matches("[A-Za-z0-9._-]{1,80}") && !n.startsWith(".");
    }

    private Set<String> bad() {
        Set<String> s = new HashSet<String>();
        // bad.txt is read again on every call; entries are comma-separated and trimmed.
        for (String p : read("bad.txt").split(",")) if (!p.trim().isEmpty()) s.add(p.trim());
        return s;
    }

    private void markBad(String id) {
        Set<String> s = bad();
        // Rewrites only for a new id; HashSet iteration means the stored order is not stable.
        if (s.add(id)) {
            StringBuilder sb = new StringBuilder();
            for (String p : s) { sb.append(sb.length() > 0 ? "," : "").append(p); }
            write("bad.txt", sb.toString());
        }
    }

    private void cleanup(String keep, String prev) {
        File[] children = root.listFiles();
        // listFiles gives null when root is not a readable directory.
        if (children == null) return;
        String pend = read("pending.txt");
        for (File c : children) {
            if (!c.isDirectory()) continue;
            String n = c.getName();
            if (!n.equals(keep) && !n.equals(prev) && !n.equals(pend)) deleteTree(c);
        }
    }

    // ============ 小工具 ============

    /** 解析数字，失败返回 0（同包可见） */
    static long num(String value) {
        // Empty, non-numeric and out-of-range values all give 0.
        try { return Long.parseLong(value.trim()); } catch (Exception e) { return 0; }
    }

    private String read(String name) {
        // A missing or unreadable file reads as empty, which callers treat as not set.
        try { return new String(readFile(new File(root, name)), UTF8).trim(); }
        catch (IOException e) { return ""; }
    }

    private void write(String name, String value) {
        // Written to name.tmp and then renamed, so a crash leaves the old or the new content,
        // never a partial file.
        File tmp = new File(root, name + ".tmp");
        try {
            writeFile(tmp, value.getBytes(UTF8));
            File dst = new File(root, name);
            // If the rename fails, the old file is deleted and the rename retried; an IOException
            // drops the temp file and the value is not saved.
            if (!tmp.renameTo(dst)) { dst.delete(); tmp.renameTo(dst); }
        } catch (IOException e) { tmp.delete(); }
    }

    private void del(String name) { new File(root, name).delete(); }

    static byte[] readStream(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) {
            o.write(b, 0, n);
            // Checked after each chunk, so the buffer can pass MAX_FILE by up to 64 KiB before
            // this throws.
            if (o.size() > MAX_FILE) throw new IOException("文件太大");
        }
        return o.toByteArray();
    }

    static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try { return readStream(in); } finally { in.close(); }
    }

    static void writeFile(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
            out.getFD().sync();   // 确保写入磁盘
        } finally { out.close(); }
    }

    static void deleteTree(File d) {
        File[] c = d.listFiles();
        // Children go first because File.delete removes only empty directories; for a plain file
        // listFiles gives null and the file is deleted directly.
        if (c != null) for (File f : c) deleteTree(f);
        d.delete();
    }
}
