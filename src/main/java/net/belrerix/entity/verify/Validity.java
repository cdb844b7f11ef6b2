package net.belrerix.entity.verify;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 签名有效性
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Validity {
	/**
	 * 签名状态
	 */
	private int state;

	/**
	 * 失败原因
	 */
	private FaultReason faultReason;
}
