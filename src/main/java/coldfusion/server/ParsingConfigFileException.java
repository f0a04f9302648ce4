package coldfusion.server;

/**
* Thrown if ColdFusion is unable to read a server configuration file.
*/
public class ParsingConfigFileException extends ServiceRuntimeException {
	public String path;
	/**
	 * The path serves as the exception message and also stays readable as a field.
	 */
	public ParsingConfigFileException( String path, Exception cause ) {
		super( path, cause );
		this.path = path;
	}
}
