// 位图字体 (本版本使用系统字体)
public final class BitmapFont {
}
