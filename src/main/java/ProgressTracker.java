// 计时表: 按机型选用的每帧毫秒数; counter 为赠送的金钱
public final class ProgressTracker {
	public int counter = 0;
	public int[] slots = null;
	public int[] events = null;
	public int[] timers = null;

	public ProgressTracker(LandlordGame game, GameCanvas canvas) {
		// slots and events each get three fixed entries, while timers is left null and counter
		// stays 0 here.
		slots = new int[] { 80, 80, 80 };
		events = new int[] { 100, 100, 100 };
	}
}
