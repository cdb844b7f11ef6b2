/*
 * Signs PDF documents with PDFBox. A constructor loads the document, and setters collect the
 * signing certificate, timestamp and revocation settings, and seal properties into signFile,
 * insertion and signProperty. The public seal methods are overloads that lead into
 * signFieldOrPosition or sealPositionPageRange, which call configSignature. configSignature builds
 * the signature dictionary and visible appearance, picks the signing implementation, and writes an
 * incremental save. A certificate setter must run before any signing call, because configSignature
 * reads signFile directly. close releases the loaded document.
 */
package net.belrerix.pdfSign.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.belrerix.constant.PDSignatureFilter;
import net.belrerix.entity.Appearance;
import net.belrerix.entity.Insertion;
import net.belrerix.entity.PageRange;
import net.belrerix.entity.PdfPosition;
import net.belrerix.entity.RevokeInfo;
import net.belrerix.entity.SignFile;
import net.belrerix.entity.SignProperty;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.externalSignature.CallBackSignature;
import net.belrerix.externalSignature.BelrerixSignature;
import net.belrerix.externalSignature.SVSSignature;
import net.belrerix.pdfSign.ISignatureCreator;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.search.PdfBoxKeyWordSearch;
import net.belrerix.util.InsertionUtil;
import net.belrerix.util.Util;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Holds one loaded document and the settings applied to every signature made from it; insertion
 * and signProperty persist across calls, so a value set once stays in effect for later signatures.
 */
public class SignatureCreatorImpl implements ISignatureCreator {
	private PDDocument pdDocument;// 要签名的PDF文档

	private SignFile signFile;// 签名证书相关信息

	private Insertion insertion;// 时间戳和撤销信息相关的信息

	private SignProperty signProperty;// 印章属性，如印章的名字，原因等

	/**
	 * Kept so configSignature can reopen the signed bytes with the same password when it reloads
	 * the document.
	 */
	private String pwd;

	/**
	 * When non-null, receives a map with the keys signature, signatureOptions and pdDocument just
	 * before addSignature, so callers can adjust any of them; both signing paths pass it on.
	 */
	private Consumer<Map<String, Object>> sealPropCallback;

	public Consumer<Map<String, Object>> getSealPropCallback() {
		return sealPropCallback;
	}

	public void setSealPropCallback(Consumer<Map<String, Object>> sealPropCallback) {
		this.sealPropCallback = sealPropCallback;
	}

	// =============================================== 初始化相关方法
	// ===============================================

	private void initGobalProperty() {
		// Must run in every constructor, because setters such as setTSAUrl and setReason write
		// into these objects without checking for null.
		insertion = new Insertion();
		signProperty = new SignProperty();
	}

	/**
	 * 
	 * @param path 加载PDF文档的路径
	 * @param pwd  PDF文档打开密码, 如果没有密码，置为null
	 * @throws IOException
	 */
	public SignatureCreatorImpl(String path, String pwd) throws IOException {
		// The stream opened here is closed by the stream constructor, whether loading succeeds or
		// fails.
		this(new FileInputStream(path), pwd);
	}

	/**
	 * 
	 * @param is  PDF文档输入流
	 * @param pwd PDF文档打开密码, 如果没有密码，置为null
	 * @throws IOException
	 */
	public SignatureCreatorImpl(InputStream is, String pwd) throws IOException {
		this.pwd = pwd;
		// The finally block closes the caller's stream even when loading throws, so the stream
		// cannot be reused afterwards.
		try {
			// A null password selects the load overload without a password.
			if (pwd != null) {
				pdDocument = PDDocument.load(is, pwd);
			} else {
				pdDocument = PDDocument.load(is);
			}
			initGobalProperty();
		} finally {
			is.close();
		}
	}

	/**
	 * 
	 * @param pdfData PDF文档字节码
	 * @param pwd     PDF文档打开密码, 如果没有密码，置为null
	 * @throws IOException
	 */
	public SignatureCreatorImpl(byte[] pdfData, String pwd) throws IOException {
		// Unlike the stream constructor, there is nothing to close here, and pwd stays null when
		// no password is given.
		if (pwd != null) {
			pdDocument = PDDocument.load(pdfData, pwd);
			this.pwd = pwd;
		} else
			pdDocument = PDDocument.load(pdfData);
		initGobalProperty();
	}

