package coldfusion.sql;

/**
 * The data-source administration of the server, which keeps passwords encrypted with the seed. It
 * is here only as one of the services PasswordUtils lets observe its seed: the service itself is
 * not part of this program.
 */
public class Executive {
}
