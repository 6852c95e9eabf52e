/*
 * Checks the packaged jar end to end in a scratch folder. The test copies the jar named by the
 * "jar" system property beside a movies folder and a config.properties, then starts it with the
 * running JDK's java. It expects the configured title and movie on the page. It then saves new
 * settings and follows the restart onto the new port. Every process it finds is destroyed in the
 * finally block.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

// The runnable jar, started as the README says: java -jar from the folder that holds it
class JarStartIT {

    @TempDir
    Path folder;

    /**
     * Polls the catalog page every 100 ms, up to 300 tries (about 30 seconds). An IOException
     * means nothing is listening yet; any other exception ends the wait at once.
     */
    static String awaitPage(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                return TestHttp.text(TestHttp.get(port, "/"));
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing answers on port " + port);
    }

    @Test
    void jarReadsItsFolderAndRestartsFromItAfterSave() throws Exception {
        Files.copy(Path.of(System.getProperty("jar")), folder.resolve("movie-catalog.jar"));
        // config.properties names no movie directory, so the Film listing checked below has to
        // come from this movies folder beside the jar.
        Files.createDirectories(folder.resolve("movies/Drama"));
        Files.write(folder.resolve("movies/Drama/Film.mp4"), new byte[]{1});
        int port = TestHttp.freePort();
        int newPort = TestHttp.freePort();
        Files.writeString(folder.resolve("config.properties"), "serverPort=" + port + "\ncatalogTitle=Jar Catalog\n");

        // The working directory is the scratch folder, so relative files such as config.properties
        // resolve there. Output goes to out.log so the child never blocks on an unread pipe.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "movie-catalog.jar")
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .redirectOutput(folder.resolve("out.log").toFile())
                .start();
        List<ProcessHandle> started = new ArrayList<>();
        try {
            String page = awaitPage(port);
            assertTrue(page.contains("<h1>Jar Catalog</h1>"));
            assertTrue(page.contains("class='movie-name'>Film</a>"));

            // The default admin login is used because the config sets no credentials.
            TestHttp.send(port, "POST", "/settings", "serverPort=" + newPort + "&catalogTitle=Restarted",
                    "Authorization", TestHttp.basic("admin", "admin"));
            // The new process is started before the old one exits
            while (started.isEmpty() && process.isAlive()) {
                // Descendants can only be found while the old process is alive, so they are
                // collected in this loop; without them the finally block could not stop the
                // restarted server.
                process.descendants().forEach(started::add);
                Thread.sleep(50);
            }
            assertTrue(awaitPage(newPort).contains("<h1>Restarted</h1>"));
        } finally {
            // The restarted server is stopped first, then the original process.
            started.forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }
}
