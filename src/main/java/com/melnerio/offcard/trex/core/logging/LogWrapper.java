package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Loggable;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * The {@link LogWrapper LogWrapper} creates wrapper classes extending a given class in order to
 * log any calls to its public and protected constructors and methods. The wrapper source code is
 * generated dynamically, compiled in memory and stored together with a checksum of the wrapped
 * class' signature in a temporary directory, so it can be reused as long as the wrapped class does
 * not change.
 *
 * <H3>Design Note:</H3>
 * <DL>
 * <DT>Responsibility:</DT>
 * <DD> responsible for (internal) wrapping of classes to log their invocations</DD>
 * <DD> cooperates with these objects: {@link ClassUtil}, {@link MemoryCompiler}, and {@link
 * Reflector}</DD>
 * </DL>
 */
public final class LogWrapper {

  /**
   * Defines the wrapper format version used in wrapper signature for valid wrapper files
   * determination.
   */
  private static final String WRAP_FORMAT_VERSION = "10";

  /**
   * Defines the prefix of created wrapper implementation classes.
   */
  static final String WRAPPER_PREFIX = "$Wrapper$";

  /**
   * Defines the directory containing temporary files used to implement all wrapper classes. This
   * location is initialized by the system property 'java.io.tmpdir' (or 'user.home' if not set)
   * and appended by 'trex'.
   */
  static final File WRAPPER_CLASS_DIR =
          new File(System.getProperty("java.io.tmpdir", System.getProperty("user.home", ".")),
                  TRex.class.getSimpleName().toLowerCase()).getAbsoluteFile();

  /**
   * Defines the wrapper class extension to use for compiled wrapper classes.
   */
  static final String WRAPPER_CLASS_EXT = ".trx.wrp";

  /**
   * Defines the full name of the {@link LogUtil LogUtil} utility class.
   */
  private static String LOG_UTIL_CLASS = LogUtil.class.getName();

  /**
   * Defines all {@link Method Method}s from class {@link Object Object.class}.
   */
  private static final SortedSet<String> OBJECT_METHOD_SIGNATURES;
  private static final String OBJECT_TO_STRING;

  static {
    TreeSet<String> tmp;
    String sig;
    tmp = new TreeSet<>();
    for (Method method : Object.class.getDeclaredMethods()) {
      if ((sig = getSimpleSignature(method)) != null) {
        tmp.add(sig);
      }
    }
    OBJECT_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(tmp);
    try {
      OBJECT_TO_STRING = getSimpleSignature(Object.class.getMethod("toString"));
    } catch (NoSuchMethodException nsmx) {
      throw new IllegalStateException(nsmx);
    }
  }

  /**
   * Defines all {@link Method Method}s from class {@link Enum Enum.class} except these in {@link
   * #OBJECT_METHOD_SIGNATURES #OBJECT_METHOD_SIGNATURES}.
   */
  private static final SortedSet<String> ENUM_METHOD_SIGNATURES;

  static {
    TreeSet<String> tmp;
    String sig;
    tmp = new TreeSet<>();
    for (Method method : Enum.class.getDeclaredMethods()) {
      if ((sig = getSimpleSignature(method)) != null) {
        tmp.add(sig);
      }
    }
    for (String objMethod : LogWrapper.OBJECT_METHOD_SIGNATURES) {
      if (tmp.contains(objMethod)) {
        tmp.remove(objMethod);
      }
    }
    ENUM_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(tmp);
  }

  /**
   * Defines all {@link Method Method}s from class {@link Loggable Loggable.class}.
   */
  private static final SortedSet<String> LOGGABLE_METHOD_SIGNATURES;

  static {
    TreeSet<String> tmp;
    String sig;
    tmp = new TreeSet<>();
    for (Method method : Loggable.class.getDeclaredMethods()) {
      if ((sig = getSimpleSignature(method)) != null) {
        tmp.add(sig);
      }
    }
    LOGGABLE_METHOD_SIGNATURES = Collections.unmodifiableSortedSet(tmp);
  }

  /**
   * Defines the type name of {@link NotLogged NotLogged}.
   */
  private static final String NOT_LOGGED_NAME = NotLogged.class.getName();

  /**
   * Defines the short type name of {@link NotLogged NotLogged}.
   */
  private static final String NOT_LOGGED_SHORT_NAME = NotLogged.class.getSimpleName();

  /**
   * Defines the type name of {@link LogFormat LogFormat}.
   */
  private static final String LOG_FORMAT_NAME = LogFormat.class.getName();

  /**
   * Defines the full name of the {@link Reflector Reflector} utility class.
   */
  private static String REFLECTOR_CLASS = Reflector.class.getName();

  /**
   * Defines the creation token {@link Field Field} held by {@link RestrictedCreation
   * RestrictedCreation.class}.
   */
  static final Field CREATION_TOKEN =
      Reflector.getAccessibleField(RestrictedCreation.class, "creationToken");

  /**
   * Stores already wrapped {@link Class Class}es for sake of performance.
   */
  private static HashMap<Class<?>, Class<?>> wrapperClasses;

  static {
    wrapperClasses = new HashMap<>();
  }

  /**
   * The {@link Class} to be wrapped.
   */
  private Class<?> clazz;

  /**
   * Stores the constructors of the specified {@link Class} in use.
   */
  private TreeMap<String, Constructor<?>> constructors = new TreeMap<>();

  /**
   * Stores the methods of the specified {@link Class} in use.
   */
  private TreeMap<String, Method> methods = new TreeMap<>();

  /**
   * Stores the overridden {@link Object#clone() clone()}-{@link Method Method} or {@code null} if
   * none exists.
   */
  private Method clone = null;

