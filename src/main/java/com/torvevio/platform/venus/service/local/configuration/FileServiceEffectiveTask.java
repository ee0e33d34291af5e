/*
 * Deletes expired attachments once a day on a schedule. It asks FileUpdateService for every file
 * whose effective date is earlier than the moment the task runs. It then passes their ids to
 * deleteFiles, which removes both the stored content and the database record.
 */
package com.torvevio.platform.venus.service.local.configuration;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 执行附件有效期的定时任务
 *
 */
@Configuration
@EnableScheduling
public class FileServiceEffectiveTask {

  /** 文件更新服务 */
  @Autowired
  private FileUpdateService fileUpdateService;

  /** 定时任务, 每天0:30执行 */
  @Scheduled(cron = "0 30 0 * * ?")
  public void effectiveTask() {
    Date currentDate = new Date();
    List<OrdinaryFileVo> oldFiles = fileUpdateService.findByEffectiveDate(currentDate);
    // The early return is required, not just a shortcut, because deleteFiles rejects an empty id
    // array with an exception.
    if (oldFiles == null || oldFiles.isEmpty()) {
      return;
    }
    List<String> oldFileIds =
        oldFiles.stream().map(UuidVo::getId).collect(Collectors.toList());
    fileUpdateService.deleteFiles(oldFileIds.toArray(new String[] {}));
  }
}
