// Stand-in for the error-tracking client's event level (tracking.core, not served by any
// registry).
package tracking.core;

public enum EventLevel {
    ERROR
}
