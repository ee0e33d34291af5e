/*
 * Stores list template records and their layout content, validating each record before it is
 * written through ListTemplateRepository. init resolves the logged-in user as creator and hands
 * off to initForm and createValidation; update goes through updateValidation and updateForm, which
 * copies the editable fields onto the stored row. Layout content is kept apart from the row:
 * updateContentById serializes a JSONObject with Java object serialization and saves it via
 * FormEngineFileService under LAYOUTDIR as the id plus EXTENDTYPE, and findConentById reads that
 * same path back. The find, page and delete methods pass through to the repository after guarding
 * against blank input.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.ListTemplateEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.ListTemplateRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.ListTemplateService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Principal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 列表模板服务实现
 */
@Service("ListTemplateEntityServiceImpl")
public class ListTemplateServiceImpl implements ListTemplateService {

	/**
	 * Used only by writeObjectToBytes to log serialization failures.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ListTemplateServiceImpl.class);

	@Autowired
	private FormEngineFileService formEngineFileService;
	@Autowired
	private UserService userService;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private ListTemplateRepository listTemplateEntityRepository;

	/**
	 * Layout files are always addressed from these two constants plus the template id, e.g. id
	 * "abc" maps to "/listTemplate/layout" and "abc.txt".
	 */
	private static final String LAYOUTDIR = "/listTemplate/layout";
	private static final String EXTENDTYPE = ".txt";

	/**
	 * 列表模板信息录入
	 * <p>
	 * 根据用户提交的列表模板信息内容，以当前登录用户作为创建人，完成对列表模板信息的初始化保存操作
	 *
	 * @param listTemplateEntity
	 *            作为列表模板录入参数使用示例对象
	 * @param principal
	 *            当前登录用户
	 * @return ListTemplate 返回当前新增的列表模板示例对象
	 */
	@Override
	@Transactional
	public ListTemplateEntity init(ListTemplateEntity listTemplateEntity, Principal principal) {
		// A null principal fails here with a NullPointerException before any validation runs.
		String userName = principal.getName();
		Validate.notBlank(userName, "未发现指定的用户名信息");
		// 根据账号 查询 创建人信息
		UserVo creatorVo = userService.findByAccount(userName);
		Validate.notNull(creatorVo, "错误的创建人信息，请检查!!");
		// The creator is built from the user view returned by the account lookup, so a principal
		// whose account is unknown to UserService is rejected at the check above.
		UserEntity creator = this.kuiperToolkitService.copyObjectByWhiteList(creatorVo, UserEntity.class,
				LinkedHashSet.class, LinkedList.class);
		listTemplateEntity.setCreator(creator);
		// 实际的内部表单信息初始化函数
		ListTemplateEntity current = this.initForm(listTemplateEntity);
		return current;
	}

	/**
	 * 内部表单信息初始化：校验后保存
	 */
	private ListTemplateEntity initForm(ListTemplateEntity listTemplateEntity) {
		// Validation also fills defaults on the passed object, so the entity saved below is the
		// caller's own instance, changed in place.
		this.createValidation(listTemplateEntity);
		ListTemplateEntity current = listTemplateEntity;

		this.listTemplateEntityRepository.save(current);

		return current;
	}

