/*
 * Serializable value class with no fields beyond its serialization version.
 */
package com.torvevio.platform.imports.local.vo;

import java.io.Serializable;

public class ImportDataVo implements Serializable {
    private static final long serialVersionUID = 1875503740780504628L;


}
