package com.melnerio.offcard.gp.keysets;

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

} /* IGpDapBlockParameter */
