// 角色动画数据: header = {宽, 高}, frames = 每帧的 {图片序号, dx, dy}, sequences = 每个动作的 {帧号, 帧数}
public final class RoleAnimation {
	public short[] header = null;
	/**
	 * Image numbers here are slots in the role's image index, not image ids.
	 */
	public short[][] frames = null;
	public short[][] sequences = null;
	public Object frameCache = null;
	public Object sequenceCache = null;
}
