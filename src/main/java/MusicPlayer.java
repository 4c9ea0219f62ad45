/*
 * Plays up to seven MIDI tracks through the MIDP media API, creating a player in the constructor
 * for each of /data/music/1.mid to 7.mid. Column 1 of the state table holds the shared settings.
 * Row 0 is the current volume step and row 1 its maximum; row 2 is the step unmute restores. Rows
 * 4 and 5 are the current track index and loop count, and rows 6 and 7 the previous ones. A volume
 * step indexes levels, and step 0 means muted, so startPlayer does not start playback. Each media
 * call first confirms the Player class exists.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	
	/**
	 * Slots 0 to 6 receive the players for tracks 1 to 7.
	 */
	private Object[] players = new Object[6 + 1];
	private Object volumeControl = null;
	/**
	 * Volume steps 0 to 4 map to these VolumeControl levels.
	 */
	private byte[] levels = new byte[] {0, 20, 40, 80, 100};
	
	private byte[][] state = new byte[][] {
		new byte[] {2, 2, 0},													
		new byte[] {(byte)(levels.length - 1), (byte)(levels.length - 1), 1},	
		new byte[] {2, 2, 0},													
		new byte[] {3, 1, 0},													
		new byte[] {-1, -1, -1}, 												
		new byte[] {0, 0, 0},													
		new byte[] {-1, -1, -1}, 												
		new byte[] {0, 0, 0},													
	};
	
	private static final String[] mimeTypes = new String[] {
		"audio/x-tone-seq",
		"audio/midi",
		"audio/x-wav",
		"audio/amr"
	};

	public MusicPlayer() {
		// Create players for the music tracks 1 to 7
		for (int track = 1; ; track++) {
			if (track <= 19) {
				if (track <= 0 || track > 7) {
					continue;
				}
				
				int trackIndex = track - 1;
				if (players[trackIndex] == null) players[trackIndex] = createPlayer("/data/music/" + track + ".mid", 1);
				continue;
			}
			break;
		}
	}

	private final void startPlayer(Object player, int soundChannel, int loopCount, int rewindMode) {
		try {
			// state[0][soundChannel] is the volume step; a step of 0 skips playback. The player is
			// started only if prefetch leaves it PREFETCHED, and any exception leaves it silent.
			if (player != null && state[0][soundChannel] != 0 && isClassAvailable("javax.microedition.media.Player")) {
				((Player)player).prefetch();
				if (((Player)player).getState() == Player.PREFETCHED) {
					((Player)player).setLoopCount(loopCount);
					// Mode 1 rewinds to the start; any other mode resumes from the current media
					// time.
					if (rewindMode == 1) ((Player)player).setMediaTime(0L);
					setVolume(player, levels[state[0][soundChannel]]);
					((Player)player).start();
				}
			}
		} catch (Exception ex) {
		}

		return;
	}

	public final void mute(int j) {
		state[0][1] = 0;
		return;
	}

	public final void unmute(int j) {
		// Restores the step in state[2][1], which starts at 2 and is not changed in this class,
		// not the step in use before mute.
		state[0][1] = state[2][1];
		return;
	}

	private final void setVolume(Object player, int volume) {
		if (isClassAvailable("javax.microedition.media.control.VolumeControl")) {
			// The control is looked up on each call and kept only in the volumeControl field.
			volumeControl = ((Player)player).getControl("VolumeControl");
			((VolumeControl)volumeControl).setLevel(volume);
		}

		return;
	}

	private final Object createPlayer(String path, int mimeType) {
		try {
			if (!isClassAvailable("javax.microedition.media.Player")) {
				return null;
			}
			
			// Always uses mimeTypes[1], "audio/midi", whatever mimeType holds.
			return Manager.createPlayer("".getClass().getResourceAsStream(path), mimeTypes[1]);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return null;
	}

	private static boolean isClassAvailable(String className) {
		try {
			// Class.forName throws when the class is absent, which the catch turns into false.
			if (Class.forName(className) == null) {
				return false;
			}
		} catch (Exception exception) {
			return false;
		}
		
		return true;
	}

	public final void stepVolume(byte zeroFlag, boolean loopForward) {
		byte lastVolume = state[0][1];
		
		if (loopForward) {
			// Steps cycle through 0..max: forward from 4 wraps to 0, and backward from 0 wraps to
			// 4.
			if (++state[0][1] > state[1][1]) {
				state[0][1] = 0;
			}
		} else if (--state[0][1] < 0) {
			state[0][1] = state[1][1];
		}
		
		if (players != null && state[4][1] >= 0 && players[state[4][1]] != null) {
			// Leaving step 0 starts the current track, reaching 0 stops it, and any other change
			// only adjusts the volume.
			if (lastVolume == 0) {
				startPlayer(players[state[4][1]], 1, state[5][1], 2);
			} else if (state[0][1] == 0) {
				performAction(1);
			} else {
				setVolume(players[state[4][1]], levels[state[0][1]]);
			}
		}
	}

	public final int getVolumeLevel(byte zeroFlag) {
		return state[0][1];
	}

	public final void selectTrack(int track) {
		if (track > 0 && track <= 7) {
			int trackIndex = track - 1;
			performAction(1);
			// The previous track and loop count are saved; the new track loops without end (-1),
			// rewinds, and starts only when not muted.
			state[6][1] = state[4][1];
			state[7][1] = state[5][1];
			state[4][1] = (byte)trackIndex;
			state[5][1] = -1;
			if (state[0][1] != 0) {
				startPlayer(players[trackIndex], 1, -1, 1);
			}
		} else if ((track < 9 || track > 19) && track == 8) {
			performAction(1);
		}

		return;
	}

	private void performAction(int i) {
		switch (i) {
			case 0: {
				break;
			}
			case 1: {
				if (state[4][1] >= 0) {
					Object player = players[state[4][1]];
					if (player != null) {
						try {
							if (isClassAvailable("javax.microedition.media.Player")) {
								((Player)player).stop();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				break;
			}
		}
	}

	public final void stop() {
		this.performAction(1);
	}

	public final void play() {
		if (state[4][1] >= 0) {
			// Resumes the current track without rewinding, using its stored loop count.
			startPlayer(players[state[4][1]], 1, state[5][1], 2);
		}
	}
	
}
