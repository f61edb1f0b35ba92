/*
 * Checks that an achievement event sets its flag and persists record 3 in ciphered form: the raw
 * bytes differ from the flags, and a DataReader built with the platform chars recovers them. It
 * then changes the flags in memory and runs GameStats.load to show both the flags and the derived
 * score come back from the stored record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Achievements and their record 3, kept through the save format's streams. */
public class GameStatsTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    ContractScreenTest.startPhone();
  }

  /**
   * Record 3: 20 achievement bytes, 14 chars, int best score, byte rank, 2 chars (57 bytes),
   * ciphered with the platform key, read back by load.
   */
  @Test
  public void recordThreeKeepsTheAchievementsAndCounters() throws Exception {
    // Dropping both singletons lets openGlobe build a fresh campaign, so the event below fires on
    // new state.
    GameState.instance = null;
    ItemRegistry.instance = null;
    ContractScreenTest.openGlobe(new ContractScreen());
    GameStats.onEvent((byte) 0, new Character((char) 12));
    byte[] flags = (byte[]) GameStats.achievementFlags.clone();
    // The event under test must have set bit 0x40 of flag byte 5.
    assertEquals(0x40, flags[5] & 0x40);
    byte[] record = Midlet.stats.load((byte) 3);
    assertEquals(57, record.length);
    DataInputStream plain = new DataInputStream(new ByteArrayInputStream(record));
    byte[] raw = new byte[20];
    plain.readFully(raw);
    // The leading 20 bytes read without the cipher must differ from the flags, which shows the
    // record is not stored plain.
    assertFalse(Arrays.equals(flags, raw));
    DataReader reader = new DataReader(new ByteArrayInputStream(record), Midlet.buildPlatformChars());
    byte[] read = new byte[20];
    reader.readFully(read);
    assertArrayEquals(flags, read);
    int score = GameStats.score();
    // Clearing the byte makes the next comparison prove that load restored it from the record.
    GameStats.achievementFlags[5] = 0;
    GameStats.load();
    assertArrayEquals(flags, GameStats.achievementFlags);
    assertEquals(score, GameStats.score());
  }
}
