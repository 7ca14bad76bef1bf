/*
 * Lets callers choose which keys' string values are rewritten during patching.
 */
package jsondiff;

public interface JSONDiffFilter {

    public boolean needFiltering(String key);
    public String filter(String value);
    
}
