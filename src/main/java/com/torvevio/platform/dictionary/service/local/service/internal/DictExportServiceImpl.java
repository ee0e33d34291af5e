/*
 * Builds an in-memory zip of dictionaries and their categories for migration, and records each
 * export. exportDict loads either the requested dictionaries, after checking that every ID is
 * stored, or all of them. It gathers their categories and orders them so that each parent comes
 * before its children. It then serializes the category list followed by the dictionaries into one
 * zip entry. Once the archive is finished, it writes an export record through the public save,
 * fetched from the application context. That save stamps the current account and time, and findAll
 * lists the records newest first.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.dictionary.common.service.DictExportService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.common.vo.DictExportVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.local.entity.DictExportEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictExportRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 辅助字典导出信息 服务实现类
 * </p>
 *
 */
@Service("DictExportServiceImpl")
public class DictExportServiceImpl implements DictExportService {

  @Value("${venus.fileRoot}")
  private String fileRoot;

  @Autowired
  private DictService dictService;
  @Autowired
  private NebulaToolkitService nebulaToolkitService;
  @Autowired
  private DictCategoryService dictCategoryService;
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private DictExportRepository dictExportRepository;

  /**
   * Stamps the creator, the create and modify accounts, and two separately built timestamps. It
   * persists a copied entity and writes the generated ID back onto the same VO instance it
   * returns.
   */
  @Override
  @Transactional
  public DictExportVo save(DictExportVo export) {
    String account = this.findOpAccount();
    export.setCreateTime(new Date());
    export.setCreateAccount(account);
    export.setCreator(account);
    export.setModifyAccount(account);
    export.setModifyTime(new Date());
    DictExportEntity dictExportEntity = nebulaToolkitService.copyObjectByWhiteList(export,
            DictExportEntity.class, HashSet.class, ArrayList.class);
    dictExportRepository.save(dictExportEntity);
    // The ID exists only after the repository save, so it must be copied back from the entity
    // rather than read earlier.
    export.setId(dictExportEntity.getId());
    return export;
  }

  @Override
  public List<DictExportVo> findAll() {
    // Newest export first; an empty table yields a new empty mutable list, never null.
    List<DictExportEntity> exports = dictExportRepository
            .findAll(Sort.by(Sort.Order.desc("createTime")));
    if (CollectionUtils.isEmpty(exports)) {
      return Lists.newArrayList();
    }
    Collection<DictExportVo> exportVos = nebulaToolkitService.copyCollectionByWhiteList(exports,
            DictExportEntity.class, DictExportVo.class, HashSet.class, ArrayList.class,
            "createUser");
    return Lists.newArrayList(exportVos);
  }

