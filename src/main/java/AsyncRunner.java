/**
 * Worker thread whose run reads the listener and data from its HttpLoader and passes both, with
 * the loader's url, to onResponse.
 */
final class AsyncRunner extends Thread {
    private final HttpLoader owner;

    AsyncRunner(HttpLoader owner) {
        this.owner = owner;
    }

    public final void run() {
        HttpListener callback = HttpLoader.getListener(owner);
        byte[] data = HttpLoader.getData(owner);
        callback.onResponse(data, owner.url);
    }
}
