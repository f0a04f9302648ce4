package coldfusion.xml.rpc;

/**
 * The web-service client service, which keeps the services' passwords encrypted with the seed. It
 * is here only as one of the services PasswordUtils lets observe its seed: the service itself is
 * not part of this program.
 */
public class XmlRpcServiceImpl {
}
