package com.torvevio.platform.task.service.strategy;

import java.lang.reflect.Type;

/**
 *
 * 周期性动态任务传递参数的转换器，将任务传递参数转换为String或者从String转换为对应的对象
 *
 */
public interface DynamicTaskParamValueConverter {

    /**
     * 申明自己是否为默认的转换器
     *
     * @return 如果返回true，表示是默认的转换器
     */
    default boolean isDefault(){
        // Converters are non-default unless they override this; an implementation returning true
        // declares itself the default converter.
        return false;
    }

	/**
	 * 判断是否可以转换
	 * 
	 * @param index
	 * @param type
	 * @return 如果返回true，表示可以转换；否则不可以转换
	 */
	boolean canConverter(int index, Type type);

    /**
     * 将任务传递参数转为字符串
     *
     * @param index
     * @param type
     * @param value
     * @return 转换后的字符串表示
     */
	String serialize(int index, Type type, Object value);

    /**
     * 将对应的json格式的参数转换为对应类型的数据
     * 
     * @param index
     * @param type
     * @param json
     * @return 转换后的数据对象
     */
	Object deserialize(int index, Type type, String json);
}
