/*
 * Turns uploaded Excel sheets into detail-item objects and builds Excel files for download, both
 * driven by a JSON config whose properties map each item field to a sheet column, a data type and
 * a required flag. validateJson checks that config first. upload then reads rows through
 * readObjectFromExcel, may pass the valid rows to a named servicable method for a second check,
 * and on any error writes the messages into the uploaded workbook and streams it back. A clean
 * non-preview upload stores the file and an import record. downloadItems builds a template with
 * column titles and dropdowns and fills it from SQL queries, and uploadExample stores a sample
 * file together with its header row.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DictEntity;
import com.torvevio.platform.formengine.entity.DictItemEntity;
import com.torvevio.platform.formengine.entity.InstanceItemImportEntity;
import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.common.excel.ExcelImportVo;
import com.torvevio.platform.formengine.starter.repository.InstanceItemImportRepository;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.formengine.starter.service.DictService;
import com.torvevio.platform.formengine.starter.service.InstanceItemImportService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.TemplateGroupService;
import com.torvevio.platform.formengine.starter.service.TemplateItemExcelService;
import com.torvevio.platform.formengine.starter.service.TemplateItemService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewService;
import com.torvevio.platform.formengine.starter.service.image.FileUpdateService;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * InstanceItemImportService 实现类
 */
@Service("InstanceItemImportServiceImpl")
public class InstanceItemImportServiceImpl implements InstanceItemImportService {
    @Autowired
    private InstanceItemImportRepository instanceItemImportRepository;
    @Autowired
    private TemplateItemService templateItemService;
    @Autowired
    private TemplateGroupService templateGroupService;
    @Autowired
    private DictService dictService;
    @Autowired
    private InstanceItemImportService instanceItemImportService;
    /**
     * Runs raw SQL against the default data source. downloadStaticItems and queryDynamicItems use
     * it when no data source code is given.
     */
    @Autowired
    private TableOperateRepositoryCustom tableOperateRepositoryCustom;
    @Autowired
    private UserService userService;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private ServicableMethodService servicableMethodService;
    /**
     * Resolves a Hibernate SessionFactory by data source code. downloadStaticItems uses it to run
     * a data view's SQL over plain JDBC on another database.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;
    /**
     * Stores uploaded files and returns their records. The first record supplies the file name,
     * the original name, the relative path and the id used in the saved entities.
     */
    @Autowired
    private FileUpdateService fileUpdateService;
    /**
     * Persists the record of a sample Excel uploaded through uploadExample, linking the file to
     * its item, group and template.
     */
    @Autowired
    private TemplateItemExcelService templateItemExcelService;


    /**
     * Number of data rows prepared in a download template. With the title row at index 1,
     * createWorkBook creates rows 1 to 22 (1 + 20 + 1), puts dropdowns on rows 1 to 21 and draws
     * the border around rows 1 to 21.
     */
    private static Integer EXCEL_MAX_ROW = 20;
    //支持数据类型
    private static List<String> DATA_TYPES = Arrays.asList("normal", "view", "service", "local", "dict", "iframe");
    //Java数字类型
    private static List<String> NUMBERIC = Arrays.asList("java.math.BigDecimal", "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Short", "java.lang.Float", "java.lang.Byte");

    //JSON数据常量定义
    private static final String INDEX = "index";
    /**
     * Key of a property's sheet column. The value is 1-based, so 3 means column C (cell index 2).
     * getSortProperties drops properties whose value is -1 or missing, so those are never read.
     */
    private static final String EXCEL_INDEX = "excelIndex";
    private static final String LIST = "list";
    private static final String FILE_PATH = "filePath";
    private static final String FILE_NAME = "fileName";
    private static final String TEMPLATE_ITEM_ID = "templateItemId";
    private static final String IS_PREVIEW = "isPreview";
    /**
     * Key of a property's data type. validateJson requires the value to be one of DATA_TYPES, and
     * each reader and writer branches on it.
     */
    private static final String DATE_TYPE = "datatype";
    private static final String PROPERTIES = "properties";
    private static final String PROPERTY_DB_NAME = "propertyDbName";
    private static final String PROPERTY_DESC = "propertyDesc";
    private static final String PROPERTY_CLASS_NAME = "propertyClassName";
    /**
     * Key of a property's required flag. validateJson requires it to be present, and
     * readObjectFromExcel reports a blank cell as an error when it is false.
     */
    private static final String NULLABLE = "nullable";
    private static final String HAS_ERROR = "hasError";
    private static final String PARAMS = "params";

    private static final String PROPERTY_NAME = "propertyName";
    private static final String DICT = "dict";
    private static final String NORMAL = "normal";
    private static final String SERVICE = "service";
    private static final String LOCAL = "local";
    private static final String VIEW = "view";
    private static final String IS_MANY = "isMany";
    private static final String DICT_CODE = "dictCode";
    private static final String DATA_VIEW_ID = "dataViewId";
    /**
     * Key of the parent record id. queryDynamicItems uses it as the filter value when it selects
     * existing detail rows.
     */
    private static final String PARRENT_ID = "parrentId";
    private static final String STATIC = "static";
    private static final String DYNAMIC = "dynamic";
    private static final String KEYS = "keys";
    private static final String VALUES = "values";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    /**
     * Result key holding the number of objects returned under content, counted after a servicable
     * method may have replaced the list.
     */
    private static final String IMPORT_NUM = "importNum";
    private static final String CONTENT = "content";
    /**
     * Key of an optional data source code. When it is blank, downloadStaticItems queries the
     * default data source.
     */
    private static final String DATA_SOURCE_CODE = "dataSourceCode";

    /**
     * Key of an optional servicable method name. When it is set and at least one row passed the
     * first checks, upload invokes that method as a second validation.
     */
    private static final String METHOD_NAME = "methodName";



    @Override
    @Transactional
    public InstanceItemImportEntity save(InstanceItemImportEntity itemImport) {
        Validate.notNull(itemImport, "明细导入记录不能为空");
        Validate.notBlank(itemImport.getTemplateItemId(), "导入明细模版ID不能为空");
        Validate.notNull(itemImport.getOperator(), "导入明细操作者不能为空");
        // The import date is always set here, replacing any date the caller supplied, so the
        // stored value is the time of this save.
        itemImport.setImportDate(new Date());
        return instanceItemImportRepository.save(itemImport);
    }

