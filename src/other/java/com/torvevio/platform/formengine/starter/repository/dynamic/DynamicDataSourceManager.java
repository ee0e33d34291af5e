package com.torvevio.platform.formengine.starter.repository.dynamic;

import com.torvevio.platform.formengine.entity.DataSourceEntity;

import org.hibernate.SessionFactory;

/**
 * 动态数据源管理类
 *
 * 
 */
public interface DynamicDataSourceManager {

  /**
   * 初始化方法
   */
	void init();

  /**
   * 创建动态数据源，并创建对应得的动态数据源表结构信息
   *
   * @param dataSource 动态数据源
   * @return 成功后，返回该动态数据源的信息
   */
	DataSourceEntity create(DataSourceEntity dataSource);

  /**
   * 更新动态数据源
   *
   * @param dataSource 动态数据源
   * @return 成功后，返回该动态数据源的信息
   */
	DataSourceEntity update(DataSourceEntity dataSource);

  /**
   * 加载或重载该动态数据源，重新建立数据库连接和建立Hibernate数据源
   *
   * @param code 数据源唯一编码
   */
	void reload(String code);

  /**
   * 针对传入的动态数据源信息进行校验
   *
   * @param dataSource 动态数据源
   */
	void check(DataSourceEntity dataSource);

  /**
   * 禁用动态数据源
   *
   * @param code 数据源唯一编码
   */
	void disable(String code);

  /**
   * 启用动态数据源
   *
   * @param code 数据源唯一编码
   */
	void enable(String code);

  /**
   * 删除动态数据源
   *
   * @param code 数据源唯一编码
   */
	void delete(String code);

  /**
   * 获取当前的数据库底层会话工厂信息
   *
   * @param code 动态数据源唯一编码
   * @return 会话工厂信息
   */
	SessionFactory getCurrentSessionFactory(String code);

  /**
   * 对读锁定
   */
	void readLock();

  /**
   * 对读解锁
   */
	void unReadLock();

  /**
   * 对写锁定
   */
	void writeLock();

  /**
   * 对写解锁
   */
	void unWriteLock();

}
