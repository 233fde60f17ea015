package com.quasavo.excelsms;

import androidx.core.app.JobIntentService;

import com.quasavo.excelcontacts.XlsFuncJNI;
import java.util.ArrayList;
import java.util.Locale;

public class SendSMSService extends JobIntentService {

    class SendInBackGroundThread extends Thread {
        /**
         * The import methods share this cursor: mRowNo and mColNo are the cell being read, and
         * mRowNum and mColNum are the bounds. Each method leaves mRowNo where it stopped, so the
         * next one continues from there.
         */
        private int mColNum;
        private int mColNo;
        private int mRowNo;
        private int mRowNum;
        private XlsFuncJNI xlsFunc;

        // ========================================================================
        // Import Groups
        // ========================================================================
        class LoadThread extends Thread {

            // The first non-blank cell in column A must hold one of these words:
            // 'Message', 'ShortMessage', 'Short Message'; column B holds the message
            public int importGroupSMSMessage(StringBuilder lpContentOut) {
                // Returns 1 with the column B value appended, 0 when only blank rows remain, -104
                // when the first non-blank cell in column A is not a keyword, and -1 after
                // reporting a read error. On success mRowNo stays on the header row, so the caller
                // has to move past it.
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    // Only a read at column 0 loads the row first; reads of later columns reuse
                    // the row loaded last.
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        // Go to next row
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        // A -2 result stops the scan on the current row, and column 1 of that row
                        // is still read below.
                        break;
                    } else if (i != 1) {
                        // The cell reference appends mRowNo without adding 1. i * -1 shows the
                        // negative code as a positive number, so -3 is shown as 3.
                        String s = colNameInExcel(mColNo) + mRowNo;
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("Message") ||
                            sCurr.equalsIgnoreCase("Short Message") ||
                            sCurr.equalsIgnoreCase("ShortMessage")) {
                        break;
                    }

                    // Only the first non-blank cell is tested; any other text stops the scan
                    // instead of skipping the row.
                    return -104;
                }

                if (mRowNo >= mRowNum) {
                    // End of the spreadsheet, no message
                    i = 0;
                    return i;
                }

                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                // Both 0 and 1 count as success here; the trimmed value, possibly empty, is
                // appended.
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * Same layout as importGroupSMSMessage, with the email keywords in column A; returns
             * -106 when the first non-blank cell is anything else.
             */
            public int importGroupEmailMessage(StringBuilder lpContentOut) {
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        String s = colNameInExcel(mColNo) + mRowNo;
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("EmailMessage") || sCurr.equalsIgnoreCase
                            ("Email Message") || sCurr.equalsIgnoreCase("Email Body") ||
                            sCurr.equalsIgnoreCase("EmailBody")) {
                        break;
                    }

                    return -106;
                }

                if (mRowNo >= mRowNum) {
                    i = 0;
                    return i;
                }

                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * Returns 1 with the trimmed value appended. It returns 0 when past the last row or
             * column, when every remaining cell in the column is blank, or when the value trims to
             * empty. It returns -1 after reporting a read error.
             */
            public int importGroupSMSGetCurrentCell(StringBuilder lpContentOut) {
                int i = 0;

                if (mRowNo >= mRowNum)
                    return i;

                if (mColNo >= mColNum)
                    return i;

                if (mColNo == 0)
                    xlsFunc.readExcelFileARowColNum(mRowNo);

                // A blank cell moves mRowNo down to the next row with a value in the same column,
                // so callers may find the cursor on a later row.
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == -1) {
                    mRowNo++;
                    for (; ; mRowNo++) {
                        if (mRowNo >= mRowNum)
                            break;

                        if (mColNo == 0)
                            xlsFunc.readExcelFileARowColNum(mRowNo);

                        i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                        if (i != -1)
                            break;
                    }
                }

                if (i == 0 || i == -2)
                    return 0;

                if (i == -1)
                    return 0;

