/*
 * Listener with the same three hook signatures as HttpConnection, plus a do-nothing implementation
 * so a subclass can override only the hooks it needs.
 */
package net.elnolor.replica;

public interface HttpConnectionListener {
    void onStart();
    void onProgress(HttpConnection.CallbackParam param);
    void onComplete(HttpConnection.CallbackParam param);

    public static class DefaultImplementation implements HttpConnectionListener {
        public DefaultImplementation() {}

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(HttpConnection.CallbackParam param) {

        }

        @Override
        public void onComplete(HttpConnection.CallbackParam param) {

        }
    }
}
