/*
 * Saves the full set of user extra-field configurations in one transaction. Each incoming VO
 * either updates the stored entity found by its id or creates a new one, with defaults filled in
 * for unset flags. Stored configurations missing from the input are deleted, and the rest are
 * saved together. Both reads and the save result go through toVos, which copies entities into VOs.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user.common.service.UserExtentFieldService;
import com.torvevio.platform.user.common.vo.UserExtentFieldVo;
import com.torvevio.platform.user.service.local.entity.UserExtentFieldEntity;
import com.torvevio.platform.user.service.local.repository.UserExtentFieldServiceRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户扩展字段配置的本地实现。保存时传入的列表即全部配置：有id的更新，无id的新增，未传入的已有配置删除。
 */
public class UserExtentFieldServiceImpl implements UserExtentFieldService {

  @Autowired
  private UserExtentFieldServiceRepository userExtentFieldServiceRepository;

  @Autowired
  @Qualifier("nebulaToolkitService")
  private NebulaToolkitService nebulaToolkitService;

  @Override
  @Transactional
  public List<UserExtentFieldVo> save(List<UserExtentFieldVo> userExtentFieldVos) {
    Validate.notNull(userExtentFieldVos, "附加字段信息不能为空");
    List<UserExtentFieldEntity> entities = new ArrayList<>();
    for (UserExtentFieldVo vo : userExtentFieldVos) {
      Validate.notBlank(vo.getFieldName(), "字段名称不能为空");
      Validate.notBlank(vo.getFieldComment(), "字段描述不能为空");
      UserExtentFieldEntity entity = null;
      if (StringUtils.isNotBlank(vo.getId())) {
        entity = userExtentFieldServiceRepository.findById(vo.getId()).orElse(null);
        // An unknown id throws here, before any entity is deleted or saved.
        Validate.notNull(entity, "附加字段[%s]不存在，请检查", vo.getId());
      } else {
        entity = new UserExtentFieldEntity();
      }
      entity.setFieldName(vo.getFieldName());
      entity.setFieldComment(vo.getFieldComment());
      // Unset flags default to enabled, not shown in search and not required.
      entity.setState(vo.getState() == null ? Boolean.TRUE : vo.getState());
      entity.setShowSearch(vo.getShowSearch() == null ? Boolean.FALSE : vo.getShowSearch());
      entity.setRequired(vo.getRequired() == null ? Boolean.FALSE : vo.getRequired());
      entities.add(entity);
    }
    // Only updated entities carry an id here; new ones are filtered out as blank. Example: stored
    // {a, b, c} with input ids a and one new entry keeps a and deletes b and c.
    Set<String> keptIds = entities.stream().map(UserExtentFieldEntity::getId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    // Deletion runs before saveAll, so an empty input list removes every stored configuration.
    for (UserExtentFieldEntity exist : userExtentFieldServiceRepository.findAll()) {
      if (!keptIds.contains(exist.getId())) {
        userExtentFieldServiceRepository.delete(exist);
      }
    }
    userExtentFieldServiceRepository.saveAll(entities);
    return toVos(entities);
  }

  @Override
  public List<UserExtentFieldVo> findAll() {
    return toVos(userExtentFieldServiceRepository.findAll());
  }

  /**
   * Copies each entity into a VO with the toolkit's white-list copy and returns the VOs as a new
   * ArrayList.
   */
  private List<UserExtentFieldVo> toVos(List<UserExtentFieldEntity> entities) {
    Collection<UserExtentFieldVo> vos = nebulaToolkitService.copyCollectionByWhiteList(entities,
        UserExtentFieldEntity.class, UserExtentFieldVo.class, HashSet.class, ArrayList.class);
    return new ArrayList<>(vos);
  }
}
