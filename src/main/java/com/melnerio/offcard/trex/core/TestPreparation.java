package com.melnerio.offcard.trex.core;

/**
 * The base class to be extended by a "preparation" test.
 */
public abstract class TestPreparation extends TestElement {

    /**
     * By default init does nothing and both processing steps return Result.OK, so a preparation
     * overrides only what it needs.
     */
    protected TestPreparation() {
    }

    //
    // implementation of TestElement methods
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(TestContext context) throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result preprocessing() throws Exception {
        return Result.OK;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result postprocessing() throws Exception {
        return Result.OK;
    }

} // class TestPreparation
