// Stand-in for the host platform, which is not available here: a listen scheme's parameter.
package kd.bos.dataentity.trace;

public class ListenSchemeParam {
}
