// Stand-in for the host platform, which is not available here: what is sent to the client.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {

    void appendRow(String key, List<Object> rowValues);
}
