/*
 * Copies object graphs bean by bean and splits collections into delete, update and create groups
 * by a key function. Each copy call builds a CopyContext that turns the dotted path filters into a
 * tree of FilterNode objects. It then walks source and target properties through copyBean,
 * copyValue and the inner copyCollection, asking next() at each bean-valued property whether to
 * descend and with which node. Simple values and collections of simple elements are copied
 * whatever the filter says, while bean and bean-collection properties follow it. Copies are
 * remembered per source object and path node for one call, so shared and cyclic references map
 * onto a single copy.
 */
package com.torvevio.platform.common.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.google.common.collect.Sets;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.Hibernate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * NebulaToolkitService的实现：按属性路径白名单/黑名单拷贝对象图
 */
@Primary
@Qualifier("nebulaToolkitService")
@Service("NebulaToolkitServiceImpl")
@SuppressWarnings({"rawtypes", "unchecked"})
public class NebulaToolkitServiceImpl implements NebulaToolkitService {

    // Checks the target class before the source, so a null class throws even when the source is
    // null; a null source with a class yields null. Paths name the bean properties to include,
    // e.g. "orders.items" descends into orders and then into items.
    @Override
    public <T> T copyObjectByWhiteList(Object sourceObject, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        Validate.notNull(targetClass, "进行拷贝时，必须传入目标类型!!");
        if (sourceObject == null) {
            return null;
        }
        CopyContext context = new CopyContext(true, setCollectionClass, listCollectionClass, propertiesFilter);
        return (T) context.copyBean(sourceObject, targetClass, context.root);
    }

    // Same flow as the white-list copy, but the paths name bean properties to leave out; any bean
    // property not named is copied in full.
    @Override
    public <T> T copyObjectByBlankList(Object sourceObject, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        Validate.notNull(targetClass, "进行拷贝时，必须传入目标类型!!");
        if (sourceObject == null) {
            return null;
        }
        CopyContext context = new CopyContext(false, setCollectionClass, listCollectionClass, propertiesFilter);
        return (T) context.copyBean(sourceObject, targetClass, context.root);
    }

    // Both collection variants share copyCollection below and differ only in the filter mode flag.
    @Override
    public <S, T> Collection<T> copyCollectionByWhiteList(Iterable<S> sourceCollections, Class<S> sourceClass, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        return this.copyCollection(true, sourceCollections, targetClass, setCollectionClass, listCollectionClass, propertiesFilter);
    }

    @Override
    public <S, T> Collection<T> copyCollectionByBlankList(Iterable<S> sourceCollections, Class<S> sourceClass, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        return this.copyCollection(false, sourceCollections, targetClass, setCollectionClass, listCollectionClass, propertiesFilter);
    }

    private <T> Collection<T> copyCollection(boolean whiteList, Iterable<?> sourceCollections, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter) {
        Validate.notNull(targetClass, "进行拷贝时，必须传入目标类型!!");
        CopyContext context = new CopyContext(whiteList, setCollectionClass, listCollectionClass, propertiesFilter);
        // The container follows the source's kind: a Set source gets the configured set class, and
        // anything else, including null, gets the list class, so a null source returns an empty
        // list rather than null.
        Collection<T> targetCollection = sourceCollections instanceof Set ? context.newInstance(context.setClass) : context.newInstance(context.listClass);
        if (sourceCollections == null) {
            return targetCollection;
        }
        for (Object item : sourceCollections) {
            // Each element is copied against the root node, so paths are relative to the element;
            // the one context is shared, so an object appearing twice maps to the same copy, and
            // null elements stay null.
            targetCollection.add((T) context.copyValue(item, targetClass, context.root));
        }
        return targetCollection;
    }

    // Maps both collections to keys and returns the keys of the first that do not occur in the
    // second; a null or empty input counts as no keys. The result is Guava's unmodifiable view of
    // the difference.
    @Override
    public <T, K> Set<K> collectionDiffent(Collection<T> targetCollections, Collection<T> resouceCollections, Function<T, K> function) {
        Set<K> currentTargetCollections = new HashSet<>();
        Set<K> currentResouceCollections = new HashSet<>();
        if (targetCollections != null && !targetCollections.isEmpty()) {
            currentTargetCollections = targetCollections.stream().map(function).collect(Collectors.toSet());
        }
        if (resouceCollections != null && !resouceCollections.isEmpty()) {
            currentResouceCollections = resouceCollections.stream().map(function).collect(Collectors.toSet());
        }
        return Sets.difference(currentTargetCollections, currentResouceCollections);
    }

