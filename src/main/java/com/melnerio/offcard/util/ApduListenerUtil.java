/*
 * Formats and checks hex data for APDU traces. Hex text is stripped of non-hex characters, split
 * into lines of 16 bytes, spaced per byte and optionally followed by a column of printable
 * characters. hexStringToASCII and getHexValue decode the digit pairs, printTime renders a
 * millisecond duration, and checkSW1SW2 matches a response status word against patterns containing
 * ? wildcards. All methods are static and share no state.
 */
package com.melnerio.offcard.util;

public class ApduListenerUtil {

  /**
   * Turns iTabCount into that many tab characters, used as the line prefix with no character
   * column; zero or a negative count gives no prefix.
   */
  public static String formatStringForOutput(String szByteString, int iTabCount)
  {
    StringBuffer szTabs = new StringBuffer();

    while(iTabCount-- > 0) {
      szTabs.append("\t");
    }

    return formatStringForOutput(szByteString, szTabs.toString(), false);
  }



  /**
   * Each output line holds 32 hex digits (16 bytes) as pairs joined by single spaces. Without the
   * character column, each line ends in CRLF. With it, the hex part is padded to 47 characters,
   * the width of 16 pairs and 15 spaces, and four spaces plus the decoded characters follow. Null
   * input gives null, and so does an odd digit count, which is also reported on standard output.
   */
  public static String formatStringForOutput(String szByteString, String szPrefix, boolean zAppendASCII)
  {
    StringBuffer szOut = new StringBuffer();
    String[] aszData = null;

    szOut.append(szPrefix);

    if(szByteString == null) return null;

    String szNewString = removeNonHexValues(szByteString);

    // Ceiling division: 40 digits give 2 lines, of 32 and 8 digits.
    int iSize = szNewString.length() / 32;
    if(szNewString.length() % 32 != 0) iSize++;
    aszData = new String[iSize];

    int iIdx;

    if(szNewString.length() % 2 != 0) {
      System.out.println("TestUtil: Invalid format of input");
      return null;
    }

    for(iIdx = 0; iIdx < aszData.length; iIdx++) {
      try {
        aszData[iIdx] = szNewString.substring(iIdx * 32, iIdx * 32 + 32);
      }
      catch(StringIndexOutOfBoundsException e) {
        // The last chunk is short when the length is not a multiple of 32, so substring throws and
        // the remainder is taken instead, e.g. 8 digits at offset 32 for 40 digits.
        aszData[iIdx] = szNewString.substring(iIdx * 32, iIdx * 32 + szNewString.length() % 32);
      }
    }

    for(int iArrayIdx = 0; iArrayIdx < aszData.length; iArrayIdx++) {
      StringBuffer szNewBufString = new StringBuffer();
      szNewString = aszData[iArrayIdx];

      for(iIdx = 0; iIdx < szNewString.length(); iIdx += 2) {
        szNewBufString.append(aszData[iArrayIdx].substring(iIdx, iIdx + 2));
        if(iIdx + 2 < szNewString.length()) {
          szNewBufString.append(" ");
        }
        else {
          if(!zAppendASCII) {
            szNewBufString.append("\r\n");
          }
        }
      }

      szOut.append(szNewBufString);

      if(zAppendASCII) {
        // A line of 5 bytes is 14 characters, so 33 spaces pad it to 47.
        int iSpaceCount = 47 - szNewBufString.length();

        while(iSpaceCount-- > 0) {
          szOut.append(" ");
        }

        szOut.append("    ");

        szOut.append(hexStringToASCII(aszData[iArrayIdx]));

        if(iArrayIdx + 1 < aszData.length) {
          szOut.append("\r\n");
          szOut.append(szPrefix);
        }
      }
      else if(iArrayIdx + 1 < aszData.length) {
        szOut.append(szPrefix);
      }
    }

    return szOut.toString();
  }



  /**
   * Keeps each byte strictly between 32 and 127 and turns every other byte, space included, into
   * the dot. The characters come back separated by single spaces, so hex 414200 gives "A B .".
   */
  public static String hexStringToASCII(String szHexString)
  {
    int iHigh;
    int iLow;

    byte[] abBytes = null;
    String szOut = null;

    StringBuffer buf = new StringBuffer();

    szHexString = removeNonHexValues(szHexString);

    // An odd digit count returns null.
    if(szHexString.length() % 2 != 0) return null;

    abBytes = new byte[szHexString.length()/2];
    iLow = 0;
    iHigh = 0;

    for(int iIdx = 0, iOutIdx = 0; iIdx < szHexString.length(); iIdx += 2) {
      iHigh = getHexValue(szHexString.charAt(iIdx));
      iLow = getHexValue(szHexString.charAt(iIdx + 1));
      abBytes[iOutIdx] = (byte)((iHigh << 4) | iLow);
      if(abBytes[iOutIdx] > 32 && abBytes[iOutIdx] < 127) {
        if(abBytes[iOutIdx] == 46 || abBytes[iOutIdx] >= 127) {
          abBytes[iOutIdx] = (byte)46;
        }
      }
      else {
        abBytes[iOutIdx] = (byte)46;
      }

      iOutIdx++;
    }

    try {
      szOut = new String(abBytes, "ASCII");
    }
    catch(Exception e) {
      szOut = new String(abBytes);
    }

    szOut = szOut.replaceAll("\r", ".");
    szOut = szOut.replaceAll("\n", ".");
    szOut = szOut.replaceAll("\t", ".");

    for(int iIdx = 0; iIdx < szOut.length(); iIdx++) {
      buf.append(szOut.charAt(iIdx));
      if(iIdx + 1 < szOut.length()) {
        buf.append(" ");
      }
    }

    return buf.toString();
  }


