// Part of the back-end stand-in (stubs/backend): small PDF documents (receipts, histories,
// invoices, reports) written with iText, and the reports' spreadsheets written with Apache POI, into
// the uploads folder, from where the app downloads them.
package societyservice;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf {

    /**
     * Writes uploads/fileName: the title's lines (split at "\n"), then a table of rows whose first
     * row is the header (its length gives the columns); a spreadsheet of the same when fileName ends
     * in .xlsx. Returns fileName.
     */
    public static String table(Store store, String fileName, String title, List<String[]> rows) throws Exception {
        if (fileName.endsWith(".xlsx")) return sheet(store, fileName, title, rows);
        Font bold = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD);
        Font normal = new Font(Font.FontFamily.HELVETICA, 10);
        Document doc = new Document();
        try (OutputStream out = new FileOutputStream(store.upload(fileName))) {
            PdfWriter.getInstance(doc, out);
            doc.open();
            for (String line : title.split("\n")) doc.add(new Paragraph(line, bold));
            doc.add(new Paragraph(" "));
            if (!rows.isEmpty()) {
                PdfPTable t = new PdfPTable(rows.get(0).length);
                t.setWidthPercentage(100);
                for (int i = 0; i < rows.size(); i++) {
                    for (String c : rows.get(i)) {
                        PdfPCell cell = new PdfPCell(new Phrase(c == null ? "" : c, i == 0 ? bold : normal));
                        if (i == 0) cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                        t.addCell(cell);
                    }
                }
                doc.add(t);
            }
            doc.close();
        }
        return fileName;
    }

    /** The spreadsheet of table: a row for each title line, an empty row, then the rows; plain numbers as numbers. */
    static String sheet(Store store, String fileName, String title, List<String[]> rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(store.upload(fileName))) {
            Sheet sheet = book.createSheet("Report");
            int n = 0;
            for (String line : title.split("\n")) sheet.createRow(n++).createCell(0).setCellValue(line);
            n++;
            for (String[] r : rows) {
                Row row = sheet.createRow(n++);
                for (int i = 0; i < r.length; i++) {
                    String c = r[i] == null ? "" : r[i];
                    if (c.matches("-?\\d+(\\.\\d+)?")) row.createCell(i).setCellValue(Double.parseDouble(c));
                    else row.createCell(i).setCellValue(c);
                }
            }
            book.write(out);
        }
        return fileName;
    }

    /** The absolute URL the app downloads a file of the uploads folder from. */
    public static String url(String fileName) {
        return SocietyService.base() + "uploads/" + fileName;
    }
}
