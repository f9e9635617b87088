package com.meldavel.smartcardmanager;

import com.melnerio.offcard.gp.GpService;
import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * JavaCard Smart Card Manager
 * load, install and delete JavaCard applets
 */

public class SmartCardManager
{

    /**
     * Arguments are: reader name prefix or "default", then a cap file or preset name, then the
     * applet instance AID hex, then the APDU file. The third and fourth arguments override any
     * preset values.
     */
    public static void main(String[] args)
    {
        try
        {            
            // Lowercased because channel names are lowercased before the prefix match, which makes
            // the match case-insensitive.
            String cardreadername = "OMNIKEY CardMan 3x21 0".toLowerCase();
            if (args.length == 0)
                System.out.println("No card reader specified");
            else if (!args[0].equalsIgnoreCase("default"))
                cardreadername = args[0].toLowerCase();

            String capFileName = null;
            String appletInstanceAidHex = null;
            String apduFileName = null;

            if (args.length >= 2)
            {
                // The preset names fill in a cap file and an AID. Only MWapplet also sets an APDU
                // file.
                if (args[1].equalsIgnoreCase("MWapplet"))
                {
                    capFileName = "MWapplet.cap";                    
                    appletInstanceAidHex = "A0 00 00 00 63 50 4B 43 53 2D 31 35";
                    apduFileName = "PKCS15.app";
                }
                else if (args[1].equalsIgnoreCase("Pkcs15lite"))
                {
                    capFileName = "D:\\GD-GSI\\Pkcs15lite\\com\\meldavel\\Pkcs15lite\\javacard\\Pkcs15lite.cap";
                    appletInstanceAidHex = "47 47 47 47 47 00 00 00 00 00 03";
                }
                else
                {
                    capFileName = args[1];
                }
            }
            if (args.length >= 3)
                appletInstanceAidHex = args[2];
            if (args.length >= 4)
                apduFileName = args[3];

            System.out.println("Available channels:");
            IChannelConfig[] configs = ChannelRegistry.getInstance().getChannelList();
            IChannelConfig config = null;
            for (int i = 0; i < configs.length; i++)
            {
                System.out.println(configs[i]);
                // This is a prefix match. If several channels match, the last one in the list is
                // used.
                if (configs[i].getName().toLowerCase().startsWith(cardreadername))
                    config = configs[i];
            }
            // Missing inputs end the program with exit status 0, the same status as a normal run.
            if (config == null)
            {
                System.out.println("Channel \"" + cardreadername + "\" not found.");
                System.exit(0);
            }
            System.out.println("Selected " + config);

            // Check that we have the information that we need
            if (capFileName == null)
            {
                System.out.println("No cap file specified.");
                System.exit(0);
            }
            if (appletInstanceAidHex == null)
            {
                System.out.println("No applet instance AID specified.");
                System.exit(0);
            }

            /*
             * Use the IChannelConfig (returned by ChannelRegistry.getChannelList) to
             * open a channel. This will return an ICardChannel object, which we
             * use in the rest of the GP.
             */
            config.setAccessMode("Shared");
            ICardChannel channel =
                    ChannelRegistry.getInstance().openChannel(config);

            // The listener prints every APDU on this channel, including the GlobalPlatform
            // commands sent by GpService.
            channel.addApduListener(new MyApduListener());
            
            /*
             * Create the GpService object
             */
            GpService gpService = new GpService(channel);            

            // Add a keyfile with smartcard access
            GpKeyFile testKeys = new GpKeyFile("gdoffcard.key");
            testKeys.load();
            gpService.getKeyRepository().add(testKeys);

            // send an APDU to the card to autodetect the security domain
            if (gpService.autodetect())
                System.out.println("Autodetected Security Domain");
            else
            {
                // Did not manage to autodetect the security domain, lets set it
                Aid security_domain = new Aid("A0 00 00 00 03 00 00 00", "IssuerSecurityDomain");
                System.out.println("Autodetected Security Domain " + security_domain);
                gpService.setIssuerSecurityDomainAid(security_domain);
            }

            channel.reset("Reset");

            /*
             * Sample to load a cap file located on the local file system
             */
            ICapFile capFile = new CapFile(capFileName);
            appletLoad(gpService, capFile);

            // What the AIDs are inside the cap file
            Aid packageAid = capFile.getPackageAid();
            // Only the first applet class in the cap file is installed.
            Aid appletClassAid = capFile.getAppletAids()[0];
            Aid appletInstanceAid = new Aid(appletInstanceAidHex);

            // The package must be loaded before install can create an instance from it.
            appletInstall(gpService, packageAid, appletClassAid, appletInstanceAid);

            // Send APDU's from an app file (contains one APDU hex-string per line)
            if (apduFileName != null)
                appletExecuteApp(gpService, appletInstanceAid, apduFileName);

            // The channel is closed only on success. Any Throwable skips this and exits with
            // status -1.
            channel.close("Unpower");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        System.out.println("Done");
    }

    private static void appletLoad(GpService gpService, ICapFile capFile)
            throws TerminalException
    {
        System.out.println("Loading package from capfile " + capFile.getFileName());
        // A failed delete is tolerated, so a first load onto a card without this package still
        // goes ahead.
        try
        {
            // Delete the old load file before load
            gpService.deleteCardComponent(capFile.getPackageAid(), true);
            System.out.println("Old load file successfully deleted");
        }
        catch (CardException e)
        { /* don't care */
            System.out.println("Couldn't delete old load file");
        }

        // Don't load the Descriptor and Debug components
        capFile.setLoadOption(ICapFile.ComponentId.Descriptor, false);
        capFile.setLoadOption(ICapFile.ComponentId.Debug, false);

        /*
         * Add the file you want to load as the ICapFile and the SecurityDomain
         * you want to load into.
         */
        Aid issuerSecurityDomainAid = gpService.getIssuerSecurityDomainAid();
        // Load parameters are passed by string key. The security domain AID is the one
        // autodetected or set in main.
        HashMap<String, Object> plp = new HashMap<String, Object>();
        plp.put("CapFile", capFile);
        plp.put("Security Domain AID", issuerSecurityDomainAid);
        gpService.load(plp);
    }

    private static void appletInstall(GpService gpService, Aid packageAid, Aid appletClassAid, Aid appletInstanceAid)
            throws TerminalException
    {
        System.out.println("Installing load file as applet instance " + appletInstanceAid);
        // Deleting any existing instance first lets the install reuse the same instance AID.
        try
        {
            // Delete the old applet instance before installing
            gpService.deleteCardComponent(appletInstanceAid, true);
            System.out.println("Applet instance deleted");
        }
        catch (CardException e)
        { /* don't care */
            System.out.println("Can't delete applet instance");
        }

        /*
         * command the card manager to install the load file
         */
        HashMap<String, Object> aip = new HashMap<String, Object>();
        aip.put("Package AID", packageAid);
        aip.put("Applet Class AID", appletClassAid);
        aip.put("Applet Instance AID", appletInstanceAid);
        gpService.install(aip, true);
    }

    private static ICardApplet findCardApplet(GpService gpService, Aid appletInstanceAid)
        throws TerminalException
    {
        ICardApplet GDMWApplet = null;

        //get applets that are loaded on the card
        ICardApplet[] applets = gpService.getApplets();

        //print each applets name
        System.out.println("Applets: ");
        for (int i = 0; i < applets.length; i++)
        {
            System.out.println(applets[i].getAid().toString(false));
            // The first matching AID wins. Applets listed after it are not printed.
            if(applets[i].getAid().equals(appletInstanceAid))
            {
                GDMWApplet = applets[i];
                break;
            }
        }

        System.out.println("Found " + GDMWApplet.getAid().toString(false) + " " + GDMWApplet.getAid());
        return GDMWApplet;
    }

    private static void sendApdu(ICardApplet GDMWApplet, String hexString)
        throws TerminalException
    {
        System.out.println("Sending APDU");
        // Send an APDU to the card
        try
        {
            ResponseApdu response;
            response = GDMWApplet.send(new CommandApdu(hexString));
            // A status other than 0x9000 counts as failure. The failure is only printed, and the
            // remaining lines of the APDU file are still sent.
            response.checkStatus(0x9000, null);
        }
        catch (CardException e)
        {
            System.out.println("APDU send failed: " + e.getMessage());
        }
    }

    private static void appletExecuteApp(GpService gpService, Aid appletInstanceAid, String appFileName)
        throws TerminalException, FileNotFoundException, IOException
    {
        System.out.println("Executing " + appFileName);

        // The applet is selected before the loop so that the APDUs from the file reach this
        // instance.
        ICardApplet GDMWApplet = findCardApplet(gpService, appletInstanceAid);

        //select the applet
        GDMWApplet.select();

        DataInputStream in = new DataInputStream(new FileInputStream(appFileName));
        // Each line of the file is sent as one command APDU hex string.
        while (in.available() != 0)
        {
            String hexString = in.readLine();
            sendApdu(GDMWApplet, hexString);
        }
        in.close();
    }

}
