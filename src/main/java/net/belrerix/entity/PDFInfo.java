/*
 * Lombok data holder for a parsed PDF's SHA-256 fingerprint, metadata, page count and per-page
 * sizes, with a flag set when only one page was read.
 */
package net.belrerix.entity;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * PDF文档信息
 */
@Data
public class PDFInfo {
    /**
     * 文档SHA-256指纹（大写十六进制）
     */
    private String thumbprint;
    private String title;
    private String creator;
    private String author;
    private LocalDateTime createTime;
    private String version;
    private int pageCount;
    /**
     * 是否只解析了单页
     */
    private boolean singlePageInfo;
    private List<PDFPageInfo> pdfPageInfos;
}
