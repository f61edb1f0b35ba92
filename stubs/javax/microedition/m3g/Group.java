/* Stand-in for M3G (JSR 184), which no registry serves: only what the game calls. */
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding an ordered list of child nodes. */
public class Group extends Node {
  private final Vector children = new Vector();

  /**
   * Takes null and repeats; M3G throws.
   */
  public void addChild(Node child) {
    children.addElement(child);
  }

  public void removeChild(Node child) {
    children.removeElement(child);
  }

  public int getChildCount() {
    return children.size();
  }

  public Node getChild(int index) {
    return (Node) children.elementAt(index);
  }
}
