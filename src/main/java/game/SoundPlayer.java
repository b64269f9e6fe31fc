/*
 * Plays short sounds through MMAPI Players, one at a time: play stops currentPlayer, takes a
 * player cached by preload or builds a new one, and starts it. preload keeps realized players in a
 * Hashtable keyed by media id, and release closes and removes them. Any call to play within 750 ms
 * of the last accepted one is dropped.
 */
package game;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
  
  private static Player currentPlayer = null;
  private static Hashtable cachedPlayers = null;
  private static int volumeLevel = 30;
  private static long lastPlayTime;
  
  public static boolean enabled = true;
  public static boolean muted = true;
  
  /**
   * Id 0 is ignored, and an id already cached is left alone. The resource bytes are evicted after
   * the attempt whether or not a player was made.
   */
  public static void preload(int mediaId) {
    if (mediaId == 0) {
      return;
    }
    if (cachedPlayers == null) {
      cachedPlayers = new Hashtable();
    }
    Integer mediaKey = new Integer(mediaId);
    if (cachedPlayers.get(mediaKey) == null) {
      Player player = createPlayer(mediaId);
      // A sound that cannot be played is left out of the cache.
      if (player != null) {
        cachedPlayers.put(mediaKey, player);
      }
      ResourceLoader.evict(mediaId);
    }
  }
  
  private static Player createPlayer(int mediaId) {
    DataInputStream audioStream = null;
    Player player = null;
    VolumeControl volumeControl;
    // The media id's high bits select the audio format
    int formatBits = mediaId & 520093696;
    String mimeType;
    if (formatBits == 184549376) {
      mimeType = "audio/midi";
    } else if (formatBits == 167772160) {
      mimeType = "audio/mpeg";
    } else {
      mimeType = "audio/x-wav";
    }
    try {
      audioStream = ResourceLoader.openStream(mediaId);
      player = Manager.createPlayer(audioStream, mimeType);
      // The player is realized before it is returned, so cached players are ready to start. Volume
      // is set only when a VolumeControl exists, at level 30 on its 0 to 100 scale.
      player.realize();
      if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
        volumeControl.setLevel(volumeLevel);
      }
    } catch (Exception e) {
      // On failure the stream and any half-built player are closed, and null is returned.
      TimeFormat.closeQuietly(audioStream);
      if (player != null) {
        player.close();
        player = null;
      }
    }
    return player;
  }
  
  public static void play(int mediaId) {
    if (!enabled || mediaId == 0) {
      return;
    }
    long now = System.currentTimeMillis();
    // lastPlayTime starts at 0, so the first call always passes; a different sound within 750 ms
    // is dropped too.
    if (now - lastPlayTime < 750L) {
      return;
    }
    lastPlayTime = now;
    if (!enabled || mediaId == 0) {
      return;
    }
    stopCurrent();
    Player player = null;
    if (cachedPlayers != null) {
      Integer mediaKey = new Integer(mediaId);
      player = (Player)cachedPlayers.get(mediaKey);
    }
    if (player == null) {
      player = createPlayer(mediaId);
    }
    currentPlayer = player;
    try {
      player.start();
    } catch (Exception e) {}
  }

  public static void stopCurrent() {
    Player player = currentPlayer;
    if (player == null) {
      return;
    }
    try {
      player.stop();
      // deallocate frees the realized resources, so a cached player must be re-prefetched on its
      // next start; one made for this play alone is closed.
      player.deallocate();
      // Hashtable.contains searches values, so this distinguishes a cached player from a one-off
      // player.
      if (cachedPlayers == null || !cachedPlayers.contains(player)) {
        player.close();
      }
    } catch (Exception e) {
    }
    currentPlayer = null;
  }

  public static void release(int mediaId) {
    if (cachedPlayers == null) {
      return;
    }
    Integer mediaKey = new Integer(mediaId);
    Player player = (Player)cachedPlayers.remove(mediaKey);
    if (player != null) {
      player.close();
    }
  }
}
