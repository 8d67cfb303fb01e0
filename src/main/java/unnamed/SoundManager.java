/*
 * Plays sound through MIDP Media players kept in seven slots. Slot 0 holds music loaded from
 * /bin/sound/<id>.mid and looped endlessly; slots 1-6 hold .wav effects played once. A slot is
 * reloaded only when its id changes. enabled gates playback; setEnabled stops every slot or starts
 * the stage music.
 */
package unnamed;

import game.CGame;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
    /**
     * Music id held in slot 0; -1 forces a load on the first call.
     */
    private static int lastMusicId = -1;
    public static boolean enabled = false;
    private static Player[] players;
    /**
     * Per-slot effect id, -1 when none.
     */
    private static int[] lastSoundIds;
    /**
     * Decremented on each end-of-media event the listener receives.
     */
    private static byte finished;
    private static SoundManager instance;
    /**
     * Extension and content type pairs, searched from the last entry.
     */
    private static final String[][] formats;
    public static byte volume;

    /**
     * Returns a realized, prefetched player so start is quick, or null if loading fails; the
     * stream is closed only on the success path.
     */
    private static Player createPlayer(String path) {
        InputStream is = DrawUtil.openResource(path);
        Player player = null;

        try {
            String type;
            int i = formats.length;

            // Pick the content type from the file extension, or null if none matches.
            while (true) {
                --i;
                if (i < 0) {
                    type = null;
                    break;
                }
                if (path.endsWith(formats[i][0])) {
                    type = formats[i][1];
                    break;
                }
            }

            // A null type leaves the format to Manager.
            player = Manager.createPlayer(is, type);
            player.realize();
            player.prefetch();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    public static final void init() {
        instance = new SoundManager();
        new SoundManager();
    }

    /**
     * Restarts the cached player in this slot once without reloading; id is the slot index.
     */
    public static void playLoop(byte id) {
        if (enabled) {
            controlPlayer(players[id], (PlayerListener)null, 1);
        }

    }

    public static void stopSound(int id) {
        if (players[id] != null) {
            Player player = players[id];

            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void playSound(int id, byte slot) {
        if (enabled) {
            String path;
            if (slot == 0) {
                // The same music id only restarts the existing player.
                if (id != lastMusicId) {
                    stopSound(0);
                    if (players[slot] != null) {
                        players[slot].close();
                    }
                    path = "/bin/sound/" + id + ".mid";
                    players[slot] = createPlayer(path);
                    lastMusicId = id;
                    // A loop count of -1 loops the music until it is stopped.
                    controlPlayer(players[slot], (PlayerListener)null, -1);
                } else {
                    controlPlayer(players[slot], (PlayerListener)null, -1);
                }
            } else {
                switch(slot) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Reload when the id changes or the slot is empty.
                        if (id != lastSoundIds[slot] || players[slot] == null) {
                            stopSound(slot);
                            if (players[slot] != null) {
                                players[slot].close();
                            }
                            lastSoundIds[slot] = -1;
                            path = "/bin/sound/" + id + ".wav";
                            players[slot] = createPlayer(path);
                        }

                        lastSoundIds[slot] = id;
                        controlPlayer(players[slot], (PlayerListener)null, 1);
                }
            }

        }
    }

    /**
     * Closed players (0) are closed again, realized (200) or prefetched (300) ones are rewound and
     * started, and started ones (400) are only rewound. Unrealized players are left alone, and a
     * null player ends in the catch.
     */
    private static void controlPlayer(Player player, PlayerListener listener, int repeat) {
        try {
            switch(player.getState()) {
                case 0:
                    player.close();
                    break;
                case 200:
                case 300:
                    player.setLoopCount(repeat);
                    player.setMediaTime(0L);
                    player.start();
                    break;
                case 400:
                    // Media time is in microseconds, so any started player past 50 µs jumps back
                    // to the start.
                    if (player.getMediaTime() > 50L) {
                        player.setMediaTime(0L);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void playerUpdate(Player player, String name, Object data) {
        if (name.equals("started")) {
            return;
        }

        if (name.equals("endOfMedia")) {
            --finished;
            player.removePlayerListener(instance);
        }

    }

    /**
     * Fills empty slots 1-6 with fixed effect files; slots that already hold a player are kept.
     */
    public static void preload() {
        if (players[1] == null) {
            players[1] = createPlayer("/bin/sound/1.wav");
        }

        if (players[2] == null) {
            players[2] = createPlayer("/bin/sound/0.wav");
        }

        if (players[3] == null) {
            players[3] = createPlayer("/bin/sound/7.wav");
        }

        if (players[4] == null) {
            players[4] = createPlayer("/bin/sound/4.wav");
        }

        if (players[5] == null) {
            players[5] = createPlayer("/bin/sound/2.wav");
        }

        if (players[6] == null) {
            players[6] = createPlayer("/bin/sound/8.wav");
        }

    }

    /**
     * Zero or below stops every slot; above zero starts the stage's music, or id 0 with no stage.
     * A call that matches the current state does nothing.
     */
    public static void setEnabled(byte isOn) {
        if (isOn <= 0) {
            if (enabled) {
                for(int i = 0; i < players.length; ++i) {
                    stopSound(i);
                }

                enabled = false;
            }

        } else {
            if (!enabled) {
                enabled = true;
                if (CGame.stageManager != null) {
                    playSound(CGame.stageManager.musicId, (byte)0);
                } else {
                    playSound(0, (byte)0);
                }
            }

        }
    }

    public static void stopMusic() {
        if (enabled) {
            try {
                if (players[0] != null) {
                    players[0].stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * If the music id is unchanged, this rewinds and restarts the existing player rather than
     * reloading it.
     */
    public static void restartMusic() {
        if (enabled) {
            try {
                int musicId = CGame.stageManager == null ? 0 : CGame.stageManager.musicId;
                playSound(musicId, (byte)0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    static {
        String[] names = new String[]{"0.mid", "1.wav", "0.wav", "7.wav", "4.wav", "2.wav", "8.wav"};
        finished = 0;
        players = new Player[7];
        volume = 0;
        // One -1 per slot.
        lastSoundIds = new int[]{-1, -1, -1, -1, -1, -1, -1};
        formats = new String[][]{{"mid", "audio/midi"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}};
    }
}
