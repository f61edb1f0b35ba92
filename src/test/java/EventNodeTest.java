/*
 * Checks that dispatching the head of an EventNode chain reaches later nodes through their next
 * links, skips a node without a listener, and that after clear a second dispatch from the head
 * appends nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventNodeTest {
  /** Records what each listener receives. */
  private static final class Recorder implements NetworkCallback {
    final StringBuffer seen = new StringBuffer();

    public void onCommand(byte code) {
      seen.append("c").append(code).append(' ');
    }

    public void onCommandData(byte code, Object data) {
      seen.append(code).append('=').append(data).append(' ');
    }
  }

  @Test
  public void aChainFiresEveryListenerInOrderAndSkipsEmptyNodes() {
    Recorder recorder = new Recorder();
    EventNode first = new EventNode(recorder, (byte) 3, "a");
    // Has no listener, so it adds nothing to the record, yet the walk still goes on past it.
    first.next = new EventNode(null, (byte) 4);
    // Though built without data, this node reaches onCommandData with null, giving "0=null" and
    // not the "c0" of onCommand.
    first.next.next = new EventNode(recorder, (byte) 0);
    first.dispatch();
    assertEquals("3=a 0=null ", recorder.seen.toString());
    first.clear();
    first.dispatch();
    assertEquals("3=a 0=null ", recorder.seen.toString());
  }
}
