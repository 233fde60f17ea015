/* Stand-in for the maker's native library libjavaXlsFunc.so, which can't be had.
 * It is empty: System.loadLibrary("javaXlsFunc") succeeds, and the spreadsheet work
 * is done in Java by the XlsFuncJNI replacement in stubs/. */
int javaXlsFunc_stub;
