/*
 * Serves stored images over HTTP GET, either shown inline or sent as a download, optionally
 * transformed by a `special` effect chain. Each endpoint builds a storage location from path
 * segments or from the fileName/relativeLocal query parameters. It then asks the injected
 * FileViewService for the image bytes and stops without writing a body when the service returns
 * null. Inline responses go through writeResponseGif, which sniffs the content type from the
 * bytes. Download responses go through the inherited writeResponseFile with a file name chosen per
 * endpoint.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;
import com.torvevio.platform.formengine.starter.service.image.FileViewService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图片文件浏览和下载控制器
 *
 */
@RestController
@RequestMapping(value = "/v1/formengine/images")
public class ImageFileController extends BaseController {
    /**
     * Injected service that all six endpoints share: it resolves, loads and transforms the image
     * bytes, and also looks up file records for the query-parameter download.
     */
    @Autowired
    private FileViewService imageViewService;

    /**
     * Four-segment inline view; a URL like /crm/img/0/pic.jpg matches this mapping rather than the
     * three-segment one because the segment counts differ.
     */
    @ApiOperation(value = "该方法可浏览一张指定的图片，当您上传一张图片并成功后，图片服务系统会向您返回一个图片在服务端存储的路径（例如:xxxxx/yyyy.jpg）" +
            "<br>接下来您可以拼凑一个完整的图片访问路径，访问这张图片（无权限要求的情况下），" +
            "例如:http://localhost:5555/imageServer/v1/images/xxxxx/yyyy.jpg<br>",
            notes = "请注意http://localhost:5555/imageServer/v1/formengine/images/相对路径 为图片上传/下载操作的的固定写法，而这样访问只能访问原始图片" +
                    "<br><br>但实际情况是，往往我们需要访问的是加了水印，或者指定了某个缩放分辨率的图片，所以往往需要在访问图片时做动态处理。目前图片服务支持以下图片特效：" + "<br>" + "1、按照固定比例（例如0.3）对图片进行等比例缩放" +
                    "<br>" + "2、指定一个固定分辨率（例如300*300）对图片进行等比例缩放" + "<br>" + "3、从图片中心位置，按照一个比例或者像素范围，截取图片的一个区块" +
                    "<br>" + "4、在图片左上方，为图片增加多行文本（黄色字体）" +
                    "<br>" + "<br>" + "<br>" + "图片服务还支持以上多种特效功能复合使用，例如：" + "<br>" + "<br>" +
                    "zoomimage|width=300|height=300->markimage|markValue=wwwimagedemoexample.222：" +
                    "首先按照指定的分辨率缩放图片，然后在图片的左上方增加文字“wwwimagedemoexample.222”" + "<br>" + "<br>" +
                    "zoomimage|ratio=0.1->markimage|fontSize=24|markValue=www.imagedemo.example#这是第二行中文：" +
                    "首先按照指定的比例缩放图片，然后增加两行水印（“www.imagedemo.example”和“这是第二行中文”）" + "<br>" +
                    "(<b>注意，以上两个示例在正式使用时，需要使用http encode进行编码处理！</b>)" +
                    "<br>" + "完整的访问示例如下：" + "<br>" +
                    "http://localhost:5555/imageServer/v1/formengine/images/xxxx/0/yyy.jpg?special=zoomimage%7cratio%3d0.3-%3emarkimage%7cmarkValue" +
                    "%3dwww.imagedemo.example%23%e8%bf%99%e6%98%af%e7%ac%ac%e4%ba%8c%e8%a1%8c%e4%b8%ad%e6%96%87" +
                    "<br>" + "<br>" + "以下列举了目前图片服务支持的特效功能" + "<br>" + ":" +
                    "1、按照固定比例（例如0.1）对图片进行等比例缩放" + "<br>" + "zoomimage|ratio=0.1" + "<br>" +
                    "2、按照固定分辨率（例如100*100）对图片进行等比例缩放（注意，是等比例缩放，不是对图片进行拉伸处理）" + "<br>" +
                    "zoomimage|width=300|height=300" + "<br>" +
                    "3、从图片中心位置，按照一个比例或者像素范围，截取图片的一个区块：" + "<br>" +
                    "cutimage|ratio=0.1或者cutimage|width=200|height=200" + "<br>" +
                    "4、在图片左上方，为图片增加多行文本（黄色字体）：" + "<br>" +
                    "markimage|markValue=www.imagedemo.example#这是第二行中文" + "<br>")
    @RequestMapping(path = "/{subsystem}/{folder}/{randomfolder}/{imageFile}.{prefix}", method = RequestMethod.GET)
    public void imageQuery(
            HttpServletResponse response,
            @PathVariable("subsystem") String subsystem,
            @PathVariable("randomfolder") String randomfolder,
            @PathVariable("folder") String folder,
            @PathVariable("imageFile") String imageFile,
            @PathVariable("prefix") String prefix,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // Path variables bind by name, so the parameter order above does not matter; subsystem
        // "crm", folder "img", randomfolder "0" give "/crm/img/0", with a leading slash and no
        // trailing slash, and the file name and extension are passed separately.
        String relativePath = StringUtils.join(new String[]{"/", subsystem, "/", folder, "/", randomfolder});
        // special is optional and reaches the service as null when the request has no such
        // parameter.
        byte[] imageBytes = this.imageViewService.imageQuery(relativePath, imageFile, prefix, special);
        // Returning here leaves the response without a content type or body; the null check also
        // keeps writeResponseGif from receiving a null array.
        if (imageBytes == null) {
            return;
        }
        this.writeResponseGif(response, imageBytes);
    }

