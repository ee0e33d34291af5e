/*
 * Manages CSS or LESS style sheets that form templates can use. create validates the entity,
 * writes the uploaded bytes through the file service under a generated name and records the folder
 * and name on the entity. update and updateStatusById refuse system styles; update also refuses
 * any style whose templates already have instances. The read methods return repository results,
 * or, for findContentByCode, the stored file bytes. The entity's relative path and file name are
 * the only link between a row and its file, so both are always set together.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateStyleEntity;
import com.torvevio.platform.formengine.entity.UuidEntity;
import com.torvevio.platform.formengine.starter.repository.InstanceRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateStyleRepository;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateStyleService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模板样式相关服务
 */
@Service("TemplateStyleServiceImpl")
public class TemplateStyleServiceImpl implements TemplateStyleService {
	
	@Autowired
	private TemplateStyleRepository templateStyleRepository;
	@Autowired
	private TemplateService templateService;
	@Autowired
	private InstanceRepository instanceRepository;
	@Autowired
	private FormEngineFileService formEngineFileService;
	
	@Override
	@Transactional
	public TemplateStyleEntity create(TemplateStyleEntity templateStyle, byte[] fileContent, boolean systemStyle, String prefix) {
		Validate.notNull(templateStyle, "进行创建操作时，模板样式对象必须传入");
		String id = templateStyle.getId();
		Validate.isTrue(StringUtils.isBlank(id), "进行创建操作时，不能指定数据编号!!");
		templateStyle.setId(null);
		String code = templateStyle.getCode();
		Validate.notBlank(code, "进行创建操作时，模板编号信息必须传入!!");
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
		Validate.isTrue(!pattern.matcher(code).find(), "进行创建时，模板编号信息不能带有中文，请检查!!");
		// The code is checked for uniqueness before anything is written, so a duplicate code
		// leaves no file behind.
		TemplateStyleEntity currentTemplate = templateStyleRepository.findDetailsByCode(code);
		Validate.isTrue(currentTemplate == null, "进行创建操作时，当前模板业务编号已经存在，请重新填写!!");
		String name = templateStyle.getName();
		Validate.notBlank(name, "进行创建时，当前样式名必须填写!!");
		Validate.notNull(fileContent, "进行创建时，必须传入当前样式文件的内容信息");
		Validate.notBlank(prefix, "进行创建时，文件扩展信息必须指定!!");
		
		// Case is folded only for the stored type: prefix "LESS" passes the check and gives
		// styleType "less", while the file name below keeps "LESS" as given.
		String styleType = StringUtils.lowerCase(prefix);
		Validate.isTrue(StringUtils.equalsAny(styleType, "css", "less"), "进行创建时，文件后缀只能使用css或者less!!");
		
		Date nowDate = new Date();
		String folderName = (new SimpleDateFormat("yyyyMMdd")).format(nowDate);
		// Gives each upload its own random name, e.g. "<uuid>.css", so equal names or contents do
		// not share a file.
		String renameFile = StringUtils.join(new String[] { UUID.randomUUID().toString(), ".", prefix });
		
		String subSystem = "style";
		// nextInt(100) % 10 yields 0 to 9, spreading files over ten subfolders per day; a draw of
		// 57 gives "/style/<yyyyMMdd>/7".
		String relativePath = "/" + subSystem + "/" + folderName + "/" + (new Random().nextInt(100) % 10);
		// The file is written before the entity is saved, and the generated name is passed for
		// both name arguments.
		formEngineFileService.saveFile(relativePath, fileContent, renameFile, renameFile);

		templateStyle.setCreateTime(new Date());
		templateStyle.setRelativePath(relativePath);
		templateStyle.setFileName(renameFile);
		templateStyle.setStyleType(styleType);
		// Stored as 1 or 0; update and updateStatusById compare against 1 to refuse changes.
		if(systemStyle) {
			templateStyle.setSystemStyle(1);
		}else {
			templateStyle.setSystemStyle(0);
		}
		// New styles start with tstatus 1, the value matched by findByTstatus(1).
		templateStyle.setTstatus(1);

		templateStyleRepository.save(templateStyle);
		return templateStyle;
	}

