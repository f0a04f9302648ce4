package coldfusion.server.j2ee;

/**
 * The servlet container's part in security, handed to the security service when it is made.
 */
public class SecurityHelper {
}
