/*
 * Exports an Excel workbook in the background from paged data supplied by a
 * FormDetailsExportBoxProcess, stores the workbook through VenusFileService and records the
 * outcome on the export entity. exportProcess resolves the process's generic row class and reads
 * its NebulaExcelExport and NebulaExcelColumn annotations into ordered headers and fields. It
 * writes the header row, then pulls pages one at a time and turns each row object into cell values
 * through getValues. Before each page after the first, it re-reads the stored record through
 * checkStatus and stops once the status is no longer 2. The workbook goes to a local UUID-named
 * file and is then uploaded, and the entity is saved with result 1 on success or 0 on failure.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapper;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapperBuilder;
import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;
import com.torvevio.platform.imports.local.annotations.NebulaExcelExport;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsExportBoxRepository;
import com.torvevio.platform.kuiper.starter.service.FormDetailsExportBoxTaskService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsExportBoxProcess;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("FormDetailsExportBoxTaskServiceImpl")
public class FormDetailsExportBoxTaskServiceImpl implements FormDetailsExportBoxTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsExportBoxTaskServiceImpl.class);

    /**
     * Category passed to generatRelativePath; each export's folder path is derived from it.
     */
    private static final String FORM_DETAILS = "formdetails";

    @Autowired
    private FileRelativeTemplate fileRelativeTemplate;
    @Autowired
    private FormDetailsExportBoxRepository formDetailsExportBoxRepository;
    @Autowired
    private VenusFileService venusFileService;
    @Autowired
    private PlatformContext platformContext;

    /**
     * Base directory for local files; createLocalExcelFile joins it directly to the relative path
     * without adding a separator.
     */
    @Value("${venus.file.fileRoot}")
    private String fileRoot;

    @Override
    @Async("fromDetailsMigrateExecutor")
    public void exportProcess(FormDetailsExportBoxEntity entity, FormDetailsExportBoxProcess<?> process,
            String account, Map<String, Object> params) {
        // Index 0 picks the first type argument of the implemented FormDetailsExportBoxProcess,
        // the row class whose fields become columns; the result is null if the process class does
        // not implement that interface directly with a concrete argument.
        Class<?> excelBean = getInterfaceGeneric(process, 0, FormDetailsExportBoxProcess.class);
        NebulaExcelExport nebulaExcelExport = null;
        if (excelBean != null) {
            nebulaExcelExport = excelBean.getAnnotation(NebulaExcelExport.class);
        }
        // Fails the export before any file is created when the row class is missing or has no
        // NebulaExcelExport annotation.
        Validate.notNull(nebulaExcelExport, "excel导出bean未配置NebulaExcelExport注解");

        // Both maps are TreeMaps keyed by column order, so headers and fields come out sorted and
        // aligned: a field with order 2 titled Name and a field with order 1 titled Id give titles
        // [Id, Name], with fields in the same sequence. When two columns share an order, only the
        // later one is kept. Fields without NebulaExcelColumn are not exported.
        Map<Integer, String> titleMap = Maps.newTreeMap();
        Map<Integer, Field> fieldMap = Maps.newTreeMap();
        Field[] fields = excelBean.getDeclaredFields();
        int rowId = 0;
        for (Field field : fields) {
            if (nebulaExcelExport == null) {
                titleMap.put(rowId, field.getName());
                rowId++;
            } else {
                NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
                if (nebulaExcelColumn != null) {
                    // A blank title falls back to the Java field name as the header text.
                    if (StringUtils.isNoneBlank(nebulaExcelColumn.title())) {
                        titleMap.put(nebulaExcelColumn.order(), nebulaExcelColumn.title());
                    } else {
                        titleMap.put(nebulaExcelColumn.order(), field.getName());
                    }
                    fieldMap.put(nebulaExcelColumn.order(), field);
                }
            }
        }
        String[] titles = new String[titleMap.values().size()];
        titles = titleMap.values().toArray(titles);

        String relativePath = fileRelativeTemplate.generatRelativePath(FORM_DETAILS, "");
        // Creates a new UUID-named .xlsx file under fileRoot plus the relative path; the
        // FileOutputStream below then writes the workbook into it.
        File exportFile = createLocalExcelFile("".getBytes(), relativePath);
        // Shared cursors: rowIndex advances by one for the header and for each data row across all
        // pages, while columnIndex stays 0 so every row starts at the first column.
        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicInteger columnIndex = new AtomicInteger(0);
        JSONArray exportField = null;
        // The export field list and parameters are optional JSON arrays stored on the record;
        // blank text leaves them null, and they are passed to the process as they are.
        if (StringUtils.isNoneBlank(entity.getExportField())) {
            exportField = JSONArray.parseArray(entity.getExportField());
        }
        JSONArray exportParam = null;
        if (StringUtils.isNoneBlank(entity.getExportParam())) {
            exportParam = JSONArray.parseArray(entity.getExportParam());
        }
        Optional<JSONArray> opExportParam = Optional.ofNullable(exportParam);
        // Any exception in this block is logged, marks the record failed and is rethrown as
        // IllegalArgumentException. This includes the cancellation below and unsupported field
        // types from getValues.
        try (OutputStream os = new FileOutputStream(exportFile)) {
            final ExcelExportWrapper excelExportWrapper = ExcelExportWrapperBuilder.buildWithSXSSFWorkbook();
            final Sheet sheet = sheetBuild(excelExportWrapper, nebulaExcelExport);
            // 首行输出表头
            writeHeaderData(excelExportWrapper, sheet, titles, rowIndex, columnIndex);

            // Page size comes from the annotation; the first page is always fetched and written
            // without a status check.
            Pageable pageable = PageRequest.of(0, nebulaExcelExport.pageSize());
            Optional<String> dataViewCode = Optional.ofNullable(entity.getDataViewCode());
            Page<?> page = process.exportProcess(pageable, dataViewCode, exportField, opExportParam, params);
            // 输出第1页
            writePageData(excelExportWrapper, sheet, page, fieldMap, rowIndex, columnIndex);
            while (page.hasNext()) {
                // Cancellation: when the stored status has left 2, the stream is closed first so
                // the partial file can be deleted. The thrown exception then reaches the catch
                // below, so the record ends with result 0.
                if (!checkStatus(entity.getId())) {
                    os.close();
                    if (!exportFile.delete()) {
                        LOGGER.warn("导出临时文件删除错误");
                    }
                    throw new ExcelMigrateException("导出数据取消");
                }
                // nextPageable moves to the next page index with the same size; the loop ends when
                // the process returns a page whose hasNext is false.
                pageable = page.nextPageable();
                page = process.exportProcess(pageable, dataViewCode, exportField, opExportParam, params);
                writePageData(excelExportWrapper, sheet, page, fieldMap, rowIndex, columnIndex);
            }
            // The workbook is written to the file only after every page has been painted.
            excelExportWrapper.export(os);
            LOGGER.info("导出数据写入临时文件处理完成");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            failRecord(entity);
            throw new IllegalArgumentException("导出文件失败");
        }
        // The record keeps the generated UUID name and the folder, which together locate the
        // stored file.
        entity.setFileName(exportFile.getName());
        entity.setRelativeLocal(relativePath);
        // The download name is built from excelName: Orders becomes Orders.xlsx, Orders.xls is
        // kept as it is, and a blank excelName reuses the UUID file name.
        if (StringUtils.isNoneBlank(nebulaExcelExport.excelName())) {
            if (nebulaExcelExport.excelName().endsWith(".xls") || nebulaExcelExport.excelName().endsWith(".xlsx")) {
                entity.setDownloadFileName(nebulaExcelExport.excelName());
            } else {
                entity.setDownloadFileName(StringUtils.join(nebulaExcelExport.excelName(), ".xlsx"));
            }
        } else {
            entity.setDownloadFileName(entity.getFileName());
        }
        try {
            // The whole workbook is read into memory and handed to the file service with folder,
            // download name and stored name; a read or save failure marks the record failed.
            byte[] fileBytes = FileUtils.readFileToByteArray(exportFile);
            venusFileService.saveFile(entity.getRelativeLocal(), entity.getDownloadFileName(), entity.getFileName(),
                    fileBytes);
        } catch (IOException e) {
            failRecord(entity);
            throw new IllegalArgumentException("导出文件失败", e);
        }
        // Result 1 is saved only after the upload call returns.
        complateRecord(entity);
        LOGGER.info("更新导出数据记录");
    }

    /**
     * Reloads the record from the repository so that a status change made elsewhere during the
     * export is seen, and throws if the record no longer exists. Returns true only for
     * executeResult 2, the state in which the export keeps going.
     */
    private boolean checkStatus(String id) {
        Optional<FormDetailsExportBoxEntity> op = formDetailsExportBoxRepository.findById(id);
        FormDetailsExportBoxEntity entity = op.orElse(null);

        Validate.notNull(entity, "导出数据记录为空");
        Integer status = entity.getExecuteResult();
        // 仅当状态为2时继续导出
        if (status != 2) {
            return false;
        }
        return true;
    }

    /**
     * 生成sheet
     *
     * @param excelExportWrapper 导出实体
     * @param nebulaExcelExport  注解
     * @return Sheet
     */
    private Sheet sheetBuild(ExcelExportWrapper excelExportWrapper, NebulaExcelExport nebulaExcelExport) {
        Sheet sheet = null;
        if (nebulaExcelExport != null) {
            sheet = excelExportWrapper.buildSheet(nebulaExcelExport.sheetName());
        } else {
            sheet = excelExportWrapper.buildSheet("数据");
        }
        return sheet;
    }

    /**
     * 组装excel header
     *
     * @param excelExportWrapper excel导出实例
     * @param sheet              sheet数据
     * @param titles             表头文字
     * @param rowIndex           上次写入记得excel行号 注: 由于excel是逐行的,所以该参数会改变
     * @param columnIndex        上次写入记得excel列号 注: 由于excel是逐列,所以该参数不会改变
     */
    private void writeHeaderData(ExcelExportWrapper excelExportWrapper, Sheet sheet, String[] titles,
                                 AtomicInteger rowIndex, AtomicInteger columnIndex) {
        // Header text is painted at the current row, 0 for a fresh export, starting at
        // columnIndex.
        excelExportWrapper.paint(sheet, rowIndex.intValue(), columnIndex.intValue(), titles);
        // 写入header数据后进行excel换行
        rowIndex.getAndIncrement();
    }

    /**
     * 组装excel 数据
     *
     * @param excelExportWrapper excel导出对象
     * @param sheet              sheet数据
     * @param page               当页数据
     * @param fieldMap           表头映射
     * @param rowIndex           上次写入记得excel行号 注: 由于excel是逐行的,所以该参数会改变
     * @param columnIndex        上次写入记得excel列号 注: 由于excel是逐列,所以该参数不会改变
     */
    private void writePageData(ExcelExportWrapper excelExportWrapper, Sheet sheet, Page<?> page,
                               Map<Integer, Field> fieldMap, AtomicInteger rowIndex, AtomicInteger columnIndex) {
        // Each element of the page becomes one row; getValues returns values in fieldMap order, so
        // cell i lines up with header i.
        Iterator<?> iter = page.iterator();
        while (iter.hasNext()) {
            Object data = iter.next();
            Object[] values = getValues(data, fieldMap);
            excelExportWrapper.paint(sheet, rowIndex.intValue(), columnIndex.intValue(), values);
            // 每一行写入数据后进行excel换行
            rowIndex.getAndIncrement();
        }
    }

    /**
     * 导出失败
     *
     * @param entity 导出记录
     */
    private void failRecord(FormDetailsExportBoxEntity entity) {
        // Result 0 marks failure. The end time and application name are set, and the record is
        // flushed at once so that status readers see it.
        Validate.notNull(entity, "导出记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(0);
        entity.setProjectName(platformContext.getAppName());
        formDetailsExportBoxRepository.saveAndFlush(entity);
    }

    /**
     * 导出成功
     *
     * @param entity 导出记录
     */
    private void complateRecord(FormDetailsExportBoxEntity entity) {
        // Same steps as failRecord, but with result 1 for success.
        Validate.notNull(entity, "导出记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(1);
        entity.setProjectName(platformContext.getAppName());
        formDetailsExportBoxRepository.saveAndFlush(entity);
    }

    private File createLocalExcelFile(byte[] bytes, String relativePath) {
        // A random UUID name keeps concurrent exports into the same folder from colliding.
        String renameImage = UUID.randomUUID().toString();
        String fileRename = StringUtils.join(renameImage, ".", "xlsx");
        File folder = new File(StringUtils.join(fileRoot, relativePath));
        // mkdirs creates any missing parent folders. Its result is not checked, so a folder that
        // cannot be created shows up as a createNewFile failure below.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileRename);
        try {
            // createNewFile returns false when a file of that name already exists, and
            // Validate.isTrue then throws IllegalArgumentException with the path; an IOException
            // is converted the same way.
            Validate.isTrue(file.createNewFile(), "创建本地文件失败：%s", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("创建本地文件失败：%s", e.getMessage()));
        }
        // Copies the given bytes into the new file in chunks of up to 4096 bytes; a null array
        // leaves the file as created.
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                int maxLen = 4096;
                byte[] contents = new byte[maxLen];
                int realLen;
                while ((realLen = bais.read(contents, 0, maxLen)) != -1) {
                    fos.write(contents, 0, realLen);
                }
            } catch (FileNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(String.format("未找到本地文件：%s", file.getAbsolutePath()));
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(String.format("读取本地文件失败：%s", e.getMessage()));
            }
        }
        return file;
    }

    /***
     *
     * @param o 当前行值对象
     * @param fieldMap 字段顺序与字段一一对应的map
     * @return Object数组（每页每行数据）
     */
    private Object[] getValues(Object o, Map<Integer, Field> fieldMap) {
        // Builds one row: for each field in column order, it invokes the data object's getter
        // named get plus the capitalized field name, so field orderNo uses getOrderNo.
        // getDeclaredMethod finds only getters declared on the object's own class, not inherited
        // ones.
        List<Object> values = Lists.newArrayList();
        Stream<Field> fieldStream = fieldMap.values().stream();
        fieldStream.forEach(field -> {
            field.setAccessible(true);
            NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);

            Class<?> fieldType = field.getType();
            Method fieldGetMethod = null;
            try {
                fieldGetMethod = o.getClass().getDeclaredMethod("get" + StringUtils.capitalize(field.getName()));
                Object value = fieldGetMethod.invoke(o);
                // A null getter result adds an empty cell at that position, which keeps later
                // columns aligned.
                if (value == null) {
                    values.add(null);
                    return;
                }
                // The conversion is chosen by the declared field type, not by the runtime type of
                // the value.
                if (String.class.isAssignableFrom(fieldType)) {
                    values.add(String.valueOf(value));
                } else if (Date.class.isAssignableFrom(fieldType)) {
                    // Dates become text using the column's format pattern, or yyyy-MM-dd HH:mm:ss
                    // when none is set; a new SimpleDateFormat is built for each value.
                    String dateFormat = null;
                    if (nebulaExcelColumn != null) {
                        dateFormat = nebulaExcelColumn.format();
                    }
                    Date date = (Date) value;
                    SimpleDateFormat sdf = null;
                    if (StringUtils.isNoneBlank(dateFormat)) {
                        sdf = new SimpleDateFormat(dateFormat);
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    values.add(sdf.format(date));
                } else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
                    Integer intval = (Integer) value;
                    values.add(intval);
                } else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
                    Long temp = (Long) value;
                    values.add(temp);
                } else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
                    Double temp = (Double) value;
                    values.add(temp);
                } else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
                    Boolean temp = (Boolean) value;
                    values.add(temp);
                } else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
                    Float temp = (Float) value;
                    values.add(temp);
                } else if (BigDecimal.class.isAssignableFrom(fieldType)) {
                    // BigDecimal values are rebuilt from their string form.
                    BigDecimal temp = new BigDecimal(String.valueOf(value));
                    values.add(temp);
                } else {
                    // Any other field type stops the whole export with an ExcelMigrateException
                    // that carries the column annotation.
                    LOGGER.error(String.format("not supper type: %s ", fieldType));
                    throw new ExcelMigrateException(nebulaExcelColumn, "字段类型无效 字段:" + field.getName() + " 类型:" + fieldType);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // A missing or failing getter is reported with the field name; the exception
                // leaves forEach and aborts the export.
                LOGGER.error(e.getMessage(), e);
                throw new ExcelMigrateException(nebulaExcelColumn, "字段属性get方法失败，请检查:" + field.getName(), e);
            }
        });
        return values.toArray(new Object[values.size()]);
    }

    /**
     * Finds the class given as the type argument at index of interfaceClass on obj's class. Only
     * interfaces the class itself declares are inspected, not those of its superclasses or
     * super-interfaces; returns null when none match.
     */
    private Class<?> getInterfaceGeneric(Object obj, Integer index, Class<?> interfaceClass) {
        // 获取目标类，解决被AOP生成的代理类的场景
        Class<?> clazz = null;
        // For a Spring proxy, the generic interface information lives on the target class, not on
        // the generated proxy class.
        if (AopUtils.isCglibProxy(obj) || AopUtils.isAopProxy(obj)) {
            clazz = AopUtils.getTargetClass(obj);
        } else {
            clazz = obj.getClass();
        }
        // 获取class中的所有接口
        AnnotatedType[] annotatedTypes = clazz.getAnnotatedInterfaces();
        if (annotatedTypes == null) {
            return null;
        }
        // 遍历所有接口类型
        for (AnnotatedType annotatedType : annotatedTypes) {
            // 获取接口类型中的type
            Type type = annotatedType.getType();
            // 判断type是否泛型
            if (!(type instanceof ParameterizedType)) {
                continue;
            }
            // 比较接口名
            if (interfaceClass.getName().equals(((ParameterizedType) type).getRawType().getTypeName())) {
                // 获取泛型参数
                Type[] params = ((ParameterizedType) type).getActualTypeArguments();
                if (params == null || params.length < index) {
                    continue;
                }
                // 泛型具体的类型
                try {
                    // The argument is cast to Class and reloaded by name through the thread's
                    // context class loader without running static initializers; a class that
                    // cannot be found there becomes IllegalArgumentException.
                    Class<?> cc = (Class<?>) params[index];
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    return Class.forName(cc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    LOGGER.error(e.getMessage());
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return null;
    }
}
