package net.belrerix.entity.verify;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** 
 * 签名信息 
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SignInfo {
    /**
     * 签名者
     */
    private String signer;
    /**
     * 签名时间
     */
    private Date signingTime;
    /**
     * 时间戳时间
     */
    private Date tsaTime;
}
