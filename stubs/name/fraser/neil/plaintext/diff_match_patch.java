// Stand-in for name.fraser.neil.plaintext.diff_match_patch, which no registry serves under this package.
// It hands on to com.sksamuel.diffpatch.DiffMatchPatch (com.sksamuel.diff:diff), which has the same members;
// the nested Diff and Patch that JSONDiff names are inherited from it.
package name.fraser.neil.plaintext;

import com.sksamuel.diffpatch.DiffMatchPatch;

public class diff_match_patch extends DiffMatchPatch {
}
