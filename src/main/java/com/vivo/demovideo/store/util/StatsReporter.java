/*
 * Stores a store login account and a host choice in system settings, and posts signed JSON
 * requests for login and device-data collection. Login and collection both run on the application
 * executor. doLogin tries the default host first, falls back to the alternate host, records which
 * one worked with setWebHost (1 or 2), and posts a Result on the EventBus. doCollectData reads
 * that host choice, the shop id and the username to pick its URL and signing keys, so it depends
 * on an earlier login. Both requests go through postRequest, and account strings pass through the
 * cipher on every write and read.
 */
package com.vivo.demovideo.store.util;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.demovideo.store.DemoVideoApplication;
import com.vivo.security.VivoSecurityCipher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide singleton. Its only in-memory state is the cipher and rouseLogo; everything else is
 * read from system settings on each call, so it survives process restarts.
 */
public class StatsReporter {

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private static volatile StatsReporter instance = null;

    private VivoSecurityCipher cipher = null;
    /**
     * Kept only in memory and not persisted, so it returns to "0" when the process restarts. It is
     * copied unchanged into every collect body.
     */
    private String rouseLogo = "0";
    /**
     * One formatter is shared by both request builders. Each request puts the same formatted
     * timestamp into its sign and into the URL's timestamp parameter.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * code is 2 when postRequest failed and 1 when it got HTTP 200 and read the body. doLogin sets
     * type to 1 before posting, so EventBus subscribers can tell login results apart.
     */
    public static class Result {
        public int type = 0; //  1-login
        public int code = 0;
        public String body = "";
    }

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both
     * passed the first test from building two instances.
     */
    public static StatsReporter getInstance() {
        if (instance == null) {
            synchronized (StatsReporter.class) {
                if (instance == null) {
                    instance = new StatsReporter(DemoVideoApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private StatsReporter(final Context context) {
        // Every encryptString and decryptString call goes through this cipher, so all encrypted
        // settings depend on this context.
        cipher = new VivoSecurityCipher(context);
    }

    public void setRouseLogo(String logo) {
        StoreLogger.logDebug("VrsManager", "setRouseLogo value = " + logo);
        rouseLogo = logo;
    }

    public void setLoginFlag(String flag) {
        // Stored in plain text as "Y" or "N", unlike the account strings below.
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_login", flag);
    }

    public String getLoginFlag() {
        // An unset flag reads as "N", so a fresh device counts as logged out.
        return DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_login", "N");
    }

    public boolean isLoggedIn() {
        String flag = DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_login", "N");
        // Only the exact string "Y" counts as logged in.
        return "Y".equals(flag);
    }

    public void setUsername(String s) {
        // If encryption throws, encryptString returns "" and that empty string is what gets
        // stored.
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_username", encryptString(s));
    }

    public String getUsername() {
        // Returns "" when the setting is unset or decryption fails, so callers cannot tell a
        // missing value from a failed one.
        return decryptString(DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_username", ""));
    }

    public void setPassword(String s) {
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_password", encryptString(s));
    }

    public String getPassword() {
        return decryptString(DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_password", ""));
    }

    public void setUserSessionId(String s) {
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_user_session_id", encryptString(s));
    }

    public void setShopInfo(String s) {
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_info", encryptString(s));
    }

    public String getShopInfo() {
        return decryptString(DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_info", ""));
    }

    public void setShopId(String s) {
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_id", encryptString(s));
    }

    public String getShopId() {
        return decryptString(DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_id", ""));
    }

    public void setShopName(String s) {
        DeviceUtil.setSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_name", encryptString(s));
    }

    public String getShopName() {
        return decryptString(DeviceUtil.getSettingsSystemString(DemoVideoApplication.getInstance(), "demo_app_vrs_shop_name", ""));
    }

    public void setWebHost(int i) {
        // 1 means the default host, 2 the alternate host, and -1 (also the unset default) means no
        // login has chosen one yet.
        DeviceUtil.setSettingsSystemInt(DemoVideoApplication.getInstance(), "demo_app_vrs_web_host", i);
    }

    public int getWebHost() {
        return DeviceUtil.getSettingsSystemInt(DemoVideoApplication.getInstance(), "demo_app_vrs_web_host", -1);
    }

    /**
     * Only webHost 2 selects the alternate host; 1 and -1 both fall through to the default host.
     * type 3 selects the collect endpoint and any other type selects the router. Example: webHost
     * 2 with type 3 gives the alternate stats URL, while webHost -1 with type 0 gives the default
     * router URL.
     */
    public String getVrsUrl(int type) {
        int webHost = DeviceUtil.getSettingsSystemInt(DemoVideoApplication.getInstance(), "demo_app_vrs_web_host", -1);
        if (webHost == 2) {
            return type == 3 ? "https://partner-api.example/router?appKey=YOUR_PARTNER_STATS_APP_KEY&format=json&version=1.0" : "https://partner-api.example/router?appKey=YOUR_PARTNER_APP_KEY&format=json&version=1.0";
        } else {
            return type == 3 ? "https://store-report.example/report/machineServlet?appKey=YOUR_STATS_APP_KEY&format=json&version=1.0" : "https://store-api.example/router?appKey=YOUR_STORE_APP_KEY&format=json&version=1.0";
        }
    }

    /**
     * Writes the same values a failed login does and also clears the shop fields. The cleared
     * strings are stored as encrypted empty strings, not removed.
     */
    public void reset() {
        setLoginFlag("N");
        setWebHost(-1);
        setUsername("");
        setPassword("");
        setUserSessionId("");
        setShopInfo("");
        setShopId("");
        setShopName("");
    }

    /**
     * Asynchronously login
     */
    public void loginAsync(final String userName, final String password) {
        // Runs off the caller's thread. The result arrives only as an EventBus post, because
        // nothing is returned. The arguments are passed to doLogin in reversed order (password
        // first).
        DemoVideoApplication.getInstance().getExecutor().execute(() -> doLogin(password, userName));
    }

    private void doLogin(final String password, final String userName) {
        // md5Hex returns "" for an empty password, so the body then carries an empty password
        // field.
        String passwordMd5 = md5Hex(password);
        String appSecret = "YOUR_STORE_APP_SECRET";
        // userName goes through JSONObject.quote, which escapes quotes and backslashes. The MD5
        // hex needs no escaping.
        String requestBody = "{\"method\":\"cloud.user.user.appuser.login\",\"password\":\"" +
                passwordMd5 + "\",\"userName\":" + JSONObject.quote(userName) +"}";
        String timestamp = dateFormat.format(new Date());
        String appKey = "YOUR_STORE_APP_KEY";
        String formatJson = "json";
        String version = "1.0";
        // The parameter name and the body are joined with no separator. The sign string is key and
        // secret, then name-value pairs in the order appKey, format, param_json, timestamp,
        // version, then secret and key again.
        String paramJson = "param_json" + requestBody;

        // the sign is the SHA-1 of the app key, secret and request parameters
        String appValue = appKey
                + appSecret
                + "appKey" + appKey
                + "format" + formatJson
                + paramJson
                + "timestamp" + timestamp
                + "version" + version
                + appSecret
                + appKey;

        // Same layout with the alternate host's key and secret. It is built up front so that both
        // hosts' signs use the single timestamp taken above.
        String appValueBailing = "YOUR_PARTNER_APP_KEYYOUR_PARTNER_APP_SECRETappKeyYOUR_PARTNER_APP_KEYformatjson" +
                paramJson +
                "timestamp" + timestamp +
                "version" + version +
                "YOUR_PARTNER_APP_SECRETYOUR_PARTNER_APP_KEY";

        StoreLogger.logInfo("VrsManager", "timestamp = " + timestamp);

        // The timestamp is URL-encoded because it holds a space and colons (space becomes "+", ":"
        // becomes "%3A"). sha1Upper already returns upper case, so toUpperCase changes nothing.
        String params = "&timestamp=" + urlEncode(timestamp) + "&sign=" + sha1Upper(appValue).toUpperCase();
        String paramsBailing = "&timestamp=" + urlEncode(timestamp) + "&sign=" + sha1Upper(appValueBailing).toUpperCase();

        Result result = postRequest("https://store-api.example/router?appKey=YOUR_STORE_APP_KEY&format=json&version=1.0" + params, requestBody);

        // code 2 means the default host gave no HTTP 200 (timeout, exception or other status).
        if (result.code == 2) {
            // default host failed: log in on the alternate host, store the account on success, clear it otherwise
            result = postRequest("https://partner-api.example/router?appKey=YOUR_PARTNER_APP_KEY&format=json&version=1.0" + paramsBailing, requestBody);
            String errorMsg = JsonUtils.getStringFromJson(result.body, "errorMsg");
            // Calling equalsIgnoreCase on the literal gives false, not an exception, when errorMsg
            // is null.
            if ("成功".equalsIgnoreCase(errorMsg)) {
                // On success the plain password is stored, encrypted through setPassword. webHost
                // 2 sends later collect calls to the alternate host.
                setLoginFlag("Y");
                setWebHost(2);
                setUsername(userName);
                setPassword(password);
                setUserSessionId(JsonUtils.getStringFromJson(result.body, "userSessionId"));
            } else {
                setLoginFlag("N");
                setWebHost(-1);
                setUsername("");
                setPassword("");
                setUserSessionId("");
            }
        } else {
            String errorMsg = JsonUtils.getStringFromJson(result.body, "errorMsg");
            // HTTP 200 arrived, but the body lacks the success message, so the same request is
            // retried on the alternate host.
            if (!errorMsg.equalsIgnoreCase("成功")) {
                result = postRequest("https://partner-api.example/router?appKey=YOUR_PARTNER_APP_KEY&format=json&version=1.0" + paramsBailing, requestBody);

                errorMsg = JsonUtils.getStringFromJson(result.body, "errorMsg");
                if ("成功".equalsIgnoreCase(errorMsg)) {
                    setLoginFlag("Y");
                    setWebHost(2);
                    setUsername(userName);
                    setPassword(password);
                    setUserSessionId(JsonUtils.getStringFromJson(result.body, "userSessionId"));
                } else {
                    setLoginFlag("N");
                    setWebHost(-1);
                    setUsername("");
                    setPassword("");
                    setUserSessionId("");
                }
            } else {
                // Success on the first try: webHost 1 keeps later collect calls on the default
                // host.
                setLoginFlag("Y");
                setWebHost(1);
                setUsername(userName);
                setPassword(password);
                setUserSessionId(JsonUtils.getStringFromJson(result.body, "userSessionId"));
            }
        }

        // The result posted is from the last request made, so after a fallback subscribers see the
        // alternate host's code and body.
        result.type = 1;
        EventBus.getDefault().post(result);
    }

    /**
     * Asynchronously upload VRS information
     */
    public void collectAsync() {
        // Runs off the caller's thread. The outcome is reported only through logs and VcodeUtils,
        // never back to the caller.
        DemoVideoApplication.getInstance().getExecutor().execute(() -> doCollectData());
    }

    private void doCollectData() {
        // The URL comes from the stored webHost. Before any login it is -1, so the default host's
        // collect URL is used.
        String url = getVrsUrl(3);
        String timeStartTime = dateFormat.format(new Date());
        // Shop id and username are decrypted from settings and are "" when unset. rouseLogo is
        // whatever setRouseLogo last set, or "0".
        String requestBody = "{\"method\":\"cloud.data.emomachine.trajectory.add\",\"langCode\":\"zh_CN\",\"trajectoryTime\":\"" +
                timeStartTime + "\",\"dealerId\":\"" + getShopId() + "\",\"usersId\":\"" + getUsername() +
                "\",\"imei\":\"" + DeviceUtil.getDeviceImei(DemoVideoApplication.getInstance()) +
                "\",\"mobileType\":\"" + DeviceUtil.getPhoneModel() +
                "\",\"prototypeLogo\":\"" + (DemoUtil.isDemoMode() ? "Y" : "N") +
                "\",\"loginLogo\":\"" + getLoginFlag() +
                "\",\"rouseLogo\":\"" + rouseLogo +
                "\",\"requestChannel\":\"" + "APP" + "\"}";
        String appValue = "";

        // A second timestamp, taken separately from trajectoryTime. The sign and URL parameter use
        // this one, so the two values can differ across a second boundary.
        String timestamp = dateFormat.format(new Date());
        // Matches the test in getVrsUrl, so the signing keys always belong to the host the URL
        // points to.
        if (getWebHost() == 2) {
            // alternate host
            String appKey = "YOUR_PARTNER_STATS_APP_KEY";
            String appSecret = "YOUR_PARTNER_STATS_APP_SECRET";
            String formatJson = "json";
            String version = "1.0";
            String paramJson = "param_json" + requestBody;

            appValue = appKey
                    + appSecret
                    + "appKey" + appKey
                    + "format" + formatJson
                    + paramJson
                    + "timestamp" + timestamp
                    + "version" + version
                    + appSecret
                    + appKey;
        } else {
            // default host
            String appKey = "YOUR_STATS_APP_KEY";
            String appSecret = "YOUR_STATS_APP_SECRET";
            String formatJson = "json";
            String version = "1.0";
            String paramJson = "param_json" + requestBody;

            appValue = appKey
                    + appSecret
                    + "appKey" + appKey
                    + "format" + formatJson
                    + paramJson
                    + "timestamp" + timestamp
                    + "version" + version
                    + appSecret
                    + appKey;
        }

        StoreLogger.logInfo("VrsManager", "timestamp = " + timestamp);

        // Same sign formula as doLogin, over this branch's key and secret.
        String params = "&timestamp=" + urlEncode(timestamp) + "&sign=" + sha1Upper(appValue).toUpperCase();

        // 2\ post request upload collect data
        Result result = postRequest(url + params, requestBody);
        String errorMsg = JsonUtils.getStringFromJson(result.body, "errorMsg");
        // Status "1" needs both HTTP 200 and the success message. A network failure and a
        // server-side rejection both report status "0".
        if (result.code == 1) {
            // if success
            if ("成功".equalsIgnoreCase(errorMsg)) {
                StoreLogger.logInfo("VrsManager", "vrs post collect data success!");
                VcodeUtils.vcodeSingleWith2Param("00006|098",
                                "status", "1",
                                "id", DeviceUtil.getDeviceImei(DemoVideoApplication.getInstance()));
            } else {
                StoreLogger.logInfo("VrsManager", "vrs post collect data failed!");
                VcodeUtils.vcodeSingleWith2Param("00006|098",
                        "status", "0",
                        "id", DeviceUtil.getDeviceImei(DemoVideoApplication.getInstance()));
            }
        } else {
            StoreLogger.logInfo("VrsManager", "vrs post collect data failed!");
            VcodeUtils.vcodeSingleWith2Param("00006|098",
                    "status", "0",
                    "id", DeviceUtil.getDeviceImei(DemoVideoApplication.getInstance()));
        }
    }

    /**
     * Returns "" if encoding throws, and the timestamp parameter is then sent empty.
     */
    private String urlEncode(String value) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }


    /**
     * Returns 32 lowercase hex characters, or "" for null or empty input. getBytes uses the
     * platform default charset.
     */
    private  String md5Hex(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(data.getBytes());
            String md5 = "";
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // Masking with 0xFF stops negative bytes from sign-extending. Byte -1 gives "ff"
                // rather than "ffffffff", and byte 10 gives "a", which is padded to "0a".
                String value = Integer.toHexString(b & 0xFF);
                if (value.length() == 1) {
                    value = "0" + value;
                }
                sb.append(value);
            }
            md5 = sb.toString();
            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * The result starts as code 2 with an empty body. Any exception or non-200 status leaves it
     * that way, so callers only need to check code. The outer catch handles failures before the
     * inner try, such as a null requestBody failing at length().
     */
    private Result postRequest(String postUrl, String requestBody) {

        Result result = new Result();
        result.code = 2;
        result.body = "";
        try {
            StoreLogger.logDebug("VrsManager", "postUrl = " + postUrl);
            StoreLogger.logDebug("VrsManager", "questBody length = " + requestBody.length());

            byte data[] = requestBody.getBytes();
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(postUrl);
                conn = (HttpURLConnection) url.openConnection();
                // 15 seconds each for connect and read. One call can take about 30 seconds, and a
                // login with a fallback makes two calls.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("connection", "close");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "text/plain");
                // The length is the encoded byte count, not the character count, so it stays
                // correct when the body holds multibyte characters.
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));

                out = conn.getOutputStream();
                out.write(data);
                out.flush();

                int statusCode = conn.getResponseCode();
                StoreLogger.logDebug("VrsManager", "post response = " + statusCode);
                // Only 200 reads the body. If readStream throws, the catch below runs before code
                // is set, so the result stays at code 2 with an empty body.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    result.body = readStream(in);
                    result.code = 1;
                }

            } catch (Exception e) {
                StoreLogger.logErrorWithThrowable("VrsManager", "error = " + e.toString(), e);
            } finally {
                // Both streams are closed in finally before disconnect, and each close is guarded
                // so that one failure does not skip the rest.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        StoreLogger.logErrorWithThrowable("VrsManager", "error = " + e.toString(), e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        StoreLogger.logErrorWithThrowable("VrsManager", "error = " + e.toString(), e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            StoreLogger.logErrorWithThrowable("VrsManager", "error = " + e.toString(), e);
        }

        return result;
    }

    /**
     * 读取网络请求的数据
     */
    public static String readStream(InputStream inputStream) {
        // Reads 1024-byte chunks until read returns -1, collecting them in memory. An IOException
        // is rethrown, so a truncated body never reaches the caller as a result.
        String result = "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        /*
         * 不断读取请求回来的inputStream,读到-1的时候表示读完了
         */
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            StoreLogger.logInfo("VrsManager", "dealResponseResult e = " + e.toString());
            // A body cut short is a failed request, not a shorter answer.
            throw new UncheckedIOException(e);
        }
        /*
         * 取读出来的数据转换为string数据类型
         */
        result = bos.toString();
        StoreLogger.logInfo("VrsManager", "resultData length = " + result.length());
        return result;
    }

    /**
     * sha1 Upper，and output string
     */
    private static String sha1Upper(String original) {
        // Returns 40 uppercase hex characters, each byte masked and zero-padded as in md5Hex, or
        // "" if hashing throws.
        String encrypted = "";
        try {
            byte byteArray[] = original.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digestByte = md.digest(byteArray);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < digestByte.length; i++) {
                String temp = Integer.toHexString(digestByte[i] & 0xff);
                if (temp.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(temp.toUpperCase());
            }
            encrypted = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Returns "" when the cipher throws, so a failed encryption is stored as an empty string.
     */
    public String encryptString(String s) {
        String encrypted = "";
        try {
            encrypted = cipher.aesEncryptString(s);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("VrsManager", "decodeString error = " + e.toString(), e);
        }
        return encrypted;
    }

    /**
     * Returns "" when the cipher throws, including for values that were never stored encrypted.
     */
    public String decryptString(String s) {
        String decrypted = "";
        try {
            decrypted = cipher.aesDecryptString(s);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("VrsManager", "decodeString error = " + e.toString(), e);
        }
        return decrypted;
    }
}
