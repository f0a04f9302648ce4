package coldfusion.xml.rpc;

/**
 * A query as a bean: its column names and its data, indexed [row][column].
 */
public class QueryBean {

    private String[] columnList;
    private Object[][] data;

    public String[] getColumnList() {
        return columnList;
    }

    public void setColumnList(String[] columnList) {
        this.columnList = columnList;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
