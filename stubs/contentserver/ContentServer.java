/*
 * Stand-in for the publisher's content server, which can't be had: the app reaches it through
 * app_proxy_url (or the PROXY_URL setting) as "<proxy>?methodName=...", and through the plain file
 * URLs the calendar gives. Every answer is built at request time from the sample folder
 * (stubs/server-data) and the request: the calendar from the issue folders, each issue or chunk zip
 * from the issue's folder, archives from their folders. "@SERVER@" in sample .xml and .html files
 * becomes this server's address as the request named it, so any port works.
 * Listens on the loopback address only. Run: java stubs/contentserver/ContentServer.java [port] [folder]
 * An issue, an e-mail sign-in or a transaction is accepted only for a subscriber, else the answer is
 * the app's subscription error; no request makes a subscriber, only a test's call to
 * grantSubscription. The can-run screen (can-run/), which the app shows at every return to it, is
 * served only after a test's call to offerCanRunScreen. Every request is kept for tests to read (getReceived).
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentServer {

    /** One request as the server received it. */
    public static class Request {
        public final String methodName; // null for a plain file URL
        public final String path;
        public final Map<String, String> params;
        public final String range;
        public final byte[] body;

        Request(String methodName, String path, Map<String, String> params, String range, byte[] body) {
            this.methodName = methodName;
            this.path = path;
            this.params = params;
            this.range = range;
            this.body = body;
        }
    }

    private static final Pattern ISSUE_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final String FIRST_CHUNK = "001";
    /** About-screen methods and the folders their zips are made from. */
    private static final Map<String, String> ABOUT = new LinkedHashMap<>();
    static {
        ABOUT.put("getAboutImage", "about/app");
        ABOUT.put("getAboutStoryImage", "about/story");
        ABOUT.put("getNotificationImage", "about/welcome");
    }

    private final File data;
    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Set<String> subscribers = ConcurrentHashMap.newKeySet();
    private volatile boolean canRunScreen;

    /** Starts serving the sample folder on 127.0.0.1; port 0 takes any free port. */
    public ContentServer(File data, int port) throws IOException {
        this.data = data.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/server-data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server: " + server.getProxyUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's PROXY_URL setting. */
    public String getProxyUrl() {
        return "http://localhost:" + getPort() + "/app_proxy";
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> getReceived() {
        return new ArrayList<>(received);
    }

    /** Makes the user a subscriber: issues, e-mail sign-in and transactions are then accepted. */
    public void grantSubscription(String userId) {
        subscribers.add(userId);
    }

    /** Serves the can-run screen from now on; until then canRunScreen.zip is not found. */
    public void offerCanRunScreen() {
        canRunScreen = true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String method = params.get("methodName");
            received.add(new Request(method, path, params, ex.getRequestHeaders().getFirst("Range"),
                    ex.getRequestBody().readAllBytes()));
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            File file = path.startsWith("/files/") ? inData(path.substring(7)) : null;
            if (file != null && file.isFile()) {
                reply(ex, read(file, host), file.lastModified());
            } else if (method != null && !path.startsWith("/files/")) {
                answer(ex, method, params, host, host + path);
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace(); // the exchange is closed unanswered, which the app sees as a failure
        } finally {
            ex.close();
        }
    }

    private boolean isSubscriber(Map<String, String> params) {
        return params.containsKey("id") && subscribers.contains(params.get("id"));
    }

    private void answer(HttpExchange ex, String method, Map<String, String> params, String host, String proxy) throws Exception {
        boolean subscriber = isSubscriber(params);
        switch (method) {
            case "retrievePubIssueDates":
                reply(ex, calendar(host, proxy, params.get("zone")), newest(data));
                break;
            case "getFile":
                issue(ex, params, host);
                break;
            case "getStylesheetArchive":
                stylesheetArchive(ex, params, host);
                break;
            case "getAboutImage":
            case "getAboutStoryImage":
            case "getNotificationImage":
                archive(ex, inData(ABOUT.get(method)), host, 0);
                break;
            case "getBreakingNewsFeed":
            case "getCustomLink":
                File file = new File(data, method.equals("getCustomLink") ? "custom_link_manifest.xml" : "breaking_news.xml");
                reply(ex, read(file, host), file.lastModified());
                break;
            case "getCustomProperties":
                customProperties(ex, params);
                break;
            case "userAuthenticateByEmail":
                if (subscriber) {
                    send(ex, 200, "OK");
                } else {
                    error(ex, "userAuthenticateByEmailResponse", "<errorCode>6</errorCode><message>No valid subscription</message>");
                }
                break;
            case "saveTransaction":
                // The purchase token can't be checked with the store, so only a subscriber's is accepted.
                if (subscriber) {
                    send(ex, 200, "OK");
                } else {
                    error(ex, "saveTransactionResponse", "<errorCode>1</errorCode>");
                }
                break;
            case "customerSignOut":
            case "registerDeviceToken":
            case "sendApplicationLog":
            case "logContentReadingAction":
            case "copyTransaction":
                send(ex, 200, "OK");
                break;
            default:
                send(ex, 404, "unknown methodName");
        }
    }

    /**
     * The issue calendar: one item per issue folder <publication>/<yyyy-MM-dd> holding a manifest;
     * for a zone, only its issues (a manifest's "zones" attribute lists them; without one, every zone's).
     */
    private byte[] calendar(String host, String proxy, String zone) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:cw=\"urn:content-server\"><channel>\n");
        modified(sb, "method=\"getStylesheetArchive\"", new File(data, "stylesheets"));
        for (File archive : list(new File(data, "archives"))) {
            modified(sb, "method=\"getStylesheetArchive\" file=\"" + archive.getName() + ".zip\"", archive);
        }
        for (Map.Entry<String, String> about : ABOUT.entrySet()) {
            modified(sb, "method=\"" + about.getKey() + "\"", new File(data, about.getValue()));
        }
        for (File pub : list(data)) {
            for (File issue : list(pub)) {
                if (!ISSUE_DATE.matcher(issue.getName()).matches() || !new File(issue, "manifest.xml").isFile()
                        || !inZone(new File(issue, "manifest.xml"), zone)) {
                    continue;
                }
                String date = issue.getName();
                String getFile = proxy + "?methodName=getFile&amp;name=" + URLEncoder.encode(pub.getName(), "UTF-8");
                sb.append("<item><title>").append(pub.getName()).append("</title><description>")
                        .append(format("EEEE", utc(date).getTime())).append("</description><cw:issueDate>").append(date)
                        .append("</cw:issueDate><cw:default>1</cw:default><cw:modified>").append(format("yyyy-MM-dd", newest(issue)))
                        .append("</cw:modified>\n <enclosure type=\"application/zip\" url=\"").append(getFile).append("\"/>\n");
                if (new File(pub, date + ".png").isFile()) {
                    sb.append(" <enclosure type=\"image/png\" url=\"").append(host).append("/files/")
                            .append(pub.getName()).append('/').append(date).append(".png\"/>\n");
                }
                sb.append(" <cw:attachment name=\"chunks\" url=\"").append(getFile).append("&amp;chunk=").append(FIRST_CHUNK).append("\"/></item>\n");
            }
        }
        return sb.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean inZone(File manifest, String zone) throws Exception {
        String zones = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement().getAttribute("zones");
        return zone == null || zones.isEmpty() || Arrays.asList(zones.split(" ")).contains(zone);
    }

    /** A cw:modified entry with the folder's newest file time, which its archive's Last-Modified also carries. */
    private void modified(StringBuilder sb, String attributes, File folder) throws IOException {
        if (folder.isDirectory()) {
            sb.append("<cw:modified ").append(attributes).append('>').append(format("yyyy-MM-dd'T'HH:mm:ssZ", newest(folder)))
                    .append("</cw:modified>\n");
        }
    }

    /** getFile: the whole issue, or with chunk=NNN only the files the manifest puts in that chunk. */
    private void issue(HttpExchange ex, Map<String, String> params, String host) throws Exception {
        String date = params.get("issueDate");
        String chunk = params.get("chunk");
        File issue = date != null && ISSUE_DATE.matcher(date).matches() ? inData(params.get("name") + "/" + date) : null;
        if (issue == null || !new File(issue, "manifest.xml").isFile()) {
            send(ex, 404, "no such issue");
            return;
        }
        // The app sends its user id with the whole issue and with the first chunk (the one holding
        // the manifest); the URLs of the other chunks carry none.
        if ((chunk == null || chunk.equals(FIRST_CHUNK)) && !isSubscriber(params)) {
            error(ex, "getFileResponse", "<errorCode>1</errorCode>");
            return;
        }
        Map<String, String> chunkOf = chunk == null ? Collections.emptyMap() : chunks(new File(issue, "manifest.xml"));
        TreeMap<String, byte[]> entries = new TreeMap<>();
        for (String name : files(issue)) {
            String entryChunk = chunkOf.getOrDefault(name, "");
            if (chunk == null || chunk.equals(entryChunk.isEmpty() ? FIRST_CHUNK : entryChunk)) {
                entries.put(name, read(new File(issue, name), host));
            }
        }
        if (entries.isEmpty()) {
            send(ex, 404, "no such chunk");
            return;
        }
        reply(ex, zip(entries, newest(issue)), newest(issue));
    }

    /** File path in the issue folder -> chunk name, for the entities the manifest gives a chunk. */
    private static Map<String, String> chunks(File manifest) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest);
        Map<String, String> map = new HashMap<>();
        for (Element e : elements(doc.getElementsByTagName("page"))) {
            map.put("pages/" + e.getAttribute("filename"), e.getAttribute("chunk"));
        }
        for (Element e : elements(doc.getElementsByTagName("puzzle"))) {
            map.put("puzzles/" + e.getAttribute("file"), e.getAttribute("chunk"));
        }
        for (Element e : elements(doc.getElementsByTagName("htmlInsert"))) {
            map.put("htmladds/" + e.getAttribute("file"), e.getAttribute("chunk"));
            map.put("htmladds/" + e.getAttribute("preview"), e.getAttribute("chunk"));
        }
        for (Element ads : elements(doc.getElementsByTagName("interstitialAds"))) {
            for (Element e : elements(ads.getChildNodes())) {
                if (e.getTagName().equals("ad")) {
                    map.put("ads/" + e.getTextContent().trim(), e.getAttribute("chunk"));
                }
            }
        }
        return map;
    }

    private void stylesheetArchive(HttpExchange ex, Map<String, String> params, String host) throws IOException {
        String filename = params.get("filename");
        String product = params.get("product");
        String section = params.get("section");
        if ("canRunScreen.zip".equals(filename)) {
            archive(ex, canRunScreen ? inData("can-run") : null, host, 0);
        } else if (filename != null) {
            archive(ex, filename.endsWith(".zip") ? inData("archives/" + filename.substring(0, filename.length() - 4)) : null, host, 0);
        } else if ("ClassifiedsCategories".equals(product)) {
            archive(ex, inData(section == null ? "classified/categories" : "classified/ads/" + section), host, 0);
        } else if ("ClassifiedsFeed".equals(product)) {
            // every category's <c> elements in one classifieds.xml
            File ads = new File(data, "classified/ads");
            StringBuilder sb = new StringBuilder("<classifieds>");
            for (File category : list(ads)) {
                Matcher m = Pattern.compile("(?s)<c>.*</c>").matcher(new String(read(new File(category, "classifieds.xml"), host), StandardCharsets.UTF_8));
                if (m.find()) {
                    sb.append(m.group());
                }
            }
            TreeMap<String, byte[]> entries = new TreeMap<>();
            entries.put("classifieds.xml", sb.append("</classifieds>\n").toString().getBytes(StandardCharsets.UTF_8));
            reply(ex, zip(entries, newest(ads)), newest(ads));
        } else {
            // One calendar entry ("stylesheets.zip") dates every stylesheet archive, so each of them
            // carries the time of the newest stylesheet.
            File folder = product == null ? inData("stylesheets/global") : section == null ? null : inData("stylesheets/" + product + "/" + section);
            archive(ex, folder, host, newest(new File(data, "stylesheets")));
        }
    }

    /** Answers the zip of a folder, or 404 if there is no such folder. */
    private void archive(HttpExchange ex, File folder, String host, long modified) throws IOException {
        if (folder == null || !folder.isDirectory()) {
            send(ex, 404, "no such archive");
            return;
        }
        TreeMap<String, byte[]> entries = new TreeMap<>();
        for (String name : files(folder)) {
            entries.put(name, read(new File(folder, name), host));
        }
        long time = modified != 0 ? modified : newest(folder);
        reply(ex, zip(entries, time), time);
    }

    /** The sample properties that the request names (p0, p1, ...). */
    private void customProperties(HttpExchange ex, Map<String, String> params) throws IOException {
        File file = new File(data, "custom_properties.xml");
        StringBuilder sb = new StringBuilder("<props>\n");
        Matcher m = Pattern.compile("(?s)<prop><name>(.*?)</name><value>.*?</value></prop>").matcher(Files.readString(file.toPath()));
        while (m.find()) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey().matches("p\\d+") && param.getValue().equals(m.group(1))) {
                    sb.append(m.group()).append('\n');
                }
            }
        }
        reply(ex, sb.append("</props>\n").toString().getBytes(StandardCharsets.UTF_8), file.lastModified());
    }

    /** Answers body with Last-Modified, honouring "Range: bytes=N-" (206, or 416 past the end) and If-Modified-Since (304). */
    private static void reply(HttpExchange ex, byte[] body, long modified) throws IOException {
        long seconds = modified / 1000;
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(seconds)));
        String range = ex.getRequestHeaders().getFirst("Range");
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length) {
                ex.sendResponseHeaders(416, -1); // Content-Length: 0
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(ex, 206, Arrays.copyOfRange(body, from, body.length));
        } else if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= seconds) {
            ex.sendResponseHeaders(304, -1);
        } else {
            send(ex, 200, body);
        }
    }

    /** A 500 whose body is the one-line XML error the app parses. */
    private static void error(HttpExchange ex, String root, String content) throws IOException {
        send(ex, 500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + content + "</" + root + ">");
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(TreeMap<String, byte[]> entries, long time) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(time);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A file's bytes; in .xml and .html files "@SERVER@" becomes the address the request used. */
    private static byte[] read(File file, String host) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".xml") || file.getName().endsWith(".html")) {
            return new String(bytes, StandardCharsets.UTF_8).replace("@SERVER@", host).getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    /** The file or folder at a relative path in the sample folder, or null if the path leaves it. */
    private File inData(String relative) throws IOException {
        File file = new File(data, relative).getCanonicalFile();
        return file.toPath().startsWith(data.toPath()) ? file : null;
    }

    /** Relative paths ('/'-separated, sorted) of the files under a folder. */
    private static List<String> files(File folder) throws IOException {
        Path root = folder.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The newest modification time of the files under a folder (or of a file). */
    private static long newest(File file) throws IOException {
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified()).max().orElse(0L);
        }
    }

    private static List<File> list(File folder) {
        File[] files = folder.listFiles(File::isDirectory);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private static List<Element> elements(NodeList nodes) {
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Date utc(String date) {
        return Date.from(java.time.LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
