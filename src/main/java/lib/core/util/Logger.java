/*
 * Keeps one static logging switch, true by default, that Config.setEnabled changes process-wide,
 * returning the Config for chaining.
 */
package lib.core.util;

public final class Logger {
    static boolean enabled = true;

    private Logger() {
    }

    public static class Config {
        public Config setEnabled(boolean enabled) {
            Logger.enabled = enabled;
            return this;
        }
    }
}
