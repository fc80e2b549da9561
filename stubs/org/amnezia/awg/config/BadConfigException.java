/*
 * Stand-in for the AmneziaWG tunnel library's config error (the library is on no registry):
 * thrown by Config.parse for text that is not a valid tunnel configuration.
 */
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    public BadConfigException(final String message) {
        super(message);
    }

    public BadConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
