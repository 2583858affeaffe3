/*
 * Tests Updater in a fresh temporary root per test, with SignedHost as both signer and network.
 * The tests cover downloading, launching with rollback, falling back to the bundled build, host
 * failover, refused manifests, parse limits and ECDSA encoding. Most tests drive the
 * checkAndDownload, launch and markOk sequence and then inspect the state files in root directly.
 * The bundled build number is 100 throughout.
 */
package com.obdanex.shanhe;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.*;

public class UpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SignedHost host;
    private File root;

    @Before
    public void setUp() throws Exception {
        host = new SignedHost();
        root = tmp.getRoot();
    }

    /**
     * Uses bundled build 100 and, with no arguments, the single SignedHost.URL host.
     */
    private Updater updater(String... hosts) {
        return new Updater(root, 100, hosts.length > 0 ? hosts : new String[] {SignedHost.URL}, host, host.pub());
    }

    /** Downloads build id, launches it and confirms it, as an app does. */
    private void install(Updater u, String id) throws Exception {
        // Publishes before checking, launches the new build, then confirms it, the order an app
        // follows.
        host.publish(id);
        assertEquals(id, u.checkAndDownload(true));
        assertEquals(u.dir(id), u.launch());
        u.markOk();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), Updater.UTF8);
    }

    private void append(String name) throws Exception {
        // Adds one byte 'x', so the file's size and hash no longer match what was signed.
        try (FileOutputStream out = new FileOutputStream(new File(root, name), true)) { out.write('x'); }
    }

    /**
     * A refused download returns null and leaves neither a partial directory nor a pending marker.
     */
    private void assertRefused(Updater u, String id) {
        assertNull(u.checkAndDownload(true));
        assertFalse(new File(root, id + ".part").exists());
        assertFalse(new File(root, "pending.txt").exists());
    }

    @Test
    public void downloadsOverHttpAndLaunchLoadsTheBuild() throws Exception {
        HttpServer server = host.publish("130").serve();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Updater u = new Updater(root, 100, new String[] {url}, Updater.HTTP, host.pub());
            assertEquals("130", u.checkAndDownload(true));
            assertEquals("130", read("pending.txt"));
            // files.txt holds one "name size" line per file, in the order ver.js lists them.
            assertEquals("index.html " + host.size("index.html") + "\napp.130.js " + host.size("app.130.js")
                + "\nen.js " + host.size("en.js") + "\n", read("130/files.txt"));
            // Launching promotes the pending build to current.txt and deletes pending.txt.
            assertEquals(u.dir("130"), u.launch());
            assertArrayEquals(host.files.get("app.130.js"), Files.readAllBytes(new File(root, "130/app.130.js").toPath()));
            assertEquals("130", read("current.txt"));
            assertFalse(new File(root, "pending.txt").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void launchRollsBackABuildThatMarkOkNeverConfirmed() throws Exception {
        Updater u = updater();
        host.publish("110");
        u.checkAndDownload(true);
        assertEquals(u.dir("110"), u.launch());
        // 110 was never confirmed and nothing older was confirmed, so this launch falls back to
        // the bundled build.
        assertNull(u.launch());
        install(u, "120");
        host.publish("130");
        u.checkAndDownload(true);
        assertEquals(u.dir("130"), u.launch());
        // Unconfirmed 130 is rolled back to the confirmed 120, recorded in bad.txt (two entries,
        // one of them 130) and deleted.
        assertEquals(u.dir("120"), u.launch());
        assertEquals(2, read("bad.txt").split(",").length);
        assertTrue(read("bad.txt").contains("130"));
        assertFalse(u.dir("130").exists());
        u.markOk();
        // After markOk, 120 stays across launches.
        assertEquals(u.dir("120"), u.launch());
    }

    @Test
    public void useBundledDropsTheBuildForGood() throws Exception {
        Updater u = updater();
        install(u, "130");
        u.useBundled();
        assertNull(u.launch());
        assertEquals(100, u.activeBuild());
        assertFalse(u.usingDownloaded());
        assertFalse(u.dir("130").exists());
        host.asked.clear();
        assertNull(u.checkAndDownload(true));
        // The still-published 130 is not downloaded again: one request and a null result.
        assertEquals(1, host.asked.size());
    }

    @Test
    public void downloadFallsOverToTheNextHostAndMayLeaveOutEn() throws Exception {
        // The first host is not under SignedHost.URL, so get throws and Updater moves on to the
        // second.
        Updater u = updater("http://down/", SignedHost.URL);
        host.publish("130");
        // Passing false leaves en.js out of the download and out of files.txt.
        assertEquals("130", u.checkAndDownload(false));
        assertFalse(new File(root, "130/en.js").exists());
        assertFalse(read("130/files.txt").contains("en.js"));
        assertTrue(host.asked.get(0).startsWith("http://down/ver.js"));
    }

    @Test
    public void refusedDownloadsLeaveNoPartOrPending() throws Exception {
        // Signed with another key, then an en.js size the file does not have, then a changed
        // app file, then an index.html that loads no app.<digits>.js.
        host.publish("130");
        // A fresh SignedHost has a different key, so the signature cannot verify.
        assertRefused(new Updater(root, 100, new String[] {SignedHost.URL}, host, new SignedHost().pub()), "130");
        Updater u = updater();
        String ver = new String(host.files.get("ver.js"), Updater.UTF8);
        String en = "\"en.js\":" + host.size("en.js");
        // Appending "0" turns the listed en.js size from 12 to 120 while the signed hashes stay
        // valid.
        host.files.put("ver.js", ver.replace(en, en + "0").getBytes(Updater.UTF8));
        assertRefused(u, "130");
        // "start(131);" has the same 11 bytes as the signed content, so only its hash differs.
        host.publish("130").files.put("app.130.js", "start(131);".getBytes(Updater.UTF8));
        assertRefused(u, "130");
        // Correctly signed, but the index loads no app script.
        host.publish("130", "<html></html>");
        assertRefused(u, "130");
    }

    @Test
    public void nothingNewerThanActiveOrPendingIsFetched() throws Exception {
        Updater u = updater();
        install(u, "130");
        // 130 is already active, so the same build is not fetched again.
        assertNull(u.checkAndDownload(true));
        host.publish("140");
        assertEquals("140", u.checkAndDownload(true));
        host.asked.clear();
        // 140 is pending, so only one request is made and nothing newer is downloaded.
        assertNull(u.checkAndDownload(true));
        assertEquals(1, host.asked.size());
    }

    @Test
    public void parseRejectsUnsafeOrIncompleteFileLists() {
        assertNotNull(Updater.parse(manifest("\"index.html\":5,\"app.1.js\":3")));
        // A name containing ".." is refused.
        assertNull(Updater.parse(manifest("\"index.html\":5,\"../app.1.js\":3")));
        assertNull(Updater.parse(manifest("\"index.html\":5,\"app.1.js\":0")));
        // 64 MiB plus one byte, 67108865, is over the size limit.
        assertNull(Updater.parse(manifest("\"index.html\":5,\"app.1.js\":" + (64L * 1024 * 1024 + 1))));
        assertNull(Updater.parse(manifest("\"main.html\":5,\"app.1.js\":3")));
        // A list with index.html but no app.<digits>.js is refused.
        assertNull(Updater.parse(manifest("\"index.html\":5")));
    }

    private static String manifest(String n) {
        return "{\"b\":\"130\",\"n\":{" + n + "}}";
    }

    @Test
    public void verifyEcdsaTakesEveryIntegerFormAndRefusesAChange() throws Exception {
        boolean highBit = false, leadingZero = false;
        byte[] message = null, sig = null;
        // Signs up to 5000 messages until some r or s has its high bit set (DER needs a zero pad)
        // and some starts with a zero byte (DER drops it); each signature must verify along the
        // way.
        for (int i = 0; i < 5000 && !(highBit && leadingZero); i++) {
            message = ("payload " + i).getBytes(Updater.UTF8);
            sig = SignedHost.sign(host.keys.getPrivate(), message);
            highBit |= sig[0] < 0 || sig[32] < 0;
            leadingZero |= sig[0] == 0 || sig[32] == 0;
            assertTrue(Updater.verifyEcdsa(host.pub(), message, Base64.getEncoder().encodeToString(sig)));
        }
        assertTrue(highBit && leadingZero);
        // DER integers are minimal and positive: r = 5 takes one byte, s = 0x80... takes a zero.
        byte[] raw = new byte[64], der = new byte[40];
        raw[31] = 5;
        raw[32] = (byte) 0x80;
        // SEQUENCE length 38 = 3 bytes for r plus 35 for s (tag, length 33, 0x00, 0x80 and 31 zero
        // bytes already in der), 40 bytes in all.
        System.arraycopy(new byte[] {0x30, 38, 2, 1, 5, 2, 33, 0, (byte) 0x80}, 0, der, 0, 9);
        assertArrayEquals(der, Updater.rawToDer(raw));
        // Flips the low bit of a byte of r in the last signature, which then must fail.
        sig[10] ^= 1;
        assertFalse(Updater.verifyEcdsa(host.pub(), message, Base64.getEncoder().encodeToString(sig)));
    }

    @Test
    public void launchFallsBackWhenABuildNoLongerValidates() throws Exception {
        Updater u = updater();
        install(u, "120");
        install(u, "130");
        append("130/app.130.js");
        // 130 no longer matches its signed data, so launch falls back to 120.
        assertEquals(u.dir("120"), u.launch());
        append("120/index.html");
        // Once 120 also fails, only the bundled build remains.
        assertNull(u.launch());
        assertEquals(100, u.activeBuild());
    }
}