    // Worked example: current keys [a, null, c] and reference keys [a, b]. Delete gets the
    // reference element b, since {a, b} minus {a, null, c} is {b}. Update gets the reference
    // element a, since currentIds is {a, c} after dropping null. Create gets the current null-key
    // element and c, since neither has a key found among the reference keys {a, b}. Missing inputs
    // fail validation with the messages above.
    @Override
    public <T, E> void collectionDiscrepancy(Collection<E> currentCollections, Collection<E> referenceCollections, Function<E, T> function, Collection<E> deleteCollections, Collection<E> updateCollections, Collection<E> createCollections) {
        Validate.notNull(currentCollections, "当前进行CUD操作类型拆分的原始集合不能为空!!");
        Validate.notNull(referenceCollections, "参照集合不能为空!!");
        Validate.notNull(function, "指定的参照函数不能为空!!");
        Validate.notNull(deleteCollections, "拆分分析完成后，用于承装“删除数据”的集合不能为空!!");
        Validate.notNull(updateCollections, "拆分分析完成后，用于承装“修改数据”的集合不能为空!!");
        Validate.notNull(createCollections, "拆分分析完成后，用于承装“新增数据”的集合不能为空!!");

        // 只在参照集合中出现的标识为删除
        Set<T> deleteIds = this.collectionDiffent(referenceCollections, currentCollections, function);
        // A reference element with a null key lands here whenever no current element also has a
        // null key, because this difference does not filter out missing identities.
        if (!deleteIds.isEmpty()) {
            deleteCollections.addAll(referenceCollections.stream().filter(item -> deleteIds.contains(function.apply(item))).collect(Collectors.toList()));
        }
        // 两个集合都有的标识为修改，取参照集合中的元素
        Set<T> currentIds = currentCollections.stream().map(function).filter(this::hasIdentity).collect(Collectors.toSet());
        // Update receives the reference elements, not the current ones, and every reference
        // element sharing a matched key is added.
        updateCollections.addAll(referenceCollections.stream().filter(item -> currentIds.contains(function.apply(item))).collect(Collectors.toList()));
        // 当前集合中没有标识、或标识不在参照集合中的元素为新增
        Set<T> referenceIds = referenceCollections.stream().map(function).collect(Collectors.toSet());
        // A current element whose key is null or blank is always a create, even when the reference
        // holds an element with that same empty key.
        createCollections.addAll(currentCollections.stream().filter(item -> {
            T id = function.apply(item);
            return !this.hasIdentity(id) || !referenceIds.contains(id);
        }).collect(Collectors.toList()));
    }

    // Only null and blank strings count as missing; any other value, including 0, counts as an
    // identity.
    private boolean hasIdentity(Object id) {
        if (id == null) {
            return false;
        }
        return !(id instanceof String && StringUtils.isBlank((String) id));
    }

    /**
     * 属性路径树的节点
     */
    private static class FilterNode {

        /**
         * Children are keyed by property name; a node with no children marks the end of a path.
         */
        private final Map<String, FilterNode> children = new HashMap<>();

        FilterNode child(String name) {
            return this.children.get(name);
        }

        /**
         * Reuses an existing child, so paths sharing a prefix, such as a.b and a.c, share the node
         * a.
         */
        FilterNode addChild(String name) {
            return this.children.computeIfAbsent(name, key -> new FilterNode());
        }

        boolean isLeaf() {
            return this.children.isEmpty();
        }
    }

    /**
     * 一次拷贝的上下文：属性路径树、任意层级的属性名、已拷贝对象
     */
    private static class CopyContext {

        /**
         * True when paths list what to copy, false when they list what to skip; it only changes
         * how next() treats bean properties.
         */
        private final boolean whiteList;

        /**
         * Container for Set-typed targets whose declared type accepts it; LinkedHashSet when none
         * is given.
         */
        private final Class<? extends Set> setClass;

        /**
         * Container for other collection targets whose declared type accepts it; ArrayList when
         * none is given.
         */
        private final Class<? extends List> listClass;

        /**
         * Top of the tree for paths without leading dots, matched level by level from the copied
         * object.
         */
        private final FilterNode root = new FilterNode();

        /**
         * 以".."开头的路径：任意层级上的属性名及其后续路径
         */
        private final FilterNode anyLevel = new FilterNode();

        /**
         * 既不在路径树中、也不是任意层级属性时所使用的空节点
         */
        private final FilterNode empty = new FilterNode();

        /**
         * 源对象 -> (路径节点 -> 拷贝结果)，避免对象图中的环造成无限递归
         */
        private final Map<Object, Map<FilterNode, Object>> copied = new IdentityHashMap<>();

