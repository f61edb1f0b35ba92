/** Sink for load errors of the battle map; this build keeps no error log, so reports are dropped. */
final class ErrorLog {
  /**
   * Does nothing, so callers cannot rely on any record of the message.
   */
  static void log(String message) {
  }
}
