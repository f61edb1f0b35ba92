/**
 * Command listener: the target of an EventNode, a Menu, a TimedMessage or an EffectGroup.
 * By convention onCommandData(code, null) behaves as onCommand(code).
 */
public interface NetworkCallback {
  /**
   * What a code means belongs to each listener.
   */
  void onCommand(byte code);

  void onCommandData(byte code, Object data);
}
