/*
 * Saves and removes the detail items of a check record. create validates every item's required
 * fields before any save, then links each item to the given record, stamps project name and create
 * time, and saves the items one at a time. deleteByRecordId loads a record's items and deletes
 * them together.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordItemEntity;
import com.torvevio.platform.titan.starter.repository.ProcessCheckRecordItemRepository;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordItemService;

import java.util.Date;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * <p>检测记录明细相关的Service实现</p>
 *
 */
public class ProcessCheckRecordItemServiceImpl implements ProcessCheckRecordItemService {

    @Autowired
    protected ProcessCheckRecordItemRepository processCheckRecordItemRepository;

    @Autowired
    protected PlatformContext platformContext;

    protected void createValidation(Set<ProcessCheckRecordItemEntity> items) {
        //如果明细为空不需要校验
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        //遍历明细集合进行校验
        for (ProcessCheckRecordItemEntity item : items) {
            //检测类型不能为空
            Validate.notBlank(item.getCheckType(), "\u68c0\u6d4b\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
            //节点key不能为空
            Validate.notBlank(item.getNodeKey(), "\u8282\u70b9key\u4e0d\u80fd\u4e3a\u7a7a");
            //节点名称不能为空
            Validate.notBlank(item.getNodeName(), "\u8282\u70b9\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            //检测结果不能为空
            Validate.notBlank(item.getResult(), "\u68c0\u6d4b\u7ed3\u679c\u4e0d\u80fd\u4e3a\u7a7a");
            //任务id不能为空
            Validate.notBlank(item.getTaskId(), "\u4efb\u52a1ID\u4e0d\u80fd\u4e3a\u7a7a");
            //状态不能为空
            Validate.notNull(item.getState(), "\u72b6\u6001\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    @Transactional
    @Override
    public Set<ProcessCheckRecordItemEntity> create(ProcessCheckRecordEntity record, Set<ProcessCheckRecordItemEntity> items) {
        //校验检测记录
        Validate.notNull(record, "\u68c0\u6d4b\u8bb0\u5f55\u4e0d\u80fd\u4e3a\u7a7a");
        // The whole set is validated before the first save, so an invalid item anywhere means none
        // of the items are saved by this call.
        createValidation(items);
        //遍历信息进行保存
        if (!CollectionUtils.isEmpty(items)) {
            for (ProcessCheckRecordItemEntity item : items) {
                item.setProjectName(platformContext.getAppName());
                //设置对应的检测记录信息
                item.setProcessCheckRecord(record);
                // Each item gets its own new Date, so items saved in one call may differ slightly
                // in create time.
                item.setCreateTime(new Date());
                processCheckRecordItemRepository.save(item);
            }
        }
        // Returns the same set that was passed in, with its items changed in place; a null
        // argument returns null.
        return items;
    }

    @Transactional
    @Override
    public void deleteByRecordId(String recordId) {
        //校验参数
        Validate.notBlank(recordId, "\u8bb0\u5f55ID\u4e0d\u80fd\u4e3a\u7a7a");
        // A blank ID fails above before any query. Items are fetched first, and deleteAll is
        // called only when some exist.
        Set<ProcessCheckRecordItemEntity> items = processCheckRecordItemRepository.findByRecordId(recordId);
        if (!CollectionUtils.isEmpty(items)) {
            processCheckRecordItemRepository.deleteAll(items);
        }
    }
}
