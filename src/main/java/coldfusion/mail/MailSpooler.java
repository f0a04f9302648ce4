package coldfusion.mail;

/**
 * The mail service's spooler, which keeps the mail servers' passwords encrypted with the seed. It
 * is here only as one of the services PasswordUtils lets observe its seed: the service itself is
 * not part of this program.
 */
public class MailSpooler {
}
