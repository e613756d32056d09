/**
 * Splits the one line of the menu text file, whose items are separated by '|'.
 */
public final class ItemList {
    public static int countItems(String line) {
        int count = 1;
        for (int i = line.indexOf('|'); i != -1; i = line.indexOf('|', i + 1)) {
            count++;
        }
        return count;
    }

    /**
     * Items are numbered from 1.
     */
    public static String getItem(String line, int item) {
        int start = 0;
        for (int i = 1; i < item; i++) {
            start = line.indexOf('|', start) + 1;
        }
        int end = line.indexOf('|', start);
        if (end == -1) {
            end = line.length();
        }
        return line.substring(start, end);
    }
}
