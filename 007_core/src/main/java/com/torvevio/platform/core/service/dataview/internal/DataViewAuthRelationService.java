package com.torvevio.platform.core.service.dataview.internal;

public interface DataViewAuthRelationService {
}