  /**
   * Returns a new instance of the wrapper class of the specified class, created by the wrapper
   * constructor matching the given arguments. The wrapper class is created on first use. Unless
   * annotated {@link NotLogged NotLogged}, the constructor invocation and its result are logged.
   *
   * @param <O> the generic type of objects wrapped.
   * @param clazz the class to be wrapped.
   * @param initargs the argument(s) used to invoke the wrapper constructor.
   * @return a (wrapped) instance of the specified class <code>clazz</code> created with the given
   *         <code>initargs</code> arguments.
   * @throws NoSuchMethodException if no suitable constructor could be found.
   * @throws InstantiationException if the class cannot be instantiated.
   * @throws IllegalAccessException if the constructor is not accessible.
   * @throws InvocationTargetException if the wrapped constructor throws an exception.
   * @throws IOException if the wrapper class file could not be read or written.
   */
  public static synchronized <O> O newInstance(Class<O> clazz, Object... initargs)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException, IOException {
    Class<?> wrapperClass = wrapperClasses.get(clazz);
    Class<?>[] initTypes = new Class[initargs != null ? initargs.length : 0];
    Constructor<?> constructor = null;
    LogFormat[] logFormat = null;
    boolean ok, logCreate;
    if (wrapperClass == null) {
      wrapperClasses.put(clazz, wrapperClass = new LogWrapper(clazz).wrapClass());
    }
    for (int i = 0; i < initTypes.length; i++) {
      if (initargs[i] != null) {
        initTypes[i] = initargs[i].getClass();
      }
    }
    for (Constructor<?> cnstrctr : wrapperClass.getConstructors()) {
      Class<?>[] paras = cnstrctr.getParameterTypes();
      ok = true;
      if (paras.length == initTypes.length) {
        for (int i = 0; i < paras.length; i++) {
          if (initTypes[i] != null) {
            ok &= isAssignableType(paras[i], initTypes[i]);
          } else {
            ok &= !paras[i].isPrimitive();
          }
        }
        if (ok) {
          if (constructor != null) {
            constructor = null;
            break;
          } else {
            constructor = cnstrctr;
          }
        }
      }
    }
    if (constructor == null) {
      // ambiguous or no match: look up by exact argument types
      constructor = wrapperClass.getConstructor(initTypes);
    }
    if (logCreate = !constructor.isAnnotationPresent(NotLogged.class)) {
      if (hasLogFormat(constructor)) {
        LogUtil.logInvoke(clazz, "<init>", logFormat = Reflector.getLogFormat(constructor),
            initargs);
      } else {
        LogUtil.logInvoke(clazz, "<init>", initargs);
      }
    }
    try {
      Reflector.setField(CREATION_TOKEN, null, clazz);
      O result;
      try {
        result = clazz.cast(constructor.newInstance(initargs));
      } finally {
        Reflector.setField(CREATION_TOKEN, null, null);
      }
      if (logCreate) {
        if (logFormat != null) {
          LogUtil.logInvocationResult(clazz, "<init>", logFormat,
              new Object[]{new WrapperRepresentation(wrapperClass, result)});
        } else {
          LogUtil.logInvocationResult(clazz, "<init>", new WrapperRepresentation(wrapperClass, result));
        }
      }
      return result;
    } catch (InvocationTargetException itx) {
      if (logCreate) {
        LogUtil.logInvocationCaught(clazz, "<init>", itx.getCause());
      }
      throw itx;
    }
  }

