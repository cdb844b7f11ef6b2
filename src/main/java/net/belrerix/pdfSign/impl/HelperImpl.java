/*
 * Turns seal images into images with text added below them, and runs three PDFBox jobs: drawing an
 * image onto a page, merging PDFs, and reading document and page metadata. Both appendText
 * overloads pass their work to appendExtText. It checks its inputs, lays the original image over
 * an enlarged white canvas, draws the wrapped text rows near the bottom, trims the result and
 * encodes it again in the original format. The two mergePDF overloads share
 * createDefaultPDFDocInfo. The public resolvePage calls the private PDPage overload once per page.
 * The class keeps no mutable state, only two constant strings.
 */
package net.belrerix.pdfSign.impl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.belrerix.entity.PDFInfo;
import net.belrerix.entity.PDFPageInfo;
import net.belrerix.pdfSign.IHelper;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.util.HexUtils;
import net.belrerix.util.ReleaseHelper;
import net.belrerix.util.Util;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.nutz.img.Images;

public class HelperImpl implements IHelper {

  public final String NEW_LINE = "$NL$";

  /**
   * Regex-escaped form of NEW_LINE for String.split, because an unescaped "$" is an end-of-input
   * anchor.
   */
  private final String NEW_LINE_EXP = "\\$NL\\$";

  @Override
  public byte[] appendText(byte[] originImageData, String text, Integer margin, Integer lineSpace, Integer fontSize)
      throws IOException {
    // Here margin becomes offsetBottom, so the canvas grows only downward. rgb 0 gives black text.
    return this.appendExtText(originImageData, text, 0, lineSpace, fontSize, "黑体", null, margin);
  }

