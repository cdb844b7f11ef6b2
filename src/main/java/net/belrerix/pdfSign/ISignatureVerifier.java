package net.belrerix.pdfSign;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

import net.belrerix.entity.PKCS7Attributes;
import net.belrerix.entity.netcasvs.resolve.ResolveSignedFieldNumSetCollection;
import net.belrerix.entity.netcasvs.resolve.SignedFieldFilter;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.pki.PkiException;

public interface ISignatureVerifier extends Closeable {

  /**
   * 验证签名
   * @param index 签名索引
   * @param param PDFSignOpt.IgnoreChain | PDFSignOpt.IgnoreDateTime | PDFSignOpt.OnlyCheckCertDate | PDFSignOpt.CheckRevoke
   * @return 0：成功，-1：失败
   */
  int verifySignature(int index, int param) throws IOException, PkiException;

  /**
   * 多页验签 配置文件验签
   * @param signatureIndex  第几个签名
   * @param param PDFSignOpt.IgnoreChain | PDFSignOpt.IgnoreDateTime | PDFSignOpt.OnlyCheckCertDate | PDFSignOpt.CheckRevoke
   * @param pageNum 页码
   * @param pageRangeStr 位置
   * @param StartPage 开始页码
   * @return 0：成功，-1：失败
   */
  int verifySignature(int signatureIndex, int param, int pageNum, String pageRangeStr, int StartPage)
      throws IOException, BelrerixPDFBoxException;

  /**
   * 验证签名中有无LTV
   * @return true: 有LTV false 没有LTV
   */
  boolean hasAdbeRevInfo() throws PkiException, BelrerixPDFBoxException;

  /**
   * 验证是否包含时间戳
   * @return true:有 fasle: 没有
   */
  boolean hasTimeStamp() throws BelrerixPDFBoxException;

  /**
   * 验证时间戳合法性
   * @return true: 合法 false: 非法
   */
  boolean isTimeStampVaild() throws PkiException, BelrerixPDFBoxException;

  /**
   * 获取吊销状态
   * @return
   */
  int getRevokeStatus() throws PkiException, BelrerixPDFBoxException;

  /**
   * 获取文档签名个数
   * @return 签名个数
   */
  int getSignaturesCount() throws IOException;

  /**
   * 获取签名位置
   * @param fieldFilter 过滤器
   * @return 签名位置
   */
  ResolveSignedFieldNumSetCollection resolveSignedFieldNum(SignedFieldFilter... fieldFilter)
      throws IOException;

  /**
   * 获取签名域名
   * @param signatureIndex 签名索引
   * @return 域名
   * @throws IOException
   */
  String getSignedFieldName(int signatureIndex) throws IOException;

  /**
   * 获取签名域
   * @param signatureIndex 签名索引
   * @return 域名
   * @throws IOException
   */
  String getSignFieldName(int signatureIndex) throws IOException;

  /**
   * 验证PDF版本号是否正确
   * @param pdf PDF字节码
   * @param fileVersion 文件版本号
   * @return
   */
  boolean verifyPDFVersion(byte[] pdf, int fileVersion) throws IOException;

  /**
   * 获取签名原因
   * @return
   */
  String getReason() throws BelrerixPDFBoxException;

  /**
   * 获取印章地点
   * @return
   */
  String getLocation() throws BelrerixPDFBoxException;

  /**
   * 获取签名哈希算法OID
   * @return oid
   */
  String getHashAlgorithm() throws PkiException, BelrerixPDFBoxException;

  /**
   * 获取签名者名称
   * @return 签名者名称
   */
  String getSignName() throws BelrerixPDFBoxException, PkiException;

  /**
   * 获取签名证书
   * @return 签名证书base64
   */
  String getSignCert() throws PkiException, BelrerixPDFBoxException;

  /**
   * 获取签名时间
   * @return 签名时间
   */
  Date getSignDate();

  /**
   * 获取签名时间戳
   * @return 签名时间戳
   */
  String getTimestampToken() throws PkiException, BelrerixPDFBoxException;

  /**
   *获取时间戳日期
   * @return 时间戳日期
   */
  Date getTimeStampDate() throws PkiException, BelrerixPDFBoxException;

  /**
   * 获取非签名域信息
   * @return
   */
  PKCS7Attributes getPkcs7Attributes() throws BelrerixPDFBoxException;

  /**
   *
   * @param index 签名索引
   * @return 签名值
   */
  byte[] getSignedContent(int index) throws IOException;

  /**
   * 签名前PDF
   * @param index 签名索引
   * @return pdf字节码
   * @throws IOException
   */
  byte[] getPDFBeforeSign(int index) throws IOException;

  /**
   * 释放资源
   * @exception IOException If there is an error while releasing resources.
   */
  @Override
  void close() throws IOException;
}
