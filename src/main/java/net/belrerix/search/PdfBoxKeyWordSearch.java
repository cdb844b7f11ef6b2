/*
 * Finds where a keyword appears on one PDF page by extending PDFBox's text stripper, which calls
 * processTextPosition for each glyph in position-sorted order. A caller builds it with a document,
 * keyword and page number, then calls getKeywordPositionList, which limits extraction to that page
 * and runs getText. Glyphs are compared one at a time against the whitespace-free keyword, and
 * every full match adds a position to textList.
 */
package net.belrerix.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belrerix.entity.PdfPosition;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfBoxKeyWordSearch extends PDFTextStripper {
    private PDDocument document = null;
    private char[] keyChars;
    private int matchIndex = 0;
    private int matchLimit = 0;
    private StringBuffer movingWords = new StringBuffer();
    private int pageNum = 1;
    private List<PdfPosition> textList = new ArrayList<>();

    private PdfBoxKeyWordSearch() throws IOException {
        super.setSortByPosition(true);
    }

    public PdfBoxKeyWordSearch(PDDocument document, StringBuffer keyword, int pageNum) throws IOException {
        this();
        this.document = document;
        // Whitespace is removed here because whitespace glyphs are skipped in processTextPosition,
        // so a keyword "a b" matches the glyphs "a","b".
        String str = keyword.toString().replaceAll("\\s", "");
        this.keyChars = str.toCharArray();
        this.matchLimit = str.length();
        this.pageNum = pageNum;
    }

    public List<PdfPosition> getKeywordPositionList() throws IOException {
        setStartPage(pageNum);
        setEndPage(pageNum);
        getText(this.document);
        return this.textList;
    }

    protected void processTextPosition(TextPosition text) {
        String content = text.toString();
        if (content.matches("\\s")) {
            return;
        }

        // 如果找到匹配字符
        if (this.keyChars[matchIndex] == content.charAt(0)) {
            this.movingWords.append(content);
            this.matchIndex += 1;
            if (this.matchIndex < this.matchLimit) {
                return;
            }

            // The recorded position is that of the last glyph of the match.
            PdfPosition pdfPosition = new PdfPosition(this.pageNum, text.getX(), text.getY());
            this.textList.add(pdfPosition);
            resetKWSearch();
        } else if (this.matchIndex > 0) {
            // The mismatching glyph is retried as the possible start of a new match. Earlier
            // glyphs of the failed match are not rescanned.
            resetKWSearch();
            processTextPosition(text);
        }
    }

    private void resetKWSearch() {
        if (this.matchIndex > 0) {
            this.movingWords.delete(0, this.matchIndex);
        }
        this.matchIndex = 0;
    }
}