    /**
     * Three-segment variant of the inline view: the location is built the same way but without the
     * subsystem level.
     */
    @ApiOperation(value = "该方法可浏览一张指定的图片，当您上传一张图片并成功后，图片服务系统会向您返回一个图片在服务端存储的路径（例如:xxxxx/yyyy.jpg）" +
            "<br>接下来您可以拼凑一个完整的图片访问路径，访问这张图片（无权限要求的情况下），" +
            "例如:http://localhost:5555/imageServer/v1/images/xxxxx/yyyy.jpg<br>",
            notes = "请注意http://localhost:5555/imageServer/v1/formengine/images/相对路径 为图片上传/下载操作的的固定写法，而这样访问只能访问原始图片" +
                    "<br><br>但实际情况是，往往我们需要访问的是加了水印，或者指定了某个缩放分辨率的图片，所以往往需要在访问图片时做动态处理。目前图片服务支持以下图片特效：" + "<br>" + "1、按照固定比例（例如0.3）对图片进行等比例缩放" +
                    "<br>" + "2、指定一个固定分辨率（例如300*300）对图片进行等比例缩放" + "<br>" + "3、从图片中心位置，按照一个比例或者像素范围，截取图片的一个区块" +
                    "<br>" + "4、在图片左上方，为图片增加多行文本（黄色字体）" +
                    "<br>" + "<br>" + "<br>" + "图片服务还支持以上多种特效功能复合使用，例如：" + "<br>" + "<br>" +
                    "zoomimage|width=300|height=300->markimage|markValue=wwwimagedemoexample.222：" +
                    "首先按照指定的分辨率缩放图片，然后在图片的左上方增加文字“wwwimagedemoexample.222”" + "<br>" + "<br>" +
                    "zoomimage|ratio=0.1->markimage|fontSize=24|markValue=www.imagedemo.example#这是第二行中文：" +
                    "首先按照指定的比例缩放图片，然后增加两行水印（“www.imagedemo.example”和“这是第二行中文”）" + "<br>" +
                    "(<b>注意，以上两个示例在正式使用时，需要使用http encode进行编码处理！</b>)" +
                    "<br>" + "完整的访问示例如下：" + "<br>" +
                    "http://localhost:5555/imageServer/v1/images/xxxx/0/yyy.jpg?special=zoomimage%7cratio%3d0.3-%3emarkimage%7cmarkValue" +
                    "%3dwww.imagedemo.example%23%e8%bf%99%e6%98%af%e7%ac%ac%e4%ba%8c%e8%a1%8c%e4%b8%ad%e6%96%87" +
                    "<br>" + "<br>" + "以下列举了目前图片服务支持的特效功能" + "<br>" + ":" +
                    "1、按照固定比例（例如0.1）对图片进行等比例缩放" + "<br>" + "zoomimage|ratio=0.1" + "<br>" +
                    "2、按照固定分辨率（例如100*100）对图片进行等比例缩放（注意，是等比例缩放，不是对图片进行拉伸处理）" + "<br>" +
                    "zoomimage|width=300|height=300" + "<br>" +
                    "3、从图片中心位置，按照一个比例或者像素范围，截取图片的一个区块：" + "<br>" +
                    "cutimage|ratio=0.1或者cutimage|width=200|height=200" + "<br>" +
                    "4、在图片左上方，为图片增加多行文本（黄色字体）：" + "<br>" +
                    "markimage|markValue=www.imagedemo.example#这是第二行中文" + "<br>")
    @RequestMapping(path = "/{folder}/{randomfolder}/{imageFile}.{prefix}", method = RequestMethod.GET)
    public void imageQuery(
            HttpServletResponse response,
            @PathVariable("folder") String folder,
            @PathVariable("randomfolder") String randomfolder,
            @PathVariable("imageFile") String imageFile,
            @PathVariable("prefix") String prefix,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // folder "img" and randomfolder "0" give "/img/0".
        String relativePath = StringUtils.join(new String[]{"/", folder, "/", randomfolder});
        byte[] imageBytes = this.imageViewService.imageQuery(relativePath, imageFile, prefix, special);
        if (imageBytes == null) {
            return;
        }
        this.writeResponseGif(response, imageBytes);
    }

