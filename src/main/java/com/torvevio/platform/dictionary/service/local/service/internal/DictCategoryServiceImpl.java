/*
 * Manages dictionary categories, which form a tree: each category has an optional parent, child
 * categories and attached dicts. Create and update check their input, stamp times and the
 * operating account from findOpAccount, resolve a parent by id, save through the repository and
 * return a VO copy made by nebulaToolkitService. Lookups return null for blank keys without
 * querying. Deletion walks the subtree with isExistDicts before removing the category, findAll
 * builds a VO tree recursively through findChildren, and importCategory creates categories from a
 * parsed map and then links their parents through hanldParent.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.service.local.entity.DictCategoryEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictCategoryRepository;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 字典分组接口实现类
 */
@Service("DictCategoryServiceImpl")
public class DictCategoryServiceImpl implements DictCategoryService {
    /**
     * Every read and write of categories goes through this repository.
     */
    @Autowired
    private DictCategoryRepository dictCategoryRepository;
    /**
     * Converts entities to VOs and back in each method that takes or returns a category.
     */
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Runs in one transaction, so a failed parent lookup after the checks leaves nothing saved.
     */
    @Transactional
    @Override
    public DictCategoryVo create(DictCategoryVo dictCategoryVo, String parentId) {
        Validate.notNull(dictCategoryVo, "字典分类不能为空！");
        Validate.notBlank(dictCategoryVo.getCateName(), "字典分类名称不能为空！");
        Validate.notBlank(dictCategoryVo.getCateCode(), "字典分类编码不能为空！");
        // The code may contain no Chinese characters.
        Validate.isTrue(!ChineseCharUtils.hasChinese(dictCategoryVo.getCateCode()), "字典分类编码不能含有中文！");
        // cateCode must be unique. If a stored category already uses the code, such as "gender",
        // the call throws IllegalArgumentException before any write.
        DictCategoryEntity existCode = dictCategoryRepository.findByCateCode(dictCategoryVo.getCateCode());
        Validate.isTrue(null == existCode, "字典分类编码重复，请检查！");

        // If either account is blank, both are replaced with the current account. A VO that sets
        // only createAccount therefore loses that value too.
        if (StringUtils.isBlank(dictCategoryVo.getCreateAccount()) || StringUtils.isBlank(dictCategoryVo.getModifyAccount())) {
            String account = findOpAccount();
            dictCategoryVo.setCreateAccount(account);
            dictCategoryVo.setModifyAccount(account);
        }
        DictCategoryEntity entity = nebulaToolkitService.copyObjectByWhiteList(dictCategoryVo, DictCategoryEntity.class, HashSet.class, ArrayList.class);
        // Times are set after the copy, so any times the caller supplies are overwritten.
        entity.setCreateTime(new Date());
        entity.setModifyTime(new Date());
        // A blank parentId makes a root category. A non-blank id that matches no row fails the
        // call.
        if (StringUtils.isNotBlank(parentId)) {
            Optional<DictCategoryEntity> op = dictCategoryRepository.findById(parentId);
            DictCategoryEntity parent = op.orElse(null);
            Validate.notNull(parent, "未查询到传入父类字典分类！");
            entity.setParentCategory(parent);
        }
        // saveAndFlush sends the insert at once, so later repository calls in the same import,
        // such as updateParentId, can act on the new row.
        DictCategoryEntity dictCategory = dictCategoryRepository.saveAndFlush(entity);
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Only the name, description, parent, modify time and modify account change. cateCode and the
     * create fields keep their stored values.
     */
    @Transactional
    @Override
    public DictCategoryVo update(DictCategoryVo entity) {
        Validate.notNull(entity, "字典分类不能为空！");
        // An id is required to find the stored row to change.
        Validate.notBlank(entity.getId(), "新增时不能填入Id!");
        Optional<DictCategoryEntity> op = dictCategoryRepository.findById(entity.getId());
        DictCategoryEntity existId = op.orElse(null);
        Validate.notNull(existId, "未查询到当前字典分类！");
        Validate.notBlank(entity.getCateName(), "字典分类名称不能为空！");

        // Unlike create, the modify account always comes from the security context, whatever the
        // VO carries.
        String account = this.findOpAccount();
        existId.setCateName(entity.getCateName());
        existId.setCateDesc(entity.getCateDesc());
        // A null parent in the VO clears the stored parent, so a caller must send the current
        // parent to keep it. Only the parent's id is read.
        if (entity.getParentCategory() != null) {
            Optional<DictCategoryEntity> opDictCategory = dictCategoryRepository.findById(entity.getParentCategory().getId());
            DictCategoryEntity parent = opDictCategory.orElse(null);
            Validate.notNull(parent, "未查询到传入父类字典分类！");
            existId.setParentCategory(parent);
        } else {
            existId.setParentCategory(null);
        }
        existId.setModifyTime(new Date());
        existId.setModifyAccount(account);
        DictCategoryEntity dictCategory = dictCategoryRepository.save(existId);
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * The parent is cleared first, so a null or empty parentId detaches the child and makes it a
     * root.
     */
    @Override
    public void bind(String childId, String parentId) {
        Validate.notBlank(childId, "子级字典分类ID不能为空！");
        Optional<DictCategoryEntity> op = dictCategoryRepository.findById(childId);
        DictCategoryEntity child = op.orElse(null);
        Validate.notNull(child, "未查询到子级字典分类！");
        child.setParentCategory(null);
        if (StringUtils.isNotEmpty(parentId)) {
            // isNotEmpty has already passed, so this check only rejects an id made of whitespace,
            // such as " ".
            Validate.notBlank(parentId, "父级字典分类ID不能为空！");
            Optional<DictCategoryEntity> optional = dictCategoryRepository.findById(parentId);
            Validate.isTrue(optional.isPresent(), "未查询到父级字典分类！");
            DictCategoryEntity parent = optional.get();
            child.setParentCategory(parent);
        }
        dictCategoryRepository.saveAndFlush(child);
    }

    @Override
    public DictCategoryVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<DictCategoryEntity> op = dictCategoryRepository.findById(id);
        DictCategoryEntity dictCategory = op.orElse(null);
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    public DictCategoryVo findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // The copy passes "parentCategory" in its white list, unlike findById.
        DictCategoryEntity dictCategory = dictCategoryRepository.findDetailsById(id);
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class, "parentCategory");
    }

