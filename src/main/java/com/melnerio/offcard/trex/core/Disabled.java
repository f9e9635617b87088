package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Disables a test element: it is not executed (see {@link DisabledAcceptor}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Acceptor(DisabledAcceptor.class)
public @interface Disabled
{
}