	// =============================================== 设置方法
	// ===============================================

	@Override
	public void setSignCert(String certEncoding, String hashAlgo, String pwd) {
		// Delegates with a null chain, leaving chain handling to SignFile and later InsertionUtil.
		setSignCert(certEncoding, hashAlgo, pwd, null);
	}

	@Override
	public void setSignCert(Certificate pkiCert, String hashAlgo, java.security.cert.Certificate[] chain) {
		signFile = new SignFile(pkiCert, hashAlgo, chain);
	}

	@Override
	public void setSignCert(String certEncoding, String hashAlgo, String pwd, java.security.cert.Certificate[] chain) {
		signFile = new SignFile(certEncoding, hashAlgo, pwd, chain);
	}

	@Override
	public void setKeystoreCert(String ksPath, SignFile.KsType ksType, String storePass, String alias, String keyPass,
			String hashAlgo) throws IOException {
		setKeystoreCert(ksPath, ksType, storePass, alias, keyPass, hashAlgo, null);
	}

	@Override
	public void setKeystoreCert(String ksPath, SignFile.KsType ksType, String storePass, String alias, String keyPass,
			String hashAlgo, java.security.cert.Certificate[] chain) throws IOException {
		setKeystoreCert(new FileInputStream(ksPath), ksType, storePass, alias, keyPass, hashAlgo, chain);
	}

	@Override
	public void setKeystoreCert(InputStream is, SignFile.KsType ksType, String storePass, String alias, String keyPass,
			String hashAlgo) {
		setKeystoreCert(is, ksType, storePass, alias, keyPass, hashAlgo, null);
	}

	@Override
	public void setKeystoreCert(InputStream is, SignFile.KsType ksType, String storePass, String alias, String keyPass,
			String hashAlgo, java.security.cert.Certificate[] chain) {
		signFile = new SignFile(is, ksType, storePass, alias, keyPass, hashAlgo, chain);
	}

	@Override
	public void setTSAUrl(String url, String user, String pwd, String hashAlgo) {
		// Stored only in insertion, which configSignature hands to the signing implementation;
		// nothing is contacted until a signature is made.
		insertion.setTsaUrl(url);
		insertion.setTsaUser(user);
		insertion.setTsaPassword(pwd);
		insertion.setTsaHashAlgo(hashAlgo);
	}

	@Override
	public void setSignVisiable(boolean isVisiable) {
		signProperty.setVisualSignEnabled(isVisiable);
	}

	@Override
	public void setReason(String reason) {
		signProperty.setReason(reason);
	}

	@Override
	public void setName(String name) {
		signProperty.setName(name);
	}

	@Override
	public void setLocation(String location) {
		signProperty.setLocation(location);
	}

	@Override
	public int getPagesCount() {
		return pdDocument.getNumberOfPages();
	}

	// =============================================== 撤销相关方法
	// ===============================================

	@Override
	public void setCRLUrl(String signCertUrl, String caCertUrl) {
		// These URLs are used only when the revocation include flag is true, during
		// configSignature.
		insertion.setSignCertCrlUrl(signCertUrl);
		insertion.setCaCertCrlUrl(caCertUrl);
	}

	@Override
	public void setOcspUrl(String signCertOcspUrl, String caCertOcspUrl) {
		// Same as the CRL URLs: read by InsertionUtil.addCrlsAndOcspsFromNetWork only when
		// revocation info is included.
		insertion.setSignCertocspUrl(signCertOcspUrl);
		insertion.setCaCertocspUrl(caCertOcspUrl);
	}

	@Override
	public void setRevInfoIncludeFlag(boolean revInfoIncludeFlag) {
		// When true, each signature fetches CRL/OCSP data over the network and reserves extra
		// space in the signature for it.
		insertion.setRevInfoIncludeFlag(revInfoIncludeFlag);
	}

	// =============================================== 签名封装通用方法
	// ===============================================

	// 根据字段名或签名位置添加签名/印章
	@Override
	public void signFieldOrPosition(OutputStream os, String fieldName, Appearance appearance,
			SignatureInterface signatureInterface) throws Exception {
		// Signs with reload false, so the document is not reopened, and writes the whole signed
		// file in one write; os is left open for the caller.
		byte[] bytes = configSignature(fieldName, appearance, signatureInterface, false, sealPropCallback);
		os.write(bytes);
	}

