/*
 * Rewrites dynamic SQL by turning each "{:name}" system-parameter placeholder into a positional
 * "?" and recording a matching SQLParamModel. The caller's map is shared state: RESULT_SQL
 * receives the rewritten SQL, SYSTEM_PARAM_VALUES collects the models in placeholder order, and
 * COUNTER supplies each model's binding index. COUNTER must already hold an Integer before the
 * call. Preset (type 3) models keep the parameter name and DataViewSystemEntity as their source,
 * the same two parts SQLPresetValueAnalysis.systemPresetValues joins into its map keys.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.dataview.model.SQLParamModel;
import com.torvevio.platform.core.service.invoke.model.InvokeOperations;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 动态SQL中系统参数的解析
 * </p>
 *
 */
class SQLSystemParamAnalysis {

    /**
     * Only the static method is meant to be used, so no instance can be made.
     */
    private SQLSystemParamAnalysis() {
    }

    /**
     *
     * <p>
     * description：根据自定义的规则分析SQL语句{@link SQLParamModel}系统参数部分,设置自增传参序号
     * </p>
     */
    static void buildSystemParamAnalysis(Set<DataViewSystemEntity> systemFilters, InvokeParams invokeParams,
                                         Map<SQLCorrelationEnum, Object> map, String sourceSQL) {
        // With no system filters the SQL is passed through unchanged, and SYSTEM_PARAM_VALUES and
        // COUNTER are left untouched.
        if (CollectionUtils.isEmpty(systemFilters)) {
            map.put(SQLCorrelationEnum.RESULT_SQL, sourceSQL);
            return;
        }

        // Matches "{:" then one letter, then word characters, then "}"; "{:deptId}" matches but
        // "{:1abc}" does not.
        Pattern pattern = Pattern.compile("\\{\\:[a-zA-Z]{1}\\w*\\}");

        // Runs once per entity and always takes the first placeholder still left. If the SQL has
        // fewer placeholders than entities, the name stays null and Validate.notBlank throws.
        for (int i = 0; i < systemFilters.size(); i++) {
            final Matcher matcher = pattern.matcher(sourceSQL);
            String name = null;
            if (matcher.find()) {
                // Strips the two-character prefix and the closing brace: "{:deptId}" has length 9,
                // and substring(2, 8) gives "deptId".
                name = matcher.group().substring(2, matcher.group().length() - 1);
            }
            Validate.notBlank(name, "根据正则表达式，没有获取到系统参数信息");
            final String systemParamName = name;
            RegExUtils.removeFirst(sourceSQL, pattern);
            // Looks the placeholder name up among the filters; a name no entity has fails the
            // notNull check below.
            Optional<DataViewSystemEntity> found = systemFilters.stream()
                    .filter((e) -> StringUtils.equals(e.getParamName(), systemParamName)).findFirst();
            DataViewSystemEntity systemEntity = found.orElse(null);
            Validate.notNull(systemEntity, "做系统参数分析时，未能查询到系统参数信息，请检查！！");
            Validate.isTrue(systemEntity.getParamSourceType() != null, "做系统参数分析时，未能获取到参数来源信息，请检查！！");

            // Reuses the set already in the map if there is one. The stored value must be a
            // LinkedHashSet or the cast fails, and insertion order is the "?" order.
            Set<SQLParamModel> values = map.get(SQLCorrelationEnum.SYSTEM_PARAM_VALUES) != null
                    ? (LinkedHashSet<SQLParamModel>) map.get(SQLCorrelationEnum.SYSTEM_PARAM_VALUES)
                    : new LinkedHashSet<>();
            map.put(SQLCorrelationEnum.SYSTEM_PARAM_VALUES, values);

            SQLParamModel paramModel = null;
            switch (systemEntity.getParamSourceType()) {
                case 1: // 外部传入
                    // The caller must supply an operation under the same name, with a non-null
                    // compare value.
                    InvokeOperations model = invokeParams.get(systemParamName);
                    Validate.notNull(model, "外部传入的参数不能为空，请检查!!");
                    Object compareValue = model.getCompareValue();
                    Validate.notNull(compareValue, "外部传入的参数值不能为空，请检查!!");
                    // The first match of the pattern is replaced by "?" for positional binding.
                    sourceSQL = RegExUtils.replaceFirst(sourceSQL, pattern, "?");

                    paramModel = new SQLParamModel();
                    paramModel.setValue(compareValue);
                    paramModel.setParamName(systemEntity.getParamName());
                    paramModel.setParamType(systemEntity.getParamType());
                    // Transfer type records the source type (1 external, 2 static, 3 preset), so
                    // later binding can tell how the value was obtained.
                    paramModel.setTransferType(1);
                    paramModel.setMappingType(model.getMappingType());
                    setCouter(paramModel, map);
                    values.add(paramModel);

                    break;
                case 2: // 静态值
                    sourceSQL = RegExUtils.replaceFirst(sourceSQL, pattern, "?");

                    paramModel = new SQLParamModel();
                    // The static value is bound as stored on the entity.
                    paramModel.setValue(systemEntity.getParamValue());
                    paramModel.setParamName(systemEntity.getParamName());
                    paramModel.setParamType(systemEntity.getParamType());
                    paramModel.setTransferType(2);
                    // TODO 映射类型是什么
                    paramModel.setMappingType(systemEntity.getParamType());
                    setCouter(paramModel, map);
                    values.add(paramModel);

                    break;
                case 3: // 预置值
                    sourceSQL = RegExUtils.replaceFirst(sourceSQL, pattern, "?");
                    paramModel = new SQLParamModel();
                    // For a preset the value is the preset key, such as "userId", not the user's
                    // data, and ParamKey plus Source carry what is needed to find the resolved
                    // value.
                    paramModel.setValue(systemEntity.getParamValue());
                    paramModel.setParamName(systemEntity.getParamName());
                    paramModel.setParamKey(systemEntity.getParamName());
                    paramModel.setTransferType(3);
                    paramModel.setSource(DataViewSystemEntity.class);
                    setCouter(paramModel, map);
                    values.add(paramModel);
                    break;
                default:
                    break;
            }
        }
        // Written only after every placeholder has been handled; a failed Validate check leaves
        // RESULT_SQL unset.
        map.put(SQLCorrelationEnum.RESULT_SQL, sourceSQL);
    }

    /**
     *
     * <p>
     * description：设置参数计数器
     * </p>
     */
    private static void setCouter(SQLParamModel paramModel, Map<SQLCorrelationEnum, Object> map) {
        // COUNTER must be present: removing an absent key returns null and the int cast throws.
        // Example: COUNTER 3 gives this model index 3 and leaves 4 in the map.
        int count = (int) map.remove(SQLCorrelationEnum.COUNTER);
        paramModel.setIndex(count++);
        map.put(SQLCorrelationEnum.COUNTER, count);
    }

}
