/*
 * Plays and manages game sounds. It loads up to 38 clips from archive "/3" into in-memory streams
 * and keeps at most one MMAPI Player running at a time. A new request is checked against focus,
 * the canPlay and inSubmenu flags, a replay interval for the same id, and the saveData value of
 * each id before it may replace the running sound. playAsync repeats playSound's checks, then
 * hands the start to a PlayTask thread, and threadBusy lets only one start be pending at a time.
 * Other helpers set captions, map file names to levelTable rows, replay Sprite2 group commands,
 * and save or restore the clip rectangle.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen2  extends GameCanvas {
	static boolean paused = false;
	static Sprite bgmTrack;
	static Sprite lastEntity;
	public static Sprite activeTrack;
	public static boolean showHud = true;
	private static int baseY;
	private static int cursorIndex;
	private static int inputMode;
	private static int difficulty;
	private static int extraFlagB;
	private static int highlightRow = -1;
	private static int fireState;
	private static int dialogId;
	private static int dialogResult;
	private static boolean isOnline;
	private static boolean[] flags;
	public static boolean needsRedraw;
	public static int cameraOffsetY;
	public static int minIndex;
	public static int frame;
	static int[] frameCounters;
	private static boolean canPlay;
	private static boolean inSubmenu;
	private static String[] mimeTypes;
	private static ByteArrayInputStream[] soundStreams;
	private static int[] soundTypes;
	private static byte[] saveData;
	private static int idleTick;
	private static int currentSoundId;
	private static int currentLoopCount;
	private static Player music;
	private static long lastStartTime;
	private static long minReplayInterval;
	static boolean threadBusy;
	private static boolean hasFocus;
	private static int[] trackQueue;
	private static int captionTimer;
	private static String caption;
	private static String[] resourceNames;
	private static int[] channelLevels;
	private static int[][] levelTable;
	private static int[] loopingIds;
	private static int savedState1;
	private static int savedState2;
	private static int savedState3;
	private static int savedState4;

	private static void loadSoundData() {
		int i = 0;
		GameCanvas.openArchive("/3");
		// Reads entries 0 to 37 in order. If an entry fails to read, it is skipped and its slot
		// stays as it was.
		for (i = 0; i < 38; ++i) {
			try {
				soundStreams[i] = new ByteArrayInputStream(GameCanvas.readArchiveEntry(i));
				soundTypes[i] = GameCanvas.lastEntryType;
				// Only types 0 to 2 are kept as indexes into mimeTypes. Any other type becomes -1.
				if (soundTypes[i] < 0 || soundTypes[i] > 2) {
					soundTypes[i] = -1;
				}
			} catch (Exception e) {
			}
		}
		GameCanvas.closeArchive();
	}

	private static void ensureSoundLoaded(int id) {
		// Loads only entry 0, and only the first time it is needed, clamping its type the same way
		// loadSoundData does.
		if (soundStreams[0] == null) {
			GameCanvas.openArchive("/3");
			soundStreams[0] = new ByteArrayInputStream(GameCanvas.readArchiveEntry(0));
			soundTypes[0] = GameCanvas.lastEntryType;
			if (soundTypes[0] < 0 || soundTypes[0] > 2) {
				soundTypes[0] = -1;
			}
			GameCanvas.closeArchive();
		}
	}

	static void playSound(int id, int loopCount) {
		if (id < 0 || id >= 38) {
			return;
		}
		if (!hasFocus) {
			return;
		}
		// The sound passes if inSubmenu and containsLocked(id) both hold. Otherwise it needs both
		// canPlay and containsCleared(id).
		if (!inSubmenu || !containsLocked(id)) {
			if (!canPlay) return;
			if (!containsCleared(id)) return;
		}
		// A running sound is only interrupted by one of equal or higher priority
		if (isPlaying() && id != 33) {
			// The running id restarts only if containsLocked(id) holds, the id is not 0, and at
			// least minReplayInterval ms have passed since lastStartTime.
			if (currentSoundId == id) {
				if (!containsLocked(id)) {
					return;
				}
				if (id == 0) {
					return;
				}
				if (System.currentTimeMillis() - lastStartTime < minReplayInterval) {
					return;
				}
			} else if (id != 21 || currentSoundId != 31) {
				if (id == 31 && currentSoundId == 21) {
					return;
				}
				if (saveData[id] > saveData[currentSoundId]) {
					return;
				}
			}
		}
		// The old player is stopped and closed before the new one is created, so only one Player
		// exists at a time.
		stopSound();
		try {
			// Rewinds the shared stream, because the previous player of this id has read it to the
			// end.
			soundStreams[id].reset();
			music = Manager.createPlayer(soundStreams[id], mimeTypes[soundTypes[id]]);
			currentLoopCount = loopCount;
			// currentLoopCount keeps the caller's value. The player gets -1 instead of 0, because
			// setLoopCount(-1) means loop forever.
			if (loopCount == 0) {
				loopCount = -1;
			}
			music.setLoopCount(loopCount);
			new StringBuffer().append("Play sound Id: ").append(id);
			music.start();
			// lastStartTime is stamped only for ids whose replay is throttled above.
			if (containsLocked(id)) {
				lastStartTime = System.currentTimeMillis();
			}
			currentSoundId = id;
		}
		catch (Exception exception) {
			new StringBuffer().append(exception).append("exception when player start, index = ").append(id);
		}
	}

	private static void stopSound() {
		if (music == null) return;
		// A currentSoundId of -1 means no sound is active, so there is nothing to stop.
		if (currentSoundId == -1) return;
		try {
			music.stop();
			try {
				if (music != null) {
					music.close();
					music = null;
				}
			}
			catch (Exception closeError) {
			}
		}
		catch (Exception stopError) {
		}
		// Cleared even when stop or close threw, so the next play is not blocked by the old id.
		currentSoundId = -1;
	}

	private static boolean isPlaying() {
		if (music == null) return false;
		// 400 is Player.STARTED
		if (music.getState() != 400) return false;
		return true;
	}

	// Checks whether the sound may play and starts it on a worker thread
	private static void playAsync(int id, int loopCount) {
		// Any count passed in for id 0 is overridden: it becomes 0 when canPlay is set outside a
		// submenu, and 1 otherwise.
		if (id == 0) {
			loopCount = canPlay && !inSubmenu ? 0 : 1;
		}
		int targetLoop = loopCount;
		int targetId = id;
		try {
			if (inSubmenu && containsLocked(targetId) || canPlay && containsCleared(targetId)) {
				if (targetId < 0) return;
				if (targetId >= 38) {
					return;
				}
				if (!hasFocus) {
					return;
				}
				if ((!inSubmenu || !containsLocked(targetId)) && (!canPlay || !containsCleared(targetId))) {
					return;
				}
				// These are the same preemption rules as playSound, except that id 31 also cannot
				// restart itself here.
				if (isPlaying() && targetId != 33) {
					if (currentSoundId == targetId) {
						if (!containsLocked(targetId)) {
							return;
						}
						if (targetId == 0 || targetId == 31) {
							return;
						}
						if (System.currentTimeMillis() - lastStartTime < minReplayInterval) {
							return;
						}
					} else if (targetId != 21 || currentSoundId != 31) {
						if (targetId == 31 && currentSoundId == 21) {
							return;
						}
						if (saveData[targetId] > saveData[currentSoundId]) {
							return;
						}
					}
				}
				// Yields once to let a pending start finish. If the thread is still busy, the
				// request is dropped, not queued.
				if (threadBusy) {
					Thread.yield();
					if (threadBusy) {
						return;
					}
				}
				// Set before the thread starts, so that a second call made right away sees the
				// flag.
				threadBusy = true;
				Thread soundThread = new Thread(new PlayTask(targetId, targetLoop));
				soundThread.start();
				Thread.yield();
			}
		}
		catch (Exception e) {
		}
	}

	public static void play(int soundId) {
		GameScreen2.playAsync(soundId, 1);
	}

	public static void stop() {
		GameScreen2.stopSound();
	}

	private static void halt() {
		GameScreen2.stopSound();
	}

	private static void playNextQueued() {
		try {
			// Waits 500 ms before the next queued track and plays nothing if the canvas is
			// suspended.
			Thread.sleep(500L);
		}
		catch (Exception exception) {
		}
		if (GameCanvas.suspended) return;
		GameScreen2.playAsync(trackQueue[idleTick], 1);
	}

	public static void showText(int messageId) {
		if (messageId < 0) {
			GameScreen2.clearText();
			return;
		}
		// The caption lasts 100 ticks of captionTimer. A negative id clears it instead.
		captionTimer = 100;
		caption = GameCanvas.getString(messageId);
	}

	public static void clearText() {
		caption = null;
	}

	private static void resetPlayCounts() {
		for (int i = 0; i < frameCounters.length; ++i) {
			frameCounters[i] = 0;
		}
		paused = false;
	}

	private static int indexOfSound(String fileName) {
		if (fileName == "") return -1;
		// Returns the first index whose name matches exactly, or -1 if no name matches.
		for (int i = 0; i < resourceNames.length; ++i) {
			if (!resourceNames[i].equals(fileName)) continue;
			return i;
		}
		return -1;
	}

	private static void applyChannelVolumes() {
		// Allocates six groups, one per channel, and gives each its level from channelLevels.
		Sprite2.allocateGroups(6);
		for (int i = 0; i < 6; ++i) {
			Sprite2.setGroupLevel(i, channelLevels[i]);
		}
	}

	private static void rebuildChannels() {
		for (int i = 0; i < 6; ++i) {
			int ch = i;
			// Every levelTable row whose column 2 names this channel replays the group's commands,
			// so a channel listed twice replays twice.
			for (int j = 0; j < levelTable.length; ++j) {
				if (ch != levelTable[j][2]) continue;
				for (int k = 0; k < Sprite2.groupCommands[ch].length; ++k) {
					Sprite2 sc = Sprite2.groupMembers[ch][k];
					short cmd = Sprite2.groupCommands[ch][k];
					if (sc == null || cmd == -1) continue;
					// high bits and low 10 bits are packed into one command
					sc.applyCommand(cmd >> 10, cmd & 1023);
				}
			}
			// After replaying, the group is cleared and its stored level is applied again.
			Sprite2.clearGroup(i);
			Sprite2.setGroupLevel(i, channelLevels[i]);
		}
	}

	private static boolean hasSoundMapping(int screenId, String fileName) {
		if (fileName == "") return false;
		for (int i = 0; i < levelTable.length; ++i) {
			// Each row is screen id, sound index, channel. indexOfSound is called again for every
			// row.
			if (levelTable[i][0] != screenId || levelTable[i][1] != GameScreen2.indexOfSound(fileName)) continue;
			return true;
		}
		return false;
	}

	private static int findSoundId(int screenId, String fileName) {
		for (int i = 0; i < levelTable.length; ++i) {
			if (levelTable[i][0] != screenId || levelTable[i][1] != GameScreen2.indexOfSound(fileName)) continue;
			// Returns the channel column of the first matching row.
			return levelTable[i][2];
		}
		return -1;
	}

	private static void resetEntry(Sprite2 sprite, int offset2, int offset3) {
		for (int i = 0; i < 1; ++i) {
			sprite.frameIndex[offset2] = 0;
			sprite.frameTime[offset2] = 0;
		}
	}

	private static boolean isLoopingId(int id) {
		for (int i = 0; i < loopingIds.length; ++i) {
			if (id != loopingIds[i]) continue;
			return true;
		}
		return false;
	}

	private static void captureState() {
		// Saves the current clip rectangle so that restoreState can put it back. Call this before
		// restoreState.
		savedState1 = GameCanvas.getClipX();
		savedState2 = GameCanvas.getClipY();
		savedState3 = GameCanvas.getClipWidth();
		savedState4 = GameCanvas.getClipHeight();
	}

	private static void restoreState() {
		GameCanvas.setClip(GameCanvas.offscreen, savedState1, savedState2, savedState3, savedState4);
	}

}
