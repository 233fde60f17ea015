// Stands in for the maker's native library libjavaXlsFunc.so (JNI class XlsFuncJNI), which can't be
// had: the same calls done in Java, with Apache POI for .xls/.xlsx and plain Java for .csv.
package com.quasavo.excelcontacts;

import android.content.Context;
import android.util.Log;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class XlsFuncJNI {
    private static final String TAG = "XlsFuncJNI";

    private final DataFormatter mFormatter = new DataFormatter();

    // reading cursor (Excel: first sheet; CSV: all records)
    private Sheet mSheet;
    private int mLastRow;
    private int mLastCol;
    private String mCellValue = "";
    private String mCellType = "";
    private List<List<String>> mCsvRows;
    private List<String> mCsvRow;
    private int mCsvRowNo;

    // writer
    private Workbook mOutBook;
    private Sheet mOutSheet;
    private Row mOutRow;
    private int mOutRowNo;
    private int mOutLastCol;
    private FileOutputStream mOut;

    // 0 = the file was read as a workbook (.xls or .xlsx), -1 = not a readable workbook.
    public int readExcelFileBegin(Context context, String path) {
        readExcelFileEnd();
        try (InputStream in = new FileInputStream(path)) {
            Workbook book = WorkbookFactory.create(in);
            if (book.getNumberOfSheets() == 0)
                return -1;
            mSheet = book.getSheetAt(0);
        } catch (Exception e) {
            Log.d(TAG, "readExcelFileBegin " + path + ": " + e);
            return -1;
        }
        // The sheet ends at its last row with a value; it is as wide as its widest row.
        for (Row row : mSheet) {
            int width = rowWidth(row);
            if (width > 0) {
                mLastRow = row.getRowNum() + 1;
                mLastCol = Math.max(mLastCol, width);
            }
        }
        return 0;
    }

    public int getFirstRow() {
        return 0;
    }

    // Number of rows (Excel) or records (CSV); rows are 0-based, so this bounds them.
    public int getLastRow() {
        return mLastRow;
    }

    // 1 = the row is inside the sheet, -1 = it isn't (or no file is open).
    public int readExcelFileARowColNum(int row) {
        return (mSheet != null && row >= 0 && row < mLastRow) ? 1 : -1;
    }

    public int getFirstCol() {
        return 0;
    }

    // Number of columns of the sheet (its widest row), the same for every row.
    public int getLastCol() {
        return mLastCol;
    }

    // 1 = value (getCellValue/getCellType), 0 = blank cell, -1 = the whole row is empty,
    // -2 = past the last row or column, -3 = no file open.
    public int readExcelFileACell(int row, int col) {
        mCellValue = "";
        mCellType = "";
        if (mSheet == null)
            return -3;
        if (row < 0 || row >= mLastRow)
            return -2;
        Row r = mSheet.getRow(row);
        if (rowWidth(r) == 0)
            return -1;
        if (col < 0 || col >= mLastCol)
            return -2;
        String[] cell = read(r.getCell(col));
        if (cell[0].length() == 0)
            return 0;
        mCellValue = cell[0];
        mCellType = cell[1];
        return 1;
    }

    // Text of the last cell read ("" unless it returned 1). Numbers come as plain decimals
    // ("15551234567", "2.5"), dates as Excel shows them.
    public String getCellValue() {
        return mCellValue;
    }

    // "decimal" for numbers, "unicode" for text, "date", "bool"; "" unless the last read returned 1.
    public String getCellType() {
        return mCellType;
    }

    public int readExcelFileEnd() {
        mSheet = null;
        mLastRow = 0;
        mLastCol = 0;
        return 0;
    }

    // 0 = the file was read as UTF-8 CSV (comma-separated, "quoted" cells), -1 = it can't be read.
    public int readCSVFileBegin(String path) {
        readCSVFileEnd();
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF"))
                text = text.substring(1);
            mCsvRows = parseCsv(text);
        } catch (IOException e) {
            Log.d(TAG, "readCSVFileBegin " + path + ": " + e);
            return -1;
        }
        mLastRow = mCsvRows.size();
        return 0;
    }

    // 0 = the next record was read, -1 = no more records.
    public int readCSVFileARow() {
        if (mCsvRows == null || mCsvRowNo >= mCsvRows.size())
            return -1;
        mCsvRow = mCsvRows.get(mCsvRowNo++);
        return 0;
    }

    // Cells in the current record (0 for an empty line).
    public int readCSVFileColNum() {
        return mCsvRow == null ? 0 : mCsvRow.size();
    }

    // Cell of the current record; "" past its end.
    public String readCSVFileACell(int col) {
        if (mCsvRow == null || col < 0 || col >= mCsvRow.size())
            return "";
        return mCsvRow.get(col);
    }

    public int readCSVFileEnd() {
        mCsvRows = null;
        mCsvRow = null;
        mCsvRowNo = 0;
        mLastRow = 0;
        return 0;
    }

    // Starts a workbook (.xlsx by name, else .xls); 0 = ok, -1 = the file can't be created.
    public int genExcelFileBegin(String path, int rows, int cols) {
        closeOut();
        try {
            mOut = new FileOutputStream(path);
        } catch (IOException e) {
            Log.d(TAG, "genExcelFileBegin " + path + ": " + e);
            return -1;
        }
        mOutBook = path.toLowerCase(Locale.US).endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
        mOutSheet = mOutBook.createSheet("Sheet1");
        mOutRowNo = -1;
        mOutLastCol = Integer.MAX_VALUE;
        return 0;
    }

    // Writes the cell at col of the current row as text; a col not after the previous one starts
    // the next row. 0 = ok, -1 = not written (no writer, col outside 0..cols-1, too many rows).
    public int genExcelFileARowCell(int cols, int col, String type, String value) {
        if (mOutSheet == null || col < 0 || col >= cols)
            return -1;
        try {
            if (col <= mOutLastCol) {
                mOutRowNo++;
                mOutRow = mOutSheet.createRow(mOutRowNo);
            }
            mOutLastCol = col;
            if (value != null && value.length() > 0)
                mOutRow.createCell(col).setCellValue(value);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "genExcelFileARowCell: " + e);
            return -1;
        }
        return 0;
    }

    // Saves and closes the workbook; 0 = saved, -1 = not.
    public int genExcelFileEnd() {
        if (mOutBook == null)
            return -1;
        int ret = 0;
        try {
            mOutBook.write(mOut);
        } catch (IOException e) {
            Log.d(TAG, "genExcelFileEnd: " + e);
            ret = -1;
        }
        closeOut();
        return ret;
    }

    // The licence key is derived inside the native library with a secret only it holds, so this
    // stand-in holds no key: getDesResult gives a fresh random text that no typed key matches.
    public void desEncrypt(String plain) {
        Log.d(TAG, "desEncrypt: no key in this build");
    }

    public String getDesResult() {
        return UUID.randomUUID().toString();
    }

    private void closeOut() {
        try {
            if (mOut != null)
                mOut.close();
            if (mOutBook != null)
                mOutBook.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
        mOut = null;
        mOutBook = null;
        mOutSheet = null;
        mOutRow = null;
    }

    // Index after the last non-blank cell of the row, 0 for an empty or missing row.
    private int rowWidth(Row row) {
        if (row == null)
            return 0;
        for (int c = row.getLastCellNum() - 1; c >= 0; c--) {
            if (read(row.getCell(c))[0].length() > 0)
                return c + 1;
        }
        return 0;
    }

    // {text, type} of a cell; text "" for blank, error and missing cells.
    private String[] read(Cell cell) {
        if (cell == null)
            return new String[] {"", ""};
        CellType t = cell.getCellType();
        if (t == CellType.FORMULA)
            t = cell.getCachedFormulaResultType();
        if (t == CellType.STRING)
            return new String[] {cell.getStringCellValue(), "unicode"};
        if (t == CellType.BOOLEAN)
            return new String[] {cell.getBooleanCellValue() ? "TRUE" : "FALSE", "bool"};
        if (t == CellType.NUMERIC) {
            double d = cell.getNumericCellValue();
            if (DateUtil.isCellDateFormatted(cell))
                return new String[] {mFormatter.formatRawCellContents(d, cell.getCellStyle().getDataFormat(),
                        cell.getCellStyle().getDataFormatString()), "date"};
            return new String[] {BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(), "decimal"};
        }
        return new String[] {"", ""};
    }

    // Records of comma-separated cells; "" quotes a quote inside a quoted cell, which may span lines.
    private static List<List<String>> parseCsv(String s) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean hasCell = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quoted) {
                if (ch != '"')
                    cell.append(ch);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else
                    quoted = false;
            } else if (ch == '"') {
                quoted = true;
                hasCell = true;
            } else if (ch == ',') {
                row.add(cell.toString());
                cell.setLength(0);
                hasCell = true;
            } else if (ch == '\r' || ch == '\n') {
                if (ch == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n')
                    i++;
                if (hasCell || cell.length() > 0)
                    row.add(cell.toString());
                rows.add(row);
                row = new ArrayList<String>();
                cell.setLength(0);
                hasCell = false;
            } else
                cell.append(ch);
        }
        if (hasCell || cell.length() > 0) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
