/*
 * Turns an array of File objects into query rows for a directory listing. Each row holds either a
 * single Name column or seven columns: name, size, type, date, attributes, mode and parent
 * directory. The constructor fixes the base directory used to make names relative when recursing.
 * populate then installs the matching metadata and adds one row for each file that passes the type
 * filter. FileListMetaData defines labels and SQL types in the same column order that populate
 * fills.
 */
package coldfusion.tagext.io;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.io.File;
import java.sql.Types;
import java.util.Date;

public class FileListTable extends QueryTable {
    private String dirPath;
    private boolean recurse;

    public FileListTable(final String dirPath, final boolean recurse) {
        this.recurse = recurse;
        // An empty dirPath throws StringIndexOutOfBoundsException here. A path already ending in a
        // separator or '/' is kept; otherwise '/' is appended, so "C:\data" becomes "C:\data/".
        final char lastChar = dirPath.charAt(dirPath.length() - 1);
        this.dirPath = ((lastChar == File.separatorChar || lastChar == '/') ? dirPath : (dirPath + '/'));
    }

    public void populate(final File[] files, final boolean listNamesOnly, final int filetype) {
        // Metadata is set before the null check so that an empty result still carries its column
        // names.
        super.meta = new FileListMetaData(listNamesOnly);
        super.col_count = super.meta.getColumnCount();
        super.col_names = super.meta.getColumnLabels();
        if (files == null) {
            super.row_count = 0;
            return;
        }
        final int numCol = listNamesOnly ? 1 : 7;
        // Sized for every file, though the filter below may add fewer rows.
        this.ensureCapacity(files.length);
        for (int i = 0; i < files.length; ++i) {
            // filetype 0 keeps everything, 1 keeps only directories and 2 only regular files. Any
            // other value also keeps every entry, because both guarded clauses are then true.
            if (filetype == 0 || (filetype != 1 || files[i].isDirectory()) && (filetype != 2 || files[i].isFile())) {
                final Object[] col_data = new Object[numCol];
                if (listNamesOnly) {
                    col_data[0] = (recurse ? this.getRelativePath(files[i]) : files[i].getName());
                } else {
                    col_data[0] = files[i].getName();
                    col_data[1] = new Long(files[i].length());
                    col_data[2] = (files[i].isDirectory() ? "Dir" : "File");
                    final long date = files[i].lastModified();
                    // lastModified returns 0 when the time is unknown or the file no longer
                    // exists, and that case becomes an empty string instead of a date.
                    if (date > 0L) {
                        col_data[3] = new Date(date);
                    } else {
                        col_data[3] = "";
                    }
                    col_data[4] = DirFileUtils.getFileAttribString(files[i]);
                    col_data[5] = "";
                    // getParent returns null when the path names no parent, so this column can be
                    // null.
                    col_data[6] = files[i].getParent();
                }
                this.addRow(col_data);
            }
        }
    }

    private String getRelativePath(final File file) {
        final String path = file.getAbsolutePath();
        // Drops the base-directory prefix by its length and turns backslashes into '/', so base
        // "/srv/data/" and file "/srv/data/a/b.txt" give "a/b.txt". This relies on the absolute
        // path starting with exactly dirPath.
        return path.substring(this.dirPath.length()).replace('\\', '/');
    }

    private static class FileListMetaData extends QueryTableMetaData {
        protected FileListMetaData(final boolean listNamesOnly) {
            // Column order and count must match the col_data arrays built in populate.
            super.column_count = (listNamesOnly ? 1 : 7);
            super.column_label = new String[super.column_count];
            super.column_label[0] = "Name";
            if (!listNamesOnly) {
                super.column_label[1] = "Size";
                super.column_label[2] = "Type";
                super.column_label[3] = "DateLastModified";
                super.column_label[4] = "Attributes";
                super.column_label[5] = "Mode";
                super.column_label[6] = "Directory";
            }
            super.column_type = new int[super.column_count];
            super.column_type[0] = Types.VARCHAR;
            if (!listNamesOnly) {
                super.column_type[1] = Types.BIGINT;
                super.column_type[2] = Types.VARCHAR;
                super.column_type[3] = Types.DATE;
                super.column_type[4] = Types.VARCHAR;
                super.column_type[5] = Types.VARCHAR;
                super.column_type[6] = Types.VARCHAR;
            }
            super.column_case = new boolean[super.column_count];
            // Every column is marked case-insensitive, matching isCaseSensitive below.
            for (int i = 0; i < super.column_count; ++i) {
                super.column_case[i] = false;
            }
            super.column_type_names = new String[super.column_count];
            super.column_type_names[0] = "VARCHAR";
            if (!listNamesOnly) {
                super.column_type_names[1] = "BIGINT";
                super.column_type_names[2] = "VARCHAR";
                super.column_type_names[3] = "DATE";
                super.column_type_names[4] = "VARCHAR";
                super.column_type_names[5] = "VARCHAR";
                super.column_type_names[6] = "VARCHAR";
            }
        }

        @Override
        public boolean isCaseSensitive(final int column) {
            return false;
        }
    }
}
