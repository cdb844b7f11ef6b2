package net.belrerix.entity.verify;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 验签结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VerifyResult {
	/**
	 * 总签名数量
	 */
	private int allSignCount; 
	/**
	 * 已验签名数量
	 */
	private int verifyCount;
	
	/**
	 * 验证状态
	 */
	private int verifyStatus;
	
	/**
	 * 签名域验签信息
	 */
	private List<SignFieldInfo> signFieldInfos;
	
	/**
	 * 未验证的签名域编号
	 */
	private List<Integer> unVerifyFieldNum;
}
