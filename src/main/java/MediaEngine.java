/*
 * Three parts share this class. Instance objects step through the frames of one SpriteData track
 * by elapsed milliseconds and draw the current frame with optional tempo and volume effects.
 * Static sound code keeps a ring buffer of play, stop, pause and resume events for each channel.
 * processChannels drains those buffers into MMAPI Players, either on a background thread started
 * by initEngine or when resume or tick is called, and steps fades, tempo sweeps and
 * per-MIDI-channel volume envelopes. Static layer code keeps a wrapping off-screen tile buffer for
 * each layer, repaints only the rows and columns that scrolling exposes, and copies the view to
 * the screen in up to four pieces. initEngine must run before the sound calls do anything, and
 * initLayers must run before layers are set up or painted.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Instances built with a sequence act as frame players. The single instance made by initEngine is
 * only used as the Runnable for the sound thread, whose run loop calls the static processChannels.
 */
final class MediaEngine implements Runnable {
   /**
    * Drawing position passed to drawPartsOf by render; setPosition changes it.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Anchor value passed unchanged to drawPartsOf.
    */
   int anchor;
   SpriteData sequence;
   /**
    * Current track in the sequence. noTrack (-1) makes seek, getLength and getNote return -1,
    * makes isFinished return true, and makes render and advance do nothing.
    */
   private int track;
   /**
    * Frame index inside the current track. advance moves it from 0 up to getLength()-1 and then
    * wraps it to 0 or stops.
    */
   private int position;
   /**
    * Milliseconds built up toward the end of the current frame. advance spends it on frame steps
    * first and only then adds the new delta.
    */
   private int tickAccumulator;
   /**
    * Repeats left after the current pass. 0 means stop after the last frame, a positive value is
    * counted down at each wrap, and a negative value loops forever.
    */
   private int repeatCount;
   private boolean finished;
   /**
    * Volume parameter for render's effects; -1 means unset. Only used when Config.optionFlagHY is
    * on.
    */
   private int pendingVolume;
   /**
    * Scale passed to MathUtil.setEffectScale; -1 or 100 means no scaling effect. Only used when
    * Config.optionFlagHZ is on.
    */
   private int pendingTempo;
   /**
    * Milliseconds per unit of a frame's duration byte, using integer division: with a cacheSize of
    * 20 each unit is 50 ms, so a frame byte of 3 lasts 150 ms.
    */
   private static int tickMillis = 1000 / Config.cacheSize;
   /**
    * Font set selected on the shared sequence while this player draws; -1 keeps the set that is
    * already selected.
    */
   private int sequenceIndex;
   private static int noTrack = -1;
   /**
    * Number of sound channels, fixed in the static initializer. It sizes every per-channel array.
    */
   private static final int channelCount;
   private static int volume;
   private static int soundCount;
   private static boolean ready;
   /**
    * Raw bytes of each loaded sound, indexed by sound id. An entry is set to null once a prebuilt
    * player owns the data.
    */
   private static byte[][] soundData;
   /**
    * Archive entry type for each sound, turned into a content type by MathUtil.getContentType when
    * a Player is created.
    */
   private static int[] soundTypes;
   /**
    * Play length of each sound in milliseconds, used by isPlaying instead of the player state when
    * Config.optionFlagAS is on.
    */
   private static int[] soundTimeouts;
   private static boolean started = false;
   /**
    * Player currently attached to each channel, or null after closePlayer.
    */
   private static Player[] players;
   /**
    * Players prebuilt by loadSound, one per sound id. More than one channel can point at the same
    * object, so closePlayer does not close these.
    */
   private static Player[] midiPlayers;
   /**
    * Wall-clock start of each channel's playback in milliseconds. It is set to 0 when the channel
    * is stopped.
    */
   private static long[] startTimes;
   /**
    * Sound id on each channel; -1 when the channel has no player.
    */
   private static int[] currentSound;
   /**
    * Holds the priority passed to startPlayback. prepareChannel compares a new request against it,
    * and the looping restart reuses it.
    */
   private static int[] loopTicks;
   /**
    * Channel state: 0 no player, 1 prepared or stopped, 2 started, 3 paused by event 5.
    */
   private static int[] playState;
   /**
    * Level (0 to 100 before master scaling) given to the last startPlayback, reused when a looping
    * sound is restarted.
    */
   private static int[] volumeLevels;
   /**
    * Loop count given to startPlayback; 0 means endless, which isPlaying and the restart logic
    * treat specially.
    */
   private static int[] loopCounts;
   private static Thread thread;
   private static MediaEngine worker;
   // per channel ring buffer of queued events, five ints each
   private static int[] eventQueue;
   /**
    * Index of the oldest queued slot for each channel, always kept in the range 0 to
    * Config.speedLimit-1 by wrapIndex.
    */
   private static int[] queueHead;
   /**
    * Number of queued slots for each channel, capped at Config.speedLimit; entries cleared to type
    * 0 still count.
    */
   private static int[] queueSize;
   /**
    * Set while processChannels runs in thread mode, so that a call arriving during a pass returns
    * at once instead of draining the same queues again.
    */
   private static boolean scanning;
   /**
    * Scratch event shared by all channels: [0] type, [1] sound, [2] priority, [3] level, [4]
    * loops, and [5] the queue size seen by dequeue before it removed anything.
    */
   private static int[] pendingEvent;
   /**
    * Three ints per channel for volume fades: mode, target level and speed in level units per
    * second. Modes 0 and 1 are idle, and mode 4 stops the channel when the target is reached.
    */
   private static int[] fadeParams;
   /**
    * Three ints per channel for tempo sweeps: mode, target tempo and speed per second. Mode 1
    * holds the target and reapplies it after the player is marked dirty.
    */
   private static int[] volumeFadeParams;
   // nine ints for each of the 16 MIDI channels of every player channel
   private static int[] envelopeParams;
   /**
    * One bit per MIDI channel with an active envelope. processChannels visits only the set bits
    * unless the channel is dirty.
    */
   private static int[] envelopeMask;
   /**
    * Forces every MIDI channel's stored level on a player channel to be sent again on the next
    * step. It is set when the player's media time is back near zero.
    */
   private static boolean[] envelopeDirty;
   /**
    * Step of the restart sequence for a stopped endless sound: 0 idle, 1 seen stopped, 2 stopped
    * and ready, 3 restarted. It is reset to 0 once the channel plays again.
    */
   private static int[] lastLevel;
   /**
    * Milliseconds of MathUtil.frameTime gathered since the last fade and envelope step.
    */
   private static int elapsed;
   private static short[] adpcmIndexTable;
   private static short[] adpcmStepTable;
   /**
    * Set by initLayers. setupLayer, allocateLayer, paintLayer and resetDirty do nothing while it
    * is false.
    */
   private static boolean graphicsReady;
   private static int layerCount;
   private static int lastLayer;
   /**
    * Layer skipped by paintLayer(-1) when Config.optionFlagBK is on.
    */
   private static int excludedLayer;
   private static int tickCounter;
   private static final int frameCount;
   /**
    * Shared sizes: [0],[1] view width and height in pixels, [2] tile width and [5] tile height.
    * All are fixed by initLayers at 240x320 with 20x20 tiles.
    */
   private static int[] layerSize;
   // per layer: [2],[3] map size in tiles, [5],[6] size in pixels, [7],[8] buffer size,
   // [9]-[12] tile range already in the buffer, [13],[14] scroll position, [15] flags
   private static int[][] layerState;
   /**
    * Per layer: [0] one tile id byte per map cell, [1] an optional attribute byte per cell, both
    * row-major with mapWidth cells per row.
    */
   private static byte[][][] layerData;
   /**
    * Wrapping buffer image of each layer. Several layers can share one image when setupLayer is
    * given another layer as bufferLayer.
    */
   private static Image[][] layerImages;
   private static Graphics[][] layerGraphics;
   /**
    * Dirty rectangles (x, y, width, height in buffer pixels) for each layer, with
    * Config.levelCount slots per layer.
    */
   private static int[][][] dirtyRects;
   /**
    * Number of dirty rectangles recorded since paintLayer last reset it. The count is shared by
    * all layers.
    */
   private static int dirtyCount;
   /**
    * SpriteData used to draw each layer's tiles.
    */
   private static SpriteData[] layerSprites;

   /**
    * A player without a sequence: track stays noTrack, so render and advance have no effect until
    * a sequence and track are set.
    */
   MediaEngine() {
      this.initFields();
   }

   /**
    * The sequence is stored but no track is selected, because setSequence starts noTrack. A later
    * startTrack picks the track.
    */
   MediaEngine(SpriteData song, int x, int y) {
      this.initFields();
      this.offsetX = x;
      this.offsetY = y;
      this.setSequence(song);
   }

   /**
    * finished starts true so that the first startTrack call restarts playback even when it names
    * the track already stored.
    */
   private void initFields() {
      this.offsetX = 0;
      this.offsetY = 0;
      this.track = noTrack;
      this.position = 0;
      this.sequence = null;
      this.anchor = 0;
      this.tickAccumulator = 0;
      this.repeatCount = 1;
      this.sequenceIndex = -1;
      this.finished = true;
      if (Config.optionFlagHZ) {
         this.pendingTempo = -1;
      }

      if (Config.optionFlagHY) {
         this.pendingVolume = -1;
      }

   }

