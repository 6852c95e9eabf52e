/*
 * Runs a small web server that lists video files grouped by subfolder, plays them in a browser
 * page and streams their bytes, reading either from a local directory or from an SMB share through
 * smbj. main loads config.properties into static fields, then registers four handlers on the JDK
 * HttpServer: the catalog at /, a password-protected settings form at /settings, the player page
 * at /video and the byte streamer at /static. The catalog links each movie to /video?file=<path>,
 * and the player script then requests /static?file=<path>, so the path string the catalog builds
 * is the one the streamer later opens. Every handler reads the same static configuration fields
 * and the one cached SMB share, and posting the settings form rewrites those fields, saves them
 * and relaunches the process.
 */
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Every handler is a nested class that reads the static configuration fields directly, so a value
 * changed by the settings POST is seen by the next request without any reload step.
 */
public class MovieCatalogApplication {

    // Configuration values
    static String movieDirectory = "movies"; // Local disk directory

    /**
     * Read only when main creates the server, so a new port saved through the settings form takes
     * effect only once restartApplication has relaunched the process.
     */
    static int serverPort = 8080;
    static String catalogTitle = "Movie Catalog";
    /**
     * Compared with "samba" by exact string match everywhere; any other value, including a
     * mistyped one, falls into the local-disk branches.
     */
    static String storageType = "local"; // "local" or "samba"
    static String sambaUrl = "";
    static String sambaUsername = "";
    static String sambaPassword = "";
    /**
     * These defaults, together with adminPassword, are checked by the BasicAuthenticator on
     * /settings until config.properties supplies other values.
     */
    static String adminUsername = "admin";
    static String adminPassword = "admin";
    /**
     * A relative name, so it resolves against the working directory; restartApplication sets that
     * directory to the jar's folder for the relaunched process.
     */
    private static final String CONFIG_FILE = "config.properties";
    /**
     * Kept between load and save, so any keys read from the file that this class does not know are
     * written back unchanged by saveSettings.
     */
    private static final Properties settings = new Properties();

    /**
     * Kept in a field so restartApplication can stop the listener before it launches the
     * replacement process.
     */
    private static HttpServer httpServer;


    /**
     * Cached after the first successful getSmbShare and reused by every later request. Nothing
     * resets it, so a changed sambaUrl only applies after a restart.
     */
    private static DiskShare smbShare = null;
    /**
     * Folder below the share, taken from whatever follows the share name in sambaUrl; empty means
     * the share root. getSmbShare sets it, so sharePath gives the intended path only after that
     * call has run.
     */
    private static String smbBasePath = "";
    /**
     * Created by getSmbShare and stored next to the share it produced.
     */
    private static SMBClient smbClient = null;

    /**
     * Settings must load before the server is created, because HttpServer.create reads serverPort.
     */
    public static void main(String[] args) throws Exception {
        // Set before the server is created so the JDK server sees them when it starts; zero idle
        // keep-alive connections and a one-second keep-alive timeout mean finished connections are
        // not held open for reuse.
        System.setProperty("sun.net.httpserver.maxKeepAliveConnections", "0");
        System.setProperty("sun.net.httpserver.keepAliveTimeout", "1");
        loadSettings();

        // Create the HTTP server on the specified port with a backlog of 0 (default)
        httpServer = HttpServer.create(new InetSocketAddress(serverPort), 0);
        // A cached thread pool runs each exchange on its own thread, so a long video transfer in
        // StaticFileHandler does not hold up catalog or settings requests.
        httpServer.setExecutor(Executors.newCachedThreadPool());

        // Root context for catalog
        httpServer.createContext("/", new CatalogHandler());

        // Settings context with basic auth
        HttpContext settingsContext = httpServer.createContext("/settings", new SettingsHandler());
        // Only /settings gets an authenticator; the catalog, player and file routes accept every
        // request.
        settingsContext.setAuthenticator(new BasicAuthenticator("settings realm") {
            @Override
            public boolean checkCredentials(String user, String pass) {
                // Compares against the current static fields on each request rather than values
                // captured at startup.
                return user.equals(adminUsername) && pass.equals(adminPassword);
            }
        });

        // Video page handler
        httpServer.createContext("/video", new VideoPageHandler());

        // Serves videos and thumbnails
        httpServer.createContext("/static", new StaticFileHandler());
        // Binding uses InetSocketAddress(port), the wildcard address, so the server listens on all
        // interfaces although the message names localhost.
        System.out.println("Server started at http://localhost:" + serverPort);
        httpServer.start();
    }

