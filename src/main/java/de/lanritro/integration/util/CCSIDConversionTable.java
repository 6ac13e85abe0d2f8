/*
 * Maps Java encoding names to CCSID numbers held as strings, and back. Both maps are filled once
 * in the static initializer: the forward map is written out by hand, and the reverse map is
 * derived from it by inverting every entry. Lookups by CCSID must match the stored string exactly,
 * while StringToCCSID falls back to a case-insensitive scan of the encoding names. Several
 * encoding names share one CCSID, so the reverse map holds fewer entries and returns only one name
 * per CCSID.
 */
package de.lanritro.integration.util;

import java.util.HashMap;
import java.util.Map;

final public class CCSIDConversionTable {

	/**
	 * An initial capacity of 175 rounds up to 256 buckets, with a resize threshold of 192 at the
	 * default load factor, so the 134 forward entries go in without rehashing.
	 */
	private final static Map<String, String> CCSID_TO_ENCODING = new HashMap<String,String>(175);
	/**
	 * Keys are encoding names as Java spells them; the exact-case first lookup in StringToCCSID
	 * depends on this spelling.
	 */
	private final static Map<String, String> ENCODING_TO_CCSID = new HashMap<String,String>(175);

	static {
	    // Values are CCSIDs as decimal strings, so both maps are keyed and valued by strings, and
	    // the int overload converts before looking up.
	    ENCODING_TO_CCSID.put( "US-ASCII",           "367"   );
	    ENCODING_TO_CCSID.put( "windows-1252",       "1252"  );
	    ENCODING_TO_CCSID.put( "ISO-8859-1",         "819"   );
	    ENCODING_TO_CCSID.put( "Unicode",            "13488" );
	    // Unicode and UnicodeBig share 13488. Other shared values include 950 for Big5, Cp950 and
	    // MS950, and 1386 for GBK and MS936.
	    ENCODING_TO_CCSID.put( "UnicodeBig",         "13488" );
	    ENCODING_TO_CCSID.put( "UnicodeLittle",      "13491" );
	    ENCODING_TO_CCSID.put( "UTF-8",              "1208"  );
	    ENCODING_TO_CCSID.put( "UTF-16BE",           "1200"  );
	    ENCODING_TO_CCSID.put( "UTF-16LE",           "1202"  );
	    ENCODING_TO_CCSID.put( "UTF-16",             "1204"  );
	    ENCODING_TO_CCSID.put( "UTF-32BE",           "1232"  );
	    ENCODING_TO_CCSID.put( "UTF-32LE",           "1234"  );
	    ENCODING_TO_CCSID.put( "UTF-32",             "1236"  );
	    ENCODING_TO_CCSID.put( "Big5",               "950"   );
	    ENCODING_TO_CCSID.put( "CNS11643",           "964"   );
	    ENCODING_TO_CCSID.put( "Cp037",          	 "37"    );
	    ENCODING_TO_CCSID.put( "Cp273",          	 "273"   );
	    ENCODING_TO_CCSID.put( "Cp277",          	 "277"   );
	    ENCODING_TO_CCSID.put( "Cp278",          	 "278"   );
	    ENCODING_TO_CCSID.put( "Cp280",          	 "280"   );
	    ENCODING_TO_CCSID.put( "Cp284",          	 "284"   );
	    ENCODING_TO_CCSID.put( "Cp285",          	 "285"   );
	    ENCODING_TO_CCSID.put( "Cp297",          	 "297"   );
	    ENCODING_TO_CCSID.put( "Cp420",          	 "420"   );
	    ENCODING_TO_CCSID.put( "Cp424",          	 "424"   );
	    ENCODING_TO_CCSID.put( "Cp437",          	 "437"   );
	    ENCODING_TO_CCSID.put( "Cp500",          	 "500"   );
	    ENCODING_TO_CCSID.put( "Cp737",          	 "737"   );
	    ENCODING_TO_CCSID.put( "Cp775",          	 "775"   );
	    ENCODING_TO_CCSID.put( "Cp838",              "838"   );
	    ENCODING_TO_CCSID.put( "Cp850",          	 "850"   );
	    ENCODING_TO_CCSID.put( "Cp852",          	 "852"   );
	    ENCODING_TO_CCSID.put( "Cp855",          	 "855"   );
	    ENCODING_TO_CCSID.put( "Cp856",          	 "856"   );
	    ENCODING_TO_CCSID.put( "Cp857",          	 "857"   );
	    ENCODING_TO_CCSID.put( "Cp858",          	 "858"   );
	    ENCODING_TO_CCSID.put( "Cp860",          	 "860"   );
	    ENCODING_TO_CCSID.put( "Cp861",          	 "861"   );
	    ENCODING_TO_CCSID.put( "Cp862",          	 "862"   );
	    ENCODING_TO_CCSID.put( "Cp863",          	 "863"   );
	    ENCODING_TO_CCSID.put( "Cp864",          	 "864"   );
	    ENCODING_TO_CCSID.put( "Cp865",          	 "865"   );
	    ENCODING_TO_CCSID.put( "Cp866",          	 "866"   );
	    ENCODING_TO_CCSID.put( "Cp868",          	 "868"   );
	    ENCODING_TO_CCSID.put( "Cp869",          	 "869"   );
	    ENCODING_TO_CCSID.put( "Cp870",          	 "870"   );
	    ENCODING_TO_CCSID.put( "Cp871",          	 "871"   );
	    ENCODING_TO_CCSID.put( "Cp874",          	 "874"   );
	    ENCODING_TO_CCSID.put( "Cp875",          	 "875"   );
	    ENCODING_TO_CCSID.put( "Cp918",              "918"   );
	    ENCODING_TO_CCSID.put( "Cp921",              "921"   );
	    ENCODING_TO_CCSID.put( "Cp922",              "922"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-15",        "923"   );
	    ENCODING_TO_CCSID.put( "Cp930",              "930"   );
	    ENCODING_TO_CCSID.put( "Cp933",              "933"   );
	    ENCODING_TO_CCSID.put( "Cp935",              "935"   );
	    ENCODING_TO_CCSID.put( "Cp937",              "937"   );
	    ENCODING_TO_CCSID.put( "Cp939",              "939"   );
	    ENCODING_TO_CCSID.put( "Cp942",              "942"   );
	    ENCODING_TO_CCSID.put( "Cp943",              "943"   );
	    ENCODING_TO_CCSID.put( "Cp948",              "948"   );
	    ENCODING_TO_CCSID.put( "Cp949",              "949"   );
	    ENCODING_TO_CCSID.put( "Cp950",              "950"   );
	    ENCODING_TO_CCSID.put( "Cp964",              "964"   );
	    ENCODING_TO_CCSID.put( "Cp970",              "970"   );
	    ENCODING_TO_CCSID.put( "Cp1006",             "1006"  );
	    ENCODING_TO_CCSID.put( "Cp1025",             "1025"  );
	    ENCODING_TO_CCSID.put( "Cp1026",             "1026"  );
	    ENCODING_TO_CCSID.put( "Cp1046",             "1046"  );
	    ENCODING_TO_CCSID.put( "Cp1097",             "1097"  );
	    ENCODING_TO_CCSID.put( "Cp1098",             "1098"  );
	    ENCODING_TO_CCSID.put( "Cp1112",             "1112"  );
	    ENCODING_TO_CCSID.put( "Cp1122",             "1122"  );
	    ENCODING_TO_CCSID.put( "Cp1123",             "1123"  );
	    ENCODING_TO_CCSID.put( "Cp1124",             "1124"  );
	    ENCODING_TO_CCSID.put( "Cp1140",             "1140"  );
	    ENCODING_TO_CCSID.put( "Cp1141",             "1141"  );
	    ENCODING_TO_CCSID.put( "Cp1142",             "1142"  );
	    ENCODING_TO_CCSID.put( "Cp1143",             "1143"  );
	    ENCODING_TO_CCSID.put( "Cp1144",             "1144"  );
	    ENCODING_TO_CCSID.put( "Cp1145",             "1145"  );
	    ENCODING_TO_CCSID.put( "Cp1146",             "1146"  );
	    ENCODING_TO_CCSID.put( "Cp1147",             "1147"  );
	    ENCODING_TO_CCSID.put( "Cp1148",             "1148"  );
	    ENCODING_TO_CCSID.put( "Cp1149",             "1149"  );
	    ENCODING_TO_CCSID.put( "windows-1250",       "1250"  );
	    ENCODING_TO_CCSID.put( "windows-1251",       "1251"  );
	    ENCODING_TO_CCSID.put( "windows-1253",       "1253"  );
	    ENCODING_TO_CCSID.put( "windows-1254",       "1254"  );
	    ENCODING_TO_CCSID.put( "windows-1255",       "1255"  );
	    ENCODING_TO_CCSID.put( "windows-1256",       "1256"  );
	    ENCODING_TO_CCSID.put( "windows-1257",       "1257"  );
	    ENCODING_TO_CCSID.put( "windows-1258",       "1258"  );	    
	    ENCODING_TO_CCSID.put( "Cp1381",             "1381"  );	    
	    ENCODING_TO_CCSID.put( "Cp1383",             "1383"  );
	    ENCODING_TO_CCSID.put( "Cp33722",            "33722" );	    
	    ENCODING_TO_CCSID.put( "EUC_CN",             "1383"  );
	    ENCODING_TO_CCSID.put( "EUC_JP",             "33722" );
	    ENCODING_TO_CCSID.put( "EUC_KR",             "970"   );
	    ENCODING_TO_CCSID.put( "EUC_TW",             "964"   );
		ENCODING_TO_CCSID.put( "GB2312",             "1381"  );
		ENCODING_TO_CCSID.put( "GB18030",            "1392"  );
	    ENCODING_TO_CCSID.put( "GBK",                "1386"  );
	    ENCODING_TO_CCSID.put( "ISO2022JP",          "5054"  );
	    ENCODING_TO_CCSID.put( "ISO2022KR",          "25546" );
	    ENCODING_TO_CCSID.put( "ISO-8859-2",         "912"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-3",         "913"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-4",         "914"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-5",         "915"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-6",         "1089"  );
	    ENCODING_TO_CCSID.put( "ISO-8859-7",         "813"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-8",         "916"   );
	    ENCODING_TO_CCSID.put( "ISO-8859-9",         "920"   );
	    ENCODING_TO_CCSID.put( "JIS0201",            "897"   );
	    ENCODING_TO_CCSID.put( "JIS0208",            "952"   );
	    ENCODING_TO_CCSID.put( "JIS0212",            "953"   );  	    
	    ENCODING_TO_CCSID.put( "Johab",              "1363"  );
	    ENCODING_TO_CCSID.put( "KOI8_R",             "878"   );	    
	    ENCODING_TO_CCSID.put( "KSC5601",            "949"   );	    
	    ENCODING_TO_CCSID.put( "MS874",              "874"   );
	    ENCODING_TO_CCSID.put( "MS932",              "943"   );
	    ENCODING_TO_CCSID.put( "MS936",              "1386"  );
	    ENCODING_TO_CCSID.put( "MS949",              "949"   );
	    ENCODING_TO_CCSID.put( "MS950",              "950"   );
	    ENCODING_TO_CCSID.put( "MacCentralEurope",   "1282"  );
	    ENCODING_TO_CCSID.put( "MacCroatian",        "1284"  );
	    ENCODING_TO_CCSID.put( "MacCyrillic",        "1283"  );
	    ENCODING_TO_CCSID.put( "MacGreek",           "1280"  );
	    ENCODING_TO_CCSID.put( "MacIceland",         "1286"  );
	    ENCODING_TO_CCSID.put( "MacRoman",           "1275"  );
	    ENCODING_TO_CCSID.put( "MacRomania",         "1285"  );
	    ENCODING_TO_CCSID.put( "MacTurkish",         "1281"  );
	    ENCODING_TO_CCSID.put( "SJIS",               "932"   );
	    ENCODING_TO_CCSID.put( "TIS620",             "874"   );
	    
	    // Inverting a many-to-one map keeps one name per CCSID. For a shared value such as 950 the
	    // last key visited wins, and keySet follows HashMap bucket order, not the order of the
	    // puts above, so this listing does not decide whether Big5, Cp950 or MS950 comes back.
	    for(String key : ENCODING_TO_CCSID.keySet()) {
	    	CCSID_TO_ENCODING.put(ENCODING_TO_CCSID.get(key), key);
	    }
	}


	public static String CCSIDToString(int ccsid) {
		// The int is turned into its decimal string first, so CCSIDToString(1208) looks up "1208"
		// and returns UTF-8; an unlisted number returns null.
		return CCSID_TO_ENCODING.get(Integer.toString(ccsid));
	}

    public static String CCSIDToString(String ccsid) {
        // The string must match a stored value exactly: "1208" finds UTF-8, but "01208" or " 1208"
        // returns null.
        return CCSID_TO_ENCODING.get(ccsid);
    }

	public static String StringToCCSID(String encoding) {
		// encoding must not be null: a null key misses this lookup, and the scan below then calls
		// equalsIgnoreCase on it, throwing NullPointerException.
		String ccsid = ENCODING_TO_CCSID.get(encoding);
		if (ccsid == null) {
			// On a miss, every key is compared ignoring case: "utf-8" misses the exact lookup,
			// matches UTF-8 here and returns 1208. A name with no match in any case returns null.
			for (String key : ENCODING_TO_CCSID.keySet()) {
				if (encoding.equalsIgnoreCase(key)) {
					return ENCODING_TO_CCSID.get(key);
				}
			}
			return null;
		} else {
			return ccsid;
		}
	}
}
