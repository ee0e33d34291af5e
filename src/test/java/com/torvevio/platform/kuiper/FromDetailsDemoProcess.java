package com.torvevio.platform.kuiper;

import com.torvevio.platform.kuiper.entity.FormInstanceUuidEntity;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FromDetailsImportProcess;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * The shortest business process for kuiper's "from details" import: each row after the header
 * of the first sheet becomes one item (its name in column A), for which the import makes a form
 * instance before execute stores the items. The tests register it through
 * src/test/resources/META-INF/spring.factories, as the program scans no test package.
 */
@Component
public class FromDetailsDemoProcess implements FromDetailsImportProcess<FromDetailsDemoProcess.Item> {

  /** The items executed so far (what a business would store). */
  public static final List<Item> ITEMS = new CopyOnWriteArrayList<>();

  public static class Item extends FormInstanceUuidEntity {
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  @Override
  public Set<Item> validate(XSSFWorkbook currentWorkbook, Map<String, Object> fieldMap, String templateCode, String templateVersion) {
    Set<Item> items = new LinkedHashSet<>();
    Sheet sheet = currentWorkbook.getSheetAt(0);
    for (int r = 1; r <= sheet.getLastRowNum(); r++) {
      Row row = sheet.getRow(r);
      Item item = new Item();
      item.setName(row.getCell(0).getStringCellValue());
      items.add(item);
    }
    return items;
  }

  @Override
  public void execute(Set<Item> excelResutList, Map<String, Object> fieldMap) {
    ITEMS.addAll(excelResutList);
  }
}
