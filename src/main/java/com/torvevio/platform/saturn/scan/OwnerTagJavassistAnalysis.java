/*
 * Builds model metadata for the fields of scanned entity classes: it reads each field through
 * Javassist and produces either a PersistentProperty for a plain value column or a
 * PersistentRelation for a link to another SaturnEntity model. analysisGeneralField keeps only
 * fields annotated with SaturnColumn whose type is in java.lang or java.math, or is a
 * non-collection java.util type. For any other field it returns null, and analysisRelationField
 * then considers types outside the platform packages, plus collections, whose element type it
 * finds by reflection. A relation must carry SaturnColumnRelation and point at a class annotated
 * with SaturnEntity, and its kind is filled in by analysisGeneraSaturnColumnRelation. Both methods
 * reject array fields and require a non-blank description, failing through Validate with an
 * IllegalArgumentException.
 */
package com.torvevio.platform.saturn.scan;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDefaultController;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnValidate;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析当前实体对象的属性Field信息，按照OwnerTag就进行定名
 *
 */
public class OwnerTagJavassistAnalysis extends JavassistAnalysis {
	private static final Logger LOGGER = LoggerFactory.getLogger(OwnerTagJavassistAnalysis.class);

	/**
	 * Returns null when a field is not a plain column: it lacks SaturnColumn, its type cannot be
	 * resolved, its type is outside the accepted packages, or an annotation class cannot be
	 * loaded. It throws through Validate for arrays, for a blank description and for a choice
	 * control without key/value defaults.
	 */
	@Override
	protected PersistentProperty analysisGeneralField(
			CtField fieldItem, int fieldIndex) {
		boolean hasSaturnColumnAnnotation = fieldItem.hasAnnotation(SaturnColumn.class);
		boolean hasSaturnDefaultControllerAnnotation = fieldItem.hasAnnotation(SaturnDefaultController.class);
		
		// A field without SaturnColumn is not modelled as a property at all.
		if(!hasSaturnColumnAnnotation){
			return null;
		}
		
		CtClass fieldType = null;
		String fieldTypeName = null;
		String realClassName = null;
		String fieldName = fieldItem.getName();
		ClassPool classPool = ClassPool.getDefault();
		CtClass collectionClass = null;
		boolean isCollectionInterface = false;
		
		try {
			fieldType = fieldItem.getType();
			
			collectionClass = classPool.get("java.util.Collection");
			// The Collection test lets java.util.Date through the package check below while it
			// rejects java.util.List or java.util.Set.
			isCollectionInterface = fieldType.subtypeOf(collectionClass);
			
			// A JVM field descriptor starts with '[' for array types, for example
			// "[Ljava/lang/String;", and the Validate below relies on this.
			realClassName = fieldItem.getFieldInfo().getDescriptor();
			// A primitive is checked under its wrapper name, so an int field yields
			// "java.lang.Integer" and passes the java.lang test.
			if(fieldType instanceof CtPrimitiveType) {
				CtPrimitiveType primitiveType = (CtPrimitiveType) fieldType;
				fieldTypeName= primitiveType.getWrapperName();
			} else{
				fieldTypeName = fieldType.getName();
			}
			
			realClassName = fieldItem.getFieldInfo().getDescriptor();
		} catch (NotFoundException e) {
			LOGGER.debug(e.getMessage());
			return null;
		}
		
		Validate.isTrue(realClassName.indexOf("[")==-1, "在扫描静态模型属性时发现数组定义（" + fieldName + "），请改用关联模型进行描述。");
		
		// Worked cases: java.lang.String and java.math.BigDecimal are kept, java.util.Date is
		// kept, java.util.List is a collection and returns null, and a model class such as Order
		// returns null.
		if(!StringUtils.startsWith(fieldTypeName, "java.lang.")
				&& !StringUtils.startsWith(fieldTypeName, "java.math.")
				&& (!StringUtils.startsWith(fieldTypeName, "java.util.") || isCollectionInterface)){
			//如果该属性全路径不以java.未开头，说明需要被跳过，作为关联属性进行扫描建模
			return null;
		}
		
		PersistentProperty property = new PersistentProperty();
		property.setPropertyClass(fieldTypeName);
		//设置属性名称
		property.setPropertyName(fieldName);
		//设置属性所在的索引位置，常用于界面布局时的先后顺序逻辑
		property.setIndex(fieldIndex);
		//设置属性所对应的类的类型
		property.setPropertyClass(fieldType.getName());
		
		SaturnColumn saturnColumnAnnotation = null;
		try {
			saturnColumnAnnotation = (SaturnColumn) fieldItem.getAnnotation(SaturnColumn.class);
		} catch (ClassNotFoundException e) {
			LOGGER.warn(e.getMessage());
			return null;
		}
		
		//设置insert是否可写
		boolean insertable = true;
		// Each annotation attribute is read in its own try, so one failing read falls back to the
		// default shown and does not discard the field.
		try{
			insertable = saturnColumnAnnotation.insertable();
		} catch(Exception ex){
			insertable = true;
		}
		property.setCanInsert(insertable);
		
		//设置是否可以为空
		boolean nullable = true;
		try{
			nullable = saturnColumnAnnotation.nullable();
		} catch(Exception ex){
			nullable = true;
		}
		property.setNullable(nullable);
		
		//设置是否为主键主键
		boolean pkColumn = false;
		try{
			pkColumn = saturnColumnAnnotation.pkColumn();
		} catch(Exception ex){
			pkColumn = false;
		}
		property.setPrimaryKey(pkColumn);
		
		//设置是否唯一
		boolean unique = false;
		try{
			unique = saturnColumnAnnotation.unique();
		} catch(Exception ex){
			unique = false;
		}
		property.setUnique(unique);
		
		//设置是否可更新
		boolean updatable = false;
		try{
			updatable = saturnColumnAnnotation.updatable();
		} catch(Exception ex){
			updatable = false;
		}
		property.setCanUpdate(updatable);
		
		//设置属性描述信息
		String description = "";
		try{
			description = saturnColumnAnnotation.description();
		} catch(Exception ex){
			description = "";
		}
		property.setPropertyDesc(description);
		
		//设置字符的最大长度
		Integer maxLength = null;
		try{
			maxLength = saturnColumnAnnotation.length();
		} catch(Exception ex){
			maxLength = null;
		}
		
		property.setMaxLen(maxLength);
		
		//针对主键做特殊设置
		if(pkColumn){
			property.setCanUpdate(false);
			property.setUnique(true);
			property.setPropertyDbName("id");
			property.setNullable(false);
			property.setPropertyDesc("主键");
			property.setIndex(1);
		}
	
		// The default control settings are optional; the stored type is the enum's toString()
		// form, or an empty string if it cannot be read.
		if(hasSaturnDefaultControllerAnnotation){
			SaturnDefaultController saturnDefaultController = null;
			try {
				saturnDefaultController = (SaturnDefaultController) fieldItem.getAnnotation(SaturnDefaultController.class);
			} catch (ClassNotFoundException e) {
				LOGGER.warn(e.getMessage());
				return null;
			}
			
			String defaultKeys = ""; 
			try{
				defaultKeys = saturnDefaultController.defaultKeys();
			} catch(Exception ex){
				defaultKeys = "";
			}
			property.setDefaultKeys(defaultKeys);
			
			String defaultValues = ""; 
			try{
				defaultValues = saturnDefaultController.defaultValues();
			} catch(Exception ex){
				defaultValues = "";
			}
			property.setDefaultValues(defaultValues);
			
			String defaultType = ""; 
			try{
				defaultType = saturnDefaultController.defaultType().toString();
			} catch(Exception ex){
				defaultType = "";
			}
			property.setDefaultType(defaultType);
			
			// defaultType() is called again here outside any try. A choice control such as RADIO,
			// SELECT or CHECKBOX needs both defaultKeys and defaultValues to be non-blank.
			if(saturnDefaultController.defaultType() == SaturnDefaultController.Type.RADIO
					|| saturnDefaultController.defaultType() == SaturnDefaultController.Type.SELECT
					|| saturnDefaultController.defaultType() == SaturnDefaultController.Type.CHECKBOX){
				Validate.isTrue(!StringUtils.isBlank(defaultKeys)
						&& !StringUtils.isBlank(defaultValues), "当默认控件指定为RADIO或者SELECT或者CHECKBOX时，必须给定K-V的默认设定值（defaultKeys、defaultValues）");
			}
		}
		
		boolean hasSaturnValidateAnnotation = fieldItem.hasAnnotation(SaturnValidate.class);
		if(hasSaturnValidateAnnotation){
			SaturnValidate saturnValidateAnnotation = null;
			try {
				saturnValidateAnnotation = (SaturnValidate) fieldItem.getAnnotation(SaturnValidate.class);
			} catch (ClassNotFoundException e) {
				LOGGER.warn(e.getMessage());
				return null;
			}
			// The validation type is copied only when SaturnValidate is present and is otherwise
			// left as PersistentProperty holds it.
			property.setValidateType(saturnValidateAnnotation.type());
		}
		
		//校验
		String className = fieldItem.getDeclaringClass().getName();
		// A non-key column fails here unless its SaturnColumn description is non-blank. The
		// message names the declaring class, the field and the recorded type.
		Validate.notBlank(property.getPropertyDesc(), "必须使用SaturnColumn注解完成字段名称的描述:[" + 
				className + ":" +
						fieldItem.getName() + ":" +
						property.getPropertyClass() + "]");
		return property;
	}

