/*
 * Provides three kinds of helper: id-based set arithmetic over collections, copying of beans or
 * collections limited by a dotted-path property whitelist, and building such whitelists from a
 * static template definition. collectionDiscrepancy builds on collectionDiffent and
 * collectionIntersection to sort records into delete, update and create groups. The copy methods
 * run a cglib BeanCopier with a PropertyConverter, which reads the whitelist from a
 * PropertiesFilterNode tree and descends into nested beans and collections with child converters
 * rooted at deeper nodes. buildAllWhiteList and buildWhiteList emit dotted names in the same form
 * that buildPropertyTree parses.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.utils.TStringUtils;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.beans.BeanCopier;
import org.springframework.cglib.core.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * kuiper工作包业务服务层工具的服务集合
 * @className: KuiperToolkitService
 * @description: kuiper工作包业务服务层工具的服务集合
 */
@Component("KuiperToolkitService")
public class KuiperToolkitService {

    /**
     * 持久模型处理类
     */
    @Autowired
    private NebulaStaticPersistentService kuiperStaticPersistentService;

    /**
     * 日志相关处理类
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KuiperToolkitService.class);

    /**
     * 获得当前对象的id集合，与另外一个集合的差值
     * @param targetCollections 目标集合（也就是基础集合）
     * @param resouceCollections 参照集合
     * @param function 获得参照集合id的函数式
     * @param <T> 集合公共元素的类型
     * @param <R> 获得id的类型
     * @return 差异的ID集合
     */
    public <T, R> Set<R> collectionDiffent(Collection<T> targetCollections, Collection<T> resouceCollections,
                                            Function<T, R> function) {
        // Each side is reduced to the set of its ids, and a null or empty collection counts as an
        // empty id set. For example, target ids {1,2,3} against resource ids {2,3,4} give {1}.
        // Elements whose function result is null contribute a null id, which the HashSet from
        // Collectors.toSet accepts.
        Set<R> currentTargetCollections = new HashSet<>();
        Set<R> currentResouceCollections = new HashSet<>();
        if (targetCollections != null && !targetCollections.isEmpty()) {
            currentTargetCollections = targetCollections.stream().map(function).collect(Collectors.toSet());
        }

        if (resouceCollections != null && !resouceCollections.isEmpty()) {
            currentResouceCollections = resouceCollections.stream().map(function).collect(Collectors.toSet());
        }
        // Sets.difference returns an unmodifiable live view over the two local sets, not a copy,
        // so callers can read it but cannot add to it.
        return Sets.difference(currentTargetCollections, currentResouceCollections);
    }

