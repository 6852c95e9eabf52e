/*
 * Runs the catalog against a real smbd on localhost in Samba mode. Setup writes a private smb.conf
 * under ./samba that keeps all of smbd's state there and shares a read-only folder holding the
 * shared movie fixture. It registers the current OS user with smbpasswd, starts smbd in the
 * foreground and waits for port 445. Only then does it start the application. The tests run in a
 * fixed order, each sets sambaUrl before its requests, and afterwards smbstatus must show no file
 * still open.
 */
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The Samba jobs against a real smbd (Debian's samba), run as root on localhost port 445
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SambaTest {

    /**
     * The URL points to the catalog folder inside the movies share, not to the share root.
     */
    static final String SHARE_URL = "smb://localhost/movies/catalog"; // the movies are in a folder of the share
    /**
     * The OS account running the tests, which smbpasswd -a needs in order to add a Samba user.
     */
    static final String USER = System.getProperty("user.name");
    static final String PASSWORD = "catalog-pw";
    static Path conf;
    static Process smbd;
    static int port;
    static byte[] film;

    @BeforeAll
    static void startSmbd() throws Exception {
        Path base = Path.of("samba").toAbsolutePath();
        Path share = base.resolve("share");
        // Every path in smb.conf below points into these folders, so they must exist before smbd
        // starts.
        for (String folder : new String[]{"private", "state", "lock", "cache", "pid", "log", "ncalrpc"}) {
            Files.createDirectories(base.resolve(folder));
        }
        film = TestHttp.writeMovies(share.resolve("catalog"));

        conf = base.resolve("smb.conf");
        // Binds only to loopback on port 445, turns off NetBIOS and printing, and exports the
        // share read-only.
        Files.writeString(conf, "[global]\n"
                + "private dir = " + base.resolve("private") + "\n"
                + "state directory = " + base.resolve("state") + "\n"
                + "lock directory = " + base.resolve("lock") + "\n"
                + "cache directory = " + base.resolve("cache") + "\n"
                + "pid directory = " + base.resolve("pid") + "\n"
                + "ncalrpc dir = " + base.resolve("ncalrpc") + "\n"
                + "log file = " + base.resolve("log/smbd.log") + "\n"
                + "interfaces = lo\nbind interfaces only = yes\nsmb ports = 445\ndisable netbios = yes\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "[movies]\npath = " + share + "\nread only = yes\n");

        // -s reads the password from stdin twice, new and confirm; -c selects this config, so the
        // user goes into its private dir.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", USER)
                .redirectErrorStream(true).start();
        // Closing stdin after both lines sends end of input, so smbpasswd does not wait for more.
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The tool's output is the failure message if it exits with a nonzero code.
        assertEquals(0, passwd.waitFor(), new String(passwd.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // Foreground mode keeps smbd as this Process, so stopSmbd can reach it and its children.
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.toString())
                .redirectErrorStream(true)
                .redirectOutput(base.resolve("log/smbd.out").toFile())
                .start();
        awaitSmbd();

        port = TestHttp.freePort();
        MovieCatalogApplication.serverPort = port;
        // sambaUrl is not set here; each test sets it before its requests, and the first test
        // expects a change between requests to take effect.
        MovieCatalogApplication.storageType = "samba";
        MovieCatalogApplication.sambaUsername = USER;
        MovieCatalogApplication.sambaPassword = PASSWORD;
        MovieCatalogApplication.main(new String[0]);
    }

    static void awaitSmbd() throws Exception {
        // Up to 100 tries 100 ms apart; a successful connect means smbd is listening. The loop
        // stops early if smbd has died.
        for (int i = 0; i < 100 && smbd.isAlive(); i++) {
            try (Socket socket = new Socket("localhost", 445)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("smbd did not start; see target/test-run/samba/log");
    }

    @AfterAll
    static void stopSmbd() {
        if (smbd != null) {
            // Children are stopped before the parent, because they can no longer be found through
            // it once it is gone.
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
        }
    }

    // smbstatus lists the files still open on the share
    static void assertNoOpenFiles() throws Exception {
        // Polls smbstatus -L up to 50 times, 100 ms apart, until no line mentions catalog/.
        // Otherwise it fails with the last output.
        String open = "";
        for (int i = 0; i < 50; i++) {
            Process status = new ProcessBuilder("smbstatus", "-s", conf.toString(), "-L").redirectErrorStream(true).start();
            open = new String(status.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!open.contains("catalog/")) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(open);
    }

    static String encoded(String path) {
        // For example, Drama/Film.mp4 becomes
        // smb%3A%2F%2Flocalhost%2Fmovies%2Fcatalog%2FDrama%2FFilm.mp4.
        return URLEncoder.encode(SHARE_URL + "/" + path, StandardCharsets.UTF_8);
    }

    // First, while no share is connected: the connection is kept for the life of the JVM
    @Test
    @Order(1)
    void catalogListsTheShare() throws Exception {
        MovieCatalogApplication.sambaUrl = "localhost/movies";
        assertTrue(TestHttp.text(TestHttp.get(port, "/")).contains("<p>Unable to connect to the SMB server.</p>"));

        MovieCatalogApplication.sambaUrl = SHARE_URL;
        String page = TestHttp.text(TestHttp.get(port, "/"));
        TestHttp.assertCatalog(page, SambaTest::encoded);
        assertNoOpenFiles();
    }

    @Test
    @Order(2)
    void staticStreamsFromTheShare() throws Exception {
        // Set again so this test does not depend on the first one having run.
        MovieCatalogApplication.sambaUrl = SHARE_URL;
        TestHttp.assertStreams(port, encoded("Drama/Film.mp4"), film);

        // A missing file on the share gives 500, not the 404 returned for a missing local file.
        assertEquals(500, TestHttp.get(port, "/static?file=" + encoded("Drama/Missing.mp4")).statusCode());
        assertNoOpenFiles();
    }
}
