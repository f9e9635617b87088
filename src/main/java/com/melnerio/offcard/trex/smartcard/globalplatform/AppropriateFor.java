package com.melnerio.offcard.trex.smartcard.globalplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * names the roles an install parameter token (an enum constant) may be used in; read by {@link InstallParameters}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AppropriateFor {
    /**
     * @return the roles the annotated token is appropriate for
     */
    InstallRole[] value();
}