    /**
     * Performs the same steps as findCascadedDetailByCode, but it overrides nothing from the
     * interface.
     */
    public DictCategoryVo findDetailsByCateCode(String cateCode) {
        if (StringUtils.isBlank(cateCode)) {
            return null;
        }
        DictCategoryEntity dictCategory = dictCategoryRepository.findByCateCode(cateCode);
        if (dictCategory == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class, "dicts", "dicts.dictItems");
    }

    @Override
    public DictCategoryVo findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        DictCategoryEntity dictCategory = dictCategoryRepository.findByCateCode(code);
        if (dictCategory == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class, "parentCategory");
    }

    @Override
    public DictCategoryVo findCascadedDetailByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        DictCategoryEntity dictCategory = dictCategoryRepository.findByCateCode(code);
        if (dictCategory == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class, "dicts", "dicts.dictItems");
    }

    /**
     * Deleting an unknown id does nothing. isExistDicts checks the whole subtree and deletes its
     * descendants before this category is deleted.
     */
    @Transactional
    @Override
    public void deleteById(String id) {
        Validate.notBlank(id, "字典分类id不能为空！");
        DictCategoryEntity dictCategory = dictCategoryRepository.findById(id).orElse(null);
        if (dictCategory == null) {
            return;
        }
        isExistDicts(dictCategory);
        dictCategoryRepository.delete(dictCategory);
    }

    /**
     * 获取当前用户
     *
     * @return String
     */
    private String findOpAccount() {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        // With no security context or no authentication, the account falls back to "admin".
        if (securityContext == null) {
            return "admin";
        }
        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null) {
            return "admin";
        }
        return authentication.getName();
    }

    /**
     * 判断字典分类下是否存在字典，如果存在字典将不能删除，同时将遍历当前删除节点下的子节点是否存在字典项，如果存在将无法删除
     *
     * @param dictCategory 当前分类
     */
    private void isExistDicts(DictCategoryEntity dictCategory) {
        // Each node's dicts are checked before its children are visited, and each child is deleted
        // after its own subtree, so grandchildren go before children. A failed check throws
        // IllegalArgumentException. Inside the @Transactional deleteById, that runtime exception
        // rolls back any deletions already issued.
        Validate.isTrue(CollectionUtils.isEmpty(dictCategory.getDicts()), "字典分组下存在字典，不能删除");
        if (CollectionUtils.isEmpty(dictCategory.getChildCategory())) {
            return;
        }
        for (DictCategoryEntity child : dictCategory.getChildCategory()) {
            isExistDicts(child);
            dictCategoryRepository.delete(child);
        }
    }

    /**
     * 查询全部数据字典分类
     *
     * @return Set<DictCategoryVo>
     */
    @Override
    public Set<DictCategoryVo> findAll() {
        //保证顺序不被打乱
        LinkedHashSet<DictCategoryVo> dictCategoryVos = new LinkedHashSet<>();
        // Each category from findByTree becomes a top-level VO, with all its descendants attached
        // below it.
        Set<DictCategoryEntity> dictCategorys = dictCategoryRepository.findByTree();
        for (DictCategoryEntity dictCategory : dictCategorys) {
            DictCategoryVo dictCategoryVo = nebulaToolkitService.copyObjectByWhiteList(dictCategory, DictCategoryVo.class, HashSet.class, ArrayList.class, "dicts", "dicts.dictItems");
            // The child set is replaced with the recursively built VOs, which keeps the order in
            // which the children are read.
            dictCategoryVo.setChildCategory(findChildren(dictCategory));
            dictCategoryVos.add(dictCategoryVo);
        }
        return dictCategoryVos;
    }

    /**
     * 遍历字典分类
     *
     * @param dictCategory 字典分类
     * @return Set<DictCategoryVo>
     */
    public Set<DictCategoryVo> findChildren(DictCategoryEntity dictCategory) {
        //保证顺序不被打乱
        LinkedHashSet<DictCategoryVo> dictCategoryVos = new LinkedHashSet<>();
        Set<DictCategoryEntity> children = dictCategory.getChildCategory();
        if (CollectionUtils.isEmpty(children)) {
            // A leaf returns an empty set, which ends the recursion, so the depth of the calls
            // matches the depth of the tree.
            return Sets.newHashSet();
        }
        for (DictCategoryEntity child : children) {
            DictCategoryVo dictCategoryVo = nebulaToolkitService.copyObjectByWhiteList(child, DictCategoryVo.class, HashSet.class, ArrayList.class, "dicts", "dicts.dictItems");
            dictCategoryVo.setChildCategory(findChildren(child));
            dictCategoryVos.add(dictCategoryVo);
        }
        return dictCategoryVos;
    }

    /**
     * 根据数据字典配置导入
     *
     * @param id                数据库id
     * @param dictCategoryMap   Excel解析出来的数据字典
     * @return 平台id
     */
    @Override
    public String importCategory(String id, Map<String, DictCategoryVo> dictCategoryMap) {
        // The id is a key of the parsed map and not a database id.
        DictCategoryVo category = dictCategoryMap.get(id);
        String categoryId = null;
        Validate.notNull(category, "导入数据字典未找到分类信息，请检查！");

        // A category whose code is already stored is reused as it is: neither its fields nor its
        // parent are updated. For example, an entry with code "color" that already exists returns
        // the stored id.
        DictCategoryEntity dictCategory = dictCategoryRepository.findByCateCode(category.getCateCode());
        if(dictCategory == null) {
            // The id is cleared so the category is inserted as new. It is then set to the new
            // database id so hanldParent can link by it.
            category.setId(null);
            // The category is created with no parent. hanldParent links the parent afterwards.
            DictCategoryVo dictCategoryVo = this.create(category, null);
            categoryId = dictCategoryVo.getId();
            category.setId(dictCategoryVo.getId());
            // 处理父类
            hanldParent(category, dictCategoryMap);
        }else {
            categoryId = dictCategory.getId();
        }
        return categoryId;
    }

    /**
     * 处理数据字典归属的父类关系
     * @param dictCategoryVo 字典
     * @param dictCategoryMap 全局字典Map
     */
    private void hanldParent(DictCategoryVo dictCategoryVo, Map<String, DictCategoryVo> dictCategoryMap) {
        if (dictCategoryVo.getParentCategory() == null){
            return;
        }
        // This id is a key of the map, and the parent's code is used to find it in the database.
        // For example, for entries A (code a, parent B) and B (code b, no parent), with neither
        // stored, importing A creates a, then creates b and makes it a's parent. The recursion on
        // B stops because B has no parent.
        String parentcategoryId = dictCategoryVo.getParentCategory().getId();
        DictCategoryVo category = dictCategoryMap.get(parentcategoryId);

        DictCategoryEntity dictCategory = dictCategoryRepository.findByCateCode(category.getCateCode());
        // A parent that is missing is created and linked, and the climb goes on from it. A parent
        // that exists is only linked, and its own ancestors are left untouched.
        if(dictCategory == null) {
            category.setId(null);
            DictCategoryVo dictCategoryParent = this.create(category, null);
            dictCategoryRepository.updateParentId(dictCategoryVo.getId(), dictCategoryParent.getId());
            category.setId(dictCategoryParent.getId());
            hanldParent(category, dictCategoryMap);
        }else {
            dictCategoryRepository.updateParentId(dictCategoryVo.getId(), dictCategory.getId());
        }
    }
}
