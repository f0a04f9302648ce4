/*
 * Presents a DocumentQueryBean as a QueryBean by setting the new bean's column list and data from
 * it.
 */
package coldfusion.runtime.xml;

import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

/**
 * A DocumentQueryBean seen as a QueryBean.
 */
public class DocumentQueryBeanAdapter extends QueryBean {

    public DocumentQueryBeanAdapter(DocumentQueryBean bean) {
        setColumnList(bean.getColumnList());
        setData(bean.getData());
    }
}
