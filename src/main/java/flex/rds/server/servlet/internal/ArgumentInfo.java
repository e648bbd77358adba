/*
 * One argument of a filter in the model, given by name and type.
 */
package flex.rds.server.servlet.internal;

public class ArgumentInfo
{
	public String argumentName;
	public TypeInfo argumentTypeInfo;
}
