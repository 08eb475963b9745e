// Stand-in for the security SDK's JVQException: what its init and cipher calls throw when they fail.
package com.vivo.security;

public class JVQException extends Exception {

    public JVQException(String message) {
        super(message);
    }

    public JVQException(String message, Throwable cause) {
        super(message, cause);
    }
}
