/**
 * Linked-list node for the event callback chain.
 * Each node holds a listener, event code, and optional data.
 * Dispatch walks the chain and fires each listener in order.
 */
public final class EventNode {
  private NetworkCallback listener;
  public byte code;
  public Object data;
  public EventNode next;
  /** Length limit handed over by ItemPanel(parent, item, mode, type, maxLen); nothing here reads it. */
  public byte maxLength;

  private EventNode() {
  }

  public EventNode(NetworkCallback runnable, byte code) {
    this.listener = runnable;
    this.code = code;
    this.data = null;
  }

  public EventNode(NetworkCallback nl, byte ec, Object payload) {
    this(nl, ec);
    this.data = payload;
  }

  /**
   * The name must be non-empty, since charAt(0) throws otherwise; the resulting code is then
   * forced to 0.
   */
  public EventNode(NetworkCallback nl, String name) {
    this(nl, (byte) name.charAt(0));
    this.code = 0;
  }

  /**
   * Fires this node and every node after it in order, skipping nodes whose listener is null.
   */
  public final void dispatch() {
    EventNode node = this;
    do {
      if (node.listener != null) {
        node.listener.onCommandData(node.code, node.data);
      }
    } while ((node = node.next) != null);
  }

  /**
   * Clears the tail first, recursively, so a very long chain uses one stack frame per node.
   */
  public final void clear() {
    if (this.next != null) {
      this.next.clear();
      this.next = null;
    }
    this.listener = null;
    this.data = null;
  }
}
