/**
 * Receives the outcome of an HttpLoader request: onTick once the headers are in, then either
 * onResponse with the body (on AsyncRunner's thread) or onError (on WorkerThread's thread).
 */
public interface HttpListener {
  void onTick();

  /**
   * Runs on a different thread than onError, so shared state needs care.
   */
  void onResponse(byte[] data, String url);

  void onError();
}