	private void createValidation(ListTemplateEntity listTemplate) {
		Validate.notNull(listTemplate, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(listTemplate.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// Reached only when the id is null, empty or whitespace; it is normalized to null so the
		// repository treats the save as an insert.
		listTemplate.setId(null);
		Validate.notBlank(listTemplate.getCode(), "列表模板的唯一编号不能为空！");
		Validate.notBlank(listTemplate.getCversion(), "列表模板版本信息不能为空！");
		Validate.notBlank(listTemplate.getName(), "列表模板的中文说明不能为空！");
		// Status is forced to 1 on every create, whatever the caller sent; data source defaults to
		// 2 only when absent.
		listTemplate.setTstatus(1);
		if (listTemplate.getDatesource() == null) {
			listTemplate.setDatesource(2);
		}

		listTemplate.setCreateTime(new Date());
		// 校验编号
		ListTemplateEntity exsit = listTemplateEntityRepository.findByCodeAndCversion(listTemplate.getCode(),
				listTemplate.getCversion());
		Validate.isTrue(exsit == null, "当前指定编号【%s】，指定版本下【%s】的列表模板信息已存在，请检查", listTemplate.getCode(),
				listTemplate.getCversion());

		// Limits are strict less-than, so a code of 127 characters passes and one of 128 is
		// rejected; the null branches are unreachable for code, version and name because notBlank
		// has already rejected null.
		Validate.isTrue(listTemplate.getCode() == null || listTemplate.getCode().length() < 128,
				"列表模板的唯一编号,填入值超过了限定长度(128)，请检查!");

		Validate.isTrue(
				listTemplate.getPorjectName() == null || listTemplate.getPorjectName().length() < 128,
				"项目名,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(listTemplate.getCversion() == null || listTemplate.getCversion().length() < 64,
				"不同的版本信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(listTemplate.getName() == null || listTemplate.getName().length() < 128,
				"列表模板的中文说明,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(
				listTemplate.getRelativePath() == null || listTemplate.getRelativePath().length() < 256,
				"列表模板文件的相对目录,填入值超过了限定长度(256)，请检查!");
		Validate.isTrue(
				listTemplate.getFileName() == null || listTemplate.getFileName().length() < 256,
				"保存的列表模板布局文件文件名,填入值超过了限定长度(256)，请检查!");
	}

	/**
	 * 修改指定列表模板信息
	 * <p>
	 * 修改、保存指定列表模板的基本信息
	 *
	 * @param listTemplateEntity
	 *            修改的列表模板布局信息实体对象
	 * @return ListTemplateEntity ListTemplate 返回最终修改之后的列表模板布局信息实体对象
	 */
	@Override
	@Transactional
	public ListTemplateEntity update(ListTemplateEntity listTemplateEntity) {
		// 实际的内部表单信息更新函数
		ListTemplateEntity current = this.updateForm(listTemplateEntity);
		return current;

	}

	private ListTemplateEntity updateForm(ListTemplateEntity listTemplateEntity) {
		this.updateValidation(listTemplateEntity);

		String currentId = listTemplateEntity.getId();
		// 获取数据库中当前的列表模板信息
		ListTemplateEntity currentListTemplateEntity = listTemplateEntityRepository.findOne(currentId);
		Validate.notNull(currentListTemplateEntity, "未发现指定的原始模型对象信");
		ListTemplateEntity exsit = listTemplateEntityRepository.findByCodeAndCversion(listTemplateEntity.getCode(),
				listTemplateEntity.getCversion());
		// A match on code and version is allowed when it is this same row: editing record A
		// without changing its code finds A and passes, while finding another record B fails.
		Validate.isTrue(exsit == null || StringUtils.equals(exsit.getId(), currentId),
				"当前指定编号【%s】，指定版本下【%s】的列表模板信息已存在，请检查", listTemplateEntity.getCode(),
				listTemplateEntity.getCversion());

		currentListTemplateEntity.setCode(listTemplateEntity.getCode());
		currentListTemplateEntity.setPorjectName(listTemplateEntity.getPorjectName());
		currentListTemplateEntity.setCversion(listTemplateEntity.getCversion());
		currentListTemplateEntity.setName(listTemplateEntity.getName());
		currentListTemplateEntity.setDatesource(listTemplateEntity.getDatesource());
		currentListTemplateEntity.setRelativePath(listTemplateEntity.getRelativePath());
		currentListTemplateEntity.setFileName(listTemplateEntity.getFileName());

		// Flushing writes the update to the database immediately instead of at transaction end.
		this.listTemplateEntityRepository.saveAndFlush(currentListTemplateEntity);
		return currentListTemplateEntity;
	}

	private void updateValidation(ListTemplateEntity listTemplateEntity) {
		// Any Validate failure here throws before the stored row is loaded, so nothing is changed.
		Validate.isTrue(StringUtils.isBlank(listTemplateEntity.getId()) == false, "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notBlank(listTemplateEntity.getCode(), "列表模板的唯一编号不能为空！");
		Validate.notBlank(listTemplateEntity.getCversion(), "不同的版本信息不能为空！");
		Validate.notBlank(listTemplateEntity.getName(), "列表模板的中文说明不能为空！");
		Validate.notNull(listTemplateEntity.getTstatus(), "列表模板状态不能为空！");
		Validate.notNull(listTemplateEntity.getDatesource(), "数据源类型：1、服务源；2、数据视图不能为空！");
		Validate.isTrue(
				listTemplateEntity.getCode() == null || listTemplateEntity.getCode().length() < 128,
				"列表模板的唯一编号,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(listTemplateEntity.getPorjectName() == null
				|| listTemplateEntity.getPorjectName().length() < 128, "项目名,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(
				listTemplateEntity.getCversion() == null || listTemplateEntity.getCversion().length() < 64,
				"不同的版本信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(
				listTemplateEntity.getName() == null || listTemplateEntity.getName().length() < 128,
				"列表模板的中文说明,填入值超过了限定长度(128)，请检查!");
	}

	/**
	 * Returns the Java-serialized form of the object, or null if serialization throws an
	 * IOException.
	 */
	private byte[] writeObjectToBytes(Object obj) {
		byte[] bytes = null;
		try {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				try (ObjectOutputStream sOut = new ObjectOutputStream(out)) {
					sOut.writeObject(obj);
					// Flushing before toByteArray pushes the stream's buffered bytes into the
					// array; the array is read while the object stream is still open.
					sOut.flush();
					bytes = out.toByteArray();
				}
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return bytes;
	}

	/**
	 * Deserializes the bytes and round-trips the resulting object through fastjson into a
	 * JSONObject, returning null when reading fails or yields null.
	 */
	private JSONObject readBytesToJson(byte[] bytes) {
		Object layoutObject = null;
		try {
			try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
				try (ObjectInputStream sIn = new ObjectInputStream(in)) {
					layoutObject = sIn.readObject();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (layoutObject == null) {
			return null;
		} else {
			// Converting via a JSON string produces a JSONObject even when the deserialized object
			// is another type that fastjson can serialize.
			return JSONObject.parseObject(JSON.toJSONString(layoutObject));
		}
	}

	/**
	 * 依据指定列表模板编号，向原始列表模板档案文件中，保存更新后的列表模板界面布局信息内容
	 *
	 * @param id
	 *            列表模板编号
	 * @param content
	 *            更新的列表模板内容
	 */
	@Override
	@Transactional
	public ListTemplateEntity updateContentById(String id, JSONObject content) {
		// 根据id对模板配置档进行修改
		Validate.notBlank(id, "更新列表模板内容时，列表模板编号必须传入!!");
		Validate.notNull(content, "更新列表模板内容时，JSON结构的内容本身必须传入");
		ListTemplateEntity listTemplate = listTemplateEntityRepository.findById(id);
		Validate.notNull(listTemplate, "错误的列表模板编号信息，请检查!!");
		// The path and name come from the constants and the id, never from the entity's stored
		// relativePath or fileName, so each template has exactly one layout file that is
		// overwritten on every call.
		String relativePath = LAYOUTDIR;
		String fileName = StringUtils.join(listTemplate.getId(), EXTENDTYPE);
		// JSONObject转换为字节数组
		byte[] objectContents = writeObjectToBytes(content);
		// Serialization runs before this call; a null from writeObjectToBytes is passed on as the
		// content.
		this.formEngineFileService.saveFile(relativePath, objectContents, fileName, fileName);
		// 根据id修改本地档案信息
		listTemplate.setFileName(fileName);
		listTemplate.setRelativePath(relativePath);
		listTemplateEntityRepository.save(listTemplate);
		return listTemplate;
	}

	/**
	 * 依据指定列表模板编号，从原始模板档案文件中，读取对应的列表模板界面存储的布局文件信息内容
	 *
	 * @param id
	 *            列表模板编号
	 * @return 布局信息内容
	 */
	@Override
	public JSONObject findConentById(String id) {
		// Blank ids return null, but an unknown non-blank id throws instead.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		ListTemplateEntity listTemplate = listTemplateEntityRepository.findById(id);
		Validate.notNull(listTemplate, "错误的列表模板编号信息，请检查!!");
		String relativePath = LAYOUTDIR;
		String fileName = StringUtils.join(listTemplate.getId(), EXTENDTYPE);

		// Reads the file written by updateContentById; a template whose content was never saved
		// has no file and fails the check below.
		byte[] contentBytes = formEngineFileService.readFileContent(relativePath, fileName);
		Validate.notNull(contentBytes, "未读取到指定列表模板的布局描述信息[%s]，请检查", id);

		// Can still return null when the bytes cannot be deserialized, since readBytesToJson only
		// prints the exception.
		return readBytesToJson(contentBytes);
	}

	/**
	 * 根据创建人，获取所有可用列表信息
	 *
	 * @param creator
	 *            创建人
	 * @return Set<ListTemplateEntity>
	 *         集合对象，如果返回为<code>null</code>，或则<code>size()<=0</code>都视为未发现指定级别的列表主数据信息
	 */
	@Override
	public Set<ListTemplateEntity> findDetailsByCreator(String creator) {
		// Blank input yields null rather than an empty set, which callers must treat the same as
		// no results.
		if (StringUtils.isBlank(creator)) {
			return null;
		}
		return this.listTemplateEntityRepository.findDetailsByCreator(creator);
	}

	/**
	 * 根据列表模板编号，查询根据指定的编号
	 *
	 * @param id
	 *            列表模板编号
	 * @return ListTemplateEntity
	 */
	@Override
	public ListTemplateEntity findDetailsById(String id) {
		// Same blank-to-null guard as the other lookups, avoiding a repository query with an empty
		// key.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.listTemplateEntityRepository.findDetailsById(id);
	}

	/**
	 * 根据列表模板主数据唯一编码编号，查询所有可用列表
	 *
	 * @param code
	 *            列表模板主数据唯一编码
	 * @return Set<ListTemplateEntity>
	 *         列表模板集合对象，如果返回为<code>null</code>，或则<code>size()<=0</code>都视为未发现指定级别的列表主数据信息
	 */
	@Override
	public Set<ListTemplateEntity> findByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.listTemplateEntityRepository.findByCode(code);
	}

	/**
	 * 依据指定编码获取列表模板实体信息
	 * <p>
	 * 依据主键ID，从数据库中获取对应的列表模板实体信息
	 *
	 * @param id
	 *            参数1：列表模板主键ID
	 * @return 返回依据主键ID获取到的列表模板信息对象，如果没有找到默认返回<code>null</code>
	 */
	@Override
	public ListTemplateEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.listTemplateEntityRepository.findById(id);
	}

	/**
	 * 根据列表描述信息，分页查询列表信息主体（数据表信息）
	 *
	 * @param pageable
	 *            分页信息
	 * @param conditions
	 *            列表查询参数
	 * @return Page<ListTemplateEntity> 列表模板实体分页对象。
	 */
	@Override
	public Page<ListTemplateEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
		if (pageable == null) {
			// With no paging supplied, the first page of 50 rows is returned.
			pageable = new PageRequest(0, 50);
		}
		return this.listTemplateEntityRepository.queryPage(pageable, conditions);
	}

	/**
	 * 根据列表模板主键信息，删除指定列表模板
	 *
	 * @param id
	 *            列表模板主键
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// An id with no matching row is a silent no-op rather than an error, so repeated deletes
		// of the same id succeed.
		ListTemplateEntity current = this.listTemplateEntityRepository.findOne(id);
		if (current != null) {
			this.listTemplateEntityRepository.delete(current);
		}
	}

}
