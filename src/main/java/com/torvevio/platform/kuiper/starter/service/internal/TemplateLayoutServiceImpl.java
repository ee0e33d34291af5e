/*
 * Stores form layouts as Java-serialized files through the file service, with one repository row
 * per template and layout type (1 PC, 2 mobile, 3 print) recording where each file lives. save
 * serializes the layout, writes the file, then creates or updates the row. findDetailsByTemplateId
 * reverses this: it reads the file, deserializes it and converts it to a JSONObject. The delete
 * methods remove files before rows.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateLayoutRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("TemplateLayoutImpl")
public class TemplateLayoutServiceImpl implements TemplateLayoutService {
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateLayoutServiceImpl.class);
	@Autowired
	private TemplateLayoutRepository templateLayoutRepository;
	@Autowired
	private VenusFileService kuiperFileService;
	@Autowired
    private PlatformContext platformContext;
	/**
	 * All layout files share this one folder, so file names stay distinct only through the
	 * template id and type in the name.
	 */
	private static final String LAYOUTDIR = "/layout";
	private static final String EXTENDTYPE = ".txt";
	
	
	@Override
	@Transactional
	public TemplateLayoutEntity save(String templateId, Integer layoutType, Object layout) throws IOException {
		Validate.notBlank(templateId, "模板id不能为空,请检查!!");
		Validate.notNull(layout, "表单布局信息不能为空，请检查");
		// A null layoutType falls back to 1; any value other than 1, 2 or 3 is then rejected by
		// the next check.
		Integer currentLayoutType = 1;
		if (layoutType != null) {			
			currentLayoutType = layoutType;
		}
		Validate.isTrue(currentLayoutType == 1 || currentLayoutType == 2 || currentLayoutType == 3, "目前表单布局只支持pc端、移动端和打印端，请检查");
		String relativePath = TemplateLayoutServiceImpl.LAYOUTDIR;
		// For example, templateId "t1" with type 2 gives "t1-type2.txt", so saving the same
		// template and type again reuses the same file name.
		String fileName = StringUtils.join(templateId, "-type", currentLayoutType, TemplateLayoutServiceImpl.EXTENDTYPE);
		byte[] objectContents = writeObjectToBytes(layout);
		// An empty array is how writeObjectToBytes reports a serialization failure, such as a
		// layout object that does not implement Serializable.
		if (objectContents.length == 0) {
			throw new IOException("表单布局信息序列化失败，请检查");
		}
		// The file is written before the row is looked up, and the lookup uses the
		// already-defaulted type.
		this.kuiperFileService.saveFile(relativePath, fileName, fileName, objectContents);
		TemplateLayoutEntity templateLayout = this.findByTemplateId(templateId, currentLayoutType);
		// A new row references its template through an entity that carries only the id.
		if (null == templateLayout) {
			templateLayout = new TemplateLayoutEntity();
			templateLayout.setCreateTime(new Date());
			templateLayout.setRelativePath(relativePath);
			templateLayout.setFileName(fileName);
			templateLayout.setLayoutType(currentLayoutType);
			TemplateEntity currentTemplate = new TemplateEntity();
			currentTemplate.setId(templateId);
			templateLayout.setTemplate(currentTemplate);
		} else {
			// An existing row keeps its id and template; its path, name and type are rewritten and
			// createTime is reset to now.
			templateLayout.setRelativePath(relativePath);
			templateLayout.setFileName(fileName);
			templateLayout.setCreateTime(new Date());
			templateLayout.setLayoutType(currentLayoutType);
		}
		templateLayout.setProjectName(platformContext.getAppName());
		this.templateLayoutRepository.save(templateLayout);
		return templateLayout;
	}

	/**
	 * Returns the Java serialization of obj, or an empty array when writing fails; the error is
	 * logged rather than thrown.
	 */
	private byte[] writeObjectToBytes(Object obj) {
		byte[] bytes = null;
		try (ByteArrayOutputStream out = new ByteArrayOutputStream();) {
			try (ObjectOutputStream sOut = new ObjectOutputStream(out);) {
				sOut.writeObject(obj);
				sOut.flush();
				// Read after flush and before the streams close, so the buffer already holds the
				// whole object.
				bytes = out.toByteArray();
			}
		} catch (IOException e) {
			TemplateLayoutServiceImpl.LOGGER.error(e.getMessage(), e);
			return new byte[] {};
		}
		return bytes;
	}

	@Override
	@Transactional
	public void deleteByTemplateId(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return;
		}
		Set<TemplateLayoutEntity> templateLayouts = this.findByTemplateId(templateId);
		if (templateLayouts == null || templateLayouts.isEmpty()) {
			return;
		}
		// Each stored layout file is deleted through its own file-service call, and then all rows
		// go in a single repository delete.
		for (TemplateLayoutEntity templateLayout : templateLayouts) {			
			String fileName = templateLayout.getFileName();
			String relativePath = templateLayout.getRelativePath();
			this.kuiperFileService.deleteFile(relativePath, fileName, fileName);
		}
		this.templateLayoutRepository.deleteByTemplateId(templateId);
	}
	
	@Override
	@Transactional
	public void deleteByTemplateId(String templateId, Integer layoutType) {
		if (StringUtils.isBlank(templateId)) {
			return;
		}
		// A null layoutType resolves to type 1 inside findByTemplateId, so only the PC layout is
		// removed in that case.
		TemplateLayoutEntity templateLayout = this.findByTemplateId(templateId, layoutType);
		if (templateLayout == null) {
			return;
		}
		String fileName = templateLayout.getFileName();
		String relativePath = templateLayout.getRelativePath();
		this.kuiperFileService.deleteFile(relativePath, fileName, fileName);
		this.templateLayoutRepository.deleteById(templateLayout.getId());
	}

	/**
	 * Returns null for a blank id, a missing row, an absent or empty file, or a failed
	 * deserialization, so callers cannot tell these cases apart.
	 */
	@Override
	public JSONObject findDetailsByTemplateId(String templateId, Integer layoutType) {
		if (StringUtils.isBlank(templateId)) {
			return null;
		}
		TemplateLayoutEntity templateLayout = this.findByTemplateId(templateId, layoutType);
		if (templateLayout == null) {
			return null;
		}
		String fileName = templateLayout.getFileName();
		String relativePath = templateLayout.getRelativePath();
		byte[] fileContents = this.kuiperFileService.readFileContent(relativePath, fileName);
		if (fileContents == null || fileContents.length == 0) {
			return null;
		}
		return readBytesToJson(fileContents);
	}

	private JSONObject readBytesToJson(byte[] bytes) {
		Object layoutObject = null;
		try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);){
			try (ObjectInputStream sIn = new ObjectInputStream(in);) {
				layoutObject = sIn.readObject();
			}
		}catch (Exception e) {
			TemplateLayoutServiceImpl.LOGGER.error(e.getMessage(), e);
			return null;
		}
		if(layoutObject == null) {
			return null;
		}
		// The deserialized object is turned into JSON text and parsed back, producing a JSONObject
		// copy of its properties.
		return JSON.parseObject(JSON.toJSONString(layoutObject));
		
	}

	@Override
	public Set<TemplateLayoutEntity> findByTemplateId(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return Sets.newHashSet();
		}
		return this.templateLayoutRepository.findByTemplateId(templateId);
	}

	@Override
	public TemplateLayoutEntity findByTemplateId(String templateId, Integer layoutType) {
		if(StringUtils.isBlank(templateId)) {
			return null;
		}
		// Same default as save: no type given means the PC layout, type 1.
		int currentLayoutType = 1;
		if (layoutType != null) {			
			currentLayoutType = layoutType;
		}
		return this.templateLayoutRepository.findByTemplateIdAndType(templateId, currentLayoutType);
	}
}
