/*
 * Runs two native SQL searches over entry-to-organisation mappings, each built by appending a
 * filter clause for each parameter that is present. findByConditions returns a page of row objects
 * that also carry the organisation, its parent's name and the bound entry's key. It uses one
 * shared FROM/WHERE text for both the data query and the count query, so both see the same
 * filters. findOrgByConditions returns unpaged mapping entities filtered by entry value and
 * organisation name. Filter values are bound by name and never spliced into the SQL text.
 */
package com.torvevio.platform.dictionary.service.local.repository.internal;

import com.torvevio.platform.dictionary.common.vo.DictItemOrgMappingQueryVo;
import com.torvevio.platform.dictionary.service.local.entity.DictItemOrgMappingEntity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 字典明细-组织机构绑定关系的自定义查询实现类
 *
 */
@Repository("DictItemOrgMappingRepositoryImpl")
public class DictItemOrgMappingRepositoryImpl implements DictItemOrgMappingRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * 分页查询已绑定字典明细的（扩展）组织机构，每行带出组织、父级组织名称以及绑定的字典明细
   */
  @Override
  @SuppressWarnings("unchecked")
  public Page<DictItemOrgMappingQueryVo> findByConditions(Map<String, Object> parameters, Pageable pageable) {
    // "where 1 = 1" lets every filter start with " and ". The inner joins drop mappings with no
    // matching organisation or no extension row having is_delete = 0; entry and parent
    // organisation are left-joined, so when missing their columns come back null.
    StringBuilder from = new StringBuilder(" from engine_dict_item_org_mapping ediom "
        + " join engine_org eo on eo.org_code = ediom.org_code "
        + " join engine_organization_extend eoe on eoe.organization_id = eo.id and eoe.is_delete = 0 "
        + " left join engine_dict_item edi on edi.id = ediom.dict_item "
        + " left join engine_org peo on peo.id = eo.parent_id "
        + " where 1 = 1 ");
    // Holds each bound value so the same set can be applied to both the data query and the count
    // query.
    Map<String, Object> values = new HashMap<>();
    Object id = parameters.get("id");
    // A blank string such as "  " counts as absent, so no filter is added.
    if (id != null && StringUtils.isNotBlank(id.toString())) {
      from.append(" and eo.id = :id ");
      values.put("id", id);
    }
    Object code = parameters.get("code");
    if (code != null && StringUtils.isNotBlank(code.toString())) {
      from.append(" and eo.org_code = :code ");
      values.put("code", code);
    }
    Object tstatus = parameters.get("tstatus");
    // Only null is treated as absent here, so any other value, even an empty string, adds the
    // status filter.
    if (tstatus != null) {
      from.append(" and eo.tstatus = :tstatus ");
      values.put("tstatus", tstatus);
    }
    Object orgName = parameters.get("orgName");
    if (orgName != null && StringUtils.isNotBlank(orgName.toString())) {
      from.append(" and eo.org_name like :orgName ");
      // Wrapped in % for a contains match, e.g. "North" becomes "%North%"; a % or _ typed by the
      // user also acts as a wildcard.
      values.put("orgName", "%" + orgName + "%");
    }
    Object createUser = parameters.get("createUser");
    if (createUser != null && StringUtils.isNotBlank(createUser.toString())) {
      from.append(" and eo.create_user = :createUser ");
      values.put("createUser", createUser);
    }

    // The column order here fixes the row[i] indexes read below; adding or moving a column shifts
    // every later index.
    String sql = "select eo.id, eo.org_code, eo.org_name, edi.id as dict_item_id, edi.dict_key, ediom.org_code as mapping_org_code, "
        + " peo.org_name as parent_name, eo.tstatus, eo.create_user, eo.create_time, eo.update_user, eo.update_time "
        + from + " order by eo.create_time ";
    Query query = this.entityManager.createNativeQuery(sql);
    // Reuses the same FROM/WHERE without the ORDER BY, so the total matches the filtered rows.
    Query countQuery = this.entityManager.createNativeQuery("select count(ediom.id) " + from);
    values.forEach((key, value) -> {
      query.setParameter(key, value);
      countQuery.setParameter(key, value);
    });
    // Offset is page number times page size, e.g. page 2 of size 20 starts at row 40.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());

    List<Object[]> rows = query.getResultList();
    List<DictItemOrgMappingQueryVo> content = new ArrayList<>();
    for (Object[] row : rows) {
      DictItemOrgMappingQueryVo vo = new DictItemOrgMappingQueryVo();
      vo.setId(toStr(row[0]));
      vo.setCode(toStr(row[1]));
      vo.setOrgName(toStr(row[2]));
      vo.setDictItemId(toStr(row[3]));
      // as in DictItemOrgMappingServiceImpl.findDetailByCode, "dictValue" carries the item's dictKey
      vo.setDictValue(toStr(row[4]));
      vo.setOrgCode(toStr(row[5]));
      vo.setParentName(toStr(row[6]));
      // Cast through Number so any numeric type the driver returns converts to int; a null status
      // stays null.
      vo.setTstatus(row[7] == null ? null : ((Number) row[7]).intValue());
      vo.setCreateUser(toStr(row[8]));
      // Cast straight to Date, while update_time below is turned into a string.
      vo.setCreateTime((Date) row[9]);
      vo.setUpdateUser(toStr(row[10]));
      vo.setUpdateTime(toStr(row[11]));
      content.add(vo);
    }
    Object count = countQuery.getSingleResult();
    // The native count may arrive as BigInteger or another Number; both become a long total.
    long total = count instanceof BigInteger ? ((BigInteger) count).longValue() : ((Number) count).longValue();
    return new PageImpl<>(content, pageable, total);
  }

  /**
   * 查询绑定了指定字典值的明细、且组织机构名称包含name的绑定关系
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<DictItemOrgMappingEntity> findOrgByConditions(Map<String, Object> parameters) {
    StringBuilder sql = new StringBuilder("select ediom.* from engine_dict_item_org_mapping ediom "
        + " join engine_dict_item edi on edi.id = ediom.dict_item "
        + " join engine_org eo on eo.org_code = ediom.org_code "
        + " where 1 = 1 ");
    Object dictValue = parameters.get("dictValue");
    // Only null is treated as absent, so an empty string filters for an empty value, unlike name
    // below.
    if (dictValue != null) {
      sql.append(" and edi.dict_value = :dictValue ");
    }
    Object name = parameters.get("name");
    if (name != null && StringUtils.isNotBlank(name.toString())) {
      sql.append(" and eo.org_name like :name ");
    }
    sql.append(" order by eo.create_time ");
    // Selects ediom.* and maps each row to the entity, so the table's columns must match the
    // entity's mapping.
    Query query = this.entityManager.createNativeQuery(sql.toString(), DictItemOrgMappingEntity.class);
    // The same conditions as above decide the binding, so every placeholder appended gets a value
    // and no unused one is set.
    if (dictValue != null) {
      query.setParameter("dictValue", dictValue.toString());
    }
    if (name != null && StringUtils.isNotBlank(name.toString())) {
      query.setParameter("name", "%" + name + "%");
    }
    return query.getResultList();
  }

  /**
   * Keeps null as null instead of turning it into the text "null".
   */
  private static String toStr(Object value) {
    return value == null ? null : value.toString();
  }
}
