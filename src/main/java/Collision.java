import java.util.Vector;

/**
 * Rectangle overlap tests in map pixels, and the reading of a text resource as lines.
 */
public final class Collision {
    public static String[] readLines(String resource) {
        Vector lines = new Vector();
        DataReader reader = new DataReader(resource);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.addElement(line);
            }
            reader.close();
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * True when the two rectangles share at least one pixel; touching edges do not overlap.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean overlaps(Racer r, int x, int y, int w, int h) {
        return overlaps(r.posX, r.posY, r.width, r.height, x, y, w, h);
    }
}
