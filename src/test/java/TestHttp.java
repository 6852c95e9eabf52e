import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// HTTP helpers, the movie folder and the checks shared by the local and Samba tests
final class TestHttp {

    /**
     * Port 0 lets the system pick a free port. The socket is closed before return, so another
     * process could bind the port before the server does.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Basic auth header: user:pass encoded as UTF-8, then as Base64.
     */
    static String basic(String user, String pass) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    // Sends one request on a new connection; headers are given as name, value pairs
    static HttpResponse<byte[]> send(int port, String method, String path, String body, String... headers)
            throws IOException, InterruptedException {
        // A null body sends none, as for GET; otherwise the string is the request body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // HttpRequest.Builder.headers rejects an empty array, so it is only called when headers
        // are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpResponse<byte[]> get(int port, String path, String... headers) throws IOException, InterruptedException {
        return send(port, "GET", path, null, headers);
    }

    static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    // Fills a movie folder: Drama/Film with thumbnail and description, Action/Saga in two chapters,
    // a hidden folder; returns the bytes of Drama/Film.mp4
    static byte[] writeMovies(Path root) throws IOException {
        // Byte i holds i*7 cut to a byte, so each offset differs from its neighbours. Byte 100,
        // for example, is 700 mod 256 = 188, which is -68 as a byte.
        byte[] film = new byte[1000];
        for (int i = 0; i < film.length; i++) {
            film[i] = (byte) (i * 7);
        }
        Files.createDirectories(root.resolve("Drama"));
        Files.write(root.resolve("Drama/Film.mp4"), film);
        Files.write(root.resolve("Drama/Film.jpg"), new byte[]{1, 2, 3});
        Files.writeString(root.resolve("Drama/Film.txt"), "A quiet film about rain.\n");
        Files.createDirectories(root.resolve("Action"));
        // Chapter 2 is written first, so chapter order cannot come from creation order.
        Files.write(root.resolve("Action/Saga___2.mp4"), new byte[]{2});
        Files.write(root.resolve("Action/Saga___1.mp4"), new byte[]{1});
        Files.createDirectories(root.resolve(".hidden"));
        Files.write(root.resolve(".hidden/Secret.mp4"), new byte[]{0});
        return film;
    }

    // The catalog of Drama/Film (thumbnail, description), Action/Saga in two chapters and a hidden folder;
    // encoded turns a path below the movie folder into the URL-encoded file parameter
    static void assertCatalog(String page, UnaryOperator<String> encoded) {
        assertTrue(page.contains("<a href='/?folder=Drama'>Drama</a>"));
        assertTrue(page.contains("<a href='/?folder=Action'>Action</a>"));
        assertTrue(page.contains("<a href='/video?file=" + encoded.apply("Drama/Film.mp4") + "' class='movie-name'>Film</a>"));
        assertTrue(page.contains("<img src='/static?file=" + encoded.apply("Drama/Film.jpg") + "'"));
        assertTrue(page.contains("<p class='description'>A quiet film about rain.</p>"));
        // Chapters are one movie, linked to its first chapter, with a chapter menu in order
        assertEquals(1, page.split("class='movie-name'>Saga</a>", -1).length - 1);
        assertTrue(page.contains("<a href='/video?file=" + encoded.apply("Action/Saga___1.mp4") + "' class='movie-name'>"));
        int first = page.indexOf("<option value='/video?file=" + encoded.apply("Action/Saga___1.mp4") + "'>Chapter 1</option>");
        int second = page.indexOf("<option value='/video?file=" + encoded.apply("Action/Saga___2.mp4") + "'>Chapter 2</option>");
        // first > 0 also proves chapter 1's option exists, since indexOf returns -1 when it is
        // absent.
        assertTrue(first > 0 && second > first);
        assertFalse(page.contains("Secret"));
    }

    // GET /static?file=... for Drama/Film.mp4, whole and by Range
    static void assertStreams(int port, String file, byte[] film) throws IOException, InterruptedException {
        HttpResponse<byte[]> whole = get(port, "/static?file=" + file);
        assertEquals(200, whole.statusCode());
        assertEquals("video/mp4", whole.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(film, whole.body());

        HttpResponse<byte[]> part = get(port, "/static?file=" + file, "Range", "bytes=100-199");
        assertEquals(206, part.statusCode());
        // bytes=100-199 is inclusive, 100 bytes in all, matching copyOfRange(100, 200) with its
        // exclusive end.
        assertEquals("bytes 100-199/1000", part.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(film, 100, 200), part.body());
    }
}
