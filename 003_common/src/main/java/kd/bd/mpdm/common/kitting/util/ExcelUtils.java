/*
 * Writes DynamicObject field values into cells of an Apache POI XSSF sheet. Each create method
 * reuses or creates the row, then creates the cell at colIndex. It fills the cell by its own rule:
 * a typed value, a field read through a nested masterid reference, rounded number text, or a
 * status code translated into a localized label. It then applies a shared alignment style. Styles
 * are cached per workbook so repeated cells reuse them, while the gray-background helper adds a
 * new style on every call.
 */
package kd.bd.mpdm.common.kitting.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
   /**
    * These codes are the dataType values: "1" text, "2" number, "3" date, "4" boolean. Any other
    * code writes the field's plain string.
    */
   public static final String STR = "1";
   public static final String NUMBER = "2";
   public static final String DATE = "3";
   public static final String BOOLEAN = "4";
   /**
    * Weak keys let a workbook's entry disappear once the workbook is no longer referenced
    * elsewhere, and the synchronized wrapper serializes map calls. Each array holds the
    * left-aligned style in slot 0 and the right-aligned style in slot 1.
    */
   private static final Map<XSSFWorkbook, CellStyle[]> STYLE_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

   public ExcelUtils() {
   }

   /**
    * Adds a new style to the workbook on each call and replaces the cell's style, so any alignment
    * set earlier is dropped.
    */
   public static void setBackGround2Gray(XSSFSheet sheet, XSSFCell cell) {
      CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
      cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      cell.setCellStyle(cellStyle);
   }

   public static void createCell(XSSFSheet sheet, int colIndex, DynamicObject entry, String selectField, String dataType, int rowIndex) {
      XSSFRow row = sheet.getRow(rowIndex);
      if (row == null) {
         row = sheet.createRow(rowIndex);
      }

      // row.createCell at an existing column replaces that cell, so writing the same position
      // twice keeps only the last value.
      XSSFCell cell = row.createCell(colIndex);
      setCellValue(cell, entry, selectField, dataType);
      // The style follows dataType, so "2" cells come out right-aligned and all others
      // left-aligned.
      CellStyle cellStyle = createCellStyle(sheet, dataType);
      cell.setCellStyle(cellStyle);
   }

   /**
    * The text comes from entry.selectField, then its masterid, then field. The cell always gets
    * the left-aligned text style.
    */
   public static void createDirectCell(XSSFSheet sheet, int colIndex, DynamicObject entry, String selectField, String field, int rowIndex) {
      XSSFRow row = sheet.getRow(rowIndex);
      if (row == null) {
         row = sheet.createRow(rowIndex);
      }

      XSSFCell cell = row.createCell(colIndex);
      setDirectCellValue(cell, entry, selectField, field);
      CellStyle cellStyle = createCellStyle(sheet, STR);
      cell.setCellStyle(cellStyle);
   }

   private static void setDirectCellValue(XSSFCell cell, DynamicObject entry, String selectField, String field) {
      // Both the selectField reference and its masterid must be set, since each is dereferenced
      // directly.
      cell.setCellValue(entry.getDynamicObject(selectField).getDynamicObject("masterid").getString(field));
   }

   /**
    * Rounds HALF_UP to precisionaccount decimals and stores the result as text, not as a numeric
    * cell. For example, 2.345 with precision 2 becomes "2.35", and 2.5 with precision 0 becomes
    * "3". The NUMBER style still right-aligns it.
    */
   public static void createNumCell(XSSFSheet sheet, int colIndex, DynamicObject entry, String selectField, int rowIndex, int precisionaccount) {
      XSSFRow row = sheet.getRow(rowIndex);
      if (row == null) {
         row = sheet.createRow(rowIndex);
      }

      XSSFCell cell = row.createCell(colIndex);
      BigDecimal value = entry.getBigDecimal(selectField);
      value = value.setScale(precisionaccount, RoundingMode.HALF_UP);
      // String concatenation uses BigDecimal's toString, so trailing zeros are kept: 1.2 at
      // precision 3 is written as "1.200".
      cell.setCellValue(value + "");
      CellStyle cellStyle = createCellStyle(sheet, NUMBER);
      cell.setCellStyle(cellStyle);
   }

   public static void createBoxCell(XSSFSheet sheet, int colIndex, DynamicObject entry, String selectField, String dataType, int rowIndex) {
      XSSFRow row = sheet.getRow(rowIndex);
      if (row == null) {
         row = sheet.createRow(rowIndex);
      }

      XSSFCell cell = row.createCell(colIndex);
      // The label replaces the raw code; the style is still chosen by the caller's dataType.
      String value = getComboxValue(entry, selectField);
      cell.setCellValue(value);
      CellStyle cellStyle = createCellStyle(sheet, dataType);
      cell.setCellStyle(cellStyle);
   }

   /**
    * Field names match case-insensitively. kittingstatus maps A–D; the two material attribute
    * fields share codes 10020–10070; planstatus maps A–C; taskstatus A–D; bizstatus A–C;
    * pickstatus A–D. A code not listed, or any other field, returns the raw string. For example,
    * "PlanStatus" with "B" yields the plan-confirmed label.
    */
   private static String getComboxValue(DynamicObject entry, String selectField) {
      String value = entry.getString(selectField);
      if ("kittingstatus".equalsIgnoreCase(selectField)) {
         switch (value) {
            case "A":
               value = ResManager.loadKDString("库存齐套", "ExcelUtils_4", "bd-mpdm-common", new Object[0]);
               break;
            case "B":
               value = ResManager.loadKDString("在途齐套", "ExcelUtils_3", "bd-mpdm-common", new Object[0]);
               break;
            case "C":
               value = ResManager.loadKDString("无法齐套", "ExcelUtils_5", "bd-mpdm-common", new Object[0]);
               break;
            case "D":
               value = ResManager.loadKDString("部分齐套", "ExcelUtils_6", "bd-mpdm-common", new Object[0]);
         }
      } else if (!"dt_e_materialattr".equalsIgnoreCase(selectField) && !"sp_materialattr".equalsIgnoreCase(selectField)) {
         if ("planstatus".equalsIgnoreCase(selectField)) {
            switch (value) {
               case "A":
                  value = ResManager.loadKDString("计划", "ExcelUtils_13", "bd-mpdm-common", new Object[0]);
                  break;
               case "B":
                  value = ResManager.loadKDString("计划确认", "ExcelUtils_14", "bd-mpdm-common", new Object[0]);
                  break;
               case "C":
                  value = ResManager.loadKDString("下达", "ExcelUtils_15", "bd-mpdm-common", new Object[0]);
            }
         } else if ("taskstatus".equalsIgnoreCase(selectField)) {
            switch (value) {
               case "A":
                  value = ResManager.loadKDString("未开工", "ExcelUtils_16", "bd-mpdm-common", new Object[0]);
                  break;
               case "B":
                  value = ResManager.loadKDString("开工", "ExcelUtils_17", "bd-mpdm-common", new Object[0]);
                  break;
               case "C":
                  value = ResManager.loadKDString("完工", "ExcelUtils_18", "bd-mpdm-common", new Object[0]);
                  break;
               case "D":
                  value = ResManager.loadKDString("部分完工", "ExcelUtils_19", "bd-mpdm-common", new Object[0]);
            }
         } else if ("bizstatus".equalsIgnoreCase(selectField)) {
            switch (value) {
               case "A":
                  value = ResManager.loadKDString("正常", "ExcelUtils_20", "bd-mpdm-common", new Object[0]);
                  break;
               case "B":
                  value = ResManager.loadKDString("挂起", "ExcelUtils_21", "bd-mpdm-common", new Object[0]);
                  break;
               case "C":
                  value = ResManager.loadKDString("关闭", "ExcelUtils_22", "bd-mpdm-common", new Object[0]);
            }
         } else if ("pickstatus".equalsIgnoreCase(selectField)) {
            switch (value) {
               case "A":
                  value = ResManager.loadKDString("未领料", "ExcelUtils_23", "bd-mpdm-common", new Object[0]);
                  break;
               case "B":
                  value = ResManager.loadKDString("部分领料", "ExcelUtils_24", "bd-mpdm-common", new Object[0]);
                  break;
               case "C":
                  value = ResManager.loadKDString("完全领料", "ExcelUtils_25", "bd-mpdm-common", new Object[0]);
                  break;
               case "D":
                  value = ResManager.loadKDString("超额领料", "ExcelUtils_26", "bd-mpdm-common", new Object[0]);
            }
         }
      } else {
         switch (value) {
            case "10020":
               value = ResManager.loadKDString("虚拟件", "ExcelUtils_7", "bd-mpdm-common", new Object[0]);
               break;
            case "10030":
               value = ResManager.loadKDString("自制件", "ExcelUtils_8", "bd-mpdm-common", new Object[0]);
               break;
            case "10040":
               value = ResManager.loadKDString("外购件", "ExcelUtils_9", "bd-mpdm-common", new Object[0]);
               break;
            case "10050":
               value = ResManager.loadKDString("外协件", "ExcelUtils_10", "bd-mpdm-common", new Object[0]);
               break;
            case "10060":
               value = ResManager.loadKDString("内协件", "ExcelUtils_11", "bd-mpdm-common", new Object[0]);
               break;
            case "10070":
               value = ResManager.loadKDString("其他", "ExcelUtils_12", "bd-mpdm-common", new Object[0]);
         }
      }

      return value;
   }

   /**
    * One style per alignment is created per workbook and reused. Type "2" is right-aligned and all
    * other types are left-aligned.
    */
   private static CellStyle createCellStyle(XSSFSheet sheet, String dataType) {
      // The first call for a workbook stores an empty two-slot array, and the slots are filled
      // lazily below.
      CellStyle[] styles = STYLE_CACHE.computeIfAbsent(sheet.getWorkbook(), k -> new CellStyle[2]);
      // A null or any non-"2" dataType selects slot 0.
      int idx = NUMBER.equalsIgnoreCase(dataType) ? 1 : 0;
      if (styles[idx] == null) {
         CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
         // Every style starts left-aligned, and only the number slot is switched to right.
         cellStyle.setAlignment(HorizontalAlignment.LEFT);
         if (idx == 1) {
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
         }
         styles[idx] = cellStyle;
      }

      return styles[idx];
   }

   private static void setCellValue(XSSFCell cell, DynamicObject entry, String selectField, String dataType) {
      switch (dataType) {
         case NUMBER:
            // Unlike createNumCell, this writes an unrounded numeric double, so the cell is a
            // number that spreadsheet formulas can use.
            cell.setCellValue(entry.getBigDecimal(selectField).doubleValue());
            break;
         case DATE:
            // Dates are written as yyyy-MM-dd text rather than as date-typed cells.
            cell.setCellValue(getDataStr(entry, selectField));
            break;
         case BOOLEAN:
            // The boolean becomes the localized yes or no label.
            cell.setCellValue(entry.getBoolean(selectField) ? ResManager.loadKDString("是", "ExcelUtils_1", "bd-mpdm-common", new Object[0]) : ResManager.loadKDString("否", "ExcelUtils_2", "bd-mpdm-common", new Object[0]));
            break;
         default:
            cell.setCellValue(entry.getString(selectField));
      }

   }

   /**
    * A new formatter is built per call, and a null date gives an empty string, which leaves the
    * cell blank.
    */
   private static String getDataStr(DynamicObject entry, String selectField) {
      String dateStr = "";
      Date date = entry.getDate(selectField);
      if (date != null) {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
         dateStr = sdf.format(date);
      }

      return dateStr;
   }
}
