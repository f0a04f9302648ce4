package coldfusion.sql.imq;

import java.util.ArrayList;
import java.util.List;

/**
 * A query table held in memory: its column names and its rows.
 */
public class imqTable {

    private final String[] columnNames;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public imqTable(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /** The rows, indexed [row][column]. */
    public Object[][] getRows() {
        return rows.toArray(new Object[rows.size()][]);
    }
}
