/*
 * Drives the Venus file, image and document endpoints through MockMvc and runs the file-expiry
 * task directly. Each test checks the JSON envelope's success flag and data. Each test uploads or
 * creates its own fixtures and reads ids, stored names and directories out of the answers. It then
 * feeds those values into later requests, so the steps within a test must run in their written
 * order. The expiry test also loads a record through the repository and backdates it before
 * calling the task, so the task finds something already expired.
 */
package com.torvevio.platform.venus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.venus.service.local.configuration.FileServiceEffectiveTask;
import com.torvevio.platform.venus.service.local.entity.OrdinaryFileEntity;
import com.torvevio.platform.venus.service.local.repository.OrdinaryFileRepository;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Venus: files, images and the document tree through /v1/venus/*, and the expiry task. */
class VenusJobTest extends PlatformTestBase {

  /**
   * Used only by the expiry test, to backdate one record and then to check which records the task
   * left in place.
   */
  @Autowired
  private OrdinaryFileRepository ordinaryFileRepository;

  /**
   * Called directly rather than left to any schedule, so the expiry run happens at a known point,
   * after the record has been backdated.
   */
  @Autowired
  private FileServiceEffectiveTask fileServiceEffectiveTask;

  /**
   * Fails the test with the whole answer as its message when success is false, so a refused call
   * shows the server's error. Endpoints whose data is a single object are read with getJSONObject
   * instead of this helper.
   */
  private JSONArray data(JSONObject answer) {
    assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
    return answer.getJSONArray("data");
  }

  /**
   * Returns the raw body without checking the status. A missing or deleted file therefore shows up
   * as a zero-length array, and the tests use that to mean the file is gone.
   */
  private byte[] bytes(MockHttpServletRequestBuilder request) throws Exception {
    return mockMvc.perform(asAdmin(request)).andReturn().getResponse().getContentAsByteArray();
  }

  @Test
  void filesUploadPermanentDownloadQueryDelete() throws Exception {
    // Both parts share the field name "file" and come back as one array entry each; the test takes
    // entry 0 to be a.txt.
    JSONArray files = data(call(multipart("/v1/venus/files/fileUpload/vtest")
        .file(new MockMultipartFile("file", "a.txt", "text/plain", "alpha".getBytes(StandardCharsets.UTF_8)))
        .file(new MockMultipartFile("file", "b.json", "application/json", "{}".getBytes(StandardCharsets.UTF_8)))
        .param("effective", "3")));
    assertEquals(2, files.size());
    JSONObject a = files.getJSONObject(0);
    // The stored directory and the stored fileName are what every later lookup uses. The record's
    // originalFileName keeps "a.txt" separately, as checked further down.
    String dir = a.getString("relativeLocal");
    assertTrue(dir.startsWith("/vtest/"));
    JSONArray b64 = data(call(post("/v1/venus/files/fileUploadBase64/vtest")
        .param("fileNanmes", "c.txt").param("base64Contents", Base64.getEncoder().encodeToString("gamma".getBytes()))));
    JSONObject c = b64.getJSONObject(0);

    // download by path, and by the path segments
    assertEquals("alpha", new String(bytes(get("/v1/venus/files/download")
        .param("relativeLocal", dir).param("fileName", a.getString("fileName"))), StandardCharsets.UTF_8));
    // With a relativeLocal such as "/vtest/p/q", split gives "", "vtest", "p", "q". So seg[1] to
    // seg[3] are the directory levels, and the test assumes exactly three of them.
    String[] seg = c.getString("relativeLocal").split("/");
    assertEquals("gamma", new String(bytes(get("/v1/venus/files/download/" + seg[1] + "/" + seg[2] + "/" + seg[3] + "/"
        + c.getString("fileName"))), StandardCharsets.UTF_8));
    // make permanent, then the record reads back with the far date and its original name
    assertTrue(call(patch("/v1/venus/files/updatePermanentEffective").param("fileNanmes", dir + "/" + a.getString("fileName")))
        .getBooleanValue("success"));
    JSONObject record = call(get("/v1/venus/files/findByFileNameAndRelativeLocal")
        .param("relativeLocal", dir).param("fileName", a.getString("fileName"))).getJSONObject("data");
    assertEquals("a.txt", record.getString("originalFileName"));
    // 4_000_000_000_000 ms is about 126 years after the epoch, far beyond the few days given at
    // upload, so only the permanent marking can explain such a date.
    assertTrue(record.getDate("effectiveDate").after(new Date(4_000_000_000_000L)));

    // delete by record id and by path: the stored files are gone
    assertTrue(call(delete("/v1/venus/files/deleteFiles").param("fileIds", a.getString("id"))).getBooleanValue("success"));
    assertTrue(call(delete("/v1/venus/files/deleteFile").param("filePath", c.getString("relativeLocal"))
        .param("fileName", c.getString("fileName"))).getBooleanValue("success"));
    // Only a's file is fetched again; c's removal is checked solely through the success flag.
    assertEquals(0, bytes(get("/v1/venus/files/download").param("relativeLocal", dir).param("fileName", a.getString("fileName"))).length);

    // refused: an extension off the white list, names and contents that do not pair, a path with ".."
    assertFalse(call(multipart("/v1/venus/files/fileUpload/vtest")
        .file(new MockMultipartFile("file", "x.exe", null, new byte[] {1}))).getBooleanValue("success"));
    // Two names against one Base64 content do not pair one-to-one, and the whole request is
    // refused.
    assertFalse(call(post("/v1/venus/files/fileUploadBase64/vtest").param("fileNanmes", "d.txt", "e.txt")
        .param("base64Contents", "ZA==")).getBooleanValue("success"));
    assertFalse(call(delete("/v1/venus/files/deleteFile").param("filePath", "/vtest/../..").param("fileName", "x"))
        .getBooleanValue("success"));
  }

