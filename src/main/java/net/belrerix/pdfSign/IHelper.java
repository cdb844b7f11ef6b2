package net.belrerix.pdfSign;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.belrerix.entity.PDFInfo;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public interface IHelper {
  /**
   * 传入一张原始的png图片数据（png格式图片，背景透明）为参数，往里面添一行文字（默认字体：黑体，字号：10号，行间距：2px），生成图片
   *
   * @param originImageData 原始图片数据
   * @param text            需要加入的文字，以「$NL$」为换行符，超出行宽时自动换行；行宽不足2个字时抛出异常
   * @param margin          图片与文字之间的间距（单位像素）
   * @param lineSpace       行间距（单位像素），最大不能超过图片高度的1/5
   * @param fontSize        文字字号
   * @return 图片数据
   * @throws IOException
   */
  byte[] appendText(byte[] originImageData, String text, Integer margin, Integer lineSpace, Integer fontSize)
      throws IOException;

  /**
   * 传入一张原始的png图片数据（png格式图片，背景透明）为参数，往里面添一行文字，生成图片
   *
   * @param originImageData 原始图片数据
   * @param text            需要加入的文字，以「$NL$」为换行符，超出行宽时自动换行；行宽不足2个字时抛出异常
   * @param lineSpace
   * @param fontSize
   * @param fontFamily   字体类型 例如 微软雅黑 黑体，默认 黑体
   * @param rgb          字体颜色 rgb色值 0-16777215 all in
   * @param offsetLeft   文字向右偏移的距离像素，不能小于0，如果文字为多行，则所有行偏移一样
   * @param offsetBottom 文字向下偏移的距离，不能小于0，如果文字为多行，则所有行偏移一样
   * @return
   * @throws IOException
   */
  byte[] appendExtText(byte[] originImageData, String text, int rgb, Integer lineSpace, Integer fontSize,
                       String fontFamily, Integer offsetLeft, Integer offsetBottom) throws IOException;

  /**
   * 传入一张原始的png图片数据（png格式图片，背景透明）为参数，往里面添一行文字（默认字体：黑体，字号：10号，行间距：2px），生成图片
   *
   * @param originImageData 原始图片数据
   * @param text            需要加入的文字，以「$NL$」为换行符，超出行宽时自动换行
   * @return 图片数据
   * @throws IOException
   */
  byte[] appendText(byte[] originImageData, String text) throws IOException;

  /**
   * 插入图片
   *
   * @param pdfData        pdf源文件的字节码
   * @param imgData        插入图片的字节码
   * @param mode           插入模式(PREPEND 前面插入，APPEND 后面插入)
   * @param pageNum        插入图片的页面
   * @param coordinateX    插入图片坐标X
   * @param coordinateY    插入图片坐标Y
   * @param widthPerPage   插入图片的宽度
   * @param heightPerPage  插入图片的高度
   * @return
   * @throws IOException
   */
  byte[] insertImage(byte[] pdfData, byte[] imgData, PDPageContentStream.AppendMode mode, Integer pageNum,
      Integer coordinateX, Integer coordinateY, Integer widthPerPage, Integer heightPerPage) throws IOException;

  /**
   * 合并pdf
   *
   * @param pdfs
   * @return
   * @throws IOException
   */
  byte[] mergePDF(List<byte[]> pdfs) throws IOException;

  /**
   * 合并pdf
   *
   * @param pdfs
   * @param targetFileName
   * @return
   * @throws IOException
   */
  File mergePDF(List<File> pdfs, String targetFileName) throws IOException;

  /**
   * PDF 解析
   *
   * @param pdfData
   * @param pageNum 0表示所有页
   * @return
   * @throws IOException
   */
  PDFInfo resolvePage(byte[] pdfData, int pageNum) throws IOException;
}
