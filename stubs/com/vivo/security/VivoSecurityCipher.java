// Stand-in for the security SDK's VivoSecurityCipher: real AES through AesCodec, whose key the stand-in
// server shares. Works after SecurityInit has run MobileAgentManager.init; before that each call throws.
package com.vivo.security;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VivoSecurityCipher {

    private final Context context;

    public VivoSecurityCipher(Context context) {
        this.context = context;
    }

    /**
     * Keeps scheme, host and path; the query, if any, becomes one parameter holding its encrypted
     * form: https://h/p?a=1 gives https://h/p?jvq_param=....
     */
    public String aesEncryptUrl(String url) throws JVQException {
        checkReady();
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        return url.substring(0, q + 1) + AesCodec.PARAM + "=" + encrypt(url.substring(q + 1));
    }

    /**
     * All parameters, URL-encoded as a form, encrypted into the one entry AesCodec.PARAM.
     */
    public Map<String, String> aesEncryptPostParams(Map<String, String> params) throws JVQException {
        checkReady();
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new JVQException("aesEncryptPostParams", e);
        }
        Map<String, String> result = new HashMap<>();
        result.put(AesCodec.PARAM, encrypt(form.toString()));
        return result;
    }

    public String aesDecryptResponse(String response) throws JVQException {
        return aesDecryptString(response);
    }

    public String aesEncryptString(String value) throws JVQException {
        checkReady();
        return encrypt(value);
    }

    public String aesDecryptString(String value) throws JVQException {
        checkReady();
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return AesCodec.decrypt(value);
        } catch (Exception e) {
            throw new JVQException("decrypt", e);
        }
    }

    private static String encrypt(String value) throws JVQException {
        try {
            return AesCodec.encrypt(value);
        } catch (Exception e) {
            throw new JVQException("encrypt", e);
        }
    }

    private void checkReady() throws JVQException {
        if (context == null || !MobileAgentManager.getInstance().isInitialized()) {
            throw new JVQException("security sdk not initialized");
        }
    }
}
