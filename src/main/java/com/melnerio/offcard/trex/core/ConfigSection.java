package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A named section within the configuration. Entries are kept in the order in
 * which they were added, together with the file and line they were read from.
 * Entries of the form <code><var>key</var>=<var>value</var></code> are also
 * available by key; an entry read later replaces an earlier value for the same
 * key.<br>
 * <br>
 * Entries starting with a semicolon (<code>;</code>) are comments. Removed
 * entries are turned into comments, and each clear or remove instruction is
 * recorded as a comment starting with {@code ;#} followed by the lower-case
 * instruction name. Comments are skipped by {@linkplain #iterator() the
 * iterator} and are not counted by {@link #size()}.
 */
public final class ConfigSection implements Iterable<String> {

  // constants
  private static final char KEY_VALUE_SEPARATOR = '=';
  private static final char RESOLVE_INDICATOR = '.';
  /**
   * Row n holds the zero padding for a field n digits wide, indexed by the digit count of the
   * number to pad; FILL_DIGITS[3][1] is "00". Rows run up to 10, the width of the largest int.
   */
  private static final String[][] FILL_DIGITS = new String[][] {
          {""},
          {"0", ""},
          {"00", "0", ""},
          {"000", "00", "0", ""},
          {"0000", "000", "00", "0", ""},
          {"00000", "0000", "000", "00", "0", ""},
          {"000000", "00000", "0000", "000", "00", "0", ""},
          {"0000000", "000000", "00000", "0000", "000", "00", "0", ""},
          {"00000000", "0000000", "000000", "00000", "0000", "000", "00", "0", ""},
          {"000000000", "00000000", "0000000", "000000", "00000", "0000", "000", "00", "0", ""},
          {"0000000000", "000000000", "00000000", "0000000", "000000", "00000", "0000", "000", "00", "0", ""}
  };
  /**
   * These three values are read by name from static fields of LogWrapper when this class is
   * initialized, so those field names must stay in step with LogWrapper.
   */
  static final String WRAPPER_PREFIX = (String) Reflector
          .getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_PREFIX"), null);
  static final File WRAPPER_CLASS_DIR = (File) Reflector
          .getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_DIR"), null);
  static final String WRAPPER_CLASS_EXT = (String) Reflector
          .getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_CLASS_EXT"), null);

  // static members
  private static final Map<File, SoftReference<InnerLoader>> innerLoaderCache =
          Collections.synchronizedMap(new HashMap<File, SoftReference<InnerLoader>>());
  /**
   * Receives the cache's soft references once their loaders are collected; getClassLoader drains
   * it.
   */
  private static final ReferenceQueue<ClassLoader> innerLoaderQueue = new ReferenceQueue<ClassLoader>();
  /**
   * Filled once by getSubstitutedDrives and guarded by that method's class-level lock.
   */
  private static Map<File, File> substitutedDrives = null;

  // members
  private final String name;
  private final boolean synthetic;
  /**
   * Holds every directive in reading order, including comments and recorded instructions.
   */
  List<Entry> entries = new ArrayList<Entry>();
  /**
   * Holds the value in effect for each key, with its file and line. As a TreeMap it keeps keys
   * sorted and rejects null keys.
   */
  private SortedMap<String, Entry> keyValuePairs = new TreeMap<String, Entry>();
  /**
   * Counts active entries, that is, those not turned into comments by clear or remove.
   */
  private int size = 0;
  /**
   * Created lazily by getClassLoader and guarded by the innerLoaderCache lock.
   */
  private OuterLoader loader = null;

  // constructors and methods

  /**
   * Constructs a new configuration section indicated by the provided
   * <var>name</var>.
   */
  ConfigSection(String name, boolean synthetic) {
    assert name != null : "configuration section name may not be <null>";
    this.name = name;
    this.synthetic = synthetic;
  }

  /**
   * Returns the name of <code>this</code> configuration section.
   */
  public String getName() {
    return name;
  }

  /**
   * Indicates if <code>this</code> {@code ConfigSection} was created
   * synthetically.
   * 
   * @return <code>true</code> if <code>this</code> {@code ConfigSection} was
   *         created as synthetic section; <code>false</code> otherwise
   */
  public boolean isSynthetic() {
    return synthetic;
  }

  /**
   * For each listed configuration section <var>others</var>, in an ordered
   * manner, appends <var>newEntry</var> for every entry equal to
   * <var>oldEntry</var>, keeping the file and line of that entry.
   * 
   * @param oldEntry
   * the entry to replace with <var>newEntry</var>
   * @param newEntry
   * the replacement entry for <var>oldEntry</var>
   * @param others
   * the other configuration sections from which entries are to be cloned
   */
  void cloneFrom(String oldEntry, String newEntry, ConfigSection... others) {
    // Only the entry list grows. size and the key map are left as they are, so cloned entries are
    // iterated but not found by key. Copies keep the file and line of their source entry, and null
    // sections are skipped.
    for (ConfigSection other : others) {
      if (other != null) {
        for (Entry entry : other.entries) {
          if (entry.value.equals(oldEntry)) {
            entries.add(new Entry(newEntry, entry.file, entry.lineNumber));
          }
        }
      }
    }
  }

  /**
   * Appends all entries of the listed configuration section
   * <var>other</var>, in an ordered manner, with the <var>append</var>ix
   * appended to each entry.
   * 
   * @param other
   * the other configuration section from which entries are to be cloned
   * @param append
   * the additional text to append to each entry
   */
  void cloneAll(ConfigSection other, String append) {
    // As in cloneFrom, neither size nor the key map changes. Every entry, comments included, is
    // copied with the suffix.
    for (Entry entry : other.entries) {
      entries.add(new Entry(entry.value + append, entry.file, entry.lineNumber));
    }
  }

  /**
   * Appends a configuration directive found <var>entry</var> from the
   * <var>lineNumber</var>th line in <var>file</var>.
   * 
   * @param entry
   * the configuration directive to read as entry
   * @param file
   * the configuration file which contains the entry
   * @param lineNumber
   * the line number (within the configuration file) on which the directive
   * occured
   * 
   * @see #add(String, File, int, String)
   */
  void add(String entry, File file, int lineNumber) {
    add(entry, file, lineNumber, null);
  }

  /**
   * Appends a configuration directive found <var>entry</var> from the
   * <var>lineNumber</var>th line in <var>file</var>. <br>
   * <br>
   * If <var>entry</var> is a key/value pair whose trimmed key starts with the
   * {@value #RESOLVE_INDICATOR} and whose trimmed value is a semicolon-separated
   * list of paths, each path is made absolute against the directory of
   * <var>file</var>. Paths consisting only of dots and slashes are extended by
   * the provided <var>rootPath</var> of the <em>project</em>. Paths that do not
   * exist are searched under <var>rootPath</var> by their trailing path
   * elements until an existing path is found. The resolved value is used if at
   * least one of its paths exists.
   * 
   * @param entry
   * the configuration directive to read as entry
   * @param file
   * the configuration file which contains the entry
   * @param lineNumber
   * the line number (within the configuration file) on which the directive
   * occurred
   * @param rootPath
   * the root path of the <em>project</em>, under which the final shards
   * of relative paths are to be searched
   * 
   * @see #add(String, File, int)
   */
  void add(String entry, File file, int lineNumber, String rootPath) {
    assert entry != null : "cannot add <null> entry to configuration section [" + name + ']';
    entry = entry.trim();
    File baseDir;
    // baseDir keeps the directory of the file as it was given; the relative paths of resolved
    // values are taken against it.
    file = new File(makeAbsolute(baseDir = file.getParentFile(), file.getName()));
    // Entries read from the same file must share one File instance, because removeEntry and dump_
    // compare files with ==. An equal but distinct File would make an entry look as if it came
    // from another file, so the normalized file is swapped for the instance an earlier entry
    // already holds.
    for (Entry existing : entries) {
      if (file.equals(existing.file)) {
        file = existing.file;
        break;
      }
    }
    // The entry must not be empty after trimming. An empty entry would make the charAt(0) calls in
    // clear and in the iterator fail later.
    assert entry.charAt(0) != '[' || entry.charAt(entry.length() - 1) != ']' :
        "cannot add section declaration " + entry + " to configuration section [" + name + ']';

    // add entry
    entries.add(new Entry(entry, file, lineNumber));
    size++;

    int seppos = entry.indexOf(KEY_VALUE_SEPARATOR);
    // seppos > 0 excludes entries that begin with '='. Since the entry is trimmed, the key then
    // has at least one non-blank character and charAt(0) cannot fail. Only the first '=' splits,
    // so 'a=b=c' gives key a and value b=c.
    if (seppos > 0) {
      String key = entry.substring(0, seppos++).trim();
      String value = entry.substring(seppos).trim();
      // Keys beginning with '.' hold semicolon-separated paths that are resolved here against the
      // directory of the configuration file. Only the key map receives the resolved value; the
      // entry list keeps the text as written, which lets dump_ show both.
      if (key.charAt(0) == RESOLVE_INDICATOR) {
        StringBuilder resolveResult = new StringBuilder();
        boolean atLeastOneExists = false;
        for (String pathElem : value.split(";")) {
          if (resolveResult.length() > 0) {
            resolveResult.append(';');
          }
          String path = makeAbsolute(baseDir, pathElem);
          // A path made only of dots and slashes, such as '.' or '../', counts as existing. It
          // also gets rootPath appended as a further element, so '.' becomes the absolute
          // directory followed by ';' and rootPath.
          if (pathElem.matches("[\\./\\\\]+")) {
            atLeastOneExists = true;
            path += (rootPath != null) ? (';' + rootPath) : "";
          } else if (new File(path).exists()) {
            atLeastOneExists = true;
          } else if (rootPath != null) {
            // A missing path is searched under rootPath by ever longer tails. For a/b/c.jar the
            // tries are rootPath/c.jar, then rootPath/b/c.jar, then rootPath/a/b/c.jar, and the
            // first that exists replaces it. The search stops at an empty name, such as a '..'
            // element, or when no parent is left.
            File bottomUp = new File(pathElem);
            String name = "";
            do {
              if (bottomUp.getName().length() > 0) {
                name = bottomUp.getName() + ((name.length() > 0) ? '/' : "") + name;
                String path2 = makeAbsolute(new File(rootPath), name);
                if (new File(path2).exists()) {
                  atLeastOneExists = true;
                  path = path2;
                  break;
                }
              } else {
                break;
              }
            } while ((bottomUp = bottomUp.getParentFile()) != null);
          }
          resolveResult.append(path);
        }
        String resolvedValue = resolveResult.toString();
        // If none of the listed paths exists, the configured value is kept unchanged, so a value
        // that cannot be resolved is never rewritten.
        if (!value.equals(resolvedValue) && atLeastOneExists) {
          value = resolvedValue;
          LogUtil.logDebug("resolved entry " + entry + " (" + file + ':' + lineNumber + ") to " + key + '=' + value);
        }
      }

      // try to add new key
      Entry newVal = new Entry(value, file, lineNumber);
      // A later entry for the same key replaces the earlier one in the map. A message is logged
      // only when the value actually changes.
      Entry oldVal = keyValuePairs.put(key, newVal);
      if (oldVal != null && !value.equals(oldVal.value)) {
        logConfig("new entry " + key + '=' + value + " (" + file + ':' + lineNumber + ") replaces previous entry "
                + key + '=' + oldVal.value + " (" + oldVal.file + ':' + oldVal.lineNumber + ')');
      }
    }
  }

  /**
   * Turns all entries so far into comments and records the clear instruction
   * found in the <var>lineNumber</var>th line of <var>file</var>.
   * 
   * @param file
   * the file which contains the clear instruction
   * @param lineNumber
   * the line number of the clear instruction
   */
  void clear(File file, int lineNumber) {
    file = new File(makeAbsolute(file.getParentFile(), file.getName()));
    for (Entry existing : entries) {
      if (file.equals(existing.file)) {
        file = existing.file;
        break;
      }
    }
    keyValuePairs.clear();
    // Each active entry is commented out once, and existing comments stay as they are. Entries
    // added after the clear count again from zero.
    for (Entry existing : entries) {
      if (existing.value.charAt(0) != ';') {
        existing.value = ';' + existing.value;
      }
    }
    // The marker is ';#' followed by the lower-case instruction name. As a comment, it is ignored
    // by the iterator and by size, while dump_ still writes it.
    entries.add(new Entry(';' + "#" + Configuration.Instruction.CLEAR_SECTION.name().toLowerCase(), file, lineNumber));
    size = 0;
  }

  /**
   * Removes every entry that equals (exactly) <var>entry</var> and records the
   * remove instruction found in the <var>lineNumber</var>th line of
   * <var>file</var>.
   * 
   * @param entry
   * the directive to remove
   * @param file
   * the file which contains the remove instruction
   * @param lineNumber
   * the line number of the remove instruction
   */
  void removeEntry(String entry, File file, int lineNumber) {
    assert entry != null : "cannot remove <null> entry from configuration section [" + name + ']';
    entry = entry.trim();
    file = new File(makeAbsolute(file.getParentFile(), file.getName()));
    for (Entry existing : entries) {
      if (file.equals(existing.file)) {
        file = existing.file;
        break;
      }
    }
    // Comments are never matched. Stored entries are trimmed, so the match is exact on the trimmed
    // text, and every matching entry is commented out and counted down.
    if (entry.charAt(0) != ';') {
      for (Entry existing : entries) {
        if (entry.equals(existing.value)) {
          existing.value = ';' + existing.value;
          size--;

          // remove value from composition
          int seppos;
          if ((seppos = entry.indexOf(KEY_VALUE_SEPARATOR)) > 0) {
            String key = entry.substring(0, seppos).trim();
            Entry pair;
            // Only the pair currently in effect is dropped, recognised by the same file instance
            // and line. If a later entry had already replaced this one, the later value stays. If
            // this entry was in effect, no earlier value for the key is restored.
            if ((pair = keyValuePairs.get(key)) != null && pair.file == existing.file
                    && pair.lineNumber == existing.lineNumber) {
              keyValuePairs.remove(key);
            }
          }
        }
      }
    }
    entries.add(new Entry(";#" + Configuration.Instruction.REMOVE_ENTRY.name().toLowerCase() + ' ' + entry,
            file, lineNumber));
  }

  /**
   * Removes all key/value pairs with the given <var>key</var> and records the
   * remove instruction found in the <var>lineNumber</var>th line of
   * <var>file</var>.
   * 
   * @param key
   * the key to remove
   * @param file
   * the file which contains the remove instruction
   * @param lineNumber
   * the line number of the remove instruction
   */
  void removeKey(String key, File file, int lineNumber) {
    assert key != null : "cannot remove <null> key from configuration section [" + name + ']';
    key = key.trim();
    file = new File(makeAbsolute(file.getParentFile(), file.getName()));
    for (Entry existing : entries) {
      if (file.equals(existing.file)) {
        file = existing.file;
        break;
      }
    }
    // If the key is not in the map, for example after a clear, no entry is commented out. The
    // instruction is recorded in either case.
    if (keyValuePairs.containsKey(key)) {
      keyValuePairs.remove(key);
      for (Entry existing : entries) {
        int seppos;
        // Entries already commented out never match, because the ';' becomes part of their key.
        if ((seppos = existing.value.indexOf(KEY_VALUE_SEPARATOR)) > 0
                && key.equals(existing.value.substring(0, seppos).trim())) {
          existing.value = ';' + existing.value;
          size--;
        }
      }
    }
    entries.add(new Entry(";#" + Configuration.Instruction.REMOVE_KEY.name().toLowerCase() + ' ' + key,
            file, lineNumber));
  }

  /**
   * Returns the number of directives within <code>this</code> configuration
   * section.
   */
  public int size() {
    return size;
  }

  /**
   * Indicates if <code>this</code> configuration section has no directives.
   * 
   * @return <code>true</code> if <code>this</code> configuration section has no
   * directives; <code>false</code> otherwise
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Returns an iterator over all directives within <code>this</code>
   * configuration section. <br>
   * <br>
   * The directives are returned in the order in which they were configured in
   * the configuration file. The iterator provides no explicit way to obtain
   * file-specific configuration information (e. g. file or line number).
   * Entries starting with a semicolon (comments and removed entries) are
   * skipped.
   * 
   * @return an iterator over all directives within <code>this</code>
   * configuration section
   */
  @Override
  public Iterator<String> iterator() {
    logConfig("reading all entries");
    return new Iterator<String>() {

      private Iterator<Entry> entryIterator = entries.iterator();
      private String nextEntry = null;

      @Override
      public boolean hasNext() {
        while (nextEntry == null && entryIterator.hasNext()) {
          // Entries starting with ';' are skipped here. This is what hides comments, removed
          // entries and clear or remove markers.
          if ((nextEntry = entryIterator.next().value).charAt(0) == ';') {
            nextEntry = null;
          }
        }
        return (nextEntry != null);
      }

      @Override
      public String next() {
        if (hasNext()) {
          try {
            // finally clears nextEntry after the return value is taken, so the next hasNext
            // fetches a new entry.
            return nextEntry;
          } finally {
            nextEntry = null;
          }
        } else {
          throw new NoSuchElementException();
        }
      }

      @Override
      public void remove() {
        entryIterator.remove();
        size--;
      }
    };
  }

  /**
   * Returns the set of configuration keys within <code>this</code>
   * configuration section.
   * 
   * @return the set of configuration keys within <code>this</code>
   * configuration section
   */
  public Set<String> getKeys() {
    // This is the map's own sorted key view, not a copy. It follows later changes, and once the
    // section is sealed it cannot be modified.
    return keyValuePairs.keySet();
  }

  /**
   * Returns the configuration value for the requested key within
   * <code>this</code> configuration section. <br>
   * <br>
   * Each found configuration item is stored together with the specifics of its
   * source within the configuration (including file names and line numbers).
   * If a configuration key is given multiple values, the most recently read
   * value is valid.
   * 
   * @param key
   * the name of the configuration key
   * 
   * @return the configuration value within <code>this</code> configuration
   * section for the requested key; or <code>null</code> if that key isn't
   * contained in <code>this</code> configuration section
   * 
   * @throws NullPointerException
   * if <var>key</var> is <code>null</code>
   */
  public String getValue(String key) {
    String result = null;

    if (key == null) {
      throw new NullPointerException();
    }

    Entry value = keyValuePairs.get(key);
    if (value != null) {
      result = value.value;
      logConfig("reading entry " + key + "=" + result);
    } else {
      logConfig("found no entry " + key + "=...");
    }
    return result;
  }

  /**
   * Returns the configuration string for the supplied key within
   * <code>this</code> configuration section. If no such key can be found, the
   * value of <var>default_</var> is logged and returned instead. <br>
   * <br>
   * Each found configuration item is stored together with the specifics of its
   * source within the configuration (including file names and line numbers).
   * If a configuration key is given multiple values, the most recently read
   * value is valid.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * 
   * @return the configuration value within <code>this</code> configuration
   * section for the requested key; or <var>default_</var> if that key isn't
   * contained in <code>this</code> configuration section
   * 
   * @throws NullPointerException
   * if <var>key</var> is <code>null</code>
   */
  public String getValue(String key, String default_) {
    if (key == null) {
      throw new NullPointerException();
    }

    String result = null;
    Entry value = keyValuePairs.get(key);
    if (value != null) {
      result = value.value;
      logConfig("reading entry " + key + "=" + result);
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "=" + (result = default_));
    }
    return result;
  }

  /**
   * Returns the boolean configuration value for the supplied key within
   * <code>this</code> configuration section. If no such key can be found or if
   * the configuration does not provide a boolean value for that key, the value
   * of <var>default_</var> is logged and returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent a boolean value
   * 
   * @return the boolean configuration value within <code>this</code>
   * configuration section for the requested key; or <var>default_</var> if that
   * key isn't contained in <code>this</code> configuration section or does not
   * represent a boolean value
   */
  public boolean getValue(String key, boolean default_) {
    boolean result = default_;

    // The cast selects the String overload; a bare null would be ambiguous among the many getValue
    // overloads. An absent key is logged by that call as well as here.
    String value = getValue(key, (String) null);
    if (value != null) {
      try {
        logConfig("reading entry " + key + "=" + value + " (" + (result = StringUtil.parseBoolean(value)) + ")");
      } catch (IllegalArgumentException iax) {
        logConfig("could not interpret entry " + key + '=' + value + " as boolean, using default " + key + '='
                + result);
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "=" + result);
    }
    return result;
  }

  /**
   * Returns the integer configuration value for the supplied key within
   * <code>this</code> configuration section. If no such key can be found or if
   * the configuration does not provide an integer value for that key, the value
   * of <var>default_</var> is logged and returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent an integer value
   * 
   * @return the integer configuration value within <code>this</code>
   * configuration section for the requested key; or <var>default_</var> if that
   * key isn't contained in <code>this</code> configuration section or does not
   * represent an integer value
   */
  public int getValue(String key, int default_) {
    int result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      try {
        logConfig("reading entry " + key + "=" + (result = StringUtil.parseInt(value)));
      } catch (NumberFormatException nfx) {
        logConfig("could not interpret entry " + key + '=' + value + " as integer, using default " + key + '='
                + result);
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "=" + result);
    }
    return result;
  }

  /**
   * Returns the enumeration constant configuration entry that corresponds to
   * the supplied key (case-sensitive) within <code>this</code> configuration
   * section. The type of the default defines the enumeration from which the
   * result may come. If no such key can be found or if the configuration does
   * not provide a valid enumeration constant value for that key, the value of
   * <var>default_</var> is logged and returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent an enumeration value
   * 
   * @return the enumeration constant configuration entry within
   * <code>this</code> configuration section corresponding to the requested key
   * (case-sensitive); or <var>default_</var> if that key isn't contained in
   * <code>this</code> configuration section or if it does not represent an
   * enumeration value
   * 
   * @throws NullPointerException
   * if <var>key</var> is <code>null</code>
   */
  public <E extends Enum<E>> E getValue(String key, E default_) {
    Entry value = keyValuePairs.get(key);
    E result;
    if (key == null) {
      throw new NullPointerException();
    } else {
      try {
        // A missing key leaves value null, and the resulting NullPointerException is what selects
        // the default in the first catch. An unknown name, matched case-sensitively, throws
        // IllegalArgumentException instead.
        logConfig("reading entry " + key + "=" + (result = Enum.valueOf(default_.getDeclaringClass(), value.value)));
      } catch (NullPointerException npx) {
        logConfig("could not read entry for " + key + ", using default " + key + "=" + (result = default_));
      } catch (IllegalArgumentException iax) {
        logConfig("could not read entry for " + key + ", " + value.value + " is not one of "
                + LogUtil.toString(default_.getDeclaringClass().getEnumConstants()) + ", using default "
                + key + "=" + (result = default_));
      }
    }
    return result;
  }

  /**
   * Returns the {@code boolean} array configuration value for the supplied key,
   * representing a set of boolean values separated by one of the listed
   * <var>separators</var>, within <code>this</code> configuration section. If
   * no such key can be found or if the configuration does not provide boolean
   * values for that key, the value of <var>default_</var> is logged and
   * returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent boolean values
   * @param separators
   * the separator characters to suspect between configuration values
   * 
   * @return the array of booleans represented by the boolean configuration
   * values within <code>this</code> configuration section for the requested
   * key; or <var>default_</var> if no such key can be found in <code>this</code>
   * configuration section or if the configured value does not represent a set
   * of boolean values
   * 
   * @see #getValue(String, String[], char...)
   * @see #getValue(String, byte[], char...)
   * @see #getValue(String, int[], char...)
   * @see #getValue(String, Enum[], char...)
   */
  public boolean[] getValue(String key, boolean[] default_, char... separators) {
    boolean[] result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      try {
        result = StringUtil.parseBooleanArray(value, separators);
        logConfig("reading entry " + key + "=" + value + " ("
                + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ',') + ')');
      } catch (IllegalArgumentException iax) {
        logConfig("could not interpret entry " + key + '=' + value + " as boolean[], using default " + key + '='
                + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "="
              + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
              .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    }
    return result;
  }

  /**
   * Returns the {@code byte} array configuration value for the supplied key,
   * representing a set of byte values separated by one of the listed
   * <var>separators</var>, within <code>this</code> configuration section. If
   * no such key can be found or if the configuration does not provide byte
   * values for that key, the value of <var>default_</var> is logged and
   * returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent byte values
   * @param separators
   * the separator characters to suspect between configuration values
   * 
   * @return the array of bytes represented by the configuration values within
   * <code>this</code> configuration section for the requested key; or
   * <var>default_</var> if no such key can be found in <code>this</code>
   * configuration section or if the configured value does not represent a set
   * of byte values
   * 
   * @see #getValue(String, String[], char...)
   * @see #getValue(String, boolean[], char...)
   * @see #getValue(String, int[], char...)
   * @see #getValue(String, Enum[], char...)
   */
  public byte[] getValue(String key, byte[] default_, char... separators) {
    byte[] result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      try {
        logConfig("reading entry " + key + "=" + StringUtil.toHexString(result = StringUtil
                .parseByteArray(value, separators), 2)
                .replace(("<null>"), "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      } catch (NumberFormatException nfx) {
        logConfig("could not interpret entry " + key + '=' + value + " as byte[], using default " + key + '='
                + StringUtil.toHexString(result, 2).replace(("<null>"), "").replace('[', ' ').replace(']', ' ')
                .trim().replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "="
              + StringUtil.toHexString(result, 2).replace(("<null>"), "").replace('[', ' ').replace(']', ' ')
              .trim().replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    }
    return result;
  }

  /**
   * Returns the {@code int} array configuration value for the supplied key,
   * representing a set of integer values separated by one of the listed
   * <var>separators</var>, within <code>this</code> configuration section. If
   * no such key can be found or if the configuration does not provide integer
   * values for that key, the value of <var>default_</var> is logged and
   * returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent integer values
   * @param separators
   * the separator characters to suspect between configuration values
   * 
   * @return the array of integer values represented by the integer
   * configuration values within <code>this</code> configuration section for the
   * requested key; or <var>default_</var> if no such key can be found in
   * <code>this</code> configuration section or if the configured value does not
   * represent a set of integers
   * 
   * @see #getValue(String, boolean[], char...)
   * @see #getValue(String, byte[], char...)
   * @see #getValue(String, Enum[], char...)
   */
  public int[] getValue(String key, int[] default_, char... separators) {
    int[] result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      try {
        logConfig("reading entry " + key + "=" + LogUtil.toString(result = StringUtil.parseIntArray(value, separators))
                .replace(("<null>"), "").replace('[', ' ').replace(']', ' ')
                .trim().replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      } catch (NumberFormatException nfx) {
        logConfig("could not interpret entry " + key + '=' + value + " as int[], using default " + key + '='
                + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "="
              + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
              .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    }
    return result;
  }

  /**
   * Returns the {@code String} array configuration value for the supplied key,
   * representing a set of string values separated by one of the listed
   * <var>separators</var>, within <code>this</code> configuration section. If
   * no such key can be found, the value of <var>default_</var> is logged and
   * returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * @param separators
   * the separator characters to suspect between configuration values
   * 
   * @return the array of strings represented by the string configuration values
   * within <code>this</code> configuration section for the requested key; or
   * <var>default_</var> if no such key can be found in <code>this</code>
   * configuration section
   * 
   * @see #getValue(String, Enum[], char...)
   * @see #getValue(String, boolean[], char...)
   * @see #getValue(String, byte[], char...)
   * @see #getValue(String, int[], char...)
   */
  public String[] getValue(String key, String[] default_, char... separators) {
    String[] result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      logConfig("reading entry " + key + "=" + LogUtil.toString(result = StringUtil.splitMultiValues(value, false,
              separators)).replace(("<null>"), "").replace('[', ' ').replace(']', ' ').trim()
              .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "="
              + LogUtil.toString(result).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
              .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    }
    return result;
  }

  /**
   * Returns the {@code Enum} array configuration value for the supplied key,
   * representing a set of enumeration constant configuration entries separated
   * by one of the listed <var>separators</var> (case-sensitive) within
   * <code>this</code> configuration section. The component type of the default
   * defines the enumeration from which the result may come. If no such key can
   * be found or if the configuration does not provide valid enumeration
   * constant values for that key, the value of <var>default_</var> is logged
   * and returned instead.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent enumeration values
   * @param separators
   * the separator characters to suspect between configuration values
   * 
   * @return the array of enumeration constant configuration entries within
   * <code>this</code> configuration section corresponding to the requested key
   * (case-sensitive); or <var>default_</var> if that key isn't contained in
   * <code>this</code> configuration section or if it does not represent an
   * array of enumeration values
   * 
   * @see #getValue(String, boolean[], char...)
   * @see #getValue(String, byte[], char...)
   * @see #getValue(String, int[], char...)
   */
  @SuppressWarnings("unchecked")
  public <E extends Enum<E>> E[] getValue(String key, E[] default_, char... separators) {
    E[] result = default_;

    String value = getValue(key, (String) null);
    if (value != null) {
      String[] values = StringUtil.splitMultiValues(value, false, separators);
      // default_ must not be null when the key exists, because its component type decides the
      // enumeration and the array type of the result.
      Class<E> enumType = (Class<E>) default_.getClass().getComponentType();
      String current = null;
      // A fresh array is filled and thrown away at the first bad element, which current names in
      // the log. One bad element therefore makes the whole default the result.
      result = (E[]) Array.newInstance(enumType, values.length);
      try {
        for (int i = 0; i < values.length; i++) {
          result[i] = enumType.cast(Enum.valueOf(enumType, current = values[i]));
        }
        logConfig("reading entry " + key + "=" + LogUtil.toString(result).replace("<null>", "").replace('[', ' ')
                .replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      } catch (NullPointerException npx) {
        logConfig("could not read entry for " + key + ", using default " + key + "="
                + LogUtil.toString(result = default_).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      } catch (IllegalArgumentException iax) {
        logConfig("could not read entry for " + key + ", " + current + " is not one of "
                + LogUtil.toString(enumType.getEnumConstants()) + ", using default " + key + "="
                + LogUtil.toString(result = default_).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
                .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
      }
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "="
              + LogUtil.toString(result = default_).replace("<null>", "").replace('[', ' ').replace(']', ' ').trim()
              .replace(',', separators != null && separators.length > 0 ? separators[0] : ','));
    }
    return result;
  }

  /**
   * Returns a {@code Class} configuration object for the valid subclass with
   * the supplied key within <code>this</code> configuration section. The
   * subclass must be, according to {@link Class#asSubclass(Class)}, a subclass
   * of the given class object <var>type</var> as well as of all given
   * <var>types</var>. Otherwise, the supplied <var>default_</var> object is
   * returned. The class is loaded by the
   * {@linkplain #getClassLoader() class loader} of <code>this</code> section.
   * 
   * @param <T>
   * the type whose subclass is to be loaded
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * or if the configured value does not represent a {@link Class} object that
   * implements the desired functionality described via <var>type</var> and
   * <var>types</var>
   * @param type
   * the super class type that the class to be loaded must implement
   * @param types
   * additional super classes that the class to be loaded must implement
   * 
   * @return the subclass of <var>type</var> with the given <var>key</var> or
   * <var>default_</var> if no <var>key</var> is present in this
   * {@code ConfigSection}, if the value of <var>key</var> does not denote a
   * loadable subclass of <var>type</var>, or if it is no subclass of any of the
   * <var>types</var>
   */
  public <T> Class<? extends T> getValue(String key, Class<? extends T> default_, Class<T> type, Class<?>... types) {
    return parseEntry(this, getValue(key, (String) null), default_, type, types);
  }

  /**
   * Returns the file entry for the supplied key within <code>this</code>
   * configuration section. Environment variables within the value are
   * resolved. If the configuration entry is a relative file path, it is
   * resolved against the parent directory of the configuration file the entry
   * is pulled from. If no value for the supplied key can be found, the entry
   * <var>default_</var> is used.
   * 
   * @param key
   * the name of the configuration key
   * @param default_
   * the value to return for <var>key</var> if no value for that key is found
   * 
   * @return the file pulled from the given <var>key</var> within
   * <code>this</code> configuration section; or <var>default_</var> if no such
   * key can be found in <code>this</code> configuration section
   * 
   * @throws NullPointerException
   * if the <var>key</var> parameter is <code>null</code>
   * 
   * @see File#getCanonicalFile()
   */
  public File getValue(String key, File default_) {
    File result = default_;
    if (key == null) {
      throw new NullPointerException();
    }
    Entry value = keyValuePairs.get(key);
    if (value != null) {
      result = new File(StringUtil.resolveEnv(value.value));
      if (!result.isAbsolute()) {
        // A relative path is taken against the directory of the file that supplied this entry, not
        // the working directory. Absolute paths are returned without canonicalisation.
        result = new File(value.file.getParentFile(), result.getPath());
        try {
          result = result.getCanonicalFile();
        } catch (IOException iox) {
          result = result.getAbsoluteFile();
        }
      }
      logConfig("reading entry " + key + "=" + result);
    } else {
      logConfig("could not read entry for " + key + ", using default " + key + "=" + result);
    }
    return result;
  }

  /**
   * Indicates whether <code>this</code> configuration section contains
   * <var>entry</var>.
   * 
   * @param entry
   * the configuration directive to seek
   * 
   * @return <code>true</code> if the supplied <var>entry</var> is contained
   * in <code>this</code> configuration section; <code>false</code> otherwise
   */
  public boolean containsEntry(String entry) {
    if (entry == null) {
      return false;
    }
    // Going through the iterator means comments and removed entries never match, and each call
    // logs 'reading all entries'.
    for (String other : this) {
      if (entry.equals(other)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicates whether <code>this</code> configuration section contains a
   * key/value pair with the given <var>key</var>.
   * 
   * @return <code>true</code> if <var>key</var> exists in the configuration
   * section, <code>false</code> otherwise
   */
  public boolean containsKey(String key) {
    return keyValuePairs.containsKey(key);
  }

  /**
   * Returns a hierarchical representation of <code>this</code>
   * {@code ConfigSection}. Trimmed lines and subconfiguration sections
   * enclosed in curly braces ('{' and '}') are nodes with the
   * {@linkplain TreeNode#getValue() content} of that line being the node's
   * value. Each enclosed subconfiguration is treated as child node of the
   * enclosing section.<br>
   *
   * @return the root of the tree represented by <code>this</code>
   * @throws UnsupportedOperationException if the configuration section cannot
   * be interpreted as tree by the lines which are enclosed in section nodes
   * (i. e. lines enclosed in curly braces)
   */
  public TreeNode asTree() {
    // The section's name is the root. Entries 'a {', 'b', '}' give root > a > b. A '{' with no
    // text before it in the same entry opens the node made by the previous entry, so 'a' followed
    // by '{' nests the same way.
    ConfigTreeNode current =  new ConfigTreeNode(name);
    ConfigTreeNode last = current;
    ArrayDeque<ConfigTreeNode> stack = new ArrayDeque<ConfigTreeNode>();
    StringBuilder nodeName = new StringBuilder(512);
    try {
      for (String entry : this) {
        String newName;
        for (int i = 0, len = entry.length(); i < len; i++) {
          switch (entry.charAt(i)) {
          case '{':
            if ((newName = nodeName.toString().trim()).length() > 0) {
              current.add(last = new ConfigTreeNode(newName));
            }//else last remains unchanged
            nodeName.setLength(0);
            // A second '{' in a row, with no node named in between, would open the same node again
            // inside itself. It is rejected as a node with an empty value.
            if (stack.peek() == last) {
              UnsupportedOperationException uox = new UnsupportedOperationException(
                      "configuration tree node cannot have empty value");
              throw uox;
            }
            stack.push(current);
            current = last;
            break;
          case '}':
            if ((newName = nodeName.toString().trim()).length() > 0) {
              current.add(new ConfigTreeNode(newName));
              nodeName.setLength(0);
            }
            // Closing goes back to the enclosing node, which also becomes last, so a '{' right
            // after '}' adds a level on that same node. More '}' than '{' makes pop throw
            // NoSuchElementException.
            last = current = stack.pop();// one level upward
            break;
          default:
            nodeName.append(entry.charAt(i));
          }
        }
        // Text left at the end of an entry becomes a node and the new last. A name never continues
        // into the next entry.
        if ((newName = nodeName.toString().trim()).length() > 0) {
          current.add(last = new ConfigTreeNode(newName));
        }
        nodeName.setLength(0);
      }
    } catch (NoSuchElementException nsex) {
      // pop on an empty stack is the only source of NoSuchElementException here, so it always
      // means an unmatched '}'.
      throw new UnsupportedOperationException("cannot interpret " + this +
              " as tree, number of '}' exceeds number of '{'");
    } catch (UnsupportedOperationException uox) {
      throw new UnsupportedOperationException("cannot interpret " + this + " as tree, " + uox.getMessage(), uox);
    }
    if (!stack.isEmpty()) {
      throw new UnsupportedOperationException("cannot interpret " + this +
              " as tree, number of '{' exceeds number of '}'");
    }
    return current.seal();
  }

  /**
   * Returns a class loader that is able to pull resources and classes from the
   * {@linkplain #getValue(String, String) configuration entry <code>.classpath</code>}.<br>
   * <br>
   * The loader is created once per {@code ConfigSection}. The sub class
   * loaders created for each path element are cached and shared, so that
   * loaders of different sections share loaded classes of the same directory
   * or archive.
   *
   * @return the class loader of <code>this</code> {@code ConfigSection}
   * 
   * @see #getValue(String, String)
   */
  public ClassLoader getClassLoader() {
    OuterLoader result;
    synchronized (innerLoaderCache) {
      Reference<? extends ClassLoader> unusuable;
      // References whose loaders were collected arrive on innerLoaderQueue. Removing them here
      // keeps the cache free of entries whose loader is gone.
      while ((unusuable = innerLoaderQueue.poll()) != null) {
        innerLoaderCache.values().remove(unusuable);
      }
      if (loader == null) {
        loader = AccessController.doPrivileged(new PrivilegedAction<OuterLoader>() {

          @Override
          public OuterLoader run() {
            // .classpath starts with '.', so add has already resolved its paths against the
            // configuration file. A section without this key gets a loader with no elements, which
            // still delegates to the system class loader.
            return new OuterLoader(getValue(".classpath"));
          }
        });
      }
      result = loader;
    }
    return result;
  }

  /**
   * Dynamically extends the class loader returned by {@link #getClassLoader()}
   * by the listed semicolon-separated <var>classpath</var>.
   * 
   * @param classpath
   * the semicolon-separated list of file system paths to be appended to
   * <code>this</code> configuration section's class path
   * 
   * @see #getClassLoader()
   * @see #getClassPath(ClassLoader)
   */
  void extendClassPath(String classpath) {
    synchronized (innerLoaderCache) {
      if (loader == null) {
        // Makes sure the loader exists, built from .classpath, before the extra elements are
        // appended behind it.
        getClassLoader();
      }
      loader.extendClassPath(classpath);
    }
  }

  /**
   * Returns a string representation of <code>this</code> configuration section
   * that contains the configuration section {@linkplain #getName() name} and
   * the number of configured {@linkplain #size() values}.
   */
  @Override
  public String toString() {
    // For example 'ConfigSection[main|1 entry]' or 'ConfigSection[main|3 entries]'.
    return "ConfigSection[" + name + '|' + size + ((size == 1) ? " entry]" : " entries]");
  }

  /**
   * Dumps the entire contents of <code>this</code> configuration section - or a
   * compressed representation of that content - to the output stream
   * <var>ps</var>. <br>
   * <br>
   * Entries are grouped by the file they were read from. Key/value pairs that
   * were overridden by a later entry are still written as entries (read back,
   * they give the same section); for resolved keys, the configured value is
   * written as comment before the resolved one.
   * 
   * @param ps
   * the stream to which the section representation is to be written
   * @param flags
   * optional flags that influence the representation of the section<br>
   * <dl>
   * <dt><code>flags[0]</code></dt>
   * <dd>Writes a compressed representation of the section, i. e. without
   * line number prefixes.</dd>
   * </dl>
   */
  public void dump(PrintStream ps, boolean... flags) {
    dump_(ps, flags);
  }

  /**
   * Dumps the entire contents of <code>this</code> configuration section - or a
   * compressed representation of that content - to the writer
   * <var>pw</var>. <br>
   * <br>
   * Entries are grouped by the file they were read from. Key/value pairs that
   * were overridden by a later entry are still written as entries (read back,
   * they give the same section); for resolved keys, the configured value is
   * written as comment before the resolved one.
   * 
   * @param pw
   * the writer to which the section representation is to be written
   * @param flags
   * optional flags that influence the representation of the section<br>
   * <dl>
   * <dt><code>flags[0]</code></dt>
   * <dd>Writes a compressed representation of the section, i. e. without
   * line number prefixes.</dd>
   * </dl>
   */
  public void dump(PrintWriter pw, boolean... flags) {
    dump_(pw, flags);
  }

  /**
   * Dumps the entire contents of <code>this</code> configuration section - or a
   * compressed representation of that content - to the string builder
   * <var>sb</var>. <br>
   * <br>
   * Entries are grouped by the file they were read from. Key/value pairs that
   * were overridden by a later entry are still written as entries (read back,
   * they give the same section); for resolved keys, the configured value is
   * written as comment before the resolved one.
   * 
   * @param sb
   * the string builder to which the section representation is to be written
   * @param flags
   * optional flags that influence the representation of the section<br>
   * <dl>
   * <dt><code>flags[0]</code></dt>
   * <dd>Writes a compressed representation of the section, i. e. without
   * line number prefixes.</dd>
   * </dl>
   */
  public void dump(StringBuilder sb, boolean... flags) {
    dump_(sb, flags);
  }

  private void dump_(Object dst, boolean... flags) {
    StringBuilder line = new StringBuilder("[").append(name).append(']');
    // Only flags[0] is read; with no flags, line numbers are written.
    boolean compressed = (flags.length >= 1) && flags[0];

    // write section name (mandatory)
    if (dst instanceof PrintStream) {
      ((PrintStream) dst).println(line.toString());
    } else if (dst instanceof PrintWriter) {
      ((PrintWriter) dst).println(line.toString());
    } else if (dst instanceof StringBuilder) {
      ((StringBuilder) dst).append(line.toString()).append('\n');
    } else {
      // An unsupported destination is rejected before anything is written.
      throw new IllegalStateException("cannot dump to a " + dst.getClass().getName());
    }

    // find longest line number
    String lineNumber;
    int maxLineNumber = 1, numDigits = 1;
    File currentFile = null;
    for (Entry entry : entries) {
      if (entry.lineNumber > maxLineNumber) {
        maxLineNumber = entry.lineNumber;
      }
    }
    // numDigits is the decimal width of the largest line number, at least 1 and at most 10, which
    // covers every positive int. A largest line of 1234 gives 4.
    if (maxLineNumber > 9) {
      numDigits++;
    }
    if (maxLineNumber > 99) {
      numDigits++;
    }
    if (maxLineNumber > 999) {
      numDigits++;
    }
    if (maxLineNumber > 9999) {
      numDigits++;
    }
    if (maxLineNumber > 99999) {
      numDigits++;
    }
    if (maxLineNumber > 999999) {
      numDigits++;
    }
    if (maxLineNumber > 9999999) {
      numDigits++;
    }
    if (maxLineNumber > 99999999) {
      numDigits++;
    }
    if (maxLineNumber > 999999999) {
      numDigits++;
    }

    // write ALL entries
    for (Entry entry : entries) {
      // currentFile starts as null, so the first entry always writes a file header. The header is
      // repeated whenever the file changes, so interleaved files produce several headers.
      if ((entry.file != currentFile) && !entry.file.equals(currentFile)) {
        currentFile = entry.file;
        line = new StringBuilder().append(';').append(" read from ").append(currentFile.getPath());
        // add new file name
        if (dst instanceof PrintStream) {
          ((PrintStream) dst).println(line.toString());
        } else if (dst instanceof PrintWriter) {
          ((PrintWriter) dst).println(line.toString());
        } else if (dst instanceof StringBuilder) {
          ((StringBuilder) dst).append(line.toString()).append('\n');
        }
      }
      lineNumber = Integer.toString(entry.lineNumber);
      line = new StringBuilder();
      if (!compressed) {
        // FILL_DIGITS[numDigits][digits] pads each number to the common width. With numDigits 4,
        // line 7 becomes '0007: ' and line 1234 stays '1234: '.
        line.append(FILL_DIGITS[numDigits][lineNumber.length()]).append(lineNumber).append(": ");
      }
      int seppos;
      if ((seppos = entry.value.indexOf(KEY_VALUE_SEPARATOR)) > 0) {
        String key = entry.value.substring(0, seppos++).trim();
        Entry pair;
        if ((pair = keyValuePairs.get(key)) != null) {
          line.append(key).append(KEY_VALUE_SEPARATOR);
          // Only the entry whose file instance and line match the map's pair is the one in effect.
          // Every other entry with the same key was replaced later and is written with its own
          // configured value; it stays an entry, as the iterator (e.g. of a filter section) shows.
          if (pair.file == entry.file && pair.lineNumber == entry.lineNumber) {
            String value = entry.value.substring(seppos).trim();
            if (key.charAt(0) == RESOLVE_INDICATOR) {
              if (!pair.value.equals(value)) {
                // For a resolved key, the configured text goes out first as a comment and the
                // resolved value follows on its own line. With four digits, line 12 holding
                // .path=lib resolved to /p/lib gives ';0012: .path=lib' and then '0012:
                // .path=/p/lib'.
                key = line.toString();
                line.insert(0, ';').append(value).append('\n').append(key);
              }
            }
            // add resolved key/value entry
            line.append(pair.value);
          } else {
            // overridden entry
            line.append(entry.value.substring(seppos).trim());
          }
        } else {
          // flat value
          line.append(entry.value);
        }
      } else {
        // flat value
        line.append(entry.value);
      }
      if (dst instanceof PrintStream) {
        ((PrintStream) dst).println(line.toString());
      } else if (dst instanceof PrintWriter) {
        ((PrintWriter) dst).println(line.toString());
      } else if (dst instanceof StringBuilder) {
        ((StringBuilder) dst).append(line.toString()).append('\n');
      }
    }
  }

  /**
   * Freezes <code>this</code> {@code ConfigSection}, thereby denying access to
   * internal non-immutable objects like {@linkplain #entries entry list} and
   * {@linkplain #keyValuePairs key/value pair map}.
   */
  void seal() {
    // Both fields become read-only views. Later calls that add to or clear them then fail with
    // UnsupportedOperationException.
    entries = Collections.unmodifiableList(entries);
    keyValuePairs = Collections.unmodifiableSortedMap(keyValuePairs);
  }

  /**
   * Writes a configuration message to the configuration logger, prefixed by
   * the name of <code>this</code> section and attributed to the calling class
   * and method.
   * 
   * @param message
   * the configuration message to write to the log
   */
  private void logConfig(String message) {
    ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), false);
    TRexLogger.LOGGER.logp(LogEvent.CONFIG, caller.clazz, caller.methodName, '[' + name + "] - " + message);
  }

  // static methods

  /**
   * Verifies if <var>entry</var> is a key/value pair in the format
   * {@code <key>=<value>}.
   * 
   * @param entry
   * the entry to verify
   * 
   * @return <code>true</code> if the entry is a key/value pair as indicated,
   * <code>false</code> otherwise
   */
  public static boolean isKeyValuePair(String entry) {
    return parseKey(entry) != null;
  }

  /**
   * Returns the key from a <var>entry</var> that is of the format
   * {@code <key>=<value>}.
   * 
   * @param entry
   * the entry to parse for a key
   * 
   * @return a string denoting the key configured in <var>entry</var>; or
   * <code>null</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}
   * 
   * @see #parseValue(String)
   */
  public static String parseKey(String entry) {
    String result = null;
    int seppos = entry.indexOf(KEY_VALUE_SEPARATOR);
    // A leading '=' gives no key, so '=x' is not a pair. entry must not be null.
    if (seppos >= 1) {
      result = entry.substring(0, seppos).trim();
    }
    return result;
  }

  /**
   * Returns a string representation of the value from a <var>entry</var> that
   * is of the format {@code <key>=<value>}. <br>
   * <br>
   * Environment variables adressed by <code>$(<var>name</var>)</code> within
   * the value are <em>not</em> resolved by that string!
   * 
   * @param entry
   * the entry to parse for a value
   * 
   * @return a string denoting the value configured in <var>entry</var>; or
   * <code>null</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see StringUtil#resolveEnv(String)
   */
  public static String parseValue(String entry) {
    String result = null;
    int seppos = entry.indexOf(KEY_VALUE_SEPARATOR);
    if (seppos >= 1) {
      // Only the first '=' separates, so 'a=b=c' yields b=c. The value is trimmed and may be
      // empty.
      result = entry.substring(++seppos).trim();
    }
    return result;
  }

  /**
   * Returns a string representation of the value from a <var>entry</var> that
   * is of the format {@code <key>=<value>}. If <var>entry</var> does not
   * conform to the format {@code <key>=<value>}, <code>default_</code> is
   * returned. <br>
   * <br>
   * Environment variables adressed by <code>$(<var>name</var>)</code> within
   * the value are <em>not</em> resolved by that string!
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>}.
   * 
   * @return a string denoting the value configured in <var>entry</var>; or
   * <code>default_</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see StringUtil#resolveEnv(String)
   */
  public static String parseValue(String entry, String default_) {
    String result = ConfigSection.parseValue(entry);
    return (result != null) ? result : default_;
  }

  /**
   * Returns a boolean representation of the value from a <var>entry</var> that
   * is of the format {@code <key>=<value>}. If <var>entry</var> does not
   * conform to the format {@code <key>=<value>} or the parameter is no boolean
   * indicator, <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no boolean indicator.
   * 
   * @return a boolean denoting the value configured in <var>entry</var>; or
   * <code>default_</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static boolean parseValue(String entry, boolean default_) {
    String value = parseValue(entry, (String) null);
    if (value != null) {
      try {
        return StringUtil.parseBoolean(value);
      } catch (IllegalArgumentException iax) {
        return default_;
      }
    } else {
      return default_;
    }
  }

  /**
   * Returns an integer representation of the value from a <var>entry</var> that
   * is of the format {@code <key>=<value>}. If <var>entry</var> does not
   * conform to the format {@code <key>=<value>} or the parameter is no valid
   * value, <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no integer indicator.
   * 
   * @return an integer denoting the value configured in <var>entry</var>; or
   * <code>default_</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static int parseValue(String entry, int default_) {
    int result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      try {
        result = StringUtil.parseInt(value);
      } catch (NumberFormatException nfx) {}
    }
    return result;
  }

  /**
   * Returns an enumeration representation of the value from a <var>entry</var>
   * that is of the format {@code <key>=<value>}. The type of the
   * <var>default_</var> defines the enumeration from which the result may come.
   * If <var>entry</var> has no value or the value is no valid enumeration
   * constant, <var>default_</var> is returned instead.
   *
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no enumeration indicator.
   * 
   * @return an enum denoting the value configured in <var>entry</var>; or
   * <code>default_</code> if <var>entry</var> does not conform to the format
   * {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static <E extends Enum<E>> E parseValue(String entry, E default_) {
    String value = parseValue(entry, (String) null);
    E result;
    try {
      // Without a value, valueOf gets null and throws NullPointerException, which also yields
      // default_.
      result = Enum.valueOf(default_.getDeclaringClass(), value);
    } catch (NullPointerException npx) {
      result = default_;
    } catch (IllegalArgumentException iax) {
      result = default_;
    }
    return result;
  }

  /**
   * Returns a boolean array representation of the value from a
   * <var>entry</var> that is of the format {@code <key>=<value>}. If
   * <var>entry</var> does not conform to the format {@code <key>=<value>} or
   * the parameter is no valid value, <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no valid indicator.
   * @param separators
   * optional separators that divide list values
   * 
   * @return a boolean array representing the value configured in
   * <var>entry</var>; or <code>default_</code> if <var>entry</var> does not
   * conform to the format {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static boolean[] parseValue(String entry, boolean[] default_, char... separators) {
    boolean[] result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      try {
        result = StringUtil.parseBooleanArray(value, separators);
      } catch (IllegalArgumentException iax) {}
    }
    return result;
  }

  /**
   * Returns a byte array representation of the value from a <var>entry</var>
   * that is of the format {@code <key>=<value>}. If <var>entry</var> does not
   * conform to the format {@code <key>=<value>} or the parameter is no valid
   * value, <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no valid indicator.
   * @param separators
   * optional separators that divide list values
   * 
   * @return a byte array representing the value configured in <var>entry</var>;
   * or <code>default_</code> if <var>entry</var> does not conform to the
   * format {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static byte[] parseValue(String entry, byte[] default_, char... separators) {
    byte[] result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      try {
        result = StringUtil.parseByteArray(value, separators);
      } catch (NumberFormatException nfx) {}
    }
    return result;
  }

  /**
   * Returns an integer array representation of the value from a
   * <var>entry</var> that is of the format {@code <key>=<value>}. If
   * <var>entry</var> does not conform to the format {@code <key>=<value>} or
   * the parameter is no valid value, <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>} or {@code <value>} is no valid indicator.
   * @param separators
   * optional separators that divide list values
   * 
   * @return an integer array representing the value configured in
   * <var>entry</var>; or <code>default_</code> if <var>entry</var> does not
   * conform to the format {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static int[] parseValue(String entry, int[] default_, char... separators) {
    int[] result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      try {
        result = StringUtil.parseIntArray(value, separators);
      } catch (NumberFormatException nfx) {}
    }
    return result;
  }

  /**
   * Returns a string array representation of the value from an
   * <var>entry</var> that is of the format {@code <key>=<value>}. If
   * <var>entry</var> does not conform to the format {@code <key>=<value>},
   * <code>default_</code> is returned.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>}
   * @param separators
   * optional separators that divide list values
   * 
   * @return a string array representing the value configured in
   * <var>entry</var>; or <code>default_</code> if <var>entry</var> does
   * not conform to the format {@code <key>=<value>}.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  public static String[] parseValue(String entry, String[] default_, char... separators) {
    String[] result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      result = StringUtil.splitMultiValues(value, false, separators);
    }
    return result;
  }

  /**
   * Returns an enumeration array representation of the value from an
   * <var>entry</var> that is of the format {@code <key>=<value>}. The
   * component type of the <var>default_</var> defines the enumeration from
   * which the result may come. If <var>entry</var> has no value or any of its
   * values is no valid enumeration constant, <var>default_</var> is returned
   * instead.
   * 
   * @param entry
   * the entry to parse for a value
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>}.
   * @param separators
   * optional separators that divide list values
   * 
   * @return an enum array representing the value configured in <var>entry</var>
   * (case-sensitive) or <code>default_</code> if the entry does not conform
   * to the format {@code <key>=<value>} or if any value is no enumeration
   * constant.
   * 
   * @see #parseKey(String)
   * @see #parseValue(String, String)
   */
  @SuppressWarnings("unchecked")
  public static <E extends Enum<E>> E[] parseValue(String entry, E[] default_, char... separators) {
    E[] result = default_;
    String value = parseValue(entry, (String) null);
    if (value != null) {
      String[] values = StringUtil.splitMultiValues(value, false, separators);
      Class<E> enumType = (Class<E>) default_.getClass().getComponentType();
      result = (E[]) Array.newInstance(enumType, values.length);
      try {
        for (int i = 0; i < values.length; i++) {
          result[i] = enumType.cast(Enum.valueOf(enumType, values[i]));
        }
      } catch (NullPointerException npx) {
        result = default_;
      } catch (IllegalArgumentException iax) {
        result = default_;
      }
    }
    return result;
  }

  /**
   * Returns a class configuration object for a valid subclass with the
   * path to that class object pulled from the listed configuration entry
   * <var>entry</var> and the valid subclass conforming to the requested class
   * type <var>type</var>, which must be, according to
   * {@link Class#asSubclass(Class)}, a subclass of the given class object
   * <var>type</var> as well as of all given <var>types</var>. Otherwise, the
   * supplied <var>default_</var> class object is returned.
   * 
   * @param <T>
   * the type whose subclass is to be pulled as value
   * @param section
   * the configuration section whose {@linkplain ConfigSection#getClassLoader()
   * class loader} is used to load the class
   * @param entry
   * the entry from which to pull the class name
   * @param default_
   * the class object to return if the <var>entry</var> is not of the form
   * {@code <key>=<value>} or if the value does not represent a subclass of
   * <var>type</var>
   * @param type
   * the super class type that the class to be loaded must implement
   * @param types
   * additional super classes that the class to be loaded must implement
   * 
   * @return the class as provided for the <var>entry</var>; or
   * <var>default_</var> if no value is present, if the value does not denote a
   * loadable subclass of <var>type</var>, or if it is no subclass of any of the
   * <var>types</var>
   */
  public static <T> Class<? extends T> parseValue(ConfigSection section, String entry, Class<? extends T> default_,
          Class<T> type, Class<?>... types) {
    return parseEntry(section, parseValue(entry, (String) null), default_, type, types);
  }

  /**
   * Returns the file pulled from the value of the supplied <var>entry</var> of
   * the format {@code <key>=<value>}, after resolving environment variables
   * within the value. If <var>entry</var> has no value, <var>default_</var> is
   * returned.
   * 
   * @param entry
   * the entry to parse for a file expression
   * @param default_
   * the value to return if <var>entry</var> is not of the form
   * {@code <key>=<value>}.
   * 
   * @return the file pulled from the <var>entry</var>; or <var>default_</var>
   * if <var>entry</var> has no value
   * 
   * @throws NullPointerException
   * if the <var>entry</var> parameter is <code>null</code>
   * 
   * @see #parseEntry(String, File)
   */
  public static File parseValue(String entry, File default_) {
    return parseEntry(parseValue(entry, (String) null), default_);
  }

  /**
   * Returns a class configuration object for the class named by
   * <var>entry</var>, which must be {@linkplain Class#asSubclass(Class)
   * castable} to the given class object <var>type</var> as well as to all given
   * classes within <var>types</var>. Otherwise, the supplied <var>default_</var>
   * class object is returned.
   * 
   * @param <T>
   * the type whose subclass is to be pulled as value
   * @param section
   * the configuration section whose {@linkplain ConfigSection#getClassLoader()
   * class loader} is used to load the class
   * @param entry
   * the class name
   * @param default_
   * the class object to return if <var>entry</var> is <code>null</code> or
   * does not represent a subclass of <var>type</var>
   * @param type
   * the class whose subclass is to be loaded, characterizing the {@code Class}
   * object of the super class
   * @param types
   * the classes which the class to be loaded must implement
   * 
   * @return the class named by <var>entry</var> or <code>default_</code> if
   * <var>entry</var> is <code>null</code>, if it does not denote a loadable
   * subclass of <var>type</var>, or if it is no subclass of any of the
   * <var>types</var>
   */
  public static <T> Class<? extends T> parseEntry(ConfigSection section, String entry, Class<? extends T> default_,
          Class<T> type, Class<?>... types) {
    Class<? extends T> result = default_;
    if (entry != null) {
      try {
        // Passing true to forName runs the static initializer of the class. A class that is not
        // found or is no subclass of type leaves default_ in place; errors during linking or
        // initialization are not caught.
        result = Class.forName(entry, true, section.getClassLoader()).asSubclass(type);
      } catch (ClassNotFoundException cnfx) {} catch (ClassCastException ccx) {}
    }
    if (types != null) {
      try {
        for (Class<?> t : types) {
          result.asSubclass(t);
        }
      } catch (ClassCastException ccx) {
        // When the chosen class fails one of types, default_ is checked against all of them and
        // must pass each one. A ClassCastException from this loop leaves the method.
        for (Class<?> tt : types) {
          default_.asSubclass(tt);
        }
        result = default_;
      }
    }
    return result;
  }

  /**
   * Returns the file denoted by <var>entry</var>, after replacing any
   * environment variables with their values.
   * 
   * @param entry
   * the file expression
   * @param default_
   * the value to return if <var>entry</var> is <code>null</code>
   * 
   * @return the file denoted by <var>entry</var>; or <var>default_</var>
   * if <var>entry</var> is <code>null</code>
   * 
   * @see #parseValue(String, File)
   */
  public static File parseEntry(String entry, File default_) {
    File result = default_;
    if (entry != null) {
      // Unlike getValue(String, File), a relative path here is not resolved against any
      // configuration file.
      result = new File(StringUtil.resolveEnv(entry));
    }
    return result;
  }

  /**
   * Returns the currently set semicolon-separated string of paths which is used
   * by <var>loader</var> to search classes and resources. The paths may denote
   * both directories and archive files.
   * 
   * @param loader
   * the class loader from which to get the class path
   * 
   * @return the File.pathSeparator-separated list of directories or archive files by
   * which <var>loader</var> is able to load classes
   * 
   * @see ConfigSection#getClassLoader()
   */
  static String getClassPath(ClassLoader loader) {
    StringBuilder result = new StringBuilder();
    if (loader instanceof InnerLoader) {
      InnerLoader inner = (InnerLoader) loader;
      // Each path is followed by File.pathSeparator, the loader's own element first and then its
      // alternatives, as in '/lib/a.jar:/lib/b:' on Linux. Any loader other than an InnerLoader
      // gives an empty string.
      result.append(inner.file.getAbsolutePath()).append(File.pathSeparator);
      for (InnerLoader alternative : inner.alternativeLoaders) {
        result.append(alternative.file.getAbsolutePath()).append(File.pathSeparator);
      }
    }
    return result.toString();
  }

  /**
   * Denotes the supplied <var>filePath</var> relative to <var>baseDir</var> as
   * absolute path name, with substituted drives replaced by their targets.
   * 
   * @param baseDir
   * the directory to which relative path names are attached
   * @param filePath
   * the path to make absolute
   * 
   * @return the name of <var>filePath</var> as absolute path name
   */
  private static String makeAbsolute(File baseDir, String filePath) {
    // Environment variables are resolved before anything else. An empty path skips both branches
    // below and is not made absolute.
    File path = new File(filePath = StringUtil.resolveEnv(filePath).trim());

    // subst drives mess up desired configuration. undo them
    if (path.isAbsolute()) {
      try {
        // The canonical form removes '.' and '..'. On IOException the merely absolute path is used
        // instead.
        path = path.getCanonicalFile();
      } catch (IOException iox) {
        path = path.getAbsoluteFile();
      }
    } else if (filePath.length() > 0) {
      path = new File(baseDir, filePath);
      try {
        path = path.getCanonicalFile();
      } catch (IOException iox) {
        path = path.getAbsoluteFile();
      }
    }
    Map<File, File> subst = getSubstitutedDrives();
    ArrayDeque<String> stack = new ArrayDeque<String>();
    File root;
    // Name elements are pushed from the leaf upward, so popping rebuilds them from the root down.
    // The loop ends at the element without a parent, which is the root.
    for (root = path; root.getParent() != null; root = root.getParentFile()) {
      stack.push(root.getName());
    }
    // While the root of the path is a substituted drive, the path is rebuilt under that drive's
    // target and its new root is checked again, so chains of substitutions are followed. With S:\
    // mapped to C:\work, S:\cfg\a.ini becomes C:\work\cfg\a.ini.
    while (subst.containsKey(root)) {
      path = subst.get(root);
      while (!stack.isEmpty()) {
        path = new File(path, stack.pop());
      }
      for (root = path; root.getParent() != null; root = root.getParentFile()) {
        stack.push(root.getName());
      }
    }
    return path.getPath();
  }

  /**
   * Returns a map that maps Windows subst drive names to their target paths,
   * as listed by the <code>subst</code> command. The map is determined once.
   * 
   * @return the map of substituted drives to their file path indicators. May be
   * empty
   */
  private synchronized static Map<File, File> getSubstitutedDrives() {
    if (substitutedDrives == null) {
      Map<File, File> subst = new HashMap<File, File>();
      BufferedReader reader = null;
      try {
        // The subst command lists one mapping per line in the form 'S:\: => C:\target'. Lines
        // without that separator are ignored.
        reader = new BufferedReader(new StringReader(Executor.execute("subst", "")));
        String line;
        String[] drivePath;
        while ((line = reader.readLine()) != null) {
          if ((line = line.trim()).length() > 0) {
            if ((drivePath = line.split(": => ", 2)).length == 2) {
              subst.put(new File(drivePath[0].trim()), new File(drivePath[1].trim()));
            }
          }
        }
      } catch (IOException iox) {
        // do not process substituted drives...
      } finally {
        // The map is set in finally, so a failing subst call leaves it empty and the command is
        // not run again.
        substitutedDrives = Collections.unmodifiableMap(subst);
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException iox) {}
        }
      }
    }
    return substitutedDrives;
  }

  /**
   * A configuration entry maps a directive to the file and line the directive
   * was loaded from.
   */
  final static class Entry {

    String value;
    File file;
    int lineNumber;

    Entry(String v, File f, int lnr) {
      value = v;
      file = f;
      lineNumber = lnr;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality and hash code use only the text, so the same directive read from different files
      // or lines compares equal.
      return (obj instanceof Entry) && value.equals(((Entry) obj).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode() ^ 0x44BF5CF9;
    }
  }

  /**
   * A class loader which combines several inner class loaders, one per class
   * path element, to load configuration specific classes.
   */
  final static class OuterLoader extends ClassLoader {

    private InnerLoader[] innerLoaders = new InnerLoader[0];

    OuterLoader(String classpath) {
      // The system class loader is the parent, so standard delegation finds its classes before any
      // configured path element.
      super(ClassLoader.getSystemClassLoader());
      extendClassPath(classpath);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findClass(java.lang.String)
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      Class<?> result = null;
      for (InnerLoader loader : innerLoaders) {
        try {
          // Inner loaders are asked in class path order, and the first one that yields the class
          // wins.
          if ((result = loader.loadClass(name)) != null) {
            break;
          }
        } catch (ClassNotFoundException cnfx) {}
      }
      if (result == null) {
        throw new ClassNotFoundException(name);
      }
      return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findResource(java.lang.String)
     */
    @Override
    protected URL findResource(String name) {
      URL result = null;
      for (InnerLoader loader : innerLoaders) {
        if ((result = loader.findResource(name)) != null) {
          break;
        }
      }
      return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findResources(java.lang.String)
     */
    @Override
    protected Enumeration<URL> findResources(String name) {
      // There is at most one URL per inner loader, in class path order. The enumeration hands them
      // out by removing them from the list.
      final ArrayList<URL> resources = new ArrayList<URL>();
      URL url;
      for (InnerLoader loader : innerLoaders) {
        if ((url = loader.findResource(name)) != null) {
          resources.add(url);
        }
      }
      return new Enumeration<URL>() {

        private ArrayList<URL> urls = resources;

        @Override
        public boolean hasMoreElements() {
          return !urls.isEmpty();
        }

        @Override
        public URL nextElement() {
          if (!urls.isEmpty()) {
            return urls.remove(0);
          } else {
            throw new NoSuchElementException();
          }
        }
      };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findLibrary(java.lang.String)
     */
    @Override
    protected String findLibrary(String libname) {
      String result = null;
      for (InnerLoader loader : innerLoaders) {
        if ((result = loader.findLibrary(libname)) != null) {
          break;
        }
      }
      return result;
    }

    /**
     * Extends the list of configured class loaders by <var>classpath</var>.
     * 
     * @param classpath
     * a semicolon-separated list of paths to append to the set of loadable
     * class path elements
     */
    void extendClassPath(String classpath) {
      synchronized (innerLoaderCache) {
        // The list starts from the current loaders, so earlier elements keep their place ahead of
        // the new ones.
        ArrayList<InnerLoader> elements = new ArrayList<InnerLoader>(Arrays.asList(innerLoaders));
        if (classpath != null) {
          SoftReference<InnerLoader> ref;
          InnerLoader innerLoader;
          for (final String element : classpath.split(";")) {
            final File elementFile = new File(element);
            // Inner loaders are shared by all sections through the static cache keyed by File. One
            // whose soft reference was cleared is built anew and cached again, and each loader is
            // added to this path only once.
            if ((ref = innerLoaderCache.get(elementFile)) == null || (innerLoader = ref.get()) == null) {
              innerLoader = AccessController.doPrivileged(new PrivilegedAction<InnerLoader>() {

                @Override
                public InnerLoader run() {
                  return new InnerLoader(elementFile);
                }
              });
              innerLoaderCache.put(elementFile, new SoftReference<InnerLoader>(innerLoader, innerLoaderQueue));
            }
            if (!elements.contains(innerLoader)) {
              elements.add(innerLoader);
            }
          }
        }
        // The array is replaced, not changed in place. Afterwards every inner loader knows all the
        // others as alternatives, so a class in one element can reach classes in another through
        // its own loader.
        innerLoaders = elements.toArray(new InnerLoader[elements.size()]);
        for (InnerLoader loader : innerLoaders) {
          loader.addAlternativeLoaders(innerLoaders);
        }
      }
    }
  }

  /**
   * A class loader which is able to load configuration specific classes from
   * a directory or a ZIP/JAR archive. The inner loader returns resources
   * from that directory or archive depending on the supplied <var>path</var>
   * file.
   */
  final static class InnerLoader extends ClassLoader {

    // members
    File file;
    ArrayList<InnerLoader> alternativeLoaders;
    private boolean searchingAlternatives;
    private String lastNotFound;

    // constructor and methods

    /**
     * Constructs a new inner class loader that is able to load classes from
     * <var>path</var>. The path may either be a directory or a ZIP/JAR archive.
     * 
     * @param path
     * the directory or archive file from which classes can be loaded
     * 
     * @throws NullPointerException
     * if the <var>path</var> is <code>null</code>
     */
    InnerLoader(File path) {
      // As parent, the system class loader is asked first, so classes it can load are never
      // defined here.
      super(ClassLoader.getSystemClassLoader());
      if (path == null) {
        throw new NullPointerException();
      }
      file = path;
      alternativeLoaders = new ArrayList<InnerLoader>();
      searchingAlternatives = false;
      lastNotFound = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ClassLoader#findClass(java.lang.String)
     */
    @Override
    @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing streams")
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] result = null;
      // All loader state, lastNotFound and searchingAlternatives included, is guarded by the one
      // shared innerLoaderCache lock, which loaders of every section take. The nested loadClass
      // calls on alternatives re-enter it on the same thread.
      synchronized (innerLoaderCache) {
        // Loaders list each other as alternatives, so a search started here can come back through
        // another loader's alternative search for the same name. lastNotFound marks the name being
        // searched elsewhere, and that re-entrant call fails at once instead of recursing without
        // end.
        if (name.equals(lastNotFound)) {
          // already being searched in the alternative loaders
          throw new ClassNotFoundException(name);
        } else {
          lastNotFound = null;
        }
        if (file.isDirectory()) {
          result = findClassInDirectory(file, name);
        } else if (file.isFile()) {
          result = findClassInJARarchive(file, name);
        }

        // not found on the path: look for a generated wrapper class file
        if (result == null && name.substring(name.lastIndexOf('.') + 1).startsWith(WRAPPER_PREFIX)) {
          // A class whose simple name starts with WRAPPER_PREFIX, such as a.b.<prefix>X, is looked
          // for as WRAPPER_CLASS_DIR/a/b/<prefix>X plus WRAPPER_CLASS_EXT. This happens only when
          // the path element itself gave no class.
          File wrapfile = WRAPPER_CLASS_DIR;
          for (String part : name.split("\\.")) {
            wrapfile = new File(wrapfile, part);
          }
          if ((wrapfile = new File(wrapfile.getParentFile(), wrapfile.getName() + WRAPPER_CLASS_EXT)).isFile()) {
            byte[] buffer = new byte[1 << 16];
            int len;
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            try {
              fis = new FileInputStream(wrapfile);
              baos = new ByteArrayOutputStream((int) wrapfile.length());
              while ((len = fis.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
              }
              // skip the header in front of the class bytes
              result = baos.toByteArray();
              // A file of at most one byte yields no class. Otherwise its first two bytes decide
              // how much leading data is skipped before the class bytes.
              result = (result.length > 1) ? Arrays.copyOfRange(result, 2 + (((result[0] & 0xFF) << 8)
                      | (result[1] & 0xFF)), result.length) : null;
            } catch (IOException iox) {
            } finally {
              if (baos != null) {
                try {
                  baos.close();
                } catch (IOException iox) {}
              }
              if (fis != null) {
                try {
                  fis.close();
                } catch (IOException iox) {}
              }
            }
          }
        }
        if (result != null) {
          return defineClass(name, result, 0, result.length);
        }

        // let other loaders take a look
        if (!searchingAlternatives) {
          // searchingAlternatives stops this loader from starting a second alternative search
          // while its first one is still running. A class found elsewhere is returned as it is, so
          // it belongs to the loader that defined it.
          Class<?> toFind = null;
          searchingAlternatives = true;
          lastNotFound = name;
          for (ClassLoader loader : alternativeLoaders) {
            try {
              // loadClass is used rather than findClass, so the alternative first consults the
              // system class loader and the classes it has already loaded.
              if ((toFind = loader.loadClass(name)) != null) {
                break;
              }
            } catch (ClassNotFoundException cnfx) {}
          }
          // The flag is reset whether or not a class was found, but lastNotFound stays set on
          // failure. A repeated request for that same name from this loader then fails at once,
          // until a different name is requested.
          searchingAlternatives = false;
          if (toFind != null) {
            lastNotFound = null;
            return toFind;
          }
        }
      }
      throw new ClassNotFoundException(name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findResource(java.lang.String)
     */
    @Override
    public URL findResource(String name) {
      URL result = null;
      if (file.isDirectory()) {
        File resource = new File(file, name);
        if (resource.isFile()) {
          try {
            result = resource.getAbsoluteFile().toURI().toURL();
          } catch (MalformedURLException mux) {}
        }
      } else if (file.isFile()) {
        JarFile jar = null;
        try {
          // The archive is opened and closed again on each lookup, and a read failure counts as
          // not found.
          jar = new JarFile(file);
          if (jar.getEntry(name) != null) {
            result = new URL("jar:" + file.getAbsoluteFile().toURI().toURL().toString() + "!/" + name);
          }
        } catch (IOException iox) {
        } finally {
          if (jar != null) {
            try {
              jar.close();
            } catch (IOException iiox) {}
          }
        }
      }
      return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findResources(java.lang.String)
     */
    @Override
    protected Enumeration<URL> findResources(final String name) {
      return new Enumeration<URL>() {

        // This loader has a single element, so it offers at most one URL.
        private URL url = findResource(name);

        @Override
        public boolean hasMoreElements() {
          return url != null;
        }

        @Override
        public URL nextElement() {
          if (url != null) {
            try {
              return url;
            } finally {
              url = null;
            }
          } else {
            throw new NoSuchElementException();
          }
        }
      };
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.lang.ClassLoader#findLibrary(java.lang.String)
     */
    @Override
    protected String findLibrary(final String libname) {
      String result = null;
      // Native libraries are searched in the directory that contains the class path element, not
      // inside it. Exactly one regular file whose name starts with libname, ignoring case, is
      // accepted, and none gives null. Several matches, such as foo.dll and FooBar.so for foo,
      // throw IllegalStateException.
      File[] libs = file.getParentFile().listFiles(new FileFilter() {

        private String prefix = libname.toLowerCase();

        @Override
        public boolean accept(File pathname) {
          return pathname.isFile() && pathname.getName().toLowerCase().startsWith(prefix);
        }
      });
      if (libs.length == 1) {
        result = libs[0].getAbsolutePath();
      } else if (libs.length > 1) {
        throw new IllegalStateException("found more than one file " +
                "beginning with library name \"" + libname + '"');
      }
      return result;
    }

    /**
     * Adds the given loaders, except <code>this</code> one, as alternatives
     * which are searched for classes not found by <code>this</code> loader.
     */
    void addAlternativeLoaders(InnerLoader[] innerLoaders) {
      synchronized (innerLoaderCache) {
        for (InnerLoader loader : innerLoaders) {
          // A loader never lists itself, and each alternative is added once, so repeated
          // extensions do not add duplicates.
          if (loader != this && !alternativeLoaders.contains(loader) && loader != null) {
            alternativeLoaders.add(loader);
          }
        }
      }
    }

    /**
     * Returns the compiled byte code of class <var>name</var> from directory
     * <var>dir</var>, if it exists.<br>
     * <br>
     * If the named class is found in <var>dir</var>, a package for the class
     * is defined if it is not already defined. The package will be defined
     * without specification information (e. g. implementation manifest, sealed,
     * etc.).
     * 
     * @param dir
     * the path to the root directory in which <var>name</var> may be
     * located. <var>dir</var> denotes the base path for packaged classes;
     * sub directories thereof are considered to be subdirectories for
     * packages. The fully qualified classname <var>name</var> points down into
     * that directory hierarchy towards the class file
     * 
     * @param name
     * the full class name in the form {@code <package>.<classname>}
     * 
     * @return the compiled byte code of <var>name</var> if <var>dir</var>
     * contains the class file; or <code>null</code> if a class file for
     * <var>name</var> cannot be read from <var>dir</var>
     * 
     * @see #findClassInJARarchive(File, String)
     */
    private byte[] findClassInDirectory(File dir, String name) {
      byte[] result = null;
      File classFile = dir;
      // a.b.C maps to dir/a/b/C.class.
      for (String part : name.split("\\.")) {
        classFile = new File(classFile, part);
      }
      classFile = new File(classFile.getParentFile(), classFile.getName() + ".class");
      if (classFile.isFile()) {
        result = new byte[(int) classFile.length()];
        FileInputStream fis = null;
        int off = 0, len;
        try {
          fis = new FileInputStream(classFile);
          // A read with no room left returns 0, which ends the loop once the array is full. A read
          // error discards the bytes.
          while ((len = fis.read(result, off, result.length - off)) > 0) {
            off += len;
          }
        } catch (IOException iox) {
          result = null;
        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (IOException iox) {}
          }
        }
      }
      int off;
      String pkgName;
      // The package is defined only after the class bytes were read, once per package name and
      // without manifest data. A class without a package defines none.
      if (result != null && (off = name.lastIndexOf('.')) >= 0 &&
              (getPackage(pkgName = name.substring(0, off)) == null)) {
        definePackage(pkgName, null, null, null, null, null, null, null);
      }
      return result;
    }

    /**
     * Returns the compiled byte code of class <var>name</var> from ZIP/JAR
     * archive <var>jarFile</var>, if it exists.<br>
     * <br>
     * If the named class is found in <var>jarFile</var>, a package for the
     * class is defined if it is not already defined. The package is defined
     * with the specification and implementation attributes of the archive's
     * manifest, if present.
     * 
     * @param jarFile
     * the archive in which <var>name</var> may be located
     * 
     * @param name
     * the full class name in the form {@code <package>.<classname>}
     * 
     * @return the compiled byte code of <var>name</var> if <var>jarFile</var>
     * contains the class file; or <code>null</code> if a class file for
     * <var>name</var> cannot be read from <var>jarFile</var>
     * 
     * @see #findClassInDirectory(File, String)
     */
    @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing stream/archive")
    private byte[] findClassInJARarchive(File jarFile, String name) {
      byte[] result = null;
      JarFile jar = null;
      InputStream is = null;
      try {
        jar = new JarFile(jarFile);
        // Archive entries always use '/', so a.b.C is looked up as a/b/C.class.
        ZipEntry entry = jar.getEntry(name.replace('.', '/') + ".class");
        if (entry != null) {
          int off = 0, len = 0;
          is = jar.getInputStream(entry);
          result = new byte[1 << 16];
          // The entry size is not used. Reading goes into a 64 KiB buffer, which grows by 64 KiB
          // each time it fills, until read returns -1; the array is then cut to the bytes read. A
          // 100 000-byte class fills 65 536 bytes, grows to 131 072, reads the remaining 34 464
          // and is trimmed to 100 000.
          while (len >= 0) {
            // always read as much as possible
            while ((len = is.read(result, off, result.length - off)) > 0) {
              off += len;
            }
            if (len == 0) {
              result = Arrays.copyOf(result, result.length + (1 << 16));
            }
          }
          result = Arrays.copyOf(result, off);
          int off2;
          String pkgName;
          if ((off2 = name.lastIndexOf('.')) >= 0 &&
                  (getPackage(pkgName = name.substring(0, off2)) == null)) {
            // A package from an archive takes the six specification and implementation attributes
            // of the main manifest section. Without a manifest they stay null.
            Manifest mf = jar.getManifest();
            String specTitle = null, specVersion = null, specVendor = null, implTitle =
                    null, implVersion = null, implVendor = null;
            Attributes attrs;
            if (mf != null && (attrs = mf.getMainAttributes()) != null) {
              specTitle = attrs.getValue(Attributes.Name.SPECIFICATION_TITLE);
              specVersion = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);
              specVendor = attrs.getValue(Attributes.Name.SPECIFICATION_VENDOR);
              implTitle = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
              implVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
              implVendor = attrs.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
            definePackage(pkgName, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, null);
          }
        }
      } catch (IOException iox) {
        result = null;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException iox) {}
        }
        if (jar != null) {
          try {
            jar.close();
          } catch (IOException iox) {}
        }
      }
      return result;
    }
  }

  /**
   * An element which is part of a {@linkplain ConfigSection#asTree() hierarchical
   * representation of a configuration section}.<br>
   * Each {@code TreeNode} has a value and a set of optional child elements.
   */
  public static interface TreeNode extends Iterable<TreeNode> {

    /**
     * Returns the current value of <code>this</code> {@code TreeNode}.
     * 
     * @return the text value that defines this node
     */
    String getValue();

    /**
     * Indicates if <code>this</code> {@code TreeNode} is a leaf, i. e. it has no
     * items.
     * 
     * @return <code>true</code> if <code>this</code> {@code TreeNode} is empty;
     * <code>false</code> otherwise
     */
    boolean isLeaf();

    /**
     * Returns an iterator over all items of <code>this</code> {@code TreeNode}.
     * 
     * @return an iterator over all items of <code>this</code> {@code TreeNode}
     */
    @Override
    public Iterator<TreeNode> iterator();

    /**
     * Returns the number of items within <code>this</code> {@code TreeNode}.
     * 
     * @return the number of items within <code>this</code> {@code TreeNode}
     */
    public int size();

    /**
     * Finds some <var>node</var> recursively in <code>this</code>
     * {@code TreeNode}.
     * 
     * @param node
     * the value of the node to find (case-sensitive)
     * 
     * @return <code>true</code> if there is a node with the same value as
     * <var>node</var> within <code>this</code> {@code TreeNode}; <code>false</code>
     * otherwise
     */
    public boolean contains(String node);
  }
}
