/*
 * Validates, stores, runs, exports and imports data views, each with its own fields, filters and
 * system filters. Create and update validate the view, save it, and then pass the child sets to
 * the field, filter and system services. The view's SQL runs through the repository or through an
 * executor that builds a context first. Query results become an Excel workbook, and views are
 * grouped into a tree under the groups of a data source. Import reads serialized views and
 * authorities from a zip file and sends them back through the same create and update paths, using
 * the group service for groups. Update, delete and import clear the whole "dataView" cache that
 * the two lookups by code fill; create does not clear it.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.repository.dataview.DataViewRepository;
import com.torvevio.platform.core.repository.dataview.analysis.SQLAuthVerticalAnalysis;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.dataview.DataSourceService;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;
import com.torvevio.platform.core.service.dataview.executor.DataViewExecutor;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.service.dataview.model.PageableModel;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.vo.dataview.DataviewExportExcelFieldVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DataViewEntityServiceImpl")
public class DataViewServiceImpl implements DataViewService {

    /**
     * Used by the export and import paths to log I/O failures that are otherwise swallowed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataViewServiceImpl.class);
    /**
     * Shared by both validations so create and update report a missing SQL with the same message.
     */
    private static final String ERROR_MESS_SQL = "原始SQL不能为空！";
    /**
     * Fallback pattern for Date cells and for Long epoch values on date-typed fields when the
     * export field gives no format.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 默认工作表列宽度:5000
     */
    private static final int DEFAULT_COLUMN_WIDTH = 5000;
    /**
     * 导入数据文件中允许出现的类所在的包
     */
    private static final String[] IMPORT_ALLOWED_PACKAGES = {"com.torvevio.platform.", "java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.", "org.hibernate.collection."};

    /**
     * Used for the view lookups, saves, counts and the SQL execution calls; the group and data
     * source lookups go through services.
     */
    @Autowired
    private DataViewRepository dataViewEntityRepository;
    @Autowired
    private DataViewFieldService dataViewFieldService;
    @Autowired
    private DataViewFilterService dataViewFilterService;
    @Autowired
    private DataViewSystemService dataViewSystemService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataAuthService dataAuthService;
    @Autowired
    private DataViewGroupService dataViewGroupService;
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;
    @Autowired
    private DataViewExecutor dataViewExecutor;
    @Autowired
    private PlatformContext platformContext;

    /**
     * Runs before create unless ignoreValidate is set, and throws IllegalArgumentException on the
     * first failed rule.
     */
    @Override
    public void createValidation(DataViewEntity dataViewEntity) {
        Validate.notNull(dataViewEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
        // The id was just checked to be blank; nulling it keeps an empty or whitespace string from
        // reaching the save as a key.
        dataViewEntity.setId(null);

        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
        // Code uniqueness is checked before the remaining rules, so a duplicate code is reported
        // even when other fields are also invalid.
        DataViewEntity currentEntity = dataViewEntityRepository.findByCode(dataViewEntity.getCode());
        Validate.isTrue(null == currentEntity, "该CODE视图已存在，请改变编码！");

        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.isTrue(!ChineseCharUtils.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");
        Validate.notBlank(dataViewEntity.getSourceSql(), ERROR_MESS_SQL);
        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

        // Limits are strictly below the number in the message, so 63 characters is the longest
        // code or name accepted and 4095 the longest SQL.
        Validate.isTrue(dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64, "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64, "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 4096, "原始SQL,填入值超过了限定长度(4096)，请检查!");
    }

    /**
     * The view is flushed first so the field, system filter and filter services receive a
     * persisted owner; the group only has to carry an id here, and its existence is not checked in
     * this method.
     */
    @Transactional
    @Override
    public DataViewEntity create(DataViewEntity dataViewEntity, boolean ignoreValidate) {
        if (!ignoreValidate) {
            this.createValidation(dataViewEntity);
        }
        DataSourceEntity dataSource = dataViewEntity.getDataSource();
        // A data source without an id is accepted as it is; only a given id has to resolve to a
        // stored source.
        if (dataSource != null && StringUtils.isNotBlank(dataSource.getId())) {
            DataSourceEntity currentDataSource = dataSourceService.findById(dataSource.getId());
            Validate.notNull(currentDataSource, "未找到该数据源!");
        }
        DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
        Validate.notNull(dataViewGroup, "视图分组信息不能为空，请检查!!");
        Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");

        // The project name ties the view to the current app; findAllByConditions(null) filters on
        // it.
        dataViewEntity.setProjectName(platformContext.getAppName());
        // 保存DataView对象
        dataViewEntityRepository.saveAndFlush(dataViewEntity);
        // 处理字段信息
        Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
        // 处理数据视图字段
        dataViewFieldService.create(fields, dataViewEntity);
        // 处理系统过滤条件
        Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
        // System filters are created before ordinary filters, and the filter service also receives
        // the field set, so fields must already be handled by then.
        dataViewSystemService.create(systemFilters, dataViewEntity);
        // 处理过滤条件
        Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
        // 处理数据视图过滤条件
        dataViewFilterService.create(filters, fields, dataViewEntity);
        // 最后设置好fields和filters属性，最后返回创建好的对象信息
        dataViewEntity.setFields(fields);
        // The original sets are put back on the returned entity so callers see them even if the
        // child services created separate copies.
        dataViewEntity.setFilters(filters);
        dataViewEntity.setSystemFilters(systemFilters);

        return dataViewEntity;
    }

    /**
     * Only code, name, project name, SQL and status are copied onto the stored view; data source
     * and group stay as stored, and the child sets are replaced by what the three services return.
     */
    @Transactional
    @CacheEvict(cacheNames = "dataView", allEntries = true)
    @Override
    public DataViewEntity update(DataViewEntity dataView) {
        this.updateValidation(dataView);

        // updateValidation has already checked that the id is not blank, so this lookup only fails
        // when no row exists.
        DataViewEntity dbDataView = dataViewEntityRepository.findById(dataView.getId()).orElse(null);
        Validate.notNull(dbDataView, "未找到数据视图对象");

        dbDataView.setCode(dataView.getCode());
        dbDataView.setName(dataView.getName());
        dbDataView.setProjectName(platformContext.getAppName());
        dbDataView.setSourceSql(dataView.getSourceSql());
        dbDataView.setTstatus(dataView.getTstatus());

        // The scalar changes are flushed before the child services run so those services work
        // against the updated row.
        dataViewEntityRepository.saveAndFlush(dbDataView);

        // 处理字段信息
        Set<DataViewFieldEntity> fields = dataViewFieldService.update(dbDataView, dataView.getFields());
        dbDataView.setFields(fields);

        // 处理过滤条件
        Set<DataViewFilterEntity> filters = dataViewFilterService.update(dbDataView, dataView.getFilters());
        dbDataView.setFilters(filters);

        // 处理系统过滤条件
        Set<DataViewSystemEntity> systemFilters = dataViewSystemService.update(dbDataView, dataView.getSystemFilters());
        dbDataView.setSystemFilters(systemFilters);

        return dbDataView;
    }

    /**
     * Unlike createValidation, a code already held by another view fails, but the view's own
     * current code passes, so a save without renaming succeeds.
     */
    @Override
    public void updateValidation(DataViewEntity dataViewEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
        DataViewEntity currentEntity = dataViewEntityRepository.findByCode(dataViewEntity.getCode());
        Validate.isTrue(null == currentEntity || StringUtils.equals(currentEntity.getId(), dataViewEntity.getId()), "该CODE视图已存在，请改变编码！");
        Validate.isTrue(!ChineseCharUtils.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");
        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.notBlank(dataViewEntity.getSourceSql(), ERROR_MESS_SQL);
        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");
        Validate.isTrue(dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64, "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64, "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 4096, "原始SQL,填入值超过了限定长度(4096)，请检查!");
    }

    /**
     * An unknown id is ignored without error, while a blank id throws; the whole cache is cleared
     * because cached entries are keyed by code, not by id.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataView", allEntries = true)
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DataViewEntity> op = dataViewEntityRepository.findById(id);
        op.ifPresent(dataViewEntity -> dataViewEntityRepository.delete(dataViewEntity));
    }

    /**
     * 数据视图导出
     *
     * @param executeParam  执行参数
     * @param principal 权限信息
     * @param excelFields 导出的字段
     * @return 导出的Excel文件内容
     */
    @Override
    public byte[] exportExcel(ExecuteParamModel executeParam, Principal principal, List<DataviewExportExcelFieldVo> excelFields) {
        // No selected columns returns an empty array before any query runs.
        if (CollectionUtils.isEmpty(excelFields)) {
            return new byte[0];
        }
        List<JSONObject> list = this.executeQuery(executeParam);

        Workbook workbook = buildWorkbook(list, excelFields);
        byte[] bytes = new byte[0];
        // A write failure is only logged, so the caller then receives an empty array rather than
        // an exception.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            workbook.write(os);
            bytes = os.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return bytes;

    }

    /**
     * Columns follow sortIndex, not list order; an empty result still yields a sheet with the
     * title row, but with default column widths.
     */
    private Workbook buildWorkbook(List<JSONObject> list, List<DataviewExportExcelFieldVo> excelFields) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        List<DataviewExportExcelFieldVo> sortedExcelFields = excelFields.stream().sorted(Comparator.comparing(DataviewExportExcelFieldVo::getSortIndex)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            initTitle(sheet, sortedExcelFields);
            return workbook;
        }
        initColumnWidth(sheet, sortedExcelFields.size());
        initTitle(sheet, sortedExcelFields);
        initRows(sheet, list, sortedExcelFields);
        return workbook;
    }

    private void initRows(Sheet sheet, List<JSONObject> list, List<DataviewExportExcelFieldVo> fields) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = list.get(i);
            // Row 0 holds the titles, so data row i is written to sheet row i + 1.
            Row row = sheet.createRow(i + 1);
            initRow(row, jsonObject, fields);
        }
    }

    private void initRow(Row row, JSONObject jsonObject, List<DataviewExportExcelFieldVo> fields) {
        for (int i = 0; i < fields.size(); i++) {
            DataviewExportExcelFieldVo field = fields.get(i);
            Cell cell = row.createCell(i);
            setCellValue(cell, jsonObject, field);
        }
    }

    /**
     * Dicts map a display key to a stored value; the map is inverted so the cell text can be
     * looked up by value. Example: dicts {"Male":"1","Female":"2"} and cell "1,3" give "Male、3",
     * since unmatched parts stay raw. When two keys share a value, the later entry wins.
     */
    private String getCellDictKey(Map<String, String> dicts, Object obj) {
        String[] values = obj.toString().split(",");
        List<String> keys = new ArrayList<>();
        Map<String, String> vDicts = dicts.entrySet().stream()
                .collect(
                        Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (a, b) -> b, () -> new HashMap<>(16))
                );
        for (String value : values) {
            String key = vDicts.get(value);
            if (key == null) {
                keys.add(value);
            } else {
                keys.add(key);
            }
        }
        return StringUtils.join(keys, "、");
    }

    private void setCellValue(Cell cell, JSONObject jsonObject, DataviewExportExcelFieldVo field) {
        Object obj = jsonObject.get(field.getFieldName());
        // A missing value still creates an empty cell so the columns stay aligned.
        if (obj == null) {
            cell.setCellValue("");

            return;
        }
        Map<String, String> dicts = field.getDicts();
        // Dictionary translation takes precedence over the type-specific formatting below, so a
        // dictionary column always becomes text.
        if (dicts != null && dicts.size() > 0) {
            String key = getCellDictKey(dicts, obj);
            cell.setCellValue(key);

            return;
        }

        if (obj instanceof Integer) {
            cell.setCellValue((Integer) obj);
        } else if (obj instanceof Double) {
            cell.setCellValue((Double) obj);
        } else if (obj instanceof Float) {
            cell.setCellValue((Float) obj);
        } else if (obj instanceof String) {
            cell.setCellValue((String) obj);
        } else if (obj instanceof Date) {
            String format = DEFAULT_DATE_FORMAT;
            if (StringUtils.isNotBlank(field.getFormat())) {
                format = field.getFormat();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            cell.setCellValue(dateFormat.format((Date) obj));
        } else if (obj instanceof Long) {
            Long data = (Long) obj;
            if (Objects.equals("java.sql.Timestamp", field.getFieldType()) || Objects.equals("java.util.Date", field.getFieldType())) {
                String format = DEFAULT_DATE_FORMAT;
                if (StringUtils.isNotBlank(field.getFormat())) {
                    format = field.getFormat();
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                cell.setCellValue(dateFormat.format(data));
            } else {
                cell.setCellValue((Long) obj);
            }
        } else if (obj instanceof Boolean) {
            cell.setCellValue((Boolean) obj);
        } else if (obj instanceof BigDecimal) {
            // BigDecimal is written as text to keep its exact digits rather than converting it to
            // a double.
            cell.setCellValue(((BigDecimal) obj).toString());
        } else if (obj instanceof Byte) {
            cell.setCellValue((Byte) obj);
        } else if (obj instanceof Short) {
            cell.setCellValue((Short) obj);
        } else {
            cell.setCellValue(obj.toString());
        }
    }

    private void initColumnWidth(Sheet sheet, int columnCount) {
        for (int i = 0; i < columnCount; i++) {
            // POI measures the width in 1/256 of a character, so 5000 is roughly 19 characters per
            // column.
            sheet.setColumnWidth(i, DEFAULT_COLUMN_WIDTH);
        }
    }

    private void initTitle(Sheet sheet, List<DataviewExportExcelFieldVo> fields) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < fields.size(); i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(fields.get(i).getDisplayName());
        }
    }

    /**
     * 执行数据视图
     *
     * @return 执行结果对象
     */
    @Override
    public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
        // The SQL passes checkSQL before the repository runs it against the named data source.
        checkSQL(dataView);
        // 执行视图代码
        DataViewEntity dataViewEntity = dataViewEntityRepository.executeResource(dataSourceCode, dataView);
        return handleDataView(dataViewEntity);
    }

    /**
     * A null result passes through; a result without filters gets an empty set so callers can
     * iterate without a null check.
     */
    private DataViewEntity handleDataView(DataViewEntity dataView) {
        if (dataView == null) {
            return null;
        }
        if (dataView.getFilters() == null) {
            dataView.setFilters(Sets.newHashSet());
        }
        return dataView;
    }

    /**
     * 执行数据视图
     *
     * @return 执行结果对象
     */
    @Override
    public DataViewEntity executeResource(DataViewEntity dataView) {
        // Same as the overload above, except the repository decides the data source itself.
        checkSQL(dataView);
        // 执行视图代码
        DataViewEntity dataViewEntity = dataViewEntityRepository.executeResource(dataView);
        return handleDataView(dataViewEntity);
    }

    /**
     * 执行查询
     *
     * @param executeParam 执行参数
     * @return 执行结果
     */
    @Override
    public List<JSONObject> executeQuery(ExecuteParamModel executeParam) {
        // A null parameter yields an empty list without building an executor context.
        if (executeParam == null) {
            return Lists.newArrayList();
        }
        // 构建执行数据
        ExecuteContextModel executeContext = dataViewExecutor.buildContext(executeParam);
        // 执行查询数据
        return dataViewExecutor.executeQuery(executeContext);
    }

    @Override
    public Page<JSONObject> executePageQuery(ExecuteParamModel executeParam) {
        if (executeParam == null) {
            return new PageImpl<>(Lists.newArrayList());
        }
        PageableModel pageable = executeParam.getPageable();
        // Without paging, the first page of 50 rows is used, and it is written back into
        // executeParam so the executor's context sees it.
        if (pageable == null) {
            pageable = new PageableModel(0, 50);
            executeParam.setPageable(pageable);
        }
        // 构建执行数据
        ExecuteContextModel executeContext = dataViewExecutor.buildContext(executeParam);
        // 执行查询数据
        return dataViewExecutor.executePageQuery(executeContext);
    }

    /**
     * The SQL is split on whitespace, and each token is lowercased and compared whole against the
     * keyword list. Example: "SELECT a FROM t" passes, while "select a from t;" fails on the token
     * "t;".
     */
    private void checkSQL(DataViewEntity dataView) {
        String[] notAllowed = {"delete", "insert", "update", "drop", "create", "alter", ";"};
        List<String> notAllowedList = Arrays.asList(notAllowed);

        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");

        String sql = dataView.getSourceSql();
        // Only tokens that are a listed keyword, or that contain a semicolon, are rejected.
        List<String> words = Arrays.asList(StringUtils.split(sql));
        // 只允许select起始，不允许含有关键字，且不能以分号结尾
        if (!CollectionUtils.isEmpty(words)) {
            Validate.isTrue("select".equals(StringUtils.lowerCase(words.get(0))), "查询语句只允许以'select'起始的查询语句");
            words.forEach(o1 -> Validate.isTrue(!notAllowedList.contains(StringUtils.lowerCase(o1)) && !o1.contains(";"), String.format("语句中不能含有字符%s", o1)));
            Validate.isTrue(!words.get(words.size() - 1).contains(";"), "最后一个词后不能接分号");
        }
    }

    /**
     * Each query row is read by position: id, code, name, group id, and two counts that the code
     * casts to BigInteger. Views are then nested under the groups returned by the group service
     * for the same code.
     */
    @Override
    public JSONArray findByDataSourceCode(String dataSourceCode) {
        List<Object[]> jsonList;
        if (StringUtils.isBlank(dataSourceCode)) {
            jsonList = dataViewEntityRepository.findByDataSourceCode();
        } else {
            jsonList = dataViewEntityRepository.findByDataSourceCode(dataSourceCode);
        }
        JSONArray jsonViewArr = new JSONArray();
        if (!CollectionUtils.isEmpty(jsonList)) {
            jsonList.forEach(e -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", e[0].toString());
                jsonObject.put("code", e[1].toString());
                jsonObject.put("title", e[2].toString());
                jsonObject.put("datasourcegroup", e[3].toString());
                // Null counts become 0.
                jsonObject.put("outCount", e[4] == null ? 0 : ((BigInteger) e[4]).intValue());
                jsonObject.put("displayCount", e[5] == null ? 0 : ((BigInteger) e[5]).intValue());
                jsonViewArr.add(jsonObject);
            });
        }
        JSONArray groupArr = new JSONArray();
        List<DataViewGroupEntity> groupList = dataViewGroupService.findByDataSourceCode(dataSourceCode);
        // When a blank code is given, the group service returns the main-source groups of the
        // current app.
        Validate.notNull(groupList, "根据数据源code值未能获取到视图分组信息，请检查!!");
        groupList.forEach(e -> {
            JSONObject jsonObject = new JSONObject();
            JSONArray viewArr = new JSONArray();
            jsonObject.put("id", e.getId());
            jsonObject.put("title", e.getGroupName());
            jsonObject.put("targetTable", e.getTargetTable());
            // A view is listed under the group whose id matches its group column. Views whose
            // group is not in groupList appear nowhere, and every group gets a children array,
            // even an empty one.
            if (!jsonViewArr.isEmpty()) {
                jsonViewArr.stream().filter(view -> StringUtils.equals(e.getId(), ((JSONObject) view).getString("datasourcegroup"))).forEach(viewArr::add);
            }
            jsonObject.put("children", viewArr);
            groupArr.add(jsonObject);
        });
        return groupArr;
    }

    @Override
    public List<DataViewEntity> findByDataSource(String dataSourceId) {
        // Blank ids return an immutable empty list rather than querying.
        if (StringUtils.isBlank(dataSourceId)) {
            return Collections.emptyList();
        }
        return dataViewEntityRepository.findByDataSource(dataSourceId);
    }

    @Override
    public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId) {
        if (StringUtils.isBlank(dataViewGroupId)) {
            return Collections.emptyList();
        }
        return dataViewEntityRepository.findByDataViewGroup(dataViewGroupId);
    }

    @Override
    public DataViewEntity findByFields(String fieldsId) {
        if (StringUtils.isBlank(fieldsId)) {
            return null;
        }
        return dataViewEntityRepository.findByFields(fieldsId);
    }

    @Override
    public DataViewEntity findByFilters(String filtersId) {
        if (StringUtils.isBlank(filtersId)) {
            return null;
        }
        return dataViewEntityRepository.findByFilters(filtersId);
    }

    @Override
    public DataViewEntity findBySystemFilters(String systemFiltersId) {
        if (StringUtils.isBlank(systemFiltersId)) {
            return null;
        }
        return dataViewEntityRepository.findBySystemFilters(systemFiltersId);
    }

    /**
     * The key is prefixed with the method name so it cannot collide with findByCode entries for
     * the same code; null results are not cached.
     */
    @Cacheable(cacheNames = "dataView", key = "'findDetailsByCode_' + #code", unless = "#result == null")
    @Override
    public DataViewEntity findDetailsByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return this.dataViewEntityRepository.findDetailsByCode(code);
    }

    /**
     * Shares the "dataView" cache with findDetailsByCode, so update, delete and import clear both
     * together.
     */
    @Cacheable(cacheNames = "dataView", key = "'findByCode_' + #code", unless = "#result == null")
    @Override
    public DataViewEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return this.dataViewEntityRepository.findByCode(code);
    }

    @Override
    public List<DataViewEntity> findDetailsByIds(String[] ids) {
        // Null or empty ids give a new mutable list.
        if (ids == null || ids.length == 0) {
            return Lists.newArrayList();
        }
        return dataViewEntityRepository.findDetailsByIds(ids);
    }

    @Override
    public DataViewEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<DataViewEntity> op = dataViewEntityRepository.findById(id);
        return op.orElse(null);

    }

    @Override
    public int countByIds(String[] ids) {
        if (ids == null || ids.length <= 0) {
            return 0;
        }
        return dataViewEntityRepository.countByIds(ids);
    }

    /**
     * Only checks that the view and the group both exist before reassigning the view's group.
     */
    @Override
    @Transactional
    public void moveGroup(String dataViewId, String dataViewGroupId) {
        Validate.notBlank(dataViewId, "所选视图ID不能为空！");
        Validate.notBlank(dataViewGroupId, "所选新分组ID不能为空！");

        DataViewEntity dataViewEntity = dataViewEntityRepository.findById(dataViewId).orElse(null);
        Validate.notNull(dataViewEntity, "未找到所选视图信息，请检查！");

        DataViewGroupEntity group = dataViewGroupService.findById(dataViewGroupId);
        Validate.notNull(group, "未找到所选分组信息，请检查！");

        dataViewEntity.setDataViewGroup(group);
        dataViewEntityRepository.saveAndFlush(dataViewEntity);
    }

    /**
     * 根据数据视图分组id获取数据信息总数
     *
     * @param groupId 数据视图分组id
     * @return 数据视图总数
     */
    @Override
    public long countByDataViewGroupId(String groupId) {
        // DataViewGroupServiceImpl.deleteById refuses to delete a group while this count is
        // non-zero.
        return dataViewEntityRepository.countByDataViewGroupId(groupId);
    }

    @Override
    public List<DataViewEntity> findAllByConditions(DataViewEntity dataView) {
        // Without conditions, all views are loaded and kept only if their project name equals the
        // current app. With conditions, Example matching applies and the app filter is not added.
        if (dataView == null) {
            List<DataViewEntity> dataViewEntities = dataViewEntityRepository.findAll();
            if (!CollectionUtils.isEmpty(dataViewEntities)) {
                dataViewEntities = dataViewEntities
                        .stream()
                        .filter(dataViewEntity -> StringUtils.equals(platformContext.getAppName(), dataViewEntity.getProjectName()))
                        .collect(Collectors.toList());
            }
            return dataViewEntities;
        }
        Example<DataViewEntity> example = Example.of(dataView);
        return dataViewEntityRepository.findAll(example);
    }

    /**
     * Runs in its own new transaction. IOException and ClassNotFoundException while reading are
     * logged into the import report rather than thrown, but exceptions from the per-view import
     * propagate.
     */
    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    @CacheEvict(cacheNames = "dataView", allEntries = true)
    public void importData(MigrateImportModel importModel) {
        Validate.notNull(importModel, "导入信息不能为空");
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, "导入文件不能为空");
        Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");
        importModel.appendLine("开始导入数据");
        ZipEntry dataViewEntry = zipFile.getEntry("dataview.in");
        if (dataViewEntry == null) {
            importModel.appendLine("导入压缩包中未发现数据文件，请检查");
        }
        if (dataViewEntry != null) {
            // The stream must hold two objects in order, the view list first and then the
            // authority list.
            try (InputStream is = zipFile.getInputStream(dataViewEntry);
                 ObjectInputStream ois = new ObjectInputStream(is) {
                     @Override
                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                         // Each class named in the stream is checked against the package prefixes
                         // before it is resolved.
                         if (!isImportAllowedClass(desc.getName())) {
                             throw new InvalidClassException(desc.getName(), "不支持导入的数据类型");
                         }
                         return super.resolveClass(desc);
                     }
                 }) {
                List<DataViewEntity> dataViews = (List<DataViewEntity>) ois.readObject();
                List<DataAuthEntity> auths = (List<DataAuthEntity>) ois.readObject();
                if (CollectionUtils.isEmpty(dataViews)) {
                    importModel.appendLine("导入的数据为空");
                } else {
                    this.importData(dataViews, auths, importModel);
                }
            } catch (IOException | ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                importModel.append("读取业务数据失败：").appendLine(e.getMessage());
            }
        }
    }

    /**
     * Array descriptors have their leading brackets stripped. Object arrays such as
     * "[Ljava.util.Date;" are judged by the element class inside "L...;", while arrays of
     * primitives such as "[I" pass. Plain names must start with one of the prefixes, which end in
     * a dot so that whole package segments are matched.
     */
    private static boolean isImportAllowedClass(String className) {
        String name = StringUtils.stripStart(className, "[");
        if (!name.equals(className)) {
            if (!(name.startsWith("L") && name.endsWith(";"))) {
                return true;
            }
            name = name.substring(1, name.length() - 1);
        }
        return StringUtils.startsWithAny(name, IMPORT_ALLOWED_PACKAGES);
    }

    /**
     * Without an authority code, or when the authority has no vertical rules, every field name of
     * the view is returned; otherwise SQLAuthVerticalAnalysis narrows the set.
     */
    @Override
    public Set<String> findFieldsByCodeAndAuthCode(String code, String authCode) {
        if (StringUtils.isBlank(code)) {
            return Sets.newHashSet();
        }
        DataViewEntity dataView = dataViewEntityRepository.findByCode(code);
        if (dataView == null) {
            return Sets.newHashSet();
        }
        Set<DataViewFieldEntity> fields = dataView.getFields();
        if (CollectionUtils.isEmpty(fields)) {
            return Sets.newHashSet();
        }
        Set<String> fieldNames = fields.stream().map(DataViewFieldEntity::getFieldName).collect(Collectors.toSet());
        if (StringUtils.isBlank(authCode)) {
            return fieldNames;
        }
        DataAuthEntity auth = dataAuthService.findDetailsByDataViewCodeAndAuthCode(code, authCode);
        if (auth == null || CollectionUtils.isEmpty(auth.getVerticalAuths())) {
            return fieldNames;
        }
        return SQLAuthVerticalAnalysis.getVerticalField(fields, auth.getVerticalAuths());
    }

    private void importData(List<DataViewEntity> dataViews, List<DataAuthEntity> auths, MigrateImportModel importModel) {
        // The total is the number of views read; each view's log section is numbered from 1.
        importModel.setTotalCount(dataViews.size());
        Map<String, List<DataAuthEntity>> authMap = this.getAuthMapByDataViewKey(auths);
        for (int i = 0; i < dataViews.size(); i++) {
            DataViewEntity dataView = dataViews.get(i);
            importModel.appendLine(StringUtils.join("--------[", (i + 1), "]----------"));
            this.importData(dataView, importModel, authMap);
        }
    }

    /**
     * Groups authorities by the code of their view so each imported view can pick up its own list;
     * insertion order within a list is kept.
     */
    private Map<String, List<DataAuthEntity>> getAuthMapByDataViewKey(List<DataAuthEntity> auths) {
        Map<String, List<DataAuthEntity>> authMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(auths)) {
            for (DataAuthEntity auth : auths) {
                String dataViewCode = auth.getDataView().getCode();
                List<DataAuthEntity> dataAuths = authMap.get(dataViewCode);
                if (dataAuths == null) {
                    dataAuths = new ArrayList<>();
                }
                dataAuths.add(auth);
                authMap.put(dataViewCode, dataAuths);
            }
        }
        return authMap;
    }

    private void importData(DataViewEntity dataView, MigrateImportModel importModel, Map<String, List<DataAuthEntity>> authMap) {
        importModel.append("开始处理数据：").appendLine(dataView.getName());
        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();

        // The lookup uses the imported code before any renaming, which decides the branch below.
        DataViewEntity dbDataView = dataViewEntityRepository.findByCode(dataView.getCode());
        //都要处理持久化ID
        this.handleImportDataId(dataView);
        // An existing view is skipped, overwritten or copied under a new code depending on the
        // mode; a new view is created whatever the mode.
        if (dbDataView != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("数据视图已存在，跳过");
            importModel.addSkipCount();
            return;
        }
        if (dbDataView != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("数据视图已存在，进行更新覆盖");
            this.handleUpdateData(dataView, dbDataView, importModel);
            dataAuthService.importAuths(authMap.get(dataView.getCode()), importModel);
            return;
        }
        if (dbDataView != null && ImportExecuteModeEnum.ADD == executeMode) {
            //以新生成的编码创建数据视图
            List<DataAuthEntity> viewAuths = authMap.get(dataView.getCode());
            this.handleCreateDataOnExist(dataView, importModel);
            dataAuthService.importAuths(viewAuths, importModel);
            return;
        }
        if (dbDataView == null) {
            this.handleCreateData(dataView, importModel);
            dataAuthService.importAuths(authMap.get(dataView.getCode()), importModel);
            return;
        }
        // Reached only when the view exists and the mode is none of SKIP, UPDATE or ADD.
        importModel.appendLine("暂不支持的执行方式");
        importModel.addSkipCount();
    }

    private void handleCreateDataOnExist(DataViewEntity dataView, MigrateImportModel importModel) {
        importModel.appendLine("数据视图已存在，执行已存在新增导入");
        // Tries code_1, code_2 and so on, taking the first code with no stored view. Example: with
        // "orders" and "orders_1" taken, "orders_2" is used.
        int count = 1;
        String newCode;
        while (true) {
            newCode = StringUtils.join(dataView.getCode(), "_", count);
            count++;
            long codeCount = dataViewEntityRepository.countByCode(newCode);
            if (codeCount <= 0) {
                break;
            }
        }
        importModel.append("生成新的数据视图：").appendLine(newCode);
        importModel.appendLine("导入模版数据");
        dataView.setCode(newCode);
        this.handleCreateData(dataView, importModel);
    }

    private void handleCreateData(DataViewEntity dataView, MigrateImportModel importModel) {
        importModel.appendLine("开始新增数据视图");
        //先处理数据源
        DataSourceEntity dataSource = dataView.getDataSource();
        // The data source is matched by code, since its id was cleared; it is created through the
        // dynamic manager only when no source has that code.
        if (dataSource != null) {
            DataSourceEntity dbDataSource = dataSourceService.findByCode(dataSource.getCode());
            if (dbDataSource == null) {
                importModel.appendLine("导入数据视图关联的数据源");
                dbDataSource = dynamicDataSourceManager.create(dataSource);
            }
            dataView.setDataSource(dbDataSource);
        }
        //处理数据视图分组信息
        DataViewGroupEntity group = dataView.getDataViewGroup();
        if (group != null) {
            DataViewGroupEntity dbGroup = this.handleDataViewGroup(group, importModel);
            dataView.setDataViewGroup(dbGroup);
        }
        importModel.appendLine("导入数据视图");
        // Full validation runs, so a duplicate code, Chinese characters in the code or a bad SQL
        // length throw and end the import.
        this.create(dataView, false);
        importModel.addCreateCount();
    }

    /**
     * Groups are matched by code; when a group is missing, its parents are resolved or created
     * first so the group is created with a stored parent.
     */
    private DataViewGroupEntity handleDataViewGroup(DataViewGroupEntity group, MigrateImportModel importModel) {
        DataViewGroupEntity dbGroup = dataViewGroupService.findByCode(group.getCode());
        if (dbGroup != null) {
            return dbGroup;
        }
        DataViewGroupEntity parent = group.getParent();
        if (parent != null) {
            DataViewGroupEntity dbParent = this.handleDataViewGroup(parent, importModel);
            group.setParent(dbParent);
        }
        importModel.append("导入数据视图分组：").appendLine(group.getGroupName());
        // The group service's validation applies here, including its code and target table
        // uniqueness and its table check.
        return dataViewGroupService.create(group, false);
    }

    private void handleUpdateData(DataViewEntity dataView, DataViewEntity dbDataView, MigrateImportModel importModel) {
        DataSourceEntity dataSource = dataView.getDataSource();
        DataSourceEntity dbDataSource = dbDataView.getDataSource();
        // A view may not switch between the main source and a third-party source through import;
        // the exception propagates out of importData.
        if ((dataSource == null && dbDataSource != null) || (dataSource != null && dbDataSource == null)) {
            throw new IllegalArgumentException("导入的数据视图与现有数据视图分别属于主数据源和第三方数据源，取消导入");
        }
        // The stored id is set so update treats the imported view as the existing row; data source
        // and group remain as stored.
        dataView.setId(dbDataView.getId());
        this.update(dataView);

        importModel.appendLine("更新成功");
        importModel.addUpdateCount();
    }

    /**
     * Clears the ids of the view, its whole group chain, its filters, fields, system filters and
     * data source, so that create assigns new ids and lookups elsewhere use codes.
     */
    private void handleImportDataId(DataViewEntity dataView) {
        dataView.setId(null);

        DataViewGroupEntity group = dataView.getDataViewGroup();
        if (group != null) {
            // The do-while walks up through every parent, so an imported group tree never keeps
            // ids from the source system.
            do {
                group.setId(null);
            } while ((group = group.getParent()) != null);
        }

        Set<DataViewFilterEntity> filters = dataView.getFilters();
        if (!CollectionUtils.isEmpty(filters)) {
            filters.forEach(f -> f.setId(null));
        }

        Set<DataViewFieldEntity> fields = dataView.getFields();
        if (!CollectionUtils.isEmpty(fields)) {
            fields.forEach(f -> f.setId(null));
        }

        Set<DataViewSystemEntity> systemFilters = dataView.getSystemFilters();
        if (!CollectionUtils.isEmpty(systemFilters)) {
            systemFilters.forEach(f -> f.setId(null));
        }

        DataSourceEntity dataSource = dataView.getDataSource();
        if (dataSource != null) {
            dataSource.setId(null);
        }
    }
}
