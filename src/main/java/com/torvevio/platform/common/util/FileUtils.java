/*
 * Static helpers that move bytes between byte arrays, streams, local files, Feign responses and
 * Spring multipart files, copying in fixed-size chunks. writeLocalFile turns failures into
 * IllegalArgumentException. readByte lets IOException propagate. The multipart conversion and
 * readBytes log the error and return null or an empty array.
 */
package com.torvevio.platform.common.util;

import feign.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 文件操作工具类
 *
 */
public final class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
        // Throwing here means even a reflective call to the constructor cannot produce an
        // instance.
        throw new IllegalStateException("静态类不能实例化");
    }

    /**
     * 由字节数组生成本地文件信息
     *
     * @param bytes      文件字节信息
     * @param fileRoot   文件生成目录
     * @param fileSuffix 文件后缀
     * @return 文件信息
     */
    public static File writeLocalFile(byte[] bytes, String fileRoot, String fileSuffix) {
        if (fileRoot == null) {
            // 未指定文件生成目录时，直接使用系统根目录
            fileRoot = "/";
        }

        // Files always land in a tmp subfolder of the root, which is created together with any
        // missing parent folders.
        String filePath = fileRoot + "/tmp";
        File folder = new File(filePath);
        if (!folder.exists()) {
            // 直接使用mkdirs方法，将整个文件夹递归创建
            folder.mkdirs();
        }

        // A random UUID name keeps files apart, e.g. "<uuid>.pdf" for the suffix "pdf"; the dot is
        // added here, so pass the suffix without one.
        String tmpFileName = StringUtils.join(UUID.randomUUID().toString(), ".", fileSuffix);
        File file = new File(folder, tmpFileName);
        try {
            // createNewFile returns false when the file already exists, and Validate turns that
            // into an IllegalArgumentException; an IOException is rethrown as the same type just
            // below.
            Validate.isTrue(file.createNewFile(), "创建本地文件失败：%s", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("创建本地文件失败：%s", e.getMessage()));
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            int realLen;
            int maxLen = 4096;
            byte[] contents = new byte[maxLen];

            // Copies 4096 bytes at a time until the in-memory stream returns -1.
            while ((realLen = bais.read(contents, 0, maxLen)) != -1) {
                fos.write(contents, 0, realLen);
            }
            return file;
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(String.format("未找到本地文件：%s", file.getAbsolutePath()));
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("读取本地文件失败：%s", e.getMessage()));
        }
    }

    /***
     * 通过Feign响应获取字节流
     * @param response 文件流
     * @return 字节流
     */
    public static byte[] readByte(Response response) throws IOException {
        // A null response or any status other than HTTP 200 yields an empty array rather than an
        // error, so callers cannot tell a failed call from an empty body.
        if (response != null && response.status() == HttpStatus.OK.value()) {
            Response.Body body = response.body();
            // Try-with-resources closes both streams, and an IOException while reading the body
            // propagates to the caller.
            try (InputStream inputStream = body.asInputStream()) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] bytes = new byte[1024];
                    int readSize;
                    while ((readSize = inputStream.read(bytes)) != -1) {
                        baos.write(bytes, 0, readSize);
                    }
                    return baos.toByteArray();
                }
            }
        }
        return new byte[0];
    }

    /***
     *
     * 将input流转化为multipartFile
     * @param inputStream 输入流
     * @param  fileName 文件名
     * @return multipartFile，读取失败时为null
     *
     **/
    public static MultipartFile transferMultipartFile(InputStream inputStream, String fileName) {
        String fieldName = "file";
        // Items up to 16 bytes stay in memory, and larger ones are written to a temporary file; a
        // null repository means the JVM's default temp directory.
        FileItemFactory factory = new DiskFileItemFactory(16, null);
        // The item is registered under the field name "file" with type text/plain and not as a
        // form field, whatever the real content is.
        FileItem item = factory.createItem(fieldName, "text/plain", false, fileName);

        byte[] buffer = new byte[1024];
        try (OutputStream os = item.getOutputStream()) {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.close();
            // The caller's stream is closed only on success; on IOException it stays open and the
            // method returns null.
            inputStream.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        return new CommonsMultipartFile(item);
    }

    /**
     * 按指定缓冲长度读取输入流的全部字节
     *
     * @param inputStream 输入流
     * @param readLength  每次读取的缓冲长度
     * @return 字节信息，读取失败时为空数组
     */
    public static byte[] readBytes(InputStream inputStream, int readLength) {
        // readLength is the buffer size for each read, not a cap on the total: a 10,000-byte
        // stream read with 4096 takes three reads and returns all 10,000 bytes.
        if (inputStream == null || readLength < 1) {
            return new byte[0];
        } else {
            byte[] buffer = new byte[readLength];
            try (ByteArrayOutputStream outByte = new ByteArrayOutputStream()) {
                int len = -1;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outByte.write(buffer, 0, len);
                }
                return outByte.toByteArray();
            } catch (IOException e) {
                // After a read error the partial data is dropped and an empty array is returned;
                // this method never closes the input stream.
                LOGGER.error(e.getMessage(), e);
            }
        }
        return new byte[0];
    }
}