    /**
     * Inline view addressed by query parameters; the literal "imageQuery" segment cannot match the
     * patterns above, which need at least two folder segments before the file.
     */
    @ApiOperation(value = "根据文件id查询指定图片文件对象（文件相对路径和文件名），支持规范的特效参数")
    @RequestMapping(path = "/imageQuery", method = RequestMethod.GET)
    public void imageQuery(
            HttpServletResponse response,
            @RequestParam("fileName") String fileName,
            @RequestParam("relativeLocal") String relativeLocal,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // This service overload takes the file name first and the relative location second, the
        // reverse of how the location leads in the path-based calls.
        byte[] imageBytes = this.imageViewService.imageQuery(fileName, relativeLocal, special);
        if (imageBytes == null) {
            return;
        }
        this.writeResponseGif(response, imageBytes);
    }

    /**
     * Four-segment download; a URL such as /download/a/b/c.jpg also fits the four-segment view
     * pattern with subsystem "download", but Spring prefers this mapping because it has fewer URI
     * variables.
     */
    @ApiOperation(value = "根据图片编号下载图片，支持传入图片特效")
    @RequestMapping(path = "/download/{subsystem}/{folder}/{randomfolder}/{imageFile}.{prefix}", method = RequestMethod.GET)
    public void downloadImage(
            HttpServletResponse response,
            @PathVariable("subsystem") String subsystem,
            @PathVariable("randomfolder") String randomfolder,
            @PathVariable("folder") String folder,
            @PathVariable("imageFile") String imageFile,
            @PathVariable("prefix") String prefix,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // Same location rule as the inline endpoint, so a view URL and a download URL with the
        // same segments and special yield the same bytes.
        String relativePath = StringUtils.join(new String[]{"/", subsystem, "/", folder, "/", randomfolder});
        byte[] imageBytes = this.imageViewService.imageQuery(relativePath, imageFile, prefix, special);
        if (imageBytes == null) {
            return;
        }
        // The download name is rebuilt from the request, e.g. imageFile "pic" and prefix "jpg"
        // give "pic.jpg", whatever special transformed.
        this.writeResponseFile(response, imageBytes, StringUtils.join(new String[]{imageFile, ".", prefix}));
    }

