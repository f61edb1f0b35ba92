/**
 * HttpListener that ignores all events.
 */
public final class NoopCallback implements HttpListener {

    /**
     * Shared instance for callers that need a callback but want to ignore every event.
     */
    static HttpListener instance;

    public final void onTick() {}

    public final void onResponse(byte[] data, String url) {}

    public final void onError() {}
}
