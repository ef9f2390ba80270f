/*
 * Keeps a fixed table of realized MIDI and AMR players, indexed by slot, and arbitrates which one
 * may sound at a time. Call initSounds first, then loadSound to fill the first free slot; the
 * returned index is used with play, stop and release. The flags, loops and types arrays are
 * parallel to players, and playingIndex records the last slot that play started, so that
 * startPlayer can compare priorities against it. Nothing plays unless soundOn is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
   public static boolean soundOn;
   private static int playingIndex;
   private static int capacity;
   private static Object[] players;
   public static byte[] flags;
   public static byte[] loops;
   private static byte[] types;

   /**
    * Takes effect only on the first call, while capacity still holds the -1 sentinel from the
    * static block; later calls keep the existing arrays and slots.
    */
   public static void initSounds(int size) {
      if (capacity == -1) {
         capacity = size;
         players = new Object[size];
         flags = new byte[size];
         loops = new byte[size];
         types = new byte[size];
      }
   }

   /**
    * Format 0 loads AMR, and formats 1 and 2 both load MIDI; any other format, a full table or a
    * failed load returns -1 and leaves every array unchanged. The priority shares its byte with
    * bit 64, the interruptible mark, which startPlayer masks off before comparing priorities.
    */
   public static int loadSound(InputStream stream, byte format, int loopCount, int priority, boolean interruptible) {
      int index = -1;
      switch (format) {
         case 0:
            index = loadAmr(stream);
            break;
         case 1:
            index = loadMidi(stream);
            break;
         case 2:
            index = loadMidi(stream);
      }

      if (index != -1) {
         loops[index] = (byte)loopCount;
         flags[index] = (byte)priority;
         if (interruptible) {
            flags[index] = (byte)(flags[index] | 64);
         }
      }

      return index;
   }

   /**
    * Takes the first free slot and realizes a MIDI player from the stream, tagging the slot as
    * type 0. If creation or realization throws, a partly built player is closed and -1 is
    * returned, so the slot stays free.
    */
   private static int loadMidi(InputStream stream) {
      int slot;
      if ((slot = findFreeSlot()) != -1 && players[slot] == null) {
         Player player = null;
         try {
            (player = Manager.createPlayer(stream, "audio/midi")).realize();
            players[slot] = player;
            types[slot] = 0;
            return slot;
         } catch (IOException e) {
         } catch (MediaException e) {
         }

         if (player != null) {
            player.close();
         }
         slot = -1;
      }

      return slot;
   }

   /**
    * Same path as loadMidi but for AMR, tagging the slot as type 3 and catching any exception.
    */
   private static int loadAmr(InputStream stream) {
      int slot;
      if ((slot = findFreeSlot()) != -1 && players[slot] == null) {
         Player player = null;
         try {
            (player = Manager.createPlayer(stream, "audio/amr")).realize();
            players[slot] = player;
            types[slot] = 3;
            return slot;
         } catch (IOException e) {
         } catch (Exception e) {
         }

         if (player != null) {
            player.close();
         }
         slot = -1;
      }

      return slot;
   }

   /**
    * Frees every slot and forgets the playing index.
    */
   public static void release() {
      for(int i = 0; i < capacity; ++i) {
         release(i);
      }

      playingIndex = -1;
      System.gc();
   }

   /**
    * Only types 0 and 3 are closed, but the slot is emptied whatever its type, and the playing
    * index is dropped if it pointed here.
    */
   public static void release(int index) {
      if (players[index] != null) {
         if (types[index] == 0) {
            ((Player)players[index]).close();
         }

         if (types[index] == 3) {
            ((Player)players[index]).close();
         }

         players[index] = null;
         if (index == playingIndex) {
            playingIndex = -1;
         }
      }
   }

   /**
    * Returns false when sound is off, the index is -1, the slot is empty, or its type is neither 0
    * nor 3.
    */
   public static boolean play(int index) {
      if (soundOn && index != -1 && players[index] != null) {
         if (types[index] == 0) {
            return startPlayer(index);
         } else {
            return types[index] == 3 ? startPlayer(index) : false;
         }
      } else {
         return false;
      }
   }

   /**
    * With nothing recorded as playing, the new player is compared with itself, so a
    * non-interruptible sound that is already running is not restarted.
    */
   private static boolean startPlayer(int index) {
      Player player = (Player)players[index];
      Player currentPlayer;
      int currentIndex;
      if (playingIndex != -1) {
         currentPlayer = (Player)players[playingIndex];
         currentIndex = playingIndex;
      } else {
         currentPlayer = player;
         currentIndex = index;
      }

      byte currentFlags = flags[currentIndex];
      byte newFlags = flags[index];
      boolean interruptible = false;
      if ((newFlags & 64) != 0) {
         interruptible = true;
      }

      byte newPriority = (byte)(newFlags & ~64);
      byte currentPriority = (byte)(currentFlags & ~64);
      boolean busy = currentPlayer.getState() == Player.STARTED;
      // A running sound is kept if the new one ranks lower, or if it may not interrupt an equal one
      if (busy && (index != playingIndex && newPriority < currentPriority || !interruptible && (index == playingIndex || newPriority == currentPriority))) {
         return false;
      } else {
         if (busy) {
            try {
               currentPlayer.stop();
            } catch (Exception e) {
            }
         }

         // A prefetch failure is ignored; start below still decides the result.
         try {
            player.prefetch();
         } catch (Exception e) {
         }

         try {
            player.setLoopCount(loops[index]);
            player.start();
            // Recorded only after start succeeds, so a failed start leaves the previous index in
            // place.
            playingIndex = index;
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Returns true when the player ends up not started, including when it was already idle.
    * playingIndex is not cleared here.
    */
   public static boolean stop(int index) {
      if (index != -1 && players[index] != null) {
         Player player;
         if (types[index] == 0) {
            player = (Player)players[index];

            try {
               if (player.getState() == Player.STARTED) {
                  player.stop();
               }

               return true;
            } catch (MediaException e) {
            }
         }

         if (types[index] == 3) {
            player = (Player)players[index];

            try {
               if (player.getState() == Player.STARTED) {
                  player.stop();
               }

               return true;
            } catch (MediaException e) {
               return false;
            }
         }
      }

      return false;
   }

   /**
    * Before initSounds, capacity is -1, so the loop is skipped and -1 is returned.
    */
   private static int findFreeSlot() {
      for(int i = 0; i < capacity; ++i) {
         if (players[i] == null) {
            return i;
         }
      }

      return -1;
   }

   static {
      // The defaults mean sound is off and nothing is initialised or playing.
      soundOn = false;
      playingIndex = -1;
      capacity = -1;
      players = null;
      flags = null;
      loops = null;
      types = null;
   }
}
