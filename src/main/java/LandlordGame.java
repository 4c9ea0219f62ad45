/*
 * Runs the whole game. It holds a state machine where states[0] is the current screen and
 * states[1] the previous one, and it turns touches and key codes into a bitmask of held actions.
 * It also runs per-frame update and render dispatch for each state, and saves progress into one
 * fixed 1000-byte record. Input moves in this order: queueAction sets bits in inputPressed, update
 * merges them into inputHeld, handlers query isActionPressed (which may release them), and the
 * released bits are cleared at the end of the frame. initGame must run before saveGame,
 * restoreGame, unlockTask or applyScoreFloor, because it allocates the arrays they read and write.
 * saveGame and restoreGame walk the record in the same field order and skip whole blocks, so each
 * field keeps a fixed offset.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Image;

public final class LandlordGame {
	public boolean pendingFlag = false;
	public boolean isPaused = false;
	public boolean isBidding = false;
	public boolean isMultiplayer = false;
	public GameLoop sceneLoader = null;
	public BitmapFont statusPanel = null;
	public ScenarioScreen backgroundPages = null;
	public ScenarioScreen menuPages = null;
	public ScenarioScreen messageBox = null;
	public ScenarioScreen storyPages = null;
	public MahjongTable cardTable = null;
	public StageScreen storyScreen = null;
	/**
	 * Chooses which blocks saveGame and restoreGame touch: 0 selects the classic block and 1
	 * selects the block of the current chapter.
	 */
	public byte gamePhase = -1;
	public int[] seatStates = { 0, 0, 0 };
	public byte dealer = 1;
	public byte bidValue = 0;
	public int winCount = 0;
	public int loseCount = 0;
	public byte chapter = 0;
	public byte settlementItem = -1;
	public byte storyStep = 0;
	public byte lastBid = -1;
	public byte lastPlay = -1;
	private byte saveVersion = 0;
	public byte[][] cardCounts = null;
	public byte bombCount = 0;
	public int[] timeRecord = null;
	public int sessionCount = 0;
	public int rocketCount = 0;
	public int bombPlayed = 0;
	public byte[] playerFlags = null;
	public byte[] chapterStates = null;
	public byte[] handCounts = null;
	public byte spring = 0;
	public byte multiplier = 0;
	public int baseScore = 1;
	public byte extraScore = 0;
	/**
	 * resetRound clears only the first two entries, so the third value carries over between
	 * rounds.
	 */
	public int[] chips = { 0, 0, 1000 };
	public int winStreak = 0;
	public int loseStreak = 0;
	public int maxWinStreak = 0;
	public int rewardCount = 0;
	private int pendingReward = 0;
	public int[] classicSaveDate = new int[6];
	public byte lastWinner = 0;
	public short[] minScores = null;
	public short[] scores = null;
	public byte[][] achievedFlags = null;
	/**
	 * Spendable balance; getMoney and spendMoney add progressTracker.counter on top of it.
	 */
	private int money = 0;
	public int[] chapterMoney = null;
	public int[] chapterPoints = null;
	public byte[] chapterRoles = null;
	public byte[] taskState = null;
	public byte[] taskProgress = null;
	public int stepKind = 0;
	public int segment = 0;
	public int noBidCount = 0;
	public int bidRounds = 0;
	public int playTime = 0;
	public byte[] lastCardsFirst = new byte[2];
	public byte[] lastCardsSecond = new byte[2];
	public int[][] chapterSaveDates = new int[6][6];
	public byte handSize = 6;
	public byte finishedFlag = 0;
	public boolean needsNavigate = false;
	/**
	 * Bitmask of actions currently down; each bit is powersOfTwo at the key code's index in
	 * GameUtils.keyCodes.
	 */
	private int inputHeld = 0;
	private int inputPressed = 0;
	private int inputReleased = 0;
	/**
	 * Frames since the last queued or released action; together with inputLocked it gates key
	 * handling in update.
	 */
	private int idleFrames = 0;
	/**
	 * Two-slot history written by pushState, with the current state in slot 0. The game starts on
	 * the first logo screen (10).
	 */
	public byte[] states = { 10, 11 };
	public byte[] stateArgs = new byte[2];
	public static int currentMenu = 0;
	public static int lastMenu = 0;
	private GameCanvas gameView = null;
	private boolean inputLocked = false;
	public ProgressTracker progressTracker = null;
	public ButtonGroup buttonGroup = null;
	public ButtonGroup cardGroup = null;
	public MusicPlayer musicPlayer = null;
	public boolean isTransitioning = false;
	private boolean inputPending = false;
	/**
	 * Only slot 0 is written by handleTouch, because it resets touchCount before storing a point.
	 */
	private short[][] touchPoints = new short[20][2];
	private byte touchCount = 0;
	private Image[] logoImages = new Image[2];
	/**
	 * Each row is x, y, width, height, tested with inclusive edges by isInsideRect.
	 */
	private int[][] buttonRects = { { 0, 292, 52, 34 }, { 195, 292, 45, 34 }, { 5, 236, 46, 37 }, { 189, 236, 46, 37 } };
	private int introFrames = 0;
	private static byte rankJack = 11;
	private static byte rankQueen = 12;
	private static byte rankKing = 13;
	private static byte rankAce = 14;
	private static byte rankTwo = 15;
	private static byte rankSmallJoker = 16;
	private static byte rankBigJoker = 17;
	/**
	 * Three rows sorted from high rank to low, holding 20, 17 and 17 cards. Together they make 54
	 * cards: four of each rank from 3 to 15 and one of each joker rank.
	 */
	public byte[][] cardRankOrder = { { rankBigJoker, rankSmallJoker, rankTwo, rankAce, rankAce, rankAce, rankKing, rankQueen, rankQueen, rankJack, 10, 10, 9, 9, 8, 8, 7, 7, 3, 3 }, { rankTwo, rankTwo, rankKing, rankQueen, rankQueen, rankJack, rankJack, 10, 9, 8, 6, 5, 5, 4, 4, 4, 3 }, { rankTwo, rankAce, rankKing, rankKing, rankJack, 10, 9, 8, 7, 7, 6, 6, 6, 5, 5, 4, 3 } };
	public byte[] bidPoints = { 12, 12, 12 };
	public byte lastLevel = 0;
	public byte lastSeat = 0;
	public byte bidRound = 0;
	public byte maxBidRounds = 5;
	public byte playedCount = 0;
	public byte cardLimit = 25;
	public byte sortMode = 0;
	/**
	 * Seven entries, the same length as rewardTotals.
	 */
	public int[] rewardTable = { 1000, 1500, 1500, 2000, 2000, 2000, 10000 };
	public int[] rewardTotals = new int[7];
	public int totalScore = 1;
	public int bestScore = 0;
	public boolean needsRefresh = false;
	public static PlatformInfo platform;
	public static int[] screenState = new int[3];
	String pendingName = "";
	public static int displayScore = 0;
	public static TextEntry[] savedRecords = null;
	public String saveMessage = null;
	private static String selectedUrl;
	public static int urlIndex = 0;
	private static Image[] tuiImages = new Image[6];
	public static Image[] signImages = new Image[2];
	private static Image[] tuiNumberImages = new Image[6];

	/**
	 * progressTracker is created first because its timers field is chosen at the end from the
	 * platform mode. The logos are loaded before the first render of states 10 and 11.
	 */
	public LandlordGame(GameCanvas canvas) {
		gameView = canvas;
		progressTracker = new ProgressTracker(this, gameView);
		loadLogos();
		sceneLoader = new GameLoop(this, gameView);
		// platform is static, so only the first instance builds it and later instances share it.
		if (platform == null)
			platform = new PlatformInfo(gameView.midlet);
		if (PlatformInfo.getMode() == 0)
			progressTracker.timers = progressTracker.slots;
		else
			progressTracker.timers = progressTracker.events;
	}

	/**
	 * Only one level of history is kept: a second push drops the older state. key and arg are
	 * truncated to bytes.
	 */
	public final void pushState(int key, int arg) {
		states[1] = states[0];
		states[0] = (byte) key;
		stateArgs[1] = stateArgs[0];
		stateArgs[0] = (byte) arg;
	}

	/**
	 * Runs one frame. It dispatches a pending tap, merges new presses, runs key handlers when the
	 * input gate allows, eases the view counter, ticks the transition or the current state and the
	 * message box, then drops the consumed touch and released keys.
	 */
	public final void update() {
		// A tap goes to the object that owns the current state. In state 7 any tap is turned into
		// the first key of group 0.
		if (touchCount == 1 || touchCount == 3) {
			switch (states[0]) {
				case 2 :
				case 5 :
				case 6 :
					if (menuPages != null)
						handleSelect(touchCount, touchPoints, menuPages);
					break;
				case 3 :
					if (cardTable != null)
						cardTable.handleInput(touchCount, touchPoints, storyPages);
					break;
				case 4 :
					if (storyScreen != null)
						handleSelect(touchCount, touchPoints, storyPages);
					break;
				case 7 :
					if (gameView != null)
						queueAction(GameUtils.keyGroups[0][0]);
					break;
				default :
					break;
			}
		}

		// Presses queued since the last frame become held now. Clearing the buffer means each
		// press is merged only once.
		inputHeld |= inputPressed;
		inputPressed = 0;
		// This reduces to inputLocked or idleFrames == 0. Trace after an input: the handlers run
		// that frame, idleFrames counts 1, 2, 3 over the next three frames, which skip the
		// handlers, then inputLocked is set and the handlers run every frame until the next input
		// resets both.
		if (!inputLocked && idleFrames == 0 || inputLocked) {
			if (!isTransitioning) {
				switch (states[0]) {
					case 2 :
						// Sub-screen 13 is handled by handleStartMenu. Sub-screen 15 picks one of
						// three links by urlIndex.
						if (stateArgs[0] == 13) {
							handleStartMenu();
						} else if (stateArgs[0] == 15) {
							// Actions 5 and 6 step urlIndex around 0..2 with wrap-around: from 0,
							// action 5 gives 2 and from 2, action 6 gives 0. Actions 10, 17 and 11
							// jump straight to 0, 1 and 2.
							if (isActionPressed(5, true)) {
								gameView.progress = 0;
								if (urlIndex > 0) {
									--urlIndex;
								} else {
									urlIndex = 2;
								}
							} else if (isActionPressed(6, true)) {
								gameView.progress = 0;
								if (urlIndex < 2) {
									++urlIndex;
								} else {
									urlIndex = 0;
								}
							} else if (isActionPressed(10, true)) {
								gameView.progress = 0;
								urlIndex = 0;
							} else if (isActionPressed(17, true)) {
								gameView.progress = 0;
								urlIndex = 1;
							} else if (isActionPressed(11, true)) {
								gameView.progress = 0;
								urlIndex = 2;
							}

							if (urlIndex == 0) {
								selectedUrl = GameMIDlet.Tj1Url;
							} else if (urlIndex == 1) {
								selectedUrl = GameMIDlet.Tj2Url;
							} else if (urlIndex == 2) {
								selectedUrl = GameMIDlet.Tj3Url;
							}

							// Action 0 opens the chosen link. Action 1 goes back to sub-screen 1
							// and restarts music. It also nulls the images so that loadTuiImages,
							// which fills only empty slots, loads them again next time.
							if (isActionPressed(0, true)) {
								gameView.openUrl(selectedUrl);
							} else if (isActionPressed(1, true)) {
								gameView.progress = 0;
								urlIndex = 0;
								musicPlayer.play();
								pushState(2, 1);

								for (int index = 0; index < tuiImages.length; ++index) {
									tuiImages[index] = null;
								}

								for (int index = 0; index < tuiNumberImages.length; ++index) {
									tuiNumberImages[index] = null;
								}
							}
						} else if (menuPages != null) {
							menuPages.update();
						}
						break;
					case 3 :
						if (cardTable != null)
							cardTable.handleKey();
						break;
					case 4 :
						if (storyScreen != null)
							storyScreen.handleInput();
						break;
					case 5 :
						if (menuPages != null)
							menuPages.update();
						break;
					case 6 :
						// Sub-screen 16 uses screenState: [0] is the current code 100..103, [1]
						// the previous code, and [2] is set to 2 whenever 102 or 103 returns to
						// 101.
						if (stateArgs[0] == 16) {
							switch (screenState[0]) {
								case 100 :
								case 101 :
								case 102 :
								case 103 :
									switch (screenState[0]) {
										case 101 :
											if (isActionPressed(8, true)) {
												// Action 8 submits the higher of totalScore and
												// bestScore, raising bestScore first. For example,
												// totalScore 30 with bestScore 20 submits 30 and
												// stores 30; totalScore 10 submits 20.
												screenState[1] = screenState[0];
												if (stateArgs[0] == 16) {
													gameView.getRankingForm();
													if (totalScore > bestScore) {
														displayScore = totalScore;
														bestScore = totalScore;
													} else
														displayScore = bestScore;
													GameCanvas.rankingForm.submitScore(displayScore, "0", 0, 0, "0", "0", "0");
												}
											} else if (isActionPressed(9, true)) {
												// Action 9 leaves sub-screen 16 by clearing both the
												// screen code and the state argument.
												screenState[0] = 0;
												stateArgs[0] = 0;
											}
											break;
										case 102 :
											if (isActionPressed(8, true)) {
												screenState[2] = 2;
												screenState[1] = screenState[0];
												screenState[0] = 101;
											}

											if (isActionPressed(9, true)) {
												screenState[2] = 2;
												screenState[1] = screenState[0];
												screenState[0] = 101;
											}
											break;
										case 103 :
											if (isActionPressed(9, true)) {
												screenState[2] = 2;
												screenState[1] = screenState[0];
												screenState[0] = 101;
											}
											break;
										default :
											break;
									}
									break;
								default :
									break;
							}
						} else if (menuPages != null)
							menuPages.update();
						break;
					case 7 :
						if (gameView != null)
							gameView.resume();
						break;
					default :
						break;
				}
			}
		}

		if (!inputLocked) {
			if (idleFrames >= 3)
				inputLocked = true;
			else
				++idleFrames;
		}

		// move the view value towards its target by a fixed step
		Counter counter = gameView.view;
		// values[0] == 1 marks the counter as moving. [1] is the start, [2] the target, [4] the
		// step count and [5] the current value. Each frame moves by (target - start) / steps,
		// using integer division, and clamps at the target before setting [0] to 2. Example: 0 to
		// 100 in 4 steps moves 25 per frame and stops after four frames.
		if (counter.values[0] == 1) {
			if (counter.values[1] < counter.values[2]) {
				counter.values[5] += (counter.values[2] - counter.values[1]) / counter.values[4];
				if (counter.values[5] >= counter.values[2]) {
					counter.values[5] = counter.values[2];
					counter.values[0] = 2;
				}
			} else if (counter.values[1] > counter.values[2]) {
				counter.values[5] -= (counter.values[1] - counter.values[2]) / counter.values[4];
				if (counter.values[5] <= counter.values[2]) {
					counter.values[5] = counter.values[2];
					counter.values[0] = 2;
				}
			} else
				counter.values[0] = 2;
		}

		// While a transition plays, no state ticks; music resumes on the frame where advance
		// reports the transition done.
		if (isTransitioning) {
			if (gameView.transition.advance()) {
				isTransitioning = false;
				musicPlayer.play();
			}
		} else
			switch (states[0]) {
				case 0 :
					if (sceneLoader != null) {
						sceneLoader.update();
					}
					break;
				case 2 :
					if (menuPages != null) {
						backgroundPages.tick();
						menuPages.tick();
					}
					break;
				case 3 :
					if (cardTable != null)
						cardTable.updateFrame();
					if (menuPages != null)
						menuPages.tick();
					break;
				case 4 :
					if (storyScreen != null) {
						backgroundPages.tick();
						storyScreen.update();
					}
					if (menuPages != null)
						menuPages.tick();
					break;
				case 5 :
					if (menuPages != null) {
						backgroundPages.tick();
						menuPages.tick();
					}
					break;
				case 6 :
					if (menuPages != null) {
						backgroundPages.tick();
						menuPages.tick();
					}
					break;
				// introFrames is shared by both logo states. The first logo shows until 20 frames
				// and the second until the count reaches 40. Each logo image is nulled as its
				// state ends, since render no longer draws it.
				case 10 :
					if (introFrames < 20) {
						++introFrames;
					} else {
						logoImages[0] = null;
						pushState(11, 0);
					}
					break;
				case 11 :
					if (introFrames < 40) {
						++introFrames;
					} else {
						logoImages[1] = null;
						sceneLoader.startLoop(2, 5, 0);
					}
					break;
				default :
					break;
			}

		// The message box ticks over every state except the loading state 0.
		if (messageBox != null && states[0] != 0)
			messageBox.tick();

		// A tap stays in touchPoints for exactly one update after a release or handled selection
		// asks for it to be cleared.
		if (inputPending) {
			inputPending = false;
			touchCount = 0;
		}

		// Keys released during this frame were still visible to this frame's handlers, and are
		// removed from the held mask only now.
		inputHeld &= ~inputReleased;
		inputReleased = 0;
	}

	/**
	 * An action index names a group of key codes. The action counts as pressed if any code in the
	 * group has its bit held. With consume set, every code of the group is released, so later
	 * checks in the same frame see it as up.
	 */
	public final boolean isActionPressed(int index, boolean consume) {
		boolean pressed = false;
		int i;
		for (i = 0; i < GameUtils.keyGroups[index].length; ++i) {
			int mask = GameUtils.powersOfTwo[GameUtils.indexOfInt(GameUtils.keyGroups[index][i], GameUtils.keyCodes)];
			if ((inputHeld & mask) == mask)
				pressed = true;
		}

		if (pressed && consume) {
			for (i = 0; i < GameUtils.keyGroups[index].length; ++i) {
				releaseAction(GameUtils.keyGroups[index][i]);
			}
		}

		return pressed;
	}

	/**
	 * A code not found in keyCodes sets no bit, but it still resets the idle counter and unlocks
	 * the gate, so the next update runs the key handlers.
	 */
	public final void queueAction(int action) {
		int idx = GameUtils.indexOfInt(action, GameUtils.keyCodes);
		if (idx >= 0)
			inputPressed |= GameUtils.powersOfTwo[idx];
		idleFrames = 0;
		inputLocked = false;
	}

	/**
	 * The bit leaves inputHeld at once and is also kept in inputReleased, so update clears it
	 * again at frame end. inputPending makes the stored tap be dropped after this frame.
	 */
	public final void releaseAction(int action) {
		int idx = GameUtils.indexOfInt(action, GameUtils.keyCodes);
		if (idx >= 0) {
			inputReleased |= GameUtils.powersOfTwo[idx];
			inputHeld &= ~inputReleased;
		}
		idleFrames = 0;
		inputPending = true;
	}

	/**
	 * On the link sub-screen, the four rectangles map to fixed key codes and taps elsewhere are
	 * ignored. On every other screen the tap is stored for update to dispatch.
	 */
	public final void handleTouch(int x, int y) {
		if (states[0] == 2 && stateArgs[0] == 15) {
			if (isInsideRect(buttonRects[0], x, y)) {
				queueAction(-21);
				return;
			}
			if (isInsideRect(buttonRects[1], x, y)) {
				queueAction(-22);
				return;
			}
			if (isInsideRect(buttonRects[2], x, y)) {
				queueAction(-3);
				return;
			}
			if (isInsideRect(buttonRects[3], x, y)) {
				queueAction(-4);
				return;
			}
		} else {
			// The count is reset before storing, so only the latest tap of a frame is kept.
			touchCount = 0;
			touchPoints[touchCount][0] = (short) x;
			touchPoints[touchCount][1] = (short) y;
			++touchCount;
		}
	}

	/**
	 * The per-page tables are indexed by page.currentPage. Column 1 enables list-item hits and
	 * column 2 enables button hits. Tapping the item that is already highlighted (except on page
	 * 2) simulates action -5 around page.update; tapping another item only moves the cursor. Only
	 * a single tap is handled.
	 */
	private void handleSelect(int touchCount, short[][] touches, ScenarioScreen page) {
		byte[][] touchIndex = GameDataLoader.getTouchIndex();
		short[][] touchRects = GameDataLoader.getTouchSizes();
		short[][] touchOffsets = GameDataLoader.getTouchOffsets();
		byte key = page.currentPage;
		if (touchCount > 0 && key >= 0 && touchCount == 1) {
			int buttonIndex = GameUtils.hitTestRects(touchRects[key], touches[0][0], touches[0][1]);
			int offsetIndex = GameUtils.hitTestRects(touchOffsets[key], touches[0][0], touches[0][1]);
			if (touchIndex[key][1] == 1 && offsetIndex >= 0) {
				if (page.cursors[key] == offsetIndex && key != 2) {
					queueAction(-5);
					page.update();
					releaseAction(-5);
					inputPending = true;
				} else {
					page.cursors[key] = (byte) offsetIndex;
					page.refreshPage();
					inputPending = true;
				}
			}

			// The button's index in the page's rectangle table is used as a key group index, so
			// the rectangles must be listed in key group order.
			if (touchIndex[key][2] == 1 && buttonIndex != -1) {
				queueAction(GameUtils.keyGroups[buttonIndex][0]);
				page.update();
				releaseAction(GameUtils.keyGroups[buttonIndex][0]);
				inputPending = true;
			}
		}
	}

	/**
	 * Only flags the stored tap to be cleared at the end of the next update.
	 */
	public final void requestRedraw() {
		inputPending = true;
	}

	/**
	 * Drops all pending and held input. inputLocked is left as it is.
	 */
	public final void resetInput() {
		inputHeld = 0;
		inputPressed = 0;
		inputReleased = 0;
		idleFrames = 0;
		touchCount = 0;
	}

	/**
	 * Writes into the stored record when one exists, so blocks skipped here keep the bytes last
	 * saved by the other mode or chapter. With the array sizes from initGame the layout uses 782
	 * of the 1000 bytes. For example, the classic block is 25 bytes, and each chapter block is 46
	 * bytes at a fixed offset.
	 */
	public final void saveGame(boolean showMessage) {
		if (gamePhase == 0) {
			fillCurrentDate(classicSaveDate);
		} else if (gamePhase == 1) {
			fillCurrentDate(chapterSaveDates[chapter]);
		}

		RecordStoreFile store = new RecordStoreFile("ld_ddz_game");
		byte[] data;
		if (store.getRecordCount() == 0) {
			data = new byte[1000];
		} else {
			data = store.readRecord(1);
		}

		int[] pos = { 0, 0 };
		// The first save of a session with no loaded record sets defaults and writes them in the
		// same pass: version 1, every task at -1, flags and chapter states cleared except the
		// first of each set to 2, and money 500.
		if (saveVersion == 0) {
			saveVersion = 1;
			GameUtils.fillBytes(chapterRoles, 0);
			GameUtils.fillBytes(taskState, -1);
			GameUtils.fillBytes(playerFlags, 0);
			playerFlags[0] = 2;
			GameUtils.fillBytes(chapterStates, 0);
			chapterStates[0] = 2;
			lastWinner = 0;
			dealer = 1;
			bidValue = 0;
			money = 500;
		}

		writeByte(data, saveVersion, pos);
		writeByte(data, multiplier, pos);
		writeBytes(data, chapterRoles, pos);
		writeInts(data, classicSaveDate, pos);
		for (int i = 0; i < chapterSaveDates.length; i++) {
			for (int j = 0; j < chapterSaveDates[i].length; j++) {
				writeInt(data, chapterSaveDates[i][j], pos);
			}
		}
		writeBytes(data, playerFlags, pos);
		writeBytes(data, chapterStates, pos);
		writeBytes(data, handCounts, pos);
		writeBytes(data, taskState, pos);
		writeByte(data, dealer, pos);
		writeByte(data, bidValue, pos);
		writeInt(data, baseScore, pos);
		writeByte(data, extraScore, pos);
		writeInts(data, chips, pos);
		writeInt(data, winStreak, pos);
		writeInt(data, loseStreak, pos);
		writeInt(data, maxWinStreak, pos);
		writeInt(data, pendingReward, pos);
		writeInt(data, rewardCount, pos);
		// The classic block is 1 + 12 + 4 + 4 + 4 bytes: bombCount, the three timeRecord ints, and
		// three counters.
		if (gamePhase == 0) {
			writeByte(data, bombCount, pos);
			writeInts(data, timeRecord, pos);
			writeInt(data, winCount, pos);
			writeInt(data, loseCount, pos);
			writeInt(data, sessionCount, pos);
		} else {
			// keep the record layout: skip the bytes of this block
			pos[0]++;
			pos[0] += 12;
			pos[0] += 4;
			pos[0] += 4;
			pos[0] += 4;
		}

		writeByte(data, lastWinner, pos);
		writeShorts(data, minScores, pos);
		writeShorts(data, scores, pos);
		writeByteMatrix(data, achievedFlags, pos);
		writeInt(data, money, pos);
		writeInts(data, chapterMoney, pos);
		writeBytes(data, taskProgress, pos);
		writeByteMatrix(data, cardCounts, pos);

		// In chapter mode only the block of the current chapter is written. Chapter 3 always lands
		// at the same offset, 3 * 46 bytes into this region.
		for (int seat = 0; seat < 6; ++seat) {
			if (gamePhase == 1 && chapter == seat) {
				writeInt(data, stepKind, pos);
				writeInt(data, segment, pos);
				writeInt(data, noBidCount, pos);
				writeInt(data, bidRounds, pos);
				writeBytes(data, lastCardsFirst, pos);
				writeBytes(data, lastCardsSecond, pos);
				writeByte(data, bombCount, pos);
				writeInts(data, timeRecord, pos);
				writeInt(data, sessionCount, pos);
				writeInt(data, bombPlayed, pos);
				writeInt(data, rocketCount, pos);
				writeByte(data, finishedFlag, pos);
			} else {
				// keep the record layout: skip the bytes of the other seats
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 2;
				pos[0] += 2;
				pos[0]++;
				pos[0] += 12;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0]++;
			}
		}

		writeByte(data, spring, pos);
		writeInts(data, rewardTotals, pos);
		writeInt(data, totalScore, pos);
		writeInt(data, bestScore, pos);
		writeInts(data, chapterPoints, pos);
		// Record id 1 holds the save; a store that is still empty gets its first record added
		// instead.
		if (store.getRecordCount() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}

		store.closeStore();
		if (showMessage) {
			messageBox.setTitle("保存成功");
		}
	}

	/**
	 * Reads only the header: version, multiplier and chapterRoles, which it stores into the
	 * fields. It returns true only for version 1. A record that is not exactly 1000 bytes is
	 * deleted.
	 */
	public final boolean tryLoadGame(int unused) {
		RecordStoreFile store = new RecordStoreFile("ld_ddz_game");
		if (store.getRecordCount() == 0) {
			store.closeStore();
			return false;
		}
		byte[] data = store.readRecord(1);
		if (data.length != 1000) {
			store.deleteRecord(1);
			store.closeStore();
			return false;
		}
		store.closeStore();
		// A zero first byte is what a fresh blank record holds, so it counts as no save.
		saveVersion = data[0];
		if (saveVersion == 0) {
			return false;
		}
		int[] pos = { 0, 0 };
		saveVersion = readByte(data, pos);
		multiplier = readByte(data, pos);
		readBytes(data, chapterRoles, pos);
		if (saveVersion == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Must mirror saveGame field for field; a field added to one and not the other shifts every
	 * later offset. Which optional blocks are read depends on gamePhase and chapter, so the caller
	 * must set both before calling.
	 */
	public final void restoreGame() {
		RecordStoreFile store = new RecordStoreFile("ld_ddz_game");
		if (store.getRecordCount() == 0) {
			store.closeStore();
			return;
		}
		byte[] data = store.readRecord(1);
		if (data.length != 1000) {
			store.deleteRecord(1);
			store.closeStore();
			return;
		}
		store.closeStore();
		saveVersion = data[0];
		if (saveVersion == 0) {
			return;
		}
		int[] pos = { 0, 0 };
		saveVersion = readByte(data, pos);
		multiplier = readByte(data, pos);
		readBytes(data, chapterRoles, pos);
		readInts(data, classicSaveDate, pos);
		for (int i = 0; i < chapterSaveDates.length; i++) {
			for (int j = 0; j < chapterSaveDates[i].length; j++) {
				chapterSaveDates[i][j] = readInt(data, pos);
			}
		}
		readBytes(data, playerFlags, pos);
		readBytes(data, chapterStates, pos);
		readBytes(data, handCounts, pos);
		readBytes(data, taskState, pos);
		dealer = readByte(data, pos);
		bidValue = readByte(data, pos);
		baseScore = readInt(data, pos);
		extraScore = readByte(data, pos);
		readInts(data, chips, pos);
		winStreak = readInt(data, pos);
		loseStreak = readInt(data, pos);
		maxWinStreak = readInt(data, pos);
		pendingReward = readInt(data, pos);
		rewardCount = readInt(data, pos);
		// In chapter mode these fields keep their in-memory values; the stored classic block is
		// skipped.
		if (gamePhase == 0) {
			bombCount = readByte(data, pos);
			readInts(data, timeRecord, pos);
			winCount = readInt(data, pos);
			loseCount = readInt(data, pos);
			sessionCount = readInt(data, pos);
		} else {
			pos[0]++;
			pos[0] += 12;
			pos[0] += 4;
			pos[0] += 4;
			pos[0] += 4;
		}

		lastWinner = readByte(data, pos);
		readShorts(data, minScores, pos);
		readShorts(data, scores, pos);
		readByteMatrix(data, achievedFlags, pos);
		money = readInt(data, pos);
		readInts(data, chapterMoney, pos);
		readBytes(data, taskProgress, pos);
		readByteMatrix(data, cardCounts, pos);

		// Only the 46-byte block of the current chapter is loaded; the others are skipped by size.
		for (int seat = 0; seat < 6; ++seat) {
			if (gamePhase == 1 && chapter == seat) {
				stepKind = readInt(data, pos);
				segment = readInt(data, pos);
				noBidCount = readInt(data, pos);
				bidRounds = readInt(data, pos);
				readBytes(data, lastCardsFirst, pos);
				readBytes(data, lastCardsSecond, pos);
				bombCount = readByte(data, pos);
				readInts(data, timeRecord, pos);
				sessionCount = readInt(data, pos);
				bombPlayed = readInt(data, pos);
				rocketCount = readInt(data, pos);
				finishedFlag = readByte(data, pos);
			} else {
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 2;
				pos[0] += 2;
				pos[0]++;
				pos[0] += 12;
				pos[0] += 4;
				pos[0] += 4;
				pos[0] += 4;
				pos[0]++;
			}
		}

		spring = readByte(data, pos);
		readInts(data, rewardTotals, pos);
		totalScore = readInt(data, pos);
		bestScore = readInt(data, pos);
		readInts(data, chapterPoints, pos);
	}

	/**
	 * pos[0] is a cursor shared with the caller and advanced in place. Only pos[0] is used by
	 * these helpers.
	 */
	public static void writeByte(byte[] data, byte value, int[] pos) {
		data[pos[0]++] = value;
	}

	// big-endian
	public static void writeInt(byte[] data, int value, int[] pos) {
		// Example: 1000 is written as the bytes 00 00 03 E8.
		data[pos[0]++] = (byte) (value >>> 24);
		data[pos[0]++] = (byte) (value >> 16);
		data[pos[0]++] = (byte) (value >> 8);
		data[pos[0]++] = (byte) value;
	}

	public static byte readByte(byte[] data, int[] pos) {
		return data[pos[0]++];
	}

	/**
	 * Masking each byte with 255 stops sign extension. 00 00 03 E8 reads back as 1000, and FF FF
	 * FF FF wraps to -1.
	 */
	public static int readInt(byte[] data, int[] pos) {
		int value = 0;
		value += (data[pos[0]++] & 255) << 24;
		value += (data[pos[0]++] & 255) << 16;
		value += (data[pos[0]++] & 255) << 8;
		value += data[pos[0]++] & 255;
		return value;
	}

	private void writeBytes(byte[] data, byte[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			writeByte(data, values[i], pos);
		}
	}

	private void readBytes(byte[] data, byte[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readByte(data, pos);
		}
	}

	/**
	 * Writes row-major with each row's own length, so the matrix read back must have the same
	 * shape.
	 */
	private void writeByteMatrix(byte[] data, byte[][] values, int[] pos) {
		for (int i = 0; i < values.length; ++i)
			for (int j = 0; j < values[i].length; ++j) {
				writeByte(data, values[i][j], pos);
			}
	}

	private void readByteMatrix(byte[] data, byte[][] values, int[] pos) {
		for (int i = 0; i < values.length; ++i)
			for (int j = 0; j < values[i].length; ++j) {
				values[i][j] = readByte(data, pos);
			}
	}

	/**
	 * Writes the high byte first, matching readShorts.
	 */
	private void writeShorts(byte[] data, short[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			short value = values[i];
			data[pos[0]++] = (byte) (value >> 8);
			data[pos[0]++] = (byte) value;
		}
	}

	/**
	 * The high byte is cast to short, so FF FE gives -256 + 254 = -2, which restores negative
	 * values.
	 */
	private void readShorts(byte[] data, short[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			int high = (short) ((data[pos[0]++] & 255) << 8);
			values[i] = (short) (high + (short) (data[pos[0]++] & 255));
		}
	}

	private void writeInts(byte[] data, int[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			writeInt(data, values[i], pos);
		}
	}

	private void readInts(byte[] data, int[] values, int[] pos) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = readInt(data, pos);
		}
	}

	/**
	 * Draws in layers: the screen for the current state, then the transition overlay, then the
	 * message box, and finally the scroll tip on top.
	 */
	public final void render() {
		switch (states[0]) {
			case 0 :
				sceneLoader.drawLoading();
				break;
			case 2 :
				if (stateArgs[0] == 13) {
					// The ranking list is shown once records exist; until then the loading screen
					// is drawn.
					if (savedRecords.length > 0) {
						gameView.drawRankingScreen();
					} else {
						gameView.drawLoadingScreen();
					}
				} else if (stateArgs[0] == 15) {
					gameView.drawMenuScreen(tuiImages, tuiNumberImages, 3);
				} else if (menuPages != null) {
					backgroundPages.paint();
					menuPages.paint();
					// adIndex advances once per drawn menu frame and cycles through 0..9.
					++GameCanvas.adIndex;
					if (GameCanvas.adIndex >= 10)
						GameCanvas.adIndex = 0;
				}
				break;
			case 3 :
				cardTable.paintFrame();
				break;
			case 4 :
				if (storyScreen != null)
					storyScreen.render();
				break;
			case 5 :
				if (menuPages != null) {
					backgroundPages.paint();
					menuPages.paint();
				}
				break;
			case 6 :
				if (stateArgs[0] == 16) {
					switch (screenState[0]) {
						case 100 :
						case 101 :
						case 102 :
						case 103 :
							gameView.drawUploadScreen(screenState[0]);
							break;
						default :
							break;
					}
				} else if (menuPages != null) {
					backgroundPages.paint();
					menuPages.paint();
				}
				break;
			case 7 :
				if (gameView != null)
					gameView.drawReturnHint();
				break;
			case 10 :
				// The logo screens fill a 240 by 320 area and draw the logo at its centre point,
				// 120, 160.
				gameView.fillRectangle(0, 0, 240, 320, 16748544);
				gameView.drawSprite(logoImages[0], 120, 160, 3);
				break;
			case 11 :
				gameView.fillRectangle(0, 0, 240, 320, 0);
				gameView.drawSprite(logoImages[1], 120, 160, 3);
				break;
			default :
				break;
		}

		if (isTransitioning) {
			gameView.transition.draw(gameView.graphics);
		}

		if (messageBox != null && states[0] != 0)
			messageBox.paint();

		if (needsRefresh) {
			gameView.drawScrollTip();
		}
	}

	/**
	 * Raises a score below its floor up to the floor and sets playerFlags[4]. It then flags every
	 * level whose threshold the score reaches; flags are never cleared here. Example: floor 50,
	 * score 30 and thresholds 40 and 60 give score 50 with level 0 flagged.
	 */
	public final void applyScoreFloor(int index) {
		if (scores[index] < minScores[index]) {
			scores[index] = minScores[index];
			playerFlags[4] = 1;
		}

		for (int level = 0; level < achievedFlags[index].length; ++level)
			if (achievedFlags[index][level] == 0
					&& scores[index] >= getFavourLevel(index, level)) {
				achievedFlags[index][level] = 1;
			}
	}

	/**
	 * The tables are stored with one row per level and one column per index, so the arguments are
	 * used in reverse order.
	 */
	public static int getFavourLevel(int index, int level) {
		short[][] table = GameDataLoader.getFavourLevels();
		return table[level][index];
	}

	public static int getFavourValue(int index, int level) {
		short[][] table = GameDataLoader.getFavourValues();
		return table[level][index];
	}

	/**
	 * True when any level is flagged for this index.
	 */
	public final boolean hasAchievement(int index) {
		boolean achieved = false;

		for (int level = 0; level < achievedFlags[index].length; ++level)
			if (achievedFlags[index][level] == 1) {
				achieved = true;
				break;
			}

		return achieved;
	}

	/**
	 * Non-positive amounts leave money unchanged; the result is true either way.
	 */
	public final boolean addMoney(int amount) {
		if (amount > 0) {
			money += amount;
		}

		return true;
	}

	/**
	 * Affordability counts progressTracker.counter, but only money is reduced. Example: money 100,
	 * counter 50 and amount 120 succeeds, leaving money -20 and getMoney 30.
	 */
	public final boolean spendMoney(int amount) {
		if (money + progressTracker.counter >= amount) {
			money -= amount;
			return true;
		}

		return false;
	}

	public final int getMoney() {
		return money + progressTracker.counter;
	}

	/**
	 * Marks a task done (1). For tasks 1, 7 and 13 it also seeds their cardCounts rows from the
	 * pet tables, minus one. Then each locked (-1) task that lists this one as a prerequisite
	 * becomes available (0) once all its prerequisites are done. Example: finishing 3 opens task
	 * 4, while task 5 waits for both 3 and 4.
	 */
	public final void unlockTask(int state) {
		taskState[state] = 1;
		if (state == 1 || state == 7 || state == 13) {
			short[][] petTable = GameDataLoader.getPetTable();
			byte[][] petFlags = GameDataLoader.getPetFlags();
			cardCounts[state][0] = (byte) (petFlags[petTable[state][0]][0] - 1);
			cardCounts[state][1] = (byte) (petFlags[petTable[state][1]][0] - 1);
		}

		// prerequisites of each task; a task becomes available once all of them are done
		byte[][] prerequisites = new byte[][] { new byte[0], { -1 }, { 1 }, { 2 },
				{ 3 }, { 3, 4 }, { 5, 11 }, { -1 }, { 7 }, { 8, 14 }, { 4 },
				{ 10 }, { 11 }, { -1 }, { 13 }, { 9, 14 }, { 15 }, { 10, 16 },
				{ 16, 17 } };

		// Entry 0 has no prerequisites and is never checked, so the loop starts at 1.
		for (int i = 1; i < prerequisites.length; ++i) {
			if (taskState[i] == -1
					&& GameUtils.indexOfByte(prerequisites[i], state) >= 0) {
				int satisfied = 1;
				for (int k = 0; k < prerequisites[i].length; ++k) {
					if (taskState[prerequisites[i][k]] != 1) {
						satisfied = 0;
					}
				}
				if (satisfied != 0) {
					taskState[i] = 0;
				}
			}
		}
	}

	public final void incrementCardCount(int player, int suit) {
		cardCounts[player][suit]++;
	}

	/**
	 * Each frame counts as 80 ms. Example: 1000 frames gives 80 seconds, so time[1] = 1 and
	 * time[2] = 20. time[0] is not changed.
	 */
	public static void formatTime(int[] time, int frames) {
		int seconds = frames * 80 / 1000;
		time[1] = seconds / 60;
		time[2] = seconds % 60;
	}

	private static void fillCurrentDate(int[] date) {
		Calendar now = Calendar.getInstance();
		date[0] = now.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		date[1] = now.get(Calendar.MONTH) + 1;
		date[2] = now.get(Calendar.DAY_OF_MONTH);
		// HOUR runs 0..11; for example 3 PM reads 3 and becomes 15 below.
		date[3] = now.get(Calendar.HOUR);
		date[4] = now.get(Calendar.MINUTE);
		date[5] = now.get(Calendar.SECOND);
		// PM: convert to 24-hour clock
		if (now.get(Calendar.AM_PM) == Calendar.PM)
			date[3] += 12;
	}

	/**
	 * The array lengths fixed here set the save layout (782 bytes in use), so changing one moves
	 * every later offset. It also builds the background, message, menu and story screens, and
	 * loads the pet and favour tables.
	 */
	public final void initGame() {
		taskState = new byte[19];
		taskProgress = new byte[6];
		cardCounts = new byte[19][2];
		timeRecord = new int[3];
		GameUtils.clearInts(timeRecord, 0);
		playerFlags = new byte[5];
		GameUtils.fillBytes(playerFlags, 0);
		chapterStates = new byte[6];
		GameUtils.fillBytes(chapterStates, 0);
		handCounts = new byte[6];
		GameUtils.fillBytes(handCounts, 0);
		minScores = new short[6];
		scores = new short[6];
		achievedFlags = new byte[6][12];
		chapterMoney = new int[6];
		chapterPoints = new int[6];
		chapterRoles = new byte[6];
		backgroundPages = new ScenarioScreen(this, gameView, 50);
		backgroundPages.selectUi((byte) 19);
		backgroundPages.enterPage((byte) 46, 0, -1);
		messageBox = new ScenarioScreen(this, gameView, 50);
		messageBox.selectUi((byte) 12);
		messageBox.enterPage((byte) -1, 0, -1);
		menuPages = new ScenarioScreen(this, gameView, 50);
		storyPages = new ScenarioScreen(this, gameView, 50);
		GameDataLoader.loadPetData();
		GameDataLoader.loadFavour();
	}

	/**
	 * Clears the classic-mode round counters; chips[2], the reward totals and the scores are kept.
	 */
	public final void resetRound() {
		multiplier = 0;
		chips[0] = 0;
		chips[1] = 0;
		baseScore = 1;
		winStreak = 0;
		loseStreak = 0;
		extraScore = 0;
		rewardCount = 0;
		bombCount = 0;
		GameUtils.clearInts(timeRecord, 0);
		winCount = 0;
		loseCount = 0;
		sessionCount = 0;
	}

	/**
	 * Clears one chapter's slots in the per-chapter arrays and the shared in-progress fields.
	 * lastCards are filled with -1 rather than 0. scores and achievedFlags are kept.
	 */
	public final void resetChapter(int chapterIndex) {
		chapterRoles[chapterIndex] = 0;
		minScores[chapterIndex] = 0;
		chapterMoney[chapterIndex] = 0;
		taskProgress[chapterIndex] = -1;
		stepKind = 0;
		segment = 0;
		noBidCount = 0;
		GameUtils.fillBytes(lastCardsFirst, -1);
		GameUtils.fillBytes(lastCardsSecond, -1);
		bidRounds = 0;
		bombCount = 0;
		GameUtils.clearInts(timeRecord, 0);
		sessionCount = 0;
		bombPlayed = 0;
		rocketCount = 0;
	}

	/**
	 * A logo that fails to load stays null after the stack trace is printed.
	 */
	private void loadLogos() {
		for (int index = 0; index < logoImages.length; ++index) {
			try {
				logoImages[index] = Image.createImage("/data/logo/logo" + index
						+ ".png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only screen 3 is accepted. It stores the name and moves the upload screen to code 102.
	 */
	public final void setPendingName(String name, int screen) {
		if (screen == 3) {
			pendingName = name;
			screenState[0] = 102;
			needsNavigate = true;
		}
	}

	/**
	 * Value 0 opens the ranking sub-screen and 3 selects screen code 103; other values do nothing.
	 */
	public final void onMenuSelect(int value) {
		if (value == 0) {
			pushState(2, 13);
			needsNavigate = true;
		} else if (value == 3) {
			screenState[0] = 103;
			needsNavigate = true;
		}
	}

	/**
	 * Only empty slots are loaded, so repeated calls reload nothing.
	 */
	public static void loadSignImages() {
		String[] names = new String[] {"sign_0", "sign_1"};
		for (int index = 0; index < signImages.length; ++index) {
			if (signImages[index] == null) {
				signImages[index] = GameUtils
						.loadImage("/QQTuiJian/" + names[index] + ".png");
			}
		}
	}

	/**
	 * Six named images and six numbered ones. The link screen nulls both arrays when it is left,
	 * so they are loaded again on the next visit.
	 */
	public static void loadTuiImages() {
		String[] names = new String[] {"tui_0", "tui_1", "tui_2",
				"left", "loading", "right"};
		for (int index = 0; index < tuiImages.length; ++index) {
			if (tuiImages[index] == null) {
				tuiImages[index] = GameUtils.loadImage("/QQTuiJian/"
						+ names[index] + ".png");
			}
		}

		for (int index = 0; index < tuiNumberImages.length; ++index) {
			if (tuiNumberImages[index] == null) {
				tuiNumberImages[index] = GameUtils.loadImage("/QQTuiJian/" + index
						+ ".png");
			}
		}
	}

	/**
	 * Action 0 requests a ranking page, with failures only printed. Action 1 drops the form and
	 * returns to sub-screen 1 with music. Action 14 builds a fresh form and takes its records into
	 * savedRecords, which render checks, before requesting a page.
	 */
	private void handleStartMenu() {
		if (isActionPressed(0, true)) {
			gameView.getRankingForm();
			try {
				GameCanvas.rankingForm.requestRanking(1, 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isActionPressed(1, true)) {
			GameCanvas.rankingForm = null;
			pushState(2, 1);
			musicPlayer.play();
		} else if (isActionPressed(14, true)) {
			GameCanvas.rankingForm = null;
			savedRecords = null;
			gameView.getRankingForm();
			savedRecords = GameCanvas.rankingForm.getRecords();
			GameCanvas.rankingForm.requestRankingPage(4, 10, 0);
		}
	}

	/**
	 * Edges are inclusive: buttonRects[0] accepts x from 0 to 52 and y from 292 to 326.
	 */
	private static boolean isInsideRect(int[] rect, int x, int y) {
		if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1]
				&& y <= rect[1] + rect[3]) {
			return true;
		} else {
			return false;
		}
	}

}