  @Override
  public byte[] exportDict(String[] dictIds) {
    //1、通过ID，查询所有数据
    List<DictVo> dicts;
    // 1.1、如果有ID字符串信息，则导出指定的编码规则，否则导出全部
    if (dictIds != null && dictIds.length != 0) {
      // Unknown IDs make the stored count smaller than the array length, which throws
      // IllegalArgumentException before any data is read. For example, three IDs with only two
      // stored fail here.
      int count = dictService.countByIds(dictIds);
      Validate.isTrue(count == dictIds.length, "指定导出的编码规则信息与数据库存储的信息不符，请检查");
      // 1.2、查出对应ID的编码规则信息
      Set<DictVo> detailsByIds = dictService.findDetailsByIds(dictIds);
      // The set is turned into a list, so dictionary order follows the set's iteration order, not
      // the order of dictIds.
      dicts = Lists.newArrayList(detailsByIds);
    } else {
      dicts = dictService.findAll();
    }
    // 2、如果查询出的结构是空，表示没有源数据，则根据规则，返回空的byte数组即可
    if (CollectionUtils.isEmpty(dicts)) {
      // With nothing to export, no archive is built and no export record is written.
      return new byte[0];
    }
    //3、装载目录信息
    // 4.1、获取到采集到的叶子节点集合信息
    Set<DictCategoryVo> leafCategorySet = Sets.newHashSet();
    // The set removes repeats only as far as DictCategoryVo equality allows; the containsCategory
    // check below still catches repeats by ID.
    for (DictVo dictVo : dicts) {
      leafCategorySet.add(dictVo.getCategory());
    }
    // 4.2、对集合信息进行复制处理，避免直接操作Entity对象
    Collection<DictCategoryVo> leafCategories = nebulaToolkitService
            .copyCollectionByWhiteList(leafCategorySet, DictCategoryVo.class, DictCategoryVo.class,
                    HashSet.class, ArrayList.class);
    // 4.3、声明最终排序之后的目录信息
    LinkedList<DictCategoryVo> orderedCategories = Lists.newLinkedList();
    // 4.4、遍历叶子节点集合信息，为每一个节点处理其父节点集合，然后把结果情况添加在最后结果集合中
    for (DictCategoryVo leafDictCategoryItem : leafCategories) {
      // 4.4.1、声明当前循环中的目录集合信息，循环中定义，循环结束后回收
      LinkedList<DictCategoryVo> categoryStack = Lists.newLinkedList();
      String leafId = leafDictCategoryItem.getId();
      // A category already in the result, added as an earlier leaf or as someone's ancestor, is
      // skipped so it is not emitted twice.
      if (containsCategory(orderedCategories, leafId)) {
        continue;
      }
      // Details are reloaded by ID so the copy keeps parentCategory, which the upward walk below
      // needs.
      DictCategoryVo current = dictCategoryService.findDetailsById(leafId);
      DictCategoryVo currentEntity = nebulaToolkitService.copyObjectByWhiteList(current,
              DictCategoryVo.class, HashSet.class, ArrayList.class, "parentCategory");
      // 4.4.2、因为是从叶子节点向上查找父节点，因此，这里从头部添加当前父节点
      categoryStack.addFirst(currentEntity);
      // 4.4.3、获取当前节点的父亲节点开始查找
      DictCategoryVo parentDictCategory = currentEntity.getParentCategory();
      // 4.4.4、如果没有父节点，证明当前节点是根节点，直接加入结果并处理下一个节点
      if (parentDictCategory == null) {
        // A root category has no ancestors to place first, so it is appended by itself.
        orderedCategories.addAll(categoryStack);
        continue;
      }
      // 4.4.5、逐级向上查找尚未出现在排序好的数据中的父亲节点，直到已出现的节点或根节点，并依次从头部添加
      while (parentDictCategory != null
              && !containsCategory(orderedCategories, parentDictCategory.getId())) {
        // Walks upward, pushing each missing ancestor to the front until it reaches a root or an
        // ancestor already ordered. Example: for leaf C under B under root A with nothing ordered,
        // the stack grows [C], [B,C], [A,B,C] and is appended. A later leaf D under B stops at B
        // and appends only [D], giving A,B,C,D.
        String parentId = parentDictCategory.getId();
        DictCategoryVo parentCategoryDetail = dictCategoryService.findDetailsById(
                parentId);
        // Each parent is reloaded and copied with its own parentCategory so that the next step of
        // the walk can continue from it.
        parentDictCategory = nebulaToolkitService.copyObjectByWhiteList(parentCategoryDetail,
                DictCategoryVo.class, HashSet.class, ArrayList.class,
                "parentCategory");
        categoryStack.addFirst(parentDictCategory);
        parentDictCategory = parentDictCategory.getParentCategory();
      }
      // 添加
      orderedCategories.addAll(categoryStack);
    }
    // 5、复制字典信息集合
    Collection<DictVo> allDicts = nebulaToolkitService.copyCollectionByWhiteList(dicts,
            DictVo.class, DictVo.class, HashSet.class, ArrayList.class,
            "category", "dictItems");
    // 以下开始导出
    try (
            // 第一输出流
            // 准备写入的缓冲流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 准备写成压缩文件的缓冲流
            ZipOutputStream zos = new ZipOutputStream(baos);
    ) {
      //第二输出流
      // 声明第二个缓冲流
      try (
              ByteArrayOutputStream objectBaos = new ByteArrayOutputStream();
              // 准备写入目录数据的序列化缓冲流
              ObjectOutputStream objectOutputStream = new ObjectOutputStream(objectBaos);
      ) {
        //分两次写入对象数据集，先是目录信息，再写字典信息
        objectOutputStream.writeObject(orderedCategories);
        // Categories are written first and dictionaries second; a reader must consume the two
        // objects in the same order.
        objectOutputStream.writeObject(allDicts);
        // The serialized pair becomes the single zip entry named "dict.in".
        ZipFileUtils.writeZipFile(zos, "dict.in", objectBaos.toByteArray());
      }
      // finish writes the zip trailer so baos holds a complete archive. Only after that is the
      // export record saved, with the IDs joined by commas; for a full export dictIds is null and
      // the joined value is null.
      zos.finish();
      // 添加导出日志
      save(MigrateDataTypeEnum.DICT.getType(), StringUtils.join(dictIds, ","));
      return baos.toByteArray();
    } catch (IOException e) {
      // I/O failures surface as IllegalArgumentException carrying only the message; the original
      // exception is not attached as the cause.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * 数据导出之后，在导出记录那里保留一条记录，该方法用于添加导出记录
   *
   * @param dataType 此次导出的数据类型编码
   * @param datas    此次导出的数据信息，如果更加具体可以传递编码规则ID等
   * @return 返回导出信息实体
   */
  private DictExportEntity save(Integer dataType,
                                String datas) {
    Validate.notNull(dataType, "数据类型不能为空");
    DictExportEntity export = new DictExportEntity();
    export.setDatas(datas);
    // The bean is looked up instead of calling save directly so that the call passes through the
    // Spring proxy, where the @Transactional of the public save applies.
    DictExportService dictExportService = applicationContext
            .getBean(DictExportService.class);
    DictExportVo dictExportVo = nebulaToolkitService
            .copyObjectByWhiteList(export,
                    DictExportVo.class, HashSet.class, ArrayList.class);
    DictExportVo savedVo = dictExportService.save(dictExportVo);
    // The saved VO supplies the generated ID, which is copied onto the locally built entity that
    // is returned.
    export.setId(savedVo.getId());
    return export;
  }

  /**
   * Linear scan comparing IDs with StringUtils.equals, which treats two null IDs as equal.
   */
  private boolean containsCategory(List<DictCategoryVo> categories, String categoryId) {
    return categories.stream()
            .anyMatch(item -> StringUtils.equals(item.getId(), categoryId));
  }

  /**
   * Falls back to the account "admin" when there is no security context or no authentication.
   */
  private String findOpAccount() {
    SecurityContext securityContext = SecurityContextHolder.getContext();
    if (securityContext == null) {
      return "admin";
    }
    Authentication authentication = securityContext.getAuthentication();
    if (authentication == null) {
      return "admin";
    }
    return authentication.getName();
  }
}
