package coldfusion.sql;

/**
 * The result of a query the data-source service runs.
 */
public class Table {
}
