package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The {@link SyncLog} can be used for analysing possible deadlocks by execution order with different level
 * synchronizations. The <code>SyncLog</code> is thread safe and cannot be instantiated.<br>
 * For each executed thread will be created a separate log file named {@code SyncLogXXX.txt} (where <i>XXX</i> is a
 * number beginning with {@code 001}) inside the folder "-SyncLog-" next to the wrapper classes. Lock sequences from
 * the same thread will only be written once.<br>
 * For adding thread synchronisations, you can use the following lines:
 *
 * <pre>
 * {@code SyncLog.lock(this);
 * ...
 * SyncLog.unlock(this);}
 * </pre>
 *
 */
@SuppressFBWarnings(
    value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
    justification = "file deletion & failed directroy creation is only a problem of file creation later fails too (which causes an error)")
public final class SyncLog {

  /**
   * Throwing here also stops instantiation through reflection; all state is static.
   */
  private SyncLog() {
    throw new UnsupportedOperationException();
  }

  /**
   * directory containing the log files;
   */
  private static final File logDir = new File(
                                              (File) Reflector.getField(
                                                                        Reflector
                                                                                 .getAccessibleField(
                                                                                                     LogWrapper.class,
                                                                                                     "WRAPPER_CLASS_DIR"),
                                                                        null),
                                              "-SyncLog-");
  static {

    // Files from an earlier run are deleted so the numbering restarts at 001 without mixing old
    // logs in; subdirectories are left alone.
    if (!logDir.exists()) {
      logDir.mkdirs();
    }
    else {
      for (File file : logDir.listFiles()) {
        if (file.isFile()) {
          file.delete();
        }
      }
    }
    // The hook runs only at shutdown, so the static fields declared below are set by then. Nulling
    // the maps makes any later lock or unlock call fail with a RuntimeException, which those
    // methods swallow, so nothing is written to the closed writers.
    Runtime.getRuntime().addShutdownHook(new Thread() {

      @Override
      public final void run() {
        synchronized (SyncLog.class) {
          lockChains = null;
          lockSequences = null;
          for (PrintWriter pw : logFiles.values()) {
            pw.close();
          }
        }
      }
    });
  }

  /**
   * number of the current thread for appending to the filename for this thread number
   */
  private static int threadNumber = 0;

  /**
   * stores for all logged threads the logfiles
   */
  private static final HashMap<String, PrintWriter> logFiles = new HashMap<String, PrintWriter>();

  /**
   * stores for each logged thread the current chain of synchronized locks
   */
  private static HashMap<String, ArrayDeque<String>> lockChains = new HashMap<String, ArrayDeque<String>>();

  /**
   * stores for each logged thread all already written lock sequences (via <code>lock</code>)
   */
  private static HashMap<String, HashSet<String>> lockSequences = new HashMap<String, HashSet<String>>();

  /**
   * appends the <code>lockObject</code> to a chain of synchronized locks for this thread and stores the lock chain in
   * the logfile of this thread (only if this lock sequence to this lock is not already stored in the log)
   *
   * @param lockObject
   *          object that is being synchronized
   */
  @SuppressWarnings("resource")
  @SuppressFBWarnings(
      value = {"DE_MIGHT_IGNORE", "DM_DEFAULT_ENCODING"},
      justification = "do not bother users with nearly impossible exception; platform default character encoding is OK")
  public static final synchronized void lock(Object lockObject) {
    // Every RuntimeException is swallowed, including one from a null lockObject, so logging can
    // never change the behaviour of the synchronized code.
    try {
      // get the string to log as the currently locked object
      String lock = lockObject instanceof Class<?> ? ((Class<?>) lockObject).getSimpleName() + ".class"
                                                   : lockObject.getClass().getSimpleName() + '~'
                                                     + StringUtil.toHexString(System.identityHashCode(lockObject), 8);
      // get the current thread and it's name + id
      Thread thread = Thread.currentThread();
      // The name alone need not be unique, so the id and the identity hash are added to give
      // threads with the same name separate log files.
      String tname = thread.getName() + " (" + thread.getId() + '~'
                     + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';
      // PrintWriter for the thread's log file
      PrintWriter out = logFiles.get(tname);
      // thread's current lock chain
      ArrayDeque<String> chain = lockChains.get(tname);
      // thread's do not write two times the same synchronisation sequence to the log
      HashSet<String> sequences = lockSequences.get(tname);

      // create log entry if no log file exist for this thread
      if (out == null) {
        // create a new log file for this thread
        try {
          // The name gets at least three digits: 7 gives "SyncLog007.txt", 123 gives
          // "SyncLog123.txt", 1234 gives "SyncLog1234.txt".
          int fileNumber = ++threadNumber;
          // Chain and sequence set are created before the file is opened, so a failed open still
          // leaves something to push to. No writer is stored then, so the next call for this
          // thread retries with the next number and a fresh chain.
          lockChains.put(tname, chain = new ArrayDeque<String>());
          lockSequences.put(tname, sequences = new HashSet<String>());
          out = new PrintWriter(new File(logDir, "SyncLog" + fileNumber / 100 + fileNumber % 100 / 10 + fileNumber % 10
                                                 + ".txt"));
          out.println();
          out.println(tname);
          out.println();
          logFiles.put(tname, out);
        }
        catch (FileNotFoundException fnfx) {
        }
      }

      // add this locking to the lock chain
      chain.push(lock);
      // check if this sequence has not been logged before
      String sequence = chainToString(chain);
      // The sequence string also holds the call stack, so one lock chain reached from two
      // different call sites is written twice.
      if (sequences.add(sequence) && out != null) {
        // log this lock sequence
        out.println(sequence);
      }
      // Flushing on every call keeps the log complete if the program deadlocks or is killed.
      if (out != null) {
        out.flush();
      }
    }
    catch (RuntimeException rx) {
    }
  }

