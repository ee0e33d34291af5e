/*
 * Reads stored files back through the storage service and, for images, can run them through a
 * chain of effects before returning the bytes. imageQuery builds the stored name from name and
 * extension, parses special into a linked chain of ImageHandler objects with buildHandlerChain,
 * decodes the bytes with ImageIO, hands the image to the first handler and re-encodes the result
 * with writeImage. ratio and intParam validate the numbers the chain is built from. Row lookups
 * are scoped to the running application's name, the same value the upload side stores on each row.
 */
package com.torvevio.platform.venus.service.local.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.CutImageHandler;
import com.torvevio.platform.venus.common.service.image.FileViewService;
import com.torvevio.platform.venus.common.service.image.ImageHandler;
import com.torvevio.platform.venus.common.service.image.MarkStringImageHandler;
import com.torvevio.platform.venus.common.service.image.ZoomImageHandler;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.service.local.entity.OrdinaryFileEntity;
import com.torvevio.platform.venus.service.local.repository.OrdinaryFileRepository;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件查看服务：读取本地储存的文件，图片可按special描述的特效链处理后返回
 * <p>
 * special的写法：特效之间用“->”连接，特效名和参数之间用“|”分隔，参数为key=value，例如
 * zoomimage|ratio=0.3->markimage|fontSize=24|markValue=第一行#第二行。支持的特效：
 * zoomimage（ratio或width/height）、cutimage（ratio或width/height）、markimage（markValue，fontSize默认20）
 */
@Service("FileViewServiceImpl")
public class FileViewServiceImpl implements FileViewService {

  /**
   * Effect names are compared after trimming and lower-casing, so "ZoomImage" also matches, while
   * parameter keys such as markValue and fontSize stay case-sensitive.
   */
  private static final String ZOOM_IMAGE = "zoomimage";
  private static final String CUT_IMAGE = "cutimage";
  private static final String MARK_IMAGE = "markimage";

  @Autowired
  private VenusFileService venusFileService;

  @Autowired
  private OrdinaryFileRepository ordinaryFileRepository;

  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  @Autowired
  private PlatformContext platformContext;

  @Override
  public byte[] imageQuery(String relativePath, String fileName, String prefix, String special) throws IOException {
    // For example name "abc" with prefix "png" reads "abc.png". The same prefix later picks the
    // output format in writeImage, whatever the bytes really contain.
    String fileRename = StringUtils.join(new String[] {fileName, ".", prefix});
    byte[] bytes = venusFileService.readFileContent(relativePath, fileRename);
    // Missing or empty content, and a blank special, return the stored bytes untouched, so a null
    // result passes straight through to the caller.
    if (bytes == null || bytes.length == 0 || StringUtils.isBlank(special)) {
      return bytes;
    }
    // The chain is checked before the image is decoded, so a bad special fails the same way for
    // every file.
    ImageHandler handler = this.buildHandlerChain(special);
    BufferedImage srcImage = ImageIO.read(new ByteArrayInputStream(bytes));
    // ImageIO.read gives null when no installed reader recognizes the bytes, and that case is
    // turned into an error here.
    Validate.notNull(srcImage, "文件（%s）不是可以处理的图片文件", fileRename);
    BufferedImage result = handler.dispose(srcImage);
    return this.writeImage(result, prefix);
  }

  @Override
  public byte[] fileQuery(String relativePath, String fileName) throws IOException {
    // Unlike imageQuery, fileName here is already the full stored name and no extension is
    // appended.
    return venusFileService.readFileContent(relativePath, fileName);
  }

  @Override
  public OrdinaryFileVo findByFileNameAndRelativeLocal(String fileName, String relativeLocal) {
    if (StringUtils.isAnyBlank(fileName, relativeLocal)) {
      return null;
    }
    OrdinaryFileEntity file = ordinaryFileRepository.findByFileNameAndRelativeLocalAndProjectName(fileName,
        relativeLocal, platformContext.getAppName());
    if (file == null) {
      return null;
    }
    return nebulaToolkitService.copyObjectByWhiteList(file, OrdinaryFileVo.class, LinkedHashSet.class, ArrayList.class);
  }

