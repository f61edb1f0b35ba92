/*
 * Holds the game's settings and screen layout numbers as static fields shared by all callers.
 * applyScreenSize stores the display size, calls computeMetrics and then derives the layout
 * fields, so it must run before they are read. saveState and loadState move the persisted settings
 * through a stream in one field order that both must keep. resetState restores defaults and passes
 * detailLevel to applyDetailLevel, which sets the feature flags.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class GameSettings {

    public static int screenWidth = -1;
    public static int screenHeight = -1;

    public static boolean softIconEdges = false;
    public static boolean soundOn = true;
    public static boolean cornerMinimap = false;
    public static boolean showDecorations = false;
    public static byte translucencyMode = -1;
    public static byte alphaReadMode = -1;
    public static int score = -1;
    public static String deviceId = "";
    public static String profileName = "";
    public static byte volume;
    public static byte detailLevel;
    public static byte textBank;
    public static int rowHeight = 10;
    public static int footerY;
    public static int unitSize;
    public static int halfWidth;
    public static int edgeX;
    public static int rightEdge;
    public static int bottomMargin;
    public static int centerOffset;
    public static int midRowY;
    public static int lineHeight;
    public static int gapSize;
    public static int defaultLineHeight;
    public static int anchorX;
    public static int centerX;
    private static int lastBottom;
    public static int rowSpacing;
    public static int labelX;
    public static int topY;
    public static int marginX;
    public static int marginY;
    public static int contentWidth;
    public static int contentBottom;
    public static boolean hintsEnabled;
    public static boolean tutorialDone;
    public static boolean sfxOn;
    public static boolean showTitle;
    public static boolean syncMap;
    public static boolean fullPathPreview;
    public static boolean lighting;
    public static boolean skyEnabled;
    public static String playerNote;
    public static String lastPlayedAt;
    static final byte[] encodedTextA;
    static final byte[] encodedTextB;
    static final byte[] encodedTextC;

    /**
     * For 240 by 320: footerY 301, bottomMargin 282, midRowY (301-282)>>1 = 9, rowSpacing 19/3 =
     * 6, topY 280, labelX 228. Subtraction binds before the shift and rightEdge equals
     * screenWidth, so centerOffset and centerX are 0.
     */
    public static void applyScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        computeMetrics();
        footerY = screenHeight - 19;
        rightEdge = screenWidth;
        centerOffset = screenWidth - rightEdge >> 1;
        bottomMargin = screenHeight - 38;
        midRowY = footerY - bottomMargin >> 1;
        anchorX = rightEdge;
        labelX = anchorX - 12;
        centerX = screenWidth - anchorX >> 1;
        lastBottom = bottomMargin;
        rowSpacing = footerY - lastBottom;
        rowSpacing /= 3;
        topY = lastBottom - 1 - 1;

        // Either side at or below its limit picks the small sizes, so 360 by 320 still gets gap 20
        // and line height 28.
        if (screenWidth <= 240 || screenHeight <= 320) {
            gapSize = 20;
            lineHeight = 28;
        } else {
            gapSize = 25;
            lineHeight = 40;
        }

        int v1;
        int v2;
        int v3;
        // Under 240 wide or 295 high every margin is 2; otherwise 240 by 320 gives contentWidth
        // 200 and contentBottom 320-25-32 = 263.
        if (screenWidth < 240 || screenHeight < 295) {
            v1 = 2;
            v2 = 2;
            v3 = 2;
        } else {
            v1 = 20;
            v2 = 25;
            v3 = 32;
        }

        marginX = v1;
        marginY = v2;
        contentWidth = screenWidth - (v1 << 1);
        contentBottom = screenHeight - v2 - v3;

        // Both sides must reach the limit; 320 by 454 keeps a row height of 10.
        if (w >= 320 && h >= 455) {
            rowHeight = 20;
        } else {
            rowHeight = 10;
        }

    }

    public static void computeMetrics() {
        // Since 84992 is 83 times 1024, this is about screenWidth*83/240 halved: 240 gives 83>>1 =
        // 41, so halfWidth is 120 and edgeX 199.
        unitSize = screenWidth * 84992 / 240 >> 10 >> 1;
        halfWidth = screenWidth >> 1;
        edgeX = screenWidth - unitSize;
    }

    public static void saveState(DataOutput out) throws IOException {
        // loadState skips this leading byte and then reads every later field in exactly this order
        // and type, so a change here needs the same change there. writeUTF throws
        // NullPointerException on null, so the four strings must never be null.
        out.writeByte(1);
        out.writeByte(detailLevel);
        out.writeByte(textBank);
        out.writeBoolean(softIconEdges);
        out.writeBoolean(hintsEnabled);
        out.writeBoolean(tutorialDone);
        out.writeBoolean(sfxOn);
        out.writeBoolean(fullPathPreview);
        out.writeBoolean(lighting);
        out.writeBoolean(skyEnabled);
        out.writeBoolean(soundOn);
        out.writeByte(volume);
        out.writeBoolean(cornerMinimap);
        out.writeBoolean(showDecorations);
        out.writeBoolean(showTitle);
        out.writeBoolean(syncMap);
        out.writeUTF(deviceId);
        out.writeInt(score);
        out.writeUTF(playerNote);
        out.writeUTF(lastPlayedAt);
        out.writeUTF(profileName);
    }

    public static void loadState(DataInput in) throws IOException {
        // The format byte is discarded unchecked. A short stream throws EOFException after the
        // earlier fields have already been changed.
        in.readByte();
        detailLevel = in.readByte();
        textBank = in.readByte();
        softIconEdges = in.readBoolean();
        hintsEnabled = in.readBoolean();
        tutorialDone = in.readBoolean();
        sfxOn = in.readBoolean();
        fullPathPreview = in.readBoolean();
        lighting = in.readBoolean();
        skyEnabled = in.readBoolean();
        soundOn = in.readBoolean();
        volume = in.readByte();
        // Volume 3 sets music level 60; GameCanvas.instance must exist before loading.
        GameCanvas.instance.musicPlayer.setLevel(volume * 20);
        cornerMinimap = in.readBoolean();
        showDecorations = in.readBoolean();
        showTitle = in.readBoolean();
        syncMap = in.readBoolean();
        deviceId = in.readUTF();
        score = in.readInt();
        playerNote = in.readUTF();
        lastPlayedAt = in.readUTF();
        profileName = in.readUTF();
    }

    /**
     * textBank 1 picks the first of ResourceLoader.textBankNames; the feature flags come from
     * applyDetailLevel with level 0.
     */
    public static void resetState() {
        deviceId = fetchDeviceId();
        cornerMinimap = false;
        showTitle = false;
        syncMap = true;
        volume = 0;
        textBank = 1;
        fullPathPreview = false;
        detailLevel = 0;
        applyDetailLevel();
    }

    public static void applyDetailLevel() {
        if (detailLevel == 5) {
            return;
        }
        softIconEdges = true;
        showDecorations = true;
        soundOn = false;
        hintsEnabled = true;
        tutorialDone = true;
        lighting = true;
        skyEnabled = true;
        sfxOn = false;
        // Cases have no break, so each level also runs all cases below it. Level 0 ends with only
        // soundOn and sfxOn true among these flags; level 2 clears hintsEnabled, softIconEdges and
        // lighting and leaves sound off; level 5 returned early and other levels keep the
        // baseline.
        switch (detailLevel) {
            case 0:
                showDecorations = false;
                tutorialDone = false;
                skyEnabled = false;
            case 1:
                soundOn = true;
                sfxOn = true;
            case 2:
                hintsEnabled = false;
            case 3:
                softIconEdges = false;
                lighting = false;
        }
    }

    // Builds a 15-digit identifier from platform properties, a hex address or the clock.
    private static String fetchDeviceId() {
        String result = null;
        String imei = null;
        try {
            // This property is only searched for a vendor name that picks the next index to read;
            // if it fails, the vendor step is skipped.
            imei = MainMenu.decodeProperty(12);
        } catch (Exception ex) {
        }
        if (imei != null) {
            try {
                if (imei.indexOf("Sony") >= 0) {
                    result = MainMenu.decodeProperty(3);
                } else if (imei.indexOf("Samsung") >= 0) {
                    result = MainMenu.decodeProperty(6);
                } else if (imei.indexOf("Moto") >= 0) {
                    result = MainMenu.decodeProperty(5);
                } else if (imei.indexOf("Nokia") >= 0) {
                    // Falls back through indices 0, 1 and 2 until one is non-null.
                    result = MainMenu.decodeProperty(0);
                    if (result == null) {
                        result = MainMenu.decodeProperty(1);
                    }
                    if (result == null) {
                        result = MainMenu.decodeProperty(2);
                    }
                } else if (imei.indexOf("Siemens") >= 0) {
                    result = MainMenu.decodeProperty(7);
                }
            } catch (Exception ex) {
                result = null;
            }
        }
        if (result == null) {
            result = "";
        }
        // Property 4 is tried when the vendor step gave nothing, including when no vendor matched.
        if (result.equals("")) {
            try {
                result = MainMenu.decodeProperty(4);
            } catch (Exception ex) {
                result = null;
            }
        }
        if (result == null) {
            result = "";
        }
        // Keeps ASCII digits only: "35-12 AB" becomes "3512"; with no digits it is left empty for
        // the address fallback.
        if (!result.equals("")) {
            String digits = "";
            int i = 0;
            while (i < result.length()) {
                char ch = result.charAt(i);
                if ((ch >= '0') && (ch <= '9')) {
                    digits = digits + ch;
                }
                i++;
            }
            result = digits;
        }
        if (result.equals("")) {
            // Each of six hex pairs becomes a three-digit decimal group, "0A" to "010" and "FF" to
            // "255", giving 18 digits before trimming. A short or non-hex address throws and
            // resets the result to empty.
            String address = MainMenu.getHexAddress();
            if (!address.equals("")) {
                try {
                    result = "";
                    for (int i = 0; i < 6; i++) {
                        String part = "" + Integer.parseInt(address.substring(i << 1, (i << 1) + 2), 16);
                        while (part.length() < 3) {
                            part = '0' + part;
                        }
                        result = result + part;
                    }
                } catch (Exception ex) {
                    result = "";
                }
            }
        }
        if (result.equals("")) {
            result = "" + System.currentTimeMillis();
        }
        // Keeps the last 15 digits, or left-pads with zeros: "12345" becomes "000000000012345".
        if (result.length() > 15) {
            result = result.substring(result.length() - 15, result.length());
        }
        while (result.length() < 15) {
            result = '0' + result;
        }
        return result;
    }

    static {
        // Each loop copies the low eight bits of each character of its string into the matching
        // byte array.
        String textA;
        byte[] bytes;
        int k =
                (bytes = encodedTextA =
                        new byte[(textA = "").length()]).length;
        for (int i = 0; i < k; i++) {
            bytes[i] = ((byte) (textA.charAt(i) & 0xFF));
        }
        String textC;
        int m =
                (bytes = encodedTextC =
                        new byte[(textC = "").length()]).length;
        for (int j = 0; j < m; j++) {
            bytes[j] = ((byte) (textC.charAt(j) & 0xFF));
        }
        String textB;
        int n =
                (bytes = encodedTextB =
                        new byte[(textB = "").length()]).length;
        for (int j = 0; j < n; j++) {
            bytes[j] = ((byte) (textB.charAt(j) & 0xFF));
        }

        // defaultLineHeight keeps this 25 while applyScreenSize later overwrites lineHeight with
        // 28 or 40.
        lineHeight = 25;
        gapSize = 20;
        defaultLineHeight = lineHeight;

        hintsEnabled = false;
        tutorialDone = false;
        sfxOn = true;
        showTitle = true;
        syncMap = true;
        fullPathPreview = false;
        lighting = true;
        skyEnabled = true;
        playerNote = "";
        lastPlayedAt = "";
    }
}
