/*
 * Music and sound effects, played through the MMAPI Player (javax.microedition.media). Sound n is
 * item n of the pack /snd, a WAV clip: 0 is the title music, 1 and 2 the city music (the tracks),
 * the others are effects. Channel 0 plays the music and channel 1 the effects, one sound each at a
 * time. Bank 0 is the title music, bank 1 everything the city uses. Where the phone has no working
 * media system every failure is swallowed and the game runs silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements PlayerListener
{

    /** Sounds 0 .. TRACKS - 1 are music and play on channel 0. */
    private static final int TRACKS = 3;

    /** Set when the title screen is first entered; nothing plays before. */
    static boolean enabled;
    /** The player's switches (menu settings): music, effects, vibration. */
    static boolean musicOn = true;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    /** True while a music track is playing. */
    static boolean active;
    /** The track last started on channel 0, or -1; pause keeps it. */
    static int currentTrack = -1;

    private static byte[][] clips;
    private static Player[] players;
    private static int bank = -1;
    private static int volume = 100;
    /** Sound playing on each channel, or -1. */
    private static final int[] playing = {-1, -1};
    /** Set by playerUpdate (the media thread) when a channel's sound has ended. */
    private static final boolean[] ended = new boolean[2];
    /** Set after the media system failed once, so it is not tried again every frame. */
    private static boolean broken;
    private static final SoundPlayer listener = new SoundPlayer();

    private SoundPlayer()
    {
    }

    /**
     * Reads the clips of the first count sounds from the pack into memory. Called once at start.
     */
    static void load(int count)
    {
        clips = new byte[count][];
        players = new Player[count];
        try
        {
            Game.loadResource("/snd");
            for (int i = 0; i < count; i++)
            {
                clips[i] = Game.readBlockBytes(i);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Game.releaseResources();
    }

    /** Starts the player afresh: nothing playing, no track. */
    static void init()
    {
        stopAll();
        currentTrack = -1;
    }

    /**
     * Makes the given bank current: bank 0 holds the title music, bank 1 every other sound. The
     * players of sounds outside the bank are let go. Asking for the current bank again does
     * nothing.
     */
    static void loadBank(int which)
    {
        if (which == bank || players == null)
        {
            return;
        }
        bank = which;
        for (int i = 0; i < players.length; i++)
        {
            if (!inBank(i) && players[i] != null && i != playing[0] && i != playing[1])
            {
                close(i);
            }
        }
    }

    /** Creates and prefetches the players of the current bank that are not ready yet. */
    static void prepare()
    {
        if (players == null || broken)
        {
            return;
        }
        for (int i = 0; i < players.length && !broken; i++)
        {
            if (inBank(i) && players[i] == null)
            {
                create(i);
            }
        }
    }

    /** Plays the sound loops times (-1 for ever); a track already playing goes on. */
    static void play(int sound, int loops)
    {
        play(sound, loops, false);
    }

    /**
     * Plays the sound loops times (-1 for ever) if its switch is on. A track that is already
     * playing goes on unless restart is set; a new track replaces the one playing.
     */
    static void play(int sound, int loops, boolean restart)
    {
        if (!enabled || clips == null || sound < 0 || sound >= clips.length)
        {
            return;
        }
        int channel = sound < TRACKS ? 0 : 1;
        if (channel == 0)
        {
            if (!musicOn)
            {
                return;
            }
            if (!restart && sound == currentTrack && playing[0] == sound)
            {
                return;
            }
            currentTrack = sound;
        }
        else if (!soundOn)
        {
            return;
        }
        stopChannel(channel);
        if (players[sound] == null)
        {
            create(sound);
        }
        Player p = players[sound];
        if (p == null)
        {
            return;
        }
        try
        {
            if (loops != 1)
            {
                p.setLoopCount(loops);
            }
            ended[channel] = false;
            playing[channel] = sound;
            p.start();
            if (channel == 0)
            {
                active = true;
            }
        }
        catch (MediaException e)
        {
            close(sound);
            playing[channel] = -1;
        }
        catch (Exception e)
        {
            close(sound);
            playing[channel] = -1;
        }
    }

    /** Stops the music; currentTrack stays so the caller can tell what was playing. */
    static void pause()
    {
        stopChannel(0);
    }

    /** Stops the music and forgets the track. */
    static void stop()
    {
        stopChannel(0);
        currentTrack = -1;
    }

    /** Stops music and effects (the phone takes the screen away). */
    static void stopAll()
    {
        stopChannel(0);
        stopChannel(1);
    }

    /** The player of the sound that the channel (0 music, 1 effects) plays, or null. */
    static Player getPlayer(int channel)
    {
        return isPlaying(channel) && players != null ? players[playing[channel]] : null;
    }

    /** Whether the channel (0 music, 1 effects) is playing a sound. */
    static boolean isPlaying(int channel)
    {
        return channel >= 0 && channel < playing.length && playing[channel] != -1;
    }

    /** Sets the volume, 0 to 100, of every player now and later. */
    static void setVolume(int level)
    {
        volume = level < 0 ? 0 : (level > 100 ? 100 : level);
        if (players == null)
        {
            return;
        }
        for (int i = 0; i < players.length; i++)
        {
            applyVolume(players[i]);
        }
    }

    /** Called every frame: lets go of the sounds that have ended. */
    static void update()
    {
        for (int channel = 0; channel < playing.length; channel++)
        {
            if (ended[channel])
            {
                ended[channel] = false;
                if (playing[channel] != -1)
                {
                    close(playing[channel]);
                    playing[channel] = -1;
                }
                if (channel == 0)
                {
                    active = false;
                }
            }
        }
    }

    public void playerUpdate(Player player, String event, Object data)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event))
        {
            for (int channel = 0; channel < playing.length; channel++)
            {
                int sound = playing[channel];
                if (sound != -1 && players != null && players[sound] == player)
                {
                    ended[channel] = true;
                }
            }
        }
    }

    private static boolean inBank(int sound)
    {
        return bank == 0 ? sound == 0 : sound != 0;
    }

    private static void stopChannel(int channel)
    {
        int sound = playing[channel];
        playing[channel] = -1;
        ended[channel] = false;
        if (channel == 0)
        {
            active = false;
        }
        if (sound == -1 || players[sound] == null)
        {
            return;
        }
        try
        {
            players[sound].stop();
        }
        catch (MediaException e)
        {
        }
        catch (Exception e)
        {
        }
        // A stopped player starts again from where it stopped, so it is made anew for next time.
        close(sound);
    }

    private static void create(int sound)
    {
        if (broken || clips == null || clips[sound] == null)
        {
            return;
        }
        try
        {
            Player p = Manager.createPlayer(new ByteArrayInputStream(clips[sound]), "audio/x-wav");
            if (p == null)
            {
                broken = true;
                return;
            }
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            applyVolume(p);
            players[sound] = p;
        }
        catch (MediaException e)
        {
            broken = true;
        }
        catch (Exception e)
        {
            broken = true;
        }
    }

    private static void close(int sound)
    {
        Player p = players[sound];
        players[sound] = null;
        if (p != null)
        {
            try
            {
                p.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static void applyVolume(Player p)
    {
        if (p == null)
        {
            return;
        }
        try
        {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(volume);
            }
        }
        catch (Exception e)
        {
        }
    }
}