	// 签章位置区域，资源释放在外部进行
	@Override
	public byte[] sealPositionPageRange(PageRange pageRange, Appearance appearance, String keyword, Integer keywordNum,
			SignatureInterface signatureInterface) throws Exception {
		// A null range means every page, and a bound of 0 means the default: on a 5-page file,
		// start 2 and end 0 gives pages 2 to 5, and start 0 and end 0 gives pages 1 to 5.
		int start, end;
		// 获取有效页码范围
		int pagesCount = getPagesCount();
		if (pageRange == null) {
			start = 1;
			end = pagesCount;
		} else {
			start = (pageRange.getStartPage() == 0) ? 1 : pageRange.getStartPage();
			end = (pageRange.getEndPage() == 0) ? pagesCount : pageRange.getEndPage();
		}

		byte[] resultPdfData = null;
		// Each iteration signs with reload true, so the next signature is added to the already
		// signed file; only the last result is returned, and it contains the earlier incremental
		// saves. The result stays null if no signature was made, for example when the keyword is
		// found nowhere.
		for (int pageIndex = start; pageIndex <= end; pageIndex++) {
			appearance.setPage(pageIndex);

			// 关键字为空，则使用传入的盖章位置参数
			if (Util.IsEmpty(keyword)) {
				// Without a keyword, the same x, y, width and height from the appearance are used
				// on every page.
				resultPdfData = configSignature(null, appearance, signatureInterface, true, sealPropCallback);
			} else {
				// 从关键字列表中取出一个关键字，覆盖原有的x,y坐标
				List<PdfPosition> kwPosList = getKWPosList(keyword, pageIndex);
				// keywordNum is a 1-based occurrence index per page: with three hits and
				// keywordNum 2, only kwPosList.get(1) is signed. A null keywordNum signs at every
				// hit.
				for (int i = 0; i < kwPosList.size(); i++) {
					if (keywordNum == null || (i + 1) == keywordNum.intValue()) {
						PdfPosition pdfPosition = kwPosList.get(i);
						appearance.setPage(pageIndex);
						// The float coordinates are truncated by the int cast, so 120.7 becomes
						// 120.
						appearance.setX((int) pdfPosition.getX());
						appearance.setY((int) pdfPosition.getY());
						resultPdfData = configSignature(null, appearance, signatureInterface, true, sealPropCallback);
					}
				}
			}
		}
		return resultPdfData;
	}