    /**
     * A missing file keeps every built-in default. Each absent key also keeps its field, because
     * the current value is passed as the getProperty default.
     */
    private static void loadSettings() {
        File config = new File(CONFIG_FILE);
        if (config.exists()) {
            try (InputStream in = new FileInputStream(config)) {
                settings.load(in);
                movieDirectory = settings.getProperty("movieDirectory", movieDirectory);
                catalogTitle = settings.getProperty("catalogTitle", catalogTitle);
                // The port is read as text first, so a malformed entry such as "80a" can be
                // reported while the previous number is kept.
                String port = settings.getProperty("serverPort", String.valueOf(serverPort));
                try {
                    serverPort = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid serverPort in config, using default.");
                }
                storageType = settings.getProperty("storageType", storageType);
                sambaUrl = settings.getProperty("sambaUrl", sambaUrl);
                sambaUsername = settings.getProperty("sambaUsername", sambaUsername);
                sambaPassword = settings.getProperty("sambaPassword", sambaPassword);
                adminUsername = settings.getProperty("adminUsername", adminUsername);
                adminPassword = settings.getProperty("adminPassword", adminPassword);
            } catch (IOException e) {
                // Only settings.load can fail here before any field is assigned, so startup
                // continues with the defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites config.properties with the current static fields. The FileOutputStream truncates
     * the file before anything is written, and a failure is only printed, so the caller still goes
     * on to restart.
     */
    private static void saveSettings() {
        try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
            settings.setProperty("movieDirectory", movieDirectory);
            settings.setProperty("serverPort", String.valueOf(serverPort));
            settings.setProperty("catalogTitle", catalogTitle);
            settings.setProperty("storageType", storageType);
            settings.setProperty("sambaUrl", sambaUrl);
            settings.setProperty("sambaUsername", sambaUsername);
            settings.setProperty("sambaPassword", sambaPassword);
            settings.setProperty("adminUsername", adminUsername);
            settings.setProperty("adminPassword", adminPassword);
            // store writes every entry in the Properties object, including keys loaded earlier
            // that this class never sets, under the given header comment.
            settings.store(out, "Movie Catalog Configuration");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always answers 200 with an HTML content type. The declared length is the UTF-8 byte count,
     * not the character count, so a title holding "é" counts 2 bytes for it and Content-Length
     * still matches.
     */
    static void sendResponse(HttpExchange exchange, String response) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        byte[] responseBytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, responseBytes.length);

        // Closing the body stream ends the exchange, so sendResponse must be the last write on it.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(responseBytes);
        }
    }

    /**
     * GET renders the form prefilled from the static fields; POST applies the submitted values,
     * saves them, replies, and then relaunches the process. Any other method gets 405 with no
     * body.
     */
    static class SettingsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                // Text values go through escapeHtml, which turns ' into &#39;, so a saved value
                // such as O'Brien shows whole inside the single-quoted value attribute. The
                // embedded script shows the Samba fields only while "samba" is selected, and runs
                // once on load to match the saved choice.
                String html = "<!DOCTYPE html>" +
                        "<html><head><title>Settings</title>" +
                        "<style>" +
                        "body { font-family: Arial, sans-serif; background: #f9f9f9; margin: 0; padding: 20px; }" +
                        "h1 { color: #333; text-align: center; }" +
                        "form { max-width: 600px; margin: auto; background: #fff; padding: 20px; border-radius: 8px; box-shadow: 0 0 10px rgba(0,0,0,0.1); }" +
                        "label { display: block; margin-top: 10px; color: #555; }" +
                        "input[type='text'], input[type='password'], select { width: 100%; padding: 8px; margin-top: 5px; border: 1px solid #ccc; border-radius: 4px; }" +
                        "button { margin-top: 15px; padding: 10px 15px; border: none; background: #5cb85c; color: #fff; border-radius: 4px; cursor: pointer; }" +
                        "button:hover { background: #4cae4c; }" +
                        "a { display: inline-block; margin-top: 15px; color: #337ab7; text-decoration: none; }" +
                        "a:hover { text-decoration: underline; }" +
                        "</style></head><body>" +
                        "<h1>Settings</h1>" +
                        "<form method='POST'>" +
                        "<label>Movie Directory (Local):</label>" +
                        "<input type='text' name='movieDirectory' value='" + CatalogHandler.escapeHtml(movieDirectory) + "'>" +
                        "<label>Storage Type:</label>" +
                        "<select name='storageType'>" +
                        "  <option value='local'" + ("local".equals(storageType) ? " selected" : "") + ">Local Disk</option>" +
                        "  <option value='samba'" + ("samba".equals(storageType) ? " selected" : "") + ">Samba Drive</option>" +
                        "</select>" +
                        "<div id='sambaSettings' style='display:none;'>" +
                        "  <label>Samba URL:</label>" +
                        "  <input type='text' name='sambaUrl' value='" + CatalogHandler.escapeHtml(sambaUrl) + "'>" +
                        "  <label>Samba Username:</label>" +
                        "  <input type='text' name='sambaUsername' value='" + CatalogHandler.escapeHtml(sambaUsername) + "'>" +
                        "  <label>Samba Password:</label>" +
                        "  <input type='password' name='sambaPassword' value='" + CatalogHandler.escapeHtml(sambaPassword) + "'>" +
                        "</div>" +
                        "<label>Server Port:</label>" +
                        "<input type='text' name='serverPort' value='" + serverPort + "'>" +
                        "<label>Catalog Title:</label>" +
                        "<input type='text' name='catalogTitle' value='" + CatalogHandler.escapeHtml(catalogTitle) + "'>" +
                        "<label>Admin Username:</label>" +
                        "<input type='text' name='adminUsername' value='" + CatalogHandler.escapeHtml(adminUsername) + "'>" +
                        "<label>Admin Password:</label>" +
                        "<input type='password' name='adminPassword' value='" + CatalogHandler.escapeHtml(adminPassword) + "'>" +
                        "<button type='submit'>Save</button>" +
                        "</form>" +
                        "<a href='/'>Back to Catalog</a>" +
                        "<script>" +
                        "function toggleSambaSettings() {" +
                        "  var storageType = document.querySelector('select[name=\"storageType\"]').value;" +
                        "  var sambaSettings = document.getElementById('sambaSettings');" +
                        "  if(storageType === 'samba') {" +
                        "     sambaSettings.style.display = 'block';" +
                        "  } else {" +
                        "     sambaSettings.style.display = 'none';" +
                        "  }" +
                        "}" +
                        "document.querySelector('select[name=\"storageType\"]').addEventListener('change', toggleSambaSettings);" +
                        "toggleSambaSettings();" +
                        "</script>" +
                        "</body></html>";

                sendResponse(exchange, html);
            } else if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                // Parse the POST data
                BufferedReader br = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                // Only the first line of the body is read. A browser form posts
                // application/x-www-form-urlencoded data as a single line, e.g.
                // movieDirectory=%2Fdata%2Fmovies&storageType=local&serverPort=8080.
                String inputLine = br.readLine();

                // An empty body skips both the field updates and the save, but the reply and the
                // restart below still happen.
                if (inputLine != null) {
                    String[] pairs = inputLine.split("&");
                    for (String pair : pairs) {
                        // split drops trailing empty strings, so a cleared field such as sambaUrl=
                        // yields one element and the length check skips it; submitting an empty
                        // value therefore keeps the old one.
                        String[] kv = pair.split("=");
                        if (kv.length < 2) continue;
                        String key = kv[0];
                        // Plus signs become spaces before decoding, while an encoded plus arrives
                        // as %2B and survives: a+b%2Bc becomes "a b+c".
                        String value = URLDecoder.decode(kv[1].replace("+", " "), "UTF-8");

                        // Keys the chain does not name fall through and are ignored. Values go
                        // into the live static fields at once, before saveSettings runs.
                        if (key.equals("movieDirectory")) {
                            movieDirectory = value;
                        } else if (key.equals("serverPort")) {
                            try {
                                // Any integer is accepted here; the port range is checked only by
                                // InetSocketAddress in the relaunched process, where a value such
                                // as 70000 would be rejected.
                                serverPort = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                // Keep old port if invalid
                            }
                        } else if (key.equals("catalogTitle")) {
                            catalogTitle = value;
                        } else if (key.equals("storageType")) {
                            storageType = value;
                        } else if (key.equals("sambaUrl")) {
                            sambaUrl = value;
                        } else if (key.equals("sambaUsername")) {
                            sambaUsername = value;
                        } else if (key.equals("sambaPassword")) {
                            sambaPassword = value;
                        } else if (key.equals("adminUsername")) {
                            adminUsername = value;
                        } else if (key.equals("adminPassword")) {
                            adminPassword = value;
                        }
                    }
                    // The save runs only after every pair has been applied, so the file holds one
                    // complete set of values.
                    saveSettings();
                }

