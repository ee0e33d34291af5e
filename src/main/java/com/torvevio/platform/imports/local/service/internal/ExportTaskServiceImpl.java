/*
 * Builds Excel workbooks from annotated bean classes and stores them as export files, either in
 * the background page by page or on the caller's thread from one collection. Both entry points
 * resolve the bean class, collect its NebulaExcelColumn fields into maps keyed by column order,
 * and create an empty UUID-named .xlsx under fileRoot. They then paint a header row and one row
 * per data object through getValues, and write the workbook into that file. The file is read back,
 * uploaded through FileHandleService, and the ExportEntity is saved with executeResult 2. Header
 * and data helpers share one AtomicInteger row cursor, so they must run in sequence.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.imports.local.annotations.NebulaExcelColumn;
import com.torvevio.platform.imports.local.annotations.NebulaExcelExport;
import com.torvevio.platform.imports.local.entity.ExportEntity;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapper;
import com.torvevio.platform.imports.local.excel.ExcelExportWrapperBuilder;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.instances.ExportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ExportSyncProcess;
import com.torvevio.platform.imports.local.repository.ExportRepository;
import com.torvevio.platform.imports.local.service.ExportTaskService;
import com.torvevio.platform.venus.common.service.file.FileHandleService;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 *
 *  导出任务serviceimpl(excel)
 */
