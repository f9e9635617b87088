package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.ota.SimTlkParameters;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpAesDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpPskTlsKeySet;
import com.melnerio.offcard.gp.keysets.GpReceiptKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaPrivateCrtKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelBaseKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.tasks.AuthenticateTask;
import com.melnerio.offcard.gp.tasks.ChangePinTask;
import com.melnerio.offcard.gp.tasks.CloseEncapsulatedSCP03Task;
import com.melnerio.offcard.gp.tasks.CloseOtaSessionTask;
import com.melnerio.offcard.gp.tasks.ConnectCardTask;
import com.melnerio.offcard.gp.tasks.DeleteCardComponentTask;
import com.melnerio.offcard.gp.tasks.DeleteKeyTask;
import com.melnerio.offcard.gp.tasks.DeleteTask;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.EncapsulatedSCP03Task;
import com.melnerio.offcard.gp.tasks.GetDataTask;
import com.melnerio.offcard.gp.tasks.GetFreeSpaceTask;
import com.melnerio.offcard.gp.tasks.GetKeyInformationTask;
import com.melnerio.offcard.gp.tasks.GetStatusTask;
import com.melnerio.offcard.gp.tasks.InstallForAliasTask;
import com.melnerio.offcard.gp.tasks.InstallForExtraditionTask;
import com.melnerio.offcard.gp.tasks.InstallForInstallTask;
import com.melnerio.offcard.gp.tasks.InstallForPersonalizationTask;
import com.melnerio.offcard.gp.tasks.LoadPackageTask;
import com.melnerio.offcard.gp.tasks.Macro;
import com.melnerio.offcard.gp.tasks.MacroCollection;
import com.melnerio.offcard.gp.tasks.MacroFile;
import com.melnerio.offcard.gp.tasks.MakeSelectableTask;
import com.melnerio.offcard.gp.tasks.OpenOtaSessionTask;
import com.melnerio.offcard.gp.tasks.OtaScriptTask;
import com.melnerio.offcard.gp.tasks.PutDataTask;
import com.melnerio.offcard.gp.tasks.PutKeyTask;
import com.melnerio.offcard.gp.tasks.ReportTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SelectAppletTask;
import com.melnerio.offcard.gp.tasks.SendApduTask;
import com.melnerio.offcard.gp.tasks.SendBytesTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.SetStatusTask;
import com.melnerio.offcard.gp.tasks.StoreDataTask;
import com.melnerio.offcard.gp.tasks.UnblockPinTask;
import com.melnerio.offcard.gp.tasks.UpdateDataTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryOpenTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.util.ModelRegistry;
import com.melnerio.offcard.util.XmlElementName;

/**
 * Registers the XML models of the GlobalPlatform packages with the ModelRegistry (loaded by name
 * by it): the key sets, the CAP file models and the other gp.util/gp.card models under their
 * element names in the plain namespace, the key file namespace and the task namespace (key sets
 * and CAP files appear inside task documents), and the task elements in the task namespace.
 */
public class GpModelRegistrator implements ModelRegistry.IModelRegistrator
{
	/**
	 * The namespaces of the documents that hold the key set and util models.
	 */
	private static final String[] ModelNamespaces = { "", GpKeyFile.NamespaceUri, MacroFile.NamespaceUri };

