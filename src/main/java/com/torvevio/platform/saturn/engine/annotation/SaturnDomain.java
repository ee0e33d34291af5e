package com.torvevio.platform.saturn.engine.annotation;

/**
 * Nebula-Saturn平台的领域标记类
 * 
 * <br/>
 * 该类的主要功能是标记当前领域的领域名 <br/>
 * 该领域名缺省情况下是空 <br/>
 */
@Deprecated
public @interface SaturnDomain {

	/**
	 * 领域名
	 */
	public String value() default "";

}
