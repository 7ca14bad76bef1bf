/*
 * Applies a JSON patch object onto an existing JSONObject, changing it in place and returning it.
 * The three-argument applyPatch walks the patch keys: null values delete keys, missing keys are
 * added, nested objects recurse, and values of a different type are overwritten. Two special forms
 * exist: a one-element array holding a diff_match_patch delta rebuilds a changed string, and an
 * object patching an array uses index keys plus the metadata keys "~_", "-_", "+_" and "#_", which
 * merge_array handles. String values written at the top level of a merge pass through an optional
 * JSONDiffFilter, and the public overloads can reject output that still holds metadata keys.
 */
package jsondiff;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.fraser.neil.plaintext.diff_match_patch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONDiff {

    private static final Logger LOGGER = Logger.getLogger(diff_match_patch.Patch.class.getName());
    /**
     * One diff_match_patch instance is shared by every call to getFromDelta.
     */
    private static diff_match_patch dmp = new diff_match_patch();

    public JSONDiff() {

    }
    
    //Applies Patch JSON to old JSON, Input patch_json contains a valid stringify JSON, old_json contains a valid JSON Object 
    public static JSONObject applyPatch (JSONObject patch_json, JSONObject old_json) throws Exception{
        JSONObject final_obj = null;
        try {
            // Runs the merge without a filter, then always rejects a result that still holds
            // metadata keys.
            final_obj = applyPatch(patch_json, old_json, null);
            //Validating the Object, if any metadata needed more, add new metadata in validate object.
            validate_contentJSON(final_obj); 
        } catch (Exception ex) {
            throw ex;
        }
        return final_obj;
    }

    //Applies Patch JSON to old JSON, Input patch_json contains a valid stringify JSON, old_json contains a valid JSON Object,
    // jsonfilter has plain text filter for output json data, validate_returndata applies JSON Validation 
    public static JSONObject applyPatch (JSONObject patch_json, JSONObject old_json, 
                                         JSONDiffFilter jsonFilter, boolean validate_returndata) throws Exception{
        JSONObject final_obj = null;
        try {
            final_obj = applyPatch(patch_json, old_json, jsonFilter);
            // Validation is optional here, so metadata keys may stay in the result when
            // validate_returndata is false.
            if(validate_returndata) {
                //Validating the Object, if any metadata needed more, add new metadata in validate object.
                validate_contentJSON(final_obj);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return final_obj;
    }

    
    //Applies Patch JSON to old JSON, Input patch_json contains a valid stringify JSON, old_json contains a valid JSON Object, 
    //jsonfilter has plain text filter for output json data
    public static JSONObject applyPatch(JSONObject patch_json, JSONObject old_json, JSONDiffFilter jsonFilter) throws Exception {
        // old_json is changed in place and the same instance is returned, so callers that hold
        // old_json also see the changes.
        Iterator itr = patch_json.keys();
        try {
            while (itr.hasNext()) {
                String key = (String) itr.next();
                Object p_value = patch_json.get(key);
                String o_dtype;
                // Types are compared by exact runtime class name, so the branch chosen depends on
                // org.json's concrete classes.
                String p_dtype = getObjDataType(p_value);
                if (old_json.has(key)) { 
                    // A JSON null in the patch deletes the key from the old object.
                    if (patch_json.isNull(key)) {
                        old_json.remove(key);
                    } else {
                        o_dtype = getObjDataType(old_json.get(key));
                        // The types differ: only an array patched by an object, and a string
                        // patched by a one-element array, get special merging; any other pair is
                        // overwritten.
                        if (!o_dtype.equals(p_dtype) && patch_json.has(key)) {
                            // An object that patches an array carries per-index patches and array
                            // metadata, which merge_object resolves.
                            if (o_dtype.equals("org.json.JSONArray") && p_dtype.equals("org.json.JSONObject")) {
                                //Merging Patch and Old JSON for Array and Object 
                                old_json = merge_object(old_json, patch_json, key, o_dtype, p_dtype, jsonFilter); 
                            } else if (o_dtype.equals("java.lang.String") && p_dtype.equals("org.json.JSONArray") && ((JSONArray) p_value).length() == 1) {
                                //Merging Patch and Old JSON for String and 1D String Array
                                String patch_data = (String) ((JSONArray) p_value).get(0); 
                                // The single array element is read as a diff_match_patch delta
                                // against the old string, and the rebuilt text replaces the old
                                // value.
                                old_json = replaceInObj(old_json, key, getFromDelta(old_json.get(key), patch_data, jsonFilter, key));
                            } else {
                                //Merging Patch and Old JSON
                                old_json = replaceInObj(old_json, key, p_value);
                            }
                        } else {
                            //Merging Patch and Old JSON
                            old_json = merge_object(old_json, patch_json, key, o_dtype, p_dtype, jsonFilter); 
                        }
                    }
                } else {
                    // New keys are inserted as given; only plain strings pass through the filter,
                    // and nested values are stored unfiltered.
                    if (p_dtype.equals("java.lang.String")) {
                        p_value = getFilteredValue(jsonFilter, key, (String) p_value);
                    }
                    old_json = replaceInObj(old_json, key, p_value); //Replacing Old JSON
                }
            }
        } catch (Exception ex) {
            // Logs the failure and rethrows it, so callers still receive the original exception.
            LOGGER.log(Level.SEVERE, "Exception in applyPatch function", ex);
            throw ex;
        }

        return old_json;
    }

    //Validates Output JSON Data with Custom Metadata, JSON data with custom metadata will not return out of library
    private static void validate_contentJSON(JSONObject content_json) throws Exception {
        // Throws on the first metadata key found at any depth of nested objects; for example,
        // {"a":{"+_":{}}} fails.
        Iterator _keys = content_json.keys();
        while (_keys.hasNext()) {
            String _key = (String) _keys.next();
            if (_key.equals("~_") || _key.equals("-_") || _key.equals("+_") || _key.equals("#_")) {
                throw new Exception("patch exception");
            }
            Object _data = content_json.get(_key);
            // Recursion follows only object values; arrays and their elements are not inspected.
            if (getObjDataType(_data).equals("org.json.JSONObject")) {
                validate_contentJSON((JSONObject) _data);
            }
        }
    }

    //Merges Old JSON and Patch JSON
    private static JSONObject merge_object(JSONObject old_json, JSONObject patch_json, String key, String o_dtype, 
                                           String p_dtype, JSONDiffFilter jsonFilter) throws JSONException, Exception {
        try {
            Object o_value = old_json.get(key);
            Object p_value = patch_json.get(key);
            // Repeats the null check so that this method also handles deletion when it is reached
            // directly.
            if (patch_json.isNull(key)) {
                old_json.remove(key);
                return old_json;
            }
            switch (p_dtype) {   //Switching datatype of p_value 
                case "org.json.JSONObject":
                    if (o_dtype.equals("org.json.JSONArray")) {
                        //Merges a Patch JSON object to Old JSON Array
                        Iterator p_keys = ((JSONObject) p_value).keys();
                        JSONObject p_json = (JSONObject) p_value;
                        // Each non-metadata key is an array index whose element must be a
                        // JSONObject and is patched recursively; for example, key "1" patches
                        // o_value[1].
                        while (p_keys.hasNext()) {
                            String pkey = (String) p_keys.next();
                            if (!pkey.equals("~_") && !pkey.equals("-_") && !pkey.equals("+_") && !pkey.equals("#_")) {
                                o_value = replaceInArr((JSONArray) o_value, pkey, applyPatch((JSONObject) p_json.get(pkey), (JSONObject) ((JSONArray) o_value).get(Integer.valueOf(pkey)), jsonFilter));
                            }
                        }
                        // Reordering, trimming, additions and property edits run only after the
                        // per-index patches, on the array those patches already changed.
                        if (p_json.has("~_") || p_json.has("-_") || p_json.has("+_") || p_json.has("#_")) {
                            old_json = replaceInObj(old_json, key, merge_array((JSONArray) o_value, p_json, jsonFilter));
                        }
                    } else {
                        // Both sides are objects, so the nested object is patched recursively and
                        // written back.
                        old_json = replaceInObj(old_json, key, applyPatch((JSONObject) p_value, (JSONObject) o_value, jsonFilter));
                    }
                    break;
                case "org.json.JSONArray":
                    JSONArray p_json = (JSONArray) p_value;
                    // A one-element array over a string is a text delta; any other array replaces
                    // the old value whole.
                    old_json = replaceInObj(old_json, key, o_dtype.equals("java.lang.String") && p_json.length() == 1 ? getFromDelta(o_value, (String) p_json.get(0), jsonFilter, key) : p_json);
                    break;
                case "java.lang.String":
                    p_value = getFilteredValue(jsonFilter, key, (String) p_value);
                    old_json = replaceInObj(old_json, key, p_value);
                    break;
                // Only string replacements are filtered; numbers, booleans and other values are
                // stored as they are.
                default:
                    old_json = replaceInObj(old_json, key, p_value);
                    break;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in merge_object function", ex);
            throw ex;
        }
        return old_json;
    }

    //Merges a Patch JSON to Original JSON Array 
    private static JSONArray merge_array(JSONArray o_arr, JSONObject p_json, JSONDiffFilter jsonFilter) throws Exception {
        try {
            // A deep snapshot taken before any change, so that "~_" moves read original positions
            // even after earlier moves overwrite slots in o_arr.
            JSONArray ref_array = new JSONArray(o_arr.toString());
            if (!p_json.has("~_") && !p_json.has("-_") && !p_json.has("+_") && !p_json.has("#_")) {
                // Returns an empty array when no metadata key is present; merge_object calls this
                // method only after it has checked that one exists.
                return new JSONArray();
            } else {
                // The highest allowed index is the original length plus the number of additions;
                // for example, length 3 with two "+_" entries allows indices 0 to 4.
                int max_len = ref_array.length() + (p_json.has("+_") ? ((JSONObject) p_json.get("+_")).length() : 0);
                if (p_json.has("~_")) {  //Metadata Object for rearranging the Array data			
                    JSONObject reset_data = (JSONObject) p_json.get("~_");
                    Iterator itr = reset_data.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        Object r_data = reset_data.get(key);
                        // Maps each target index to a source index in the snapshot; for example,
                        // {"0":"2","2":"0"} on [a,b,c] gives [c,b,a].
                        o_arr.put(arrayIndex(key, max_len), ref_array.get(Integer.valueOf(r_data.toString())));
                    }
                }
                // "-_" is a count of trailing elements to drop, -1 marks that it is absent, and
                // the loop stops early if the array becomes empty.
                int rem_data = p_json.has("-_") ? p_json.getInt("-_") : -1;
                if (rem_data != -1) {  //Metadata Object for Removing data from End of old Array
                    for (int i = 0; i < rem_data && o_arr.length() > 0; i++) {
                        o_arr.remove(o_arr.length() - 1);
                    }
                }
                // Additions run after removal, so their indices refer to the trimmed array;
                // JSONArray.put past the end pads the gap with nulls.
                if (p_json.has("+_")) {  //Metadata Object for adding data at the given indexes of old Array
                    JSONObject add_data = (JSONObject) p_json.get("+_");
                    Iterator itr = add_data.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        Object _data = add_data.get(key);
                        String _dtype = getObjDataType(_data);
                        switch (_dtype) {
                            case "org.json.JSONObject":
                                // Added objects are copied key by key into a new JSONObject rather
                                // than inserted as the patch's own instance.
                                JSONObject final_obj = new JSONObject();
                                Iterator itr1 = ((JSONObject) _data).keys();
                                while (itr1.hasNext()) {
                                    String _key = (String) itr1.next();
                                    final_obj.put(_key, ((JSONObject) _data).get(_key));
                                }
                                o_arr.put(arrayIndex(key, max_len), final_obj);
                                break;
                            default:
                                o_arr.put(arrayIndex(key, max_len), _data);
                                break;
                        }
                    }
                }
                // Property edits run last, on final positions; each value holds the changes for
                // the element at that index, which must be a JSONObject.
                if (p_json.has("#_")) { //Metadata Object for remove or update data in existing properties
                    JSONObject props_data = (JSONObject) p_json.get("#_");
                    Iterator itr = props_data.keys();
                    while (itr.hasNext()) {
                        String key = (String) itr.next();
                        Object _data = props_data.get(key);
                        String _dtype = getObjDataType(_data);
                        // Only object entries are applied; entries of any other type are skipped.
                        switch (_dtype) {
                            case "org.json.JSONObject":
                                JSONObject val_obj = (JSONObject) o_arr.get(Integer.valueOf(key));
                                Iterator itr1 = ((JSONObject) _data).keys();
                                while (itr1.hasNext()) {
                                    String _key = (String) itr1.next();
                                    Object _val = ((JSONObject) _data).get(_key);
                                    // A null value deletes the property; any other value sets or
                                    // overwrites it.
                                    if (_val == null || JSONObject.NULL.equals(_val)) {
                                        val_obj.remove(_key);
                                    } else {
                                        val_obj.put(_key, _val);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in merge_array function", ex);
            throw ex;
        }
        return o_arr;
    }

    /**
     * Rebuilds the diffs from the old text and the delta, turns them into patches and applies them
     * to the old text. It keeps element 0 of the result, the patched string, and then filters it.
     */
    private static String getFromDelta(Object ovalue, String pvalue, JSONDiffFilter jsonFilter, String key) {
        LinkedList<diff_match_patch.Diff> diffs = dmp.diff_fromDelta((String) ovalue, pvalue);
        LinkedList<diff_match_patch.Patch> patch = dmp.patch_make(diffs);
        String new_value = (String) dmp.patch_apply(patch, (String) ovalue)[0];
        return getFilteredValue(jsonFilter, key, new_value);
    }

    /**
     * Puts the value under the key and returns the same object, which lets callers reassign
     * old_json in one expression.
     */
    private static JSONObject replaceInObj(JSONObject jobj, String key, Object value) throws Exception {
        try {
            jobj.put(key, value);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in replaceInObj function", ex);
            throw ex;
        }
        return jobj;
    }

    /**
     * The key is parsed as an integer index, so a non-numeric key throws NumberFormatException.
     */
    private static JSONArray replaceInArr(JSONArray jarr, String key, Object value) throws Exception {
        try {
            jarr.put(Integer.valueOf(key), value);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in replaceInArr function", ex);
            throw ex;
        }
        return jarr;
    }

    /**
     * Returns the fully qualified class name, such as "org.json.JSONObject", which callers compare
     * against literal strings.
     */
    private static String getObjDataType(Object obj) {
        return obj.getClass().getName();
    }

    /**
     * Accepts only indices from 0 to limit-1; for example, limit 5 rejects "5" and "-1" with a
     * JSONException.
     */
    private static int arrayIndex(String key, int limit) throws JSONException {
        int index = Integer.parseInt(key);
        if (index < 0 || index >= limit) {
            throw new JSONException("JSONArray[" + index + "] out of range.");
        }
        return index;
    }

    /**
     * Applies the filter only when one is given and it accepts the key; otherwise the value is
     * returned unchanged.
     */
    private static String getFilteredValue(JSONDiffFilter jsonFilter, String key, String value) {
        if (jsonFilter != null && jsonFilter.needFiltering(key)) {
            value = jsonFilter.filter(value);
        }
        return value;
    }

}
