package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 构建Repository接口的注解类
 * 
 * 注解到entity类上面 <br/>
 * 表明需要生成类似于如下格式的Repository接口 <code>
 * 
 * public interface EntityNameRepository extends JpaRepository<EntityName, String> {<br/>
 * }
 * 
 * <br/>
 * </code>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Deprecated
public @interface BuildCustomRepository {
}
