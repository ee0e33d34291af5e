package com.torvevio.platform.kuiper;

import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * The shortest business process for kuiper's import box with number columns: each row (a name,
 * a count and a total) is stored as it was read. The tests register it through
 * src/test/resources/META-INF/spring.factories, as the program scans no test package.
 */
@Component
public class ImportBoxDemoProcess implements FormDetailsImportBoxProcess<ImportBoxDemoProcess.Line, ImportBoxDemoProcess.Line> {

  /** The lines executed so far (what a business would store). */
  public static final List<Line> LINES = new CopyOnWriteArrayList<>();

  @NebulaExcelImport(startRow = 1)
  public static class Line {
    @NebulaExcelColumn(order = 0, title = "name")
    private String name;

    @NebulaExcelColumn(order = 1, title = "count")
    private Integer count;

    @NebulaExcelColumn(order = 2, title = "total")
    private Long total;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Integer getCount() {
      return count;
    }

    public void setCount(Integer count) {
      this.count = count;
    }

    public Long getTotal() {
      return total;
    }

    public void setTotal(Long total) {
      this.total = total;
    }
  }

  @Override
  public Line process(Line data, Map<String, Object> cxt, String templateCode, String templateVersion) {
    return data;
  }

  @Override
  public void execute(Line data, Map<String, Object> cxt) {
    LINES.add(data);
  }
}
