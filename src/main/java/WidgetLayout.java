// 界面面板数据: bounds/extras 来自 ui_N.mid, cells/texts 为页面上的控件
public final class WidgetLayout {
	public short[] bounds = null;
	public short[] extras = null;
	public int[][] cells = null;
	public String[] texts = null;
}
