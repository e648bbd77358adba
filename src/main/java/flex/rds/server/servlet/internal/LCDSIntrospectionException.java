/*
 * A checked introspection failure whose message FBDataServicesServlet sends back as the RDS error.
 */
package flex.rds.server.servlet.internal;

public class LCDSIntrospectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LCDSIntrospectionException(String message)
	{
		super(message);
	}
}
