// Stands in for the maker's cloud-storage listing entry (Dropbox / Google Drive), which can't be had:
// here an entry of CloudStorageHelper's local folder.
package com.quasavo.excelcontacts;

import java.io.File;
import java.util.Date;

public class CloudStorageFile {
    public String fileName;
    public boolean isDir;
    public long fileBytes;
    public Date modified;
    File file;

    CloudStorageFile(File file) {
        this.file = file;
        fileName = file.getName();
        isDir = file.isDirectory();
        fileBytes = file.length();
        modified = new Date(file.lastModified());
    }
}
