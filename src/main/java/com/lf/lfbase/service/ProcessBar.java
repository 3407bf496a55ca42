package com.lf.lfbase.service;

import java.util.HashMap;

/**
 * Progress bar management class for tracking and displaying operation progress.
 * Maintains current progress percentage and status messages.
 */
public class ProcessBar {

    /**
     * Static state: one progress value and one message map shared by every thread, with no
     * synchronization.
     */
    private static String currentProcess = "0%";
    private static HashMap messages = new HashMap();

    /** Sets the current progress percentage. */
    public static void setCurrentProcess(String cp) {
        currentProcess = cp;
    }

    /** Gets the current progress percentage. */
    public static String getCurrentProcess() {
        return currentProcess;
    }

    /** Sets a status message for a specific progress percentage. */
    public static void SetMessage(String cp, String msg) {
        // Storing a message also moves the current progress to cp.
        currentProcess = cp;
        messages.put(cp, msg);
    }

    /** Retrieves the status message for a specific progress percentage. */
    public static String GetMessage(String cp) {
        // Returns null when no message was stored for cp.
        return (String) messages.get(cp);
    }

    /** Resets the progress bar to 0% and clears all messages. */
    public static void Clear() {
        currentProcess = "0%";
        // Replaces the map instead of clearing it, so a reader holding the old map keeps its
        // entries.
        messages = new HashMap();
    }

}