  /**
   * removes the <code>lockObject</code> from a chain of synchronized locks for this thread, if this lock is the last
   * lock of the lock chain; otherwise does nothing but logging this event
   *
   * @param lockObject
   *          object that was synchronized
   */
  public static final synchronized void unlock(Object lockObject) {
    try {
      // get the string to log as the currently locked object
      String lock = lockObject instanceof Class<?> ? ((Class<?>) lockObject).getSimpleName() + ".class"
                                                   : lockObject.getClass().getSimpleName() + '~'
                                                     + StringUtil.toHexString(System.identityHashCode(lockObject), 8);
      // get the current thread and it's name + id
      Thread thread = Thread.currentThread();
      String tname = thread.getName() + " (" + thread.getId() + '~'
                     + StringUtil.toHexString(System.identityHashCode(thread), 8) + ')';
      // thread's current lock chain
      ArrayDeque<String> chain = lockChains.get(tname);
      // remove this locking from the lock chain
      if (lock.equals(chain.peek())) {
        chain.pop();
      }
      else {
        // this unlock does not fit to the lock chain (e.g. sync(b){{sync(c){sync(d){s();}}}} where s is not
        // synchronized => d is leaved without leaving c),
        // remember unlocking in the log
        PrintWriter out = logFiles.get(tname);
        // The mismatch line shows the chain, then "  <-  " and the lock that was released out of
        // order.
        out.println(chainToString(chain) + "  <-  " + lock);
        out.flush();
      }
    }
    catch (RuntimeException rx) {
    }
  }

  /**
   * creates a string out of the given <code>chain</code> where each lock is delimited by a ->
   *
   * @param chain
   *          lock sequence
   * @return delimited lock sequence
   */
  private static final String chainToString(ArrayDeque<String> chain) {
    // push adds at the head, so the descending iterator yields the oldest lock first. An empty
    // chain makes next() throw NoSuchElementException, which the callers swallow.
    Iterator<String> it = chain.descendingIterator();
    String current = it.next();
    StringBuilder sb = new StringBuilder(current);
    // A re-entered lock is shown only at its first position: pushing A, B, A gives "A->B".
    HashSet<String> duplicates = new HashSet<String>();
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    duplicates.add(current);
    while (it.hasNext()) {
      if (duplicates.add(current = it.next())) {
        sb.append("->").append(current);
      }
    }
    // Frames 0 and 1 are this method and lock or unlock, so the trace starts at their caller.
    // Frames are written as "File.java:42(method)" with no separator, and "?" stands for missing
    // data.
    if (stackTrace != null && stackTrace.length > 2) {
      sb.append("        ");
      for (int i = 2; i < stackTrace.length; i++) {
        sb.append(stackTrace[i].getFileName() != null ? stackTrace[i].getFileName() : "?").append(':')
            .append(stackTrace[i].getLineNumber() > 0 ? stackTrace[i].getLineNumber() : "?").append('(')
            .append(stackTrace[i].getMethodName() != null ? stackTrace[i].getMethodName() : "?").append(')');
      }
    }
    return sb.toString();
  }

}
