package com.torvevio.nebula.task.service.strategy;

import com.torvevio.nebula.task.vo.DynamicTaskOperatorVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

/**
 * 构建时，动态注入任务处理人
 * <p>
 * description：1.鉴于不同的定时任务，有可能会吧一些表单数据结果简历一个表单实例 2.在定时任务执行过程中，表单实例可能会需要一个流程操作的操作者。
 * 其用来帮助框架获取到当前节点操作人是否可以操作 3.该操作者的信息需要随着定时任务的执行生成对应的规则
 * 
 *
 */
public interface DynamicTaskOperatorConverter {

  /**
   * 执行顺序（从小到大执行）
   *
   * @return
   */
  int sort();

  /**
   * 构建操作者信息
   * <p>
   * description：通过给入正在构建的定时动态任务，构建可能的任务待办节点的处理人。在不同系统中，可能会有人员，账号，角色等信息的不一致的情况的发生，因此，
   * 需要通过该方法进行角色，人员等信息的统一化，从而将业务系统构建好的操作者信息进行动态作业的操作者设定
   * 
   * @param dynamicTask
   * @return
   */
  DynamicTaskOperatorVo buildDynamicTaskOperator(DynamicTaskSchedulerVo dynamicTask);

}
