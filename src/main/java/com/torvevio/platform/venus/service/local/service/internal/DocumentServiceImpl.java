/*
 * Keeps a tree of documents in Elasticsearch where each node stores only its parent id. Create and
 * update validate input and the parent link, with update also refusing moves that would put a node
 * under itself; delete removes a node with its whole subtree. findTree loads every node and links
 * them in memory, while export and importDoc move all nodes, with content, through a zip holding
 * one JSON array, import overwriting by id. update and deleteById share the full-map load and the
 * subtree walk.
 */
package com.torvevio.platform.venus.service.local.service.internal;

import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.venus.common.service.document.DocumentService;
import com.torvevio.platform.venus.common.vo.DocumentVo;
import com.torvevio.platform.venus.service.local.elasticsearch.repository.DocumentEsRepository;
import com.torvevio.platform.venus.service.local.entity.DocumentEntity;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import com.google.common.collect.Lists;

/**
 * 文档服务的本地实现：文档节点保存在Elasticsearch中（只记录父节点id），树形结构在查询时组装。
 * 导出文件为zip，其中的documents.json是全部文档节点（含内容）的JSON数组；导入时按id覆盖或新增
 */
@Service("DocumentServiceImpl")
public class DocumentServiceImpl implements DocumentService {
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentServiceImpl.class);

  /** 导出zip中的文档数据文件名 */
  private static final String EXPORT_ENTRY = "documents.json";

  /**
   * Orders nodes by sort ascending with null sorts last, ties broken by title; sorts 2, 1 and null
   * with titles B, A, C give A, B, C.
   */
  private static final Comparator<DocumentEntity> SORT_COMPARATOR = Comparator
      .comparing(DocumentEntity::getSort, Comparator.nullsLast(Comparator.naturalOrder()))
      .thenComparing(DocumentEntity::getTitle, Comparator.nullsLast(Comparator.naturalOrder()));

  @Autowired
  private DocumentEsRepository documentEsRepository;

  @Override
  public DocumentVo create(DocumentVo documentVo, Principal principal) {
    Validate.notNull(documentVo, "文档对象必须传入，请检查!!");
    String account = this.validateAccount(principal);
    this.validateBase(documentVo);
    // The id is always generated here, so a caller cannot pick or overwrite one.
    Validate.isTrue(StringUtils.isBlank(documentVo.getId()), "新建文档时不能传入id，请检查!!");
    if (StringUtils.isNotBlank(documentVo.getParentId())) {
      // A blank parent skips this check and the node becomes a root.
      Validate.isTrue(documentEsRepository.existsById(documentVo.getParentId()), "父级文档不存在，请检查!!");
    }
    DocumentEntity entity = new DocumentEntity();
    entity.setId(UUID.randomUUID().toString());
    entity.setTitle(documentVo.getTitle());
    entity.setSort(documentVo.getSort());
    entity.setParentId(StringUtils.trimToNull(documentVo.getParentId()));
    entity.setContent(documentVo.getContent());
    // One timestamp serves as both create and modify time, so a new node shows them equal.
    Date now = new Date();
    entity.setCreateAccount(account);
    entity.setCreateTime(now);
    entity.setModifyAccount(account);
    entity.setModifyTime(now);
    documentEsRepository.save(entity);
    return this.toVo(entity, true);
  }

  @Override
  public DocumentVo update(DocumentVo documentVo, Principal principal) {
    Validate.notNull(documentVo, "文档对象必须传入，请检查!!");
    String account = this.validateAccount(principal);
    Validate.notBlank(documentVo.getId(), "修改文档时必须传入id，请检查!!");
    this.validateBase(documentVo);
    DocumentEntity entity = documentEsRepository.findById(documentVo.getId()).orElse(null);
    Validate.notNull(entity, "没有找到需要修改的文档，请检查!!");
    // Trimmed here so a blank parent id moves the node to the root.
    String parentId = StringUtils.trimToNull(documentVo.getParentId());
    if (parentId != null) {
      Validate.isTrue(!parentId.equals(entity.getId()), "文档不能作为自己的父级文档，请检查!!");
      // Loads every document, since the descendant check below needs the whole parent map.
      Map<String, DocumentEntity> all = this.findAllMap();
      Validate.isTrue(all.containsKey(parentId), "父级文档不存在，请检查!!");
      // The new parent may not sit below this document, or the subtree would leave the tree.
      Validate.isTrue(!this.findSubTreeIds(entity.getId(), all).contains(parentId), "不能将文档移动到它自己的下级文档中，请检查!!");
    }
    entity.setTitle(documentVo.getTitle());
    entity.setSort(documentVo.getSort());
    // Set only after all checks pass; a null here makes the node a root.
    entity.setParentId(parentId);
    // Content left out of the request keeps the stored content.
    if (documentVo.getContent() != null) {
      entity.setContent(documentVo.getContent());
    }
    entity.setModifyAccount(account);
    entity.setModifyTime(new Date());
    documentEsRepository.save(entity);
    return this.toVo(entity, true);
  }

  @Override
  public void deleteById(String id) {
    Validate.notBlank(id, "id必须传入，请检查!!");
    // Every document is loaded to find descendants; the requested id must be among them.
    Map<String, DocumentEntity> all = this.findAllMap();
    Validate.isTrue(all.containsKey(id), "没有找到需要删除的文档，请检查!!");
    List<String> ids = this.findSubTreeIds(id, all);
    // The node and all its descendants go in one call, so no child is left pointing at a deleted
    // parent.
    documentEsRepository.deleteAllById(ids);
  }

  @Override
  public DocumentVo findDetailsById(String id) {
    // Blank ids and missing documents both return null rather than throw.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    DocumentEntity entity = documentEsRepository.findById(id).orElse(null);
    return entity == null ? null : this.toVo(entity, true);
  }

  @Override
  public Set<DocumentVo> findTree() {
    List<DocumentEntity> all = Lists.newArrayList(documentEsRepository.findAll());
    // Sorting once up front lets the insertion-ordered sets below keep sibling order.
    all.sort(SORT_COMPARATOR);
    Map<String, DocumentVo> vos = new HashMap<>();
    for (DocumentEntity entity : all) {
      // Tree nodes leave the content out; findDetailsById reads it.
      DocumentVo vo = this.toVo(entity, false);
      // Every node gets an empty set, so leaves have empty children, not null.
      vo.setChildren(new LinkedHashSet<>());
      vos.put(entity.getId(), vo);
    }
    Set<DocumentVo> roots = new LinkedHashSet<>();
    // A second pass is needed because a child may sort before its parent, whose node must already
    // exist; with root A at sort 2 and its child B at sort 1, B comes first in the list yet still
    // lands under A.
    for (DocumentEntity entity : all) {
      DocumentVo vo = vos.get(entity.getId());
      DocumentVo parent = entity.getParentId() == null ? null : vos.get(entity.getParentId());
      // A node whose parent is gone is shown at the root rather than lost.
      if (parent == null) {
        roots.add(vo);
      } else {
        parent.getChildren().add(vo);
      }
    }
    return roots;
  }

  @Override
  public List<DocumentVo> findByKeyword(String keyword) {
    // A blank keyword returns an empty list without querying.
    if (StringUtils.isBlank(keyword)) {
      return Lists.newArrayList();
    }
    List<DocumentEntity> entities = documentEsRepository.findByKeyword(keyword.trim());
    return entities.stream().map(entity -> this.toVo(entity, true)).collect(Collectors.toList());
  }

  @Override
  public byte[] export() {
    List<DocumentEntity> all = Lists.newArrayList(documentEsRepository.findAll());
    all.sort(SORT_COMPARATOR);
    // Exports full nodes with content, in the same sort-then-title order as the tree.
    List<DocumentVo> vos = all.stream().map(entity -> this.toVo(entity, true)).collect(Collectors.toList());
    String json = JsonUtils.obj2JsonString(vos);
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      // The zip stream is closed before toByteArray so its trailing directory is written into the
      // buffer.
      try (ZipOutputStream zos = new ZipOutputStream(bos)) {
        ZipFileUtils.writeZipFile(zos, EXPORT_ENTRY, json.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
      }
      return bos.toByteArray();
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      // IO failures are logged and then surface as IllegalArgumentException carrying the cause
      // message.
      throw new IllegalArgumentException(String.format("导出文档失败：%s", e.getMessage()));
    }
  }

  @Override
  public void importDoc(MultipartFile file) {
    Validate.notNull(file, "上传的文件不能为空");
    Validate.isTrue(!file.isEmpty(), "上传的文件不能为空");
    String json = null;
    try (InputStream is = file.getInputStream(); ZipInputStream zis = new ZipInputStream(is)) {
      ZipEntry entry;
      // Entries other than documents.json are skipped, and reading stops at the first one found.
      while ((entry = zis.getNextEntry()) != null) {
        if (EXPORT_ENTRY.equals(entry.getName())) {
          json = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
          break;
        }
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(String.format("读取导入文件失败：%s", e.getMessage()));
    }
    // json stays null when no entry had the export name.
    Validate.notNull(json, "导入文件不是文档导出的zip文件（缺少%s），请检查!!", EXPORT_ENTRY);
    List<DocumentVo> vos = JsonUtils.json2Obj(json, new TypeReference<List<DocumentVo>>() {});
    Validate.notNull(vos, "导入文件中的文档数据格式错误，请检查!!");
    List<DocumentEntity> entities = new LinkedList<>();
    // Every record is checked before anything is saved, so one bad record aborts the whole import
    // with nothing written.
    for (DocumentVo vo : vos) {
      Validate.notBlank(vo.getId(), "导入的文档缺少id，请检查!!");
      this.validateBase(vo);
      DocumentEntity entity = new DocumentEntity();
      entity.setId(vo.getId());
      entity.setTitle(vo.getTitle());
      entity.setSort(vo.getSort());
      // Parent ids are not checked against existing documents; a missing parent makes findTree
      // show the node at the root.
      entity.setParentId(StringUtils.trimToNull(vo.getParentId()));
      entity.setContent(vo.getContent());
      // Audit fields come from the file as they are, not from the importing user.
      entity.setCreateAccount(vo.getCreateAccount());
      entity.setCreateTime(vo.getCreateTime());
      entity.setModifyAccount(vo.getModifyAccount());
      entity.setModifyTime(vo.getModifyTime());
      entities.add(entity);
    }
    if (!entities.isEmpty()) {
      // Records with existing ids replace those documents; new ids are added.
      documentEsRepository.saveAll(entities);
    }
  }

  /**
   * Returns the Principal name; a null principal and a blank name fail with the same message.
   */
  private String validateAccount(Principal principal) {
    Validate.notNull(principal, "文档提交人必须传入，请检查!!");
    String account = principal.getName();
    Validate.notBlank(account, "文档提交人必须传入，请检查!!");
    return account;
  }

  /**
   * Title must be non-blank and sort non-null for create, update and import alike.
   */
  private void validateBase(DocumentVo documentVo) {
    Validate.notBlank(documentVo.getTitle(), "文档标题必须传入，请检查!!");
    Validate.notNull(documentVo.getSort(), "文档排序必须传入，请检查!!");
  }

  /**
   * Reads every document into a map keyed by id, for parent lookups and subtree walks.
   */
  private Map<String, DocumentEntity> findAllMap() {
    Map<String, DocumentEntity> all = new HashMap<>();
    for (DocumentEntity entity : documentEsRepository.findAll()) {
      all.put(entity.getId(), entity);
    }
    return all;
  }

  /**
   * 指定文档以及它的全部下级文档的id
   */
  private List<String> findSubTreeIds(String id, Map<String, DocumentEntity> all) {
    // Builds the parent-to-children lists once; roots appear only as keys, since they have no
    // parent.
    Map<String, List<String>> childrenMap = new HashMap<>();
    for (DocumentEntity entity : all.values()) {
      if (entity.getParentId() != null) {
        childrenMap.computeIfAbsent(entity.getParentId(), key -> new LinkedList<>()).add(entity.getId());
      }
    }
    List<String> ids = new ArrayList<>();
    LinkedList<String> pending = new LinkedList<>();
    pending.add(id);
    // Breadth-first walk from id, which always comes first; for A with child B and grandchild C
    // the result is [A, B, C].
    while (!pending.isEmpty()) {
      String current = pending.poll();
      // Skipping ids already collected stops the walk from looping if parent links ever form a
      // cycle.
      if (ids.contains(current)) {
        continue;
      }
      ids.add(current);
      pending.addAll(childrenMap.getOrDefault(current, new LinkedList<>()));
    }
    return ids;
  }

  /**
   * withContent false leaves content null, which is how findTree builds its nodes.
   */
  private DocumentVo toVo(DocumentEntity entity, boolean withContent) {
    DocumentVo vo = new DocumentVo();
    vo.setId(entity.getId());
    vo.setTitle(entity.getTitle());
    vo.setSort(entity.getSort());
    vo.setParentId(entity.getParentId());
    if (withContent) {
      vo.setContent(entity.getContent());
    }
    vo.setCreateAccount(entity.getCreateAccount());
    vo.setCreateTime(entity.getCreateTime());
    vo.setModifyAccount(entity.getModifyAccount());
    vo.setModifyTime(entity.getModifyTime());
    return vo;
  }
}
