/*
 * Queues encrypted form requests to a fixed set of endpoints chosen by a request code and runs
 * them on a small shared thread pool. Each outcome is reported through the main looper to a
 * callback registered for the request type. postData checks debounce, network and duplicates,
 * posts a delayed wait message, encrypts the URL and parameters and hands a RequestTask to the
 * executor. The task posts an error or result message, and dispatchMessage splits its what back
 * into type and code, clears the pending entry and calls the callback. The pending list and
 * callback map are shared by the caller's thread, pool workers and the handler.
 */
package com.vivo.demovideo.store.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.demovideo.store.StaticHandler;
import com.vivo.demovideo.store.util.StoreLogger;
import com.vivo.security.VivoSecurityCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpManager {

    /**
     * Outcomes arrive by code, with the type removed. onWait fires when a request is still pending
     * one second after queueing. onError gets 1 when no network is active, 2 when a timeout or
     * unknown host occurs and the reachability probe also fails, 3 for other failures or an
     * unknown code, and 4 when the same type and code is already pending. onSuccess gets the
     * decrypted response parsed as JSON.
     */
    public interface HttpCallback {
        void onError(int code, int err_code);

        void onWait(int code);

        void onSuccess(int code, JSONObject response);
    }

    /**
     * Type and code identify the task in the pending list; unregisterCallback sets cancelled so a
     * running task skips posting its outcome.
     */
    public class RequestTask {
        private int type = 0;
        private boolean cancelled = false;
        private Map<String, String> params = new HashMap<String, String>();
        private String url = "";
        private int code = 0;
        private String method;

        RequestTask(int type, int code, Map<String, String> param, String postUrl, String method) {
            this.type = type;
            this.code = code;
            this.params = param;
            this.url = postUrl;
            this.method = method;
        }

        /**
         * Submitted to the executor by postData, so execute runs on a pool worker thread.
         */
        Runnable runnable = () -> execute();

        /**
         * Sends the parameters as a form body with 15-second connect and read timeouts, then turns
         * the outcome into an error or result message unless cancelled.
         */
        private void execute() {
            // Keys go as given and values are URL-encoded, e.g. {id: "a b"} gives "id=a+b"; the
            // byte count also feeds Content-Length.
            byte[] data = encodeParams(params, "utf-8").toString().getBytes();

            HttpURLConnection conn = null;
            OutputStream out = null;
            InputStream is = null;
            try {
                URL postUrl = new URL(url);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod(method);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                conn.setRequestProperty("Connection", "close");
                out = conn.getOutputStream();
                out.write(data);

                int responseCode = conn.getResponseCode();
                StoreLogger.logDebug("HttpManager", "post response = " + responseCode);

                // Only status 200 counts as success; any other status becomes error 3. A body that
                // fails JSON parsing falls to the generic catch, also as error 3.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    String result = readResponse(is);
                    StoreLogger.logDebug("HttpManager", "post result = " + result + " --ok");

                    if (!cancelled)
                        sendResult(type, code, new JSONObject(result));
                } else {
                    if (!cancelled)
                        sendErrorCode(type, code, 3);
                }
            } catch (SocketTimeoutException | UnknownHostException e) {
                // A timeout or unresolved host is split by probing a public site on this worker
                // thread: reachable gives 3, unreachable gives 2. The probe blocks this worker
                // until it ends.
                StoreLogger.logErrorWithThrowable("HttpManager", "err: " + e.toString(), e);
                if (!cancelled) {
                    if (isInternetReachable())
                        sendErrorCode(type, code, 3);
                    else {
                        sendErrorCode(type, code, 2);
                    }
                }
            } catch (Exception e) {
                StoreLogger.logErrorWithThrowable("HttpManager", "err: " + e.toString(), e);
                if (!cancelled)
                    sendErrorCode(type, code, 3);
            } finally {
                // Streams and connection are released on every path, including after an exception.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
    /**
     * Encrypts URLs, parameters and strings and decrypts responses; built from the context in the
     * constructor.
     */
    private VivoSecurityCipher cipher = null;
    private MessageHandler handler = null;
    private ConnectivityManager connectivityManager = null;
    private Context context = null;


    /**
     * Shared by all instances; each constructor replaces it with a new pool, and postData submits
     * to whichever is current.
     */
    private static LoggingThreadPool executor = null;

    public HttpManager(Context context) {
        this.context = context;
        // With one core thread and a queue of 8, tasks run one at a time until the queue fills,
        // then up to 5 threads run. A task beyond 5 running plus 8 queued is rejected, which
        // postData reports as error 3.
        executor = new LoggingThreadPool(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(QUEUE_SIZE_LIMIT));
        cipher = new VivoSecurityCipher(this.context);
        // Messages from the send methods are delivered through this handler, built on the main
        // looper.
        handler = new MessageHandler(this.context, this.context.getMainLooper());
    }

    public class MessageHandler extends StaticHandler<Context> {

        MessageHandler(Context context, Looper loop) {
            super(context, loop);
        }

        @Override
        public void handleMessage(Message msg) {
            HttpManager.this.dispatchMessage(msg);
        }
    }

    /**
     * Splits what into type and code, e.g. what 2015 gives type 2000 and code 15. It then looks up
     * the type's callback and routes by arg1: 1 wait, 2 error with arg2 as the error code, 3
     * success with obj as the JSON. With no callback, the message is dropped and the pending entry
     * stays.
     */
    private void dispatchMessage(Message msg) {
        if (msg != null) {
            StoreLogger.logDebug("HttpManager", "handleMessage what = " + msg.what);

            // what = type + code, where type is a multiple of 1000
            int type = msg.what / 1000 * 1000;
            int code = msg.what % 1000;

            HttpCallback callback = null;
            synchronized (callbacks) {
                callback = callbacks.get(type);
            }

            if (callback == null) return;

            switch (msg.arg1) {
                case 1:
                    callback.onWait(code);
                    break;
                case 2:
                    // Removing the request also drops a queued wait message with the same what, so
                    // onWait cannot follow onError or onSuccess. A duplicate refused with 4 leaves
                    // the pending request it ran into in place.
                    if (msg.arg2 != 4)
                        removeRequest(type, code);
                    callback.onError(code, msg.arg2);
                    break;
                case 3:
                    removeRequest(type, code);
                    callback.onSuccess(code, (JSONObject) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True when no task of this type is in the pending list, whatever its code.
     */
    public boolean isNotPending(int type) {
        for (int i = 0; i < pendingRequests.size(); i++) {
            if (pendingRequests.get(i).type == type)
                return false;
        }
        return true;
    }


    /**
     * A keep-alive of 0 ms ends threads above the core count as soon as they go idle.
     */
    private static final int KEEP_ALIVE_TIME = 0;
    private static final int MAX_POOL_SIZE = 5;
    private static final int CORE_POOL_SIZE = 1;
    private static final int QUEUE_SIZE_LIMIT = 8;

    /**
     * One callback per type, looked up by the type part of a message's what.
     */
    private final Map<Integer, HttpCallback> callbacks = new HashMap<>();
    /**
     * Holds each task from submission until its error or result is dispatched; duplicate checks
     * match on type and code.
     */
    private final List<RequestTask> pendingRequests = new ArrayList<>();
    /**
     * Key and time of the last accepted call, used to drop a repeat within 500 ms.
     */
    private int lastRequestKey = 0;
    private long lastRequestTime = 0;

    /**
     * Steps run in order: debounce, network check, duplicate check, wait message, URL lookup,
     * encryption, submission. Each failing step posts an error and stops, while a debounced call
     * returns with no message at all.
     */
    public void postData(final int type, final int code, final Map<String, String> param) {
        // For the same type+code, a call at 10,300 ms after one accepted at 10,000 is ignored,
        // while one at 10,600 goes through. A dropped call does not move lastRequestTime.
        if (lastRequestKey == (type + code) && lastRequestTime > SystemClock.elapsedRealtime() - 500) {
            return;
        }
        lastRequestKey = type + code;
        lastRequestTime = SystemClock.elapsedRealtime();

        if (!isNetworkAvailable()) {
            sendErrorCode(type, code, 1);
            return;
        } else {
            // A request matching a pending one by type and code is refused with error 4 and not
            // queued again.
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (pendingRequests.get(i).type == type && pendingRequests.get(i).code == code) {
                    sendErrorCode(type, code, 4);
                    return;
                }
            }
            // The wait message is queued before the URL and encryption steps, so any error posted
            // after this removes it if dispatched within a second.
            sendPending(type, code);
        }

        String postUrl = getUrlFor(code);
        // Codes without an endpoint, anything outside 1 to 18, fail here with error 3.
        if (postUrl.equals("")) {
            sendErrorCode(type, code, 3);
            return;
        }

        // An empty map gets a timestamp entry so there is at least one parameter to encrypt and
        // encode; this writes into the caller's map.
        if (param.size() == 0) {
            param.put("timestamp", "" + System.currentTimeMillis());
        }
        try {
            // Encryption runs on the calling thread; a cipher exception lands in the catch as
            // error 3.
            postUrl = cipher.aesEncryptUrl(postUrl);
            StoreLogger.logDebug("HttpManager", "postUrl = " + postUrl);
            StoreLogger.logDebug("HttpManager", "param = " + param);
            Map<String, String> requestParams = cipher.aesEncryptPostParams(param);
            StoreLogger.logDebug("HttpManager", "aesEncryptPostParams = " + requestParams);
            String method = "POST";
            // Codes 1 to 5, 10 and 11 use GET; every other mapped code uses POST.
            if (code == 1
                    || code == 2
                    || code == 3
                    || code == 4
                    || code == 5
                    || code == 10
                    || code == 11) {
                method = "GET";
            }

            RequestTask task = new RequestTask(type, code, requestParams, postUrl, method);
            // The task is listed before submission, so a duplicate arriving meanwhile is refused.
            synchronized (pendingRequests) {
                pendingRequests.add(task);
            }
            // If the pool rejects the task, the catch sends error 3, and dispatching it removes
            // the already-listed task.
            executor.execute(task.runnable);
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("HttpManager", "postData error = " + e.toString(), e);
            sendErrorCode(type, code, 3);
        }
    }

    /**
     * Errors carry arg1 2 and the error code in arg2; all three senders put type + code in what.
     */
    private void sendErrorCode(int type, int code, int err_code) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = type + code;
            msg.arg1 = 2;
            msg.arg2 = err_code;
            handler.sendMessage(msg);
        }
    }

    private void sendResult(int type, int code, JSONObject object) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = type + code;
            msg.arg1 = 3;
            msg.obj = object;
            handler.sendMessage(msg);
        }
    }

    /**
     * Delayed by one second: a request whose outcome is dispatched sooner removes this message, so
     * it produces no onWait.
     */
    private void sendPending(int type, int code) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = type + code;
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Removes only the first matching task, then drops every queued message with this what,
     * including a pending wait.
     */
    private void removeRequest(int type, int code) {
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (pendingRequests.get(i).type == type && pendingRequests.get(i).code == code) {
                    pendingRequests.remove(pendingRequests.get(i));
                    break;
                }
            }
        }

        if (handler != null) {
            handler.removeMessages(type + code);
        }
    }

    /**
     * Returns false and keeps the existing callback when the type is already registered.
     */
    public boolean registerCallback(int type, HttpCallback callback) {
        synchronized (callbacks) {
            if (callbacks.containsKey(type)) {
                return false;
            }
            callbacks.put(type, callback);
            return true;
        }
    }

    /**
     * Marks each pending task of this type cancelled, so running ones skip their messages, and
     * drops it from the list. The i-- re-checks the element that shifts into the freed slot.
     */
    public void unregisterCallback(int type) {
        synchronized (callbacks) {
            callbacks.remove(type);
        }

        for (int i = 0; i < pendingRequests.size(); i++) {
            if (pendingRequests.get(i).type == type) {
                pendingRequests.get(i).cancelled = true;
                pendingRequests.remove(pendingRequests.get(i));
                i--;
            }
        }
    }

    /**
     * Clears callbacks, pending tasks and every queued message. Tasks already running are not
     * flagged, so their later messages find no callback and are dropped.
     */
    public void reset() {
        callbacks.clear();
        pendingRequests.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Joins entries as key=value pairs split by &, URL-encoding only values with enc, then cuts
     * the trailing &. An empty map makes deleteCharAt(-1) throw, which is caught, so an empty
     * builder comes back.
     */
    public StringBuilder encodeParams(Map<String, String> params, String enc) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), enc));
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Reads the whole stream in 1 KB chunks, decodes it with the default charset and decrypts it.
     * A read error keeps the bytes already read, and a decryption failure returns the undecrypted
     * text.
     */
    public String readResponse(InputStream in) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        try {
            for (int i = 0; (i = in.read(buff)) != -1; ) {
                buffer.write(buff, 0, i);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = new String(buffer.toByteArray());
        try {
            result = cipher.aesDecryptResponse(result);
        } catch (Exception e) {
            StoreLogger.logError("HttpManager", "e = " + e.toString());
        }
        return result;
    }

    /**
     * An empty string signals that encryption failed.
     */
    public String encryptString(String value) {
        String encrypted = "";
        try {
            encrypted = cipher.aesEncryptString(value);
        } catch (Exception e) {
            StoreLogger.logDebug("HttpManager", "decodeString error = " + e.toString());
            encrypted = "";
        }
        return encrypted;
    }

    /**
     * An empty string signals that decryption failed, as in encryptString.
     */
    public String decryptString(String value) {
        String decrypted = "";
        try {
            decrypted = cipher.aesDecryptString(value);
        } catch (Exception e) {
            StoreLogger.logDebug("HttpManager", "decodeString error = " + e.toString());
            decrypted = "";
        }
        return decrypted;
    }

    /**
     * False when there is no connectivity service, no active network, or the active network
     * reports itself unavailable. The service is cached after the first successful lookup.
     */
    public boolean isNetworkAvailable() {
        boolean ret = true;

        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        if (null != connectivityManager) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != networkInfo) {
                if (!networkInfo.isAvailable()) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Opens and closes a stream to a fixed site, and any exception counts as unreachable. It
     * blocks the calling thread until the attempt ends.
     */
    public static boolean isInternetReachable() {
        boolean reacheable = true;
        InputStream input = null;
        try {
            URL url = new URL("https://www.maker.example");
            input = url.openStream();
            reacheable = true;
        } catch (Exception e) {
            e.printStackTrace();
            reacheable = false;
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return reacheable;
    }

    /**
     * Maps codes 1 to 18 to endpoints: most append a path to the shared base, while 2 to 5 and 11
     * use separate full addresses. Groups such as 6, 7, 8 and 12 share one endpoint, and any other
     * code yields an empty string.
     */
    private String getUrlFor(int code) {
        String url = "https://demo-api.example/v3/";

        switch (code) {
            case 1:
                url += "verify/";
                break;
            case 2:
                url = "https://demo-api.example/v2/store/provinces/";
                break;
            case 3:
                url = "https://demo-api.example/v2/store/cities/";
                break;
            case 4:
                url = "https://demo-api.example/v2/store/zones/";
                break;
            case 5:
                url = "https://demo-api.example/v2/store/exist/";
                break;
            case 6:
            case 7:
            case 8:
            case 12:
                url += "machine/save/";
                break;
            case 9:
                url += "machine/useInfo/";
                break;
            case 10:
                url += "machine/info/";
                break;
            case 11:
                url = "https://demo-api.example/v2/faq/info/";
                break;
            case 13:
            case 14:
                url += "apk/download/info/";
                break;
            case 15:
                url += "video/download/info/";
                break;
            case 16:
            case 17:
                url += "apk/success/";
                break;
            case 18:
                url += "video/success/";
                break;
            default:
                url = "";
                break;
        }
        return url;
    }
}
