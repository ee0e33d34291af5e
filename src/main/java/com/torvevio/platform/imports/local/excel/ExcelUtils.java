/*
 * Static helpers for Excel import. They convert raw cell values through a ConvertUtilsBean with
 * custom Date and Integer converters, test whether a row is empty, map between column letters and
 * 1-based numbers, and fill a bean from one row. setValue(Class, Object[]) handles the bean path:
 * for each field annotated with NebulaExcelColumn it takes values[order], validates it against the
 * annotation's regex and nullable settings, parses it by the field's declared type, and calls the
 * matching setter through setExcelValue. Validation and type failures surface as ImportsException
 * naming the field or carrying the annotation's errorMessage.
 */
package com.torvevio.platform.imports.local.excel;

import com.torvevio.platform.imports.local.annotations.NebulaExcelColumn;
import com.torvevio.platform.imports.local.exception.ImportsException;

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

	private ExcelUtils() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelUtils.class);

	/**
	 * A separate instance from ExcelReaderWrapper's, with the same two converters; it is public
	 * and not final, so a registration made elsewhere changes every convert call.
	 */
	public static ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();

	static {
		// 注册日期转换类型
		convertUtilsBean.register(new Converter() {
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value != null) {
					return (T) DateUtil.getJavaDate(Double.parseDouble(value.toString()));
				}
				return null;
			}
		}, Date.class);

		// 注册整数转换类型
		convertUtilsBean.register(new Converter() {
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value != null) {
					String src = value.toString();
					// Only unsigned decimal text matches, so "8.9" becomes 8 and "-1" becomes
					// null.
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
	 * 转换类型
	 */
	public static Object convert(Object o, Class<?> c) throws ImportsException {
		if (o == null) {
			// Null input yields an empty string, not null, whatever class is requested.
			return "";
		}
		// The value is converted from its toString form, so a Date target expects numeric text
		// rather than a formatted date.
		return convertUtilsBean.convert(o.toString(), c);
	}

	/**
	 * 判断一个数组是否为空
	 *
	 * @param os os
	 * @return arr
	 */
	public static boolean isEmpty(Object[] os) {
		// 给定一个默认值
		boolean isEmpty = true;
		// A null or zero-length array counts as empty; otherwise any element with non-empty text,
		// even " ", makes the result false.
		if (ArrayUtils.isNotEmpty(os)) {
			for (Object o : os) {
				if (o != null) {
					String tmp = o.toString();
					if (!"".equals(tmp)) {
						isEmpty = false;
						break;
					}
				}
			}
		}
		return isEmpty;
	}

	/**
	 * 字母列号转为序号，从1开始
	 */
	public static int getColumnIndex(String c) {
		// Expects upper-case letters only. For "AB", B gives 2×1 and A gives 1×26, so the result
		// is 28; an empty string gives 0.
		int num = 0;
		int result = 0;
		int length = c.length();
		for (int i = 0; i < length; i++) {
			char ch = c.charAt(length - i - 1);
			num = ch - 'A' + 1;
			num *= Math.pow(26, i);
			result += num;
		}
		return result;
	}

	/**
	 * 数字转26进制字母
	 * 
	 * @param columnIndex 列序号
	 * @return 字母标识
	 */
	public static String excelColIndexToStr(int columnIndex) {
		if (columnIndex <= 0) {
			return null;
		}
		String columnStr = "";
		// Works with 0-based digits. For 28: 27 gives 'B' and leaves 1, the extra decrement on the
		// next pass turns that into 0 and 'A', and the result is "AB". Zero or negative input
		// returns null.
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

	private static boolean match(String regex, String str) {
		// The pattern is compiled on every call and must match the whole value, not a substring.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public static Object setValue(Class<?> clazz, Object[] values) throws InstantiationException, IllegalAccessException {
		// clazz needs an accessible no-argument constructor; only fields declared on clazz itself
		// are read, not inherited ones.
		Object o = clazz.newInstance();
		Field[] fields = clazz.getDeclaredFields();
		// 遍历所有属性
		for (Field field : fields) {
			// 获取字段上的NebulaExcelColumn注解
			NebulaExcelColumn nebulaExcelColumn = field.getAnnotation(NebulaExcelColumn.class);
			// 如果不为空
			if (nebulaExcelColumn != null) {
				// 取消安全检测
				field.setAccessible(true);
				// 获取字段声明类型
				Class<?> fieldType = field.getType();
				// 获取属性的set方法
				Method fieldSetMet = null;
				try {
					// Requires a public setter named "set" plus the capitalised field name that
					// takes exactly the field's type, e.g. setAmount(BigDecimal) for a field
					// amount.
					fieldSetMet = clazz.getMethod("set" + StringUtils.capitalize(field.getName()), field.getType());
				} catch (NoSuchMethodException e) {
					throw new ImportsException("字段属性set方法不存在，请检查:" + field.getName(), e);
				}
				// order() indexes values directly, so an order at or beyond the row length throws
				// ArrayIndexOutOfBoundsException.
				Object value = values[nebulaExcelColumn.order()];
				String tmp = "";
				if (value != null) {
					tmp = String.valueOf(value);
				}
				// 格式控制
				if (StringUtils.isNotBlank(nebulaExcelColumn.regex()) && StringUtils.isNotBlank(tmp)) {
					boolean check = match(nebulaExcelColumn.regex(), tmp);
					if (!check) {
						LOGGER.warn("规则验证失败 字段 '{}' regex:'{}' 值: '{}'", field.getName(), nebulaExcelColumn.regex(), tmp);
						throw new ImportsException(String.format("字段'%s'，错误:'%s' ", field.getName(), nebulaExcelColumn.errorMessage()));
					}
				}
				// 非空判断
				if (!nebulaExcelColumn.nullable() && StringUtils.isBlank(tmp)) {
					LOGGER.warn("非空规则验证失败 字段 '{}' ", field.getName());
					throw new ImportsException(String.format("字段'%s'，错误:'%s' ", field.getName(), nebulaExcelColumn.errorMessage()));
				}
				// 按字段类型转换并赋值
				if (String.class.isAssignableFrom(fieldType)) {
					setExcelValue(field, fieldSetMet, o, tmp);
				} else if (Date.class.isAssignableFrom(fieldType)) {
					Date date = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, date);
					} else {
						String dateFormat = nebulaExcelColumn.format();
						try {
							if (StringUtils.isNoneBlank(dateFormat)) {
								SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
								date = sdf.parse(tmp);
							} else {
								date = DateUtils.parseDate(tmp, "yyyy-MM-dd HH:mm:ss");
							}
						} catch (Exception e) {
							throw new ImportsException("日期格式转换异常：日期数据(" + tmp + ") 期望输入格式（" + dateFormat + "）", e);
						}
						setExcelValue(field, fieldSetMet, o, date);
					}
				} else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
					Integer intval = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, intval);
					} else {
						try {
							// Integer.parseInt accepts no fraction, so "12.0" is rejected here
							// with the column's errorMessage.
							intval = Integer.parseInt(tmp);
						} catch (NumberFormatException e) {
							LOGGER.warn("输入数字类型转型错误，请检查字段: '{}' 输入值: {}", field.getName(), tmp);
							throw new ImportsException(nebulaExcelColumn.errorMessage());
						}
						setExcelValue(field, fieldSetMet, o, intval);
					}
				} else if (BigDecimal.class.isAssignableFrom(fieldType)) {
					BigDecimal intval = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, intval);
					} else {
						// Unlike the Integer branch, parse failures in the BigDecimal, Long,
						// Double and Float branches are not wrapped and propagate as
						// NumberFormatException.
						intval = new BigDecimal(tmp);
						setExcelValue(field, fieldSetMet, o, intval);
					}
				} else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
					Long temp = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, temp);
					} else {
						temp = Long.parseLong(tmp);
						setExcelValue(field, fieldSetMet, o, temp);
					}
				} else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
					Double temp = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, temp);
					} else {
						if(StringUtils.endsWith(tmp,"%")) {
							// A trailing percent sign means the number is divided by 100, e.g.
							// "12.5%" becomes 0.125.
							tmp = StringUtils.substringBefore(tmp, "%");
							temp = Double.parseDouble(tmp) / 100;
						}else {
							temp = Double.parseDouble(tmp);
						}
						setExcelValue(field, fieldSetMet, o, temp);
					}
				} else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
					Boolean temp = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, temp);
					} else {
						// Any text other than "true", in any letter case, yields false.
						temp = Boolean.parseBoolean(tmp);
						setExcelValue(field, fieldSetMet, o, temp);
					}
				} else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
					Float temp = null;
					if (StringUtils.isBlank(tmp)) {
						setExcelValue(field, fieldSetMet, o, temp);
					} else {
						if(StringUtils.endsWith(tmp,"%")) {
							tmp = StringUtils.substringBefore(tmp, "%");
							temp = Float.parseFloat(tmp) / 100;
						}else {
							temp = Float.parseFloat(tmp);
						}
						setExcelValue(field, fieldSetMet, o, temp);
					}
				} else {
					LOGGER.error("not supper type: {}", fieldType);
					throw new ImportsException("字段类型无效 字段:" + field.getName() + " 类型:" + fieldType);
				}
			}
		}
		return o;
	}

	private static void setExcelValue(Field field, Method fieldSetMet, Object o, Object v) {
		// Null is skipped for primitive fields, which keep their default such as 0 or false,
		// because invoking a primitive setter with null would throw.
		if (v == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			fieldSetMet.invoke(o, v);
		} catch (IllegalAccessException e) {
			throw new ImportsException("字段属性set方法无法访问，请检查:" + field.getName(), e);
		} catch (InvocationTargetException e) {
			throw new ImportsException("字段属性set方法调用失败，请检查:" + field.getName(), e);
		}
	}

	public static Object setValue(Object[] values) {
		// Collects the row's values into a Set, so duplicates collapse and column positions are
		// lost.
		return Arrays.stream(values).collect(Collectors.toSet());
	}

}
