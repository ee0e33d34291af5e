package com.torvevio.platform.venus.common.service.document;

import com.torvevio.platform.venus.common.vo.DocumentVo;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文档服务
 * 
 */
public interface DocumentService {

	/**
	 * 创建文档结构
	 * 
	 * @param documentVo
	 */
	public DocumentVo create(DocumentVo documentVo, Principal principal);

	/**
	 * 修改文档结构
	 * 
	 * @param documentVo
	 */
	public DocumentVo update(DocumentVo documentVo, Principal principal);

	/**
	 * 通过ID删除文档结构以及子结构
	 * 
	 * @param id
	 */
	public void deleteById(String id);

	/**
	 * 通过ID进行查询
	 * 
	 * @param id
	 */
	public DocumentVo findDetailsById(String id);

	/**
	 * 文档树形结构查询
	 */
	public Set<DocumentVo> findTree();

	/**
	 * 通过关键字查询
	 */
	public List<DocumentVo> findByKeyword(String keyword);

	/**
	 * 导出文档树结构
	 */
	public byte[] export();

	/**
	 * 导入文档树结构
	 */
	public void importDoc(MultipartFile file);
}
