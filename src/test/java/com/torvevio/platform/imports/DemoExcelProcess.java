package com.torvevio.platform.imports;

import com.torvevio.platform.imports.local.annotations.NebulaExcelColumn;
import com.torvevio.platform.imports.local.annotations.NebulaExcelExport;
import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.imports.local.instances.ExportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ExportSyncProcess;
import com.torvevio.platform.imports.local.instances.ImportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ImportSyncProcess;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * The shortest business process for the imports Excel engine: one bean, found by its process code
 * "demo", that imports rows (sync: all rows at once; async: row by row) and exports them again.
 * The tests register it through src/test/resources/META-INF/spring.factories, as the program
 * scans no test package.
 */
@Component
public class DemoExcelProcess implements ImportSyncProcess, ImportAsyncProcess, ExportSyncProcess, ExportAsyncProcess {

  /** The rows imported so far (what a business would store). */
  public static final List<Row> ROWS = new CopyOnWriteArrayList<>();

  /** Set by a test to hold the async import after a row: reached is counted down, then resume awaited. */
  public static volatile CountDownLatch reached;
  public static volatile CountDownLatch resume;

  @NebulaExcelImport(startRow = 1)
  @NebulaExcelExport(excelName = "demo", sheetName = "rows", pageSize = 1)
  public static class Row {
    @NebulaExcelColumn(order = 0, title = "name", nullable = false)
    private String name;
    @NebulaExcelColumn(order = 1, title = "amount")
    private Integer amount;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Integer getAmount() {
      return amount;
    }

    public void setAmount(Integer amount) {
      this.amount = amount;
    }
  }

  @Override
  public String getProcessCode() {
    return "demo";
  }

  @Override
  public String getProcessName() {
    return "demo rows";
  }

  @Override
  public Class<?> getImportBean() {
    return Row.class;
  }

  @Override
  public Class<?> getExportBean() {
    return Row.class;
  }

  /** Import: the sync engine hands over the list of rows, the async one each row. */
  @Override
  @SuppressWarnings("unchecked")
  public void dataHandle(Object data, Map<String, Object> params) {
    if (data instanceof Collection) {
      ROWS.addAll((Collection<Row>) data);
    } else {
      ROWS.add((Row) data);
      if (resume != null) {
        reached.countDown();
        try {
          resume.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public Collection<?> dataHandle(Map<String, Object> params) {
    return ROWS;
  }

  @Override
  public Page<?> dataHandle(Pageable pageable, Map<String, Object> params) {
    int from = (int) Math.min(pageable.getOffset(), ROWS.size());
    int to = Math.min(from + pageable.getPageSize(), ROWS.size());
    return new PageImpl<>(ROWS.subList(from, to), pageable, ROWS.size());
  }
}