	/**
	 * 
	 * @param fieldName          已有的签名域名称，传入值为null时表示这是新建的签名域。
	 * @param signatureInterface 传入值非null时，使用此签名接口进行签名；为null时使用本类默认的签名实现。
	 * @param reload             是否重新加载返回的byte[]格式pdf
	 * @param consumer           发起电子签章前的准备工作
	 * @throws Exception
	 */
	private byte[] configSignature(String fieldName, Appearance appearance, SignatureInterface signatureInterface,
			boolean reload, Consumer<Map<String, Object>> consumer) throws Exception {
		// Declared outside the try so the finally block can close it, even when a later step
		// throws.
		SignatureOptions signatureOptions = null;
		try {
			String name = signProperty.getName();

			Certificate signCert = signFile.getSignCert();
			if (signCert == null)
				throw new Exception("签名证书不能为空");
			// A blank configured name falls back to the certificate subject CN; the result is used
			// both for the visible appearance and for the signature dictionary.
			String signerName = Util.IsEmpty(name) ? signCert.getSubjectCN() : name;

			// 根据位置大小和外观构建SignatureOptions外观
			signatureOptions = createSignatureOptions(fieldName, appearance, signerName);

			// 处理证书链和吊销信息
			Certificate[] chain = InsertionUtil.convertChain2PKIChain(signFile.getChain(), signCert);
			insertion.setPkiChain(chain);
			if (insertion.isRevInfoIncludeFlag()) {
				RevokeInfo revokeInfo = InsertionUtil.addCrlsAndOcspsFromNetWork(chain, insertion);
				insertion.setRevokeInfo(revokeInfo);
				// The revocation data is embedded in the signature, so the reserved contents size
				// must be enlarged before addSignature fixes the placeholder.
				signatureOptions.setPreferredSignatureSize(insertion.caculateSize());// 预留填入签名时的撤销信息空间
			}

			// 创建签名对象，并根据证书密钥类型设置PDF签名字段的filter
			PDSignature signature = createPDSignature(fieldName);
			setPDFFilterByCert(signCert, signature);

			// 设置签名构建信息和印章属性
			setPropBuildInfo(signature);
			setSealInfo(signerName, signature);

			// 设置自定义签名接口
			if (signatureInterface == null) {
				signatureInterface = new BelrerixSignature(signFile, insertion);
			} else if (signatureInterface instanceof SVSSignature) {
				((SVSSignature) signatureInterface).setSignFile(signFile);
				((SVSSignature) signatureInterface).setInsertion(insertion);
			} else if (signatureInterface instanceof CallBackSignature) {
				((CallBackSignature) signatureInterface).setSignFile(signFile);
				((CallBackSignature) signatureInterface).setInsertion(insertion);
			}

			// 回调，发起电子签字前根据参数的特定调整
			if (consumer != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("signature", signature);
				params.put("signatureOptions", signatureOptions);
				params.put("pdDocument", pdDocument);
				consumer.accept(params);
			}

			// Only registers the signature; PDFBox calls signatureInterface.sign during the
			// following saveIncremental, so signing errors surface there.
			pdDocument.addSignature(signature, signatureInterface, signatureOptions);

			// 保存增量更新
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			pdDocument.saveIncremental(bos);
			byte[] signedData = bos.toByteArray();
			// Reloading from the signed bytes lets a later signature on this instance append to
			// the signed version rather than to the document already holding this signature.
			if (reload) {
				pdDocument.close();
				pdDocument = PDDocument.load(signedData, pwd);
			}
			return signedData;
		} finally {
			// Closing the options releases the visible-signature template built by
			// createSignatureOptions.
			if (signatureOptions != null)
				signatureOptions.close();
		}
	}

	/**
	 * The signing date is taken from the current time when this runs, which is just before
	 * addSignature.
	 */
	private void setSealInfo(String signerName, PDSignature signature) {
		signature.setName(signerName);// 设置签名人名字
		signature.setLocation(signProperty.getLocation());// 设置签名地点
		signature.setReason(signProperty.getReason());// 设置签名原因
		signature.setSignDate(Calendar.getInstance());// 设置签名时间
	}

	// 在签名字典中写入PDPropBuild字典，记录签名应用的名称
	private void setPropBuildInfo(PDSignature signature) {
		// 1)创建PDPropBuildDataDict字典
		COSDictionary dictionary = new COSDictionary();
		PDPropBuildDataDict pDBDataDict = new PDPropBuildDataDict(dictionary);
		pDBDataDict.setName("Belrerix PDFSign Java");// 设置名字
		// 2) 创建PDPropBuild字典，并添加上述创建的PDPropBuildDataDict字典到PDPropBuild中
		PDPropBuild pdfProBuild = new PDPropBuild();
		pdfProBuild.setPDPropBuildApp(pDBDataDict);
		signature.setPropBuild(pdfProBuild);
	}

	// 根据签名文本域名称创建签名
	private PDSignature createPDSignature(String fieldName) throws BelrerixPDFBoxException {
		PDSignature signature;
		if (fieldName != null) {
			signature = findExistingSignature(pdDocument, fieldName);

			if (signature == null) {
				throw new BelrerixPDFBoxException("没有此签名域！");
			}
		} else {
			signature = new PDSignature();
		}
		return signature;
	}

