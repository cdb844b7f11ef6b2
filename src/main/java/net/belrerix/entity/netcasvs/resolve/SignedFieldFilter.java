package net.belrerix.entity.netcasvs.resolve;

public interface SignedFieldFilter {
    /**
     * 过滤器名称
     * @return
     */
    String getName();

    /**
     * 按过滤值判断是否命中
     * @param filterValue
     * @return 是否命中
     */
    boolean predicateByFilter(String filterValue);

    /**
     * 按签名数据判断是否命中
     * @param signedData
     * @return 是否命中
     */
    boolean predicateBySignedData(byte[] signedData);
}