    /**
     * 该函数的作用是将数据变更的集合一拆为三：删除的集合、增加的集合、修改的集合，
     * 直接对以下三个集合直接进行CUD操作即可，请注意，该方法是从原始集合、参照集合的角度来思考
     *
     * @param currentCollections 当前进行CUD操作类型拆分的原始集合
     * @param referenceCollections 参照集合
     * @param function 获得参照转换其中某个属性值的"当前元素"的idGetter函数
     * @param deleteCollections 拆分分析完成后，用于承装“删除数据”的集合不能为空!!
     * @param updateCollections 拆分分析完成后，用于承装“修改数据”的集合不能为空!!
     * @param createCollections 拆分分析完成后，用于承装“新增数据”的集合不能为空!!
     * @param <E> 集合的元素类型
     * @param <T> 对象中id属性的类型
     */
    public <T, E> void collectionDiscrepancy(Collection<E> currentCollections, Collection<E> referenceCollections, Function<E, T> function, Collection<E> deleteCollections,
                                             Collection<E> updateCollections, Collection<E> createCollections) {
        // referenceCollections is not checked here, but it must be non-null because it is streamed
        // directly below. Worked case: current ids {null,1,2,7} and reference ids {1,2,3} send
        // reference element 3 to delete, reference elements 1 and 2 to update, and the null-id
        // element followed by element 7 to create. The three output collections are only appended
        // to, never cleared.
        Validate.notNull(currentCollections, "当前进行CUD操作类型拆分的原始集合不能为空!!");
        Validate.notNull(function, "指定的参照函数不能为空!!");
        Validate.notNull(deleteCollections, "拆分分析完成后，用于承装“删除数据”的集合不能为空!!");
        Validate.notNull(updateCollections, "拆分分析完成后，用于承装“修改数据”的集合不能为空!!");
        Validate.notNull(createCollections, "拆分分析完成后，用于承装“新增数据”的集合不能为空!!");

        // 参照集合中所有元素针对function的获得结果不能为空与NULL
        Validate.isTrue(referenceCollections.stream().filter(item -> {
            Object result = function.apply(item);
            if (result == null) {
                return true;
            }
            // 如果是字符串，则判断是否是空白字符串，这个也是不能出现
            if (result instanceof String && StringUtils.isBlank((String)result)) {
                return true;
            }
            return false;
        }).count() == 0, "在进行拆分分析时，参照集合referenceCollections中各元素针对函数式[function]的返回值不能为空，请检查!!");

        // 下面一行代码分析出在参照集合referenceCollections与当前集合currentCollections之间的差异性
        // 举了一个这样的例子，假设我当前集合currentCollections中有1、2、3、4、5的元素，而参照集合referenceCollections
        // 拥有2、3、4、5、6的元素，那么这里difference拆分的结果中，就会得出差异元素仅有6
        Set<T> deleteIds = this.collectionDiffent(referenceCollections, currentCollections, function);
        // Every reference element whose id is in the difference is added, so two reference
        // elements that share such an id both land in deleteCollections.
        if (deleteIds != null && !deleteIds.isEmpty()) {
            List<E> deleteResult = referenceCollections.stream().filter(currentItem -> deleteIds.contains(function.apply(currentItem))).collect(Collectors.toList());
            deleteCollections.addAll(deleteResult);
        }

        // 两个集合中标识相同的元素，作为修改数据
        Collection<T> updateIds = this.collectionIntersection(currentCollections, referenceCollections, function);
        if (updateIds != null && !updateIds.isEmpty()) {
            // The update group is filled from referenceCollections, not from currentCollections,
            // so it holds the reference-side instances of the matching ids.
            List<E> updateResult = referenceCollections.stream().filter(currentItem -> updateIds.contains(function.apply(currentItem))).collect(Collectors.toList());
            updateCollections.addAll(updateResult);
        }

        // 当前集合currentCollections中新增的内容信息为新增内容行为
        // 这里有两种情况：没有标识、或者标识还没有在参照集合referenceCollections中出现过
        List<E> createResult1 = currentCollections.stream().filter(item -> {
            // Elements with a null id, or a blank id when the id is a String, are always treated
            // as new, because they cannot be matched to anything in the reference collection.
            Object result = function.apply(item);
            if (result == null) {
                return true;
            }
            // 如果是字符串，则判断是否是空白字符串，这个也是不能出现
            if (result instanceof String && StringUtils.isBlank((String)result)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // 第二个处理方式应用了差集的概念，寻找currentCollections中的元素与referenceCollections集合中是否有不同的id标识
        // 如果存在不同id标识的元素，那么，这些差集中的元素，就是传入的“第一个集合”的元素
        Set<T> createIds = this.collectionDiffent(currentCollections, referenceCollections, function);
        // The difference may itself contain null when some current element has no id. The filter
        // below drops such elements so they are not added a second time.
        List<E> createResult2 = null;
        if (createIds != null && !createIds.isEmpty()) {
            createResult2 = currentCollections.stream().filter(currentItem -> {
                T currentId = function.apply(currentItem);
                // 没有标识的元素已经在createResult1中，这里不再重复收集
                return currentId != null && !(currentId instanceof String && StringUtils.isBlank((String)currentId)) && createIds.contains(currentId);
            }).collect(Collectors.toList());
        }

        // Elements without an id are appended before those with unmatched ids, so in an ordered
        // createCollections they come first.
        if (createResult1 != null) {
            createCollections.addAll(createResult1);
        }
        if (createResult2 != null) {
            createCollections.addAll(createResult2);
        }
    }

    /**
     * 获得当前对象的id集合与另外一个集合的交集
     * @param targetCollections 目标集合（也就是基础集合）
     * @param resouceCollections 参照集合
     * @param function 获得参照集合id的函数式
     * @param <T> 集合公共元素的类型
     * @param <R> 获得id的类型
     * @return 交集集合的ID集合
     */
    public <T, R> Set<R> collectionIntersection(Collection<T> targetCollections, Collection<T> resouceCollections,
                                            Function<T, R> function) {
        // This mirrors collectionDiffent: null or empty inputs become empty id sets. For example,
        // ids {1,2,3} and {2,3,4} give {2,3}.
        Set<R> currentTargetCollections = new HashSet<>();
        Set<R> currentResouceCollections = new HashSet<>();
        if (targetCollections != null && !targetCollections.isEmpty()) {
            currentTargetCollections = targetCollections.stream().map(function).collect(Collectors.toSet());
        }

        if (resouceCollections != null && !resouceCollections.isEmpty()) {
            currentResouceCollections = resouceCollections.stream().map(function).collect(Collectors.toSet());
        }
        // Sets.intersection is an unmodifiable live view, iterated in the order of the first set.
        return Sets.intersection(currentTargetCollections, currentResouceCollections);
    }


    /**
     * 完成一个对象的拷贝功能，这个拷贝适用于保存对象前
     * 这是根据白名单筛选结果进行的拷贝行为，拷贝的结果的元素就只会保留白名单的数据
     * 同时，这种方式拷贝出来的数据，是可以直接保存（因为白名单的设计就是为了保存用的）
     * @param sourceObject 源对象，源对象或目标类型至少一个必须在kuiper表单引擎注册好，否则无法使用该方法
     * @param targetClass 目标返回类型
     * @param setCollectionClass set集合使用的类型，如果为空则采用LinkedHashSet
     * @param listCollectionClass 列表集合使用的集合类型，如果为空则采用ArrayList
     * @param propertiesFilter 属性筛选集合
     * @param <T> 返回模型
     * @return 完成属性筛选的拷贝结果对象
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T copyObjectByWhiteList(Object sourceObject, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        // The source's runtime class, not a declared type, drives both the registration lookup and
        // the copier.
        Validate.notNull(sourceObject, "进行中考时，必须传入源对象!!");
        Validate.notNull(targetClass, "进行中考时，必须传入目标类型!!");

        Class<?> sourceClass = sourceObject.getClass();
        String sourceClassName = sourceClass.getName();
        String targetClassName = targetClass.getName();

        // The two lookups go by fully qualified class name. Copying is refused unless at least one
        // of the two classes is known to the persistent service.
        PersistentClass sourcePersistentClass = this.kuiperStaticPersistentService.findByPersistentClass(sourceClassName);
        PersistentClass targetPersistentClass = this.kuiperStaticPersistentService.findByPersistentClass(targetClassName);
        Validate.isTrue(sourcePersistentClass != null || targetPersistentClass != null, "必须在kuiper表单引擎注册至少一个模型类的实例（要么复制源是注册模型，要么目标类是注册模型），才能使用该方法进行中拷");
        T targetObject = null;
        try {
            // Passing true makes BeanCopier route every matching property through the converter,
            // so the whitelist decides what reaches the target. Without it, values would be copied
            // as they stand.
            BeanCopier copier = BeanCopier.create(sourceClass, targetClass, true);
            PropertyConverter propertyConverter = new PropertyConverter(targetClass, setCollectionClass == null ? LinkedHashSet.class : setCollectionClass, listCollectionClass == null ? ArrayList.class : listCollectionClass, propertiesFilter);
            // 这里一定是只有空类型的框，后面再一点点进行填充的
            targetObject = targetClass.newInstance();
            // targetClass.newInstance requires an accessible no-argument constructor. Properties
            // the converter rejects are set to null rather than left untouched.
            copier.copy(sourceObject, targetObject, propertyConverter);
            return targetObject;
        } catch (IllegalAccessException | InstantiationException e) {
            // Reflection failures are logged and rethrown unchecked, so callers get an
            // IllegalArgumentException that wraps the original cause.
            LOGGER.error(e.getMessage(), e);
            // 即便是程序发生异常，也不用回滚，这里本来就没有操作数据库，所以，抛个异常意思意思就行了，
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 完成一个对象的拷贝功能，这个拷贝适用于保存对象前
     * 这是根据白名单筛选结果进行的拷贝行为，拷贝的结果的元素就只会保留白名单的数据
     * 同时，这种方式拷贝出来的数据，是可以直接保存（因为白名单的设计就是为了保存用的）
     * @param sourceCollections 源集合
     * @param targetClass 目标返回类型
     * @param setCollectionClass set集合使用的类型，如果为空则采用LinkedHashSet
     * @param listCollectionClass 列表集合使用的集合类型，如果为空则采用ArrayList
     * @param propertiesFilter 属性筛选集合
     * @param <S> 源数据模型
     * @param <T> 目标数据模型
     * @return 完成属性筛选的拷贝结果集合
     */
    @SuppressWarnings("unchecked")
    public <S, T> Collection<T> copyCollectionByWhiteList(Iterable<S> sourceCollections, Class<S> sourceClass, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        // Unlike copyObjectByWhiteList, this method does not check registration with the
        // persistent service. One copier and one converter, including its filter tree, are built
        // once and reused for every item.
        Validate.notNull(sourceCollections, "进行中考时，必须传入源集合对象!!");
        Validate.notNull(targetClass, "进行中考时，必须传入目标类型!!");
        Collection targetCollection = null;
        try {
            // The result type follows the runtime type of the source: a Set source yields the Set
            // class (LinkedHashSet by default), and anything else yields the List class (ArrayList
            // by default).
            if (Set.class.isAssignableFrom(sourceCollections.getClass())){
                targetCollection = setCollectionClass == null ? new LinkedHashSet<>() : setCollectionClass.newInstance();
            } else {
                targetCollection = listCollectionClass == null ? new ArrayList<>() : listCollectionClass.newInstance();
            }
            // The copier is generated for the declared sourceClass, so every item is expected to
            // be of that class.
            BeanCopier copier = BeanCopier.create(sourceClass, targetClass, true);
            PropertyConverter propertyConverter = new PropertyConverter(targetClass, setCollectionClass == null ? LinkedHashSet.class : setCollectionClass, listCollectionClass == null ? ArrayList.class : listCollectionClass, propertiesFilter);
            // Items are copied in the source's iteration order, each into a fresh target instance.
            for (S item : sourceCollections) {
                T targetItem = targetClass.newInstance();
                copier.copy(item, targetItem, propertyConverter);
                targetCollection.add(targetItem);
            }
            return targetCollection;
        } catch (IllegalAccessException | InstantiationException e) {
            LOGGER.error(e.getMessage(), e);
            // 即便是程序发生异常，也不用回滚，这里本来就没有操作数据库，所以，抛个异常意思意思就行了，
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * 用于提供进行复制数据时，不能通过传统的BeanUtils工作包提供的简单关联拷贝功能，通过此类可判断copy的属性值
     * 递归进入白名单属性结构下
     */
    private class PropertyConverter implements org.springframework.cglib.core.Converter {
        /**
         * 目标操作类型
         */
        @SuppressWarnings("PMD")
        private Class<?> targetClass;

        /**
         * 拷贝到set时，使用的集合类型
         */
        @SuppressWarnings("PMD")
        private Class<? extends Set> setCollectionClass;

        /**
         * 拷贝到list时，使用的集合类型
         */
        @SuppressWarnings("PMD")
        private Class<? extends java.util.List> listCollectionClass;

        /**
         * 设计成多叉树的模式，用来设置属性转换过滤的操作
         */
        private PropertiesFilterNode currentRoot = new PropertiesFilterNode("");

        /**
         * 基于要保存返回的目标Bean类型，所要拷贝的属性过滤性集合的这种构成对应型拷贝模式
         * 这样的好处是，可以整体拷贝数据，还能排除不想拷贝的数据
         * @param targetClass 拷贝结果的Bean类型
         * @param setCollectionClass 拷贝到set时，使用的集合类型
         * @param listCollectionClass 拷贝到list时，使用的集合类型
         * @param propertiesFilter 属性过滤性集合，
         *                         实际上，例如这里你填了type、groupValue两个字段
         *                         那么就只能拷贝这两个属性到对应的目标bean上
         *                         如果你连BizCode属性也想要同步过去，那么你就加上BizCode字段即可
         */
        @SuppressWarnings("PMD.SystemPrintln")
        public PropertyConverter(Class<?> targetClass, Class<? extends Set> setCollectionClass, Class<? extends java.util.List> listCollectionClass, String[] propertiesFilter) {
            // The public constructor serves only as the top-level converter. It parses the
            // whitelist strings into the tree under currentRoot, which starts as an unnamed root
            // node.
            this.targetClass = targetClass;
            this.setCollectionClass = setCollectionClass;
            this.listCollectionClass = listCollectionClass;
            this.buildPropertyTree(propertiesFilter);
        }

        /**
         * 属性筛选表达式的多叉树的模式所构成的结构体
         * @param targetClass 目标操作类型进行设置
         * @param setCollectionClass 拷贝到set时，使用的集合类型
         * @param listCollectionClass 拷贝到list时，使用的集合类型
         * @param currentRoot 当前属性筛选表达式的字段相关信息
         */
        private PropertyConverter(Class<?> targetClass, Class<? extends Set> setCollectionClass, Class<? extends java.util.List> listCollectionClass, PropertiesFilterNode currentRoot) {
            // This constructor is used for recursion. It takes an existing subtree node as its
            // root, so nested properties are judged against the whitelist paths below the parent
            // property.
            this.targetClass = targetClass;
            this.setCollectionClass = setCollectionClass;
            this.listCollectionClass = listCollectionClass;
            this.currentRoot = currentRoot;
        }

        /**
         * 根据属性筛选表达式，构建其属性拓补树的数据结构
         * @param propertiesFilter 属性筛选表达式集合
         */
        private void buildPropertyTree(String[] propertiesFilter) {
            // 构建属性拓补树，遍历propertiesFilter成一行行的字符串表达式的集合，对该集合逐一进行遍历
            for (int index = 0; propertiesFilter != null && index < propertiesFilter.length; index++) {
                // 获得当前propertyFilter的字符串表达式，然后通过.符号进行拆分
                String propertiyFilterItem = propertiesFilter[index];
                // StringUtils.split treats consecutive dots as one and drops empty pieces, so
                // "a..b" yields the same path as "a.b".
                String[] propertiyItemArrays = StringUtils.split(propertiyFilterItem, ".");

                // 以currentRoot属性树的根为起点，逐一顺着拓补树的子节点进行逐节点遍历
                PropertiesFilterNode currentPropertyNode = this.currentRoot;
                // Each path is walked from the root, reusing existing nodes. With entries
                // "groups.items.name" and "groups.code", the tree becomes root → groups → {items →
                // name, code}, and "groups" and "groups.items" are allowed implicitly.
                int sum = 0;
                for (; sum < propertiyItemArrays.length; sum++) {
                    // 获得当前拓补子节点中指定属性的子节点，不存在则创建；属性名为空白时跳出循环
                    String propertiyItem = propertiyItemArrays[sum];
                    // A blank segment returns null and ends the path there. Segments already added
                    // stay in the tree.
                    currentPropertyNode = currentPropertyNode.addAndGetChildProperty(propertiyItem);
                    if (currentPropertyNode == null) {
                        break;
                    }
                }
            }
        }

        /**
         * BeanCopier calls this once per property present on both classes, passing the source
         * value, the target property type, and the setter name as the context. The return value is
         * what the setter receives.
         */
        @Override
        public Object convert(Object fieldValue, final Class targetFieldClass, Object fieldMethodObject) {
            // A null source value is passed through as null before any whitelist check.
            if (fieldValue == null) {
                return null;
            }
            Validate.notNull(targetFieldClass, "转换时目标class不能为空，请检查");
            Validate.notNull(fieldMethodObject, "元对象的set方法必须编写，请检查!!");
            // 基本类型是不需要任何转换可以直接用赋值语句进行直接赋值的
            if (targetFieldClass.isPrimitive() || targetFieldClass == Byte.class || targetFieldClass == Short.class
                    || targetFieldClass == Integer.class || targetFieldClass == Long.class
                    || targetFieldClass == Float.class || targetFieldClass == Double.class
                    || targetFieldClass == Character.class || targetFieldClass == Boolean.class) {
                // Primitive, wrapper, Date and java.lang, java.math, java.io and java.text types
                // are returned as they are, before the whitelist is consulted. The filter tree
                // therefore governs only bean-typed and collection-typed properties.
                return fieldValue;
            }
            // 如果是日期型，直接赋值
            if (Date.class.isAssignableFrom(targetFieldClass)) {
                return fieldValue;
            }
            // JDK自带类型，直接复制即可
            String fieldTypeName = targetFieldClass.getName();
            if (StringUtils.startsWith(fieldTypeName, "java.lang.")) {
                return fieldValue;
            }
            if (StringUtils.startsWith(fieldTypeName, "java.math.")) {
                return fieldValue;
            }
            if (StringUtils.startsWith(fieldTypeName, "java.io.")) {
                return fieldValue;
            }
            if (StringUtils.startsWith(fieldTypeName, "java.text.")) {
                return fieldValue;
            }
            // 根据set方法名推导出字段名称
            // 如最原始的type字段，get方法可能为 getType， set方法为setType
            String fieldSetMethodName = fieldMethodObject.toString();
            // The field name is derived from the setter name: for setGroupValue, the first "s"
            // becomes "g", giving getGroupValue, then the first "get" is removed, giving
            // GroupValue. letterLowercase then adjusts that name for the tree lookup.
            String fieldGetMethodName = StringUtils.replace(fieldSetMethodName, "s", "g", 1);
            String fieldName = StringUtils.replaceFirst(fieldGetMethodName, "get", "");
            fieldName = TStringUtils.letterLowercase(fieldName);

            PropertiesFilterNode nextFilterNode = null;
            // When there is no filter tree, or this property has no child node under the current
            // root, null is returned, so properties left off the whitelist reach the target as
            // null.
            if (this.currentRoot == null) {
                return null;
            }
            if (this.currentRoot != null) {
                nextFilterNode = this.currentRoot.getChildProperty(fieldName);
                if (nextFilterNode == null) {
                    return null;
                }
            }
            try {
                // 针对集合
                if (Collection.class.isAssignableFrom(targetFieldClass)) {
                    // this.targetClass, the bean being filled, is passed on so the collection
                    // field's declared generic type can be read from it.
                    return this.convertPersistentCollectionClass(this.targetClass, fieldValue,
                            targetFieldClass, fieldMethodObject, fieldName, nextFilterNode);
                } else {
                    // 针对非集合
                    return this.convertPersistentClass(fieldValue, targetFieldClass,
                            fieldMethodObject, nextFilterNode);
                }
            } catch (InstantiationException | IllegalAccessException | NoSuchFieldException e) {
                // Reflection errors from the nested copy are logged and rethrown as
                // IllegalArgumentException, which aborts the whole outer copy.
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Builds a new collection for a whitelisted collection property. Elements of simple types
         * are copied by reference, and bean elements are copied into new instances through a child
         * converter rooted at nextFilterNode.
         */
        @SuppressWarnings("unchecked")
        private Collection convertPersistentCollectionClass(Class<?> targetClass, Object fieldValue,
                                                            final Class targetFieldClass, Object fieldMethodObject,
                                                             String fieldName, PropertiesFilterNode nextFilterNode)
                throws NoSuchFieldException, IllegalAccessException, InstantiationException {

            @SuppressWarnings("rawtypes")
            java.util.Collection<?> fieldValues;
            fieldValues = (java.util.Collection) fieldValue;
            // An empty source collection gives null, not an empty target collection.
            if (fieldValues.isEmpty()) {
                return null;
            }

            Collection targetFieldValues = null;
            // The concrete class comes from the configured set or list class. A target property
            // typed as another Collection type, such as Collection itself, gets null.
            if (java.util.Set.class.isAssignableFrom(targetFieldClass)) {
                targetFieldValues = setCollectionClass.newInstance();
            } else if (java.util.List.class.isAssignableFrom(targetFieldClass)) {
                targetFieldValues = listCollectionClass.newInstance();
            } else {
                return null;
            }

            // 获得目标字段集合的泛型元素类型
            Class<?> targetItemClass = null;
            // getDeclaredField finds only fields declared directly on targetClass, so a collection
            // property inherited from a superclass raises NoSuchFieldException, which convert
            // wraps.
            Field field = targetClass.getDeclaredField(fieldName);
            Type genericType = field.getGenericType();
            if (genericType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType)genericType;
                // The first type argument names the element class. A raw, non-parameterized field
                // gets null at the end of the method.
                targetItemClass = (Class<?>)pt.getActualTypeArguments()[0];
                if (targetItemClass == null) {
                    return null;
                }
                String fieldTypeName = targetItemClass.getName();
                if (StringUtils.isBlank(fieldTypeName)) {
                    return null;
                }
                for (Object fieldValueItem : fieldValues) {
                    // JDK自带类型与日期型元素直接复制即可
                    if (StringUtils.startsWithAny(fieldTypeName, "java.lang.", "java.math.", "java.io.", "java.text.")
                            || Date.class.isAssignableFrom(targetItemClass)) {
                        // The element type is checked once for the whole list, so when it is a JDK
                        // or Date type every element is added by reference.
                        targetFieldValues.add(fieldValueItem);
                        continue;
                    }
                    Class<?> fieldValueItemClass = fieldValueItem.getClass();
                    // A copier is created for each element's runtime class, so elements of mixed
                    // subclasses are each copied through their own class's properties.
                    BeanCopier fieldCopier = BeanCopier.create(fieldValueItemClass, targetItemClass, true);
                    Object currentTargetFieldValue = targetItemClass.newInstance();
                    fieldCopier.copy(fieldValueItem, currentTargetFieldValue,
                            new PropertyConverter(targetItemClass, this.setCollectionClass,
                                    this.listCollectionClass, nextFilterNode));
                    targetFieldValues.add(currentTargetFieldValue);
                }
                return targetFieldValues;
            }
            // This is reached only when the field's declared type carries no generic parameter.
            return null;
        }

        /**
         * Copies a single nested bean into a new instance of the target property type, filtering
         * its properties through nextFilterNode. The nested converter always uses LinkedHashSet
         * and ArrayList, not the classes configured on this converter.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private Object convertPersistentClass(Object fieldValue, final Class targetFieldClass,
                                              Object fieldMethodObject, PropertiesFilterNode nextFilterNode)
                throws IllegalAccessException, InstantiationException {
            Object currentFieldValue = fieldValue;
            Class<?> currentFieldItemClass = fieldValue.getClass();
            // 非集合
            Class<?> currentTargetFieldClass = targetFieldClass;
            Object currentTargetFieldValue = null;
            currentTargetFieldValue = currentTargetFieldClass.newInstance();
            BeanCopier fieldCopier = BeanCopier.create(currentFieldItemClass, currentTargetFieldClass, true);
            // The child converter's targetClass is the nested property's type, so any collections
            // one level down resolve their element types from that class.
            fieldCopier.copy(currentFieldValue, currentTargetFieldValue,
                    new PropertyConverter(currentTargetFieldClass, LinkedHashSet.class, ArrayList.class, nextFilterNode));
            return currentTargetFieldValue;
        }
    }

    /**
     * 属性过滤集合中的树状结构节点，每个节点属性过滤的多叉树结构中的属性节点上的子节点
     */
    private class PropertiesFilterNode {

        /**
         * 当前属性筛选节点的属性名称
         */
        private String propertyName;

        /**
         * 当前属性筛选节点下的子属性节点集合
         */
        private Set<PropertiesFilterNode> childproperties = new HashSet<>();

        /**
         * 基于字段名称的构建子属性节点的构造器
         * @param propertyName 字段名称
         */
        public PropertiesFilterNode(String propertyName) {
            // The root node is created with an empty name and is matched only through its
            // children.
            this.propertyName = propertyName;
        }

        /**
         * 根据名称获得该属性下的子元素
         * @param propertyName 字段名称
         * @return 属性筛选节点本身
         */
        public PropertiesFilterNode getChildProperty(String propertyName) {
            // The lookup scans children linearly by name. Since equals and hashCode are not
            // overridden, the HashSet keeps nodes by identity, and unique names depend on
            // addAndGetChildProperty.
            List<PropertiesFilterNode> resultChilds = this.childproperties.stream().filter(item -> StringUtils.equals(item.getPropertyName(), propertyName)).collect(Collectors.toList());
            if (resultChilds != null && !resultChilds.isEmpty()) {
                return resultChilds.get(0);
            }
            return null;
        }

        /**
         * 根据名称获得并添加子属性节点
         * @param propertyName 传入的子属性名称
         * @return 返回的子属性节点
         */
        private PropertiesFilterNode addAndGetChildProperty(String propertyName) {
            // Returning null here is the signal buildPropertyTree uses to stop walking a path.
            if (StringUtils.isBlank(propertyName)) {
                return null;
            }
            // 先判断当前子节点中是否已经存在了该字段，如果存在则直接返回
            PropertiesFilterNode currentNode = this.getChildProperty(propertyName);
            // Reusing an existing node lets paths that share a prefix merge, so "a.b" and "a.c"
            // sit under one "a" node.
            if (currentNode != null) {
                return currentNode;
            }
            currentNode = new PropertiesFilterNode(propertyName);
            // New children are attached before being returned, so the caller keeps descending from
            // the node that is now in the tree.
            this.childproperties.add(currentNode);
            return currentNode;
        }

        /**
         * 获得当前属性筛选节点的属性名称
         * @return 属性名称
         */
        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * 根据模板定义，生成一个模板模型实体类代码需要的白名单数据
     * @param template 传入的模板模型数据
     * @return 属性字段名称拼接的白名单
     */
    public Set<String> buildAllWhiteList(final TemplateEntity template) {
        // Only templates whose type equals "static" are accepted. Any other type, including null,
        // fails validation.
        Validate.notNull(template, "传入的模板信息不能为空，请检查!!");
        Validate.isTrue(StringUtils.equals(template.getType(), "static"), "该服务只支持静态模板提取白名单信息，请检查!!");

        Set<String> whiteList = new HashSet<>();
        Set<TemplateRelationEntity> relations = template.getRelations();
        // All three sources add top-level names with no prefix, and groups and items then recurse
        // with their own name as the prefix. The shared HashSet removes repeated paths.
        this.fetchRelationsWhiteList(relations, whiteList, null);
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        this.fetchGroupsWhiteList(groups, whiteList, null);
        Set<TemplateItemEntity> items = template.getItemRelations();
        this.fetchItemsWhiteList(items, whiteList, null);

        // The result is unordered and can be passed directly as the propertiesFilter varargs of
        // the copy methods after conversion to an array.
        return whiteList;
    }

    /**
     * 根据模板定义，生成仅包含模板直接关联关系的白名单数据
     * @param template 传入的模板模型数据
     * @return 属性字段名称拼接的白名单
     */
    public Set<String> buildWhiteList(final TemplateEntity template) {
        Validate.notNull(template, "传入的模板信息不能为空，请检查!!");
        Validate.isTrue(StringUtils.equals(template.getType(), "static"), "该服务只支持静态模板提取白名单信息，请检查!!");

        Set<String> whiteList = new HashSet<>();
        Set<TemplateRelationEntity> relations = template.getRelations();
        this.fetchRelationsWhiteList(relations, whiteList, null);
        // Only the template's own non-back relations are listed, so group and item properties are
        // left out of a copy made with this list.
        return whiteList;
    }
    /**
     * 获得模板组信息关联的白名单
     * @param groups 当前推荐模板组对应的数据集合
     * @param whiteList 最终的白名单设计集合
     * @param lastName 上级或者祖先节点的名称
     */
    private void fetchGroupsWhiteList(Set<TemplateGroupEntity> groups, Set<String> whiteList, String lastName) {
        // A null or empty group set adds nothing.
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }
        for (TemplateGroupEntity group : groups) {
            String currentName = group.getPropertyName();
            // For group "orders" with item "lines" that carries relation "product", this produces
            // "orders", then "orders.lines" and "orders.lines.product" through the nested calls.
            String currentWhiteName = this.buildCurrentWhiteName(lastName, currentName);
            whiteList.add(currentWhiteName);
            // Relations and items of a group are prefixed with the group's full dotted path, so
            // nesting depth carries into the names.
            if (!CollectionUtils.isEmpty(group.getRelations())) {
                this.fetchRelationsWhiteList(group.getRelations(), whiteList, currentWhiteName);
            }
            if (!CollectionUtils.isEmpty(group.getItemRelations())) {
                this.fetchItemsWhiteList(group.getItemRelations(), whiteList, currentWhiteName);
            }
        }
    }

    /**
     * 获得模板关系关联若干实体的白名单
     * @param relations 当前推荐模板关联关系对应的数据集合
     * @param whiteList 最终的白名单设计集合
     * @param lastName 上级或祖先节点的名称
     */
    private void fetchRelationsWhiteList(Set<TemplateRelationEntity> relations, Set<String> whiteList, String lastName) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // Relations marked as back properties are left out of the whitelist, so the copy does not
        // follow those links.
        Set<TemplateRelationEntity> needRelations = relations.stream().filter(e -> !e.getBackProperty()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(needRelations)) {
            return;
        }
        for (TemplateRelationEntity relation : needRelations) {
            String currentName = relation.getPropertyName();
            String currentWhiteName = this.buildCurrentWhiteName(lastName, currentName);
            // Relations add only their own name and do not recurse any further.
            whiteList.add(currentWhiteName);
        }
    }

    /**
     * 获得模板主从件字段关联的白名单
     * @param items 主从件字段与对应的数据集合
     * @param whiteList 最终的白名单设计集合
     * @param lastName 上级或者祖先字段名称
     */
    private void fetchItemsWhiteList(Set<TemplateItemEntity> items, Set<String> whiteList, String lastName) {
        // Items add their own dotted name, then their non-back relations beneath it. Items do not
        // contain further groups or items here.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (TemplateItemEntity item : items) {
            String currentName = item.getPropertyName();
            String currentWhiteName = this.buildCurrentWhiteName(lastName, currentName);
            whiteList.add(currentWhiteName);

            if (!CollectionUtils.isEmpty(item.getRelations())) {
                this.fetchRelationsWhiteList(item.getRelations(), whiteList, currentWhiteName);
            }
        }
    }

    /**
     * 拼接当前字段白名单的名称
     * @param lastName 上级或者祖先的字段名称
     * @param currentName 当前字段名称
     * @return 白名单字段拼装成的白名单结果名称
     */
    private String buildCurrentWhiteName(String lastName, String currentName) {
        // A null or blank prefix gives the bare name, so top-level entries have no leading dot:
        // ("orders", "lines") gives "orders.lines", and (null, "orders") gives "orders".
        return StringUtils.isBlank(lastName) ? currentName : lastName + "." + currentName;
    }
}