                if (i != 1) {
                    String s = colNameInExcel(mColNo) + mRowNo;
                    importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                    i = -1;
                } else {
                    String cellValue = xlsFunc.getCellValue();
                    String sType = xlsFunc.getCellType();
                    // Numeric cells are printed with no fraction so long numbers keep every digit.
                    // For example, "15551234567.0" becomes "15551234567", and a fractional part is
                    // rounded half up, so 2.5 becomes "3". Locale.US keeps the digits ASCII, and
                    // if parsing fails the raw text is kept.
                    if (sType.compareToIgnoreCase("decimal") == 0) {
                        try {
                            double dIn = new Double(cellValue);
                            cellValue = String.format(Locale.US, "%.0f", dIn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String sCurr = cellValue.trim();
                    if (sCurr.length() == 0)
                        return 0;

                    lpContentOut.append(sCurr);
                    i = 1;
                }

                return i;
            }

            /**
             * Checks that the next non-blank cell in the current column equals lpStrInput,
             * ignoring case and surrounding spaces. Unlike the other methods, 0 means a match. A
             * mismatch, a blank or a read failure is reported through importFailed and returns -1.
             */
            public int importGroupSMSCurrentCellIs(String lpStrInput) {
                int i = 0;

                if (mRowNo >= mRowNum || mColNo >= mColNum) {
                    String s = colNameInExcel(mColNo) + mRowNo;
                    importFailed(String.format(getString(R.string.error_invalid_fileformat), lpStrInput, s));
                    return -1;
                }

                if (mColNo == 0)
                    xlsFunc.readExcelFileARowColNum(mRowNo);

                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == -1) {
                    mRowNo++;
                    for (; ; mRowNo++) {
                        if (mRowNo >= mRowNum)
                            break;

                        if (mColNo == 0)
                            xlsFunc.readExcelFileARowColNum(mRowNo);

                        i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                        if (i != -1)
                            break;
                    }
                }

                if (i == 0 || i == -2 || i == -1) {
                    String s = colNameInExcel(mColNo) + mRowNo;
                    importFailed(String.format(getString(R.string.error_value_should_be), lpStrInput, s));
                    return -1;
                }

                if (i != 1) {
                    String s = colNameInExcel(mColNo) + mRowNo;
                    importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                    i = -1;
                } else {
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();
                    if (sCurr.equalsIgnoreCase(lpStrInput)) {
                        i = 0;
                    } else {
                        String s = colNameInExcel(mColNo) + mRowNo;
                        importFailed(String.format(getString(R.string.error_value_should_be), lpStrInput, s));
                        i = -1;
                    }
                }

                return i;
            }

            /**
             * Same layout with "Subject" in column A; returns -105 when the first non-blank cell
             * is anything else.
             */
            public int importGroupSMSSubject(StringBuilder lpContentOut) {
                int i = 0;
                mColNo = 0;

                while (mRowNo < mRowNum) {
                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        String s = colNameInExcel(mColNo) + mRowNo;
                        importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                        return -1;
                    }

                    xlsFunc.getCellType();
                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("Subject")) {
                        break;
                    }

                    return -105;
                }

                if (mRowNo >= mRowNum) {
                    i = 0;
                    return i;
                }

                mColNo = 1;
                i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                if (i == 0 || i == 1) {
                    String sCurr = xlsFunc.getCellValue().trim();
                    lpContentOut.append(sCurr);
                    return 1;
                }

                String s = colNameInExcel(mColNo) + mRowNo;
                importFailed(String.format(getString(R.string.error_get_cellvalue), s, i * -1));
                i = -1;