        /**
         * Builds the trees: "a.b" adds root→a→b and "..c.d" adds anyLevel→c→d, since split drops
         * the empty tokens between the dots. Names are trimmed, and blank paths or a null array
         * add nothing, so a white-list copy then copies only simple properties.
         */
        CopyContext(boolean whiteList, Class<? extends Set> setClass, Class<? extends List> listClass, String[] propertiesFilter) {
            this.whiteList = whiteList;
            this.setClass = setClass == null ? LinkedHashSet.class : setClass;
            this.listClass = listClass == null ? ArrayList.class : listClass;
            if (propertiesFilter == null) {
                return;
            }
            for (String path : propertiesFilter) {
                if (StringUtils.isBlank(path)) {
                    continue;
                }
                FilterNode current = StringUtils.startsWith(path, "..") ? this.anyLevel : this.root;
                for (String name : StringUtils.split(path, ".")) {
                    current = current.addChild(StringUtils.trim(name));
                }
            }
        }

        /**
         * 判断某属性是否拷贝，返回其下一层的路径节点；不拷贝时返回null
         */
        private FilterNode next(FilterNode node, String name) {
            // White list: the tree child wins, then a matching any-level node, otherwise the
            // property is skipped; with only "a" listed, a is copied, but from leaf a none of a's
            // own bean properties are. Black list: a leaf match in either tree skips the property,
            // an inner match descends, and no match descends into the empty node, so everything
            // below is copied unless an any-level name hits. E.g. black list "a.b": at root, a is
            // inner and is entered; under a, b is a leaf and is skipped.
            FilterNode child = node.child(name);
            FilterNode any = this.anyLevel.child(name);
            if (this.whiteList) {
                if (child != null) {
                    return child;
                }
                return any != null ? any : null;
            }
            if ((child != null && child.isLeaf()) || (any != null && any.isLeaf())) {
                return null;
            }
            if (child != null) {
                return child;
            }
            return any != null ? any : this.empty;
        }

        <C> C newInstance(Class<C> type) {
            try {
                // Spring's BeanUtils needs a usable no-arg constructor; its failures, such as for
                // an interface or abstract type, are rethrown as IllegalArgumentException naming
                // the type.
                return BeanUtils.instantiateClass(type);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("无法实例化类型：" + type.getName(), e);
            }
        }

        Object copyValue(Object value, Class<?> targetType, FilterNode node) {
            if (value == null) {
                return null;
            }
            // Hibernate proxies are replaced by their initialised entity before the type test, so
            // they are copied as the entity class; simple values are returned as the same
            // instance.
            Object source = Hibernate.unproxy(value);
            if (isSimple(source.getClass())) {
                return source;
            }
            return this.copyBean(source, targetType, node);
        }

        Object copyBean(Object sourceObject, Class<?> targetClass, FilterNode node) {
            Object source = Hibernate.unproxy(sourceObject);
            // Lookup is by source identity, then by path node: the same object reached under two
            // different nodes is copied twice, because the filters below it may differ.
            Map<FilterNode, Object> copiedByNode = this.copied.computeIfAbsent(source, key -> new HashMap<>());
            Object exist = copiedByNode.get(node);
            if (exist != null) {
                return exist;
            }
            Class<?> sourceClass = source.getClass();
            Class<?> currentTargetClass = targetClass;
            // The requested type gives way to the source's own class when it is absent, abstract
            // or an interface, or a proper supertype of the source; e.g. asking for Animal with a
            // Dog source builds a Dog. An unrelated concrete class is kept and filled by matching
            // property names.
            if (currentTargetClass == null || currentTargetClass.isInterface() || Modifier.isAbstract(currentTargetClass.getModifiers())
                    || (currentTargetClass != sourceClass && currentTargetClass.isAssignableFrom(sourceClass))) {
                currentTargetClass = sourceClass;
            }
            Object target = this.newInstance(currentTargetClass);
            // Registered before the properties are filled, so a cycle back to this source at this
            // node returns this partly filled target instead of recursing.
            copiedByNode.put(node, target);

            // Only writable target properties with a readable source property of the same name
            // take part; type differences are settled below.
            for (PropertyDescriptor targetProperty : BeanUtils.getPropertyDescriptors(currentTargetClass)) {
                Method writeMethod = targetProperty.getWriteMethod();
                if (writeMethod == null) {
                    continue;
                }
                PropertyDescriptor sourceProperty = BeanUtils.getPropertyDescriptor(sourceClass, targetProperty.getName());
                if (sourceProperty == null || sourceProperty.getReadMethod() == null) {
                    continue;
                }
                Class<?> targetType = targetProperty.getPropertyType();
                Class<?> sourceType = sourceProperty.getPropertyType();
                Object targetValue;
                // This branch ignores the path filter: simple values and simple-element
                // collections are always copied.
                if (isSimple(sourceType) || isSimple(targetType) || isSimpleCollection(targetType, writeMethod)) {
                    Object value = this.read(sourceProperty.getReadMethod(), source);
                    if (value == null) {
                        // A null cannot be passed to a primitive setter, so the target keeps its
                        // default.
                        if (targetType.isPrimitive()) {
                            continue;
                        }
                        targetValue = null;
                    } else if (value instanceof Collection && Collection.class.isAssignableFrom(targetType)) {
                        // Elements of a simple collection are simple and come back as the same
                        // instances; only the container is new.
                        targetValue = this.copyCollection((Collection<?>) value, targetType, writeMethod, this.empty);
                    } else if (ClassUtils.isAssignable(value.getClass(), targetType, true)) {
                        targetValue = value;
                    } else {
                        continue;
                    }
                } else {
                    // Filtering happens before the read, so an excluded property's getter is never
                    // invoked.
                    FilterNode nextNode = this.next(node, targetProperty.getName());
                    if (nextNode == null) {
                        continue;
                    }
                    Object value = this.read(sourceProperty.getReadMethod(), source);
                    if (value == null) {
                        targetValue = null;
                    } else if (Collection.class.isAssignableFrom(targetType) && value instanceof Collection) {
                        targetValue = this.copyCollection((Collection<?>) value, targetType, writeMethod, nextNode);
                    } else if (Collection.class.isAssignableFrom(targetType) || value instanceof Collection) {
                        continue;
                    } else {
                        // A single bean recurses with the child node, which becomes the node its
                        // own properties are filtered against.
                        targetValue = this.copyValue(value, targetType, nextNode);
                    }
                }
                this.write(writeMethod, target, targetValue);
            }
            return target;
        }

