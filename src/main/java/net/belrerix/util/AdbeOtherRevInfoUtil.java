/*
 * Builds ASN.1 structures for archiving revocation data. The static block defines the archival
 * SEQUENCE with three optional context-tagged lists: CRLs, OCSP responses and other revocation
 * info. encodeAdbeRevocationInfoArchival fills that sequence from object arrays and wraps it in a
 * SET OF. The CRL and OCSP element types come from the shared ASN1TypeManager registry when the
 * class loads, so the field order matters: they are set before the static block reads them.
 */
package net.belrerix.util;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.cms.AdbeOtherRevInfo;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * 为AdbeOtherRevInfo提供编码支持
 */
public class AdbeOtherRevInfoUtil {
	public static SequenceType crlType = (SequenceType) ASN1TypeManager.getInstance().get("CRL");
	public static SequenceType ocspResponseType = (SequenceType) ASN1TypeManager.getInstance().get("OCSPResponse");
	/**
	 * Built in the static block, and stays null if building throws ASN1Exception, since that
	 * exception is only printed.
	 */
	public static SequenceType adbeOtherRevInfoType = null;
	public static SequenceType revocationInfoArchivalType = null;
	public static SequenceType adbeRevocationInfoArchivalType = null;

	static {
		try {
			adbeOtherRevInfoType = new SequenceType();
			adbeOtherRevInfoType.add("type", ObjectIdentifierType.getInstance());
			adbeOtherRevInfoType.add("value", OctetStringType.getInstance());
			// 128 = context-specific tag class
			SequenceType seqType = new SequenceType();
			seqType.add("crl", new TaggedType(128, 0, false, new SequenceOfType(crlType)), true);
			seqType.add("ocsp", new TaggedType(128, 1, false, new SequenceOfType(ocspResponseType)), true);
			seqType.add("otherRevInfo", new TaggedType(128, 2, false, new SequenceOfType(adbeOtherRevInfoType)), true);
			revocationInfoArchivalType = seqType;

			// Both archival fields hold the same SequenceType object, so a change to one shows in
			// the other.
			adbeRevocationInfoArchivalType = seqType;
		} catch (ASN1Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null array leaves out its tagged field, but an empty array still adds an empty tagged
	 * list. Fields are added in tag order 0, 1, 2, matching the type. For example, two CRLs, null
	 * ocsps and an empty otherRevInfos give [0] with two CRLs and an empty [2]. A null element in
	 * an array fails at getASN1Object.
	 */
	public static SetOf encodeAdbeRevocationInfoArchival(X509CRL[] crls, OCSPResponse[] ocsps, AdbeOtherRevInfo[] otherRevInfos) throws PkiException {
		Sequence adbeRevocationInfoArchival = new Sequence(adbeRevocationInfoArchivalType);
		if (crls != null) {
			SequenceOf crlSeq = new SequenceOf(new SequenceOfType(crlType));
			for (X509CRL crl : crls) {
				crlSeq.add(crl.getASN1Object());
			}
			adbeRevocationInfoArchival.add(new TaggedValue(128, 0, false, crlSeq));
		}
		if (ocsps != null) {
			SequenceOf seqOf = new SequenceOf(new SequenceOfType(ocspResponseType));
			for (OCSPResponse ocsp : ocsps) {
				seqOf.add(ocsp.getASN1Object());
			}
			adbeRevocationInfoArchival.add(new TaggedValue(128, 1, false, seqOf));
		}
		if (otherRevInfos != null) {
			SequenceOf seqOf = new SequenceOf(new SequenceOfType(adbeOtherRevInfoType));
			for (AdbeOtherRevInfo info : otherRevInfos) {
				seqOf.add(info.getASN1Object());
			}
			adbeRevocationInfoArchival.add(new TaggedValue(128, 2, false, seqOf));
		}
		SetOfType setOfType = new SetOfType(adbeRevocationInfoArchivalType);
		SetOf adbeRevocationInfoArchivalSet = new SetOf(setOfType);
		// The returned SET OF always holds exactly this one sequence.
		adbeRevocationInfoArchivalSet.add(adbeRevocationInfoArchival);
		return adbeRevocationInfoArchivalSet;
	}
}
