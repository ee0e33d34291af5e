/*
 * Holds shared constants: Redis key prefixes, field names, paging defaults, default account
 * values, an Elasticsearch row cap and a day length in milliseconds. DEFAULT_PAGEABLE is page 0
 * with DEFAULT_PAGE_SIZE, so 50 rows. MILLISECOND_OF_DAY is 1000 × 3600 × 24 = 86,400,000, which
 * fits in an int. LINE_SEPARATOR is an HTML break tag rather than a newline character.
 */
package com.torvevio.platform.common.constant;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 常量类
 */
public class Constants {
	/**
	 * Redis用户信息的缓存Key
	 */
	public static final String REDIS_KEY_RBAC_USER = "rbac:user:";
	/**
	 * Redis组织机构区域层级的缓存Key
	 */
	public static final String REDIS_KEY_ORG_REGION_LEVEL = "org:region:level";
	/**
	 * 区域层级字段
	 */
	public static final String LEVEL = "level";
	/**
	 * 主岗字段
	 */
	public static final String MAIN_POSITION = "mainPosition";
	/**
	 * 主组织字段
	 */
	public static final String MAIN_ORG = "mainOrg";
	/**
	 * 默认查询覆盖编码
	 */
	public static final String DEFAULT_QUERY_COVER_CODE = "-0101010101";
	/**
	 * 默认授权码的权限顺序号
	 */
	public static final int DEFAULT_COMPETENCE_SORT_INDEX = 100;
	/**
	 * 默认分页数据条数
	 */
	public static final int DEFAULT_PAGE_SIZE = 50;
	/**
	 * 默认分页信息（首页，默认分页数据条数）
	 */
	public static final Pageable DEFAULT_PAGEABLE = PageRequest.of(0, DEFAULT_PAGE_SIZE);
	/**
	 * 默认管理员的账户名
	 */
	public static final String DEFAULT_ADMIN_ACCOUNT = "admin";
	/**
	 * 默认密码
	 */
	public static final String DEFAULT_PASSWORD = "12345678";
	/**
	 * ES 默认最大查询行数
	 */
	public static final int ES_SEARCH_MAX_ROW = 10000;
	/**
	 * 一天有多少毫秒
	 */
	public static final int MILLISECOND_OF_DAY = 1000 * 3600 * 24;
	/**
	 * 换行符
	 */
	public static final String LINE_SEPARATOR = "<br/>";

	/**
	 * 默认数据库主键字段名称
	 */
	public static final String DEFAULT_DB_PK_NAME = "id";

	/**
	 * 默认数据库存储的表单实例ID字段名称
	 */
	public static final String DEFAULT_DB_FORM_INSTANCE_ID_NAME = "form_instance_id";

	/**
	 * 项目名
	 */
	public static final String PROJECT_NAME = "projectName";
	/**
	 * 匿名用户
	 */
	public static final String ANONYMOUS_USER = "anonymousUser";

	/**
	 * Throwing here blocks instantiation even through reflection, since members are only meant to
	 * be used statically.
	 */
	private Constants() {
		throw new IllegalStateException("静态变量类不能实例化！");
	}

}
