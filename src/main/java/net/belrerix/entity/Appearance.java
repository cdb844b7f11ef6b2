/*
 * Holds where a seal is drawn: page, integer x/y position, width, height and the raw image bytes.
 * Width and height have no setters, so only the all-argument constructor sets them; the
 * no-argument constructor leaves every number 0 and the image null. The image array is stored and
 * returned by reference, not copied.
 */
package net.belrerix.entity;

/**
 * 印章外观：所在页、位置、大小和印章图片
 */
public class Appearance {

    private int page;
    private int x;
    private int y;
    private int width;
    private int height;
    private byte[] imageBytes;

    public Appearance() {
    }

    public Appearance(int page, int x, int y, int width, int height, byte[] imageBytes) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.imageBytes = imageBytes;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }
}
