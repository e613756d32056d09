import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the race music, looped, from a MIDI resource of the jar.
 */
public final class SoundPlayer {
    private Player player;

    /**
     * The player is made on each start and closed on each stop, so a paused race holds none.
     */
    public final void start() throws Exception {
        if (player == null) {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            player.setLoopCount(-1);
        }
        player.start();
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
