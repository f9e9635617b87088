package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.util.Bytes;

import java.util.Map;

/**
 * Interface for encoder classes that provide helper methods for encoding data blocks that are passed
 * as data fields of install command APDUs, see
 * {@link IInstallDataEncoder#encodeInstallForExtraditionData(Map)},
 * {@link IInstallDataEncoder#encodeInstallForInstallData(Map, boolean)},
 * {@link IInstallDataEncoder#encodeInstallForMakeSelectableData(Map)}
 * and {@link IInstallDataEncoder#encodeInstallForLoadData(Map)}.
 */
public interface IInstallDataEncoder {

    /**
     * Creates the token for install for extradition.
     *
     * @param extraditionData the install parameters
     * @return the token
     */
    GpToken createInstallForExtraditionToken(Map extraditionData);

    /**
     * Creates the token for install for installation.
     *
     * @param installData the install parameters
     * @param includeSystemSpecificParameters flag passed on to the encoding
     * @return the token
     */
    GpToken createInstallForInstallToken(Map installData, boolean includeSystemSpecificParameters);

    /**
     * Creates the token for install for make selectable.
     *
     * @param installForMakeSelectableData the install parameters
     * @return the token
     */
    GpToken createInstallForMakeSelectableToken(Map installForMakeSelectableData);

    /**
     * Creates the token for install for registry update.
     *
     * @param registryParameters the install parameters
     * @return the token
     */
    GpToken createInstallForRegistryUpdateToken(Map registryParameters);

    /**
     * Creates the token for install for load.
     *
     * @param loadData the install parameters
     * @return the token
     */
    GpToken createLoadToken(Map loadData);

    /**
     * Returns the data field for the Install [for Extradition] command.
     *
     * @param inputTlvs various TLVs
     * @return the encoded data
     */
    Bytes encodeInstallForExtraditionData(Map inputTlvs);

    /**
     * Returns the data field for the Install [for Install] or
     * Install [for Install and Make Selectable] command.
     *
     * @param inputTlvs various TLVs
     * @param includePrivileges flag passed by the APDU builder as its make selectable flag
     * @return the encoded data
     */
    Bytes encodeInstallForInstallData(Map inputTlvs, boolean includePrivileges);

    /**
     * Returns the data field for the Install [for Install] command with an alias AID.
     *
     * @param installParameters various TLVs
     * @param makeSelectable the make selectable flag
     * @return the encoded data
     */
    Bytes encodeInstallForInstallAliasData(Map installParameters, boolean makeSelectable);

    /**
     * Returns the data field for the Install [for Load] command.
     *
     * @param inputTlvs various TLVs
     * @return the encoded data
     */
    Bytes encodeInstallForLoadData(Map inputTlvs);

    /**
     * Returns the data field for the Install [for Make Selectable] command.
     *
     * @param installParamMap various TLVs
     * @return the encoded data
     */
    Bytes encodeInstallForMakeSelectableData(Map installParamMap);

    /**
     * Returns the data field for the Install [for Personalization] command.
     *
     * @param personalizationParameters various TLVs
     * @return the encoded data
     */
    Bytes encodeInstallForPersonalizationData(Map personalizationParameters);

    /**
     * Returns the data field for the Install [for Registry Update] command.
     *
     * @param registryParameters various TLVs
     * @return the encoded data
     */
    Bytes encodeInstallForRegistryUpdateData(Map registryParameters);

    /**
     * Sets the apduBuilder reference.
     *
     * @param apduBuilder the APDU builder
     */
    void setApduBuilder(IGpApduBuilder apduBuilder);

    /**
     * Sets the flag indicating whether the Lc is included in the token calculation.
     *
     * @param tokenCalculationLc true if the length is relevant in the token calculation
     */
    void setTokenCalculationLc(boolean tokenCalculationLc);

    /**
     * Re-reads the settings of the GP version.
     */
    void updateProperties();

}