@Service("ExportTaskServiceImpl")
public class ExportTaskServiceImpl implements ExportTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportTaskServiceImpl.class);

    /**
     * Folder key passed both to generatRelativePath and to fileUpload, so the local path and the
     * uploaded file use the same category.
     */
    private static final String EXPORT = "export";

    @Autowired
    private FileRelativeTemplate fileRelativeTemplate;
    @Autowired
    private FileHandleService venusFileService;
    @Autowired
    private ExportRepository exportRepository;

    /**
     * Root directory for local export files; createLocalExcelFile joins it directly with the
     * relative path, so any separator between them must come from one of the two strings.
     */
    @Autowired
    @Value("${venus.fileRoot}")
    private String fileRoot;


    /**
     * Runs on the importsExecutor pool, so it first sets the tenant app from params "_appCode";
     * params must hold that key, since toString is called on its value. Data is fetched page by
     * page through process.dataHandle, and before every page after the first the stored record is
     * checked through checkStatus.
     */
    @Override
    @Async("importsExecutor")
    public void exportAsyncProcess(ExportEntity entity, ExportAsyncProcess process, String account,Map<String,Object> params) {
        TenantContextHolder.setApp(params.get("_appCode").toString());
        Class<?> excelBean = process.getExportBean();
        // A non-null exportClassName overrides the bean supplied by the process; a name that
        // cannot be loaded ends the export with an ImportsException carrying the record id.
        if (params.get("exportClassName")!=null){
            String exportClassName=null;
            try {
                exportClassName=params.get("exportClassName").toString();
                excelBean=Class.forName(exportClassName);
            } catch (ClassNotFoundException e) {
                throw new ImportsException(String.format("未知的类路径【%s】",exportClassName),entity.getId(),ImportsException.EXPORT_TYPE);
            }
        }
        NebulaExcelExport nebulaExcelExport=null;
        if(excelBean!=null){
             nebulaExcelExport = excelBean.getAnnotation(NebulaExcelExport.class);
        }
        // Beans without NebulaExcelExport are rejected here, so nebulaExcelExport is non-null for
        // the rest of the method.
        if(nebulaExcelExport==null){
            throw new ImportsException("excel导出bean未配置NebulaExcelExport注解",entity.getId(),ImportsException.EXPORT_TYPE);
        }
        //标题map
        Map<Integer, String> titleMap = Maps.newTreeMap();
        //字段map
        Map<Integer, Field> fieldMap = Maps.newTreeMap();
        //获取类属性
        Field[] localFields = excelBean.getDeclaredFields();
        // Only the class and its direct superclass are scanned, so fields further up the hierarchy
        // never become columns. Local fields come first, so when a superclass field shares an
        // order value with a local one, the superclass field is written last and takes that
        // column.
        Field[] supperFields=excelBean.getSuperclass().getDeclaredFields();
        List<Field> fields= Lists.newArrayList();
        fields.addAll(Arrays.asList(localFields));
        fields.addAll(Arrays.asList(supperFields));
        int rowId = 0;

        //如果有前台自定义导出字段，则需要根据自定义字段匹配
        JSONArray exportField = null;
        // exportField is a JSON array of field names chosen by the caller, e.g. ["name","amount"]
        // keeps only those two fields. A blank string or an empty array leaves every field in
        // play.
        if (StringUtils.isNoneBlank(entity.getExportField())) {
            exportField = JSONArray.parseArray(entity.getExportField());
        }
        if (exportField != null && exportField.size() > 0) {
            JSONArray finalExportField = exportField;
            fields = fields.stream().filter(
                    e -> finalExportField.contains(e.getName())).collect(Collectors.toList());
        }

        for (Field field : fields) {
            if(nebulaExcelExport==null){
                titleMap.put(rowId, field.getName());
                rowId++;
                continue;
            }

            // Fields without NebulaExcelColumn are skipped even when they are named in
            // exportField.
            NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
            if (nebulaExcelColumn == null) {
                continue;
            }
            // Both maps are TreeMaps keyed by the column order, so titles and values come out in
            // ascending order and stay aligned: orders 3, 1, 2 become columns 1, 2, 3. A repeated
            // order overwrites the earlier entry in both maps, so only one column remains for it.
            if (StringUtils.isNoneBlank(nebulaExcelColumn.title())) {
                titleMap.put(nebulaExcelColumn.order(), nebulaExcelColumn.title());
            } else {
                titleMap.put(nebulaExcelColumn.order(), field.getName());
            }
            fieldMap.put(nebulaExcelColumn.order(), field);
        }
        // The array is sized from the map, so titles holds exactly one entry per distinct order.
        String[] titles = new String[titleMap.values().size()];
        titles = titleMap.values().toArray(titles);
        //5.1 准备本地临时Excel文件
        String relativePath = fileRelativeTemplate.generatRelativePath(EXPORT, "");
        // Creates an empty placeholder file; the FileOutputStream opened below truncates it and
        // writes the workbook into it.
        File exportFile = createLocalExcelFile("".getBytes(), relativePath);

        // Shared cursors: rowIndex starts at 0 for the header, and each helper advances it after
        // every painted row. columnIndex is never advanced, so every row starts at column 0.
        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicInteger columnIndex = new AtomicInteger(0);
        //5.2 创建Excel操作对象, 并通过文件流输出工作簿的方式写入内容
        try (OutputStream os = new FileOutputStream(exportFile)) {
            //创建excel操作对象
            ExcelExportWrapper excelExportWrapper = ExcelExportWrapperBuilder.buildWithSXSSFWorkbook();
            //创建sheet
            Sheet sheet = sheetBuild(excelExportWrapper,nebulaExcelExport);
            //5.3 内容填写表头字段信息
            writeHeaderData(excelExportWrapper,sheet, titles, rowIndex, columnIndex);

            //5.4 分页查询内容, 并将内容写入Excel文件
            Pageable pageable = PageRequest.of(0, nebulaExcelExport.pageSize());
            //查询结果集
            Page<?> page = process.dataHandle(pageable,params);
            // The first page is written before the loop, so a single-page export never calls
            // checkStatus. The workbook reaches the local file only after the last page, through
            // export(os).
            writePageData(excelExportWrapper,sheet,page,fieldMap,rowIndex,columnIndex);

            //继续查询下一个分页,直到查询出来的的分页没有下一页为止
            while (page.hasNext()) {
                //5.5 判定导出数据记录的状态. 状态发生变化, 停止查询数据的操作
                if (checkStatus(entity.getId())) {
                    // checkStatus returns true only when the stored executeResult is 0. In that
                    // case the stream is closed and the partial file deleted, and the thrown
                    // exception is caught below and rewrapped with the record id.
                    os.close();
                    boolean isSuccess = exportFile.delete();
                    if (!isSuccess) {
                        LOGGER.warn("导出临时文件删除错误");
                    }
                    //抛出异常
                    throw new ImportsException("导出数据取消");
                }
                // nextPageable moves to the next page index and keeps the page size taken from
                // NebulaExcelExport.pageSize.
                pageable = page.nextPageable();
                //下一页数据查询
                page = process.dataHandle(pageable,params);
                writePageData(excelExportWrapper,sheet,page,fieldMap,rowIndex,columnIndex);
            }
            //导出文件
            excelExportWrapper.export(os);
            LOGGER.info("导出数据写入临时文件处理完成");
        } catch (Exception e) {
            // Every failure in the try block, including the stop above, surfaces as one
            // ImportsException carrying the message, the record id and EXPORT_TYPE; this method
            // does not change the stored record status.
            throw new ImportsException(String.format("导出数据失败:%s",e.getMessage()),entity.getId(),ImportsException.EXPORT_TYPE);
        }
        // 将导出文件路径 写入到 导出数据记录的对象中.

        entity.setFileName(exportFile.getName());
        // relativePath and the UUID file name together locate the stored file under fileRoot.
        entity.setRelativeLocal(relativePath);

        // 设置导出文件名称. 业务对象中有. 则使用业务对象中的导出名称

        if (StringUtils.isNoneBlank(nebulaExcelExport.excelName())) {
            // A configured excelName keeps an .xls or .xlsx suffix as it is; otherwise .xlsx is
            // appended, e.g. "orders" becomes "orders.xlsx". Without excelName, the UUID file name
            // is reused as the download name.
            if (nebulaExcelExport.excelName().endsWith(".xls") || nebulaExcelExport.excelName().endsWith(".xlsx")) {
                entity.setDownloadFileName(nebulaExcelExport.excelName());
            } else {
                entity.setDownloadFileName(StringUtils.join(nebulaExcelExport.excelName(), ".xlsx"));
            }
        }else {
            entity.setDownloadFileName(entity.getFileName());
        }

        //5.7 数据已经导出到文件, 上传到venus文件服务
        try {
            // The whole file is read into memory before upload, so memory use grows with the
            // export size.
            byte[] fileBytes= FileUtils.readFileToByteArray(exportFile);
            // Uploaded under the export category with the account, the download name and the UUID
            // file name; the null argument is passed through as it is.
            venusFileService.fileUpload(EXPORT, account, null, entity.getDownloadFileName(), entity.getFileName(), fileBytes);
        } catch (IOException e) {
            throw new ImportsException(String.format("导出数据失败:%s",e.getMessage()),entity.getId(),ImportsException.EXPORT_TYPE);
        }
        //5.8 更新导出完成记录.
        //完成导出操作
        complateRecord(entity);
        // complateRecord above has stored executeResult 2 and an end time, and it runs only after
        // the upload succeeded.
        LOGGER.info("更新导出数据记录");
        // Clears the tenant set at the start; this line is reached only when nothing above threw.
        TenantContextHolder.clean();
    }

    /**
     * Uses the same column and file steps as the async export, but runs on the caller's thread and
     * takes all rows at once from process.dataHandle(params). It never checks the record status.
     * On a write or upload failure it first stores the record with executeResult 3, then throws.
     */
    @Override
    public void exportSyncProcess(ExportEntity entity, ExportSyncProcess process, String account, Map<String,Object> params) {
        Class<?> excelBean = process.getExportBean();

        if (params.get("exportClassName")!=null){
            String exportClassName=null;
            try {
                exportClassName=params.get("exportClassName").toString();
                excelBean=Class.forName(exportClassName);
            } catch (ClassNotFoundException e) {
                // Here an unknown class name surfaces as IllegalArgumentException, and the record
                // is left unchanged.
                throw new IllegalArgumentException(String.format("未知的类路径【%s】，请联系管理员!!",exportClassName));
            }
        }
        NebulaExcelExport nebulaExcelExport=null;
        if(excelBean!=null){
            nebulaExcelExport = excelBean.getAnnotation(NebulaExcelExport.class);
        }
        // Validate.notNull throws NullPointerException with this message when the bean has no
        // NebulaExcelExport, so the rest of the method can rely on the annotation.
        Validate.notNull(nebulaExcelExport,"excel导出bean未配置NebulaExcelExport注解");
        //标题map
        Map<Integer, String> titleMap = Maps.newTreeMap();
        //字段map
        Map<Integer, Field> fieldMap = Maps.newTreeMap();
        //获取类属性
        Field[] localFields = excelBean.getDeclaredFields();
        // Same field scan as the async path: the class first, then its direct superclass only.
        Field[] supperFields=excelBean.getSuperclass().getDeclaredFields();
        List<Field> fields= Lists.newArrayList();
        fields.addAll(Arrays.asList(localFields));
        fields.addAll(Arrays.asList(supperFields));
        int rowId = 0;
        //如果有前台自定义导出字段，则需要根据自定义字段匹配
        JSONArray exportField = null;
        if (StringUtils.isNoneBlank(entity.getExportField())) {
            exportField = JSONArray.parseArray(entity.getExportField());
        }
        // Same name filter as the async path; an empty array keeps every field.
        if (exportField != null && exportField.size() > 0) {
            JSONArray finalExportField = exportField;
            fields = fields.stream().filter(
                    e -> finalExportField.contains(e.getName())).collect(Collectors.toList());
        }

        for (Field field : fields) {
            if(nebulaExcelExport==null){
                titleMap.put(rowId, field.getName());
                rowId++;
                continue;
            }

            NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
            if (nebulaExcelColumn == null) {
                continue;
            }
            if (StringUtils.isNoneBlank(nebulaExcelColumn.title())) {
                titleMap.put(nebulaExcelColumn.order(), nebulaExcelColumn.title());
            } else {
                titleMap.put(nebulaExcelColumn.order(), field.getName());
            }
            // order keys both maps, so a repeated order keeps only the last field that has it.
            fieldMap.put(nebulaExcelColumn.order(), field);
        }
        String[] titles = new String[titleMap.values().size()];
        titles = titleMap.values().toArray(titles);
        //5.1 准备本地临时Excel文件
        String relativePath = fileRelativeTemplate.generatRelativePath(EXPORT, "");
        // Empty placeholder file, overwritten by the workbook stream opened below.
        File exportFile = createLocalExcelFile("".getBytes(), relativePath);

        AtomicInteger rowIndex = new AtomicInteger(0);
        AtomicInteger columnIndex = new AtomicInteger(0);
        //5.2 创建Excel操作对象, 并通过文件流输出工作簿的方式写入内容
        try(OutputStream os = new FileOutputStream(exportFile)){
            //创建excel操作对象
            ExcelExportWrapper excelExportWrapper = ExcelExportWrapperBuilder.buildWithSXSSFWorkbook();
            //创建sheet
            Sheet sheet = sheetBuild(excelExportWrapper,nebulaExcelExport);

            //5.3 内容填写表头字段信息
            writeHeaderData(excelExportWrapper,sheet,titles,rowIndex,columnIndex);

            //5.4 查询内容, 并将内容写入Excel文件
            //查询结果集
            Collection<?> data = process.dataHandle(params);
            // All rows are painted in one pass; rowIndex continues from 1 after the header, so the
            // n-th element of the collection lands on sheet row n.
            writeCollectionData(excelExportWrapper,sheet,data,fieldMap,rowIndex,columnIndex);
            //导出文件
            excelExportWrapper.export(os);
            LOGGER.info("导出数据写入临时文件处理完成");
        } catch (Exception e) {
            // Logs the cause, stores the failed status, then throws an ImportsException that has
            // only a message and no cause attached.
            LOGGER.error(e.getMessage(),e);
            failRecord(entity);
            throw new ImportsException("导出文件失败");
        }
        // 将导出文件路径 写入到 导出数据记录的对象中.
        entity.setFileName(exportFile.getName());
        // relativePath plus the UUID name locate the stored file under fileRoot.
        entity.setRelativeLocal(relativePath);

        // 设置导出文件名称. 业务对象中有. 则使用业务对象中的导出名称
        if (StringUtils.isNoneBlank(nebulaExcelExport.excelName())) {
            // Same naming rule as the async path: an .xls or .xlsx suffix is kept, otherwise .xlsx
            // is appended.
            if (nebulaExcelExport.excelName().endsWith(".xls") || nebulaExcelExport.excelName().endsWith(".xlsx")) {
                entity.setDownloadFileName(nebulaExcelExport.excelName());
            } else {
                entity.setDownloadFileName(StringUtils.join(nebulaExcelExport.excelName(), ".xlsx"));
            }
        }else {
            entity.setDownloadFileName(entity.getFileName());
        }

        //5.7 数据已经导出到文件, 上传到venus文件服务
        try {
            // An upload failure also marks the record failed, then rethrows with the IOException
            // as the cause.
            byte[] fileBytes= FileUtils.readFileToByteArray(exportFile);
            venusFileService.fileUpload(EXPORT, account, null,entity.getDownloadFileName(), entity.getFileName(), fileBytes);
        } catch (IOException e) {
            failRecord(entity);
            throw new ImportsException("导出文件失败",e);
        }
        //5.8 更新导出完成记录.
        //完成导出操作
        complateRecord(entity);
        // Reached only after complateRecord has stored executeResult 2.
        LOGGER.info("更新导出数据记录");
    }

    /**
     * Reloads the record by id, so the stored value is checked rather than the in-memory entity. A
     * missing record throws NullPointerException through Validate, and a null executeResult fails
     * on unboxing. Returns true only for 0, e.g. 0 gives true and 2 gives false; the async loop
     * stops when it gets true.
     */
    private boolean checkStatus(String id) {
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity entity = op.orElse(null);
        Validate.notNull(entity, "导出数据记录为空");

        Integer status = entity.getExecuteResult();
        if (status != 0) {
            return false;
        }
        return true;
    }

    /**
     * Names the sheet after the annotation's sheetName; the fallback name is used only when the
     * annotation is null.
     */
    private Sheet sheetBuild(ExcelExportWrapper excelExportWrapper,NebulaExcelExport nebulaExcelExport){
        Sheet sheet=null;
        if(nebulaExcelExport!=null){
            sheet = excelExportWrapper.buildSheet(nebulaExcelExport.sheetName());
        }else {
            sheet = excelExportWrapper.buildSheet("数据");
        }
        return sheet;
    }

    /**
     * Paints the titles across the current row at the shared cursor, then advances rowIndex so
     * that data starts on the next row.
     */
    private void writeHeaderData(ExcelExportWrapper excelExportWrapper,Sheet sheet, String[] titles, AtomicInteger rowIndex, AtomicInteger columnIndex){
        excelExportWrapper.paint(sheet, rowIndex.intValue(), columnIndex.intValue(), titles);
        rowIndex.getAndIncrement();
    }

    /**
     * Walks only the current page's content. Each object becomes one row through getValues, and
     * rowIndex keeps counting across pages, so with a page size of 100 the second page fills rows
     * 101 to 200 after the header at row 0.
     */
    private void writePageData(ExcelExportWrapper excelExportWrapper,Sheet sheet,Page<?> page,Map<Integer, Field> fieldMap,AtomicInteger rowIndex, AtomicInteger columnIndex){
        Iterator<?> iter = page.iterator();
        while (iter.hasNext()) {
            //将查询出来的结果集写入Excel文件. 按列序号手动拼装Object[]对象, 保证数据与Excel列顺序一致
            Object data = iter.next();
            Object[] values = getValues(data, fieldMap);
            excelExportWrapper.paint(sheet, rowIndex.intValue(), columnIndex.intValue(), values);
            rowIndex.getAndIncrement();
        }
    }

    /**
     * Collection counterpart of writePageData; an empty collection leaves only the header row.
     */
    private void writeCollectionData(ExcelExportWrapper excelExportWrapper,Sheet sheet,Collection<?> data,Map<Integer, Field> fieldMap,AtomicInteger rowIndex, AtomicInteger columnIndex){
        Iterator<?> iter = data.iterator();
        while (iter.hasNext()) {
            //将查询出来的结果集写入Excel文件. 按列序号手动拼装Object[]对象, 保证数据与Excel列顺序一致
            Object item = iter.next();
            Object[] values = getValues(item, fieldMap);
            excelExportWrapper.paint(sheet, rowIndex.intValue(), columnIndex.intValue(), values);
            rowIndex.getAndIncrement();
        }
    }

    /**
     * Stamps the end time, sets executeResult 3 and flushes at once, so the status is stored
     * before the caller throws.
     */
    private void failRecord(ExportEntity entity) {
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(3);
        exportRepository.saveAndFlush(entity);
    }

    /**
     * Rejects a null entity, then stamps the end time and sets executeResult 2, flushed at once.
     */
    private void complateRecord(ExportEntity entity) {
        Validate.notNull(entity, "导出记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(2);
        exportRepository.saveAndFlush(entity);
    }

    /**
     * 创建本地Excel文件
     *
     * @param bytes        字节数组
     * @param relativePath 相对路径
     * @return File
     */
    private File createLocalExcelFile(byte[] bytes, String relativePath) {
        // 根据UUID, 生成一个新的xlsx文件名称
        String renameImage = UUID.randomUUID().toString();
        // A random UUID gives each export its own file name with an xlsx extension.
        String fileRename = StringUtils.join(renameImage, ".", "xlsx");
        // Missing directories are created; the mkdirs result is not checked, so a failure shows up
        // in createNewFile below.
        File folder = new File(StringUtils.join(fileRoot, relativePath));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileRename);
        try {
            // createNewFile returns false when the file already exists, and Validate.isTrue turns
            // that into IllegalArgumentException; an IOException is rethrown as
            // IllegalArgumentException as well.
            Validate.isTrue(file.createNewFile(), "创建本地文件失败：%s", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("创建本地文件失败：%s", e.getMessage()));
        }
        // Copies the bytes in chunks of 4096. With the empty array that both callers pass, the
        // first read returns -1 and the file stays empty.
        if (bytes != null) {
            // 将byte数组写入文件
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try (FileOutputStream fos = new FileOutputStream(file);) {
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

    /**
     * 获取values数值--获取导出对象属性值
     *
     * @param o        导出对象
     * @param fieldMap 字段属性与序号map
     * @return Object数组
     */
    private Object[] getValues(final Object o, Map<Integer, Field> fieldMap) {
        // Iterates fieldMap in ascending order, so the values line up with the titles. Each field
        // adds exactly one entry, null included, or the whole row fails with an exception.
        List<Object> values = Lists.newArrayList();
        fieldMap.values().forEach(field -> {
            //设置属性字段可访问
            field.setAccessible(true);
            NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
            Class<?> fieldType = field.getType();
            Method fieldGetMethod = null;
            try {
                // Getters are looked up on the data object's class and its direct superclass,
                // which can differ from the bean class the fields came from. Matching is by the
                // name "get" plus the capitalised field name, e.g. field amount needs getAmount;
                // the first method with that name wins.
                Method[] localMethods = o.getClass().getDeclaredMethods();
                Method[] supperMethods = o.getClass().getSuperclass().getDeclaredMethods();
                List<Method> methodsList = Lists.newArrayList();
                List<Method> localList = Arrays.asList(localMethods);
                List<Method> supperList = Arrays.asList(supperMethods);
                methodsList.addAll(localList);
                methodsList.addAll(supperList);
                for (Method m : methodsList) {
                    if (StringUtils.equals(m.getName(), "get" + StringUtils.capitalize(field.getName()))) {
                        fieldGetMethod = m;
                        break;
                    }
                }
                // A missing getter aborts the whole export, with the field name in the message.
                if (fieldGetMethod == null) {
                    throw new ImportsException("字段属性get方法失败，请检查:" + field.getName());
                }
                Object value = fieldGetMethod.invoke(o);
                // A null value still takes its slot, so later columns keep their positions.
                if (value == null) {
                    //值为空时add一个null进值数组
                    values.add(null);
                    return;
                }
                //属性字段类型转换
                if (String.class.isAssignableFrom(fieldType)) {
                    // The branches below choose a conversion by the bean field's declared type,
                    // not by the runtime type of the value, so a getter returning another type
                    // fails at the cast. String fields take String.valueOf.
                    values.add(String.valueOf(value));
                    return;
                }
                // Dates are written as text, using the column's format pattern when it is
                // non-blank and yyyy-MM-dd HH:mm:ss otherwise. A new SimpleDateFormat is built for
                // each value.
                if (Date.class.isAssignableFrom(fieldType)) {
                    String dateFormat = null;
                    if(nebulaExcelColumn!=null){
                        dateFormat=nebulaExcelColumn.format();
                    }
                    Date date = (Date) value;
                    SimpleDateFormat sdf = null;
                    if (StringUtils.isNoneBlank(dateFormat)) {
                        sdf = new SimpleDateFormat(dateFormat);
                    } else {
                        sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    values.add(sdf.format(date));
                    return;
                }
                // Integer, long, double, boolean and float values, boxed or primitive, pass
                // through as their boxed value for the wrapper to paint.
                if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
                    Integer intval = (Integer) value;
                    values.add(intval);
                    return;
                }
                if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
                    Long temp = (Long) value;
                    values.add(temp);
                    return;
                }
                if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
                    Double temp = (Double) value;
                    values.add(temp);
                    return;
                }
                if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
                    Boolean temp = (Boolean) value;
                    values.add(temp);
                    return;
                }
                if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
                    Float temp = (Float) value;
                    values.add(temp);
                    return;
                }
                // BigDecimal and BigInteger are rebuilt from their string form, e.g. 12.50 gives a
                // new BigDecimal 12.50 with the same scale.
                if (BigDecimal.class.isAssignableFrom(fieldType)) {
                    BigDecimal temp = new BigDecimal(String.valueOf(value));
                    values.add(temp);
                    return;
                }
                if (BigInteger.class.isAssignableFrom(fieldType)) {
                    BigInteger temp = new BigInteger(String.valueOf(value));
                    values.add(temp);
                    return;
                }
                // Any other field type, such as an enum or a nested object, stops the export with
                // an ImportsException that names the field and its type.
                LOGGER.error(String.format("not supper type: %s ", fieldType));
                throw new ImportsException("字段类型无效 字段:" + field.getName() + " 类型:" + fieldType);
            } catch (IllegalAccessException |InvocationTargetException e){
                LOGGER.error(e.getMessage(), e);
                throw new ImportsException("字段属性get方法失败，请检查:" + field.getName(),e);
            }
        });
        // When no exception occurs, the array length equals the size of fieldMap and so matches
        // the number of titles.
        return values.toArray(new Object[values.size()]);
    }
}
