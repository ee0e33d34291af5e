/*
 * Imports and exports the detail rows of a form template item as Excel files. upload validates the
 * column-description JSON and reads the sheet row by row into objects of the item's entity class.
 * It can pass those objects to a named service method for further checks. On errors it streams the
 * workbook back with messages in an extra column; otherwise it stores the file and records the
 * import. downloadItems builds an .xls template with titles, dropdowns and borders, then fills it
 * from an item query or replaces it with the raw result of a data view's SQL. uploadExample reads
 * one header row and stores the file as the item's Excel template.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.kuiper.entity.InstanceItemImportEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.starter.common.excel.ExcelImportVo;
import com.torvevio.platform.kuiper.starter.repository.InstanceItemImportRepository;
import com.torvevio.platform.kuiper.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.kuiper.starter.service.InstanceItemImportService;
import com.torvevio.platform.kuiper.starter.service.TemplateGroupService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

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
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service("InstanceItemImportServiceImpl")
@SuppressWarnings("unused")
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
    private TableOperateRepositoryCustom tableOperateRepositoryCustom;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;
    @Autowired
    private FileUpdateService fileUpdateService;
    @Autowired
    private TemplateItemExcelService templateItemExcelService;
    @Autowired
    private ServicableMethodService servicableMethodService;
    /**
     * Service bean of this same interface type; upload saves the import record through it instead
     * of calling save on this directly.
     */
    @Autowired
    private InstanceItemImportService instanceItemImportService;
    @Autowired
    private UserService userService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private PlatformContext platformContext;
    /**
     * Used only for native queries on the default data source, when no dataSourceCode is given.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Number of input rows below the title row that the generated template prepares with cells,
     * dropdowns and borders.
     */
    private final static Integer EXCEL_MAX_ROW = 20;
    /**
     * 定义数据类型
     */
    private static final List<String> DATA_TYPES = Arrays.asList("normal", "view", "service", "local", "dict", "iframe");
    /**
     * 定义数字类型
     */
    private static final List<String> NUMBERIC = Arrays.asList("java.math.BigDecimal", "java.lang.Integer", "java.lang.Long", "java.lang.Double",
            "java.lang.Short", "java.lang.Float", "java.lang.Byte");

    /**
     * JSON解析关键参数
     */
    private static final String INDEX = "index";
    /**
     * 1-based Excel column of a property. getSortProperties drops entries where it is missing or
     * -1, and the readers subtract one to get POI's 0-based column.
     */
    private static final String EXCEL_INDEX = "excelIndex";
    private static final String LIST = "list";
    private static final String FILE_PATH = "filePath";
    private static final String FILE_NAME = "fileName";
    private static final String TEMPLATE_ITEM_ID = "templateItemId";
    private static final String IS_PREVIEW = "isPreview";
    /**
     * JSON key holding a property's data type, which must be one of DATA_TYPES.
     */
    private static final String DATE_TYPE = "datatype";
    private static final String PROPERTIES = "properties";
    private static final String PROPERTY_DB_NAME = "propertyDbName";
    private static final String PROPERTY_DESC = "propertyDesc";
    private static final String PROPERTY_CLASS_NAME = "propertyClassName";
    /**
     * When this flag is not true, a blank cell in that column is a row error.
     */
    private static final String NULLABLE = "nullable";
    private static final String PARAMS = "params";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String DICT = "dict";
    private static final String NORMAL = "normal";
    private static final String SERVICE = "service";
    private static final String LOCAL = "local";
    private static final String VIEW = "view";
    private static final String IS_MANY = "isMany";
    private static final String DICT_CODE = "dictCode";
    private static final String DATA_VIEW_CODE = "dataViewCode";
    /**
     * Key of the parent record id that queryDynamicItems uses to select the child rows.
     */
    private static final String PARRENT_ID = "parrentId";
    private static final String STATIC = "static";
    private static final String DYNAMIC = "dynamic";
    /**
     * Comma-separated keys and values of a local list; the nth key maps to the nth value.
     */
    private static final String KEYS = "keys";
    private static final String VALUES = "values";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String DATA_SOURCE_CODE = "dataSourceCode";
    private static final String METHOD_NAME = "methodName";
    private static final String CONTENT = "content";
    private static final String IMPORT_NUM = "importNum";
    private static final String HAS_ERROR = "hasError";

    @Override
    @Transactional
    public InstanceItemImportEntity save(InstanceItemImportEntity itemImport) {
        Validate.notNull(itemImport, "明细导入记录不能为空");
        Validate.notBlank(itemImport.getTemplateItemId(), "导入明细模版ID不能为空");
        Validate.notNull(itemImport.getOperator(), "导入明细操作者不能为空");
        // Import date and project name are always set here, overwriting whatever the caller put
        // in.
        itemImport.setImportDate(new Date());
        itemImport.setProjectName(platformContext.getAppName());
        return this.instanceItemImportRepository.save(itemImport);
    }

    @Override
    public Page<InstanceItemImportEntity> queryPage(String templateItemId, Pageable pageable) {
        Map<String, Object> conditions = new HashMap<>();
        Validate.notBlank(templateItemId, "查询参数明细模版ID不能为空！");
        conditions.put(TEMPLATE_ITEM_ID, templateItemId);
        // Without paging, the first page of 50 records is returned.
        if (pageable == null) {
            pageable = PageRequest.of(0,50);
        }
        return this.instanceItemImportRepository.queryPage(pageable, conditions);
    }

    @Override
    public JSONObject uploadExample(String templateItemId, MultipartFile file, Integer sheetNum, Integer rowNum, Principal opUser) {
        Validate.notBlank(templateItemId, "明细模版ID不能为空！");
        TemplateItemEntity templateItem = templateItemService.findDetailsById(templateItemId);
        Validate.notNull(templateItem, "明细模版ID不能为空!");
        Validate.notNull(rowNum,"设定行首排数不能为空！");
        Validate.notNull(file, "上传文件不能为空！");
        Validate.notNull(opUser, "操作者不能为空！");
        // The caller passes 1-based sheet and row numbers. For example, sheetNum 1 and rowNum 2
        // read the first sheet's second row, indexes 0 and 1. A missing sheetNum means the first
        // sheet.
        sheetNum = sheetNum==null?0:sheetNum-1;
        rowNum = rowNum==null?0:rowNum-1;
        JSONObject result = new JSONObject();

        //读取excel表头
        JSONArray colArray = getExcelHead(file,sheetNum,rowNum);
        // LIST holds the header cells as objects keyed by 1-based column number, built by
        // getExcelHead.
        result.put(LIST,colArray);

        //上传文件
        List<OrdinaryFileVo> ordinaryFiles = fileUpdateService.fileUpload("excelTemplate", opUser.getName(),
                null, new MultipartFile[]{file});
        // Only the first stored file is used; an empty result from the upload service aborts the
        // call.
        Validate.notEmpty(ordinaryFiles,"保存文件操作失败！");
        OrdinaryFileVo ordinaryFile = ordinaryFiles.get(0);
        result.put(FILE_NAME,ordinaryFile.getFileName());
        result.put(FILE_PATH,ordinaryFile.getRelativeLocal());
        //保存excel模版数据
        TemplateItemExcelEntity excelEntity = new TemplateItemExcelEntity();
        excelEntity.setFileName(ordinaryFile.getFileName());
        excelEntity.setOriginalFileName(ordinaryFile.getOriginalFileName());
        excelEntity.setFilePath(ordinaryFile.getRelativeLocal());
        excelEntity.setCreateDate(new Date());
        excelEntity.setTemplateItemId(templateItemId);

        //获取父级模版或父级分组模版信息
        TemplateItemEntity parentItemEntity = templateItemService.findParentById(templateItemId);
        Validate.notNull(parentItemEntity,"未根据ID查询到明细模板信息，请检查！");
        // The item must hang either under a template or under a group; otherwise no Excel template
        // record is made.
        Validate.isTrue(parentItemEntity.getParentGroup() != null || parentItemEntity.getParentTemplate() != null, "未查询到该模板的父级模板或父级分组模板！");
        excelEntity.setItemPropertyName(templateItem.getPropertyName());
        // When the item sits directly under a template, that template's id is recorded. Otherwise
        // the item is in a group, so the group id and property name are recorded and the template
        // id comes from the group's parent template.
        if(templateItem.getParentTemplate() != null){
            excelEntity.setTemplateId(templateItem.getParentTemplate().getId());
        }else{
            String groupId = templateItem.getParentGroup().getId();
            excelEntity.setTemplateGroupId(groupId);
            TemplateGroupEntity parentGroup = templateGroupService.findParentById(groupId);
            Validate.notNull(parentGroup,"未找到该模板的父级分组表单信息！");
            excelEntity.setGroupPropertyName(parentGroup.getPropertyName());
            TemplateEntity parent = parentGroup.getParentTemplate();
            Validate.notNull(parent,"未找到模板父级分组表单的关联主表单信息！");
            excelEntity.setTemplateId(parent.getId());
        }

        // The record is saved only after all parent lookups succeed, so a failed lookup leaves no
        // template record.
        templateItemExcelService.save(excelEntity);
        return result;
    }

    @Override
    public JSONObject upload(JSONObject jsonObject, HttpServletRequest request, HttpServletResponse response, MultipartFile file, Integer sheetNum,
                             Integer startRow, Integer endRow, Principal opUser, String instanceId, String paramsJson) {
        JSONObject allResult = new JSONObject();
        // Validation also loads the template item and resolves every dict code, so malformed
        // column settings fail before the file is opened.
        validateJson(jsonObject);
        Boolean isPreview = jsonObject.getBoolean(IS_PREVIEW);
        // Collects row errors and, later, service errors. It decides between returning an
        // annotated workbook and persisting the import.
        Boolean hasError = false;

        //初始化设定值
        sheetNum = sheetNum==null?0:sheetNum-1;
        // startRow is the 1-based first data row, so 2 becomes index 1. A missing startRow also
        // yields index 1, leaving row 0 for the header.
        startRow = startRow==null?1:startRow-1;
        // endRow is cleared, so reading is bounded only by the first row whose mapped columns are
        // all blank.
        endRow = null;

        //读取excel
        Workbook wb = readExcel(file);
        Validate.notNull(wb,"解析EXCEL文件为空！");
        Sheet sheet = wb.getSheetAt(sheetNum);
        Validate.notNull(sheet,String.format("解析EXCEL第%s页 SHEET为空！",sheetNum+1));

        //对明细属性进行排序
        List<JSONObject> propertySort = getSortProperties(jsonObject,PROPERTIES,INDEX);

        //获取这一表单明细
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        Validate.notNull(item,"未查询根据表单明细ID查询到明细信息！");

        //获取该明细对应对象
        String itemClassName = item.getPropertyClassName();
        Validate.notBlank(itemClassName,"未获取到明细实体类名信息！");
        Class<?> itemClass;
        try{
            // The item's entity class is loaded by name so Jackson can bind each row's JSON to it;
            // an unknown name aborts the upload.
            itemClass = Class.forName(itemClassName);
        }catch(ClassNotFoundException e){
            throw new IllegalArgumentException("未查询到该明细实体,或实体反射错误！错误信息："+e.getMessage());
        }

        //读取表单过程
        Map<Integer,String> errorMaps = new HashMap<>();
        List<Object> itemObjects = new ArrayList<>();
        List<Integer> filterObjectIndex = new ArrayList<>();

        //返回的结果信息
        Map<String,Object> returnParams = readObjectFromExcel(itemObjects,sheet,itemClass,propertySort,startRow,endRow,errorMaps,hasError,filterObjectIndex);
        // hasError is a Boolean passed by value, so the parsing result comes back through the
        // returned map. endNum is the first row not read.
        hasError = (Boolean)returnParams.get(HAS_ERROR);
        Integer readEndNum = (Integer) returnParams.get("endNum");
        String totalError = "";
        //执行设定的服务源
        String methodName = jsonObject.getString(METHOD_NAME);
        // The service step runs only when a method name is set and at least one row parsed. With
        // no parsed rows the service is not called, even when rows had errors.
        if(StringUtils.isNotBlank(methodName) && !CollectionUtils.isEmpty(itemObjects)){
            ServicableMethodInfo servicableMethod = this.servicableMethodService.findDetailsByName(methodName);
            if(null != servicableMethod){
                // The service receives the objects, their sheet rows as indexes, and optional
                // instanceId and paramsJson, all as invoke parameters.
                InvokeParams invokeParams = new InvokeParams();

                //设定执行服务源
                invokeParams.putInvokeParam("serviceName", methodName);

                //设定其他参数
                Map<String, Object> objectMap = new HashMap<>();

                //设定数据对象集合
                invokeParams.putInvokeParam("objects", itemObjects);

                //设定数据索引
                objectMap.put("indexes", filterObjectIndex);

                if(StringUtils.isNotBlank(instanceId)){
                    objectMap.put("instanceId", instanceId);
                }

                if(StringUtils.isNotBlank(paramsJson)){
                    objectMap.put("paramsJson", paramsJson);
                }

                //全部设定参数
                invokeParams.putInvokeParams(objectMap);

                //继续调用执行服务源
                Object result;
                try {
                    // Invocation failures become IllegalArgumentException and end the upload
                    // before any workbook is written or file stored.
                    result = servicableMethodService.invoke(methodName, invokeParams);
                } catch (InvokeProxyException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }

                //调整返回数据
                Validate.notNull(result,"EXCEL导入执行设定服务源后，返回数据不能为空！");
                // The service must return an ExcelImportVo. Its objects replace the parsed list,
                // and its messages with their row indexes join the row errors.
                ExcelImportVo importVo = (ExcelImportVo)result;

                //读取返回数据
                itemObjects = importVo.getObjects();
                List<String> errors = importVo.getErrorMsgs();
                List<Integer> errorIndexes = importVo.getErrorIndexs();
                // totalError is a message for the whole import; addErrorMsg writes it just below
                // the last row read.
                totalError = importVo.getTotalError();

                // A service message for a row replaces any parse message already recorded for that
                // row.
                errorMaps = addSeviceMethodError(errorMaps,errors,errorIndexes);

                //若错误结果为空，则沿用上一次结果
                if(!CollectionUtils.isEmpty(errors) || StringUtils.isNotBlank(totalError)){
                    hasError = true;
                }
            }
        }
        // content and importNum reflect the service's object list when a service ran, otherwise
        // the parsed rows.
        allResult.put(CONTENT,itemObjects);
        allResult.put(IMPORT_NUM,itemObjects.size());
        //获取错误col
        if(Boolean.TRUE.equals(hasError)){
            allResult.put(HAS_ERROR,true);
            // The header is taken as the row just above the first data row. For example, startRow
            // index 1 gives header row 0, and index 0 is clamped to 0.
            Integer headRowNum = (startRow-1)<0?0:(startRow-1);
            // Messages go in the first empty column of the header row, right after the titles.
            Integer errorCol = getErrorCol(sheet,headRowNum);
            // The annotated workbook is streamed into the response as a download named after the
            // item description, keeping the uploaded format.
            wb = addErrorMsg(wb,sheetNum,errorMaps,errorCol,totalError,readEndNum);

            //导出excel
            exportExcel(response,wb,item.getPropertyDesc());
        }
        // Closed on every path that gets here, after any export has finished writing the workbook.
        closeWorkbook(wb);

        // 若为预览，或含有错误，只返回数据集及错误提示excel，不返回文件数据
        if(!Boolean.TRUE.equals(isPreview) && !Boolean.TRUE.equals(hasError)){
            //保存上传文件至数据库
            MultipartFile[] files = {file};
            // Reached only by a non-preview upload with no error. The uploaded file is stored, and
            // its names, path and id go into the import record.
            List<OrdinaryFileVo> saveFiles = fileUpdateService.fileUpload("", opUser.getName(), null, files);
            Validate.notEmpty(saveFiles,"上传文件保存失败！");
            OrdinaryFileVo ordinaryFile = saveFiles.get(0);

            //要放进InstanceItemImport表中的对象
            InstanceItemImportEntity itemImport  = new InstanceItemImportEntity();
            String operator = opUser.getName();
            Validate.notBlank(operator,"上传需要传入操作者account");
            // The principal's name is used as the account to look up the user; the stored operator
            // is the account of the user found.
            UserVo userVo = userService.findByAccount(operator);
            Validate.notNull(userVo, "未查询到用户信息！");
            itemImport.setTemplateItemId(itemId);
            itemImport.setOperator(userVo.getAccount());
            itemImport.setImportDate(new Date());
            itemImport.setImportNum(itemObjects.size());
            itemImport.setOriginalExcelName(ordinaryFile.getOriginalFileName());
            itemImport.setExcelName(ordinaryFile.getFileName());
            itemImport.setUploadPath(ordinaryFile.getRelativeLocal());
            itemImport.setOrdinaryFileId(ordinaryFile.getId());
            // Goes through the injected bean rather than this, so the call passes through Spring's
            // proxy where save's @Transactional applies; a direct self-call would bypass it.
            this.instanceItemImportService.save(itemImport);
            // hasError false is set only here, so a preview without errors returns no hasError
            // entry at all.
            allResult.put(HAS_ERROR,false);
        }

        return allResult;
    }

    /**
     * 获取错误col
     * @param sheet 页签
     * @param rowNum 读取信息行
     * @return 错误列
     */
    private Integer getErrorCol(Sheet sheet,Integer rowNum){
        Validate.notNull(sheet,"表单不能为空！");
        Validate.notNull(rowNum,"读入信息行数不能为空");
        Validate.isTrue(rowNum>=0,"读入行数必须大于0");
        Integer errorCol = 0;
        Boolean hasData = true;
        Row row = sheet.getRow(rowNum);
        // With no header row, messages go in column 0.
        if(row == null){
            return errorCol;
        }else{
            // Scans from column 0 until a missing or blank cell. Example: titles in columns 0 to 2
            // and a blank column 3 leave errorCol at 4 after the loop, and the decrement below
            // returns 3.
            while(Boolean.TRUE.equals(hasData)){
                Cell cell = row.getCell(errorCol);
                if(cell == null){
                    hasData = false;
                }else{
                    String value = getCellValue(cell);
                    if(StringUtils.isBlank(value)){
                        hasData = false;
                    }
                }
                errorCol++;
            }
            return --errorCol;
        }
    }

    @Override
    public void downloadItems(JSONObject jsonObject,HttpServletResponse response) {
        this.validateJson(jsonObject);
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = this.templateItemService.findDetailsById(itemId);
        List<JSONObject> propertySort = this.getSortProperties(jsonObject,PROPERTIES,INDEX);
        // The template workbook is always built first. A static item then replaces it with the raw
        // query workbook, while a dynamic item fills its sheet from row 2.
        HSSFWorkbook workbook = this.createWorkBook(jsonObject);
        HSSFSheet sheet = workbook.getSheetAt(0);
        // Types other than static and dynamic export the empty template.
        if(item.getType().equals(STATIC)){
            workbook = this.downloadStaticItems(jsonObject);
        }else if(item.getType().equals(DYNAMIC)){
            this.downloadDynamicItems(jsonObject,sheet,propertySort);
        }
        this.exportExcel(response,workbook,item.getPropertyDesc());
    }

    /**
     * 读取excel表单数据
     * @param itemObjects
     *           表单数据容器
     * @param sheet
     *           表单
     * @param classType
     *           表单类
     * @param sortedProperties
     *           排序后的表单明细属性
     * @param startRow
     *           读取实体数据起始行
     * @param endRow
     *           读取结束的行
     * @param errorMsg
     *           错误提示集合
     * @param hasError
     *           是否发生过错误
     * @param filterObjectIndex
     *           成功转换的数据对应行
     * @return 包含是否发生错误(hasError)及读取结束行(endNum)的结果
     */
    private<T> Map<String, Object> readObjectFromExcel(List<Object> itemObjects, Sheet sheet, Class<T> classType,
                                                       List<JSONObject> sortedProperties, Integer startRow, Integer endRow, Map<Integer,String> errorMsg,
                                                       Boolean hasError, List<Integer> filterObjectIndex){

        // The first row must already hold data in a mapped column; otherwise nothing is read and
        // endNum equals startRow.
        Boolean hasNextRow = hasNextRow(sheet,startRow,sortedProperties,endRow);
        Integer readRowNum = startRow;
        while(Boolean.TRUE.equals(hasNextRow)){
            Boolean thisRowError = false;
            Row row = sheet.getRow(readRowNum);
            // The next row is checked before this one is processed, so the loop stops after the
            // last row that has a value in any mapped column.
            hasNextRow = hasNextRow(sheet,readRowNum+1,sortedProperties,endRow);
            JSONObject itemJson = new JSONObject();
            // Columns follow index order. excelIndex is 1-based in the JSON, so excelIndex 3 reads
            // POI column 2 and messages print it back as 3. A datatype with no branch below, such
            // as iframe, gets only the required check and adds nothing.
            for(JSONObject colJson : sortedProperties){
                //EXCEL中列对应INDEX
                Integer excelIndex  = colJson.getInteger(EXCEL_INDEX)-1;
                //数据类型
                String dataType = colJson.getString(DATE_TYPE);
                // The required check applies to every data type. Its break skips the rest of the
                // row, so parsing records at most one message per row.
                if(!Boolean.TRUE.equals(colJson.getBoolean(NULLABLE))){
                    String value = getCellValue(row.getCell(excelIndex));
                    if(StringUtils.isBlank(value)){
                        // StringUtils.join treats a missing earlier entry as empty, so a first
                        // message is stored as is.
                        errorMsg.put(readRowNum,StringUtils.join(errorMsg.get(readRowNum),String.format("第%s项数据为必填项，请检查！",excelIndex+1)));
                        thisRowError = true;
                        break;
                    }
                }
                //数据索引类型-普通类型
                if(StringUtils.equals(dataType,NORMAL)){
                    String propertyClassName = colJson.getString(PROPERTY_CLASS_NAME);


                    // Numeric columns skip blank cells, leaving the property absent from the JSON
                    // handed to Jackson.
                    if(NUMBERIC.contains(propertyClassName)){
                        if(row.getCell(excelIndex) == null || StringUtils.isBlank(getCellValue(row.getCell(excelIndex)))){

                        }else{
                            // The pattern only requires an optional minus followed by a digit.
                            // Values it lets through that still fail to parse, such as 12a, or 1.5
                            // in an Integer column, are caught below as NumberFormatException.
                            Boolean isNumberic = getCellValue(row.getCell(excelIndex)).matches("-?[0-9]+.*[0-9]*");
                            if(!Boolean.TRUE.equals(isNumberic)){

                                errorMsg.put(readRowNum,StringUtils.join(errorMsg.get(readRowNum),String.format("第%s项数据要求为数字，请检查！",excelIndex+1)));
                                thisRowError = true;
                                break;
                            }
                            try{
                            // Only the branch matching propertyClassName puts a value.
                            // getCellValue has already turned a numeric cell like 3.0 into 3, so
                            // the integer types parse it.
                            if(StringUtils.equals(propertyClassName,"java.math.BigDecimal")){
                                String value = getCellValue(row.getCell(excelIndex));
                                itemJson.put(colJson.getString(PROPERTY_NAME),new BigDecimal(value));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Integer")){
                                String value = getCellValue(row.getCell(excelIndex));
                                itemJson.put(colJson.getString(PROPERTY_NAME), Integer.valueOf(value));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Long")){
                                itemJson.put(colJson.getString(PROPERTY_NAME),Long.valueOf(getCellValue(row.getCell(excelIndex))));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Double")){
                                itemJson.put(colJson.getString(PROPERTY_NAME),Double.valueOf(getCellValue(row.getCell(excelIndex))));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Short")){
                                itemJson.put(colJson.getString(PROPERTY_NAME),Short.valueOf(getCellValue(row.getCell(excelIndex))));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Float")){
                                itemJson.put(colJson.getString(PROPERTY_NAME),Float.valueOf(getCellValue(row.getCell(excelIndex))));
                            }
                            if(StringUtils.equals(propertyClassName,"java.lang.Byte")){
                                itemJson.put(colJson.getString(PROPERTY_NAME),Byte.valueOf(getCellValue(row.getCell(excelIndex))));
                            }
                            }catch(NumberFormatException e){
                                errorMsg.put(readRowNum,StringUtils.join(errorMsg.get(readRowNum),String.format("第%s项数据要求为数字，请检查！",excelIndex+1)));
                                thisRowError = true;
                                break;
                            }
                        }
                    }else{
                        // Other normal types take the cell text unchanged.
                        if(row.getCell(excelIndex) == null || StringUtils.isBlank(getCellValue(row.getCell(excelIndex)))){

                        }else{
                            itemJson.put(colJson.getString(PROPERTY_NAME),getCellValue(row.getCell(excelIndex)));
                        }
                    }

                }
                //数据索引类型-数据视图类型
                if(StringUtils.equals(dataType,VIEW)){
                    // View and service columns copy the raw cell text, even when blank, with no
                    // lookup.
                    itemJson.put(colJson.getString(PROPERTY_NAME), getCellValue(row.getCell(excelIndex)));
                }
                //数据索引类型-静态字典类型
                if(StringUtils.equals(dataType,DICT)){
                    JSONObject dictJson = colJson.getJSONObject(dataType);
                    // The dictionary is looked up by code for every row. validateJson has ensured
                    // the code matches exactly one dictionary, taken here as the first entry of a
                    // 50-item page.
                    Page<DictVo> dicts = dictService.findByConditions(dictJson.getString(DICT_CODE),null,null,null, PageRequest.of(0,50));
                    DictVo dict = dicts.getContent().get(0);
                    List<String> keys = dict.getDictItems().stream().map(DictItemVo::getDictKey).collect(Collectors.toList());
                    if(row.getCell(excelIndex) == null || StringUtils.isBlank(getCellValue(row.getCell(excelIndex)))){

                    }else{
                        String readKey = getCellValue(row.getCell(excelIndex));
                        // A non-blank cell must equal a dictionary key; the stored property is
                        // that key's dictValue.
                        if(!keys.contains(readKey)){
                            errorMsg.put(readRowNum,StringUtils.join(errorMsg.get(readRowNum),String.format("第%s列填入值未在设定字典里，请检查！",excelIndex+1)));
                            thisRowError = true;
                            break;
                        }else{
                            List<DictItemVo> dictItem = dict.getDictItems().stream()
                                    .filter(o->o.getDictKey().equals(readKey))
                                    .collect(Collectors.toList());
                            Validate.isTrue(!CollectionUtils.isEmpty(dictItem),"填入值不匹配字典中");
                            itemJson.put(colJson.getString(PROPERTY_NAME), dictItem.get(0).getDictValue());
                        }
                    }
                }
                //数据索引类型-动态数据类型
                if(StringUtils.equals(dataType,SERVICE)){
                    itemJson.put(colJson.getString(PROPERTY_NAME), getCellValue(row.getCell(excelIndex)));
                }
                //数据索引类型-本地数据类型
                if(StringUtils.equals(dataType,LOCAL)){
                    JSONObject kvJson = colJson.getJSONObject(dataType);
                    String keysStr = kvJson.getString(KEYS);
                    String valuesStr = kvJson.getString(VALUES);
                    // StringUtils.split drops empty tokens, so keys and values pair by position.
                    // Example: keys M,F and values Male,Female turn cell F into Female.
                    List<String> keys = Arrays.asList(StringUtils.split(keysStr,","));
                    List<String> values = Arrays.asList(StringUtils.split(valuesStr,","));
                    if(row.getCell(excelIndex) == null || StringUtils.isBlank(getCellValue(row.getCell(excelIndex)))){

                    }else{
                        String cellValue = getCellValue(row.getCell(excelIndex));
                        if(!keys.contains(cellValue)){
                            errorMsg.put(readRowNum,StringUtils.join(errorMsg.get(readRowNum),String.format("第%s列填入值未在设定本地数据里，请检查！",excelIndex+1)));
                            thisRowError = true;
                            break;
                        }else{
                            itemJson.put(colJson.getString(PROPERTY_NAME),values.get(keys.indexOf(cellValue)));
                        }
                    }
                }
            }
            // A row with an error produces no object and no index, so later rows keep their true
            // sheet row numbers in filterObjectIndex.
            if(!Boolean.TRUE.equals(thisRowError)){
                String itemJsonStr = itemJson.toJSONString();
                ObjectMapper om = new ObjectMapper();
                try{
                    // The collected column values are bound to the item class by Jackson, with a
                    // new ObjectMapper for each row.
                    T itemObject = om.readValue(itemJsonStr,classType);
                    itemObjects.add(itemObject);
                    filterObjectIndex.add(readRowNum);
                }catch(IOException e){
                    // A binding failure aborts the whole upload instead of marking the row; the
                    // message keeps only the text after its last period.
                    String message = e.getMessage();
                    int index = message.lastIndexOf(".");
                    message = message.substring(index+1);
                    throw new IllegalArgumentException("导入数据转换中发生错误！原因：是"+message+"字段类型错误，请检查！");
                }
            }
            if(Boolean.TRUE.equals(thisRowError)){
                hasError = true;
            }
            readRowNum++;
        }
        Map<String,Object> returnMap = new HashMap<>();
        returnMap.put(HAS_ERROR,hasError);
        // endNum is the first row after the block that was read. addErrorMsg uses it to place the
        // overall service message.
        returnMap.put("endNum",readRowNum);
        return returnMap;
    }

    /**
     * 添加错误信息到EXCEL
     */
    private Workbook addErrorMsg(Workbook wb, Integer sheetNum, Map<Integer,String> errorMsg, Integer errorCol,
                                 String totalError, Integer readEndRow){
        Sheet sheet = wb.getSheetAt(sheetNum);
        // Keys are 0-based sheet rows, from parsing or from the service's indexes; any missing row
        // or cell is created.
        Set<Integer> rowNums = errorMsg.keySet();
        //添加文字颜色
        CellStyle red = wb.createCellStyle();
        Font font = wb.createFont();
        font.setColor((short)10);
        red.setFont(font);
        for(Integer rowNum : rowNums){
            Row row = sheet.getRow(rowNum);
            //若行不存在
            if(row == null){
                row = sheet.createRow(rowNum);
            }

            Cell cell = row.getCell(errorCol);
            //若Cell不存在
            if(cell == null){
                cell = row.createCell(errorCol);
            }

            //设置cell字体颜色为红色
            cell.setCellStyle(red);
            //给excel错误单元格赋值
            cell.setCellValue(errorMsg.get(rowNum));
        }
        //添加服务源错误信息
        if(null != readEndRow && StringUtils.isNotBlank(totalError)){
            // The overall message goes into column 0 of the first row after the data; for example,
            // data rows 1 to 5 put it in row 6.
            Row row = sheet.getRow(readEndRow);
            if(row == null){
                row = sheet.createRow(readEndRow);
            }
            Cell cell = row.getCell(0);
            if(cell == null){
                cell = row.createCell(0);
            }
            //设置cell字体颜色为红色
            cell.setCellStyle(red);
            //给excel错误单元格赋值
            cell.setCellValue(totalError);
        }

        return wb;
    }

    /**
     * 读取Excel，转换为Workbook
     * @param file 上传文件
     * @return Excel文件
     */
    private Workbook readExcel(MultipartFile file){
        Workbook wb = null;
        try(InputStream in = file.getInputStream()){
            String fileName = file.getOriginalFilename();
            Validate.notBlank(fileName,"上传文件文件名为空，请检查！");
            // The format is chosen only by the original file name's suffix: .xlsx for XSSF, .xls
            // for HSSF. The input stream is closed once the workbook is built.
            if(StringUtils.endsWith(fileName,".xlsx")){
                wb = new XSSFWorkbook(in);
            }else if(StringUtils.endsWith(fileName,".xls")){
                wb = new HSSFWorkbook(in);
            }else{
                throw new IllegalArgumentException("上传文件不是Excel文件!");
            }
        }catch(IOException e){
            throw new IllegalArgumentException("解析上传文件发生错误！错误原因："+e.getMessage());
        }
        return wb;
    }

    private void closeWorkbook(Workbook wb){
        try{
            wb.close();
        }catch(IOException e){
            //关闭失败不影响已读取的数据
        }
    }

    /**
     * excel 获取对应行及EXCEL列信息
     * @param file 上传文件
     * @param sheetNum 页码
     * @param rowNum 行号
     * @return 该行各列的列号与内容
     */
    private JSONArray getExcelHead(MultipartFile file,Integer sheetNum,Integer rowNum){
        // Indexes here are already 0-based; uploadExample converts them.
        sheetNum = sheetNum==null?0:sheetNum;
        rowNum = rowNum==null?0:rowNum;
        Validate.notNull(file,"上传文件不能为空！");
        Workbook workbook = readExcel(file);
        Validate.notNull(workbook,"解析EXCEL文件出错！");
        Sheet sheet = workbook.getSheetAt(sheetNum);
        Validate.notNull(sheet,String.format("未在EXCEL页码%s中找到对应表单",sheetNum));
        Row row = sheet.getRow(rowNum);
        Validate.notNull(row,String.format("未在EXCEL文件第%s页中找到对应%s行信息",sheetNum+1,rowNum+1));
        JSONArray colArray = new JSONArray();
        String cellValue = "notBlank";
        Integer colNum = 0;
        // Reads cells from column 0 until the first missing or blank one. Each title is wrapped as
        // an object keyed by its 1-based column, so Name and Age give [{"1":"Name"},{"2":"Age"}],
        // matching excelIndex numbering.
        while(!StringUtils.isBlank(cellValue)){
            JSONObject item = new JSONObject();
            Cell cell = row.getCell(colNum);
            colNum++;
            if(cell != null && !StringUtils.isBlank(getCellValue(cell))){
                item.put(String.valueOf(colNum),getCellValue(cell));
                colArray.add(item);
            }else{
                cellValue = "";
            }
        }
        closeWorkbook(workbook);
        return colArray;
    }

    /**
     * 按index排列表单属性
     * @param jsonObject 页面传入的表单属性
     * @param propertyName 要进行排序的属性
     * @param indexName 要排位的属性
     * @return 返回进行index排序的列表
     */
    private List<JSONObject> getSortProperties(JSONObject jsonObject,String propertyName,String indexName){
        JSONArray properties = jsonObject.getJSONArray(propertyName);
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        // Entries without index, without excelIndex, or with excelIndex -1 are left out, so they
        // are neither read nor consulted for row content. The rest are ordered by index.
        return propertyList.stream()
                .filter(o->null != o.getInteger(indexName))
                .filter(o->o.getInteger(EXCEL_INDEX) != null)
                .filter(o-> -1 != o.getInteger(EXCEL_INDEX))
                .sorted(Comparator.comparing(o->o.getInteger(indexName)))
                .collect(Collectors.toList());
    }

    /**
     * 创建模版
     * @param jsonObject 页面传入的表单属性
     * @return 返回创建的模版
     */
    private HSSFWorkbook createWorkBook(JSONObject jsonObject){
        //获取明细模版
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        HSSFWorkbook workbook = new HSSFWorkbook();
        // The sheet is named after the item description.
        HSSFSheet sheet = workbook.createSheet(item.getPropertyDesc());
        int sheetRowNum = 0;
        /**
         * 创建标题行：模版名称、描述、时间
         */
        sheet = writeHEAD(sheet,sheetRowNum,item);
        // Row 0 holds the item name, description and time; column titles go in row 1.
        sheetRowNum++;
        /**
         * 按index排序，取得有效字段
         */
        JSONArray properties = jsonObject.getJSONArray(PROPERTIES);
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        // Unlike getSortProperties, this keeps properties without excelIndex, so the template
        // shows every indexed property, one per column in index order.
        List<JSONObject> propertySort = propertyList.stream()
                .filter(o->null != o.getInteger(INDEX))
                .sorted(Comparator.comparing(o->o.getInteger(INDEX)))
                .collect(Collectors.toList());
        // Cells are pre-created for rows 1 to 22 and columns 0 to propertySize inclusive. With
        // EXCEL_MAX_ROW 20 that is the title row plus 21 rows, and later steps style these cells
        // without creating them.
        Integer propertySize = propertySort.size();
        /**
         * 初始化Excel表格的行和单元格
         */
        sheet = initSheet(sheet,sheetRowNum,sheetRowNum+EXCEL_MAX_ROW+1,0,propertySize);
        /**
         * 给表格设置标题行
         * 给相关的单元格赋值
         */
        HSSFRow secoundRow = sheet.getRow(sheetRowNum);
        // Each property's description becomes the title of its column.
        for(int colNum = 0; colNum<propertySize; colNum++){
            JSONObject colJson = propertySort.get(colNum);
            secoundRow.createCell(colNum).setCellValue(colJson.getString(PROPERTY_DESC));
            String dataType = colJson.getString(DATE_TYPE);
            // 给下拉框赋值
            if(dataType.equals(LOCAL)){
                // Local and dict columns get a dropdown of their keys over rows 1 to 21. These are
                // the same keys the import maps back to values.
                JSONObject kvJson = colJson.getJSONObject(dataType);
                String keysStr = kvJson.getString(KEYS);
                sheet = setHSSFValidation(sheet,StringUtils.split(keysStr,","),sheetRowNum,sheetRowNum+EXCEL_MAX_ROW,colNum,colNum);
            }
            // The dictionary is taken as the first match of its code, as in the import.
            if(dataType.equals(DICT)){
                JSONObject dictJson = colJson.getJSONObject(DICT);
                Page<DictVo> dicts = dictService.findByConditions(dictJson.getString(DICT_CODE),null,null,null, PageRequest.of(0,50));
                DictVo dict = dicts.getContent().get(0);
                List<String> keys = dict.getDictItems().stream().map(DictItemVo::getDictKey).collect(Collectors.toList());
                sheet = setHSSFValidation(sheet,keys.stream().toArray(String[]::new),sheetRowNum,sheetRowNum+EXCEL_MAX_ROW,colNum,colNum);
            }
        }

        /**
         * 给单元格加边框线
         */
        setAreaBorder(sheet,workbook,sheetRowNum,sheetRowNum+EXCEL_MAX_ROW,0,propertySize-1);

        // The returned sheet has a thin outline around rows 1 to 21 and columns 0 to
        // propertySize-1.
        return workbook;
    }

    private Boolean hasNextRow(Sheet sheet, Integer currentRow, List<JSONObject> propertySort, Integer endRow){
        // endRow is inclusive; a null endRow sets no limit.
        if(endRow != null && currentRow > endRow){
            return false;
        }
        Row row = sheet.getRow(currentRow);
        /**
         * 如果这一行不存在则返回false
         */
        if(row == null){
            return false;
        }
        /**
         * 逐列判断是否有值
         */
        for(JSONObject colJson : propertySort){
            // A row counts as data when any mapped column is non-blank, so a row filled only in
            // unmapped columns ends the read.
            Cell cell = row.getCell(colJson.getInteger(EXCEL_INDEX)-1);
            if(cell != null && StringUtils.isNotBlank(getCellValue(cell))){
                return true;
            }
        }
        return false;
    }

    /**
     * 导出Excel
     * @param response 响应对象
     * @param workbook 导出文件
     * @param fileName 文件名
     */
    private void exportExcel(HttpServletResponse response, Workbook workbook, String fileName){
        try{
            response.setContentType("application/octet-stream;charset=utf-8");
            // The download name is the given name plus .xlsx or .xls by workbook class. It is
            // URL-encoded as UTF-8 so non-ASCII names survive the header.
            response.setHeader("Content-Disposition","attachment;filename=" + URLEncoder.encode(fileName+(workbook instanceof XSSFWorkbook?".xlsx":".xls"),"utf-8"));
            // Exposing Content-Disposition lets browser scripts on another origin read the file
            // name.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            ServletOutputStream outputStream = response.getOutputStream();
            workbook.write(outputStream);
            outputStream.flush();
            // The servlet stream is closed here, so nothing more can be written to the response
            // afterwards.
            outputStream.close();
        }catch(IOException e){
            throw new IllegalStateException(e.getMessage(),e);
        }

    }

    /**
     * 给excel单元格区域设置下拉框
     * @param sheet 表单
     * @param textlist 下拉框源数据
     * @param firstRow 起始行
     * @param endRow 终止行
     * @param firstCol 起始列
     * @param endCol 终止列
     * @return 设置下拉框后的表单
     */
    private HSSFSheet setHSSFValidation(HSSFSheet sheet, String[] textlist, int firstRow, int endRow, int firstCol, int endCol){
        //设置EXCEL字典对应概念的下拉框模型
        DVConstraint constraint = DVConstraint.createExplicitListConstraint(textlist);
        //生成下拉菜单，定义下拉菜单字段的单元范围
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        //定义下拉菜单的定义域
        HSSFDataValidation dataValidationList = new HSSFDataValidation(regions, constraint);
        //将下拉框赋值
        sheet.addValidationData(dataValidationList);
        return sheet;
    }

    /**
     * 初始化表单
     * @param sheet 新建表单
     * @param firstRow 起始行
     * @param endRow 结束行
     * @param firstCol 起始列
     * @param endCol 结束列
     * @return 返回新的表单
     */
    private HSSFSheet initSheet(HSSFSheet sheet, int firstRow, int endRow , int firstCol, int endCol){
        for(int rowNum = firstRow; rowNum <= endRow ; rowNum ++){
            HSSFRow row = sheet.createRow(rowNum);
            for(int colNum = firstCol; colNum <= endCol; colNum ++){
                row.createCell(colNum);
            }
        }
        return sheet;
    }

    /**
     * 给表格添加框
     * @param sheet 新建表单
     * @param workbook 表单模版
     * @param firstRow 起始行
     * @param endRow 结束行
     * @param firstCol 起始列
     * @param endCol 结束列
     * @return 添加边框后的表单
     */
    private HSSFSheet setAreaBorder(HSSFSheet sheet, HSSFWorkbook workbook, int firstRow, int endRow , int firstCol, int endCol){
        //设置四个边单元格边框格式
        HSSFCellStyle styleLeft = workbook.createCellStyle();
        HSSFCellStyle styleRight = workbook.createCellStyle();
        HSSFCellStyle styleTop = workbook.createCellStyle();
        HSSFCellStyle styleBottom = workbook.createCellStyle();
        //为单元格按照边框格式设置边框类型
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
        //给表格边框赋值
        for(int i = firstRow; i <= endRow; i++){
            // Every cell touched must already exist, as initSheet ensures. Left and right sides
            // are styled first, then top and bottom rows overwrite their cells, including the
            // corners. The corner cells get two-sided styles last, and since a cell holds one
            // style, this order is what gives corners both lines.
            HSSFCell cellLeft = sheet.getRow(i).getCell(firstCol);
            cellLeft.setCellStyle(styleLeft);
            HSSFCell cellRight = sheet.getRow(i).getCell(endCol);
            cellRight.setCellStyle(styleRight);
        }
        for(int i = firstCol; i <= endCol; i++){
            HSSFCell cellTop = sheet.getRow(firstRow).getCell(i);
            cellTop.setCellStyle(styleTop);
            HSSFCell cellBottom = sheet.getRow(endRow).getCell(i);
            cellBottom.setCellStyle(styleBottom);
        }
        HSSFCell cellLeftTop = sheet.getRow(firstRow).getCell(firstCol);
        cellLeftTop.setCellStyle(styleLeftTop);
        HSSFCell cellRightTop = sheet.getRow(firstRow).getCell(endCol);
        cellRightTop.setCellStyle(styleTopRight);
        HSSFCell cellLeftBottom = sheet.getRow(endRow).getCell(firstCol);
        cellLeftBottom.setCellStyle(styleLeftButtom);
        HSSFCell cellRightBottom = sheet.getRow(endRow).getCell(endCol);
        cellRightBottom.setCellStyle(styleButtomRight);
        return sheet;
    }

    /**
     * 获取单元格信息
     * @param cell 单元格
     * @return 字符串型单元格信息
     */
    private String getCellValue(Cell cell){
        if(cell == null){
            return  "";
        }
        CellType type = cell.getCellType();
        // A null type is read as text.
        if(type == null){
            type = CellType.STRING;
        }
        String value = "";
        if(type.equals(CellType.NUMERIC)){
            // Numbers are printed without exponent or trailing zeros, so 3.0 gives 3 and 1.50
            // gives 1.5, and whole numbers parse as Integer or Long.
            value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }else if(type.equals(CellType.STRING)){
            value = cell.getStringCellValue();
        }else if(type.equals(CellType.BOOLEAN)){
            value =  String.valueOf(cell.getBooleanCellValue());
        }
        // Formula, blank and error cells fall through to an empty string.
        return value;
    }

    /**
     * 对于传入的json数据校验
     * @param json json数据
     */
    private void validateJson(JSONObject json){
        /**
         * 逐条检查传入的明细是否符合规范
         */
        String itemId = json.getString(TEMPLATE_ITEM_ID);
        Validate.notBlank(itemId,"模版明细ID不能为空！");
        Boolean isPreview = json.getBoolean(IS_PREVIEW);
        Validate.notNull(isPreview,"JSON中缺失参数：isPreview，请检查！");
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        Validate.notNull(item,"未找到该模版明细！");
        JSONArray properties = json.getJSONArray(PROPERTIES);
        // A missing or empty properties array fails here.
        Validate.isTrue(properties != null && !CollectionUtils.isEmpty(properties),"传入属性集不能为空！");
        List<JSONObject> propertyList = properties.toJavaList(JSONObject.class);
        Validate.notEmpty(propertyList,"传入属性集转换后不能为空");
        // Only properties with an index are validated; the later reading, template and export
        // steps also ignore entries without one.
        List<JSONObject> propertySort = propertyList.stream()
                .filter(o->null != o.getInteger(INDEX))
                .sorted(Comparator.comparing(o->o.getInteger(INDEX)))
                .collect(Collectors.toList());
        Validate.notEmpty(propertySort,"传入属性集中必须填入排序值");
        for(JSONObject colJson : propertySort){
            Integer index = colJson.getInteger(INDEX);
            Validate.notNull(index,"未获取到明细排序！");
            String propertyName = colJson.getString(PROPERTY_NAME);
            Validate.notBlank(propertyName,String.format("第%s属性未获取到属性名",index));
            /**
             * 数据类型校验
             */
            String dataType = colJson.getString(DATE_TYPE);
            // dataType must be one of DATA_TYPES; iframe passes here although no reader or writer
            // branch handles it.
            Validate.isTrue(StringUtils.isNotEmpty(dataType)&&DATA_TYPES.contains(dataType),
                    String.format("属性%s数据类型错误，请检查",colJson.get(PROPERTY_NAME)));
            /**
             * 是否必填项
             */
            Boolean nullable = colJson.getBoolean(NULLABLE);
            Validate.isTrue(nullable != null,String.format("第%s属性未获取到是否必填",index));
            /**
             * 普通数据单独校验
             */
            if(dataType.equals(NORMAL)){
                // Normal columns need a class name, which decides between numeric parsing and
                // plain text.
                String propertyClassName = colJson.getString(PROPERTY_CLASS_NAME);
                Validate.notBlank(propertyClassName,String.format("一般属性字段%s中未标注类型！",colJson.getString(PROPERTY_NAME)));
            }
            /**
             * 数据视图(数据集合单独校验）
             */
            if(dataType.equals(VIEW)){
                // View columns must carry an object with isMany and propertyName.
                JSONObject viewJson = colJson.getJSONObject(dataType);
                Boolean isMany = viewJson.getBoolean(IS_MANY);
                Validate.notNull(isMany,"%s列该数据视图缺少isMany属性");
                String viewPropertyName = viewJson.getString(PROPERTY_NAME);
                Validate.notBlank(viewPropertyName,String.format("第%s列中未标注数据视图选中属性名！",index));
            }
            /**
             * 静态字典(数据集合-单独校验）
             */
            if(dataType.equals(DICT)){
                JSONObject dictJson = colJson.getJSONObject(dataType);
                Validate.notNull(dictJson,"所设定的字典类不能为空！");
                Validate.notBlank(dictJson.getString(DICT_CODE),"所设定的字典编码不能为空");
                Page<DictVo> dicts = dictService.findByConditions(dictJson.getString(DICT_CODE),null,null,null, PageRequest.of(0,50));
                Validate.notNull(dicts,"所查询的字典不能为空！");
                // The code must match exactly one dictionary with at least one key. The readers
                // later take the first match without checking again.
                Validate.isTrue(dicts.getTotalElements()==1,"根据编码查询出的字典不唯一，请检查！");
                DictVo dict = dicts.getContent().get(0);
                List<String> keys = dict.getDictItems().stream().map(DictItemVo::getDictKey).collect(Collectors.toList());
                Validate.notEmpty(keys,"查询出字典KEY不能为空，请检查！");
            }
            if(dataType.equals(LOCAL)){
                JSONObject kvJson = colJson.getJSONObject(dataType);
                String keysStr = kvJson.getString(KEYS);
                String valuesStr = kvJson.getString(VALUES);
                Validate.notNull(keysStr,"属性设定的key不能为空！");
                Validate.notNull(valuesStr,"属性设定的values不能为空！");
                List<String> keys = Arrays.asList(StringUtils.split(keysStr,","));
                List<String> values = Arrays.asList(StringUtils.split(valuesStr,","));
                // Keys and values must split to the same count, so every key has a value at the
                // same position.
                Validate.isTrue(keys.size() == values.size(),"传入本地数据键值对不匹配!");
            }
        }
    }

    /**
     * 模版起始行生成
     * @param sheet 创建表单
     * @param rowNum 行数
     * @param item 模版相关信息
     * @return 赋值后的表单
     */
    private HSSFSheet writeHEAD(HSSFSheet sheet, Integer rowNum, TemplateItemEntity item){
        HSSFRow headRow = sheet.createRow(rowNum);
        headRow.createCell(0).setCellValue("明细名称：");
        headRow.createCell(1).setCellValue(item.getPropertyName());
        headRow.createCell(2).setCellValue("明细描述：");
        headRow.createCell(3).setCellValue(item.getPropertyDesc());
        headRow.createCell(4).setCellValue("时间：");
        // The time cell holds Date.toString text, not an Excel date.
        headRow.createCell(5).setCellValue(new Date().toString());
        return sheet;
    }

    /**
     * 静态导出
     * @param jsonObject 表单模型json信息
     * @return 写入查询结果的表单文件
     */
    private HSSFWorkbook downloadStaticItems(JSONObject jsonObject){
        // Builds a separate workbook with one unnamed sheet and no title or headers; every result
        // row goes in as text from row 0.
        HSSFWorkbook workbook = new HSSFWorkbook();
        String dataViewCode = jsonObject.getString(DATA_VIEW_CODE);
        DataViewEntity dataView = dataViewService.findDetailsByCode(dataViewCode);
        Validate.notNull(dataView,"未找到所设定的数据视图，请检查！");
        String dataSourceCode = jsonObject.getString(DATA_SOURCE_CODE);
        String nativeSql = dataView.getSourceSql();
        JSONArray paramsArray = jsonObject.getJSONArray(PARAMS);
        Map<String, String> paramValues = new HashMap<>();
        if(!CollectionUtils.isEmpty(paramsArray)){
            List<JSONObject> paramsList = paramsArray.toJavaList(JSONObject.class);
            for(JSONObject o1 : paramsList){
                String paramName = o1.getString(NAME);
                String paramValue = o1.getString(VALUE);
                // The first value given for a name wins, and a null name is stored under the text
                // null.
                paramValues.putIfAbsent(String.valueOf(paramName), paramValue);
            }
        }
        List<String> boundValues = new ArrayList<>();
        // The default data source gets numbered ?n placeholders for the JPA native query, and an
        // external source plain ? for JDBC. Both bind the collected values in the same order.
        nativeSql = toPositionalSql(nativeSql, paramValues, boundValues, StringUtils.isBlank(dataSourceCode));
        // 获取SESSIONFACTORY
        if(StringUtils.isBlank(dataSourceCode)){
            Query query = entityManager.createNativeQuery(nativeSql);
            for(int i = 0; i < boundValues.size(); i++){
                // Native query parameters are 1-based, matching the numbers toPositionalSql wrote.
                query.setParameter(i + 1, boundValues.get(i));
            }
            List<?> result = query.getResultList();
            HSSFSheet sheet = workbook.createSheet();
            int rowIndex =0;
            for(Object obj : result){
                HSSFRow row = sheet.createRow(rowIndex);
                // Each result row is serialized to JSON and read back as a string list, one cell
                // per column.
                String objJsonStr = JSON.toJSONString(obj);
                List<String> jsonArray = JSON.parseArray(objJsonStr,String.class);
                if(!CollectionUtils.isEmpty(jsonArray)){
                    for(int i = 0;i<jsonArray.size();i++){
                        row.createCell(i).setCellValue(jsonArray.get(i));
                    }
                }
                rowIndex ++;
            }
        }else{
            // With a dataSourceCode, the query runs on a plain JDBC connection taken from that
            // source's session factory.
            SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
            Validate.notNull(sessionFactory,"未找到该数据源！");
            DataSource dataSource = SessionFactoryUtils.getDataSource(sessionFactory);
            HSSFSheet sheet = workbook.createSheet();
            // try-with-resources closes the result set, statement and connection in reverse order,
            // also when an SQLException is thrown.
            try(
                    Connection connection = dataSource.getConnection();
                    PreparedStatement statement = prepareStatement(connection, nativeSql, boundValues);
                    ResultSet result = statement.executeQuery()
            ){
                int rowIndex = 0;
                while(result.next()){
                    HSSFRow row = sheet.createRow(rowIndex);
                    int columnCount = result.getMetaData().getColumnCount();
                    // JDBC columns start at 1, sheet cells at 0.
                    for(int i = 1;i<=columnCount;i++){
                        Object value = result.getObject(i);
                        row.createCell(i-1).setCellValue(value == null ? null : String.valueOf(value));
                    }
                    rowIndex++;
                }
            } catch (SQLException e){
                throw new IllegalStateException("SQL执行异常，请检查!详情："+e.getMessage());
            }
        }
        return workbook;
    }

    /**
     * 将SQL中的{:参数名}替换为位置参数，并按出现顺序收集参数值
     */
    private String toPositionalSql(String sql, Map<String, String> paramValues, List<String> boundValues, boolean numbered){
        // Matches {:name} placeholders. Example: where a={:x} and b={:y} or c={:x}, with x and y
        // supplied, gives a=?1 and b=?2 or c=?3 when numbered and plain ? otherwise. boundValues
        // becomes x, y, x, since each occurrence adds its own value.
        Matcher matcher = Pattern.compile("\\{:([^}]*)\\}").matcher(sql);
        StringBuffer positionalSql = new StringBuffer();
        while(matcher.find()){
            String paramName = matcher.group(1);
            if(paramValues.containsKey(paramName)){
                boundValues.add(paramValues.get(paramName));
                // boundValues.size() after the add is this value's 1-based position.
                matcher.appendReplacement(positionalSql, numbered ? "?" + boundValues.size() : "?");
            }else{
                // Placeholders with no supplied value stay in the SQL as written; quoteReplacement
                // keeps any $ or backslash in them literal.
                matcher.appendReplacement(positionalSql, Matcher.quoteReplacement(matcher.group()));
            }
        }
        // The text after the last placeholder is copied unchanged.
        matcher.appendTail(positionalSql);
        return positionalSql.toString();
    }

    private PreparedStatement prepareStatement(Connection connection, String sql, List<String> boundValues) throws SQLException {
        // Every value is bound as a string at its 1-based position.
        PreparedStatement statement = connection.prepareStatement(sql);
        for(int i = 0; i < boundValues.size(); i++){
            statement.setString(i + 1, boundValues.get(i));
        }
        return statement;
    }

    /**
     * 动态导出
     * @param jsonObject 表单模型json信息
     * @param sheet 表单
     * @param propertySort 属性列表
     */
    private void downloadDynamicItems(JSONObject jsonObject,HSSFSheet sheet,List<JSONObject> propertySort){
        List<?> result = queryDynamicItems(jsonObject);
        // Rows 0 and 1 hold the template head and column titles, so data starts at row 2. Rows
        // past the pre-created ones are created with one cell per value.
        Integer rowNum = 2;
        for(Object resultRow : result){
            String strJson = JSON.toJSONString(resultRow);
            // Each result row is read as a string list whose nth value belongs to the nth sorted
            // property, so the query's column order must follow propertySort.
            List<String> strList = JSON.parseArray(strJson,String.class);
            HSSFRow row = sheet.getRow(rowNum);
            if(row == null){
                row = sheet.createRow(rowNum);
                for(int i = 0;i<strList.size();i++){
                    row.createCell(i);
                }
            }
            Integer colNum = 0;
            // Loops over the row's values, indexing propertySort at the same position.
            while(colNum<strList.size()){
                JSONObject colJson = propertySort.get(colNum);
                String dataType = colJson.getString(DATE_TYPE);
                if(dataType.equals(NORMAL)){
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                if(dataType.equals(VIEW)){
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                // Dict and local columns map a stored value back to its key, the reverse of the
                // import, and write unknown values unchanged. With local values Male,Female and
                // keys M,F, Female is written as F.
                if(dataType.equals(DICT)){
                    JSONObject dictJson = colJson.getJSONObject(DICT);
                    // The dictionary is fetched again for every cell.
                    Page<DictVo> dicts = dictService.findByConditions(dictJson.getString(DICT_CODE),null,null,null, PageRequest.of(0,50));
                    DictVo dict = dicts.getContent().get(0);
                    List<String> keys = dict.getDictItems().stream().map(DictItemVo::getDictKey).collect(Collectors.toList());
                    List<String> values = dict.getDictItems().stream().map(DictItemVo::getDictValue).collect(Collectors.toList());
                    if(values.contains(strList.get(colNum))){
                        String key = keys.get(values.indexOf(strList.get(colNum)));
                        row.getCell(colNum).setCellValue(key);
                    }else{
                        row.getCell(colNum).setCellValue(strList.get(colNum));
                    }
                }
                if(dataType.equals(SERVICE)){
                    row.getCell(colNum).setCellValue(strList.get(colNum));
                }
                if(dataType.equals(LOCAL)){
                    JSONObject kvJson = colJson.getJSONObject(dataType);
                    String keysStr = kvJson.getString(KEYS);
                    String valuesStr = kvJson.getString(VALUES);
                    List<String> keys = Arrays.asList(StringUtils.split(keysStr,","));
                    List<String> values = Arrays.asList(StringUtils.split(valuesStr,","));
                    if(values.contains(strList.get(colNum))){
                        String key = keys.get(values.indexOf(strList.get(colNum)));
                        row.getCell(colNum).setCellValue(key);
                    }else{
                        row.getCell(colNum).setCellValue(strList.get(colNum));
                    }
                }
                colNum++;
            }
            rowNum++;
        }
    }

    /**
     * 获取动态导出查询对象的list
     * @param jsonObject 表单模型json信息
     * @return 查询结果列表
     */
    private List<?> queryDynamicItems(JSONObject jsonObject){
        String itemId = jsonObject.getString(TEMPLATE_ITEM_ID);
        String parentId = jsonObject.getString(PARRENT_ID);
        // Static items need exactly one relation whose class is the parent class; its column name
        // filters the item's table by parentId. Dynamic items filter on the parent table name plus
        // _id.
        TemplateItemEntity item = templateItemService.findDetailsById(itemId);
        if(item.getType().equals(STATIC)){
            String dataViewCode = jsonObject.getString(DATA_VIEW_CODE);
            DataViewEntity dataView = dataViewService.findDetailsByCode(dataViewCode);
            Validate.notNull(dataView,"未找到所设定的数据视图，请检查！");
            String tableName = item.getTableName();
            List<TemplateRelationEntity> relation = item.getRelations().stream()
                    .filter(o->item.getParentClassName().equals(o.getPropertyClassName()))
                    .collect(Collectors.toList());
            Validate.notEmpty(relation,"该静态模型明细属性缺失上层关联，请检查！");
            Validate.isTrue(relation.size() == 1 ,"该静态模型明细属性上层关联不匹配，请检查！");
            /**
             * 取出排序后各属性对应的数据库字段名
             */
            List<JSONObject> propertySort = getSortProperties(jsonObject,PROPERTIES,INDEX);
            // Database column names follow the sorted property order, which fixes the column order
            // of each result row.
            List<String> propertyDbName = propertySort.stream()
                    .map(o->o.getString(PROPERTY_DB_NAME))
                    .collect(Collectors.toList());
            return this.instanceItemImportRepository.queryDynamicItems(propertyDbName,tableName,relation.get(0).getPropertyDbName(),parentId);
        }
        if(item.getType().equals(DYNAMIC)){
            String tableName = item.getTableName();
            String parrentTableName = String.format("%s_id",item.getParentTableName());
            List<JSONObject> propertySort = getSortProperties(jsonObject,PROPERTIES,INDEX);
            List<String> propertyDbName = propertySort.stream()
                    .map(o->o.getString(PROPERTY_DB_NAME))
                    .collect(Collectors.toList());
            return this.instanceItemImportRepository.queryDynamicItems(propertyDbName,tableName,parrentTableName,parentId);
        }
        // Other item types yield an empty list, so nothing is written.
        return Lists.newArrayList();
    }

    /**
     * 添加服务源错误信息
     * @param exist 已存在错误信息
     * @param errors 新的错误结果
     * @param indexes 错误结果对应行
     * @return 返回总的错误结果
     */
    private Map<Integer,String> addSeviceMethodError(Map<Integer,String> exist, List<String> errors, List<Integer> indexes){
        // Without indexes or errors, the existing map is returned unchanged.
        if(CollectionUtils.isEmpty(indexes) ||CollectionUtils.isEmpty(errors)){
            return exist;
        }
        // indexes and errors pair by position, and a row already in the map gets the service
        // message in place of its parse message.
        for(int i = 0;i < indexes.size();i++){
            exist.put(indexes.get(i),errors.get(i));
        }
        return exist;
    }
}
