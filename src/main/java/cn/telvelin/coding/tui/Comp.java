package cn.telvelin.coding.tui;

import java.util.List;

/**
 * 显示组件基类：子类实现 {@link #build(int)}；{@link #render(int)} 按宽度缓存结果，
 * 直到 {@link #invalidate()}（每个 setter 调用）。仅在 UI 线程使用。
 */
public abstract class Comp {

    private List<String> cache;
    private int cachedWidth = -1;

    /** 按给定列宽生成行表（每帧整屏重绘时经缓存复用）。 */
    protected abstract List<String> build(int width);

    /** 内容变化：丢弃缓存，下次 render 重建。 */
    public void invalidate() {
        cache = null;
    }

    public List<String> render(int width) {
        // Only the last width is cached, so alternating between two widths rebuilds every time.
        if (cache == null || cachedWidth != width) {
            // List.copyOf makes the cached list immutable and rejects null lines, so build must
            // not return null elements.
            cache = List.copyOf(build(width));
            cachedWidth = width;
        }
        return cache;
    }

    public int height(int width) {
        return render(width).size();
    }
}
