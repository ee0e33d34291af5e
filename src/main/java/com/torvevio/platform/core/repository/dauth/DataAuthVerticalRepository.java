package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 授权维度
 */
@Repository("_DataAuthVerticalRepository")
public interface DataAuthVerticalRepository  extends JpaRepository<DataAuthVerticalEntity, String>, JpaSpecificationExecutor<DataAuthVerticalEntity>{

	/**
	 * 根据授权维度的ID，查找授权方式以及维度材质对应关系的组
	 * @param id 		授权维度的ID
	 * @return  		返回满足此条件的授权方式以及材质对应条件
	 */
	@Query("select distinct av from DataAuthVerticalEntity av  left join fetch av.authRelations avr  left join fetch av.preRule avp  left join fetch av.authType at  where av.id=:id ")
	public DataAuthVerticalEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据数据权限，查找授权维度的数据，依据排序号升序排序
	 * @param dataAuth  数据权限
	 * @return 			返回属于此数据权限的维度对象
	 */
	@Query("select av from DataAuthVerticalEntity av  left join fetch av.preRule avp  left join fetch av.authType at  where av.dataAuth = :dataAuth order by av.sortIndex asc")
	public Set<DataAuthVerticalEntity> findByAuth(@Param("dataAuth") DataAuthEntity dataAuth);

	/**
	 * 根据数据权限的编码，查找授权维度的数据，依据排序号升序排序
	 * @param code 		数据权限编码
	 * @return 			返回属于此编码数据权限的维度对象
	 */
	@Query("select av from DataAuthVerticalEntity av  left join fetch av.dataAuth va  left join fetch av.preRule avp  left join fetch av.authType at  where va.code = :code order by av.sortIndex asc")
	public Set<DataAuthVerticalEntity> findByCode(@Param("code") String code);
	
	/**
	 * 通过前置规则编码来获取授权维度明细
	 * @param preRuleCode
	 * @return
	 */
	@Query("from DataAuthVerticalEntity e left join fetch e.authType authType where e.preRule.code = :preRuleCode")
	public Set<DataAuthVerticalEntity> findByPreRuleCode(@Param("preRuleCode") String preRuleCode);
}
