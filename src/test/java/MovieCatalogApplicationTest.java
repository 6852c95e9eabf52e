/*
 * Tests the local-disk catalog over real HTTP. A shared movie folder is built, along with a
 * non-movie file, a folder whose name needs escaping and a file in the working directory outside
 * the movie folder. The application's static fields are set, then main is called once for the
 * whole class, so every test talks to the same running server. The tests cover the catalog, the
 * genre filter, the player page's script, file streaming with Range, and the settings login.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The local-disk jobs, over HTTP against the server that main starts
class MovieCatalogApplicationTest {

    /**
     * Static so the one server started in startServer serves every test from this same folder.
     */
    @TempDir
    static Path movies;
    static int port;
    static byte[] film;

    @BeforeAll
    static void startServer() throws Exception {
        film = TestHttp.writeMovies(movies);
        // Non-movie file; the catalog test checks that nothing named notes shows up.
        Files.writeString(movies.resolve("Drama/notes.doc"), "not a movie");
        // A name with & and + checks that query parameters are encoded and decoded without losing
        // those characters.
        Files.createDirectories(movies.resolve("Tom & Jerry"));
        Files.write(movies.resolve("Tom & Jerry/Cat+Mouse.mp4"), new byte[]{3});
        // Written to the working directory, outside the movie folder; the static test uses it to
        // check that an existing file outside the folder still gets 404.
        Files.writeString(Path.of("notes.txt"), "beside the movie folder");

        port = TestHttp.freePort();
        // The fields must be set before main, which reads them when it starts the server and then
        // returns.
        MovieCatalogApplication.serverPort = port;
        MovieCatalogApplication.movieDirectory = movies.toString();
        MovieCatalogApplication.catalogTitle = "Bob's Catalog";
        MovieCatalogApplication.main(new String[0]);
    }

    /**
     * Encodes the absolute path with URLEncoder: slashes become %2F, a space becomes + and a +
     * becomes %2B, so Tom & Jerry/Cat+Mouse.mp4 ends in %2FTom+%26+Jerry%2FCat%2BMouse.mp4.
     */
    static String encoded(String name) {
        return URLEncoder.encode(movies.resolve(name).toAbsolutePath().toString(), StandardCharsets.UTF_8);
    }

    @Test
    void catalogListsGenresMoviesAndChapters() throws Exception {
        HttpResponse<byte[]> response = TestHttp.get(port, "/");
        String page = TestHttp.text(response);

        assertEquals(200, response.statusCode());
        assertTrue(page.contains("<h1>Bob's Catalog</h1>"));
        TestHttp.assertCatalog(page, MovieCatalogApplicationTest::encoded);
        // Covers both notes.doc and notes.txt.
        assertFalse(page.contains("notes"));
    }

    @Test
    void genreFilterShowsOnlyThatGenre() throws Exception {
        String page = TestHttp.text(TestHttp.get(port, "/?folder=Drama"));
        assertTrue(page.contains("<a href='/?folder=Drama' class='active'>Drama</a>"));
        assertTrue(page.contains("class='movie-name'>Film</a>"));
        assertFalse(page.contains("class='movie-name'>Saga</a>"));

        // The folder value decodes to <b>None</b>, and the page must echo it HTML-escaped.
        String missing = TestHttp.text(TestHttp.get(port, "/?folder=%3Cb%3ENone%3C%2Fb%3E"));
        assertTrue(missing.contains("<p>No movies found for folder: &lt;b&gt;None&lt;/b&gt;</p>"));
        // %26 decodes to &, so this must match the Tom & Jerry folder exactly.
        assertTrue(TestHttp.text(TestHttp.get(port, "/?folder=Tom%20%26%20Jerry")).contains("class='movie-name'>Cat+Mouse</a>"));

        assertEquals(405, TestHttp.send(port, "POST", "/", "x=1").statusCode());
    }

    @Test
    void playerPageLoadsTheVideoFromStatic() throws Exception {
        HttpResponse<byte[]> response = TestHttp.get(port, "/video?file=" + encoded("Drama/Film.mp4"));
        String page = TestHttp.text(response);
        assertEquals(200, response.statusCode());
        assertTrue(page.contains("<video id='videoPlayer' controls>"));
        assertTrue(page.contains("'/static?file=' + encodeURIComponent(videoFile)"));

        // The page's script, run by node on a stand-in document: a position saved for another movie is not resumed
        String script = page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>"));
        // The objects give the script only what it touches. The URL asks for Film.mp4, while the
        // cookie records Other.mp4 at 42 seconds.
        String document = "var element={addEventListener(){},load(){},style:{}};var window={location:{search:'?file=Film.mp4'}};"
                + "var document={cookie:'lastPlayedVideo=Other.mp4; lastPlayedTime=42',getElementById:()=>element,addEventListener(){}};";
        // Needs node on the PATH. The script's global timestamp is printed, and process.exit ends
        // the run despite any registered listeners.
        Process node = new ProcessBuilder("node", "-e", document + script + ";console.log(timestamp);process.exit()")
                .redirectErrorStream(true).start();
        assertEquals("0", new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    @Test
    void staticStreamsWholeFileOrRange() throws Exception {
        TestHttp.assertStreams(port, encoded("Drama/Film.mp4"), film);

        // The encoded + and & must survive the trip back to a file path.
        assertEquals(200, TestHttp.get(port, "/static?file=" + encoded("Tom & Jerry/Cat+Mouse.mp4")).statusCode());

        // A /static request with no file parameter is a bad request.
        assertEquals(400, TestHttp.get(port, "/static").statusCode());
        assertEquals(404, TestHttp.get(port, "/static?file=" + encoded("Drama/Missing.mp4")).statusCode());
        String outside = URLEncoder.encode(Path.of("notes.txt").toAbsolutePath().toString(), StandardCharsets.UTF_8);
        // A readable file outside the movie folder gets the same 404 as a missing one.
        assertEquals(404, TestHttp.get(port, "/static?file=" + outside).statusCode());
        // The film is 1000 bytes (offsets 0 to 999), so a range starting at 1000 cannot be
        // satisfied.
        assertEquals(416, TestHttp.get(port, "/static?file=" + encoded("Drama/Film.mp4"), "Range", "bytes=1000-").statusCode());
    }

    @Test
    void settingsPageNeedsTheAdminLogin() throws Exception {
        assertEquals(401, TestHttp.get(port, "/settings").statusCode());
        assertEquals(401, TestHttp.get(port, "/settings", "Authorization", TestHttp.basic("admin", "wrong")).statusCode());

        // admin/admin works because this class never changes the admin fields.
        HttpResponse<byte[]> response = TestHttp.get(port, "/settings", "Authorization", TestHttp.basic("admin", "admin"));
        String page = TestHttp.text(response);
        assertEquals(200, response.statusCode());
        // The apostrophe in the title is escaped as &#39; because the attribute value is
        // single-quoted.
        assertTrue(page.contains("name='catalogTitle' value='Bob&#39;s Catalog'"));
        assertTrue(page.contains("name='serverPort' value='" + port + "'"));
        assertTrue(page.contains("name='movieDirectory' value='" + movies + "'"));
        assertTrue(page.contains("<option value='local' selected>"));
    }
}
