package com.torvevio.platform.core.service.dataview;

public interface DataViewFieldService {
}
