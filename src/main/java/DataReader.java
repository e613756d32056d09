import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a text resource of the MIDlet's jar as UTF-8: whole lines, or whitespace-separated
 * decimal numbers. A missing resource fails on the first read.
 */
public final class DataReader {
    private InputStreamReader reader;

    public DataReader(String resource) {
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
        } catch (Exception e) {
        }
    }

    /**
     * Returns the next line without its line break, or null at the end of the text.
     */
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
            c = reader.read();
        }
        return line.toString();
    }

    /**
     * Skips white space, then reads one decimal number, which may start with a minus sign.
     */
    public final int readValue() throws IOException {
        int c = reader.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = reader.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = reader.read();
        }
        if (c < '0' || c > '9') {
            throw new IOException("number expected");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            c = reader.read();
        }
        return negative ? -value : value;
    }

    public final byte readByte() throws IOException {
        return (byte) readValue();
    }

    public final void close() throws IOException {
        reader.close();
    }
}
