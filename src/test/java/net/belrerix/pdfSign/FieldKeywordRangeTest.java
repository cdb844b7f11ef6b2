/*
 * Tests sealing into named fields, at keyword hits, over page ranges and without a visible
 * appearance through SignatureCreatorImpl, and what SignatureVerifierImpl reports for a document
 * sealed twice. setUp builds that document once: a seal with reason "First", then a second creator
 * seals the first one's output with reason "Second"; two tests read it. Every creator signs with
 * the shared RSA signer key from its PKCS#12.
 */
package net.belrerix.pdfSign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import net.belrerix.TestSupport;
import net.belrerix.entity.Appearance;
import net.belrerix.entity.PageRange;
import net.belrerix.entity.PdfPosition;
import net.belrerix.entity.SignFile;
import net.belrerix.entity.netcasvs.resolve.ResolveSignedFieldNumSetCollection;
import net.belrerix.entity.netcasvs.resolve.SignedFieldFilter;
import net.belrerix.entity.verify.VerifyResult;
import net.belrerix.exception.BelrerixPDFBoxException;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.pdfSign.impl.SignatureVerifierImpl;
import net.belrerix.util.VerifyUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S3–S6, V4, V5: fields, keywords, page ranges, invisible seals and signed revisions. */
class FieldKeywordRangeTest {
    private static TestSupport.Pki pki;
    private static byte[] png;
    private static byte[] original;
    private static byte[] twice;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new TestSupport.Pki(false);
        png = TestSupport.png(100, 100);
        original = TestSupport.pdf("Twice sealed");
        // The second creator opens the first's output while the first is still open; the two seals
        // sit on page 1 at x 50 and 200 so their widgets do not overlap.
        try (SignatureCreatorImpl first = creator(original)) {
            first.setReason("First");
            byte[] once = first.sealPosition(1, 50, 50, 60, 60, png, null);
            try (SignatureCreatorImpl second = creator(once)) {
                second.setReason("Second");
                twice = second.sealPosition(1, 200, 50, 60, 60, png, null);
            }
        }
    }

    /**
     * Every creator signs with the same PKCS#12 key under alias "seal" and the SHA256 digest;
     * callers must close it.
     */
    private static SignatureCreatorImpl creator(byte[] pdf) throws Exception {
        SignatureCreatorImpl creator = new SignatureCreatorImpl(pdf, null);
        creator.setKeystoreCert(new ByteArrayInputStream(pki.p12("seal")), SignFile.KsType.PFX, TestSupport.PASSWORD,
                "seal", TestSupport.PASSWORD, "SHA256");
        return creator;
    }

    /**
     * The rectangle of the first widget of the signature field at index, in the order the document
     * lists its fields.
     */
    private static PDRectangle widgetRect(byte[] pdf, int index) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return doc.getSignatureFields().get(index).getWidgets().get(0).getRectangle();
        }
    }

    /**
     * Adds an empty field sig1 at (300, 400) sized 100 x 60 on page 1, seals it by name in a
     * second pass, and checks the widget keeps that rectangle; an unknown name throws
     * BelrerixPDFBoxException.
     */
    @Test
    void emptyFieldIsSealedByName() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (SignatureCreatorImpl creator = creator(TestSupport.pdf("Field"))) {
            // out receives the whole document with the new field and becomes the next creator's
            // input.
            creator.setEmptySignatureField(out, "sig1", 1, 300, 400, 100, 60);
        }
        byte[] sealed;
        try (SignatureCreatorImpl creator = creator(out.toByteArray())) {
            sealed = creator.sealField("sig1", png, null);
        }
        VerifyResult result = VerifyUtil.verifyPDFSign(sealed, 0, null);
        assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, result.getVerifyStatus());
        assertEquals("sig1", result.getSignFieldInfos().get(0).getSignFieldName());
        PDRectangle rect = widgetRect(sealed, 0);
        assertEquals(Arrays.asList(300f, 400f, 100f, 60f),
                Arrays.asList(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight()));
        try (SignatureCreatorImpl creator = creator(out.toByteArray())) {
            assertThrows(BelrerixPDFBoxException.class, () -> creator.sealField("nosuch", png, null));
        }
    }

    /**
     * The search finds ZQKEY inside ZZQKEY on page 2 but not the near miss ZQKEX; limiting the
     * search to page 1 finds nothing because the text is only on page 2.
     */
    @Test
    void keywordPositionsNeedTheWholeKeyword() throws Exception {
        try (SignatureCreatorImpl creator = creator(TestSupport.pdf("Page one", "Deliver to ZZQKEY here"))) {
            List<PdfPosition> all = creator.getKWPosList("ZQKEY");
            assertEquals(1, all.size());
            assertEquals(2, all.get(0).getPage());
            assertTrue(creator.getKWPosList("ZQKEY", 1).isEmpty());
            assertTrue(creator.getKWPosList("ZQKEX").isEmpty());
        }
    }

    @Test
    void pageRangeSealsEachPageOrTheChosenKeyword() throws Exception {
        byte[] pdf = TestSupport.pdf("First page", "Sign ZQKEY or ZQKEY");
        try (SignatureCreatorImpl creator = creator(pdf)) {
            // PageRange(0, 0) is passed as given; the result is one seal per page, two signatures
            // for this two-page document, all valid.
            byte[] sealed = creator.sealPositionPageRange(new PageRange(0, 0), new Appearance(0, 100, 100, 60, 60, png), null, null, null);
            VerifyResult result = VerifyUtil.verifyPDFSign(sealed, 0, null);
            assertEquals(2, result.getVerifyCount());
            assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, result.getVerifyStatus());
        }
        try (SignatureCreatorImpl creator = creator(pdf)) {
            // get(1) is the second of the two ZQKEY hits on page 2; the seal placed with "ZQKEY"
            // and 2 is checked against that hit.
            PdfPosition second = creator.getKWPosList("ZQKEY", 2).get(1);
            byte[] sealed = creator.sealPositionPageRange(new PageRange(2, 2), new Appearance(0, 0, 0, 60, 60, png), "ZQKEY", 2, null);
            try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(sealed, null)) {
                assertEquals(1, verifier.getSignaturesCount());
                assertEquals(1, verifier.verifySignature(1, 1));
            }
            PDRectangle rect = widgetRect(sealed, 0);
            // The hit's y is measured from the top of the 792-point page: a hit at y 100.4 is cut
            // to 100 and puts the widget's top edge at 792 - 100 = 692; x is cut to an int the
            // same way.
            assertEquals((int) second.getX(), rect.getLowerLeftX(), 0.01);
            assertEquals(792 - (int) second.getY(), rect.getUpperRightY(), 0.01);
        }
    }

    /**
     * With visibility off the widget is still created but with a zero-size rectangle, although 60
     * x 60 was asked for, and the signature still verifies.
     */
    @Test
    void invisibleSealHasNoAppearanceAndVerifies() throws Exception {
        try (SignatureCreatorImpl creator = creator(TestSupport.pdf("Invisible"))) {
            creator.setSignVisiable(false);
            byte[] sealed = creator.sealPosition(1, 100, 100, 60, 60, png, null);
            PDRectangle rect = widgetRect(sealed, 0);
            assertEquals(0f, rect.getWidth());
            assertEquals(0f, rect.getHeight());
            assertEquals(VerifyUtil.VERIFY_RESULT_SUCCESS, VerifyUtil.verifyPDFSign(sealed, 0, null).getVerifyStatus());
        }
    }

    /**
     * Both signatures verify; verifyPDFVersion(original, 1) is true for the bytes the first
     * signature covers and false for another PDF, and getSignedContent(2) equals the second
     * signature's signed bytes.
     */
    @Test
    void secondSealKeepsTheFirstRevision() throws Exception {
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(twice, null)) {
            assertEquals(2, verifier.getSignaturesCount());
            assertEquals(1, verifier.verifySignature(1, 1));
            assertEquals(1, verifier.verifySignature(2, 1));
            assertTrue(verifier.verifyPDFVersion(original, 1));
            assertFalse(verifier.verifyPDFVersion(TestSupport.pdf("Another"), 1));
            // A ByteRange is offset and length of the bytes before the signature contents, then
            // offset and length of the bytes after it; joining the two slices gives the signed
            // data.
            int[] range = PDDocument.load(twice).getSignatureDictionaries().get(1).getByteRange();
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(twice, range[0], range[1]);
            signed.write(twice, range[2], range[3]);
            assertArrayEquals(signed.toByteArray(), verifier.getSignedContent(2));
        }
    }

    /**
     * A filter that accepts fields whose /Filter equals acceptedFilter and never matches on signed
     * data; name is the key its field numbers are listed under.
     */
    private static SignedFieldFilter filter(String name, String acceptedFilter) {
        return new SignedFieldFilter() {
            public String getName() {
                return name;
            }

            public boolean predicateByFilter(String filterValue) {
                return acceptedFilter.equals(filterValue);
            }

            public boolean predicateBySignedData(byte[] signedData) {
                return false;
            }
        };
    }

    /**
     * After verifySignature(1, 1), getReason gives field 1's reason "First". The custom PPKLite
     * group and the built-in RSA group both list fields 1 and 2, none are CNCA, and a collection
     * built from nulls counts no RSA fields.
     */
    @Test
    void signedFieldsAreClassified() throws Exception {
        try (SignatureVerifierImpl verifier = new SignatureVerifierImpl(twice, null)) {
            verifier.verifySignature(1, 1);
            ResolveSignedFieldNumSetCollection fields = verifier.resolveSignedFieldNum(filter("PPKLite", "Adobe.PPKLite"));
            assertEquals("First", verifier.getReason());
            assertEquals(Arrays.asList(1, 2), fields.getWantVerifySignedFieldNums("PPKLite"));
            assertEquals(Arrays.asList(1, 2), fields.getWantVerifySignedFieldNums(ResolveSignedFieldNumSetCollection.RSA));
            assertEquals(0, fields.getCncaSignedFieldCount());
            assertEquals(0, new ResolveSignedFieldNumSetCollection(null, null, null, null, null).getRsaSignedFieldCount());
            // A custom filter named RSA collides with the built-in group name and must throw with
            // the naming-conflict text.
            RuntimeException clash = assertThrows(RuntimeException.class, () -> verifier.resolveSignedFieldNum(filter("RSA", "x")));
            assertTrue(clash.getMessage().contains("命名冲突"));
            // Fields sealed by position get the names Signature1 and Signature2 in sealing order,
            // and both name getters report them.
            assertEquals("Signature1", verifier.getSignedFieldName(1));
            assertEquals("Signature2", verifier.getSignFieldName(2));
        }
    }
}
