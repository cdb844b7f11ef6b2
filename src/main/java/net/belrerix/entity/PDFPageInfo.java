/*
 * Lombok data holder for one page's width, height and rotation.
 */
package net.belrerix.entity;

import lombok.Data;

/**
 * PDF页面信息
 */
@Data
public class PDFPageInfo {
    private float width;
    private float height;
    private int rotation;
}