	/**
	 * reflectClass must be the loaded Class that declares the field, because a collection's
	 * generic element type is read from it by reflection. Like analysisGeneralField, this returns
	 * null for anything that is not a relation.
	 */
	@Override
	protected PersistentRelation analysisRelationField(Class<?> reflectClass,
			CtField fieldItem, int fieldIndex) {
		String fieldName = fieldItem.getName();
		
		CtClass fieldType = null;
		ClassPool classPool = ClassPool.getDefault();
		CtClass collectionClass = null;
		boolean isCollectionInterface = false;
		String realClassName = null;
		
		try {
			fieldType = fieldItem.getType();
			collectionClass = classPool.get("java.util.Collection");
			isCollectionInterface = fieldType.subtypeOf(collectionClass);
			
			realClassName = fieldItem.getFieldInfo().getDescriptor();
		} catch (NotFoundException e) {
			LOGGER.debug(e.getMessage());
			return null;
		}
		
		// Arrays are rejected here too, using the same descriptor test as for plain properties.
		Validate.isTrue(realClassName.indexOf("[")==-1, "在扫描静态模型属性时发现数组定义（%s），请改用关联模型进行描述。", fieldName);

		String fieldTypeName = null;
		// A primitive cannot be a relation. Below, only types outside java., javax.,
		// org.springframework. and org.apache., or any collection, are examined; for example, a
		// field of type java.util.Date reaches the final return null.
		if (fieldType instanceof CtPrimitiveType){
			return null;
		}else{
			fieldTypeName = fieldType.getName();
		}
		
		//如果跟属性名称是以java.或者javax.开头的，则其中机会包含8个基本数据类型
		//以及相关的包装类、还包含了另外最常用的一种类型：java.lang.String
		if(!StringUtils.startsWith(fieldTypeName, "java.")
				&& !StringUtils.startsWith(fieldTypeName, "javax.")
				&& !StringUtils.startsWith(fieldTypeName, "org.springframework.")
				&& !StringUtils.startsWith(fieldTypeName, "org.apache.")
				|| isCollectionInterface){
			// For a collection, the element type is read from the first generic argument through
			// reflection. A raw collection keeps its collection type name and is skipped like a
			// collection of plain values.
			if(isCollectionInterface){
				try {
					Field reflectField = reflectClass.getDeclaredField(fieldName);
					Type genericType = reflectField.getGenericType();
					if (genericType instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) genericType;
						// Only the first type argument is used, so for List<Order> the relation
						// class becomes the element class Order.
						Class<?> genericClazz = (Class<?>)pt.getActualTypeArguments()[0];//得到泛型里的class类型对象
						fieldTypeName = genericClazz.getName();
					}
				} catch (NoSuchFieldException | SecurityException e) {
					LOGGER.warn(e.getMessage());
					return null;
				}
				// a collection of plain values (e.g. List<String>) is not a relation
				if (StringUtils.startsWith(fieldTypeName, "java.")) {
					return null;
				}
			}
			
			boolean hasSaturnRelationAnnotation = fieldItem.hasAnnotation(SaturnColumnRelation.class);
			// A model-typed field that lacks SaturnColumnRelation is an error, not a skip, so the
			// scan stops with an exception.
			Validate.isTrue(hasSaturnRelationAnnotation,
					"在进行VO性质静态模型扫描时，发现了模型关联属性（%s），但是没有发现SaturnColumnRelation注解，请进行检查!!", fieldName);
			
			boolean hasSaturnColumnAnnotation = fieldItem.hasAnnotation(SaturnColumn.class);
			
			CtClass paramsClass = null;
			try {
				// The element or field class is looked up by name in the default ClassPool. A
				// class that is found but not annotated with SaturnEntity is quietly left out.
				paramsClass = classPool.get(fieldTypeName);
			} catch (NotFoundException e) {
				LOGGER.error(e.getMessage(), e);
				return null;
			}
			boolean hasSaturnEntityAnnotation = paramsClass.hasAnnotation(SaturnEntity.class);
			if(!hasSaturnEntityAnnotation){
				return null;
			}
			
			PersistentRelation relation = new PersistentRelation();
			relation.setPropertyClass(fieldTypeName);
			//设置属性名称
			relation.setPropertyName(fieldName);
			//设置属性所在的索引位置，常用于界面布局时的先后顺序逻辑
			relation.setIndex(fieldIndex);
			
			// SaturnColumn is optional on a relation, but without it no description is set here,
			// and the final check still requires a non-blank description.
			if(hasSaturnColumnAnnotation){
				SaturnColumn saturnColumnAnnotation = null;
				try {
					saturnColumnAnnotation = (SaturnColumn) fieldItem.getAnnotation(SaturnColumn.class);
				} catch (ClassNotFoundException e) {
					LOGGER.warn(e.getMessage());
					return null;
				}
				
				//设置insert是否可写
				boolean insertable = true;
				try{
					insertable = saturnColumnAnnotation.insertable();
				} catch(Exception ex){
					insertable = true;
				}
				relation.setCanInsert(insertable);
				
				//设置是否可以为空
				boolean nullable = true;
				try{
					nullable = saturnColumnAnnotation.nullable();
				} catch(Exception ex){
					nullable = true;
				}
				relation.setNullable(nullable);
				
				//设置是否可更新
				boolean updatable = false;
				try{
					updatable = saturnColumnAnnotation.updatable();
				} catch(Exception ex){
					updatable = false;
				}
				// These flags are provisional, because the relation kind set next overrides
				// insertable and updatable for every relation type it recognises.
				relation.setCanUpdate(updatable);
				
				//设置属性描述信息
				String description = "";
				try{
					description = saturnColumnAnnotation.description();
				} catch(Exception ex){
					description = "";
				}
				relation.setPropertyDesc(description);
			}
			//按关联类型设置关联信息
			if(!analysisGeneraSaturnColumnRelation(relation, fieldItem)){
				return null;
			}
			
			//校验
			String className = fieldItem.getDeclaringClass().getName();
			Validate.notBlank(relation.getPropertyDesc(), "必须使用SaturnColumn注解完成字段名称的描述[" + className + ":"
					+ fieldItem.getName() + ":" + relation.getPropertyClass() + "]");
			return relation;
		}
		return null;
	}

	/**
	 * 通用的SaturnColumnRelation关联对象解析责任链，依次按照特定的规则进行判断
	 */
	private boolean analysisGeneraSaturnColumnRelation(
			PersistentRelation relation, CtField fieldItem) {
		SaturnColumnRelation saturnRelationAnnotation = null;
		try {
			saturnRelationAnnotation = (SaturnColumnRelation) fieldItem.getAnnotation(SaturnColumnRelation.class);
		} catch (ClassNotFoundException e) {
			LOGGER.warn(e.getMessage() + "：错误的关联类型，请检查建模情况");
			return false;
		}
		
		// ManyToMany and ManyToOne are forced read-only, while OneToMany and OneToOne are forced
		// insertable and updatable. Only ManyToMany copies the master flag. An unrecognised type
		// leaves the relation type unset, yet the method still returns true.
		SaturnColumnRelation.RelationType pRelationType = saturnRelationAnnotation.type();
		if(pRelationType==SaturnColumnRelation.RelationType.ManyToMany){
			relation.setRelationType(PersistentRelation.RelationType.ManyToMany);
			relation.setCanInsert(false);
			relation.setCanUpdate(false);
			relation.setMasterMapping(saturnRelationAnnotation.master());
			relation.setMappedBy(saturnRelationAnnotation.mappedBy());
		}else if(pRelationType==SaturnColumnRelation.RelationType.ManyToOne){
			relation.setRelationType(PersistentRelation.RelationType.ManyToOne);
			relation.setCanInsert(false);
			relation.setCanUpdate(false);
		}else if(pRelationType==SaturnColumnRelation.RelationType.OneToMany){
			relation.setRelationType(PersistentRelation.RelationType.OneToMany);
			relation.setCanInsert(true);
			relation.setCanUpdate(true);
			relation.setMappedBy(saturnRelationAnnotation.mappedBy());
		}else if(pRelationType==SaturnColumnRelation.RelationType.OneToOne){
			relation.setRelationType(PersistentRelation.RelationType.OneToOne);
			relation.setCanInsert(true);
			relation.setCanUpdate(true);
			relation.setMappedBy(saturnRelationAnnotation.mappedBy());
		}
		
		// mappedBy is written again for every relation type, including ManyToOne, so this value
		// replaces the per-type settings above. If reading it throws, it becomes null.
		String mappedBy = "";
		try{
			mappedBy = saturnRelationAnnotation.mappedBy();
		} catch(Exception ex){
			mappedBy = null;
		}
		relation.setMappedBy(mappedBy);
		return true;
	}
}