  @Test
  void expiryTaskRemovesExpiredFiles() throws Exception {
    // This upload passes effective=1, but its date is overwritten below anyway, so the test does
    // not depend on what that value means.
    JSONObject f = data(call(multipart("/v1/venus/files/fileUpload/vtest")
        .file(new MockMultipartFile("file", "old.txt", null, "old".getBytes())).param("effective", "1"))).getJSONObject(0);
    // No effective parameter is sent, and the test expects this record to survive the task.
    JSONObject keep = data(call(multipart("/v1/venus/files/fileUpload/vtest")
        .file(new MockMultipartFile("file", "keep.txt", null, "keep".getBytes())))).getJSONObject(0);
    OrdinaryFileEntity entity = ordinaryFileRepository.findById(f.getString("id")).orElseThrow();
    // 86_400_000 ms is one day, so the effective date lies a day in the past whatever the upload
    // stored.
    entity.setEffectiveDate(new Date(System.currentTimeMillis() - 86_400_000L));
    ordinaryFileRepository.save(entity);

    // The assertions that follow assume the task has finished its deletions by the time this call
    // returns.
    fileServiceEffectiveTask.effectiveTask();

    assertFalse(ordinaryFileRepository.findById(f.getString("id")).isPresent());
    assertEquals(0, bytes(get("/v1/venus/files/download").param("relativeLocal", f.getString("relativeLocal"))
        .param("fileName", f.getString("fileName"))).length);
    assertTrue(ordinaryFileRepository.findById(keep.getString("id")).isPresent());
  }

  @Test
  void imagesZoomAndWatermark() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 40 by 20 RGB image with no pixels set, so its size alone tells whether a resize happened.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    JSONObject img = data(call(multipart("/v1/venus/files/vimg/fileImageUpload")
        .file(new MockMultipartFile("file", "p.png", "image/png", png.toByteArray())))).getJSONObject(0);
    String name = img.getString("fileName").replace(".png", "");
    // Rebuilds the image address from the stored directory and name, for example
    // /v1/venus/images/<relativeLocal>/<name>.png.
    String url = "/v1/venus/images" + img.getString("relativeLocal") + "/" + name + ".png";

    // Without a special parameter the stored bytes come back unchanged.
    assertArrayEquals(png.toByteArray(), bytes(get(url)));
    // Effects are chained with "->", and each effect gives its parameters as |key=value. A ratio
    // of 0.5 turns 40 by 20 into 20 by 10, and the watermark that follows leaves the size as it
    // is.
    BufferedImage zoomed = ImageIO.read(new ByteArrayInputStream(bytes(get(url)
        .param("special", "zoomimage|ratio=0.5->markimage|fontSize=8|markValue=venus#水印"))));
    assertEquals(20, zoomed.getWidth());
    assertEquals(10, zoomed.getHeight());
    // The /download form of the path takes the same effects. Here only the width is asserted, at
    // 10; the height is not checked.
    BufferedImage fitted = ImageIO.read(new ByteArrayInputStream(bytes(get("/v1/venus/images/download"
        + img.getString("relativeLocal") + "/" + name + ".png").param("special", "zoomimage|width=10|height=10"))));
    assertEquals(10, fitted.getWidth());

