/*
 * Maps each element of a collection through a Transfer into a new container built by reflection.
 * Sets go into the set class and other collections into the list class, which default to HashSet
 * and ArrayList.
 */
package com.torvevio.platform.common.util.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集合与对象的直接转化方案
 */
public class CollectionTransferUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectionTransferUtils.class);

    /**
     * Returns null for a null collection, but a null transfer is rejected first by Validate.
     */
    public static <T, T1> Collection<T1> transfer(Collection<T> coll, Transfer<T, T1> transfer, Class<? extends Set> setClass, Class<? extends List> listClass) {
        Validate.notNull(transfer, "转换器不能为空");
        if (coll == null) {
            return null;
        }
        setClass = ObjectUtils.defaultIfNull(setClass, HashSet.class);
        listClass = ObjectUtils.defaultIfNull(listClass, ArrayList.class);
        Collection<T1> result;
        try {
            // List is checked before Set, so a class implementing both gets the list class.
            if (List.class.isAssignableFrom(coll.getClass())) {
                result = listClass.newInstance();
            } else if (Set.class.isAssignableFrom(coll.getClass())) {
                result = setClass.newInstance();
            } else { // 弹性处理
                result = listClass.newInstance();
            }
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error(e.getMessage(), e);
            // Classes without an accessible no-arg constructor end up here.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // With a set result, two inputs mapping to equal outputs leave one entry.
        for (T t : coll) {
            T1 t1 = transfer.transfer(t);
            result.add(t1);
        }
        return result;
    }
}
