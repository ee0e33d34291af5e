/*
 * Checks the dictionary module through its services and its HTTP export and import routes. newDict
 * builds the common fixture: a parent category, a child category and a dict with two items, all
 * keyed by a per-run code. Against that fixture the tests cover items, updates, versions made by
 * upgrade, organization bindings, item counts and refusals. One test runs the init process for the
 * default app code and checks that reruns bring back a deleted item without doubling the others.
 * The last test exports two dicts as a zip and imports it in modes 0, 1 and 2, reading the create,
 * update and ignore counts from each run's detail.
 */
package com.torvevio.platform.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.dictionary.common.service.DictItemOrgMappingService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.local.service.init.DictionaryInitProcess;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/** Dictionary: the services other parts call, the init process, and the zip export/import routes. */
class DictionaryJobTest extends PlatformTestBase {

  @Autowired
  private DictCategoryService dictCategoryService;
  @Autowired
  private DictService dictService;
  @Autowired
  private DictItemService dictItemService;
  @Autowired
  private DictItemOrgMappingService dictItemOrgMappingService;
  @Autowired
  private OrganizationService organizationService;
  @Autowired
  private DictionaryInitProcess dictionaryInitProcess;

  /**
   * A detached item; its dictSort fixes the order findItemsByCode returns, which the tests rely on
   * when they expect red, with sort 1, first.
   */
  private static DictItemVo item(String key, String value, int sort) {
    DictItemVo item = new DictItemVo();
    item.setDictKey(key);
    item.setDictValue(value);
    item.setDictSort(sort);
    return item;
  }

  /** A category (under a parent) holding one dict with two items, all codes unique to the run. */
  private DictVo newDict(String code) {
    // The suffixes P and C give both categories codes derived from the dict code, so one code
    // yields three distinct codes per call.
    DictCategoryVo parent = new DictCategoryVo();
    parent.setCateCode(code + "P");
    parent.setCateName("parent");
    // A null parent id makes this a root category; the returned copy carries the generated id the
    // child needs.
    parent = dictCategoryService.create(parent, null);
    DictCategoryVo category = new DictCategoryVo();
    category.setCateCode(code + "C");
    category.setCateName("child");
    category = dictCategoryService.create(category, parent.getId());
    DictVo dict = new DictVo();
    dict.setDictCode(code);
    dict.setDictTitle("colour");
    dict.setValueType("string");
    // A HashSet keeps no order, so only the items' sort values decide the order they are listed
    // in.
    dict.setDictItems(Sets.newHashSet(item("red", "1", 1), item("green", "2", 2)));
    return dictService.create(dict, category.getId());
  }

