import jsondiff.JSONDiff;
import org.json.JSONObject;

// Applies one patch to an object and prints the result.
public class Example {
    public static void main(String[] args) throws Exception {
        JSONObject old_json = new JSONObject("{\"name\":\"hello world\",\"age\":1,\"tags\":[\"a\",\"b\"],\"old\":true}");
        JSONObject patch_json = new JSONObject("{\"name\":[\"=6\\t-5\\t+there\"],\"age\":2,\"tags\":{\"+_\":{\"2\":\"c\"}},\"old\":null}");
        System.out.println(JSONDiff.applyPatch(patch_json, old_json));
    }
}