  /**
   * Creates a wrapper for the given class, collecting its wrappable constructors and methods and
   * logging an error for each reason the class cannot be wrapped.
   *
   * @param clazz the class to be wrapped.
   * @see #toSourceCode()
   * @see #getClassName()
   */
  private LogWrapper(Class<?> clazz) {
    int mod = clazz.getModifiers();
    Class<?> superClass = clazz.getSuperclass();
    Class<?> enclosingClass = clazz.getEnclosingClass();
    if (clazz.isArray()) {
      LogUtil.logError("cannot wrap array class " + LogUtil.toString(clazz));
    }
    if (clazz.isPrimitive()) {
      LogUtil.logError("cannot wrap primitive type " + clazz.getName());
    }
    if (Modifier.isFinal(mod)) {
      LogUtil.logError("cannot wrap final class " + clazz.getName());
    }
    if (Modifier.isAbstract(mod)) {
      LogUtil.logError("cannot wrap abstract class " + clazz.getName());
    }
    if (Modifier.isInterface(mod)) {
      LogUtil.logError("cannot wrap interface " + clazz.getName());
    }
    if ((enclosingClass != null) && !Modifier.isStatic(mod)) {
      LogUtil.logError("cannot wrap non-static inner class " + clazz.getName());
    }
    if ((superClass != null) && superClass.isAnnotationPresent(Final.class)) {
      LogUtil.logError(
          "cannot wrap class " + clazz.getName() + ", its super class " + superClass.getName() +
              " is @Final");
    }
    this.clazz = clazz;
    String sig;
    // constructors
    for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
      if ((sig = getSimpleSignature(constructor)) != null) {
        constructors.put(sig, constructor);
      }
    }
    if (constructors.size() < 1) {
      LogUtil.logError("cannot wrap class with neither a public nor a protected constructor (" +
          clazz.getName() + ')');
    }
    // methods
    for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
      for (Method method : cls.getDeclaredMethods()) {
        if ((sig = getSimpleSignature(method)) != null) {
          Method childMethod = methods.get(sig);
          if (childMethod == null) {
            methods.put(sig, method);
          } else if (method.isAnnotationPresent(Final.class)) {
            LogUtil.logError(
                "cannot wrap class " + clazz.getName() + ", method " +
                    ClassUtil.getSimpleClassName(childMethod.getDeclaringClass()) + '.' +
                    childMethod.getName() + "() overrides @Final method " +
                    ClassUtil.getSimpleClassName(method.getDeclaringClass()) + '.' + method.getName() +
                    "()"
            );
          }
        }
      }
    }
    // clone
    if (Cloneable.class.isAssignableFrom(clazz)) {
      for (Class<?> cls = clazz; cls != null; ) {
        try {
          Method method = cls.getDeclaredMethod("clone");
          mod = method.getModifiers();
          if (Modifier.isProtected(mod) || Modifier.isPublic(mod)) {
            methods.remove(getSimpleSignature(method));
            if (Modifier.isFinal(mod)) {
              LogUtil.logError("cannot wrap class " + clazz.getName() +
                  " with a final instance method (" +
                  ClassUtil.getSimpleClassName(method.getDeclaringClass()) + '.' +
                  method.getName() + "())");
            } else {
              clone = method;
            }
            cls = null;
          }
        } catch (NoSuchMethodException nsmx) {
          // not declared here, try the super class
          cls = cls.getSuperclass();
        }
      }
    }
    // Object
    for (String methodSig : LogWrapper.OBJECT_METHOD_SIGNATURES) {
      if (OBJECT_TO_STRING.equals(methodSig)) {
        // toString() is kept unless it is final
        Method method = methods.get(methodSig);
        if (Modifier.isFinal(method.getModifiers())) {
          methods.remove(methodSig);
        }
      } else if (methods.containsKey(methodSig)) {
        methods.remove(methodSig);
      }
    }
    // Enum
    if (Enum.class.isAssignableFrom(clazz)) {
      for (String methodSig : LogWrapper.ENUM_METHOD_SIGNATURES) {
        if (methods.containsKey(methodSig)) {
          methods.remove(methodSig);
        }
      }
    }
    // Loggable
    if (Loggable.class.isAssignableFrom(clazz)) {
      for (String methodSig : LogWrapper.LOGGABLE_METHOD_SIGNATURES) {
        if (methods.containsKey(methodSig)) {
          methods.remove(methodSig);
        }
      }
    }
    // Comparable
    if (Comparable.class.isAssignableFrom(clazz)) {
      for (Iterator<String> it = methods.keySet().iterator(); it.hasNext(); ) {
        Method method = methods.get(it.next());
        if ((method != null) && "compareTo".equals(method.getName()) &&
            (method.getParameterTypes().length == 1) &&
            Object.class.isAssignableFrom(method.getParameterTypes()[0]) &&
            (method.getReturnType() == int.class)) {
          it.remove();
        }
      }
    }
    // abstract & final
    for (Method method : methods.values()) {
      if (!method.isBridge()) {
        mod = method.getModifiers();
        if (Modifier.isAbstract(mod)) {
          LogUtil.logError("cannot wrap class " + clazz.getName() + " with an abstract method (" +
              ClassUtil.getSimpleClassName(method.getDeclaringClass()) + '.' + method.getName() +
              "())");
        }
        if (Modifier.isFinal(mod)) {
          LogUtil.logError("cannot wrap class " + clazz.getName() +
              " with a final instance method (" +
              ClassUtil.getSimpleClassName(method.getDeclaringClass()) + '.' + method.getName() +
              "())");
        }
      }
    }
  }

  /**
   * Returns the wrapper class of {@link #clazz #clazz}, or the class itself if it already is a
   * wrapper class. A stored wrapper file is reused if its checksum matches this wrapper's
   * signature; otherwise the wrapper source is generated, compiled in memory (cp. {@link
   * MemoryCompiler MemoryCompiler}) and written to the wrapper file.
   *
   * @throws IOException if a wrapper file could not be read or written.
   * @see #toSourceCode()
   * @see #getClassName()
   */
  @SuppressFBWarnings(value = {"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", "DE_MIGHT_IGNORE",
      "DM_DEFAULT_ENCODING"},
      justification = "file deletion & failed directroy creation is only a problem of file creation later fails too (which causes an error); do not bother users with exceptions when closing streams; platform default character encoding is OK")
  private Class<?> wrapClass() throws IOException {
    // already a wrapper class
    if (clazz.getSimpleName().startsWith(LogWrapper.WRAPPER_PREFIX)) {
      return clazz;
    }
    Package pkg = clazz.getPackage();
    String pkgpath = (pkg != null) ? pkg.getName().replace('.', File.separatorChar) : "";
    String wrapname =
        (pkgpath.length() > 0) ? clazz.getName().substring(pkgpath.length() + 1) : clazz.getName();
    File wrapfile = new File(new File(WRAPPER_CLASS_DIR, pkgpath),
        WRAPPER_PREFIX + wrapname + WRAPPER_CLASS_EXT);
    File srcfile = new File(new File(WRAPPER_CLASS_DIR, pkgpath),
        WRAPPER_PREFIX + wrapname + ".java");
    byte[] wrapper = null;
    byte[] checksum = getChecksum();
    // Check if valid wrapper file already exists
    if (wrapfile.exists()) {
      byte[] buffer = new byte[65536];
      FileInputStream fis = null;
      ByteArrayOutputStream baos = null;
      try {
        fis = new FileInputStream(wrapfile);
        baos = new ByteArrayOutputStream((int)wrapfile.length());
        int len;
        while ((len = fis.read(buffer)) >= 0) {
          baos.write(buffer, 0, len);
        }
        wrapper = baos.toByteArray();
        if ((wrapper.length < 2 + checksum.length) ||
            (checksum.length != ((wrapper[0] & 0xFF) << 8 | (wrapper[1] & 0xFF))) ||
            !Arrays.equals(checksum, Arrays.copyOfRange(wrapper, 2, 2 + checksum.length))) {
          wrapper = null;
          fis.close();
          fis = null;
          wrapfile.delete();
          srcfile.delete();
        }
      } finally {
        try {
          if (baos != null) {
            baos.close();
          }
        } catch (IOException iox) {
          // ignore error #close()
        }
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException iox) {
          // ignore error #close()
        }
      }
    }
    if (wrapper == null) {
      // Generate source code, compile, and write it to wrapper class file
      if (!wrapfile.getParentFile().isDirectory()) {
        wrapfile.getParentFile().mkdirs();
      }
      String src = toSourceCode();
      PrintStream srcOut = null;
      try {
        srcOut = new PrintStream(srcfile);
        srcOut.print(src);
      } finally {
        if (srcOut != null) {
          srcOut.close();
        }
      }
      byte[] code = MemoryCompiler.compile(src, "-g" // generate debugging information
          , "-nowarn", "-classpath", ClassUtil.getClassPath(clazz));
      FileOutputStream clsOut = null;
      wrapper = new byte[2 + checksum.length + code.length];
      // Write checksum length, checksum and byte code
      wrapper[0] = (byte)(checksum.length >> 8);
      wrapper[1] = (byte)checksum.length;
      System.arraycopy(checksum, 0, wrapper, 2, checksum.length);
      System.arraycopy(code, 0, wrapper, 2 + checksum.length, code.length);
      try {
        clsOut = new FileOutputStream(wrapfile);
        clsOut.write(wrapper);
      } finally {
        if (clsOut != null) {
          try {
            clsOut.close();
          } catch (IOException iox) {
            // ignore error #close()
          }
        }
      }
    }
    try {
      // Determine class
      wrapname = getClassName();
      try {
        return Class.forName(wrapname, true, clazz.getClassLoader());
      } catch (ClassNotFoundException cnfx) {
        // not yet loaded: define it from the wrapper bytes
        return ClassUtil.getClassLoader(clazz.getClassLoader())
            .loadClass(wrapname, wrapper, 2 + (((wrapper[0] & 0xFF) << 8) | (wrapper[1] & 0xFF)));
      }
    } finally {
      constructors = null;
      methods = null;
      clone = null;
    }
  }

  /**
   * Returns a {@code String} representing the wrapper format version, the Java version, the
   * wrapped class' name (and its {@link NotLogged NotLogged}-annotation if present) as well as the
   * signatures of all wrapped constructors and methods including {@code clone()}.
   *
   * @see #getSignature(Method)
   * @see #getSignature(Class)
   * @see #getSignature(Class[] Class[])
   */
  private String toSignature() {
    StringBuilder sb = new StringBuilder(WRAP_FORMAT_VERSION);
    sb.append(System.getProperty("java.version"));
    if (clazz.isAnnotationPresent(NotLogged.class)) {
      sb.append('@').append(NOT_LOGGED_SHORT_NAME).append(' ');
    }
    sb.append(clazz.getName()).append("\n{\n");
    for (Constructor<?> constructor : constructors.values()) {
      sb.append(getSignature(constructor)).append('\n');
    }
    for (Method method : methods.values()) {
      sb.append(getSignature(method)).append('\n');
    }
    if (clone != null) {
      sb.append(getSignature(clone)).append('\n');
    }
    return sb.append('}').toString();
  }

  /**
   * Returns the MD5 check sum of this wrapper's signature, or the hexadecimal CRC32 value if MD5 is
   * not available.
   */
  @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
      justification = "platform default character encoding is OK")
  private byte[] getChecksum() {
    byte[] input = toSignature().getBytes();
    byte[] result;
    try {
      result = MessageDigest.getInstance("MD5").digest(input);
    } catch (NoSuchAlgorithmException nsax) {
      CRC32 crc = new CRC32();
      crc.update(input);
      long value = crc.getValue();
      result = Long.toHexString((Long.numberOfLeadingZeros(value) == 0) ? value : -value).getBytes();
    }
    return result;
  }

  /**
   * Returns the name of the wrapper class derived from the name of the given class {@code clazz}.
   * If {@code clazz.getPackage()} is not {@code null}, the package name will be included.
   *
   * @see Package#getName()
   */
  private String getClassName() {
    StringBuilder sb = new StringBuilder();
    String pkgname = (clazz.getPackage() != null) ? clazz.getPackage().getName() : "";
    String clzname = clazz.getName();
    String wrpname = (clzname.lastIndexOf('.') >= 0) ?
        clzname.substring(clzname.lastIndexOf('.') + 1) : clzname;
    if ((pkgname != null) && (pkgname.length() > 0)) {
      sb.append(pkgname).append('.');
    }
    sb.append(WRAPPER_PREFIX).append(wrpname);
    return sb.toString();
  }

  /**
   * Returns the complete wrapper class source code for a given class {@code clazz} to be wrapped.
   *
   * @see #getSignature(Constructor)
   * @see #hasLogFormat(Constructor)
   * @see #getSignature(Method)
   * @see #getSignature(Class[] Class[])
   * @see #hasLogFormat(Method)
   */
  private String toSourceCode() {
    StringBuilder sb = new StringBuilder(65536);
    String pkgname = (clazz.getPackage() != null) ? clazz.getPackage().getName() : "";
    String clzname = clazz.getName();
    boolean nologclz = clazz.isAnnotationPresent(NotLogged.class);
    String wrpname = (clzname.lastIndexOf('.') >= 0) ?
        clzname.substring(clzname.lastIndexOf('.') + 1) : clzname;
    String indent;
    int count;
    Map<Class<?>, Map<String, Class<?>>> genTypMap = new HashMap<>();
    Class<?> cls = clazz;
    Class<?>[] superPars = null;
    int logfmtcnt = 0;
    boolean isListener = Listener.class.isAssignableFrom(clazz);
    // resolve type variables of the class hierarchy to the actual type arguments
    for (; cls != null; cls = cls.getSuperclass()) {
      TypeVariable<?>[] parTyps = cls.getTypeParameters();
      Map<String, Class<?>> typmap = null;
      Type genSupTyp = cls.getGenericSuperclass();
      if (parTyps.length > 0) {
        typmap = new HashMap<>();
        for (int i = 0; i < parTyps.length; i++) {
          if (parTyps[i] != null) {
            if ((superPars != null) && (i < superPars.length)) {
              typmap.put(parTyps[i].getName(), superPars[i]);
            }
          }
        }
        genTypMap.put(cls, typmap);
      }
      if (genSupTyp instanceof ParameterizedType) {
        Type[] ata = ((ParameterizedType)genSupTyp).getActualTypeArguments();
        superPars = new Class[ata.length];
        for (int i = 0; i < ata.length; i++) {
          if (ata[i] instanceof Class) {
            superPars[i] = (Class<?>)ata[i];
          } else if (ata[i] instanceof TypeVariable) {
            superPars[i] = typmap.get(((TypeVariable<?>)ata[i]).getName());
          } else if (ata[i] instanceof ParameterizedType) {
            superPars[i] = (Class<?>)((ParameterizedType)ata[i]).getRawType();
          } else {
            assert false : "cannot handle parameter type argument " + ata[i];
          }
        }
      }
    }
    if ((pkgname != null) && (pkgname.length() > 0)) {
      // package declaration
      sb.append("package ").append(pkgname).append(";\n\n");
    }
    if (nologclz) {
      // annotation '@'NotLogged
      sb.append('@').append(NOT_LOGGED_NAME).append('\n');
    }
    // class 'public final class $Wrapper$T extends T'
    clzname = clzname.replace('$', '.');
    sb.append("public final class ").append(WRAPPER_PREFIX)
        .append(wrpname)
        .append(" extends ")
        .append(clzname).append("\n{\n");
    // declare & initialize instance number
    sb.append("  private static int wrap$instance$counter=0;\n\n")
        .append("  private ")
        // not final if clone() has to reassign the instance number
        .append((clone == null) ? "final " : "")
        .append("int wrap$instance$number;\n")
        .append("  {\n")
        .append("    synchronized(getClass())\n")
        .append("    {\n")
        .append("      wrap$instance$number=++wrap$instance$counter;\n")
        .append("    }\n")
        .append("  }\n");
    // constructors
    for (Constructor<?> constructor : constructors.values()) {
      cls = constructor.getDeclaringClass();
      // constructor 'public $Wrapper$T('
      sb.append('\n');
      if (nologclz || constructor.isAnnotationPresent(NotLogged.class)) {
        sb.append("  @").append(NOT_LOGGED_NAME).append('\n');
      }
      sb.append("  public ").append(WRAPPER_PREFIX).append(wrpname).append('(');
      count = 1;
      Type[] genParaTypes = constructor.getGenericParameterTypes();
      Class<?>[] paraTypes = constructor.getParameterTypes();
      Annotation[][] paraAnnos = constructor.getParameterAnnotations();
      assert genParaTypes.length == paraTypes.length : ClassUtil.getSimpleClassName(cls) + '.' +
          constructor.getName() + "(): number of constructor parameter types " +
          LogUtil.toString(paraTypes) +
          " differs from number of generic constructor parameter types " +
          LogUtil.toString(genParaTypes);
      for (int p = 0; p < paraTypes.length; p++) {
        for (int a = 0; a < paraAnnos[p].length; a++) {
          if (paraAnnos[p][a] instanceof LogFormat) {
            sb.append(LogUtil.annotationToString(paraAnnos[p][a], true)).append(' ');
          }
        }
        Class<?> paraType = null;
        if (genTypMap.containsKey(cls) && (genParaTypes[p] instanceof TypeVariable)) {
          paraType = genTypMap.get(cls).get(((TypeVariable<?>)genParaTypes[p]).getName());
        }
        if (paraType == null) {
          paraType = paraTypes[p];
        }
        sb.append(getSignature(paraType)).append(" p").append(count++).append(',');
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(')');
      String exceptions = getSignature(constructor.getExceptionTypes());
      if (exceptions != null) {
        sb.append(" throws ").append(exceptions);
      }
      // constructor body '{super(p1,p2,...,pn);}'
      sb.append("\n  {\n");
      // super(p1.pi...);
      sb.append("    ").append("super").append('(');
      for (int p = 1; p < count; p++) {
        sb.append('p').append(p).append(',');
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(");\n");
      sb.append("  }\n");
    }
    // methods, but don't override #Object#toString()
    for (String sig : methods.keySet()) {
      if (!OBJECT_TO_STRING.equals(sig)) {
        Method method = methods.get(sig);
        if (method.isBridge()) {
          continue;
        }
        cls = method.getDeclaringClass();
        boolean nologmthd = nologclz || method.isAnnotationPresent(NotLogged.class);
        boolean haslogfmt = !nologmthd && hasLogFormat(method);
        sb.append('\n');
        if (nologmthd) {
          sb.append("  // @").append(NOT_LOGGED_SHORT_NAME).append(' ');
        } else {
          if (haslogfmt) {
            // lazily initialized log format of this method
            sb.append("  private static ").append(LOG_FORMAT_NAME).append("[] wrap$log$format$")
                .append(logfmtcnt)
                .append(";\n");
          }
          sb.append("  @Override ");
        }
        if (method.isAnnotationPresent(LogFormat.class)) {
          sb.append(LogUtil.annotationToString(method.getAnnotation(LogFormat.class), true)).
              append(' ');
        }
        sb.append(Modifier.isPublic(method.getModifiers()) ? "public " : "protected ");
        Class<?> returnType = null;
        if (genTypMap.containsKey(cls)) {
          Type tipe = method.getGenericReturnType();
          if (tipe instanceof TypeVariable) {
            returnType = genTypMap.get(cls).get(((TypeVariable<?>)tipe).getName());
          }
        }
        if (returnType == null) {
          returnType = method.getReturnType();
        }
        sb.append(getSignature(returnType)).append(' ');
        boolean isNotVoid = (returnType != void.class);
        sb.append(method.getName()).append('(');
        count = 1;
        Type[] genParaTypes = method.getGenericParameterTypes();
        Class<?>[] paraTypes = method.getParameterTypes();
        Annotation[][] paraAnnos2 = method.getParameterAnnotations();
        assert genParaTypes.length == paraTypes.length : ClassUtil.getSimpleClassName(cls) + '.' +
            method.getName() + "(): number of method parameter types " +
            LogUtil.toString(paraTypes) +
            " differs from number of generic method parameter types " +
            LogUtil.toString(genParaTypes);
        for (int p = 0; p < paraTypes.length; p++) {
          for (int a = 0; a < paraAnnos2[p].length; a++) {
            if (paraAnnos2[p][a] instanceof LogFormat) {
              sb.append(LogUtil.annotationToString(paraAnnos2[p][a], true)).append(' ');
            }
          }
          Class<?> paraType = null;
          if (genTypMap.containsKey(cls) && (genParaTypes[p] instanceof TypeVariable)) {
            paraType = genTypMap.get(cls).get(((TypeVariable<?>)genParaTypes[p]).getName());
          }
          if (paraType == null) {
            paraType = paraTypes[p];
          }
          sb.append(getSignature(paraType)).append(" p").append(count++).append(',');
        }
        if (sb.charAt(sb.length() - 1) == ',') {
          sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(')');
        // Break if non-logged method
        if (nologmthd) {
          sb.append('\n');
          continue;
        }
        // throws Exception1,...,ExceptionN
        Class<?>[] exceptions = method.getExceptionTypes();
        String thrownExceptions = getSignature(exceptions);
        if (thrownExceptions != null) {
          sb.append(" throws ").append(thrownExceptions);
        }
        // method body '{log(...);return super.m(p1,p2,...,pn);}'
        sb.append("\n  {\n");
        // lazily initialize the log format via Reflector.getLogFormat(getClass(),"m",...)
        if (haslogfmt) {
          sb.append("    if (wrap$log$format$").append(logfmtcnt).append("==null)\n")
              .append("      wrap$log$format$").append(logfmtcnt).append('=').
              append(REFLECTOR_CLASS).append(".getLogFormat(getClass(),\"").
              append(method.getName()).append('"');
          for (Class<?> p : paraTypes) {
            sb.append(',').append(getClassStatement(p));
          }
          sb.append(");\n");
        }
        // listeners receiving raw data units log the receive sequence number
        if (isListener && "receiveRaw".equals(method.getName()) && (count > 1) &&
            DataUnit.class.isAssignableFrom(paraTypes[0])) {
          sb.append("    ").append(LOG_UTIL_CLASS).append(".logSequenceNumber(physicalInterfaceID, \"receive\");\n");
        }
        // log the invocation
        sb.append("    ").append(LOG_UTIL_CLASS).append(".logInvoke(this,\"").append(method.getName())
            .append("\",");
        if (haslogfmt) {
          sb.append("wrap$log$format$").append(logfmtcnt).append(',');
        }
        for (int p = 1; p < count; p++) {
          sb.append('p').append(p).append(',');
        }
        sb.deleteCharAt(sb.length() - 1); // skip trailing comma
        sb.append(");\n");
        // Log method-call in try...catch
        sb.append("    try\n    {\n      ");
        // return type r = super.method(p...); (or if 'void' nothing)
        if (isNotVoid) {
          sb.append(getSignature(returnType)).append(" r=");
        }
        sb.append("super.").append(method.getName()).append('(');
        for (int p = 1; p < count; p++) {
          sb.append('p').append(p).append(',');
        }
        if (sb.charAt(sb.length() - 1) == ',') {
          sb.deleteCharAt(sb.length() - 1); // skip trailing comma if parameters
        }
        sb.append(");\n");
        sb.append("      ").append(LOG_UTIL_CLASS).append(".logInvocationResult(")
            .append("this,\"")
            .append(method.getName()).append('"');
        if (haslogfmt) {
          sb.append(',').append("wrap$log$format$").append(logfmtcnt++);
        }
        if (isNotVoid) {
          sb.append(",r");
        } else if (haslogfmt) {
          sb.append(",(Object[])null");
        }
        sb.append(");\n");
        if (isNotVoid) {
          sb.append("      return r;\n");
        }
        sb.append("    }\n");
        count = 1;
        for (Class<?> exception : getExceptionsToCatch(exceptions)) {
          // catch(E1 x1){log(x1);throw x1;}
          sb.append("    catch(")
              .append(exception.getName().replace('$', '.'))
              .append(" x").append(count)
              .append(")\n    {\n      ")
              .append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"")
              .append(method.getName())
              .append("\",x").append(count).append(");\n")
              .append("      throw x").append(count).append(";\n")
              .append("    }\n");
          count++;
        }
        // catch(Error e){log(e);throw e;}
        sb.append("    catch(Error e)\n    {\n      ")
            .append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"")
            .append(method.getName())
            .append("\",e);\n")
            .append("      throw e;\n")
            .append("    }\n");
        // '}'
        sb.append("  }\n");
      }
    }
    // toString() appending the instance number
    if (methods.containsKey(OBJECT_TO_STRING)) {
      Method toString = methods.get(OBJECT_TO_STRING);
      sb.append("\n  @Override public java.lang.String toString()\n  {\n");
      if (toString.getDeclaringClass() == Object.class) {
        sb.append("    return \"").append(ClassUtil.getSimpleClassName(clazz)).
            append("#\"+wrap$instance$number;\n");
      } else {
        // call super's #toString() method because the wrapped class overrides it
        sb.append("    return super.toString()+'#'+wrap$instance$number;\n");
      }
      sb.append("  }\n");
    }
    if (clone != null) {
      boolean nologmthd = nologclz || clone.isAnnotationPresent(NotLogged.class);
      sb.append('\n');
      if (nologmthd) {
        sb.append("  @").append(NOT_LOGGED_NAME).append('\n');
      }
      sb.append("  @Override ");
      sb.append(Modifier.isPublic(clone.getModifiers()) ? "public " : "protected ");
      sb.append(getSignature(clone.getReturnType())).append(' ');
      sb.append("clone()");
      // throws Exception1,...,ExceptionN
      Class<?>[] exceptions = clone.getExceptionTypes();
      String thrownExceptions = getSignature(exceptions);
      if (thrownExceptions != null) {
        sb.append(" throws ").append(thrownExceptions);
      }
      // method body '{log(...);return super.clone();}'
      sb.append("\n  {\n");
      if (nologmthd) {
        indent = "    ";
      } else {
        // log the invocation
        sb.append("    ").append(LOG_UTIL_CLASS).append(".logInvoke(this,\"").append(clone.getName())
            .append("\");\n");
        // Log method-call in try...catch
        sb.append("    try\n    {\n");
        indent = "      ";
      }
      // return type r = super.clone();
      sb.append(indent).append(getSignature(clone.getReturnType())).append(" r=super.clone();\n");
      // give the clone its own instance number
      sb.append(indent).append("synchronized(getClass())\n")
          .append(indent).append("{\n")
          .append(indent).append("  ((").append(WRAPPER_PREFIX)
          .append(wrpname)
          .append(")r).wrap$instance$number=++wrap$instance$counter;\n")
          .append(indent).append("}\n");
      if (!nologmthd) {
        sb.append(indent).append(LOG_UTIL_CLASS).append(".logInvocationResult(")
            .append("this,\"")
            .append(clone.getName())
            .append("\",r);\n");
      }
      sb.append(indent).append("return r;\n");
      if (!nologmthd) {
        sb.append("    }\n");
        count = 1;
        for (Class<?> exception : getExceptionsToCatch(exceptions)) {
          // catch(E1 x1){log(x1);throw x1;}
          sb.append("    catch(")
              .append(exception.getName().replace('$', '.'))
              .append(" x").append(count)
              .append(")\n    {\n      ")
              .append(LOG_UTIL_CLASS).append(".logInvocationCaught(this,\"")
              .append(clone.getName())
              .append("\",x").append(count).append(");\n")
              .append("      throw x").append(count).append(";\n")
              .append("    }\n");
          count++;
        }
        // catch(Error e){log(e);throw e;}
        sb.append("    catch(Error e)\n    {\n      ").append(LOG_UTIL_CLASS).
            append(".logInvocationCaught(this,\"").append(clone.getName()).append("\",")
            .append("e);\n")
            .append("      throw e;\n")
            .append("    }\n");
      }
      // '}'
      sb.append("  }\n");
    }
    return sb.append('}').toString();
  }

  /**
   * Returns the constructor&hellip;s signature as a {@link String String}, including
   * {@link NotLogged NotLogged}- and parameter {@link LogFormat LogFormat}-annotations as well as
   * the checked exceptions thrown.
   *
   * @param constructor the constructor to get the signature of.
   * @return the constructor&hellip;s signature or {@code null} if neither public nor protected.
   */
  private static String getSignature(Constructor<?> constructor) {
    String result = null;
    int mod = constructor.getModifiers();
    if (Modifier.isPublic(mod) || Modifier.isProtected(mod)) {
      StringBuilder sb = new StringBuilder();
      Annotation[][] annotations = constructor.getParameterAnnotations();
      int p = 0;
      if (constructor.isAnnotationPresent(NotLogged.class)) {
        sb.append("@NotLogged ");
      }
      sb.append(constructor.getName()).append('(');
      for (Class<?> para : constructor.getParameterTypes()) {
        for (int i = 0; i < annotations[p].length; i++) {
          if (annotations[p][i] instanceof LogFormat) {
            sb.append(LogUtil.annotationToString(annotations[p][i], true)).append(' ');
          }
        }
        sb.append(getSignature(para)).append(',');
        p++;
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(')');
      String exceptions = getSignature(constructor.getExceptionTypes());
      if (exceptions != null) {
        sb.append(" throws ").append(exceptions);
      }
      result = sb.toString();
    }
    return result;
  }

  /**
   * Returns the constructor&hellip;s simple signature as a {@link String String} which is the
   * constructor's name and its parameter types separated by commas.
   *
   * @param constructor the constructor to get the signature of.
   * @return the constructor&hellip;s signature or {@code null} if neither public nor protected.
   */
  private static String getSimpleSignature(Constructor<?> constructor) {
    String result = null;
    int mod = constructor.getModifiers();
    if (Modifier.isPublic(mod) || Modifier.isProtected(mod)) {
      StringBuilder sb = new StringBuilder(constructor.getName()).append('(');
      for (Class<?> para : constructor.getParameterTypes()) {
        sb.append(getSignature(para)).append(',');
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(')');
      result = sb.toString();
    }
    return result;
  }

  /**
   * Determines whether or not at least one of the constructor&hellip;s parameters is annotated
   * with a {@link LogFormat LogFormat} annotation.
   *
   * @param constructor the constructor to check.
   * @return {@code true} if at least one of the constructor&hellip;s parameters is annotated with
   *         a {@link LogFormat LogFormat} annotation, {@code false} otherwise.
   */
  private static boolean hasLogFormat(Constructor<?> constructor) {
    boolean result = false;
    Annotation[][] annotations = constructor.getParameterAnnotations();
    for (int i = 0; i < annotations.length; i++) {
      for (int j = 0; j < annotations[i].length; j++) {
        if (result |= annotations[i][j] instanceof LogFormat) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the method&hellip;s signature as a {@link String String}.
   *
   * @param method the method to get the signature of.
   * @return the method&hellip;s signature or {@code null} if static or neither public nor
   *         protected.
   */
  private static String getSignature(Method method) {
    String result = null;
    int mod = method.getModifiers();
    if (!Modifier.isStatic(mod) && (Modifier.isPublic(mod) || Modifier.isProtected(mod))) {
      StringBuilder sb = new StringBuilder();
      Annotation[][] annotations = method.getParameterAnnotations();
      int p = 0;
      if (method.isAnnotationPresent(NotLogged.class)) {
        sb.append("@NotLogged ");
      }
      if (method.isAnnotationPresent(LogFormat.class)) {
        sb.append(LogUtil.annotationToString(method.getAnnotation(LogFormat.class), true)).
            append(' ');
      }
      sb.append(Modifier.isPublic(mod) ? "public " : "protected ");
      sb.append(getSignature(method.getReturnType())).append(' ');
      sb.append(method.getName()).append('(');
      for (Class<?> para : method.getParameterTypes()) {
        for (int i = 0; i < annotations[p].length; i++) {
          if (annotations[p][i] instanceof LogFormat) {
            sb.append(LogUtil.annotationToString(annotations[p][i], true)).append(' ');
          }
        }
        sb.append(getSignature(para)).append(',');
        p++;
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(')');
      String exceptions = getSignature(method.getExceptionTypes());
      if (exceptions != null) {
        sb.append(" throws ").append(exceptions);
      }
      result = sb.toString();
    }
    return result;
  }

  /**
   * Returns the method&hellip;s simple signature as a {@link String String} which is the
   * method&hellip;s return type, name and its parameter types separated by commas.
   *
   * @param method the method to get the signature of.
   * @return the method&hellip;s simple signature or {@code null} if static or neither public nor
   *         protected.
   */
  private static String getSimpleSignature(Method method) {
    String result = null;
    int mod = method.getModifiers();
    if (!Modifier.isStatic(mod) && (Modifier.isPublic(mod) || Modifier.isProtected(mod))) {
      StringBuilder sb = new StringBuilder(getSignature(method.getReturnType())).
          append(' ');
      sb.append(method.getName()).append('(');
      for (Class<?> para : method.getParameterTypes()) {
        sb.append(getSignature(para)).append(',');
      }
      if (sb.charAt(sb.length() - 1) == ',') {
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(')');
      result = sb.toString();
    }
    return result;
  }

  /**
   * Determines whether or not the method or at least one of its parameters is annotated with a
   * {@link LogFormat LogFormat} annotation.
   *
   * @param method the method to check.
   * @return {@code true} if the method or at least one of its parameters is annotated with a
   *         {@link LogFormat LogFormat} annotation, {@code false} otherwise.
   */
  private static boolean hasLogFormat(Method method) {
    boolean result = method.isAnnotationPresent(LogFormat.class);
    Annotation[][] annotations = method.getParameterAnnotations();
    for (int i = 0; i < annotations.length; i++) {
      for (int j = 0; j < annotations[i].length; j++) {
        if (result |= annotations[i][j] instanceof LogFormat) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the full name of this class type as a {@link String String} replacing all
   * {@code '$'} characters by dots as required by the {@code javac} Java compiler. A trailing
   * &quot;{@code []}&quot; is appended for each array dimension.
   *
   * @param type the class to get the signature of.
   * @return the class type&hellip;s signature.
   */
  private static String getSignature(Class<?> type) {
    if (type.isArray()) {
      return getSignature(type.getComponentType()) + "[]";
    } else {
      return type.getName().replace('$', '.');
    }
  }

  /**
   * Returns the sorted names of the checked exceptions among the given classes separated by
   * commas &quot;{@code ','}&quot;.
   *
   * @param exceptions the exception classes to return the {@code String}-signature of.
   * @return the checked exceptions&hellip; signature or {@code null} if there are none.
   */
  private static String getSignature(Class<?>[] exceptions) {
    String result = null;
    TreeSet<String> nonRuntimeExceptions = new TreeSet<>();
    for (Class<?> exception : exceptions) {
      if (Exception.class.isAssignableFrom(exception) &&
          !RuntimeException.class.isAssignableFrom(exception)) {
        nonRuntimeExceptions.add(exception.getName().replace('$', '.'));
      }
    }
    if (nonRuntimeExceptions.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (String exception : nonRuntimeExceptions) {
        sb.append(exception).append(',');
      }
      sb.deleteCharAt(sb.length() - 1);
      result = sb.toString();
    }
    return result;
  }

  /**
   * Returns the exception classes to be caught in the generated try-catch-blocks: the given
   * exceptions plus {@link RuntimeException RuntimeException}, without non-{@link Exception
   * Exception} types and without exceptions already covered by a super class in the list.
   *
   * @param exceptions the array to walk through.
   * @return the classes to be captured by try-catch-blocks.
   * @see #getSignature(Class[])
   * @see #toSourceCode()
   */
  private static Class<?>[] getExceptionsToCatch(Class<?>[] exceptions) {
    ArrayList<Class<?>> result = new ArrayList<>(Arrays.asList(exceptions));
    if (!result.contains(RuntimeException.class)) {
      // Any unchecked RuntimeExceptions
      result.add(RuntimeException.class);
    }
    for (int i = 0; i < result.size(); i++) {
      if (!Exception.class.isAssignableFrom(result.get(i))) {
        // Errors are caught separately
        result.remove(i--);
      }
    }
    for (Class<?> exception : result.toArray(new Class[result.size()])) {
      for (int i = 0; i < result.size(); i++) {
        Class<?> toCheck = result.get(i);
        if ((toCheck != exception) && toCheck.isAssignableFrom(exception)) {
          // Remove exceptions already covered by a super class
          int j = result.indexOf(exception);
          if ((j > 0) && (j < i)) {
            i--;
          }
          result.remove(exception);
        }
      }
    }
    return result.toArray(new Class[result.size()]);
  }

  /**
   * Determines whether or not a value can be assigned to a corresponding parameter.
   *
   * @param paraType the parameter&hellip;s {@link Class Class} type.
   * @param valueType the value&hellip;s {@link Class Class} type.
   * @return {@code true} if the value is assignable to the parameter, {@code false} otherwise.
   */
  private static boolean isAssignableType(Class<?> paraType, Class<?> valueType) {
    return paraType.isAssignableFrom(valueType) || (paraType.isPrimitive() &&
        ((((paraType == boolean.class) && (valueType == Boolean.class)) ||
            ((paraType == char.class) && (valueType == Character.class)) ||
            ((paraType == byte.class) && (valueType == Byte.class)) ||
            ((paraType == short.class) &&
                ((valueType == Short.class) || (valueType == Byte.class))) ||
            ((paraType == int.class) &&
                ((valueType == Integer.class) || (valueType == Short.class) ||
                    (valueType == Byte.class))) ||
            ((paraType == long.class) &&
                ((valueType == Long.class) || (valueType == Integer.class) ||
                    (valueType == Short.class) || (valueType == Byte.class))) ||
            ((paraType == float.class) && (valueType == Float.class)) ||
            ((paraType == double.class) &&
                ((valueType == Double.class) || (valueType == Float.class))))));
  }

  /**
   * Returns a canonical {@link Class Class} literal signature.
   *
   * @param clazz the {@link Class Class}-instance to get the signature of.
   * @return the {@link Class Class} literal signature.
   */
  private static String getClassStatement(Class<?> clazz) {
    StringBuilder result = new StringBuilder();
    while (clazz.isArray()) {
      clazz = clazz.getComponentType();
      result.append("[]");
    }
    result.insert(0, clazz.getName().replace('$', '.'));
    return result.append(".class").toString();
  }

  static final class WrapperRepresentation {

    private String instanceNumber;

    WrapperRepresentation(Class<?> clazz, Object obj) {
      this.instanceNumber = "#" +
          Reflector.getField(Reflector.getAccessibleField(clazz, "wrap$instance$number"), obj);
    }

    @Override
    public String toString() {
      return instanceNumber;
    }
  }
}
