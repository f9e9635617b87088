package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * Base interface defining card life cycle states.
 * 
 * @see ISecurityDomainLifeCycleState
 * @see IAppletLifeCycleState
 */
public interface IGpLifeCycleState {
    /** @return Returns the status subset for this life cycle state. */
    public ICardComponent.IStatusSubset getStatusSubset();

    /** @return Returns the encoding. */
    public int getEncoded();

    /* Inherited javadoc.
     */
    public String toString();

    /**
     * @param context the code generation context
     * @return Returns the Java source code expression for this life cycle state.
     */
    public String toSourceCode(ICodeGenerationContext context);

    /**
     * Interface for package (executable load file) life cycle state.
     * 
     */
    public interface IPackageLifeCycleState extends IGpLifeCycleState {
    }
    
    /**
     * Interface for card life cycle state.
     * 
     */
    public interface ICardLifeCycleState extends IGpLifeCycleState {
    }
    
    /**
     * Interface for applet life cycle state.
     */
    public interface IAppletLifeCycleState extends IGpLifeCycleState {
    }

    /**
     * Interface for security domain life cycle state.
     * 
     */
    public interface ISecurityDomainLifeCycleState extends IAppletLifeCycleState {
    }
}
