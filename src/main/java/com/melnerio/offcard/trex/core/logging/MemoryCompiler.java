package com.melnerio.offcard.trex.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.ForwardingJavaFileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * <p>Compiles Java source code given as String content without the need to
 * access the file-system.</p>
 * 
 * <p>This effectively allows to programmatically compile source code into
 * {@code .class} byte arrays.</p> 
 * 
 */
public final class MemoryCompiler {

	/** Hidden constructor, as this is utility class with only static methods */
	private MemoryCompiler() {}

	/**
	 * <p>Main helper method to compile given Java source code into {@code .class} byte code.</p>
	 * 
	 * @param source the Java source code to compile
	 * @param options compiler options if required
	 * @return the compilation result as byte array, or null on compiler errors
	 */
	public static byte[] compile(String source, String... options) {
		// retrieve compiler instance of JDK...logs an error message, if running in a JRE
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) { LogUtil.logError(
			"no Java compiler found (make sure we are running in a JDK environment, not in a JRE environment)"); return null; }
		// prepare compiler parameters: error output, origin string, and storing target byte array
		StringWriter err = new StringWriter();
		// The class name sets the source URI; javac requires a public class to sit in a file named
		// after it, so this must match the declared class.
		StringSource src = new StringSource(getClassName(source), source);
		MemoryJavaFileManager mgr = new MemoryJavaFileManager(compiler);
		// run compilation - on success return compiled byte array, otherwise log errors and return null
		JavaCompiler.CompilationTask task = compiler.getTask(
			err, mgr, null, Arrays.asList(options), null, Arrays.asList(new StringSource[] {src}));
		// On success only the bytes held by the file manager are returned, which is the last class
		// file written (see getOutput).
		boolean ok = task.call();
		try { mgr.close(); } catch (IOException e) { LogUtil.logError("could not close file manager: " + e); }
		if (ok) return mgr.getOutput();
		LogUtil.logError("compiler error(s):\n" + err.toString().replaceAll("string://", ""));
		return null;
	}

	/**
	 * <p>Helper to retrieve fully tagged class name from Java source code.</p>
	 * 
	 * @param source the Java source code to parse for class/ package names
	 * @return the full class name as {@code <packagename>.}{@code <classname>}
	 */
	private static String getClassName(String source) {
		// quickly run over the code and drop any backslash together with the character
		// following it (escape sequences), so escaped quotes don't confuse parsing below
		int chpos;
		// A trailing backslash is kept, since no character follows it to drop.
		while ((chpos = source.indexOf('\\')) >= 0 && chpos < source.length()-1)
			source = source.substring(0, chpos) + source.substring(chpos+2);
		// 'parse' source code to find C/C++ style comments and string literals to
		// eliminate characters contained inside, which would otherwise confuse our
		// white space tokenizer
		chpos = source.indexOf('"'); int bcpos = source.indexOf("/*"); int lcpos = source.indexOf("//");
		while (chpos >= 0 || bcpos >= 0 || lcpos >= 0) {
			// Missing markers become MAX_VALUE so the comparisons below always pick the earliest
			// marker present.
			if (chpos < 0) chpos = Integer.MAX_VALUE; if (bcpos < 0) bcpos = Integer.MAX_VALUE; if (lcpos < 0) lcpos = Integer.MAX_VALUE;
			if (chpos >= 0 && chpos < Math.min(bcpos, lcpos)) { // double-quoted string literal
				// An unclosed literal is cut up to the end of the source.
				int chend = source.indexOf('"', chpos+1); if (chend < 0) chend = source.length();
				source = source.substring(0, chpos) + source.substring(Math.min(chend+1, source.length()));
			} else if (bcpos >= 0 && bcpos < lcpos) { // Javadoc, block- or inline-comment
				int bcend = source.indexOf("*/", bcpos+1); if (bcend < 0) bcend = source.length();
				source = source.substring(0, bcpos) + source.substring(Math.min(bcend+2, source.length()));
			} else { // single-line comment (which by grammar always goes up to line terminator)
				// The line terminator itself is kept so tokens on either side stay separated by
				// white space.
				int lcend = source.indexOf('\n', lcpos+1); if (lcend < 0) lcend = source.length();
				source = source.substring(0, lcpos) + source.substring(lcend);
			}
			// Positions are searched again from the start because each removal shifts all later
			// indexes.
			chpos = source.indexOf('"'); bcpos = source.indexOf("/*"); lcpos = source.indexOf("//");
		}
		// separate source code into tokens by white space, quickly parsing for relevant content:
		// package and class names (as well as finding out, when hitting the class body itself)
		String[] tokens = source.split("\\s+"); String pkgname = null, clzname = null;
		// Scanning stops at the first standalone "{" token, so only the header before the class
		// body counts; with several "class" keywords before it, the last one wins.
		for (int i = 0; i < tokens.length; i++) { if ("{".equals(tokens[i])) i = tokens.length;
			else if ("package".equals(tokens[i])) { pkgname = tokens[++i]; if (pkgname.endsWith(";")) pkgname = pkgname.substring(0, pkgname.length()-1); }
			else if ("class".equals(tokens[i]) || "interface".equals(tokens[i]) || "enum".equals(tokens[i])) { clzname = tokens[++i];
				int brpos = clzname.indexOf('{'); if (brpos >= 0) { clzname = clzname.substring(0, brpos); i = tokens.length; } }
		}
		// return qualified class name
		return pkgname != null? pkgname + '.' + clzname : clzname;
	}

	/**
	 * <p>Helper to pipe {@link String} containing Java source code into compiler.</p>
	 * 
	 * @see javax.tools.JavaFileObject
	 */
	final static class StringSource extends SimpleJavaFileObject {

		final String src; // stores the origin string value to load into compiler

		/** Constructor initializing the special URI target scheme, required for compiler, to fit given string contents */
		StringSource(String name, String code) {
			super(URI.create("string:///" + name.replace('.','/') + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE);
			src = code;
		}
		/**
		 * The compiler reads the source straight from the string, so no bytes are decoded and
		 * ignoreEncodingErrors has no effect.
		 */
		@Override public CharSequence getCharContent(boolean ignoreEncodingErrors) { return src; }
		@Override public String toString() { return toUri().toString(); }
	}

	/** 
	 * <p>Helper to pipe compilation result into a byte array.</p>
	 * 
	 * @see javax.tools.ForwardingJavaFileManager
	 */
	final static class MemoryJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

		/** The result buffer for our compilation target */
		private ByteArrayOutputStream baos;
		/** Constructor wrapping a standard file manager necessary for default compiler behavior */
		MemoryJavaFileManager(JavaCompiler compiler) { super(compiler.getStandardFileManager(null, null, null)); }
		@Override public JavaFileObject getJavaFileForOutput( // creates target URI where to output compiler result
				JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
			return new ForwardingJavaFileObject<JavaFileObject>(super.getJavaFileForOutput(
					location, className, kind, sibling)) { @Override public OutputStream openOutputStream() {
						// Each output file replaces the buffer, so only the last class written is
						// kept; 65536 is only the initial capacity.
						return (baos = new ByteArrayOutputStream(65536)); }};
		}
		byte[] getOutput() { // returns compiled byte array and resets buffer
			byte[] result = baos != null? baos.toByteArray() : new byte[0];
			// With no output an empty array is returned; clearing the buffer makes a second call
			// return an empty array too.
			baos = null; return result; }
	}
}
