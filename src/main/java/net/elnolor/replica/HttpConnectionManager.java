/*
 * Queues HttpConnection jobs by priority and runs at most five at once, each on its own
 * minimum-priority thread. push makes the manager the connection's callback and queues it; each
 * completion, reported on that download thread, frees a slot and starts the next job. Both lists
 * are copy-on-write, so isConnectionProcessing can iterate them without locking.
 */
package net.elnolor.replica;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpConnectionManager implements HttpConnection.ICallback{
    private static final int MAX_CONNECTIONS = 5;
    private List<HttpConnection> active = new CopyOnWriteArrayList<HttpConnection>();
    private List<HttpConnection> queue = new CopyOnWriteArrayList<HttpConnection>();
    private boolean isInternetConnectionAvailable = true;

    public HttpConnectionManager() {}


    public synchronized void push(HttpConnection connection){
        connection.setCallback(this);

        // Inserts after every queued job of equal or higher priority, so equal priorities stay
        // FIFO; for example, priorities [1, 2, 2] put a new 2 at index 3 and a new 1 at index 1.
        int i = 0;
        for(;i < queue.size(); ++i) {
            HttpConnection current_connection = queue.get(i);
            int current_priority = current_connection.getPriority();
            if(current_priority > connection.getPriority())
                break;
        }

        queue.add(i, connection);

        tryStartNext();
    }

    @Override
    public void onComplete(HttpConnection conn, HttpConnection.CallbackParam param) {
        // Not synchronized; only a DOWNLOAD_ERROR result clears the flag, and the next other
        // result sets it again.
        isInternetConnectionAvailable = (param.code != HttpConnection.DOWNLOAD_ERROR);

        active.remove(conn);

        tryStartNext();
    }

    /**
     * Synchronized with push, so a push on the caller thread and a completion on a download thread
     * can't both take the head of the queue or pass the limit.
     */
    private synchronized void tryStartNext(){
        // Starts at most one job per call, which keeps up because each push and each completion
        // calls this once.
        if(active.size() < MAX_CONNECTIONS && queue.size() > 0){
            HttpConnection connection = queue.get(0);
            queue.remove(0);
            active.add(connection);

            Thread newThread = new Thread(connection);
            newThread.setPriority(Thread.MIN_PRIORITY);
            newThread.start();
        }
    }

    /**
     * Checks the waiting queue first, then the running jobs.
     */
    public boolean isConnectionProcessing(String url) {
        List<HttpConnection> queueIt = this.queue;
        List<HttpConnection> activeIt = this.active;
        for (HttpConnection http : queueIt)
            if (http.isUrlTheSame(url))
                return true;
        for (HttpConnection http : activeIt)
            if (http.isUrlTheSame(url))
                return true;
        return false;
    }

    public boolean isInternetConnectionAvailable() {
        // false if the last finished request ended with DOWNLOAD_ERROR
        return this.isInternetConnectionAvailable;
    }
}
