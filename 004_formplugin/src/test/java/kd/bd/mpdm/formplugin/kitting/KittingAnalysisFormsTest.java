package kd.bd.mpdm.formplugin.kitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import host.Host;

/**
 * E1: a new kitting condition template lists the supply sources of group QT-SUPRES on opening; saved as it is, the
 * supply-scope rule refuses it.
 * E4: the kitting report's export writes the shortage, total and supply sheets from the report's grids.
 */
public class KittingAnalysisFormsTest {

    @Test
    public void newTemplateListsSupplySourcesUnticked() {
        String out = Host.run(getClass().getResourceAsStream("/e1-kitting-template-open.json"));
        assertTrue(out, out.contains("opened mpdm_kittinganalysiscon (BillView"));
        assertTrue(out, out.contains("supplyscopeentry: added row 0, 1"));
        // saving the template as opened: no source is ticked yet, so the supply-scope rule refuses it
        assertTrue(out, out.contains("operation save: failed"));
        assertTrue(out, out.contains("供应范围分录需至少有一行分录开启参与运算。"));
    }

    @Test
    public void exportWritesTheGridsToTheWorkbook() throws Exception {
        String out = Host.run(getClass().getResourceAsStream("/e4-kitting-report-export.json"));
        Matcher url = Pattern.compile("download: (\\S+)").matcher(out);
        assertTrue(out, url.find());
        assertTrue(out, url.group(1).endsWith("-王五.xlsx"));
        try (InputStream in = new FileInputStream(new java.io.File(new URI(url.group(1))));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("缺料明细", book.getSheetName(0));
            assertEquals(1, book.getSheet("缺料明细").getLastRowNum() + 1);
            XSSFRow total = book.getSheet("缺料汇总").getRow(1);
            assertEquals("M-02", total.getCell(0).getStringCellValue());
            assertEquals("螺母", total.getCell(1).getStringCellValue());
            assertEquals("个", total.getCell(2).getStringCellValue());
            assertEquals("5.50", total.getCell(3).getStringCellValue());
            assertEquals("2.00", total.getCell(5).getStringCellValue());
            assertEquals("供应商", book.getSheet("供需明细").getRow(0).getCell(22).getStringCellValue());
        }
    }
}
