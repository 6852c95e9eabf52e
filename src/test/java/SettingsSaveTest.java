/*
 * Tests saving the settings page. The server is started and a full form is posted. The test checks
 * config.properties in the working directory and waits until the old port stops answering. It then
 * resets the static fields to other values and calls main again, so the expected values can only
 * come from the file. A last save with a bad port checks that the port is kept and the title
 * written. The file is deleted after each test so no other test starts from it.
 */
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Save on the settings page: config.properties is written, the server stops, main reads it back
class SettingsSaveTest {

    /**
     * Relative, so it resolves in the working directory where the application writes and reads it.
     */
    static final Path CONFIG = Path.of("config.properties");

    @AfterEach
    void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    /**
     * Read through Properties.load so escaped characters in the file come back as plain values.
     */
    static Properties saved() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(CONFIG)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Up to 50 tries, 100 ms apart. A refused connection means the server has stopped; other
     * IOExceptions end the test.
     */
    static void awaitStopped(int port) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                TestHttp.get(port, "/");
            } catch (ConnectException stopped) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server still answers on port " + port);
    }

    @Test
    void saveWritesConfigAndRestartsWithNewValues() throws Exception {
        int oldPort = TestHttp.freePort();
        int newPort = TestHttp.freePort();
        MovieCatalogApplication.serverPort = oldPort;
        MovieCatalogApplication.main(new String[0]);

        // Form-encoded: + decodes to a space and %26 to &, hence the checks for Home Films and
        // s&cret.
        String form = "movieDirectory=films&storageType=local&serverPort=" + newPort
                + "&catalogTitle=Home+Films&adminUsername=boss&adminPassword=s%26cret";
        assertTrue(TestHttp.text(TestHttp.send(oldPort, "POST", "/settings", form,
                "Authorization", TestHttp.basic("admin", "admin"))).contains("Settings Updated"));
        Properties properties = saved();
        assertEquals(String.valueOf(newPort), properties.getProperty("serverPort"));
        assertEquals("Home Films", properties.getProperty("catalogTitle"));
        assertEquals("films", properties.getProperty("movieDirectory"));
        assertEquals("s&cret", properties.getProperty("adminPassword"));
        // Saving stops the server, so the old port must go quiet before main can be called again.
        awaitStopped(oldPort);

        // A fresh start takes its values from the file, not from what was left in memory
        MovieCatalogApplication.serverPort = oldPort;
        // Reset so that main can only take the new title, port and user from config.properties.
        MovieCatalogApplication.catalogTitle = "Movie Catalog";
        MovieCatalogApplication.adminUsername = "admin";
        MovieCatalogApplication.main(new String[0]);
        assertTrue(TestHttp.text(TestHttp.get(newPort, "/")).contains("<h1>Home Films</h1>"));
        // admin/admin is now refused, because the saved credentials are boss and s&cret.
        assertEquals(401, TestHttp.get(newPort, "/settings", "Authorization", TestHttp.basic("admin", "admin")).statusCode());

        // A port that is not a number keeps the old one
        TestHttp.send(newPort, "POST", "/settings", "serverPort=abc&catalogTitle=Other",
                "Authorization", TestHttp.basic("boss", "s&cret"));
        // Each saved() call reads the file again, so this reflects the second save.
        assertEquals(String.valueOf(newPort), saved().getProperty("serverPort"));
        assertEquals("Other", saved().getProperty("catalogTitle"));
        // The server stops after this save too, even though the port value was rejected.
        awaitStopped(newPort);
    }
}