	public void register(ModelRegistry modelRegistry)
	{
		for (int i = 0; i < ModelNamespaces.length; i++)
		{
			String ns = ModelNamespaces[i];
			// key sets
			register(modelRegistry, ns, GpSecureChannelKeySet.Xml.ElementName, null, GpSecureChannelKeySet.class);
			register(modelRegistry, ns, GpSecureChannelBaseKeySet.Xml.ElementName, null, GpSecureChannelBaseKeySet.class);
			register(modelRegistry, ns, GpSecureChannel03KeySet.Xml.ElementName, null, GpSecureChannel03KeySet.class);
			register(modelRegistry, ns, VisaSecureChannelKeySet.Xml.ElementName, null, VisaSecureChannelKeySet.class);
			register(modelRegistry, ns, GpDataEncryptionKeySet.Xml.ElementName, null, GpDataEncryptionKeySet.class);
			register(modelRegistry, ns, GpAesDataEncryptionKeySet.Xml.ElementName, null, GpAesDataEncryptionKeySet.class);
			register(modelRegistry, ns, GpConfidentialLoadingKeySet.Xml.ElementName, null, GpConfidentialLoadingKeySet.class);
			register(modelRegistry, ns, GpAesConfidentialLoadingKeySet.Xml.ElementName, null, GpAesConfidentialLoadingKeySet.class);
			register(modelRegistry, ns, GpDelegatedManagementKeySet.Xml.ElementName, null, GpDelegatedManagementKeySet.class);
			register(modelRegistry, ns, GpDelegatedManagementDesKeySet.Xml.ElementName, null, GpDelegatedManagementDesKeySet.class);
			register(modelRegistry, ns, GpReceiptKeySet.Xml.ElementName, null, GpReceiptKeySet.class);
			register(modelRegistry, ns, GpDesDapVerificationKeySet.Xml.ElementName, null, GpDesDapVerificationKeySet.class);
			register(modelRegistry, ns, GpRsaDapVerificationKeySet.Xml.ElementName, null, GpRsaDapVerificationKeySet.class);
			register(modelRegistry, ns, EtsiDesDapKeySet.Xml.ElementName, null, EtsiDesDapKeySet.class);
			register(modelRegistry, ns, GpPskTlsKeySet.Xml.ElementName, null, GpPskTlsKeySet.class);
			register(modelRegistry, ns, GpRsaPrivateCrtKeySet.Xml.ElementName, null, GpRsaPrivateCrtKeySet.class);
			register(modelRegistry, ns, GpGenericKeySet.Xml.ElementName, null, GpGenericKeySet.class);
			register(modelRegistry, ns, OtaKeySet.Xml.ElementName, null, OtaKeySet.class);
			register(modelRegistry, ns, GpKeyRepository.Xml.ElementName, null, GpKeyRepository.class);
			// CAP files: one element name, the model chosen by the SpecificName attribute
			register(modelRegistry, ns, CapFile.Xml.ElementName, null, CapFile.class);
			register(modelRegistry, ns, LoadFile.Xml.ElementName, LoadFile.Xml.SpecificNameValue, LoadFile.class);
			register(modelRegistry, ns, CapFileParser.Xml.ElementName, CapFileParser.Xml.SpecificNameValue, CapFileParser.class);
			// other models
			register(modelRegistry, ns, GpPrivileges.Xml.ElementName, null, GpPrivileges.class);
			register(modelRegistry, ns, DataGrouping.Xml.ElementName, null, DataGrouping.class);
			register(modelRegistry, ns, GpCardProductionLifeCycleData.Xml.ElementName, null, GpCardProductionLifeCycleData.class);
			register(modelRegistry, ns, OtaParameters.Xml.ElementName, null, OtaParameters.class);
			register(modelRegistry, ns, SimTlkParameters.Xml.ElementName, null, SimTlkParameters.class);
		}
		// task elements (their element names carry the task namespace)
		modelRegistry.register(MacroCollection.Xml.ElementName, MacroCollection.class);
		modelRegistry.register(Macro.Xml.ElementName, Macro.class);
		modelRegistry.register(AuthenticateTask.Xml.ElementName, AuthenticateTask.class);
		modelRegistry.register(ChangePinTask.Xml.ElementName, ChangePinTask.class);
		modelRegistry.register(CloseEncapsulatedSCP03Task.Xml.ElementName, CloseEncapsulatedSCP03Task.class);
		modelRegistry.register(CloseOtaSessionTask.Xml.ElementName, CloseOtaSessionTask.class);
		modelRegistry.register(ConnectCardTask.Xml.ElementName, ConnectCardTask.class);
		modelRegistry.register(DeleteCardComponentTask.Xml.ElementName, DeleteCardComponentTask.class);
		modelRegistry.register(DeleteKeyTask.Xml.ElementName, DeleteKeyTask.class);
		modelRegistry.register(DeleteTask.Xml.ElementName, DeleteTask.class);
		modelRegistry.register(DisconnectCardTask.Xml.ElementName, DisconnectCardTask.class);
		modelRegistry.register(EncapsulatedSCP03Task.Xml.ElementName, EncapsulatedSCP03Task.class);
		modelRegistry.register(GetDataTask.Xml.ElementName, GetDataTask.class);
		modelRegistry.register(GetFreeSpaceTask.Xml.ElementName, GetFreeSpaceTask.class);
		modelRegistry.register(GetKeyInformationTask.Xml.ElementName, GetKeyInformationTask.class);
		modelRegistry.register(GetStatusTask.Xml.ElementName, GetStatusTask.class);
		modelRegistry.register(InstallForAliasTask.Xml.ElementName, InstallForAliasTask.class);
		modelRegistry.register(InstallForExtraditionTask.Xml.ElementName, InstallForExtraditionTask.class);
		modelRegistry.register(InstallForInstallTask.Xml.ElementName, InstallForInstallTask.class);
		modelRegistry.register(InstallForPersonalizationTask.Xml.ElementName, InstallForPersonalizationTask.class);
		modelRegistry.register(LoadPackageTask.Xml.ElementName, LoadPackageTask.class);
		modelRegistry.register(MakeSelectableTask.Xml.ElementName, MakeSelectableTask.class);
		modelRegistry.register(OpenOtaSessionTask.Xml.ElementName, OpenOtaSessionTask.class);
		modelRegistry.register(OtaScriptTask.Xml.ElementName, OtaScriptTask.class);
		modelRegistry.register(PutDataTask.Xml.ElementName, PutDataTask.class);
		modelRegistry.register(PutKeyTask.Xml.ElementName, PutKeyTask.class);
		modelRegistry.register(ReportTask.Xml.ElementName, ReportTask.class);
		modelRegistry.register(ResetCardTask.Xml.ElementName, ResetCardTask.class);
		modelRegistry.register(SelectAppletTask.Xml.ElementName, SelectAppletTask.class);
		modelRegistry.register(SendApduTask.Xml.ElementName, SendApduTask.class);
		modelRegistry.register(SendBytesTask.Xml.ElementName, SendBytesTask.class);
		modelRegistry.register(SetCardTypeTask.Xml.ElementName, SetCardTypeTask.class);
		modelRegistry.register(SetStatusTask.Xml.ElementName, SetStatusTask.class);
		modelRegistry.register(StoreDataTask.Xml.ElementName, StoreDataTask.class);
		modelRegistry.register(UnblockPinTask.Xml.ElementName, UnblockPinTask.class);
		modelRegistry.register(UpdateDataTask.Xml.ElementName, UpdateDataTask.class);
		modelRegistry.register(UpdateRegistryOpenTask.Xml.ElementName, UpdateRegistryOpenTask.class);
		modelRegistry.register(UpdateRegistryTask.Xml.ElementName, UpdateRegistryTask.class);
	}

	private static void register(ModelRegistry modelRegistry, String namespaceUri, XmlElementName elementName,
		String specificName, Class modelClass)
	{
		modelRegistry.register(namespaceUri, elementName.getLocalName(), specificName, modelClass);
	}
}
