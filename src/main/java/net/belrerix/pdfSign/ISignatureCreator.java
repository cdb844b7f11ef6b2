package net.belrerix.pdfSign;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.belrerix.entity.Appearance;
import net.belrerix.entity.PageRange;
import net.belrerix.entity.PdfPosition;
import net.belrerix.entity.SignFile;
import net.belrerix.pki.Certificate;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * Signing and sealing operations over one PDF, configured through the setters before a sign or
 * seal call. It extends Closeable, so an instance can be used in try-with-resources, and close()
 * may throw IOException. Certificates can come from a certificate encoding, from a Certificate
 * with its chain, from a PKCS#12 file, or from a keystore path or stream. Only the path-based
 * setKeystoreCert overloads declare IOException, so implementations of the stream overloads can
 * report failures only through unchecked exceptions. Each seal operation comes in up to three
 * output forms: a file path, a caller-supplied OutputStream, or a returned byte array. The
 * byte-array forms take no output target, so the result is the return value. In every sealPosition
 * overload, x and y come before width and height, while the Javadoc lists width and height first.
 * Arguments bind by position, so follow the declaration order.
 */
public interface ISignatureCreator extends Closeable {
  /**
   * Pkcs11 证书
   *
   * @param certEncoding 签名证书编码
   * @param hashAlgo     摘要算法
   * @param pwd          设备密码
   */
  void setSignCert(String certEncoding, String hashAlgo, String pwd);

  /**
   * Pkcs11 证书
   *
   * @param pkiCert  签名证书
   * @param hashAlgo 摘要算法
   * @param chains   证书链
   */
  void setSignCert(Certificate pkiCert, String hashAlgo, java.security.cert.Certificate[] chains);

  /**
   * Pkcs12 证书
   *
   * @param fileName 证书路径
   * @param password 证书密码
   * @param alias    alias
   * @param chains   证书链
   */
  void setSignCert(String fileName, String password, String alias, java.security.cert.Certificate[] chains);

  /**
   * 自动选择Pkcs11 或者 Pkcs12 加载证书文件
   *
   * @param keystorePath 证书路径
   * @param ksType       证书类型 JKS PFX
   * @param storepass    密钥库密码
   * @param alias        alias
   * @param keypass      私钥密码
   * @param hashAlgo     摘要算法
   */
  void setKeystoreCert(String keystorePath, SignFile.KsType ksType, String storepass, String alias, String keypass,
      String hashAlgo) throws IOException;

  /**
   * 自动选择Pkcs11 或者 Pkcs12 加载证书文件
   *
   * @param keystorePath 证书路径
   * @param ksType       证书类型 JKS PFX
   * @param storepass    密钥库密码
   * @param alias        alias
   * @param keypass      私钥密码
   * @param hashAlgo     摘要算法
   * @param chains       证书链
   */
  void setKeystoreCert(String keystorePath, SignFile.KsType ksType, String storepass, String alias, String keypass,
      String hashAlgo, java.security.cert.Certificate[] chains) throws IOException;

  /**
   * 自动选择Pkcs11 或者 Pkcs12 加载证书文件
   *
   * @param keystoreStream 证书流
   * @param ksType         证书类型 JKS PFX
   * @param storepass      密钥库密码
   * @param alias          alias
   * @param keypass        私钥密码
   * @param hashAlgo       摘要算法
   */
  void setKeystoreCert(InputStream keystoreStream, SignFile.KsType ksType, String storepass, String alias,
      String keypass, String hashAlgo);

  /**
   * 自动选择Pkcs11 或者 Pkcs12 加载证书文件
   *
   * @param keystoreStream 证书流
   * @param ksType         证书类型 JKS PFX
   * @param storepass      密钥库密码
   * @param alias          alias
   * @param keypass        私钥密码
   * @param hashAlgo       摘要算法
   * @param chains         证书链
   */
  void setKeystoreCert(InputStream keystoreStream, SignFile.KsType ksType, String storepass, String alias,
      String keypass, String hashAlgo, java.security.cert.Certificate[] chains);

  /**
   * 设置签名时候的时间戳
   *
   * @param tsaUrl  签名时间戳地址
   * @param userId  用户名
   * @param passwd  密码
   * @param hashAlgo 请求时间戳时的摘要算法
   */

  void setTSAUrl(String tsaUrl, String userId, String passwd, String hashAlgo);

  /**
   * 不可见签名
   *
   * @param visible true 可见 false：不可见
   */

  void setSignVisiable(boolean visible);

  /**
   * 原因
   *
   * @param reason 原因
   */

  void setReason(String reason);

  /**
   * 签名人的名字
   *
   * @param name 名字
   */
  void setName(String name);

  /**
   * 签名地点
   *
   * @param location 地点
   */
  void setLocation(String location);

  /**
   * 获取pdf总页数
   *
   * @return 页数
   */
  int getPagesCount();

  /**
   * 设置CRL信息
   *
   * @param signCertUrl 签名证书的CRL地址 如果有值，则使用Adobe 长期验证模式追加CRL信息
   * @param caCertUrl   CA证书的CRL地址
   */
  void setCRLUrl(String signCertUrl, String caCertUrl);

  /**
   * 设置OCSP参数
   *
   * @param signCertOcspUrl 签名证书的OCSP地址 如果有值，则使用Adobe 长期验证模式追加OCSP信息
   * @param caCertOcspUrl   CA证书的OCSP地址
   */
  void setOcspUrl(String signCertOcspUrl, String caCertOcspUrl);

  /**
   * 是否包含LTV信息
   *
   * @param includeRevInfo true：包含 false：不包含
   */

  void setRevInfoIncludeFlag(boolean includeRevInfo);

