package coldfusion.runtime.xml;

import coldfusion.sql.imq.imqTable;
import coldfusion.xml.rpc.QueryBean;

/**
 * An in-memory query table seen as a QueryBean: its column names and rows.
 */
public class QueryBeanImqTableAdapter extends QueryBean {

    public QueryBeanImqTableAdapter(imqTable table) {
        setColumnList(table.getColumnNames());
        setData(table.getRows());
    }
}