   final void setPosition(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   final SpriteData getSequence() {
      return this.sequence;
   }

   /**
    * A non-null sequence is reset through startTrack(noTrack, -1), which leaves track at -1 and
    * clears finished. A null sequence just clears the track.
    */
   final void setSequence(SpriteData song) {
      this.sequence = song;
      if (song != null) {
         this.startTrack(noTrack, -1);
      } else {
         this.track = noTrack;
      }

   }

   final void playTrack(int index) {
      this.startTrack(8, -1);
   }

   /**
    * Restarts only when playback has finished or the track changes, so calling it again with the
    * playing track keeps the position. repeats 1 gives repeatCount 0 (play once); 2 gives one
    * wrap; 0 or -1 give a negative count, which loops forever.
    */
   final void startTrack(int newTrack, int repeats) {
      if (this.finished || newTrack != this.track) {
         this.track = newTrack;
         this.seek(0);
         this.repeatCount = repeats - 1;
         this.finished = false;
      }

   }

   final int getTrack() {
      return this.track;
   }

   /**
    * Wraps positions past the end by whole track lengths: with length 10, seek(23) gives 13 and
    * then 3. A position equal to the length and negative positions are kept as given. The frame
    * timer is reset.
    */
   final int seek(int newPosition) {
      if (this.track < 0) {
         return -1;
      } else {
         int length = this.getLength();

         while(newPosition > length) {
            newPosition -= length;
         }

         this.position = newPosition;
         this.tickAccumulator = 0;
         return newPosition;
      }
   }

   final int getPosition() {
      return this.position;
   }

   /**
    * Flags of the current frame read from the sequence, or -1 without a sequence or track.
    */
   final int getNote() {
      return this.sequence != null && this.track != noTrack ? this.sequence.getFrameFlags(this.track, this.position) : -1;
   }

   final int getRepeats() {
      return this.repeatCount;
   }

   /**
    * Frame count of the current track, read through getTileId; -1 without a track.
    */
   final int getLength() {
      return this.track >= 0 ? this.sequence.getTileId(this.track) : -1;
   }

   /**
    * Current frame's duration byte times tickMillis, in milliseconds; 0 without a track.
    */
   private int getTickDuration() {
      return this.track >= 0 ? this.sequence.getFrameByte(this.track, this.position) * tickMillis : 0;
   }

   /**
    * A negative repeatCount means endless playback, so this reports false even though the finished
    * flag was cleared.
    */
   final boolean isFinished() {
      if (this.track < 0) {
         return true;
      } else {
         return this.repeatCount < 0 ? false : this.finished;
      }
   }

   /**
    * Draws the current frame at the stored offset. When Config.optionFlagHE is on it keeps drawing
    * after the track has finished.
    */
   final void render() {
      if (this.track >= 0) {
         if (Config.optionFlagHE || !this.finished) {
            if (Config.optionFlagHZ || Config.optionFlagHY) {
               // A tempo other than -1 or 100 opens effect 13 with that scale and puts the volume
               // into it as parameter 2. A volume alone opens effect 12 with the volume as
               // parameter 1.
               if (Config.optionFlagHZ && this.pendingTempo != -1 && this.pendingTempo != 100) {
                  MathUtil.beginEffect(13);
                  MathUtil.setEffectScale(this.pendingTempo);
                  if (Config.optionFlagHY && this.pendingVolume != -1) {
                     MathUtil.setEffectParam(13, 2, this.pendingVolume);
                  }
               } else if (Config.optionFlagHY && this.pendingVolume != -1) {
                  MathUtil.beginEffect(12);
                  MathUtil.setEffectParam(12, 1, this.pendingVolume);
               }
            }

            // The sequence may be shared, so its font set is saved, switched for this draw and
            // restored afterwards.
            if (this.sequenceIndex != -1) {
               int savedPalette = this.sequence.getCurrentSet();
               this.sequence.setFontSet(this.sequenceIndex);
               this.sequence.drawPartsOf(MathUtil.graphics, this.track, this.position, this.offsetX, this.offsetY, this.anchor, 0, 0);
               this.sequence.setFontSet(savedPalette);
            } else {
               this.sequence.drawPartsOf(MathUtil.graphics, this.track, this.position, this.offsetX, this.offsetY, this.anchor, 0, 0);
            }

            // Both effect slots are closed whichever one was opened, so no effect stays active
            // into later drawing.
            if (Config.optionFlagHZ || Config.optionFlagHY) {
               MathUtil.endEffect(13);
               MathUtil.endEffect(12);
            }

         }
      }
   }

   /**
    * Steps frames by time: the accumulator pays for frame durations first and only then receives
    * delta, so this call's delta is spent on the next call. With tickMillis 50 and frame bytes
    * 2,1, an accumulator of 130 pays 100 to move to frame 1, then stops because 30 < 50.
    */
   final void advance(int delta) {
      if (!this.finished) {
         if (this.track >= 0) {
            int duration = this.getTickDuration();
            // With Config.optionFlagHF a zero-length frame holds playback on that frame, and time
            // is not added.
            if (!Config.optionFlagHF || duration != 0) {
               // Without Config.optionFlagBX several frames can be passed in one call; with it at
               // most one frame step happens per call.
               if (!Config.optionFlagBX) {
                  while(this.tickAccumulator >= duration) {
                     this.tickAccumulator -= duration;
                     if (this.position < this.sequence.getTileId(this.track) - 1) {
                        ++this.position;
                     } else {
                        // At the last frame: repeatCount 0 ends playback and leaves the last frame
                        // showing, a positive count is reduced and wraps to frame 0, and a
                        // negative count wraps forever.
                        if (this.repeatCount == 0) {
                           this.finished = true;
                           break;
                        }

                        if (this.repeatCount > 0) {
                           --this.repeatCount;
                        }

                        this.position = 0;
                     }

                     // Each step reads the new frame's own duration, so frames of different
                     // lengths are paid for correctly within one call.
                     duration = this.getTickDuration();
                     if (Config.optionFlagHF && duration == 0) {
                        break;
                     }
                  }
               } else if (this.tickAccumulator >= duration) {
                  this.tickAccumulator -= duration;
                  if (this.position < this.sequence.getTileId(this.track) - 1) {
                     ++this.position;
                  } else if (this.repeatCount == 0) {
                     this.finished = true;
                  } else {
                     if (this.repeatCount > 0) {
                        --this.repeatCount;
                     }

                     this.position = 0;
                  }
               }

               this.tickAccumulator += delta;
            }
         }
      }
   }

   final void setPendingTempo(int tempo) {
      if (Config.optionFlagHZ) {
         this.pendingTempo = tempo;
      }

   }

   /**
    * Brings any index into 0..Config.speedLimit-1 by adding or subtracting the capacity, so head
    * plus size and tail minus one both wrap around the ring.
    */
   private static final int wrapIndex(int index) {
      while(index >= Config.speedLimit) {
         index -= Config.speedLimit;
      }

      while(index < 0) {
         index += Config.speedLimit;
      }

      return index;
   }

   /**
    * Offset of a queue slot: each channel owns speedLimit slots of five ints. With speedLimit 8,
    * channel 2 slot 3 starts at 2*8*5 + 3*5 = 95.
    */
   private static final int queueIndex(int channel, int slot) {
      return channel * Config.speedLimit * 5 + slot * 5;
   }

   /**
    * Adds an event at the tail of a channel's ring. It is synchronized with dequeue because the
    * sound thread drains the rings while game code fills them. Events are ignored until initEngine
    * sets ready.
    */
   private static synchronized void enqueue(int channel, int type, int arg1, int priority, int arg3, int arg4) {
      if (ready) {
         int head = queueHead[channel];
         int size = queueSize[channel];
         // The tail is one past the newest event; when the queue is full the tail is the head, so
         // the oldest event is overwritten and the head moves past it.
         int tail = wrapIndex(head + size);

         // drop queued events of the same type that this one supersedes
         for(int count = 0; count < size; ++count) {
            int offset = queueIndex(channel, wrapIndex(tail - count - 1));
            // Older events of the same type are cleared to type 0, which processChannels skips.
            // For prepare (1) and play (3) only those whose priority is at least the new one are
            // cleared, so an older request with a smaller priority number survives.
            if (eventQueue[offset] == type && (type != 3 && type != 1 || eventQueue[offset + 2] >= priority)) {
               eventQueue[offset] = 0;
            }
         }

         int offset = queueIndex(channel, tail);
         eventQueue[offset] = type;
         eventQueue[offset + 1] = arg1;
         eventQueue[offset + 2] = priority;
         eventQueue[offset + 3] = arg3;
         eventQueue[offset + 4] = arg4;
         // A full ring overwrites its oldest slot and moves the head forward, so the size stays at
         // capacity.
         if (size < Config.speedLimit) {
            ++queueSize[channel];
         } else {
            queueHead[channel] = wrapIndex(head + 1);
         }
      }
   }

   /**
    * Thin wrapper so that all callers go through the synchronized enqueue.
    */
   private static void queueEvent(int channel, int type, int arg1, int priority, int arg3, int arg4) {
      enqueue(channel, type, arg1, priority, arg3, arg4);
   }

   /**
    * Copies the oldest event into event[0..4] and stores in event[5] the size seen before removal.
    * A caller therefore keeps looping while event[5] > 0, and an empty ring leaves event[0..4]
    * untouched.
    */
   private static synchronized void dequeue(int channel, int[] event) {
      event[5] = queueSize[channel];
      if (queueSize[channel] > 0) {
         int offset = queueIndex(channel, queueHead[channel]);
         System.arraycopy(eventQueue, offset, event, 0, 5);
         queueHead[channel] = wrapIndex(queueHead[channel] + 1);
         --queueSize[channel];
      }

   }

   /**
    * Allocates every per-channel table, leaves all channels empty, sets the master volume to 100
    * and marks the engine ready before the optional thread starts, because processChannels returns
    * at once until ready is true. Sound ids run from 0 to 36. Nothing happens when
    * Config.optionFlagAK is off.
    */
   static void initEngine(int unused) {
      if (Config.optionFlagAK) {
         players = new Player[channelCount];
         if (Config.optionFlagAO) {
            midiPlayers = new Player[37];
         }

         currentSound = new int[channelCount];
         loopTicks = new int[channelCount];
         playState = new int[channelCount];
         volumeLevels = new int[channelCount];
         loopCounts = new int[channelCount];
         eventQueue = new int[channelCount * Config.speedLimit * 5];
         queueHead = new int[channelCount];
         queueSize = new int[channelCount];
         pendingEvent = new int[6];
         if (Config.optionFlagAW) {
            fadeParams = new int[channelCount * 3];
            volumeFadeParams = new int[channelCount * 3];
            envelopeParams = new int[(channelCount << 4) * 9];
            envelopeMask = new int[channelCount];
            envelopeDirty = new boolean[channelCount];
            if (Config.optionFlagAX) {
               lastLevel = new int[channelCount];
            }

            for(int channel = 0; channel < channelCount; ++channel) {
               envelopeMask[channel] = 0;
               fadeParams[channel * 3] = 0;
               volumeFadeParams[channel * 3] = 0;
               envelopeDirty[channel] = false;

               for(int midiChannel = 0; midiChannel < 16; ++midiChannel) {
                  // Envelope block for one MIDI channel: (channel*16 + midiChannel)*9, so channel
                  // 1, MIDI channel 2 starts at 162. The current level starts at 127, the largest
                  // MIDI controller value.
                  int offset = ((channel << 4) + midiChannel) * 9;
                  envelopeParams[offset] = 0;
                  envelopeParams[offset + 3] = 127;
               }

               if (Config.optionFlagAX) {
                  lastLevel[channel] = 0;
               }
            }

            elapsed = 0;
         }

         for(int channel = 0; channel < channelCount; ++channel) {
            currentSound[channel] = -1;
            queueHead[channel] = 0;
            queueSize[channel] = 0;
         }

         soundCount = 37;
         soundData = new byte[37][];
         soundTypes = new int[soundCount];
         if (Config.optionFlagAS) {
            soundTimeouts = new int[soundCount];
            startTimes = new long[channelCount];
         }

         volume = 100;
         ready = true;
         if (Config.optionFlagAL) {
            worker = new MediaEngine();
            thread = new Thread(worker);
            thread.start();
         }

      }
   }

   /**
    * Reads entry number sound from the archive and keeps its bytes and type. With
    * Config.optionFlagAO a Player is built at once, realized (AP) and prefetched (AQ), and the
    * bytes are dropped. Null or empty data leaves the slot as it was. MMAPI and IO errors reach
    * the caller.
    */
   static final void loadSound(String archive, int sound) throws IOException, MediaException {
      boolean prebuild = Config.optionFlagAO;
      if (Config.optionFlagAK) {
         if (ready) {
            if (sound >= 0) {
               MathUtil.openArchive(archive);
               byte[] data = MathUtil.readBytes(sound);
               int type = MathUtil.lastEntryType;
               if (Config.optionFlagAK) {
                  if (ready) {
                     if (data != null) {
                        if (data.length > 0) {
                           soundData[sound] = data;
                           soundTypes[sound] = type;
                           if (Config.optionFlagAO && prebuild) {
                              midiPlayers[sound] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), MathUtil.getContentType(soundTypes[sound]));
                              if (Config.optionFlagAP) {
                                 midiPlayers[sound].realize();
                                 if (Config.optionFlagAQ) {
                                    midiPlayers[sound].prefetch();
                                 }
                              }

                              soundData[sound] = null;
                           }

                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * True when either raw bytes or a prebuilt player exists for the id. Only the upper bound of
    * the id is checked.
    */
   static boolean hasSound(int sound) {
      if (soundData != null && sound < soundData.length && soundData[sound] != null) {
         return true;
      } else {
         return midiPlayers != null && sound < midiPlayers.length && midiPlayers[sound] != null;
      }
   }

   /**
    * Queues a play event (type 3) at level 100. The player is only created or started when
    * processChannels drains the queue.
    */
   static void playSound(int channel, int sound, int loops, int unused, int priority) {
      if (Config.optionFlagAK) {
         if (sound >= 0) {
            queueEvent(channel, 3, sound, priority, 100, loops);
         }
      }
   }

   /**
    * The stop is queued, but the fade, tempo sweep and every MIDI envelope on the channel are
    * cleared at once, so none of them steps again before the stop runs.
    */
   static final void stopChannel(int channel) {
      if (Config.optionFlagAK) {
         queueEvent(channel, 4, -1, -1, -1, -1);
         if (Config.optionFlagAW) {
            setFadeParams(0, channel, 0, 0);
            setSweepParams(0, channel, 0, 0);

            for(int midiChannel = 0; midiChannel < 16; ++midiChannel) {
               setEnvelope(0, channel, midiChannel, 0, 0);
            }

         }
      }
   }

   /**
    * Attaches a Player for the sound to the channel without starting it. A started channel is only
    * taken over when its stored priority is at least the new one: playing at 5, a request at 3
    * goes ahead while one at 7 is ignored.
    */
   private static void prepareChannel(int channel, int sound, int priority) throws IOException, MediaException {
      if (Config.optionFlagAK) {
         if (playState[channel] != 2 || loopTicks[channel] >= priority) {
            // The same sound on a channel that still has a player is kept, so a repeated play
            // request does not rebuild it.
            if (currentSound[channel] != sound || playState[channel] == 0) {
               int previous = currentSound[channel];
               closePlayer(channel);
               if (Config.optionFlagAO) {
                  players[channel] = midiPlayers[sound];
               }

               // Without a prebuilt player one is built from the raw bytes. When neither exists
               // the method returns, and the channel is left in state 0 by closePlayer.
               if (players[channel] == null) {
                  if (soundData[sound] == null) {
                     return;
                  }

                  players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), MathUtil.getContentType(soundTypes[sound]));
               }

               if (players[channel] != null) {
                  // Realize and prefetch are skipped here when loadSound already did them for
                  // prebuilt players.
                  if (!Config.optionFlagAP) {
                     players[channel].realize();
                  }

                  if (!Config.optionFlagAQ) {
                     players[channel].prefetch();
                  }

                  playState[channel] = 1;
                  currentSound[channel] = sound;
                  // Prebuilt players are shared by sound id, so the one for the previous sound is
                  // stopped if it is still running after the channel moves to a new sound.
                  if (previous >= 0 && previous < soundCount && Config.optionFlagAO) {
                     int previousState = Config.optionFlagAK && ready
                           ? (previous >= 0 && previous < soundCount && midiPlayers != null && midiPlayers[previous] != null ? midiPlayers[previous].getState() : -1)
                           : -1;
                     // 400 is the started state of a player
                     if (previousState == 400) {
                        midiPlayers[previous].stop();
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Prepares the channel and starts it. loops 0 becomes setLoopCount(-1), which means endless in
    * MMAPI. Suspension is checked again after preparing, so a suspend during that step prevents
    * the start.
    */
   private static void startPlayback(int channel, int sound, int priority, int loops, int level) throws IOException, MediaException {
      if (Config.optionFlagAK) {
         if (!MathUtil.suspended) {
            prepareChannel(channel, sound, priority);
            if (!MathUtil.suspended) {
               if (playState[channel] == 1) {
                  if (players[channel] != null) {
                     if (loops == 0) {
                        players[channel].setLoopCount(-1);
                     } else {
                        players[channel].setLoopCount(loops);
                     }

                     // Level and master volume are both percentages: level*volume*100/10000 equals
                     // level*volume/100, so level 50 at volume 80 gives 40.
                     if (Config.optionFlagAV) {
                        ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level * volume * 100 / 10000);
                     }

                     // With Config.optionFlagAR playback rewinds to the start even when the
                     // prepared player is reused.
                     if (Config.optionFlagAR) {
                        players[channel].setMediaTime(0L);
                     }

                     players[channel].start();
                     playState[channel] = 2;
                     volumeLevels[channel] = level;
                     loopCounts[channel] = loops;
                     loopTicks[channel] = priority;
                     currentSound[channel] = sound;
                     if (Config.optionFlagAS) {
                        startTimes[channel] = System.currentTimeMillis();
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Reverses the scaling in startPlayback to get the channel's level back: a player level of 40
    * at master volume 80 gives 40*10000/8000 = 50. Any error, including division by a master
    * volume of 0, returns 0.
    */
   private static int getVolume(int channel) {
      if (Config.optionFlagAK) {
         if (ready) {
            try {
               if (players[channel] == null) {
                  return 0;
               }

               return ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).getLevel() * 100 * 100 / (volume * 100);
            } catch (Exception e) {
               return 0;
            }
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Applies a level with the same master scaling as startPlayback. Errors from the control are
    * ignored.
    */
   private static void setVolume(int channel, int level) {
      if (Config.optionFlagAK) {
         if (ready) {
            if (players[channel] != null) {
               try {
                  if (players[channel] != null) {
                     if (Config.optionFlagAV) {
                        ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(level * volume * 100 / 10000);
                     }
                  }
               } catch (Exception e) {
                  ;
               }
            }

         }
      }
   }

   /**
    * In thread mode this starts the sound thread if it is not running. Otherwise it runs one
    * processChannels pass on the caller's thread.
    */
   static void resume() {
      if (Config.optionFlagAL) {
         if (thread == null) {
            return;
         }

         if (thread.isAlive()) {
            return;
         }

         thread.start();
      } else {
         processChannels();
      }

   }

   /**
    * One pass over all channels: drain each event queue, then, when the step interval has passed,
    * restart stopped endless sounds and advance fades, tempo sweeps and MIDI envelopes.
    */
   private static void processChannels() {
      if (Config.optionFlagAK) {
         if (ready) {
            if (!Config.optionFlagAL || !scanning) {
               if (Config.optionFlagAL) {
                  scanning = true;
               }

               // Fades and envelopes only step once at least maxPlayers milliseconds have
               // built up, and the whole gap is used as the step time for every channel.
               boolean stepDue = false;
               int interval = 0;
               if (Config.optionFlagAW) {
                  elapsed += MathUtil.frameTime;
                  if (elapsed >= Config.maxPlayers) {
                     stepDue = true;
                     interval = elapsed;
                     elapsed = 0;
                  }
               }

               for(int channel = 0; channel < channelCount; ++channel) {
                  dequeue(channel, pendingEvent);
                  // A started channel whose sound has ended is marked 1 before its events run, so
                  // prepareChannel's priority guard no longer protects a sound that is not
                  // playing.
                  if (pendingEvent[5] > 0) {
                     if (playState[channel] == 2) {
                        boolean playing;

                        try {
                           playing = isPlaying(channel);
                        } catch (Exception e) {
                           playing = false;
                        }

                        if (!playing) {
                           playState[channel] = 1;
                        }
                     }

                     while(pendingEvent[5] > 0) {
                        try {
                           // Event types: 1 prepare, 2 close, 3 start (pendingEvent[3] is the
                           // level, [4] the loops), 4 stop, 5 pause from state 2 to 3, 6 resume
                           // from 3 to 2. Each event's exception is dropped so the remaining
                           // events still run.
                           switch (pendingEvent[0]) {
                              case 1:
                                 prepareChannel(channel, pendingEvent[1], pendingEvent[2]);
                                 break;
                              case 2:
                                 closePlayer(channel);
                                 break;
                              case 3:
                                 startPlayback(channel, pendingEvent[1], pendingEvent[2], pendingEvent[4], pendingEvent[3]);
                                 break;
                              case 4:
                                 if (players[channel] != null) {
                                    players[channel].stop();
                                    playState[channel] = 1;
                                    // With Config.optionFlagAT a stop also releases the player, so
                                    // the next play builds or reattaches one.
                                    if (Config.optionFlagAT) {
                                       closePlayer(channel);
                                    }

                                    if (Config.optionFlagAS) {
                                       startTimes[channel] = 0L;
                                    }
                                 }
                                 break;
                              case 5:
                                 if (playState[channel] == 2 && players[channel] != null) {
                                    players[channel].stop();
                                    playState[channel] = 3;
                                 }
                                 break;
                              case 6:
                                 if (playState[channel] == 3 && players[channel] != null) {
                                    players[channel].start();
                                    playState[channel] = 2;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        } catch (Exception e) {
                           ;
                        }

                        dequeue(channel, pendingEvent);
                     }
                  }

                  if (Config.optionFlagAW) {
                     if (stepDue) {
                        // The interval was taken once for the whole pass above, so every
                        // channel sees the same full interval.
                        long mediaTime;
                        // getMediaTime is in microseconds, so this asks whether the player is
                        // within the last interval of its start. For a 100 ms interval that is
                        // 100000 µs. A reset to near zero marks the channel dirty, so MIDI volumes
                        // and the held tempo are sent again.
                        if ((mediaTime = getMediaTime2(channel)) >= 0L && mediaTime <= interval * 1000) {
                           envelopeDirty[channel] = true;
                        }

                        try {
                           if (!isPlaying(channel)) {
                              // restart a looping sound that stopped on its own
                              if (Config.optionFlagAX && !MathUtil.suspended && loopCounts[channel] == 0 && lastLevel[channel] < 3) {
                                 switch (lastLevel[channel]) {
                                    case 0:
                                       if (playState[channel] == 2) {
                                          lastLevel[channel] = 1;
                                          envelopeDirty[channel] = true;
                                       }
                                       break;
                                    case 1:
                                       lastLevel[channel] = 2;
                                       players[channel].stop();
                                       playState[channel] = 1;
                                       if (Config.optionFlagAS) {
                                          startTimes[channel] = 0L;
                                       }
                                       break;
                                    case 2:
                                       startPlayback(channel, currentSound[channel], loopTicks[channel], 0, volumeLevels[channel]);
                                       lastLevel[channel] = 3;
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              // A channel that is not playing skips fades, sweeps and envelopes
                              // for this step.
                              continue;
                           }
                        } catch (Exception e) {
                           continue;
                        }

                        if (Config.optionFlagAX) {
                           lastLevel[channel] = 0;
                        }

                        int base = channel * 3;
                        int fadeMode;
                        // Moves the volume toward the target by speed*interval/1000, at least 1
                        // per step. fadeOut's speed of 50 with a 100 ms interval moves 5 per step,
                        // so a level of 100 reaches 0 in 20 steps, about two seconds.
                        if ((fadeMode = fadeParams[base]) != 0 && fadeMode != 1) {
                           int target = fadeParams[base + 1];
                           int level;

                           try {
                              int current = getVolume(channel);
                              int step = 1 > fadeParams[base + 2] * interval / 1000 ? 1 : fadeParams[base + 2] * interval / 1000;
                              level = current < target ? (target < current + step ? target : current + step) : (target > current - step ? target : current - step);
                              setVolume(channel, level);
                           } catch (Exception e) {
                              // If the level cannot be read or set, it is treated as already at
                              // the target so the fade ends rather than failing every step.
                              level = target;
                           }

                           // On arrival a mode 4 fade queues a stop. Every fade mode then returns
                           // to 0.
                           if (level == target) {
                              if (fadeMode == 4) {
                                 stopChannel(channel);
                              }

                              setFadeParams(0, channel, 0, 0);
                           }
                        }

                        int tempoMode;
                        // Tempo sweeps use the same stepping. MMAPI tempo values are in
                        // milli-beats per minute, so the 500 tolerance is half a beat per minute.
                        // Close enough, or no tempo control (-1), switches the sweep to mode 1,
                        // which holds the target.
                        if ((tempoMode = volumeFadeParams[base]) != 0 && tempoMode != 1) {
                           int target = volumeFadeParams[base + 1];
                           int tempo = -1;

                           try {
                              tempo = getTempo(channel);
                              int step = 1 > volumeFadeParams[base + 2] * interval / 1000 ? 1 : volumeFadeParams[base + 2] * interval / 1000;
                              tempo = tempo < target ? (target < tempo + step ? target : tempo + step) : (target > tempo - step ? target : tempo - step);
                              setTempo(channel, tempo);
                           } catch (Exception e) {
                              // An error while sweeping clears the sweep entirely, and its target
                              // is lost.
                              setSweepParams(0, channel, 0, 0);
                           }

                           if (tempo < 0 || (tempo - target < 0 ? -(tempo - target) : tempo - target) < 500) {
                              setSweepParams(1, channel, 0, 0);
                           }
                        } else if (envelopeDirty[channel] && tempoMode == 1) {
                           try {
                              int target = volumeFadeParams[base + 1];
                              int tempo;
                              if (((tempo = getTempo(channel)) - target < 0 ? -(tempo - target) : tempo - target) >= 500) {
                                 setTempo(channel, target);
                              }
                           } catch (Exception e) {
                              ;
                           }
                        }

                        if (envelopeMask[channel] != 0 || envelopeDirty[channel]) {
                           for(int midiChannel = 0; midiChannel < 16; ++midiChannel) {
                              if ((envelopeMask[channel] & 1 << midiChannel) != 0 || envelopeDirty[channel]) {
                                 int offset = ((channel << 4) + midiChannel) * 9;
                                 int mode;
                                 // Envelope modes: 1 holds [1] and sends it only when the channel
                                 // is dirty; 2 moves [3] toward [1] at speed [2] and then switches
                                 // to 1; 6 and 7 move toward [1] or 0 respectively and swap when
                                 // the countdown in [8] runs out.
                                 switch (mode = envelopeParams[offset]) {
                                    case 1:
                                       if (envelopeDirty[channel]) {
                                          int level = envelopeParams[offset + 1];

                                          try {
                                             setChannelVolume(channel, midiChannel, level);
                                          } catch (Exception e) {
                                             ;
                                          }
                                       }
                                       break;
                                    case 2: {
                                       int target = envelopeParams[offset + 1];
                                       int current = envelopeParams[offset + 3];
                                       int step = 1 > envelopeParams[offset + 2] * interval / 1000 ? 1 : envelopeParams[offset + 2] * interval / 1000;
                                       int level = current < target ? (target < current + step ? target : current + step) : (target > current - step ? target : current - step);

                                       try {
                                          setChannelVolume(channel, midiChannel, level);
                                       } catch (Exception e) {
                                          level = target;
                                       }

                                       if (level == target) {
                                          // Mode 1 keeps the target in [1], so the reached level
                                          // can be sent again after the player restarts.
                                          setEnvelope(1, channel, midiChannel, 0, 0);
                                       }
                                       break;
                                    }
                                    case 6:
                                    case 7: {
                                       int target = mode == 6 ? envelopeParams[offset + 1] : 0;
                                       int current;
                                       if ((current = envelopeParams[offset + 3]) != target) {
                                          int step = 1 > envelopeParams[offset + 2] * interval / 1000 ? 1 : envelopeParams[offset + 2] * interval / 1000;
                                          int level = current < target ? (target < current + step ? target : current + step) : (target > current - step ? target : current - step);

                                          try {
                                             setChannelVolume(channel, midiChannel, level);
                                          } catch (Exception e) {
                                             ;
                                          }
                                       }

                                       // The countdown in [8] is in milliseconds and falls by the
                                       // whole interval each step, whether or not the level has
                                       // reached its target.
                                       envelopeParams[offset + 8] -= interval;
                                       if (envelopeParams[offset + 8] <= 0) {
                                          // switch between rising and falling with a random duration
                                          boolean rising = mode == 7;
                                          int envelopeOffset = ((channel << 4) + midiChannel) * 9;
                                          int currentMode;
                                          if (Config.optionFlagAW && ((currentMode = envelopeParams[envelopeOffset]) == 6 || currentMode == 7)) {
                                             if (rising) {
                                                envelopeParams[envelopeOffset] = 6;
                                                // The next duration comes from MathUtil.random with
                                                // the bounds in [4],[5] when turning to mode 6, or
                                                // [6],[7] when turning to mode 7, with one added to
                                                // the upper bound each time.
                                                envelopeParams[envelopeOffset + 8] = MathUtil.random(envelopeParams[envelopeOffset + 4], envelopeParams[envelopeOffset + 5] + 1);
                                             } else {
                                                envelopeParams[envelopeOffset] = 7;
                                                envelopeParams[envelopeOffset + 8] = MathUtil.random(envelopeParams[envelopeOffset + 6], envelopeParams[envelopeOffset + 7] + 1);
                                             }
                                          }
                                       }
                                       break;
                                    }
                                    default:
                                       break;
                                 }
                              }
                           }

                           // The dirty mark is cleared once every MIDI channel has had the chance
                           // to send its level.
                           envelopeDirty[channel] = false;
                        }
                     }
                  }
               }

               if (Config.optionFlagAL) {
                  scanning = false;
               }

            }
         }
      }
   }

   /**
    * Body of the sound thread: a processChannels pass, then a sleep of 1000/Config.tileSize ms (50
    * ms for a value of 20). Interrupts and other exceptions are ignored.
    */
   public final void run() {
      while(thread != null) {
         processChannels();

         try {
            Thread.sleep(1000 / Config.tileSize);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * With Config.optionFlagAS a channel counts as playing until its sound's timeout times its loop
    * count has passed since start: a 2000 ms sound looped 3 times counts for 6000 ms. Endless
    * loops (0) count as playing while a player exists. Otherwise the player must be in the STARTED
    * state (400).
    */
   protected static boolean isPlaying(int channel) {
      if (Config.optionFlagAK) {
         if (ready) {
            if (channel < channelCount && players[channel] != null) {
               if (Config.optionFlagAS) {
                  int sound;
                  if ((sound = getSoundType(channel)) < 0) {
                     return false;
                  }

                  if (loopCounts[channel] != 0 && System.currentTimeMillis() - startTimes[channel] > (long)(soundTimeouts[sound] * loopCounts[channel])) {
                     return false;
                  }
               } else if (players[channel].getState() != 400) {
                  return false;
               }

               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Records a sound's length in milliseconds for the wall-clock check in isPlaying.
    */
   static void setTimeout(int sound, int timeout) {
      if (Config.optionFlagAK) {
         if (Config.optionFlagAS) {
            if (ready) {
               if (sound >= 0) {
                  soundTimeouts[sound] = timeout;
               }
            }
         }
      }
   }

   /**
    * Stops and detaches the channel's player. It deallocates unless players stay prefetched (AQ),
    * and closes it only when it is not a prebuilt player, so shared prebuilt players survive.
    * State and sound id are reset even when no player was attached.
    */
   private static void closePlayer(int channel) throws MediaException {
      if (Config.optionFlagAK) {
         if (ready) {
            if (players[channel] != null) {
               players[channel].stop();
               if (!Config.optionFlagAQ) {
                  players[channel].deallocate();
               }

               // prebuilt players are kept open for reuse
               int sound;
               if (!Config.optionFlagAO || (sound = currentSound[channel]) < 0 || midiPlayers[sound] == null) {
                  players[channel].close();
               }

               players[channel] = null;
               MathUtil.freeMemory();
            }

            playState[channel] = 0;
            currentSound[channel] = -1;
         }
      }
   }

   /**
    * Sound id on the channel, or -1 before initEngine or when the channel is empty.
    */
   static int getSoundType(int channel) {
      if (!ready) {
         return -1;
      } else {
         return currentSound != null ? currentSound[channel] : -1;
      }
   }

   /**
    * Media time in microseconds, or -1 on any error, including a channel with no player.
    */
   private static long getMediaTime2(int channel) {
      if (ready) {
         try {
            long mediaTime = players[channel].getMediaTime();
            return mediaTime;
         } catch (Exception e) {
            return -1L;
         }
      } else {
         return -1L;
      }
   }

   /**
    * Stores the level as the envelope's current value first, so the next step starts from it even
    * when no MIDIControl is available to send it.
    */
   private static boolean setChannelVolume(int channel, int midiChannel, int level) {
      if (ready) {
         if (Config.optionFlagAW) {
            envelopeParams[((channel << 4) + midiChannel) * 9 + 3] = level;
         }

         if (Config.optionFlagAN) {
            MIDIControl control;
            if ((control = (MIDIControl)((Controllable)players[channel]).getControl("MIDIControl")) != null) {
               // control change 7: channel volume
               control.shortMidiEvent(0xb0 | midiChannel, 7, level);
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Tempo from the player's TempoControl, or -1 when the engine is not ready, Config.optionFlagAN
    * is off, no control exists or an error occurs.
    */
   private static int getTempo(int channel) {
      if (!ready) {
         return -1;
      } else if (Config.optionFlagAN) {
         try {
            TempoControl control;
            if ((control = (TempoControl)((Controllable)players[channel]).getControl("TempoControl")) == null) {
               return -1;
            } else {
               return control.getTempo();
            }
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Sets the tempo through TempoControl. Returns false when it could not be applied, and errors
    * reach the caller.
    */
   private static boolean setTempo(int channel, int tempo) {
      if (!ready) {
         return false;
      } else {
         if (Config.optionFlagAN) {
            TempoControl control;
            if ((control = (TempoControl)((Controllable)players[channel]).getControl("TempoControl")) != null) {
               control.setTempo(tempo);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The fade target is always written as 0, so every fade goes to silence at speed level units
    * per second.
    */
   private static void setFadeParams(int mode, int channel, int unused, int speed) {
      if (Config.optionFlagAW) {
         int offset = channel * 3;
         fadeParams[offset] = mode;
         fadeParams[offset + 1] = 0;
         fadeParams[offset + 2] = speed;
      }
   }

   /**
    * Mode 1 keeps the stored target and speed so that processChannels can hold and reapply the
    * target tempo. Every other mode clears them.
    */
   private static void setSweepParams(int mode, int channel, int unused, int speed) {
      if (Config.optionFlagAW) {
         int offset = channel * 3;
         volumeFadeParams[offset] = mode;
         if (mode != 1) {
            volumeFadeParams[offset + 1] = 0;
            volumeFadeParams[offset + 2] = 0;
         }

      }
   }

   /**
    * Modes 0 and 1 leave the MIDI channel's mask bit clear, so it is only visited when the channel
    * is dirty. Other modes set the bit and clear the target and speed.
    */
   private static void setEnvelope(int mode, int channel, int midiChannel, int unused, int unusedSpeed) {
      if (Config.optionFlagAW) {
         int offset = ((channel << 4) + midiChannel) * 9;
         envelopeParams[offset] = mode;
         if (mode != 0 && mode != 1) {
            envelopeParams[offset + 1] = 0;
            envelopeParams[offset + 2] = 0;
            envelopeMask[channel] |= 1 << midiChannel;
         } else {
            envelopeMask[channel] &= ~(1 << midiChannel);
         }

      }
   }

   /**
    * Starts a fade to 0 at 50 units per second, and the channel is stopped when the fade arrives.
    */
   static void fadeOut(int channel, int unused) {
      if (Config.optionFlagAW) {
         if (ready) {
            setFadeParams(4, channel, 0, 50);
         }
      }
   }

   /**
    * With Config.optionFlagAU it queues a stop on every channel and drains the queues now: through
    * resume when there is no thread, and with direct passes when the engine is suspended in thread
    * mode. Errors are dropped.
    */
   static void tick() {
      if (Config.optionFlagAU) {
         try {
            for(int channel = 0; channel < channelCount; ++channel) {
               stopChannel(channel);
            }

            if (!Config.optionFlagAL) {
               resume();
            } else if (MathUtil.suspended) {
               processChannels();
            }

            if (Config.optionFlagAL && MathUtil.suspended) {
               processChannels();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * All four arguments are ignored. The view is fixed at 240x320 pixels with 20x20 tiles, and
    * dirty tracking gets Config.levelCount slots per layer.
    */
   static void initLayers(int unused0, int unused1, int unused2, int unused3) {
      layerSize = new int[8];
      layerState = new int[layerCount][18];
      layerImages = new Image[layerCount][1];
      layerGraphics = new Graphics[layerCount][1];
      layerData = new byte[layerCount][2][];
      layerSprites = new SpriteData[layerCount];
      layerSize[2] = 20;
      layerSize[4] = 0;
      layerSize[5] = 20;
      layerSize[7] = 0;
      if (Config.optionFlagBN) {
         dirtyRects = new int[layerCount][frameCount][4];
      }

      layerSize[0] = 240;
      layerSize[1] = 320;
      graphicsReady = true;
   }

   /**
    * Layer flag bits in state[15]: 1 wrap X, 2 wrap Y, 4 buffered, 8 Y flipped with frame-drawn
    * tiles, 16 X fixed inside the map, 32 Y fixed, 64 owns its buffer, 128 records dirty
    * rectangles. A mask tests whether any of its bits is set.
    */
   private static final boolean hasFlag(int layer, int flag) {
      return (layerState[layer][15] & flag) != 0;
   }

   private static final void setFlag(int layer, int flag, boolean enabled) {
      if (enabled) {
         layerState[layer][15] |= flag;
      } else {
         layerState[layer][15] &= ~flag;
      }

   }

   /**
    * Sets up layer slot 3 without a buffer, in mode 16. Both wrap values are 0, so both axes get
    * the fixed flags 16 and 32.
    */
   static void createLayer(int layer, byte[] header, byte[] tiles, byte[] attributes, SpriteData song, boolean unused, int unused1, int unused2, int unused3) {
      setupLayer(3, header, tiles, attributes, song, -1, 16, 0, 0, false);
   }

   /**
    * wrapX and wrapY of 1 wrap that axis and 0 keeps it inside the map; other values set neither
    * flag.
    */
   static void createAnimatedLayer(int layer, byte[] header, byte[] tiles, byte[] attributes, SpriteData song, int bufferLayer, int unused, int wrapX, int wrapY) {
      setupLayer(layer, header, tiles, attributes, song, bufferLayer, 16, wrapX, wrapY, false);
   }

   /**
    * Rebuilds the layer from a header whose first two shorts are the map width and height in
    * tiles, so a 30x40 map is 600x800 pixels. A bufferLayer of -1 draws tiles straight to the
    * screen. Otherwise the layer uses a wrapping buffer, either its own or another layer's, which
    * must already be set up.
    */
   private static void setupLayer(int layer, byte[] header, byte[] tiles, byte[] attributes, SpriteData song, int bufferLayer, int mode, int wrapX, int wrapY, boolean unused) {
      if (graphicsReady) {
         allocateLayer(layer, false);
         layerData[layer][0] = tiles;
         layerData[layer][1] = attributes;
         layerState[layer][2] = MathUtil.readShort(header, 0);
         layerState[layer][3] = MathUtil.readShort(header, 2);
         layerState[layer][5] = layerState[layer][2] * layerSize[2];
         layerState[layer][6] = layerState[layer][3] * layerSize[5];
         layerSprites[layer] = song;
         if (bufferLayer > -1) {
            // buffer covers the view rounded up to whole tiles plus one spare tile
            int remainderX = layerSize[0] % layerSize[2];
            // A 240 pixel view over 20 pixel tiles gives 240+20 = 260. A 250 pixel view would give
            // 240+2*20 = 280, so the buffer always holds every partly visible tile plus one tile
            // of scroll margin.
            layerState[layer][7] = layerSize[0] - remainderX + (1 + (remainderX != 0 ? 1 : 0)) * layerSize[2];
            int remainderY = layerSize[1] % layerSize[5];
            layerState[layer][8] = layerSize[1] - remainderY + (1 + (remainderY != 0 ? 1 : 0)) * layerSize[5];
            if (bufferLayer == layer) {
               // The buffer image is reused when its size already matches. A failure to create it
               // is ignored and leaves the old image in place.
               if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][7] || layerImages[layer][0].getHeight() != layerState[layer][8]) {
                  try {
                     layerImages[layer][0] = Image.createImage(layerState[layer][7], layerState[layer][8]);
                     layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                  } catch (Exception e) {
                     ;
                  }
               }

               if (Config.optionFlagBN) {
                  setFlag(layer, 64, true);
               }
            } else {
               layerImages[layer][0] = layerImages[bufferLayer][0];
               layerGraphics[layer][0] = layerGraphics[bufferLayer][0];
            }

            setFlag(layer, 4, true);
            if (Config.optionFlagBN && hasFlag(layer, 64)) {
               setFlag(layer, 128, true);
            }
         }

         // A tile range of -1 on all sides matches no real range, so the first paint fills the
         // whole buffer.
         layerState[layer][9] = -1;
         layerState[layer][10] = -1;
         layerState[layer][11] = -1;
         layerState[layer][12] = -1;
         // Both visibility values must be 1 for paintLayer to draw the layer. [16] and [17] are
         // extra scroll offsets added to the position.
         layerState[layer][0] = 1;
         layerState[layer][1] = 1;
         layerState[layer][13] = 0;
         layerState[layer][14] = 0;
         layerState[layer][16] = 0;
         layerState[layer][17] = 0;
         setFlag(layer, 1, wrapX == 1);
         setFlag(layer, 16, wrapX == 0);
         setFlag(layer, 2, wrapY == 1);
         setFlag(layer, 32, wrapY == 0);
         setFlag(layer, 8, mode == 32);
      }
   }

   /**
    * Clears the layer and also drops its buffer image; setupLayer's own reset keeps the image for
    * reuse.
    */
   static void resetLayer(int layer) {
      allocateLayer(layer, true);
   }

   /**
    * Replaces the state array, so every flag, size and tile range is reset at once.
    */
   private static void allocateLayer(int layer, boolean clearImages) {
      if (graphicsReady) {
         layerState[layer] = new int[18];
         if (clearImages) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
         }

         layerData[layer] = new byte[2][];
         layerSprites[layer] = null;
      }
   }

   /**
    * A layer of -1 paints every layer in index order.
    */
   static final void paint(Graphics g, int layer) {
      paintLayer(g, 0, 0, layer);
   }

   private static void paintLayer(Graphics g, int x, int y, int layer) {
      if (graphicsReady) {
         int viewWidth = layerSize[0];
         int viewHeight = layerSize[1];
         // Layers are painted back to front in index order, skipping excludedLayer when
         // Config.optionFlagBK is on.
         if (layer == -1) {
            for(int index = 0; index < layerCount; ++index) {
               if (!Config.optionFlagBK || index != excludedLayer) {
                  paintLayer(g, x, y, index);
               }
            }

         } else {
            int[] state;
            if ((state = layerState[layer])[0] == 1 && state[1] == 1) {
               int scrollX = state[13] + state[16];
               int scrollY = state[14] + state[17];
               if (hasFlag(layer, 4)) {
                  int clipX = 0;
                  int clipY = 0;
                  int clipWidth = 0;
                  int clipHeight = 0;
                  if (MathUtil.hasClip(g)) {
                     clipX = MathUtil.getClipX(g);
                     clipY = MathUtil.getClipY(g);
                     clipWidth = MathUtil.getClipWidth(g);
                     clipHeight = MathUtil.getClipHeight(g);
                  }

                  if (Config.optionFlagBN && hasFlag(layer, 128)) {
                     dirtyCount = 0;
                  }

                  int alignedX = scrollX;
                  int alignedY = scrollY;
                  // Java division truncates toward zero, so a negative scroll first moves back a
                  // tile: scrollX -5 becomes -25 and 25/20... gives tile -1, where -5/20 would
                  // give tile 0.
                  if (scrollX < 0) {
                     alignedX = scrollX - layerSize[2];
                  }

                  if (scrollY < 0) {
                     alignedY = scrollY - layerSize[5];
                  }

                  int firstColumn = alignedX / layerSize[2];
                  int firstRow = alignedY / layerSize[5];
                  // The buffer spans state[7]/tileWidth columns: 260/20 = 13, so scroll tile 4
                  // covers columns 4 to 16.
                  int lastColumn = firstColumn + state[7] / layerSize[2] - 1;
                  int lastRow = firstRow + state[8] / layerSize[5] - 1;
                  // rows that are not in the buffer yet
                  int rowStart = 0;
                  int rowEnd = 0;
                  // Only rows outside the range already in the buffer are repainted: old rows
                  // 2..18 moving to 3..19 repaint row 19, moving to 1..17 repaint row 1, and a
                  // range with no overlap repaints all rows.
                  if (state[10] != firstRow || state[12] != lastRow) {
                     if (state[10] >= firstRow && state[12] >= lastRow) {
                        if (state[10] > lastRow) {
                           rowStart = firstRow;
                           rowEnd = lastRow;
                        } else {
                           rowStart = firstRow;
                           rowEnd = state[10] - 1;
                        }
                     } else if (state[12] < firstRow) {
                        rowStart = firstRow;
                        rowEnd = lastRow;
                     } else {
                        rowStart = state[12] + 1;
                        rowEnd = lastRow;
                     }
                  }

                  if (state[9] != firstColumn || state[11] != lastColumn) {
                     int columnStart;
                     int columnEnd;
                     if (state[9] >= firstColumn && state[11] >= lastColumn) {
                        if (state[9] > lastColumn) {
                           columnStart = firstColumn;
                           columnEnd = lastColumn;
                        } else {
                           columnStart = firstColumn;
                           columnEnd = state[9] - 1;
                        }
                     } else if (state[11] < firstColumn) {
                        columnStart = firstColumn;
                        columnEnd = lastColumn;
                     } else {
                        columnStart = state[11] + 1;
                        columnEnd = lastColumn;
                     }

                     // New columns are painted only over rows that stay in the buffer, leaving out
                     // the rows the row step below will paint, so no tile is drawn twice.
                     // paintTiles counts are inclusive, hence the +1 terms.
                     int rowCount = lastRow - firstRow;
                     int rowFrom = firstRow;
                     if (state[10] != firstRow || state[12] != lastRow) {
                        if (state[10] >= firstRow && state[12] >= lastRow) {
                           rowCount -= rowEnd - rowStart + 1;
                           rowFrom += rowEnd - rowStart + 1;
                        } else {
                           rowCount -= rowEnd - rowStart + 1;
                        }
                     }

                     if (rowCount >= 0) {
                        paintTiles(layerGraphics[layer][0], layer, columnStart, rowFrom, columnEnd - columnStart, rowCount, 0, 0);
                     }

                     state[9] = firstColumn;
                     state[11] = lastColumn;
                  }

                  if (state[10] != firstRow || state[12] != lastRow) {
                     // paintTiles paints count+1 rows and columns, so passing end minus start
                     // covers the range inclusively.
                     paintTiles(layerGraphics[layer][0], layer, firstColumn, rowStart, lastColumn - firstColumn, rowEnd - rowStart, 0, 0);
                     state[10] = firstRow;
                     state[12] = lastRow;
                  }

                  // A null Graphics, as passed by updateLayer, only refreshes the buffer.
                  if (g != null) {
                     // Layers with neither wrap X nor fixed X (bits 1, 16, 256 of 273) clamp the
                     // scroll to the map and shift the screen position instead: scrollX -30 draws
                     // at x+30 from map column 0. The other layers only lift a negative scroll by
                     // buffer widths so the modulo below is non-negative.
                     if (!hasFlag(layer, 273)) {
                        if (scrollX < 0) {
                           x -= scrollX;
                           scrollX = 0;
                        } else if (scrollX > state[5] - viewWidth) {
                           x -= scrollX - (state[5] - viewWidth);
                           scrollX = state[5] - viewWidth;
                        }
                     } else {
                        while(scrollX < 0) {
                           scrollX += state[7];
                        }
                     }

                     if (!hasFlag(layer, 290)) {
                        if (scrollY < 0) {
                           y -= scrollY;
                           scrollY = 0;
                        } else if (scrollY > state[6] - viewHeight) {
                           y -= scrollY - (state[6] - viewHeight);
                           scrollY = state[6] - viewHeight;
                        }
                     } else {
                        while(scrollY < 0) {
                           scrollY += state[8];
                        }
                     }

                     // Buffer coordinates of the view's start and end. If the end is not past the
                     // start, the view crosses the buffer edge on that axis. With a 260 buffer, a
                     // 240 view and scrollX 100: start 100, end 80, so 160 pixels come from 100
                     // and 80 from 0.
                     int sourceX = scrollX % state[7];
                     int sourceY = scrollY % state[8];
                     int endX = (scrollX + viewWidth) % state[7];
                     int endY = (scrollY + viewHeight) % state[8];
                     // drawTile narrows the clip, so the saved clip is put back before each piece
                     // and once at the end.
                     MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                     // the buffer wraps around, so the view may need up to four pieces
                     if (endX > sourceX) {
                        if (endY > sourceY) {
                           drawTile(g, layer, sourceX, sourceY, viewWidth, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        } else {
                           drawTile(g, layer, sourceX, sourceY, viewWidth, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                           MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                           drawTile(g, layer, sourceX, 0, viewWidth, endY, x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                        }
                     } else if (endY > sourceY) {
                        drawTile(g, layer, sourceX, sourceY, viewWidth - endX, viewHeight, x, y, clipX, clipY, clipWidth, clipHeight);
                        MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawTile(g, layer, 0, sourceY, endX, viewHeight, viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                     } else {
                        drawTile(g, layer, sourceX, sourceY, viewWidth - endX, viewHeight - endY, x, y, clipX, clipY, clipWidth, clipHeight);
                        MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawTile(g, layer, sourceX, 0, viewWidth - endX, endY, x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                        MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawTile(g, layer, 0, sourceY, endX, viewHeight - endY, viewWidth - endX + x, y, clipX, clipY, clipWidth, clipHeight);
                        MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawTile(g, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                     }

                     MathUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);
                  }

               } else {
                  if (g != null) {
                     int alignedX = scrollX;
                     int alignedY = scrollY;
                     if (scrollX < 0) {
                        alignedX = scrollX - layerSize[2];
                     }

                     if (scrollY < 0) {
                        alignedY = scrollY - layerSize[5];
                     }

                     // Unbuffered layers draw the visible tiles straight to g. The destination is
                     // the first tile's pixel position minus the scroll: scrollX 35 starts at
                     // column 1, drawn at x-15.
                     int firstColumn = alignedX / layerSize[2];
                     int firstRow = alignedY / layerSize[5];
                     int columns;
                     // Columns and rows are rounded up, and paintTiles adds one more because its
                     // counts are inclusive, covering a partial tile on each edge.
                     if ((columns = viewWidth / layerSize[2]) * layerSize[2] < viewWidth) {
                        ++columns;
                     }

                     int rows;
                     if ((rows = viewHeight / layerSize[5]) * layerSize[5] < viewHeight) {
                        ++rows;
                     }

                     paintTiles(g, layer, firstColumn, firstRow, columns, rows, firstColumn * layerSize[2] - scrollX + x, firstRow * layerSize[5] - scrollY + y);
                  }

               }
            }
         }
      }
   }

   /**
    * Skips pieces outside the clip. Otherwise it narrows the clip to the piece and draws the whole
    * buffer image shifted so that (sourceX, sourceY) lands at the destination. Anchor 20 is
    * TOP|LEFT.
    */
   private static void drawTile(Graphics g, int layer, int sourceX, int sourceY, int width, int height, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (destX <= clipX + clipWidth && destY <= clipY + clipHeight && destX + width >= clipX && destY + height >= clipY) {
         MathUtil.clipRect(g, destX, destY, width, height);
         MathUtil.drawImage(g, layerImages[layer][0], destX - sourceX, destY - sourceY, 20);
      }
   }

   /**
    * Repaints the layer's buffer for the current scroll without drawing anything to the screen.
    */
   static final void updateLayer(int layer) {
      paintLayer((Graphics)null, 0, 0, layer);
   }

   /**
    * Draws columns+1 by rows+1 tiles starting at map cell (column, row). For buffered layers the
    * pixel positions are taken modulo the buffer size and wrap to 0 at its edge, which matches
    * where paintLayer expects each tile.
    */
   private static final void paintTiles(Graphics g, int layer, int column, int row, int columns, int rows, int destX, int destY) {
      boolean buffered = hasFlag(layer, 4);
      boolean wrapX = hasFlag(layer, 1);
      boolean wrapY = hasFlag(layer, 2);
      int mapWidth = layerState[layer][2];
      int mapHeight = layerState[layer][3];
      int tileWidth = layerSize[2];
      int tileHeight = layerSize[5];
      int tileTotal = mapWidth * mapHeight;
      int startX;
      int startY;
      if (buffered) {
         startX = column * layerSize[2] % layerState[layer][7] + destX;
         startY = row * layerSize[5] % layerState[layer][8] + destY;
         if (startX < 0) {
            startX += layerState[layer][7];
         }

         if (startY < 0) {
            startY += layerState[layer][8];
         }
      } else {
         startX = destX;
         startY = destY;
      }

      // Wrapping axes bring the column into the map. Axes without the fixed flag (16) trim columns
      // off the map instead: with mapWidth 30, column 25 and count 10 becomes count 4, drawing
      // 25..29. Nothing is drawn when no column remains.
      if (wrapX) {
         while(column < 0) {
            column += mapWidth;
         }

         while(column >= mapWidth) {
            column -= mapWidth;
         }
      } else if (!hasFlag(layer, 16)) {
         if (column < 0) {
            startX -= column * tileWidth;
            columns += column;
            column = 0;
            if (buffered && startX >= layerState[layer][7]) {
               startX = 0;
            }
         }

         if (column + columns >= mapWidth) {
            columns = mapWidth - column - 1;
         }

         if (columns < 0) {
            return;
         }
      }

      if (wrapY) {
         while(row < 0) {
            row += mapHeight;
         }

         while(row >= mapHeight) {
            row -= mapHeight;
         }
      } else if (!hasFlag(layer, 32)) {
         if (row < 0) {
            startY -= row * tileHeight;
            rows += row;
            row = 0;
            if (buffered && startY >= layerState[layer][8]) {
               startY = 0;
            }
         }

         if (row + rows >= mapHeight) {
            rows = mapHeight - row - 1;
         }

         if (rows < 0) {
            return;
         }
      }

      int drawX = startX;
      int drawY = startY;

      rowLoop:
      while(rows-- >= 0) {
         drawX = startX;
         int remaining = columns;
         int currentColumn = column;

         while(remaining-- >= 0) {
            int index;
            if ((index = currentColumn + row * mapWidth) < tileTotal) {
               int tile;
               // 255 marks an empty cell
               if ((tile = readPixel(layer, 0, index, false)) != 255) {
                  int flags;
                  if (layerData[layer][1] == null) {
                     flags = 0;
                  } else {
                     flags = readPixel(layer, 1, index, false);
                  }

                  if (!hasFlag(layer, 8)) {
                     layerSprites[layer].drawShape(g, tile, drawX, drawY, flags, tileWidth, tileHeight);
                  } else {
                     int tileX = drawX;
                     int tileY = drawY;
                     // With Config.optionFlagCG a tile flipped by flag bit 1 or 2 is moved one
                     // tile right or down before drawFrameAt draws it.
                     if (Config.optionFlagCG) {
                        if ((flags & 1) != 0) {
                           tileX += tileWidth;
                        }

                        if ((flags & 2) != 0) {
                           tileY += tileHeight;
                        }
                     }

                     layerSprites[layer].drawFrameAt(g, tile, tileX, tileY, flags);
                  }
               }
            }

            drawX += tileWidth;
            // Past the map's last column a wrapping layer continues from column 0; any other layer
            // ends the row.
            if (++currentColumn >= mapWidth) {
               if (!wrapX) {
                  break;
               }

               currentColumn = 0;
            }

            if (buffered && drawX >= layerState[layer][7]) {
               drawX = 0;
            }
         }

         drawY += tileHeight;
         if (++row >= mapHeight) {
            if (!wrapY) {
               break rowLoop;
            }

            row = 0;
         }

         if (buffered && drawY >= layerState[layer][8]) {
            drawY = 0;
         }
      }

      // drawX and drawY end one tile past the last tile drawn. If they are not past the start, the
      // painted area crossed the buffer edge. Up to four rectangles are recorded: the main part,
      // the part wrapped on X, the part wrapped on Y, and the corner wrapped on both.
      if (Config.optionFlagBN && hasFlag(layer, 128)) {
         int right;
         int wrappedRight;
         if (drawX > startX) {
            right = drawX;
            wrappedRight = 0;
         } else {
            right = layerState[layer][7];
            wrappedRight = drawX;
         }

         int bottom;
         int wrappedBottom;
         if (drawY > startY) {
            bottom = drawY;
            wrappedBottom = 0;
         } else {
            bottom = layerState[layer][8];
            wrappedBottom = drawY;
         }

         for(int part = 0; part < 4; ++part) {
            if ((part != 1 && part != 3 || wrappedRight != 0) && (part != 2 && part != 3 || wrappedBottom != 0)) {
               addDirtyRect(layer, part != 0 && part != 2 ? 0 : startX, part != 0 && part != 1 ? 0 : startY, part != 0 && part != 2 ? wrappedRight : right - startX, part != 0 && part != 1 ? wrappedBottom : bottom - startY);
            }
         }

      }
   }

   /**
    * Records a rectangle in the next slot. The shared count is reset by paintLayer for layers that
    * record dirty rectangles.
    */
   private static final void addDirtyRect(int layer, int x, int y, int width, int height) {
      if (Config.optionFlagBN) {
         dirtyRects[layer][dirtyCount][0] = x;
         dirtyRects[layer][dirtyCount][1] = y;
         dirtyRects[layer][dirtyCount][2] = width;
         dirtyRects[layer][dirtyCount][3] = height;
         ++dirtyCount;
      }
   }

   /**
    * For Y-flipped layers (flag 8) Y counts up from the bottom: on an 800 pixel map with a 320
    * view, y 0 becomes 480. Applying it twice returns the original y.
    */
   private static final int mirrorOffset(int layer, int y) {
      return hasFlag(layer, 8) ? layerState[layer][6] - layerSize[1] - y : y;
   }

   /**
    * Stores the scroll position. Fixed axes are clamped to keep the view one pixel inside the map:
    * with a 600 pixel width and 240 view, x 400 becomes 359 and -10 becomes 0.
    */
   static final void setLayerPosition(int layer, int x, int y) {
      layerState[layer][13] = x;
      layerState[layer][14] = mirrorOffset(layer, y);
      if (hasFlag(layer, 16)) {
         if (layerState[layer][13] < 0) {
            layerState[layer][13] = 0;
         } else if (layerState[layer][13] + layerSize[0] >= layerState[layer][5]) {
            layerState[layer][13] = layerState[layer][5] - layerSize[0] - 1;
         }
      }

      if (hasFlag(layer, 32)) {
         if (layerState[layer][14] < 0) {
            layerState[layer][14] = 0;
         } else if (layerState[layer][14] + layerSize[1] >= layerState[layer][6]) {
            layerState[layer][14] = layerState[layer][6] - layerSize[1] - 1;
         }
      }

   }

   static final int getLayerX(int layer) {
      return layerState[1][13];
   }

   static final int getLayerY(int layer) {
      return hasFlag(1, 8) ? layerState[1][6] - layerSize[1] - layerState[1][14] : layerState[1][14];
   }

   static final int getLayerWidth(int layer) {
      return layerState[layer][5];
   }

   static final int getLayerHeight(int layer) {
      return layerState[layer][6];
   }

   /**
    * Reads the tile byte at column x, row (y after the same flip used for positions), indexed
    * row-major.
    */
   static final int getPlanePixel(int layer, int x, int y) {
      return samplePlane(layer, 0, x, mirrorOffset(layer, y));
   }

   /**
    * Attribute byte at the same cell, or 0 when the layer has no attribute plane.
    */
   static final int getPlaneMask(int layer, int x, int y) {
      int mirroredY = mirrorOffset(layer, y);
      if (layerData[layer][1] == null) {
         return 0;
      } else {
         return samplePlane(layer, 1, x, mirroredY);
      }
   }

   /**
    * Forgets which tiles are in the buffer, so the next paint or update redraws all of them.
    */
   static void resetDirty(int layer) {
      if (graphicsReady) {
         layerState[layer][9] = -1;
         layerState[layer][10] = -1;
         layerState[layer][11] = -1;
         layerState[layer][12] = -1;
      }
   }

   /**
    * Draws a sprite frame into the layer's buffer at map position (x, y). Pass force to draw it
    * without regard to the dirty rectangles.
    */
   static final void drawSprite(int layer, SpriteData song, int frame, int x, int y, int flags, boolean force) {
      drawSpriteInternal(0, layer, song, 0, frame, x, y, 0, 0, flags, force);
   }

   private static void drawSpriteInternal(int source, int layer, SpriteData song, int kind, int frame, int x, int y, int shapeWidth, int shapeHeight, int flags, boolean force) {
      // only sprite frames are drawn; the shape branches are never taken
      int shape = 0;
      // When dirty rectangles are recorded and nothing was repainted this frame, the sprite is not
      // redrawn unless forced.
      if (!Config.optionFlagBN || dirtyCount != 0 || force) {
         int[] state = layerState[layer];
         int frameX = 0;
         int frameY = 0;
         int width = 0;
         int height = 0;
         if (shape == 0) {
            frameX = song.getRectX(frame);
            frameY = song.getRectY(frame);
            width = song.getRectWidth(frame);
            height = song.getRectHeight(frame);
         } else if (shape == 1 || shape == 2 || shape == 3) {
            width = shapeWidth;
            height = shapeHeight;
         }

         // Flags mirror the frame rectangle: bit 1 turns left edge 3 with width 10 into -13, bit 2
         // does the same vertically, and bit 4 swaps the axes along with width and height.
         if ((flags & 1) != 0) {
            frameX = -frameX - width;
         }

         if ((flags & 2) != 0) {
            frameY = -frameY - height;
         }

         if ((flags & 4) != 0) {
            int swapX = frameX;
            frameX = -frameY - height;
            frameY = swapX;
            int swapWidth = width;
            width = height;
            height = swapWidth;
         }

         int mirroredY = mirrorOffset(layer, y);
         int scrollX = state[13];
         int scrollY = state[14];
         int tileWidth = layerSize[2];
         int tileHeight = layerSize[5];
         // The origin is the scroll rounded down to a whole tile, with a positive modulo for
         // negative scrolls, because paintTiles places that tile at origin mod buffer size.
         int fractionX = scrollX % tileWidth;
         int fractionY = scrollY % tileHeight;
         if (fractionX < 0) {
            fractionX = tileWidth + fractionX;
         }

         if (fractionY < 0) {
            fractionY = tileHeight + fractionY;
         }

         int originX = scrollX - fractionX;
         int originY = scrollY - fractionY;
         int relativeX = x - originX;
         int relativeY = mirroredY - originY;
         if (hasFlag(layer, 273) && originX < 0) {
            originX = state[7] + originX % state[7];
         }

         if (hasFlag(layer, 290) && originY < 0) {
            originY = state[8] + originY % state[8];
         }

         // bufferX,bufferY is where the origin tile sits in the buffer; splitX,splitY is the
         // distance from there to the buffer's right and bottom edges, beyond which drawing wraps
         // to 0.
         int bufferX = originX % state[7];
         int bufferY = originY % state[8];
         int splitX = state[7] - bufferX;
         int splitY = state[8] - bufferY;
         Graphics graphics;
         int clipX = MathUtil.getClipX(graphics = layerGraphics[layer][0]);
         int clipY = MathUtil.getClipY(graphics);
         int clipWidth = MathUtil.getClipWidth(graphics);
         int clipHeight = MathUtil.getClipHeight(graphics);
         int passes = 1;
         if (Config.optionFlagBN && !force) {
            passes = dirtyCount;
         }

         int bufferWidth = state[7];
         int bufferHeight = state[8];
         int savedWidth = SpriteData.viewWidth;
         int savedHeight = SpriteData.viewHeight;
         // The shared view size is set to the buffer so SpriteData clips against it, and restored
         // at the end.
         SpriteData.setViewSize(bufferWidth, bufferHeight);
         int left = relativeX + frameX;
         int top = relativeY + frameY;
         int right = left + width;
         int bottom = top + height;
         if (left <= bufferWidth && bottom >= 0 && right >= 0 && top <= bufferHeight) {
            int pass = passes;

            // Without dirty tracking there is a single pass. Otherwise there is one pass for each
            // recorded rectangle the sprite overlaps, with the clip narrowed to that rectangle.
            while(--pass >= 0) {
               int[] rect = null;
               if (Config.optionFlagBN && !force) {
                  // skip dirty rectangles the sprite does not touch
                  int rectX = (rect = dirtyRects[layer][pass])[0] - bufferX;
                  if (rect[0] < bufferX) {
                     rectX += state[7];
                  }

                  if (left >= rectX + rect[2] || right < rectX) {
                     continue;
                  }

                  int rectY = rect[1] - bufferY;
                  if (rect[1] < bufferY) {
                     rectY += state[8];
                  }

                  if (top >= rectY + rect[3] || bottom < rectY) {
                     continue;
                  }
               }

               // A sprite that crosses the buffer edge is drawn up to four times. With a 260
               // buffer and bufferX 40, a sprite from 210 to 240 lands once at 250 clipped to
               // 40..260 and once at -10 clipped to 0..40.
               if (left < splitX) {
                  if (top < splitY) {
                     MathUtil.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                     MathUtil.clipRect(graphics, bufferX, bufferY, splitX, splitY);
                     if (Config.optionFlagBN && !force) {
                        MathUtil.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
                     }

                     if (shape == 0) {
                        song.drawPartsOf(graphics, frame, bufferX + left - frameX, bufferY + top - frameY, flags, shapeWidth, shapeHeight);
                     } else if (shape == 1) {
                        MathUtil.fillRect(graphics, bufferX + left - frameX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     } else if (shape == 2) {
                        MathUtil.drawRect(graphics, bufferX + left - frameX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     } else if (shape == 3) {
                        MathUtil.fillAlphaRect(graphics, bufferX + left - frameX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     }
                  }

                  if (bottom >= splitY && bufferY != 0) {
                     MathUtil.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                     MathUtil.clipRect(graphics, bufferX, 0, splitX, bufferY);
                     if (Config.optionFlagBN && !force) {
                        MathUtil.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
                     }

                     if (shape == 0) {
                        song.drawPartsOf(graphics, frame, bufferX + left - frameX, top - frameY - splitY, flags, shapeWidth, shapeHeight);
                     } else if (shape == 1) {
                        MathUtil.fillRect(graphics, bufferX + left - frameX, top - frameY - splitY, shapeWidth, shapeHeight);
                     } else if (shape == 2) {
                        MathUtil.drawRect(graphics, bufferX + left - frameX, top - frameY - splitY, shapeWidth, shapeHeight);
                     } else if (shape == 3) {
                        MathUtil.fillAlphaRect(graphics, bufferX + left - frameX, top - frameY - splitY, shapeWidth, shapeHeight);
                     }
                  }
               }

               if (right >= splitX && bufferX != 0) {
                  if (top < splitY) {
                     MathUtil.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                     MathUtil.clipRect(graphics, 0, bufferY, bufferX, splitY);
                     if (Config.optionFlagBN && !force) {
                        MathUtil.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
                     }

                     if (shape == 0) {
                        song.drawPartsOf(graphics, frame, left - frameX - splitX, bufferY + top - frameY, flags, shapeWidth, shapeHeight);
                     } else if (shape == 1) {
                        MathUtil.fillRect(graphics, left - frameX - splitX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     } else if (shape == 2) {
                        MathUtil.drawRect(graphics, left - frameX - splitX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     } else if (shape == 3) {
                        MathUtil.fillAlphaRect(graphics, left - frameX - splitX, bufferY + top - frameY, shapeWidth, shapeHeight);
                     }
                  }

                  if (bottom >= splitY && bufferY != 0) {
                     MathUtil.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                     MathUtil.clipRect(graphics, 0, 0, bufferX, bufferY);
                     if (Config.optionFlagBN && !force) {
                        MathUtil.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
                     }

                     if (shape == 0) {
                        song.drawPartsOf(graphics, frame, left - frameX - splitX, top - frameY - splitY, flags, shapeWidth, shapeHeight);
                     } else if (shape == 1) {
                        MathUtil.fillRect(graphics, left - frameX - splitX, top - frameY - splitY, shapeWidth, shapeHeight);
                     } else if (shape == 2) {
                        MathUtil.drawRect(graphics, left - frameX - splitX, top - frameY - splitY, shapeWidth, shapeHeight);
                     } else if (shape == 3) {
                        MathUtil.fillAlphaRect(graphics, left - frameX - splitX, top - frameY - splitY, shapeWidth, shapeHeight);
                     }
                  }
               }
            }
         }

         MathUtil.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
         SpriteData.setViewSize(savedWidth, savedHeight);
      }
   }

   /**
    * One unsigned byte (0 to 255) per cell, or with wide a 16-bit value at index*2 masked to
    * unsigned. Every call here reads bytes.
    */
   private static int readPixel(int layer, int plane, int index, boolean wide) {
      return wide ? MathUtil.readShort(layerData[layer][plane], index << 1) & 0xffff : layerData[layer][plane][index] & 0xff;
   }

   /**
    * Row-major lookup: y * map width in tiles + x.
    */
   private static final int samplePlane(int layer, int plane, int x, int y) {
      return readPixel(layer, plane, y * layerState[layer][2] + x, false);
   }

   static {
      // Channel, layer and dirty-slot counts are read from Config when the class loads, and ready
      // and graphicsReady start false so the guarded entry points do nothing until initEngine and
      // initLayers run.
      channelCount = Config.lives;
      ready = false;
      adpcmIndexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
      adpcmStepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
      graphicsReady = false;
      layerCount = Config.channelCount;
      lastLayer = -1;
      excludedLayer = -1;
      tickCounter = 0;
      frameCount = Config.levelCount;
   }
}
