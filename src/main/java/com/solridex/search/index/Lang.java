/*
 * Builds two lookup tables when an instance is constructed: one maps a file extension to an
 * Extension record, and the other maps a language code to such a record. With them it answers
 * three questions: which language code an extension has, which search index a code or an extension
 * belongs to, and whether this host serves that language. Language codes are the public L
 * constants and index numbers are the package-private i constants, and LANGUAGES and LANG_NAME
 * turn each back into a name by array position. findLanguageFromExt chains the extension lookup
 * into findIndexFromLanguage and then filters the result by Cfg.hostId.
 */
package com.solridex.search.index;

import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.search.IndexSearcher;

/*
 * This class defines the languages to be searched and maps each
 * file extension to a language code and to one of the search indexes.
 */
public class Lang {
	/**
	 * Inner, not static, so each record is created through an enclosing Lang instance; one record
	 * is made per registered extension and that same object is put into both maps.
	 */
	public class Extension {
		String ext;	// the extension for this language type
		int langCode;	// the language code to be used in caller's requests
		int index;		// the index for this language 
		/**
		 * True for every extension given an index of its own and false for those sent to the misc
		 * index; it is set once, in the constructor, from the index argument.
		 */
		boolean	bExclusive;
		
		/**
		 * The languageId argument is stored as langCode, and language codes and index numbers are
		 * separate numbering schemes; for example, "groovy" gets code LGROOVY (4) but index iMisc
		 * (6).
		 */
		Extension (String ext, int languageId, int index) {
			this.ext = ext;
			this.langCode = languageId;
			this.index = index;
			bExclusive = (index != Lang.iMisc);
		}
	}

	/**
	 * The TreeMap matches keys exactly and case-sensitively, so "F" and "f" need separate entries,
	 * and an unregistered spelling such as "CPP" finds nothing.
	 */
	private Map <String, Extension> mapExtToExtension = new TreeMap<String, Extension>();
	/**
	 * Keeps one record per language code, because each put replaces the earlier record for that
	 * code; after mapping, LCPP holds the "hh" record. Only the index field is read through this
	 * map, and every extension of a code is given the same index, so which record wins does not
	 * change a lookup.
	 */
	private Map <Integer, Extension> mapLangToExtension = new TreeMap<Integer, Extension>();
	
	// these exported language codes (used for search requests)
	public static final int LALL = -1;
	/**
	 * Codes run from 0 upward without gaps and match positions in LANGUAGES; for example, LJAVA
	 * (3) names "java" and LSWIFT (28) names "swift". LALL has no entry in either map.
	 */
	public static final int LNOEXT = 0;
	public static final int LCPP = 1;
	public static final int LC = 2;
	public static final int LJAVA = 3;
	public static final int LGROOVY = 4;
	public static final int LJSP = 5;
	public static final int LJS = 6;
	public static final int LTXT = 7;
	public static final int LPHP = 8;
	public static final int LRUBY = 9;
	public static final int LRAILS = 10;
	public static final int LVB = 11;
	public static final int LPYTHON = 12;
	public static final int LFLASH = 13;
	public static final int LPERL = 14;
	public static final int LTCL = 15;
	public static final int LJSL = 16;
	public static final int LVERILOG = 17;
	public static final int LPASCAL = 18;
	public static final int LFORTRAN = 19;
	public static final int LLUA = 20;
	public static final int LSCALA = 21;
	public static final int LASP = 22;
	public static final int LERLANG = 23;
	public static final int LADA = 24;
	public static final int LSHELLSCRIPT = 25;
	public static final int LGO = 26;
	public static final int LFSHARP = 27;
	public static final int LSWIFT = 28;
	
