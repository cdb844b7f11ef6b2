/*
 * Immutable page number plus a float x/y point, fixed in the constructor and read back only
 * through getters.
 */
package net.belrerix.entity;

/**
 * 关键字在PDF中的位置
 */
public class PdfPosition {

    private int page;
    private float x;
    private float y;

    public PdfPosition(int page, float x, float y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public int getPage() {
        return page;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
