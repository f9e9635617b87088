package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * DAP block parameter interface
 * <p>
 * This is a marker interface that identifies classes that can be used as
 * parameter for DAP block creation
 * </p>
 *
 */

public interface IGpDapBlockParameter
    extends IXmlNsSerializable {


    /**
     * Generate the Java source code that creates this DAP block parameter
     *
     * @param context
     *   the code generation context
     */

    public void toSourceCode(ICodeGenerationContext context);

} /* IGpDapBlockParameter */