    /**
     * Three-segment download; /download/img/0/pic.jpg matches here with folder "img" and
     * randomfolder "0".
     */
    @ApiOperation(value = "根据图片编号下载图片，支持传入图片特效")
    @RequestMapping(path = "/download/{folder}/{randomfolder}/{imageFile}.{prefix}", method = RequestMethod.GET)
    public void downloadImage(
            HttpServletResponse response,
            @PathVariable("randomfolder") String randomfolder,
            @PathVariable("folder") String folder,
            @PathVariable("imageFile") String imageFile,
            @PathVariable("prefix") String prefix,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // folder and randomfolder form "/folder/randomfolder", as in the three-segment view.
        String relativePath = StringUtils.join(new String[]{"/", folder, "/", randomfolder});
        byte[] imageBytes = this.imageViewService.imageQuery(relativePath, imageFile, prefix, special);
        if (imageBytes == null) {
            return;
        }
        this.writeResponseFile(response, imageBytes, StringUtils.join(new String[]{imageFile, ".", prefix}));
    }

    /**
     * Download addressed by query parameters; it needs both the image bytes and a stored file
     * record before anything is written.
     */
    @ApiOperation(value = "下载附件图片文件——按照给定的唯一文件相对路径和文件名进行下载，支持规范的图片特效")
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void downloadImage(
            HttpServletResponse response,
            @ApiParam(name = "fileName", value = "下载文件名") @RequestParam("fileName") String fileName,
            @ApiParam(name = "relativeLocal", value = "下载文件相对路径") @RequestParam("relativeLocal") String relativeLocal,
            @ApiParam(name = "special", value = "按照规范设定的图片访问特效", required = false) String special
    ) throws IllegalArgumentException, IOException {
        // The bytes are fetched first, so when they are null the file-record lookup below never
        // runs.
        byte[] imageBytes = this.imageViewService.imageQuery(fileName, relativeLocal, special);
        if (imageBytes == null) {
            return;
        }
        // This second lookup supplies only the download name; a missing record means nothing is
        // written even though the bytes exist.
        OrdinaryFileEntity ordinaryFile = this.imageViewService.findByFileNameAndRelativeLocal(fileName, relativeLocal);
        if (ordinaryFile == null) {
            return;
        }
        // The name sent to the client comes from the stored record, not from the fileName query
        // parameter.
        this.writeResponseFile(response, imageBytes, StringUtils.join(new String[]{ordinaryFile.getFileName()}));
    }
    
    /**
     * Writes the bytes inline with a content type taken from their leading magic bytes; callers
     * check for null before calling, because a null array would fail in the ByteArrayInputStream
     * constructor.
     */
    private void writeResponseGif(HttpServletResponse response, byte[] result) {
        OutputStream out = null;
        try {
            // guessContentTypeFromStream needs a stream that supports mark/reset, which
            // ByteArrayInputStream does; it returns null for unrecognised or empty data.
            String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(result));
            // Unrecognised data, including an empty array, is labelled image/jpeg; for example,
            // PNG bytes yield "image/png;charset=utf-8".
            response.setContentType((contentType == null ? "image/jpeg" : contentType) + ";charset=utf-8");
            // The output stream is left open here, so the servlet container completes the
            // response.
            out = response.getOutputStream();
            out.write(result);
        } catch (Exception e) {
            // Checked IOExceptions from writing are rethrown unchecked, so the failure propagates
            // out of the handler method.
            throw new RuntimeException(e);
        }
    }
    
}