                // The reply is written and its stream closed before the restart, so the browser
                // gets this page and its five-second redirect to / even though the server stops
                // right after.
                sendResponse(exchange, "<html><body>" +
                        "<h1>Settings Updated</h1>" +
                        "<p>The server is restarting...</p>" +
                        "<script>setTimeout(function(){ window.location.href = '/'; }, 5000);</script>" +
                        "</body></html>");

                System.out.println("Settings updated and saved. Restarting server...");

                // Restart the application after sending the response
                restartApplication();
            } else {
                // A length of -1 tells the server that no response body follows.
                exchange.sendResponseHeaders(405, -1); // Method Not Allowed
            }
        }
    }

    /**
     * Stops this server, starts a new JVM on the same jar, waits five seconds, then exits. It runs
     * on the request thread that handled the POST. When the code source is not a .jar, it returns
     * after the server has already been stopped, so the process keeps running without serving
     * requests.
     */
    private static void restartApplication() {
        try {
            // Stop the current server instance
            if (httpServer != null) {
                System.out.println("Stopping the current server...");
                // stop(0) closes the listener without waiting for open exchanges, which frees the
                // port for the new process; a video transfer running on another thread is cut off.
                httpServer.stop(0);  // Stop immediately
            }

            // Get the path to the current Java executable
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // When launched with -jar, the code source location is the jar file; run from a
            // classes directory, it is that directory, which the next check turns away.
            File currentJar = new File(MovieCatalogApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            // Ensure we are running from a JAR file
            if (!currentJar.getName().endsWith(".jar")) {
                System.out.println("Not running from a JAR file. Restart will not work.");
                return;
            }

            // Build the command to restart the application
            List<String> command = new ArrayList<>();
            // The new process gets only -jar and the jar path; JVM options and program arguments
            // of the current process are not carried over.
            command.add(javaBin);
            command.add("-jar");
            command.add(currentJar.getAbsolutePath());

            System.out.println("Restart command: " + command);
            ProcessBuilder builder = new ProcessBuilder(command);
            // Setting the working directory to the jar's folder makes the relative
            // config.properties and a relative movieDirectory resolve there in the new process.
            builder.directory(currentJar.getParentFile());
            // inheritIO sends the child's output to this process's console and streams.
            builder.inheritIO();
            builder.start();

            // Wait a bit to ensure the new process starts up,
            // then exit the current one.
            Thread.sleep(5000);
            // Ends this JVM, including its pool threads; the child started above keeps running as
            // a separate process.
            System.exit(0);
        } catch (Exception e) {
            // Any failure, such as a URI conversion error, is only printed, and by then the server
            // may already be stopped.
            e.printStackTrace();
        }
    }


    // CatalogHandler lists movies from local disk or Samba and links to their contents
    static class CatalogHandler implements HttpHandler {
        /**
         * Builds the page in one pass. It collects movies per folder from the chosen storage,
         * renders the folder navigation, narrows to ?folder= if given, then groups chapter files
         * and renders each group with thumbnail, description and chapter menu. Movies are held as
         * List<Object>, with File entries in local mode and smb URL strings in samba mode, which
         * is why getFileName and getFilePath branch on the type.
         */
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Only GET is served; any other method, HEAD included, gets 405.
            if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }

            String query = exchange.getRequestURI().getRawQuery(); // queryToMap decodes each value
            Map<String, String> params = queryToMap(query);
            // With no folder parameter this is null and every folder is shown. An empty value
            // (?folder=) also shows every folder through the isEmpty check below, but leaves the
            // All link unmarked.
            String selectedFolder = params.get("folder");

            // HashMap order decides the order of folders in the navigation and the body, so it
            // need not be alphabetical.
            Map<String, List<Object>> movies = new HashMap<>();

            if ("samba".equals(storageType)) {
                // Dynamic Samba implementation
                try {
                    // getSmbShare connects on first use and then returns the cached share; null
                    // means sambaUrl was malformed or the connection failed.
                    DiskShare share = getSmbShare();
                    if (share == null) {
                        sendResponse(exchange, "<html><body><h1>Error</h1><p>Unable to connect to the SMB server.</p><a href='/settings'>Back to Settings</a></body></html>");
                        return;
                    }

                    // smbBasePath has just been set by getSmbShare, so listing it here targets the
                    // configured base folder.
                    List<FileIdBothDirectoryInformation> folderList = share.list(smbBasePath);
                    for (FileIdBothDirectoryInformation fileInfo : folderList) {
                        String folderName = fileInfo.getFileName();

                        // Names beginning with a dot, including . and .., are skipped.
                        if (folderName.equals(".") || folderName.equals("..") || folderName.startsWith(".")) {
                            continue;
                        }
                        // Tests the directory bit in the attribute mask. Plain files at the base
                        // level are ignored, so only movies exactly one folder deep are listed.
                        if ((fileInfo.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) == FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) {
                            String folderPath = sharePath(folderName);
                            List<FileIdBothDirectoryInformation> files = share.list(folderPath);

                            List<String> folderMovies = files.stream()
                                    .filter(fi -> {
                                        // Lowercasing makes this extension test case-insensitive,
                                        // unlike the local branch below, where MOVIE.MP4 would not
                                        // match.
                                        String name = fi.getFileName().toLowerCase();
                                        return (name.endsWith(".mp4") || name.endsWith(".mkv")) && !name.startsWith(".");
                                    }).map(fi -> sambaUrl + "/" + folderName + "/" + fi.getFileName())
                                    .collect(Collectors.toList());

                            // Folders with no matching video stay out of the map, so they get no
                            // navigation entry.
                            if (!folderMovies.isEmpty()) {
                                movies.put(folderName, new ArrayList<>(folderMovies)); // key: folder, value: list of movie URLs
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any SMB error replaces the whole page with an error message, dropping
                    // folders already collected.
                    e.printStackTrace();
                    sendResponse(exchange, "<html><body><h1>Error</h1><p>Unable to list movies from the SMB server.</p><a href='/settings'>Back to Settings</a></body></html>");
                    return;
                }
            } else {
                // Local disk implementation
                File movieDir = new File(movieDirectory);
                // A missing movieDirectory, or one that is not a directory, gives an empty catalog
                // rather than an error.
                if (movieDir.exists() && movieDir.isDirectory()) {
                    // listFiles returns null on an I/O error even for an existing directory;
                    // requireNonNull turns that into a NullPointerException that leaves handle.
                    File[] folders = Objects.requireNonNull(movieDir.listFiles());
                    for (File folder : folders) {
                        if (folder.isDirectory() && !folder.isHidden() && !folder.getName().startsWith(".")) {
                            String genre = folder.getName();
                            // This extension test is case-sensitive, so only lowercase .mp4 and
                            // .mkv are listed. Each File keeps its parent path, which getFilePath
                            // later makes absolute.
                            File[] files = folder.listFiles((dir, name) ->
                                    (name.endsWith(".mp4") || name.endsWith(".mkv")) && !name.startsWith("."));
                            if (files != null && files.length > 0) {
                                // Key: folder name, value: list of movie files
                                movies.put(genre, new ArrayList<>(Arrays.asList(files)));
                            }
                        }
                    }
                }
            }

            // Build HTML page
            StringBuilder response = new StringBuilder();
            // The title appears twice, in the head and in the header banner, both from
            // catalogTitle as stored.
            response.append("<!DOCTYPE html>")
                    .append("<html><head><title>").append(catalogTitle).append("</title>")
                    .append("<style>")
                    .append("body { font-family: Arial, sans-serif; background-color: #f4f4f4; margin: 0; padding: 0; }")
                    .append("header { background: #333; color: #fff; padding: 10px 20px; text-align: center; }")
                    .append("h1 { margin: 0; }")
                    .append("nav { background-color: #f8f8f8; padding: 10px 20px; border-bottom: 1px solid #ddd; }")
                    .append("nav ul { list-style: none; margin: 0; padding: 0; display: flex; }")
                    .append("nav ul li { margin-right: 10px; }")
                    .append("nav ul li a { text-decoration: none; color: #333; }")
                    .append("nav ul li a.active { font-weight: bold; }")
                    .append("main { padding: 20px; }")
                    .append(".genre { margin-bottom: 20px; }")
                    .append(".movies { list-style: none; padding: 0; }")
                    .append(".movies li { margin: 10px 0; display: flex; align-items: center; }")
                    .append(".movies li img { width: 80px; height: auto; margin-right: 15px; border-radius: 5px; cursor: pointer; }")
                    .append(".movie-name { font-weight: bold; margin: 0; text-decoration: none; color: #007BFF; }")
                    .append(".movie-name:hover { text-decoration: underline; }")
                    .append(".description { margin: 5px 0 15px; font-style: italic; color: #555; }")
                    .append(".chapter-select { margin-left: 10px; }")
                    .append("</style>")
                    .append("</head><body>")
                    .append("<header><h1>").append(catalogTitle).append("</h1></header>");

            response.append("<nav>")
                    .append("<ul>");
            // All is marked active only when the query has no folder parameter at all.
            response.append("<li><a href='/'").append(selectedFolder == null ? " class='active'" : "").append(">All</a></li>");
            for (String genre : movies.keySet()) {
                // URLEncoder writes spaces as +, which the replace turns into %20: folder "Sci Fi"
                // links to /?folder=Sci%20Fi. queryToMap decodes that back to "Sci Fi", so the
                // active check that follows matches.
                String encodedGenre = URLEncoder.encode(genre, "UTF-8").replace("+", "%20");
                response.append("<li><a href='/?folder=").append(encodedGenre).append("'")
                        .append(genre.equals(selectedFolder) ? " class='active'" : "") // Indicate active page
                        .append(">").append(genre).append("</a></li>");
            }
            response.append("</ul></nav>");

            response.append("<main>");

            // Filter movies based on the selected folder (if any)
            if (selectedFolder != null && !selectedFolder.isEmpty()) {
                // A folder name not in the map, such as one from an old link, gets a short
                // message. The name is escaped because it comes straight from the query.
                if (!movies.containsKey(selectedFolder)) {
                    response.append("<p>No movies found for folder: ").append(escapeHtml(selectedFolder)).append("</p>");
                    response.append("</main></body></html>");
                    sendResponse(exchange, response.toString());
                    return;
                }
                // Swapping in a one-entry map lets the rendering loop below serve filtered and
                // unfiltered pages alike.
                Map<String, List<Object>> filteredMovies = new HashMap<>();
                filteredMovies.put(selectedFolder, movies.get(selectedFolder));
                movies = filteredMovies;
            }

            // For each folder (genre) and group by movie name (ignoring chapters)
            for (Map.Entry<String, List<Object>> entry : movies.entrySet()) {
                // Group by base movie name
                Map<String, List<Object>> groupedMovies = new HashMap<>();
                for (Object item : entry.getValue()) {
                    String fileName = getFileName(item);
                    // Extract base movie name by removing chapter info (e.g., "___2")
                    String baseName = fileName.replaceAll("___\\d+", "");
                    // Files that differ only in their ___N marker share a key: Film___1.mp4 and
                    // Film___2.mp4 both group under Film.mp4, and an unmarked Film.mp4 joins the
                    // same group. Film.mkv forms its own group because the extension is part of
                    // the key.
                    groupedMovies.computeIfAbsent(baseName, k -> new ArrayList<>()).add(item);

                }
                response.append("<div class='genre'>")
                        .append("<h2>").append(entry.getKey()).append("</h2>")
                        .append("<ul class='movies'>");

                // Process each grouped movie
                for (Map.Entry<String, List<Object>> groupEntry : groupedMovies.entrySet()) {
                    List<Object> movieGroup = groupEntry.getValue();
                    // Sort chapters based on chapter number if present
                    movieGroup.sort((o1, o2) -> {
                        // Lowest chapter first; unmarked files sort last through
                        // Integer.MAX_VALUE, so Film.mp4, Film___2.mp4, Film___1.mp4 become ___1,
                        // ___2, then Film.mp4.
                        int ch1 = parseChapterNumber(getFileName(o1));
                        int ch2 = parseChapterNumber(getFileName(o2));
                        return Integer.compare(ch1, ch2);
                    });

                    // A group exists only once its first item has been added, so get(0) always
                    // finds an element.
                    Object firstItem = movieGroup.get(0); // Use the first chapter
                    String fileName = getFileName(firstItem);
                    // The listing filters guarantee a dot, so lastIndexOf never returns -1 here.
                    // Only the extension is dropped: Film___1.mp4 gives Film___1, so the thumbnail
                    // and description looked up below are Film___1.jpg and Film___1.txt.
                    String baseName = fileName.substring(0, fileName.lastIndexOf('.'));

                    // Check for thumbnail
                    Object thumbnail = null;
                    // In samba mode firstItem is a URL string; the thumbnail URL is derived from
                    // it and kept only if that file opens on the share.
                    if ("samba".equals(storageType)) {
                        try {
                            // Construct thumbnail URL based on movie location
                            String movieUrl = (String) firstItem;
                            int lastSlash = movieUrl.lastIndexOf("/");
                            if (lastSlash != -1) {
                                String movieDir = movieUrl.substring(0, lastSlash + 1);
                                String thumb = movieDir + baseName + ".jpg";

                                // Convert thumb URL to relative path for SMB
                                DiskShare share = getSmbShare();
                                if (share != null) {
                                    String finalSambaUrl = sambaUrl;
                                    // The added slash makes the prefix length cover the separator,
                                    // so substring yields Action/Film.jpg, which sharePath turns
                                    // into films/Action/Film.jpg.
                                    if (!finalSambaUrl.endsWith("/")) finalSambaUrl += "/";
                                    String relPath = sharePath(thumb.substring(finalSambaUrl.length()));
                                    try {
                                        // FILE_OPEN fails when the file does not exist, so the
                                        // exception, not a null, signals a missing thumbnail. The
                                        // handle is closed at once because only its existence
                                        // matters.
                                        com.hierynomus.smbj.share.File smbThumb = share.openFile(relPath,
                                                EnumSet.of(AccessMask.GENERIC_READ),
                                                null,
                                                SMB2ShareAccess.ALL,
                                                SMB2CreateDisposition.FILE_OPEN,
                                                null);
                                        if (smbThumb != null) {
                                            thumbnail = thumb; // Valid thumbnail URL
                                            smbThumb.close();
                                        }
                                    } catch (Exception ignored) {
                                        // Thumbnail doesn't exist remotely
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Local
                        File movieFile = (File) firstItem;
                        // Local thumbnails sit beside the movie in the same folder, named baseName
                        // plus a lowercase .jpg.
                        File thumbFile = new File(movieFile.getParentFile(), baseName + ".jpg");
                        if (thumbFile.exists() && !thumbFile.getName().startsWith(".")) {
                            thumbnail = thumbFile;
                        }
                    }

                    // Description
                    String description = "";
                    // Looks for baseName.txt beside the first chapter, using the same
                    // URL-to-share-path steps as the thumbnail lookup.
                    if ("samba".equals(storageType)) {
                        try {
                            // For Samba, fetch the description text file
                            String movieUrl = (String) firstItem; // The first chapter URL
                            // Find the last slash to get the directory and build the .txt URL next to the movie.
                            int lastSlash = movieUrl.lastIndexOf("/");
                            if (lastSlash != -1) {
                                String movieDir = movieUrl.substring(0, lastSlash + 1);
                                String txtUrl = movieDir + baseName + ".txt"; // baseName has extension removed already

                                // Try opening the txt file from Samba
                                DiskShare share = getSmbShare();
                                if (share != null) {
                                    String finalSambaUrl = sambaUrl;
                                    if (!finalSambaUrl.endsWith("/")) finalSambaUrl += "/";
                                    String relPath = sharePath(txtUrl.substring(finalSambaUrl.length()));
                                    try {
                                        // Opened like the thumbnail, but held open until
                                        // readSmbFileContent has read it as UTF-8, and closed
                                        // afterwards.
                                        com.hierynomus.smbj.share.File txtFile = share.openFile(relPath,
                                                EnumSet.of(AccessMask.GENERIC_READ),
                                                null,
                                                SMB2ShareAccess.ALL,
                                                SMB2CreateDisposition.FILE_OPEN,
                                                null);
                                        if (txtFile != null) {
                                            // Read the content line by line
                                            description = readSmbFileContent(txtFile);
                                            txtFile.close();
                                        }
                                    } catch (Exception ignored) {
                                        // No description file found remotely
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Local
                        File movieFile = (File) firstItem;
                        File txtFile = new File(movieFile.getParentFile(), baseName + ".txt");
                        if (txtFile.exists() && !txtFile.getName().startsWith(".")) {
                            // FileReader decodes with the platform default charset, while SMB
                            // descriptions are decoded as UTF-8.
                            description = readFileContent(txtFile);
                        }
                    }


                    response.append("<li>");

                    if (thumbnail != null) {
                        // Local thumbnails go to /static as absolute paths, which
                        // StaticFileHandler checks against movieDirectory; samba thumbnails go as
                        // their smb URL.
                        String thumbnailPath = (thumbnail instanceof File) ? ((File) thumbnail).getAbsolutePath() : (String) thumbnail;
                        String videoUrl = getFilePath(firstItem);

                        // URLEncoder output is decoded once by queryToMap on the receiving side,
                        // so a path holding & or spaces arrives whole.
                        response.append("<a href='/video?file=").append(URLEncoder.encode(videoUrl, "UTF-8")).append("'>")
                                .append("<img src='/static?file=").append(URLEncoder.encode(thumbnailPath, "UTF-8")).append("' alt='").append(baseName).append("'>")
                                .append("</a>");
                    }

                    String videoUrl = getFilePath(firstItem);
                    // The link opens the first chapter. The shown name ends at the first ___, so
                    // Film___1 reads as Film, and a name without a marker shows whole.
                    response.append("<div>")
                            .append("<a href='/video?file=").append(URLEncoder.encode(videoUrl, "UTF-8")).append("' class='movie-name'>")
                            .append(baseName.split("___")[0]).append("</a>");
                    // Both readers trim their result, so a file holding only blank lines adds no
                    // paragraph.
                    if (!description.isEmpty()) {
                        response.append("<p class='description'>").append(description).append("</p>");
                    }

                    // If multiple chapters, add a dropdown
                    if (movieGroup.size() > 1) {
                        // Shown only for groups of two or more files. Picking an entry sends the
                        // page to that chapter's /video link, and the # placeholder is ignored.
                        response.append("<select class='chapter-select' onchange='if(this.value!=\"#\") location = this.value;'>")
                                .append("<option value='#'>Select Chapter</option>");
                        for (Object chapter : movieGroup) {
                            String chapterName = getFileName(chapter);
                            // A group member without a ___N marker is labelled Chapter 2147483647,
                            // the MAX_VALUE fallback of parseChapterNumber.
                            int chapterNum = parseChapterNumber(chapterName);
                            String chapterUrl = getFilePath(chapter);
                            response.append("<option value='/video?file=").append(URLEncoder.encode(chapterUrl, "UTF-8")).append("'>")
                                    .append("Chapter ").append(chapterNum).append("</option>");
                        }
                        response.append("</select>");
                    }

                    response.append("</div>")
                            .append("</li>");
                }
                response.append("</ul></div>");
            }

            response.append("</main>")
                    .append("</body></html>");
            sendResponse(exchange, response.toString());
        }

        // Escapes user-supplied text before it is placed in the page
        private static String escapeHtml(String text) {
            // & is replaced first, because replacing it after the others would turn the & of
            // entities already produced, e.g. &lt;, into &amp;lt;. Though private, SettingsHandler
            // reaches it because both classes are nested in the same top-level class.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }

        /**
         * Returns the last path segment for either form; a URL without a slash comes back whole,
         * and any other type gives an empty string.
         */
        private String getFileName(Object video) {
            if (video instanceof File) {
                return ((File) video).getName();
            } else if (video instanceof String) {
                String url = (String) video;
                int lastSlash = url.lastIndexOf('/');
                return (lastSlash >= 0) ? url.substring(lastSlash + 1) : url;
            }
            return "";
        }

        /**
         * Its result is the file= value in links: an absolute local path or the full smb URL, and
         * StaticFileHandler picks its branch from which one it gets.
         */
        private String getFilePath(Object video) {
            if (video instanceof File) {
                return ((File) video).getAbsolutePath();
            } else if (video instanceof String) {
                return (String) video;
            }
            return "";
        }

        /**
         * The greedy pattern keeps the digits after the last ___ when it matches; otherwise the
         * name comes back unchanged and parseInt fails. Film___12.mp4 gives 12, while Film.mp4, or
         * digits beyond int range, give MAX_VALUE.
         */
        private int parseChapterNumber(String fileName) {
            try {
                // Extract the number after ___
                return Integer.parseInt(fileName.replaceAll(".*___(\\d+).*", "$1"));
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE; // Treat files without chapter numbers as the last item
            }
        }

        /**
         * Lines are rejoined with \n and the result is trimmed; on a read error, the text read so
         * far is still returned.
         */
        private String readFileContent(File file) {
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return content.toString().trim();
        }

        /**
         * Reads the whole file as UTF-8 text, rejoined with \n and trimmed; the caller owns
         * smbFile and closes it afterwards.
         */
        private String readSmbFileContent(com.hierynomus.smbj.share.File smbFile) {
            StringBuilder content = new StringBuilder();
            try {
                try (InputStream is = smbFile.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return content.toString().trim();
        }

        /**
         * Splits on & and then on =. A later duplicate key overwrites an earlier one, a key
         * without = maps to "", and a=b=c yields "b" because only the second piece is kept.
         * URLEncoder writes = as %3D, so the catalog's own links keep their values whole.
         */
        private Map<String, String> queryToMap(String query) throws UnsupportedEncodingException {
            Map<String, String> result = new HashMap<>();
            if (query == null) {
                return result;
            }
            for (String param : query.split("&")) {
                String[] entry = param.split("=");
                if (entry.length > 1) {
                    result.put(entry[0], URLDecoder.decode(entry[1], "UTF-8"));
                } else {
                    result.put(entry[0], "");
                }
            }
            return result;
        }
    }

    /**
     * Returns the same fixed player page for every request and method; the page's script, not the
     * server, reads the file to play from its own URL.
     */
    static class VideoPageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The start time comes from ?t= if present; otherwise it comes from the lastPlayedTime
            // cookie, but only when lastPlayedVideo equals this file, and else it is 0. The
            // timeupdate handler keeps rewriting that cookie during playback, so reopening the
            // same movie resumes where it stopped. The control bar fades five seconds after the
            // last click or touch.
            String html = "<!DOCTYPE html>" +
                    "<html><head><title>Video Player</title>" +
                    "<style>body { background-color: black; margin: 0; display: flex; flex-direction: column; align-items: center; justify-content: center; height: 100vh; position: relative; }" +
                    "video { max-width: 100%; height: auto; display: block; }" +
                    "#buttonContainer { position: absolute; top: 20px; left: 50%; transform: translateX(-50%); z-index: 10; opacity: 0.8; background: rgba(0, 0, 0, 0.5); padding: 10px 20px; border-radius: 10px; display: flex; gap: 10px; transition: opacity 0.5s ease; }" +
                    "button { background: transparent; color: #fff; border: 2px solid #fff; border-radius: 5px; padding: 10px 20px; font-size: 16px; cursor: pointer; transition: background 0.3s ease; }" +
                    "button:hover { background: rgba(255, 255, 255, 0.2); }" +
                    "</style>" +
                    "</head><body>" +
                    "<video id='videoPlayer' controls>" +
                    "  <source id='videoSource' type='video/mp4'>" +
                    "  Your browser does not support HTML5 video." +
                    "</video>" +
                    "<div id='buttonContainer'>" +
                    "  <button id='restartButton'>Start from Beginning</button>" +
                    "  <button id='backButton'>Back to Library</button>" +
                    "</div>" +
                    "<script>" +
                    // Utility functions for cookies
                    "function setCookie(name, value, days) {" +
                    "  let expires = '';" +
                    "  if (days) {" +
                    "    let date = new Date();" +
                    "    date.setTime(date.getTime() + (days * 24 * 60 * 60 * 1000));" +
                    "    expires = '; expires=' + date.toUTCString();" +
                    "  }" +
                    "  document.cookie = name + '=' + encodeURIComponent(value) + expires + '; path=/';" +
                    "}" +
                    "function getCookie(name) {" +
                    "  let match = document.cookie.match(new RegExp('(^| )' + name + '=([^;]+)'));" +
                    "  return match ? decodeURIComponent(match[2]) : null;" +
                    "}" +
                    // Extract t param and file param
                    "let video = document.getElementById('videoPlayer');" +
                    "let restartButton = document.getElementById('restartButton');" +
                    "let backButton = document.getElementById('backButton');" +
                    "let urlParams = new URLSearchParams(window.location.search);" +
                    "let videoFile = urlParams.get('file');" +
                    "let tParam = urlParams.get('t');" +
                    "let timestamp = tParam ? tParam : (getCookie('lastPlayedVideo') === videoFile && getCookie('lastPlayedTime') || '0');" +
                    "if (videoFile) {" +
                    "  setCookie('lastPlayedVideo', videoFile, 30);" +
                    "  document.getElementById('videoSource').src = '/static?file=' + encodeURIComponent(videoFile) + '&t=' + timestamp;" +
                    "  video.load();" +
                    "}" +
                    "video.addEventListener('loadedmetadata', function () {" +
                    "  if (timestamp && !isNaN(timestamp)) {" +
                    "    video.currentTime = parseFloat(timestamp);" +
                    "  }" +
                    "});" +
                    "video.addEventListener('timeupdate', function () {" +
                    "  setCookie('lastPlayedTime', video.currentTime, 30);" +
                    "});" +
                    "restartButton.addEventListener('click', function() {" +
                    "  video.currentTime = 0;" +
                    "  setCookie('lastPlayedTime', 0, 30);" +
                    "});" +
                    "backButton.addEventListener('click', function() {" +
                    "  window.location.href = '/';" +
                    "});" +
                    "var buttonContainer = document.getElementById('buttonContainer');" +
                    "var hideTimeout;" +
                    "function showButtons() {" +
                    "  buttonContainer.style.opacity = '0.8';" +
                    "  clearTimeout(hideTimeout);" +
                    "  hideTimeout = setTimeout(function() { buttonContainer.style.opacity = '0'; }, 5000);" +
                    "}" +
                    "document.addEventListener('click', showButtons);" +
                    "document.addEventListener('touchstart', showButtons);" +
                    "showButtons();" +
                    "</script>" +
                    "</body></html>";

            sendResponse(exchange, html);
        }
    }

    // StaticFileHandler serves videos and thumbnails
    // If Samba mode, it fetches the file from Samba and streams it.
    // If local, it reads from local disk.
    // Supports Range requests for seeking.
    static class StaticFileHandler implements HttpHandler {
        /**
         * Turns the file= parameter into a stream and a length and reads an optional single Range
         * header. It then sends 200 or 206 and copies the requested bytes in 8192-byte chunks.
         */
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String query = exchange.getRequestURI().getRawQuery(); // queryToMap decodes each value
            Map<String, String> params = queryToMap(query);
            String decodedPath = params.get("file"); // decoded once, by queryToMap

            // A missing or empty file parameter gets 400 with no body.
            if (decodedPath == null || decodedPath.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            long fileLength;
            InputStream fileInputStream = null;

            // The remote path needs both samba mode and an smb: prefix. An smb URL asked for in
            // local mode goes to the local branch and normally ends in 404, while a local path in
            // samba mode is still served from disk.
            boolean isRemote = "samba".equals(storageType) && decodedPath.startsWith("smb:");

            if (isRemote) {
                try {
                    DiskShare share = getSmbShare();
                    if (share == null) {
                        exchange.sendResponseHeaders(500, -1);
                        return;
                    }

                    String finalSambaUrl = sambaUrl;
                    if (!finalSambaUrl.endsWith("/")) finalSambaUrl += "/";
                    // The path must begin with sambaUrl plus a slash; otherwise the thrown
                    // IOException is caught below and answered with 500.
                    if (!decodedPath.startsWith(finalSambaUrl)) {
                        throw new IOException("Remote file path does not match configured sambaUrl.");
                    }
                    String relativePath = sharePath(decodedPath.substring(finalSambaUrl.length()));
                    com.hierynomus.smbj.share.File smbFile = share.openFile(relativePath,
                            EnumSet.of(AccessMask.GENERIC_READ),
                            null,
                            SMB2ShareAccess.ALL,
                            SMB2CreateDisposition.FILE_OPEN,
                            null);

                    // EndOfFile is the file size in bytes and bounds both Content-Length and the
                    // range checks.
                    fileLength = smbFile.getFileInformation().getStandardInformation().getEndOfFile();
                    // closing the stream also closes the file on the share
                    fileInputStream = new FilterInputStream(smbFile.getInputStream()) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            smbFile.close();
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
            } else {
                // Local file
                File file = new File(decodedPath);
                // only files inside the movie folder are served
                if (!file.exists() || !file.getAbsoluteFile().toPath().normalize()
                        .startsWith(new File(movieDirectory).getAbsoluteFile().toPath().normalize())) {
                    // The comparison uses normalized absolute paths, so /movies/x/../y resolves to
                    // /movies/y before the prefix test. Path.startsWith compares whole name
                    // elements, so /movies2 is not inside /movies. A missing file and one outside
                    // the folder both get 404.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                fileLength = file.length();
                fileInputStream = new FileInputStream(file);
            }

            // Without a Range header the whole file is sent: start 0 and end fileLength - 1.
            long start = 0;
            long end = fileLength - 1;
            boolean isPartial = false;

            String rangeHeader = exchange.getRequestHeaders().getFirst("Range");
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                String[] ranges = rangeHeader.replace("bytes=", "").trim().split("-", -1); // keep an open end, "bytes=N-"
                try {
                    // Only a single range is recognised: "bytes=0-99,200-299" splits into three
                    // parts and is not treated as a range. On a 1000-byte file, bytes=100- gives
                    // bytes 100 to 999, and bytes=-200 leaves start at 0 with end 200, so bytes 0
                    // to 200 are sent.
                    if (ranges.length == 2) {
                        if (!ranges[0].isEmpty()) {
                            start = Long.parseLong(ranges[0]);
                        }
                        if (!ranges[1].isEmpty()) {
                            end = Long.parseLong(ranges[1]);
                        }
                        // isPartial becomes true only after every part that is present has parsed
                        // as a number.
                        isPartial = true;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            if (start >= fileLength) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + fileLength);
                exchange.sendResponseHeaders(416, -1);
                fileInputStream.close();
                return;
            }

            // An end beyond the file is clamped, so bytes=0-5000 on a 1000-byte file serves bytes
            // 0 to 999, a length of 1000.
            if (end >= fileLength) {
                end = fileLength - 1;
            }
            long length = end - start + 1;

            // Set headers
            Headers responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set("Accept-Ranges", "bytes");
            // The type is guessed from the path's file name by the platform's detector, and null
            // falls back to application/octet-stream.
            String contentType = Files.probeContentType(new File(decodedPath).toPath());
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            responseHeaders.set("Content-Type", contentType);

            if (isPartial) {
                responseHeaders.set("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
                // 206 declares only the range length, while the 200 branch declares the whole
                // file.
                exchange.sendResponseHeaders(206, length);
            } else {
                exchange.sendResponseHeaders(200, fileLength);
            }

            // Skip to start
            long skipped = 0;
            // skip may move fewer bytes than asked, so it loops until start is reached; a return
            // of 0 or less stops the loop, and copying begins wherever the stream stands.
            while (skipped < start) {
                long s = fileInputStream.skip(start - skipped);
                if (s <= 0) break;
                skipped += s;
            }

            OutputStream os = exchange.getResponseBody();
            try {
                byte[] buffer = new byte[8192];
                long bytesToRead = length;
                int bytesRead;
                // Each read asks for at most the bytes still owed, so no more than length bytes
                // are written; end of stream also ends the loop.
                while (bytesToRead > 0 &&
                        (bytesRead = fileInputStream.read(buffer, 0, (int) Math.min(buffer.length, bytesToRead))) != -1) {
                    try {
                        os.write(buffer, 0, bytesRead);
                        bytesToRead -= bytesRead;
                    } catch (IOException e) {
                        // Check if it's a broken pipe
                        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("broken pipe")) {
                            // Client closed connection, just stop sending data.
                            break;
                        } else {
                            // Only broken-pipe errors, raised when the player drops the
                            // connection, for example while seeking, end the copy quietly. Other
                            // write errors propagate once the finally block has closed both
                            // streams.
                            throw e; // rethrow other IO exceptions
                        }
                    }
                }
                os.flush();
            } finally {
                // Attempt to close, but ignore errors due to insufficient bytes written
                try {
                    // Closing a fixed-length body with fewer bytes than declared makes the JDK
                    // server throw an "insufficient bytes written" IOException. That is expected
                    // after a client abort, so it is not printed.
                    os.close();
                } catch (IOException e) {
                    // If insufficient bytes written, just ignore it silently
                    if (e.getMessage() == null ||
                            (!e.getMessage().toLowerCase().contains("insufficient bytes written"))) {
                        // If it's a different error, we can log it
                        e.printStackTrace();
                    }
                }
                // In samba mode this also closes the share file, through the FilterInputStream
                // close override.
                fileInputStream.close();
            }
        }

        /**
         * Same parsing as CatalogHandler's copy: values are decoded once as UTF-8, a later
         * duplicate key wins, and a key without a value maps to "".
         */
        private Map<String, String> queryToMap(String query) throws UnsupportedEncodingException {
            Map<String, String> result = new HashMap<>();
            if (query == null) {
                return result;
            }
            for (String param : query.split("&")) {
                String[] entry = param.split("=");
                if (entry.length > 1) {
                    result.put(entry[0], URLDecoder.decode(entry[1], "UTF-8"));
                } else {
                    result.put(entry[0], "");
                }
            }
            return result;
        }
    }

    /**
     * Splits on & and then on =, decoding the second piece as UTF-8; a null query gives an empty
     * map and a key without a value maps to "".
     */
    private static Map<String, String> queryToMap(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (query == null) {
            return result;
        }
        for (String param : query.split("&")) {
            String[] entry = param.split("=");
            if (entry.length > 1) {
                result.put(entry[0], URLDecoder.decode(entry[1], "UTF-8"));
            } else {
                result.put(entry[0], "");
            }
        }
        return result;
    }

    // Path on the share of a file below the base folder of sambaUrl
    private static String sharePath(String relativePath) {
        // With base folder films, Action becomes films/Action; with an empty base the name comes
        // back as is, so paths stay relative to the share root.
        return (smbBasePath.isEmpty() ? "" : smbBasePath + "/") + relativePath;
    }

    /**
     * Connects once and caches the share. A failure returns null without caching anything, so the
     * next request tries again with the current settings.
     */
    private static DiskShare getSmbShare() {
        if (smbShare != null) {
            return smbShare;
        }

        try {
            if (sambaUrl == null || !sambaUrl.startsWith("smb://")) {
                System.err.println("Invalid sambaUrl: " + sambaUrl);
                return null;
            }

            String path = sambaUrl.substring("smb://".length());
            String[] parts = path.split("/", 3);
            if (parts.length < 2) {
                System.err.println("sambaUrl must be in the format smb://server/share");
                return null;
            }

            String server = parts[0];
            String shareName = parts[1];
            smbBasePath = "";
            if (parts.length == 3) {
                smbBasePath = parts[2];
            }

            smbClient = new SMBClient();
            Connection connection = smbClient.connect(server);
            Session session = connection.authenticate(new AuthenticationContext(
                    sambaUsername, sambaPassword.toCharArray(), ""));

            // The cast expects a disk share; any other kind of share throws ClassCastException,
            // which the catch below turns into a null result.
            smbShare = (DiskShare) session.connectShare(shareName);
            return smbShare;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