                return i;
            }

            /**
             * Finds a "Define" header as the first non-blank cell in column A, then reads one
             * label/value pair per following row. Any other first cell, or a read error there,
             * returns an empty list without a report. Pairs are kept in row order, and labels may
             * repeat.
             */
            public ArrayList<LabelValueObject> importGroupSMSDefine() {
                ArrayList<LabelValueObject> ret = new ArrayList<>();

                mColNo = 0;
                while (mRowNo < mRowNum) {

                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        return ret;
                    }

                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("Define")) {
                        break;
                    }

                    return ret;
                }

                if (mRowNo >= mRowNum) {
                    return ret;
                }

                String sName = "";
                // Skip the header row. On return mRowNo is on the row that ended the section,
                // which is left for the next reader.
                mRowNo++;
                while(mRowNo < mRowNum) {
                    // A result other than 1, or a getLastCol below 3, ends the section.
                    int cellCount = xlsFunc.readExcelFileARowColNum(mRowNo);
                    if (cellCount != 1) {
                        break;
                    }

                    xlsFunc.getFirstCol();
                    int lastCol = xlsFunc.getLastCol();
                    if (lastCol < 3) {
                        break;
                    }

                    // A value in column A or D ends the section
                    mColNo = 0;
                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    mColNo = 3;
                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    // mColNum stays 3 after this method returns, so later
                    // importGroupSMSGetCurrentCell calls on this thread stop before column index
                    // 3. Each row yields at most one pair: column 1 gives the label and column 2
                    // the value.
                    mColNum = 3;
                    int fixedRow = mRowNo;
                    mColNo = 1;
                    while(mColNo < mColNum) {
                        StringBuilder lpContentOut = new StringBuilder();
                        i = importGroupSMSGetCurrentCell(lpContentOut);
                        // importGroupSMSGetCurrentCell skips blank cells downward, so a changed
                        // row means this row has no pair. The decrement cancels the increment
                        // below, so the next pass starts on the row it stopped on. For example, a
                        // blank at row 7 with a value at row 9 leaves mRowNo at 9 after the outer
                        // loop, and rows 7 and 8 add nothing.
                        if (fixedRow != mRowNo) {
                            mRowNo--;
                            break;
                        }
                        if (i == 0) {
                            break;
                        } else if (i == 1) {
                            if (lpContentOut.length() == 0 && mColNo == 1) {
                                break;
                            }
                        } else {
                            break;
                        }

                        if (mColNo == 1) {
                            sName = lpContentOut.toString();
                        } else {
                            LabelValueObject lvo = new LabelValueObject();
                            lvo.label = sName;
                            lvo.value = lpContentOut.toString();
                            ret.add(lvo);
                        }
                        mColNo++;
                    }
                    mRowNo++;
                }

                return ret;
            }

            /**
             * Same as importGroupSMSDefine, for a "PreMessage" header.
             */
            public ArrayList<LabelValueObject> importGroupSMSPreMessage() {
                ArrayList<LabelValueObject> ret = new ArrayList<>();

                mColNo = 0;
                while (mRowNo < mRowNum) {

                    if (mColNo == 0)
                        xlsFunc.readExcelFileARowColNum(mRowNo);

                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == -1) {
                        mRowNo++;
                        continue;
                    } else if (i == -2) {
                        break;
                    } else if (i != 1) {
                        return ret;
                    }

                    String cellValue = xlsFunc.getCellValue();
                    String sCurr = cellValue.trim();

                    if (sCurr.equalsIgnoreCase("PreMessage")) {
                        break;
                    }

                    return ret;
                }

                if (mRowNo >= mRowNum) {
                    return ret;
                }

                String sName = "";
                mRowNo++;
                while(mRowNo < mRowNum) {
                    int cellCount = xlsFunc.readExcelFileARowColNum(mRowNo);
                    if (cellCount != 1) {
                        break;
                    }

                    xlsFunc.getFirstCol();
                    int lastCol = xlsFunc.getLastCol();
                    if (lastCol < 3) {
                        break;
                    }

                    // A value in column A or D ends the section
                    mColNo = 0;
                    int i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    mColNo = 3;
                    i = xlsFunc.readExcelFileACell(mRowNo, mColNo);
                    if (i == 1) {
                        break;
                    }

                    // As in importGroupSMSDefine, mColNum stays 3 after this method returns.
                    mColNum = 3;
                    int fixedRow = mRowNo;
                    mColNo = 1;
                    while(mColNo < mColNum) {
                        StringBuilder lpContentOut = new StringBuilder();
                        i = importGroupSMSGetCurrentCell(lpContentOut);
                        // The row moved past blank cells, so step back; the increment below
                        // resumes on the row that was found.
                        if (fixedRow != mRowNo) {
                            mRowNo--;
                            break;
                        }
                        if (i == 0) {
                            break;
                        } else if (i == 1) {
                            if (lpContentOut.length() == 0 && mColNo == 1) {
                                break;
                            }
                        } else {
                            break;
                        }

                        if (mColNo == 1) {
                            sName = lpContentOut.toString();
                        } else {
                            LabelValueObject lvo = new LabelValueObject();
                            lvo.label = sName;
                            lvo.value = lpContentOut.toString();
                            ret.add(lvo);
                        }
                        mColNo++;
                    }
                    mRowNo++;
                }

                return ret;
            }
        }

    }
}