	@Override
	@Transactional
	public TemplateStyleEntity update(TemplateStyleEntity templateStyle, byte[] fileContent, String prefix) {
		Validate.notNull(templateStyle, "进行修改操作时，模板样式对象必须传入");
		String id = templateStyle.getId();
		TemplateStyleEntity currentTemplateStyle = templateStyleRepository.findOne(id);
		Validate.notNull(currentTemplateStyle, "进行修改操作时，模板样式对应必须传入!!");
		//是否为系统样式
		Validate.isTrue(currentTemplateStyle.getSystemStyle() != 1, "当前样式信息为系统样式，不允许进行修改!!");
		
		String code = currentTemplateStyle.getCode();
		// Templates are found by the stored style's code, not by a code on the argument.
		List<TemplateEntity> templates = this.templateService.findByFormStyle(code);
		//判断当前样式是否被模板应用，以及实例使用情况
		//判断是否应用
		if(templates != null && !templates.isEmpty()) {
			List<String> templateIds = templates.stream().map(UuidEntity::getId).collect(Collectors.toList());
			int insCount = this.instanceRepository.countByTemplateIds(templateIds.toArray(new String[] {}));
			Validate.isTrue(insCount == 0, "当前模板样式["+code+"]已经存在至少一个实例，不允许进行修改!!");
		}
		String name = templateStyle.getName();
		if(!StringUtils.isBlank(name)) {
			currentTemplateStyle.setName(name);
		}
		// Null content keeps the old file; new content gets the same checks, naming and folder
		// rules as create.
		if(fileContent != null) {
			Validate.notBlank(prefix, "进行创建时，文件扩展信息必须指定!!");
			
			String styleType = StringUtils.lowerCase(prefix);
			Validate.isTrue(StringUtils.equalsAny(styleType, "css", "less"), "进行创建时，文件后缀只能使用css或者less!!");
			
			Date nowDate = new Date();
			String folderName = (new SimpleDateFormat("yyyyMMdd")).format(nowDate);
			String renameFile = StringUtils.join(new String[] { UUID.randomUUID().toString(), ".", prefix });
			
			String subSystem = "style";
			String relativePath = "/" + subSystem + "/" + folderName + "/" + (new Random().nextInt(100) % 10);
			formEngineFileService.saveFile(relativePath, fileContent, renameFile, renameFile);
			
			currentTemplateStyle.setRelativePath(relativePath);
			currentTemplateStyle.setFileName(renameFile);
			currentTemplateStyle.setStyleType(styleType);
		}
		templateStyleRepository.save(currentTemplateStyle);
		return currentTemplateStyle;
	}

	@Override
	@Transactional
	public void updateStatusById(String id, boolean tstatus) {
		Validate.notBlank(id, "修改状态时，指定模板样式的编号必须传入!!");
		TemplateStyleEntity currentTemplateStyle = templateStyleRepository.findOne(id);
		Validate.notNull(currentTemplateStyle, "进行修改操作时，模板样式对应必须传入!!");
		
		//是否为系统样式
		Validate.isTrue(currentTemplateStyle.getSystemStyle() != 1, "当前样式信息为系统样式，不允许进行修改!!");
		if(tstatus) {
			currentTemplateStyle.setTstatus(1);
		}else {
			currentTemplateStyle.setTstatus(0);
		}
		
		templateStyleRepository.save(currentTemplateStyle);
	}

	@Override
	public List<TemplateStyleEntity> findAll() {
		return templateStyleRepository.findAll();
	}

	@Override
	public List<TemplateStyleEntity> findByTstatus(Integer tstatus) {
		// A null status yields null rather than an empty list, so callers must check for null.
		if(tstatus == null) {
			return null;
		}
		return templateStyleRepository.findByTstatus(tstatus);
	}
	
	@Override
	public TemplateStyleEntity findDetailsById(String id) {
		// A blank id skips the query and returns null.
		if(StringUtils.isBlank(id)) {
			return null;
		}
		return templateStyleRepository.findDetailsById(id);
	}

	@Override
	public TemplateStyleEntity findDetailsByCode(String code) {
		if(StringUtils.isBlank(code)) {
			return null;
		}
		return templateStyleRepository.findDetailsByCode(code);
	}

	@Override
	public byte[] findContentByCode(String code) {
		if(StringUtils.isBlank(code)) {
			return null;
		}
		TemplateStyleEntity currentTemplate = this.templateStyleRepository.findDetailsByCode(code);
		if(currentTemplate == null) {
			return null;
		}
		String relativePath = currentTemplate.getRelativePath();
		String fileName = currentTemplate.getFileName();
		
		return formEngineFileService.readFileContent(relativePath, fileName);
	}

	
}
