/*
 * Reads template events by template or by id, checks whether an event binding already exists, and
 * bulk-deletes all events of a template. Some queries fetch the owning template with the events,
 * while findByTemplateId filters on the template id alone.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateEventEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单模板事件的数据层
 */
@Repository("TemplateEventRepository")
public interface TemplateEventRepository extends JpaRepository<TemplateEventEntity, String>, JpaSpecificationExecutor<TemplateEventEntity> {

  /**
   * Returns a List and does not fetch the template.
   */
  @Query("select e from TemplateEventEntity e where e.template.id = :templateId")
  List<TemplateEventEntity> findByTemplateId(@Param("templateId") String templateId);

  /**
   * Fetches the template with each event; distinct drops the repeated rows and the result is a
   * Set.
   */
  @Query("select distinct e from TemplateEventEntity e left join fetch e.template t where t.id = :templateId")
  Set<TemplateEventEntity> findDetailsByTemplateId(@Param("templateId") String templateId);

  @Query("select e from TemplateEventEntity e left join fetch e.template t where e.id = :id")
  TemplateEventEntity findDetailById(@Param("id") String id);

  /**
   * Parameters are bound by name, so the Java argument order (controllerId before eventId) need
   * not follow the query. A nonzero count means the template already has that event on that
   * controller.
   */
  @Query("select count(e) from TemplateEventEntity e where e.template.id = :templateId and e.eventId = :eventId and e.controllerId = :controllerId")
  int countByTemplateIdAndEventIdAndControllerId(@Param("templateId") String templateId, @Param("controllerId") String controllerId, @Param("eventId") String eventId);

  /**
   * Removes every event of the template in one statement, bypassing cascades and the persistence
   * context.
   */
  @Modifying
  @Query("delete from TemplateEventEntity e where e.template.id = :templateId")
  void deleteByTemplateId(@Param("templateId") String templateId);
}
