/*
 * Runs spreadsheet imports as background jobs on the "fromDetailsMigrateExecutor" executor,
 * tracking each job in a stored import record. importProcess and checkProcess both read the
 * uploaded workbook, resolve the row bean type from the processor's second generic argument, and
 * hand each row to the processor through an IRecordInterceptor callback; importProcess executes
 * rows and writes failures into a copy of the template, while checkProcess only validates them.
 * Before every row, the record is re-read from the repository, so its status can be changed from
 * outside to stop a running job. The errorRecord, complateRecord, complateCheck and faild helpers
 * persist row errors and the final outcome on the shared record.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapper;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.kuiper.starter.common.excel.ExcelImportWrapper;
import com.torvevio.platform.kuiper.starter.common.excel.ExcelImportWrapperBuilder;
import com.torvevio.platform.kuiper.starter.common.excel.ExcelUtils;
import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsImportBoxDetailsRepository;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsImportBoxRepository;
import com.torvevio.platform.kuiper.starter.service.FormDetailesImportBoxExtService;
import com.torvevio.platform.kuiper.starter.service.FormDetailsImportBoxTaskService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 迁移工作异步实现
 */
@Service("FormDetailsImportBoxTaskServiceImpl")
public class FormDetailsImportBoxTaskServiceImpl implements FormDetailsImportBoxTaskService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsImportBoxTaskServiceImpl.class);
	/**
	 * Category passed to generatRelativePath to build the folder for error files.
	 */
	private static final String FORM_DETAILS = "formdetails";

	/*
	 * 迁移主档
	 */
	@Autowired
	private FormDetailsImportBoxRepository formDetailsImportBoxRepository;
	/*
	 * 迁移下属数据
	 */
	@Autowired
	private FormDetailsImportBoxDetailsRepository formDetailsImportBoxDetailsRepository;
	/*
	 * 文件服务
	 */
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private FileRelativeTemplate fileRelativeTemplate;
	/**
	 * Optional bean; importProcess demands it only when the record has a non-blank template code.
	 */
	@Autowired(required = false)
	private FormDetailesImportBoxExtService formDetailesImportBoxExtService;
	/*
	 * 平台上下文
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * Local root directory under which temporary copies of the upload and the generated error
	 * workbooks are written.
	 */
	@Value("${venus.file.fileRoot}")
	private String fileRoot;

	@Override
	@Async(value = "fromDetailsMigrateExecutor")
	public void importProcess(FormDetailsImportBoxEntity entity, FormDetailsImportBoxProcess<Object, Object> process, String account, Map<String, Object> params) {
		LOGGER.debug("异步执行导入");
		// Counters are AtomicInteger because the anonymous interceptor below cannot reassign
		// captured locals but can mutate these holders.
		AtomicInteger startRow = new AtomicInteger(0);
		AtomicInteger startColumn = new AtomicInteger(0);
		AtomicInteger endColumn = new AtomicInteger(0);
		AtomicInteger sheetIndex = new AtomicInteger(0);
		// Index 1 selects the second type argument; for a processor declared as implementing
		// FormDetailsImportBoxProcess<A, RowBean>, this yields RowBean. If it is not found or
		// lacks NebulaExcelImport, the Validate call below throws, so the later uses of excelBean
		// never see null.
		Class<?> excelBean = this.getInterfaceGeneric(process, 1, FormDetailsImportBoxProcess.class);
		NebulaExcelImport nebulaExcelImport = null;
		if (excelBean != null) {
			nebulaExcelImport = excelBean.getAnnotation(NebulaExcelImport.class);
		}
		Validate.notNull(nebulaExcelImport, "excelProperty bean未添加NebulaExcelImport注解,请检查");
		startRow.addAndGet(nebulaExcelImport.startRow());
		startColumn.addAndGet(nebulaExcelImport.startColumn());
		endColumn.addAndGet(nebulaExcelImport.endColumn());
		sheetIndex.addAndGet(nebulaExcelImport.sheetIndex());
		AtomicInteger totalNum = new AtomicInteger(0);
		AtomicInteger successNum = new AtomicInteger(0);
		AtomicInteger failedNum = new AtomicInteger(0);
		// A column range that is empty or inverted, for example start 0 and end 0, falls back to
		// the bean's declared field count, so a bean with 6 fields reads columns 0 to 6.
		if (endColumn.intValue() <= startColumn.intValue()) {
			endColumn = new AtomicInteger(excelBean.getDeclaredFields().length);
		}
		byte[] fileByte = venusFileService.readFileContent(entity.getRelativeLocal(), entity.getFileName());
		Validate.isTrue((null != fileByte && fileByte.length > 0), "导入文件为空");
		byte[] templateByte = venusFileService.readFileContent(entity.getTemplateFileRelativeLocal(), entity.getTemplateFileName());
		Validate.isTrue((null != templateByte && templateByte.length > 0), "导入模板文件为空");
		// Local temp copy handed to the reader together with the stream; the outer finally deletes
		// it whatever happens.
		File tmpFile = FileUtils.writeLocalFile(fileByte, fileRoot, ExcelTypeEnum.XLSX.getValue());
		String relativePath = fileRelativeTemplate.generatRelativePath(FORM_DETAILS, "");
		// Error workbook starts as a byte copy of the template, so failed rows are painted under
		// the template's own headers.
		File errorFile = this.createLocalExcelFile(templateByte, relativePath);
		try (InputStream is = new ByteArrayInputStream(fileByte); InputStream ist = new ByteArrayInputStream(templateByte); OutputStream os = new FileOutputStream(errorFile)) {
			ExcelExportWrapper excelExportWrapper = new ExcelExportWrapper(ist);
			ExcelImportWrapper excelImportWrapper = ExcelImportWrapperBuilder.create(is, tmpFile).setDomReader(false).builder();
			excelImportWrapper.readSheet(sheetIndex.intValue(), startRow.intValue(), startColumn.intValue(), endColumn.intValue(), new IRecordInterceptor<Object[]>() {

				@Transactional(rollbackOn = {
						java.lang.Exception.class
				})
				@Override
				public void handle(Object t[], int row) {
					// 检查并验证状态
					FormDetailsImportBoxEntity status = checkImportStatus(entity.getId());
					// Only status 1 lets rows proceed. This exception is thrown before the per-row
					// try, so it is not recorded as a failed row and does not reach totalNum; it
					// escapes handle instead.
					if (status.getExecuteResult().intValue() != 1) {
						LOGGER.info(String.format("导入进程被暂停，导入ID：%s", entity.getId()));
						throw new IllegalArgumentException(String.format("导入进程被暂停，导入ID：%s", entity.getId()));
					}
					try {
						Object o = null;
						Object bean = null;
						if (excelBean != null) {
							o = ExcelUtils.setValue(excelBean, t);
						} else {
							o = ExcelUtils.setValue(t);
						}
						// Converted bean, template code and version go to the processor, whose
						// returned object is what gets stored and executed.
						bean = process.process(o, params, entity.getTemplateCode(), entity.getTemplateVersion());
						// A null result makes Validate throw NullPointerException, which the
						// generic catch below records as a failed row.
						Validate.notNull(bean, "本次导入操作未返回任何数，请检查业务数据导入前的校验逻辑!!");
						// Form instance ids are filled only for template-bound imports, between
						// process and execute.
						if (StringUtils.isNoneBlank(entity.getTemplateCode())) {
							Validate.notNull(formDetailesImportBoxExtService, "请导入表单引擎引用后，进行状态表单相关操作!");
							formDetailesImportBoxExtService.fillFormInstanceId(entity, bean, account);
						}
						process.execute(bean, params);
						successNum.getAndIncrement();
					} catch (InstantiationException | IllegalAccessException e) {
						LOGGER.error(e.getMessage(), e);
						throw new IllegalArgumentException("ExcelBean默认构造函数初始化失败，请检查！", e);
					} catch (ExcelMigrateException | DataAccessException | HibernateException e) {
						LOGGER.info(e.getMessage(), e);
						errorRecord(entity, row, e.getMessage());
						Object v[] = ArrayUtils.add(t, e.getMessage());
						// Failures are packed one after another from startRow, not at their source
						// row: with startRow 2 the third failure is painted on row 4. The error
						// message is appended as an extra last cell.
						excelExportWrapper.paint(0, failedNum.getAndIncrement() + startRow.intValue(), startColumn.intValue(), v);
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
						errorRecord(entity, row, e.getMessage());
						Object v[] = ArrayUtils.add(t, e.getMessage());
						excelExportWrapper.paint(0, failedNum.getAndIncrement() + startRow.intValue(), startColumn.intValue(), v);
					} finally {
						LOGGER.info("完成单条记录处理完成");
						// Counts every row that entered the try, whether it succeeded or failed.
						totalNum.getAndIncrement();
					}
				}
			});
			// Writes the painted error workbook to the local error file only after all rows were
			// read without an escaping exception.
			excelExportWrapper.export(os);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("导入文件路径不存在");
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("导入文件读取失败");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
			// Runs even when reading was aborted, so the counts gathered so far and the error file
			// location are always persisted.
			complateRecord(entity, successNum.intValue(), failedNum.intValue(), totalNum.intValue(), errorFile.getName(), relativePath);
		}
		try {
			// Reached only on normal completion; uploads the local error workbook under the same
			// relative path, with its generated name used as both stored and original name.
			venusFileService.saveFile(relativePath, errorFile.getName(), errorFile.getName(), org.apache.commons.io.FileUtils.readFileToByteArray(errorFile));
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("导出错误文件");
		}
		LOGGER.info("导入工作完成");
	}

	@Override
	@Async(value = "fromDetailsMigrateExecutor")
	public void checkProcess(FormDetailsImportBoxEntity entity, FormDetailsImportBoxProcess<Object, Object> process, String account, Map<String, Object> params) {
		LOGGER.debug("异步excel校验");
		// Same bean and annotation resolution as importProcess, including the endColumn fallback
		// below.
		Class<?> excelBean = this.getInterfaceGeneric(process, 1, FormDetailsImportBoxProcess.class);
		NebulaExcelImport nebulaExcelImport = null;
		if (excelBean != null) {
			nebulaExcelImport = excelBean.getAnnotation(NebulaExcelImport.class);
		}
		Validate.notNull(nebulaExcelImport, "excelProperty bean未添加NebulaExcelImport注解,请检查");
		AtomicInteger startRow = new AtomicInteger(nebulaExcelImport.startRow());
		AtomicInteger startColumn = new AtomicInteger(nebulaExcelImport.startColumn());
		AtomicInteger endColumn = new AtomicInteger(nebulaExcelImport.endColumn());
		AtomicInteger sheetIndex = new AtomicInteger(nebulaExcelImport.sheetIndex());
		if (endColumn.intValue() <= startColumn.intValue()) {
			endColumn = new AtomicInteger(excelBean.getDeclaredFields().length);
		}
		byte[] fileByte = venusFileService.readFileContent(entity.getRelativeLocal(), entity.getFileName());
		Validate.isTrue((null != fileByte && fileByte.length > 0), "导入文件为空");
		File tmpFile = null;
		try (InputStream is = new ByteArrayInputStream(fileByte)) {
			tmpFile = FileUtils.writeLocalFile(fileByte, fileRoot, ExcelTypeEnum.XLSX.getValue());
			ExcelImportWrapper excelImportWrapper = ExcelImportWrapperBuilder.create(is, tmpFile).setDomReader(false).builder();
			excelImportWrapper.readSheet(sheetIndex.intValue(), startRow.intValue(), startColumn.intValue(), endColumn.intValue(), new IRecordInterceptor<Object[]>() {

				@Transactional(rollbackOn = {
						java.lang.Exception.class
				})
				@Override
				public void handle(Object t[], int row) {
					// 检查并验证状态
					FormDetailsImportBoxEntity status = checkImportStatus(entity.getId());
					// Unlike importProcess, this continues for any status other than 0, 2 or 3,
					// and stops the check as soon as one of those is seen.
					Validate.isTrue(!(status.getExecuteResult().intValue() == 0 || status.getExecuteResult().intValue() == 2 || status.getExecuteResult().intValue() == 3), String.format("导入进程被暂停，导入ID：%s", entity.getId()));
					try {
						Object o;
						if (excelBean != null) {
							o = ExcelUtils.setValue(excelBean, t);
						} else {
							o = ExcelUtils.setValue(t);
						}
						// The processor result is discarded; nothing is executed or saved, so a
						// check only proves every row passes process.
						process.process(o, params, entity.getTemplateCode(), entity.getTemplateVersion());
					} catch (InstantiationException | IllegalAccessException e) {
						// Any row failure marks the whole record as failed and aborts the check by
						// rethrowing; the outer catch then writes the failed state again.
						faild(entity);
						LOGGER.error(e.getMessage(), e);
						throw new IllegalArgumentException("ExcelBean默认构造函数初始化失败，请检查！", e);
					} catch (ExcelMigrateException | DataAccessException | HibernateException e) {
						faild(entity);
						LOGGER.info(e.getMessage(), e);
						throw new IllegalArgumentException("导入错误，请检查！", e);
					} catch (Exception e) {
						faild(entity);
						LOGGER.error(e.getMessage(), e);
						throw new IllegalArgumentException("导入错误，请检查！", e);
					}
				}
			});
		} catch (FileNotFoundException e) {
			faild(entity);
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("导入文件路径不存在");
		} catch (IOException e) {
			faild(entity);
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("导入文件读取失败");
		} catch (Exception e) {
			faild(entity);
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			// tmpFile stays null if writeLocalFile failed, and deleteQuietly tolerates that.
			org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
		}
		// Only reached when every row passed, moving the record to status 5.
		complateCheck(entity);
		LOGGER.info("导入校验工作完成");
	}

	@Override
	@Async(value = "fromDetailsMigrateExecutor")
	public void asyncImport(FormDetailsImportBoxEntity entity, FormDetailsImportBoxProcess<Object, Object> process, String account,
			Map<String, Object> params) {
		// Adds the record id into the caller's map so importExt can locate the record.
		params.put("id", entity.getId());
		try {
			process.importExt(params, entity.getTemplateCode(), entity.getTemplateVersion());
		} catch (Exception e) {
			// Marks the record failed before rethrowing, so a failed extension import is never
			// left looking in progress.
			faild(entity);
			throw e;
		}
		// The record is finished here, once the import has run, not by the caller.
		entity.setExecuteEndTime(new Date());
		entity.setExecuteResult(2);
		entity.setDelete(true);
		entity.setProjectName(platformContext.getAppName());
		// Saves result 2 together with the end time and delete flag in one flush.
		formDetailsImportBoxRepository.saveAndFlush(entity);
	}

	/**
	 * Creates a fresh .xlsx file under fileRoot plus relativePath and fills it with the given
	 * bytes; null bytes leave an empty file.
	 */
	private File createLocalExcelFile(byte[] bytes, String relativePath) {
		String renameImage = UUID.randomUUID().toString();
		String fileRename = StringUtils.join(new String[]{
				renameImage, ".", "xlsx"
		});
		// The two parts are joined with no separator, so fileRoot or relativePath must supply the
		// path separator between them.
		File folder = new File(StringUtils.join(new String[]{
				fileRoot, relativePath
		}));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileRename);
		try {
			// createNewFile returns false if the name already exists; the random UUID name makes
			// that unlikely, and Validate turns it into an exception.
			Validate.isTrue(file.createNewFile(), "创建本地文件失败：%s", file.getAbsolutePath());
		} catch (IOException e) {
			throw new IllegalArgumentException(String.format("创建本地文件失败：%s", e.getMessage()));
		}
		if (null != bytes) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Copies in 4096-byte chunks until read returns -1; a 10000-byte template takes
				// writes of 4096, 4096 and 1808.
				int maxLen = 4096;
				int realLen = 0;
				byte[] contents = new byte[maxLen];
				while (-1 != (realLen = bais.read(contents, 0, maxLen))) {
					fos.write(contents, 0, realLen);
				}
			} catch (FileNotFoundException e) {
				throw new IllegalArgumentException(String.format("未找到本地文件：%s", file.getAbsolutePath()));
			} catch (IOException e) {
				throw new IllegalArgumentException(String.format("读取本地文件失败：%s", e.getMessage()));
			}
		}
		return file;
	}

	@Transactional(rollbackOn = Exception.class)
	FormDetailsImportBoxDetailsEntity errorRecord(FormDetailsImportBoxEntity entity, int row, String message) {
		Validate.notNull(entity, "导入记录不能为空");
		FormDetailsImportBoxDetailsEntity detailsEntity = new FormDetailsImportBoxDetailsEntity();
		detailsEntity.setFormDetailsImportBoxEntity(entity);
		detailsEntity.setRowNum(row);
		detailsEntity.setErrorMsg(message);
		detailsEntity.setProjectName(platformContext.getAppName());
		detailsEntity = formDetailsImportBoxDetailsRepository.saveAndFlush(detailsEntity);
		return detailsEntity;
	}

	/*
	 * 处理完成后需要回写后续的信息
	 * 
	 * @param entity 导入记录
	 * 
	 * @param successNum 成功条数
	 * 
	 * @param failedNum 失败条数
	 * 
	 * @param totalNum 迁移总数
	 * 
	 * @param errorFileName 错误文件名称
	 * 
	 * @param errorFileRelativeLocal 错误文件相对路径
	 * 
	 * @return FormDetailsImportBoxEntity 导入记录主档体
	 */
	@Transactional(rollbackOn = {
			java.lang.Exception.class
	})
	FormDetailsImportBoxEntity complateRecord(FormDetailsImportBoxEntity entity, int successNum, int failedNum, int totalNum, String errorFileName, String errorFileRelativeLocal) {
		// Writes final counts, error file location and outcome onto the record.
		Validate.notNull(entity, "导入记录不能为空");
		entity.setExecuteEndTime(new Date());
		entity.setSuccessNum(successNum);
		// Reconciles counts when a row was totalled but not counted as failed, for example when
		// errorRecord itself threw. With total 10 and success 7 but failed 2, failed becomes 3.
		if ((successNum + failedNum) != totalNum) {
			failedNum = totalNum - successNum;
		}
		entity.setFailedNum(failedNum);
		entity.setTotalNum(totalNum);
		entity.setErrorFileName(errorFileName);
		entity.setErrorFileRelativeLocal(errorFileRelativeLocal);
		entity.setProjectName(platformContext.getAppName());
		// Any failed row marks the whole import 0; only a run with no failures gets 2.
		if (failedNum == 0) {
			entity.setExecuteResult(2);
		} else {
			entity.setExecuteResult(0);
		}
		entity.setProjectName(platformContext.getAppName());
		entity = formDetailsImportBoxRepository.saveAndFlush(entity);
		return entity;
	}

	@Transactional(rollbackOn = {
			java.lang.Exception.class
	})
	FormDetailsImportBoxEntity complateCheck(FormDetailsImportBoxEntity entity) {
		Validate.notNull(entity, "导入记录不能为空");
		entity.setExecuteEndTime(new Date());
		entity.setProjectName(platformContext.getAppName());
		entity.setExecuteResult(5);
		entity = formDetailsImportBoxRepository.saveAndFlush(entity);
		return entity;
	}

	@Transactional(rollbackOn = {
			java.lang.Exception.class
	})
	FormDetailsImportBoxEntity faild(FormDetailsImportBoxEntity entity) {
		Validate.notNull(entity, "导入记录不能为空");
		entity.setExecuteEndTime(new Date());
		entity.setProjectName(platformContext.getAppName());
		entity.setExecuteResult(0);
		entity = formDetailsImportBoxRepository.saveAndFlush(entity);
		return entity;
	}

	/**
	 * Re-reads the record from the repository instead of using the passed entity, so status
	 * changes made elsewhere during the run are seen; a missing record throws.
	 */
	private FormDetailsImportBoxEntity checkImportStatus(String id) {
		Validate.notBlank(id, "导入记录id不能为空");
		Optional<FormDetailsImportBoxEntity> op = formDetailsImportBoxRepository.findById(id);
		FormDetailsImportBoxEntity entity = op.orElse(null);
		Validate.notNull(entity, "导入数据记录错误");
		return entity;
	}

	/**
	 * Finds the type argument at the given position of interfaceClass on the processor's class.
	 * Only interfaces declared directly on that class are scanned, and null is returned when none
	 * match.
	 */
	private Class<?> getInterfaceGeneric(Object obj, Integer index, Class<?> interfaceClass) {
		Class<?> clazz = null;
		// For Spring proxies, the generic interface declarations are read from the target class
		// behind the proxy.
		if (AopUtils.isCglibProxy(obj) || AopUtils.isAopProxy(obj)) {
			clazz = AopUtils.getTargetClass(obj);
		} else {
			clazz = obj.getClass();
		}
		AnnotatedType[] annotatedTypes = clazz.getAnnotatedInterfaces();
		if (ArrayUtils.isEmpty(annotatedTypes)) {
			return null;
		}
		for (AnnotatedType annotatedType : annotatedTypes) {
			Type type = annotatedType.getType();
			if (type instanceof ParameterizedType) {
				// Raw types are compared by name, not by Class identity.
				if (interfaceClass.getName().equals(((ParameterizedType) type).getRawType().getTypeName())) {
					final Type[] params = ((ParameterizedType) type).getActualTypeArguments();
					if (!ArrayUtils.isEmpty(params) && params.length >= index.intValue()) {
						try {
							// The argument is cast to Class, so it must be a plain class, then
							// reloaded by name through the context class loader without running
							// its static initialisers.
							Class<?> cc = (Class<?>) params[index.intValue()];
							ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
							return Class.forName(cc.getName(), false, classLoader);
						} catch (ClassNotFoundException e) {
							LOGGER.error(e.getMessage());
							throw new IllegalArgumentException(e);
						}
					}
				}
			}
		}
		return null;
	}

}
