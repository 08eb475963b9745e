// Stand-in for the servers the app names: the demo API (demo-api.example, HttpManager codes 1..18 and
// the files it hands out), the VRS routers (store-api.example, partner-api.example, store-report.example),
// the time service (time-service.example) and the reachability page (www.maker.example). One process on
// 127.0.0.1 that the app's fixed https URLs reach through the JVM's https.proxyHost/https.proxyPort: it
// answers CONNECT, serves TLS on the tunnel with a self-signed certificate for all those hosts (made at
// start with keytool; the run trusts it through javax.net.ssl.trustStore), then plain HTTP/1.1, one
// request per connection. The demo API reads and answers through the shared AES codec (AesCodec), like
// VivoSecurityCipher; the others speak plain JSON. Its data lives in the public static fields below.
package standin;

import com.vivo.security.AesCodec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandInServer {

    public static final String[] HOSTS = {"demo-api.example", "store-api.example", "partner-api.example",
            "store-report.example", "time-service.example", "www.maker.example"};
    private static final String STORE_PASSWORD = "standin";
    /** JVM-wide, so every class loader (each Robolectric sandbox) reuses the one certificate the run trusts. */
    private static final String KEYSTORE_PROPERTY = "standin.keystore";

    // ---- what the servers keep (tests read and set these; reset() restores the start state) ----
    /** Report password that verify (code 1) checks. */
    public static volatile String password;
    /** Store registration per imei, saved by machine/save (codes 6, 7, 12), answered by machine/info (10). */
    public static final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** Known places: {province, provFirstWord, city, cityFirstWord, zone, zoneFirstWord}. */
    public static final List<String[]> places = Collections.synchronizedList(new ArrayList<>());
    /** FAQ items {question, answer} (code 11). */
    public static volatile JSONArray faq;
    /** Download offers, "apk/" + product (codes 13, 14) or "video/" + product (15): {version, url, allowDownloadTimes}. */
    public static final Map<String, JSONObject> offers = new ConcurrentHashMap<>();
    /** Success reports received per endpoint kind and product ("apk/" + product or "video/" + product). */
    public static final Map<String, Integer> downloadCounts = new ConcurrentHashMap<>();
    /** Parameters of each usage report (code 9) and each download success report (16, 17, 18; with "path"). */
    public static final List<JSONObject> useReports = Collections.synchronizedList(new ArrayList<>());
    public static final List<JSONObject> successReports = Collections.synchronizedList(new ArrayList<>());
    /** The VRS account, its shops {dealerId, dealerName, address}, and each trajectory record received. */
    public static volatile String vrsUser;
    public static volatile String vrsPassword;
    public static volatile JSONArray vrsShops;
    public static final List<JSONObject> trajectories = Collections.synchronizedList(new ArrayList<>());
    /** Every request: {host, method, path, body (as received), params (demo API, decrypted)}. */
    public static final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** Added to the time service's clock. */
    public static volatile long timeOffset;
    /** Demo API path (e.g. "/v3/machine/save/") -> non-zero code answered there instead of doing the work. */
    public static final Map<String, Integer> errorCodes = new ConcurrentHashMap<>();
    /** Path (any host) -> HTTP status answered there instead of 200. */
    public static final Map<String, Integer> httpStatus = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static {
        reset();
    }

    public static synchronized void reset() {
        password = "20240101";
        registrations.clear();
        places.clear();
        places.add(new String[]{"广东省", "G", "深圳市", "S", "南山区", "N"});
        places.add(new String[]{"广东省", "G", "深圳市", "S", "福田区", "F"});
        places.add(new String[]{"广东省", "G", "广州市", "G", "天河区", "T"});
        places.add(new String[]{"北京市", "B", "北京市", "B", "海淀区", "H"});
        places.add(new String[]{"北京市", "B", "北京市", "B", "朝阳区", "C"});
        faq = new JSONArray()
                .put(item("question", "##演示视频##不播放怎么办？", "answer", "确认已联网，在@@门店信息@@中检查上报状态。"))
                .put(item("question", "如何关闭体验模式？", "answer", "在详情页关闭##体验模式##开关，手机会@@自动重启@@。"));
        offers.clear();
        downloadCounts.clear();
        useReports.clear();
        successReports.clear();
        vrsUser = "shop01";
        vrsPassword = "vrs123";
        vrsShops = new JSONArray()
                .put(item("dealerId", "D1001", "dealerName", "南山体验店", "address", "深圳市南山区科技园"))
                .put(item("dealerId", "D1002", "dealerName", "福田体验店", "address", "深圳市福田区华强北"));
        trajectories.clear();
        requests.clear();
        timeOffset = 0;
        errorCodes.clear();
        httpStatus.clear();
        files.clear();
    }

    /** Serves bytes at https://demo-api.example + path (path starts with "/"). */
    public static void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /**
     * Offers a download: kind "apk" (codes 13, 14) or "video" (15), for the product the app sends; the
     * bytes are served at the returned URL. allowDownloadTimes -1 means no limit.
     */
    public static String offer(String kind, String product, int version, int allowDownloadTimes, byte[] bytes) {
        String path = "/files/" + kind + "/" + product + "/" + version + (kind.equals("apk") ? "/app.apk" : "/video.zip");
        putFile(path, bytes);
        String url = "https://demo-api.example" + path;
        offers.put(kind + "/" + product, item("version", String.valueOf(version), "url", url, "allowDownloadTimes", allowDownloadTimes));
        return url;
    }

    // ---- the server ----
    private final ServerSocket serverSocket;
    private final Thread acceptThread = new Thread(this::acceptLoop, "standin-accept");
    private final SSLContext sslContext;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-conn");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(int port) throws Exception {
        String keyStore = keyStorePath();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with a daemon accept thread. */
    public static StandInServer start(int port) {
        StandInServer server;
        try {
            server = new StandInServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server on port " + port, e);
        }
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Closes the port (once this returns, connections to it are refused) and ends open exchanges. */
    public void stop() {
        try {
            serverSocket.close();
            acceptThread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        pool.shutdownNow();
    }

    public static String trustStorePath() {
        return new File(new File(keyStorePath()).getParentFile(), "trust.p12").getAbsolutePath();
    }

    public static String trustStorePassword() {
        return STORE_PASSWORD;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        System.out.println("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.port()
                + " -Djavax.net.ssl.trustStore=" + trustStorePath()
                + " -Djavax.net.ssl.trustStorePassword=" + trustStorePassword());
        new CountDownLatch(1).await();
    }

    /** Makes (once per JVM) a key store with a self-signed certificate for all HOSTS, and a trust store holding it. */
    private static String keyStorePath() {
        synchronized (System.getProperties()) { // one lock for every class loader in the JVM
            String path = System.getProperty(KEYSTORE_PROPERTY);
            if (path != null && new File(path).isFile()) {
                return path;
            }
            return makeKeyStore();
        }
    }

    private static String makeKeyStore() {
        try {
            File dir = Files.createTempDirectory("standin-tls").toFile();
            File keyStore = new File(dir, "server.p12");
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String host : HOSTS) {
                san.append(",dns:").append(host);
            }
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", ks.getCertificate("standin"));
            try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            for (File f : new File[]{dir, keyStore, new File(dir, "trust.p12")}) {
                f.deleteOnExit(); // run in reverse order at exit: the files, then their folder
            }
            System.setProperty(KEYSTORE_PROPERTY, keyStore.getAbsolutePath());
            return keyStore.getAbsolutePath();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in key store", e);
        }
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
                continue;
            }
            try {
                if (serverSocket.isClosed()) {
                    throw new IOException("stopped");
                }
                pool.execute(() -> serve(socket));
            } catch (Exception e) {
                // accepted while stopping: refuse it rather than leave the client waiting
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** A CONNECT is tunnelled into TLS; otherwise the request is answered in plain HTTP (absolute or Host form). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            List<String> head = readHead(s.getInputStream());
            if (head == null) {
                return;
            }
            String[] line = head.get(0).split(" ");
            if ("CONNECT".equals(line[0])) {
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = line[1].split(":")[0];
                // TLS ends here, under a certificate naming every host in HOSTS, and this process
                // answers the request inside; a real CONNECT proxy would instead relay the
                // tunnel's bytes to the named host.
                try (SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                    tls.setUseClientMode(false);
                    List<String> inner = readHead(tls.getInputStream());
                    if (inner != null) {
                        handle(host, inner, tls.getInputStream(), tls.getOutputStream());
                    }
                }
            } else {
                String host = header(head, "host").split(":")[0];
                if (line[1].startsWith("http://")) {
                    String rest = line[1].substring(7);
                    int slash = rest.indexOf('/');
                    host = (slash < 0 ? rest : rest.substring(0, slash)).split(":")[0];
                    head.set(0, line[0] + " " + (slash < 0 ? "/" : rest.substring(slash)) + " HTTP/1.1");
                }
                handle(host, head, s.getInputStream(), s.getOutputStream());
            }
        } catch (Exception e) {
            // a broken or refused connection ends only this exchange
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            byte[] a = buf.toByteArray();
            int n = a.length;
            if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') {
                List<String> lines = new ArrayList<>();
                for (String l : new String(a, 0, n - 4, StandardCharsets.UTF_8).split("\r\n")) {
                    lines.add(l);
                }
                return lines;
            }
        }
        return null;
    }

    private static String header(List<String> head, String name) {
        for (int i = 1; i < head.size(); i++) {
            int c = head.get(i).indexOf(':');
            if (c > 0 && head.get(i).substring(0, c).trim().equalsIgnoreCase(name)) {
                return head.get(i).substring(c + 1).trim();
            }
        }
        return "";
    }

    private void handle(String host, List<String> head, InputStream in, OutputStream out) throws IOException {
        String[] line = head.get(0).split(" ");
        String length = header(head, "content-length");
        byte[] body = length.isEmpty() ? new byte[0] : in.readNBytes(Integer.parseInt(length));
        String target = line[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject record = item("host", host, "method", line[0], "path", path, "body", text);
        requests.add(record);

        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            Integer forced = httpStatus.get(path);
            if (forced != null) {
                status = forced;
                answer = new byte[0];
            } else if ("demo-api.example".equals(host) && path.startsWith("/files/")) {
                answer = files.get(path);
                type = "application/octet-stream";
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else if ("demo-api.example".equals(host)) {
                Map<String, String> params = form(query);
                params.putAll(form(text));
                if (params.containsKey(AesCodec.PARAM)) {
                    String sealed = params.remove(AesCodec.PARAM);
                    params.putAll(form(AesCodec.decrypt(sealed)));
                }
                record.put("params", new JSONObject(params));
                JSONObject reply = demoApi(path, params);
                if (reply == null) {
                    status = 404;
                    answer = new byte[0];
                } else {
                    answer = AesCodec.encrypt(reply.toString()).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                }
            } else if ("time-service.example".equals(host)) {
                answer = item("code", 0, "data", item("time", System.currentTimeMillis() + timeOffset)).toString().getBytes(StandardCharsets.UTF_8);
            } else if ("www.maker.example".equals(host)) {
                answer = "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (host.equals("store-api.example") || host.equals("partner-api.example") || host.equals("store-report.example")) {
                answer = vrs(text).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = new byte[0];
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    /** The demo API: {"code":0,"data":...} per endpoint, or null for an unknown path. */
    private static JSONObject demoApi(String path, Map<String, String> p) throws Exception {
        Integer error = errorCodes.get(path);
        if (error != null) {
            return item("code", error, "msg", "error " + error);
        }
        Object data;
        switch (path) {
            case "/v3/verify/":
                data = password.equals(p.get("password"));
                break;
            case "/v2/store/provinces/":
                data = placeList(0, null, null);
                break;
            case "/v2/store/cities/":
                data = placeList(2, p.get("province"), null);
                break;
            case "/v2/store/zones/":
                data = placeList(4, p.get("province"), p.get("city"));
                break;
            case "/v2/store/exist/":
                data = placeKnown(p.get("province"), p.get("city"), p.get("zone"));
                break;
            case "/v3/machine/save/":
                data = save(p);
                break;
            case "/v3/machine/useInfo/":
                useReports.add(new JSONObject(p));
                data = true;
                break;
            case "/v3/machine/info/":
                JSONObject registration = registrations.get(String.valueOf(p.get("imei")));
                data = registration == null ? new JSONObject() : new JSONObject(registration.toString());
                break;
            case "/v2/faq/info/":
                data = faq;
                break;
            case "/v3/apk/download/info/":
                data = downloadInfo("apk/" + p.get("product"));
                break;
            case "/v3/video/download/info/":
                data = downloadInfo("video/" + p.get("product"));
                break;
            case "/v3/apk/success/":
            case "/v3/video/success/":
                JSONObject report = new JSONObject(p).put("path", path);
                successReports.add(report);
                downloadCounts.merge((path.startsWith("/v3/apk") ? "apk/" : "video/") + p.get("product"), 1, Integer::sum);
                data = true;
                break;
            default:
                return null;
        }
        return item("code", 0, "data", data);
    }

    /** Distinct entries of one level (0 province, 2 city, 4 zone) under the given parents. */
    private static JSONArray placeList(int level, String province, String city) {
        String[] keys = {"province", "provFirstWord", "city", "cityFirstWord", "zone", "zoneFirstWord"};
        Set<String> seen = new LinkedHashSet<>();
        JSONArray list = new JSONArray();
        synchronized (places) {
            for (String[] row : places) {
                if ((province != null && !row[0].equals(province)) || (city != null && !row[2].equals(city))
                        || (level > 0 && province == null) || (level > 2 && city == null) || !seen.add(row[level])) {
                    continue;
                }
                list.put(item(keys[level], row[level], keys[level + 1], row[level + 1]));
            }
        }
        return list;
    }

    private static boolean placeKnown(String province, String city, String zone) {
        synchronized (places) {
            for (String[] row : places) {
                if (row[0].equals(province) && row[2].equals(city) && row[4].equals(zone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** machine/save: the sent fields over what is kept for the imei; registerTime set the first time. */
    private static JSONObject save(Map<String, String> p) throws Exception {
        String imei = String.valueOf(p.get("imei"));
        synchronized (registrations) {
            JSONObject kept = registrations.get(imei);
            JSONObject reg = kept == null ? item("registerTime", System.currentTimeMillis(), "status", 1, "source", 1) : kept;
            for (Map.Entry<String, String> e : p.entrySet()) {
                boolean number = e.getKey().matches("storeType|clientStatus|useage|status|source") && e.getValue().matches("-?\\d+");
                reg.put(e.getKey(), number ? (Object) Integer.parseInt(e.getValue()) : e.getValue());
            }
            registrations.put(imei, reg);
            return new JSONObject(reg.toString());
        }
    }

    /** version, url, allowDownloadTimes as offered (nothing offered: version "0" and no url), curDownloadTimes as reported. */
    private static JSONObject downloadInfo(String key) throws Exception {
        JSONObject offer = offers.get(key);
        JSONObject info = offer == null ? item("version", "0", "url", "", "allowDownloadTimes", -1) : new JSONObject(offer.toString());
        return info.put("curDownloadTimes", downloadCounts.getOrDefault(key, 0));
    }

    /** The VRS router: login with the kept account, trajectory records stored. */
    private static JSONObject vrs(String body) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception e) {
            return item("errorMsg", "程序异常");
        }
        switch (request.optString("method")) {
            case "cloud.user.user.appuser.login":
                if (vrsUser.equals(request.optString("userName")) && md5(vrsPassword).equals(request.optString("password"))) {
                    return item("errorMsg", "成功", "userSessionId", UUID.randomUUID().toString(), "objectResult", vrsShops);
                }
                return item("errorMsg", "用户名或密码错误");
            case "cloud.data.emomachine.trajectory.add":
                trajectories.add(request);
                return item("errorMsg", "成功");
            default:
                return item("errorMsg", "未知的方法");
        }
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JSONObject item(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
