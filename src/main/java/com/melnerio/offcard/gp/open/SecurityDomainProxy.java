package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.tasks.DeleteCardComponentTask;
import com.melnerio.offcard.gp.tasks.DeleteKeyTask;
import com.melnerio.offcard.gp.tasks.GetKeyInformationTask;
import com.melnerio.offcard.gp.tasks.GetStatusTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.InstallForExtraditionTask;
import com.melnerio.offcard.gp.tasks.InstallForInstallTask;
import com.melnerio.offcard.gp.tasks.InstallForPersonalizationTask;
import com.melnerio.offcard.gp.tasks.LoadPackageTask;
import com.melnerio.offcard.gp.tasks.LopFile;
import com.melnerio.offcard.gp.tasks.MakeSelectableTask;
import com.melnerio.offcard.gp.tasks.PutKeyTask;
import com.melnerio.offcard.gp.tasks.SetStatusTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A programming interface for performing life cycle related actions on
 * security domains.
 */
public class SecurityDomainProxy extends CardAppletProxy
{
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    private static final int MACRO_PERSO  = 0;
    /**
     * The two values only select a branch in sendPersonalizationScript, so they just need to
     * differ. A .lop file maps to LOP_PERSO, and every other script maps to MACRO_PERSO.
     */
    private static final int LOP_PERSO    = 1;

