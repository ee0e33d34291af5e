/*
 * Serializable value class with no fields beyond its serialization version.
 */
package com.torvevio.platform.imports.local.vo;

import java.io.Serializable;

public class ImportDataItemVo implements Serializable {
    private static final long serialVersionUID = 3312876260269204182L;


}
