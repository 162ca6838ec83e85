// Stand-in for the error-tracking client's event (tracking.core, not served by any registry):
// level, message and extras, as ErrorReporter fills them.
package tracking.core;

import io.sentry.protocol.Message;

import java.util.HashMap;
import java.util.Map;

public class ErrorEvent {

    private EventLevel level;
    private Message message;
    private Map<String, String> extras = new HashMap<>();

    public void setLevel(EventLevel level) {
        this.level = level;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = new HashMap<>(extras);
    }
}