  @Test
  void categoriesDictsItemsAndOrgMappings() {
    // nanoTime gives each run fresh codes, so creates are never refused as duplicates of data left
    // by earlier runs.
    String code = "d" + System.nanoTime();
    DictVo dict = newDict(code);
    DictVo details = dictService.findDetailsByDictCode(code);
    assertEquals(code + "C", details.getCategory().getCateCode());
    assertEquals(2, details.getDictItems().size());
    // The dict's details carry only the child category, so the parent is reached through
    // findDetailsById on the child.
    assertEquals(code + "P", dictCategoryService.findDetailsById(details.getCategory().getId()).getParentCategory().getCateCode());

    DictItemVo blue = dictItemService.create(code, item("blue", "3", 3));
    List<DictItemVo> items = dictItemService.findItemsByCode(code);
    // Two items from newDict plus blue make three, with red (sort 1) first.
    assertEquals(3, items.size());
    assertEquals("red", items.get(0).getDictKey());
    assertEquals("3", dictItemService.findByKeyAndDictCode(code, "blue").getDictValue());
    // disable answers with the item itself, whose status is now false.
    assertFalse(dictItemService.disable(blue.getId()).getDictItemStatus());
    assertEquals(code, dictItemService.findDetailsById(blue.getId()).getDictEntity().getDictCode());

    dict.setDictTitle("colours");
    dict.setDictItems(Sets.newHashSet(item("black", "9", 1)));
    // update replaces the dict's item set with the one given, so the count drops from 3 to only
    // black, 1.
    dictService.update(dict, details.getCategory().getId());
    assertEquals("colours", dictService.findByDictCode(code).getDictTitle());
    assertEquals(1, dictItemService.findItemsByCode(code).size());

    // a new version starts off the shelf and can be deleted; the original cannot while it is on
    DictVo copy = dictService.upgrade(code + "v2", code);
    assertFalse(copy.getDictStatus());
    dictService.delete(code + "v2");
    assertNull(dictService.findByDictCode(code + "v2"));
    assertThrows(IllegalArgumentException.class, () -> dictService.delete(code));

    // an item bound to an organization
    OrganizationVo org = new OrganizationVo();
    org.setCode("o" + code);
    org.setOrgName("dict org");
    org.setDescription("bound to a dict item");
    org.setType(1);
    org.setLevel(1);
    org.setSortIndex(1);
    org.setCreateTime(new Date());
    organizationService.create(org);
    // After the update the dict holds only black, so the first item is black.
    String itemId = dictItemService.findItemsByCode(code).get(0).getId();
    // The binding is made by organization code and item id.
    dictItemOrgMappingService.bindOrgDictItem("o" + code, itemId);
    JSONObject bound = dictItemOrgMappingService.findDetailByCode("o" + code);
    assertEquals(itemId, bound.getString("dictItemId"));
    // The mapping's dictValue holds the item's key, black, not its value 9.
    assertEquals("black", bound.getString("dictValue"));

    // refused: a duplicate item key, a duplicate dict or category code, an unknown organization (null),
    // deleting a category that holds dicts
    assertThrows(IllegalArgumentException.class, () -> dictItemService.create(code, item("black", "10", 2)));
    assertThrows(IllegalArgumentException.class, () -> newDict(code));
    assertThrows(NullPointerException.class, () -> dictItemOrgMappingService.bindOrgDictItem("none" + code, itemId));
    assertThrows(IllegalArgumentException.class, () -> dictCategoryService.deleteById(details.getCategory().getId()));
  }

  @Test
  void itemCountFollowsSavedAndDeletedItems() {
    // Starts from newDict's two items plus blue, three in all.
    String code = "n" + System.nanoTime();
    newDict(code);
    dictItemService.create(code, item("blue", "3", 3));
    // The count after save is 2, not 5, so save sets the dict's items to the given set rather than
    // adding to the three.
    Set<DictItemVo> saved = dictItemService.save(code, Sets.newHashSet(item("black", "9", 1), item("white", "8", 2)));
    assertEquals(2, dictService.findByDictCode(code).getItemNum());
    // Deletes one of the two saved items, whichever the HashSet yields first; the count must
    // follow down to 1.
    dictItemService.deleteByIds(Sets.newHashSet(saved.iterator().next().getId()));
    DictVo details = dictService.findDetailsByDictCode(code);
    assertEquals(1, details.getItemNum());
    assertEquals(code + "C", details.getCategory().getCateCode());
    // an update without items keeps them and their count
    details.setDictItems(null);
    // Unlike the non-null set in the first test, which replaced the items, a null set here leaves
    // the remaining item in place.
    dictService.update(details, details.getCategory().getId());
    assertEquals(1, dictService.findByDictCode(code).getItemNum());
  }

  @Test
  void initProcessReadsDictsJson() {
    // Running the init for the default app must yield the initTestGender dict with two items and
    // the initTestCategory category.
    dictionaryInitProcess.initForAppCode("default");
    List<DictItemVo> items = dictItemService.findItemsByCode("initTestGender");
    assertEquals(2, items.size());
    assertNotNull(dictCategoryService.findByCode("initTestCategory"));

    // a second run adds only the items that went missing
    dictItemService.deleteByIds(Sets.newHashSet(items.get(1).getId()));
    // Two runs in a row: the first puts the deleted item back, the second must add nothing, so the
    // count stays at 2 instead of growing.
    dictionaryInitProcess.initForAppCode("default");
    dictionaryInitProcess.initForAppCode("default");
    assertEquals(2, dictItemService.findItemsByCode("initTestGender").size());
  }

