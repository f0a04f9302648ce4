package coldfusion.rds;

/**
 * The constants the RDS servlets share, through RdsServlet, with their commands.
 */
public interface RdsGlobals {
}
