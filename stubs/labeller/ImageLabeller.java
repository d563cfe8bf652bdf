// Stand-in for an image labeller, which no package served here offers on the JVM: it names the
// photo's dominant colour, the named colour that most of its pixels lie nearest to.
package labeller;

public final class ImageLabeller {
    private static final String[] NAMES = {"Red", "Green", "Blue", "Yellow", "White", "Black"};
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFFFFFF, 0x000000};

    public static String label(int[] pixels) {
        int[] votes = new int[COLOURS.length];
        int best = 0;
        for (int pixel : pixels) {
            int nearest = 0;
            int nearestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < COLOURS.length; i++) {
                int distance = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int difference = (pixel >> shift & 0xFF) - (COLOURS[i] >> shift & 0xFF);
                    distance += difference * difference;
                }
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
            if (++votes[nearest] > votes[best]) {
                best = nearest;
            }
        }
        return NAMES[best];
    }
}
