/*
 * Holds lists of signed field numbers grouped by signature type name. The constructor fills one
 * map from four built-in type names and from an optional map of filter-defined names, and rejects
 * a filter name that collides with a built-in list it has already added. After construction the
 * class only reads that map. Callers can read one entry by type and position, count the entries
 * for a type, or merge several types into one sorted list without duplicates.
 */
package net.belrerix.entity.netcasvs.resolve;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 按签名类型分组保存签名域序号列表
 */
public class ResolveSignedFieldNumSetCollection {

    /**
     * 内置的签名类型
     */

    public static final String CNCA = "CNCA";
    public static final String RSA = "RSA";
    public static final String SM2 = "SM2";
    public static final String UNKNOW = "UNKNOW";

    /**
     * 签名类型（内置及过滤器扩展）到签名域序号列表的映射
     */
    private Map<String, List<Integer>> map;

    /**
     * Unlike the count methods, the index getters have no default. If no list was supplied for the
     * type, map.get returns null and the call ends in NullPointerException. An index outside the
     * list fails in the list's own get.
     */
    public Integer getCNCASignedFieldNum(int index){
        return map.get(CNCA).get(index);
    }

    public Integer getRSASignedFieldNum(int index){
        return map.get(RSA).get(index);
    }

    public Integer getSM2SignedFieldNum(int index){
        return map.get(SM2).get(index);
    }

    public Integer getunKnowSignedFieldNum(int index){
        return map.get(UNKNOW).get(index);
    }

    /**
     * Returns 0 when no list was supplied for CNCA, because the lookup falls back to an empty
     * list.
     */
    public int getCncaSignedFieldCount() {
        return map.getOrDefault(CNCA, Collections.emptyList()).size();
    }


    public int getRsaSignedFieldCount() {
        return map.getOrDefault(RSA, Collections.emptyList()).size();
    }

    public int getSM2SignedFieldCount() {
        return map.getOrDefault(SM2, Collections.emptyList()).size();
    }

    public int getUnknowSignedFieldCount() {
        return map.getOrDefault(UNKNOW, Collections.emptyList()).size();
    }

    /**
     * Type names that are absent from the map are skipped, and calling with no names returns an
     * empty list. For example, CNCA=[3,1] and RSA=[1,5] queried as ("CNCA","RSA","NONE") collect
     * 3,1,1,5 and return [1,3,5].
     */
    public List<Integer> getWantVerifySignedFieldNums(String... signedFieldTypeNames){

        LinkedList<Integer> wantVerify = new LinkedList<>();

        for (String sftn : signedFieldTypeNames) {
            List<Integer> list = map.get(sftn);
            if(list != null){
                wantVerify.addAll(list);
            }
        }

        return wantVerify.stream().distinct()
                .sorted(Integer::compareTo)
                .collect(Collectors.toList());
    }

    public ResolveSignedFieldNumSetCollection(List<Integer> cncaResolveSignedFieldNumList,
                                              List<Integer> rsaResolveSignedFieldNumList,
                                              List<Integer> sm2ResolveSignedFieldNumList,
                                              List<Integer> unknowResolveSignedFieldNumList,
                                              Map<String, List<Integer>> filterResolveSignedFieldNumListMap) {
        // Null lists are left out of the map, so their type reads as count 0 and the index getters
        // fail for it.
        map = new HashMap<>();

        if(cncaResolveSignedFieldNumList != null){
            map.put(CNCA, cncaResolveSignedFieldNumList);
        }

        if(rsaResolveSignedFieldNumList != null){
            map.put(RSA, rsaResolveSignedFieldNumList);
        }

        if(sm2ResolveSignedFieldNumList != null){
            map.put(SM2, sm2ResolveSignedFieldNumList);
        }

        if(unknowResolveSignedFieldNumList != null){
            map.put(UNKNOW, unknowResolveSignedFieldNumList);
        }

        if(filterResolveSignedFieldNumListMap != null){
            // Key count before the merge. If any filter name replaces an existing key, the total
            // comes out smaller. For example, CNCA and RSA present (2) plus filter keys RSA and X
            // (2) should give 4 keys, but the map holds 3, so construction throws. A filter named
            // SM2 passes when no SM2 list was supplied.
            int originSize = map.keySet().size();
            map.putAll(filterResolveSignedFieldNumListMap);
            // 过滤器名称与已有类型重名时键数会减少
            if( originSize + filterResolveSignedFieldNumListMap.keySet().size() != map.keySet().size()){
                throw new RuntimeException("SignedFieldFilter 内置命名冲突");
            }
        }

    }

}
