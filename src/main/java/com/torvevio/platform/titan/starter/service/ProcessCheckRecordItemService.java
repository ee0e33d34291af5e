/*
 * Declares storage for individual check results under a check record: a batch create that ties a
 * set of items to their parent record and returns the saved set, and a delete of all items by
 * record id.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordItemEntity;

import java.util.Set;

public interface ProcessCheckRecordItemService {

    /**
     * 批量创建流程校验结果
     *
     * @param processCheckRecord          校验概况
     * @param processCheckRecordItemEntitys 校验结果集合
     * @return 保存成功的校验集合
     */
    Set<ProcessCheckRecordItemEntity> create(ProcessCheckRecordEntity processCheckRecord, Set<ProcessCheckRecordItemEntity> processCheckRecordItemEntitys);

    /**
     * 通过校验记录id删除校验结果
     *
     * @param processCheckRecordId 校验记录id
     */
    void deleteByRecordId(String processCheckRecordId);
}