  /**
   * 由special构造特效处理链，第一个特效最先执行
   */
  private ImageHandler buildHandlerChain(String special) {
    String[] effects = StringUtils.splitByWholeSeparator(special.trim(), "->");
    ImageHandler next = null;
    // Built from the last effect back, because each handler takes its successor.
    for (int index = effects.length - 1; index >= 0; index--) {
      // split on '|' drops empty pieces, so an effect text made only of "|" yields no items and
      // fails the check below.
      String[] items = StringUtils.split(effects[index], '|');
      Validate.isTrue(items != null && items.length > 0, "错误的图片特效描述：%s", special);
      String effect = StringUtils.trim(items[0]).toLowerCase();
      Map<String, String> params = new HashMap<>();
      for (int paramIndex = 1; paramIndex < items.length; paramIndex++) {
        String item = items[paramIndex];
        int eq = item.indexOf('=');
        // eq must be above 0, so each parameter needs a non-empty key and "=5" or a bare "ratio"
        // is rejected. Keys are trimmed, values are kept as written, and a repeated key keeps its
        // last value.
        Validate.isTrue(eq > 0, "错误的图片特效参数：%s", item);
        params.put(StringUtils.trim(item.substring(0, eq)), item.substring(eq + 1));
      }
      if (ZOOM_IMAGE.equals(effect)) {
        // When ratio is present it wins and width and height are ignored; without it both width
        // and height are required by intParam.
        next = params.containsKey("ratio") ? new ZoomImageHandler(next, this.ratio(params))
            : new ZoomImageHandler(next, this.intParam(params, "width"), this.intParam(params, "height"));
      } else if (CUT_IMAGE.equals(effect)) {
        next = params.containsKey("ratio") ? new CutImageHandler(next, this.ratio(params))
            : new CutImageHandler(next, this.intParam(params, "width"), this.intParam(params, "height"));
      } else if (MARK_IMAGE.equals(effect)) {
        String markValue = params.get("markValue");
        Validate.notBlank(markValue, "文字水印特效必须设定markValue");
        int fontSize = params.containsKey("fontSize") ? this.intParam(params, "fontSize") : 20;
        next = new MarkStringImageHandler(next, markValue, fontSize);
      } else {
        throw new IllegalArgumentException(String.format("不支持的图片特效：%s", effect));
      }
    }
    return next;
  }

  private float ratio(Map<String, String> params) {
    float ratio;
    try {
      // "ratio=" leaves an empty value, which fails to parse and is reported here; "NaN" parses
      // but then fails the positive check below.
      ratio = Float.parseFloat(StringUtils.trim(params.get("ratio")));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(String.format("错误的图片特效比例：%s", params.get("ratio")));
    }
    Validate.isTrue(ratio > 0, "图片特效比例必须大于0");
    return ratio;
  }

  private int intParam(Map<String, String> params, String name) {
    String value = params.get(name);
    // A missing or blank parameter fails before parsing; a value such as " 0" or "-3" parses after
    // trimming but fails the positive check.
    Validate.notBlank(value, "图片特效缺少参数：%s", name);
    int result;
    try {
      result = Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(String.format("错误的图片特效参数：%s=%s", name, value));
    }
    Validate.isTrue(result > 0, "图片特效参数（%s）必须大于0", name);
    return result;
  }

  /**
   * 按原扩展名输出图片；jpg、bmp等格式不支持透明通道时先转换为RGB
   */
  private byte[] writeImage(BufferedImage image, String prefix) throws IOException {
    String format = StringUtils.isBlank(prefix) ? "png" : prefix.toLowerCase();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean written = false;
    try {
      // ImageIO.write returns false when no writer handles this format for this image type; an
      // IOException is treated the same way so both take the retry below.
      written = ImageIO.write(image, format, out);
    } catch (IOException e) {
      written = false;
    }
    if (!written) {
      // The retry copies the pixels into a plain RGB image, dropping any alpha channel, and reset
      // discards partial bytes from the first attempt. If this second write also fails, the format
      // is unsupported and an error is raised.
      BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = rgbImage.createGraphics();
      graphics.drawImage(image, 0, 0, null);
      graphics.dispose();
      out.reset();
      Validate.isTrue(ImageIO.write(rgbImage, format, out), "不支持输出的图片格式：%s", format);
    }
    return out.toByteArray();
  }
}
