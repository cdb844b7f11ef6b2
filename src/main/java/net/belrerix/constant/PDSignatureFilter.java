package net.belrerix.constant;

import org.apache.pdfbox.cos.COSName;

/**
 * PDFBox未定义的签名Filter
 */
public class PDSignatureFilter {

    /**
     * 国密(SM2)签名的Filter
     */
    public static final COSName FILTER_CNCA_DocVerify = COSName.getPDFName("CNCA.DocVerify");
}
