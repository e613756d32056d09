import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps one record in a record store: a header string followed by values, read back in the order
 * they were written.
 */
public final class Storage {
    private String name;
    private ByteArrayOutputStream bytes;
    private DataOutputStream output;
    private DataInputStream input;

    /**
     * The header is the one writeHeader writes; open skips it.
     */
    public Storage(String recordStoreName, String header) {
        name = recordStoreName;
    }

    public final void writeHeader(String header) throws IOException {
        bytes = new ByteArrayOutputStream();
        output = new DataOutputStream(bytes);
        output.writeUTF(header);
    }

    public final void write(long value) throws IOException {
        output.writeLong(value);
    }

    public final void write(int value) throws IOException {
        output.writeInt(value);
    }

    public final void write(byte value) throws IOException {
        output.writeByte(value);
    }

    public final void write(boolean value) throws IOException {
        output.writeBoolean(value);
    }

    /**
     * Replaces the store's contents with the record written since writeHeader.
     */
    public final void close() throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Reads the store's record, if it has one, and closes the store again.
     */
    public final void open() throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            input = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            records.destroy();
            input.readUTF();
        }
        store.closeRecordStore();
    }

    public final boolean isEmpty() {
        return input == null;
    }

    public final long readLong() throws IOException {
        return input.readLong();
    }

    public final int readInt() throws IOException {
        return input.readInt();
    }

    public final byte readByte() throws IOException {
        return input.readByte();
    }

    public final boolean readBoolean() throws IOException {
        return input.readBoolean();
    }
}
