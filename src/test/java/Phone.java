/*
 * Builds a headless MicroEmulator once per JVM: an EmulatorContext with a no-window display, J2SE
 * input, display and fonts, given to Common with command-line style arguments, and then registered
 * with MIDletBridge. Tests call start before touching any MIDP class. The static common field
 * marks that setup is done, and the synchronized method keeps two threads from setting it up
 * twice.
 */
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's MIDP implementation without a window (Image, Graphics, RecordStore),
 * with the default device, in-memory record stores and the application properties of Program.jad.
 */
public final class Phone {
  private static Common common;

  private Phone() {
  }

  /** Sets the phone up once per test JVM. */
  public static synchronized void start() {
    // A later call returns at once, so the record stores and properties of the first setup stay in
    // place.
    if (common != null) {
      return;
    }
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      // Receives this context, so each field initializer runs as the anonymous object is built.
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }

      // Resources are looked up on the test classpath through this class.
      public java.io.InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
      }

      // Any platform request is refused.
      public boolean platformRequest(String url) {
        return false;
      }
    };
    common = new Common(context);
    List<String> args = new ArrayList<String>();
    // Backs record stores with memory, so each JVM starts with no saved data.
    args.add("--rms");
    args.add("memory");
    args.add("--propertiesjad");
    args.add("Program.jad");
    // Takes the device description bundled with the emulator as the default device.
    DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
    common.initParams(args, device, J2SEDevice.class);
    // Must follow initParams so MIDP calls reach a configured emulator.
    MIDletBridge.setMicroEmulator(common);
  }
}
