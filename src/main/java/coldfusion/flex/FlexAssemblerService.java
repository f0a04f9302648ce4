package coldfusion.flex;

/**
 * The service of the Flex data connection, which keeps passwords encrypted with the seed. It is
 * here only as one of the services PasswordUtils lets observe its seed: the service itself is not
 * part of this program.
 */
public class FlexAssemblerService {
}
