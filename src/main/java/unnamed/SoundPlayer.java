/*
 * Holds at most one MIDI player. open closes any current player and makes a prefetched one for the
 * numbered track at the given start time; play, stop, setTime and setVolume act on it and do
 * nothing while no player is open.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player;

    // Closes the player it had and opens the track's music from startMs; false where there is no sound.
    public boolean open(int track, int startMs) {
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            player.prefetch();
        } catch (Exception ex) {
            // A player that was made but failed to prefetch is closed; with player null, later
            // calls do nothing.
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        setTime(startMs);
        return true;
    }

    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTime(long ms) {
        if (player == null) {
            return;
        }
        try {
            // Media time is in microseconds, so milliseconds are multiplied by 1000.
            player.setMediaTime(ms * 1000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Level 0..11 bars.
    public void setVolume(byte level) {
        if (player == null) {
            return;
        }
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            // VolumeControl takes 0 to 100: level 11 gives 100 and level 5 gives 45, as 500 / 11
            // truncates.
            volume.setLevel(level * 100 / 11);
        }
    }
}
