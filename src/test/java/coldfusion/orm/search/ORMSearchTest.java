/*
 * Exercises Lucene-backed ORM search in a started server. start registers search metadata for
 * Author and Book, then indexes five books, all written by Ada. Tests add, update and delete
 * documents through ORMSearchManager tasks built by the helpers, and query each entity's workspace
 * with SearchQueryExecutor. The helpers build Structs from key/value pairs, save entities before
 * indexing, and count hits through MaxTotalCount. Tests that add Book documents delete them again,
 * so the counts other tests expect over the five seeded books still hold.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestServer;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.Task.AddLuceneTask;
import coldfusion.orm.search.Task.DeleteLuceneTask;
import coldfusion.orm.search.Task.SearchQueryExecutor;
import coldfusion.orm.search.Task.UpdateLuceneTask;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.runtime.Struct;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ORMSearchTest {

    private static TestServer server;
    /**
     * Fields searched by free-text queries that name no field.
     */
    private static final List<String> TEXT = Arrays.asList("title", "body");

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
        // One id definition shared by Author and Book: an integer id property named id.
        Map id = struct("name", "id", "fieldtype", "id", "ormtype", "integer");
        register("Author", null, id, struct("name", "name", "indexable", "yes"));
        // Book indexes title (stored), body (not stored), pages and isbn (untokenized and stored),
        // and its author relation, queried as author.name; secret is not indexable.
        register("Book", "English", id, struct("name", "title", "indexable", true, "indexStore", "yes"),
                struct("name", "body", "indexable", true),
                struct("name", "pages", "indexable", true, "indexTokenize", false, "indexStore", "yes", "ormtype", "integer"),
                struct("name", "isbn", "indexable", true, "indexTokenize", false, "indexStore", "yes"),
                struct("name", "secret"), struct("name", "author", "fieldtype", "many-to-one", "indexable", true));
        PersistentTemplateProxy ada = entity("Author", "id", 1, "name", "Ada");
        // Page counts by id: 1=500, 2=100, 3=400, 4=200, 5=300. Sorted by pages, the order is 2,
        // 4, 5, 3, 1.
        int[] pages = { 500, 100, 400, 200, 300 };
        for (int i = 1; i <= 5; i++)
            add(entity("Book", "id", i, "title", i == 3 ? "Running cars of the city" : "Book " + i,
                    "body", "engines " + i, "pages", pages[i - 1], "isbn", "978-" + i, "author", ada));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void indexUpdateAndDeleteFollowTheEntity() throws Exception {
        // Id 10 is outside the seeded ids 1 to 5.
        PersistentTemplateProxy book = entity("Book", "id", 10, "title", "Crimson tide", "body", "sea");
        add(book);
        Map result = search("Book", "crimson", TEXT).getResult();
        assertEquals(1, result.get("MaxTotalCount"));
        Map hit = (Map) ((List) result.get("DATA")).get(0);
        // The hit carries the very entity instance that was indexed, and a positive score.
        assertSame(book, hit.get("entity"));
        assertTrue((Float) hit.get("score") > 0);
        // The update below runs after the workspace's writer has been closed.
        ORMSearchManager.getWorkSpace("Book").closeIndexWriter();
        book.setProperty("title", "Violet tide");
        update(book);
        assertEquals(0, count("Book", "crimson"));
        assertEquals(1, count("Book", "violet"));
        delete(book);
        assertEquals(0, count("Book", "violet"));

        // Tag uses a string id. ABC and ABD share the label "alpha", and the counts show that
        // updating and deleting ABC leave ABD's document alone.
        register("Tag", null, struct("name", "code", "fieldtype", "id"), struct("name", "label", "indexable", true));
        PersistentTemplateProxy abc = entity("Tag", "code", "ABC", "label", "alpha");
        add(abc);
        add(entity("Tag", "code", "ABD", "label", "alpha"));
        abc.setProperty("label", "beta");
        update(abc);
        assertEquals(1, count("Tag", "alpha"));
        delete(abc);
        assertEquals(0, count("Tag", "beta"));
        assertEquals(1, count("Tag", "alpha"));

        // Line has a two-part id. Ids (1, 23) and (12, 3) give the same digits 123 when joined
        // with no separator, and the counts show that the update and delete of the first leave the
        // second.
        register("Line", null, struct("name", "order", "fieldtype", "id"), struct("name", "line", "fieldtype", "id"),
                struct("name", "label", "indexable", true));
        PersistentTemplateProxy line = entity("Line", "order", 1, "line", 23, "label", "apple");
        add(line);
        add(entity("Line", "order", 12, "line", 3, "label", "apple"));
        line.setProperty("label", "pear");
        update(line);
        assertEquals(1, count("Line", "apple"));
        delete(line);
        assertEquals(1, count("Line", "apple"));

        // the workspaces close when the server stops; the index stays under the server root
        server.stop();
        // After stop, the Line index directory under the copied web root holds no writer lock.
        File dir = server.getWebapp().resolve("WEB-INF/server/ormindex/Line").toFile();
        assertFalse(IndexWriter.isLocked(FSDirectory.open(dir)));
        // Starting the same copy again finds the index on disk, so the remaining apple document is
        // still found.
        server.start();
        assertEquals(1, count("Line", "apple"));
    }

    @Test
    public void aRelatedEntityWithoutItsIdIsIndexedWithoutIt() throws Exception {
        // The related Author has a name but no id; its name is still indexed, and the lowercase
        // query "bea" finds "Bea".
        PersistentTemplateProxy book = entity("Book", "id", 20, "title", "Unsigned", "author", entity("Author", "name", "Bea"));
        add(book);
        assertEquals(1, count("Book", "author.name:bea"));
        delete(book);
    }

    @Test
    public void fieldRangeSortAndPaging() throws Exception {
        // isbn is untokenized, so "978-2" matches as one exact term and finds book 2 only.
        Map result = search("Book", "isbn:978-2", null).getResult();
        assertEquals(2, id(result, 0));
        // Only pages 200 (book 4) and 300 (book 5) fall within 150 to 350.
        assertEquals(2, count("Book", "pages:[150 TO 350]"));
        assertEquals(5, count("Book", "author.name:ada"));
        // Sorted by pages, offset 1 skips book 2 and maxResults 2 keeps books 4 and 5;
        // MaxTotalCount still reports all 5 hits.
        result = search("Book", "body:engines", null, "sort", "pages", "offSet", "1", "maxResults", "2").getResult();
        assertEquals(5, result.get("MaxTotalCount"));
        assertEquals(2, ((List) result.get("DATA")).size());
        assertEquals(4, id(result, 0));
        assertEquals(5, id(result, 1));
    }

    @Test
    public void offlineSearchAndHighlightedContext() throws Exception {
        // The offline result returns only the stored fields title and isbn, with the matched term
        // wrapped in the given markers.
        Map result = search("Book", "running", TEXT, "contextHighlightBegin", "[[", "contextHighlightEnd", "]]")
                .getOfflineResult(Arrays.asList("title", "isbn"));
        assertEquals(1, result.get("MaxTotalCount"));
        Map hit = (Map) ((List) result.get("DATA")).get(0);
        Map stored = (Map) hit.get("entity");
        assertEquals(2, stored.size());
        assertEquals("978-3", stored.get("isbn"));
        assertEquals("[[Running]] cars of the city", ((String[]) ((Map) hit.get("context")).get("title"))[0]);
    }

    @Test
    public void analyzerFollowsTheEntityLanguage() throws Exception {
        register("Recette", "French", struct("name", "id", "fieldtype", "id"), struct("name", "texte", "indexable", true));
        add(entity("Recette", "id", 1, "texte", "Les chanteuses chantaient"));
        // The French analyzer lets "chanter" match "Les chanteuses chantaient".
        assertEquals(1, count("Recette", "chanter"));
        register("Rezept", "german2", struct("name", "id", "fieldtype", "id"), struct("name", "text", "indexable", true));
        add(entity("Rezept", "id", 1, "text", "Die alten Häuser"));
        // The german2 analyzer lets "Haus" match "Häuser".
        assertEquals(1, count("Rezept", "Haus"));
        register("Rede", "Klingon", struct("name", "id", "fieldtype", "id"));
        // An unknown language fails when the workspace is opened, not when the entity is
        // registered.
        fails("UnsupportedLanguage", () -> ORMSearchManager.getWorkSpace("Rede"));
    }

    @Test
    public void onlyIndexableFieldsQueryAndOnlyStoredFieldsSelect() throws Exception {
        fails("nonIndexableField", () -> search("Book", "engines", Arrays.asList("secret")));
        // body is indexed but not stored, so it cannot be selected in an offline result.
        fails("nonStorableField", () -> search("Book", "engines", TEXT).getOfflineResult(Arrays.asList("body")));
        // Sorting by title is refused, while sorting by pages, which is marked indexTokenize
        // false, works in fieldRangeSortAndPaging.
        fails("invalidSortField", () -> search("Book", "engines", TEXT, "sort", "title"));
    }

    @Test
    public void aStaleReaderIsClosedWhenReplaced() throws Exception {
        register("Note", null, struct("name", "id", "fieldtype", "id"), struct("name", "text", "indexable", true));
        add(entity("Note", "id", 1, "text", "one"));
        IndexReader stale = ORMSearchManager.getWorkSpace("Note").getIndexReader();
        add(entity("Note", "id", 2, "text", "two"));
        // The second add makes the workspace hand out a new reader.
        assertNotSame(stale, ORMSearchManager.getWorkSpace("Note").getIndexReader());
        // A reference count of 0 means the replaced reader was closed.
        assertEquals(0, stale.getRefCount());
    }

    @Test
    public void anUnparsableQueryIsNamedInTheError() throws Exception {
        fails("luceneQueryParseFailed: title:(", () -> search("Book", "title:(", null));
    }

    private static void fails(String key, Callable<?> call) throws Exception {
        try {
            call.call();
            // fail throws AssertionError, which the catch below does not trap, so the test fails
            // if the call returns normally.
            fail(key);
        } catch (ORMSearchException e) {
            // The message must start with the key; anUnparsableQueryIsNamedInTheError passes a key
            // that also ends with the bad query text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(key));
        }
    }

    private static Struct struct(Object... pairs) {
        Struct s = new Struct();
        // Pairs come as key, value; an odd count throws ArrayIndexOutOfBoundsException, and no
        // arguments give an empty Struct.
        for (int i = 0; i < pairs.length; i += 2)
            s.put(pairs[i], pairs[i + 1]);
        return s;
    }

    private static void register(String entityName, String language, Map... properties) {
        ORMSearchManager.getCurrentSearchFactory().addEntity(entityName, new CFCSearchMetadata(language, Arrays.asList(properties)));
    }

    private static PersistentTemplateProxy entity(String name, Object... properties) {
        PersistentTemplateProxy entity = new PersistentTemplateProxy(name);
        for (int i = 0; i < properties.length; i += 2)
            entity.setProperty((String) properties[i], properties[i + 1]);
        // The entity is saved before any task indexes it.
        ORMUtils.entitySave(entity);
        return entity;
    }

    private static void add(PersistentTemplateProxy e) {
        ORMSearchManager.performTask(new AddLuceneTask(e.getName(), new DocumentBuilder(e.getName(), e)));
    }

    private static void update(PersistentTemplateProxy e) {
        ORMSearchManager.performTask(new UpdateLuceneTask(e.getName(), new DocumentBuilder(e.getName(), e)));
    }

    private static void delete(PersistentTemplateProxy e) {
        ORMSearchManager.performTask(new DeleteLuceneTask(e.getName(), new DocumentBuilder(e.getName(), e)));
    }

    private static SearchQueryExecutor search(String entityName, String query, List<String> fields, String... options) throws Exception {
        SearchQueryExecutor executor = new SearchQueryExecutor(query, fields, struct((Object[]) options));
        // Results are read afterwards through getResult or getOfflineResult on the returned
        // executor.
        executor.executeQuery(ORMSearchManager.getWorkSpace(entityName));
        return executor;
    }

    private static int count(String entityName, String query) throws Exception {
        // The first indexable field gives the default search field: title for Book, label for Tag
        // and Line, text for Note.
        String field = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName).getIndexableFields().get(0).getIndexFieldName();
        // A query containing ":" names its own field, so no fields are passed; count("Book",
        // "crimson") searches title only.
        return (Integer) search(entityName, query, query.contains(":") ? null : Arrays.asList(field)).getResult().get("MaxTotalCount");
    }

    private static int id(Map result, int i) {
        // Reads the id property of the entity in the i-th DATA row.
        return (Integer) ((PersistentTemplateProxy) ((Map) ((List) result.get("DATA")).get(i)).get("entity")).getProperty("id");
    }
}
