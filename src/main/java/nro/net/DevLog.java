package nro.net;

import java.time.Instant;

public final class DevLog {
    private DevLog() {}

    public static void debug(String message) {
        // Prints only when the JVM was started with the nro.dev system property set to true;
        // otherwise every call is a no-op.
        if (Boolean.getBoolean("nro.dev")) System.err.println(Instant.now() + " " + message);
    }

    public static void logError(String label, Throwable throwable) {
        // Only the exception type is logged, never its message.
        debug(label + " error=" + throwable.getClass().getSimpleName());
    }
}
