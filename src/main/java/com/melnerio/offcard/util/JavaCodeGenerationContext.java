/*
 * Collects the parts of a generated Java program and assembles them into one source text: a single
 * class whose static main method holds all the collected code. init sets the package, the class
 * name and the two Javadoc comments. addImport and addException register the classes the code
 * refers to, and each returns the name the generated code must use. addCodeFragment appends
 * indented lines to the body. finish then writes the package line, the sorted imports, the class,
 * and main with its throws clause and body, so init has to run first. Every emitted line ends with
 * CRLF.
 */
package com.melnerio.offcard.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JavaCodeGenerationContext implements ICodeGenerationContext {

    private String _className;
    private String _packageName;
    private String _variable;

    private String _classComment;
    private String _mainComment;

    /**
     * Maps each simple name to the one class imported under it. A later class with the same simple
     * name is not imported and is written fully qualified instead.
     */
    private Map _imports = new HashMap();
    /**
     * Holds the exception names exactly as addImport returned them. The TreeSet keeps them unique
     * and alphabetical for the throws clause.
     */
    private Set _exceptions = new TreeSet();

    /**
     * Holds the body of main, filled by addCodeFragment and copied in by finish.
     */
    protected StringBuffer _sb = new StringBuffer();

    /**
     * Class is not Comparable, so this orders import classes by fully qualified name to give
     * alphabetical import lines.
     */
    private class ClassComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            return ((Class)o1).getName().compareTo(((Class)o2).getName());
        }
    }


    /**
     * Indents every line by two levels (eight spaces), the depth of statements inside main.
     * Whatever line breaks the fragment used, each line is re-ended with CRLF, and an empty
     * fragment adds nothing.
     */
    public void addCodeFragment(String code) {
        String tabs = getIndent(2);
        BufferedReader br = new BufferedReader(new StringReader(code));
        try {
            String line = null;
            while (null != (line = br.readLine())) {
                _sb.append(tabs).append(line).append("\r\n");
            }
        } catch (Exception ignore) {
        } finally {
            Util.close(br);
        }
    }

    /**
     * When the simple name already belongs to another class, the qualified name is both recorded
     * and returned, so the throws clause still compiles.
     */
    public String addException(Class exception) {
        String className = addImport(exception);
        _exceptions.add(className);
        return className;
    }

    /**
     * The first class to claim a simple name wins. For example, registering java.util.Date and
     * then java.sql.Date returns "Date" and then "java.sql.Date", and only the first gets an
     * import line.
     */
    public String addImport(Class clazz) {
        String simpleName = Legacy.getClassGetSimpleName(clazz);
        Class registeredClass = (Class)_imports.get(simpleName);
        if (registeredClass == null) {
            _imports.put(simpleName, clazz);
            return simpleName;
        } else {
            if (registeredClass == clazz) {
                return simpleName;
            } else {
                // A nested class's binary name uses '$', which source code writes as '.'.
                return clazz.getName().replace('$', '.');
            }
        }
    }

    /**
     * Returns null while no class name has been set, for example before init.
     */
    public String finish() {
        if (_className == null || _className.length() == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // An empty package name means the default package, so no package line is written.
        if (_packageName.length() > 0) {
            sb.append("package ").append(_packageName).append(";\r\n\r\n");
        }

        Set imports = new TreeSet(new ClassComparator());
        imports.addAll(_imports.values());

        Iterator iter = imports.iterator();
        while (iter.hasNext()) {
            Class clazz = (Class)iter.next();
            sb.append("import ").append(
                    clazz.getName().replace('$','.'))
                    .append(";\r\n");
        }
        sb.append("\r\n");

        sb.append(_classComment);
        sb.append("public class ").append(_className).append(" {\r\n\r\n");
        sb.append(_mainComment);
        sb.append(getIndent(1))
            .append("public static void main(String[] args)");
        // The first exception opens the throws clause and the rest follow after commas; with no
        // exceptions there is no clause.
        iter = _exceptions.iterator();
        if (iter.hasNext()) {
            String className = (String)iter.next();
            sb.append(" throws ").append(className);
        }
        while (iter.hasNext()) {
            String className = (String)iter.next();
            sb.append(", ").append(className);
        }
        sb.append(" {\r\n\r\n");
        sb.append(_sb);
        sb.append(getIndent(1)).append("}\r\n\r\n}\r\n");

        return sb.toString();
    }

    /**
     * Four spaces per level; zero or a negative level gives an empty string.
     */
    public String getIndent(int indent) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            sb.append("    ");
        }
        return sb.toString();
    }

    /**
     * Constructs a javadoc comment from a given text.
     *
     * @param comment documentation text
     * @param indent block indent level
     * @return Javadoc comment
     */
    protected String getJavadocComment(String comment, int indent) {
        String tabs = getIndent(indent);
        StringBuffer sb = new StringBuffer(tabs)
                .append("/**\r\n");
        if (comment != null) {
            BufferedReader br = new BufferedReader(new StringReader(comment));
            try {
                String line = null;
                while (null != (line = br.readLine())) {
                    sb.append(tabs)
                        .append(" * ").append(line).append("\r\n");
                }
            } catch (Exception ignore) {
            } finally {
                Util.close(br);
            }
        }
        sb.append(tabs).append(" */\r\n");
        return sb.toString();
    }

    public String getVariable() {
        return _variable;
    }

    public void init(
            String packageName,
            String className,
            String classComment,
            String mainComment)
    {
        _packageName = Util.assign(packageName);
        _className = Util.assign(className);

        // build the comments
        _classComment = getJavadocComment(classComment, 0);
        // Uses indent level 1 so the comment lines up with the main declaration inside the class.
        _mainComment = getJavadocComment(mainComment, 1);
    }

    public void setVariable(String variable) {
        _variable = variable;
    }
}