        /**
         * 元素为一般类型的集合（如Set&lt;String&gt;）按一般属性拷贝
         */
        private static boolean isSimpleCollection(Class<?> targetType, Method writeMethod) {
            if (!Collection.class.isAssignableFrom(targetType)) {
                return false;
            }
            // The element type comes from the setter's generic parameter; a raw type, wildcard or
            // type variable is not simple, so such collections go through the filtered branch.
            Type genericType = writeMethod.getGenericParameterTypes()[0];
            if (genericType instanceof ParameterizedType) {
                Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                return itemType instanceof Class && isSimple((Class<?>) itemType);
            }
            return false;
        }

        private Collection<?> copyCollection(Collection<?> values, Class<?> targetType, Method writeMethod, FilterNode node) {
            Collection result;
            // The declared type picks the container: a declared Set, List or Collection gets the
            // configured class when it fits, e.g. Set gets LinkedHashSet by default. A concrete
            // declared type that it does not fit, such as TreeSet, is instantiated as declared,
            // and an interface it does not fit fails in newInstance.
            if (Set.class.isAssignableFrom(targetType)) {
                result = (Collection) this.newInstance(targetType.isAssignableFrom(this.setClass) ? (Class) this.setClass : targetType);
            } else {
                result = (Collection) this.newInstance(targetType.isAssignableFrom(this.listClass) ? (Class) this.listClass : targetType);
            }
            // The element class is the setter's generic argument, or its raw class when the
            // argument is itself parameterized; when it stays null, copyBean falls back to each
            // element's own class.
            Class<?> itemClass = null;
            Type genericType = writeMethod.getGenericParameterTypes()[0];
            if (genericType instanceof ParameterizedType) {
                Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (itemType instanceof Class) {
                    itemClass = (Class<?>) itemType;
                } else if (itemType instanceof ParameterizedType) {
                    itemClass = (Class<?>) ((ParameterizedType) itemType).getRawType();
                }
            }
            for (Object item : values) {
                result.add(this.copyValue(item, itemClass, node));
            }
            return result;
        }

        private Object read(Method readMethod, Object source) {
            try {
                // Access checks are lifted so getters on non-public classes still work; any
                // reflective failure, including an exception thrown by the getter, is rethrown as
                // IllegalArgumentException.
                readMethod.setAccessible(true);
                return readMethod.invoke(source);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        private void write(Method writeMethod, Object target, Object value) {
            try {
                // Same handling as read, applied to setters.
                writeMethod.setAccessible(true);
                writeMethod.invoke(target, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        /**
         * 一般属性：基本类型及其包装、枚举、字符串、日期以及其他非集合非Map的JDK类型、数组、Map
         */
        private static boolean isSimple(Class<?> type) {
            // Order matters: Map counts as simple before the Collection check, and any other class
            // from java or javax packages counts too, e.g. LocalDate or BigDecimal. Object itself
            // does not, so an Object-typed property goes through the filtered branch, as do other
            // classes.
            if (type.isPrimitive() || type.isEnum() || type.isArray() || ClassUtils.isPrimitiveWrapper(type)) {
                return true;
            }
            if (Map.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type) || CharSequence.class.isAssignableFrom(type)
                    || Number.class.isAssignableFrom(type)) {
                return true;
            }
            if (Collection.class.isAssignableFrom(type)) {
                return false;
            }
            String name = type.getName();
            return type == Object.class ? false : name.startsWith("java.") || name.startsWith("javax.");
        }
    }
}
