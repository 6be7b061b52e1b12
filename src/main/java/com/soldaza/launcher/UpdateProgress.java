package com.soldaza.launcher;

/**
 * class for update communication. The information about the state and progress
 * of update is stored here.
 *
 */
public class UpdateProgress {

    public enum Type {

        STARTED, UPDATE, WARNING, COMPLETE, ERROR
    };

    /**
     * Type of message
     */
    private final Type type;
    /**
     * An update message
     */
    private final String message;
    /**
     * Current progress of Download
     */
    private final double progress;

    UpdateProgress(Type type, String message, double progress) {

        this.type = type;
        this.message = message;
        this.progress = progress;
    }

    public Type getType() {

        return this.type;
    }

    public String getMessage() {

        return this.message;
    }

    public double getProgress() {

        return this.progress;
    }
}