  @Test
  void exportZipAndImportInEachMode() throws Exception {
    // A per-run code keeps the created, copied and imported dicts apart from other runs.
    String code = "e" + System.nanoTime();
    DictVo dict = newDict(code);
    // The copy gives the export two dicts, so each import below counts two dicts in total.
    DictVo copy = dictService.upgrade(code + "v2", code);
    // The raw response bytes are read, because the answer is the zip itself and not JSON.
    byte[] zip = mockMvc.perform(asAdmin(get("/v1/nebula/dictExport/exportDict").param("dictIds", dict.getId(), copy.getId())))
        .andReturn().getResponse().getContentAsByteArray();
    // Every zip file begins with the letters PK, so its first byte is P.
    assertEquals('P', (char) zip[0]);
    // The export is recorded, and its datas field lists the exported dict ids.
    assertTrue(call(get("/v1/nebula/dictExport/findAll")).getJSONArray("data").stream()
        .anyMatch(o -> String.valueOf(((JSONObject) o).getString("datas")).contains(dict.getId())));

    // the copy is gone and the original changed: mode 0 creates the copy and skips the original,
    // mode 2 puts the original's title back, mode 1 leaves both as they are
    dictService.delete(code + "v2");
    DictVo changed = dictService.findByDictCode(code);
    changed.setDictTitle("changed");
    dictService.update(changed, dictService.findDetailsByDictCode(code).getCategory().getId());
    // Mode 0: the copy no longer exists, so it is created (createCount 1), while the existing
    // original is ignored (ignoreCount 1) and keeps the title "changed".
    JSONObject skip = execute(upload(zip), 0);
    assertEquals(1, skip.getIntValue("createCount"));
    assertEquals(1, skip.getIntValue("ignoreCount"));
    assertEquals(2, dictItemService.findItemsByCode(code + "v2").size());
    assertEquals("changed", dictService.findByDictCode(code).getDictTitle());
    // Mode 2 updates both dicts, which both exist by now (updateCount 2), and the original's title
    // returns to colour from the zip.
    JSONObject update = execute(upload(zip), 2);
    assertEquals(2, update.getIntValue("updateCount"));
    assertEquals("colour", dictService.findByDictCode(code).getDictTitle());
    // Mode 1 leaves both existing dicts untouched: ignoreCount 2.
    assertEquals(2, execute(upload(zip), 1).getIntValue("ignoreCount"));

    // A fresh upload gives an import that has not run yet, for checking the executed flag and then
    // a second run.
    String id = upload(zip);
    execute(id, 0);
    assertEquals(Boolean.TRUE, call(get("/v1/nebula/dictImport/findDetailsById").param("id", id)).getJSONObject("data").getBoolean("executed"));
    assertTrue(call(get("/v1/nebula/dictImport/findAll")).getJSONArray("data").stream()
        .anyMatch(o -> id.equals(((JSONObject) o).getString("id"))));

    // refused: running an import twice, an unknown mode, a file that is no zip
    assertFalse(call(post("/v1/nebula/dictImport/execute").param("id", id)).getBooleanValue("success"));
    // Mode 7 is tried on a fresh upload, so this refusal cannot come from the import having run
    // already.
    assertFalse(call(post("/v1/nebula/dictImport/execute").param("id", upload(zip)).param("mode", "7")).getBooleanValue("success"));
    // upload() asserts that the bytes were accepted, so only the execute refuses them, on their
    // content.
    assertFalse(call(post("/v1/nebula/dictImport/execute").param("id", upload("not a zip".getBytes()))).getBooleanValue("success"));
  }

  /**
   * Sends the bytes as dicts.zip, requires the route to accept them and returns the id of the
   * import record.
   */
  private String upload(byte[] zip) throws Exception {
    JSONObject answer = call(multipart("/v1/nebula/dictImport/upload").file(new MockMultipartFile("file", "dicts.zip", null, zip)));
    assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
    return answer.getJSONObject("data").getString("id");
  }

  /**
   * Runs an uploaded import in the given mode, requires success and executeResult 1, and returns
   * the detail holding the create, update and ignore counts.
   */
  private JSONObject execute(String id, int mode) throws Exception {
    JSONObject answer = call(post("/v1/nebula/dictImport/execute").param("id", id).param("mode", String.valueOf(mode)));
    assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
    assertEquals(1, answer.getJSONObject("data").getIntValue("executeResult"), answer.toJSONString());
    return answer.getJSONObject("data").getJSONObject("detail");
  }
}
