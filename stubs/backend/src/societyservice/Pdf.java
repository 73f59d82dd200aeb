// Part of the back-end stand-in (stubs/backend): small PDF documents (receipts, histories,
// invoices, reports) written with iText into the uploads folder, from where the app downloads them.
package societyservice;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf {

    /**
     * Writes uploads/fileName: the title's lines (split at "\n"), then a table of rows whose first
     * row is the header (its length gives the columns). Returns fileName.
     */
    public static String table(Store store, String fileName, String title, List<String[]> rows) throws Exception {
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

    /** The absolute URL the app downloads a file of the uploads folder from. */
    public static String url(String fileName) {
        return SocietyService.base() + "uploads/" + fileName;
    }
}
