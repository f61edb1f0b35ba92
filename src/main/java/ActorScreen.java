/**
 * Panel base whose layout, after the superclass layout, hands the panel's position to each Widget
 * and MenuButton in components and relays it out, unless suspended is set; other component types
 * are skipped. handleKey and refresh only forward to the superclass.
 */
public abstract class ActorScreen extends BasePanel {

    protected boolean suspended;

    public ActorScreen(int flags) {
        super(flags);
    }

    protected void layout() {
        super.layout();
        if (!this.suspended) {
            int count = this.components.size();
            for (int index = 0; index < count; index++) {
                Component component;
                if ((component =
                        (Component) this.components.elementAt(index)) instanceof Widget) {
                    Widget widget;
                    (widget = (Widget) component).setPosition(this.position);
                    widget.relayout();
                } else if (component instanceof MenuButton) {
                    MenuButton button;
                    (button = (MenuButton) component).setPosition(this.position);
                    button.relayout();
                }
            }
        }
    }

    public boolean handleKey(int key) {
        return super.handleKey(key);
    }

    public void refresh() {
        super.refresh();
    }
}
