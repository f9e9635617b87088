package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * Token parameter interface definition
 * <p>
 * This is a marker interface that identifies classes that can be instantiated
 * as token.
 * </p>
 *
 */

public interface IGpTokenParameter
    extends IXmlNsSerializable {


    /**
     * Generate the Java source code that creates this token parameter
     *
     * @param context
     *   the code generation context
     */

    public void toSourceCode(ICodeGenerationContext context);


} /* IGpTokenParameter */