	// 根据位置信息创建签名外观
	private SignatureOptions createSignatureOptions(String fieldName, Appearance appearance, String signerName)
			throws IOException {
		// When the visible signature is disabled, the options stay empty and the signature has no
		// appearance.
		SignatureOptions signatureOptions = new SignatureOptions();
		if (signProperty.isVisualSignEnabled()) {
			// 创建签名外观
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(appearance.getImageBytes());
			PDVisibleSignDesigner visibleSignDesigner = new PDVisibleSignDesigner(pdDocument, byteArrayInputStream,
					appearance.getPage());
			byteArrayInputStream.close();

			// Position and size are applied only for a new field; for a named field, the
			// appearance's x, y, width and height are not read.
			if (fieldName == null) {
				visibleSignDesigner.xAxis(appearance.getX()).yAxis(appearance.getY()).height(appearance.getHeight())
						.width(appearance.getWidth()).adjustForRotation();
			}

			PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();
			visibleSignatureProperties.signerName(signerName).signerLocation(signProperty.getLocation())
					.signatureReason(signProperty.getReason()).page(appearance.getPage()).visualSignEnabled(true)
					.setPdVisibleSignature(visibleSignDesigner);
			visibleSignatureProperties.buildSignature();
			signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
			// PDVisibleSigProperties uses 1-based pages and SignatureOptions uses 0-based ones, so
			// page 3 becomes index 2.
			signatureOptions.setPage(visibleSignatureProperties.getPage() - 1);
		}
		return signatureOptions;
	}

	// 根据证书密钥类型设置PDF签名字段的filter
	private void setPDFFilterByCert(Certificate signCert, PDSignature signature) throws PkiException {
		// An SM2 key selects the CNCA filter and any other key selects Adobe.PPKLite, while the
		// subfilter is always adbe.pkcs7.detached; a missing key aborts signing.
		PublicKey publicKey = signCert.getPublicKey(2);
		if (publicKey == null)
			throw new PkiException("the public key not found");
		if (publicKey.isSM2()) {
			signature.setFilter(PDSignatureFilter.FILTER_CNCA_DocVerify);
		} else {
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		}
		publicKey.free();// 释放此资源
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
	}

	// =============================================== 签章接口
	// ===============================================

	@Override
	public void sealPosition(String savePath, int pageNum, int xPos, int yPos, int width, int height, byte[] imageByte,
			SignatureInterface signatureInterface) throws Exception {
		FileOutputStream os = null;
		try {
			// The file is created before signing, and the finally block closes it on both success
			// and failure.
			os = new FileOutputStream(savePath);
			signFieldOrPosition(os, null, new Appearance(pageNum, xPos, yPos, width, height, imageByte),
					signatureInterface);
		} finally {
			if (os != null)
				os.close();
		}
	}

	@Override
	public void sealPosition(OutputStream saveOS, int pageNum, int xPos, int yPos, int width, int height,
			byte[] imageByte, SignatureInterface signatureInterface) throws Exception {
		signFieldOrPosition(saveOS, null, new Appearance(pageNum, xPos, yPos, width, height, imageByte),
				signatureInterface);
	}