	// indexes available for search:
	static final int iCpp = 0;
	/**
	 * Index numbers run from 0 to 6 and match positions in LANG_NAME and langIndexSearcher; for
	 * example, iJs (5) is "javascript".
	 */
	static final int iC = 1;
	static final int iJava = 2;
	static final int iPhp = 3;
	static final int iPerl = 4;
	static final int iJs = 5;
	/**
	 * This is the only index for which Extension.bExclusive comes out false.
	 */
	static final int iMisc = 6;	// everything else resides here
	
	/*
	 * Names of the search indexes, in index order.
	 */
	static final String LANG_NAME[] = { "cpp", "c", "java", "php",
										"perl", "javascript", "misc" };

	/*
	 * Language names, in language code order.
	 */
	public static final String LANGUAGES[] = { "none", "cpp", "c", "java", "groovy", "jsp",
							 	"javascript", "text", "php", "ruby", "rails", "vb", "python",
							 	"flash", "perl", "tcl", "jsl", "verilog", "pascal", "fortran", "lua",
							 	"scala", "asp", "erlang", "ada", "shellscript", "go", "fsharp", "swift" };
	
	/**
	 * Seven, one per LANG_NAME entry, so valid index numbers run from 0 to NUM_LANGUAGE_INDEXES -
	 * 1.
	 */
	static final int NUM_LANGUAGE_INDEXES = LANG_NAME.length;
	
	/*
	 * Searchers for the language indexes, one per index.
	 */
	static IndexSearcher langIndexSearcher[] = new IndexSearcher[LANG_NAME.length];
	
	/*
	 * Instantiate the language class and map extensions.
	 */
	Lang () {
		// Both maps are filled here and they are per instance, not static, so the lookup methods
		// see data only on an instance built through this constructor.
		mapExtensions();
		
	}
	
