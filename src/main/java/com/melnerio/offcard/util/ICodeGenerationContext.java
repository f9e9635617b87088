package com.melnerio.offcard.util;

/**
 * Context of the generation of source code from models: collects imports, exceptions and code
 * fragments.
 */
public interface ICodeGenerationContext
{
	/**
	 * Adds an import for the class.
	 * @return the name to use for the class in the code.
	 */
	public String addImport(Class clazz);

	/**
	 * Adds an exception the generated code may throw.
	 * @return the name to use for the exception in the code.
	 */
	public String addException(Class exception);

	/**
	 * @return the indentation for the given level.
	 */
	public String getIndent(int indent);

	/**
	 * @return the name of the variable the current fragment works on.
	 */
	public String getVariable();

	public void setVariable(String variable);

	public void addCodeFragment(String code);
}
