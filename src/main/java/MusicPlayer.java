/*
 * Wraps one MMAPI Player for a single sound resource: load creates, realizes and prefetches it,
 * setLoopCount, play and stop control it, and release shuts it down. Each method checks for a
 * missing player, so calls before load, or after createPlayer fails, do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
    private Player player;

    public final void load(String midiName) {
        try {
            InputStream midiInputStream = this.getClass().getResourceAsStream(midiName);
            String type = null;

            // The content type comes from an extension found anywhere in the name; any other name
            // passes a null type to createPlayer.
            if (midiName.indexOf(".mid") != -1 || midiName.indexOf(".MID") != -1) {
                type = "audio/midi";
            } else if (midiName.indexOf(".wav") != -1) {
                type = "audio/x-wav";
            } else if (midiName.indexOf(".mp3") != -1 || midiName.indexOf(".MP3") != -1) {
                type = "audio/mpeg";
            }

            player = Manager.createPlayer(midiInputStream, type);
            // Realizing and prefetching here acquires the player's resources up front, so play
            // starts with less delay.
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setLoopCount(int loopCount) {
        // MMAPI rejects setLoopCount on a closed or started player, so the call is skipped in
        // those states; set the count before play.
        if (player != null
                && player.getState() != Player.CLOSED
                && player.getState() != Player.STARTED) {
            player.setLoopCount(loopCount);
        }
    }

    public final void play() {
        try {
            if (player != null
                    && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
        }
    }

    public final void release() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }

                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }
}
