// Stand-in for the security SDK's Configuration: what MobileAgentManager.init is set up from (the app context).
package com.vivo.security;

import android.content.Context;

public class Configuration {

    final Context context;

    private Configuration(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Configuration build() {
            return new Configuration(context);
        }
    }
}
