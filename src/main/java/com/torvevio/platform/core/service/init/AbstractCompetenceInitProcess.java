/*
 * Loads a tree of competences from a UTF-8 JSON array and adds only the nodes that are not yet
 * stored. The tree is walked depth first. Each item is converted to a CompetenceVo, looked up, and
 * created under the current parent if absent. The found or created node then becomes the parent of
 * its children. Subclasses use doProcess to test a resource and pass their stream to the protected
 * initCompetences.
 */
package com.torvevio.platform.core.service.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 各模块功能（菜单、接口资源）初始化过程的基类：从模块自带的json文件中读取功能树，把还不存在的功能写入rbac功能库。
 * <p>
 * json为功能对象数组，字段同CompetenceVo（comment、resource、methods、viewItem、code、sortIndex、icon……），
 * 下级功能放在children数组中。菜单项（viewItem为1）按备注与上级判断是否已存在，其余按资源与方法判断；已存在的不做修改。
 */
public abstract class AbstractCompetenceInitProcess implements InitProcessService {

  private static final int VIEW_ITEM = 1;

  private static final String CHILDREN = "children";

  @Autowired
  private CompetenceService competenceService;

  /**
   * 指定资源的功能还不存在时才需要执行
   *
   * @param resource 功能资源地址
   */
  protected boolean doProcess(String resource) {
    // Returns true only when the lookup by this resource gives an empty result.
    return this.competenceService.findByResource(resource, null).isEmpty();
  }

  /**
   * 读取功能树json并写入功能库
   *
   * @param inputStream json输入流
   * @throws IOException 读取失败
   */
  protected void initCompetences(InputStream inputStream) throws IOException {
    // A null stream fails here with Validate's exception and the message, before any reading.
    Validate.notNull(inputStream, "未找到功能初始化文件，请检查!!");
    String json = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    JSONArray competences = JSON.parseArray(json);
    this.initCompetences(competences, null);
  }

  private void initCompetences(JSONArray competences, CompetenceVo parent) {
    // Leaf items have no children array, so the recursive call gets null here and stops.
    if (competences == null) {
      return;
    }
    for (int index = 0; index < competences.size(); index++) {
      JSONObject item = competences.getJSONObject(index);
      // The nested array is removed from the item before conversion and handed to the recursive
      // call on its own.
      JSONArray children = (JSONArray) item.remove(CHILDREN);
      CompetenceVo competence = item.toJavaObject(CompetenceVo.class);
      // Missing resources become "", so the lookup and the created record use an empty string
      // rather than null.
      if (competence.getResource() == null) {
        competence.setResource("");
      }
      CompetenceVo current = this.findExists(competence, parent);
      // An existing match is left unchanged, but it still serves as the parent, so its new
      // children attach to it.
      if (current == null) {
        competence.setParent(parent);
        current = this.competenceService.create(competence);
      }
      this.initCompetences(children, current);
    }
  }

  private CompetenceVo findExists(CompetenceVo competence, CompetenceVo parent) {
    Integer viewItem = competence.getViewItem();
    // A null viewItem skips this branch and is looked up like a non-menu item.
    if (viewItem != null && viewItem == VIEW_ITEM) {
      if (parent == null) {
        return this.competenceService.findByCommentAndViewItemAndNullParent(competence.getComment(), VIEW_ITEM);
      }
      return this.competenceService.findByCommentAndViewItemAndParent(competence.getComment(), VIEW_ITEM, parent.getId());
    }
    // Methods are upper-cased for the lookup, so "get,post" is searched as "GET,POST". Null
    // methods stay null.
    return this.competenceService.findByResourceAndMethods(competence.getResource(),
        StringUtils.upperCase(competence.getMethods()));
  }
}