  @Override
  public byte[] appendExtText(byte[] originImageData, String text, int rgb, Integer lineSpace, Integer fontSize,
                              String fontFamily, Integer offsetLeft, Integer offsetBottom) throws IOException {
    // 校验
    if (Util.IsEmpty(text)) {
      throw new IOException("param text is blank");
    }
    // Every whitespace character is removed, even inside the text, so "a b" is drawn as "ab". Text
    // made only of whitespace is rejected.
    String notBlankText = text.replaceAll("\\s", "");
    if (Util.IsEmpty(notBlankText)) {
      throw new IOException("param text is blank");
    }
    // 原始图片的长和宽
    if (originImageData == null || originImageData.length == 0) {
      throw new IOException("load the image data error, the image data is empty");
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(originImageData);
    BufferedImage originImage = ImageIO.read(bis);
    int originImageWidth = originImage.getWidth();
    int originImageHeight = originImage.getHeight();
    // 行距和字号
    lineSpace = lineSpace == null ? 2 : lineSpace;
    // Integer division: with an image height of 100 the limit is 20, so a lineSpace of 21 is
    // rejected.
    if (lineSpace > originImageHeight / 5) {
      throw new IOException("create text error, the line padding must be less than one in five originImageHeight");
    }
    fontSize = fontSize == null ? 10 : fontSize;
    // 字体颜色
    String colorHex = "000000" + Integer.toHexString(rgb);
    // Left-pads the hex string and keeps only the low 24 bits. rgb 255 gives "000000ff", which
    // becomes "#0000ff", and any alpha bits are dropped.
    String fontColor = '#' + colorHex.substring(colorHex.length() - 6);
    // 每行字体数量
    int rowLimitNum = originImageWidth / fontSize * 3 / 4;
    if (rowLimitNum < 2) {
      throw new IOException("the scale font size is too big, but scale image width is too short");
    }

    // 按换行符换行
    String[] split = notBlankText.split(NEW_LINE_EXP);

    // 扩展图片右移偏移量（右移后 两侧都有一致的空白）
    int maxWidth = offsetLeft != null && offsetLeft >= 0 ? originImageWidth + 2 * offsetLeft : originImageWidth;
    int maxHeight = offsetBottom != null && offsetBottom >= 0 ? originImageHeight + offsetBottom : originImageHeight;

    // 创建背景（扩展后大小）
    BufferedImage bg = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_4BYTE_ABGR);
    // Fills the ABGR canvas with opaque white so that the areas outside the original image are not
    // transparent.
    int[] rgbArrs = new int[maxWidth * maxHeight];
    Arrays.fill(rgbArrs, Color.WHITE.getRGB());
    bg.setRGB(0, 0, maxWidth, maxHeight, rgbArrs, 0, 0);
    // 将原始图片中完全透明的像素设为白色
    for (int i = 0; i < originImageWidth; i++) {
      for (int j = 0; j < originImageHeight; j++) {
        // The arithmetic shift yields 0 only when alpha is exactly 0. Partly transparent pixels
        // are left as they are. This changes the decoded image, not the caller's byte array.
        if ((originImage.getRGB(i, j) >> 24) == 0) {
          originImage.setRGB(i, j, Color.WHITE.getRGB());
        }
      }
    }

    BufferedImage multiplyImage = Images.multiply(bg, originImage, 0, 0);

    int totalRowCount = 0;
    // 计算行数
    for (int lineCount = 0; lineCount < split.length; lineCount++) {
      String str = split[lineCount];
      if (!Util.IsEmpty(str)) {
        int rowNum =
            str.length() % rowLimitNum == 0 ? str.length() / rowLimitNum : (str.length() / rowLimitNum + 1);
        totalRowCount += rowNum;
      }
    }
    // 行高
    int lineHeight = fontSize * 4 / 3 + lineSpace;
    // Compared with the original image height, not the enlarged canvas. The limit is strict: 3
    // rows of 15 need a height above 45.
    if (totalRowCount * lineHeight >= originImageHeight) {
      throw new IOException("the text is too long to set in image, please adjust the size of image");

    }
    // 行
    int currentRowCount = 0;
    for (int lineCount = 0; lineCount < split.length; lineCount++) {
      String str = split[lineCount];
      if (!Util.IsEmpty(str)) {
        int rowNum =
            str.length() % rowLimitNum == 0 ? str.length() / rowLimitNum : (str.length() / rowLimitNum + 1);
        for (int i = 0; i < rowNum; i++) {
          // Fixed-width chunks, with the last chunk taking the remainder. 31 characters give
          // [0,15), [15,30) and [30,31).
          String targetText = i < rowNum - 1 ? str.substring(i * rowLimitNum, rowLimitNum * (i + 1))
              : str.substring(i * rowLimitNum);
          // Each row is rendered across the whole canvas width on a white background, then placed
          // on the blank canvas.
          BufferedImage textBI = Images.createText(targetText, maxWidth, lineHeight, fontColor, "#FFF", fontFamily,
              fontSize, 0);
          BufferedImage clearText = Images.multiply(bg, textBI, 0, 0);
          // Rows stack downward, and the last row ends one lineHeight above the bottom. With
          // maxHeight 120, 3 rows and lineHeight 15, the rows start at y 60, 75 and 90, leaving
          // 105 to 120 blank.
          int lineTextOffsetY = maxHeight - (totalRowCount - currentRowCount + 1) * lineHeight;
          multiplyImage = Images.multiply(multiplyImage, clearText, 0, lineTextOffsetY);
          currentRowCount++;
        }
      }
    }

    // 去除首尾的空白
    multiplyImage = Images.cutoutByPixel(multiplyImage, 0, 0, 20);
    // 输出图片
    String formatName = Util.getFormatNameFromImageByte(originImageData);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ImageIO.write(multiplyImage, formatName, bos);
    return bos.toByteArray();
  }

  @Override
  public byte[] appendText(byte[] originImageData, String text) throws IOException {
    // The null arguments fall back to lineSpace 2 and fontSize 10, and no bottom padding is added.
    return this.appendText(originImageData, text, null, null, null);
  }

