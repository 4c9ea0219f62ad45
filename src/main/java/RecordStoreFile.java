/*
 * Wraps one RMS record store, opened or created by name. Every operation catches its own
 * exceptions: reads fall back to 0 records or an empty array, writes print a stack trace and carry
 * on, and closeStore ignores failures.
 */
import javax.microedition.rms.RecordStore;

// RMS 存档文件的简单封装, 出错时按空存档处理
public final class RecordStoreFile {
	private RecordStore store = null;

	public RecordStoreFile(String name) {
		try {
			// If opening fails, store stays null, and each later call then fails inside its try
			// and takes its fallback.
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getRecordCount() {
		try {
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	public final byte[] readRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public final void addRecord(byte[] data, int offset, int length) {
		try {
			store.addRecord(data, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setRecord(int id, byte[] data, int offset, int length) {
		try {
			store.setRecord(id, data, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void deleteRecord(int id) {
		try {
			store.deleteRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
