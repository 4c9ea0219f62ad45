// 按钮组 (本版本由页面数据绘制按钮)
public final class ButtonGroup {
}
