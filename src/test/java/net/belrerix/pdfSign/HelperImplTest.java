/*
 * Exercises HelperImpl on inputs built by TestSupport: drawing text onto a seal image, placing an
 * image on a PDF page, merging PDFs from bytes or files, and reading page sizes, rotations and a
 * thumbprint back out. The image checks decode the returned bytes with ImageIO and scan every
 * pixel, using near to find opaque pixels close to a target colour. The PDF checks reopen the
 * output with PDFBox and inspect its pages, resources and extracted text. Each test builds its own
 * input, so the tests can run in any order.
 */
package net.belrerix.pdfSign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import net.belrerix.TestSupport;
import net.belrerix.entity.PDFInfo;
import net.belrerix.entity.PDFPageInfo;
import net.belrerix.pdfSign.impl.HelperImpl;
import net.belrerix.util.Util;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** H1-H4: text on seal images, image insertion, PDF merging and page resolving through HelperImpl. */
class HelperImplTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets a
     * fresh HelperImpl.
     */
    private final HelperImpl helper = new HelperImpl();

    @Test
    void appendTextDrawsTwoRowsInLowerPartAndRejectsBadText() throws Exception {
        // The $NL$ marker in the text is expected to split it into two rows, which the band count
        // below checks.
        byte[] result = helper.appendText(TestSupport.png(100, 100), "Line1$NL$Line2");
        assertEquals("png", Util.getFormatNameFromImageByte(result));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(result));
        // The rows are stacked above the bottom edge, inside the lower half of the ring
        int bands = 0;
        boolean previous = false;
        for (int y = 0; y < image.getHeight(); y++) {
            boolean dark = false;
            for (int x = 0; x < image.getWidth(); x++) {
                dark |= near(image.getRGB(x, y), 0x000000);
            }
            // On a 100-pixel image, any row holding a dark pixel must be at y 50 or lower on the
            // image.
            assertTrue(!dark || y >= image.getHeight() / 2, "text drawn at y=" + y);
            bands += dark && !previous ? 1 : 0;
            previous = dark;
        }
        assertEquals(2, bands);
        // A row holds width / fontSize * 3 / 4 characters (7 here), so twelve wrap to a second row inside the edges
        BufferedImage wrapped = ImageIO.read(new ByteArrayInputStream(helper.appendText(TestSupport.png(100, 100), "WWWWWWWWWWWW")));
        // Only the first and last columns are sampled: a near-black pixel there would mean a row
        // ran into the image edge.
        for (int y = 0; y < wrapped.getHeight(); y++) {
            assertFalse(near(wrapped.getRGB(0, y), 0x000000) || near(wrapped.getRGB(wrapped.getWidth() - 1, y), 0x000000), "clipped at y=" + y);
        }
        // 200 characters of text must be rejected with an IOException rather than drawn.
        char[] longText = new char[200];
        Arrays.fill(longText, 'X');
        assertThrows(IOException.class, () -> helper.appendText(TestSupport.png(100, 100), new String(longText)));
        // Text made only of spaces is also rejected.
        assertThrows(IOException.class, () -> helper.appendText(TestSupport.png(100, 100), "  "));
    }

    @Test
    void appendExtTextWidensAndLengthensByOffsetsInColour() throws Exception {
        // Blue text with the three optional arguments left null, then offsetLeft 20 and
        // offsetBottom 30, so the image should come back 140 by 130.
        byte[] result = helper.appendExtText(TestSupport.png(100, 100), "Line1$NL$Line2", 0x0000FF, null, null, null,
                20, 30);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(result));
        // w + 2 * offsetLeft by h + offsetBottom: Images.cutoutByPixel only makes the white transparent, it does not trim
        assertEquals((100 + 2 * 20) + "x" + (100 + 30), image.getWidth() + "x" + image.getHeight());
        // Blue text, centred on the widened image: shifted right of the seal centre (50) by offsetLeft,
        // and moved down by offsetBottom (without it the rows start at y 55)
        long pixels = 0;
        long sumX = 0;
        int minY = image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (near(image.getRGB(x, y), 0x0000FF)) {
                    pixels++;
                    sumX += x;
                    minY = Math.min(minY, y);
                }
            }
        }
        assertTrue(pixels > 0);
        // The mean x of the blue pixels is the text centre: seal centre 50 plus offsetLeft 20
        // gives 70, with 5 pixels of slack for glyph shapes.
        assertEquals(70, sumX / pixels, 5);
        // 55 rows without the offset, plus offsetBottom 30, puts the first blue row at y 85 or
        // lower.
        assertTrue(minY >= 55 + 30, "text starts at y=" + minY);
    }

    @Test
    void insertImageDrawsImageOnPage() throws Exception {
        // APPEND mode adds a new content stream after the page's existing one, so the "Contract"
        // text must still be extractable afterwards.
        byte[] result = helper.insertImage(TestSupport.pdf("Contract"), TestSupport.png(100, 100),
                PDPageContentStream.AppendMode.APPEND, 1, 100, 100, 80, 80);
        try (PDDocument doc = PDDocument.load(result)) {
            PDResources resources = doc.getPage(0).getResources();
            boolean image = false;
            // Any image XObject in the first page's resources counts, whatever name the insertion
            // gave it.
            for (COSName name : resources.getXObjectNames()) {
                image |= resources.isImageXObject(name);
            }
            assertTrue(image);
            assertTrue(new PDFTextStripper().getText(doc).contains("Contract"));
        }
    }

    @Test
    void mergePDFJoinsPagesAndRejectsEmptyList() throws Exception {
        byte[] merged = helper.mergePDF(Arrays.asList(TestSupport.pdf("First"), TestSupport.pdf("Second")));
        try (PDDocument doc = PDDocument.load(merged)) {
            assertEquals(2, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            // If "Second" were missing, its indexOf would be -1, and the order check would fail
            // along with it.
            assertTrue(text.indexOf("First") >= 0 && text.indexOf("First") < text.indexOf("Second"));
        }
        // An empty .pdf file serves only as the output path for the file-based overload, which
        // returns the written File.
        File target = TestSupport.file(".pdf", new byte[0]);
        File out = helper.mergePDF(Arrays.asList(TestSupport.file(".pdf", TestSupport.pdf("First")),
                TestSupport.file(".pdf", TestSupport.pdf("Second"))), target.getPath());
        try (PDDocument doc = PDDocument.load(out)) {
            assertEquals(2, doc.getNumberOfPages());
        }
        // Both overloads reject an empty input list with IOException instead of producing an empty
        // document.
        assertThrows(IOException.class, () -> helper.mergePDF(Collections.<byte[]>emptyList()));
        assertThrows(IOException.class, () -> helper.mergePDF(Collections.<File>emptyList(), target.getPath()));
    }

    @Test
    void resolvePageReadsPagesAndThumbprint() throws Exception {
        byte[] pdf;
        // The first page uses PDPage's default US Letter size, 612 by 792 points, with no
        // rotation. The second is A5 with a rotation of 90, so each field read back is distinct.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDPage rotated = new PDPage(PDRectangle.A5);
            rotated.setRotation(90);
            doc.addPage(rotated);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos);
            pdf = bos.toByteArray();
        }
        // Page 0 asks for all pages, so the result is not marked as single-page info and lists
        // both pages.
        PDFInfo all = helper.resolvePage(pdf, 0);
        assertEquals(2, all.getPageCount());
        assertFalse(all.isSinglePageInfo());
        assertEquals(2, all.getPdfPageInfos().size());
        assertPage(all.getPdfPageInfos().get(0), 612, 792, 0);
        assertPage(all.getPdfPageInfos().get(1), PDRectangle.A5.getWidth(), PDRectangle.A5.getHeight(), 90);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pdf);
        // The thumbprint is the SHA-256 of the whole input as 64 upper-case hex digits. Signum 1
        // keeps the BigInteger positive, and %064X restores leading zeros.
        assertEquals(String.format("%064X", new BigInteger(1, digest)), all.getThumbprint());

        // Page numbers are 1-based here: page 2 is the rotated A5 page.
        PDFInfo second = helper.resolvePage(pdf, 2);
        assertTrue(second.isSinglePageInfo());
        assertEquals(1, second.getPdfPageInfos().size());
        assertPage(second.getPdfPageInfos().get(0), PDRectangle.A5.getWidth(), PDRectangle.A5.getHeight(), 90);
        // Page 3 is past the two-page count and raises IOException.
        assertThrows(IOException.class, () -> helper.resolvePage(pdf, 3));
    }

    private static void assertPage(PDFPageInfo page, float width, float height, int rotation) {
        // Sizes are floats, so they are compared with a tolerance of 0.01.
        assertEquals(width, page.getWidth(), 0.01);
        assertEquals(height, page.getHeight(), 0.01);
        assertEquals(rotation, page.getRotation());
    }

    /** Opaque and close to the given RGB colour. */
    private static boolean near(int argb, int rgb) {
        // Distance is the largest difference over the blue, green and red bytes (shifts 0, 8 and
        // 16). For example, 0xFF202020 against black gives 32 and counts as near.
        int distance = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            distance = Math.max(distance, Math.abs(((argb >> shift) & 255) - ((rgb >> shift) & 255)));
        }
        // The unsigned shift reads alpha as 0–255, so anti-aliased edges with alpha 128 or less
        // are ignored.
        return (argb >>> 24) > 128 && distance < 100;
    }
}
