/*
 * Checks two things: unloading one UI frees only the panels that no other loaded UI uses, and
 * unloading skips negative entries in the index tables, just as loading does.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 界面面板与图片的卸载 (GameDataLoader), 用 tools/mkdata.py 的数据: 界面 1 = 面板 0..2, 界面 5 = 面板 3. */
public class GameDataLoaderTest {

	@Test
	public void unloadingAUiFreesThePanelsNoOtherLoadedUiShows() {
		GameDataLoader.loadUi(1);
		GameDataLoader.loadUi(5);
		GameDataLoader.unloadUi(1);
		assertNull(GameDataLoader.getUiPanels()[0]);
		assertNull(GameDataLoader.getUiPanels()[2]);
		assertNotNull(GameDataLoader.getUiPanels()[3]);
	}

	/** 负的组号、面板号和图片号在加载时跳过, 卸载时也一样. */
	@Test
	public void unloadingSkipsNegativeEntriesAsLoadingDoes() throws Exception {
		GameDataLoader.loadUi(5);
		byte[][] uiIndex = (byte[][]) Phone.field(GameDataLoader.class, "uiIndex").get(null);
		byte[][] uiLayout = (byte[][]) Phone.field(GameDataLoader.class, "uiLayout").get(null);
		// The index tables are reached through reflection and given -1 entries; unloadUi(5) must
		// skip them and still free panel 3.
		uiIndex[5] = new byte[] { -1, 5 };
		uiLayout[5] = new byte[] { -1, 3 };
		GameDataLoader.unloadUi(5);
		assertNull(GameDataLoader.getUiPanels()[3]);

		GameDataLoader.unloadRole(0); // 读入图片索引
		short[][] imageIndex = (short[][]) Phone.field(GameDataLoader.class, "imageIndex").get(null);
		short[][] roleImageIndex = (short[][]) Phone.field(GameDataLoader.class, "roleImageIndex").get(null);
		// Negative image numbers: these steps pass as long as neither unload call throws.
		imageIndex[0] = new short[] { -1, 100 };
		roleImageIndex[0] = new short[] { -1, 100 };
		GameDataLoader.unloadRole(0);
		GameDataLoader.unloadImageGroup(0);
	}
}
