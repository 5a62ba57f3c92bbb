package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Storage {
    private RecordStore store;

    public Storage(String name) {
        try {
            // Creates the store if missing; on failure store stays null and read and write do
            // nothing.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    // The record's bytes, or null when there is no such record or the store could not be opened.
    public byte[] read(int id) {
        if (store == null) {
            return null;
        }
        try {
            return store.getRecord(id);
        } catch (RecordStoreException ex) {
            return null;
        }
    }

    // Sets the record, adding records until it exists.
    public void write(int id, byte[] data) {
        if (store == null) {
            return;
        }
        try {
            // Record ids start at 1 and rise by one per add, and each added record holds a copy of
            // data: into an empty store, id 3 adds records 1, 2 and 3.
            while (store.getNextRecordID() <= id) {
                store.addRecord(data, 0, data.length);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