  /**
   * 释放资源
   *
   * @exception IOException If there is an error while releasing resources.
   */
  @Override

  void close() throws IOException;

  /**
   * 获取关键字位置
   *
   * @param keyword 关键字
   * @param pageNum 页码
   * @return 所有关键字位置
   */
  List<PdfPosition> getKWPosList(String keyword, int pageNum) throws IOException;

  /**
   * 获取关键字位置
   *
   * @param keyword 关键字
   * @return 所有关键字位置
   */
  List<PdfPosition> getKWPosList(String keyword) throws IOException;

  /**
   * 按域名排序执行签名后的pdf流
   *
   * @param output          输出流
   * @param signatureFields 域名
   * @param appearance      签名盖章后得到图片信息（图片，位置，页码）
   * @param signatureInterface  密码服务接口
   */
  void signFieldOrPosition(OutputStream output, String signatureFields, Appearance appearance,
      SignatureInterface signatureInterface) throws Exception;

  /**
   * 按位置执行签名后的pdf输出文件
   *
   * @param pdfPath            原始文件路径
   * @param pageIndex          页码
   * @param rectangleWidth     位置宽度
   * @param rectangleHeight    位置高度
   * @param imageData          图片字节码
   * @param signatureInterface 密码服务接口
   */
  void sealPosition(String pdfPath, int pageIndex, int x, int y, int rectangleWidth, int rectangleHeight,
      byte[] imageData, SignatureInterface signatureInterface) throws Exception;

  /**
   * 按位置执行签名后的pdf流
   *
   * @param output             输出流
   * @param pageIndex          页码
   * @param rectangleWidth     位置宽度
   * @param rectangleHeight    位置高度
   * @param imageData          图片字节码
   * @param signatureInterface 密码服务接口
   */
  void sealPosition(OutputStream output, int pageIndex, int x, int y, int rectangleWidth, int rectangleHeight,
      byte[] imageData, SignatureInterface signatureInterface) throws Exception;

  /**
   * 按照fieldName执行签名后的pdf输出文件
   *
   * @param pdfPath            原始文件路径
   * @param signatureFields    域名
   * @param imageData          图片字节码
   * @param signatureInterface 密码服务接口
   */
  void sealField(String pdfPath, String signatureFields, byte[] imageData,
      SignatureInterface signatureInterface) throws Exception;

  /**
   * 按照fieldName执行签名后的pdf流
   *
   * @param output             输出流
   * @param signatureFields    域名
   * @param imageData          图片字节码
   * @param signatureInterface 密码服务接口
   */
  void sealField(OutputStream output, String signatureFields, byte[] imageData,
      SignatureInterface signatureInterface) throws Exception;

  /**
   * 按位置pdf输出文件
   *
   * @param pdfPath         原始文件路径
   * @param pageIndex       页码
   * @param rectangleWidth  位置宽度
   * @param rectangleHeight 位置高度
   * @param x               x坐标
   * @param y               y坐标
   * @param imageData       图片字节码
   */
  void sealPosition(String pdfPath, int pageIndex, int x, int y, int rectangleWidth, int rectangleHeight,
      byte[] imageData) throws Exception;

  /**
   * 按位置pdf流
   *
   * @param output          输出流
   * @param pageIndex       页码
   * @param rectangleWidth  位置宽度
   * @param rectangleHeight 位置高度
   * @param x               x坐标
   * @param y               y坐标
   * @param imageData       图片字节码
   */
  void sealPosition(OutputStream output, int pageIndex, int x, int y, int rectangleWidth, int rectangleHeight,
      byte[] imageData) throws Exception;

  /**
   * 按照fieldName执行签名后的pdf输出文件
   *
   * @param pdfPath         原始文件路径
   * @param signatureFields 域名
   * @param imageData       图片字节码
   */
  void sealField(String pdfPath, String signatureFields, byte[] imageData) throws Exception;

  /**
   * 按照fieldName执行签名后的pdf流
   *
   * @param output          输出流
   * @param signatureFields 域名
   * @param imageData       图片字节码
   */
  void sealField(OutputStream output, String signatureFields, byte[] imageData) throws Exception;

  /**
   * PDF添加空签名
   *
   * @param output          输出流
   * @param signatureFields 域名
   * @param page            页码
   * @param x               x坐标
   * @param y               y坐标
   * @param width           宽度
   * @param height          高度
   */
  void setEmptySignatureField(OutputStream output, String signatureFields, int page, int x, int y, int width,
      int height) throws IOException;

  /**
   * 添加印章
   *
   * @param signatureFields    域名
   * @param imageData          图片字节码
   * @param signatureInterface 签名服务接口
   * @return PDF字节码
   */
  byte[] sealField(String signatureFields, byte[] imageData, SignatureInterface signatureInterface)
      throws Exception;

  /**
   * 添加印章
   *
   * @param pageIndex       页码
   * @param rectangleWidth  位置宽度
   * @param rectangleHeight 位置高度
   * @param x               x坐标
   * @param y               y坐标
   * @param imageData       图片字节码
   * @return PDF字节码
   */
  byte[] sealPosition(int pageIndex, int x, int y, int rectangleWidth, int rectangleHeight, byte[] imageData,
      SignatureInterface signatureInterface) throws Exception;

  /**
   * 配置文件签章
   *
   * @param pageRangeType  印章位置
   * @param sealInfo       印章信息
   * @param containsString PDF包含关键字，优先关键字其次位置信息 PDFBox
   * @param keywordNum     第几个关键字位置，null表示每一个
   */
  byte[] sealPositionPageRange(PageRange pageRangeType, Appearance sealInfo, String containsString, Integer keywordNum,
      SignatureInterface signatureInterface) throws Exception;
}
