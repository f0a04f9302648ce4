/*
 * Maps a language name from the search metadata to a Lucene analyzer and caches one analyzer per
 * language for the whole process. Languages in the first table get a SnowballAnalyzer named after
 * the language. Those in the second get a language-specific Lucene analyzer built by
 * getLuceneBasedAnalyer. Any other name raises ORMSearchException. The table's stored value, not
 * the caller's string, is used as the cache key and as the name passed on.
 */
package coldfusion.orm.search.lucene;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;

import java.util.Hashtable;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;

public class AnalyzerProvider {
	
	/**
	 * Key and value are the same name; the value is read back so later steps use the table's
	 * spelling and not the caller's.
	 */
	private static Map<String, String> SNOWBALL_SUPPORTED_LANGUAGES = new CaseInsensitiveMap();
	private static Map<String, String> OTHER_LUCENE_LANGUAGES = new CaseInsensitiveMap();
	/**
	 * Static caches keyed by the table value; an analyzer placed here is returned to every later
	 * caller asking for the same language.
	 */
	private static Map<String, Analyzer> snowball_AnalyzerMap = new Hashtable<String, Analyzer>(); 
	private static Map<String, Analyzer> otherLucene_AnalyzerMap = new Hashtable<String, Analyzer>(); 
	
	static{
		SNOWBALL_SUPPORTED_LANGUAGES.put("Danish", "Danish");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Dutch", "Dutch");
		SNOWBALL_SUPPORTED_LANGUAGES.put("English", "English");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Finnish", "Finnish");
		SNOWBALL_SUPPORTED_LANGUAGES.put("French", "French");
		SNOWBALL_SUPPORTED_LANGUAGES.put("German2", "German2");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Hungarian", "Hungarian");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Italian", "Italian");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Norwegian", "Norwegian");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Portuguese", "Portuguese");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Romanian", "Romanian");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Russian", "Russian");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Spanish", "Spanish");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Swedish", "Swedish");
		SNOWBALL_SUPPORTED_LANGUAGES.put("Turkish", "Turkish");
		
		OTHER_LUCENE_LANGUAGES.put("Arabic", "Arabic");
		OTHER_LUCENE_LANGUAGES.put("Brazilian", "Brazilian");
		OTHER_LUCENE_LANGUAGES.put("Chinese", "Chinese");
		OTHER_LUCENE_LANGUAGES.put("CJK", "CJK");
		OTHER_LUCENE_LANGUAGES.put("Czech", "Czech");
		OTHER_LUCENE_LANGUAGES.put("Greek", "Greek");
		OTHER_LUCENE_LANGUAGES.put("Persian", "Persian");
		OTHER_LUCENE_LANGUAGES.put("Thai", "Thai");
	}
	
	/**
	 * Accepts the language as defined by coldfusion
	 * returns an analyzer modelled from Lucene Snowball or other Lucene languages modules
	 */
	public static Analyzer getAnalyzer(String language){
		
		Analyzer analyzer ;
		String caseSensetiveLanguageStr = SNOWBALL_SUPPORTED_LANGUAGES.get(language); 
		
		if(caseSensetiveLanguageStr != null){
			// The first request for a language builds the analyzer and stores it; later requests
			// get the same instance.
			analyzer = snowball_AnalyzerMap.get(caseSensetiveLanguageStr);
			
			if(analyzer == null){
				analyzer = new SnowballAnalyzer(ORMSearchManager.VERSION_LECENE, caseSensetiveLanguageStr.toString());
				snowball_AnalyzerMap.put(caseSensetiveLanguageStr, analyzer);
			}
		}
		else if(OTHER_LUCENE_LANGUAGES.containsKey(language)){
			
			// Read back from the table so the exact-match checks in getLuceneBasedAnalyer see the
			// table's spelling.
			caseSensetiveLanguageStr = OTHER_LUCENE_LANGUAGES.get(language);
			analyzer = otherLucene_AnalyzerMap.get(caseSensetiveLanguageStr);
			
			if(analyzer == null) {
				analyzer = getLuceneBasedAnalyer(caseSensetiveLanguageStr);
				otherLucene_AnalyzerMap.put(caseSensetiveLanguageStr, analyzer);
			}
		}
		else{
			// Reached for any name in neither table, such as "Korean".
			throw new ORMSearchException(RB.getString(AnalyzerProvider.class,"UnsupportedLanguage", language));
		}
		
		return analyzer;
	}
	
	private static Analyzer getLuceneBasedAnalyer(String language){
		Analyzer analyzer = null;
		
		// Compared with equals, so only the exact table spellings match; every value in the second
		// table has a branch here, so calls from getAnalyzer never get null.
		if(language.equals("Arabic")){
			analyzer = new ArabicAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Brazilian")){
			analyzer = new BrazilianAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Chinese")){
                        // The only analyzer here built without the Lucene version argument.
                        analyzer = new ChineseAnalyzer();
		}
		else if(language.equals("CJK")){
			analyzer = new CJKAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Czech")){
			analyzer = new CzechAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Greek")){
			analyzer = new GreekAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Persian")){
			analyzer = new PersianAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		else if(language.equals("Thai")){
			analyzer = new ThaiAnalyzer(ORMSearchManager.VERSION_LECENE);
		}
		
		return analyzer;
	}
}
