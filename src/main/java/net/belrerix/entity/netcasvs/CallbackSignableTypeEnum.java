/*
 * Selects which of two inputs a callback signer is handed; CallBackSignature passes it on to
 * CallbackSignable.
 */
package net.belrerix.entity.netcasvs;

/**
 * 回调接口类型：签名原文或签名哈希
 */
public enum CallbackSignableTypeEnum {
    CALLBACK_SIGNABLE_TYPE_CONTENT,
    CALLBACK_SIGNABLE_TYPE_HASH
}
