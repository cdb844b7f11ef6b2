/*
 * Static helpers for null-or-empty string tests and for detecting an image format from raw bytes.
 */
package net.belrerix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Util {

    /**
     * 字符串是否为null或空串
     */
    public static boolean IsEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 根据图片数据识别图片格式名称，如png、jpeg
     */
    public static String getFormatNameFromImageByte(byte[] imageData) throws IOException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            // ImageIO picks readers by probing the data's header; when none matches, an
            // IOException replaces a missing name, otherwise the first reader's format name is
            // returned.
            if (!readers.hasNext()) {
                throw new IOException("unknown image format");
            }
            return readers.next().getFormatName();
        }
    }
}