  public static String removeNonHexValues(String szInput)
  {
      return removeNonHexValues(szInput, true);
  }


  /**
   * Trims and drops every character that is not a hex digit, whitespace included. With
   * zAllowWildcard set, '?' is kept as well.
   */
  public static String removeNonHexValues(String szInput, boolean zAllowWildcard)
  {
    // Null and empty input come back unchanged.
    if(szInput == null) return null;
    if(szInput.length() == 0) return szInput;

    String szOutput = szInput.trim();
    String pattern = "[^abcdefABCDEF0123456789]";
    String replacement = "";

    if(zAllowWildcard) {
      pattern = "[^abcdefABCDEF0123456789?]";
    }

    szOutput = szOutput.replaceAll(pattern, replacement);

    return szOutput;
  }



  /**
   * Any other character, including the ? wildcard, gives -1.
   */
  public static int getHexValue(char c)
  {
    switch(c) {
      case '0':
        return 0;
      case '1':
        return 1;
      case '2':
        return 2;
      case '3':
        return 3;
      case '4':
        return 4;
      case '5':
        return 5;
      case '6':
        return 6;
      case '7':
        return 7;
      case '8':
        return 8;
      case '9':
        return 9;
      case 'a':
        return 10;
      case 'A':
        return 10;
      case 'b':
        return 11;
      case 'B':
        return 11;
      case 'c':
        return 12;
      case 'C':
        return 12;
      case 'd':
        return 13;
      case 'D':
        return 13;
      case 'e':
        return 14;
      case 'E':
        return 14;
      case 'f':
        return 15;
      case 'F':
        return 15;
      default:
        return -1;
    }
  }



  /**
   * Splits milliseconds into minutes, seconds and ms. Minutes appear only from 60 s up and seconds
   * only from 1000 ms up: 125300 gives "2 min, 5 s, 300 ms", and 999 gives "999 ms".
   */
  public static String printTime(long lTime)
  {
    StringBuffer buffer = new StringBuffer();

    if(lTime > 999) {
      if((lTime / 1000) >= 60) {
        // more than one minute:
        buffer.append((lTime / 60000) + " min, ");

        // extract the minutes:
        lTime %= 60000;
      }

      buffer.append((lTime / 1000) + " s, ");

      // extract seconds:
      lTime %= 1000;
    }

    buffer.append(lTime + " ms");

    return buffer.toString();
  }



  /**
   * Überprüft, ob das Empfangene Statuswort in einem array von Erwarteten mit ? Wildcards vorkommt
   * @param aszExpectedSW1SW2 String[], enthält die erlaubten Statuswörter mit ? Wildcard
   * @param response ResponseApdu, enthält die empfangene Response
   * @return boolean, false wenn das empfangene Statuswort nicht Enthalten ist, ansonsten true
   */
  public static boolean checkSW1SW2(String[] aszExpectedSW1SW2, ResponseApdu response)
  {
    String szCurrentStatus;
    String szTmp;
    boolean zValidEntryFound = false;
    int iQIdx;

    // Empfangenes Statuswort ermitteln
    int iReceivedStatus = response.getStatusWord();

    for(int i = 0; i < aszExpectedSW1SW2.length; i++)
    {
      // Akutelles Statuswort aus der ArrayListe auslesen
      szCurrentStatus = aszExpectedSW1SW2[i];

      // Gibt es Wildcards Vorkommnisse
      iQIdx = szCurrentStatus.indexOf('?', 0);
      while (iQIdx >= 0)
      {
        // Wildcards durch Wert des empfangenen Statuswort ersetzen
        szTmp = Integer.toHexString((iReceivedStatus >> (3-iQIdx)*4) & 0x0F);
        StringBuffer buf = new StringBuffer(szCurrentStatus);
        buf.setCharAt(iQIdx, szTmp.charAt(0));
        szCurrentStatus = buf.toString();
        iQIdx = szCurrentStatus.indexOf('?', 0);
      }

      // Abgleich mit Empfangenen Statuswort und Enträchtigkeit feststellen
      if (szCurrentStatus.equalsIgnoreCase(String.format("%04X",new Object[]{ new Integer(iReceivedStatus) })))
      {
        zValidEntryFound = true;
        break;
      }
    }

    return zValidEntryFound;
  }
}
