package net.belrerix.entity.verify;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档签名域验签信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SignFieldInfo {
	/**
	 * 签名域名
	 */
	private String signFieldName;

	/** 
	 * 签名有效性
	 */
	private Validity validity;

	/** 
	 * 签名信息
	 */
	private SignInfo signInfo;

	/**
	 * 证书内容
	 */
	private String certContent;
}
