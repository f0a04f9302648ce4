/*
 * Writes query result tables as QUERY elements and reads them back into QueryBean objects.
 * Serializing first adapts imqTable and DocumentQueryBean sources to the QueryBean view. It then
 * emits column names, followed by rows whose cells each carry a TYPE attribute naming the handler
 * that wrote them. Deserializing looks each cell's handler up again by that TYPE. A query already
 * written or read in the same pass becomes an IDREF to its ID. Reading steps event by event and
 * assumes structural elements follow one another directly, with no text events between them.
 */
package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.sql.imq.imqTable;
import coldfusion.util.RB;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * One of the Handlers that implement the handler chain. Handles the Query
 * Objects.
 */
public class QueryHandler
    extends AbstractHandler {

    public QueryHandler( Registry registry ) {
        super( registry );
    }

    public boolean canSerialize( Object obj ) {
        // obj must be non-null because getClass is called on it; subclasses of the three accepted
        // types match too.
        return QueryBean.class.isAssignableFrom( obj.getClass() ) || DocumentQueryBean.class.isAssignableFrom( obj.getClass() ) || imqTable.class.isAssignableFrom( obj.getClass() );
    }

    public void serialize( XMLGenerator generator,
                           Object obj ) throws SerializationException {

        QueryBean query;
        // The adapters present imqTable and DocumentQueryBean through QueryBean's methods, so the
        // writing code below treats all three alike.
        if(obj instanceof imqTable){
            query = new QueryBeanImqTableAdapter((imqTable)obj);
        }else if(obj instanceof DocumentQueryBean){
            query = new DocumentQueryBeanAdapter((DocumentQueryBean)obj);
        }else{
            query = (QueryBean) obj;
        }
        String[] columnList = query.getColumnList();
        Object[][] data = query.getData();

        generator.addStartElement( QUERY );

        // IDs are tracked against the original obj, not the adapter, so the same source table
        // written twice gets one full copy and one reference. If the first write was given ID 3, a
        // later write emits only IDREF="3".
        Integer idRef = generator.getIDRef( obj );
        if( null == idRef ) {
            // Registered before the contents are written, so a reference back to this query from
            // inside its own cells becomes an IDREF instead of recursing.
            int generatedId = generator.addSerializedObject( obj );
            generator.addAttribute( ID, String.valueOf( generatedId ) );

            generator.addStartElement( COLUMN_NAMES );
            for( String columnName : columnList ) {
                generator.addStartElement( COLUMN );
                generator.addAttribute( NAME, columnName.trim() );
                generator.addEndElement();
            }
            generator.addEndElement();

            //Serialize the data, the data can be serialized based on the type of each column
            generator.addStartElement( ROWS );
            // Rows are counted from data but cells from columnList, so each row needs at least as
            // many values as there are column names; extra values in a row are not written.
            for( int i = 0; i < data.length; i++ ) {
                // Outer array of data represents number of rows
                generator.addStartElement( ROW );
                for( int j = 0; j < columnList.length; j++ ) {
                    //Inner array of data represents each value of a column
                    generator.addStartElement( COLUMN );
                    // Each cell picks its own handler, so one column can mix types. The handler's
                    // getType becomes the TYPE attribute, added before serialize writes any
                    // content, and deserialize uses it to choose the reader for that cell.
                    Handler serializer = registry.getSerializer( data[i][j] );
                    generator.addAttribute( TYPE, serializer.getType() );
                    serializer.serialize( generator, data[i][j] );
                    generator.addEndElement(); //End COLUMN
                }
                generator.addEndElement(); //End ROW
            }
            generator.addEndElement(); // End ROWS

        } else {
            generator.addAttribute( IDREF, String.valueOf( idRef ) );
        }
        generator.addEndElement();

    }

    public String getType() {
        return QUERY;
    }

    public boolean canDeSerialize( String type ) {
        // Unlike the scalar handlers, this compares the type without trimming it.
        return QUERY.equalsIgnoreCase( type );
    }

    /**
     * Expects the reader on the QUERY start tag and leaves it on the event after the matching end
     * tag.
     */
    public Object deserialize( XMLReader reader ) throws XMLParseException {

        QueryBean bean = new QueryBean();
        List<String> columnNames = new LinkedList<String>();
        List<List<Object>> queryData = new LinkedList<List<Object>>();

        try {
            int next = reader.getEventType();
            if( XMLStreamConstants.START_ELEMENT != next || !reader.getLocalName().equalsIgnoreCase( QUERY ) ) {
                throw new XMLParseException( RB.getString( this,
                    "QueryHandler.InvalidStartElement", new Object[] { reader.getLocalName() } ) ); //$NON-NLS-1$
            }

            //Read Query Attributes:-
            int attributeCount = reader.getAttributeCount();
            String idRef = null;
            String id = null;
            for( int i = 0; i < attributeCount; i++ ) {
                String attributeLocalName = reader.getAttributeLocalName( i );
                if( IDREF.equalsIgnoreCase( attributeLocalName ) ) {
                    idRef = reader.getAttributeValue( i ).trim();
                } else if( ID.equalsIgnoreCase( attributeLocalName ) ) {
                    id = reader.getAttributeValue( i ).trim();
                } else {
                    CFLogs.SERVER_LOG.warn( RB.getString( this, "Handler.InvalidAttribute", //$NON-NLS-1$
                        new Object[] { attributeLocalName } ) );
                }
            }

            // A full definition carries columns and rows, while an IDREF element is expected to be
            // empty. The still-empty bean is registered first, so IDREFs inside its own cells
            // resolve to it, and createQueryBean later fills that same instance.
            if( null == idRef ) {
                //Add the object to the map for later retrieval. Only for creation
                //Case and not for retrieval
                reader.addDeSerializedObject( id, bean );

                // Moves from the QUERY start tag to the COLUMNNAMES start tag.
                next = reader.next(); // move to the next element
                if( reader.getLocalName().equalsIgnoreCase( COLUMN_NAMES ) ) {
                    next = reader.next(); // Now we have to get the columns
                    // At the top of each pass the reader sits on a COLUMN start tag. The loop
                    // stops at the COLUMNNAMES end tag, so an empty COLUMNNAMES yields zero
                    // columns.
                    while( !( (XMLStreamConstants.END_ELEMENT == next) && COLUMN_NAMES.equalsIgnoreCase( reader.getLocalName() ) ) ) {
                        String localName = reader.getLocalName();
                        if( COLUMN.equalsIgnoreCase( localName ) ) {
                            //Handle column element with its attributes
                            String name = null;
                            attributeCount = reader.getAttributeCount();
                            for( int i = 0; i < attributeCount; i++ ) {
                                String attributeLocalName = reader.getAttributeLocalName( i );
                                if( NAME.equalsIgnoreCase( attributeLocalName ) ) {
                                    name = reader.getAttributeValue( i ).trim();
                                } else {
                                    CFLogs.SERVER_LOG.warn( RB.getString( this,
                                        "Handler.InvalidAttribute",
                                        new Object[] { attributeLocalName } ) ); //$NON-NLS-1$
                                }
                            }
                            // A missing or blank NAME stops the parse instead of producing an
                            // unnamed column.
                            if( null == name || name.trim().length() == 0 ) {
                                throw new XMLParseException( RB.getString( this,
                                    "QueryHandler.NameIsMandatory" ) ); //$NON-NLS-1$
                            }
                            columnNames.add( name.trim() );
                        } else {
                            throw new XMLParseException( RB.getString( this,
                                "QueryHandler.ColumnNotFound",
                                new Object[] { localName } ) ); //$NON-NLS-1$
                        }
                        // Takes two steps: from the COLUMN start tag to its end tag, then to the
                        // next COLUMN start tag or the COLUMNNAMES end tag. This relies on COLUMN
                        // elements being empty.
                        next = reader.next();
                        next = reader.next();
                    }

                    //Now deserialize the data
                    next = reader.next(); // Now we have to get the Rows
                    // ROWS must directly follow COLUMNNAMES; any other element is reported by
                    // name.
                    if( !reader.getLocalName().equalsIgnoreCase( ROWS ) ) {
                        throw new XMLParseException( RB.getString( this,
                            "QueryHandler.ExpectedRows", new Object[] { reader.getLocalName() } ) );
                    }
                    // Steps to the first ROW start tag, or straight to the ROWS end tag when there
                    // are no rows.
                    next = reader.next();

                    // This will read a ROWS element
                    while( !( XMLStreamConstants.END_ELEMENT == next && ROWS.equalsIgnoreCase( reader.getLocalName() ) ) ) {

                        //For each ROW..
                        List<Object> rowData = new LinkedList<Object>();
                        String localName = reader.getLocalName();
                        if( !ROW.equalsIgnoreCase( localName ) ) {
                            throw new XMLParseException( RB.getString( this,
                                "QueryHandler.ExpectedRow",
                                new Object[] { localName } ) ); //$NON-NLS-1$
                        }
                        // Steps to the first COLUMN start tag, or to the ROW end tag for an empty
                        // row, which then contributes an empty list.
                        next = reader.next();

                        // Now for each column
                        while( !( XMLStreamConstants.END_ELEMENT == next && ROW.equalsIgnoreCase( reader.getLocalName() ) ) ) {

                            localName = reader.getLocalName();
                            if( COLUMN.equalsIgnoreCase( localName ) ) {

                                String type = null;
                                attributeCount = reader.getAttributeCount();
                                for( int i = 0; i < attributeCount; i++ ) {
                                    String attributeLocalName = reader.getAttributeLocalName( i );
                                    if( TYPE.equalsIgnoreCase( attributeLocalName ) ) {
                                        type = reader.getAttributeValue( i ).trim();
                                    } else {
                                        CFLogs.SERVER_LOG.warn( RB.getString( this,
                                            "Handler.InvalidAttribute",
                                            new Object[] { attributeLocalName } ) ); //$NON-NLS-1$
                                    }
                                }

                                if( null == type || type.trim().length() == 0 ) {
                                    throw new XMLParseException( RB.getString( this,
                                        "QueryHandler.TypeIsMandatory" ) ); //$NON-NLS-1$
                                }
                                //Handler and deserialize data within
                                Handler handler = registry.getDeserializer( type );
                                // Steps into the cell: onto its text, or onto the COLUMN end tag
                                // when the cell is empty, which is how NullHandler reads a null
                                // cell.
                                next = reader.next(); // We get the text
                                // The cell handler must leave the reader on the COLUMN end tag, as
                                // NullHandler and NumericHandler do; the next call below then
                                // moves on to the next COLUMN or the ROW end tag.
                                Object deserialize = handler.deserialize( reader );
                                rowData.add( deserialize );
                            } else {
                                throw new XMLParseException( RB.getString( this,
                                    "QueryHandler.ExpectedColumn",
                                    new Object[] { localName } ) ); //$NON-NLS-1$
                            }
                            next = reader.next();
                        }
                        // Row lengths are not checked against the column count, so rows of
                        // different lengths are kept as read.
                        queryData.add( rowData );
                        next = reader.next();
                    }
                    // Moves past the ROWS end tag onto the QUERY end tag; the final step after
                    // this branch then moves past that too.
                    next = reader.next(); // This will just read the END ROWS element
                    // The return value is unused because the bean registered earlier is filled in
                    // place, so references already handed out see the data.
                    createQueryBean( bean, columnNames, queryData );
                } else {
                    throw new XMLParseException( RB.getString( this,
                        "QueryHandler.ColumnNamesNotFound",
                        new Object[] { reader.getLocalName() } ) ); //$NON-NLS-1$
                }
            } else {
                Object referencedObject = reader.getReferencedObject( idRef );
                // A reference to anything other than a QueryBean fails, and the message names what
                // was found by the type of its serializer.
                if( referencedObject instanceof QueryBean ) {
                    bean = (QueryBean) referencedObject;
                } else {
                    throw new XMLParseException( RB.getString( this,
                        "QueryHandler.InvalidReferencedObject",
                        new Object[] { registry.getSerializer( referencedObject ).getType() } ) ); //$NON-NLS-1$
                }
                // Steps from the empty QUERY start tag to its end tag.
                next = reader.next();
            }
            next = reader.next(); // This will just read the END QUERY element

        } catch( XMLStreamException e ) {
            throw new XMLParseException( RB.getString( this,
                "Handler.GeneralMessage" ), e ); //$NON-NLS-1$
        }
        return bean;
    }

    private Object createQueryBean( QueryBean bean, List<String> columnNames, List<List<Object>> queryData ) {
        // Column names and rows are copied into arrays in list order. Each row array keeps its own
        // length, so for 2 rows of 3 cells the outer array has 2 entries of 3 elements each, and
        // ragged rows stay ragged.
        bean.setColumnList( columnNames.toArray( new String[0] ) );

        Object[][] data = new Object[queryData.size()][];
        int i = 0;
        for( List<Object> list : queryData ) {
            data[i] = list.toArray();
            i++;
        }
        bean.setData( data );
        return bean;
    }
}
