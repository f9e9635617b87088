package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Formats and saves the report of a GpEnvironment.
 */
public interface IReportFormatter
{
	/**
	 * @return the element the card components write their report into
	 */
	public Element getParentElement();

	/**
	 * Saves the report document.
	 * 
	 * @param dom the report document
	 * @param format the format of the saved report
	 * @param cplcData the card production life cycle data of the card (names the report)
	 * @return the name of the saved report
	 */
	public String save(Document dom, String format, GpCardProductionLifeCycleData cplcData)
		throws XmlSaveException;
}
