package com.quasavo.excelsms.fragments;
import android.app.Fragment;

import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.LabelValueObject;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import java.util.ArrayList;
import java.util.Locale;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {
    private XlsFuncJNI xlsFunc;
    private int mRowNo;
    private int mColNo;
    private int mRowNum;
    private int mColNum;

    /**
     * These parsers share the fragment's mRowNo/mColNo cursor and leave it where they stopped, so
     * the order in which they are called matters.
     */
    class LoadThread extends Thread {

        // converts a 0-based column index to its Excel column letters
        public String colNameInExcel(int col) {
            String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String umen = "";
            // Example: col 27 gives no10 = 1 and no1 = 1, so "AB"; col 25 gives "Z".
            int no1 = col % 26;
            int no10 = col / 26;

            if (no10 > 0)
                umen = s.substring(no10 - 1, no10);
            umen += s.substring(no1, no1 + 1);

            return umen;
        }

        // return 0 : no data, return -1 : failed, return 1 : value read
        // successfully
        public int importGroupSMSGetCurrentCell(StringBuilder cellValue) {

            String value;
            int ret;
            String sType;

            // Running past the sheet bounds counts as "no data" here, not as an error.
            if (mRowNo >= mRowNum || mColNo >= mColNum) {
                return 0;
            }

            // A row is loaded only when column 0 is read, so reads of later columns rely on the
            // row loaded earlier.
            if (mColNo == 0) {
                xlsFunc.readExcelFileARowColNum(mRowNo);
            }

            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
            // An empty cell moves the cursor down the same column to the next non-empty row;
            // callers compare mRowNo before and after to notice this.
            if (ret == -1) { // EMPTY
                for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
                    if (mColNo == 0) {
                        xlsFunc.readExcelFileARowColNum(mRowNo);
                    }
                    ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (ret == -1) { // EMPTY
                        continue;
                    }

                    break;
                }
            }

            // 0, -2, or -1 left over after the last row all mean "no data"; any other non-1 code
            // is reported as an error below.
            if (ret == 0 || ret == -2 || ret == -1)
                return 0;

            if (ret == 1) {
                value = xlsFunc.getCellValue();
                sType = xlsFunc.getCellType();
                // Numeric cells are printed without decimals, so "12345678901.0" becomes
                // "12345678901"; a fraction is rounded half up. If the value does not parse, it is
                // kept unchanged.
                if (sType.compareToIgnoreCase("decimal") == 0) {
                    try {
                        double dd = new Double(value).doubleValue();
                        value = String.format(Locale.US, "%.0f", dd);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                // A value that is blank after trimming counts as no data, so a return of 1 always
                // appends at least one character.
                value = value.trim();
                if (value.length() == 0)
                    return 0;

                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + mRowNo;

            // The error code is shown as a positive number, e.g. -3 becomes 3.
            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 0 : cell matches the value, return -1 : failed
        public int importGroupSMSCurrentCellIs(String value) {

            int ret;
            String sType;

            // Unlike the read above, a missing cell is a format error here, because a fixed value
            // was expected.
            if (mRowNo >= mRowNum || mColNo >= mColNum) {
                String cell = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_invalid_fileformat), value, cell));
                return -1;
            }

            if (mColNo == 0) {
                xlsFunc.readExcelFileARowColNum(mRowNo);
            }

            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
            if (ret == -1) { // EMPTY
                for (mRowNo++; mRowNo < mRowNum; mRowNo++) {
                    if (mColNo == 0) {
                        xlsFunc.readExcelFileARowColNum(mRowNo);
                    }
                    ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (ret == -1) { // EMPTY
                        continue;
                    }

                    break;
                }
            }

            if (ret == 0 || ret == -2 || ret == -1) {
                String cell = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_value_should_be), value, cell));
                return -1;
            }

            if (ret == 1) {
                // The match is case-insensitive and ignores surrounding spaces.
                sType = xlsFunc.getCellValue().trim();
                if (sType.equalsIgnoreCase(value) == true)
                    return 0;

                String cell = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_value_should_be), value, cell));
                return -1;
            }

            String cell = colNameInExcel(mColNo) + mRowNo;

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : subject read, return 0 : no more rows, return -1 : failed,
        // return -105: not found 'subject'
        public int importGroupSMSSubject(StringBuilder cellValue) {
            int ret;
            String sType;
            String value;

            mColNo = 0;

            // Skips empty rows in column A; the first non-empty cell must be the section header.
            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // Returns without reporting an error and without moving mRowNo, so the same
                    // row can be checked for another header.
                    if (value.equalsIgnoreCase("Subject") == false)
                        return -105;

                    break;
                }

                String cell = colNameInExcel(mColNo) + mRowNo;

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            if (mRowNo >= mRowNum)
                return 0;

            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            // An empty column B (ret 0) is still accepted, so the subject may be an empty string.
            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + mRowNo;

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : message read, return 0 : no more rows, return -1 : failed,
        // return -104: not found 'shortmessage'
        public int importGroupSMSMessage(StringBuilder cellValue) {
            int ret;
            String sType;
            String value;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // Three spellings of the header are accepted.
                    if (value.equalsIgnoreCase("Message") == false
                            && value.equalsIgnoreCase("Short Message") == false
                            && value.equalsIgnoreCase("ShortMessage") == false)
                        return -104;

                    break;
                }

                String cell = colNameInExcel(mColNo) + mRowNo;

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            if (mRowNo >= mRowNum)
                return 0;

            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + mRowNo;

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        // return 1 : email message read, return 0 : no more rows, return -1 : failed,
        // return -106: not found 'emailmessage'
        public int importGroupEmailMessage(StringBuilder cellValue) {
            int ret;
            String sType;
            String value;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    sType = xlsFunc.getCellType();
                    value = xlsFunc.getCellValue().trim();

                    // Four spellings of the header are accepted.
                    if (value.equalsIgnoreCase("EmailMessage") == false
                            && value.equalsIgnoreCase("Email Message") == false
                            && value.equalsIgnoreCase("Email Body") == false
                            && value.equalsIgnoreCase("EmailBody") == false)
                        return -106;

                    break;
                }

                String cell = colNameInExcel(mColNo) + mRowNo;

                importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
                return -1;
            }

            if (mRowNo >= mRowNum)
                return 0;

            mColNo = 1;
            ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);

            if (ret == 0 || ret == 1) {
                value = xlsFunc.getCellValue().trim();
                cellValue.append(value);
                return 1;
            }

            String cell = colNameInExcel(mColNo) + mRowNo;

            importFailed(String.format(getString(R.string.error_get_cellvalue), cell, ret * (-1)));
            return -1;
        }

        /**
         * Reads the block under a "Define" header in column A. Each following row supplies a label
         * in column B and a value in column C. Returns an empty list if the next non-empty column
         * A cell is anything else, and leaves mRowNo on that cell.
         */
        public ArrayList<LabelValueObject> importGroupSMSDefine() {

            ArrayList<LabelValueObject> arr = new ArrayList<LabelValueObject>();
            int ret;
            String value;
            StringBuilder sb;
            int i;
            String sLabel;
            LabelValueObject o;
            int row0;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    value = xlsFunc.getCellValue().trim();

                    if (value.equalsIgnoreCase("Define") == true)
                        break;

                    return arr;
                }

                return arr;
            }

            if (mRowNo >= mRowNum)
                return arr;

            // Skip the header row itself.
            mRowNo++;
            for (; mRowNo < mRowNum; mRowNo++) {
                i = xlsFunc.readExcelFileARowColNum(mRowNo);
                // A row that cannot be loaded ends the block.
                if (i != 1)
                    return arr;

                xlsFunc.getFirstCol();
                int last = xlsFunc.getLastCol();

                // Rows with too few columns end the block.
                if (last < 3)
                    return arr;

                mColNo = 0;
                // A value in column A starts the next section, so the block ends there with mRowNo
                // still on that row.
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                mColNo = 3;
                // A value in column D also ends the block.
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                row0 = mRowNo;
                // Limits the cell reader to columns B and C; mColNum stays 3 after this method
                // returns.
                mColNum = 3;
                sLabel = "";
                mColNo = 1;
                do {
                    sb = new StringBuilder();
                    ret = importGroupSMSGetCurrentCell(sb);
                    // The reader skipped down because this row's cell was empty. Step back one row
                    // so the loop's increment resumes on the row it found. Example: the cell in
                    // row 5 is empty and the reader stops at row 7; mRowNo becomes 6, then 7 after
                    // the increment.
                    if (row0 != mRowNo) {
                        mRowNo--;
                        break;
                    }

                    if (ret == 0)
                        break;

                    if (ret != 1)
                        break;

                    if (sb.length() == 0 && mColNo == 1)
                        break;

                    // Column B sets the label and column C adds one label/value pair.
                    if (mColNo == 1)
                        sLabel = sb.toString();
                    else {
                        o = new LabelValueObject();
                        o.label = sLabel;
                        o.value = sb.toString();
                        arr.add(o);
                    }

                    mColNo++;
                } while (mColNo < mColNum);
            }

            return arr;
        }

        /**
         * Same layout and stopping rules as importGroupSMSDefine, under a "PreMessage" header.
         */
        public ArrayList<LabelValueObject> importGroupSMSPreMessage() {

            ArrayList<LabelValueObject> arr = new ArrayList<LabelValueObject>();
            int ret;
            String value;
            StringBuilder sb;
            int i;
            String sLabel;
            LabelValueObject o;
            int row0;

            mColNo = 0;

            for (; mRowNo < mRowNum; mRowNo++) {
                if (mColNo == 0) {
                    xlsFunc.readExcelFileARowColNum(mRowNo);
                }
                ret = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (ret == -1) { // EMPTY
                    continue;
                }

                if (ret == -2)
                    break;

                if (ret == 1) {
                    value = xlsFunc.getCellValue().trim();

                    if (value.equalsIgnoreCase("PreMessage") == true)
                        break;

                    return arr;
                }

                return arr;
            }

            if (mRowNo >= mRowNum)
                return arr;

            mRowNo++;
            for (; mRowNo < mRowNum; mRowNo++) {
                i = xlsFunc.readExcelFileARowColNum(mRowNo);
                if (i != 1)
                    return arr;

                xlsFunc.getFirstCol();
                int last = xlsFunc.getLastCol();

                if (last < 3)
                    return arr;

                mColNo = 0;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                mColNo = 3;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 1)
                    return arr;

                row0 = mRowNo;
                mColNum = 3;
                sLabel = "";
                mColNo = 1;
                do {
                    sb = new StringBuilder();
                    ret = importGroupSMSGetCurrentCell(sb);
                    if (row0 != mRowNo) {
                        mRowNo--;
                        break;
                    }
                    if (ret == 0)
                        break;

                    if (ret != 1)
                        break;

                    if (sb.length() == 0 && mColNo == 1)
                        break;

                    if (mColNo == 1)
                        sLabel = sb.toString();
                    else {
                        o = new LabelValueObject();
                        o.label = sLabel;
                        o.value = sb.toString();
                        arr.add(o);
                    }

                    mColNo++;
                } while (mColNo < mColNum);
            }

            return arr;
        }
    }
}
