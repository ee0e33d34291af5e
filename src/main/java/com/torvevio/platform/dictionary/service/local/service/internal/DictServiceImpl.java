/*
 * Manages dictionaries, each with a code, title, value type, category and a set of key/value
 * items, and migrates them between systems. Reads load DictEntity rows from DictRepository and
 * copy them into DictVo objects through NebulaToolkitService, naming the nested relations
 * (category, dictItems) to include. Writes validate the input, set status, item count and
 * timestamps, save the dict with saveAndFlush, then hand its items to DictItemService keyed by
 * dict code. Status follows a cycle: create activates a dict, upgrade copies it under a new code
 * as inactive, onshelf reactivates it, and delete accepts only inactive dicts. Import reads
 * serialized categories and dicts from a zip and creates, updates or skips each dict according to
 * the execute mode.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.local.entity.DictCategoryEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictItemEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictItemRepository;
import com.torvevio.platform.dictionary.service.local.repository.DictRepository;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("dictServiceImpl")
public class DictServiceImpl implements DictService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictServiceImpl.class);

    private static final String ERROR_CODE_MESS = "";
    private static final String ERROR_MESS = "";

    /**
     * Package prefixes that every class read from import data must start with; isImportableClass
     * checks them. Each entry ends with a dot, so a class in a package such as "java.langx" does
     * not match "java.lang.".
     */
    private static final String[] IMPORTABLE_PACKAGES = {"com.torvevio.platform.", "java.lang.", "java.util.", "java.math.", "java.time.", "java.sql."};

    @Autowired
    private DictRepository dictRepository;
    @Autowired
    private DictItemRepository dictItemRepository;
    @Autowired
    private DictCategoryService dictCategoryService;
    @Autowired
    private DictItemService dictItemService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Passes no relation whitelist, so category and items are not requested; the copied collection
     * is rewrapped in a new ArrayList so callers always receive a List.
     */
    @Override
    public List<DictVo> findAll() {
        List<DictEntity> dictEntities = dictRepository.findAll();
        Collection<DictVo> dictVos = nebulaToolkitService.copyCollectionByWhiteList(dictEntities, DictEntity.class, DictVo.class, LinkedHashSet.class, ArrayList.class);
        return new ArrayList<>(dictVos);
    }

    @Override
    public List<DictVo> findByStatus(Boolean dictStatus) {
        List<DictEntity> dictEntities = dictRepository.findByDictStatus(dictStatus);
        Collection<DictVo> dictVos = nebulaToolkitService.copyCollectionByWhiteList(dictEntities, DictEntity.class, DictVo.class, LinkedHashSet.class, ArrayList.class);
        return new ArrayList<>(dictVos);
    }

    @Override
    public Page<DictVo> findByConditions(String dictCode, String dictTitle, String dictType, Boolean dictStatus, Pageable pageable) {
        Map<String,Object> conditions = new HashMap<>();
        if(StringUtils.isNotBlank(dictCode)){
            conditions.put("dictCode" , dictCode);
        }
        if(StringUtils.isNotBlank(dictTitle)){
            conditions.put("dictTitle" , dictTitle);
        }
        if(StringUtils.isNotBlank(dictType)){
            conditions.put("dictType" , dictType);
        }
        if(dictStatus != null){
            conditions.put("dictStatus" , dictStatus);
        }
        // With no pageable given, the first page of 50 rows is returned.
        if(pageable == null){
            pageable = PageRequest.of(0 , 50);
        }
        Page<DictEntity> page = dictRepository.queryPage(pageable , conditions);
        Collection<DictVo> dictVos = nebulaToolkitService.copyCollectionByWhiteList(page.getContent(), DictEntity.class, DictVo.class, LinkedHashSet.class, ArrayList.class);
        // The page is rebuilt around the copied content while keeping the original pageable and
        // total count, so page numbers and totals stay those of the query.
        return new PageImpl(new ArrayList(dictVos) , page.getPageable() , page.getTotalElements());
    }

    @Override
    public DictVo findDetailsByCodeAndStatus(String dictCode, Boolean showStatus) {
        // A blank code or no matching row yields null rather than an exception; a match is copied
        // with its category and items.
        if (StringUtils.isBlank(dictCode)) {
            return null;
        }

        DictEntity entity = dictRepository.findDetailsByCodeAndStatus(dictCode, showStatus);
        if (entity == null) {
            return null;
        }

        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, HashSet.class, ArrayList.class,
                new String[]{"category", "dictItems"});
    }

    @Override
    public Set<DictVo> findDetailsByIds(String[] dictIds) {
        // Null or empty ids give a new empty mutable set without touching the repository;
        // otherwise the LinkedHashSet keeps the order in which the copier returns the results.
        if (dictIds == null || dictIds.length == 0) {
            return Sets.newHashSet();
        }

        Set<DictEntity> dictEntities = dictRepository.findDetailsByIds(dictIds);
        Collection<DictVo> dictVos = nebulaToolkitService.copyCollectionByWhiteList(dictEntities, DictEntity.class, DictVo.class, LinkedHashSet.class, ArrayList.class,
                new String[]{"category", "dictItems"});
        return Sets.newLinkedHashSet(dictVos);
    }

    @Override
    public int countByIds(String[] ids) {
        // Null or empty ids short-circuit to 0 without a query.
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return dictRepository.countByIds(ids);
    }

    @Override
    @Transactional
    public DictVo create(DictVo dictVo, String categoryId) {
        // validEntity already checks that the category exists; the second lookup fetches it for
        // copying onto the entity.
        this.validEntity(dictVo, categoryId);
        DictCategoryVo categoryVo = dictCategoryService.findById(categoryId);

        DictEntity existDict = dictRepository.findByDictCode(dictVo.getDictCode());
        // A dict with the same code must not exist yet; a duplicate fails here with
        // IllegalArgumentException before anything is written.
        Validate.isTrue(null == existDict, ERROR_CODE_MESS + ERROR_MESS);

        DictEntity dictEntity = nebulaToolkitService.copyObjectByWhiteList(dictVo, DictEntity.class, HashSet.class, ArrayList.class);
        // A new dict always starts active with an item count of 0, whatever items the caller
        // passed in.
        dictEntity.setItemNum(0);
        dictEntity.setDictStatus(true);
        DictCategoryEntity categoryEntity = nebulaToolkitService.copyObjectByWhiteList(categoryVo, DictCategoryEntity.class, HashSet.class, ArrayList.class);
        dictEntity.setCategory(categoryEntity);
        dictEntity.setCreateTime(new Date());
        dictEntity.setModifyTime(new Date());
        DictEntity dict = dictRepository.saveAndFlush(dictEntity);

        // Items are saved only after the dict has been flushed, keyed by its code, so they can be
        // attached to the stored row.
        dictItemService.save(dictEntity.getDictCode(), dictVo.getDictItems());

        return nebulaToolkitService.copyObjectByWhiteList(dict, DictVo.class, HashSet.class, ArrayList.class,
                new String[]{"dictItems"});
    }

    /**
     * Same steps as create, but the category is found by code instead of id and validEntity is not
     * run, so only dictVo and categoryCode are checked up front.
     */
    public DictVo createByCode(DictVo dictVo, String categoryCode) {
        Validate.notNull(dictVo, "字典信息不能为空");
        Validate.notBlank(categoryCode, "字典分类编号不能为空");
        DictCategoryVo categoryVo = dictCategoryService.findByCode(categoryCode);
        DictEntity existDict = dictRepository.findByDictCode(dictVo.getDictCode());
        Validate.isTrue(null == existDict, "字典编码已存在");

        DictEntity dictEntity = nebulaToolkitService.copyObjectByWhiteList(dictVo, DictEntity.class, HashSet.class, ArrayList.class);
        dictEntity.setItemNum(0);
        dictEntity.setDictStatus(true);
        DictCategoryEntity categoryEntity = nebulaToolkitService.copyObjectByWhiteList(categoryVo, DictCategoryEntity.class, HashSet.class, ArrayList.class);
        dictEntity.setCategory(categoryEntity);
        dictEntity.setCreateTime(new Date());
        dictEntity.setModifyTime(new Date());
        DictEntity dict = dictRepository.saveAndFlush(dictEntity);
        dictItemService.save(dictEntity.getDictCode(), dictVo.getDictItems());
        return nebulaToolkitService.copyObjectByWhiteList(dict, DictVo.class, HashSet.class, ArrayList.class,
                new String[]{"dictItems"});
    }

    @Override
    @Transactional
    public DictVo update(DictVo dictVo, String categoryId) {
        this.validEntity(dictVo, categoryId);
        DictCategoryVo categoryVo = dictCategoryService.findById(categoryId);

        // The target is located by id, and its stored code must equal the supplied one, so update
        // can never change a dict's code.
        Validate.notBlank(dictVo.getId(), ERROR_CODE_MESS + ERROR_MESS);
        DictEntity existDict = dictRepository.findById(dictVo.getId()).orElse(null);
        Validate.notNull(existDict, ERROR_CODE_MESS + ERROR_MESS);
        Validate.isTrue(StringUtils.equals(dictVo.getDictCode(), existDict.getDictCode()), ERROR_CODE_MESS + ERROR_MESS);

        existDict.setDescription(dictVo.getDescription());
        existDict.setDictType(dictVo.getDictType());
        existDict.setDictTitle(dictVo.getDictTitle());
        DictCategoryEntity categoryEntity = nebulaToolkitService.copyObjectByWhiteList(categoryVo, DictCategoryEntity.class, HashSet.class, ArrayList.class);
        existDict.setCategory(categoryEntity);
        existDict.setModifyTime(new Date());
        existDict.setValueType(dictVo.getValueType());

        // The count follows the supplied items, or stays as it was when none are given. For
        // example, 3 supplied items set it to 3, while a null or empty set keeps the stored value.
        existDict.setItemNum(CollectionUtils.isEmpty(dictVo.getDictItems()) ? existDict.getItemNum() : dictVo.getDictItems().size());

        DictEntity entity = dictRepository.saveAndFlush(existDict);

        // The items are replaced after the dict is saved: the replacement loads and deletes the old
        // items in this transaction, and saving the dict after that would merge them back.
        dictItemService.save(existDict.getDictCode(), dictVo.getDictItems());

        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Finds the dict to change by its code rather than by id, so the code in dictVo decides which
     * row is modified and there is no separate code-equality check.
     */
    public DictVo updateByCode(DictVo dictVo, String categoryCode) {
        Validate.notNull(dictVo, "字典信息不能为空");
        Validate.notBlank(categoryCode, "字典分类编号不能为空");
        DictCategoryVo categoryVo = dictCategoryService.findByCode(categoryCode);

        DictEntity existDict = dictRepository.findByDictCode(dictVo.getDictCode());
        Validate.notNull(existDict, "修改字段不存在");

        existDict.setDescription(dictVo.getDescription());
        existDict.setDictType(dictVo.getDictType());
        existDict.setDictTitle(dictVo.getDictTitle());
        DictCategoryEntity categoryEntity = nebulaToolkitService.copyObjectByWhiteList(categoryVo, DictCategoryEntity.class, HashSet.class, ArrayList.class);
        existDict.setCategory(categoryEntity);
        existDict.setModifyTime(new Date());
        existDict.setValueType(dictVo.getValueType());

        dictItemService.save(existDict.getDictCode(), dictVo.getDictItems());

        // Same counting rule as update: the size of the supplied items, or the stored count when
        // they are null or empty.
        existDict.setItemNum(CollectionUtils.isEmpty(dictVo.getDictItems()) ? existDict.getItemNum() : dictVo.getDictItems().size());

        DictEntity entity = dictRepository.saveAndFlush(existDict);

        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Copies an existing dict under newDictCode, taking over its title, count, description, types
     * and category; the copy starts inactive, so it must be put on shelf before use. The source
     * dict and its items are left unchanged.
     */
    @Override
    @Transactional
    public DictVo upgrade(String newDictCode, String dictCode) {
        Validate.notBlank(dictCode, ERROR_CODE_MESS + ERROR_MESS);
        DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
        Validate.notNull(dictEntity, ERROR_CODE_MESS + ERROR_MESS);

        DictEntity newDict = new DictEntity();
        newDict.setDictCode(newDictCode);
        newDict.setDictTitle(dictEntity.getDictTitle());
        newDict.setItemNum(dictEntity.getItemNum());
        newDict.setDescription(dictEntity.getDescription());
        newDict.setDictType(dictEntity.getDictType());
        newDict.setValueType(dictEntity.getValueType());
        newDict.setDictStatus(false);
        newDict.setDictItems(new HashSet<DictItemEntity>());
        newDict.setCategory(dictEntity.getCategory());
        newDict.setCreateTime(new Date());
        newDict.setModifyTime(new Date());

        // The new dict is saved first so the copied items can reference a persisted parent.
        newDict = dictRepository.saveAndFlush(newDict);
        Set<DictItemEntity> newItems = new HashSet<>();
        // Each item is recreated with the same sort, key and value but bound to the new dict,
        // giving separate rows rather than shared ones.
        for(DictItemEntity item : dictEntity.getDictItems()){
            DictItemEntity newItem = new DictItemEntity();
            newItem.setDictSort(item.getDictSort());
            newItem.setDictKey(item.getDictKey());
            newItem.setDictValue(item.getDictValue());
            newItem.setDictEntity(newDict);
            newItem.setCreateTime(new Date());

            newItems.add(newItem);
        }
        dictItemRepository.saveAll(newItems);

        return nebulaToolkitService.copyObjectByWhiteList(newDict, DictVo.class, HashSet.class, ArrayList.class);
    }


    @Override
    @Transactional
    public DictVo onshelf(String dictCode) {
        Validate.notBlank(dictCode, ERROR_CODE_MESS + ERROR_MESS);
        DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
        Validate.notNull(dictEntity, ERROR_CODE_MESS + ERROR_MESS);

        dictEntity.setDictStatus(true);

        DictEntity entity = dictRepository.saveAndFlush(dictEntity);

        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    @Transactional
    public void delete(String dictCode) {
        Validate.notBlank(dictCode, ERROR_CODE_MESS + ERROR_MESS);
        DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
        Validate.notNull(dictEntity, ERROR_CODE_MESS + ERROR_MESS);
        // Only an inactive dict may be deleted; an active one fails with IllegalArgumentException.
        Validate.isTrue(!dictEntity.getDictStatus(), ERROR_CODE_MESS + ERROR_MESS);
        Set<DictItemEntity> dictItemEntities = dictEntity.getDictItems();
        // The items are removed before their parent dict.
        dictItemRepository.deleteAll(dictItemEntities);
        //删除当前节点
        dictRepository.delete(dictEntity);
    }

    @Override
    public DictVo findByDictCode(String dictCode) {
        // Returns the dict with its category but without items; a blank or unknown code gives
        // null.
        if (StringUtils.isBlank(dictCode)) {
            return null;
        }
        DictEntity entity = dictRepository.findByDictCode(dictCode);
        if (entity == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, HashSet.class, ArrayList.class,
                new String[]{"category"});
    }

    @Override
    public DictVo findDetailsByDictCode(String dictCode) {
        // Like findByDictCode but also loads the items, copied into LinkedHashSet-based
        // collections.
        if (StringUtils.isBlank(dictCode)) {
            return null;
        }
        DictEntity entity = dictRepository.findDetailsByDictCode(dictCode);
        if (entity == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(entity, DictVo.class, LinkedHashSet.class, ArrayList.class, new String[]{"category", "dictItems"});
    }

    @Override
    public Set<DictVo> findDetailsByDictCodes(String[] dictCodes) {
        // Null or empty codes return null here, not an empty set as in findDetailsByIds, so
        // callers must check for null.
        if (dictCodes == null || dictCodes.length == 0) {
            return null;
        }
        Set<DictEntity> entities = dictRepository.findDetailsByDictCodes(dictCodes);
        Collection<DictVo> dictVos = nebulaToolkitService.copyCollectionByWhiteList(entities, DictEntity.class, DictVo.class, HashSet.class, ArrayList.class,
                new String[]{"category", "dictItems"});
        return Sets.newLinkedHashSet(dictVos);
    }

    /**
     * Throws NullPointerException for a null dictVo and, via notBlank, NullPointerException for a
     * null string or IllegalArgumentException for a blank one. It requires code, title, category
     * id and value type, and that the category id resolves to an existing category.
     */
    private void validEntity(DictVo dictVo, String categoryId) {
        Validate.notNull(dictVo, ERROR_CODE_MESS);
        Validate.notBlank(dictVo.getDictCode(), ERROR_CODE_MESS);
        Validate.notBlank(dictVo.getDictTitle(), ERROR_CODE_MESS);
        Validate.notBlank(categoryId, ERROR_CODE_MESS);
        Validate.notBlank(dictVo.getValueType(), ERROR_CODE_MESS);
        DictCategoryVo categoryVo = dictCategoryService.findById(categoryId);
        Validate.notNull(categoryVo, ERROR_CODE_MESS);
    }

    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void importData(MigrateImportModel importModel) {
        Validate.notNull(importModel, ERROR_CODE_MESS);
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, ERROR_CODE_MESS);

        Validate.notNull(importModel.getExecuteMode(), ERROR_CODE_MESS);
        importModel.appendLine("");
        // A zip without the "dict.in" entry only writes a line to the model and returns without
        // error.
        ZipEntry dataViewEntry = zipFile.getEntry("dict.in");
        if (dataViewEntry == null) {
            importModel.appendLine("");
        }
        if (dataViewEntry != null) {
            // try-with-resources closes the object stream and the zip entry stream whether reading
            // succeeds or fails.
            try (InputStream inputStream = zipFile.getInputStream(dataViewEntry);
                 ObjectInputStream objectInput = new ObjectInputStream(inputStream) {
                     // Each class named in the stream is checked before it is loaded; a class
                     // outside IMPORTABLE_PACKAGES raises InvalidClassException, an IOException
                     // handled by the catch below.
                     @Override
                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                         if (!isImportableClass(desc.getName())) {
                             throw new InvalidClassException(desc.getName(), "unsupported class in import data");
                         }
                         return super.resolveClass(desc);
                     }
                 }) {
                // The entry must hold the category list first and the dict list second, in exactly
                // that order; a wrong element type only appears later as an uncaught
                // ClassCastException.
                List<DictCategoryVo> dictCategorys = (List<DictCategoryVo>) objectInput.readObject();
                List<DictVo> dicts = (List<DictVo>) objectInput.readObject();
                if (CollectionUtils.isEmpty(dicts)) {
                    importModel.appendLine("");
                } else {
                    importData(dicts, dictCategorys, importModel);
                }
            } catch (IOException | ClassNotFoundException e) {
                // Stream and class errors are logged and written to the model instead of being
                // rethrown, so the method returns normally. Unchecked errors from create or update
                // do propagate and, under the default rule of this annotation, roll the import
                // back.
                LOGGER.error(e.getMessage(), e);
                importModel.append("").appendLine(e.getMessage());
            }
        }
    }


    private void importData(List<DictVo> dicts, List<DictCategoryVo> dictCategorys,
                            MigrateImportModel importModel) {
        // The total equals the number of dicts in the file, and the category map is built once and
        // shared by every dict. Dicts are processed in file order with a 1-based position, so 3
        // dicts are logged as 1, 2 and 3.
        importModel.setTotalCount(dicts.size());
        Map<String, DictCategoryVo> dictCategoryMap = this.getDictCategoryMapById(dictCategorys);
        for (int i = 0; i < dicts.size(); i++) {
            DictVo dict = dicts.get(i);
            importModel.appendLine(StringUtils.join("", (i + 1), ""));
            this.importData(dict, importModel, dictCategoryMap);
        }
    }

    /**
     * Accepts plain names by prefix and array names by their component type.
     * "[[Ljava.lang.String;" loses both brackets, then L and ;, leaving "java.lang.String", which
     * matches. "[I" becomes "I", a primitive component, and is accepted at once. A name without
     * brackets is never stripped of L or ;.
     */
    private static boolean isImportableClass(String className) {
        String name = className;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (!name.equals(className)) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        for (String prefix : IMPORTABLE_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, DictCategoryVo> getDictCategoryMapById(List<DictCategoryVo> dictCategorys) {
        Map<String, DictCategoryVo> dictCategoryMap = new HashMap<>();
        for (DictCategoryVo dictCategoryVo : dictCategorys) {
            // Keyed by the category id from the export; a later category with the same id replaces
            // an earlier one.
            dictCategoryMap.put(dictCategoryVo.getId(), dictCategoryVo);
        }
        return dictCategoryMap;
    }

    private void importData(DictVo dict, MigrateImportModel importModel, Map<String, DictCategoryVo> dictCategoryMap) {
        importModel.append("").appendLine(dict.getDictTitle());
        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
        // The lookup runs before the ids are cleared and inside the import transaction. If the
        // file holds two dicts with the same code, the first is created and flushed, so the second
        // finds it here and follows the mode.
        DictEntity dbDict = dictRepository.findByDictCode(dict.getDictCode());
        handleImportDataId(dict);
        // An existing dict is skipped under SKIP and updated under UPDATE; an absent dict is
        // created whatever the mode; an existing dict under any other mode is counted as skipped.
        if (dbDict != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("");
            importModel.addSkipCount();
        } else if (dbDict != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("");
            handleUpdateData(dict, dbDict, importModel);
        } else if (dbDict == null) {
            handleCreateData(dict, dbDict, importModel, dictCategoryMap);
        } else {
            importModel.appendLine("");
            importModel.addSkipCount();
        }
    }

    /**
     * Reached only when no dict has this code, so dbDict is null here. importCategory maps the
     * exported category id to a local category id using the shared map, so the imported dict must
     * carry a category.
     */
    private void handleCreateData(DictVo dict, DictEntity dbDict, MigrateImportModel importModel, Map<String, DictCategoryVo> dictCategoryMap) {
        importModel.appendLine("");
        importModel.appendLine("");
        String categoryId = dictCategoryService.importCategory(dict.getCategory().getId(), dictCategoryMap);
        create(dict, categoryId);
        importModel.addCreateCount();
    }

    /**
     * Starts from a copy of the stored dict so id and code match what update checks, then overlays
     * title, description, types and items from the import. The stored category is kept and the
     * imported one is ignored.
     */
    private void handleUpdateData(DictVo dict, DictEntity dbDict, MigrateImportModel importModel) {
        DictVo dictVo = nebulaToolkitService.copyObjectByWhiteList(dbDict, DictVo.class, HashSet.class, ArrayList.class);
        dictVo.setDictTitle(dict.getDictTitle());
        dictVo.setDescription(dict.getDescription());
        dictVo.setDictType(dict.getDictType());
        dictVo.setValueType(dict.getValueType());
        dictVo.setDictItems(dict.getDictItems());
        update(dictVo, dbDict.getCategory().getId());
        importModel.appendLine("");
        importModel.addUpdateCount();
    }


    /**
     * Clears the exported ids of the dict and of each item so they do not carry over into this
     * database; a null or empty item set is left as it is.
     */
    private void handleImportDataId(DictVo dict) {
        dict.setId(null);
        Set<DictItemVo> dictItems = dict.getDictItems();
        if (!CollectionUtils.isEmpty(dictItems)) {
            dictItems.forEach((f) -> {
                f.setId(null);
            });
        }
    }
}
