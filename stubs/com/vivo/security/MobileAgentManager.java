// Stand-in for the security SDK's MobileAgentManager: init readies the cipher (VivoSecurityCipher works
// only after it), freeResource undoes that.
package com.vivo.security;

import com.vivo.security.utils.SLog;

public class MobileAgentManager {

    public static String TAG = "MobileAgentManager";

    private static final MobileAgentManager INSTANCE = new MobileAgentManager();

    private volatile Configuration configuration = null;

    public static MobileAgentManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Configuration configuration, boolean isActiveCall) throws JVQException {
        if (configuration == null || configuration.context == null) {
            throw new JVQException("init: no configuration context");
        }
        this.configuration = configuration;
        SLog.i(TAG, "init isActiveCall=" + isActiveCall);
        return true;
    }

    public void freeResource() {
        configuration = null;
    }

    boolean isInitialized() {
        return configuration != null;
    }
}
