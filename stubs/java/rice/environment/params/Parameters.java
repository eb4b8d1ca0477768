/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.environment.params;

import java.util.Properties;

public class Parameters {
  private Properties props = new Properties();

  public Parameters() {
    // Only this key is set, so getInt of any other name throws here. FreePastry reads its defaults
    // from its parameter files.
    props.setProperty("pastry_socket_scm_socket_buffer_size", "32768");
  }

  public int getInt(String name) {
    return Integer.parseInt(props.getProperty(name));
  }
}
