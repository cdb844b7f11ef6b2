/*
 * Collects raw OCSP responses and CRLs as byte arrays in two lists that start empty and only grow.
 * The getters return the lists themselves, which Insertion.caculateSize sums.
 */
package net.belrerix.entity;

import java.util.ArrayList;
import java.util.List;

public class RevokeInfo {

    List<byte[]> ocspList = new ArrayList<>();
    List<byte[]> crlList = new ArrayList<>();

    public List<byte[]> getOcspList() {
        return ocspList;
    }

    public List<byte[]> getCrlList() {
        return crlList;
    }

    public void addOcspRespData(byte[] ocspRespData){
        ocspList.add(ocspRespData);
    }

    public void addCrlData(byte[] crlData) {
        crlList.add(crlData);
    }
}
