package com.torvevio.platform.common.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * 业务服务层常用工具：按属性路径白名单/黑名单拷贝对象图，以及集合差异分析
 * <p>
 * 属性路径以"."分隔（如"roles.competences"）；以".."开头的路径（如"..children"）表示任意层级上的同名属性。
 * 白名单拷贝时，一般属性（基本类型、字符串、日期、枚举等JDK类型）总是拷贝，关联对象与集合只拷贝名单中的路径；
 * 黑名单拷贝时，除名单中的路径外全部拷贝。
 */
@SuppressWarnings("rawtypes")
public interface NebulaToolkitService {

    /**
     * 按白名单拷贝一个对象
     *
     * @param sourceObject 源对象
     * @param targetClass 目标类型
     * @param setCollectionClass 拷贝到Set属性时使用的集合类型，为空时使用LinkedHashSet
     * @param listCollectionClass 拷贝到List属性时使用的集合类型，为空时使用ArrayList
     * @param propertiesFilter 白名单属性路径
     * @return 拷贝结果，源对象为null时返回null
     */
    <T> T copyObjectByWhiteList(Object sourceObject, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter);

    /**
     * 按黑名单拷贝一个对象
     *
     * @param sourceObject 源对象
     * @param targetClass 目标类型
     * @param setCollectionClass 拷贝到Set属性时使用的集合类型，为空时使用LinkedHashSet
     * @param listCollectionClass 拷贝到List属性时使用的集合类型，为空时使用ArrayList
     * @param propertiesFilter 不进行拷贝的属性路径
     * @return 拷贝结果，源对象为null时返回null
     */
    <T> T copyObjectByBlankList(Object sourceObject, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter);

    /**
     * 按白名单拷贝一个集合，源集合为Set时结果为setCollectionClass类型，否则为listCollectionClass类型
     */
    <S, T> Collection<T> copyCollectionByWhiteList(Iterable<S> sourceCollections, Class<S> sourceClass, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter);

    /**
     * 按黑名单拷贝一个集合，源集合为Set时结果为setCollectionClass类型，否则为listCollectionClass类型
     */
    <S, T> Collection<T> copyCollectionByBlankList(Iterable<S> sourceCollections, Class<S> sourceClass, Class<T> targetClass, Class<? extends Set> setCollectionClass, Class<? extends List> listCollectionClass, String... propertiesFilter);

    /**
     * 获得目标集合的标识集合与参照集合标识集合的差集
     *
     * @param targetCollections 目标集合（基础集合）
     * @param resouceCollections 参照集合
     * @param function 获得标识的函数
     * @return 只在目标集合中出现的标识
     */
    <T, K> Set<K> collectionDiffent(Collection<T> targetCollections, Collection<T> resouceCollections, Function<T, K> function);

    /**
     * 将数据变更拆为删除、修改、新增三个集合：只在参照集合中出现的元素为删除，两边都有的（取参照集合中的元素）为修改，
     * 当前集合中没有标识或标识不在参照集合中的元素为新增
     *
     * @param currentCollections 当前（新）集合
     * @param referenceCollections 参照（原有）集合
     * @param function 获得标识的函数
     * @param deleteCollections 承装删除数据的集合
     * @param updateCollections 承装修改数据的集合
     * @param createCollections 承装新增数据的集合
     */
    <T, E> void collectionDiscrepancy(Collection<E> currentCollections, Collection<E> referenceCollections, Function<E, T> function, Collection<E> deleteCollections, Collection<E> updateCollections, Collection<E> createCollections);
}
