/*
 * Keeps a static cache of game resources read from .mid files through GameUtils: role animations,
 * images by id, UI panel layouts, and tables for pets, events, stories, role strings, heads,
 * favour, touch areas and cards. Most loaders read only when their field is still null, pulling
 * several sections from one stream in a fixed order that must match the file. Index tables list
 * the image ids used by each animation and each role group, and the UI panel ids used by each UI.
 * Flag arrays record which of these are loaded, so an unload frees an image or panel only when no
 * other loaded owner still lists it. Callers read the cached arrays through getters and must load
 * a table first, because unloaded tables are null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameDataLoader {

	/**
	 * Sizes both the animation cache and the imageUsed flags, so valid animation ids are 0 to 79.
	 */
	private static final int ANIMATIONS_NUM = 80;

	private static final int IMAGES_NUM = 700;

	/**
	 * uiLoaded gets one more slot than this, so UI ids 0 to 24 fit.
	 */
	private static final int UIS_NUM = 24;

	private static RoleAnimation[] animations;

	private static Image[] images;

	/**
	 * One row per animation id, listing its image ids. Negative entries are skipped.
	 */
	private static short[][] imageIndex;

	/**
	 * One row per role group id, listing image ids in the same way as imageIndex.
	 */
	private static short[][] roleImageIndex;

	/**
	 * True while an animation is loaded. It is set by loadRole and cleared by unloadRole.
	 */
	private static boolean[] imageUsed;

	/**
	 * True while a role group's images are loaded. There are 10 group slots.
	 */
	private static boolean[] imageGroupLoaded;

	private static byte[][] roleInfo;

	/**
	 * Indexed by panel id taken from uiLayout, with 55 slots.
	 */
	private static WidgetLayout[] uiPanels;

	/**
	 * One row per UI id, listing group ids that select rows of uiLayout.
	 */
	private static byte[][] uiIndex;

	private static byte[][] uiLayout;

	private static byte[][] uiGroups;

	private static byte[][] eventIndex;

	private static boolean[] uiLoaded;

	private static String[][] petStrings;

	private static short[][] petTable;

	private static String[][] petNames;

	private static String[][] petDescriptions;

	private static byte[][] petFlags;

	private static byte[][] petCodes;

	private static short[][] petValues;

	private static short[][] eventCodes;

	private static short[][] eventData;

	private static String[][] eventTexts;

	private static short[][] eventValues;

	private static byte[][] storyFlags;

	private static String[][] storyTexts;

	private static String[][] roleStrings;

	private static short[][] headIndex;

	private static short[][] favourLevels;

	private static short[][] favourValues;

	private static byte[][] touchIndex;

	private static short[][] touchRegions;

	private static short[][] touchOffsets;

	private static short[][] touchSizes;

	private static short[][] touchExtras;

	private static byte[][] cardArray;

	static {
		// Only the fixed-capacity caches are allocated here. Every table that starts as null is
		// read on its first load, because the loaders test for null.
		animations = new RoleAnimation[ANIMATIONS_NUM];
		images = new Image[IMAGES_NUM];
		imageIndex = null;
		roleImageIndex = null;
		imageUsed = new boolean[ANIMATIONS_NUM];
		imageGroupLoaded = new boolean[10];
		roleInfo = null;
		uiPanels = new WidgetLayout[55];
		uiIndex = null;
		uiLayout = null;
		uiGroups = null;
		eventIndex = null;
		uiLoaded = new boolean[UIS_NUM + 1];
		petStrings = null;
		petTable = null;
		petNames = null;
		petDescriptions = null;
		petFlags = null;
		petCodes = null;
		petValues = null;
		eventCodes = null;
		eventData = null;
		eventTexts = null;
		eventValues = null;
		storyFlags = null;
		storyTexts = null;
		roleStrings = null;
		headIndex = null;
		favourLevels = null;
		favourValues = null;
		cardArray = null;
		touchIndex = null;
		touchRegions = null;
		touchOffsets = null;
		touchSizes = null;
		touchExtras = null;
	}

	/**
	 * Reads every pet table again on each call, with no null check, in the section order of the
	 * file.
	 */
	public static void loadPetData() {
		try {
			InputStream stream = GameUtils.getResourceStream("/data/data/petdata.mid");
			petStrings = GameUtils.readStringTable(stream, petStrings);
			petTable = GameUtils.readShortArrays(stream, petTable);
			petNames = GameUtils.readStringTable(stream, petNames);
			petDescriptions = GameUtils.readStringTable(stream, petDescriptions);
			petFlags = GameUtils.readByteArrays(stream, petFlags);
			petCodes = GameUtils.readByteArrays(stream, petCodes);
			petValues = GameUtils.readShortArrays(stream, petValues);
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The animation file is read only when no RoleAnimation exists for this id, and imageUsed is
	 * set only at that point. The images listed in this animation's imageIndex row are loaded
	 * after that, skipping negative ids and images already cached.
	 */
	public static void loadRole(int animationId, int animation_partId) {
		try {
			InputStream stream = null;
			if (animations[animationId] == null) {
				animations[animationId] = new RoleAnimation();
				stream = GameUtils.getResourceStream("/data/animate/role_" + animationId
						+ "_all.mid");
				animations[animationId].header = GameUtils.readShortArray(stream,
						animations[animationId].header);
				animations[animationId].frames = GameUtils.readShortMatrix(stream,
						animations[animationId].frames);
				animations[animationId].sequences = GameUtils.readShortMatrix(stream,
						animations[animationId].sequences);
				imageUsed[animationId] = true;
			}
			// Loading the index tables must come before imageIndex is used below, since they may
			// still be null.
			loadImageIndexes();
			if ((imageIndex[animationId]).length > 0) {
				for (int i = 0; i < (imageIndex[animationId]).length; i++) {
					if ((imageIndex[animationId])[i] >= 0
							&& images[imageIndex[animationId][i]] == null) {
						images[(imageIndex[animationId])[i]] = GameUtils
								.loadPngImage("/data/image/image_"
										+ (imageIndex[animationId])[i] + ".mid");
					}
				}
			}
			// The stream is non-null only when the animation was newly read above.
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing if the image is already cached. The file name is built from the image id.
	 */
	public static void loadImage(int imageId) {
		if (images[imageId] == null) {
			images[imageId] = GameUtils.loadPngImage("/data/image/image_"
					+ (imageId) + ".mid");
		}
	}

	public static void loadImageGroup(int animate_parent_id) {
		loadImageIndexes();
		// The group is flagged before its images load, so unload checks see it as a holder.
		imageGroupLoaded[animate_parent_id] = true;
		if ((roleImageIndex[animate_parent_id]).length > 0) {
			for (int i = 0; i < (roleImageIndex[animate_parent_id]).length; i++) {
				if ((roleImageIndex[animate_parent_id])[i] >= 0
						&& images[roleImageIndex[animate_parent_id][i]] == null) {
					images[(roleImageIndex[animate_parent_id])[i]] = GameUtils
							.loadPngImage("/data/image/image_"
									+ (roleImageIndex[animate_parent_id])[i]
									+ ".mid");
				}
			}
		}
	}

	/**
	 * Loads only once. Five tables are read from one stream in order, and any exception is printed
	 * instead of thrown.
	 */
	public static void loadTouchData() {
		if (touchIndex == null) {
			try {
				InputStream stream = GameUtils.getResourceStream("/data/data/touch.mid");
				touchIndex = GameUtils.readByteArrays(stream, touchIndex);
				touchRegions = GameUtils.readShortArrays(stream, touchRegions);
				touchOffsets = GameUtils.readShortArrays(stream, touchOffsets);
				touchSizes = GameUtils.readShortArrays(stream, touchSizes);
				touchExtras = GameUtils.readShortArrays(stream, touchExtras);
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Frees the animation, then drops each of its images that no other loaded animation row and no
	 * loaded role group row lists. For example, if image 5 appears in animation 3 and in role
	 * group 2 while group 2 is loaded, unloading animation 3 keeps image 5.
	 */
	public static void unloadRole(int a_role_id) {
		if (a_role_id < 0) {
			return;
		}

		if (animations[a_role_id] != null) {
			animations[a_role_id].header = null;
			animations[a_role_id].sequences = null;
			animations[a_role_id].frames = null;
			animations[a_role_id].frameCache = null;
			animations[a_role_id].sequenceCache = null;
			animations[a_role_id] = null;
		}

		loadImageIndexes();
		boolean is_used;
		for (int i = 0; i < imageIndex[a_role_id].length; i++) {
			if (imageIndex[a_role_id][i] < 0) {
				continue;
			}
			// Excluding this animation's own row stops it from counting as a holder of its own
			// images. Passing -1 for the groups excludes no group row.
			is_used = isImageUsed(imageIndex[a_role_id][i], imageIndex,
					a_role_id, imageUsed)
					|| isImageUsed(imageIndex[a_role_id][i], roleImageIndex,
							-1, imageGroupLoaded);
			if (!is_used) {
				images[imageIndex[a_role_id][i]] = null;
			}
		}
		imageUsed[a_role_id] = false;
	}

	/**
	 * If either image index table is missing, both are read from one stream. roleInfo comes from a
	 * separate file, so the first stream is closed before the second one is opened.
	 */
	private static void loadImageIndexes() {
		InputStream stream = null;
		if (imageIndex == null || roleImageIndex == null) {
			stream = GameUtils.getResourceStream("/data/data/imageindex.mid");
			imageIndex = GameUtils.readShortArrays(stream, imageIndex);
			roleImageIndex = GameUtils.readShortArrays(stream, roleImageIndex);
		}
		if (roleInfo == null) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
			}
			stream = GameUtils.getResourceStream("/data/data/roleinfo.mid");
			roleInfo = GameUtils.readByteArrays(stream, roleInfo);
		}
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Returns str unchanged when it is non-null. Otherwise it reads the table for the given
	 * cardbegin, so the caller holds the cache.
	 */
	public static String[][] loadCardData(int cardbegin, String[][] str) {
		InputStream stream = null;
		if (str == null) {
			stream = GameUtils.getResourceStream("/data/data/carddata_" + cardbegin
					+ ".mid");
			str = GameUtils.readStringTable(stream, str);
		}
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
		}
		return str;
	}

	/**
	 * Mirrors unloadRole for a role group. An image is kept if any loaded animation row lists it,
	 * or if any other loaded group row lists it.
	 */
	public static void unloadImageGroup(int animate_parent_id) {
		if (animate_parent_id < 0) {
			return;
		}

		loadImageIndexes();
		boolean is_used;
		for (int i = 0; i < roleImageIndex[animate_parent_id].length; i++) {
			if (roleImageIndex[animate_parent_id][i] < 0) {
				continue;
			}
			is_used = isImageUsed(roleImageIndex[animate_parent_id][i],
					imageIndex, -1, imageUsed)
					|| isImageUsed(roleImageIndex[animate_parent_id][i],
							roleImageIndex, animate_parent_id,
							imageGroupLoaded);
			if (!is_used) {
				images[roleImageIndex[animate_parent_id][i]] = null;
			}
		}
		imageGroupLoaded[animate_parent_id] = false;
	}

	// Searches the enabled rows of indexRows (all rows when rowEnabled is null),
	// skipping excludedRow, for imageId.
	private static boolean isImageUsed(int imageId, short[][] indexRows,
			int excludedRow, boolean[] rowEnabled) {
		// The search stops at the first match. Because row indexes start at 0, an excludedRow of
		// -1 excludes nothing. When rowEnabled is non-null, it needs an entry for every row of
		// indexRows.
		boolean isFound = false;
		for (int i = 0; i < indexRows.length; i++) {
			if (rowEnabled == null || rowEnabled[i]) {
				if (i != excludedRow && indexRows[i].length > 0) {
					for (int j = 0; j < indexRows[i].length; j++) {
						if (indexRows[i][j] == imageId) {
							isFound = true;
							break;
						}
					}
				}
			}
			if (isFound) {
				break;
			}
		}
		return isFound;
	}

	/**
	 * Reads four tables from one stream on the first call only, in file order.
	 */
	private static void loadUiIndex() {
		try {
			InputStream stream = null;
			if (uiIndex == null) {
				stream = GameUtils.getResourceStream("/data/data/uiindex.mid");
				uiIndex = GameUtils.readByteArrays(stream, uiIndex);
				uiLayout = GameUtils.readByteArrays(stream, uiLayout);
				uiGroups = GameUtils.readByteArrays(stream, uiGroups);
				eventIndex = GameUtils.readByteArrays(stream, eventIndex);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each group listed for this UI, each panel id in that group's layout row that is not
	 * cached gets a new WidgetLayout. Its bounds and then its extras are read from that panel's
	 * own file, and the stream is closed after each panel.
	 */
	public static void loadUi(int uiId) {
		loadUiIndex();
		uiLoaded[uiId] = true;
		try {
			InputStream stream = null;
			byte ui_group;
			if ((uiIndex[uiId]).length > 0) {
				for (int i = 0; i < (uiIndex[uiId]).length; i++) {
					ui_group = uiIndex[uiId][i];
					if (ui_group >= 0) {
						for (int j = 0; j < uiLayout[ui_group].length; j++) {
							if ((uiLayout[ui_group][j] >= 0)
									&& (uiPanels[uiLayout[ui_group][j]]) == null) {
								uiPanels[uiLayout[ui_group][j]] = new WidgetLayout();
								stream = GameUtils.getResourceStream("/data/ui/ui_"
										+ (uiLayout[ui_group][j]) + ".mid");
								uiPanels[uiLayout[ui_group][j]].bounds = GameUtils.readShortArray(
										stream,
										uiPanels[uiLayout[ui_group][j]].bounds);
								uiPanels[uiLayout[ui_group][j]].extras = GameUtils.readShortArray(
										stream,
										uiPanels[uiLayout[ui_group][j]].extras);
								if (stream != null) {
									stream.close();
								}
							}
						}
					}
				}
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A panel of this UI is freed only if no other loaded UI lists a group whose layout row holds
	 * that panel. For example, if panel 7 sits in group 3, which UI 1 and UI 4 both list, then
	 * unloading UI 1 while UI 4 is loaded keeps panel 7.
	 */
	public static void unloadUi(int uiId) {
		if (uiId < 0) {
			return;
		}

		loadUiIndex();
		boolean is_used;
		for (int i = 0; i < uiIndex[uiId].length; i++) {
			if (uiIndex[uiId][i] < 0) {
				continue;
			}
			for (int j = 0; j < uiLayout[uiIndex[uiId][i]].length; j++) {
				is_used = false;
				// Every UI id in uiIndex is checked against uiLoaded, so uiLoaded needs an entry
				// for each uiIndex row.
				for (int k = 0; k < uiIndex.length; k++) {
					if (uiLoaded[k] && k != uiId) {
						for (int m = 0; m < uiIndex[k].length; m++) {
							// look for the panel in the layout row of UI k's group m
							byte panelId = uiLayout[uiIndex[uiId][i]][j];
							boolean isFound = false;
							// Scans for the layout row whose index equals group uiIndex[k][m],
							// then searches that row for the panel.
							for (int row = 0; row < uiLayout.length; row++) {
								if (row == uiIndex[k][m] && uiLayout[row].length > 0) {
									for (int col = 0; col < uiLayout[row].length; col++) {
										if (uiLayout[row][col] == panelId) {
											isFound = true;
											break;
										}
									}
								}
								if (isFound) {
									break;
								}
							}
							is_used = isFound;
							if (is_used) {
								break;
							}
						}
					}
					if (is_used) {
						break;
					}
				}
				// Negative layout entries are placeholders and are never freed.
				if (!is_used && uiLayout[uiIndex[uiId][i]][j] >= 0) {
					uiPanels[uiLayout[uiIndex[uiId][i]][j]].bounds = null;
					uiPanels[uiLayout[uiIndex[uiId][i]][j]].extras = null;
					uiPanels[uiLayout[uiIndex[uiId][i]][j]] = null;
				}
			}
		}
		uiLoaded[uiId] = false;
	}

	/**
	 * Loads only while eventCodes is null. Once one event is loaded, a call with another id is
	 * ignored until unloadEvent clears the tables.
	 */
	public static void loadEvent(int event_id) {
		if (event_id < 0) {
			return;
		}

		try {
			InputStream stream = null;
			if (eventCodes == null) {
				stream = GameUtils.getResourceStream("/data/data/event_" + event_id
						+ ".mid");
				eventCodes = GameUtils.readShortArrays(stream, eventCodes);
				eventData = GameUtils.readShortArrays(stream, eventData);
				eventTexts = GameUtils.readStringTable(stream, eventTexts);
				eventValues = GameUtils.readShortArrays(stream, eventValues);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	/**
	 * Loads only while storyFlags is null, so a new chapter or story needs unloadStory first. The
	 * texts are read before the flags, as in the file.
	 */
	public static void loadStory(int chapterId, int storyId) {
		if (storyId < 0) {
			return;
		}

		try {
			InputStream stream = null;
			if (storyFlags == null) {
				stream = GameUtils.getResourceStream("/data/data/story_" + chapterId
						+ "_" + storyId + ".mid");
				storyTexts = GameUtils.readStringTable(stream, storyTexts);
				storyFlags = GameUtils.readByteArrays(stream, storyFlags);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	public static void loadRoleStrings() {
		try {
			InputStream stream = null;
			if (roleStrings == null) {
				stream = GameUtils.getResourceStream("/data/data/rolestring.mid");
				roleStrings = GameUtils.readStringTable(stream, roleStrings);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	public static void loadHeadIndex() {
		try {
			InputStream stream = null;
			if (headIndex == null) {
				stream = GameUtils.getResourceStream("/data/data/headindex.mid");
				headIndex = GameUtils.readShortArrays(stream, headIndex);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	/**
	 * Reads two tables from the favour file on the first call only, levels first.
	 */
	public static void loadFavour() {
		try {
			InputStream stream = null;
			if (favourLevels == null) {
				stream = GameUtils.getResourceStream("/data/data/haogandu.mid");
				favourLevels = GameUtils.readShortArrays(stream, favourLevels);
				favourValues = GameUtils.readShortArrays(stream, favourValues);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	public static void loadCardArray() {
		try {
			InputStream stream = null;
			if (cardArray == null) {
				stream = GameUtils.getResourceStream("/data/data/cardarray.mid");
				cardArray = GameUtils.readByteArrays(stream, cardArray);
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioError) {
			ioError.printStackTrace();
		}
	}

	/**
	 * Setting these fields to null makes the matching load method read the file again on its next
	 * call.
	 */
	public static void unloadCardArray() {
		cardArray = null;
	}

	public static void unloadRoleStrings() {
		roleStrings = null;
	}

	public static void unloadEvent() {
		eventCodes = null;
		eventData = null;
		eventTexts = null;
		eventValues = null;
	}

	public static void unloadStory() {
		storyFlags = null;
		storyTexts = null;
	}

	/**
	 * The getters return the cached arrays themselves, so changes made by callers affect the
	 * cache.
	 */
	public static RoleAnimation[] getRoleAnimations() {
		return animations;
	}

	public static Image[] getImages() {
		return images;
	}

	public static short[][] getImageIndex() {
		return imageIndex;
	}

	public static short[][] getRoleImageIndex() {
		return roleImageIndex;
	}

	public static WidgetLayout[] getUiPanels() {
		return uiPanels;
	}

	public static String[][] getPetStrings() {
		return petStrings;
	}

	public static short[][] getPetTable() {
		return petTable;
	}

	public static String[][] getPetNames() {
		return petNames;
	}

	public static String[][] getPetDescriptions() {
		return petDescriptions;
	}

	public static byte[][] getPetFlags() {
		return petFlags;
	}

	public static byte[][] getPetCodes() {
		return petCodes;
	}

	public static short[][] getPetValues() {
		return petValues;
	}

	public static byte[][] getUiLayout() {
		return uiLayout;
	}

	public static byte[][] getEventIndex() {
		return eventIndex;
	}

	public static byte[][] getUiGroups() {
		return uiGroups;
	}

	public static byte[][] getRoleInfo() {
		return roleInfo;
	}

	public static short[][] getEventCodes() {
		return eventCodes;
	}

	public static short[][] getEventData() {
		return eventData;
	}

	public static String[][] getEventTexts() {
		return eventTexts;
	}

	public static short[][] getEventValues() {
		return eventValues;
	}

	public static byte[][] getStoryFlags() {
		return storyFlags;
	}

	public static String[][] getStoryTexts() {
		return storyTexts;
	}

	public static String[][] getRoleStrings() {
		return roleStrings;
	}

	public static short[][] getHeadIndex() {
		return headIndex;
	}

	public static short[][] getFavourLevels() {
		return favourLevels;
	}

	public static short[][] getFavourValues() {
		return favourValues;
	}

	public static byte[][] getTouchIndex() {
		return touchIndex;
	}

	public static short[][] getTouchOffsets() {
		return touchOffsets;
	}

	public static short[][] getTouchSizes() {
		return touchSizes;
	}

	public static short[][] getTouchExtras() {
		return touchExtras;
	}

	public static byte[][] getCardArray() {
		return cardArray;
	}

	/**
	 * loadTouchData must have run first, or the touch tables are still null.
	 */
	public static void setTouchSizes(int index, short[] values) {
		touchSizes[index] = values;
	}

	public static void setTouchOffsets(int index, short[] values) {
		touchOffsets[index] = values;
	}

	/**
	 * Drops the image without checking whether other owners list it. The load methods reload it
	 * later, since they test for null.
	 */
	public static void unloadImage(int imageId) {
		images[imageId] = null;
	}

}