    @Override
    public Page<InstanceItemImportEntity> queryPage(String templateItemId, Pageable pageable) {
        Map<String, Object> conditions = new HashMap<>();
        Validate.notBlank(templateItemId, "查询参数明细模版ID不能为空！");
        conditions.put(TEMPLATE_ITEM_ID, templateItemId);
        // A null pageable falls back to the first page of 50 records. The condition map carries
        // only the template item id.
        if (pageable == null) {
            pageable = new PageRequest(0, 50);
        }
        return this.instanceItemImportRepository.queryPage(pageable, conditions);
    }
    @Override
    public JSONObject uploadExample(String templateItemId, MultipartFile file, Integer sheetNum, Integer rowNum,
            Principal opUser) {
        // The item is loaded first because its property name and its parent template or group are
        // copied into the example record below.
        Validate.notBlank(templateItemId, "明细模版ID不能为空！");
        TemplateItemEntity templateItem = templateItemService.findDetailsById(templateItemId);
        Validate.notNull(templateItem, "明细模版ID不能为空!");
        Validate.notNull(rowNum, "设定行首排数不能为空！");
        Validate.notNull(file, "上传文件不能为空！");
        Validate.notNull(opUser, "操作者不能为空！");
        // The caller's sheet and row numbers are 1-based and become 0-based here. For example,
        // sheetNum 1 and rowNum 2 read the second row of the first sheet, and a null sheetNum
        // selects the first sheet.
        sheetNum = sheetNum == null ? 0 : sheetNum - 1;
        rowNum = rowNum == null ? 0 : rowNum - 1;
        JSONObject result = new JSONObject();
        // Each header cell becomes an object keyed by its 1-based column number, read until the
        // first blank cell (see getExcelHead).
        JSONArray colArray = getExcelHead(file, sheetNum, rowNum);
        result.put(LIST, colArray);
        //上传文件EXCEL
        List<OrdinaryFileEntity> ordinaryFiles = fileUpdateService.fileUpload("excelTemplate", opUser.getName(), null,
                new MultipartFile[] { file });
        Validate.notEmpty(ordinaryFiles, "保存文件操作失败！");
        OrdinaryFileEntity ordinaryFile = ordinaryFiles.get(0);
        result.put(FILE_NAME, ordinaryFile.getFileName());
        result.put(FILE_PATH, ordinaryFile.getRelativeLocal());

        //上传记录保存
        TemplateItemExcelEntity excelEntity = new TemplateItemExcelEntity();
        excelEntity.setFileName(ordinaryFile.getFileName());
        excelEntity.setOriginalFileName(ordinaryFile.getOriginalFileName());
        excelEntity.setFilePath(ordinaryFile.getRelativeLocal());
        excelEntity.setCreateDate(new Date());
        excelEntity.setTemplateItemId(templateItemId);
        TemplateItemEntity parentItemEntity = templateItemService.findParentById(templateItemId);
        Validate.notNull(parentItemEntity, "未根据ID查询到明细模板信息，请检查！");
        // The item must hang under either a template or a group; otherwise no template id could be
        // set on the example record.
        Validate.isTrue(parentItemEntity.getParentGroup() != null || parentItemEntity.getParentTemplate() != null,
                "未查询到该模板的父级模板或父级分组模板！");
        excelEntity.setItemPropertyName(templateItem.getPropertyName());
        // An item directly under a template records that template's id. An item under a group
        // records the group id, the group's property name and the id of the template above that
        // group.
        if (templateItem.getParentTemplate() != null) {
            excelEntity.setTemplateId(templateItem.getParentTemplate().getId());
        } else {
            String groupId = templateItem.getParentGroup().getId();
            excelEntity.setTemplateGroupId(groupId);
            TemplateGroupEntity parentGroup = templateGroupService.findParentById(groupId);
            Validate.notNull(parentGroup, "未找到该模板的父级分组表单信息！");
            excelEntity.setGroupPropertyName(parentGroup.getPropertyName());
            TemplateEntity parent = parentGroup.getParentTemplate();
            Validate.notNull(parent, "未找到模板父级分组表单的关联主表单信息！");
            excelEntity.setTemplateId(parent.getId());
        }
        templateItemExcelService.save(excelEntity);
        return result;
    }