	@Override
	public void sealField(String savePath, String fieldName, byte[] imageByte, SignatureInterface signatureInterface)
			throws Exception {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(savePath);
			sealField(os, fieldName, imageByte, signatureInterface);
		} finally {
			if (os != null)
				os.close();
		}
	}

	@Override
	public void sealField(OutputStream saveOS, String fieldName, byte[] imageByte,
			SignatureInterface signatureInterface) throws Exception {
		// Only the image and page 1 are set, because the field itself supplies the position.
		Appearance appearance = new Appearance();
		appearance.setImageBytes(imageByte);
		appearance.setPage(1);

		signFieldOrPosition(saveOS, fieldName, appearance, signatureInterface);
	}

	@Override
	public void sealPosition(String savePath, int pageNum, int xPos, int yPos, int width, int height,
			byte[] imageByte) throws Exception {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(savePath);
			signFieldOrPosition(os, null, new Appearance(pageNum, xPos, yPos, width, height, imageByte), null);
		} finally {
			if (os != null)
				os.close();
		}
	}

	@Override
	public void sealPosition(OutputStream saveOS, int pageNum, int xPos, int yPos, int width, int height,
			byte[] imageByte) throws Exception {
		signFieldOrPosition(saveOS, null, new Appearance(pageNum, xPos, yPos, width, height, imageByte), null);
	}

	@Override
	public void sealField(String savePath, String fieldName, byte[] imageByte) throws Exception {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(savePath);
			sealField(os, fieldName, imageByte, null);
		} finally {
			if (os != null)
				os.close();
		}
	}

	@Override
	public void sealField(OutputStream saveOS, String fieldName, byte[] imageByte) throws Exception {
		sealField(saveOS, fieldName, imageByte, null);
	}

	// 在PDF文件里面查找已经存在的签名域
	private PDSignature findExistingSignature(PDDocument doc, String sigFieldName) {
		PDSignature signature = null;
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
		if (acroForm != null) {
			PDSignatureField signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
			if (signatureField != null) {
				signature = signatureField.getSignature();
				if (signature != null)
					throw new IllegalStateException("The externalSignature field " + sigFieldName + " is already signed.");

				signature = new PDSignature();
				signatureField.getCOSObject().setItem(COSName.V, signature);
			}
		}
		return signature;
	}

	@Override
	public void setEmptySignatureField(OutputStream saveOS, String fieldName, int pageNum, int xPos, int yPos, int width,
			int height) throws IOException {
		// A form is created when the document has none, so a field can be added to any document.
		PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
		if (acroForm == null) {
			acroForm = new PDAcroForm(pdDocument);
			pdDocument.getDocumentCatalog().setAcroForm(acroForm);
		}
		// pageNum is 1-based, and PDRectangle takes the lower-left corner followed by width and
		// height.
		PDPage page = pdDocument.getPage(pageNum - 1);

		PDSignatureField signatureField = new PDSignatureField(acroForm);
		signatureField.setPartialName(fieldName);
		signatureField.setAlternateFieldName(fieldName);

		// A newly constructed signature field carries one widget, which is positioned, attached to
		// the page and registered in the form.
		PDAnnotationWidget widget = signatureField.getWidgets().get(0);
		PDRectangle rect = new PDRectangle(xPos, yPos, width, height);

		widget.setRectangle(rect);
		widget.setPage(page);
		page.getAnnotations().add(widget);

		acroForm.getFields().add(signatureField);
		// Performs a full save rather than an incremental one, then closes the document, so this
		// instance cannot sign afterwards.
		pdDocument.save(saveOS);
		pdDocument.close();
	}

	// 关闭记得释放,
	@Override
	public void close() throws IOException {
		// The null check lets close run even if loading never assigned a document.
		if (pdDocument != null)
			pdDocument.close();
	}

	/**
	 * 获取指定页码页面的关键字坐标
	 * 
	 * @param keyword 关键字
	 * @param pageNum 页码
	 * @return 返回指定页码页面的关键字坐标的几何对象列表
	 * @throws IOException
	 */
	@Override
	public List<PdfPosition> getKWPosList(String keyword, int pageNum) throws IOException {
		// Searches only the given 1-based page; each call builds a new search over the current
		// document.
		PdfBoxKeyWordSearch pbkws = new PdfBoxKeyWordSearch(pdDocument, new StringBuffer(keyword), pageNum);
		return pbkws.getKeywordPositionList();
	}

	/**
	 * 获取PDF文档中所有关键字坐标
	 * 
	 * @param keyword 关键字
	 * @return 返回所有关键字坐标的几何对象列表
	 * @throws IOException
	 */
	@Override
	public List<PdfPosition> getKWPosList(String keyword) throws IOException {
		int pageCount = getPagesCount();
		List<PdfPosition> posList = new ArrayList<PdfPosition>();
		// Searches pages 1 through the page count and concatenates the hits in page order, so the
		// result carries no per-page boundaries.
		for (int i = 1; i <= pageCount; i++) {
			PdfBoxKeyWordSearch pbkws = new PdfBoxKeyWordSearch(pdDocument, new StringBuffer(keyword), i);
			posList.addAll(pbkws.getKeywordPositionList());
		}
		return posList;
	}

	// =============================================== 扩展接口方法
	// ===============================================

	@Override
	public byte[] sealField(String fieldName, byte[] imageByte, SignatureInterface signatureInterface)
			throws Exception {
		// In-memory variant: the signed file is collected in a buffer and returned as bytes
		// instead of written to a caller's stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sealField(bos, fieldName, imageByte, signatureInterface);
		return bos.toByteArray();
	}

	@Override
	public byte[] sealPosition(int pageNum, int xPos, int yPos, int width, int height, byte[] imageByte,
			SignatureInterface signatureInterface) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sealPosition(bos, pageNum, xPos, yPos, width, height, imageByte, signatureInterface);
		return bos.toByteArray();
	}

}