  @Override
  public byte[] insertImage(byte[] pdfData, byte[] imgData, PDPageContentStream.AppendMode mode, Integer pageNum,
      Integer coordinateX, Integer coordinateY, Integer widthPerPage, Integer heightPerPage) throws IOException {
    ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PDDocument doc = null;
    PDPageContentStream contentStream = null;
    try {
      doc = PDDocument.load(bis);
      // pageNum is 1-based. A value outside the document makes getPage throw.
      PDPage page = doc.getPage(pageNum - 1);
      // The page height comes from the BBox. resolvePage reports the MediaBox instead.
      float pageHeight = page.getBBox().getHeight();
      PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc, imgData, null);
      // The final true asks PDFBox to compress the added content stream.
      contentStream = new PDPageContentStream(doc, page, mode, true);
      // 设置混合模式为 Darken，使图片白色背景不遮挡内容
      COSDictionary cosExtGstate = new COSDictionary();
      cosExtGstate.setName("BM", "Darken");
      PDExtendedGraphicsState extGstate = new PDExtendedGraphicsState(cosExtGstate);
      contentStream.setGraphicsStateParameters(extGstate);
      // 按左上角坐标绘制图片（PDF 坐标原点在左下角）
      contentStream.saveGraphicsState();
      contentStream.transform(Matrix.getScaleInstance(1f, 1f));
      // The caller gives the top-left corner, and PDF measures from the bottom-left. On a page 842
      // high, y=100 with height 50 draws from y=692.
      contentStream.drawImage(pdImage, coordinateX, pageHeight - coordinateY - heightPerPage, widthPerPage, heightPerPage);
      contentStream.restoreGraphicsState();
      // Closed before save so that the new drawing commands are written into the page. The finally
      // block then closes the document and the buffers whether or not saving succeeded.
      contentStream.close();
      doc.save(bos);
      return bos.toByteArray();
    } finally {
      ReleaseHelper.getInstance().release(bos).release(bis).release(contentStream).release(doc);
    }
  }

  /**
   * 合并PDF
   *
   * @param pdfs
   * @return
   * @throws IOException
   */
  @Override
  public byte[] mergePDF(List<byte[]> pdfs) throws IOException {
    if (pdfs == null || pdfs.size() == 0) {
      throw new IOException("pdfs must not be empty");
    }
    // A single input is returned as the same array, with no merge and no new document info.
    if (pdfs.size() == 1) {
      return pdfs.get(0);
    }
    PDFMergerUtility mergePdf = new PDFMergerUtility();
    List<InputStream> pdfDataCollect = pdfs.stream().map(bytes -> new ByteArrayInputStream(bytes))
        .collect(Collectors.toList());
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PDDocumentInformation docInfo = createDefaultPDFDocInfo();
    mergePdf.setDestinationDocumentInformation(docInfo);
    mergePdf.addSources(pdfDataCollect);
    // Keeps merging when a source has AcroForm errors instead of failing the merge.
    mergePdf.setIgnoreAcroFormErrors(true);
    mergePdf.setDestinationStream(bos);
    // 合并文档
    mergePdf.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    return bos.toByteArray();
  }

  /**
   * 创建默认pdf信息
   *
   * @return
   */
  private PDDocumentInformation createDefaultPDFDocInfo() {
    PDDocumentInformation docInfo = new PDDocumentInformation();
    docInfo.setAuthor("Belrerix_PDFSign_JAVA");
    docInfo.setCreator("Belrerix_PDFSign_JAVA");
    docInfo.setCreationDate(Calendar.getInstance());
    docInfo.setCreationDate(null);
    docInfo.setTitle("Merged PDF");
    return docInfo;
  }

  @Override
  public File mergePDF(List<File> pdfs, String targetFileName) throws IOException {
    if (pdfs == null || pdfs.size() == 0) {
      throw new IOException("pdfs must not be empty");
    }
    // A single input file is returned as it is, before targetFileName is checked, and nothing is
    // written to targetFileName.
    if (pdfs.size() == 1) {
      return pdfs.get(0);
    }
    if (Util.IsEmpty(targetFileName)) {
      throw new IOException("targetFileName must not be blank");
    }
    PDFMergerUtility mergePdf = new PDFMergerUtility();
    for (File file : pdfs) {
      mergePdf.addSource(file);
    }
    PDDocumentInformation docInfo = createDefaultPDFDocInfo();
    mergePdf.setDestinationDocumentInformation(docInfo);
    mergePdf.setIgnoreAcroFormErrors(true);
    mergePdf.setDestinationFileName(targetFileName);
    // 合并文档
    mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
    return new File(targetFileName);
  }

  @Override
  public PDFInfo resolvePage(byte[] pdfData, int pageNum) throws IOException {
    if (pdfData == null) {
      throw new IOException("pdfData must not be not");
    }
    if (pageNum < 0) {
      throw new IOException("pageNum must not be negative");
    }
    PDFInfo pdfInfo = new PDFInfo();
    try {
      // The thumbprint is a hex string of a hash over the raw bytes. PkiException is wrapped as an
      // IOException that carries only its message.
      pdfInfo.setThumbprint(HexUtils.encode(true, Hash.computeHash(16 * 1024, pdfData)));
    } catch (PkiException e) {
      throw new IOException(e.getMessage());
    }
    // try-with-resources closes the document even when the page-range check below throws.
    try (PDDocument doc = PDDocument.load(pdfData)) {
      PDDocumentInformation documentInformation = doc.getDocumentInformation();
      pdfInfo.setTitle(documentInformation.getTitle());
      pdfInfo.setCreator(documentInformation.getCreator());
      if (documentInformation.getCreationDate() != null) {
        // The creation date is converted to local time in the JVM's default zone. The field stays
        // unset when the PDF has no creation date.
        pdfInfo.setCreateTime(LocalDateTime.ofInstant(documentInformation.getCreationDate().toInstant(),
            ZoneId.systemDefault()));
      }
      pdfInfo.setAuthor(documentInformation.getAuthor());
      int numberOfPages = doc.getNumberOfPages();
      pdfInfo.setVersion(String.valueOf(doc.getVersion()));
      pdfInfo.setPageCount(numberOfPages);
      pdfInfo.setSinglePageInfo(pageNum != 0);
      // The check runs after the document loads and the counts are recorded. pageNum equal to the
      // page count is still valid, and 0 means all pages.
      if (pageNum > numberOfPages) {
        throw new IOException("页码超出PDF范围");
      }
      if (pageNum > 0) {
        // 解析单页
        PDPage page = doc.getPage(pageNum - 1);
        if (page != null) {
          pdfInfo.setSinglePageInfo(true);
          pdfInfo.setPdfPageInfos(Arrays.asList(resolvePage(page)));
        } else {
          throw new IOException("PDF resolve ");
        }
      } else {
        // 解析所有
        List<PDFPageInfo> pdfPageInfos = IntStream.range(0, numberOfPages).mapToObj(i -> doc.getPage(i))
            .map(this::resolvePage).collect(Collectors.toList());
        pdfInfo.setSinglePageInfo(false);
        pdfInfo.setPdfPageInfos(pdfPageInfos);
      }
    }
    return pdfInfo;
  }

  /**
   * Uses the MediaBox width and height as stored. A rotation of 90 or 270 is recorded but does not
   * swap them.
   */
  private PDFPageInfo resolvePage(PDPage page) {
    PDRectangle mediaBox = page.getMediaBox();
    PDFPageInfo pdfPageInfo = new PDFPageInfo();
    pdfPageInfo.setRotation(page.getRotation());
    pdfPageInfo.setHeight(mediaBox.getHeight());
    pdfPageInfo.setWidth(mediaBox.getWidth());
    return pdfPageInfo;
  }
}
