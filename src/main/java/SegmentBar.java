/*
 * Shows one of a commander's three upgrade levels, chosen by kind, as an icon above a ten-slot
 * bar, and lets the player raise it. The constructor copies the commander's current level into
 * both level and maxLevel. handleAction spends through the commander's upgradeStat and raises
 * level. setStyle(0) puts level back to maxLevel, restores the commander's overall level to match,
 * writes the stat back and recalculates stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SegmentBar extends Component {
   /**
    * Level shown now; handleAction raises it.
    */
   public byte level;
   /**
    * Level when the bar was built; setStyle(0) resets level and the commander's stat to it.
    */
   public byte maxLevel;
   private final int offsetX;
   private final int width;
   private int bgColor;
   private int fillColor;
   private int emptyColor;
   private Image icon;
   private Commander owner;
   private byte kind;

   public SegmentBar(int variant, Commander owner, byte kind) {
      this.owner = owner;
      this.kind = kind;
      switch(kind) {
      case 0:
         level = owner.powerLevel;
         maxLevel = level;
         break;
      case 1:
         level = owner.speedLevel;
         maxLevel = level;
         break;
      case 2:
         level = owner.skillLevel;
         maxLevel = level;
      }

      // The icon's column in the shared sheet is variant times iconSize; variant 12 draws only 24
      // pixels of it.
      offsetX = variant * BaseScreen.iconSize;
      switch(variant) {
      case 12:
         width = 24;
         break;
      default:
         width = BaseScreen.iconSize;
      }

      bordered = false;
      height = 19;
      setWidth(29);
      // Style 0 also writes the unchanged level back to the commander and recalculates stats.
      setStyle((byte)0);
      ImageCache cache = ImageCache.instance;
      // the shared 35x35 focus frame is built once and reused
      if (cache.cachedImage == null || cache.cachedImage.getWidth() != 35 || cache.cachedImage.getHeight() != 35) {
         Image src = ResourceLoader.loadImage(1);
         Image target;
         // The frame tiles image 1 over 35x35, then adjusts colour and alpha through Midlet
         // helpers. The size check above rebuilds it when the cache holds an image of another
         // size.
         BaseScreen.drawTiled((target = Image.createImage(35, 35)).getGraphics(), src, 0, 35, 35);
         cache.cachedImage = Midlet.offsetAlpha(target, 5402677);
         cache.cachedImage = Midlet.scaleAlpha(cache.cachedImage, 61);
      }

      icon = cache.cachedImage;
   }

   public final void release() {
      icon = null;
      owner = null;
   }

   public final void paint(Graphics g) {
      try {
         g.translate(x, y);
         if (focused) {
            g.drawImage(icon, -3, -5, 0);
         }

         // Centres the icon in the 29-pixel bar; a 24-pixel icon starts at x = (29 - 24) >> 1 = 2.
         g.drawRegion(BaseScreen.iconSheet, offsetX, 0, width, BaseScreen.iconHeight, 0, 29 - width >> 1, 0, 0);
         g.translate(0, BaseScreen.iconHeight + 5);
         g.setColor(bgColor);
         g.fillRect(0, 0, 29, 4);
         g.setColor(fillColor);

         // Ten 2-pixel slots, 3 pixels apart, span 29 pixels. Slots from level upward take
         // fillColor and slots below level take emptyColor; with level 4, slots 0 to 3 take
         // emptyColor.
         for(int i = level; i < 10; ++i) {
            g.fillRect(i * 3, 0, 2, 4);
         }

         g.setColor(emptyColor);

         for(int i = 0; i < level; ++i) {
            g.fillRect(i * 3, 0, 2, 4);
         }

      } finally {
         // Undoes both translations, even when drawing throws.
         g.translate(-x, -y - BaseScreen.iconHeight - 5);
      }
   }

   /**
    * Action 1 tries to buy one point of this bar's stat through upgradeStat 1, 2 or 3 by kind. On
    * success, the commander's level and this bar's level each go up by one. Other actions go to
    * Component.
    */
   public final boolean handleAction(int action) {
      boolean handled;
      switch(action) {
      case 1:
         switch(kind) {
         case 0:
            if (owner.upgradeStat(1)) {
               owner.setLevel(owner.level + 1);
               ++level;
               handled = true;
            } else {
               handled = false;
            }
            break;
         case 1:
            if (owner.upgradeStat(2)) {
               owner.setLevel(owner.level + 1);
               ++level;
               handled = true;
            } else {
               handled = false;
            }
            break;
         case 2:
            if (owner.upgradeStat(3)) {
               owner.setLevel(owner.level + 1);
               ++level;
               handled = true;
            } else {
               handled = false;
            }
            break;
         default:
            handled = true;
         }

         return handled;
      default:
         return super.handleAction(action);
      }
   }

   /**
    * Mode 0 also resets the stat; modes 1 and 2 only change the colours.
    */
   public final void setStyle(byte mode) {
      switch(mode) {
      case 0:
         bgColor = 1913609;
         fillColor = 4809002;
         emptyColor = 12582765;
         // leaving the bar undoes levels that were not confirmed
         if (level != maxLevel) {
            // Example: with maxLevel 3 and level 5, the commander's level drops by 2, matching two
            // raises from handleAction.
            owner.setLevel(owner.level - (level - maxLevel));
         }

         switch(kind) {
         case 0:
            owner.powerLevel = level = maxLevel;
            break;
         case 1:
            owner.speedLevel = level = maxLevel;
            break;
         case 2:
            owner.skillLevel = level = maxLevel;
         }

         owner.recalcStats();
         break;
      case 1:
         bgColor = 3091456;
         fillColor = 6446080;
         emptyColor = 16379185;
         break;
      case 2:
         bgColor = 2631720;
         fillColor = 5526612;
         emptyColor = 14474460;
      }

   }
}
