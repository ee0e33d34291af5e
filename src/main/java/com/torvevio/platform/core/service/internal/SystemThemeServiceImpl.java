/*
 * Stores, reads, exports and imports one UI theme per application: a JSON document kept through
 * VenusFileService, plus a SystemThemeEntity row that records where that document lives, keyed by
 * the application name from PlatformContext. save writes the JSON and creates or updates the row,
 * and findTheme reads it back. export zips theme.json with the logo, system icon and small logo
 * images it references. importTheme reverses this: it stores each image under a fresh name, points
 * the JSON at the copies and saves it the same way save does. Each operation expects at most one
 * row per application name and fails through Validate when there are more.
 */
package com.torvevio.platform.core.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.SystemThemeEntity;
import com.torvevio.platform.core.repository.SystemThemeRepository;
import com.torvevio.platform.core.service.SystemThemeService;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.transaction.Transactional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service("SystemThemeServiceImpl")
public class SystemThemeServiceImpl implements SystemThemeService {

	/**
	 * Used only as the base directory that validateThemePath checks client-supplied theme paths
	 * against; a null value is treated as an empty string there.
	 */
	@Value("${venus.file.fileRoot}")
	private String fileRoot;

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemThemeServiceImpl.class);
	private final static String THEME_FILE_NAME = "theme.json";
	private final static String MESS_FIELD_NAME = "fileName";
	private final static String MESS_RELATIVE_LOCAL = "relativeLocal";
	private final static String MESS_THEME = "theme";
	/**
	 * Marker value for an image that was never set; handleTheme leaves such images out of the
	 * export.
	 */
	private static final String UNDEFINED = "undefined/undefined";

	@Autowired
	private FileUpdateService fileUpdateService;
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private SystemThemeRepository systemThemeRepository;
	@Autowired
	private FileRelativeTemplate fileRelativeTemplate;
	@Autowired
	private PlatformContext platformContext;

	/**
	 * Stores the image through FileUpdateService under the "logo" category for the caller's
	 * account and returns the first descriptor; an empty result list fails Validate instead of
	 * returning null.
	 */
	@Override
	@Transactional
	public OrdinaryFileVo uploadLogo(MultipartFile file, Principal principal) {
		// 数据检查
		String account = validatePrincipal(principal);
		Validate.notNull(file, "logo图片数据不能为空，请检查!!");

		// 执行上传
		List<OrdinaryFileVo> logos = fileUpdateService.fileUpload("logo", account, null, new MultipartFile[] {file});

		Validate.notEmpty(logos, "logo文件上传失败，请检查!!");
		Validate.isTrue(!logos.isEmpty(), "logo文件上传失败，请检查!!");

		// 返回数据
		return logos.get(0);
	}

	@Override
	@Transactional
	public SystemThemeEntity save(JSONObject theme, Principal principal) {
		String account = validatePrincipal(principal);
		Validate.notEmpty(theme, "系统主题数据不能为空，请检查!!");

		Map<String, String> themePath = resolveThemePath(theme);
		// 目录名，默认为yyyyMMdd格式
		String folderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String relativePath;
		// 如果是第一次上传文件，没有文件路径，默认生成路径为/theme/yyyyMMdd，yyyyMMdd即为导入当日的日期
		if (StringUtils.isBlank(themePath.get(MESS_RELATIVE_LOCAL))) {
			relativePath = "/theme/" + folderName;
			JSONObject themePathObject = theme.getJSONObject(MESS_THEME);
			if (themePathObject == null) {
				themePathObject = new JSONObject();
				theme.put(MESS_THEME, themePathObject);
			}
			themePathObject.put(MESS_RELATIVE_LOCAL, relativePath);
		} else {
			// 若路径已存在，获取已存在的路径
			relativePath = themePath.get(MESS_RELATIVE_LOCAL);
		}
		String renameFile;
		// The generated UUID name is recorded in the JSON the same way, so later saves of the
		// returned JSON overwrite this file instead of creating another.
		if (StringUtils.isBlank(themePath.get(MESS_FIELD_NAME))) {
			renameFile = UUID.randomUUID().toString() + ".json";
			JSONObject themePathObject = theme.getJSONObject(MESS_THEME);
			themePathObject.put(MESS_FIELD_NAME, renameFile);
		} else {
			renameFile = themePath.get(MESS_FIELD_NAME);
		}
		// 根据当前项目名进行数据库检索、数据库中若没有则新增、有则更新库中相关字段
		String projectName = platformContext.getAppName();
		List<SystemThemeEntity> themes = this.findByProjectName(projectName);
		Validate.isTrue(themes == null || themes.size() <= 1, "系统主题信息有多条，请检查!!");
		SystemThemeEntity entity;
		Date now = new Date();
		// An existing row keeps its commitUser and createTime; only the update fields and file
		// location change. The file is rewritten with the full JSON, including the path fields
		// just added.
		if (themes != null && !themes.isEmpty()) {
			entity = themes.get(0);
			Validate.notNull(entity, "根据主题信息，未能查询到主题相关信息，请检查!!");

			entity.setUpdateTime(now);
			entity.setUpdateUser(account);
			entity.setFileName(renameFile);
			entity.setOriginalName(THEME_FILE_NAME);
			entity.setRelativeLocal(relativePath);
			// 根据最新传参更新文件的内容
			saveThemeFile(renameFile, relativePath, theme);
		} else {
			saveThemeFile(renameFile, relativePath, theme);

			entity = new SystemThemeEntity();
			entity.setCommitUser(account);
			entity.setUpdateUser(account);
			entity.setCreateTime(now);
			entity.setUpdateTime(now);
			entity.setProjectName(projectName);
			entity.setFileName(renameFile);
			entity.setOriginalName(THEME_FILE_NAME);
			entity.setRelativeLocal(relativePath);
		}
		systemThemeRepository.save(entity);
		return entity;
	}

	/**
	 * A blank application name is looked up through a separate repository query rather than passed
	 * as a value.
	 */
	private List<SystemThemeEntity> findByProjectName(String projectName) {
		List<SystemThemeEntity> themes;
		if (StringUtils.isNotBlank(projectName)) {
			themes = systemThemeRepository.findByProjectName(projectName);
		} else {
			themes = systemThemeRepository.findByBlankProjectName();
		}
		return themes;
	}

	@Override
	public JSONObject findTheme() {
		String projectName = platformContext.getAppName();
		List<SystemThemeEntity> themes = this.findByProjectName(projectName);
		if (CollectionUtils.isEmpty(themes)) {
			return null;
		}
		Validate.isTrue(themes.size() <= 1, "系统主题信息有多条，请检查!!");
		SystemThemeEntity theme = themes.get(0);
		byte[] content = venusFileService.readFileContent(theme.getRelativeLocal(), theme.getFileName());
		if (ArrayUtils.isEmpty(content)) {
			LOGGER.warn("未能发现系统主题信息数据，请检查!!");
			return null;
		}
		String jsonStr = new String(content, StandardCharsets.UTF_8);
		return JSON.parseObject(jsonStr);
	}

	private String validatePrincipal(Principal principal) {
		Validate.notNull(principal, "未能获取到用户信息，请检查!!");
		String account = principal.getName();
		Validate.notBlank(account, "未能获取到用户账户信息，请检查!!");
		return account;
	}

	/**
	 * A missing or empty "theme" object means the theme has never been saved, so an empty map is
	 * returned. Otherwise both relativeLocal and fileName are required and must pass
	 * validateThemePath before use.
	 */
	private Map<String, String> resolveThemePath(JSONObject theme) {
		Validate.notNull(theme, "系统主题数据不能为空，请检查!!");
		Map<String, String> themePathMap = new HashMap<>();
		JSONObject themeJson = theme.getJSONObject(MESS_THEME);

		if (themeJson == null || themeJson.size() == 0) {
			return themePathMap;
		} else {
			String relativeLocal = themeJson.getString(MESS_RELATIVE_LOCAL);
			String fileName = themeJson.getString(MESS_FIELD_NAME);
			Validate.notBlank(relativeLocal, "系统主题中，给定的相对路径不能为空，请检查!!");
			Validate.notBlank(fileName, "系统主题中，给定的文件名不能为空，请检查!!");
			validateThemePath(relativeLocal, fileName);
			themePathMap.put(MESS_FIELD_NAME, fileName);
			themePathMap.put(MESS_RELATIVE_LOCAL, relativeLocal);
			return themePathMap;
		}
	}

	/**
	 * The folder must stay inside fileRoot after normalization. With fileRoot "/data", "/theme/x"
	 * gives "/data/theme/x" and passes, while "../../etc" escapes and fails. The target's parent
	 * must equal the folder, so fileName must be one plain name: "a.json" passes, but "sub/a.json"
	 * or "../a.json" fail.
	 */
	private void validateThemePath(String relativeLocal, String fileName) {
		Path base = Paths.get(StringUtils.defaultString(fileRoot)).toAbsolutePath().normalize();
		Path folder = Paths.get(base.toString(), relativeLocal).normalize();
		Validate.isTrue(folder.startsWith(base), "系统主题中，给定的相对路径不正确，请检查!!");
		Path target = folder.resolve(fileName).normalize();
		Validate.isTrue(folder.equals(target.getParent()), "系统主题中，给定的文件名不正确，请检查!!");
	}

	/**
	 * The file is saved under the display name theme.json, with renameFile as its stored name
	 * inside relativePath.
	 */
	private void saveThemeFile(String renameFile, String relativePath, JSONObject theme) {
		Validate.notEmpty(theme, "传入的主题json数据不能为空，请检查!!");
		byte[] content;
		try {
			content = theme.toJSONString().getBytes("utf-8");
		} catch (Exception e) {
			throw new IllegalArgumentException("系统主题数据转码失败，请重试!");
		}
		venusFileService.saveFile(relativePath, THEME_FILE_NAME, renameFile, content);
	}

	/**
	 * 导出主题压缩包
	 *
	 * @return 主题压缩包
	 */
	@Override
	public byte[] export() {
		String projectName = platformContext.getAppName();
		List<SystemThemeEntity> themes = this.findByProjectName(projectName);
		Validate.isTrue(themes.size() == 1, "获取系统主题信息出错，请检查!!");
		SystemThemeEntity theme = themes.get(0);
		try (
				ByteArrayOutputStream fullZipOutputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOutputStream = new ZipOutputStream(fullZipOutputStream)
		) {
			handleTheme(zipOutputStream, theme);
			// finish writes the end of the archive into the byte buffer. The streams close only
			// after the return value is computed, so skipping this call would return a truncated
			// zip.
			zipOutputStream.finish();
			return fullZipOutputStream.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * 压缩包打包
	 *
	 * @param zipf 压缩包
	 * @param theme 主题信息
	 */
	private void handleTheme(ZipOutputStream zipf, SystemThemeEntity theme) {
		Validate.notNull(theme, "主题信息不能为空，请检查");
		String fileName = theme.getFileName();
		Validate.notBlank(fileName, "未找到主题的文件名，请检查");
		String relativeLocal = theme.getRelativeLocal();
		Validate.notBlank(relativeLocal, "未找到主题的相对路径，请检查");

		byte[] themeByte = venusFileService.readFileContent(relativeLocal, fileName);
		Validate.isTrue(themeByte != null && themeByte.length != 0, "theme.json文件内容不能为空");
		String jsonStr = new String(themeByte, StandardCharsets.UTF_8);

		// Image values are stored paths such as "/logo/a/b.png", split at the last '/' into the
		// folder "/logo/a" and the name "b.png".
		Object logo = JSON.parseObject(jsonStr).get("logo");
		Object systemIcon = JSON.parseObject(jsonStr).get("system_icon");
		Object smallLogo = JSON.parseObject(jsonStr).get("small_logo");
		try {
			if (logo != null && !UNDEFINED.equals(logo)){
				String logoRelativeLocal =  getRelativeLocal(logo.toString());
				String logoFileName =  getFileName(logo.toString());

				byte[] logoByte = venusFileService.readFileContent(logoRelativeLocal, logoFileName);
				Validate.isTrue(logoByte != null && logoByte.length != 0, "logo文件内容不能为空");
				// These fixed entry names are exactly the ones importTheme looks up, so an export
				// can be imported again.
				writeZipFile(zipf, "logo.png", logoByte);
			}
			if (systemIcon != null && !UNDEFINED.equals(systemIcon)){
				String systemIconRelativeLocal =  getRelativeLocal(systemIcon.toString());
				String systemIconFileName =  getFileName(systemIcon.toString());

				byte[] systemIconByte = venusFileService.readFileContent(systemIconRelativeLocal, systemIconFileName);
				Validate.isTrue(systemIconByte != null && systemIconByte.length != 0, "icon文件内容不能为空");
				writeZipFile(zipf, "system_icon.png", systemIconByte);
			}
			if (smallLogo != null && !UNDEFINED.equals(smallLogo)){
				String smallLogoRelativeLocal =  getRelativeLocal(smallLogo.toString());
				String smallLogoFileName =  getFileName(smallLogo.toString());

				byte[] smallLogoByte = venusFileService.readFileContent(smallLogoRelativeLocal, smallLogoFileName);
				Validate.isTrue(smallLogoByte != null && smallLogoByte.length != 0, "small_logo文件内容不能为空");
				writeZipFile(zipf, "small_logo.png", smallLogoByte);
			}
			// theme.json goes in last and unchanged, still holding the stored path fields of this
			// installation.
			writeZipFile(zipf, "theme.json", themeByte);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Returns everything after the last '/'; a value with no '/' comes back whole.
	 */
	private String getFileName(String path){
		Validate.notBlank(path, "文件字符串不能为空");
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * A value with no '/' makes lastIndexOf return -1, so substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getRelativeLocal(String path){
		Validate.notBlank(path, "文件字符串不能为空");
		return path.substring(0, path.lastIndexOf("/"));
	}

	/**
	 * putNextEntry closes any previous entry first. This entry stays open until the next
	 * putNextEntry or finish, and the bytes are copied in chunks of up to 9060.
	 */
	private void writeZipFile(ZipOutputStream zipf, String zipFileName, byte[] bosBytes) throws IOException {
		ZipEntry zipEntry = new ZipEntry(zipFileName);
		zipf.putNextEntry(zipEntry);
		int realLen;
		int maxLen = 9060;
		byte[] fileContents = new byte[maxLen];
		try (ByteArrayInputStream bis = new ByteArrayInputStream(bosBytes)) {
			while ((realLen = bis.read(fileContents, 0, maxLen)) != -1) {
				zipf.write(fileContents, 0, realLen);
			}
		}
	}

	/**
	 * 导入主题
	 *
	 * @param currentUser 当前用户
	 * @param file 文件压缩包
	 * @return 主题实体
	 */
	@Override
	public SystemThemeEntity importTheme(Principal currentUser, MultipartFile file) {
		Validate.notNull(file, "上传文件不能为空！");
		Validate.notNull(currentUser, "当前登录信息不能为空！");
		SystemThemeEntity themeEntity = null;
		File tempFile = null;
		ZipFile zipFile = null;
		try {
			// ZipFile needs a file on disk, so the upload is copied to a temp file. The finally
			// block closes and deletes it even when the import fails.
			tempFile = File.createTempFile("theme", ".zip");
			FileUtils.copyInputStreamToFile(file.getInputStream(),tempFile);
			zipFile = new ZipFile(tempFile);
			ZipEntry theme = zipFile.getEntry(THEME_FILE_NAME);
			ZipEntry logo = zipFile.getEntry("logo.png");
			ZipEntry icon = zipFile.getEntry("system_icon.png");
			ZipEntry smallLogo = zipFile.getEntry("small_logo.png");
			// 目录名，默认为yyyyMMdd格式
			String folderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
			// An empty string means the image was not in the archive, so the JSON keeps whatever
			// logo value it already had.
			String logoStr = "";
			if (logo != null) {
				byte[] bytes = zipEntryToByte(zipFile, logo);
				// The image is saved under a generated folder and a fresh UUID name. The stored
				// string folder + "/" + uuid.png is the form that handleTheme later splits again.
				String logoRelativePath = fileRelativeTemplate.generatRelativePath("logo", null);
				String logoName = UUID.randomUUID().toString() + ".png";
				logoStr = logoRelativePath + "/" + logoName;
				venusFileService.saveFile(logoRelativePath, "logo.png", logoName, bytes);
			}
			String iconStr = "";
			if (icon != null) {
				byte[] bytes = zipEntryToByte(zipFile, icon);
				String iconRelativePath = fileRelativeTemplate.generatRelativePath("system_icon", null);
				String iconName = UUID.randomUUID().toString() + ".png";
				iconStr = iconRelativePath + "/" + iconName;
				venusFileService.saveFile(iconRelativePath, "system_icon.png", iconName, bytes);
			}
			String smallLogoStr = "";
			if (smallLogo != null) {
				byte[] bytes = zipEntryToByte(zipFile, smallLogo);
				String smallLogoRelativePath = fileRelativeTemplate.generatRelativePath("small_logo", null);
				String smallLogoName = UUID.randomUUID().toString() + ".png";
				smallLogoStr = smallLogoRelativePath + "/" + smallLogoName;
				venusFileService.saveFile(smallLogoRelativePath, "small_logo.png", smallLogoName, bytes);
			}
			// Without theme.json, any images are still stored, but no row is written and null is
			// returned.
			if (theme != null) {
				byte[] bytes = zipEntryToByte(zipFile, theme);
				String jsonStr = new String(bytes, StandardCharsets.UTF_8);
				JSONObject jsonObject = JSON.parseObject(jsonStr);

				if (StringUtils.isNotBlank(logoStr)) {
					jsonObject.put("logo", logoStr);
				}
				if (StringUtils.isNotBlank(iconStr)) {
					jsonObject.put("system_icon", iconStr);
				}
				if (StringUtils.isNotBlank(smallLogoStr)) {
					jsonObject.put("small_logo", smallLogoStr);
				}

				String themeRelativePath = "/theme/" + folderName;
				String themeName = UUID.randomUUID().toString() + ".json";
				String originalName = THEME_FILE_NAME;
				// fastjson's toJSON returns an existing JSONObject as the same instance, so these
				// puts land inside jsonObject. The saved file then records its own new location,
				// which save reuses on later edits.
				JSONObject object = (JSONObject) JSON.toJSON(jsonObject.get("theme"));
				object.put(MESS_FIELD_NAME, themeName);
				object.put(MESS_RELATIVE_LOCAL, themeRelativePath);
				byte[] rbytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
				venusFileService.saveFile(themeRelativePath, originalName, themeName, rbytes);

				// 系统主题实体
				String projectName = platformContext.getAppName();
				List<SystemThemeEntity> themes = this.findByProjectName(projectName);
				Validate.isTrue(themes.size() <= 1, "获取系统主题信息出错，请检查!!");
				// A reused row keeps its commit user and create time; a new row gets them from the
				// current user and time.
				if (themes.size() == 1) {
					themeEntity = themes.get(0);
				} else {
					themeEntity = new SystemThemeEntity();
					themeEntity.setCommitUser(currentUser.getName());
					themeEntity.setCreateTime(new Date());
					themeEntity.setProjectName(projectName);
				}
				themeEntity.setFileName(themeName);
				themeEntity.setOriginalName(originalName);
				themeEntity.setRelativeLocal(themeRelativePath);
				themeEntity.setUpdateTime(new Date());
				themeEntity.setUpdateUser(currentUser.getName());
				systemThemeRepository.save(themeEntity);
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(zipFile);
			FileUtils.deleteQuietly(tempFile);
		}
		return themeEntity;
	}

	/**
	 * zipEntry转byte[]
	 *
	 * @param zipFile zipFile
	 * @param zipEntry zipEntry
	 * @return byte[]
	 * @throws IOException
	 */
	private byte[] zipEntryToByte(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
		InputStream is = zipFile.getInputStream(zipEntry);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = is.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

}