    @Override
    public JSONObject upload(JSONObject jsonObject, HttpServletRequest request, HttpServletResponse response,
            MultipartFile file, Integer sheetNum, Integer startRow, Integer endRow, Principal opUser,
            String instanceId, String paramsJson) {
        //返回值定义：消息内容和是否校验通过：
        JSONObject allResult = new JSONObject();
        // validateJson rejects a bad config before the file is parsed, which guarantees the fields
        // the read loop relies on: nullable, datatype, a unique dictionary and matching local key
        // and value counts.
        validateJson(jsonObject);
        Boolean isPreview = jsonObject.getBoolean(IS_PREVIEW);
        Boolean hasError = false;
        sheetNum = sheetNum == null ? 0 : sheetNum - 1;
        // Both numbers arrive 1-based. A null startRow gives index 1, the second row, which leaves
        // row 0 as the header; startRow 3 gives index 2.
        startRow = startRow == null ? 1 : startRow - 1;
        // The endRow argument is replaced by null, so hasNextRow applies no upper bound and
        // reading stops only at the first row with no value in any mapped column.
        endRow = null;
        Workbook wb = readExcel(file);
        Validate.notNull(wb, "解析EXCEL文件为空！");
        Sheet sheet = wb.getSheetAt(sheetNum);
        Validate.notNull(sheet, String.format("解析EXCEL第%s页 SHEET为空！", sheetNum + 1));
        // Only properties with both an index and a usable excelIndex take part in reading. They
        // are sorted by index, while each cell position still comes from excelIndex.
        List<JSONObject> propertySort = this.getSortProperties(jsonObject, PROPERTIES, INDEX);
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        Validate.notNull(item, "未查询根据表单明细ID查询到明细信息！");
        String itemClassName = item.getPropertyClassName();
        Validate.notBlank(itemClassName, "未获取到明细实体类名信息！");
        Class<?> itemClass = null;
        try {
            // The item's class name is resolved by reflection because rows are turned into
            // instances of that class through Jackson.
            itemClass = Class.forName(itemClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("未查询到该明细实体,或实体反射错误！错误信息：" + e.getMessage());
        }
        //出错返回信息:保存单独错误行的错误信息
        Map<Integer, String> errorMaps = new HashMap<>();
        //表单模板明细集
        List<Object> itemObjects = new ArrayList<>();
        List<Integer> filterObjectIndex = new ArrayList<>();
        Map<String, Object> returnParams = new HashMap<>();
        //内容读取，基础校验、及属性描述类型,Map新增：是否出错，结束行数
        returnParams = this
                .readObjectFromExcel(itemObjects, sheet, itemClass, propertySort, startRow, endRow, errorMaps, hasError, filterObjectIndex);
        hasError = (Boolean) returnParams.get(HAS_ERROR);
        // endNum is the 0-based index one past the last row read. addErrorMsg writes any overall
        // service error into that row.
        Integer readEndNum = (Integer) returnParams.get("endNum");
        String totalError = "";
        //二次校验：如果是远程服务，则执行该远程服务：
        String methodName = jsonObject.getString(METHOD_NAME);
        // The second check only runs when a method name is given and some rows survived the first
        // pass. A name with no matching method is silently ignored.
        if (StringUtils.isNotBlank(methodName) && !CollectionUtils.isEmpty(itemObjects)) {
            //执行远程的
            ServicableMethodEntity servicableMethod = servicableMethodService.queryDetailsByName(methodName);
            if (null != servicableMethod) {
                //执行远程服务,需要传入表单明细Objects，需要扩展参数：此处可能是DTO：
                InputParamsModel inputParamsModel = new InputParamsModel();
                inputParamsModel.setServiceName(methodName);
                Map<String, Object> objectMap = new HashMap<>();
                // The method receives the valid objects under objects and their 0-based sheet row
                // indexes under indexes, so it can report errors against the right rows.
                objectMap.put("objects", itemObjects);
                objectMap.put("indexes", filterObjectIndex);
                if (StringUtils.isNotBlank(instanceId)) {
                    objectMap.put("instanceId", instanceId);
                }
                if (StringUtils.isNotBlank(paramsJson)) {
                    objectMap.put("paramsJson", paramsJson);
                }
                inputParamsModel.setCustomData(objectMap);
                Object result = servicableMethodService.invoke(inputParamsModel, opUser);
                Validate.notNull(result, "EXCEL导入执行设定服务源后，返回数据不能为空！");
                //如果返回值不为空，则存在有错误信息：
                ExcelImportVo importVo = (ExcelImportVo) result;
                itemObjects = importVo.getObjects();
                List<String> errors = importVo.getErrorMsgs();
                List<Integer> errorIndexes = importVo.getErrorIndexs();
                totalError = importVo.getTotalError();
                // Service errors are merged by row index. A service message for a row replaces a
                // first-pass message for the same row, because the map entry is overwritten.
                errorMaps = addSeviceMethodError(errorMaps, errors, errorIndexes);
                if (!CollectionUtils.isEmpty(errors) || StringUtils.isNotBlank(totalError)) {
                    hasError = true;
                }
            }
        }
        allResult.put(CONTENT, itemObjects);
        allResult.put(IMPORT_NUM, itemObjects.size());
        if (hasError) {
            allResult.put(HAS_ERROR, true);
            //从首行最大长度，作为错误信息第一个值增加的信息：因为需要保持首行信息完整：
            Integer headRowNum = startRow - 1 < 0 ? 0 : startRow - 1;
            // Messages go into the first blank column of the header row, which keeps the existing
            // header cells and data columns intact.
            Integer errorCol = getErrorCol(sheet, headRowNum);
            //错误信息新增：
            wb = addErrorMsg(wb, sheetNum, errorMaps, errorCol, totalError, readEndNum);

            // 弹出当前EXCEL:
            exportExcel(response, wb, item.getPropertyDesc());
        }
        this.closeWorkbook(wb);
        //如果预览，直接响应返回消息，如果导入，则明细新增，且备注原EXCEL上传地址
        if (!isPreview && !hasError) {
            //文件上传保存
            MultipartFile[] files = { file };
            // The accepted file is stored under the userUploadFiles category, apart from the
            // samples that uploadExample stores under excelTemplate.
            List<OrdinaryFileEntity> saveFiles = fileUpdateService.fileUpload("userUploadFiles", opUser.getName(), null, files);
            Validate.notEmpty(saveFiles, "上传文件保存失败！");
            OrdinaryFileEntity ordinaryFile = saveFiles.get(0);
            //导入操作记录新增
            InstanceItemImportEntity itemImport = new InstanceItemImportEntity();
            String operator = opUser.getName();
            Validate.notBlank(operator, "上传需要传入操作者account");
            UserVo userVo = userService.findByAccount(operator);
            Validate.notNull(userVo, "未查询到用户信息！");
            UserEntity userEntity = new UserEntity();
            userEntity.setId(userVo.getId());
            itemImport.setTemplateItemId(itemId);
            itemImport.setOperator(userEntity);
            itemImport.setImportDate(new Date());
            itemImport.setImportNum(itemObjects.size());
            itemImport.setOriginalExcelName(ordinaryFile.getOriginalFileName());
            itemImport.setExcelName(ordinaryFile.getFileName());
            itemImport.setUploadPath(ordinaryFile.getRelativeLocal());
            itemImport.setOrdinaryFileId(ordinaryFile.getId());
            // The operator is stored as a UserEntity that carries only the id from the account
            // lookup.
            this.instanceItemImportService.save(itemImport);
            allResult.put(HAS_ERROR, false);
        }
        return allResult;
    }

    /**
     * 获取首行中第一个空白列的列号，用于写入错误信息
     *
     * @param sheet
     * @param rowNum
     * @return
     */
    private Integer getErrorCol(Sheet sheet, Integer rowNum) {
        Validate.notNull(sheet, "表单不能为空！");
        Validate.notNull(rowNum, "读入信息行数不能为空");
        Validate.isTrue(rowNum >= 0, "读入行数必须大于0");
        // Scans the header from column 0 until it meets a missing or blank cell. With A to D
        // filled and E empty, errorCol reaches 5 and 4 (column E) is returned. A missing row
        // returns 0.
        Integer errorCol = 0;
        Boolean hasData = true;
        //从最大column循环：
        Row row = sheet.getRow(rowNum);
        if (row == null) {
            return errorCol;
        }
        while (hasData) {
            Cell cell = row.getCell(errorCol);
            if (cell == null) {
                hasData = false;
            } else {
                String value = this.getCellValue(cell);
                if (StringUtils.isBlank(value)) {
                    hasData = false;
                }
            }
            errorCol++;
        }
        //最大值定义,尾巴多加了一次
        return errorCol - 1;
    }

    @Override
    public void downloadItems(JSONObject jsonObject, HttpServletResponse response) {
        this.validateJson(jsonObject);
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        List<JSONObject> propertySort = this.getSortProperties(jsonObject, PROPERTIES, INDEX);
        // The template is always built first. A static item then replaces it with a new workbook
        // of raw query rows that has no titles or dropdowns, while a dynamic item fills rows from
        // index 2 of the template sheet.
        HSSFWorkbook workbook = this.createWorkBook(jsonObject);
        HSSFSheet sheet = workbook.getSheetAt(0);
        //动态明细的话，有值，静态模型的话，无值,弹出下载值
        if (item.getType().equals(STATIC)) {
            workbook = this.downloadStaticItems(jsonObject);
        } else if (item.getType().equals(DYNAMIC)) {
            this.downloadDynamicItems(jsonObject, sheet, propertySort);
        }
        this.exportExcel(response, workbook, item.getPropertyDesc());
    }

    /**
     * 读取EXCEL中一般数据生成
     *
     * @param itemObjects
     * @param sheet
     * @param classType
     * @param sortedProperties
     * @param startRow
     * @param endRow
     * @param errorMsg
     * @param hasError
     * @param <T>
     * @return
     */
    private <T> Map<String, Object> readObjectFromExcel(List<Object> itemObjects, Sheet sheet,
            Class<T> classType, List<JSONObject> sortedProperties, Integer startRow, Integer endRow,
            Map<Integer, String> errorMsg, Boolean hasError, List<Integer> filterObjectIndex) {
        // The start row is checked before the loop. Inside the loop the next row is checked before
        // the current one is processed, so a row with no value in any mapped column ends the read
        // even if data follows it.
        Boolean hasNextRow = hasNextRow(sheet, startRow, sortedProperties, endRow);
        Integer readRowNum = startRow;
        while (hasNextRow) {
            //当前行是否校验不通过：
            Boolean thisRowError = false;
            Row row = sheet.getRow(readRowNum);
            //判断下一行是否有效
            hasNextRow = hasNextRow(sheet, readRowNum + 1, sortedProperties, endRow);
            //JSON转object结构:
            JSONObject itemJson = new JSONObject();
            for (JSONObject colJson : sortedProperties) {
                //读取单元格数据,excel为从1开始：
                Integer excelIndex = colJson.getInteger(EXCEL_INDEX) - 1;
                String dataType = colJson.getString(DATE_TYPE);
                //必填校验：
                if (!colJson.getBoolean(NULLABLE)) {
                    String value = this.getCellValue(row.getCell(excelIndex));
                    if (StringUtils.isBlank(value)) {
                        errorMsg.put(readRowNum, StringUtils.join(errorMsg.get(readRowNum),
                                String.format("第%s项数据为必填项，请检查！", excelIndex + 1)));
                        thisRowError = true;
                        break;
                    }
                }
                //判断数据类型：
                if (StringUtils.equals(dataType, NORMAL)) {
                    //是否为数字类型：
                    String propertyClassName = colJson.getString(PROPERTY_CLASS_NAME);
                    if (NUMBERIC.contains(propertyClassName)) {
                        if (row.getCell(excelIndex) != null && !StringUtils
                                .isBlank(this.getCellValue(row.getCell(excelIndex)))) {
                            // The pattern needs an optional minus sign and a leading digit, and
                            // the rest may be any text, so "12kg" passes here. The parse below
                            // then throws, and the catch records the same message.
                            Boolean isNumberic = this
                                    .getCellValue(row.getCell(excelIndex)).matches("-?[0-9]+.*[0-9]*");
                            if (!isNumberic) {
                                errorMsg.put(readRowNum, StringUtils.join(errorMsg.get(readRowNum),
                                        String.format("第%s项数据要求为数字，请检查！", excelIndex + 1)));
                                thisRowError = true;
                                break;
                            }
                            try {
                            //转换为数字：
                            if (StringUtils.equals(propertyClassName, "java.math.BigDecimal")) {
                                String value = this.getCellValue(row.getCell(excelIndex));
                                itemJson.put(colJson.getString(PROPERTY_NAME), new BigDecimal(value));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Integer")) {
                                String value = this.getCellValue(row.getCell(excelIndex));
                                itemJson.put(colJson.getString(PROPERTY_NAME), Integer.valueOf(value));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Long")) {
                                itemJson.put(colJson.getString(PROPERTY_NAME),
                                        Long.valueOf(this.getCellValue(row.getCell(excelIndex))));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Double")) {
                                itemJson.put(colJson.getString(PROPERTY_NAME),
                                        Double.valueOf(this.getCellValue(row.getCell(excelIndex))));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Short")) {
                                itemJson.put(colJson.getString(PROPERTY_NAME),
                                        Short.valueOf(this.getCellValue(row.getCell(excelIndex))));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Float")) {
                                itemJson.put(colJson.getString(PROPERTY_NAME),
                                        Float.valueOf(this.getCellValue(row.getCell(excelIndex))));
                            }
                            if (StringUtils.equals(propertyClassName, "java.lang.Byte")) {
                                itemJson.put(colJson.getString(PROPERTY_NAME),
                                        Byte.valueOf(this.getCellValue(row.getCell(excelIndex))));
                            }
                            } catch (NumberFormatException e) {
                                errorMsg.put(readRowNum, StringUtils.join(errorMsg.get(readRowNum),
                                        String.format("第%s项数据要求为数字，请检查！", excelIndex + 1)));
                                thisRowError = true;
                                break;
                            }
                        }
                    } else {
                        //校验为空后的数据赋值：非数字类型
                        if (row.getCell(excelIndex) != null && !StringUtils
                                .isBlank(this.getCellValue(row.getCell(excelIndex)))) {
                            itemJson
                                    .put(colJson.getString(PROPERTY_NAME),
                                            this.getCellValue(row.getCell(excelIndex)));
                        }
                    }
                }
                //判断数据类型：
                if (StringUtils.equals(dataType, VIEW)) {
                    // View and service columns copy the cell text as is, blank included, with no
                    // lookup or check.
                    itemJson.put(colJson.getString(PROPERTY_NAME), this.getCellValue(row.getCell(excelIndex)));
                }

                //判断数据类型：
                if (StringUtils.equals(dataType, DICT)) {
                    // The dictionary is fetched again for every row. validateJson ensured the code
                    // yields exactly one dictionary, which is why the first element of the page is
                    // taken.
                    JSONObject dictJson = colJson.getJSONObject(dataType);
                    Page<DictEntity> dicts = this.dictService
                            .findByConditions(dictJson.getString(DICT_CODE), null, null, null);
                    //校验为空后的数据赋值：
                    DictEntity dict = dicts.getContent().get(0);
                    List<String> keys = dict.getDictItemEntities().stream()
                            .map(dictItemEntity -> dictItemEntity.getDictKey()).collect(Collectors.toList());
                    if (row.getCell(excelIndex) != null && !StringUtils
                            .isBlank(this.getCellValue(row.getCell(excelIndex)))) {
                        // The sheet holds a dictionary key and the item stores its value. For
                        // example, a cell holding key M stores the value paired with M.
                        String readKey = this.getCellValue(row.getCell(excelIndex));
                        //记录当前行错误，下列继续循环处理
                        if (!keys.contains(readKey)) {
                            errorMsg.put(readRowNum, StringUtils.join(errorMsg.get(readRowNum),
                                    String.format("第%s列填入值未在设定字典里，请检查！", excelIndex + 1)));
                            thisRowError = true;
                            break;
                        }
                        List<DictItemEntity> dictItem = dict.getDictItemEntities().stream()
                                .filter(dictItemEntity -> dictItemEntity.getDictKey()
                                        .equals(readKey))
                                .collect(Collectors.toList());
                        Validate.isTrue(!CollectionUtils.isEmpty(dictItem), "填入值不匹配字典中");
                        itemJson.put(colJson.getString(PROPERTY_NAME), dictItem.get(0).getDictValue());
                    }
                }
                //判断数据类型：
                if (StringUtils.equals(dataType, SERVICE)) {
                    itemJson.put(colJson.getString(PROPERTY_NAME), this.getCellValue(row.getCell(excelIndex)));
                }
                //判断数据类型：
                if (StringUtils.equals(dataType, LOCAL)) {
                    JSONObject kvJson = colJson.getJSONObject(dataType);
                    String keysStr = kvJson.getString(KEYS);
                    String valuesStr = kvJson.getString(VALUES);
                    // Keys and values are comma lists paired by position. With keys "1,2" and
                    // values "A,B", a cell holding "2" stores "B"; validateJson ensured both lists
                    // have the same length.
                    List<String> keys = Arrays.asList(StringUtils.split(keysStr, ","));
                    List<String> values = Arrays.asList(StringUtils.split(valuesStr, ","));
                    if (row.getCell(excelIndex) != null && !StringUtils
                            .isBlank(this.getCellValue(row.getCell(excelIndex)))) {
                        String cellValue = this.getCellValue(row.getCell(excelIndex));
                        //记录当前行错误，下列继续循环处理
                        if (!keys.contains(cellValue)) {
                            errorMsg.put(readRowNum, StringUtils.join(errorMsg.get(readRowNum),
                                    String.format("第%s列填入值未在设定本地数据里，请检查！", excelIndex + 1)));
                            thisRowError = true;
                            break;
                        }
                        itemJson.put(colJson.getString(PROPERTY_NAME), values.get(keys.indexOf(cellValue)));
                    }
                }
            }
            //该行数据不验证通过则不加入
            if (!thisRowError) {
                // A row that passed every column is built as JSON and converted by Jackson into
                // the item class. A failed conversion aborts the whole import instead of marking
                // only that row.
                String itemJsonStr = itemJson.toJSONString();
                //json数据转换为object
                ObjectMapper om = new ObjectMapper();
                T itemObject;
                try {
                    itemObject = om.readValue(itemJsonStr, classType);
                    itemObjects.add(itemObject);
                    // The stored index is the 0-based sheet row, the same key used in errorMsg.
                    filterObjectIndex.add(readRowNum);
                } catch (IOException e) {
                    throw new IllegalArgumentException("导入数据转换中发生错误！原因：" + e.getMessage());
                }
            }
            if (thisRowError) {
                hasError = true;
            }
            readRowNum++;
        }
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put(HAS_ERROR, hasError);
        returnMap.put("endNum", readRowNum);
        return returnMap;
    }

    /**
     * 在EXCEL每行单元格内添加上提示信息
     *
     * @param wb
     * @param sheetNum
     * @param errorMsg
     * @return
     */
    private Workbook addErrorMsg(Workbook wb, Integer sheetNum, Map<Integer, String> errorMsg,
            Integer errorCol, String totalError, Integer readEndRow) {
        // Each flagged row gets its message in errorCol. Missing rows and cells are created, and
        // existing cell text is replaced by the message.
        Sheet sheet = wb.getSheetAt(sheetNum);
        Set<Integer> rowNums = errorMsg.keySet();
        //红色标记
        CellStyle red = wb.createCellStyle();
        Font font = wb.createFont();
        font.setColor((short) 10);
        red.setFont(font);
        //每个行号写上错误信息：
        for (Integer rowNum : rowNums) {
            Row row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
            }
            Cell cell = row.getCell(errorCol);
            if (cell == null) {
                cell = row.createCell(errorCol);
            }
            cell.setCellStyle(red);
            String msg = cell.getStringCellValue();
            if (StringUtils.isBlank(msg)) {
                msg = "";
            }
            cell.setCellValue(errorMsg.get(rowNum));
        }
        //远程错误信息的处理方式：
        if (null != readEndRow && StringUtils.isNotBlank(totalError)) {
            Row row = sheet.getRow(readEndRow);
            if (row == null) {
                row = sheet.createRow(readEndRow);
            }
            Cell cell = row.getCell(0);
            if (cell == null) {
                cell = row.createCell(0);
            }
            cell.setCellStyle(red);
            cell.setCellValue(totalError);
        }
        return wb;
    }

