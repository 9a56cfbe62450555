/*
 * Holds one process-wide IAPICallback in a static field; each set call replaces it, and get
 * returns null until set.
 */
package net.elnolor.replica;

public class APICallback {

    private static IAPICallback iapi = null;

    public static void SetAPICallback(IAPICallback api) {
        iapi = api;
    }

    public static IAPICallback GetAPICallback() {
        return iapi;
    }

    public interface IAPICallback {
        public String getString();
    }

}
