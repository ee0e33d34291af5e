/*
 * Writes byte arrays into entries of a ZipOutputStream owned by the caller and reads entries back
 * from a ZipFile. The four-argument writer and the lookup both build the path as
 * relativePath/fileName with one leading slash or backslash removed, so the same arguments name
 * the same entry. No method here closes the zip stream or the zip file; finishing the archive is
 * left to the caller.
 */
package com.torvevio.platform.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Zip操作工具类
 *
 */
public class ZipFileUtils {
    private ZipFileUtils() {
        throw new IllegalStateException("静态工具类不能实例化");
    }

    /**
     * 由字节信息存入zip流输出流中
     *
     * @param zipf        zip文件输出流
     * @param zipFileName zip输出的文件相对路径
     * @param bosBytes    文件字节信息
     * @throws IOException IOException
     */
    public static void writeZipFile(ZipOutputStream zipf, String zipFileName, byte[] bosBytes) throws IOException {
        // The name is used exactly as given, with no leading separator removed, unlike in the
        // four-argument overload.
        ZipEntry zipEntry = new ZipEntry(zipFileName);
        // putNextEntry closes any entry still open, so entries can be written one after another;
        // reusing a name already written to this stream throws ZipException.
        zipf.putNextEntry(zipEntry);

        int realLen;
        int maxLen = 9060;
        byte[] fileContents = new byte[maxLen];

        try (ByteArrayInputStream bis = new ByteArrayInputStream(bosBytes)) {
            // Copies into the current entry in chunks of 9060 bytes.
            while ((realLen = bis.read(fileContents, 0, maxLen)) != -1) {
                zipf.write(fileContents, 0, realLen);
            }
        }
    }

    /**
     * 文件存入zip流输出流中
     *
     * @param zipf         zip文件输出流
     * @param relativePath zip输出的文件相对路径
     * @param fileName     zip输出的文件名称
     * @param content      文件字节信息
     * @throws IOException IOException
     */
    public static void writeZipFile(ZipOutputStream zipf, String relativePath, String fileName, byte[] content) throws IOException {
        if (content == null) {
            // Null content still creates an entry for the path, just an empty one.
            content = new byte[0];
        }
        // StringUtils.join treats null as empty: relativePath "docs" and fileName "a.txt" give
        // "docs/a.txt", while an empty relativePath gives "/a.txt", which is trimmed to "a.txt"
        // below.
        String relativeFilePath = StringUtils.join(relativePath, "/", fileName);
        // 去掉路径开头的分隔符
        relativeFilePath = handleRelativePath(relativeFilePath);

        try (InputStream is = new ByteArrayInputStream(content)) {
            ZipEntry zipEntry = new ZipEntry(relativeFilePath);
            zipf.putNextEntry(zipEntry);

            int realLen;
            int maxLen = 9060;
            byte[] fileContents = new byte[maxLen];
            while ((realLen = is.read(fileContents, 0, maxLen)) != -1) {
                zipf.write(fileContents, 0, realLen);
            }
        }
    }

    /**
     * zip文件中包含的文件对应的压缩信息对象
     *
     * @param zipFile      zipFile
     * @param relativePath 相对路径
     * @param fileName     文件名称
     * @return ZipEntry
     */
    public static ZipEntry getZipEntry(ZipFile zipFile, String relativePath, String fileName) {
        if (zipFile == null) {
            return null;
        }
        // Returns null only when both parts are blank; a single blank part still forms a path such
        // as "/a.txt".
        if (StringUtils.isAllBlank(relativePath, fileName)) {
            return null;
        }
        String relativeFilePath = StringUtils.join(relativePath, "/", fileName);
        // 去掉路径开头的分隔符
        relativeFilePath = handleRelativePath(relativeFilePath);

        return zipFile.getEntry(relativeFilePath);
    }

    /**
     * 由zip文件中读取文件字节信息
     *
     * @param zipFile      zipFile
     * @param relativePath 相对路径
     * @param fileName     文件名称
     * @return byte[]
     * @throws IOException IOException
     */
    public static byte[] readZipFile(ZipFile zipFile, String relativePath, String fileName) throws IOException {
        ZipEntry zipEntry = getZipEntry(zipFile, relativePath, fileName);
        if (zipEntry == null) {
            // A missing entry yields an empty array, the same result as an entry with no content.
            return new byte[0];
        }
        try (InputStream is = zipFile.getInputStream(zipEntry)) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                int realLen;
                int maxLen = 9060;
                byte[] fileContents = new byte[maxLen];

                while ((realLen = is.read(fileContents, 0, maxLen)) != -1) {
                    baos.write(fileContents, 0, realLen);
                }

                return baos.toByteArray();
            }
        }
    }

    /**
     * 去掉路径开头的“/”或“\”
     *
     * @param relativeFilePath 文件路径
     * @return path
     */
    private static String handleRelativePath(String relativeFilePath) {
        // Only the first character is removed, so "//a.txt" becomes "/a.txt"; startsWithAny
        // returns false for null, so a null path comes back unchanged.
        if (StringUtils.startsWithAny(relativeFilePath, "/", "\\")) {
            relativeFilePath = relativeFilePath.substring(1, relativeFilePath.length());
        }
        return relativeFilePath;
    }

}
