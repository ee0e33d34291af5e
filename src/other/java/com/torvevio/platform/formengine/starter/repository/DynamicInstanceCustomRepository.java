package com.torvevio.platform.formengine.starter.repository;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/** 动态模型基础操作类
 * 
 */
@Repository("DynamicInstanceCustomRepository")
public interface DynamicInstanceCustomRepository {

	/** 动态模型执行sql，处理添删改查逻辑
	 * 
	 * @param sql 要执行的sql
	 * @return json数组
	 */
	JSONArray execute(String sql);

	/** 多对多属性通过传入的动态表名及其映射表信息进行数据查询
	 * 
	 * @param parentTableName 父表名
	 * @param targetTableName 子表名
	 * @param parentId 父表ID
	 * @return 数据列表
	 */
	JSONArray findManyToMany(String parentTableName, String targetTableName, String parentId);

	/** 通过传入的动态表名及其外键信息进行数据查询
	 * 
	 * @param parentTableName 父表名
	 * @param targetTableName 子表名 
	 * @param parentPropertyDbName 父属性字段名
	 * @param parentId 父表ID
	 * @return 数据列表
	 */
	JSONArray findManyToOne(String parentTableName, String targetTableName, String parentPropertyDbName, String parentId);

	/** 主表全属性查询
	 * 
	 * @param properties 属性列表
	 * @param mainTableName 主表名
	 * @param formInstanceId 实例id
	 * @return json数组
	 */
	JSONArray findProperties(Set<TemplatePropertyEntity> properties, String mainTableName, String formInstanceId);

	/** 一般查询子表全属性信息，也可用于一对一查询
	 * 
	 * @param properties 属性列表
	 * @param targetTableName 子表名
	 * @param parentTableName 父表名
	 * @param parentId 父表ID
	 * @param targetPropertyDesc 子属性描述
	 * @return json数组
	 */
	JSONArray findProperties(Set<TemplatePropertyEntity> properties, String targetTableName, String parentTableName,
			String parentId, String targetPropertyDesc);

	/**
	 * 执行本地sql
	 * 
	 * @param pattern sql格式
	 * @param params  参数
	 */
	void executeNativeSQL(String pattern, Object... params);

	/**
	 * 执行本地sql查询
	 * 
	 * @param pattern sql格式
	 * @param params  参数
	 * @return 记录列表
	 */
	List<?> executeQuerySql(String pattern, Object... params);
}
