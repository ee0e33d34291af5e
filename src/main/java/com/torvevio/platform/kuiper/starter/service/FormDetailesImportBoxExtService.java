/*
 * Extension point that sets an import-box record's form instance id from an instance and a
 * business id.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;

public interface FormDetailesImportBoxExtService {

    void fillFormInstanceId(FormDetailsImportBoxEntity formDetailsImportBoxEntity, Object instance,String businessId);
}