	/*
	 * This maps each extension to its language code and to the
	 * search index holding that language. Languages without an index
	 * of their own go to the misc index.
	 */
	void mapExtensions () {
		// One reference is reused for every record, so the object just built can be put into the
		// language map on the next line.
		Extension ext;
		
		// The empty key gives a file with no extension the code LNOEXT and the misc index.
		mapExtToExtension.put("", ext = new Extension ("", LNOEXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);

		// cpp
		mapExtToExtension.put("cpp", ext = new Extension ("cpp", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("c",   ext = new Extension ("c", LC, iC));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("java",ext = new Extension ("java", LJAVA, iJava));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("groovy",ext = new Extension ("groovy", LGROOVY, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		// The extensions "cxx" and "cc", and later "hpp", "hxx" and "hh", reuse LCPP, so several
		// extensions report the same language and index.
		mapExtToExtension.put("cxx", ext = new Extension ("cxx", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("cc",  ext = new Extension ("cc", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);

		mapExtToExtension.put("h",    ext = new Extension ("h", LC, iC));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("hpp",  ext = new Extension ("hpp", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("hxx",  ext = new Extension ("hxx", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("hh",   ext = new Extension ("hh", LCPP, iCpp));
		mapLangToExtension.put(ext.langCode, ext);

		// Files ending in "m" are given the C code and the C index.
		mapExtToExtension.put("m", ext = new Extension ("m", LC, iC));
		mapLangToExtension.put(ext.langCode, ext);
		
		// jsp, jsl, javascript
		mapExtToExtension.put("jsp", ext = new Extension ("jsp", LJSP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);

		mapExtToExtension.put("jsl", ext = new Extension ("jsl", LJSL, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("js",  ext = new Extension ("js", LJS, iJs));
		mapLangToExtension.put(ext.langCode, ext);
		// Files ending in "ts" are reported as LJS and go to the javascript index.
		mapExtToExtension.put("ts",  ext = new Extension ("ts", LJS, iJs));
		mapLangToExtension.put(ext.langCode, ext);
		
		// doc text, data, etc
		mapExtToExtension.put("txt", ext = new Extension ("txt", LTXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("htm", ext = new Extension ("htm", LTXT, iMisc));	// claim as text for search logic
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("html", ext = new Extension ("html", LTXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("properties", ext = new Extension ("properties", LTXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("md",  ext = new Extension ("md", LTXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("xml", ext = new Extension ("xml", LTXT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		// php, ruby, perl, as, py, etc
		mapExtToExtension.put("php",   ext = new Extension ("php", LPHP, iPhp));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("ruby",  ext = new Extension ("ruby", LRUBY, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		// The extensions "rb", "rbx" and "rhtml" get LRAILS while "ruby" and "rbw" get LRUBY; both
		// codes go to the misc index.
		mapExtToExtension.put("rb",    ext = new Extension ("rb", LRAILS, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("rbw",   ext = new Extension ("rbw", LRUBY, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("rbx",   ext = new Extension ("rbx",LRAILS, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("rhtml", ext = new Extension ("rhtml", LRAILS, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
	
		// visual basic
		mapExtToExtension.put("vb",  ext = new Extension ("vb", LVB, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("bas", ext = new Extension ("bas", LVB, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		// csharp -- claim as c
		mapExtToExtension.put("cs", ext = new Extension ("cs", LC, iC));
		mapLangToExtension.put(ext.langCode, ext);
		
		// inc - claim as php
		mapExtToExtension.put("inc", ext = new Extension ("inc", LPHP, iPhp));
		mapLangToExtension.put(ext.langCode, ext);
		
		
		mapExtToExtension.put("py", ext = new Extension ("py", LPYTHON, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("as", ext = new Extension ("as", LFLASH, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		// The extensions "prl", "pl" and "pm" join "perl" in the perl index, which makes perl the
		// one language outside the cpp, c, java, php and javascript groups with an index of its
		// own.
		mapExtToExtension.put("perl", ext = new Extension ("perl", LPERL, iPerl));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("prl", ext = new Extension ("prl", LPERL, iPerl));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("pl",  ext = new Extension ("pl", LPERL, iPerl));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("pm",  ext = new Extension ("pm", LPERL, iPerl));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("tcl", ext = new Extension ("tcl", LTCL, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("tk",  ext = new Extension ("tk", LTCL, iMisc));
		mapLangToExtension.put(ext.langCode, ext);

		// verilog and vhdl
		mapExtToExtension.put("v",  ext = new Extension ("v", LVERILOG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("vh",  ext = new Extension ("vh", LVERILOG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("vhdl",ext = new Extension ("vhdl", LVERILOG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("vhd", ext = new Extension ("vhd", LVERILOG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		// pascal and fortran
		mapExtToExtension.put("pas",  ext = new Extension ("pas", LPASCAL, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f90",  ext = new Extension ("f90", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f95",  ext = new Extension ("f95", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f03",  ext = new Extension ("f03", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f",    ext = new Extension ("f", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("for",  ext = new Extension ("for", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f77",  ext = new Extension ("f77", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		// Upper-case "F" and "F90" are separate keys from their lower-case forms because lookups
		// are case-sensitive.
		mapExtToExtension.put("F",    ext = new Extension ("F", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("F90",  ext = new Extension ("F90", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("f08",  ext = new Extension ("f08", LFORTRAN, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		// Lua, Scala, Microsoft ASP.NET, Erlang, ADA, shell script, go, F#, swift.
		mapExtToExtension.put("lua",ext = new Extension ("lua", LLUA, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("scala", ext = new Extension ("scala", LSCALA, iMisc));
		mapLangToExtension.put(ext.langCode, ext);

		mapExtToExtension.put("aspx", ext = new Extension ("aspx", LASP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("ascx", ext = new Extension ("ascx", LASP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("erl", ext = new Extension ("erl", LERLANG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("hrl", ext = new Extension ("hrl", LERLANG, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("ada", ext = new Extension ("ada", LADA, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("adb", ext = new Extension ("adb", LADA, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("ads", ext = new Extension ("ads", LADA, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("sh", ext = new Extension ("sh", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("bash", ext = new Extension ("bash", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("ksh", ext = new Extension ("ksh", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("csh", ext = new Extension ("csh", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("tcsh", ext = new Extension ("tcsh", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("zsh", ext = new Extension ("zsh", LSHELLSCRIPT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("go", ext = new Extension ("go", LGO, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		
		mapExtToExtension.put("fs", ext = new Extension ("fs", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("fsi", ext = new Extension ("fsi", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("fsx", ext = new Extension ("fsx", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("fsscript", ext = new Extension ("fsscript", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		// The extensions "ml" and "mli" are filed under LFSHARP and the misc index.
		mapExtToExtension.put("ml", ext = new Extension ("ml", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);
		mapExtToExtension.put("mli", ext = new Extension ("mli", LFSHARP, iMisc));
		mapLangToExtension.put(ext.langCode, ext);

		mapExtToExtension.put("swift", ext = new Extension ("swift", LSWIFT, iMisc));
		mapLangToExtension.put(ext.langCode, ext);


	}

	/*
	 * Find language from extension.
	 * Return -1 if that language is not handled by this language index.
	 * Else, return the language category code.
	 */
	int findLanguageFromExt(String ext) {
		// An extension not registered in mapExtensions, including any case variant of one, gives
		// null here and so returns -1.
		Extension e = mapExtToExtension.get(ext);
		
		if (e == null)
			return -1;

		int lang = e.langCode;
		// The index comes from the language map rather than from e.index; the two agree because
		// every extension of a language was given the same index. For example, "java" gives lang
		// LJAVA (3) and index iJava (2).
		int index = findIndexFromLanguage(lang);
		
		/*
		 * If this host is limited to specific indexes and this
		 * language's index is not one of them, we return -1.
		 */
		switch (Cfg.hostId) {
		// When hostId is NODE_00, only languages in the php, perl or javascript index pass; "inc"
		// (iPhp) keeps LPHP, while "java" gives -1.
		case Cfg.NODE_00:
			if (index != Lang.iPhp && index != Lang.iPerl && index != Lang.iJs)
				lang = -1;
			break;
		// NODE_01 accepts only the cpp index; "c" (index iC) becomes -1 here even though it is
		// registered.
		case Cfg.NODE_01:
			if (index != Lang.iCpp)
				lang = -1;
			break;
		// NODE_02 accepts only the c index, which also holds "h", "m" and "cs".
		case Cfg.NODE_02:
			if (index != Lang.iC)
				lang = -1;
			break;
		// NODE_03 accepts only the java index; "groovy" is filed under misc and so becomes -1
		// here.
		case Cfg.NODE_03:
			if (index != Lang.iJava)
				lang = -1;
			break;
		// NODE_04 accepts only misc-index languages; "py" keeps LPYTHON (12), while "php" becomes
		// -1.
		case Cfg.NODE_04:
			if (index != Lang.iMisc)
				lang = -1;
			break;
		// Any other host id applies no filter, so each registered extension returns its language
		// code.
		default:
		}
		
		// The -1 for a filtered language is the same value returned for an unknown extension, so a
		// caller cannot tell the two cases apart from the result.
		return lang;
	}
	
	/*
	 * Convert language code to index.
	 */
	int findIndexFromLanguage (int langCode) {
		// The int is boxed into an Integer key; a code with no registered extension, such as LALL
		// (-1), gives -1. No host filter is applied here.
		Extension e = mapLangToExtension.get(langCode);
		return (e == null ? -1 : e.index);
	}
	
	/*
	 * Find the index from the extension.
	 */
	int findIndexFromExt (String ext) {
		// Reads the index straight from the extension record with no host filter, so "c" gives iC
		// (1) on every host, including one where findLanguageFromExt rejects it.
		Extension e = mapExtToExtension.get(ext);
		return (e == null ? -1 : e.index);
	}
	
}