    /**
     * The parser is chosen by the original file name: .xlsx uses XSSF and .xls uses HSSF. The
     * check is case-sensitive, so "A.XLSX" is rejected. The stream closes once the workbook is
     * built.
     */
    private Workbook readExcel(MultipartFile file) {
        Workbook wb = null;
        try (InputStream in = file.getInputStream()) {
            String fileName = file.getOriginalFilename();
            Validate.notBlank(fileName, "上传文件文件名为空，请检查！");
            if (StringUtils.endsWith(fileName, ".xlsx")) {
                wb = new XSSFWorkbook(in);
            } else if (StringUtils.endsWith(fileName, ".xls")) {
                wb = new HSSFWorkbook(in);
            } else {
                throw new IllegalArgumentException("上传文件不是Excel文件!");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("解析上传文件发生错误！错误原因：" + e.getMessage());
        }
        return wb;
    }

    /**
     * A failure to close is ignored, since the data has already been read or written.
     */
    private void closeWorkbook(Workbook wb) {
        try {
            wb.close();
        } catch (IOException e) {
            //关闭失败不影响已读取的数据
        }
    }

    /**
     * Collects header texts from the given row until the first missing or blank cell. A header of
     * "Name", "Age" and then a blank cell yields [{"1":"Name"},{"2":"Age"}].
     */
    private JSONArray getExcelHead(MultipartFile file, Integer sheetNum, Integer rowNum) {
        sheetNum = (sheetNum == null) ? 0 : sheetNum;
        rowNum = (rowNum == null) ? 0 : rowNum;
        Validate.notNull(file, "上传文件不能为空！");
        Workbook workbook = readExcel(file);
        Validate.notNull(workbook, "解析EXCEL文件出错！");
        Sheet sheet = workbook.getSheetAt(sheetNum);
        Validate.notNull(sheet, String.format("未在EXCEL页码%s中找到对应表单", sheetNum));
        Row row = sheet.getRow(rowNum);
        Validate.notNull(row, String.format("未在EXCEL文件第%s页中找到对应%s行信息", sheetNum + 1, rowNum + 1));
        //如果此接口使用，则依次校验值不能为空开始，直到校验为空（不处理其他），如果有合并列，则不做范围校验
        JSONArray colArray = new JSONArray();
        String cellValue = "notBlank";
        Integer colNum = 0;
        while (!StringUtils.isBlank(cellValue)) {
            JSONObject item = new JSONObject();
            Cell cell = row.getCell(colNum);
            colNum++;
            if (cell == null || StringUtils.isBlank(this.getCellValue(cell))) {
                cellValue = "";
            } else {
                item.put(String.valueOf(colNum), this.getCellValue(cell));
                colArray.add(item);
            }
        }
        this.closeWorkbook(workbook);
        return colArray;
    }

    /**
     * Properties without index or excelIndex, or with excelIndex -1, are dropped, and the rest are
     * sorted by index. upload, downloadItems and queryDynamicItems all derive their column list
     * here.
     */
    private List<JSONObject> getSortProperties(JSONObject jsonObject, String propertyName, String indexName) {
        JSONArray properties = jsonObject.getJSONArray(propertyName);
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        List<JSONObject> propertySort = propertyList.stream()
                .filter(json -> null != json.getInteger(indexName) && json.getInteger(EXCEL_INDEX) != null
                        && -1 != json.getInteger(EXCEL_INDEX))
                .sorted(Comparator.comparing(json -> json.getInteger(indexName))).collect(Collectors.toList());
        return propertySort;
    }

    /**
     * createWorkBook : （创建EXCEL文件）
     *
     * @param jsonObject
     */
    private HSSFWorkbook createWorkBook(JSONObject jsonObject) {
        // Row 0 holds the item header and row 1 the column titles. Unlike getSortProperties, only
        // index is required here, so a property with excelIndex -1 still gets a template column.
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        //创建HSSFWorkbook
        HSSFWorkbook workbook = new HSSFWorkbook();
        //创建HSSFSheet
        HSSFSheet sheet = workbook.createSheet(item.getPropertyDesc());
        //首行写上明细名称等信息：
        int sheetRowNum = 0;
        //写入第一行明细信息：
        sheet = this.writeHEAD(sheet, sheetRowNum, item);
        sheetRowNum++;

        JSONArray properties = jsonObject.getJSONArray(PROPERTIES);
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        List<JSONObject> propertySort = propertyList.stream()
                .filter(json -> null != json.getInteger(INDEX))
                .sorted(Comparator.comparing(json -> json.getInteger(INDEX))).collect(Collectors.toList());
        //以排序属性的个数决定显示几列
        Integer propertySize = propertySort.size();
        //确定EXCEL文档区域行列范围：先画框：
        sheet = this.initSheet(sheet, workbook, sheetRowNum, sheetRowNum + EXCEL_MAX_ROW + 1, 0, propertySize);

        //第二行写入各列项名：
        HSSFRow secoundRow = sheet.getRow(sheetRowNum);
        for (int colNum = 0; colNum < propertySize; colNum++) {
            JSONObject colJson = propertySort.get(colNum);
            // Titles are written in index order starting at column 0. Local and dict columns get
            // dropdowns of their keys on rows 1 to 21, the same keys that upload later accepts.
            secoundRow.createCell(colNum).setCellValue(colJson.getString(PROPERTY_DESC));
            String dataType = colJson.getString(DATE_TYPE);
            //普通数据类型,或previewDailog:视为顺延一个默认的输入框
            if (dataType.equals(NORMAL)) {
            }
            //判断数据类型：
            if (dataType.equals(LOCAL)) {
                JSONObject kvJson = colJson.getJSONObject(dataType);
                String keysStr = kvJson.getString(KEYS);
                sheet = this
                        .setHSSFValidation(sheet, StringUtils.split(keysStr, ","), sheetRowNum,
                                sheetRowNum + EXCEL_MAX_ROW, colNum, colNum);
            }
            //判断数据类型：
            if (dataType.equals(DICT)) {
                JSONObject dictJson = colJson.getJSONObject(DICT);
                Page<DictEntity> dicts = this.dictService
                        .findByConditions(dictJson.getString(DICT_CODE), null, null, null);
                //校验为空后的数据赋值：
                DictEntity dict = dicts.getContent().get(0);
                List<String> keys = dict.getDictItemEntities().stream()
                        .map(dictItemEntity -> dictItemEntity.getDictKey()).collect(Collectors.toList());
                sheet = this
                        .setHSSFValidation(sheet, keys.stream().toArray(String[]::new), sheetRowNum,
                                sheetRowNum + EXCEL_MAX_ROW, colNum, colNum);
            }
            //判断数据类型：
            if (dataType.equals(SERVICE)) {
            }
            //判断数据类型：
            if (dataType.equals(VIEW)) {
            }
        }
        //配合creatHSSFRow
        sheet = this.setAreaBorder(sheet, workbook, sheetRowNum, sheetRowNum + EXCEL_MAX_ROW, 0,
                propertySize - 1);
        return workbook;
    }

    /**
     * hasNextRow : 判断当前行是否存在可读取的数据
     *
     * @param sheet
     * @param currentRow
     * @param propertySort
     * @param endRow
     * @return
     */
    private Boolean hasNextRow(Sheet sheet, Integer currentRow, List<JSONObject> propertySort,
            Integer endRow) {
        // A row counts as readable when any mapped column holds non-blank text. A missing row, or
        // an index past a non-null endRow, ends the read.
        if (endRow != null) {
            if (currentRow > endRow) {
                return false;
            }
        }
        Row row = sheet.getRow(currentRow);
        if (row == null) {
            return false;
        }
        for (JSONObject colJson : propertySort) {
            Cell cell = row.getCell(colJson.getInteger(EXCEL_INDEX) - 1);
            if (cell != null && StringUtils.isNotBlank(this.getCellValue(cell))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The extension follows the workbook type: .xlsx for XSSF and .xls otherwise. The name is
     * URL-encoded as UTF-8, and Content-Disposition is exposed so that cross-origin browser code
     * can read the file name.
     */
    private void exportExcel(HttpServletResponse resp, Workbook workbook, String fileName) {
        // 文件下载
        try {
            resp.setContentType("application/octet-stream;charset=utf-8");
            resp.setHeader("Content-Disposition",
                    "attachment;filename=" + URLEncoder.encode(fileName + (workbook instanceof XSSFWorkbook ? ".xlsx" : ".xls"), "utf-8"));
            resp.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            ServletOutputStream outputStream = resp.getOutputStream();
            workbook.write(outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * excel下拉框
     *
     * @param sheet:    表单
     * @param textlist: 表单的选项
     * @param firstRow:起始行
     * @param endRow:   结束行
     * @param firstCol: 起始列
     * @param endCol:   结束列
     * @return 设置好的sheet
     */
    private HSSFSheet setHSSFValidation(HSSFSheet sheet, String[] textlist, int firstRow, int endRow,
            int firstCol, int endCol) {
        // 加载下拉列表内容
        DVConstraint constraint = DVConstraint.createExplicitListConstraint(textlist);
        // 设置数据有效性加载在哪个单元格上。
        // 四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        // 数据有效性对象
        HSSFDataValidation data_validation_list = new HSSFDataValidation(regions, constraint);
        // Adds an explicit-list dropdown over the inclusive row and column range given.
        sheet.addValidationData(data_validation_list);
        return sheet;
    }

    /**
     * 创建区域内的行和单元格
     *
     * @param sheet:       表单
     * @param workbook
     * @param firstRow:起始行
     * @param endRow:      结束行
     * @param firstCol:    起始列
     * @param endCol:      结束列
     * @return 设置好的sheet
     */
    private HSSFSheet initSheet(HSSFSheet sheet, HSSFWorkbook workbook, int firstRow, int endRow,
            int firstCol, int endCol) {
        // Bounds are inclusive. The cells must exist before setAreaBorder runs, because that
        // method calls getCell without null checks.
        for (int rowNum = firstRow; rowNum <= endRow; rowNum++) {
            HSSFRow row = sheet.createRow(rowNum);
            for (int colNum = firstCol; colNum <= endCol; colNum++) {
                row.createCell(colNum);
            }
        }
        return sheet;
    }

    /**
     * 设置区域边框
     */
    private HSSFSheet setAreaBorder(HSSFSheet sheet, HSSFWorkbook workbook, int firstRow, int endRow,
            int firstCol, int endCol) {
        // Each cell holds one style, so every edge and corner needs its own combination. The
        // corners are styled last, which replaces the single-edge style they got in the loops.
        HSSFCellStyle styleLeft = workbook.createCellStyle();//表格样式，注意样式不能够重复使用
        HSSFCellStyle styleRight = workbook.createCellStyle();
        HSSFCellStyle styleTop = workbook.createCellStyle();
        HSSFCellStyle styleBottom = workbook.createCellStyle();

        styleLeft.setBorderLeft(BorderStyle.THIN);
        styleRight.setBorderRight(BorderStyle.THIN);
        styleTop.setBorderTop(BorderStyle.THIN);
        styleBottom.setBorderBottom(BorderStyle.THIN);

        HSSFCellStyle styleLeftTop = workbook.createCellStyle();
        styleLeftTop.setBorderLeft(BorderStyle.THIN);
        styleLeftTop.setBorderTop(BorderStyle.THIN);

        HSSFCellStyle styleTopRight = workbook.createCellStyle();
        styleTopRight.setBorderRight(BorderStyle.THIN);
        styleTopRight.setBorderTop(BorderStyle.THIN);

        HSSFCellStyle styleLeftButtom = workbook.createCellStyle();
        styleLeftButtom.setBorderLeft(BorderStyle.THIN);
        styleLeftButtom.setBorderBottom(BorderStyle.THIN);

        HSSFCellStyle styleButtomRight = workbook.createCellStyle();
        styleButtomRight.setBorderRight(BorderStyle.THIN);
        styleButtomRight.setBorderBottom(BorderStyle.THIN);
        //再选中位置设置不同的边框样式
        for (int i = firstRow; i <= endRow; i++) {
            HSSFCell cellLeft = sheet.getRow(i).getCell(firstCol);    //左边线
            cellLeft.setCellStyle(styleLeft);

            HSSFCell cellRight = sheet.getRow(i).getCell(endCol);    //右边线
            cellRight.setCellStyle(styleRight);
        }

        for (int i = firstCol; i <= endCol; i++) {
            HSSFCell cellTop = sheet.getRow(firstRow).getCell(i);    //上边线
            cellTop.setCellStyle(styleTop);

            HSSFCell cellBottom = sheet.getRow(endRow).getCell(i);    //下边线
            cellBottom.setCellStyle(styleBottom);
        }

        HSSFCell cellLeftTop = sheet.getRow(firstRow).getCell(firstCol);    //左上角
        cellLeftTop.setCellStyle(styleLeftTop);

        HSSFCell cellRightTop = sheet.getRow(firstRow).getCell(endCol);    //右上角
        cellRightTop.setCellStyle(styleTopRight);

        HSSFCell cellLeftBottom = sheet.getRow(endRow).getCell(firstCol);    //左下角
        cellLeftBottom.setCellStyle(styleLeftButtom);

        HSSFCell cellRightBottom = sheet.getRow(endRow).getCell(endCol);    //右下角
        cellRightBottom.setCellStyle(styleButtomRight);

        return sheet;
    }

    /**
     * Numeric cells print with no grouping and at most 14 decimals, dropping trailing zeros, so
     * 12.0 gives "12" and 0.5 gives "0.5". Date cells are numeric, so they yield their serial
     * number. Formula, error and blank cells give "".
     */
    private String getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == null) {
            type = CellType.STRING;
        }
        String value = "";
        if (type.equals(CellType.NUMERIC)) {
            //数字格式化，去掉末尾多余的零
            DecimalFormat decimalFormat = new DecimalFormat("0.##############");
            value = decimalFormat.format(cell.getNumericCellValue());
        } else if (type.equals(CellType.STRING)) {
            value = cell.getStringCellValue();
        } else if (type.equals(CellType.BOOLEAN)) {
            value = String.valueOf(cell.getBooleanCellValue());
        } else if (type.equals(CellType.BLANK)) {
        }
        return value;
    }

    /**
     * 校验导入JSON数据是否符合要求
     *
     * @param json
     */
    private void validateJson(JSONObject json) {
        //模板明细ID
        String itemId = json.getString(TEMPLATE_ITEM_ID);
        // Properties without index are skipped. Every remaining one needs a name, a type from
        // DATA_TYPES and a nullable flag. The iframe type is accepted here, but
        // readObjectFromExcel has no branch for it, so such columns only get the required check.
        Validate.notBlank(itemId, "模版明细ID不能为空！");
        Boolean isPreview = json.getBoolean(IS_PREVIEW);
        //是预览,预览弹出异常，不是预览，则导入成功后，导入明细表中插入一条数据。
        Validate.notNull(isPreview, "JSON中缺失参数：isPreview，请检查！");
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        Validate.notNull(item, "未找到该模版明细！");
        JSONArray properties = json.getJSONArray(PROPERTIES);
        Validate.isTrue(properties != null && !CollectionUtils.isEmpty(properties), "传入属性集不能为空！");
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        Validate.notEmpty(propertyList, "传入属性集转换后不能为空");
        //属性集
        List<JSONObject> propertySort = propertyList.stream()
                .filter(property -> null != property.getInteger(INDEX))
                .sorted(Comparator.comparing(property -> property.getInteger(INDEX))).collect(Collectors.toList());
        Validate.notEmpty(propertySort, "传入属性集中必须填入排序值");
        for (JSONObject colJson : propertySort) {
            //每个属性都必须有明细排序：
            Integer index = colJson.getInteger(INDEX);
            Validate.notNull(index, "未获取到明细排序！");
            String propertyName = colJson.getString(PROPERTY_NAME);
            Validate.notBlank(propertyName, String.format("第%s属性未获取到属性名", index));
            String dataType = colJson.getString(DATE_TYPE);
            Validate.isTrue(StringUtils.isNotEmpty(dataType) && DATA_TYPES.contains(dataType),
                    String.format("属性%s数据类型错误，请检查", colJson.get(PROPERTY_NAME)));
            Boolean nullable = colJson.getBoolean(NULLABLE);
            Validate.isTrue(nullable != null, String.format("第%s属性未获取到是否必填", index));
            //导入JSON属性集，校验类型的正确性
            if (dataType.equals(NORMAL)) {
                //普通数据类型必须标注类型
                String propertyClassName = colJson.getString(PROPERTY_CLASS_NAME);
                Validate.notBlank(propertyClassName, String.format("一般属性字段%s中未标注类型！", colJson.getString(PROPERTY_NAME)));
            }
            if (dataType.equals(VIEW)) {
                JSONObject viewJson = colJson.getJSONObject(dataType);
                Boolean isMany = viewJson.getBoolean(IS_MANY);
                Validate.notNull(isMany, "%s列该数据视图缺少isMany属性");
                String viewPropertyName = viewJson.getString(PROPERTY_NAME);
                Validate.notBlank(viewPropertyName, String.format("第%s列中未标注数据视图选中属性名！", index));
            }
            //判断数据类型：
            if (dataType.equals(DICT)) {
                JSONObject dictJson = colJson.getJSONObject(dataType);
                Validate.notNull(dictJson, "所设定的字典类不能为空！");
                Validate.notBlank(dictJson.getString(DICT_CODE), "所设定的字典编码不能为空");
                Page<DictEntity> dicts = this.dictService
                        .findByConditions(dictJson.getString(DICT_CODE), null, null, null);
                Validate.notNull(dicts, "所查询的字典不能为空！");
                // Exactly one dictionary must match the code, and it must have keys. The later
                // lookups rely on this when they take the first page element and match keys.
                Validate.isTrue(dicts.getTotalElements() == 1, "根据编码查询出的字典不唯一，请检查！");
                //校验为空后的数据赋值：
                DictEntity dict = dicts.getContent().get(0);
                List<String> keys = dict.getDictItemEntities().stream()
                        .map(dictItemEntity -> dictItemEntity.getDictKey()).collect(Collectors.toList());
                Validate.notEmpty(keys, "查询出字典KEY不能为空，请检查！");
            }
            //判断数据类型：
            if (dataType.equals(SERVICE)) {
            }
            //判断数据类型：
            if (dataType.equals(LOCAL)) {
                JSONObject kvJson = colJson.getJSONObject(dataType);
                String keysStr = kvJson.getString(KEYS);
                String valuesStr = kvJson.getString(VALUES);
                Validate.notNull(keysStr, "属性设定的key不能为空！");
                Validate.notNull(valuesStr, "属性设定的values不能为空！");
                List<String> keys = Arrays.asList(StringUtils.split(keysStr, ","));
                List<String> values = Arrays.asList(StringUtils.split(valuesStr, ","));
                // Keys and values are compared after splitting on commas, so "1,2" with "A" fails.
                // Empty entries between commas are dropped by the split.
                Validate.isTrue(keys.size() == values.size(), "传入本地数据键值对不匹配!");
            }
        }
    }

    /**
     * writeHEAD : 写入首行明细信息
     *
     * @param sheet
     * @param rowNum
     * @param item
     * @return
     */
    private HSSFSheet writeHEAD(HSSFSheet sheet, Integer rowNum, TemplateItemEntity item) {
        // Labels sit in columns 0, 2 and 4 and their values in 1, 3 and 5. The time is the default
        // Date text of when the file was built.
        HSSFRow headRow = sheet.createRow(rowNum);
        headRow.createCell(0).setCellValue("明细名称：");
        headRow.createCell(1).setCellValue(item.getPropertyName());
        headRow.createCell(2).setCellValue("明细描述：");
        headRow.createCell(3).setCellValue(item.getPropertyDesc());
        headRow.createCell(4).setCellValue("时间：");
        headRow.createCell(5).setCellValue(new Date().toString());
        return sheet;
    }

    /**
     * downloadStaticItems : (调用SQL工具类，注意一样SQL执行错误情况)
     *
     * @param jsonObject
     */
    private HSSFWorkbook downloadStaticItems(JSONObject jsonObject) {
        // Each {:name} placeholder in the view's SQL becomes its value, escaped and wrapped in
        // single quotes. With name pid and value a'b, "{:pid}" becomes 'a''b'. A null value
        // becomes the text 'null'.
        HSSFWorkbook workbook = new HSSFWorkbook();//创建HSSFWorkbook
        String dataViewId = jsonObject.getString(DATA_VIEW_ID);
        DataViewEntity dataView = this.dataViewService.findDetailsById(dataViewId);
        Validate.notNull(dataView, "未找到所设定的数据视图，请检查！");
        String dataSourceCode = jsonObject.getString(DATA_SOURCE_CODE);
        String nativeSql = dataView.getSourceSql();
        //将sql替换成传入的值
        JSONArray paramsArray = jsonObject.getJSONArray(PARAMS);
        if (!CollectionUtils.isEmpty(paramsArray)) {
            List<JSONObject> paramsList = paramsArray.toJavaList(JSONObject.class);
            for (JSONObject paramJson : paramsList) {
                String paramName = paramJson.getString(NAME);
                String paramValue = paramJson.getString(VALUE);
                String replaceParamName = String.format("{:%s}", paramName);
                String replaceParamValue = String.format("'%s'", this.escapeSqlValue(paramValue));
                nativeSql = nativeSql.replace(replaceParamName, replaceParamValue);
            }
        }
        if (StringUtils.isBlank(dataSourceCode)) {
            // Each result row is serialized to JSON and read back as a list of strings, one cell
            // per element, starting at row 0 with no title row.
            List<?> result = tableOperateRepositoryCustom.executeQuerySql(nativeSql);
            HSSFSheet sheet = workbook.createSheet();
            int rowIndex = 0;
            for (Object obj : result) {
                HSSFRow row = sheet.createRow(rowIndex);
                String objJsonStr = JSONObject.toJSONString(obj);
                List<String> jsonArray = JSONObject.parseArray(objJsonStr, String.class);
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        row.createCell(i).setCellValue(jsonArray.get(i));
                    }
                }
                rowIndex++;
            }
        } else {
            // 动态数据源查询
            SessionFactory sessionFactory = dynamicDataSourceManager
                    .getCurrentSessionFactory(dataSourceCode);
            Validate.notNull(sessionFactory, "未找到该数据源！");
            //获取到dataSource:
            DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
            HSSFSheet sheet = workbook.createSheet();
            //动态执行sql语句:
            try (Connection connection = dataSource.getConnection()) {
                try (Statement statement = connection.createStatement()) {
                    try (ResultSet result = statement.executeQuery(nativeSql)) {
                        int rowIndex = 0;
                        while (result.next()) {
                            HSSFRow row = sheet.createRow(rowIndex);
                            int columnCount = result.getMetaData().getColumnCount();
                            for (int i = 1; i <= columnCount; i++) {
                                Object value = result.getObject(i);
                                row.createCell(i - 1).setCellValue(value == null ? null : String.valueOf(value));
                            }
                            rowIndex++;
                        }
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException("SQL执行异常，请检查!详情：" + e.getMessage());
            }
        }
        return workbook;
    }

    /**
     * downloadDynamicItems : ( 根据明细ID、父级ID进行查询数据库,需要传入parrentId)
     *
     * @param jsonObject
     * @param sheet
     * @param propertySort
     */
    private void downloadDynamicItems(JSONObject jsonObject, HSSFSheet sheet,
            List<JSONObject> propertySort) {
        // Data starts at row 2, below the header and the title row. Rows 2 to 22 already exist
        // from the template; later rows are created with one cell per returned column.
        List<?> result = queryDynamicItems(jsonObject);
        Integer rowNum = 2;
        for (Object resultRow : result) {
            //list数据转json
            String strJson = JSONObject.toJSONString(resultRow);
            //json转list字符串
            List<String> strList = JSONObject.parseArray(strJson, String.class);
            //获取当前行
            HSSFRow row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
                for (int i = 0; i < strList.size(); i++) {
                    row.createCell(i);
                }
            }
            //循环json数据，对应sheet中
            Integer colNum = 0;
            //循环增加数据值展示：
            while (colNum < strList.size()) {
                // The query selects exactly the getSortProperties columns in the same order, so
                // each returned value lines up with the property at the same position.
                JSONObject colJson = propertySort.get(colNum);
                String dataType = colJson.getString(DATE_TYPE);
                //普通数据类型,或previewDailog:视为顺延一个默认的输入框
                if (dataType.equals(NORMAL)) {
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                if (dataType.equals(VIEW)) {
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                //判断数据类型：
                if (dataType.equals(DICT)) {
                    JSONObject dictJson = colJson.getJSONObject(DICT);
                    Page<DictEntity> dicts = this.dictService
                            .findByConditions(dictJson.getString(DICT_CODE), null, null, null);
                    //校验为空后的数据赋值：
                    DictEntity dict = dicts.getContent().get(0);
                    List<String> keys = dict.getDictItemEntities().stream()
                            .map(dictItemEntity -> dictItemEntity.getDictKey())
                            .collect(Collectors.toList());
                    List<String> values = dict.getDictItemEntities().stream()
                            .map(dictItemEntity -> dictItemEntity.getDictValue())
                            .collect(Collectors.toList());
                    // Stored dictionary and local values are mapped back to their keys, so the
                    // file can be uploaded again; for example, stored "B" with keys "1,2" and
                    // values "A,B" writes "2". A value with no match is written as stored.
                    if (values.contains(strList.get(colNum))) {
                        String key = keys.get(values.indexOf(strList.get(colNum)));
                        row.getCell(colNum).setCellValue(key);
                    } else {
                        //存在直接记录值的可能性：
                        row.getCell(colNum).setCellValue(strList.get(colNum));
                    }
                }
                //判断数据类型：
                if (dataType.equals(SERVICE)) {
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                //判断数据类型：
                if (dataType.equals(LOCAL)) {
                    JSONObject kvJson = colJson.getJSONObject(dataType);
                    String keysStr = kvJson.getString(KEYS);
                    String valuesStr = kvJson.getString(VALUES);
                    List<String> keys = Arrays.asList(StringUtils.split(keysStr, ","));
                    List<String> values = Arrays.asList(StringUtils.split(valuesStr, ","));
                    if (values.contains(strList.get(colNum))) {
                        String key = keys.get(values.indexOf(strList.get(colNum)));
                        row.getCell(colNum).setCellValue(key);
                    } else {
                        //存在直接记录值的可能性：
                        row.getCell(colNum).setCellValue(strList.get(colNum));
                    }
                }
                colNum++;
            }
            rowNum++;
        }
    }

    /**
     * queryDynamicItems : (  )
     * 根据明细ID、父级ID进行查询数据库,需要传入parrentId
     *
     * @param jsonObject
     * @return
     */
    private List<?> queryDynamicItems(JSONObject jsonObject) {
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        String parentId = jsonObject.getString(PARRENT_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);

        // A static item filters on the one relation whose class matches the item's parent class. A
        // dynamic item filters on the parent table name plus "_id", for example order_id. Any
        // other type returns null.
        if (item.getType().equals(STATIC)) {
            String dataViewId = jsonObject.getString(DATA_VIEW_ID);
            DataViewEntity dataView = dataViewService.findDetailsById(dataViewId);
            Validate.notNull(dataView, "未找到所设定的数据视图，请检查！");
            String tableName = item.getTableName();
            //父级表ID:通过父级表的className来判断来自哪张表
            List<TemplateRelationEntity> relation = item.getRelations().stream()
                    .filter(relationEntity -> item.getParentClassName()
                            .equals(relationEntity.getPropertyClassName()))
                    .collect(Collectors.toList());
            Validate.isTrue(relation != null && relation.size() == 1,
                    "该静态模型明细属性缺失上层关联，请检查！");
            //属性集
            List<JSONObject> propertySort = this.getSortProperties(jsonObject, PROPERTIES, INDEX);
            List<String> propertyDbName = propertySort.stream()
                    .map(json -> this.quoteIdentifier(json.getString(PROPERTY_DB_NAME))).collect(Collectors.toList());
            // Column names are quoted through quoteIdentifier and the parent id is escaped into a
            // quoted literal.
            String nativeQuerySql = String
                    .format("SELECT %s FROM `%s` WHERE %s = '%s'",
                            StringUtils.join(propertyDbName, ","), tableName,
                            relation.get(0).getPropertyDbName(), this.escapeSqlValue(parentId));
            return tableOperateRepositoryCustom.executeQuerySql(nativeQuerySql);
        } else if (item.getType().equals(DYNAMIC)) {
            //获取到表名
            String tableName = item.getTableName();
            //获取到上层表名
            String parrentTableName = String.format("%s_id", item.getParentTableName());
            //获取到属性集合
            List<JSONObject> propertySort = this.getSortProperties(jsonObject, PROPERTIES, INDEX);
            List<String> propertyDbName = propertySort.stream()
                    .map(json -> this.quoteIdentifier(json.getString(PROPERTY_DB_NAME))).collect(Collectors.toList());
            //管理与父级ID查询本条明细表单下的JSONField数据，动态明细可能多个记录返回
            String nativeQuerySql = String
                    .format("SELECT %s FROM `%s` WHERE %s = '%s'",
                            StringUtils.join(propertyDbName, ","), tableName, parrentTableName,
                            this.escapeSqlValue(parentId));
            return tableOperateRepositoryCustom.executeQuerySql(nativeQuerySql);
        }
        return null;
    }

    /**
     * 转义拼入SQL字符串常量中的反斜杠和单引号
     *
     * @param value
     * @return
     */
    private String escapeSqlValue(String value) {
        // Backslashes are doubled and single quotes are doubled: O'Brien becomes O''Brien and a\b
        // becomes a\\b. A null value stays null.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    /**
     * 将列名作为标识符用反引号包裹，并转义其中的反引号
     *
     * @param name
     * @return
     */
    private String quoteIdentifier(String name) {
        // Embedded backticks are doubled, so a`b becomes `a``b`. A null name yields `null`.
        return "`" + StringUtils.replace(name, "`", "``") + "`";
    }
    
    
    /**
     * addSeviceMethodError : 将服务源返回的错误信息按行号合并到已有错误信息中
     *
     * @param exist
     * @param errors
     * @param indexes
     * @return
     */
    private Map<Integer, String> addSeviceMethodError(Map<Integer, String> exist, List<String> errors, List<Integer> indexes) {
        // Errors and indexes are read pairwise by position, so the service returns them the same
        // length. When either list is empty the map is returned unchanged, and in every case the
        // same map instance is returned.
        if(!CollectionUtils.isEmpty(indexes) && !CollectionUtils.isEmpty(errors)) {
            for (int i = 0; i < indexes.size(); i++) {
                exist.put(indexes.get(i), errors.get(i));
            }
            return exist;
        }else {
            return exist;
        }
    }
}
