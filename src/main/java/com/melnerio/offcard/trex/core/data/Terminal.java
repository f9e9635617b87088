package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Closeable;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * Rahmen eines Terminals, über das Sessions erzeugt werden.
 *
 * @param <S> Typ der Session, die über dieses Terminal erzeugt wird
 * @param <C> Typ der Kommandos im abhängigen Typ {@code S}
 * @param <R> Typ der Antworten im abhängigen Typ {@code S}
 * @param <I> dritter Typparameter des abhängigen Typs {@code S}
 * @param <TS> Typ der optionalen <i>Terminal</i>-{@link Session}, die über
 *        dieses Terminal erzeugt wird
 * @param <TC> Typ der Kommandos in der optionalen <i>Terminal</i>-Session
 * @param <TR> Typ der Antworten in der optionalen Terminal-Session
 * @param <TI> dritter Typparameter der optionalen Terminal-Session
 */
public abstract class Terminal<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I, TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI>
                extends RestrictedCreation
                implements Closeable {
    /** Name des Konfigurations-Abschnitts aus dem Alias-Definitionen bezogen werden */
    private static final String ALIAS_SECTION_NAME = "Terminal/Aliases";

    /**
     * Null when the instance was requested without a "/Subtyp" part; toString then omits the
     * brackets.
     */
    private String subType;
    private boolean closed = false;

    static {
        // nur über Fabrikmethode instanziierbar, d.h. über getInstance()
        RestrictedCreation.setCreatingFactoryMethod(Terminal.class,
                                                    Terminal.class.getSimpleName() + ".getInstance()");
    }

    /**
     * Konstruktor für Unterklassen.
     *
     * @param subtype Ausprägung des Terminaltyps
     */
    protected Terminal(String subtype) {
        this.subType = subtype;
    }

    /**
     * Liefert die Ausprägung des Terminaltyps.
     *
     * @return Subtyp dieses Terminals oder {@code null}, wenn keine
     * Subtyp-Spezifizierung vorgenommen wurde
     */
    @NotLogged
    public String getSubType() {
        return this.subType;
    }

    /**
     * Liefert eine Versionsbezeichnung dieses Terminals.
     *
     * @return Version des Terminals
     */
    public abstract String getTerminalVersion();

    /**
     * Markiert dieses Terminal als geschlossen.
     *
     * @throws Exception falls das Terminal nicht geschlossen werden kann
     */
    @Override
    public void close() throws Exception {
        // This only sets the flag read by isClosed. An override that does not call this method
        // leaves isClosed returning false.
        closed = true;
    }

    @Override
    @NotLogged
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Abstrakte Methode zur Erzeugung einer Session für dieses Terminal.
     *
     * @param testContext Kontext des ausführenden Tests
     * @return die Session für dieses Terminal
     */
    public abstract S createSession(TestContext testContext);

    /**
     * Optionale Methode zur Erzeugung einer Terminal-Session.
     * @param testContext Kontext des ausführenden Tests
     * @return die Terminal-Session, standardmäßig {@code null}
     */
    public TS createTerminalSession(TestContext testContext) {
        // Null means the terminal offers no terminal session, so callers must check the result
        // before using it.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb =
                        new StringBuilder(ClassUtil.getSimpleClassName(this.getClass()));
        // A terminal of class Foo with subtype "x" prints as "Foo[x]", and without a subtype just
        // "Foo".
        if (this.subType != null) {
            sb.append('[').append(this.subType).append(']');
        }
        return sb.toString();
    }

    /**
     * Liefert eine Instanz des angegebenen {@code type} dieser Klasse
     * (also auch Unterklassen).
     *
     * @param type Typ in der Form {@code Haupttyp[/Subtyp]}
     * @param clazz der vom Rückgabetyp zu kastende Klassentyp, {@code null}
     * impliziert die uneingeschränkte Superklasse {@code Terminal}
     *
     * @return Unterklasseninstanz
     */
    public static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T getInstance(String type,
                                                                                   Class<T> clazz) {
        LogUtil.logInvoke(Terminal.class, "getInstance", type, clazz);
        try {
            T result = null;

            // The limit of 2 splits only at the first slash: "A/B/C" gives main type "A" and
            // subtype "B/C", and "A" gives subtype null. A null type fails here with a
            // NullPointerException, which is logged and rethrown below.
            String[] split = type.split("/", 2);
            String mainType = split[0];
            String subType = split.length > 1 ? split[1] : null;
            // A null clazz widens the factory lookup to any Terminal, and the result is then cast
            // unchecked.
            @SuppressWarnings({"rawtypes"}) Class<? extends Terminal> cl2 =
                            (clazz != null) ? clazz : Terminal.class;

            Terminal<?, ?, ?, ?, ?, ?, ?, ?> terminal =
                            Factory.getInstance(mainType, cl2, subType);

            if (clazz != null) {
                // Throws ClassCastException when the created instance is not of the requested
                // class.
                result = clazz.cast(terminal);
            } else {
                // This cast is unchecked, so a mismatch with the caller's T only shows up at the
                // caller's assignment.
                result = (T)terminal;
            }

            LogUtil.logInvocationResult(Terminal.class, "getInstance", result);
            return result;
        } catch (RuntimeException rx) {
            // Every unchecked failure is logged and rethrown unchanged, so the caller sees the
            // original exception.
            LogUtil.logInvocationCaught(Terminal.class, "getInstance", rx);
            throw rx;
        } catch (Error e) {
            LogUtil.logInvocationCaught(Terminal.class, "getInstance", e);
            throw e;
        }
    }

    /**
     * Liefert eine Instanz für den in der Konfiguration definierten Alias
     * (also auch Unterklassen).
     *
     * @param alias Alias aus dem Konfigurations-Abschnitt {@code Terminal/Aliases}
     * @param clazz der vom Rückgabetyp zu kastende Klassentyp, {@code null}
     * impliziert die uneingeschränkte Superklasse {@code Terminal}
     *
     * @return Unterklasseninstanz
     */
    public static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T getInstanceByAlias(String alias,
                                                                                          Class<T> clazz) {
        LogUtil.logInvoke(Terminal.class, "getInstanceByAlias", alias, clazz);
        try {
            // Resolved on each call against the configuration of the current test run. The value
            // has the same Haupttyp[/Subtyp] form that getInstance expects.
            String type =
                TRex.getCurrentTestRun().getConfiguration().getSection(ALIAS_SECTION_NAME)
                                .getValue(alias);
            // An undefined alias is only logged. The null type then makes getInstance throw a
            // NullPointerException, which both methods log.
            if (type == null) {
                LogUtil.logError("terminal alias '" + alias
                                                + "' not defined in configuration section [" +
                                                ALIAS_SECTION_NAME + ']');
            }
            T result = getInstance(type, clazz);
            LogUtil.logInvocationResult(Terminal.class, "getInstanceByAlias", result);
            return result;
        } catch (RuntimeException rx) {
            LogUtil.logInvocationCaught(Terminal.class, "getInstanceByAlias", rx);
            throw rx;
        } catch (Error e) {
            LogUtil.logInvocationCaught(Terminal.class, "getInstanceByAlias", e);
            throw e;
        }
    }
}
