package com.torvevio.platform.core.repository.dataview.analysis;

public class OracleSqlAnalysis {
}