    /**
     * These tags are read through getData by generateSdReport. KddTag is reported as
     * KeyDiversificationData, AinTag as AIN and SdinTag as SDIN. ScscTag is the secure channel
     * sequence counter and is reported as an integer.
     */
    public static final Tag KddTag  = new Tag("CF");
    public static final Tag AinTag  = new Tag("42");
    public static final Tag SdinTag = new Tag("45");
    public static final Tag ScscTag = new Tag("C1");

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Constructs a security domain proxy.
     *
     * @param open
     *  The <code>GpEnvironment</code> to which the security domain proxy
     *  belongs.
     * @param implementation
     *  The internal implementation to which the security domain proxy
     *  refers.
     */
    protected SecurityDomainProxy(GpEnvironment open, IGpSecurityDomain implementation)
    {
        super(open, implementation);
        // The implementation is kept as given so that getSecurityDomainImplementation can cast it
        // back to IGpSecurityDomain. That cast cannot fail because this constructor only accepts
        // that type.
        _implementation = implementation;
        _appletType     = ICardComponent.Type.SecurityDomain;
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Deletes existing components.
     *
     * @param aid
     *  The AID of the component.
     * @param deleteRelated
     *  The switch that indicates whether associated components should be deleted
     *  as well.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteCardComponent(Bytes aid, boolean deleteRelated) throws TerminalException
    {
        // All card operations here follow one order. assertAlive runs before taking the lock, so a
        // dead proxy fails without touching it. The lock is then held from ensureSecured through
        // the task, so no other caller can send commands between securing the channel and running
        // the task. The finally block releases the lock even when the task throws.
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            // With deleteRelated set, associated components are deleted in the same task, not in
            // separate calls.
            DeleteCardComponentTask task = new DeleteCardComponentTask(aid, deleteRelated);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Deletes existing components.
     *
     * @param aid
     *  The AID of the component.
     * @param deleteRelated
     *  The switch that indicates whether associated components should be deleted
     *  as well.
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteCardComponent(Bytes aid, boolean deleteRelated, Map parameters) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            DeleteCardComponentTask task = new DeleteCardComponentTask(aid, deleteRelated, parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Deletes existing components.
     *
     * @param aids
     *  The AIDs of the components.
     * @param deleteRelated
     *  The switch that indicates whether associated components should be deleted
     *  as well.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteCardComponent(Bytes[] aids, boolean deleteRelated) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            DeleteCardComponentTask task = new DeleteCardComponentTask(aids, deleteRelated);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Deletes existing components.
     *
     * @param packageAID
     *  The AIDs of the components.
     * @param deleteRelated
     *  The switch that indicates whether associated components should be deleted
     *  as well.
     * @param deleteRelatedAlias
     *  The switch that indicates whether related aliases should be deleted
     *  as well.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteCardComponentAlias(
        Bytes[] packageAID, boolean deleteRelated, boolean deleteRelatedAlias)
        throws TerminalException
    {
        // This overload also carries the alias switch. Apart from that it runs the same sequence
        // as the other deletes.
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            DeleteCardComponentTask task =
                new DeleteCardComponentTask(
                    packageAID, deleteRelated, deleteRelatedAlias);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Deletes existing components.
     *
     * @param aids
     *  The AIDs of the components.
     * @param deleteRelated
     *  The switch that indicates whether associated components should be deleted
     *  as well.
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteCardComponent(Bytes[] aids, boolean deleteRelated, Map parameters) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            DeleteCardComponentTask task = new DeleteCardComponentTask(aids, deleteRelated, parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Deletes an existing key set.
     *
     * @param keySetVersion
     *  The key set version number.
     * @param keyIndex
     *  The key set key index number.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void deleteKey(int keySetVersion, int keyIndex) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            // Only keySetVersion and keyIndex are passed, so which keys are removed is decided by
            // DeleteKeyTask.
            DeleteKeyTask task = new DeleteKeyTask(keySetVersion, keyIndex);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Installs an existing card component for extradition.
     *
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void extradite(Map parameters) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            InstallForExtraditionTask task = new InstallForExtraditionTask(parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Generates the data integer report of the security domain.
     *
     * @param parent
     *  The parent element.
     * @param tag
     *  The tag to identify the data.
     * @param name
     *  The property name.
     *
     * @throws XmlSaveException
     *  If the report could not be generated.
     */
    protected void generateDataIntReport(Element parent, Tag tag, String name) throws XmlSaveException
    {
        // If reading the value fails for any reason, including TerminalException, the property is
        // left out instead of aborting the whole report.
        Bytes data = null;

        try
        {
            data = getData(tag);
        }
        catch (Exception e) {}

        // The raw bytes are reported as a decimal integer through toInt, not as hex.
        if (data != null)
            generatePropertyReport(parent, name, String.valueOf(data.toInt()));
    }

    /**
     * Generates the data report of the security domain.
     *
     * @param parent
     *  The parent element.
     * @param tag
     *  The tag to identify the data.
     * @param name
     *  The property name.
     *
     * @throws XmlSaveException
     *  If the report could not be generated.
     */
    protected void generateDataReport(Element parent, Tag tag, String name) throws XmlSaveException
    {
        Bytes data = null;

        try
        {
            // As in generateDataIntReport, any failure is swallowed and simply omits the property.
            data = getData(tag);
        }
        catch (Exception e) {}

        if (data != null)
            generatePropertyReport(parent, name, data.toString());
    }

    /**
     * Generates the key information report of the security domain.
     *
     * @param parent
     *  The parent element.
     *
     * @throws XmlSaveException
     *  If the report could not be generated.
     */
    protected void generateKeyReport(Element parent) throws XmlSaveException
    {
        GpKeySetCache ksc = getKeySetCache();

        // A negative key set version means no current key set. In that case the KeySet element is
        // not written at all.
        if (ksc.getKeySetVersion() >= 0)
        {
            Element element = Util.Dom.createElementNs(parent, "KeySet");
            element.setAttribute("Version", Util.byteToHexString(ksc.getKeySetVersion()));
            element.setAttribute("Default", ksc.getKeySet().isDefault() ? "true" : "false");

            // The Name attribute is written only for a non-empty name.
            if (ksc.getKeySet().getName().length() > 0)
                element.setAttribute("Name", ksc.getKeySet().getName());

            // The cast tests whether the current key set is a VISA key set. Any other type throws
            // at the cast before any attribute is set, so only the VISA-specific attributes and
            // the master key are skipped.
            try // for VISA
            {
                VisaSecureChannelKeySet vks = (VisaSecureChannelKeySet) ksc.getKeySet();
                element.setAttribute("Derivation", vks.getKeyType().toString());
                element.setAttribute("KeyDivData", vks.getKeyDivData().toString());

                Element key = vks.getKeyValue().saveXml(element, "Key");
                key.setAttribute("Name", "Master key");
            }
            catch (ClassCastException e) {}

            // The three derived keys are written for every key set type, after the optional VISA
            // master key.
            Element key = ksc.getDerivedKeySet().getScEncKeyValue().saveXml(element, "Key");
            key.setAttribute("Name", "SC-ENC key");

            key = ksc.getDerivedKeySet().getScMacKeyValue().saveXml(element, "Key");
            key.setAttribute("Name", "SC-MAC key");

            key = ksc.getDerivedKeySet().getDataEncKeyValue().saveXml(element, "Key");
            key.setAttribute("Name", "Data-ENC key");

            // The element is appended only after it is complete, so a failure while saving a key
            // leaves no half-built KeySet in the report.
            parent.appendChild(element);
        }

        // Key information needs card communication. XmlSaveException is rethrown, but every other
        // failure is dropped, so the report is still produced without key information.
        try
        {
            GpKeyInformation ki = getKeyInformation();
            // saveXml writes into a detached Helper element, and its children are then moved under
            // parent. Helper itself never enters the report. Iterating the array is valid while
            // appendChild removes each node from Helper.
            Element helper = ki.saveXml(parent.getOwnerDocument().createElement("Helper"), null, null, null);
            Element[] childs = Util.Dom.getChildElements(helper);

            for (int i = 0; i < childs.length; i++)
                parent.appendChild(childs[i]);
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e) {}
    }

    @Override
    public Element generateReport(Element parent) throws XmlSaveException
    {
        // The sections are built in a fixed order: component data, then security-domain data, then
        // keys.
        Element element = generateComponentReport(parent, "Security Domain");
        generateSdReport(element);
        generateKeyReport(element);

        return element;
    }

    /**
     * Generates specialized report as child of the specified
     * node.
     */
    protected void generateSdReport(Element parent) throws XmlSaveException
    {
        // The FCI property is written only when an FCI is present.
        Bytes data = getFci();
        if (data != null)
            generatePropertyReport(parent, "FCI", data.toString());

        data = null;
        try
        {
            // If reading the key diversification data fails, the value from the secure channel
            // info is used instead. Exceptions from that fallback are not caught here.
            data = getData(KddTag);
        }
        catch (Exception e)
        {
            data = getSecureChannelInfo().getKeyDivData();
        }

        if (data != null)
            generatePropertyReport(parent, "KeyDiversificationData", data.toString());

        // Each of these three reads fails silently on its own, so one missing value does not hide
        // the others.
        generateDataReport   (parent, AinTag,  "AIN");
        generateDataReport   (parent, SdinTag, "SDIN");
        generateDataIntReport(parent, ScscTag, "Secure channel sequence counter");
    }

    /**
     * Returns all associated applets.
     */
    public CardAppletProxy[] getAssociatedCardApplets()
    {
        assertAlive();
        // The cache is asked by this domain's AID and no card command is sent, so no lock is
        // taken.
        return _open.getCardComponentCache().getAssociatedCardApplets(getAid());
    }

    /**
     * Returns all associated packages.
     *
     * @return
     *  The associated packages.
     */
    public CardPackageProxy[] getAssociatedCardPackages()
    {
        assertAlive();
        return _open.getCardComponentCache().getAssociatedCardPackages(getAid());
    }

    /**
     * Returns all associated security domains.
     */
    public SecurityDomainProxy[] getAssociatedSecurityDomains()
    {
        assertAlive();
        return _open.getCardComponentCache().getAssociatedSecurityDomains(getAid());
    }

    /**
     * Retrieves the current life cycle status of all card components of the same
     * subset.
     *
     * @param cardComponent
     *  The card component.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void getCardComponentStatus(CardComponentProxy cardComponent)
        throws TerminalException
    {
        // The subset and AID are taken from the component, so only that component's subset is
        // queried.
        getCardComponentStatus(cardComponent.getCardComponentSubset(),
                               cardComponent.getAid());
    }

    /**
     * Retrieves the current life cycle status of all card components of the
     * specified subset.
     *
     * @param subset
     *  The card component subset.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void getCardComponentStatus(CardComponentSubset subset)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            // One GET STATUS task is run per status subset, all under a single lock. An empty
            // array sends nothing.
            ICardComponent.IStatusSubset[] subsets = subset.getStatusSubsets();
            for (int i = 0; i < subsets.length; i++)
            {
                GetStatusTask task = new GetStatusTask(subsets[i]);
                _open.getTaskEngine().execute(task);
            }
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Retrieves the current life cycle status of a card component of the
     * specified subset.
     *
     * @param subset
     *  The card component subset.
     * @param aid
     *  The AID of the card component.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void getCardComponentStatus(CardComponentSubset subset, Aid aid)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            ICardComponent.IStatusSubset[] subsets = subset.getStatusSubsets();
            for (int i = 0; i < subsets.length; i++)
            {
                // Each subset is queried for the same AID.
                GetStatusTask task = new GetStatusTask(subsets[i], aid);
                _open.getTaskEngine().execute(task);
            }
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Retrieves the current life cycle status of a card component of the
     * specified subset.
     *
     * @param subset
     *  The card component subset.
     * @param aid
     *  The AID of the card component.
     * @param searchCriteria
     *  The search criteria.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void getCardComponentStatus(CardComponentSubset subset, Aid aid, Bytes searchCriteria)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            ICardComponent.IStatusSubset[] subsets = subset.getStatusSubsets();
            for (int i = 0; i < subsets.length; i++)
            {
                // The search criteria are passed unchanged to every subset's task.
                GetStatusTask task = new GetStatusTask(subsets[i], aid, searchCriteria);
                _open.getTaskEngine().execute(task);
            }
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Gets the card component subset which is related to the applet.
     *
     * @return
     *  The card component subset.
     */
    @Override
    protected CardComponentSubset getCardComponentSubset()
    {
        return CardComponentSubset.SecurityDomains;
    }

    /**
     * Gets the card production life cycle data of the security domain.
     *
     * @return
     *  The card production life cycle data.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public GpCardProductionLifeCycleData getCardProductionLifeCycleData()
        throws TerminalException
    {
        // Failures from getData propagate unchanged. Only a parse failure is wrapped in a
        // CardException, with the original as its cause.
        Bytes cplcData = getData(new Tag("9F 7F"));
        try
        {
            return new GpCardProductionLifeCycleData(cplcData);
        }
        catch (Exception e)
        {
            throw new CardException("card production life cycle data is invalid", e);
        }
    }

    /**
     * Gets all key information data that is necessary for key management.
     */
    public GpKeyInformation getKeyInformation() throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            // The Scp property defaults to true when it is absent. With SCP the OTA channel is
            // only ensured to be selected, otherwise ensureOta is used.
            if (getGpVersion().getProperties().getBooleanProperty("Scp", true))
                ensureOtaSelected();
            else
                ensureOta();

            GetKeyInformationTask task = new GetKeyInformationTask();
            _open.getTaskEngine().execute(task);

            return task.getKeyInformation();
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Gets the security domain management data of the security domain.
     *
     * @return
     *  The management data.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public GpSecurityDomainManagementData getManagementData()
        throws TerminalException
    {
        // An empty response is rejected before parsing, so the message tells it apart from
        // malformed data.
        Bytes responseData = getData(new Tag("66"));

        if (responseData.isEmpty())
            throw new CardException("security domain management data is empty");

        try
        {
            return new GpSecurityDomainManagementData(responseData);
        }
        catch (Exception e)
        {
            throw new CardException("security domain management data is invalid", e);

        }
    }

    /**
     * Returns the internal used implementation as
     * <code>IGpSecurityDomain</code> object.
     */
    IGpSecurityDomain getSecurityDomainImplementation()
    {
        return (IGpSecurityDomain) _implementation;
    }

    /**
     * Installs an existing card component.
     *
     * @param parameters
     *  Additional parameters.
     * @param makeSelectable
     *  The switch that indicates whether the component should be made
     *  selectable as well.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void install(Map parameters, boolean makeSelectable)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            // With makeSelectable set, one task both installs and makes the component selectable.
            InstallForInstallTask task = new InstallForInstallTask(
                parameters, makeSelectable);

            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Loads the specified CAP file.
     *
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void load(Map parameters) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            LoadPackageTask task = new LoadPackageTask(parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Make an existing card component selectable.
     *
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void makeSelectable(Map parameters) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            MakeSelectableTask task = new MakeSelectableTask(parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Installs an existing card component for personalization.
     *
     * @param parameters
     *  Additional parameters.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void personalize(Map parameters)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            InstallForPersonalizationTask task = new InstallForPersonalizationTask(parameters);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Replaces an existing key set.
     *
     * @param oldKeySetVersion
     *  The old key set version number.
     * @param keySet
     *  The new key set.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void putKey(int oldKeySetVersion, IGpKeySet keySet) throws TerminalException
    {
        // A null data-encryption key set is passed on to PutKeyTask as is.
        putKey(oldKeySetVersion, keySet, null);
    }

    /**
     * Replaces an existing key set.
     *
     * @param oldKeySetVersion
     *  The old key set version number.
     * @param keySet
     *  The new key set.
     * @param dek
     *  The new data-encryption key set.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void putKey(int oldKeySetVersion, IGpKeySet keySet, IGpDataEncryptionKeySet dek) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            // Without SCP support the key is put via OTA
            if (getGpVersion().getProperties().getBooleanProperty("Scp", true))
                ensureSecured();
            else
                ensureOta();

            // dek may be null, as the two-argument overload passes.
            PutKeyTask task = new PutKeyTask(oldKeySetVersion, keySet, dek);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Sends a personalization script to the security domain.
     *
     * @param uri
     *  The location of the personalization script.
     *
     * @throws TerminalException
     *  In case of any communication error.
	 *
	 * @see #loadPersonalizationScript
     */
    @Override
    public void sendPersonalizationScript(String uri) throws TerminalException
    {
        assertAlive();

        // MACRO_PERSO is the default, and only a .lop extension changes it.
        int persoType = MACRO_PERSO;
        ITask[] persoTasks = null;

        // The script is loaded and parsed before the lock is taken, so reading the file never
        // blocks other card users.
        try
        {
            // The extension is compared case-insensitively, so "perso.LOP" is also loaded as a LOP
            // file.
            if (uri.toLowerCase().endsWith(".lop"))
            {
                LopFile lopFile = new LopFile(uri);
                lopFile.load();
                persoTasks = lopFile.getMacro().getTasks();
                persoType = LOP_PERSO;
            }
            else
                persoTasks = loadPersonalizationScript(uri).getTasks();
        }
        catch (InvalidDataException e)
        {
            // InvalidDataException is rethrown as is so its own message survives.
            throw e;
        }
        catch (Exception e)
        {
            // Every other failure, such as I/O or parsing, becomes this generic message. The
            // original exception is not attached.
            throw new InvalidDataException("Personalization script file not readable!");
        }

        _open.lock();
        try
        {
            // Both script types currently require a secured channel before any task runs.
            switch (persoType)
            {
                case LOP_PERSO:
                    ensureSecured();
					break;

				default: //MACRO_PERSO
                    ensureSecured();
					break;
            }

            // Tasks run in script order. The first failure stops the rest, and finally still
            // releases the lock.
            for (int i = 0; i < persoTasks.length; i++)
                _open.getTaskEngine().execute(persoTasks[i]);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Sets the status of all card components of the same subset
     *
     * @param status
     *  The new life cycle status.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void setStatus(IGpLifeCycleState status) throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            // Without an AID the status is set for the whole subset.
            SetStatusTask task = new SetStatusTask(status);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }

    /**
     * Sets the status of a card component of the specified subset.
     *
     * @param status
     *  The new life cycle status.
     * @param aid
     *  The AID of the card component.
     *
     * @throws TerminalException
     *  In case of any communication error.
     */
    public void setStatus(IGpLifeCycleState status, Aid aid)
        throws TerminalException
    {
        assertAlive();
        _open.lock();
        try
        {
            ensureSecured();

            SetStatusTask task = new SetStatusTask(status, aid);
            _open.getTaskEngine().execute(task);
        }
        finally
        {
            _open.unlock();
        }
    }
}
