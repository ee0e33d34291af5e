/*
 * Turns one spreadsheet row, given as an Object array, into a bean whose fields carry
 * NebulaExcelColumn, and adds helpers for Excel column letters, blank-row checks and type
 * conversion. setValue(Class, Object[]) creates the bean and reads each annotated field's cell by
 * its order index. It then applies the regex and nullable rules, parses the text for the field's
 * type and calls the public setter. The shared static ConvertUtilsBean holds two converters
 * registered once in the static block, and convert uses it. Failures surface as
 * ExcelMigrateException, which setValue throws without declaring, so it is an unchecked exception.
 */
package com.torvevio.platform.kuiper.starter.common.excel;

import com.torvevio.platform.kuiper.starter.common.constant.ExcelConstants;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelUtils.class);

    private ExcelUtils() {
    }

    /**
     * Public and static, so every caller shares these converters, and a converter registered
     * elsewhere for Date or Integer replaces the one set up in the static block below for all
     * callers.
     */
    public static ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();

    static {
        // Reads the value as an Excel date serial number and lets POI's DateUtil turn it into a
        // Date; text that is not a number fails with NumberFormatException from parseDouble.
        convertUtilsBean.register(new Converter() {
            @Override
            public <T> T convert(Class<T> type, Object value) {
                if (value != null) {
                    return (T) DateUtil.getJavaDate(Double.parseDouble(value.toString()));
                }
                return null;
            }
        }, Date.class);

        // Accepts only unsigned digits with an optional decimal part and truncates the fraction,
        // so "12.7" gives 12, while "-3", "1e3" or "abc" give null.
        convertUtilsBean.register(new Converter() {
            @Override
            public <T> T convert(Class<T> type, Object value) {
                if (value != null) {
                    String src = value.toString();
                    if (src.matches("\\d+(\\.\\d+)?")) {
                        BigDecimal bigDecimal = new BigDecimal(value.toString());
                        return (T) new Integer(bigDecimal.intValue());
                    }
                }
                return null;
            }
        }, Integer.class);
    }

    /**
     * 数据类型转换
     *
     * @param o 要转换的数据
     * @param c 转换类型
     * @return 转换后的数据，o 为 null 时返回空字符串
     */
    public static Object convert(Object o, Class<?> c) throws ExcelMigrateException {
        // A null input yields the empty string rather than null, whatever c is; any other input is
        // converted from its toString() form, so the Date and Integer converters above always
        // receive text.
        if (o == null) {
            return "";
        }
        return convertUtilsBean.convert(o.toString(), c);
    }

    /**
     * 判断数组数据全为空
     *
     * @param os 要判断的数组
     * @return 返回boolean (true/false)
     */
    public static boolean isEmpty(Object[] os) {
        // Starts true so that a null or zero-length array counts as empty; an element counts as
        // filled once its toString() is not "", so a cell holding only spaces makes the row
        // non-empty.
        boolean isEmpty = true;
        if (ArrayUtils.isNotEmpty(os)) {
            for (Object o : os) {
                if (o != null && !"".equals(o.toString())) {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }

    /**
     * Excel 列号转int类型列号
     *
     * @param c String 列号
     * @return int 转换后列号
     */
    public static int getColumnIndex(String c) {
        // The last letter supplies the units value from ExcelConstants.columnMap, and each earlier
        // letter adds its mapped value times 26 raised to the number of letters after it, so "AB"
        // gives map(B) + 26 * map(A); an empty string throws StringIndexOutOfBoundsException here.
        int res = ExcelConstants.columnMap.get(c.charAt(c.length() - 1));
        if (c.length() > 1) {
            for (int i = 1; i < c.length(); i++) {
                char r = c.charAt(i - 1);
                res = res + new Double(Math.pow(26, c.length() - i)).intValue() * ExcelConstants.columnMap.get(r);
            }
        }
        return res;
    }

    /**
     * 转换excel列坐标 从A-Z超出二十六位后用AA-AZ BA-BZ 后三位 AAA-AAZ
     *
     * @param columnIndex 列索引
     * @return Excel列字符
     */
    public static String excelColIndexToStr(int columnIndex) {
        // The index is 1-based: 1 is "A", and 0 or a negative index gives null.
        if (columnIndex <= 0) {
            return null;
        }
        String columnStr = "";
        // Shifting to 0-based makes each pass one base-26 digit, and the extra decrement on later
        // passes accounts for letters having no zero digit. Trace 28: 27 gives 'B' and carries 1,
        // which becomes 0 and gives 'A', so "AB"; likewise 26 gives "Z", 27 gives "AA" and 52
        // gives "AZ".
        columnIndex--;
        do {
            if (columnStr.length() > 0) {
                columnIndex--;
            }
            columnStr = ((char) (columnIndex % 26 + (int) 'A')) + columnStr;
            columnIndex = (columnIndex - columnIndex % 26) / 26;
        } while (columnIndex > 0);
        return columnStr;
    }

    /**
     * 正则校验
     */
    private static boolean match(String regex, String str) {
        // Compiles the pattern on every call and requires the whole string to match, not just a
        // part of it.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * 为实体类属性赋值
     * 此处的实体类一定要符合标准javaBean规范
     *
     * @param clazz  class对象
     * @param values 行数据
     */
    public static Object setValue(Class<?> clazz, Object[] values) throws InstantiationException, IllegalAccessException {
        // newInstance needs an accessible no-argument constructor, and only fields declared on
        // clazz itself are mapped, not inherited ones.
        Object o = clazz.newInstance();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
            if (nebulaExcelColumn != null) {
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                Method fieldSetMet = null;
                try {
                    // The setter must be public and take exactly the field's declared type, so a
                    // primitive int field needs setX(int); the boxed values passed below are
                    // unboxed by invoke.
                    fieldSetMet = clazz.getMethod("set" + StringUtils.capitalize(field.getName()), field.getType());
                } catch (NoSuchMethodException e) {
                    throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法不存在，请检查:" + field.getName(), e);
                }

                // order() indexes the row directly, so a row shorter than the largest order throws
                // ArrayIndexOutOfBoundsException; a null cell is handled as the empty string.
                Object value = values[nebulaExcelColumn.order()];
                String tmp = "";
                if (value != null) {
                    tmp = String.valueOf(value);
                }
                // The regex runs before the nullable check and also on blank cells, so a pattern
                // that rejects "" fails a blank cell even when nullable is true.
                if (StringUtils.isNoneBlank(nebulaExcelColumn.regex())) {
                    boolean check = match(nebulaExcelColumn.regex(), tmp);
                    if (!check) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "规则验证失败 字段【" + field.getName() + "】regex:" + nebulaExcelColumn.regex() + " 值:" + tmp);
                    }
                }

                if (!nebulaExcelColumn.nullable() && StringUtils.isBlank(tmp)) {
                    throw new ExcelMigrateException(nebulaExcelColumn, "非空规则验证失败 字段【" + field.getName() + "】");
                }
                if (StringUtils.isBlank(tmp) && !String.class.isAssignableFrom(fieldType)) {
                    continue;
                }

                if (String.class.isAssignableFrom(fieldType)) {
                    try {
                        fieldSetMet.invoke(o, tmp);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Date.class.isAssignableFrom(fieldType)) {
                    // A blank cell on a nullable non-String field is skipped above and left unset;
                    // only String fields receive "".
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Date类型数据为空，请检查");
                    }
                    String dateFormat = nebulaExcelColumn.format();
                    Date date = null;
                    try {
                        // A format from the annotation is parsed with SimpleDateFormat, whose
                        // parse(String) reads from the start and may ignore trailing text; without
                        // one, the cell must be in yyyy-MM-dd HH:mm:ss form.
                        if (StringUtils.isNoneBlank(dateFormat)) {
                            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                            date = sdf.parse(tmp);
                        } else {
                            date = DateUtils.parseDate(tmp, "yyyy-MM-dd HH:mm:ss");
                        }
                    } catch (Exception e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "日期格式转换异常：日期数据(" + tmp + ") 期望输入格式（" + dateFormat + "）", e);
                    }
                    try {
                        fieldSetMet.invoke(o, date);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Integer类型数据为空，请检查");
                    }
                    // A fraction is truncated as in the registered converter: "12.0" gives 12.
                    Integer intval = new BigDecimal(tmp).toBigInteger().intValueExact();
                    // intValueExact has already thrown ArithmeticException for values outside int
                    // range, and non-numeric text fails in the BigDecimal constructor with
                    // NumberFormatException; neither is wrapped in ExcelMigrateException.
                    try {
                        fieldSetMet.invoke(o, intval);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (BigDecimal.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("BigDecimal类型数据为空，请检查");
                    }
                    // The text keeps its full precision and scale, so "1.50" keeps scale 2.
                    BigDecimal intval = new BigDecimal(tmp);
                    try {
                        fieldSetMet.invoke(o, intval);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Long类型数据为空，请检查");
                    }
                    // The fraction is dropped before the range check, so "3.9" gives 3, and
                    // anything beyond long range throws ArithmeticException.
                    Long temp = new BigDecimal(tmp).toBigInteger().longValueExact();
                    try {
                        fieldSetMet.invoke(o, temp);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Double类型数据为空，请检查");
                    }
                    Double temp = null;
                    // A trailing percent sign divides by 100, so "12.5%" becomes 0.125; without it
                    // the text is parsed as it stands.
                    if (StringUtils.endsWith(tmp, "%")) {
                        tmp = StringUtils.substringBefore(tmp, "%");
                        temp = Double.parseDouble(tmp) / 100;
                    } else {
                        temp = Double.parseDouble(tmp);
                    }
                    try {
                        fieldSetMet.invoke(o, temp);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Boolean类型数据为空，请检查");
                    }
                    // Only "true" in any letter case gives true; "1", "yes" or "Y" all give false
                    // without error.
                    Boolean temp = Boolean.parseBoolean(tmp);
                    try {
                        fieldSetMet.invoke(o, temp);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
                    if (StringUtils.isBlank(tmp)) {
                        throw new ExcelMigrateException("Float类型数据为空，请检查");
                    }
                    Float temp = null;
                    // Same percent handling as the Double branch, so "50%" becomes 0.5f.
                    if (StringUtils.endsWith(tmp, "%")) {
                        tmp = StringUtils.substringBefore(tmp, "%");
                        temp = Float.parseFloat(tmp) / 100;
                    } else {
                        temp = Float.parseFloat(tmp);
                    }
                    try {
                        fieldSetMet.invoke(o, temp);
                    } catch (IllegalAccessException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法无法访问，请检查:" + field.getName(), e);
                    } catch (InvocationTargetException e) {
                        throw new ExcelMigrateException(nebulaExcelColumn, "字段属性set方法调用失败，请检查:" + field.getName(), e);
                    }
                } else {
                    // Any other field type, such as Short or LocalDate, is logged and rejected,
                    // which stops the whole row.
                    LOGGER.error(String.format("not supper type: %s", fieldType));
                    throw new ExcelMigrateException(nebulaExcelColumn, "字段类型无效 字段:" + field.getName() + " 类型:" + fieldType);
                }
            }
        }
        return o;
    }

    /**
     * 将数组数据转换为Set
     *
     * @param values 数组类型对象
     */
    public static Object setValue(Object[] values) {
        // Duplicates collapse and no column order is kept; a null array throws
        // NullPointerException.
        return Arrays.stream(values).collect(Collectors.toSet());
    }
}
