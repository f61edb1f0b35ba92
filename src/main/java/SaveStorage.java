import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store access by slot. Each slot is a record store of its own, named by the slot
 * number, holding one record. Slots in use: 0 settings (GameSave), 1 pending battle,
 * 2 contract counters, 3 achievements, 5/7/9/11 campaign saves with their summaries in
 * the slot after each.
 */
final class SaveStorage {
  SaveStorage() {
  }

  /** The record of the slot, or null if the slot holds none. */
  byte[] load(byte slot) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(String.valueOf(slot), false);
      // The slot's single record is the first one a store creates, id 1.
      return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
    } catch (RecordStoreException e) {
      return null;
    } finally {
      // The store is closed on every path, including the null returns.
      close(rs);
    }
  }

  /** Replaces the record of the slot. A failed write leaves the slot as it was. */
  void save(byte[] data, byte slot) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(String.valueOf(slot), true);
      // A new store gets its record added. After that, id 1 is overwritten in place.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } catch (RecordStoreException e) {
    } finally {
      close(rs);
    }
  }

  /** Deletes the slot; a missing slot is left alone. */
  void remove(int slot) {
    try {
      // Deleting a missing store throws, and that is ignored.
      RecordStore.deleteRecordStore(String.valueOf(slot));
    } catch (RecordStoreException e) {
    }
  }

  private static void close(RecordStore rs) {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
  }
}
