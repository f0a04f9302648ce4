package coldfusion.sql;

/**
 * A query result kept in the data-source service's query cache.
 */
public class CachedQuery {
}
