package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the <code>IReportFormatter</code> interface. It saves
 * the report as XML file without any transformation.
 */
public class SimpleXmlReportFormatter implements IReportFormatter
{
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    /**
     * Default root name of XML report.
     */
    public static final String DefaultRootName  = "JLoadReport";

    /**
     * Default version info of XML report.
     */
    public static final String DefaultVersionInfo = "3.0";

    /**
     * Default format of saved report.
     */
    public static final String DefaultFormat = "xml";

    //--------------------------------------------------------------------------
    // Data members
    //--------------------------------------------------------------------------

    private String _rootName;
    private String _versionInfo;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Constructs an XML report formatter with default report name and default
     * version info. The <code>DefaultRootName</code> constant defines
     * the app name and the <code>DefaultVersionInfo</code> constant defines the
     * tool version.
     */
    public SimpleXmlReportFormatter()
    {
        _rootName = DefaultRootName;
        _versionInfo = DefaultVersionInfo;
    }

    /**
     * Constructs an XML report formatter with user specified report name and
     * version info.
     *
     * @param rootName
     *  The app name.
     * @param versionInfo
     *  The tool version.
     */
    public SimpleXmlReportFormatter(String rootName, String versionInfo)
    {
        // These are the user-supplied values, passed through Util.assign together with the
        // defaults.
        _rootName = Util.assign(rootName, DefaultRootName);
        _versionInfo = Util.assign(versionInfo, DefaultVersionInfo);
    }

    //--------------------------------------------------------------------------
    // Protected methods
    //--------------------------------------------------------------------------

    /**
     * Gets the default name for the report.
     *
     * @param cplcData
     *  The card production life cycle data of the card.
     * @param dirName
     *  The directory path for the report.
     * @param format
     *  The format of the report.
     */
    protected String getDefaultFileName(GpCardProductionLifeCycleData cplcData, String dirName, String format)
    {
        // One Date is used so the date and time parts of the name come from the same instant.
        Date currentDateTime = new Date();
        BasicBytesFormatter formatter = new BasicBytesFormatter();
        // An empty separator joins the hex bytes without spaces so they form a single file-name
        // token.
        formatter.setSeparator("");
        // The resulting name has the shape root_ROM_FABSERIALBATCH_yyyy_MM_dd_HH_mm_ss.format. The
        // fabrication date, serial number and batch identifier have no separator between them.
        // cplcData must not be null.
        StringBuffer sb = new StringBuffer(_rootName).append("_");
        sb.append(cplcData.getRomData().toString(formatter)).append("_");
        sb.append(cplcData.getIcFabricationDateData().toString(formatter));
        sb.append(cplcData.getIcSerialNumberData().toString(formatter));
        sb.append(cplcData.getIcBatchIdentifierData().toString(formatter)).append("_");
        sb.append(new SimpleDateFormat("yyyy_MM_dd").format(currentDateTime)).append("_");
        sb.append(new SimpleDateFormat("HH_mm_ss").format(currentDateTime));

        // A null or empty format leaves the name without an extension.
        if ((format != null) && (format.length() > 0))
            sb.append(".").append(format);

        // A null dirName gives a path relative to the current working directory.
        File file = new File(dirName, sb.toString());
        return file.getPath();
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Gets the parent element of a physical card report as part of the
     * <code>org.w3c.dom.Document</code>. This method is called first. After that
     * the card reports are inserted as child elements.
     */
    @Override
    public Element getParentElement()
    {
        Document report;
        try
        {
            // _rootName is put unescaped into the XML text, so it must be a valid element name.
            // Otherwise parsing fails.
            report = Util.Dom.createDocument(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + _rootName + "/>");
        }
        catch (XmlLoadException e)
        {
            // getParentElement declares no checked exception, so the failure becomes a
            // RuntimeException. Only the message is kept.
            throw new RuntimeException(e.getMessage());
        }

        Element root = report.getDocumentElement();

        Element reportInfo = Util.Dom.createElementNs(root, "ReportInfo");
        reportInfo.setAttribute("Version", _versionInfo);

        // One Date keeps the Date and Time attributes consistent with each other.
        Date currentDateTime = new Date();

        reportInfo.setAttribute(
            "Date", new SimpleDateFormat("yyyy-MM-dd").format(currentDateTime));
        reportInfo.setAttribute(
            "Time", new SimpleDateFormat("HH:mm:ss").format(currentDateTime));
        root.appendChild(reportInfo);

        return root;
    }

    /**
     * Saves the physical card report. This method is called last, after all
     * card reports are inserted.
     *
     * @param dom
     *  The document containing the inserted parent element.
     * @param format
     *  The format of the saved report.
     * @param cplcData
     *  The card production life cycle data of the card.
     *
     * @return
     *  The format in which the report is saved.
     */
    @Override
    public String save(Document dom, String format, GpCardProductionLifeCycleData cplcData)
        throws XmlSaveException
    {
        // A null or empty format, or "xml" in any case, selects XML. The result is always the
        // lowercase "xml".
        if (((format == null) || (format.length() == 0)) || "xml".equalsIgnoreCase(format))
        {
            // No directory is passed, so the file goes to the current working directory.
            Util.Dom.saveDocument(dom, getDefaultFileName(cplcData, null, "xml"));
            return "xml";
        }

        // Every other format is rejected without writing a file.
        throw new XmlSaveException("unsupported report format", null);
    }
}
