/**
 * Thread that reports a failed request to the loader's listener off the calling thread.
 */
final class WorkerThread extends Thread {
  private final HttpLoader owner;

  WorkerThread(HttpLoader owner) {
    this.owner = owner;
  }

  public final void run() {
    // onError runs here, not on the thread that called start().
    HttpLoader.getListener(owner).onError();
  }
}
