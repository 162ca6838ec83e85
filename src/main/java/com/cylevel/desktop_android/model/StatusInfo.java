package com.cylevel.desktop_android.model;

/**
 * Holds either a numeric status code or a valid and pending pair. The int constructor leaves both
 * flags false, and the boolean constructor sets the code to -1.
 */
public class StatusInfo {
    private int code;
    private boolean valid = false;
    private boolean pending = false;

    public StatusInfo(int status) {
        this.code = status;
    }

    public int getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * The code -1 marks that this object holds flags rather than a status code.
     */
    public StatusInfo(boolean valid, boolean pending) {
        this.valid = valid;
        this.pending = pending;
        this.code = -1;
    }
}
