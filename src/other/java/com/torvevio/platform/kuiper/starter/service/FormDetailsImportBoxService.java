package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsImportBoxVo;

import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Import-record operations behind FormDetailsImportBoxController. The params passed to execute
 * come from the controller's request parameter map, where each value is either a String or a
 * String[]. The creator and executor names are passed alongside every entity returned to the
 * client.
 */
public interface FormDetailsImportBoxService {

	/**
	 * 导入
	 * 
	 * @param formDetailsImportBoxVo	vo
	 * @return	{@link FormDetailsImportBoxEntity}
	 */
	FormDetailsImportBoxEntity execute(FormDetailsImportBoxVo formDetailsImportBoxVo, Map<String, Object> params);
	
	/**
	 * 查询工具箱列表
	 * 
	 * @param pageable
	 * @return
	 */
	Page<FormDetailsImportBoxEntity> queryPage(Pageable pageable);
	
	/**
	 * 根据id查询当前导入工具条信息
	 * 
	 * @param id	主键
	 * @return	{@link FormDetailsImportBoxEntity}
	 */
	FormDetailsImportBoxEntity findById(String id);
	
	/**
	 * 根据id清除当前导入工具条信息
	 * 
	 * @param id	主键
	 */
	void deleteById(String id);
	
	/**
	 * 清除导入表中所有数据
	 */
	void deleteAll();
	
	/**
	 * 取消当前导入工具条信息
	 * 
	 * @param id	主键
	 */
	void cancel(String id);
	
	/**
	 * 根据主表id查询导入详情列表
	 * 
	 * @param id	主键
	 * @return 	详情列表
	 */
	Page<FormDetailsImportBoxDetailsEntity> queryPageById(String id); 
	
	/**
	 * 导出错误文件
	 * 
	 * @param id	主键
	 * @return 	文件
	 */
	byte[] exportErrorFile(String id);
	
	/**
	 * 查询所有继承FormDetailsImportBoxProcess的类的名称，并返回
	 * 
	 * @return	类名结果集
	 */
	Set<String> findProcessClassNames();

}
