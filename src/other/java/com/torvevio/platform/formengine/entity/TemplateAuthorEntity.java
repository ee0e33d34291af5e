/*
 * Declares an empty entity type carrying only Swagger model metadata.
 */
package com.torvevio.platform.formengine.entity;

import io.swagger.annotations.ApiModel;

/**
 * Swagger uses this name and description in generated API docs.
 */
@ApiModel(value = "TemplateAuthorEntity", description = "模板操作授权表")
public class TemplateAuthorEntity {

}
