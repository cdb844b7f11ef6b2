package net.belrerix.entity.verify;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 验签失败原因
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FaultReason {
	/**
	 * 失败原因编码
	 */
	private int code;

	/**
	 * 失败原因描述
	 */
	private String desc;
}
