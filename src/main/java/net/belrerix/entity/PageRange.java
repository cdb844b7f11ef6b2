/*
 * Immutable start and end page pair fixed in the constructor; nothing checks that start comes
 * before end or that either is non-negative.
 */
package net.belrerix.entity;

/**
 * 页码范围，0表示第一页（起始页）或最后一页（结束页）
 */
public class PageRange {

    private int startPage;
    private int endPage;

    public PageRange(int startPage, int endPage) {
        this.startPage = startPage;
        this.endPage = endPage;
    }

    public int getStartPage() {
        return startPage;
    }

    public int getEndPage() {
        return endPage;
    }
}
