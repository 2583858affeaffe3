/*
 * Does an app's part with Updater: picks the page to load at start, confirms it once shown, then
 * asks the hosts for a newer build, which the next start loads.
 * Run as: java -cp target/classes examples/Example.java ROOT BUNDLED PUBKEY HOST...
 */
import com.obdanex.shanhe.Updater;

import java.io.File;
import java.util.Arrays;

public class Example {

    public static void main(String[] args) {
        String[] hosts = Arrays.copyOfRange(args, 3, args.length);
        Updater u = new Updater(new File(args[0]), Long.parseLong(args[1]), hosts, Updater.HTTP, args[2]);
        File dir = u.launch();
        System.out.println(dir == null ? "loading the built-in bundle" : "loading " + new File(dir, "index.html"));
        // The page has shown, so the build stays.
        u.markOk();
        System.out.println("active build " + u.activeBuild() + ", using downloaded: " + u.usingDownloaded());
        String id = u.checkAndDownload(true);
        System.out.println(id == null ? "no update" : "downloaded " + id + ", loaded at the next start");
    }
}
