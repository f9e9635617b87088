package com.melnerio.offcard.trex.core;

/**
 * Implementation of the acceptance logic of the {@link Disabled} flag.
 *
 * Marks any element that bears the flag so that it does not appear in the
 * set of accepted elements.
 *
 * Does not generate any side effects on its own.
 */
class DisabledAcceptor implements TestAcceptor<Disabled> {

    public DisabledAcceptor() {
    }

    @Override
    public void init() { /* nothing */ }

    @Override
    public boolean accept(TestElement elem, Disabled disabled) {
        // Always rejects: bearing the flag alone excludes the element, whatever the flag's
        // content.
        return false;
    }

}
