package coldfusion.orm.search.lucene;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;

/**
 * The best fragments of a field's text for a query, the matched words marked <B>..</B>.
 */
public class HighlighterUtil {

	/**
	 * @return at most maxFragments fragments of about fragmentSize characters; none when nothing matches
	 */
	public String[] getFragmentsWithHighlightedTerms(Analyzer analyzer, Query query, String fieldName, String text, int maxFragments, int fragmentSize) throws IOException {
		QueryScorer scorer = new QueryScorer(query, fieldName);
		Highlighter highlighter = new Highlighter(scorer);
		highlighter.setTextFragmenter(new SimpleSpanFragmenter(scorer, fragmentSize));
		try {
			return highlighter.getBestFragments(analyzer.tokenStream(fieldName, new StringReader(text)), text, maxFragments);
		} catch (InvalidTokenOffsetsException e) {
			throw new IOException(e);
		}
	}
}
