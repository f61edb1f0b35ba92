import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ItemRegistry {

    public static ItemRegistry instance;

    Piece[] items = new Piece[91];

    public Vector slots;

    ItemRegistry() {
        DataInputStream stream = new DataInputStream(ResourceLoader.openStream(6));
        try {
            do {
                if (stream.available() == 0) {
                    break;
                }
                char symbol = stream.readChar();
                int cost = stream.readInt();
                int stock = stream.readInt();
                byte flags = stream.readByte();
                stream.readChar();
                stream.readChar();
                stream.readChar();
                stream.readChar();
                int level = stream.readInt();
                int icon = stream.readInt();
                Vector price = new Vector();
                Vector requirements = new Vector();
                EffectGroup group = new EffectGroup(price, requirements);
                byte priceCount = stream.readByte();
                for (int j = 0; j < priceCount; j++) {
                    price.addElement(new Effect(stream.readChar(), stream.readInt(), 0));
                }
                byte requirementCount = stream.readByte();
                for (int k = 0; k < requirementCount; k++) {
                    requirements.addElement(new Effect(stream.readChar(), stream.readInt(), 0));
                }
                byte chars = stream.readByte();
                char[] slots = new char[chars];
                for (int l = 0; l < chars; l++) {
                    slots[l] = stream.readChar();
                }
                stream.readChar();
                byte state = (byte)((flags & 0xf0) >> 4);
                byte kind = (byte)((flags & 0xe) >> 1);
                String name = Strings.name(symbol);
                Piece item = new Piece(symbol, state, kind, cost, name, group, slots, icon, level);
                (items[item.symbol] = item).threshold = stock;
            } while (true);
        } catch (EOFException e) {
        } catch (IOException io) {}
        finally {
        	try {
        		stream.close();
        	} catch(IOException e) {
        	}
        }
    }

    /**
     * Symbols with 0x1000 set are looked up among the owned items.
     * @param symbol item symbol
     * @return item with this symbol, or null
     */
    public final Piece getItem(char symbol) {
        switch (symbol & 0xf000) {
            case 0x1000:
                Vector owned = GameState.instance.ownedItems;
                int count = owned.size();
                for (int i = 0; i < count; i++) {
                	Equipment item2;
                    if ((item2 = (Equipment) owned.elementAt(i)).symbol == symbol) {
                    	return item2;
                    }
                }
                return null;
            default:
                return items[(int)symbol];
        }
    }

    /**
     * @return vector of kind-0 items with value > 0
     */
    public final Vector getActiveItems() {
        Vector pieces = new Vector();
        for (int i = 0; i < items.length; i++) {
            Piece item = items[i];
            if (item!=null && item.kind == 0 && item.value > 0) {
                pieces.addElement(item);
            }
        }
        return pieces;
    }

    /**
     * Computes the share of kind-0 items that have a positive value
     * @return completion percentage
     */
    public final byte getCompletionPercent() {
        int total = 0;
        int active = 0;
        for (int i = 0; i < items.length; i++) {
            Piece piece = items[i];
            if (piece!=null && piece.kind == 0) {
                total++;
                if (piece.value > 0) {
                    active++;
                }
            }
        }
        return (byte)((active * 100) / total);
    }

    /**
     * @return vector of symbols of kind-4 items in state 3
     */
    public final Vector getMarkedItems() {
        Vector pieces = new Vector();
        for (int i = 0; i < items.length; i++) {
            Piece item = items[i];
            if (item!=null && item.kind == 4 && item.state == 3) {
                pieces.addElement(new Character(item.symbol));
            }
        }
        return pieces;
    }

    /**
     * @return vector of pieces
     */
    public final Vector getItemsByGroup(byte type) {
        Vector list = new Vector();
        switch (type) {
            case 0:
                if (slots == null) {
                    slots = new Vector();
                }
                slots.setSize(5);
                for (int i = 0; i < 5; i++) {
                    if (slots.elementAt(i) == null) {
                        Equipment placeholder = new Equipment();
                        slots.setElementAt(placeholder, i);
                        Vector effects = new Vector();
                        effects.addElement(new Effect('\u0001', 20000, 0));
                        placeholder.group = new EffectGroup();
                        placeholder.group.addElement(effects);
                    }
                }
                list = slots;
                break;
            case 1:
                char[] table = new char[] { '6', 'C', '9', 'B', '?', '@', '4', '<', ';', '2', '=', '>', '3', '5', ':', 'A', 'D', 'E', '*', '7', '8' };
                for (int i = 0; i < table.length; i++) {
                    Piece item;
                    if ((item = items[(int)table[i]])!=null) {
                        list.addElement(item);
                    }
                }
                break;
            case 2:
                Vector inventory = GameState.instance.ownedItems;
                int count = inventory.size();
                list.ensureCapacity(count);
                for (int i = 0; i != count; i++) {
                    list.addElement(inventory.elementAt(i));
                }
                break;
            case 3:
                table = new char[] { '*', '7', '8' };
                for (int i = 0; i < table.length; i++) {
                    Piece item = items[(int)table[i]];
                    if (item!=null && item.state == 1) {
                        list.addElement(item);
                    }
                }
                break;
            case 4:
                table = new char[] { '6', '9', '?', '@', 'B', 'C', '3', '5', ':', '4', ';', '<', '2', '=', '>', 'A' };
                for (int i = 0; i < table.length; i++) {
                    Piece item = items[(int)table[i]];
                    if (item!=null && item.state == 1) {
                        list.addElement(item);
                    }
                }
                break;
            case 5:
                table = new char[] { '6', 'E', '3', '5', 'D', '4', '2' };
                for (int i = 0; i < table.length; i++) {
                    Piece item = items[(int)table[i]];
                    if (item!=null && item.state == 1) {
                        list.addElement(item);
                    }
                }
                break;
            case 6:
                Vector archived = GameState.instance.archivedItems;
                int count2 = archived.size();
                list.ensureCapacity(count2);
                long now = GameState.instance.date.getTime();
                for (int i = count2 - 1; i >= 0; i--) {
                    Equipment piece = (Equipment)archived.elementAt(i);
                    if (piece.expiryTime != 0L && piece.expiryTime <= now) {
                        piece.detach();
                        archived.removeElementAt(i);
                    } else {
                        list.addElement(piece);
                    }
                }
                break;
            case 7:
                Vector registry = GameState.instance.ownedItems;
                int count3 = registry.size();
                list.ensureCapacity(count3);
                for (int i = 0; i != count3; i++) {
                    Piece item = (Piece)registry.elementAt(i);
                    if (item.value != 0) {
                        list.addElement(item);
                    }
                }
                break;
        }
        return list;
    }
}