    // a text file is refused by the image upload; an unknown effect fails the request
    assertFalse(call(multipart("/v1/venus/files/vimg/fileImageUpload")
        .file(new MockMultipartFile("file", "t.exe", null, new byte[] {1}))).getBooleanValue("success"));
    // blurimage is not an effect the endpoint knows, so the request fails rather than returning
    // the image unchanged.
    assertFalse(call(get(url).param("special", "blurimage|ratio=2")).getBooleanValue("success"));
  }

  @Test
  void documentsTreeSearchExportImport() throws Exception {
    // The nanoTime suffix makes the keyword unique to this run, so the search below can only match
    // this test's own two documents.
    String word = "venusword" + System.nanoTime();
    JSONObject root = call(post("/v1/venus/documents").contentType(MediaType.APPLICATION_JSON)
        .content("{\"title\":\"root " + word + "\",\"sort\":1}")).getJSONObject("data");
    JSONObject child = call(post("/v1/venus/documents").contentType(MediaType.APPLICATION_JSON)
        .content("{\"title\":\"child\",\"sort\":2,\"parentId\":\"" + root.getString("id") + "\",\"content\":\"first\"}"))
        .getJSONObject("data");
    assertNotNull(child.getString("id"));
    // The patch sends back the whole child object with new content; the answer's modifyAccount
    // records the caller as admin.
    child.put("content", "about " + word + " here");
    assertEquals("admin", call(patch("/v1/venus/documents").contentType(MediaType.APPLICATION_JSON)
        .content(child.toJSONString())).getJSONObject("data").getString("modifyAccount"));

    // Finds the root node by id among the tree's top-level nodes, then expects the child as its
    // first child.
    JSONObject node = data(call(get("/v1/venus/documents/findTree"))).stream().map(o -> (JSONObject) o)
        .filter(o -> root.getString("id").equals(o.getString("id"))).findFirst().orElseThrow();
    assertEquals(child.getString("id"), node.getJSONArray("children").getJSONObject(0).getString("id"));
    // Two hits: the root matches through its title and the child through its patched content.
    assertEquals(2, data(call(get("/v1/venus/documents/findByKeyword").param("keyword", word))).size());

    // The export is taken before the delete, so the import below has something to restore.
    byte[] zip = bytes(get("/v1/venus/documents/export"));
    assertTrue(call(delete("/v1/venus/documents/deleteById").param("id", root.getString("id"))).getBooleanValue("success"));
    // Deleting the root also removes its child, so looking the child up by id yields no data.
    assertNull(call(get("/v1/venus/documents/findDetailsById").param("id", child.getString("id"))).get("data"));
    assertTrue(call(multipart("/v1/venus/documents/importDoc").file(new MockMultipartFile("file", "d.zip", null, zip)))
        .getBooleanValue("success"));
    // After the import the child is back with its original id and its patched content.
    assertEquals("about " + word + " here", call(get("/v1/venus/documents/findDetailsById").param("id", child.getString("id")))
        .getJSONObject("data").getString("content"));

    // refused: a document without a title, a move below its own child, an import that is no export zip
    assertFalse(call(post("/v1/venus/documents").contentType(MediaType.APPLICATION_JSON).content("{\"sort\":1}"))
        .getBooleanValue("success"));
    // A JSON round trip copies the root, so the root object itself keeps its original parentId.
    JSONObject moved = JSON.parseObject(root.toJSONString());
    // Putting the root below its own child would form a cycle, and the update is refused.
    moved.put("parentId", child.getString("id"));
    assertFalse(call(patch("/v1/venus/documents").contentType(MediaType.APPLICATION_JSON).content(moved.toJSONString()))
        .getBooleanValue("success"));
    assertFalse(call(multipart("/v1/venus/documents/importDoc").file(new MockMultipartFile("file", "x.zip", null, "no zip".getBytes())))
        .getBooleanValue("success"));
  }
}
