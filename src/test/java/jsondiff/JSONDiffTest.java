/*
 * Tests JSONDiff.applyPatch on JSON patches. Object keys are added, replaced, removed by null or
 * merged recursively, and strings take tab-separated text deltas. Arrays take objects keyed by
 * index or by special keys, a filter rewrites strings under chosen keys, and result validation can
 * be switched off. Most tests build an old object and a patch, apply the patch and compare the
 * output with the expected JSON.
 */
package jsondiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JSONDiffTest {

    private static void assertSimilar(String expected, JSONObject actual) {
        // similar compares structure and values while ignoring key order; the actual text becomes
        // the failure message.
        assertTrue(actual.toString(), new JSONObject(expected).similar(actual));
    }

    @Test
    public void patchesObjectKeys() throws Exception {
        JSONObject old_json = new JSONObject("{'keep':'k','replace':1,'drop':true,'nested':{'a':1,'b':2},'type':'text'}");
        // 'nested' is merged, so its 'a' survives, while 'type' changes from a string to an object
        // and is replaced whole.
        JSONObject patch_json = new JSONObject("{'add':'new','replace':2,'drop':null,'nested':{'b':3},'type':{'x':1}}");
        assertSimilar("{'keep':'k','replace':2,'add':'new','nested':{'a':1,'b':3},'type':{'x':1}}",
                JSONDiff.applyPatch(patch_json, old_json));
    }

    @Test
    public void patchesStringWithTextDelta() throws Exception {
        // The delta keeps 6 characters ("hello "), deletes 5 ("world") and inserts "there", giving
        // "hello there".
        JSONObject result = JSONDiff.applyPatch(new JSONObject("{'s':['=6\\t-5\\t+there']}"), new JSONObject("{'s':'hello world'}"));
        assertSimilar("{'s':'hello there'}", result);
        List<Callable<String>> jobs = new ArrayList<>();
        // Twenty thousand patches run on four threads to check that concurrent calls don't mix
        // results; for i = 7 the delta "=6\t+w7\t=5" yields "hello w7world".
        for (int i = 0; i < 20000; i++) {
            String word = "w" + i;
            jobs.add(() -> JSONDiff.applyPatch(new JSONObject("{'s':['=6\\t+" + word + "\\t=5']}"), new JSONObject("{'s':'hello world'}")).getString("s"));
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = pool.invokeAll(jobs);
        pool.shutdown();
        for (int i = 0; i < results.size(); i++) {
            // invokeAll returns futures in job order, so future i belongs to word "w" + i.
            assertEquals("hello w" + i + "world", results.get(i).get());
        }
    }

    @Test
    public void patchesArrayWithObject() throws Exception {
        JSONObject old_json = new JSONObject("{'index':[{'n':1},{'n':2}],'drop':['a','b','c'],'put':['a','b'],'props':[{'a':1,'b':2}]}");
        // A plain numeric key patches the element at that index, and '#_' patches an object
        // element by index, where null drops the key 'b'.
        JSONObject patch_json = new JSONObject("{'index':{'1':{'n':5}},"
                + "'drop':{'~_':{'1':2},'-_':1},"
                + "'put':{'~_':{'2':1},'+_':{'1':{'v':1}}},"
                + "'props':{'#_':{'0':{'a':9,'b':null,'c':3}}}}");
        assertSimilar("{'index':[{'n':1},{'n':5}],'drop':['a','c'],'put':['a',{'v':1},'b'],'props':[{'a':9,'c':3}]}",
                JSONDiff.applyPatch(patch_json, old_json));
    }

    @Test
    public void refusesArrayIndexOutOfRange() {
        // Inserting at index 5 into a one-element array throws instead of padding.
        assertThrows(JSONException.class, () -> JSONDiff.applyPatch(
                new JSONObject("{'arr':{'+_':{'5':'x'}}}"), new JSONObject("{'arr':['a']}")));
    }

    @Test
    public void filtersStringsOfNamedKeys() throws Exception {
        // The filter applies to key 'f' at any depth, even after a text delta, and leaves 'g'
        // unchanged.
        JSONDiffFilter upper = new JSONDiffFilter() {
            public boolean needFiltering(String key) {
                return key.equals("f");
            }

            public String filter(String value) {
                return value.toUpperCase();
            }
        };
        JSONObject old_json = new JSONObject("{'f':'abc','g':'abc','n':{'f':'hello world'}}");
        JSONObject patch_json = new JSONObject("{'f':'new','g':'new','n':{'f':['=6\\t-5\\t+there']}}");
        assertSimilar("{'f':'NEW','g':'new','n':{'f':'HELLO THERE'}}", JSONDiff.applyPatch(patch_json, old_json, upper));
    }

    @Test
    public void validatesResultUnlessTurnedOff() throws Exception {
        String patch = "{'o':{'+_':{'0':5}}}";
        String old = "{'o':{'x':1}}";
        // '+_' aimed at an object rather than an array fails validation by default.
        Exception ex = assertThrows(Exception.class, () -> JSONDiff.applyPatch(new JSONObject(patch), new JSONObject(old)));
        assertEquals("patch exception", ex.getMessage());
        // With validation off, '+_' stays as an ordinary key; the null filter changes nothing.
        assertSimilar("{'o':{'x':1,'+_':{'0':5}}}", JSONDiff.applyPatch(new JSONObject(patch), new JSONObject(old), null, false));
        ex = assertThrows(Exception.class, () -> JSONDiff.applyPatch(new JSONObject(patch), new JSONObject(old), null, true));
        assertEquals("patch exception", ex.getMessage());
    }
}
