// Stand-in for the error-tracking client (tracking.core, not served by any registry; the service
// it sends to can't be had here). It keeps each captured exception, event or message in the
// process, under a new io.sentry.protocol.SentryId that it returns.
package tracking.core;

import io.sentry.protocol.SentryId;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventClient {

    private static final Map<SentryId, Object> captured = new LinkedHashMap<>();

    public static SentryId captureException(Throwable throwable) {
        return keep(throwable);
    }

    public static SentryId captureEvent(ErrorEvent event) {
        return keep(event);
    }

    public static SentryId captureMessage(String message) {
        return keep(message);
    }

    private static synchronized SentryId keep(Object event) {
        SentryId id = new SentryId();
        captured.put(id, event);
        return id;
    }
}
